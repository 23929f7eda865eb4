/*
 * Base for popup windows over an Activity. All popups share a static list of open popups: the
 * window is dimmed to 0.3 while any is open and restored to 1 when the list empties. The
 * PopupWindow is built lazily on the first show. That build inflates getLayout, injects views,
 * calls onInit, installs the touch and dismiss listeners and fixes the position from getLocation,
 * with a centered default. Later shows reuse the same window and position, and close dismisses it,
 * which runs the dismiss listener.
 */
package com.calmetix.swinger.base;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public abstract class BasePop {
    protected Activity activity;
    protected PopupWindow popupWindow;
    protected View view;
    private Location location;
    /**
     * Static, so it spans every popup and every Activity; its size is what decides when dimming is
     * lifted.
     */
    private static List<BasePop> basePopList=new ArrayList<>();
    public BasePop(View view,Activity activity){
        this.view=view;
        this.activity=activity;
    }

    public void show() {
        // A popup already showing is not pushed again.
        if(popupWindow!=null && popupWindow.isShowing()){
            return;
        }
        // A popup whose screen was destroyed while it was open never dismisses, so it is dropped.
        for(int i=basePopList.size()-1;i>=0;i--){
            if(basePopList.get(i).activity.isDestroyed()){
                basePopList.remove(i);
            }
        }
        basePopList.add(this);
        // Built once per instance; later shows skip inflation, injection and onInit.
        if(popupWindow==null) {
            int layout=getLayout();
            View popupView = LayoutInflater.from(activity).inflate(layout, null);
            x.view().inject(this,popupView);
            onInit();
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setTouchable(true);
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return getTouchInterceptor();
                    // 这里如果返回true的话，touch事件将被拦截
                    // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
                }
            });
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Each dismissal removes the newest entry, and the size check keeps an empty
                    // list from throwing.
                    if(basePopList.size()>0) {
                        basePopList.remove(basePopList.size() - 1);
                    }
                    if(basePopList.size()==0){
                        backgroundAlpha(activity,1f);
                    }
                }
            });

            // The position is read once, so later changes to what getLocation returns have no
            // effect on this popup.
            location=getLocation();
            if(location==null){
                location=new Location();
            }
        }
        // Dimming is applied on every show, before the window is displayed.
        backgroundAlpha(activity,0.3f);
        popupWindow.showAtLocation(view, location.gravity, location.x, location.y);
        popupWindow.showAsDropDown(view);
    }
    protected boolean getTouchInterceptor(){
        return false;
    }
    /**
     * Alpha runs from 0 to 1 on the activity window; setAttributes must be called again for the
     * change to take effect.
     */
    private void backgroundAlpha(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        context.getWindow().setAttributes(lp);
    }
    /**
     * Does nothing before the first show. Any exception from dismiss is printed and swallowed.
     */
    public void close(){
        if(popupWindow!=null){
            try {
                popupWindow.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    protected void onInit(){

    }
    protected abstract int getLayout();
    protected abstract Location getLocation();
    /**
     * Gravity and offsets passed to showAtLocation; the no-argument form means centered with zero
     * offsets.
     */
    protected class Location{
        int gravity=Gravity.CENTER;
        int x = 0;
        int y = 0;
        public Location(){

        }
        public Location(int gravity,int x,int y){
            this.gravity=gravity;
            this.x = x;
            this.y = y;
        }
    }
}
