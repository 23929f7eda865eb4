/*
 * Small helpers that turn hex digits into bit text, turn density-independent pixels into pixels,
 * and vibrate for a set time.
 */
package com.calmetix.swinger.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class Util {

    /**
     * Each hex digit becomes four bit characters, zero-padded: "C0" gives "11000000".
     */
    public static String hexString2binaryString(String hex) {
        StringBuilder sb = new StringBuilder(hex.length() * 4);
        for (int i = 0; i < hex.length(); i++) {
            String bits = Integer.toBinaryString(Character.digit(hex.charAt(i), 16));
            // Pads each digit to four bits: digit 3 gives "11", so "00" goes in front.
            sb.append("0000".substring(bits.length())).append(bits);
        }
        return sb.toString();
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, so 5
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void vibrate(Activity activity, long milliseconds) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
}
