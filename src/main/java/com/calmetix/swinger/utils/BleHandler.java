/*
 * Extends Android's Handler without adding behaviour, only four distinct int constants numbered 1
 * through 4.
 */
package com.calmetix.swinger.utils;

import android.os.Handler;

public class BleHandler extends Handler {
    public static final int onNotFoundDevice = 1;
    public static final int onFoundDevice = 2;
    public static final int onConnectSuccess = 3;
    public static final int onConnectFailure = 4;
}
