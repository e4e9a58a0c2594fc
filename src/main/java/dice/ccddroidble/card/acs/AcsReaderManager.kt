/*
 * Connects to a Bluetooth card reader through the ACS reader library, authenticates the reader,
 * then exchanges escape commands and APDUs with the card on it. Listener objects built around this
 * manager are registered on the reader, and the suspend methods wait on the public channels, each
 * racing a ten-second ticker in a select. The expected call order is connectDevice,
 * isEnabledAndAuthenticated, startPolling, haveCard, and then key loading, block authentication
 * and block reads or writes. The GATT handle, the detected reader and the last card status are
 * kept in fields that these steps share.
 */
package dice.ccddroidble.card.acs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import com.acs.bluetooth.BluetoothReader
import com.acs.bluetooth.BluetoothReaderGattCallback
import com.acs.bluetooth.BluetoothReaderManager
import dice.ccddroidble.CcdDroidBleApplication
import dice.ccddroidble.R
import dice.ccddroidble.repository.preferences.AppPreferences
import kotlinx.coroutines.experimental.channels.Channel
import kotlinx.coroutines.experimental.channels.ticker
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.selects.select
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info
import org.jetbrains.anko.warn
import java.util.Locale
import splitties.systemservices.getSystemService

/**
 * Registers itself as its own reader-detection listener, so each detection from the library
 * arrives in onReaderDetection.
 */
