/*
 * Stores app settings in one private SharedPreferences file named "swinger": a token string, a
 * vibrate flag, a raw string of per-device password flags that DeviceUtil builds and parses, and
 * Device objects turned into JSON with Gson. Each key has add, get and remove methods; every
 * method looks the file up again and writes with commit(), which blocks until the value is
 * written. Bound devices form one map keyed by device address, read whole and written back whole
 * on each change, and removing a bound device also clears the last device when the addresses
 * match.
 */
package com.calmetix.swinger.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmetix.swinger.model.Device;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesUtil {
    /**
     * Name of the one file that holds every key below; changing it makes every getter find nothing
     * that was stored before.
     */
    private static final String SCHEME = "swinger";
    /**
     * Key names for each stored value; renaming one loses whatever was saved under the old key.
     */
    private static final String Token = "token";
    private static final String LastDevice = "last_device";
    private static final String BindDevice = "bind_device";
    private static final String ConnectDevice = "connect_device";
    private static final String Vibrate = "vibrate";
    private static final String IsNeedPwd = "is_need_pwd";

    public static void addToken(Context context, String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        SharedPreferences.Editor editor = sharedPreferences.edit();   //实例化SharedPreferences.Editor对象
        editor.putString(Token, token);   //用putString的方法保存数据
        // commit() writes synchronously on the calling thread and returns whether it worked; that
        // result is ignored here and in every other writer in this class.
        editor.commit();   //提交当前数据
    }

    public static String getToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        // Null when no token has been saved, or after removeToken.
        return sharedPreferences.getString(Token, null);
    }

    public static void removeToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(Token).commit();
    }

    public static void addLastDevice(Context context, Device device) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        SharedPreferences.Editor editor = sharedPreferences.edit();   //实例化SharedPreferences.Editor对象
        Gson gson = new Gson();
        // getLastDevice reverses this with Gson.fromJson into Device.class; a null device is
        // stored as the JSON text "null" and read back as null.
        editor.putString(LastDevice, gson.toJson(device));   //用putString的方法保存数据
        editor.commit();   //提交当前数据
    }

    public static Device getLastDevice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        String json = sharedPreferences.getString(LastDevice, null);
        Device device = null;
        // With nothing stored the result is null, not an empty Device, so callers must check for
        // it.
        if (json != null) {
            Gson gson = new Gson();
            device = gson.fromJson(json, Device.class);
        }
        return device;
    }

    public static void removeLastDevice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(LastDevice).commit();
    }

    public static void addBindDevice(Context context, Device device) {  // 用于添加
        // Read-modify-write: the whole map is loaded, changed in memory and stored back as one
        // JSON string.
        Map<String, Device> deviceMap = getBindDevices(context);   // 获取列表数据
        if (deviceMap == null) {
            deviceMap = new HashMap<>();
        }

        // Keyed by address, so binding the same address again replaces the stored Device instead
        // of adding a second entry.
        deviceMap.put(device.getAddress(), device);

        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        SharedPreferences.Editor editor = sharedPreferences.edit();   //实例化SharedPreferences.Editor对象
        Gson gson = new Gson();
        editor.putString(BindDevice, gson.toJson(deviceMap));   //用putString的方法保存数据
        editor.commit();   //提交当前数据
    }

    public static Map<String, Device> getBindDevices(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        String json = sharedPreferences.getString(BindDevice, null);
        Map<String, Device> map = null;
        if (json != null) {
            Gson gson = new Gson();
            // The TypeToken carries the generic Map<String, Device> type so Gson builds Device
            // values rather than plain maps.
            map = gson.fromJson(json, new TypeToken<Map<String, Device>>() {
            }.getType());
        }

        // Null only if this key was never written; after any add or remove it holds at least an
        // empty map.
        return map;
    }

    public static void removeBindDevice(Context context, String deviceAddr) {
        Map<String, Device> deviceMap = getBindDevices(context);   // 获取列表数据
        if (deviceMap == null) {
            // Removing when nothing is stored still writes an empty map, so a later getBindDevices
            // returns an empty map rather than null.
            deviceMap = new HashMap<>();
        }
        // An address not in the map leaves it unchanged, yet the map is still written back.
        deviceMap.remove(deviceAddr);
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        SharedPreferences.Editor editor = sharedPreferences.edit();   //实例化SharedPreferences.Editor对象
        Gson gson = new Gson();
        editor.putString(BindDevice, gson.toJson(deviceMap));   //用putString的方法保存数据
        editor.commit();   //提交当前数据

        // Keeps the last device in step with the bound set: removing address "AA" while the last
        // device has address "AA" clears it, while a last device with "BB" stays.
        Device lastDevice = getLastDevice(context);
        if (lastDevice != null && lastDevice.getAddress().equals(deviceAddr)) {
            removeLastDevice(context);
        }
    }

    public static void addConnectDevice(Context context, Device device) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        SharedPreferences.Editor editor = sharedPreferences.edit();   //实例化SharedPreferences.Editor对象
        Gson gson = new Gson();
        // Saved under its own key, apart from LastDevice, so the two entries can hold different
        // devices.
        editor.putString(ConnectDevice, gson.toJson(device));   //用putString的方法保存数据
        editor.commit();   //提交当前数据
    }

    public static Device getConnectDevice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        String json = sharedPreferences.getString(ConnectDevice, null);
        Device device = null;
        if (json != null) {
            Gson gson = new Gson();
            device = gson.fromJson(json, Device.class);
        }
        return device;
    }

    public static void removeConnectDevice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(ConnectDevice).commit();
    }

    public static void addVibrate(Context context, boolean isVibrate) {  // 用于添加
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        SharedPreferences.Editor editor = sharedPreferences.edit();   //实例化SharedPreferences.Editor对象
        editor.putBoolean(Vibrate, isVibrate);   //用putBoolean的方法保存数据
        editor.commit();   //提交当前数据
    }

    public static boolean getVibrate(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        // Vibration defaults to on: this returns true until addVibrate(false) is saved, and again
        // after removeVibrate.
        return sharedPreferences.getBoolean(Vibrate, true);
    }

    public static void removeVibrate(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(Vibrate).commit();
    }

    public static void addDeviceIsNeedPwd(Context context, String config) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        SharedPreferences.Editor editor = sharedPreferences.edit();   //实例化SharedPreferences.Editor对象
        // The string is stored as given; DeviceUtil builds and parses it as a JSON map from device
        // address to boolean.
        editor.putString(IsNeedPwd, config);   //用putString的方法保存数据
        editor.commit();   //提交当前数据
    }


    public static String getDeviceIsNeedPwd(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME,
                Context.MODE_PRIVATE);   //实例化SharedPreferences对象
        // Null when unset, which DeviceUtil treats as every device needing a password.
        return sharedPreferences.getString(IsNeedPwd, null);
    }

    public static void removeDeviceIsNeedPwd(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(IsNeedPwd).commit();
    }
}
