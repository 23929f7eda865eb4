/*
 * Renames the device passed in the "device" extra and saves it as a bound device. It also updates
 * the stored connected device when the addresses match, then finishes so that DeviceListActivity
 * reloads the list on resume.
 */
package com.calmetix.swinger.views;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calmetix.swinger.R;
import com.calmetix.swinger.base.BaseActivity;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.utils.SharedPreferencesUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_rename)
public class RenameActivity extends BaseActivity {

    @ViewInject(R.id.et_name)
    private EditText etName;
    private Device device;
    private Device connect;

    @Override
    protected void onInit() {
        connect = SharedPreferencesUtil.getConnectDevice(this);
        device = (Device) getIntent().getSerializableExtra("device");
        // The current name is shown only as a hint, so the field starts empty and must be typed
        // into.
        etName.setHint(device.getName());
    }

    @Event(R.id.btn_re_scan)
    private void onClickRescan(View view) {
        // An empty field leaves both stored copies untouched and keeps the screen open.
        if (TextUtils.isEmpty(etName.getText())) {
            Toast.makeText(this, "Please input name", Toast.LENGTH_SHORT).show();
        } else {
            device.setName(etName.getText().toString());
            // no connected device may be stored yet
            if (connect != null && connect.getAddress().equals(device.getAddress())) {
                // Keeps the stored connected copy's name in step with the bound copy for the same
                // address.
                connect.setName(etName.getText().toString());
                SharedPreferencesUtil.addConnectDevice(this, connect);
            }
            SharedPreferencesUtil.addBindDevice(this, device);
            finish();
        }
    }

    @Override
    protected String activityName() {
        return "RenameActivity";
    }
}
