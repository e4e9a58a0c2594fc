/*
 * Tests the first screen: the permission request at start and unlocking with a typed code. Each
 * test runs Ui.startApp first. Results are delivered by calling onRequestPermissionsResult on the
 * activity with the last recorded request. Typing into inputCode is the only input the tests give;
 * no button is pressed. The tests expect a result from the typed text alone: a next activity, a
 * toast, an alert or the screen finishing.
 */
package dice.ccddroidble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.EditText;

import dice.ccddroidble.data.TerminalInfo;
import dice.ccddroidble.repository.db.DatabaseCreator;
import dice.ccddroidble.ui.main.MainActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Permissions at start, unlocking with a code. */
@RunWith(RobolectricTestRunner.class)
public class CodeScreenTest {

    @Before
    public void startApp() throws Exception {
        Ui.startApp();
    }

    @Test
    public void builtInCodeOpensMainScreenAndAnotherCodeIsRefused() {
        Activity code = Ui.launch();
        EditText input = code.findViewById(R.id.inputCode);

        // A wrong four-digit code shows the wrong_code toast and leaves the screen open without
        // starting anything.
        input.setText("1111");
        Ui.waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(code.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        assertFalse(code.isFinishing());
        assertNull(shadowOf(code).getNextStartedActivity());

        // The built-in code opens MainActivity, finishes the code screen and keeps the parameters
        // category visible.
        input.setText("0820");
        Activity main = Ui.next(code);
        assertTrue(main instanceof MainActivity);
        assertTrue(code.isFinishing());
        assertTrue(Ui.preference(main, R.string.pref_cat_parametres_key).isVisible());
    }

    @Test
    public void terminalPasswordUnlocksWithoutAdminSettings() throws Exception {
        // Stores a terminal whose password is 4321. That password must unlock the app and set the
        // application's unlocked flag, yet hide the parameters category.
        Ui.inBackground(() -> DatabaseCreator.INSTANCE.getDatabase().terminalInfoDao().insertOrUpdate(
                new TerminalInfo(Collections.singletonList("04A1B2C3"), "FFFFFFFFFFFF", "4321", 1, "http://a/", "http://b/", "1.0")));
        Activity code = Ui.launch();
        ((EditText) code.findViewById(R.id.inputCode)).setText("4321");
        Activity main = Ui.next(code);
        assertFalse(Ui.preference(main, R.string.pref_cat_parametres_key).isVisible());
        assertTrue(((CcdDroidBleApplication) main.getApplication()).getUnlocked());
    }

    @Test
    public void withoutParametersNoStaysAShortCodeDoesNothingAndTheScreenClosesAfter15s() {
        Activity code = Ui.launch();
        AlertDialog noParameters = Ui.waitForAlert(null);
        assertEquals(code.getString(R.string.no_params), Ui.message(noParameters));
        // The negative answer to the no-parameters alert leaves the code screen open.
        noParameters.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ((EditText) code.findViewById(R.id.inputCode)).setText("082");
        long typed = System.currentTimeMillis();
        Ui.waitUntil("timeout", code::isFinishing);
        // The screen must close on its own; more than 14000 ms after typing leaves a margin under
        // the 15 s the test name gives.
        assertTrue(System.currentTimeMillis() - typed > 14000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(code).getNextStartedActivity());
    }

    @Test
    public void alreadyUnlockedGoesStraightToTheMainScreen() {
        ((CcdDroidBleApplication) Ui.app()).setUnlocked(true);
        shadowOf(Ui.app()).grantPermissions(Ui.PERMISSIONS);
        Activity code = Ui.start(Ui.launcher());
        assertTrue(Ui.next(code) instanceof MainActivity);
    }

    @Test
    public void refusedPermissionsShowTheDeniedAlertWhoseCancelClosesTheApp() {
        Activity code = Ui.start(Ui.launcher());
        // Every permission is denied and no rationale is set, so the denied alert is expected; its
        // negative button must finish the screen.
        answer(code, PackageManager.PERMISSION_DENIED);
        AlertDialog denied = Ui.waitForAlert(null);
        assertEquals(code.getString(R.string.permissions_denied_message), Ui.message(denied));
        denied.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.waitUntil("closed", code::isFinishing);
    }

    @Test
    public void refusalWithRationaleExplainsEachPermissionAndRetries() {
        // With a rationale for each permission, the denial shows one alert whose message joins the
        // camera, position and phone-state texts in that order.
        for (String permission : Ui.PERMISSIONS) {
            shadowOf(Ui.app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        Activity code = Ui.start(Ui.launcher());
        ShadowActivity.PermissionsRequest first = answer(code, PackageManager.PERMISSION_DENIED);
        AlertDialog rationale = Ui.waitForAlert(null);
        assertEquals(code.getString(R.string.permissions_rationale, code.getString(R.string.permissions_rationale_camera)
                + code.getString(R.string.permissions_rationale_position) + code.getString(R.string.permissions_rationale_phone_state)),
                Ui.message(rationale));

        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait compares by identity because the retry records a new request object in place of
        // first.
        Ui.waitUntil("asked again", () -> shadowOf(code).getLastRequestedPermission() != first);
        // Granting in the shadow application before delivering the result makes the later
        // permission check agree with the answer.
        shadowOf(Ui.app()).grantPermissions(Ui.PERMISSIONS);
        answer(code, PackageManager.PERMISSION_GRANTED);
        assertTrue(code.findViewById(R.id.inputCode) != null);
    }

    /** The user's answer to the permission request, as Android delivers it. */
    private static ShadowActivity.PermissionsRequest answer(Activity activity, int result) {
        // Every entry gets the same result, so a mixed answer is never sent. The request is
        // returned so a caller can tell a later request apart from it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }
}
