/*
 * Starts the app as a user would and prints the visible text of each screen it reaches. If the
 * launcher activity asked for permissions, the run grants all of them in the shadow application
 * and reports the result straight to that activity. It then waits until an alert appears or 2 s
 * pass, and prints the screen. When the code system property is set, it types the code, then
 * prints whichever comes first among a started activity, a toast, or the screen finishing. The
 * static shown field is shared by both print calls, so an alert is printed only once.
 */
package dice.ccddroidble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric (the Android host here) as a user starts it, and prints what each
 * screen shows: the launcher activity, the permission request answered "allow", then, with
 * -Dcode=NNNN, the code typed in.
 * Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false [-Dcode=0820]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Ui.startApp();
        Activity screen = Ui.start(Ui.launcher());
        // Null when the activity requested nothing, in which case the permission answer is
        // skipped.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Permissions asked: " + String.join(", ", request.requestedPermissions) + " -> allowed");
            shadowOf(Ui.app()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every requested permission is reported as granted.
            int[] granted = new int[request.requestedPermissions.length];
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            // Removing it here keeps the wait after the typed code from taking it for the next
            // screen.
            shadowOf(screen).getNextStartedActivity(); // the answered permission request is no screen of the app
        }
        long start = System.currentTimeMillis();
        // The condition ends the wait when a dialog exists or once 2000 ms have passed since
        // start, so a screen with no alert is still printed.
        Ui.waitUntil("the screen to settle", () -> ShadowAlertDialog.getLatestAlertDialog() != null || System.currentTimeMillis() - start > 2000);
        print(screen);
        // An empty default means nothing is typed and the run ends after the first screen.
        String code = System.getProperty("code", "");
        if (!code.isEmpty()) {
            System.out.println("Code typed: " + code);
            ((EditText) screen.findViewById(R.id.inputCode)).setText(code);
            // A one-element array lets the lambda keep the intent it removed from the queue, since
            // a local variable cannot be assigned inside it.
            Intent[] next = new Intent[1];
            Ui.waitUntil("the next screen, a message or the screen closing", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null
                    || ShadowToast.getTextOfLatestToast() != null || screen.isFinishing());
            // The checks run in a fixed order: a started screen wins over a toast, and closing is
            // assumed only when neither happened.
            if (next[0] != null) print(Ui.start(next[0]));
            else if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
            else System.out.println("== " + screen.getClass().getSimpleName() + " closed (no valid code within 15 s)");
        }
    }

    /**
     * The last alert printed, compared by identity, so the same dialog is not printed again under
     * the next screen.
     */
    private static AlertDialog shown;

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        print(screen.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && dialog != shown) {
            shown = dialog;
            System.out.println("  Alert: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE is skipped together with all its
     * children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Field contents are bracketed, for example [1234], to tell typed input from labels;
            // empty texts print nothing.
            String shown = text instanceof EditText ? "[" + text.getText() + "]" : text.getText().toString();
            if (!shown.isEmpty()) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
