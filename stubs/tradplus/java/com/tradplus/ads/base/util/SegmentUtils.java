// Stand-in for the TradPlus SDK: takes the app's custom segment values (such as its channel), which
// only TradPlus's server configuration would use; this stand-in has none, so they are not kept.
package com.tradplus.ads.base.util;

import java.util.Map;

public class SegmentUtils {
    public static void initCustomMap(Map<String, String> map) {
    }
}
