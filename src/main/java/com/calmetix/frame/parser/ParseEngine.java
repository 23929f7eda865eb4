/*
 * Buffers incoming frame text across calls and offers the whole buffer to each ParseCore in list
 * order, passing every matched frame to the callback. The first parser to answer decides the step:
 * with a callback set, OK replaces the buffer with the parser's remaining text and restarts from
 * the first parser, while INCOMPLETE stops work until more text arrives. If every parser answers
 * INVALID, the buffer is cleared. If some parser is not invalid but none matched, the first two
 * characters are dropped and the parsers are tried again.
 */
package com.calmetix.frame.parser;

import java.util.ArrayList;
import java.util.List;

public class ParseEngine {
    /**
     * Text not yet consumed; it carries over between execParse calls so a frame split across
     * chunks can still match.
     */
    private String parseFrame = "";
    private ParseCallBack callBack;
    private List<ParseCore> parseCores;
    public ParseEngine(ParseCore parseCore, ParseCallBack callBack) {
        this.parseCores=new ArrayList<>();
        this.parseCores.add(parseCore);
        this.callBack = callBack;
    }
    public ParseEngine(List<ParseCore> parseCores, ParseCallBack callBack) {
        this.parseCores=parseCores;
        this.callBack = callBack;
    }

    public void execParse(String frame) {
        parseFrame += frame;
        // Upper-casing the whole buffer lets parsers compare against one letter case only.
        parseFrame= parseFrame.toUpperCase();
        while (parseFrame.length() > 0) {
            boolean goNext = false;
            boolean allParserFail = true;
            for (int i=0;i<parseCores.size();i++) {
                ParseCore parseCore=parseCores.get(i);
                Result result = parseCore.parse(parseFrame);
                if (result.getCode() != Const.PARSE_RESULT_INVALID) {
                    allParserFail = false;
                }
                if (result.getCode() == Const.PARSE_RESULT_OK && callBack != null) {
                    parseFrame = result.getRemainFrame();
                    ParseResult parseResult = new ParseResult(result.getStringFrame(), result.getFrameObj());
                    callBack.onResult(parseResult);
                    goNext = true;
                    break;
                } else if (result.getCode() == Const.PARSE_RESULT_INCOMPLETE) {
                    return;
                }

            }
            if (allParserFail) {
                parseFrame = "";
                return;
            }
            if (!goNext) {
                // Skips ahead one step and retries, e.g. a buffer "7E0102" becomes "0102".
                parseFrame = parseFrame.substring(2);
            }
        }
    }

    public void execParse(byte[] frame) {
        execParse(HexUtil.encodeHexStr(frame));
    }

}
