/*
 * It keeps one GATT link at a time in the volatile fields gatt, state and serviceDiscovered, which
 * both calls from any thread and the Link callbacks read and write. A link comes from
 * connectDevice, or from scanMacAndConnect, whose MacScan either sees the address and connects or
 * runs out of time. In both cases state reads as connecting until Link sees the result.
 * writeDevice and notify look their characteristic up on the current link and report failure
 * through their callback when it is missing, so they need a connected link whose services were
 * found. A write callback is taken once per characteristic UUID, while notification callbacks
 * stay. Link ignores connection, discovery and notification events from a link that is no longer
 * current.
 */
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.ListScanCallback;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replaces FastBle's BleManager (FastBle is served by no registry reachable here). One link at a
 * time on android.bluetooth: LE scans, connectGatt, writes and notifications. Every callback is
 * delivered on the main looper, so callers may start work from any thread and touch views inside
 * the callbacks.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<UUID, BleCharacterCallback> writeCallbacks = new ConcurrentHashMap<>();
    /**
     * Kept across links; a new link's notifications are turned on only by calling notify on it.
     */
    private final Map<UUID, BleCharacterCallback> notifyCallbacks = new ConcurrentHashMap<>();
    private volatile BluetoothGatt gatt;
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    private volatile boolean serviceDiscovered;

    public BleManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /**
     * Scans for the callback's time, then hands onDeviceFound every device its onLeScan kept.
     */
    public void scanDevice(final ListScanCallback callback) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.startLeScan(callback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.stopLeScan(callback);
                callback.onDeviceFound(callback.getFoundDevices());
            }
        }, callback.getTimeoutMillis());
    }

    /**
     * Scans up to timeoutMillis for the address, then calls onFoundDevice and connects, or calls
     * onNotFoundDevice. The search counts as connecting.
     */
    public void scanMacAndConnect(String mac, long timeoutMillis, boolean autoConnect, BleGattCallback callback) {
        state = BluetoothProfile.STATE_CONNECTING;
        final MacScan scan = new MacScan(mac, autoConnect, callback);
        handler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter.getDefaultAdapter().startLeScan(scan);
            }
        });
        handler.postDelayed(scan, timeoutMillis);
    }

    public void connectDevice(BluetoothDevice device, boolean autoConnect, BleGattCallback callback) {
        state = BluetoothProfile.STATE_CONNECTING;
        serviceDiscovered = false;
        gatt = device.connectGatt(context, autoConnect, new Link(callback));
    }

    public void writeDevice(String serviceUuid, String characteristicUuid, byte[] data, BleCharacterCallback callback) {
        BluetoothGatt current = gatt;
        BluetoothGattCharacteristic characteristic = findCharacteristic(current, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            fail(callback, "no characteristic " + characteristicUuid + " on the link");
            return;
        }
        writeCallbacks.put(characteristic.getUuid(), callback);
        characteristic.setValue(data);
        if (!current.writeCharacteristic(characteristic)) {
            writeCallbacks.remove(characteristic.getUuid());
            fail(callback, "write to " + characteristicUuid + " refused");
        }
    }

    /**
     * Turns notifications of the characteristic on (and its 0x2902 descriptor, where it has one);
     * each notification then reaches the callback registered last for that characteristic.
     */
    public void notify(String serviceUuid, String characteristicUuid, BleCharacterCallback callback) {
        BluetoothGatt current = gatt;
        BluetoothGattCharacteristic characteristic = findCharacteristic(current, serviceUuid, characteristicUuid);
        if (characteristic == null || !current.setCharacteristicNotification(characteristic, true)) {
            fail(callback, "notification of " + characteristicUuid + " refused");
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            current.writeDescriptor(descriptor);
        }
        notifyCallbacks.put(characteristic.getUuid(), callback);
    }

    public void closeBluetoothGatt() {
        BluetoothGatt current = gatt;
        gatt = null;
        state = BluetoothProfile.STATE_DISCONNECTED;
        serviceDiscovered = false;
        if (current != null) {
            current.close();
        }
    }

    public boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnectingOrConnected() {
        return state != BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * True once services were discovered on the current link.
     */
    public boolean isServiceDiscovered() {
        return serviceDiscovered;
    }

    public void handleException(BleException exception) {
        Log.w(TAG, exception.getMessage());
    }

    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt current, String serviceUuid, String characteristicUuid) {
        if (current == null) {
            return null;
        }
        BluetoothGattService service = current.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    private void fail(final BleCharacterCallback callback, String description) {
        final BleException exception = new BleException(description);
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Runs at once on the main thread, so a characteristic's value is read before the next
     * notification replaces it; posts from any other thread.
     */
    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * The search of scanMacAndConnect; run() is its time running out.
     */
    private class MacScan implements BluetoothAdapter.LeScanCallback, Runnable {
        private final String mac;
        private final boolean autoConnect;
        private final BleGattCallback callback;
        private boolean done;

        MacScan(String mac, boolean autoConnect, BleGattCallback callback) {
            this.mac = mac;
            this.autoConnect = autoConnect;
            this.callback = callback;
        }

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!device.getAddress().equalsIgnoreCase(mac)) {
                return;
            }
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (stop()) {
                        callback.onFoundDevice(device);
                        connectDevice(device, autoConnect, callback);
                    }
                }
            });
        }

        @Override
        public void run() {
            if (stop()) {
                state = BluetoothProfile.STATE_DISCONNECTED;
                callback.onNotFoundDevice();
            }
        }

        /**
         * Ends the search once; false when it had already ended.
         */
        private boolean stop() {
            if (done) {
                return false;
            }
            done = true;
            BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
            handler.removeCallbacks(this);
            return true;
        }
    }

    /**
     * The callbacks of one connectGatt. Once that link is closed or replaced, they are ignored.
     */
    private class Link extends BluetoothGattCallback {
        private final BleGattCallback callback;

        Link(BleGattCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt link, final int status, final int newState) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (link != gatt) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        state = BluetoothProfile.STATE_CONNECTED;
                        callback.onConnectSuccess(link, status);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        closeBluetoothGatt();
                        callback.onConnectFailure(new BleException("link to " + link.getDevice().getAddress() + " ended, status " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            if (link == gatt && status == BluetoothGatt.GATT_SUCCESS) {
                serviceDiscovered = true;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, final BluetoothGattCharacteristic characteristic, final int status) {
            final BleCharacterCallback writeCallback = writeCallbacks.remove(characteristic.getUuid());
            if (writeCallback == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(writeCallback, "write to " + characteristic.getUuid() + " failed, status " + status);
                return;
            }
            onMain(new Runnable() {
                @Override
                public void run() {
                    writeCallback.onSuccess(characteristic);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt link, final BluetoothGattCharacteristic characteristic) {
            final BleCharacterCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
            if (link != gatt || notifyCallback == null) {
                return;
            }
            onMain(new Runnable() {
                @Override
                public void run() {
                    notifyCallback.onSuccess(characteristic);
                }
            });
        }
    }
}
