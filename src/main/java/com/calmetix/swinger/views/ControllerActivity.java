/*
 * Main remote-control screen for the connected device. Each key view reports tap, press start,
 * press end and pressed-look events through KeyActionListener. Each gesture becomes a hex command
 * string written to the control characteristic, and the hardware key codes UP, LEFT, RIGHT and
 * DOWN send the same arrow commands. Notifications flow through ParseEngine to onResult, then
 * through displayHandler to DisplayView on the main thread. A Timer checks the link every five
 * seconds and, when it is down, scans and reconnects, then resends the stored code, resubscribes
 * and reopens status reporting. handler shows or closes ConnectFailPop for those background
 * callbacks.
 */
package com.calmetix.swinger.views;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;
import com.calmetix.frame.parser.ParseCallBack;
import com.calmetix.frame.parser.ParseEngine;
import com.calmetix.frame.parser.ParseResult;
import com.calmetix.swinger.R;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.base.BleActivity;
import com.calmetix.swinger.event.HasPwdEvent;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.model.Swinger;
import com.calmetix.swinger.parse.SwingerParseCore;
import com.calmetix.swinger.utils.Command;
import com.calmetix.swinger.utils.HexUtil;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.calmetix.swinger.utils.Util;
import com.calmetix.swinger.widget.ConnectFailPop;
import com.calmetix.swinger.widget.DisplayView;
import com.calmetix.swinger.widget.KeyCodeImageView;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_controller)
public class ControllerActivity extends BleActivity implements ParseCallBack, KeyCodeImageView.KeyActionListener {
    /**
     * This root layout anchors ConnectFailPop and supplies the postDelayed queue that
     * startReportStatus uses.
     */
    @ViewInject(R.id.main)
    RelativeLayout main;

    @ViewInject(R.id.iv_menu_hand)
    KeyCodeImageView keyCodeHand;
    @ViewInject(R.id.iv_menu_scan)
    KeyCodeImageView keyCodeScan;
    @ViewInject(R.id.iv_menu_speed)
    KeyCodeImageView keyCodeSpeed;
    @ViewInject(R.id.iv_menu_slope)
    KeyCodeImageView keyCodeSlope;
    @ViewInject(R.id.iv_menu_tilt)
    KeyCodeImageView keyCodeTilt;
    @ViewInject(R.id.iv_menu_left)
    KeyCodeImageView keyCodeLeft;
    @ViewInject(R.id.iv_menu_up)
    KeyCodeImageView keyCodeUp;
    @ViewInject(R.id.iv_menu_right)
    KeyCodeImageView keyCodeRight;
    @ViewInject(R.id.iv_menu_down)
    KeyCodeImageView keyCodeDown;
    @ViewInject(R.id.display)
    DisplayView display;

    /**
     * Created in onInit with this activity as its callback, and fed raw notification bytes by
     * deviceNotify.
     */
    ParseEngine parseEngine;

    /**
     * Shared by the key handlers and handler. Its close state and confirm flag decide whether a
     * lost link shows it again.
     */
    ConnectFailPop connectFailPop;

    /**
     * Used for the looping vibration of a held key. onKeyClick vibrates through Util instead.
     */
    Vibrator vibrator;

    /**
     * These values are compared with the keyCode given to onKeyDown. A match sends the
     * corresponding arrow command.
     */
    final int UP = 0x09;
    final int LEFT = 0x0b;
    final int RIGHT = 0x0d;
    final int DOWN = 0x0f;

    /**
     * Reloaded from preferences in every onResume, so a changed setting applies when the screen
     * comes back to the front.
     */
    boolean isVibrate = false;
    /**
     * volatile because the Timer thread and BLE callbacks write it while onKeyStart reads it. It
     * starts true, so no popup appears before the first check.
     */
    volatile boolean isConnected = true;
    /**
     * Cancelled and cleared in onDestroy, which is the only place the reconnect checks are
     * stopped.
     */
    Timer connectTimer;

