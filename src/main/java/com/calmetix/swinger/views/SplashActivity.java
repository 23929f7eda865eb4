/*
 * Shows the launch screen, then after 300 ms opens DeviceListActivity if any device is bound,
 * otherwise AddDeviceActivity, and finishes itself so that back does not return here.
 */
package com.calmetix.swinger.views;

import android.widget.LinearLayout;

import com.calmetix.swinger.R;
import com.calmetix.swinger.base.BleActivity;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.SharedPreferencesUtil;

import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 启动页
 */
@ContentView(R.layout.activity_splash)
public class SplashActivity extends BleActivity {

    @ViewInject(R.id.ll_splash)
    LinearLayout llSplash;

    boolean isStop = false;

    @Override
    protected void onInit() {

        // A missing map and an empty map both count as no bound devices.
        Map<String,Device> map = SharedPreferencesUtil.getBindDevices(this);
        if (map != null && map.size() > 0){
            llSplash.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openActivity(DeviceListActivity.class);
                    finish();
                }
            },300);
        }else {
            llSplash.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openActivity(AddDeviceActivity.class);
                    finish();
                }
            },300);
        }
    }

    @Override
    protected String activityName() {
        return "SplashActivity";
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;

    }
}
