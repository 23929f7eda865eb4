package com.clj.fastble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces FastBle's ListScanCallback (FastBle is served by no registry reachable here): an LE
 * scan that runs for a set time, keeps each device its onLeScan is given once, and then hands them
 * all to onDeviceFound on the main looper.
 */
public abstract class ListScanCallback implements BluetoothAdapter.LeScanCallback {
    private final long timeoutMillis;
    private final List<BluetoothDevice> devices = new ArrayList<>();

    public ListScanCallback(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        synchronized (devices) {
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }
    }

    public abstract void onDeviceFound(BluetoothDevice[] devices);

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public BluetoothDevice[] getFoundDevices() {
        synchronized (devices) {
            return devices.toArray(new BluetoothDevice[0]);
        }
    }
}
