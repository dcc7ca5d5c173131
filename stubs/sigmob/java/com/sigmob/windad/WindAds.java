// Stand-in for the Sigmob ad SDK: start keeps the options and reads the device ids through the
// options' controller where it allows them.
package com.sigmob.windad;

import android.content.Context;
import android.text.TextUtils;

public class WindAds {
    private static final WindAds sInstance = new WindAds();
    private WindAdOptions mOptions;
    private String mOaid;
    private String mImei;

    public static WindAds sharedAds() {
        return sInstance;
    }

    public static String getVersion() {
        // This returns fixed text; the Sigmob SDK returns its own version.
        return "stand-in";
    }

    /** False (not started) without an app id and key. */
    public boolean startWithOptions(Context context, WindAdOptions options) {
        if (TextUtils.isEmpty(options.getAppId()) || TextUtils.isEmpty(options.getAppKey())) {
            return false;
        }
        mOptions = options;
        WindCustomController controller = options.getCustomController();
        mOaid = controller == null ? null : controller.getDevOaid();
        mImei = controller != null && controller.isCanUsePhoneState() ? controller.getDevImei() : null;
        return true;
    }

    public WindAdOptions getOptions() {
        return mOptions;
    }

    public String getOaid() {
        return mOaid;
    }

    public String getImei() {
        return mImei;
    }
}
