/*
 * Runs the control screen for a saved Bluetooth LE device and shows the frames that the device
 * reports. Notify data goes to parseEngine, then onResult, then displayHandler, then the display
 * view. Key presses go through the KeyActionListener callbacks, which write hex commands to the
 * write characteristic. A Timer polls the link every five seconds and reconnects when it has
 * dropped. Its callbacks post messages to handler, which shows or closes connectFailPop on the
 * main thread. Status reporting is switched on in onResume and off in onStop, so reports only flow
 * while the screen is visible.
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
import com.calmetix.swinger.model.Tx;
import com.calmetix.swinger.parse.TxParseCore;
import com.calmetix.swinger.utils.Command;
import com.calmetix.swinger.utils.HexUtil;
import com.calmetix.swinger.utils.SharedPreferencesUtil;
import com.calmetix.swinger.utils.Util;
import com.calmetix.swinger.widget.ConnectFailPop;
import com.calmetix.swinger.widget.KeyCodeImageView2;
import com.calmetix.swinger.widget.TxDisplayView;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_tx_controller)
public class TxControllerActivity extends BleActivity implements ParseCallBack, KeyCodeImageView2.KeyActionListener {
    @ViewInject(R.id.display_tx)
    TxDisplayView display;
    /**
     * Created in onInit with TxParseCore and this activity as the callback, so each chunk passed
     * to execParse can end in onResult.
     */
    ParseEngine parseEngine;
    ConnectFailPop connectFailPop;
    @ViewInject(R.id.main)
    LinearLayout main;
    @ViewInject(R.id.iv_top)
    KeyCodeImageView2 ivTop;
    @ViewInject(R.id.iv_left)
    KeyCodeImageView2 ivLeft;
    @ViewInject(R.id.iv_right)
    KeyCodeImageView2 ivRight;
    @ViewInject(R.id.iv_mc)
    KeyCodeImageView2 ivMc;
    Vibrator vibrator;//震动
    /**
     * Re-read from preferences on every onResume, so a change made in SettingActivity takes effect
     * on return; it gates vibration in onKeyClick and onKeyStart.
     */
    boolean isVibrate = false;
    Timer connectTimer;
    /**
     * Written by the Timer thread and BLE callbacks and read on the main thread in onKeyStart,
     * hence volatile. It starts true, so presses are not blocked before the first timer check
     * runs.
     */
    volatile boolean isConnected = true;

    /**
     * 回调数据
     */
    @Override
    public void onResult(ParseResult parseResult) {
        // Parsing runs from the BLE notify callback. The frame is handed to displayHandler so the
        // view is updated on the main thread.
        Message message = Message.obtain();
        message.obj = parseResult.getFrameObj();
        displayHandler.sendMessage(message);
    }

    /**
     * Built with the no-argument Handler constructor while the activity is created, so it handles
     * messages on the main thread. It casts obj to Tx, so any other frame type from the parser
     * would throw ClassCastException here.
     */
    private Handler displayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Tx tx = (Tx) msg.obj;
            display.updateView(tx);
        }
    };

    /**
     * Order matters: parseEngine must exist before deviceNotify, and connectFailPop before
     * startConnectedListener, because their callbacks use both without null checks
     * (onConnectSuccess, the notify success handler).
     */
    @Override
    protected void onInit() {
        //初始化
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);//获取系统震动服务
        setKeyCodeListener();
        Device device = SharedPreferencesUtil.getConnectDevice(this);
        titleBar.setTitle(device.getName());
        parseEngine = new ParseEngine(new TxParseCore(), this);
        connectFailPop = new ConnectFailPop(main, this);
        startConnectedListener();
        deviceNotify();
    }

    /**
     * Plain clicks on the four keys do nothing here; commands are sent only through the
     * KeyActionListener callbacks wired in setKeyCodeListener.
     */
    @Event(R.id.iv_top)
    private void onClickTop(View view) {
    }

    @Event(R.id.iv_left)
    private void onClickLeft(View view) {
    }

    @Event(R.id.iv_right)
    private void onClickRight(View view) {
    }

    @Event(R.id.iv_mc)
    private void onClickMC(View view) {
    }

    /**
     * Opens the settings screen; when it closes, onResume runs again and reloads the vibrate flag.
     */
    @Override
    protected void onRightClick(View view) {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVibrate = SharedPreferencesUtil.getVibrate(this);
        startReportStatus();
    }


    /**
     * Waits 300 ms on the main view before writing OPEN_STATUS. Success is ignored and failures go
     * to bleManager.handleException. It is also called after a reconnect, once services are
     * rediscovered.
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
        // Cancelling stops the five-second polling, so no reconnect attempts outlive the activity;
        // messages already queued are caught by the isDestroyed check in handler.
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Mirror of startReportStatus: sends CLOSE_STATUS each time the screen stops, with no
        // delay.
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

    private void deviceNotify() {
        // Subscribes to the notify characteristic; each value received is fed to parseEngine. It
        // runs again after every reconnect because the new link must be subscribed anew.
        SwingerApplication.bleManager.notify(UUID_NOTIFY_SERVICE, UUID_NOTIFY, new BleCharacterCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                parseEngine.execParse(characteristic.getValue());
            }

            @Override
            public void onFailure(BleException exception) {
                SwingerApplication.bleManager.handleException(exception);
            }
        });
    }

    /**
     * 开启连接监听
     */
    public void startConnectedListener() {
        // Read once, so every reconnect attempt from this timer targets the same saved address and
        // password.
        Device device = SharedPreferencesUtil.getConnectDevice(this);
        connectTimer = new Timer();
        // The first check runs 300 ms after scheduling and then every 5000 ms on the Timer's own
        // thread, for example at 0.3 s, 5.3 s, 10.3 s.
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (SwingerApplication.bleManager != null) {
                    // Only acts when the link is neither up nor being set up. It flags the drop,
                    // asks handler (what 2) to show the popup, then scans for the saved address
                    // with a 5000 ms limit and no autoConnect.
                    if (!SwingerApplication.bleManager.isConnectingOrConnected()) {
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
                                isConnected = true;
                                // Clearing the sure-click state lets the popup appear again on the
                                // next drop; what 1 asks handler to close it.
                                connectFailPop.resetClickSure();
                                Message message = Message.obtain();
                                message.what = 1;
                                handler.sendMessage(message);
                                gatt.discoverServices();
                                // The code, the notifications of the new link and status reporting
                                // follow only after service discovery finishes, not right after
                                // connecting.
                                SwingerApplication.onServiceDiscovered(new SwingerApplication.ServiceDiscoveredListener() {
                                    @Override
                                    public void onDiscovered() {
                                        // For a locked device, the password string repeated twice
                                        // is written as hex to the secret characteristic before
                                        // notifications resume; for example, pwd "0A" becomes
                                        // "0A0A".
                                        if (device.isLock()) {
                                            SwingerApplication.bleManager.writeDevice(UUID_SECRET_SERVICE, UUID_SECRET_WRITE, HexUtil.hexStringToBytes(device.getPwd()+device.getPwd()), new BleCharacterCallback() {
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
                                // A failed attempt only shows the popup; the next timer tick, five
                                // seconds later, tries again.
                                isConnected = false;
                                Message message = Message.obtain();
                                message.what = 2;
                                handler.sendMessage(message);
                            }
                        });
                    }
                }
            }
        }, 300, 5 * 1000);
    }

    /**
     * What 2 shows the popup only if it is closed and the user has not pressed sure, so a
     * dismissed popup is not reopened on every tick. Any other what closes it if it is open.
     * isDestroyed guards against messages arriving after teardown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isDestroyed()) {
                if (msg.what == 2) {
                    if (connectFailPop != null) {
                        if (connectFailPop.isClose() && !connectFailPop.isClickSure()) {
                            connectFailPop.show();
                        }
                    }
                } else {
                    if (connectFailPop != null) {
                        if (!connectFailPop.isClose()) {
                            connectFailPop.close();
                        }
                    }
                }
            }
        }
    };

    /**
     * All four keys share this activity as listener, and the handlers tell them apart by view id.
     */
    private void setKeyCodeListener() {
        ivTop.setKeyActionListener(this);
        ivLeft.setKeyActionListener(this);
        ivRight.setKeyActionListener(this);
        ivMc.setKeyActionListener(this);
    }

    /**
     * Converts the hex command string to bytes and writes it to the same characteristic used for
     * status commands; only failures are reported.
     */
    private void sendKeyCode(String keyCode) {
        SwingerApplication.bleManager.writeDevice(UUID_SERVICE, UUID_WRITE, HexUtil.hexStringToBytes(keyCode), new BleCharacterCallback() {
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

    @Override
    public void onKeyClick(View key) {
        // Clears the pressed highlight first, so it is reset even when the guard below returns
        // early.
        showPreKey(key.getId(), false);
        // Unlike onKeyStart, this checks the live link rather than the isConnected flag. It
        // returns only when the popup is closed; with the popup already open, the command is still
        // sent.
        if (!SwingerApplication.bleManager.isConnected()&&connectFailPop.isClose()) {
            connectFailPop.show();
            return;
        }
        if (isVibrate) {
            Util.vibrate(this, 100);
        }
        // Each of the four ids maps to one single-press command; any other id sends nothing.
        switch (key.getId()) {
            case R.id.iv_top:
                sendKeyCode(Command.TX_HORI_FRONT);
                break;
            case R.id.iv_left:
                sendKeyCode(Command.TX_VERT_LEFT);
                break;
            case R.id.iv_right:
                sendKeyCode(Command.TX_VERT_AFTER);
                break;
            case R.id.iv_mc:
                sendKeyCode(Command.TX_MC);
                break;
        }
    }

    @Override
    public void onKeyStart(View key) {

        // Uses the flag kept by the connection timer, so a drop is noticed here only after the
        // next five-second check.
        if (!this.isConnected&&connectFailPop.isClose()) {
            connectFailPop.show();
            return;
        }
        if (isVibrate) {
            long[] pattern = {100, 100, 100, 100};   // 停止 开启 停止 开启
            vibrator.vibrate(pattern, 0);           //从头循环上面的过程，直到取消
        }
        // Starts the held action for the key; onKeyEnd sends the matching END command.
        switch (key.getId()) {
            case R.id.iv_top:
                sendKeyCode(Command.TX_HORI_FRONT_START);
                break;
            case R.id.iv_left:
                sendKeyCode(Command.TX_VERT_LEFT_START);
                break;
            case R.id.iv_right:
                sendKeyCode(Command.TX_VERT_AFTER_START);
                break;
            case R.id.iv_mc:
                sendKeyCode(Command.TX_MC_START);
                break;
        }
    }

    @Override
    public void onKeyEnd(int actionId, View key) {
        // Both the key the press started on (actionId) and the key it ended on are un-highlighted,
        // because the two may differ.
        showPreKey(actionId, false);
        showPreKey(key.getId(), false);
        if (vibrator != null) {
            if (vibrator.hasVibrator()) {
                // Stops the repeating pattern started in onKeyStart; without this it would loop
                // indefinitely.
                vibrator.cancel();
            }
        }
        // The END command is picked by actionId, not by the view released on, so it pairs with the
        // START that was sent. It is sent without a connection check.
        switch (actionId) {
            case R.id.iv_top:
                sendKeyCode(Command.TX_HORI_FRONT_END);
                break;
            case R.id.iv_left:
                sendKeyCode(Command.TX_VERT_LEFT_END);
                break;
            case R.id.iv_right:
                sendKeyCode(Command.TX_VERT_AFTER_END);
                break;
            case R.id.iv_mc:
                sendKeyCode(Command.TX_MC_END);
                break;
        }
    }

    @Override
    public void onKeyDown(View key) {
        // Highlights the key on touch; onKeyClick or onKeyEnd restores the normal drawable.
        showPreKey(key.getId(), true);
    }

    private void showPreKey(int id, boolean ispre) {
        // ispre true selects the pressed mipmap and false the default drawable; ids outside the
        // four keys are ignored.
        switch (id) {
            case R.id.iv_top:
                ivTop.setBackgroundResource(ispre ? R.mipmap.up_pre : R.drawable.iv_menu_tx_top);
                break;
            case R.id.iv_left:
                ivLeft.setBackgroundResource(ispre ? R.mipmap.left_pre : R.drawable.iv_menu_tx_left);
                break;
            case R.id.iv_right:
                ivRight.setBackgroundResource(ispre ? R.mipmap.front_pre : R.drawable.iv_menu_tx_right);
                break;
            case R.id.iv_mc:
                ivMc.setBackgroundResource(ispre ? R.mipmap.mc_pre : R.drawable.iv_menu_tx_mc);
                break;
        }
    }
}
