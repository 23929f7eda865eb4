/*
 * Popup built from the pop_connect_fail layout whose sure button records the press and closes it.
 * Callers poll isClose and isClickSure, and clear the flag with resetClickSure before reusing the
 * popup.
 */
package com.calmetix.swinger.widget;

import android.app.Activity;
import android.view.View;

import com.calmetix.swinger.R;
import com.calmetix.swinger.base.BasePop;

import org.xutils.view.annotation.Event;

public class ConnectFailPop extends BasePop {

    /**
     * Set only by the sure button. It stays true until resetClickSure, so a closed popup still
     * reports the earlier press.
     */
    boolean isClickSure;

    public ConnectFailPop(View parent, Activity activity) {
        super(parent, activity);

    }

    @Override
    protected int getLayout() {
        return R.layout.pop_connect_fail;
    }

    @Override
    protected Location getLocation() {
        return null;
    }

    @Event(R.id.bt_sure)
    private void sure(View view) {
        isClickSure = true;
        close();
    }

    public boolean isClose() {
        // A popup window that was never created also counts as closed.
        return popupWindow == null || !popupWindow.isShowing();
    }

    public boolean isClickSure() {
        return isClickSure;
    }

    public void resetClickSure() {
        this.isClickSure = false;
    }
}