class AcsReaderManager(private val ccdDroidBleApplication: CcdDroidBleApplication, internal val acsReader: AcsReader) : BluetoothReaderManager(), AnkoLogger,
                                                                                                                       BluetoothReaderManager.OnReaderDetectionListener {

    /**
     * The single open GATT connection: connectDevice closes any previous one before opening a new
     * one, and disconnectDevice sets it back to null.
     */
    internal var mBluetoothGatt: BluetoothGatt? = null
    /**
     * Set only when connectDevice receives a non-null detection; startPolling dereferences it with
     * !!, so it needs a successful connect first.
     */
    internal var mBluetoothReader: BluetoothReader? = null
    /**
     * Last card status reported by the reader; start and stop polling reset it to 0, which
     * getCardStatusString maps to unknown.
     */
    internal var cardStatus = 0
    /**
     * Its bytes are the key passed to the reader's authenticate call in isEnabledAndAuthenticated.
     */
    internal val default1255MasterKey = "ACR1255U-J1 Auth"
    /**
     * Conflated: it keeps the last detection until connectDevice takes or drops it. The others are
     * rendezvous channels: each send suspends until some select receives it, so the sends from
     * callbacks run in their own coroutines.
     */
    private val readerDetectionChannel = Channel<BluetoothReader?>(Channel.CONFLATED)
    /**
     * Pair carries the reader and a status code; the Triples below carry the reader, the returned
     * bytes and a status code.
     */
    val readerEnableNotificationCompleteChannel = Channel<Pair<BluetoothReader, Int>>()
    val readerAuthenticationCompleteChannel = Channel<Pair<BluetoothReader, Int>>()
    val readerAtrAvailableChannel = Channel<Triple<BluetoothReader, ByteArray?, Int>>()
    val readerResponseApduAvailableChannel = Channel<Triple<BluetoothReader, ByteArray?, Int>>()
    val connectionStateChangeChannel = Channel<Triple<BluetoothGatt?, Int, Int>>() // Gatt, Status, NewState

    init {
        setOnReaderDetectionListener(this)
    }

    /**
     * Built on first use, which is the connectGatt call in connectDevice, by invoking the factory
     * object with this manager.
     */
    internal val mGattCallback: BluetoothReaderGattCallback by lazy { GattCallbackFactory(this)() }

    /**
     * All listeners are attached before enableNotification is called, so the completion event for
     * that call has a listener to reach.
     */
    override fun onReaderDetection(bluetoothReader: BluetoothReader?) {
        if (bluetoothReader != null) {
            bluetoothReader.apply {
                setOnEnableNotificationCompleteListener(EnableNotificationCompleteListener(this@AcsReaderManager))
                setOnAuthenticationCompleteListener(AuthenticationCompleteListener(this@AcsReaderManager))
                setOnCardStatusChangeListener { reader, cardStatus ->
                    info("Card statut change to ${getCardStatusString(cardStatus)}")
                    this@AcsReaderManager.cardStatus = cardStatus
                    // Powering the card makes it send its ATR, which haveCard waits for on
                    // readerAtrAvailableChannel.
                    if (cardStatus == BluetoothReader.CARD_STATUS_PRESENT) reader.powerOnCard()
                }
                setOnAtrAvailableListener(AtrAvailableListener(this@AcsReaderManager))
                setOnResponseApduAvailableListener(ApduResponseListener(this@AcsReaderManager))
            }
            bluetoothReader.enableNotification(true)
        }
        // Null is passed on as well, so a waiting connectDevice learns that no reader was found;
        // on a conflated channel offer always succeeds and replaces any older value.
        readerDetectionChannel.offer(bluetoothReader)
    }

    /**
     * Returns true only when a non-null reader is detected within ten seconds of starting the GATT
     * connection; every failure path shows an error through acsReader.
     */
    suspend fun connectDevice(): Boolean {

        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (!adapter.isEnabled) {
            info("enable bluetooth")
            // enable only starts switching the adapter on, so the code waits two seconds and then
            // checks again.
            adapter.enable()
            delay(2000)
        }

        if (!adapter.isEnabled) {
            warn("Unable to enable bluetooth")
            acsReader.showError(R.string.acrbt_error_not_enable)
            return false
        }

        info("getRemoteDevice")

        info("Clear old GATT connection")
        mBluetoothGatt?.run {
            disconnect()
            close()
            mBluetoothGatt = null
        }
        // A detection that came when no connectDevice waited, and its reader's notification event,
        // are dropped so that they are not taken for this connection's.
        readerDetectionChannel.poll()
        while (readerEnableNotificationCompleteChannel.poll() != null) {}

        val device = adapter.getRemoteDevice(AppPreferences.readerAddress)

        if (device == null) {
            warn("Device not found. Unable to connect.")
            acsReader.showError(R.string.acrbt_error_unable_to_connect)
            return false
        }
        // autoConnect is true, so the connection is made whenever the device becomes available;
        // the result comes back as a detection rather than from this call.
        mBluetoothGatt = device.connectGatt(ccdDroidBleApplication, true, mGattCallback)

        var result= false

        // With initialDelay 10000 the first tick arrives after ten seconds, and the select takes
        // whichever channel delivers first; the ticker is cancelled afterwards so its coroutine
        // stops.
        val delay = ticker(0, initialDelay = 10000)
        select<Unit> {
            //timeout 10 sec
            delay.onReceive { warn ("config GATT not result") ; acsReader.showError(R.string.acrbt_error_disable_bluetooth) }
            // reader detected
            readerDetectionChannel.onReceive {
                // A null detection means a device was found but no reader; result stays false.
                when { it == null -> acsReader.showError(R.string.acrbt_error_reader_not_found)
                       else       -> {mBluetoothReader = it ; result = true}
                }
            }
        }
        delay.cancel()

        return result
    }

    /**
     * Only the GATT link is closed; mBluetoothReader keeps the old reader until the next
     * successful connect.
     */
    fun disconnectDevice() {
        mBluetoothGatt?.let {
            it.disconnect()
            it.close() }
        mBluetoothGatt = null
    }

    /**
     * Two waits in sequence, each with its own ten-second timeout, so it can take up to twenty
     * seconds. For example, if notifications succeed but authentication reports 8, a warning with
     * "Authentication is failed." is logged and the method returns false.
     */
    suspend fun isEnabledAndAuthenticated(): Boolean {
        var result = false
        var delay = ticker(0, initialDelay = 10000)
        select<Unit> {
            //timeout 10 sec
            delay.onReceive { warn ("EnableNotificationComplete not result") }
            // notifications enabled on the reader, then authenticate with the master key
            readerEnableNotificationCompleteChannel.onReceive { pair ->
                result = when {
                    // Authentication is started inside the handler; its answer arrives on
                    // readerAuthenticationCompleteChannel for the second select.
                    pair.second == BluetoothGatt.GATT_SUCCESS -> {pair.first.authenticate(default1255MasterKey.toByteArray()) ; true}
                    else -> {warn("Error while enabling authentication card notification : ${getErrorString(pair.second)}") ; false}
                }
            }
        }
        delay.cancel()

        if (result) {
            // A new ticker is needed because the first one was cancelled.
            delay = ticker(0, initialDelay = 10000)
            result = false
            select<Unit> {
                //timeout 10 sec
                delay.onReceive { warn ("AuthNotificationComplete not result") }
                // answer of the reader to the authentication
                readerAuthenticationCompleteChannel.onReceive { pair ->
                    result = when {
                        pair.second == BluetoothGatt.GATT_SUCCESS -> true
                        else -> {warn("Error while authenticating : ${getErrorString(pair.second)}") ; false}
                    }
                }
            }
            delay.cancel()
        }
        return result
    }


    /*
        Escape command E0 00 00 40 01 : start auto polling
        Escape command E0 00 00 40 00 : stop auto polling
     */
    fun startPolling (): Boolean {
        val apollingStart = byteArrayOf(
                0xE0.toByte() ,0x00.toByte() ,0x00.toByte() ,0x40.toByte(), 0x01
        )

        // Cleared so that a status left over from an earlier session is not read as current.
        cardStatus = 0

        return when {
            !mBluetoothReader!!.transmitEscapeCommand(apollingStart) -> {
                warn("Error while start polling")
                false
            }
            else -> true
        }
    }

    fun stopPooling () {

        val apollingStop = byteArrayOf(
                0xE0.toByte() ,0x00.toByte() ,0x00.toByte() ,0x40.toByte(), 0x00
        )

        cardStatus = 0

        when {
            // A null reader only logs a warning here, whereas startPolling requires a connected
            // reader.
            mBluetoothReader == null -> warn("Error while stop polling")
            !mBluetoothReader!!.transmitEscapeCommand(apollingStop) -> warn("Error while stop polling")
        }
    }

    /**
     * Returns true when an ATR with ERROR_SUCCESS arrives within ten seconds; an error status is
     * shown to the user together with the ATR label string.
     */
    suspend fun haveCard(): Boolean {
        var result = false
        val delay = ticker(0, initialDelay = 10000)
        select<Unit> {
            //timeout 10 sec
            delay.onReceive { warn ("AtrAvailableChannel not result") }
            // ATR sent by the card
            readerAtrAvailableChannel.onReceive {atr -> result = when { atr.third != BluetoothReader.ERROR_SUCCESS -> {
                acsReader.showError(ccdDroidBleApplication.getString(R.string.error_card,
                                                                     getErrorString(atr.third),ccdDroidBleApplication.getString(R.string.error_card_atr)))
                false
            }
                else ->  {debug(toHexString(atr.second))
                    true}
            }
            }
        }
        delay.cancel()
        return result
    }

    /**
     * Codes from the card status listener; any other value, including the reset value 0, gives the
     * unknown text.
     */
    private fun getCardStatusString(cardStatus: Int): String {
        return when (cardStatus) {
            255 -> "Power saving mode."
            1 -> "Absent."
            2 -> "Present."
            3 -> "Powered."
            else -> "The card status is unknown."
        }
    }

    internal fun getErrorString(errorCode: Int): String {
        return when (errorCode) {
            // Success maps to an empty string, so messages built from a successful code have
            // nothing in that slot.
            0 -> ""
            1 -> "The checksum is invalid."
            2 -> "The data length is invalid."
            3 -> "The command is invalid."
            4 -> "The command ID is unknown."
            5 -> "The card operation failed."
            6 -> "Authentication is required."
            7 -> "The battery is low."
            8 -> "Authentication is failed."
            1000 -> "Error characteristic is not found."
            1001 -> "Write command to reader is failed."
            1002 -> "Timeout."
            1005 -> "Undefined error."
            1006 -> "Received data error."
            1007 -> "The command failed."
            else -> "Unknown error."
        }
    }

    /**
     * Returns the whole response, status bytes included, or null if the reader is missing, the
     * send is refused, the wait times out, or the response carries an error code.
     */
    private suspend fun transmitApdu(apdu: ByteArray): ByteArray? {

        // Only the header is logged: the body may carry keys or card data
        info("apdu : ${toHexString(apdu.copyOf(minOf(apdu.size, 5)))}")

        // When the send is refused, the method returns at once without waiting on the channel.
        if (mBluetoothReader?.transmitApdu(apdu) == true) {
            var result: ByteArray? = null
            val delay = ticker(0, initialDelay = 10000)
            select<Unit> {
                //timeout 10 sec
                delay.onReceive { warn ("ResponseApduAvailableChannel not result") }
                // response APDU of the card
                readerResponseApduAvailableChannel.onReceive { response -> result = when { response.third == BluetoothReader.ERROR_SUCCESS -> response.second
                    else -> {
                        acsReader.showError(ccdDroidBleApplication.getString(R.string.error_card, getErrorString(response.third), toHexString(response.second)))
                        null
                    }
                }
                }
            }
            delay.cancel()
            return result
        }
        warn("Error while transmitApdu")
        return null
    }
    /*
        APDU Load Authentication Keys

         FF 82 00  keyNumber  06  k1 k2 k3 k4 k5 k6
    */
    suspend fun loadAthenticationKey(keyNumber: Byte, key: ByteArray): Boolean {
        // A wrong key length throws an exception instead of returning false.
        if (key.size != 6) throw Exception("Bad key size (not 6 byte)")
        val keys = byteArrayOf(
                0xFF.toByte() ,0x82.toByte() ,0x00.toByte() ,keyNumber, 0x06, key[0],key[1],key[2],key[3],key[4],key[5]
        )

        val result = transmitApdu(keys)
        return when {
            result == null -> false
            // Success only when the response is exactly the two status bytes 90 00.
            result.size == 2 && result[0] == 0x90.toByte() && result[1] == 0x00.toByte() -> true
            else -> false
        }
    }

    /*
        APDU General Authenticate

        FF 86 00 00 05 01 00  blockNumber  keyType  keyNumber    - keyType 0x60 for key A, 0x61 for key B
    */
    suspend fun authenticate(blockNumber: Byte, isKeyB: Boolean, keyNumber: Byte): Boolean {

        // For example, block 4, key A and key number 0 give FF 86 00 00 05 01 00 04 60 00.
        val genAuth = byteArrayOf(
                0xFF.toByte() ,0x86.toByte() ,0x00.toByte() ,0x00, 0x05, 0x01, 0x00, blockNumber, when (isKeyB) {
                    true  -> 0x61.toByte()
                    false -> 0x60.toByte()
                }
                ,
                keyNumber
        )

        val result = transmitApdu(genAuth)
        return when {
            result == null -> false
            result.size == 2 && result[0] == 0x90.toByte() && result[1] == 0x00.toByte() -> true
            else -> false
        }
    }

    /*
        APDU Read Binary Blocks

         FF B0 00  blocknumber  10  - read 16 bytes
    */
    suspend fun readBinaryBlock (blockNumber: Byte) : ByteArray? {

        val readBin = byteArrayOf(
                0xFF.toByte() ,0xB0.toByte() ,0x00.toByte() ,blockNumber, 0x10
        )

        val result = transmitApdu(readBin)

        return when {
            // The expected length is the requested 0x10 plus two status bytes, so 18; on success
            // the first 16 bytes are returned without the status, and any other length gives null.
            result == null || result.size != readBin[4].toInt() + 2 || result[result.size - 2] != 0x90.toByte() || result[result.size - 1] != 0x00.toByte() -> null.also {warn("Error readBinaryBlock")}
            else -> result.copyOf(readBin[4].toInt())
        }
    }

    /*
        APDU Update Binary Blocks

         FF D6 00  blocknumber  length  data
    */
    suspend fun writeBinaryBlock(blockNumber: Byte, data: ByteArray): Boolean {

        // The length byte keeps only the low eight bits of data.size: 16 bytes give 0x10, and 256
        // would give 0.
        val write = byteArrayOf(
                0xFF.toByte() ,0xD6.toByte() ,0x00.toByte() ,blockNumber, data.size.toByte()
        )

        val result = transmitApdu(write + data)
        return when {
            result == null -> false
            result.size == 2 && result[0] == 0x90.toByte() && result[1] == 0x00.toByte() -> true
            else -> false
        }
    }

    /**
     * Each byte is masked to the range 0 to 255, padded to two upper-case hex digits and followed
     * by a space. For example, 0x0A, 0xFF gives "0A FF " with a trailing space, and null gives an
     * empty string.
     */
    internal fun toHexString(array: ByteArray?): String {
        var data = ""
        if (array != null) {
            for (b in array) {
                var hex = Integer.toHexString(0xFF and b.toInt())
                if (hex.length == 1) {
                    hex = "0$hex"
                }
                data = "$data${hex.toUpperCase(Locale.US)} "
            }
        }
        return data
    }

}
