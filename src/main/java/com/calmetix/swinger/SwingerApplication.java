/*
 * Application that keeps process-wide state in static fields: the Context, one BleManager built in
 * onCreate, and two timers. startTimeCount runs a 60-second lock countdown. It ticks once a second
 * on a Timer thread and reports each tick to the TimerCount listener through a Handler.
 * onServiceDiscovered polls the BleManager until services are discovered and then notifies its
 * listener through a second Handler. Listeners therefore run on the looper the Handlers were
 * created with, not on Timer threads.
 */
package com.calmetix.swinger;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.clj.fastble.BleManager;

import java.util.Timer;
import java.util.TimerTask;

public class SwingerApplication extends Application {
    public static Context instance;
    public static boolean isFirst;
    /**
     * Stays true for the whole countdown and turns false when times reaches zero.
     */
    public static boolean isLock=false;
    private static Timer timer;
    private static Timer discoveryTimer;
    /**
     * Seconds left in the countdown; zero means none is running, and only then can startTimeCount
     * begin a new one.
     */
    private static int times=0;
    private static TimerCount timerCount;
    public static BleManager bleManager;

    @Override
    public void onCreate() {
        super.onCreate();
        isFirst=true;
        instance=this;
        // The null check keeps a single BleManager if onCreate runs more than once in the process.
        if(bleManager==null){
            bleManager=new BleManager(this);
        }
    }

    public static synchronized void startTimeCount() {
        // A call made while a countdown is running does nothing.
        if(times==0) {
            isLock=true;
            times = 60;
            // Each count cancels its own timer, never one that a later count started.
            final Timer countTimer = new Timer();
            timer = countTimer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The first tick runs at once, taking times from 60 to 59. The sixtieth tick,
                    // about 59 seconds later, brings it to 0, clears the lock and cancels the
                    // timer.
                    times--;
                    if(times==0){
                        isLock=false;
                        countTimer.cancel();
                        if(timer==countTimer){
                            timer=null;
                        }
                    }
                    // Ticks are forwarded only while a listener is set; the countdown itself runs
                    // either way.
                    if(timerCount!=null){
                        handler.sendMessage(Message.obtain());
                    }
                }
            }, 0, 1000);
        }
    }
    public static  void setTimerCount(TimerCount listener){
        timerCount=listener;
    }
    /**
     * Built with no Looper argument, so it is bound to the looper of the thread that initializes
     * this class. Each empty message just prompts a read of the current isLock and times.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            timerCount.onCount(isLock,times);
        }
    };
    private static Handler discoveryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The listener travels in msg.obj, so one Handler serves any number of polls at once.
            ServiceDiscoveredListener listener=(ServiceDiscoveredListener)msg.obj;
            listener.onDiscovered();
        }
    };

    /**
     * Polls once a second until BleManager reports services discovered. Then it notifies the
     * listener once through discoveryHandler and stops. Each call polls on its own timer, so a
     * second call neither stops nor is stopped by the first.
     */
    public static void onServiceDiscovered(final ServiceDiscoveredListener listener){
        final Timer pollTimer = new Timer();
        discoveryTimer = pollTimer;
        discoveryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked on the Timer thread; until it returns true, the task runs again every
                // second.
                if(bleManager.isServiceDiscovered()){
                    Message message=Message.obtain();
                    message.obj=listener;
                    discoveryHandler.sendMessage(message);
                    pollTimer.cancel();
                    if(discoveryTimer==pollTimer){
                        discoveryTimer=null;
                    }
                }
            }
        }, 0, 1000);
    }
    public interface TimerCount {
        void onCount(boolean isLock,int times);
    }
    public interface ServiceDiscoveredListener {
        void onDiscovered();
    }
}
