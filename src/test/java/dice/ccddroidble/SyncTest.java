/*
 * Runs the app's sync under Robolectric against a local HTTP service that serves JSON files from a
 * temporary folder: `terminals/<IMEI>.json` describes the terminal and `cartes/<serial>.json`
 * describes each card. Each test first writes the terminal file it needs and sets the service
 * URLs. It then drives the screens through `Ui` and checks what was stored in the preferences and
 * in `CarteRepository`. `startService` has to run in its set order, because `Ui.startApp` wipes
 * the database and preferences that the rest of the setup then fills.
 */
package dice.ccddroidble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateFormat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sun.net.httpserver.HttpServer;

import dice.ccddroidble.data.Sector;
import dice.ccddroidble.data.Signature;
import dice.ccddroidble.repository.CarteRepository;
import dice.ccddroidble.repository.preferences.AppPreferences;
import dice.ccddroidble.ui.code.CodeActivity;
import dice.ccddroidble.ui.scanQrcode.ScanQrcodeActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import ws.CcdWebService;

/** Sync from the main screen and from a QR code, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The service looks up `terminals/<IMEI>.json`, so this value links the preference set in
     * `startService` to the file that `terminal()` writes.
     */
    private static final String IMEI = "358240051111110";

    /**
     * The service uses this folder's root as its data directory, and JUnit deletes the folder
     * after each test, so a test sees only the files it writes itself.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private HttpServer server;
    private String host;

    @Before
    public void startService() throws Exception {
        // This clears the preferences, so it has to come before `setImei` below, or the IMEI would
        // be wiped.
        Ui.startApp();
        // Port 0 lets the system pick a free port, and `host` is built from the port it actually
        // chose.
        server = CcdWebService.start(0, data.getRoot().toPath());
        // The trailing slash matters because the app appends paths to this URL: `host +
        // "applications/ccdDroid-ble.apk"` is the link expected below.
        host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        data.newFolder("terminals");
        data.newFolder("cartes");
        write("cartes/04A1B2C3.json", "{\"SerialNumber\":\"04A1B2C3\",\"Signatures\":[{\"Date\":\"2026-12-16\",\"Sectors\":"
                + "[{\"Number\":1,\"Id\":1,\"Data\":\"6B21C670FFFF\"},{\"Number\":2,\"Id\":2,\"Data\":\"0102\"}]}]}");
        // The second card has two signatures, and one of them has no sectors, so the stored data
        // must keep an empty list for 2026-12-15 separate from the one-sector list for 2026-12-17.
        write("cartes/04D5E6F7.json", "{\"SerialNumber\":\"04D5E6F7\",\"Signatures\":[{\"Date\":\"2026-12-15\",\"Sectors\":[]},"
                + "{\"Date\":\"2026-12-17\",\"Sectors\":[{\"Number\":1,\"Id\":1,\"Data\":\"AA\"}]}]}");
        AppPreferences.INSTANCE.setImei(IMEI);
    }

    @After
    public void stopService() {
        server.stop(0);
    }

    @Test
    public void syncFromMainScreenStoresTerminalAndCards() throws Exception {
        // Version "1.0" is the app's own `app_version` (see the last assertion), so no update
        // prompt appears and the sync runs to the end.
        terminal("1.0");
        AppPreferences.INSTANCE.setUrl1(host);
        AppPreferences.INSTANCE.setUrl2(host);
        Activity main = Ui.mainScreen();
        Ui.preference(main, R.string.pref_sync_key).performClick();
        // `waitUntil` keeps running the main looper until the card titles appear, joined with ", "
        // in the order of the terminal's `Cartes` list.
        Ui.waitUntil("cards shown", () -> "04A1B2C3, 04D5E6F7".equals(String.valueOf(Ui.preference(main, R.string.pref_cards_key).getTitle())));

        assertEquals(AppPreferences.INSTANCE.getLastUpdate(), Ui.preference(main, R.string.pref_last_sync_key).getSummary());
        // The last signature shown is the newest date across all cards: 2026-12-17, from 04D5E6F7,
        // formatted as "17 December 2026" in an English locale.
        assertEquals(DateFormat.format("d MMMM yyyy", day(2026, 12, 17)).toString(), Ui.preference(main, R.string.pref_last_sign_key).getSummary());
        List<Sector> sectors = signatureSectors("04A1B2C3", day(2026, 12, 16));
        assertEquals(2, sectors.size());
        assertEquals("6B21C670FFFF", sectors.get(0).getData());
        assertEquals(0, signatureSectors("04D5E6F7", day(2026, 12, 15)).size());
        assertEquals(1, signatureSectors("04D5E6F7", day(2026, 12, 17)).size());
        // No activity was started, which means no new APK was offered.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(main.getString(R.string.app_version).equals("1.0") && !main.isFinishing());
    }

    @Test
    public void qrCodeWithFirstHostDownSyncsAndLeadsToTheCodeScreen() throws Exception {
        terminal("1.0");
        Activity code = Ui.launch();
        AlertDialog noParameters = Ui.waitForAlert(null);
        noParameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanQrcodeActivity scan = (ScanQrcodeActivity) Ui.next(code);

        // A scanned text that is not in the expected form only raises the wrong-code toast.
        scan.handleResult(new Result("CCD-42", null, null, BarcodeFormat.QR_CODE));
        assertEquals(scan.getString(R.string.scan_qrcode_wrong_message), ShadowToast.getTextOfLatestToast());

        // Nothing listens on the first URL, so the sync has to go on with the second one.
        // Afterwards `url1` holds the `Url1` that the service returned, not the URL from the scan.
        scan.handleResult(new Result("http://127.0.0.1:" + closedPort() + "/;" + host, null, null, BarcodeFormat.QR_CODE));
        assertTrue(Ui.next(scan) instanceof CodeActivity);
        assertEquals(host, AppPreferences.INSTANCE.getUrl1());
        assertEquals(1, signatureSectors("04D5E6F7", day(2026, 12, 17)).size());
    }

    @Test
    public void unknownTerminalShowsTheError() throws Exception {
        // No terminal file is written here, so the service answers 404 for this IMEI, and the
        // error dialog has to quote that code.
        AppPreferences.INSTANCE.setUrl1(host);
        AppPreferences.INSTANCE.setUrl2(host);
        Activity main = Ui.mainScreen();
        Ui.preference(main, R.string.pref_sync_key).performClick();
        // Passing the latest dialog as `previous` makes the wait accept only an alert that appears
        // after the click.
        AlertDialog error = Ui.waitForAlert(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.sync_error_title), shadowOf(error).getTitle().toString());
        assertTrue(Ui.message(error), Ui.message(error).contains("404"));
    }

    @Test
    public void otherVersionOnServerOffersTheNewApk() throws Exception {
        // The server's "2.0" differs from the app's "1.0", so the sync offers the new APK.
        terminal("2.0");
        AppPreferences.INSTANCE.setUrl1(host);
        Activity main = Ui.mainScreen();
        assertEquals(host + "applications/ccdDroid-ble.apk", newApkLink(main));
    }

    @Test
    public void repeatedCardAndBlankUrlStillSyncAndOfferTheApkOnTheFallbackHost() throws Exception {
        // The terminal has a blank `Url1` and lists the same card twice. The sync still has to
        // finish, the card keeps 2 sectors rather than 4, and the APK link goes to a host other
        // than the served URLs.
        terminal("2.0", "", "\"04A1B2C3\",\"04A1B2C3\"");
        AppPreferences.INSTANCE.setUrl1(host);
        Activity main = Ui.mainScreen();
        assertEquals("http://sync-host.example/applications/ccdDroid-ble.apk", newApkLink(main));
        assertEquals(2, signatureSectors("04A1B2C3", day(2026, 12, 16)).size());
    }

    /** Syncs from the main screen, answers Yes to the new-version prompt and returns the link opened. */
    private static String newApkLink(Activity main) {
        Ui.preference(main, R.string.pref_sync_key).performClick();
        AlertDialog prompt = Ui.waitForAlert(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.new_version_available), Ui.message(prompt));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array holds the intent because the lambda cannot assign to a local
        // variable.
        Intent[] view = new Intent[1];
        // `getNextStartedActivity` removes the intent it returns, so it is captured in the same
        // call that tests it.
        Ui.waitUntil("download", () -> (view[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        return view[0].getDataString();
    }

    private void terminal(String version) throws IOException {
        // By default the terminal lists both cards and uses the local service for both URLs.
        terminal(version, host, "\"04A1B2C3\",\"04D5E6F7\"");
    }

    private void terminal(String version, String url1, String cartes) throws IOException {
        // The values are spliced into the JSON as they are, so `cartes` must already hold quoted
        // JSON strings, such as `"\"04A1B2C3\""`.
        write("terminals/" + IMEI + ".json", "{\"Cartes\":[" + cartes + "],\"KeyB\":\"FFFFFFFFFFFF\",\"MotDePasse\":\"1234\","
                + "\"NBJourDroits\":2,\"Url1\":\"" + url1 + "\",\"Url2\":\"" + host + "\",\"VersionApp\":\"" + version + "\"}");
    }

    private void write(String file, String json) throws IOException {
        // The path is resolved against the folder root, so its subfolder must already exist, as
        // `startService` creates it.
        Files.write(data.getRoot().toPath().resolve(file), json.getBytes(StandardCharsets.UTF_8));
    }

    private static int closedPort() throws IOException {
        // The socket closes when the try block ends, so the returned port is one that nothing is
        // listening on, and a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Date day(int year, int month, int day) {
        // `clear()` zeroes every field, so the `Date` falls exactly at local midnight. Calendar
        // months start at 0, so `day(2026, 12, 17)` sets month 11.
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, day);
        return date.getTime();
    }

    private static List<Sector> signatureSectors(String serial, Date day) throws InterruptedException {
        Object[] found = new Object[1];
        // The repository is read on another thread because Room refuses the main one. `join`
        // inside `inBackground` makes the result visible here. A missing signature leaves null,
        // and `getSectors()` then throws.
        Ui.inBackground(() -> found[0] = CarteRepository.INSTANCE.getSignature(serial, day));
        return ((Signature) found[0]).getSectors();
    }
}
