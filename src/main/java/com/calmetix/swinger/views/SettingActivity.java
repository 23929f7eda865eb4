/*
 * Settings screen for the device that SharedPreferencesUtil holds as connected. It shows the
 * device's name, a vibrate switch and either the set-code row or the change-code and need-code
 * rows, and it routes unbind, code and rename actions to other screens. onInit loads the device
 * and picks rows by isLock, onResume syncs the vibrate switch, and an UnbindDeviceEvent received
 * while registered opens the unbind dialog.
 */
package com.calmetix.swinger.views;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmetix.swinger.R;
import com.calmetix.swinger.base.BaseActivity;
import com.calmetix.swinger.event.UnbindDeviceEvent;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.DeviceUtil;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.calmetix.swinger.widget.DialogPop;
import com.suke.widget.SwitchButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_setting)
public class SettingActivity extends BaseActivity {

    @ViewInject(R.id.switch_vibrate)
    SwitchButton switchVibrate;

    @ViewInject(R.id.switch_code)
    SwitchButton switchCode;

    @ViewInject(R.id.tv_name)
    TextView tvName;

    @ViewInject(R.id.rl_switch_code)
    RelativeLayout rlSwitchCode;

    @ViewInject(R.id.rl_change_code)
    RelativeLayout rlChangeCode;

    @ViewInject(R.id.rl_set_code)
    RelativeLayout rlSetCode;

    @ViewInject(R.id.main)
    LinearLayout main;

    private boolean isVibrate;
    /**
     * Replaced on each onInit. The switch listener, the unbind dialog and the rename intent all
     * read this field, so after onRestart they use the reloaded record.
     */
    Device device;

    @Override
    protected void onInit() {
        device = SharedPreferencesUtil.getConnectDevice(this);
        tvName.setText(device.getName());

        if (device.isLock()) { //设置过解锁码。
            rlChangeCode.setVisibility(View.VISIBLE);
            rlSetCode.setVisibility(View.GONE);
            rlSwitchCode.setVisibility(View.VISIBLE);
            // The need-code switch is only shown and synced when a code exists; its value comes
            // from the device's stored flag.
            boolean isNeedPwd = DeviceUtil.getIsNeedPwd(device);
            switchCode.setChecked(isNeedPwd);
        } else {
            rlSwitchCode.setVisibility(View.GONE);
            rlSetCode.setVisibility(View.VISIBLE);
            rlChangeCode.setVisibility(View.GONE);
        }

        // The listeners are set again on every onInit, each call replacing the one set before.
        switchVibrate.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Vibration is a global preference, not stored per device.
                SharedPreferencesUtil.addVibrate(SettingActivity.this, isChecked);
            }
        });

        switchCode.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Writes the flag for the device currently held in the field.
                DeviceUtil.addIsNeedPwd(device, isChecked);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A code set or changed, or a rename, on the screens above is stored; the device, its name
        // and rows are read again from it.
        onInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on each resume, so a change made elsewhere shows up when the screen returns.
        isVibrate = SharedPreferencesUtil.getVibrate(this);
        //震动功能
        switchVibrate.setChecked(isVibrate);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop; an UnbindDeviceEvent posted meanwhile is
        // sticky and arrives here.
        EventBus.getDefault().register(this);//订阅的事件源，回调执行的方法
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);//解除订阅
    }
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(UnbindDeviceEvent event) {
            // Posted sticky while the code screen covered this one, so it arrives on onStart.
            EventBus.getDefault().removeStickyEvent(event);
            DialogPop pop = new DialogPop(main,SettingActivity.this,device,false);
            pop.show();
    }

    @Override
    protected String activityName() {
        return "SettingActivity";
    }

    @Event(R.id.tv_manual)
    private void onClickManual(View view) {
        Toast.makeText(SettingActivity.this, "function is under development", Toast.LENGTH_SHORT).show();
    }
    @Event(R.id.tv_unbind)
    private void onClickUnbind(View view) {
        // A locked device first goes through the code screen in unbind mode, and the dialog then
        // arrives through onMessageEvent. An unlocked device shows the dialog at once.
        if (device.isLock()) {//解锁定，需先输解锁码
            Intent intent = new Intent(SettingActivity.this, InputSecurityCodeActivity.class);
            intent.putExtra("type", InputSecurityCodeActivity.INPUT_FOR_UNBIND);
            startActivity(intent);
        } else {
            DialogPop pop = new DialogPop(main,SettingActivity.this,device,false);
            pop.show();
        }
    }
    /**
     * Only one of the set and change rows is visible, depending on isLock, so the mode matches the
     * device's state.
     */
    @Event(R.id.tv_set_code)
    private void onClickSetCode(View view) {
        Intent intent = new Intent(SettingActivity.this, InputSecurityCodeActivity.class);
        intent.putExtra("type", InputSecurityCodeActivity.INPUT_FOR_SET);
        startActivity(intent);
    }
    @Event(R.id.tv_change_code)
    private void onClickChangeCode(View view) {
        Intent intent = new Intent(SettingActivity.this, InputSecurityCodeActivity.class);
        intent.putExtra("type", InputSecurityCodeActivity.INPUT_FOR_CHANGE);
        startActivity(intent);
    }
    @Event(R.id.tv_rename)
    private void onClickRename(View view) {
        // The current record goes with the intent, and from_setting marks where the rename was
        // started.
        Intent intent = new Intent(SettingActivity.this, RenameActivity.class);
        intent.putExtra("from_setting", true);
        intent.putExtra("device",device);
        startActivity(intent);
    }
}
