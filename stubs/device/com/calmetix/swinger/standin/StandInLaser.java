/*
 * Powered on, it posts advertise on the main looper, which hands each LE scan callback registered
 * on the default adapter this address, RSSI -60 and a 31-byte record, and posts itself again every
 * 100 ms until on turns false. Each connectGatt to the address reaches accept through the shadow's
 * interceptor: when off, it answers status 133 and disconnected; when on, that gatt becomes link,
 * subscribed is emptied, the app's callback is wrapped and four services are offered. Wrapper
 * feeds writes on the current open link to onWrite, and records subscriptions. notifyApp posts
 * only for subscribed characteristics, and the posted value is dropped if link changed before it
 * runs. dropLink clears link and reporting but leaves subscribed until the next accept.
 */
package com.calmetix.swinger.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.calmetix.swinger.base.BleActivity;
import com.calmetix.swinger.parse.CRC8;
import com.calmetix.swinger.utils.Command;
import com.calmetix.swinger.utils.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A plain stand-in for a BLE laser tool (a device, which is not rebuilt), on Robolectric's
 * Bluetooth shadows. Powered on, it advertises every 100 ms to every LE scan with 4844 and its type
 * in its manufacturer data, accepts the app's GATT connection with the services BleActivity names,
 * records every write, reports its status on ffe4 between OPEN_STATUS and CLOSE_STATUS, and checks
 * the security code written to ffc1. It notifies only on characteristics whose notifications the
 * app turned on (0x2902) on the current link. Powered off it is silent and refuses connections.
 */
public class StandInLaser {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String mac;
    private final int type;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, List<String>> writes = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private boolean on;
    private boolean reporting;
    private String status = "C0080002";
    private String code;
    private BluetoothGatt link;

    public StandInLaser(String mac, String name, int type) {
        this.mac = mac;
        this.type = type;
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    public void powerOn() {
        if (!on) {
            on = true;
            main.post(advertise);
        }
    }

    /**
     * Goes silent, and ends the link it has.
     */
    public void powerOff() {
        on = false;
        dropLink();
    }

    public void dropLink() {
        if (link != null) {
            BluetoothGatt gatt = link;
            link = null;
            reporting = false;
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    public boolean isLinked() {
        return link != null && !shadowOf(link).isClosed();
    }

    /**
     * Every value written to the characteristic, as hex, oldest first.
     */
    public List<String> writes(String characteristicUuid) {
        List<String> list = writes.get(characteristicUuid.toLowerCase());
        return list == null ? new ArrayList<String>() : list;
    }

    /**
     * The 4-byte status payload, hex; reported again at once while reporting is on.
     */
    public void setStatus(String payload) {
        status = payload;
        if (reporting) {
            reportStatus();
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!on) {
                return;
            }
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            byte[] record = scanRecord();
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, record);
            }
            main.postDelayed(this, 100);
        }
    };

    /**
     * Flags, then the manufacturer-specific structure (AD type FF): 4844 and the type as two
     * digits; zeros fill the record to 31 bytes.
     */
    private byte[] scanRecord() {
        byte[] record = new byte[31];
        byte[] data = HexUtil.hexStringToBytes(String.format("020106" + "04FF4844%02d", type));
        System.arraycopy(data, 0, record, 0, data.length);
        return record;
    }

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        if (!on) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
            return;
        }
        link = gatt;
        subscribed.clear();
        shadow.setGattCallback(new Wrapper(callback));
        BluetoothGattService[] services = {
                service(BleActivity.UUID_SERVICE, characteristic(BleActivity.UUID_WRITE, false)),
                service(BleActivity.UUID_NOTIFY_SERVICE, characteristic(BleActivity.UUID_NOTIFY, true)),
                service(BleActivity.UUID_SECRET_SERVICE, characteristic(BleActivity.UUID_SECRET_WRITE, false),
                        characteristic(BleActivity.UUID_SECRET_NOTIFY, true)),
                service(BleActivity.UUID_BATTERY_SERVICE, characteristic(BleActivity.UUID_BATTERY_NOTIFY, true))};
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(mac);
            }
        });
    }

    private BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private BluetoothGattCharacteristic characteristic(String uuid, boolean notifies) {
        BluetoothGattCharacteristic characteristic;
        if (notifies) {
            characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        } else {
            characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        }
        return characteristic;
    }

    private void reportStatus() {
        String body = "0202" + status;
        String frame = String.format("FF%02X%s%02X", body.length() / 2, body, CRC8.calc(HexUtil.hexStringToBytes(body)));
        notifyApp(BleActivity.UUID_NOTIFY_SERVICE, BleActivity.UUID_NOTIFY, frame);
    }

    private void notifyApp(String serviceUuid, String characteristicUuid, final String hex) {
        final BluetoothGatt gatt = link;
        if (gatt == null || !subscribed.contains(UUID.fromString(characteristicUuid))) {
            return;
        }
        final BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(serviceUuid))
                .getCharacteristic(UUID.fromString(characteristicUuid));
        main.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == link) {
                    characteristic.setValue(HexUtil.hexStringToBytes(hex));
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
                }
            }
        });
    }

    private void onWrite(String characteristicUuid, String value) {
        List<String> list = writes.get(characteristicUuid);
        if (list == null) {
            list = new ArrayList<>();
            writes.put(characteristicUuid, list);
        }
        list.add(value);
        if (characteristicUuid.equals(BleActivity.UUID_WRITE)) {
            if (value.equals(Command.OPEN_STATUS)) {
                reporting = true;
                reportStatus();
            } else if (value.equals(Command.CLOSE_STATUS)) {
                reporting = false;
            }
        } else if (characteristicUuid.equals(BleActivity.UUID_SECRET_WRITE)) {
            checkCode(value.substring(0, 12), value.substring(12, 24));
        }
    }

    /**
     * The first 6 bytes are the code offered, the next 6 a new code. With no code set, matching
     * halves set it; with one set, a wrong offer is answered 01 and a right one 00 (and a different
     * second half becomes the code).
     */
    private void checkCode(String offered, String next) {
        boolean right = code == null ? offered.equals(next) : offered.equals(code);
        if (right) {
            code = next;
        }
        notifyApp(BleActivity.UUID_SECRET_SERVICE, BleActivity.UUID_SECRET_NOTIFY, right ? "00" : "01");
    }

    /**
     * Forwards every callback to the app's, and sees each write on the way.
     */
    private class Wrapper extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Wrapper(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == link && !shadowOf(gatt).isClosed()) {
                onWrite(characteristic.getUuid().toString(), HexUtil.encodeHexStr(characteristic.getValue()));
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == link && descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG)
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed.add(descriptor.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
