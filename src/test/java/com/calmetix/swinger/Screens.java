package com.calmetix.swinger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.clj.fastble.BleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app on a phone with Bluetooth LE, screen by screen: Robolectric starts no next activity by
 * itself, so a test follows each started Intent with next(); every screen still open is closed
 * after the test, which ends its timers and subscriptions.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
    protected Application app;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SwingerApplication.bleManager = new BleManager(app);
    }

    @After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        SwingerApplication.bleManager.closeBluetoothGatt();
    }

    protected Activity launch() {
        return start(Activity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent);
            screens.add(screen);
            return type.cast(screen.setup().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the screen the app asked for last, which must be of the given class. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** A view of the popup window shown last. */
    protected View popup(int id) {
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Taps past xUtils' 300 ms guard against double taps. */
    protected static void tap(View view) {
        idle(400);
        view.performClick();
        idle(0);
    }

    /** Lets the app's java.util.Timer threads run in real time, then what they posted. */
    protected static void waitReal(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(0);
    }

    /** The screen comes back to the front, as after Back on the one above it. */
    protected void resume(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                screen.pause().stop().restart().start().resume();
            }
        }
        idle(0);
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected Device bind(String address, String name, int type) {
        Device device = new Device();
        device.setAddress(address);
        device.setName(name);
        device.setType(type);
        SharedPreferencesUtil.addBindDevice(app, device);
        return device;
    }
}
