/*
 * Tests the settings screen from Ui.mainScreen. Edits made through the preference change listeners
 * must reach AppPreferences. A MainActivity built from scratch must show the stored values as
 * summaries and prefill its editors with them. The QR code item must open its own screen and close
 * the settings screen.
 */
package dice.ccddroidble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.EditTextPreference;

import dice.ccddroidble.repository.preferences.AppPreferences;
import dice.ccddroidble.ui.main.MainActivity;
import dice.ccddroidble.ui.scanQrcode.ScanQrcodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Activity main;

    @Before
    public void mainScreen() throws Exception {
        Ui.startApp();
        main = Ui.mainScreen();
    }

    @Test
    public void imeiAndUrlEditsAreKeptAndShown() {
        EditTextPreference imei = (EditTextPreference) Ui.preference(main, R.string.pref_imei_key);
        EditTextPreference url1 = (EditTextPreference) Ui.preference(main, R.string.pref_url1_key);
        // Before any edit, the IMEI summary is the placeholder text from resources.
        assertEquals(main.getString(R.string.pref_imei_summary), imei.getSummary());

        // Clicking opens the editor, which must start from the URL already stored.
        url1.performClick();
        assertEquals(AppPreferences.INSTANCE.getUrl1(), url1.getText());
        // callChangeListener runs the listener as a confirmed edit would, and the test expects the
        // listener to write AppPreferences.
        url1.callChangeListener("http://127.0.0.1:8080/");
        imei.callChangeListener("358240051111110");
        assertEquals("http://127.0.0.1:8080/", AppPreferences.INSTANCE.getUrl1());
        assertEquals("358240051111110", AppPreferences.INSTANCE.getImei());

        // A new activity proves the values come from storage rather than from the first screen's
        // views.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitUntil("main screen", () -> Ui.preference(again, R.string.pref_imei_key) != null);
        assertEquals("358240051111110", Ui.preference(again, R.string.pref_imei_key).getSummary());
        assertEquals("http://127.0.0.1:8080/", Ui.preference(again, R.string.pref_url1_key).getSummary());
        Ui.preference(again, R.string.pref_imei_key).performClick();
        assertEquals("358240051111110", ((EditTextPreference) Ui.preference(again, R.string.pref_imei_key)).getText());
    }

    @Test
    public void qrCodeItemOpensTheQrCodeScreen() {
        // The QR code item starts ScanQrcodeActivity and finishes the settings screen.
        Ui.preference(main, R.string.pref_flash_key).performClick();
        assertTrue(Ui.next(main) instanceof ScanQrcodeActivity);
        assertTrue(main.isFinishing());
    }
}
