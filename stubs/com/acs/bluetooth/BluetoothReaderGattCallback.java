/*
 * Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth): the GATT callback that reports
 * Android's connection state changes to its listener.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }

    private OnConnectionStateChangeListener onConnectionStateChangeListener;

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        onConnectionStateChangeListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (onConnectionStateChangeListener != null) onConnectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
    }
}
