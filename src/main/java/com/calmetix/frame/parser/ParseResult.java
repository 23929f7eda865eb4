/*
 * Frame handed to ParseCallBack: the matched text, the parser's decoded object, and a byte array
 * that the two-argument constructor builds from the text with HexUtil.hexStringToBytes. The
 * no-argument constructor leaves all three fields null, and the setters change each field on its
 * own without updating the others.
 */
package com.calmetix.frame.parser;

public class ParseResult<T> {

    private String stringFrame;
    private byte[] bytesFrame;
    private T frameObj;

    public ParseResult() {

    }

    public ParseResult(String stringFrame, T frameObj) {
        this.stringFrame = stringFrame;
        this.frameObj = frameObj;
        this.bytesFrame = HexUtil.hexStringToBytes(stringFrame);
    }

    public byte[] getBytesFrame() {
        return bytesFrame;
    }

    public void setBytesFrame(byte[] bytesFrame) {
        this.bytesFrame = bytesFrame;
    }

    public T getFrameObj() {
        return frameObj;
    }

    public void setFrameObj(T frameObj) {
        this.frameObj = frameObj;
    }

    public String getStringFrame() {
        return stringFrame;
    }

    public void setStringFrame(String stringFrame) {
        this.stringFrame = stringFrame;
    }
}
