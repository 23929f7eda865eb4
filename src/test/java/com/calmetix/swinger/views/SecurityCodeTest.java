/*
 * Tests the rotary laser's settings screen and its security-code screens: set, confirm, change,
 * unbind, reconnect and lockout. settings binds an extra type-2 device and opens the controller
 * for the rotary, locked with CODE or not, then reaches SettingActivity from the title. The code
 * screens are driven by tapping cursor keys on the window's root view and then OK. Checks read the
 * StandInLaser's stored code, its writes to UUID_SECRET_WRITE, and the devices in the preferences.
 */
package com.calmetix.swinger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calmetix.swinger.R;
import com.calmetix.swinger.Screens;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.base.BleActivity;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.standin.StandInLaser;
import com.calmetix.swinger.utils.DeviceUtil;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings and the security-code screens, reached from the rotary laser's remote. */
public class SecurityCodeTest extends Screens {
    private static final String MAC = "00:11:22:33:44:01";
    /** Up, left, down, right. */
    private static final String CODE = "010203040000";
    private static final int[] CODE_KEYS = {R.id.ll_cursor_up, R.id.ll_cursor_left, R.id.ll_cursor_down, R.id.ll_cursor_right};
    /**
     * OTHER_KEYS enter OTHER, the code the change test expects the laser to hold afterwards.
     */
    private static final int[] OTHER_KEYS = {R.id.ll_cursor_down, R.id.ll_cursor_down, R.id.ll_cursor_up, R.id.ll_cursor_up};
    private static final String OTHER = "030301010000";

    private StandInLaser laser;
    private ControllerActivity controller;

    /** The laser (locked with CODE, or not) and its remote; the title's right opens the settings. */
    private SettingActivity settings(boolean locked) {
        laser = new StandInLaser(MAC, "Rotary", 1);
        laser.powerOn();
        // The device is marked locked with CODE only when the laser itself also holds CODE, so the
        // app and the laser agree.
        Device device = device(MAC, "Rotary", 1);
        if (locked) {
            laser.setCode(CODE);
            device.setLock(true);
            device.setPwd(CODE);
        }
        // Binds a second device, so the rotary is not the only bound one.
        bind("00:11:22:33:44:09", "Other", 2);
        controller = openController(ControllerActivity.class, device);
        tap(controller.findViewById(R.id.ll_right));
        // The controller is covered before SettingActivity is taken, as it would be on a phone.
        cover(controller);
        return next(SettingActivity.class);
    }

    /**
     * Taps each key in order, then OK, so one call enters and submits a whole code.
     */
    private static void enter(View screen, int... keys) {
        for (int key : keys) {
            tap(screen.findViewById(key));
        }
        tap(screen.findViewById(R.id.ll_cursor_ok));
    }

    private static String tip(View screen) {
        return ((TextView) screen.findViewById(R.id.tv_tip)).getText().toString();
    }

    /**
     * The decor view holds every view of the screen, so key ids can be found from it.
     */
    private static View root(android.app.Activity screen) {
        return screen.getWindow().getDecorView();
    }

