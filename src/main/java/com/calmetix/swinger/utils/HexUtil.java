package com.calmetix.swinger.utils;

/**
 * The app's name for com.calmetix.frame.parser.HexUtil.
 */
public class HexUtil extends com.calmetix.frame.parser.HexUtil {
}
