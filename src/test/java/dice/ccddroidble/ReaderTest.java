/*
 * Tests the main screen's reader items against simulated Bluetooth. Setup enables the shadow
 * adapter, names a remote device with the reader prefix, queues one scan result, and stores a
 * terminal whose key B matches the badges. SimulatedBadge.onReader is static and holds the badge
 * on the reader, so it is cleared after each test. Each job taps an item, waits for the app to
 * open a new GATT link, and then connects that link through its shadow. Results are read back from
 * alerts, toasts and preference state.
 */
package dice.ccddroidble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;

import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.SimulatedBadge;

import dice.ccddroidble.card.acs.AcsReader;
import dice.ccddroidble.card.acs.AcsReaderManager;
import dice.ccddroidble.card.acs.ApduResponseListener;
import dice.ccddroidble.data.Carte;
import dice.ccddroidble.data.Sector;
import dice.ccddroidble.data.Signature;
import dice.ccddroidble.data.TerminalInfo;
import dice.ccddroidble.repository.db.DatabaseCreator;
import dice.ccddroidble.repository.db.dao.CarteDao;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kotlin.Triple;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Find the reader, read a badge, load a badge, from the main screen's items. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Starts with the name prefix AcsReader.startScan filters on, so the queued scan result is
     * accepted.
     */
    private static final String READER = "ACR1255U-J1-001234";
    /**
     * Twelve hex digits, six bytes, which the reader loads into key slot 0 before reading or
     * writing.
     */
    private static final String KEY_B = "A0A1A2A3A4A5";
    /**
     * Matches the form serialNumber() builds: the first four bytes of block 0 in hex, with no
     * spaces.
     */
    private static final String SERIAL = "04A1B2C3";

    private Activity main;
    private BluetoothDevice reader;

    @Before
    public void mainScreenWithTerminal() throws Exception {
        Ui.startApp();
        Ui.inBackground(() -> DatabaseCreator.INSTANCE.getDatabase().terminalInfoDao().insertOrUpdate(
                new TerminalInfo(Collections.singletonList(SERIAL), KEY_B, "1234", 1, "http://a/", "http://b/", "1.0")));
        main = Ui.mainScreen();
        BluetoothAdapter adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        reader = adapter.getRemoteDevice(ADDRESS);
        shadowOf(reader).setName(READER);
        // One result is enough because the scan keeps the first matching device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(reader, null, -60, 0));
    }

    @After
    public void takeBadgeAway() {
        // Without this, a badge placed in one test would still be on the reader in the next.
        SimulatedBadge.onReader = null;
    }

    @Test
    public void scanSavesAndShowsTheReader() {
        // Read stays disabled until a reader has been saved; the scan must enable both read and
        // load.
        assertFalse(Ui.preference(main, R.string.pref_read_key).isEnabled());
        scan();
        assertTrue(Ui.preference(main, R.string.pref_read_key).isEnabled());
        assertTrue(Ui.preference(main, R.string.pref_load_key).isEnabled());
    }

    @Test
    public void readLoadTodaysSignatureAndReadAgain() throws Exception {
        SimulatedBadge badge = new SimulatedBadge(SERIAL, KEY_B);
        long validFrom = 1767225600L;
        // Sixteen bytes for block 4: 8 hex digits of start seconds, big-endian, then 0007 as the
        // counter, then 10 zero bytes. read() folds bytes 0 to 3 back into validFrom and gives
        // counter 7.
        badge.write(4, String.format("%08X", validFrom) + "0007" + "00000000000000000000");
        SimulatedBadge.onReader = badge;
        scan();

        AlertDialog info = job(R.string.pref_read_key, null);
        assertEquals(infos(validFrom, 7), Ui.message(info));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Date today = today();
        // Sector 1 is written to block 4 (1 * 4). Its one block holds today's seconds and FFFF, so
        // the next read must show a null counter.
        storeSignature(today, new Sector(SERIAL, today, 1, (short) 1, String.format("%08X", today.getTime() / 1000) + "FFFF" + "00000000000000000000"));
        connect(R.string.pref_load_key);
        Ui.waitUntil("load", () -> main.getString(R.string.load_card_succes).equals(ShadowToast.getTextOfLatestToast()));

        // The same read now shows today's midnight and null, proving the load replaced block 4.
        assertEquals(infos(today.getTime() / 1000, null), Ui.message(job(R.string.pref_read_key, info)));
    }

    @Test
    public void loadWithoutSignatureTodayAndBadgeOfAnotherTerminalAreRefused() throws Exception {
        SimulatedBadge.onReader = new SimulatedBadge(SERIAL, KEY_B);
        // The only signature is for the day before today, so load is expected to fail with
        // acrbt_error_no_signature.
        storeSignature(new Date(today().getTime() - 86400000L), null);
        scan();
        AlertDialog error = job(R.string.pref_load_key, null);
        assertEquals(main.getString(R.string.acrbt_error_no_signature), Ui.message(error));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A badge with another key B fails authentication of block 0, which readBlock reports as
        // acrbt_error_card.
        SimulatedBadge.onReader = new SimulatedBadge(SERIAL, "FFFFFFFFFFFF");
        assertEquals(main.getString(R.string.acrbt_error_card), Ui.message(job(R.string.pref_read_key, error)));
    }

    @Test
    public void lateReaderIsNotTakenForTheNextConnection() throws Exception {
        SimulatedBadge.onReader = new SimulatedBadge(SERIAL, KEY_B);
        scan();
        // Tapping without connecting the GATT link is expected to time out with the
        // disable-bluetooth alert.
        tap(R.string.pref_read_key);
        AlertDialog timeout = Ui.waitForAlert(null);
        assertEquals(main.getString(R.string.acrbt_error_disable_bluetooth), Ui.message(timeout));
        // The link from the timed-out attempt connects only now, after its job has ended.
        connectNewestGatt();

        tap(R.string.pref_read_key);
        // The next tap must still time out instead of using that late link. The job after it
        // connects properly and expects start 0 and counter 0, since nothing was written to block
        // 4.
        AlertDialog again = Ui.waitForAlert(timeout);
        assertEquals(main.getString(R.string.acrbt_error_disable_bluetooth), Ui.message(again));
        assertEquals(infos(0, 0), Ui.message(job(R.string.pref_read_key, again)));
    }

    @Test
    public void failedApduIsForwardedWithItsError() {
        CcdDroidBleApplication app = (CcdDroidBleApplication) main.getApplication();
        AcsReaderManager manager = new AcsReaderManager(app, new AcsReader(app));
        // Sends a failed response with a card-operation error straight to the listener.
        new ApduResponseListener(manager).onResponseApduAvailable(new BluetoothReader(), null, BluetoothReader.ERROR_CARD_OPERATION);
        Object[] response = new Object[1];
        // The result of poll is kept in the array because the lambda cannot assign a local; the
        // error must arrive as the third element of the triple.
        Ui.waitUntil("response", () -> (response[0] = manager.getReaderResponseApduAvailableChannel().poll()) != null);
        assertEquals(BluetoothReader.ERROR_CARD_OPERATION, ((Triple<?, ?, ?>) response[0]).getThird());
    }

    private void scan() {
        tap(R.string.pref_scan_bt_key);
        // The scan item's summary shows the saved reader name once the scan has stored it.
        Ui.waitUntil("reader shown", () -> READER.equals(String.valueOf(Ui.preference(main, R.string.pref_scan_bt_key).getSummary())));
    }

    private void tap(int keyId) {
        Ui.preference(main, keyId).performClick();
    }

    /** Taps the item, connects the reader's GATT as Android would, and waits for the alert. */
    private AlertDialog job(int keyId, AlertDialog previous) {
        // The alert passed in is the one already shown, so a new one is awaited.
        connect(keyId);
        return Ui.waitForAlert(previous);
    }

    private void connect(int keyId) {
        // The link count is taken before the tap, so the wait detects the new link and not one
        // left from an earlier job.
        int connections = shadowOf(reader).getBluetoothGatts().size();
        tap(keyId);
        Ui.waitUntil("GATT connection", () -> shadowOf(reader).getBluetoothGatts().size() > connections);
        connectNewestGatt();
    }

    /** The GATT link the app opened last connects, as Android reports it. */
    private void connectNewestGatt() {
        List<BluetoothGatt> gatts = shadowOf(reader).getBluetoothGatts();
        // The last link in the list is the newest, which is the one the current job waits on.
        shadowOf(gatts.get(gatts.size() - 1)).notifyConnection(ADDRESS);
    }

    private String infos(long seconds, Integer counter) {
        // The alert text the app is expected to show, with the start date formatted by
        // Date.toLocaleString in the default locale.
        return "Numéro de série : " + SERIAL + "\nDébut validité : " + new Date(seconds * 1000).toLocaleString()
                + "\nCompteur d'utilisation : " + counter;
    }

    private static Date today() {
        Calendar day = Calendar.getInstance();
        // Local midnight, which is the form of Signature dates; milliseconds are zeroed on the
        // next line so the stored day compares equal.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    private static void storeSignature(Date day, Sector sector) throws InterruptedException {
        CarteDao cartes = DatabaseCreator.INSTANCE.getDatabase().carteDao();
        // Rows go in parent first (card, signature, then sector) to satisfy the foreign keys; a
        // null sector stores a signature with no sectors.
        Ui.inBackground(() -> {
            cartes.insertOrUpdateCarte(new Carte(SERIAL));
            cartes.insertOrUpdateSignature(new Signature(SERIAL, day));
            if (sector != null) cartes.insertOrUpdateSectors(Arrays.asList(sector));
        });
    }
}
