/*
 * List adapter that draws each Device row with a type icon and label, its name and a Bluetooth
 * status icon. startStatus polls every 500 ms on a Timer thread, reading the saved connected
 * device and the BleManager connection state. It posts them to a Handler, which stores them in
 * address and isConnect and redraws the list only when either value changes. A row shows as
 * connected only when its address matches the stored one while the link is up. stopStatus ends the
 * polling, and each row's disconnect button acts only on that connected row.
 */
package com.calmetix.swinger.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetix.swinger.R;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.base.ObjectAdapter;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.calmetix.swinger.views.SelectDeviceTypeActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class Device2Adapter extends ObjectAdapter<Device> {
    /**
     * Last polled link state; only the Handler writes it.
     */
    private boolean isConnect;
    /**
     * Address of the saved connected device from the last poll. It starts empty, so no row shows
     * as connected before the first poll.
     */
    private String address="";
    private Timer timer;
    public Device2Adapter(Context context, List<Device> lists) {
        super(context, lists);
    }

    @Override
    public Object getHold() {
        return new Hold();
    }

    @Override
    public int getViewId() {
        return R.layout.item_device2;
    }

    @Override
    public void setItemView(Device data, Object hold) {
        Hold mhold = (Hold) hold;
        mhold.device=data;
        // Types outside ROTARY to TURNTABLE set no icon or text here.
        if (data.getType() == SelectDeviceTypeActivity.ROTARY) {
            mhold.ivDeviceType.setBackgroundResource(R.mipmap.icon_list_r_laser);
            mhold.tvDeviceType.setText("Type: Rotary Laser");
        }  else if (data.getType() == SelectDeviceTypeActivity.LINE) {
            mhold.ivDeviceType.setBackgroundResource(R.mipmap.icon_list_l_laser);
            mhold.tvDeviceType.setText("Type: Line Laser");
        }else if (data.getType() == SelectDeviceTypeActivity.DISTANCE_METER) {
            mhold.ivDeviceType.setBackgroundResource(R.mipmap.l_m_meter);
            mhold.tvDeviceType.setText("Type: Laser Mistance Meter");
        }else if (data.getType() == SelectDeviceTypeActivity.DETECTOR) {
            mhold.ivDeviceType.setBackgroundResource(R.mipmap.retector);
            mhold.tvDeviceType.setText("Type: Laser Detector");
        }else if (data.getType() == SelectDeviceTypeActivity.TURNTABLE) {
            mhold.ivDeviceType.setBackgroundResource(R.mipmap.icon_list_turntable);
            mhold.tvDeviceType.setText("Type: Rotation Platform");
        }
        // Both conditions are needed: a live link to another device still shows this row as off.
        if(isConnect&&data.getAddress().equals(address)){
            mhold.ivStatus.setBackgroundResource(R.mipmap.bluetooth_on);
        }else{
            mhold.ivStatus.setBackgroundResource(R.mipmap.bluetooth_off);
        }
        mhold.tvDeviceName.setText(data.getName());

    }
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Redraws only on change, so the twice-a-second poll does not refresh the list each
            // time. For example, with address "A" and isConnect false, a message with "A" and arg1
            // 1 redraws, and the next identical message is ignored.
            if(!address.equals(msg.obj)||isConnect!=(msg.arg1== 1)) {
                address = (String) msg.obj;
                isConnect = msg.arg1 == 1;
                notifyDataSetChanged();
            }
        }
    };
    /**
     * Only one poller runs at a time; further calls do nothing until stopStatus clears the timer.
     */
    public void startStatus(){
        if(timer==null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread and reads the saved device again on every tick, so
                    // a change of saved device shows within 500 ms.
                    Device device= SharedPreferencesUtil.getConnectDevice(context);
                    Message message=Message.obtain();
                    // arg1 carries the link state, 1 for connected and 0 otherwise, since a
                    // Message has a single obj slot.
                    if(SwingerApplication.bleManager.isConnected()){
                        message.obj=device.getAddress();
                        message.arg1=1;
                    }else{
                        message.obj=device.getAddress();
                        message.arg1=0;
                    }
                    handler.sendMessage(message);
                }
            },0,500);
        }
    }
    /**
     * Must be called to stop polling. Clearing timer lets a later startStatus start a fresh one,
     * because a cancelled Timer cannot schedule new tasks.
     */
    public void stopStatus(){
        if(timer!=null){
            timer.purge();
            timer.cancel();
            timer=null;
        }
    }
    /**
     * Per-row holder whose view fields are marked by id for xUtils view injection. device is set
     * on every setItemView call, so the button acts on the row's current item.
     */
    class Hold {
        Device device;
        @ViewInject(R.id.iv_device_type)
        ImageView ivDeviceType;
        @ViewInject(R.id.tv_device_name)
        TextView tvDeviceName;
        @ViewInject(R.id.tv_device_type)
        TextView tvDeviceType;
        @ViewInject(R.id.iv_status)
        ImageView ivStatus;
        @Event(value = R.id.iv_disconnect)
        private void onDisConnected(View view) {
            // Uses the same test as setItemView, so only the row shown as connected can close the
            // GATT link.
            if(isConnect&&device.getAddress().equals(address)) {
                SwingerApplication.bleManager.closeBluetoothGatt();
                // Turns the icon off at once instead of waiting for the next poll, which will then
                // report the link as down.
                ivStatus.setBackgroundResource(R.mipmap.bluetooth_off);
            }
        }

    }
}
