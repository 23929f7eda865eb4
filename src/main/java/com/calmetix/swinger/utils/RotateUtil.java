package com.calmetix.swinger.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class RotateUtil {
    View view;
    float rotation = 0;
    float angle = 0;

    //定时器
    Timer timer;
    /**
     * The timer thread only advances rotation. The view is changed here, on the looper of the
     * thread that created this object.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            view.setRotation(rotation);
        }
    };

    public RotateUtil(View view, float angle) {
        this.view = view;
        this.angle = angle;
        timer = new Timer();
    }

    public void startRotate(int time) {
        if (view == null) return;
        // A rotation already running is stopped first, so only one task turns the view. stopRotate
        // cancels and drops the timer, and a cancelled Timer cannot schedule again, so a fresh one
        // is made.
        stopRotate();
        if (timer == null) timer = new Timer();
        // Starts with no delay, then repeats every time milliseconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                rotation += angle;
                handler.sendMessage(Message.obtain());
            }
        }, 0, time);
    }

    public void stopRotate() {
        if (timer == null) return;
        timer.cancel();
        timer = null;
    }
}
