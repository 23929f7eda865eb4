/*
 * Popup built on BasePop from the pop_tel layout. Tapping its phone row opens the system dialer
 * with the number shown in tvTel already entered.
 */
package com.calmetix.swinger.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.calmetix.swinger.R;
import com.calmetix.swinger.base.BasePop;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 拨打电话
 */

public class TelPop extends BasePop{

    @ViewInject ( R.id.tv_tel )
    TextView tvTel;

    public TelPop ( View parentView, Activity activity ){
        super ( parentView, activity );

    }

    @Override
    protected int getLayout (){
        return R.layout.pop_tel;
    }

    @Override
    protected Location getLocation (){
        return null;
    }

    @Event ( R.id.ll_tel )
    private void onClickTel( View view )
    {
        Intent i = new Intent ();
        // ACTION_DIAL only fills in the dialer, and the user still places the call.
        i.setAction ( Intent.ACTION_DIAL );
        i.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
        // The tel: URI is built from whatever text tvTel currently holds.
        i.setData(Uri.parse("tel:"+tvTel.getText ().toString ()));
        activity.startActivity ( i );
    }

}
