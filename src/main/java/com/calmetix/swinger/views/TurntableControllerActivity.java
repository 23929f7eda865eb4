/*
 * Drives a BLE turntable controller screen. Four hold-to-run keys write click, start and end
 * commands to the device, and device notifications are parsed into Swinger frames that redraw the
 * display view. onInit wires the key listeners, builds the parse engine, creates the
 * connection-failure popup, starts a reconnect poll and subscribes to notifications, in that
 * order. A Timer thread checks the link every five seconds and reconnects when it is down. After
 * service discovery it writes the lock password for locked devices, re-subscribes and re-requests
 * status reports. Timer and BLE callbacks reach the UI through two Handlers and share the volatile
 * isConnected flag.
 */
package com.calmetix.swinger.views;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;

import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;
import com.calmetix.frame.parser.ParseCallBack;
import com.calmetix.frame.parser.ParseEngine;
import com.calmetix.frame.parser.ParseResult;
import com.calmetix.swinger.R;
import com.calmetix.swinger.SwingerApplication;
import com.calmetix.swinger.base.BleActivity;
import com.calmetix.swinger.model.Device;
import com.calmetix.swinger.model.Swinger;
import com.calmetix.swinger.parse.SwingerParseCore;
import com.calmetix.swinger.utils.Command;
import com.calmetix.swinger.utils.HexUtil;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.calmetix.swinger.utils.Util;
import com.calmetix.swinger.widget.ConnectFailPop;
import com.calmetix.swinger.widget.KeyCodeImageView2;
import com.calmetix.swinger.widget.TurntableDisplayView;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_turntable_controller)
public class TurntableControllerActivity extends BleActivity implements ParseCallBack, KeyCodeImageView2.KeyActionListener {
    /*********** 左右两个摇党 ****************/
    @ViewInject(R.id.iv_left_l)
    KeyCodeImageView2 keyCodeLeftL;
    @ViewInject(R.id.iv_left_h)
    KeyCodeImageView2 keyCodeLeftH;
    @ViewInject(R.id.iv_right_l)
    KeyCodeImageView2 keyCodeRightL;
    @ViewInject(R.id.iv_right_h)
    KeyCodeImageView2 keyCodeRightH;
    @ViewInject(R.id.ll_left_l)
    private LinearLayout llLeftL;
    @ViewInject(R.id.ll_left_h)
    private LinearLayout llLeftH;
    @ViewInject(R.id.ll_right_l)
    private LinearLayout llRightL;
    @ViewInject(R.id.ll_right_h)
    private LinearLayout llRightH;

    @ViewInject(R.id.main)
    LinearLayout main;
    @ViewInject(R.id.display_turntable)
    TurntableDisplayView display;

    ParseEngine parseEngine;
    /**
     * Created in startConnectedListener and cancelled in onDestroy, so the polling lasts as long
     * as the activity.
     */
    Timer connectTimer;

    Vibrator vibrator;
    boolean isVibrate = false;//刚进来的时候是关闭震动
    /**
     * Volatile because it is written from the timer thread and BLE connect callbacks and read on
     * the main thread in onKeyStart. It starts true and turns false only after a poll finds the
     * link down or a reconnect fails.
     */
    volatile boolean isConnected = true;//是否连接上
    /**
     * Shown when the link drops and closed when it returns. Its click-sure state keeps it from
     * reopening after the user confirms it, until a successful reconnect resets that state.
     */
    ConnectFailPop connectFailPop;

    /**
     * Called with each parsed frame from the notify callback. The view update is handed to
     * displayHandler so it runs on the main thread.
     */
    @Override
    public void onResult(ParseResult parseResult) {
        Message message = Message.obtain();
        // displayHandler casts this object to Swinger, so the parse core must produce Swinger
        // frames.
        message.obj = parseResult.getFrameObj();
        displayHandler.sendMessage(message);
    }

