/*
 * Collects a security code in one of four modes, chosen by the "type" extra, and acts on it over
 * BLE. INPUT_FOR_SET only forwards the code to ConfirmSecurityCodeActivity. The change and unbind
 * modes register a notify on the secret service and write the doubled code at once. INPUT first
 * reconnects to the stored device and writes after a delay through handler. Device replies arrive
 * through the notify callback and are posted to replyHandler, which either moves on or counts a
 * wrong code; after six, it shows the phone pop and starts the application-wide lockout timer,
 * whose ticks come back through onCount.
 */
package com.calmetix.swinger.views;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;
import com.calmetix.swinger.R;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.base.BleActivity;
import com.calmetix.swinger.event.UnbindDeviceEvent;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.HexUtil;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.calmetix.swinger.widget.SecurityCodeView;
import com.calmetix.swinger.widget.TelPop;
import com.calmetix.swinger.widget.TitleBar;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_security_code)
public class InputSecurityCodeActivity extends BleActivity implements SwingerApplication.TimerCount {

    /**
     * These are the values of the "type" extra that the starter must supply; onInit and the
     * handlers compare against it, so a missing extra fails in onInit.
     */
    public static final String INPUT_FOR_SET = "input_for_set";
    public static final String INPUT_FOR_CHANGE = "input_for_change";
    public static final String INPUT = "input";
    public static final String INPUT_FOR_UNBIND = "input_for_unbind";


    @ViewInject(R.id.title_bar)
    TitleBar titleBar;

    @ViewInject(R.id.scv)
    SecurityCodeView securityCodeView;

    @ViewInject(R.id.main)
    LinearLayout main;


    private Device device;
    private String type;
    private String oldCode;
    /**
     * Counts wrong replies within this activity instance; it is reset to 0 when the lockout
     * starts.
     */
    private int errTimes = 0;

    @Override
    protected void onInit() {
        device = SharedPreferencesUtil.getConnectDevice(this);
        // Registers this activity to receive the lockout timer's ticks in onCount.
        SwingerApplication.setTimerCount(this);
        type = getIntent().getStringExtra("type");
        if (type.equals(INPUT_FOR_SET)) {
            // Only the set mode hides the forget view; INPUT and INPUT_FOR_UNBIND reuse the set
            // title, and INPUT_FOR_CHANGE gets its own.
            securityCodeView.showForgetView(false);
            titleBar.setTitle("Set Security code");
        } else {
            securityCodeView.showForgetView(true);
            if (type.equals(INPUT) || type.equals(INPUT_FOR_UNBIND)) {
                titleBar.setTitle("Set Security code");
            }
            if (type.equals(INPUT_FOR_CHANGE)) {
                titleBar.setTitle("Change Security code");
            }
        }
    }


    @Override
    protected String activityName() {
        return "SecurityCodeActivity";
    }

    @Event(value = R.id.scv, type = SecurityCodeView.KeyCodeListener.class)
    private void onClick(int type, String code) {
        // Only OK key events act on the entered code. All other types are ignored here.
        if (type == SecurityCodeView.KeyCodeListener.OK) {
            if (this.type.equals(INPUT_FOR_SET)) {
                //传递code 到下一个页面
                Intent intent = new Intent(this, ConfirmSecurityCodeActivity.class);
                intent.putExtra("type", ConfirmSecurityCodeActivity.CONFIRM_FOR_SET);
                intent.putExtra("code", code);
                startActivity(intent);
            }
            if (this.type.equals(INPUT_FOR_CHANGE)) {
                // Notify is registered before the write so that the device's reply reaches
                // replyHandler. oldCode is kept so it can be passed to ChangeSecurityCodeActivity
                // once the code is accepted.
                setChangeSecurityNotify();
                this.oldCode = code;
                checkPwd(code);
            }
            if (this.type.equals(INPUT)) {
                // INPUT does not rely on a live link: it reconnects first and writes later through
                // handler.
                inputPwd(code);
            }
            if (this.type.equals(INPUT_FOR_UNBIND)) {
                // Unbind checks the code the same way as change, but keeps nothing for a later
                // screen.
                setChangeSecurityNotify();
                checkPwd(code);
            }
        }
    }


