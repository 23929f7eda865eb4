/*
 * Displays a Tx's state as icons: a battery level or charging image, one of eight status images
 * chosen from three on/off flags, and lock and pulse markers. Every constructor calls init, which
 * inflates the child layout and binds the annotated ImageView fields through xUtils injection, so
 * updateView can rely on them. updateView reads the Tx getters each time it is called. It keeps
 * the previous battery status in a field so the charging animation starts only when charging
 * begins.
 */
package com.calmetix.swinger.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmetix.swinger.R;
import com.calmetix.swinger.model.Tx;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class TxDisplayView extends LinearLayout {
    @ViewInject(R.id.iv_battery)
    ImageView ivBattery;
    @ViewInject(R.id.iv_status)
    ImageView ivStatus;
    @ViewInject(R.id.iv_charge)
    ImageView ivCharge;
    @ViewInject(R.id.iv_lock)
    ImageView ivLock;
    @ViewInject(R.id.iv_pulse)
    ImageView ivPulse;

    public TxDisplayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public TxDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TxDisplayView(Context context,AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        View displayView = LayoutInflater.from(context)
                .inflate(R.layout.view_tx_display,null);
        addView(displayView);
        x.view().inject(this,displayView);
    }

    /**
     * Battery status from the previous updateView call; it is null before the first call, so a
     * first charging update always starts the animation.
     */
    Tx.BatteryStatus lastBatteryStatus;
    public void updateView(Tx tx){

        // The Tx and each value its getters return must be non-null, since equals is called on
        // them.
        Tx.BatteryStatus batteryStatus = tx.getBatteryStatus();
        if(batteryStatus.equals(Tx.BatteryStatus.LITHIUM_CELL_FULL_CHARGE)){//充满电
            ivCharge.setVisibility(VISIBLE);
            ivBattery.setVisibility(GONE);
            ivCharge.setImageResource(R.mipmap.charge4);
        } else if(batteryStatus.equals(Tx.BatteryStatus.LITHIUM_CELL_IN_CHARGE)) {//充电中
            ivCharge.setVisibility(VISIBLE);
            ivBattery.setVisibility(GONE);
            // The drawable is replaced and started only on entry into charging, so repeated
            // IN_CHARGE updates do not restart the animation; two IN_CHARGE updates in a row start
            // it once.
            if(lastBatteryStatus != Tx.BatteryStatus.LITHIUM_CELL_IN_CHARGE) {
                ivCharge.setImageResource(R.drawable.in_charge);
                // The cast requires in_charge to be an animation-list drawable; anything else
                // throws ClassCastException.
                AnimationDrawable animationDrawable = (AnimationDrawable) ivCharge.getDrawable();
                animationDrawable.start();
            }
        } else {
            ivCharge.setVisibility(GONE);
            Tx.Electricity electricity = tx.getElectricity();
            ivBattery.setVisibility(VISIBLE);
            // An Electricity value not matched below leaves the previous battery background in
            // place.
            if (electricity.equals(Tx.Electricity.EMPTY)) {
                ivBattery.setBackgroundResource(R.mipmap.battery_10);
            } else if (electricity.equals(Tx.Electricity.ELECTRICITY_1)) {
                ivBattery.setBackgroundResource(R.mipmap.battery_20);
            } else if (electricity.equals(Tx.Electricity.ELECTRICITY_2)) {
                ivBattery.setBackgroundResource(R.mipmap.battery_66);
            } else if (electricity.equals(Tx.Electricity.ELECTRICITY_3)) {
                ivBattery.setBackgroundResource(R.mipmap.battery_100);
            }
        }
        // Stored after every branch so the next call can detect a transition into charging.
        lastBatteryStatus = batteryStatus;

        Tx.Hori1 hori1 = tx.getHori1();
        Tx.Vert1 vert1 = tx.getVert1();
        Tx.Vert2 vert2 = tx.getVert2();
        // The three flags give eight combinations, one image each; for example top off, left on,
        // right off selects status2, and all three off falls through to status8.
        boolean top = hori1.equals(Tx.Hori1.FRONT_ON);
        boolean left = vert1.equals(Tx.Vert1.LEFT_ON);
        boolean right = vert2.equals(Tx.Vert2.RIGHT_ON);
        if(top && left && right){
            ivStatus.setBackgroundResource(R.mipmap.status7);
        }else if(!top && left && right){
            ivStatus.setBackgroundResource(R.mipmap.status6);
        }else if( top && left && !right ){
            ivStatus.setBackgroundResource(R.mipmap.status5);
        }else if( top && !left && right ){
            ivStatus.setBackgroundResource(R.mipmap.status4);
        }else if( !top && !left && right ){
            ivStatus.setBackgroundResource(R.mipmap.status3);
        }else if( !top && left && !right ){
            ivStatus.setBackgroundResource(R.mipmap.status2);
        }else if( top && !left && !right ){
            ivStatus.setBackgroundResource(R.mipmap.status1);
        }else {
            ivStatus.setBackgroundResource(R.mipmap.status8);
        }

        Tx.Lock lock = tx.getLock();
        // Any Lock value other than ON hides the lock icon.
        if(lock.equals(Tx.Lock.ON)){
            ivLock.setVisibility(VISIBLE);
        }else {
            ivLock.setVisibility(GONE);
        }

        Tx.Pulse pulse = tx.getPulse();
        // Likewise, any Pulse value other than ON hides the pulse icon.
        if(pulse.equals(Tx.Pulse.ON)){
            ivPulse.setVisibility(VISIBLE);
        }else {
            ivPulse.setVisibility(GONE);
        }

    }

}
