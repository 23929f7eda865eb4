/*
 * Result codes that each ParseCore returns and ParseEngine acts on: invalid, incomplete or ok.
 */
package com.calmetix.frame.parser;

public class Const {

    /**
     * 解析不合法
     */
    public static final int PARSE_RESULT_INVALID=-1;

    /**
     * 解析不完整
     */
    public static final int PARSE_RESULT_INCOMPLETE=100;
    /**
     * 解析成功
     */
    public static final int PARSE_RESULT_OK=200;
}
