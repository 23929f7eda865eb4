package com.calmetix.swinger.parse;

import com.calmetix.frame.parser.Const;
import com.calmetix.frame.parser.HexUtil;
import com.calmetix.frame.parser.ParseCore;
import com.calmetix.frame.parser.Result;
import com.calmetix.swinger.model.Swinger;
import com.calmetix.swinger.utils.Util;

/**
 * 数据解析核心类，将16进制字符串数据解析成带有实际含义的对象
 */

public class SwingerParseCore extends ParseCore {

    /**
     * 从16进制字符串中解析出一帧数据
     */
    @Override
    public Result parse(String data) {
        // Hex frame layout: FF, length, session id, packet id, payload, CRC. The length byte
        // counts session id, packet id and payload, so a frame spans len*2+6 characters. For
        // example, len 6 gives 18 characters with a 4-byte payload.
        Result result = null;
        // A header starts on a byte, so only an "FF" at an even character begins a frame.
        int beginIndex = data.indexOf("FF");
        while (beginIndex % 2 == 1) {
            beginIndex = data.indexOf("FF", beginIndex + 1);
        }
        if (beginIndex >= 0) {
            // Text before that "FF" is dropped and never returned in remainFrame.
            String parseFrame = data.substring(beginIndex);
            // 12 characters is the shortest frame holding a one-byte payload (len 3).
            if (parseFrame.length() >= 12) {
                //长度
                int len = Integer.parseInt(parseFrame.substring(2, 4), 16);

                // 数据和crc都已收全才解析
                if (len >= 3 && (len * 2 + 6) <= parseFrame.length()) {
                    //有效数据的HEX字符串
                    String payload = parseFrame.substring(8, len * 2 + 4);
                    //帧中的crc值
                    int crcByteInString = Integer.parseInt(parseFrame.substring(len * 2 + 4, len * 2 + 6), 16);
                    // The CRC covers session id through payload, not the FF header or the length
                    // byte.
                    byte[] data_byte = HexUtil.hexStringToBytes(parseFrame.substring(4, len * 2 + 4));
                    int crc = CRC8.calc(data_byte);
                    if (crcByteInString == crc) {
                        String frame = parseFrame.substring(0, len * 2 + 6);
                        result = new Result<>();
                        // makeObj returns null unless the payload is exactly 4 bytes, yet the code
                        // is still OK.
                        result.setFrameObj(makeObj(payload));
                        result.setCode(Const.PARSE_RESULT_OK);
                        result.setStringFrame(frame);
                        // Bytes after this frame are handed back for the next call.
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
     * 把16进制字符串转换成Swinger对象
     */
    private Swinger makeObj(String data) {
        // Only a 4-byte payload (len 6) is decoded, giving 32 bits.
        if (data.length() != 8) {
            return null;
        }
        // The slices below assume four bit characters per hex digit, 32 in all.
        data = Util.hexString2binaryString(data);
        Swinger obj = new Swinger();
        obj.setLeveling(obj.makeLeveling(data.substring(0, 2)));
        obj.setHand(obj.makeHand(data.substring(2, 4)));
        obj.setWarn(obj.makeWarn(data.substring(4, 6)));
        obj.setTilt(obj.makeTilt(data.substring(6, 8)));
        obj.setCal(obj.makeCal(data.substring(8, 10)));
        obj.setSlope(obj.makeSlope(data.substring(10, 12)));
        obj.setSpeed(obj.makeSpeed(data.substring(12, 14)));
        obj.setScan(obj.makeScan(data.substring(14, 16)));
        // Bits 16–23 and 24–27 are stored as raw bit strings, not decoded.
        obj.setlData(data.substring(16, 24));
        obj.sethData(data.substring(24, 28));
        obj.setBatteryStatus(obj.makeBatteryStatus(data.substring(28, 30)));
        obj.setElectricity(obj.makeElectricity(data.substring(30, 32)));
        return obj;
    }

}
