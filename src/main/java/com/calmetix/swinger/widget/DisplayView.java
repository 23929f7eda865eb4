/*
 * Custom LinearLayout that inflates view_display and mirrors one Swinger status snapshot per
 * updateView call onto its icons and labels: battery or charging, manual mode, tilt, slope and
 * calibration axes, warnings, speed and scan angle. Some state outlives a call: the previous
 * battery status, whether scan or speed was the mode shown last, and a blink timer. Under a normal
 * warning with leveling incomplete, a Timer messages a Handler each second to toggle the leveling
 * icon. Completed leveling, an OVER or TILT warning, or detaching the view stops it.
 */
package com.calmetix.swinger.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmetix.swinger.R;
import com.calmetix.swinger.model.Swinger;
import com.calmetix.swinger.model.Swinger.BatteryStatus;
import com.calmetix.swinger.model.Swinger.Cal;
import com.calmetix.swinger.model.Swinger.Electricity;
import com.calmetix.swinger.model.Swinger.Hand;
import com.calmetix.swinger.model.Swinger.Leveling;
import com.calmetix.swinger.model.Swinger.Scan;
import com.calmetix.swinger.model.Swinger.Slope;
import com.calmetix.swinger.model.Swinger.Speed;
import com.calmetix.swinger.model.Swinger.Tilt;
import com.calmetix.swinger.model.Swinger.Warn;

