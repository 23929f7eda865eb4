package com.clj.fastble.conn;

import android.bluetooth.BluetoothGattCharacteristic;

import com.clj.fastble.exception.BleException;

/**
 * Replaces FastBle's BleCharacterCallback (FastBle is served by no registry reachable here): the
 * outcome of a write, or each notification of a characteristic, on the main looper.
 */
public abstract class BleCharacterCallback {

    public abstract void onSuccess(BluetoothGattCharacteristic characteristic);

    public abstract void onFailure(BleException exception);
}
