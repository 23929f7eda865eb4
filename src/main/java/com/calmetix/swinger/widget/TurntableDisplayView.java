/*
 * Shows a device's battery state as either a charging icon or a battery level icon, chosen from a
 * Swinger each time updateView is called. It remembers the previous status so the charging
 * animation starts only when charging begins, not on every update.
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
import com.calmetix.swinger.model.Swinger;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 *  转盘，Displayer
 */

public class TurntableDisplayView extends LinearLayout{

	// 转盘：电池容量图标
	@ViewInject ( R.id.iv_battery )
	ImageView ivBattery;
	// 转盘：充电图标
	@ViewInject ( R.id.iv_charge )
	ImageView ivCharge;

	/**
	 * Status from the previous updateView call; null before the first call.
	 */
	Swinger.BatteryStatus lastBatteryStatus;

	public TurntableDisplayView ( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ) {
		super ( context, attrs, defStyleAttr, defStyleRes );
		init ( context );
	}

	public TurntableDisplayView ( Context context, AttributeSet attrs, int defStyleAttr ) {
		super ( context, attrs, defStyleAttr );
		init ( context );
	}

	public TurntableDisplayView ( Context context, AttributeSet attrs ) {
		super ( context, attrs );
		init ( context );
	}

	private void init ( Context context ) {
		View displayView = LayoutInflater.from ( context ).inflate ( R.layout.view_turntable_display, null );
		addView ( displayView );
		x.view ().inject ( this, displayView );
	}

	/**
	 * Full charge shows a static charge icon, charging shows an animated one, and any other status
	 * shows the level icon. swinger and its battery status must be non-null, because equals is
	 * called on the status.
	 */
	public void updateView ( Swinger swinger ) {
		Swinger.BatteryStatus batteryStatus = swinger.getBatteryStatus ();
		if (batteryStatus.equals ( Swinger.BatteryStatus.LITHIUM_CELL_FULL_CHARGE )) {
			ivCharge.setVisibility ( VISIBLE );
			ivBattery.setVisibility ( GONE );
			// 充满
			ivCharge.setImageResource ( R.mipmap.charge4 );

		} else if (batteryStatus.equals ( Swinger.BatteryStatus.LITHIUM_CELL_IN_CHARGE )) {
			ivCharge.setVisibility ( VISIBLE );
			ivBattery.setVisibility ( GONE );
			// 充电
			if (lastBatteryStatus != Swinger.BatteryStatus.LITHIUM_CELL_IN_CHARGE) {
				ivCharge.setImageResource ( R.drawable.in_charge );
				AnimationDrawable animationDrawable = (AnimationDrawable) ivCharge.getDrawable ();
				animationDrawable.start ();
			}

		} else {
			ivCharge.setVisibility ( GONE );
			// 电池
			Swinger.Electricity electricity = swinger.getElectricity ();
			ivBattery.setVisibility ( VISIBLE );
			// An Electricity value not matched here leaves the previous background in place.
			if (electricity.equals ( Swinger.Electricity.EMPTY )) {
				ivBattery.setBackgroundResource ( R.mipmap.battery_10 );

			} else if (electricity.equals ( Swinger.Electricity.ELECTRICITY_1 )) {
				ivBattery.setBackgroundResource ( R.mipmap.battery_20 );

			} else if (electricity.equals ( Swinger.Electricity.ELECTRICITY_2 )) {
				ivBattery.setBackgroundResource ( R.mipmap.battery_66 );

			} else if (electricity.equals ( Swinger.Electricity.ELECTRICITY_3 )) {
				ivBattery.setBackgroundResource ( R.mipmap.battery_100 );
			}
		}

		// Recorded after every branch, so leaving charging and coming back starts the animation
		// again.
		lastBatteryStatus = batteryStatus;
	}
}
