/*
 * Second step of setting or changing the device security code. The user enters the code again, and
 * only when it matches the one passed in is it written over BLE to the secret characteristic. The
 * "type" extra, CONFIRM_FOR_SET or CONFIRM_FOR_CHANGE, picks the title and the payload layout. The
 * device's answer comes back on the secret notify characteristic, which is subscribed in onInit
 * before any write. On acceptance the connected device is saved as locked with the new code, and
 * the screens unwind to SettingActivity.
 */
package com.calmetix.swinger.views;

import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.Toast;

import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.exception.BleException;
import com.calmetix.swinger.R;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.base.BleActivity;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.HexUtil;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.calmetix.swinger.widget.SecurityCodeView;
import com.calmetix.swinger.widget.TitleBar;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_confirm_security)
public class ConfirmSecurityCodeActivity extends BleActivity {

    /**
     * These are the allowed values of the "type" extra. The caller puts one of them, as
     * ChangeSecurityCodeActivity does with CONFIRM_FOR_CHANGE.
     */
    public static final String CONFIRM_FOR_SET = "confirm_for_set";
    public static final String CONFIRM_FOR_CHANGE = "confirm_for_change";

    @ViewInject(R.id.scv)
    SecurityCodeView securityCodeView;
    @ViewInject(R.id.title_bar)
    TitleBar titleBar;

    /**
     * code is the value typed on the previous screen. oldCode is read only in change mode and
     * stays null in set mode.
     */
    private String code;
    private String oldCode;
    private String type;

    @Override
    protected void onInit() {
        // type is dereferenced with equals, so the extra must be present. A value matching neither
        // constant keeps the layout's title, and doOk then writes nothing.
        type = getIntent().getStringExtra("type");
        code = getIntent().getStringExtra("code");
        securityCodeView.showForgetView(false);
        if (type.equals(CONFIRM_FOR_SET)){
            titleBar.setTitle("Set security code");
        }
        if (type.equals(CONFIRM_FOR_CHANGE)){
            titleBar.setTitle("Change security code");
            oldCode = getIntent().getStringExtra("old_code");
        }
        securityCodeView.setTitle("please confirm security code");
        // Subscribing here, before the user can press OK, means the device's reply to the write in
        // doOk is already being listened for.
        setChangeSecurityNotify();
    }

    public void setChangeSecurityNotify(){
        // The reply handling for both modes lives in this notify callback rather than in the write
        // callbacks of doOk.
        SwingerApplication.bleManager.notify(UUID_SECRET_SERVICE, UUID_SECRET_NOTIFY, new BleCharacterCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                String pwdResult = HexUtil.encodeHexStr(characteristic.getValue());
                // A reply of the single byte 01 means the submitted code was refused. Any other
                // reply is taken as success: the device is stored locked with the new code and the
                // screens return to SettingActivity.
                if (pwdResult.equals("01")) {
                    Toast.makeText(ConfirmSecurityCodeActivity.this, "提交密码错误", Toast.LENGTH_SHORT).show();
                } else {
                    // The stored connected device is reloaded, marked locked with the new code,
                    // and saved to both the connected and bound entries. ControllerActivity later
                    // reads the lock flag and code from the connected entry when it reconnects.
                    Device device = SharedPreferencesUtil.getConnectDevice(ConfirmSecurityCodeActivity.this);
                    device.setLock(true);
                    device.setPwd(code);
                    SharedPreferencesUtil.addConnectDevice(ConfirmSecurityCodeActivity.this, device);
                    SharedPreferencesUtil.addBindDevice(ConfirmSecurityCodeActivity.this, device);
                    finishToActivity("SettingActivity");
                }
            }

            @Override
            public void onFailure(BleException exception) {

            }
        });
    }

    @Override
    protected String activityName() {
        return "ConfirmSecurityCodeActivity";
    }

    /**
     * Pressing OK with a code that differs from the first entry shows a tip and sends nothing.
     * Pressing DEL hides the tip again while the user corrects the code.
     */
    @Event(value = R.id.scv, type = SecurityCodeView.KeyCodeListener.class, method = "onClick")
    private void onClick(int type,String code){
        if (type == SecurityCodeView.KeyCodeListener.OK){
            // The parameter code shadows the field, so this.code is the first entry. For example,
            // a first entry of 1234 and a confirmation of 1243 stop here.
            if (!this.code.equals(code)){
                securityCodeView.setTip("That's not the same password as the first one");
                securityCodeView.showTip(true);
                return;
            }
            doOk();
        }
        if (type == SecurityCodeView.KeyCodeListener.DEL){
            securityCodeView.showTip(false);
        }
    }

    private void doOk(){
        if (type.equals(CONFIRM_FOR_CHANGE)){
            // The payload is the old code followed by the new code, joined as one hex string
            // before conversion. For example, old 1234 and new 4321 give 12344321.
            SwingerApplication.bleManager.writeDevice(UUID_SECRET_SERVICE, UUID_SECRET_WRITE, HexUtil.hexStringToBytes(oldCode + code), new BleCharacterCallback() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {

                }

                @Override
                public void onFailure(BleException exception) {

                }
            });
        }
        if (type.equals(CONFIRM_FOR_SET)){
            // Set mode has no old code, so the new code is sent twice in the same layout; 1234
            // becomes 12341234. ControllerActivity uses this doubled layout with the stored code
            // when it reconnects to a locked device.
            SwingerApplication.bleManager.writeDevice(UUID_SECRET_SERVICE, UUID_SECRET_WRITE, HexUtil.hexStringToBytes(code + code), new BleCharacterCallback() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {

                }

                @Override
                public void onFailure(BleException exception) {

                }
            });
        }
    }
}