    @Test
    public void settingsShowTheDeviceAndSaveTheSwitches() {
        SettingActivity settings = settings(true);
        assertEquals("Rotary", ((TextView) settings.findViewById(R.id.tv_name)).getText().toString());
        // A locked device shows change-code and the need-code switch, and hides set-code.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_change_code).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_switch_code).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.rl_set_code).getVisibility());
        SwitchButton vibrate = settings.findViewById(R.id.switch_vibrate);
        assertTrue(vibrate.isChecked());
        // Turning the vibrate switch off must be saved to the preferences, and it must still be
        // off after the screen is covered and shown again.
        press(vibrate, 100);
        idle(1000);
        assertFalse(SharedPreferencesUtil.getVibrate(app));
        cover(settings);
        uncover(settings);
        assertFalse(vibrate.isChecked());
        SwitchButton needCode = settings.findViewById(R.id.switch_code);
        assertTrue(needCode.isChecked());
        // Turning the need-code switch off must reach the stored connected device.
        press(needCode, 100);
        idle(1000);
        assertFalse(DeviceUtil.getIsNeedPwd(SharedPreferencesUtil.getConnectDevice(app)));
        tap(settings.findViewById(R.id.tv_manual));
        assertEquals("function is under development", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setACodeConfirmedTwiceLocksTheDevice() {
        SettingActivity settings = settings(false);
        // An unlocked device shows set-code instead of change-code.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_set_code).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.rl_change_code).getVisibility());
        tap(settings.findViewById(R.id.tv_set_code));
        cover(settings);
        InputSecurityCodeActivity input = next(InputSecurityCodeActivity.class);
        enter(root(input), CODE_KEYS);
        ConfirmSecurityCodeActivity confirm = next(ConfirmSecurityCodeActivity.class);
        View scv = root(confirm);
        // A last key of up instead of right makes the confirmation differ from CODE, so the tip
        // appears.
        enter(scv, R.id.ll_cursor_up, R.id.ll_cursor_left, R.id.ll_cursor_down, R.id.ll_cursor_up);
        assertEquals(View.VISIBLE, scv.findViewById(R.id.tv_tip).getVisibility());
        // Delete hides the tip and drops the trailing up, leaving up, left, down; adding right and
        // OK then completes CODE.
        tap(scv.findViewById(R.id.ll_cursor_del));
        assertEquals(View.GONE, scv.findViewById(R.id.tv_tip).getVisibility());
        enter(scv, R.id.ll_cursor_right);
        idle(0);
        // The laser's first write to the secret characteristic is the new code twice over.
        assertEquals(CODE + CODE, laser.writes(BleActivity.UUID_SECRET_WRITE).get(0));
        assertEquals(CODE, laser.getCode());
        // Both code screens finish and settings stays open.
        assertTrue(confirm.isFinishing());
        assertTrue(input.isFinishing());
        assertFalse(settings.isFinishing());
        // The lock and the code must reach both the connected copy and the bound copy.
        for (Device device : new Device[]{SharedPreferencesUtil.getConnectDevice(app), SharedPreferencesUtil.getBindDevices(app).get(MAC)}) {
            assertTrue(device.isLock());
            assertEquals(CODE, device.getPwd());
        }
        uncover(settings);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_change_code).getVisibility());
        tap(settings.findViewById(R.id.tv_unbind));
        // Unbinding a now-locked device first asks for its code, in unbind mode.
        assertEquals(InputSecurityCodeActivity.INPUT_FOR_UNBIND, next(InputSecurityCodeActivity.class).getIntent().getStringExtra("type"));
    }

    @Test
    public void theSixthWrongCodeShowsTheServiceNumberAndLocksTheKeyboard() {
        SettingActivity settings = settings(true);
        tap(settings.findViewById(R.id.tv_change_code));
        InputSecurityCodeActivity input = next(InputSecurityCodeActivity.class);
        View scv = root(input);
        // Each wrong code shows the tip and empties the code boxes.
        for (int i = 0; i < 6; i++) {
            enter(scv, OTHER_KEYS);
            idle(0);
            assertEquals(View.VISIBLE, scv.findViewById(R.id.tv_tip).getVisibility());
            assertEquals(View.GONE, scv.findViewById(R.id.iv_code1).getVisibility());
        }
        // After the sixth wrong code, a popup shows the service phone number.
        assertEquals("555-0100", ((TextView) popup(R.id.tv_tel)).getText().toString());
        waitReal(1100);
        // After a real second, the tip says the keyboard is locked and the keys stop taking taps;
        // the laser's code is unchanged.
        assertTrue(tip(scv).startsWith("the keyboard is locked and try "));
        assertFalse(scv.findViewById(R.id.ll_cursor_up).isClickable());
        assertEquals(CODE, laser.getCode());
        // The lockout runs out; six more wrong codes lock the keyboard again.
        ReflectionHelpers.setStaticField(SwingerApplication.class, "times", 1);
        waitReal(1100);
        assertTrue(scv.findViewById(R.id.ll_cursor_up).isClickable());
        for (int i = 0; i < 6; i++) {
            enter(scv, OTHER_KEYS);
            idle(0);
        }
        // The counter restarts after the lockout, so six more wrong codes set
        // SwingerApplication.isLock again.
        assertTrue(SwingerApplication.isLock);
    }

