/*
 * Base for frame parsers: byte input is converted with HexUtil.encodeHexStr and then parsed as
 * text.
 */
package com.calmetix.frame.parser;

public abstract class ParseCore {
    public abstract Result parse(String frame);
    public Result parse(byte[] data){
        return parse(HexUtil.encodeHexStr(data));
    }


}
