/*
 * Computes an 8-bit CRC over a byte array, bit by bit, with polynomial 0x31, start value 0 and no
 * final XOR.
 */
package com.calmetix.swinger.parse;

public class CRC8 {

    /**
     * 生成CRC8校验值
     *
     * @param data 校验数据，从会话ID到PAYLOAD
     */
    public static int calc(byte[] data) {
        int dataLen = data.length;
        byte ret = 0;
        for (int i = 0; i < dataLen; i++) {
            ret = (byte) (ret ^ data[i]);
            for (int j = 8; j > 0; j--) {
                if ((ret & 0x80) > 0)
                    ret = (byte) ((ret << 1) ^ 0x31);
                else
                    ret = (byte) (ret << 1);
            }
        }
        // Masking maps the signed byte to 0 to 255, matching a parsed hex byte.
        return ret & 0xff;
    }
}
