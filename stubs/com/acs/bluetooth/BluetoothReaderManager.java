/*
 * Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth), which no registry serves. A device
 * stand-in, not a rebuilt SDK: every GATT link it is given is taken to lead to a simulated
 * ACR1255U-J1 reader (see BluetoothReader), which is handed to the detection listener at once.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

public class BluetoothReaderManager {

    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    private OnReaderDetectionListener onReaderDetectionListener;

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        onReaderDetectionListener = listener;
    }

    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        if (onReaderDetectionListener != null) onReaderDetectionListener.onReaderDetection(new BluetoothReader());
        return true;
    }
}
