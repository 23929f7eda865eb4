/*
 * Popup subclass that supplies only its layout, pop_loading, and a null location; everything else
 * is inherited from BasePop.
 */
package com.calmetix.swinger.widget;

import android.app.Activity;
import android.view.View;

import com.calmetix.swinger.R;
import com.calmetix.swinger.base.BasePop;

public class LoadingPop extends BasePop {

    public LoadingPop(View parent, Activity activity) {
        super(parent, activity);
    }

    @Override
    protected int getLayout() {
        return R.layout.pop_loading;
    }

    @Override
    protected Location getLocation() {
        return null;
    }

}
