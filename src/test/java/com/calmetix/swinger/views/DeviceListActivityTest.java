/*
 * Tests the device list screen under Robolectric. The Before method saves a connected rotary laser
 * and a last-used table, opens the list, then idles and waits, so the rotary's link has settled
 * before any test reads the rows. Rows are found by the name in their name field. Context-menu
 * choices go straight to onContextItemSelected with a built menu info, not through a real long
 * press. Some tests go on to the screen the list opens, and check what the preferences and the
 * StandInLaser hold afterwards.
 */
package com.calmetix.swinger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetix.swinger.R;
import com.calmetix.swinger.Screens;
import com.calmetix.swinger.standin.StandInLaser;
import com.calmetix.swinger.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class DeviceListActivityTest extends Screens {
    /**
     * Only this address has a StandInLaser that is powered on, so the rotary is the one device
     * that can link.
     */
    private static final String ROTARY = "00:11:22:33:44:01";
    /**
     * No StandInLaser is created for this address, so the table row stays unlinked in every test.
     */
    private static final String TABLE = "00:11:22:33:44:05";
    private StandInLaser rotary;
    private DeviceListActivity list;
    private ListView rows;

    /** Two bound devices; the rotary laser, stored as connected, is reconnected when the list opens. */
    @Before
    public void listWithTheRotaryConnected() {
        rotary = new StandInLaser(ROTARY, "Rotary", 1);
        rotary.powerOn();
        // The rotary is stored as the connected device and the table as the last device; each call
        // also binds its device, so the list starts with exactly two rows.
        SharedPreferencesUtil.addConnectDevice(app, bind(ROTARY, "Rotary", 1));
        SharedPreferencesUtil.addLastDevice(app, bind(TABLE, "Table", 5));
        list = start(DeviceListActivity.class, new Intent(app, DeviceListActivity.class));
        rows = list.findViewById(R.id.lv_devices);
        idle(500);
        waitReal(700);
    }

    /**
     * Searches only the child views the ListView has laid out, comparing the text in
     * tv_device_name. If no row matches, it throws an AssertionError naming the row, so the test
     * fails with a readable message.
     */
    private View row(String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_device_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Returns the resource id the status image's background was created from, so tests can compare
     * it with R.mipmap ids.
     */
    private static int icon(View row) {
        return shadowOf(row.findViewById(R.id.iv_status).getBackground()).getCreatedFromResId();
    }

    /**
     * Builds the menu info a long press would give, with the row's child index as the position and
     * 0 as the id. It hands onContextItemSelected a menu item whose getMenuInfo returns that info.
     * The tests use item 1 to rename and item 2 to delete.
     */
    private void choose(int item, String name) {
        View row = row(name);
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, rows.indexOfChild(row), 0);
        list.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void rowsShowTheBoundDevicesAndTheConnectedOne() {
        // One row for each bound device; the connected rotary is not listed twice.
        assertEquals(2, rows.getChildCount());
        assertEquals("Type: Rotary Laser", ((TextView) row("Rotary").findViewById(R.id.tv_device_type)).getText().toString());
        assertEquals("Type: Rotation Platform", ((TextView) row("Table").findViewById(R.id.tv_device_type)).getText().toString());
        // Only the linked rotary shows the bluetooth_on icon; the unlinked table shows
        // bluetooth_off.
        assertEquals(R.mipmap.bluetooth_on, icon(row("Rotary")));
        assertEquals(R.mipmap.bluetooth_off, icon(row("Table")));
        assertEquals("Smart Tool v1.0", ((TextView) list.findViewById(R.id.tv_code)).getText().toString());
    }

    /** Draws frames, as a phone does: a drawer moves only while it is drawn. */
    private static void slide(DrawerLayout drawer) {
        // The canvas needs only one pixel because only the draw calls matter; 60 frames of 16 ms
        // run the drawer for about 960 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            drawer.getRootView().draw(canvas);
        }
    }

    @Test
    public void titleOpensTheDrawerAndTheTypeChoice() {
        DrawerLayout drawer = list.findViewById(R.id.dl);
        // Tapping ll_left toggles the drawer: the first tap opens it and the second, at 104,
        // closes it.
        tap(list.findViewById(R.id.ll_left));
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        tap(list.findViewById(R.id.rl_about_us));
        assertEquals("function is under development", ShadowToast.getTextOfLatestToast());
        tap(list.findViewById(R.id.ll_left));
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        tap(list.findViewById(R.id.ll_right));
        next(SelectDeviceTypeActivity.class);
    }

    @Test
    public void theConnectedDeviceOpensItsController() {
        View row = row("Rotary");
        // A click on the linked row goes straight to ControllerActivity, not to a reconnect
        // screen.
        rows.performItemClick(row, rows.indexOfChild(row), 0);
        next(ControllerActivity.class);
    }

    @Test
    public void disconnectIconClosesOnlyTheConnectedLink() {
        // The table row's disconnect icon must leave the rotary's link alone.
        tap(row("Table").findViewById(R.id.iv_disconnect));
        assertTrue(rotary.isLinked());
        tap(row("Rotary").findViewById(R.id.iv_disconnect));
        assertFalse(rotary.isLinked());
        assertEquals(R.mipmap.bluetooth_off, icon(row("Rotary")));
    }

    @Test
    public void renameNeedsANameAndSavesIt() {
        // Item 1 opens the rename screen for the chosen row.
        choose(1, "Rotary");
        cover(list);
        RenameActivity rename = next(RenameActivity.class);
        // btn_re_scan saves the name here; with the field empty it only toasts and the rename
        // screen stays open.
        tap(rename.findViewById(R.id.btn_re_scan));
        assertEquals("Please input name", ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());
        ((EditText) rename.findViewById(R.id.et_name)).setText("Site A");
        tap(rename.findViewById(R.id.btn_re_scan));
        assertTrue(rename.isFinishing());
        // The new name must reach both the bound-device map and the stored connected device.
        assertEquals("Site A", SharedPreferencesUtil.getBindDevices(app).get(ROTARY).getName());
        assertEquals("Site A", SharedPreferencesUtil.getConnectDevice(app).getName());
        uncover(list);
        // row throws if the list did not reload the new name when it came back to the front.
        row("Site A");
    }

    @Test
    public void deleteRemovesTheDeviceAndTheLastOneLeadsToAdding() {
        choose(2, "Table");
        // bt_no cancels the delete, so both devices stay bound.
        tap(popup(R.id.bt_no));
        assertEquals(2, SharedPreferencesUtil.getBindDevices(app).size());
        choose(2, "Table");
        tap(popup(R.id.bt_ok));
        assertEquals(1, rows.getChildCount());
        assertFalse(SharedPreferencesUtil.getBindDevices(app).containsKey(TABLE));
        // The table was the stored last device, so deleting it also clears that entry.
        assertNull(SharedPreferencesUtil.getLastDevice(app));
        // Deleting the last remaining device also drops its link, finishes the list and opens
        // AddDeviceActivity.
        choose(2, "Rotary");
        tap(popup(R.id.bt_ok));
        assertFalse(rotary.isLinked());
        assertTrue(list.isFinishing());
        next(AddDeviceActivity.class);
    }

    @Test
    public void aDialogLeftOpenOnADestroyedListDimsNoLaterList() {
        choose(2, "Table");
        // The first list is closed while its delete dialog is still showing.
        close(list);
        list = start(DeviceListActivity.class, new Intent(app, DeviceListActivity.class));
        rows = list.findViewById(R.id.lv_devices);
        idle(500);
        choose(2, "Table");
        tap(popup(R.id.bt_no));
        // After the new list's dialog is cancelled, its window alpha must be exactly 1, with no
        // dimming left from either dialog.
        assertEquals(1f, list.getWindow().getAttributes().alpha, 0f);
    }
}
