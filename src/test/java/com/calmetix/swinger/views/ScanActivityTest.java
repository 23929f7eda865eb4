/*
 * Tests how a laser is added: AddDeviceActivity leads to the type choice, then to ScanActivity.
 * The scan shows found lasers, offers a rescan, and stores the laser on connect. scanFor walks the
 * real screens for a type number from 1 to 5. Each scan test idles 11 seconds so the scan has
 * ended before its layout is checked.
 */
package com.calmetix.swinger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.calmetix.swinger.R;
import com.calmetix.swinger.Screens;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.standin.StandInLaser;
import com.calmetix.swinger.utils.SharedPreferencesUtil;

import org.junit.Test;

public class ScanActivityTest extends Screens {
    /**
     * Ordered by type number: type n uses element n - 1, so type 5 is tv_turntable.
     */
    private static final int[] TYPE_BUTTONS = {R.id.tv_rotary_laser, R.id.tv_line_laser, R.id.tv_distance_meter,
            R.id.tv_detector, R.id.tv_turntable};

    private ScanActivity scanFor(int type) {
        AddDeviceActivity add = start(AddDeviceActivity.class, new Intent(app, AddDeviceActivity.class));
        tap(add.findViewById(R.id.btn_connecting));
        SelectDeviceTypeActivity select = next(SelectDeviceTypeActivity.class);
        // Type 1 taps TYPE_BUTTONS[0]; a type of 0 or above 5 would throw
        // ArrayIndexOutOfBoundsException.
        tap(select.findViewById(TYPE_BUTTONS[type - 1]));
        return next(ScanActivity.class);
    }

    @Test
    public void eachTypeButtonOpensTheScanForItsType() {
        SelectDeviceTypeActivity select = start(SelectDeviceTypeActivity.class, new Intent(app, SelectDeviceTypeActivity.class));
        for (int type = 1; type <= 5; type++) {
            tap(select.findViewById(TYPE_BUTTONS[type - 1]));
            Intent scan = shadowOf(app).getNextStartedActivity();
            assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
            // The chosen type reaches ScanActivity as the int extra device_type; 0 would mean the
            // extra was missing.
            assertEquals(type, scan.getIntExtra("device_type", 0));
        }
    }

    @Test
    public void scanShowsOnlyTheChosenTypeAndLeavesBoundLasersOut() {
        new StandInLaser("00:11:22:33:44:01", "Rotary", 1).powerOn();
        new StandInLaser("00:11:22:33:44:05", "Table", 5).powerOn();
        // This type-5 laser is powered on but also bound, so the scan must leave it out.
        new StandInLaser("00:11:22:33:44:06", "Bound table", 5).powerOn();
        bind("00:11:22:33:44:06", "Bound table", 5);
        ScanActivity scan = scanFor(5);
        idle(11000);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.layout_connect).getVisibility());
        // Of three powered lasers, only the unbound type-5 one is shown: the rotary is the wrong
        // type and the bound table is excluded.
        assertEquals(1, ((Gallery) scan.findViewById(R.id.g_device)).getAdapter().getCount());
        assertEquals("Table", ((TextView) scan.findViewById(R.id.tv_device_name)).getText().toString());
    }

    @Test
    public void noneFoundShowsRescanAndRescanScansAgain() {
        ScanActivity scan = scanFor(1);
        idle(11000);
        // No laser is powered on, so the scan ends on the rescan layout.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.layout_rescan).getVisibility());
        new StandInLaser("00:11:22:33:44:01", "Rotary", 1).powerOn();
        tap(scan.findViewById(R.id.rl_rescan));
        // Rescan switches back to the scanning layout at once, before any laser is found.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.layout_scan).getVisibility());
        idle(11000);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.layout_connect).getVisibility());
        assertEquals("Rotary", ((TextView) scan.findViewById(R.id.tv_device_name)).getText().toString());
    }

    @Test
    public void connectStoresTheLaserAndOpensTheDeviceList() {
        new StandInLaser("00:11:22:33:44:02", "Liner", 2).powerOn();
        ScanActivity scan = scanFor(2);
        idle(11000);
        tap(scan.findViewById(R.id.rl_connect));
        next(DeviceListActivity.class);
        // All three stored copies, last, connected and bound, must carry the same address, name
        // and type 2, and must not be locked.
        for (Device device : new Device[]{SharedPreferencesUtil.getLastDevice(app), SharedPreferencesUtil.getConnectDevice(app),
                SharedPreferencesUtil.getBindDevices(app).get("00:11:22:33:44:02")}) {
            assertEquals("00:11:22:33:44:02", device.getAddress());
            assertEquals("Liner", device.getName());
            assertEquals(2, device.getType());
            assertFalse(device.isLock());
        }
    }

    @Test
    public void aFailedConnectGoesBackToScanning() {
        StandInLaser laser = new StandInLaser("00:11:22:33:44:01", "Rotary", 1);
        laser.powerOn();
        ScanActivity scan = scanFor(1);
        idle(11000);
        // The laser is found and then powered off, so the connect tap must fail.
        laser.powerOff();
        tap(scan.findViewById(R.id.rl_connect));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.layout_scan).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.layout_connect).getVisibility());
        // A failed connect binds nothing; getBindDevices returns null while nothing is bound.
        assertEquals(null, SharedPreferencesUtil.getBindDevices(app));
    }
}
