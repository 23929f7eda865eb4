/*
 * Holds a single public static String, "SecurityCodeType", which is not final and so can be
 * reassigned.
 */
package com.calmetix.swinger.utils;

public class Const {
    public static String SECURITYCODETYPE="SecurityCodeType";//验证码类型
}
