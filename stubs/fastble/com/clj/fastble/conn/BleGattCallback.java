package com.clj.fastble.conn;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.clj.fastble.exception.BleException;

/**
 * Replaces FastBle's BleGattCallback (FastBle is served by no registry reachable here): what
 * BleManager reports of a search and a connection, on the main looper.
 */
public abstract class BleGattCallback {

    public abstract void onNotFoundDevice();

    public abstract void onFoundDevice(BluetoothDevice device);

    public abstract void onConnectSuccess(BluetoothGatt gatt, int status);

    /**
     * A connection that was refused, failed or was lost.
     */
    public abstract void onConnectFailure(BleException exception);
}
