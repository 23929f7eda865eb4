/*
 * Receives each frame that ParseEngine matches, once per successful parse.
 */
package com.calmetix.frame.parser;

public interface ParseCallBack {
    void onResult(ParseResult parseResult);
}
