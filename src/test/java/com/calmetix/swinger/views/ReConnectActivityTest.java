/*
 * Tests the reconnect screen, reached by tapping the unlinked table row in a device list whose
 * stored connection is the rotary. Retry succeeds or toasts, depending on whether the table's
 * StandInLaser is powered on.
 */
package com.calmetix.swinger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calmetix.swinger.R;
import com.calmetix.swinger.Screens;
import com.calmetix.swinger.standin.StandInLaser;
import com.calmetix.swinger.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReConnectActivityTest extends Screens {
    private static final String TABLE = "00:11:22:33:44:05";

    private ReConnectActivity openFromTheList() {
        // The table is bound but not stored as connected, so tapping its row opens
        // ReConnectActivity instead of a controller.
        bind(TABLE, "Table", 5);
        SharedPreferencesUtil.addConnectDevice(app, bind("00:11:22:33:44:01", "Rotary", 1));
        DeviceListActivity list = start(DeviceListActivity.class, new Intent(app, DeviceListActivity.class));
        idle(2000);
        tapRow(list, TABLE);
        return next(ReConnectActivity.class);
    }

    @Test
    public void retryConnectsStoresTheDeviceAndOpensItsController() {
        new StandInLaser(TABLE, "Table", 5).powerOn();
        ReConnectActivity reconnect = openFromTheList();
        tap(reconnect.findViewById(R.id.tv_retry));
        idle(500);
        // A successful retry stores the table as both the connected device and the last device.
        assertEquals(TABLE, SharedPreferencesUtil.getConnectDevice(app).getAddress());
        assertEquals(TABLE, SharedPreferencesUtil.getLastDevice(app).getAddress());
        waitReal(1100);
        // The table is type 5, so after about a second of real time the turntable controller opens
        // and the reconnect screen finishes.
        next(TurntableControllerActivity.class);
        assertTrue(reconnect.isFinishing());
    }

    @Test
    public void aLaserNotFoundToastsAndANewRetryIsPossible() {
        // The laser exists but stays powered off until after the first retry, so that retry must
        // fail.
        StandInLaser table = new StandInLaser(TABLE, "Table", 5);
        ReConnectActivity reconnect = openFromTheList();
        tap(reconnect.findViewById(R.id.tv_retry));
        // Three seconds are allowed for the failed search to end in its toast.
        idle(3000);
        assertEquals("device not find", ShadowToast.getTextOfLatestToast());
        table.powerOn();
        tap(reconnect.findViewById(R.id.tv_retry));
        idle(500);
        // A second retry still works after the failure, and this time it links the laser.
        assertTrue(table.isLinked());
    }
}
