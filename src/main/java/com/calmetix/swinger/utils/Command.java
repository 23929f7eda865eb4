/*
 * Builds every write frame once, when the class loads, by passing a two-byte payload through
 * frame(), which puts the session and packet ids in front, counts the bytes and appends the CRC-8.
 * Keys come in triples that share a key byte: tap, hold start and hold end. A0 switches status
 * reporting. Key bytes 01 to 09 serve the rotary keys, 11 to 14 the turntable and 21 to 24 the
 * line laser. The strings are upper-case hex, ready to write.
 */
package com.calmetix.swinger.utils;

import com.calmetix.swinger.parse.CRC8;

/**
 * Frames written to the device, in the layout the parse cores read: FF, length, session id,
 * packet id, payload, CRC-8 over session id..payload. The payload is a key byte and an action
 * byte: 00 tap, 01 hold starts, 02 hold ends.
 */
public class Command {
    /**
     * Written when the controller opens (A001) and when it stops (A000), as ControllerActivityTest
     * shows; the two differ only in the action byte.
     */
    public static final String OPEN_STATUS = frame("A001");
    public static final String CLOSE_STATUS = frame("A000");

    /**
     * The 00/01/02 endings follow a key through a press: 00 on a short tap, 01 once the finger
     * moves after a two-second hold, and 02 on release or cancel.
     */
    public static final String HAND = frame("0100");
    public static final String HAND_START = frame("0101");
    public static final String HAND_END = frame("0102");
    public static final String SCAN = frame("0200");
    public static final String SCAN_START = frame("0201");
    public static final String SCAN_END = frame("0202");
    public static final String SPEED = frame("0300");
    public static final String SPEED_START = frame("0301");
    public static final String SPEED_END = frame("0302");
    public static final String SLOPE = frame("0400");
    public static final String SLOPE_START = frame("0401");
    public static final String SLOPE_END = frame("0402");
    public static final String TILT = frame("0500");
    public static final String TILT_START = frame("0501");
    public static final String TILT_END = frame("0502");
    public static final String LEFT = frame("0600");
    public static final String LEFT_START = frame("0601");
    public static final String LEFT_END = frame("0602");
    public static final String UP = frame("0700");
    public static final String UP_START = frame("0701");
    public static final String UP_END = frame("0702");
    public static final String RIGHT = frame("0800");
    public static final String RIGHT_START = frame("0801");
    public static final String RIGHT_END = frame("0802");
    public static final String DOWN = frame("0900");
    public static final String DOWN_START = frame("0901");
    public static final String DOWN_END = frame("0902");

    // turntable
    public static final String LEFT_1 = frame("1100");
    public static final String LEFT_1_START = frame("1101");
    public static final String LEFT_1_END = frame("1102");
    public static final String RIGHT_1 = frame("1200");
    public static final String RIGHT_1_START = frame("1201");
    public static final String RIGHT_1_END = frame("1202");
    public static final String LEFT_2 = frame("1300");
    public static final String LEFT_2_START = frame("1301");
    public static final String LEFT_2_END = frame("1302");
    public static final String RIGHT_2 = frame("1400");
    public static final String RIGHT_2_START = frame("1401");
    public static final String RIGHT_2_END = frame("1402");

    // line laser (Tx)
    public static final String TX_HORI_FRONT = frame("2100");
    public static final String TX_HORI_FRONT_START = frame("2101");
    public static final String TX_HORI_FRONT_END = frame("2102");
    public static final String TX_VERT_LEFT = frame("2200");
    public static final String TX_VERT_LEFT_START = frame("2201");
    public static final String TX_VERT_LEFT_END = frame("2202");
    public static final String TX_VERT_AFTER = frame("2300");
    public static final String TX_VERT_AFTER_START = frame("2301");
    public static final String TX_VERT_AFTER_END = frame("2302");
    public static final String TX_MC = frame("2400");
    public static final String TX_MC_START = frame("2401");
    public static final String TX_MC_END = frame("2402");

    /**
     * Session id 01 and packet id 01 come before the payload; the length byte counts them too.
     */
    private static String frame(String payload) {
        // Two id bytes plus a two-byte payload make a four-byte body, for example "0101" + "A001".
        String body = "0101" + payload;
        // The CRC covers only the body, so the FF start byte and the length byte are outside it.
        int crc = CRC8.calc(HexUtil.hexStringToBytes(body));
        // The length is the body's byte count in two hex digits, 04 here, giving "FF040101A001"
        // followed by the CRC.
        return String.format("FF%02X%s%02X", body.length() / 2, body, crc);
    }
}
