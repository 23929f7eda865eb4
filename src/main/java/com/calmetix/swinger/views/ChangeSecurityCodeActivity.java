/*
 * First step of changing the device security code. The current code arrives in the "old_code"
 * extra, the user enters a new code on SecurityCodeView, and OK hands the old and new codes to
 * ConfirmSecurityCodeActivity in change mode. Nothing is written to the device here.
 */
package com.calmetix.swinger.views;

import android.content.Intent;

import com.calmetix.swinger.R;
import com.calmetix.swinger.base.BaseActivity;
import com.calmetix.swinger.widget.SecurityCodeView;
import com.calmetix.swinger.widget.TitleBar;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_change_security_code)
public class ChangeSecurityCodeActivity extends BaseActivity{

    @ViewInject(R.id.scv)
    SecurityCodeView securityCodeView;
    @ViewInject(R.id.title_bar)
    TitleBar titleBar;
    /**
     * Kept until OK is pressed, then forwarded unchanged. If the extra was absent, getStringExtra
     * gives null and null is passed on.
     */
    private String oldCode;

    @Override
    protected void onInit() {
        securityCodeView.setTitle("you could set\n4 arrows sequence as device\nnew security code");
        titleBar.setTitle("Change security code");
        oldCode = getIntent().getStringExtra("old_code");
    }

    @Override
    protected String activityName() {
        return "ChangeSecurityCodeActivity";
    }

    /**
     * xUtils wires this to the view's KeyCodeListener.onClick. Only the OK type acts, and every
     * other key type is ignored on this screen.
     */
    @Event(value = R.id.scv, type = SecurityCodeView.KeyCodeListener.class, method = "onClick")
    private void onClick(int type,String code){
        if (type == SecurityCodeView.KeyCodeListener.OK){
            Intent intent = new Intent(this,ConfirmSecurityCodeActivity.class);
            // These keys, "type", "old_code" and "code", must match the ones
            // ConfirmSecurityCodeActivity reads in onInit.
            intent.putExtra("type", ConfirmSecurityCodeActivity.CONFIRM_FOR_CHANGE);
            intent.putExtra("old_code", oldCode);
            intent.putExtra("code", code);
            startActivity(intent);
        }
    }
}
