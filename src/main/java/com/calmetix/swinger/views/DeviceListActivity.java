/*
 * Shows the bound devices kept in shared preferences as a list and routes the user from there.
 * onInit fills in the version label and wires the adapter to deviceList. Once per process, it also
 * starts a background reconnect to the stored connected device. onResume reloads deviceList from
 * the bound devices each time the screen returns. A tap opens the matching controller screen when
 * the tapped device is the stored, connected one, and otherwise hands the device to
 * ReConnectActivity; a long press offers rename or delete, and the title buttons toggle the drawer
 * or start adding a device.
 */
package com.calmetix.swinger.views;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;
import com.calmetix.swinger.R;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.adapter.Device2Adapter;
import com.calmetix.swinger.base.BleActivity;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.calmetix.swinger.widget.DialogPop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_device_list)
public class DeviceListActivity extends BleActivity{


    @ViewInject(R.id.main)
    LinearLayout main;

    @ViewInject(R.id.lv_devices)
    ListView lvDevices;
    @ViewInject(R.id.dl)
    DrawerLayout drawerLayout;
    @ViewInject(R.id.tv_code)
    TextView tvCode;

    Device2Adapter deviceAdapter;
    /**
     * Shared with deviceAdapter, which was built on this same list, so positions from the list
     * view and the context menu index it directly; it is refilled in place rather than replaced so
     * the adapter keeps seeing the same object.
     */
    private List<Device> deviceList = new ArrayList<>();




    @Override
    protected void onInit() {


        try {
            // If the package lookup fails, only a stack trace is printed and the label keeps
            // whatever text the layout gives it.
            tvCode.setText("Smart Tool v" + getPackageManager().getPackageInfo("com.calmetix.swinger", 0).versionName);//获取版本号
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceAdapter = new Device2Adapter(this, deviceList);
        lvDevices.setAdapter(deviceAdapter);
        deviceAdapter.startStatus();

        //给listview 注册上下文菜单
        registerForContextMenu(lvDevices);

        firstConnect();
    }

    private void firstConnect() {
        Device device = SharedPreferencesUtil.getConnectDevice(this);
        // isFirst is a static flag on the application, so clearing it before connecting makes this
        // auto-connect run at most once while the process lives, even when the activity is created
        // again; nothing happens if no connected device was stored.
        if (SwingerApplication.isFirst && device != null) {
            SwingerApplication.isFirst = false;
            // Any existing GATT link is closed first so the scan connects afresh; the scan gives
            // up after 2000 ms.
            SwingerApplication.bleManager.closeBluetoothGatt();
            SwingerApplication.bleManager.scanMacAndConnect(device.getAddress(), 2000, false, new BleGattCallback() {
                @Override
                public void onNotFoundDevice() {

                }

                @Override
                public void onFoundDevice(BluetoothDevice device) {

                }

                @Override
                public void onConnectSuccess(BluetoothGatt gatt, int status) {
                    // Service discovery starts as soon as the link is up; the other callbacks do
                    // nothing, so a failed auto-connect shows nothing to the user.
                    gatt.discoverServices();

                }

                @Override
                public void onConnectFailure(BleException exception) {

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up names changed in RenameActivity and devices added
        // through SelectDeviceTypeActivity.
        initDeviceList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with startStatus in onInit.
        deviceAdapter.stopStatus();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.add(ContextMenu.NONE, 1, 0, "Rename");
        menu.add(ContextMenu.NONE, 2, 0, "Delete");
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // itemInfo.position is the long-pressed row; it is held final so the delete callback below
        // uses the same index after the pop closes.
        final AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 1: {
                Intent intent = new Intent(this, RenameActivity.class);
                intent.putExtra("device", deviceList.get(itemInfo.position));
                startActivity(intent);

                break;
            }
            // Item 1 opens rename; every other id, here the Delete item 2, falls through to the
            // confirmation pop.
            default: {
                DialogPop pop = new DialogPop(main, this, deviceList.get(itemInfo.position), true);

                pop.setOnChooseListener(new DialogPop.OnChooseListener() {
                    @Override
                    public void onChoose(int type) {
                        if (type == DialogPop.OnChooseListener.OK) {
                            // The row leaves deviceList only after the pop reports OK; any other
                            // choice leaves the list as it was.
                            deviceList.remove(itemInfo.position);
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }

                });
                pop.show();
                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Event(value = R.id.lv_devices, type = AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        Device device = SharedPreferencesUtil.getConnectDevice(this);
        Device mDevice = deviceList.get(position);
        // Tapping a device other than the stored connected one closes the current link. Example:
        // stored A is connected; tapping A opens its controller, while tapping B closes A's link
        // and goes to ReConnectActivity. With no stored device nothing is closed and the tap
        // always goes to ReConnectActivity.
        if (device != null && !device.getAddress().equals(mDevice.getAddress())) {
            SwingerApplication.bleManager.closeBluetoothGatt();
        }
        if (device != null && device.getAddress().equals(mDevice.getAddress()) && SwingerApplication.bleManager.isConnected()) {

            // ControllerActivity is the default; the TURNTABLE and LINE types pick their own
            // controller screens.
            Class cls = ControllerActivity.class;

            if (mDevice.getType() == SelectDeviceTypeActivity.TURNTABLE) {
                cls = TurntableControllerActivity.class;
            } else if (mDevice.getType() == SelectDeviceTypeActivity.LINE) {
                cls = TxControllerActivity.class;
            }

            Intent intent = new Intent(this, cls);
            startActivity(intent);

        } else {
            Intent intent = new Intent(this, ReConnectActivity.class);
            intent.putExtra("device", mDevice);
            startActivity(intent);
        }
    }


    private void initDeviceList() {
        deviceList.clear();
        Map<String, Device> maps = SharedPreferencesUtil.getBindDevices(this);
        if (maps != null) {
            // Rows follow the map's iteration order; a null map leaves the list empty.
            for (Map.Entry<String, Device> entry : maps.entrySet()) {
                deviceList.add(entry.getValue());
            }

        }
        deviceAdapter.notifyDataSetChanged();
    }

    @Event(R.id.rl_about_us)
    private void onClickAboutUs(View view) {
        Toast.makeText(this, "function is under development",Toast.LENGTH_SHORT).show();
    }

    @Event(R.id.ll_about_us)
    private void emptyClick(View view) {

    }
    @Override
    protected String activityName() {
        return "DeviceListActivity";
    }

    @Override
    protected void onLeftClick(View view) {
        // The left title button toggles the start drawer open or closed.
        boolean isOpen = drawerLayout.isDrawerOpen(Gravity.START);
        if (isOpen) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    protected void onRightClick(View view) {
        // The right title button starts the add-device flow by choosing a device type.
        Intent intent = new Intent(this, SelectDeviceTypeActivity.class);
        startActivity(intent);
    }
}
