// Stand-in for the TradPlus SDK: whether this device runs networks in debug mode (never, on this host).
package com.tradplus.ads.base.util;

public class TestDeviceUtil {
    private static final TestDeviceUtil sInstance = new TestDeviceUtil();

    public static TestDeviceUtil getInstance() {
        return sInstance;
    }

    public boolean isNeedTestDevice() {
        return false;
    }
}