    @Override
    protected void onInit() {
        // Obtained before any key listener is set, because onKeyStart and onKeyEnd use it.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        setKeyCodeListener();
        // The stored connected device must exist, because its name is read directly for the title.
        Device device = SharedPreferencesUtil.getConnectDevice(this);
        titleBar.setTitle(device.getName());
        parseEngine = new ParseEngine(new SwingerParseCore(), this);
        // Created before startConnectedListener, since the timer callbacks and handler use it.
        connectFailPop = new ConnectFailPop(main, this);
        startConnectedListener();
        deviceNotify();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop; a HasPwdEvent posted before is sticky and arrives
        // here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onRightClick(View view) {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    @Override
    protected String activityName() {
        return "ControllerActivity";
    }

    @Event(R.id.iv_menu_hand)
    private void onClickHand(View view) {

    }

    @Event(R.id.iv_menu_scan)
    private void onClickScan(View view) {

    }

    @Event(R.id.iv_menu_slope)
    private void onClickSlope(View view) {

    }

    @Event(R.id.iv_menu_speed)
    private void onClickSpeed(View view) {

    }

    @Event(R.id.iv_menu_tilt)
    private void onClickTilt(View view) {

    }

    @Event(R.id.iv_menu_left)
    private void onClickLeft(View view) {

    }

    @Event(R.id.iv_menu_right)
    private void onClickRight(View view) {

    }

    @Event(R.id.iv_menu_up)
    private void onClickUp(View view) {

    }

    @Event(R.id.iv_menu_down)
    private void onClickDown(View view) {

    }

    /**
     * Runs a check on the Timer thread 300 ms after the call and then every 5000 ms. When
     * bleManager exists and is neither connecting nor connected, it marks the link lost, posts
     * what 2, and scans for the stored address with a 5000 ms value passed to scanMacAndConnect.
     * The callbacks below report the result of that attempt.
     */
    public void startConnectedListener() {
        // Read once and captured, so every reconnect uses the address, lock flag and code stored
        // when this screen started.
        final Device device = SharedPreferencesUtil.getConnectDevice(this);
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (SwingerApplication.bleManager != null && !SwingerApplication.bleManager.isConnectingOrConnected()) {
                    isConnected = false;
                    // The popup must not be touched from the Timer thread, so the loss is passed
                    // to handler as what 2.
                    Message message = Message.obtain();
                    message.what = 2;
                    handler.sendMessage(message);
                    SwingerApplication.bleManager.scanMacAndConnect(device.getAddress(), 5000, false, new BleGattCallback() {
                        @Override
                        public void onNotFoundDevice() {

                        }

                        @Override
                        public void onFoundDevice(BluetoothDevice bluetoothDevice) {

                        }

                        @Override
                        public void onConnectSuccess(BluetoothGatt bluetoothGatt, int status) {
                            // Marks the link up and clears the popup's confirm flag, so handler
                            // may show the popup again on a later loss. what 1 then closes any
                            // open popup.
                            isConnected = true;
                            connectFailPop.resetClickSure();
                            Message message = Message.obtain();
                            message.what = 1;
                            handler.sendMessage(message);
                            bluetoothGatt.discoverServices();
                            // The code, the notifications of the new link and status reporting
                            // follow only after service discovery completes, because each targets
                            // a service of the device.
                            SwingerApplication.onServiceDiscovered(new SwingerApplication.ServiceDiscoveredListener() {
                                @Override
                                public void onDiscovered() {
                                    // A locked device needs the stored code after each reconnect,
                                    // sent in the doubled layout; a stored 1234 goes out as
                                    // 12341234. A write failure goes to handleException.
                                    if (device.isLock()) {
                                        SwingerApplication.bleManager.writeDevice(UUID_SECRET_SERVICE, UUID_SECRET_WRITE, HexUtil.hexStringToBytes(device.getPwd() + device.getPwd()), new BleCharacterCallback() {
                                            @Override
                                            public void onSuccess(BluetoothGattCharacteristic characteristic) {

                                            }

                                            @Override
                                            public void onFailure(BleException exception) {
                                                SwingerApplication.bleManager.handleException(exception);
                                            }
                                        });
                                    }
                                    // The new link has no subscription or status reporting yet, so
                                    // both are started again here, as onInit and onResume do at
                                    // first start.
                                    deviceNotify();
                                    startReportStatus();
                                }
                            });
                        }

                        @Override
                        public void onConnectFailure(BleException exception) {
                            // A failed attempt keeps the flag false and shows the popup. The next
                            // timer tick checks the link again.
                            isConnected = false;
                            Message message = Message.obtain();
                            message.what = 2;
                            handler.sendMessage(message);
                        }
                    });
                }
            }
        }, 300, 5000);
    }

    /**
     * Subscribes to the notify characteristic. Each value goes through parseEngine, which calls
     * onResult for each parsed frame.
     */
    private void deviceNotify() {
        SwingerApplication.bleManager.notify(UUID_NOTIFY_SERVICE, UUID_NOTIFY, new BleCharacterCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                // The raw notification bytes are parsed here. onResult then passes the object to
                // displayHandler for drawing.
                parseEngine.execParse(characteristic.getValue());
            }

            @Override
            public void onFailure(BleException exception) {
                SwingerApplication.bleManager.handleException(exception);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the setting here keeps isVibrate current for onKeyClick and onKeyStart.
        isVibrate = SharedPreferencesUtil.getVibrate(this);
        startReportStatus();
    }

    /**
     * Writes Command.OPEN_STATUS 300 ms after the call, posted on main so the write runs on the
     * main thread. It is called from onResume and after each reconnect, and onStop writes
     * CLOSE_STATUS to end the reporting.
     */
    private void startReportStatus() {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                SwingerApplication.bleManager.writeDevice(UUID_SERVICE, UUID_WRITE, HexUtil.hexStringToBytes(Command.OPEN_STATUS), new BleCharacterCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {

                    }

                    @Override
                    public void onFailure(BleException exception) {
                        SwingerApplication.bleManager.handleException(exception);
                    }
                });
            }
        }, 300);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and the reset make a second call harmless.
        if(connectTimer != null){
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This balances the register in onStart. Writing CLOSE_STATUS ends the reporting that
        // startReportStatus opened.
        EventBus.getDefault().unregister(this);
        SwingerApplication.bleManager.writeDevice(UUID_SERVICE, UUID_WRITE, HexUtil.hexStringToBytes(Command.CLOSE_STATUS), new BleCharacterCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onFailure(BleException exception) {
                SwingerApplication.bleManager.handleException(exception);
            }
        });
    }

    /**
     * Delivered on the main thread, including an event that was posted sticky before register. The
     * event is removed first, so a later onStart does not receive it again. Then the input-code
     * screen opens in INPUT mode and this screen finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(HasPwdEvent event) {
        // Posted sticky by a screen that finished before this one started.
        EventBus.getDefault().removeStickyEvent(event);
        Intent i = new Intent(this, InputSecurityCodeActivity.class);
        i.putExtra("type", InputSecurityCodeActivity.INPUT);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, whether matched or not, is still passed to super below, so default key
        // handling still applies.
        switch (keyCode) {
            case UP:
                sendKeyCode(Command.UP);
                break;
            case LEFT:
                sendKeyCode(Command.LEFT);
                break;
            case RIGHT:
                sendKeyCode(Command.RIGHT);
                break;
            case DOWN:
                sendKeyCode(Command.DOWN);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResult(ParseResult result) {
        Message message = Message.obtain();
        // Only the frame object is passed on. displayHandler casts it to Swinger, so the parse
        // core must produce that type.
        message.obj = result.getFrameObj();
        displayHandler.sendMessage(message);
    }

    /**
     * Created with the no-argument Handler during construction on the main thread, so updateView
     * runs on the UI thread whichever thread delivered the parse result.
     */
    private Handler displayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Swinger swinger = (Swinger) msg.obj;
            display.updateView(swinger);
        }
    };

    /**
     * Shared by every key path. The command constant is a hex string converted by HexUtil before
     * the write, and a failure goes to bleManager.handleException.
     */
    private void sendKeyCode(String command) {
        SwingerApplication.bleManager.writeDevice(UUID_SERVICE, UUID_WRITE, HexUtil.hexStringToBytes(command), new BleCharacterCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void onFailure(BleException exception) {
                SwingerApplication.bleManager.handleException(exception);
            }
        });
    }

    /**
     * Each of the nine key views reports to this activity, which picks the command by view id.
     */
    private void setKeyCodeListener() {
        keyCodeTilt.setKeyActionListener(this);
        keyCodeSpeed.setKeyActionListener(this);
        keyCodeSlope.setKeyActionListener(this);
        keyCodeScan.setKeyActionListener(this);
        keyCodeHand.setKeyActionListener(this);
        keyCodeRight.setKeyActionListener(this);
        keyCodeLeft.setKeyActionListener(this);
        keyCodeUp.setKeyActionListener(this);
        keyCodeDown.setKeyActionListener(this);
    }

    /**
     * A tap sends the plain command, without the START or END variant. The link state is taken
     * from bleManager.isConnected here, not from the isConnected flag. The popup is shown only
     * when the link is down and the popup is closed; in every other case the short vibration and
     * the command run.
     */
    @Override
    public void onKeyClick(View v) {
        if(!SwingerApplication.bleManager.isConnected() && connectFailPop.isClose()){
            connectFailPop.show();
        }else {
            if (isVibrate) {
                Util.vibrate(this, 100);
            }
            switch (v.getId()) {
                case R.id.iv_menu_hand:
                    sendKeyCode(Command.HAND);
                    break;
                case R.id.iv_menu_scan:
                    sendKeyCode(Command.SCAN);
                    break;
                case R.id.iv_menu_speed:
                    sendKeyCode(Command.SPEED);
                    break;
                case R.id.iv_menu_slope:
                    sendKeyCode(Command.SLOPE);
                    break;
                case R.id.iv_menu_tilt:
                    sendKeyCode(Command.TILT);
                    break;
                case R.id.iv_menu_left:
                    sendKeyCode(Command.LEFT);
                    break;
                case R.id.iv_menu_up:
                    sendKeyCode(Command.UP);
                    break;
                case R.id.iv_menu_right:
                    sendKeyCode(Command.RIGHT);
                    break;
                case R.id.iv_menu_down:
                    sendKeyCode(Command.DOWN);
                    break;
            }
        }
    }

    @Override
    public void onKeyStart(View v) {
        // This uses the isConnected flag kept by the timer and connection callbacks. A press while
        // it is false and the popup is closed shows the popup and sends no START command.
        if (!isConnected && connectFailPop.isClose()) {
            connectFailPop.show();
        } else {
            if (isVibrate) {
                long[] pattern = {100, 100, 100, 100}; // OFF/ON/OFF/ON...
                // A repeat index of 0 loops the pattern until onKeyEnd cancels it.
                vibrator.vibrate(pattern, 0);
            }

            switch (v.getId()) {
                case R.id.iv_menu_hand:
                    sendKeyCode(Command.HAND_START);
                    break;
                case R.id.iv_menu_scan:
                    sendKeyCode(Command.SCAN_START);
                    break;
                case R.id.iv_menu_speed:
                    sendKeyCode(Command.SPEED_START);
                    break;
                case R.id.iv_menu_slope:
                    sendKeyCode(Command.SLOPE_START);
                    break;
                case R.id.iv_menu_tilt:
                    sendKeyCode(Command.TILT_START);
                    break;
                case R.id.iv_menu_left:
                    sendKeyCode(Command.LEFT_START);
                    break;
                case R.id.iv_menu_up:
                    sendKeyCode(Command.UP_START);
                    break;
                case R.id.iv_menu_right:
                    sendKeyCode(Command.RIGHT_START);
                    break;
                case R.id.iv_menu_down:
                    sendKeyCode(Command.DOWN_START);
                    break;
            }
        }
    }

    /**
     * Runs for every release, whatever the link state. It stops the looping vibration, restores
     * the normal background replaced in onKeyStartProcess, and sends the matching END command.
     */
    @Override
    public void onKeyEnd(View v) {
        if (vibrator != null) {
            if (vibrator.hasVibrator()) {
                vibrator.cancel();
            }
        }

        switch (v.getId()) {
            case R.id.iv_menu_hand:
                keyCodeHand.setBackgroundResource(R.drawable.iv_menu_hand);
                sendKeyCode(Command.HAND_END);
                break;
            case R.id.iv_menu_scan:
                keyCodeScan.setBackgroundResource(R.drawable.iv_menu_scan);
                sendKeyCode(Command.SCAN_END);
                break;
            case R.id.iv_menu_speed:
                keyCodeSpeed.setBackgroundResource(R.drawable.iv_menu_speed);
                sendKeyCode(Command.SPEED_END);
                break;
            case R.id.iv_menu_slope:
                keyCodeSlope.setBackgroundResource(R.drawable.iv_menu_slope);
                sendKeyCode(Command.SLOPE_END);
                break;
            case R.id.iv_menu_tilt:
                keyCodeTilt.setBackgroundResource(R.drawable.iv_menu_tilt);
                sendKeyCode(Command.TILT_END);
                break;
            case R.id.iv_menu_left:
                keyCodeLeft.setBackgroundResource(R.drawable.iv_menu_left);
                sendKeyCode(Command.LEFT_END);
                break;
            case R.id.iv_menu_up:
                keyCodeUp.setBackgroundResource(R.drawable.iv_menu_up);
                sendKeyCode(Command.UP_END);
                break;
            case R.id.iv_menu_right:
                keyCodeRight.setBackgroundResource(R.drawable.iv_menu_right);
                sendKeyCode(Command.RIGHT_END);
                break;
            case R.id.iv_menu_down:
                keyCodeDown.setBackgroundResource(R.drawable.iv_menu_down);
                sendKeyCode(Command.DOWN_END);
                break;
        }
    }

    /**
     * Only swaps the key to its pressed image. The matching case in onKeyEnd restores the normal
     * drawable.
     */
    @Override
    public void onKeyStartProcess(View v) {
        switch (v.getId()) {
            case R.id.iv_menu_hand:
                keyCodeHand.setBackgroundResource(R.mipmap.manu_pre);
                break;
            case R.id.iv_menu_scan:
                keyCodeScan.setBackgroundResource(R.mipmap.scan_pre);
                break;
            case R.id.iv_menu_speed:
                keyCodeSpeed.setBackgroundResource(R.mipmap.speed_pre);
                break;
            case R.id.iv_menu_slope:
                keyCodeSlope.setBackgroundResource(R.mipmap.slope_pre);
                break;
            case R.id.iv_menu_tilt:
                keyCodeTilt.setBackgroundResource(R.mipmap.tilt_pre);
                break;
            case R.id.iv_menu_left:
                keyCodeLeft.setBackgroundResource(R.mipmap.aj_left_pre);
                break;
            case R.id.iv_menu_up:
                keyCodeUp.setBackgroundResource(R.mipmap.aj_up_pre);
                break;
            case R.id.iv_menu_right:
                keyCodeRight.setBackgroundResource(R.mipmap.aj_right_pre);
                break;
            case R.id.iv_menu_down:
                keyCodeDown.setBackgroundResource(R.mipmap.aj_down_pre);
                break;
        }
    }

    // what == 2: connection lost, show the popup; otherwise close it
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages posted by the timer or BLE callbacks can arrive after the activity is
            // destroyed, and then the popup is not touched.
            if(isDestroyed()){
                return;
            }
            if (msg.what == 2) {
                // A lost link shows the popup only if it is closed and the user has not confirmed
                // it. onConnectSuccess clears that confirmation.
                if(connectFailPop != null && connectFailPop.isClose() && !connectFailPop.isClickSure()){
                    connectFailPop.show();
                }
            } else {
                // Any other what, such as 1 from onConnectSuccess, closes an open popup.
                if(connectFailPop != null && !connectFailPop.isClose())
                    connectFailPop.close();
            }
        }
    };
}
