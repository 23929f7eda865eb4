package com.calmetix.swinger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.calmetix.swinger.views.DeviceListActivity;
import com.clj.fastble.BleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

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
        // Statics outlive a test: end the countdown and the discovery poll of an earlier one, and
        // forget its last tap (the clock starts again).
        for (String timer : new String[]{"timer", "discoveryTimer"}) {
            Timer running = ReflectionHelpers.getStaticField(SwingerApplication.class, timer);
            if (running != null) {
                running.cancel();
            }
            ReflectionHelpers.setStaticField(SwingerApplication.class, timer, null);
        }
        ReflectionHelpers.setStaticField(SwingerApplication.class, "times", 0);
        SwingerApplication.isLock = false;
        EventBus.getDefault().removeAllStickyEvents();
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "org.xutils.view.EventListenerManager$DynamicHandler"), "lastClickTime", 0L);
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
        // Robolectric moves its clock on for a frame as soon as a view asks for layout; within
        // one tap a phone's clock stands still, and xUtils drops a nested onClick when it moved.
        // The frame the tap asked for comes after it.
        ShadowChoreographer.setPaused(true);
        view.performClick();
        ShadowChoreographer.setPaused(false);
        idle(ShadowChoreographer.getFrameDelay().toMillis());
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

    private ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                return screen;
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    /** Another screen comes over this one. */
    protected void cover(Activity activity) {
        controllerOf(activity).pause().stop();
        idle(0);
    }

    /** The screen comes back to the front, as after Back on the one above it. */
    protected void uncover(Activity activity) {
        controllerOf(activity).restart().resume();
        idle(0);
    }

    /** The screen is destroyed, as when the system ends it. */
    protected void close(Activity activity) {
        controllerOf(activity).pause().stop().destroy();
        idle(0);
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected static Device device(String address, String name, int type) {
        Device device = new Device();
        device.setAddress(address);
        device.setName(name);
        device.setType(type);
        return device;
    }

    protected Device bind(String address, String name, int type) {
        Device device = device(address, name, type);
        SharedPreferencesUtil.addBindDevice(app, device);
        return device;
    }

    /**
     * The device list opens with the device stored as bound and connected, links to its (powered)
     * laser, and a tap on its row opens the controller for its type.
     */
    protected <T extends Activity> T openController(Class<T> type, Device device) {
        SharedPreferencesUtil.addBindDevice(app, device);
        SharedPreferencesUtil.addConnectDevice(app, device);
        DeviceListActivity list = start(DeviceListActivity.class, new Intent(app, DeviceListActivity.class));
        idle(500);
        tapRow(list, device.getAddress());
        T controller = next(type);
        idle(300);
        idle(0);
        return controller;
    }

    protected static void tapRow(DeviceListActivity list, String address) {
        ListView rows = list.findViewById(R.id.lv_devices);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((Device) rows.getItemAtPosition(i)).getAddress().equals(address)) {
                rows.performItemClick(rows.getChildAt(i), i, 0);
            }
        }
    }

    protected static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
        idle(0);
    }

    /** Presses a key for the given time; from 2 s on the finger moves while it is down. */
    protected static void press(View key, long millis) {
        touch(key, MotionEvent.ACTION_DOWN);
        idle(millis);
        if (millis >= 2000) {
            touch(key, MotionEvent.ACTION_MOVE);
        }
        touch(key, MotionEvent.ACTION_UP);
    }

    /** Runs the main looper until the condition holds, letting Timer threads run in real time. */
    protected static void waitUntil(Callable<Boolean> condition, long realMillis) throws Exception {
        long end = System.currentTimeMillis() + realMillis;
        while (!condition.call()) {
            assertTrue("waited in vain", System.currentTimeMillis() < end);
            waitReal(50);
        }
    }
}