import java.util.Timer;
import java.util.TimerTask;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DisplayView extends LinearLayout {

    @ViewInject(R.id.iv_battery)
    ImageView ivBattery;
    @ViewInject(R.id.iv_charge)
    ImageView ivCharge;
    @ViewInject(R.id.iv_manu)
    ImageView ivManu;
    @ViewInject(R.id.tv_tilt)
    TextView tvTilt;
    @ViewInject(R.id.tv_slope)
    TextView tvSlope;
    @ViewInject(R.id.ll_slope)
    LinearLayout llSlope;
    @ViewInject(R.id.ll_cal)
    LinearLayout llCal;
    @ViewInject(R.id.tv_cal)
    TextView tvCal;
    @ViewInject(R.id.ll_speed)
    LinearLayout llSpeed;
    @ViewInject(R.id.ll_out_range)
    LinearLayout llOutRange;
    @ViewInject(R.id.iv_tilt)
    ImageView ivTilt;
    @ViewInject(R.id.iv_leveling)
    ImageView ivLeveling;
    @ViewInject(R.id.tv_speed)
    TextView tvSpeed;
    @ViewInject(R.id.ll_scan)
    LinearLayout llScan;
    @ViewInject(R.id.tv_scan)
    TextView tvScan;

    /**
     * Blink timer for the leveling icon; it is null whenever no blink is scheduled.
     */
    Timer timer;
    /**
     * Records whether scan (true) or speed (false) was shown last. It persists across calls so a
     * zero reading appears under the right label.
     */
    boolean lastIsScan = false;

    public DisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DisplayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Adds the inflated layout as a child, then injects the annotated fields from it. Those fields
     * stay null until this runs, so each constructor calls it.
     */
    private void init(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.view_display, null);
        this.addView(view);
        x.view().inject(this, view);
    }

    /**
     * Status from the previous call. The charging animation starts only on the change into
     * charging, not on every charging update.
     */
    BatteryStatus lastBatteryStatus;
    public void updateView(Swinger swinger){
        //是否充电
        BatteryStatus status = swinger.getBatteryStatus();
        // Full charge and charging both show the charge icon instead of the battery meter. Any
        // other status shows a level image, and an Electricity value outside the four checked
        // keeps the previous image.
        if(status.equals(BatteryStatus.LITHIUM_CELL_FULL_CHARGE)) {
            ivCharge.setVisibility(View.VISIBLE);
            ivBattery.setVisibility(View.GONE);
            ivCharge.setImageResource(R.mipmap.charge4);
        } else if(status.equals(BatteryStatus.LITHIUM_CELL_IN_CHARGE)){
            ivCharge.setVisibility(View.VISIBLE);
            ivBattery.setVisibility(View.GONE);
            if(lastBatteryStatus != BatteryStatus.LITHIUM_CELL_IN_CHARGE){
                // The in_charge drawable is cast to AnimationDrawable and started. Setting it
                // again on each update would restart it from its first frame.
                ivCharge.setImageResource(R.drawable.in_charge);
                AnimationDrawable drawable = (AnimationDrawable) ivCharge.getDrawable();
                drawable.start();
            }
        } else{
            ivCharge.setVisibility(View.GONE);
            //电量
            Electricity electricity = swinger.getElectricity();
            ivBattery.setVisibility(View.VISIBLE);
            if(electricity.equals(Electricity.EMPTY)){
                ivBattery.setBackgroundResource(R.mipmap.battery_10);
            } else if(electricity.equals(Electricity.ELECTRICITY_1)){
                ivBattery.setBackgroundResource(R.mipmap.battery_20);
            } else if(electricity.equals(Electricity.ELECTRICITY_2)){
                ivBattery.setBackgroundResource(R.mipmap.battery_66);
            } else if(electricity.equals(Electricity.ELECTRICITY_3)){
                ivBattery.setBackgroundResource(R.mipmap.battery_100);
            }
        }
        lastBatteryStatus = status;


        //是否手动
        Hand hand = swinger.getHand();
        if(hand.equals(Hand.HAND)){
            ivManu.setVisibility(View.VISIBLE);
        } else{
            ivManu.setVisibility(View.GONE);
        }

        //倾角
        Tilt tilt = swinger.getTilt();
        if(tilt.equals(Tilt.START)){
            tvTilt.setVisibility(View.VISIBLE);
        } else{
            tvTilt.setVisibility(View.GONE);
        }

        //斜坡
        Slope slope = swinger.getSlope();
        // Slope and calibration follow the same rule: CLOSE hides the group, otherwise the axis
        // letter shows. A non-CLOSE value other than X, Y or Z keeps the group visible with its
        // previous letter.
        if(slope.equals(Slope.CLOSE)){
            llSlope.setVisibility(View.GONE);
        } else{

            llSlope.setVisibility(View.VISIBLE);
            if(slope.equals(Slope.X)){
                tvSlope.setText("X");
            }else if(slope.equals(Slope.Y)){
                tvSlope.setText("Y");
            }else if(slope.equals(Slope.Z)){
                tvSlope.setText("Z");
            }
        }

        //校准
        Cal cal = swinger.getCal();
        if(cal.equals(Cal.CLOSE)){
            llCal.setVisibility(View.GONE);
        } else{
            llCal.setVisibility(View.VISIBLE);
            if(cal.equals(Cal.X)){
                tvCal.setText("X");
            }else if(cal.equals(Cal.Y)){
                tvCal.setText("Y");
            }else if(cal.equals(Cal.Z)){
                tvCal.setText("Z");
            }
        }


        // All warning-dependent groups are hidden first, so each branch below only shows what its
        // state needs. A Warn value other than the three checked leaves them all hidden.
        disableViews();
        Warn warn = swinger.getWarn();
        if(warn.equals(Warn.NORMAL)){
            llOutRange.setVisibility(View.GONE);
            ivTilt.setVisibility(View.GONE);

            Leveling leveling = swinger.getLeveling();
            // Leveling done: stop any blink and hide the icon before speed and scan are shown.
            if(leveling.equals(Leveling.LEVELING_COMPLETE)){
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }
                ivLeveling.setVisibility(View.GONE);

                Speed speed = swinger.getSpeed();
                if(speed.equals(Speed.SPEED_0)){
                    llSpeed.setVisibility(View.GONE);
                } else if(speed.equals(Speed.SPEED_150)){
                    llSpeed.setVisibility(View.VISIBLE);
                    tvSpeed.setText("150");
                    // A non-zero speed marks speed as the last mode and an open scan angle marks
                    // scan. If both come in one update, scan wins because it is checked second.
                    lastIsScan = false;
                } else if(speed.equals(Speed.SPEED_300)){
                    llSpeed.setVisibility(View.VISIBLE);
                    tvSpeed.setText("300");
                    lastIsScan = false;
                } else if(speed.equals(Speed.SPEED_600)){
                    llSpeed.setVisibility(View.VISIBLE);
                    tvSpeed.setText("600");
                    lastIsScan = false;
                }

                Scan scan = swinger.getScan();
                if(scan.equals(Scan.CLOSE)){
                    llScan.setVisibility(View.GONE);
                } else if(scan.equals(Scan.SCAN_15)){
                    llScan.setVisibility(View.VISIBLE);
                    tvScan.setText("15°");
                    lastIsScan = true;
                } else if(scan.equals(Scan.SCAN_30)){
                    llScan.setVisibility(View.VISIBLE);
                    tvScan.setText("30°");
                    lastIsScan = true;
                } else if(scan.equals(Scan.SCAN_60)){
                    llScan.setVisibility(View.VISIBLE);
                    tvScan.setText("60°");
                    lastIsScan = true;
                }

                //在切换时出现问题，当速度和扇角同时出现0时要做特殊显示

                if(lastIsScan){
                    // Example: an earlier update showed 30°, and now speed SPEED_0 and scan CLOSE
                    // arrive. Speed leaves lastIsScan true, so the scan group reappears with 0 and
                    // speed stays hidden.
                    if(scan.equals(Scan.CLOSE)){
                        llScan.setVisibility(View.VISIBLE);
                        tvScan.setText("0");
                    }
                } else{
                    // Otherwise the speed label takes the zero, e.g. after 300 was shown and both
                    // drop to zero. lastIsScan starts false, so speed is the default.
                    if(speed.equals(Speed.SPEED_0)){
                        llSpeed.setVisibility(View.VISIBLE);
                        tvSpeed.setText("0");
                    }
                }


            } else{
                // Started once while leveling stays incomplete; later updates leave the running
                // timer alone. No delay and a 1000 ms period, so the icon flips about once a
                // second.
                if(timer == null){
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's own thread, so the view change is
                            // handed to the Handler instead of being made here.
                            handler.sendMessage(Message.obtain());
                        }
                    }, 0, 1000);
                }
            }
        } else if(warn.equals(Warn.OVER)){
            // Both warnings end any blink. Speed and scan stay hidden from disableViews.
            closeLeveling();
            llOutRange.setVisibility(View.VISIBLE);
            ivTilt.setVisibility(View.GONE);
        } else if(warn.equals(Warn.TILT)){
            closeLeveling();
            llOutRange.setVisibility(View.GONE);
            ivTilt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blink timer ends with the screen that holds this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closeLeveling();
    }

    /**
     * Hides the leveling icon only when a timer was running; otherwise the icon's visibility is
     * left as it is.
     */
    private void closeLeveling(){
        if(timer != null){
            timer.cancel();
            timer = null;
            ivLeveling.setVisibility(View.GONE);
        }
    }


    /**
     * Handler bound to the Looper of the thread that builds the view, normally the main thread, so
     * the toggles run where views may be changed.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message flips GONE to VISIBLE and any other visibility to GONE, which makes the
            // blink.
            ivLeveling.setVisibility(ivLeveling.getVisibility() == GONE ? VISIBLE : GONE);
        }
    };

    /**
     * The leveling icon is left out here; only the timer code and the leveling-complete branch
     * change it.
     */
    private void disableViews(){
        llSpeed.setVisibility(GONE);
        llOutRange.setVisibility(GONE);
        ivTilt.setVisibility(GONE);
        llScan.setVisibility(GONE);
    }
}
