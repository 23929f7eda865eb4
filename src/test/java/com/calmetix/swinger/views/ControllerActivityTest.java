/*
 * Runs ControllerActivity against a StandInLaser, a simulated tool that records every write per
 * characteristic UUID and can change its reported status, drop the link or lose power. Each test
 * reaches the controller through Screens.openController and then drives the keys with touch
 * events. It checks the Command frames written, the key backgrounds, the redrawn display, the
 * link-failure pop and vibration. It also checks the reconnect that writes a locked device's
 * stored code before status reporting resumes.
 */
package com.calmetix.swinger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetix.swinger.R;
import com.calmetix.swinger.Screens;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.base.BleActivity;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.standin.StandInLaser;
import com.calmetix.swinger.utils.Command;
import com.calmetix.swinger.utils.SharedPreferencesUtil;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ControllerActivityTest extends Screens {
    /**
     * Shared by the laser and the device, so the row tap in openController finds the linked tool.
     */
    private static final String MAC = "00:11:22:33:44:01";
    /**
     * KEYS, COMMANDS, PRESSED and NORMAL are parallel: index i gives a key's tap, hold-start and
     * hold-end frames and its held and released backgrounds.
     */
    private static final int[] KEYS = {R.id.iv_menu_hand, R.id.iv_menu_scan, R.id.iv_menu_speed, R.id.iv_menu_slope,
            R.id.iv_menu_tilt, R.id.iv_menu_left, R.id.iv_menu_up, R.id.iv_menu_right, R.id.iv_menu_down};
    private static final String[][] COMMANDS = {
            {Command.HAND, Command.HAND_START, Command.HAND_END}, {Command.SCAN, Command.SCAN_START, Command.SCAN_END},
            {Command.SPEED, Command.SPEED_START, Command.SPEED_END}, {Command.SLOPE, Command.SLOPE_START, Command.SLOPE_END},
            {Command.TILT, Command.TILT_START, Command.TILT_END}, {Command.LEFT, Command.LEFT_START, Command.LEFT_END},
            {Command.UP, Command.UP_START, Command.UP_END}, {Command.RIGHT, Command.RIGHT_START, Command.RIGHT_END},
            {Command.DOWN, Command.DOWN_START, Command.DOWN_END}};
    private static final int[] PRESSED = {R.mipmap.manu_pre, R.mipmap.scan_pre, R.mipmap.speed_pre, R.mipmap.slope_pre,
            R.mipmap.tilt_pre, R.mipmap.aj_left_pre, R.mipmap.aj_up_pre, R.mipmap.aj_right_pre, R.mipmap.aj_down_pre};
    private static final int[] NORMAL = {R.drawable.iv_menu_hand, R.drawable.iv_menu_scan, R.drawable.iv_menu_speed,
            R.drawable.iv_menu_slope, R.drawable.iv_menu_tilt, R.drawable.iv_menu_left, R.drawable.iv_menu_up,
            R.drawable.iv_menu_right, R.drawable.iv_menu_down};

    private StandInLaser laser;

    @Before
    public void rotaryLaser() {
        // Built fresh and powered on before each test, so openController can link to it.
        laser = new StandInLaser(MAC, "Rotary", 1);
        laser.powerOn();
    }

    private String lastWrite() {
        // Indexing size - 1 throws if nothing was written on that characteristic.
        List<String> writes = laser.writes(BleActivity.UUID_WRITE);
        return writes.get(writes.size() - 1);
    }

    private static int background(View view) {
        // The resource the background was created from, so it can be compared with R ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String text(ControllerActivity controller, int id) {
        return ((TextView) controller.findViewById(id)).getText().toString();
    }

    private static int shown(ControllerActivity controller, int id) {
        return controller.findViewById(id).getVisibility();
    }

    @Test
    public void keysWriteTheirCommandsAndStatusReportingFollowsTheScreen() {
        ControllerActivity controller = openController(ControllerActivity.class, device(MAC, "Rotary", 1));
        // Opening the controller turns status reporting on before any key is touched.
        assertEquals(Command.OPEN_STATUS, lastWrite());
        for (int i = 0; i < KEYS.length; i++) {
            View key = controller.findViewById(KEYS[i]);
            press(key, 100);
            assertEquals(COMMANDS[i][0], lastWrite());
            touch(key, MotionEvent.ACTION_DOWN);
            // A down held for 2 s, then a move, writes the hold-start frame.
            idle(2000);
            touch(key, MotionEvent.ACTION_MOVE);
            assertEquals(COMMANDS[i][1], lastWrite());
            touch(key, MotionEvent.ACTION_MOVE);
            // A further move keeps the pressed background without ending the hold.
            assertEquals(PRESSED[i], background(key));
            touch(key, MotionEvent.ACTION_UP);
            assertEquals(COMMANDS[i][2], lastWrite());
            assertEquals(NORMAL[i], background(key));
        }
        View hand = controller.findViewById(R.id.iv_menu_hand);
        touch(hand, MotionEvent.ACTION_DOWN);
        idle(2000);
        touch(hand, MotionEvent.ACTION_MOVE);
        // A cancel ends a hold just as a release does.
        touch(hand, MotionEvent.ACTION_CANCEL);
        assertEquals(Command.HAND_END, lastWrite());
        // Each hardware key code pairs with the tap frame at the same index in sent; a key down
        // alone writes it.
        int[] hardware = {0x09, 0x0b, 0x0d, 0x0f};
        String[] sent = {Command.UP, Command.LEFT, Command.RIGHT, Command.DOWN};
        for (int i = 0; i < hardware.length; i++) {
            controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, hardware[i]));
            assertEquals(sent[i], lastWrite());
        }
        // Calling onStop directly turns status reporting off.
        controller.onStop();
        assertEquals(Command.CLOSE_STATUS, lastWrite());
    }

    @Test
    public void reportedStatusRedrawsTheDisplay() {
        ControllerActivity controller = openController(ControllerActivity.class, device(MAC, "Rotary", 1));
        assertEquals("300", text(controller, R.id.tv_speed));
        assertEquals(View.VISIBLE, shown(controller, R.id.ll_speed));
        assertEquals(R.mipmap.battery_66, background(controller.findViewById(R.id.iv_battery)));
        laser.setStatus("C0020002");
        // Each setStatus is followed by idle(0), so the redraw posted to the main looper runs
        // before the views are read.
        idle(0);
        assertEquals("30°", text(controller, R.id.tv_scan));
        laser.setStatus("C0000002");
        idle(0);
        assertEquals("0", text(controller, R.id.tv_scan));
        assertEquals(View.GONE, shown(controller, R.id.ll_speed));
        laser.setStatus("C0100002");
        idle(0);
        assertEquals(View.VISIBLE, shown(controller, R.id.ll_slope));
        assertEquals("X", text(controller, R.id.tv_slope));
        laser.setStatus("CC000008");
        idle(0);
        assertEquals(View.VISIBLE, shown(controller, R.id.ll_out_range));
        ImageView charge = controller.findViewById(R.id.iv_charge);
        assertEquals(View.VISIBLE, charge.getVisibility());
        assertEquals(R.drawable.in_charge, shadowOf(charge.getDrawable()).getCreatedFromResId());
        laser.setStatus("00220002");
        idle(0);
        assertEquals(View.GONE, shown(controller, R.id.ll_speed));
        assertEquals(View.GONE, shown(controller, R.id.ll_scan));
        View display = controller.findViewById(R.id.display);
        close(controller);
        // Destroying the screen leaves the display with no timer.
        assertNull(ReflectionHelpers.getField(display, "timer"));
    }

    @Test
    public void aTapWithTheLinkDownShowsThePopInsteadOfSending() {
        ControllerActivity controller = openController(ControllerActivity.class, device(MAC, "Rotary", 1));
        // Counted before the link drops, so an unchanged count proves the tap sent nothing.
        int writes = laser.writes(BleActivity.UUID_WRITE).size();
        laser.dropLink();
        press(controller.findViewById(R.id.iv_menu_hand), 100);
        assertFalse(controller.connectFailPop.isClose());
        assertEquals(writes, laser.writes(BleActivity.UUID_WRITE).size());
    }

    @Test
    public void aTapVibratesOnlyWithTheSettingOn() {
        ControllerActivity controller = openController(ControllerActivity.class, device(MAC, "Rotary", 1));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        press(controller.findViewById(R.id.iv_menu_up), 100);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        SharedPreferencesUtil.addVibrate(app, false);
        // The vibrate setting changes while the screen is up; covering and then uncovering it runs
        // the stop and restart path before the next tap.
        cover(controller);
        uncover(controller);
        idle(400);
        press(controller.findViewById(R.id.iv_menu_up), 100);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void linkWatchShowsThePopReconnectsAndGivesTheStoredCode() throws Exception {
        Device locked = device(MAC, "Rotary", 1);
        locked.setLock(true);
        // Locked, with a stored code that the reconnect must write.
        locked.setPwd("010203040000");
        final ControllerActivity controller = openController(ControllerActivity.class, locked);
        // Losing power drops the link; waitUntil lets Timer threads run in real time, for up to 6
        // s, until the pop shows.
        laser.powerOff();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !controller.connectFailPop.isClose();
            }
        }, 6000);
        tap(popup(R.id.bt_sure));
        assertTrue(controller.connectFailPop.isClose());
        // Five seconds on the main looper, then up to 6 s of real time, for the app to start
        // reconnecting after the tap on sure.
        idle(5000);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SwingerApplication.bleManager.isConnectingOrConnected();
            }
        }, 6000);
        assertTrue(controller.connectFailPop.isClose());
        // The write count so far, so the first write after the link returns can be indexed.
        int opened = laser.writes(BleActivity.UUID_WRITE).size();
        laser.powerOn();
        idle(300);
        assertTrue(laser.isLinked());
        // The sure click is not left recorded once the link is back.
        assertFalse(controller.connectFailPop.isClickSure());
        // Lets Timer threads run in real time and then the work they posted finish, before the
        // writes are read.
        waitReal(1100);
        idle(300);
        // The stored code is written twice over to the secret characteristic: 010203040000
        // repeated.
        assertEquals("010203040000010203040000", laser.writes(BleActivity.UUID_SECRET_WRITE).get(0));
        // The first write on the main characteristic after the link returns reopens status
        // reporting.
        assertEquals(Command.OPEN_STATUS, laser.writes(BleActivity.UUID_WRITE).get(opened));
        // Status still redraws the display after the reconnect.
        laser.setStatus("C0020002");
        idle(0);
        assertEquals("30°", text(controller, R.id.tv_scan));
    }
}
