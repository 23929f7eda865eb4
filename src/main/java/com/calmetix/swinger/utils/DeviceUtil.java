/*
 * Keeps one true/false flag per device address inside a single JSON object, stored as one string
 * through SharedPreferencesUtil. The getter parses that string on every call and falls back to
 * true. The setter reads the string, changes one entry and writes the whole map back.
 */
package com.calmetix.swinger.utils;

import com.alibaba.fastjson.JSON;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.model.Device;

import java.util.HashMap;
import java.util.Map;

public class DeviceUtil {

    // 获取设备是否需要密码，未记录时默认需要
    public static boolean getIsNeedPwd(Device device) {
        String json = SharedPreferencesUtil.getDeviceIsNeedPwd(SwingerApplication.instance);
        if (json != null) {
            Map<String, Boolean> map = JSON.parseObject(json, Map.class);
            if (map.containsKey(device.getAddress())) {
                Boolean isNeedPwd = map.get(device.getAddress());
                if (isNeedPwd != null) {
                    return isNeedPwd;
                }
            }
        }
        // Reached when nothing is stored, when the address has no entry, or when its entry is
        // null, so unknown devices need a password.
        return true;
    }

    // 设置设备是否需要密码
    public static void addIsNeedPwd(Device device, boolean isNeedPwd) {
        String json = SharedPreferencesUtil.getDeviceIsNeedPwd(SwingerApplication.instance);
        Map<String, Boolean> map = null;
        if (json == null) {
            map = new HashMap<>();
        } else {
            map = JSON.parseObject(json, Map.class);
        }
        // Setting the same address again overwrites its earlier flag; the whole map is then
        // serialized again and replaces the stored string.
        map.put(device.getAddress(), isNeedPwd);
        SharedPreferencesUtil.addDeviceIsNeedPwd(SwingerApplication.instance, JSON.toJSONString(map));
    }
}
