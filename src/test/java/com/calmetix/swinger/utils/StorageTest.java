/*
 * Checks the app's preference storage through the Robolectric application that Screens sets up. It
 * covers the bound-device list with its last-device entry, and DeviceUtil's per-device flag for
 * needing a code.
 */
package com.calmetix.swinger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmetix.swinger.Screens;
import com.calmetix.swinger.model.Device;

import org.junit.Test;

public class StorageTest extends Screens {

    @Test
    public void removingTheBoundLastDeviceClearsTheLastDeviceToo() {
        Device one = bind("00:11:22:33:44:01", "One", 1);
        bind("00:11:22:33:44:02", "Two", 2);
        SharedPreferencesUtil.addLastDevice(app, one);
        SharedPreferencesUtil.removeBindDevice(app, "00:11:22:33:44:02");
        assertEquals("One", SharedPreferencesUtil.getLastDevice(app).getName());
        // Removing the other device left the last one alone; removing the device that is also the
        // last one clears that entry too.
        SharedPreferencesUtil.removeBindDevice(app, "00:11:22:33:44:01");
        assertNull(SharedPreferencesUtil.getLastDevice(app));
        assertTrue(SharedPreferencesUtil.getBindDevices(app).isEmpty());
    }

    @Test
    public void aDeviceNeedsItsCodeUntilToldOtherwise() {
        Device one = bind("00:11:22:33:44:01", "One", 1);
        Device two = bind("00:11:22:33:44:02", "Two", 2);
        // Before any addIsNeedPwd call a device needs its code; setting the flag for two leaves
        // one unchanged.
        assertTrue(DeviceUtil.getIsNeedPwd(one));
        DeviceUtil.addIsNeedPwd(two, false);
        assertTrue(DeviceUtil.getIsNeedPwd(one));
        assertFalse(DeviceUtil.getIsNeedPwd(two));
    }
}
