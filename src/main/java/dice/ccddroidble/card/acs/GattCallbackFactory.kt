/*
 * Builds a fresh GATT callback each time it is invoked. The callback's connection-state events go
 * to a listener that reaches the manager through this factory.
 */
package dice.ccddroidble.card.acs

import com.acs.bluetooth.BluetoothReaderGattCallback

// =================================================================================================

/**
 * Create a GATT callback object / GattCallbackFactory
 *
 * @return GATT callback object
 */
class GattCallbackFactory internal constructor(val manager : AcsReaderManager ): () -> BluetoothReaderGattCallback {

    override operator fun invoke(): BluetoothReaderGattCallback {
        val gattCallback = BluetoothReaderGattCallback()
        // The listener holds the factory rather than the manager and reads the manager back
        // through the public property.
        gattCallback.setOnConnectionStateChangeListener(GattConnectionStateListener(this))
        return gattCallback

    }
}
