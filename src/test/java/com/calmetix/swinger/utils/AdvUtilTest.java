/*
 * Checks AdvUtil's walk over an advertising record of length-prefixed structures, where each
 * length byte counts the type byte and the data.
 */
package com.calmetix.swinger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class AdvUtilTest {

    @Test
    public void aRecordWithoutManufacturerDataHasNoFfStructure() {
        assertNull(AdvUtil.parse("0201060303E7FE" + "000000", "FF"));
    }

    @Test
    public void theFfStructureIsFoundAmongSeveral() {
        // 05 covers type FF and the four data bytes 48440105; the "ff" query below shows that type
        // matching ignores case.
        String record = "020106" + "0303E7FE" + "05FF48440105" + "0000";
        AdvUtil.Adv adv = AdvUtil.parse(record, "ff");
        assertEquals("FF", adv.type);
        assertEquals("48440105", adv.data);
        List<AdvUtil.Adv> all = AdvUtil.parse(record);
        assertEquals(3, all.size());
        assertEquals("E7FE", all.get(1).data);
    }

    @Test
    public void aRecordLongerThanTheRestEndsTheWalk() {
        // 0A promises ten bytes but only three follow, so that structure is not returned.
        String record = "020106" + "0AFF4844";
        assertNull(AdvUtil.parse(record, "FF"));
        assertEquals(1, AdvUtil.parse(record).size());
        assertEquals(1, AdvUtil.parse("0201060").size());
    }
}
