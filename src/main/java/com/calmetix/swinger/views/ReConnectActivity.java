/*
 * Lets the user retry a connection to the device passed in the "device" extra. A retry tap scans
 * for its address. On connecting, it stores the device as the connected and last device, then
 * waits for service discovery to open the controller screen for the device's type and close
 * itself. A failure after an earlier success in this activity, while it is still in the
 * foreground, closes the link, posts a sticky HasPwdEvent and finishes.
 */
package com.calmetix.swinger.views;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;
import com.calmetix.swinger.R;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.base.BaseActivity;
import com.calmetix.swinger.event.HasPwdEvent;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.SharedPreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_connect_fail)
public class ReConnectActivity extends BaseActivity {

    private Device device;
    @ViewInject(R.id.main)
    LinearLayout llMain;
    private ProgressDialog progressDialog;


    /**
     * isSuccess becomes true after the first connect here and then stays true. isStop is true
     * between onStop and the next onResume, so a failure arriving while in the background does not
     * finish the screen.
     */
    boolean isSuccess = false;
    boolean isStop = false;

    /**
     * Guards onClickRetry so that repeated taps don't start a second scan while one is pending;
     * not-found, failure and service discovery each clear it.
     */
    boolean isOnConnected = false;
    /**
     * Counts service-discovered calls so that only the first one opens a controller.
     */
    private int count = 0;

    @Override
    protected void onInit() {
        device = (Device) getIntent().getSerializableExtra("device");
        titleBar.setTitle(device.getName());
        count = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    protected String activityName() {
        return "ReConnectActivity";
    }

    @Event(R.id.tv_retry)
    private void onClickRetry(View view) {
        if (!isOnConnected) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("connect...");
            progressDialog.show();
            isOnConnected = true;
            SwingerApplication.bleManager.closeBluetoothGatt();
            SwingerApplication.bleManager.scanMacAndConnect(device.getAddress(), 3000, false, new BleGattCallback() {
                @Override
                public void onNotFoundDevice() {
                    progressDialog.dismiss();
                    isOnConnected = false;
                    Toast.makeText(ReConnectActivity.this, "device not find",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFoundDevice(BluetoothDevice device) {

                }

                @Override
                public void onConnectSuccess(BluetoothGatt gatt, int status) {
                    progressDialog.dismiss();
                    gatt.discoverServices();
                    isSuccess = true;
                    // Saving the device as the connected one lets DeviceListActivity match it on
                    // its next tap.
                    SharedPreferencesUtil.addConnectDevice(ReConnectActivity.this, device);
                    SharedPreferencesUtil.addLastDevice(ReConnectActivity.this, device);
                    SwingerApplication.onServiceDiscovered(new SwingerApplication.ServiceDiscoveredListener() {
                        @Override
                        public void onDiscovered() {
                            isOnConnected = false;
                            count++;
                            // Example: the first call raises count to 1 and opens the controller.
                            // count is then forced to 10, so later calls reach 11, 12 and so on,
                            // and never open it again.
                            if(count == 1){
                                // The controller choice follows DeviceListActivity:
                                // ControllerActivity by default, with TURNTABLE and LINE having
                                // their own screens.
                                Class cls = ControllerActivity.class;
                                if (device.getType() == SelectDeviceTypeActivity.TURNTABLE) {
                                    cls = TurntableControllerActivity.class;
                                }else if(device.getType() == SelectDeviceTypeActivity.LINE){
                                    cls = TxControllerActivity.class;
                                }
                                openActivity(cls);
                                finish();
                            }
                            count = 10;
                        }
                    });


                }

                @Override
                public void onConnectFailure(BleException exception) {
                    progressDialog.dismiss();
                    Toast.makeText(ReConnectActivity.this, "Connect Fail",Toast.LENGTH_SHORT).show();
                    isOnConnected = false;
                    // A failure before any success only shows the toast and allows another retry.
                    if (!isStop && isSuccess) {
                        SwingerApplication.bleManager.closeBluetoothGatt();
                        EventBus.getDefault().postSticky(new HasPwdEvent());
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }
}
