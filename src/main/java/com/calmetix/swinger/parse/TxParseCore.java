package com.calmetix.swinger.parse;

import com.calmetix.frame.parser.Const;
import com.calmetix.frame.parser.HexUtil;
import com.calmetix.frame.parser.ParseCore;
import com.calmetix.frame.parser.Result;
import com.calmetix.swinger.model.Tx;
import com.calmetix.swinger.utils.Util;

/**
 * 数据解析核心类，将16进制字符串数据解析成带有实际含义的对象
 */

public class TxParseCore extends ParseCore {

    /**
     * 从16进制字符串中解析出一帧数据
     */
    @Override
    public Result parse(String data) {
        // Same frame layout as SwingerParseCore: FF, length, session id, packet id, payload, CRC.
        // The length counts session id, packet id and payload, so a frame spans len*2+6 hex
        // characters.
        Result result = null;
        // Only an "FF" that starts on a byte, at an even character, begins a frame.
        int beginIndex = data.indexOf("FF");
        while (beginIndex % 2 == 1) {
            beginIndex = data.indexOf("FF", beginIndex + 1);
        }
        if (beginIndex >= 0) {
            // Anything before that "FF" is discarded and never returned.
            String parseFrame = data.substring(beginIndex);
            // 12 characters (len 3) is the shortest frame with a payload.
            if (parseFrame.length() >= 12) {
                //长度
                int len = Integer.parseInt(parseFrame.substring(2, 4), 16);

                // 数据和crc都已收全才解析
                if (len >= 3 && (len * 2 + 6) <= parseFrame.length()) {
                    //有效数据的HEX字符串
                    String payload = parseFrame.substring(8, len * 2 + 4);
                    //帧中的crc值
                    int crcByteInString = Integer.parseInt(parseFrame.substring(len * 2 + 4, len * 2 + 6), 16);
                    // The CRC runs over session id through payload.
                    byte[] data_byte = HexUtil.hexStringToBytes(parseFrame.substring(4, len * 2 + 4));
                    int crc = CRC8.calc(data_byte);
                    if (crcByteInString == crc) {
                        String frame = parseFrame.substring(0, len * 2 + 6);
                        result = new Result<>();
                        // The frame object is null unless the payload is 4 bytes, though the code
                        // is still OK.
                        result.setFrameObj(makeObj(payload));
                        result.setCode(Const.PARSE_RESULT_OK);
                        result.setStringFrame(frame);
                        if (parseFrame.length() > (len * 2 + 6)) {
                            result.setRemainFrame(parseFrame.substring(len * 2 + 6));
                        } else {
                            result.setRemainFrame("");
                        }
                    } else {
                        // A CRC mismatch gives code 0, so the engine skips one byte; remainFrame
                        // stays unset.
                        result = new Result<>();
                    }
                } else {
                    // A frame not yet fully received waits for more input, as a short one does.
                    result = new Result<>(len >= 3 ? Const.PARSE_RESULT_INCOMPLETE : 0);
                }
            } else {
                //有包头,但是后面长度不足以组成完整的一帧数据
                result = new Result<>(Const.PARSE_RESULT_INCOMPLETE);
            }
        } else {
            //没有包头
            result = new Result<>(Const.PARSE_RESULT_INVALID);
        }
        return result;
    }

    /**
     * 把16进制字符串转换成Tx对象
     */
    private Tx makeObj(String data) {
        // Only a 4-byte payload (len 6) is decoded.
        if (data.length() != 8) {
            return null;
        }
        data = Util.hexString2binaryString(data);
        Tx obj = new Tx();
        obj.setHori1(obj.makeHori1(data.substring(0, 2)));
        obj.setHori2(obj.makeHori2(data.substring(2, 4)));
        obj.setVert1(obj.makeVert1(data.substring(4, 6)));
        obj.setVert2(obj.makeVert2(data.substring(6, 8)));
        obj.setReact(obj.makeReact(data.substring(8, 10)));
        obj.setPulse(obj.makePulse(data.substring(10, 12)));
        obj.setLock(obj.makeLock(data.substring(12, 14)));
        obj.setWarn(obj.makeWarn(data.substring(14, 16)));
        // Bits 16–27 of the 32 are skipped; only the last four bits carry the battery fields.
        obj.setBatteryStatus(obj.makeBatteryStatus(data.substring(28, 30)));
        obj.setElectricity(obj.makeElectricity(data.substring(30, 32)));
        return obj;
    }
}