    /**
     * Bound to the Looper of the thread that builds the activity, so updateView runs there. Each
     * message carries one parsed frame.
     */
    private Handler displayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Swinger swinger = (Swinger) msg.obj;
            display.updateView(swinger);
        }
    };

    @Override
    protected void onInit() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        setKeyCodeListener();
        Device device = SharedPreferencesUtil.getConnectDevice(this);
        titleBar.setTitle(device.getName());
        // Must exist before deviceNotify below, because the notify callback passes every received
        // value straight to parseEngine.
        parseEngine = new ParseEngine(new SwingerParseCore(), this);
        // Must exist before startConnectedListener, since onConnectSuccess calls resetClickSure on
        // it without a null check.
        connectFailPop = new ConnectFailPop(main, this);
        startConnectedListener();
        deviceNotify();
    }

    @Event(R.id.iv_left_l)
    private void onClickLeftL(View v) {
        //见获取按键时间方法
    }

    @Event(R.id.iv_left_h)
    private void onClickLeftH(View v) {

    }

    @Event(R.id.iv_right_l)
    private void onClickRightL(View v) {

    }

    @Event(R.id.iv_right_h)
    private void onClickRightH(View v) {

    }

    @Override
    protected void onRightClick(View v) {
        //右标题点击了, 进入到设置界面
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, so a change made in SettingActivity takes effect on return.
        isVibrate = SharedPreferencesUtil.getVibrate(this);
        startReportStatus();
    }

    /**
     * Writes OPEN_STATUS 300 ms later on the main thread. It is called on each resume and again
     * after each reconnect's service discovery, so reporting is requested again on the new link.
     */
    private void startReportStatus() {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                SwingerApplication.bleManager.writeDevice(UUID_SERVICE, UUID_WRITE,
                        HexUtil.hexStringToBytes(Command.OPEN_STATUS), new BleCharacterCallback() {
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
        // Stops further polls and reconnect attempts. Messages already queued are filtered by the
        // isDestroyed check in handler.
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Writes CLOSE_STATUS while the screen is not visible; onResume requests reporting again.
        SwingerApplication.bleManager.writeDevice(UUID_SERVICE, UUID_WRITE,
                HexUtil.hexStringToBytes(Command.CLOSE_STATUS), new BleCharacterCallback() {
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
     * Subscribes to the notify characteristic and hands each value's raw bytes to parseEngine,
     * whose results return through onResult. Called from onInit and again after each reconnect's
     * service discovery.
     */
    private void deviceNotify() {
        SwingerApplication.bleManager.notify(UUID_NOTIFY_SERVICE, UUID_NOTIFY,
                new BleCharacterCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                        //解析
                        parseEngine.execParse(characteristic.getValue());
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        SwingerApplication.bleManager.handleException(exception);
                    }
                });
    }

    //消息
    private Handler handler = new Handler() {
        // Receives link-state messages on the main thread. A what of 2 means the link is down, and
        // any other value (1 is sent on connect) means it is up.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages can still arrive after onDestroy, so a destroyed activity must not touch
            // the popup.
            if(isDestroyed()){
                return;
            }

            if (msg.what == 2) {//断开连接
                // Shown only when it is closed and not yet confirmed since the last successful
                // connect. This keeps a link that stays down from reopening the popup every five
                // seconds after dismissal.
                if (connectFailPop != null && connectFailPop.isClose() && !connectFailPop.isClickSure()) {
                    connectFailPop.show();
                }

            } else {//connected
                if(connectFailPop != null && !connectFailPop.isClose()) {
                    connectFailPop.close();
                }
            }
        }
    };

    /**
     * Runs a fixed-delay task on the Timer's own thread, first 300 ms after the call and then
     * every 5000 ms. Each run that finds no link marks it down, asks handler to show the popup and
     * scans for the saved MAC address with a 5000 ms timeout.
     */
    public void startConnectedListener() {
        // Read once and final, so every reconnect attempt and its callbacks use the same saved
        // device.
        final Device device = SharedPreferencesUtil.getConnectDevice(this);
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs where the manager reports connecting or connected do nothing. The null
                // check covers a manager not yet set on the application.
                if (SwingerApplication.bleManager != null && !SwingerApplication.bleManager.isConnectingOrConnected()) {
                    isConnected = false;
                    Message message = Message.obtain();
                    message.what = 2;
                    handler.sendMessage(message);
                    SwingerApplication.bleManager.scanMacAndConnect(device.getAddress(), 5000, false, new BleGattCallback() {
                        @Override
                        public void onNotFoundDevice() {
                        }

                        @Override
                        public void onFoundDevice(BluetoothDevice device) {
                        }

                        @Override
                        public void onConnectSuccess(BluetoothGatt gatt, int status) {
                            // Marks the link up and clears the popup's confirmed state so a later
                            // drop can show it again. It then sends what 1 so handler closes the
                            // popup.
                            isConnected = true;
                            connectFailPop.resetClickSure();
                            Message message = Message.obtain();
                            message.what = 1;
                            handler.sendMessage(message);
                            // The code, the notifications of the new link and status reporting
                            // follow only once service discovery completes, because writes before
                            // that have no service to target.
                            gatt.discoverServices();
                            SwingerApplication.onServiceDiscovered(new SwingerApplication.ServiceDiscoveredListener() {
                                @Override
                                public void onDiscovered() {
                                    // For a locked device, the stored password is concatenated
                                    // with itself and written to the secret characteristic before
                                    // the notify and reporting calls. For example, a pwd of "1234"
                                    // becomes "12341234", which is four bytes.
                                    if (device.isLock()) {
                                        SwingerApplication.bleManager.writeDevice(UUID_SECRET_SERVICE, UUID_SECRET_WRITE,
                                                HexUtil.hexStringToBytes(device.getPwd()+device.getPwd()), new BleCharacterCallback() {
                                                    @Override
                                                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                                                    }

                                                    @Override
                                                    public void onFailure(BleException exception) {
                                                        SwingerApplication.bleManager.handleException(exception);
                                                    }
                                                });
                                    }
                                    deviceNotify();
                                    startReportStatus();
                                }
                            });
                        }

                        @Override
                        public void onConnectFailure(BleException exception) {
                            System.out.println("=========>连接失败");
                            // A failed reconnect keeps the link marked down and asks for the popup
                            // again; the next timer run retries.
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

    private void setKeyCodeListener() {
        keyCodeLeftL.setKeyActionListener(this);
        keyCodeLeftH.setKeyActionListener(this);
        keyCodeRightL.setKeyActionListener(this);
        keyCodeRightH.setKeyActionListener(this);
    }

    /**
     * Common write path for every key command. Only failures are acted on, through the manager's
     * handleException.
     */
    private void sendKeyCode(String cmd) {
        SwingerApplication.bleManager.writeDevice(UUID_SERVICE, UUID_WRITE,
                HexUtil.hexStringToBytes(cmd), new BleCharacterCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        SwingerApplication.bleManager.handleException(exception);
                    }
                });
    }

    @Override
    protected String activityName() {
        return "TurntableControllerActivity";
    }

    /**
     * Handles a short tap. It clears the key's pressed background, then either shows the popup
     * when the manager reports no link, or vibrates for 100 ms if enabled and sends the key's
     * click command.
     */
    @Override
    public void onKeyClick(View v) {
        //点击时间
        showPreKey(v.getId(), false);
        // This check uses bleManager.isConnected(), while onKeyStart uses the isConnected field.
        // The popup opens only if it is currently closed.
        if (!SwingerApplication.bleManager.isConnected()&&connectFailPop.isClose()) {//或许需要以 isconnected为对象
            connectFailPop.show();
            return;
        }
        if (isVibrate) {
            Util.vibrate(this, 100);
        }
        switch (v.getId()) {
            case R.id.iv_left_l:
                sendKeyCode(Command.LEFT_1);
                break;
            case R.id.iv_right_l:
                sendKeyCode(Command.RIGHT_1);
                break;
            case R.id.iv_left_h:
                sendKeyCode(Command.LEFT_2);
                break;
            case R.id.iv_right_h:
                sendKeyCode(Command.RIGHT_2);
                break;
        }
    }

    /**
     * Handles the start of a hold. With no link it shows the popup and sends nothing; otherwise it
     * starts the looping vibration and sends the key's START command.
     */
    @Override
    public void onKeyStart(View v) {
        //开始点击
        if (!isConnected&&connectFailPop.isClose()) {
            connectFailPop.show();
            return;
        }
        if (isVibrate) {
            //长时间震动
            vibrator.vibrate(new long[]{100, 100, 100, 100}, 0);
        }
        switch (v.getId()) {
            case R.id.iv_left_l:
                sendKeyCode(Command.LEFT_1_START);
                break;
            case R.id.iv_right_l:
                sendKeyCode(Command.RIGHT_1_START);
                break;
            case R.id.iv_left_h:
                sendKeyCode(Command.LEFT_2_START);
                break;
            case R.id.iv_right_h:
                sendKeyCode(Command.RIGHT_2_START);
                break;
        }
    }

    /**
     * The END command follows preId, the key where the hold began, not the view under the finger
     * at release, so the device stops the motion it started. Both keys' backgrounds are reset in
     * case they differ.
     */
    @Override
    public void onKeyEnd(int preId, View v) {
        //结束点击
        showPreKey(preId, false);
        showPreKey(v.getId(), false);

        // Stops the repeating pattern started in onKeyStart; this runs whether or not a vibration
        // was started.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }

        switch (preId) {
            case R.id.iv_left_l:
                sendKeyCode(Command.LEFT_1_END);
                break;
            case R.id.iv_right_l:
                sendKeyCode(Command.RIGHT_1_END);
                break;
            case R.id.iv_left_h:
                sendKeyCode(Command.LEFT_2_END);
                break;
            case R.id.iv_right_h:
                sendKeyCode(Command.RIGHT_2_END);
                break;
        }
    }

    /**
     * Highlights the touched key's frame at once; onKeyClick or onKeyEnd resets it.
     */
    @Override
    public void onKeyDown(View v) {
        showPreKey(v.getId(), true);
    }

    /**
     * Maps a key id to its surrounding LinearLayout and sets the pressed or normal stroke
     * background. Ids outside the four keys are ignored.
     */
    private void showPreKey(int id, boolean isPre) {
        switch (id) {
            case R.id.iv_left_l:
                llLeftL.setBackgroundResource(!isPre ? R.drawable.bg_stroke_gray : R.drawable.bg_stroke_gray_pre);
                break;
            case R.id.iv_right_l:
                llRightL.setBackgroundResource(!isPre ? R.drawable.bg_stroke_gray : R.drawable.bg_stroke_gray_pre);
                break;
            case R.id.iv_left_h:
                llLeftH.setBackgroundResource(!isPre ? R.drawable.bg_stroke_gray : R.drawable.bg_stroke_gray_pre);
                break;
            case R.id.iv_right_h:
                llRightH.setBackgroundResource(!isPre ? R.drawable.bg_stroke_gray : R.drawable.bg_stroke_gray_pre);
                break;
        }
    }
}
