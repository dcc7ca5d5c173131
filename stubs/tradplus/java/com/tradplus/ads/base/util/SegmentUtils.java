// Stand-in for the TradPlus SDK: the app's custom segment values (such as its channel).
package com.tradplus.ads.base.util;

import java.util.HashMap;
import java.util.Map;

public class SegmentUtils {
    private static final Map<String, String> sCustomMap = new HashMap<>();

    public static void initCustomMap(Map<String, String> map) {
        sCustomMap.clear();
        sCustomMap.putAll(map);
    }

    public static Map<String, String> getCustomMap() {
        return sCustomMap;
    }
}
