/*
 * Confirmation popup for unbinding a device; its tip shows the device name. On OK it removes the
 * device from the stored bound devices and closes the Bluetooth GATT link through the app-wide
 * manager if that device is the saved connected one. With no bound devices left it calls finishAll
 * and starts AddDeviceActivity. Otherwise, unless opened from the list, it calls finishToActivity
 * with DeviceListActivity. The listener then hears OK or CANCEL.
 */
package com.calmetix.swinger.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calmetix.swinger.R;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.base.BaseActivity;
import com.calmetix.swinger.base.BasePop;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.calmetix.swinger.views.AddDeviceActivity;

import java.util.Map;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class DialogPop extends BasePop {
    Device mDevice;
    boolean isFromList;
    Device connectDevice;

    public DialogPop(View parent, Activity activity, Device device, boolean isFromList){
        super(parent, activity);
        this.isFromList = isFromList;
        mDevice = device;
    }

    public void setOnChooseListener(OnChooseListener onChooseListener) {
        this.onChooseListener = onChooseListener;
    }

    OnChooseListener onChooseListener;

    @Override
    protected int getLayout() {
        return R.layout.pop_dialog;
    }

    @Override
    protected Location getLocation() {
        return null;
    }


    @ViewInject(R.id.tv_tip)
    TextView tvTip;

    @Override
    protected void onInit() {
        super.onInit();
        // The connected device is read once, here. doOk compares against the value stored when the
        // popup was set up, not the one current at click time.
        connectDevice = SharedPreferencesUtil.getConnectDevice(activity);

        // A null device yields an empty name in the tip. The OK handler dereferences the device,
        // so OK requires a non-null one.
        String mName = "";
        if (mDevice != null){
            mName = mDevice.getName();
        }

        String tip = activity.getResources().getString(R.string.tip);
        tvTip.setText(String.format(tip,  mName));
    }

    @Event(R.id.bt_ok)
    private void doOk(View view){
        close();

        SharedPreferencesUtil.removeBindDevice(activity, mDevice.getAddress());
        if(mDevice.getAddress().equals(connectDevice.getAddress())){
            SwingerApplication.bleManager.closeBluetoothGatt();
        }

        // The map is read after the removal, so a size of zero means the device just removed was
        // the last one bound.
        Map<String, Device> maps = SharedPreferencesUtil.getBindDevices(activity);
        if (maps.size() == 0){
            ((BaseActivity)activity).finishAll();
            Intent intent = new Intent(activity, AddDeviceActivity.class);
            activity.startActivity(intent);
        } else if(!isFromList){
            ((BaseActivity)activity).finishToActivity("DeviceListActivity");
        }

        // The listener hears OK only after the unbinding and navigation above have run.
        if (onChooseListener != null) {
            onChooseListener.onChoose(OnChooseListener.OK);
        }
    }

    @Event(R.id.bt_no)
    private void doNo(View view){
        close();
        if (onChooseListener != null) {
            onChooseListener.onChoose(OnChooseListener.CANCEL);
        }
    }

    public interface OnChooseListener {

        /**
         * Codes passed to onChoose: -1 from the no button, 1 from the ok button.
         */
        public static final int CANCEL = -1;
        public static final int OK = 1;
        void onChoose(int which);

    }
}