    @Test
    public void changeTheCodeAfterTheDeviceAcceptsTheOldOne() {
        SettingActivity settings = settings(true);
        tap(settings.findViewById(R.id.tv_change_code));
        InputSecurityCodeActivity input = next(InputSecurityCodeActivity.class);
        // Change needs the old code first; the laser must accept it before
        // ChangeSecurityCodeActivity opens.
        enter(root(input), CODE_KEYS);
        idle(0);
        ChangeSecurityCodeActivity change = next(ChangeSecurityCodeActivity.class);
        enter(root(change), OTHER_KEYS);
        ConfirmSecurityCodeActivity confirm = next(ConfirmSecurityCodeActivity.class);
        enter(root(confirm), OTHER_KEYS);
        idle(0);
        // The new code is entered on the change screen and again on the confirm screen before the
        // laser holds it.
        assertEquals(OTHER, laser.getCode());
        assertTrue(confirm.isFinishing() && change.isFinishing() && input.isFinishing());
        assertFalse(settings.isFinishing());
        assertEquals(OTHER, SharedPreferencesUtil.getConnectDevice(app).getPwd());
    }

    @Test
    public void unbindALockedDeviceAfterItsCode() {
        SettingActivity settings = settings(true);
        tap(settings.findViewById(R.id.tv_unbind));
        cover(settings);
        InputSecurityCodeActivity input = next(InputSecurityCodeActivity.class);
        enter(root(input), CODE_KEYS);
        idle(0);
        assertTrue(input.isFinishing());
        uncover(settings);
        // After the code is accepted and settings is back in front, bt_ok confirms the unbind.
        tap(popup(R.id.bt_ok));
        assertFalse(SharedPreferencesUtil.getBindDevices(app).containsKey(MAC));
        assertFalse(laser.isLinked());
        assertTrue(settings.isFinishing());
        // Unbinding removes the device, drops the link, and finishes both settings and the
        // controller.
        assertTrue(controller.isFinishing());
    }

    @Test
    public void aLockedDeviceThatDropsTheLinkAsksTheNextRemoteForItsCode() {
        // The laser holds CODE, but the bound device is not marked locked.
        laser = new StandInLaser(MAC, "Rotary", 1);
        laser.setCode(CODE);
        laser.powerOn();
        Device device = bind(MAC, "Rotary", 1);
        ReConnectActivity reconnect = start(ReConnectActivity.class, new Intent(app, ReConnectActivity.class).putExtra("device", device));
        tap(reconnect.findViewById(R.id.tv_retry));
        idle(300);
        // Once the link is up, the laser drops it.
        laser.dropLink();
        idle(0);
        assertTrue(reconnect.isFinishing());
        ControllerActivity next = start(ControllerActivity.class, new Intent(app, ControllerActivity.class));
        // The next controller finishes at once and asks for the code instead.
        assertTrue(next.isFinishing());
        InputSecurityCodeActivity input = next(InputSecurityCodeActivity.class);
        enter(root(input), CODE_KEYS);
        idle(300);
        idle(2000);
        // The entered code is sent to the laser's secret characteristic twice over, as when a code
        // is set.
        assertEquals(CODE + CODE, laser.writes(BleActivity.UUID_SECRET_WRITE).get(0));
        idle(0);
        assertTrue(input.isFinishing());
    }

    @Test
    public void theCodeBoxKeepsFourKeysAndDeleteOnAnEmptyBoxDoesNothing() {
        InputSecurityCodeActivity input = start(InputSecurityCodeActivity.class,
                new Intent(app, InputSecurityCodeActivity.class).putExtra("type", InputSecurityCodeActivity.INPUT_FOR_SET));
        View scv = root(input);
        // Delete and OK on an empty box must do nothing: no box shown and no screen started.
        tap(scv.findViewById(R.id.ll_cursor_del));
        tap(scv.findViewById(R.id.ll_cursor_ok));
        assertEquals(View.GONE, scv.findViewById(R.id.iv_code1).getVisibility());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Five keys are entered, but only the first four are kept, so the trailing up is dropped
        // and CODE goes to the confirm screen as its code extra.
        enter(scv, R.id.ll_cursor_up, R.id.ll_cursor_left, R.id.ll_cursor_down, R.id.ll_cursor_right, R.id.ll_cursor_up);
        assertEquals(CODE, next(ConfirmSecurityCodeActivity.class).getIntent().getStringExtra("code"));
    }

    @Test
    public void forgottenCodeDialsTheServiceNumber() {
        SettingActivity settings = settings(true);
        tap(settings.findViewById(R.id.tv_change_code));
        InputSecurityCodeActivity input = next(InputSecurityCodeActivity.class);
        tap(input.findViewById(R.id.tv_forget));
        tap(popup(R.id.ll_tel));
        // The forgot-code popup's phone row starts a dial intent for the service number.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getData().toString());
    }
}
