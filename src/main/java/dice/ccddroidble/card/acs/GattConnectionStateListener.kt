/*
 * Drives the manager's connection lifecycle from GATT state changes. A successful connect starts
 * reader detection with the manager's stored callback. A disconnect drops the reader and closes
 * and clears the GATT handle. The event is then always forwarded as a triple to the manager's
 * connection-state channel.
 */
package dice.ccddroidble.card.acs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import com.acs.bluetooth.BluetoothReaderGattCallback
import dice.ccddroidble.R
import kotlinx.coroutines.experimental.launch

// =================================================================================================

/**
 * BluetoothReaderGattCallback.OnConnectionStateChangeListener
 *
 * GattConnectionStateListener
 */
class GattConnectionStateListener internal constructor(private val owner: GattCallbackFactory) : BluetoothReaderGattCallback.OnConnectionStateChangeListener {

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        // A failed status shows an error and releases the GATT connection instead of the state
        // checks, but the triple is still sent below.
        if (status != BluetoothGatt.GATT_SUCCESS) {

            owner.manager.acsReader.showError(R.string.acrbt_error_gatt_error)
            owner.manager.disconnectDevice()
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {

            owner.manager.detectReader(gatt, owner.manager.mGattCallback)
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The reader is cleared first, so nothing keeps using a reader whose connection is
            // gone.
            owner.manager.mBluetoothReader = null

            // The connection is closed before the field is cleared so it is released. The safe
            // call covers a disconnect when no GATT is stored.
            owner.manager.mBluetoothGatt?.close()
            owner.manager.mBluetoothGatt = null
        }
        // Raw gatt, status and state go out even after the manager's fields are reset above, so
        // receivers must not rely on those fields.
        launch {
            owner.manager.connectionStateChangeChannel.send(Triple(gatt,status , newState))
        }
    }
}