    private void inputPwd(final String code) {
        Device device = SharedPreferencesUtil.getConnectDevice(this);
        connectFirst(device, new BleGattCallback() {
            @Override
            public void onNotFoundDevice() {

            }

            @Override
            public void onFoundDevice(BluetoothDevice device) {

            }

            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                gatt.discoverServices();
                // The doubled code goes into a Message delayed by 2000 ms, so the service
                // discovery started just above, which finishes asynchronously, can complete before
                // handler uses the secret service.
                Message msg = Message.obtain();
                msg.obj = code + code;
                handler.sendMessageDelayed(msg, 2000);

            }

            @Override
            public void onConnectFailure(BleException exception) {

            }
        });

    }

    private void checkPwd(String code) {
        // The code is sent twice in a row: for "1234" the hex string "12341234" is converted to
        // bytes and written. The write result is ignored; only the notify reply decides the
        // outcome.
        SwingerApplication.bleManager.writeDevice(UUID_SECRET_SERVICE, UUID_SECRET_WRITE, HexUtil.hexStringToBytes(code + code), new BleCharacterCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onFailure(BleException exception) {

            }
        });
    }

    @Override
    public void onCount(boolean isLock, int times) {
        // The set mode never locks. For the other modes, isLock false unlocks and hides the tip,
        // and true locks the keyboard and shows times as the seconds left.
        if (type.equals(INPUT_FOR_SET)) return;
        if (!isLock) {
            securityCodeView.unLockKeyBoard();
            securityCodeView.showTip(false);
        } else {
            securityCodeView.lockKeyBoard();
            securityCodeView.setTip("the keyboard is locked and try " + times + "s again later ");
            securityCodeView.showTip(true);
        }
    }

    public void setChangeSecurityNotify() {
        SwingerApplication.bleManager.notify(UUID_SECRET_SERVICE, UUID_SECRET_NOTIFY, new BleCharacterCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                // Replies are forwarded only for the three checking modes, hex-encoded so that
                // replyHandler compares strings.
                if (type.equals(INPUT_FOR_CHANGE) || type.equals(INPUT_FOR_UNBIND) || type.equals(INPUT)) {
                    Message msg = Message.obtain();
                    msg.obj = HexUtil.encodeHexStr(characteristic.getValue());
                    replyHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(BleException exception) {

            }
        });
    }

    /**
     * Created on the thread that builds the activity, so each reply is handled there and can touch
     * views and start screens.
     */
    private Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A reply of exactly "01" counts as a wrong code; any other reply is taken as
            // acceptance.
            if (!((String) msg.obj).equals("01")) {
                if (type.equals(INPUT_FOR_CHANGE)) {

                    Intent intent = new Intent(InputSecurityCodeActivity.this, ChangeSecurityCodeActivity.class);
                    intent.putExtra("old_code", oldCode);
                    startActivity(intent);
                }
                if (type.equals(INPUT_FOR_UNBIND)) {
                    EventBus.getDefault().postSticky(new UnbindDeviceEvent());
                    finish();
                }
                if (type.equals(INPUT)) {
                    finish();
                }
            } else {
                errTimes++;
                // The entry is cleared after each wrong code, and the tip text is the same on
                // every wrong attempt.
                securityCodeView.reset();
                securityCodeView.setTip("password error, 4 attempts remaining");
                securityCodeView.showTip(true);

                // The phone pop and the lockout timer start when the count reaches 6, and the count
                // starts again, so six more wrong codes after the lockout lock the keyboard again.
                if(errTimes == 6){
                    errTimes = 0;
                    TelPop telPop = new TelPop(main, InputSecurityCodeActivity.this);
                    telPop.show();
                    SwingerApplication.startTimeCount();
                }
            }


        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Notify is registered here, after the delayed connect, so the reply to the following
            // write reaches replyHandler.
            setChangeSecurityNotify();
            SwingerApplication.bleManager.writeDevice(UUID_SECRET_SERVICE, UUID_SECRET_WRITE, HexUtil.hexStringToBytes((String) msg.obj), new BleCharacterCallback() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {

                }

                @Override
                public void onFailure(BleException exception) {

                }
            });
        }
    };

    public void connectFirst(Device device, BleGattCallback bleGattCallback) {
        // Closes any existing link, then scans for the stored address for up to 5000 ms, passing
        // the caller's callback through; device must not be null.
        SwingerApplication.bleManager.closeBluetoothGatt();
        SwingerApplication.bleManager.scanMacAndConnect(device.getAddress(), 5000, false, bleGattCallback);
    }

}
