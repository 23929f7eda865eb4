/*
 * Checks that each listener waiting on service discovery is told once, and not again, after the
 * BLE manager reports discovery.
 */
package com.calmetix.swinger;

import static org.junit.Assert.assertArrayEquals;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SwingerApplicationTest extends Screens {

    @Test
    public void twoWaitsForServiceDiscoveryAreEachAnsweredOnce() throws Exception {
        final int[] told = new int[2];
        for (int i = 0; i < told.length; i++) {
            final int which = i;
            SwingerApplication.onServiceDiscovered(new SwingerApplication.ServiceDiscoveredListener() {
                @Override
                public void onDiscovered() {
                    told[which]++;
                }
            });
        }
        // Sets the manager's flag directly, in place of a real GATT discovery.
        ReflectionHelpers.setField(SwingerApplication.bleManager, "serviceDiscovered", true);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return told[0] == 1 && told[1] == 1;
            }
        }, 3000);
        // Another 1.1 s of real time lets the poll run again, so a second call to either listener
        // would show up as a 2.
        waitReal(1100);
        assertArrayEquals(new int[]{1, 1}, told);
    }
}
