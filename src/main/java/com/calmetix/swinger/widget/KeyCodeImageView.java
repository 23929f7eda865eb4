package com.calmetix.swinger.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Reports a press under 2 s as a click. A hold of 2 s or more reports a start, then progress on
 * each move, then an end on release.
 */
public class KeyCodeImageView extends ImageView {

    long beginTime;
    long endTime;
    long nowTime;
    KeyActionListener listener;
    boolean isStartPending = false;

    public KeyCodeImageView(Context context) {
        super(context);
    }

    public KeyCodeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyCodeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyActionListener(KeyActionListener listener){
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        nowTime = System.currentTimeMillis();

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            beginTime = System.currentTimeMillis();
            isStartPending = true;
        }

        if(event.getAction() == MotionEvent.ACTION_UP){
            endTime = System.currentTimeMillis();

            // endTime and nowTime are both the release time. Under 2000 ms is a click; 2000 ms or
            // more (> 1999 in whole ms) ends a long press, if one was started. So at most one of
            // the two fires.
            if(endTime - beginTime < 2000){
                if(listener != null)
                    listener.onKeyClick(this);
            }

            if(nowTime - beginTime > 1999 && !isStartPending){
                if(listener != null)
                    listener.onKeyEnd(this);
            }

        }

        // A cancelled gesture ends a long press that was started, as a release does.
        if(event.getAction() == MotionEvent.ACTION_CANCEL && !isStartPending){
            isStartPending = true;
            if(listener != null)
                listener.onKeyEnd(this);
        }

        if(event.getAction() == MotionEvent.ACTION_MOVE){
            // A long press is only detected on a move event. The first one fires onKeyStart and
            // later ones fire onKeyStartProcess.
            if(nowTime - beginTime > 1999){

                if(isStartPending){
                    isStartPending = false;
                    if(listener != null)
                        listener.onKeyStart(this);
                }else{
                    if(listener != null)
                        listener.onKeyStartProcess(this);
                }

            }
        }
        return super.onTouchEvent(event);
    }

    public interface KeyActionListener{
        void onKeyClick(View view);
        void onKeyStartProcess(View view);
        void onKeyStart(View view);
        void onKeyEnd(View view);
    }
}
