// Stand-in for the BeiZi ad SDK: init keeps the app id and the controller.
package com.beizi.fusion;

import android.content.Context;

public class BeiZis {
    private static String sAppId;
    private static BeiZiCustomController sController;
    private static String sOaidVersion;
    private static boolean sSupportPersonalized = true;

    public static void init(Context context, String appId, BeiZiCustomController controller) {
        sAppId = appId;
        sController = controller;
    }

    public static void setOaidVersion(String oaidVersion) {
        sOaidVersion = oaidVersion;
    }

    public static void setSupportPersonalized(boolean support) {
        sSupportPersonalized = support;
    }

    public static String getSdkVersion() {
        return "stand-in";
    }

    public static String getAppId() {
        return sAppId;
    }

    public static BeiZiCustomController getCustomController() {
        return sController;
    }

    public static String getOaidVersion() {
        return sOaidVersion;
    }

    public static boolean isSupportPersonalized() {
        return sSupportPersonalized;
    }
}
