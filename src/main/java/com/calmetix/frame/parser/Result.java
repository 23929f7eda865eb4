/*
 * Value that a ParseCore returns to ParseEngine. Its code is compared with the Const values. For
 * an OK result, stringFrame is the matched frame, remainFrame is the text left after it and
 * frameObj is the decoded object. ParseEngine reads those three fields only when the code is OK.
 */
package com.calmetix.frame.parser;

public class Result<T> {

    private String stringFrame;
    private String remainFrame;
    private T frameObj;
    private int code;

    public Result() {

    }
    public Result(int code) {
        this.code = code;
    }

    public String getStringFrame() {
        return stringFrame;
    }

    public void setStringFrame(String stringFrame) {
        this.stringFrame = stringFrame;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getRemainFrame() {
        return remainFrame;
    }

    public void setRemainFrame(String remainFrame) {
        this.remainFrame = remainFrame;
    }

    public T getFrameObj() {
        return frameObj;
    }

    public void setFrameObj(T frameObj) {
        this.frameObj = frameObj;
    }
}
