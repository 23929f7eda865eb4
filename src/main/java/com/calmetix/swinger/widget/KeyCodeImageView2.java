/*
 * Image view that turns touches into key callbacks. A down reports onKeyDown. A release under 2000
 * ms reports a click. A move at least 2000 ms after the down starts a long press once. Three
 * static fields are shared by every instance, so any instance's next down ends an active long
 * press. That view reports onKeyEnd with the long-pressed key's id and swallows its own moves and
 * release. Releasing the long-pressed key itself reports nothing.
 */
package com.calmetix.swinger.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class KeyCodeImageView2 extends ImageView {

    long beginTime;
    long endTime;
    long nowTime;
    KeyActionListener listener;
    boolean isStartPending = false;
    /**
     * Static, so shared by all instances: true from a long-press start until the next down on any
     * instance.
     */
    private static boolean isOnLongClick = false;
    /**
     * Id of the key whose long press is active, passed to onKeyEnd; a view with no id gives
     * View.NO_ID.
     */
    private static int onLongClickId;
    /**
     * Set by the down that ends a long press. It blocks that gesture's moves and click and is
     * cleared by its release or cancel.
     */
    private static boolean isStopAction = false;

    public KeyCodeImageView2(Context context) {
        super(context);
    }

    public KeyCodeImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyCodeImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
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
            if(listener != null){
                System.out.println("onKeyDown");
                // Down is reported before any long press is ended, so the listener sees onKeyDown
                // first. The pressed key may be the long-pressed one, ending with its own id.
                listener.onKeyDown(this);
            }

            if(isOnLongClick){
                isStopAction = true; //点击其他按键时停止所有动作
                isOnLongClick = false;

                if(listener != null){
                    System.out.println("onKeyEnd");
                    listener.onKeyEnd(onLongClickId, this);
                }
            }
        }

        // A stopping press that is cancelled instead of released clears the stop as well.
        if(event.getAction() == MotionEvent.ACTION_CANCEL){
            isStopAction = false;
        }

        if(event.getAction() == MotionEvent.ACTION_UP){
            if(isStopAction){
                isStopAction = false;
                return super.onTouchEvent(event);
            }

            endTime = System.currentTimeMillis();

            // Under 2000 ms clicks: 1999 ms clicks, 2000 ms does not. A release after a long-press
            // start is past that limit, so it never clicks.
            if(endTime - beginTime < 2000){
                if(listener != null){
                    System.out.println("onKeyClick");
                    listener.onKeyClick(this);
                }

            }

        }

        if(event.getAction() == MotionEvent.ACTION_MOVE){
            if(!isStopAction){
                // The start needs a move event: a finger held still past 2000 ms gets nothing
                // until it moves. isStartPending limits the start to once per press.
                if(nowTime - beginTime > 1999){
                    if(isStartPending){
                        isStartPending = false;
                        isOnLongClick = true;
                        onLongClickId = getId();

                        if(listener != null){
                            System.out.println("onKeyStart");
                            listener.onKeyStart(this);
                        }
                    }

                }
            }
        }
        return super.onTouchEvent(event);
    }

    public interface KeyActionListener{
        void onKeyDown(View view);
        void onKeyClick(View view);
        void onKeyStart(View view);
        void onKeyEnd(int onLongClickId, View view);
    }
}
