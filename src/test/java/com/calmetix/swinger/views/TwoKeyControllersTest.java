/*
 * Tests the turntable and Tx remotes. checkKeys drives each key through a tap, a hold and the next
 * key's press, checking the key's look and the last command the StandInLaser received on
 * UUID_WRITE. Both tests then set a status string on the laser and check the battery and status
 * views.
 */
package com.calmetix.swinger.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.calmetix.swinger.R;
import com.calmetix.swinger.Screens;
import com.calmetix.swinger.base.BleActivity;
import com.calmetix.swinger.standin.StandInLaser;
import com.calmetix.swinger.utils.Command;

import java.util.List;

import org.junit.Test;

/**
 * The turntable and Tx remotes, whose KeyCodeImageView2 keys keep a hold going after release
 * until any key is pressed again.
 */
public class TwoKeyControllersTest extends Screens {
    private static final String MAC = "00:11:22:33:44:05";
    private StandInLaser laser;

    /**
     * Fails with IndexOutOfBoundsException if nothing has been written yet.
     */
    private String lastWrite() {
        List<String> writes = laser.writes(BleActivity.UUID_WRITE);
        return writes.get(writes.size() - 1);
    }

    private static int background(Activity screen, int id) {
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Each key: a tap writes its command, showing the pressed look while down; a hold writes its
     * _START, and the next press, on the following key, writes the hold's _END and nothing else.
     */
    private void checkKeys(Activity screen, int[] keys, int[] looks, int[][] pressedAndNormal, String[][] commands) {
        // For the last key, (i + 1) % length wraps back to key 0; with four keys, i = 3 presses
        // keys[0].
        for (int i = 0; i < keys.length; i++) {
            View key = screen.findViewById(keys[i]);
            touch(key, MotionEvent.ACTION_DOWN);
            assertEquals(pressedAndNormal[i][0], background(screen, looks[i]));
            touch(key, MotionEvent.ACTION_UP);
            assertEquals(pressedAndNormal[i][1], background(screen, looks[i]));
            assertEquals(commands[i][0], lastWrite());
            touch(key, MotionEvent.ACTION_DOWN);
            // Two seconds down turns the touch into a hold, so its release sends the _START
            // command rather than the plain one.
            idle(2000);
            touch(key, MotionEvent.ACTION_MOVE);
            touch(key, MotionEvent.ACTION_UP);
            assertEquals(commands[i][1], lastWrite());
            // Counts the writes first, so the check below shows the next press sends only the
            // hold's _END, not its own command.
            int writes = laser.writes(BleActivity.UUID_WRITE).size();
            press(screen.findViewById(keys[(i + 1) % keys.length]), 100);
            assertEquals(commands[i][2], lastWrite());
            assertEquals(writes + 1, laser.writes(BleActivity.UUID_WRITE).size());
        }
    }

    @Test
    public void turntableKeysAndBattery() {
        laser = new StandInLaser(MAC, "Table", 5);
        laser.powerOn();
        TurntableControllerActivity screen = openController(TurntableControllerActivity.class, device(MAC, "Table", 5));
        // Every turntable key uses the same gray frame pair, shown on the layout around the key
        // rather than on the key image.
        int[] frame = {R.drawable.bg_stroke_gray_pre, R.drawable.bg_stroke_gray};
        checkKeys(screen, new int[]{R.id.iv_left_l, R.id.iv_right_l, R.id.iv_left_h, R.id.iv_right_h},
                new int[]{R.id.ll_left_l, R.id.ll_right_l, R.id.ll_left_h, R.id.ll_right_h},
                new int[][]{frame, frame, frame, frame},
                new String[][]{{Command.LEFT_1, Command.LEFT_1_START, Command.LEFT_1_END},
                        {Command.RIGHT_1, Command.RIGHT_1_START, Command.RIGHT_1_END},
                        {Command.LEFT_2, Command.LEFT_2_START, Command.LEFT_2_END},
                        {Command.RIGHT_2, Command.RIGHT_2_START, Command.RIGHT_2_END}});
        // Before any status is set, the battery shows battery_66; the new status must switch it to
        // battery_100.
        assertEquals(R.mipmap.battery_66, background(screen, R.id.iv_battery));
        laser.setStatus("C0080003");
        idle(0);
        assertEquals(R.mipmap.battery_100, background(screen, R.id.iv_battery));
    }

    @Test
    public void txKeysAndDisplay() {
        laser = new StandInLaser(MAC, "Liner", 2);
        laser.powerOn();
        TxControllerActivity screen = openController(TxControllerActivity.class, device(MAC, "Liner", 2));
        // On the Tx remote each key image is its own look, so the same ids are passed twice.
        int[] keys = {R.id.iv_top, R.id.iv_left, R.id.iv_right, R.id.iv_mc};
        checkKeys(screen, keys, keys,
                new int[][]{{R.mipmap.up_pre, R.drawable.iv_menu_tx_top}, {R.mipmap.left_pre, R.drawable.iv_menu_tx_left},
                        {R.mipmap.front_pre, R.drawable.iv_menu_tx_right}, {R.mipmap.mc_pre, R.drawable.iv_menu_tx_mc}},
                new String[][]{{Command.TX_HORI_FRONT, Command.TX_HORI_FRONT_START, Command.TX_HORI_FRONT_END},
                        {Command.TX_VERT_LEFT, Command.TX_VERT_LEFT_START, Command.TX_VERT_LEFT_END},
                        {Command.TX_VERT_AFTER, Command.TX_VERT_AFTER_START, Command.TX_VERT_AFTER_END},
                        {Command.TX_MC, Command.TX_MC_START, Command.TX_MC_END}});
        // front on, left off, right on; pulse on, lock off; charging
        laser.setStatus("9AF3000B");
        idle(0);
        assertEquals(R.mipmap.status4, background(screen, R.id.iv_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_pulse).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.iv_lock).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_charge).getVisibility());
        // front off, left on, right off; lock on, pulse off; full battery
        laser.setStatus("540C0003");
        idle(0);
        assertEquals(R.mipmap.status2, background(screen, R.id.iv_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_lock).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.iv_pulse).getVisibility());
        assertEquals(R.mipmap.battery_100, background(screen, R.id.iv_battery));
    }
}
