/*
 * Offers five device types and opens ScanActivity with the chosen type code in the "device_type"
 * extra.
 */
package com.calmetix.swinger.views;

import android.content.Intent;
import android.view.View;

import com.calmetix.swinger.R;
import com.calmetix.swinger.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_select_device_type)
public class SelectDeviceTypeActivity extends BaseActivity {

    /**
     * ScanActivity matches these codes against advertising data and uses them to choose an icon.
     * All of them differ from 0, the value ScanActivity reads when the extra is absent.
     */
    public static final int ROTARY = 1;
    public static final int LINE = 2;
    public static final int DISTANCE_METER = 3;
    public static final int DETECTOR = 4;
    public static final int TURNTABLE = 5;

    @Override
    protected void onInit() {

    }

    @Override
    protected String activityName() {
        return "SelectDeviceTypeActivity";
    }

    @Event(R.id.tv_distance_meter)
    private void onClickLMMeter(View view) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("device_type", DISTANCE_METER);
        startActivity(intent);
    }

    @Event(R.id.tv_rotary_laser)
    private void onClickRotaryLaser(View view) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("device_type", ROTARY);
        startActivity(intent);
    }

    @Event(R.id.tv_line_laser)
    private void onClickLineLaser(View view) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("device_type", LINE);
        startActivity(intent);
    }


    @Event(R.id.tv_detector)
    private void onClickDetector(View view) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("device_type", DETECTOR);
        startActivity(intent);
    }

    @Event(R.id.tv_turntable)
    private void onClickTurnTable(View view) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("device_type", TURNTABLE);
        startActivity(intent);
    }
}
