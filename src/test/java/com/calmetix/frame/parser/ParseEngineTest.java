/*
 * Feeds hex text or raw bytes to a ParseEngine that holds one parse core, and collects every frame
 * it reports through the callback. The engine must keep partial input between calls, step over
 * bytes before an FF, and drop a frame whose CRC fails while still reporting the frames around it
 * in order. The Swinger and Tx cores then turn a frame's payload into enums.
 */
package com.calmetix.frame.parser;

import static org.junit.Assert.assertEquals;

import com.calmetix.swinger.model.Swinger;
import com.calmetix.swinger.model.Tx;
import com.calmetix.swinger.parse.CRC8;
import com.calmetix.swinger.parse.SwingerParseCore;
import com.calmetix.swinger.parse.TxParseCore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ParseEngineTest {
    /**
     * FF, length 06, session 02, packet 02, payload C0080002, CRC 18.
     */
    private static final String STATUS = "FF060202C008000218";

    /**
     * JUnit makes a new instance for each test, so the list starts empty each time.
     */
    private final List<ParseResult> results = new ArrayList<>();
    private final ParseCallBack collect = new ParseCallBack() {
        @Override
        public void onResult(ParseResult parseResult) {
            results.add(parseResult);
        }
    };

    /** A device frame: FF, length, session 02, packet 02, payload, CRC-8 over session..payload. */
    static String frame(String payload) {
        // Device frames carry session and packet 02, where the app's Command frames carry 01; the
        // byte count is again taken over the body only.
        String body = "0202" + payload;
        return String.format("FF%02X%s%02X", body.length() / 2, body, CRC8.calc(HexUtil.hexStringToBytes(body)));
    }

    @Test
    public void frameSplitOverTwoCallsCompletesOnTheSecond() {
        ParseEngine engine = new ParseEngine(new SwingerParseCore(), collect);
        // Six counted bytes plus the CRC are promised but only four arrive, so nothing is reported
        // yet; the lower-case input still comes back as the upper-case STATUS.
        engine.execParse("ff060202c008");
        assertEquals(0, results.size());
        engine.execParse("000218");
        assertEquals(1, results.size());
        assertEquals(STATUS, results.get(0).getStringFrame());
    }

    @Test
    public void noiseIsSkippedAndBadCrcDroppedWhileTheFramesAroundAreReported() {
        ParseEngine engine = new ParseEngine(new SwingerParseCore(), collect);
        // 013F is noise before the first FF; the next frame is STATUS with CRC 19 instead of 18,
        // so it is dropped.
        engine.execParse(HexUtil.hexStringToBytes("013F" + "FF060202C008000219" + STATUS + frame("00000003")));
        assertEquals(2, results.size());
        assertEquals(STATUS, results.get(0).getStringFrame());
        assertEquals(frame("00000003"), results.get(1).getStringFrame());
    }

    @Test
    public void swingerPayloadDecodes() {
        new ParseEngine(new SwingerParseCore(), collect).execParse(STATUS);
        Swinger swinger = (Swinger) results.get(0).getFrameObj();
        assertEquals(Swinger.Leveling.LEVELING_COMPLETE, swinger.getLeveling());
        assertEquals(Swinger.Hand.AUTO, swinger.getHand());
        assertEquals(Swinger.Warn.NORMAL, swinger.getWarn());
        assertEquals(Swinger.Slope.CLOSE, swinger.getSlope());
        assertEquals(Swinger.Speed.SPEED_300, swinger.getSpeed());
        assertEquals(Swinger.Scan.CLOSE, swinger.getScan());
        assertEquals(Swinger.BatteryStatus.ALKALINE_CELL, swinger.getBatteryStatus());
        assertEquals(Swinger.Electricity.ELECTRICITY_2, swinger.getElectricity());
    }

    @Test
    public void txPayloadDecodes() {
        // 10 01 10 10 | 11 11 00 11 | 00000000 | 0000 10 11
        new ParseEngine(new TxParseCore(), collect).execParse(frame("9AF3000B"));
        Tx tx = (Tx) results.get(0).getFrameObj();
        assertEquals(Tx.Hori1.FRONT_ON, tx.getHori1());
        assertEquals(Tx.Hori2.AFTER_ON, tx.getHori2());
        assertEquals(Tx.Vert1.FRONT_ON, tx.getVert1());
        assertEquals(Tx.Vert2.RIGHT_ON, tx.getVert2());
        assertEquals(Tx.React.ON, tx.getReact());
        assertEquals(Tx.Pulse.ON, tx.getPulse());
        assertEquals(Tx.Lock.OFF, tx.getLock());
        assertEquals(Tx.Warn.ON, tx.getWarn());
        assertEquals(Tx.BatteryStatus.LITHIUM_CELL_IN_CHARGE, tx.getBatteryStatus());
        assertEquals(Tx.Electricity.ELECTRICITY_3, tx.getElectricity());
    }
}
