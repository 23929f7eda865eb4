/*
 * Scans for Bluetooth LE devices of the type picked on the previous screen, shows the matching
 * devices that are not yet bound in a gallery, and connects to the one the user selects. onInit
 * reads the type and calls scan(), which spins an animation, closes any open GATT connection and,
 * one second later, starts a ten-second list scan. onLeScan filters each advertisement, and
 * onDeviceFound switches to the connect panel or the rescan panel. The connect callbacks only post
 * messages to bleHandler, which stores the device and opens the device list on success, or
 * finishes or rescans on failure. The fields device, deviceType, isSuccess and isStop are shared
 * by the callbacks and the handler.
 */
package com.calmetix.swinger.views;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.ListScanCallback;
import com.calmetix.swinger.R;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.base.BleActivity;
import com.calmetix.swinger.event.HasPwdEvent;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.AdvUtil;
import com.calmetix.swinger.utils.BleHandler;
import com.calmetix.swinger.utils.HexUtil;
import com.calmetix.swinger.utils.RotateUtil;
import com.calmetix.swinger.utils.SharedPreferencesUtil;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 扫描设备
 */

@ContentView(R.layout.activity_scan)
public class ScanActivity extends BleActivity {

    /**
     * rescan() and onDeviceFound each leave exactly one of the scan, connect and rescan panels
     * visible.
     */
    @ViewInject(R.id.layout_scan)
    LinearLayout layoutScan;

    @ViewInject(R.id.layout_connect)
    LinearLayout layoutConnect;

    @ViewInject(R.id.layout_rescan)
    LinearLayout layoutRescan;

    /**
     * Selecting an item here sets device, which the connect button then uses.
     */
    @ViewInject(R.id.g_device)
    Gallery gallery;

    @ViewInject(R.id.tv_device_name)
    TextView tvDeviceName;

    @ViewInject(R.id.rl_scan)
    RelativeLayout rlScan;

    /**
     * A new dialog is created on each connect tap, and each of the three handler cases dismisses
     * it.
     */
    ProgressDialog progressDialog;
    RotateUtil rotateUtil;
    /**
     * Holds one of the SelectDeviceTypeActivity codes, or 0 when the extra is missing. With 0 no
     * switch case matches, so onLeScan accepts any data containing "4844" and the gallery shows
     * the rotary icon.
     */
    private int deviceType;
    private boolean isSuccess;
    /**
     * Stays null until a gallery item is selected, and connect() does nothing while it is null.
     */
    private BluetoothDevice device;

    @Override
    protected void onInit() {
        deviceType = getIntent().getIntExtra("device_type",0);
        scan();
    }

    /**
     * Set true in onStop and false again in onResume. While it is true, onConnectFailure drops the
     * failure, so the dialog stays up and no rescan starts.
     */
    boolean isStop = false;

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    protected String activityName() {
        return "ScanActivity";
    }

