/*
 * Base for screens that use Bluetooth LE, holding the service and characteristic UUID strings as
 * public static fields. Before BaseActivity.onCreate runs, it shows a toast if the device lacks
 * BLE support, or else asks the shared BleManager to turn Bluetooth on if it is off. The screen is
 * created in both cases.
 */
package com.calmetix.swinger.base;

import android.os.Bundle;
import android.widget.Toast;

import com.calmetix.swinger.SwingerApplication;

public abstract class BleActivity extends BaseActivity {
    public static String UUID_SERVICE="0000ffe5-0000-1000-8000-00805f9b34fb";
    public static String UUID_WRITE="0000ffe9-0000-1000-8000-00805f9b34fb";
    public static String UUID_SECRET_SERVICE="0000ffc0-0000-1000-8000-00805f9b34fb";
    public static String UUID_SECRET_WRITE="0000ffc1-0000-1000-8000-00805f9b34fb";
    public static String UUID_SECRET_NOTIFY="0000ffc2-0000-1000-8000-00805f9b34fb";
    public static String UUID_NOTIFY_SERVICE="0000ffe0-0000-1000-8000-00805f9b34fb";
    public static String UUID_NOTIFY="0000ffe4-0000-1000-8000-00805f9b34fb";
    /**
     * Both UUIDs use the standard Bluetooth base form; 180F and 2A19 are the standard Battery
     * Service and Battery Level characteristic.
     */
    public static String UUID_BATTERY_SERVICE="0000180f-0000-1000-8000-00805f9b34fb";
    public static String UUID_BATTERY_NOTIFY="00002A19-0000-1000-8000-00805f9b34fb";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These checks run before super.onCreate, so they come before registration, view injection
        // and onInit.
        if (!SwingerApplication.bleManager.isSupportBle()) {
            Toast.makeText(this, "Sorry, Your device does not support Bluetooth!", Toast.LENGTH_LONG).show();

        } else if (!SwingerApplication.bleManager.isBlueEnable()) {
            SwingerApplication.bleManager.enableBluetooth();
        }
        super.onCreate(savedInstanceState);
    }

}
