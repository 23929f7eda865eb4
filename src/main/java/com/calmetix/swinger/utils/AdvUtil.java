package com.calmetix.swinger.utils;

import java.util.ArrayList;
import java.util.List;

public class AdvUtil {
    public static class Adv {
        public String length;
        public String type;
        public String data;

        public Adv() {
        }

        public Adv(String length, String type, String data) {
            this.length = length;
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Scans hex-encoded length/type/data records and returns the first whose type matches flag,
     * ignoring case. Returns null if the end, a "00" length or a record longer than the rest comes
     * first.
     */
    public static Adv parse(String str, String flag) {
        while (str.length() >= 2 && !str.substring(0, 2).equals("00")
                && Integer.parseInt(str.substring(0, 2), 16) * 2 + 2 <= str.length()) {
            String length = str.substring(0, 2);
            // Length counts the bytes of type plus data, at two hex chars each. For example,
            // "020106" gives all = "0106", type "01" and data "06".
            String all = str.substring(2, Integer.parseInt(length, 16) * 2 + 2);
            String type = all.substring(0, 2);
            String data = all.substring(2, all.length());
            if (flag.toUpperCase().equals(type.toUpperCase()))
                return new Adv(length, type, data);
            else
                str = str.substring(Integer.parseInt(length, 16) * 2 + 2, str.length());
        }
        return null;
    }

    /**
     * Same walk as above, but collects every record up to the end, a "00" length or a record
     * longer than the rest. The list is empty if there are none.
     */
    public static List<Adv> parse(String str) {
        List<Adv> advs = new ArrayList<>();
        while (str.length() >= 2 && !str.substring(0, 2).equals("00")
                && Integer.parseInt(str.substring(0, 2), 16) * 2 + 2 <= str.length()) {
            String length = str.substring(0, 2);
            String all = str.substring(2, Integer.parseInt(length, 16) * 2 + 2);
            String type = all.substring(0, 2);
            String data = all.substring(2, all.length());
            advs.add(new Adv(length, type, data));
            str = str.substring(Integer.parseInt(length, 16) * 2 + 2, str.length());
        }
        return advs;
    }
}