    /**
     * The callbacks below do no UI work themselves; each posts a message code for bleHandler to
     * act on.
     */
    @Event(R.id.rl_connect)
    private void connect(View view) {
        if (device != null) {
            progressDialog = new ProgressDialog(ScanActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Connect...");
            progressDialog.show();
            SwingerApplication.bleManager.connectDevice(device, true, new BleGattCallback() {
                @Override
                public void onNotFoundDevice() {
                    Message msg = Message.obtain();
                    msg.what = BleHandler.onNotFoundDevice;
                    bleHandler.sendMessage(msg);
                }

                @Override
                public void onFoundDevice(BluetoothDevice device) {

                }

                @Override
                public void onConnectSuccess(BluetoothGatt gatt, int status) {
                    // isSuccess is never reset in this activity, so any later failure takes the
                    // "already connected" branch of onConnectFailure.
                    gatt.discoverServices();
                    isSuccess = true;
                    Message msg = Message.obtain();
                    msg.what = BleHandler.onConnectSuccess;
                    bleHandler.sendMessage(msg);
                }

                @Override
                public void onConnectFailure(BleException exception) {
                    // A failure that arrives after onStop is ignored here, not queued.
                    if (!isStop) {
                        Message msg = Message.obtain();
                        msg.what = BleHandler.onConnectFailure;
                        bleHandler.sendMessage(msg);
                    }
                }
            });
        }

    }

    /**
     * Also called from bleHandler with a null view, which this method never reads.
     */
    @Event(R.id.rl_rescan)
    private void rescan(View view) {
        layoutScan.setVisibility(View.VISIBLE);
        layoutConnect.setVisibility(View.GONE);
        layoutRescan.setVisibility(View.GONE);
        scan();

    }


    /**
     * Each call makes a new RotateUtil for rlScan, and stopRotate in onDeviceFound stops that
     * latest one.
     */
    private void scan() {
        rotateUtil = new RotateUtil(rlScan, 8);
        rotateUtil.startRotate(100);
        // Drops any existing connection before a new scan starts.
        SwingerApplication.bleManager.closeBluetoothGatt();
        layoutScan.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Collects devices for 10000 ms and then hands them to onDeviceFound as an array.
                // Only devices passed to super.onLeScan below are included.
                SwingerApplication.bleManager.scanDevice(new ListScanCallback(10000) {
                    @Override
                    public void onDeviceFound(final BluetoothDevice[] devices) {
                        rotateUtil.stopRotate();
                        // An empty array means nothing matched, or every match was already bound,
                        // so the rescan panel is shown.
                        if (devices.length > 0) {
                            layoutConnect.setVisibility(View.VISIBLE);
                            layoutScan.setVisibility(View.GONE);
                            layoutRescan.setVisibility(View.GONE);
                            // A new adapter and listener are set on each scan, and the listener
                            // captures this scan's array, so position always indexes the list that
                            // is shown.
                            gallery.setAdapter(new DeviceGalleryAdapter(devices));
                            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    device = devices[position];
                                    // TextUtils.isEmpty covers both null and "", so an unnamed
                                    // device shows its address.
                                    tvDeviceName.setText(TextUtils.isEmpty(device.getName()) ? device.getAddress() : device.getName());
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        } else {
                            layoutRescan.setVisibility(View.VISIBLE);
                            layoutConnect.setVisibility(View.GONE);
                            layoutScan.setVisibility(View.GONE);
                        }


                    }

                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        AdvUtil.Adv adv = AdvUtil.parse(HexUtil.encodeHexStr(scanRecord), "FF");    // "FF"取决于硬件厂家自定义的ADType
                        if (adv != null) {
                            String data = adv.data;  //这个data就是厂家传递的自定义TLV中的Value

                            //根据自定义的Value判断设备是否为我们想要的
                            if (data != null && !data.isEmpty() && data.contains("4844")) {
                                // Besides "4844", a known type also needs its longer marker. For
                                // example, LINE (2) requires "484402", so data containing only
                                // "484401" returns early for that type. Codes outside 1 to 5 skip
                                // this check.
                                switch (deviceType){
                                    case SelectDeviceTypeActivity.ROTARY:
                                        if (!data.contains("484401")){
                                            return;
                                        }
                                        break;
                                    case SelectDeviceTypeActivity.LINE:
                                        if (!data.contains("484402")){
                                            return;
                                        }
                                        break;
                                    case SelectDeviceTypeActivity.DISTANCE_METER:
                                        if (!data.contains("484403")){
                                            return;
                                        }
                                        break;
                                    case SelectDeviceTypeActivity.DETECTOR:
                                        if (!data.contains("484404")){
                                            return;
                                        }
                                        break;
                                    case SelectDeviceTypeActivity.TURNTABLE:
                                        if (!data.contains("484405")){
                                            return;
                                        }
                                        break;
                                }
                                // Devices already bound, keyed by address, are skipped. A null or
                                // empty map lets every match through.
                                Map<String, Device> maps = SharedPreferencesUtil.getBindDevices(ScanActivity.this);
                                if (maps != null) {
                                    if (maps.size() > 0) {
                                        if (maps.containsKey(device.getAddress())) {
                                            return;
                                        } else {
                                            super.onLeScan(device, rssi, scanRecord);
                                        }
                                    } else {
                                        super.onLeScan(device, rssi, scanRecord);
                                    }
                                } else {
                                    super.onLeScan(device, rssi, scanRecord);
                                }

                            }
                        }
                    }
                });
            }
        }, 1000);


    }

    /**
     * Wraps the scan result array, and each item's id is its position.
     */
    private class DeviceGalleryAdapter extends BaseAdapter {
        BluetoothDevice[] results;

        DeviceGalleryAdapter(BluetoothDevice[] results) {
            this.results = results;
        }

        @Override
        public int getCount() {
            return results.length;
        }

        @Override
        public Object getItem(int position) {
            return results[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The item view is inflated without a parent and reused through convertView. Only
                // the type icon is set, so every item shows the same icon.
                convertView = LayoutInflater.from(ScanActivity.this).inflate(R.layout.item_device, null);
            }

            ImageView ivDeviceType = convertView.findViewById(R.id.iv_device_type);
            // Only TURNTABLE and LINE have their own icons. DISTANCE_METER, DETECTOR, ROTARY and 0
            // all fall to the rotary laser icon.
            if (deviceType == SelectDeviceTypeActivity.TURNTABLE){
                ivDeviceType.setBackgroundResource(R.mipmap.icon_device_turntable);
            } else if (deviceType == SelectDeviceTypeActivity.LINE){
                ivDeviceType.setBackgroundResource(R.mipmap.icon_device_l_laser);
            } else {
                ivDeviceType.setBackgroundResource(R.mipmap.icon_device_r_laser);
            }
            return convertView;
        }

    }

    /**
     * Runs the messages posted by the connect callbacks, after BleHandler's own handleMessage.
     */
    private Handler bleHandler = new BleHandler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case BleHandler.onNotFoundDevice:
                    progressDialog.dismiss();
                    Toast.makeText(ScanActivity.this, "Sorry, device can't find", Toast.LENGTH_SHORT).show();
                    break;
                case BleHandler.onConnectFailure:
                    progressDialog.dismiss();
                    // When a connection succeeded earlier, the GATT is closed and a sticky
                    // HasPwdEvent is posted, so a subscriber that registers later still receives
                    // it, and the screen closes. Otherwise the panels reset and a new scan starts.
                    if (isSuccess) {
                        SwingerApplication.bleManager.closeBluetoothGatt();
                        //已设置过解锁码，发送信息去显示关闭就行
                        EventBus.getDefault().postSticky(new HasPwdEvent());
                        finish();
                    } else {
                        rescan(null);
                    }
                    break;
                case BleHandler.onConnectSuccess:
                    progressDialog.dismiss();
                    // The stored record starts unlocked with this scan's address, name and type.
                    // It is saved as the last device, as a bound device so that later scans skip
                    // it, and as the connected device.
                    Device mDevice = new Device();
                    mDevice.setLock(false);
                    mDevice.setAddress(device.getAddress());
                    mDevice.setName(device.getName());
                    mDevice.setType(deviceType);
                    SharedPreferencesUtil.addLastDevice(ScanActivity.this,mDevice);  //添加上一次连接设备
                    SharedPreferencesUtil.addBindDevice(ScanActivity.this, mDevice);
                    SharedPreferencesUtil.addConnectDevice(ScanActivity.this, mDevice);
                    Intent intent = new Intent(ScanActivity.this, DeviceListActivity.class);
                    intent.putExtra("device_type",deviceType);
                    startActivity(intent);
                    // Finishes two seconds after DeviceListActivity is started, not right away.
                    rlScan.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;

    }
}
