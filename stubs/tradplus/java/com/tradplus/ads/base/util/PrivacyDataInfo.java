// Stand-in for the TradPlus SDK: whether the app asked to control which device data networks read.
package com.tradplus.ads.base.util;

public class PrivacyDataInfo {
    private static final PrivacyDataInfo sInstance = new PrivacyDataInfo();
    private boolean privacyDeviceInfo;

    public static PrivacyDataInfo getInstance() {
        return sInstance;
    }

    public boolean isPrivacyDeviceInfo() {
        return privacyDeviceInfo;
    }

    public void setPrivacyDeviceInfo(boolean privacyDeviceInfo) {
        this.privacyDeviceInfo = privacyDeviceInfo;
    }
}
