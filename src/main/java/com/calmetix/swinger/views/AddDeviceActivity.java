/*
 * Shows the add-device screen. On init it runs a fixed hex string through a ParseEngine backed by
 * SwingerParseCore, with the activity as the callback, and the connect button opens
 * SelectDeviceTypeActivity.
 */
package com.calmetix.swinger.views;

import android.content.Intent;
import android.view.View;

import com.calmetix.frame.parser.ParseCallBack;
import com.calmetix.frame.parser.ParseEngine;
import com.calmetix.frame.parser.ParseResult;
import com.calmetix.swinger.R;
import com.calmetix.swinger.base.BaseActivity;
import com.calmetix.swinger.parse.SwingerParseCore;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_add_device)
public class AddDeviceActivity extends BaseActivity implements ParseCallBack{

    @Override
    protected void onInit() {
        // The activity is passed as the ParseCallBack, so the engine reports parsed frames through
        // onResult below.
        ParseEngine engine = new ParseEngine(new SwingerParseCore(), this);
        engine.execParse("FF060202c00800024DFF00FF060202c0080000024DFF060202c00800024D");
    }

    @Override
    protected String activityName() {
        return "AddDeviceActivity";
    }

    @Event(R.id.btn_connecting)
    private void openSelectDeviceType(View view){
        Intent intent = new Intent(this,SelectDeviceTypeActivity.class);
        startActivity(intent);
    }


    @Override
    public void onResult(ParseResult result) {
    }
}
