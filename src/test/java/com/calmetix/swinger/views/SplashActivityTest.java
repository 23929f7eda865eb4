/*
 * Tests where the splash screen leads: to AddDeviceActivity when nothing is bound, to the device
 * list once a device is bound, each after a 300 ms delay.
 */
package com.calmetix.swinger.views;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.calmetix.swinger.Screens;
import com.calmetix.swinger.utils.SharedPreferencesUtil;

import org.junit.Test;

public class SplashActivityTest extends Screens {

    @Test
    public void opensAddDeviceAfter300msWhenNothingIsBound() {
        launch();
        // At 299 ms nothing has started yet; one more millisecond reaches the 300 ms mark and
        // opens AddDeviceActivity.
        idle(299);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1);
        next(AddDeviceActivity.class);
    }

    @Test
    public void opensTheDeviceListWhenADeviceIsBound() {
        SharedPreferencesUtil.addConnectDevice(app, bind("00:11:22:33:44:01", "Rotary", 1));
        launch();
        idle(300);
        next(DeviceListActivity.class);
    }
}
