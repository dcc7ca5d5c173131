/*
 * Keeps one SigmobInitManager per process. initSDK reads the app id and key from the server extras
 * and fails at once when either is empty. It answers success when that id has already been
 * initialised, and returns when hasInit takes the call. Otherwise it starts the SDK with the
 * controller and passes the start result to sendResult.
 */
package com.tradplus.ads.sigmob;

import android.content.Context;
import android.text.TextUtils;

import com.sigmob.windad.WindAdOptions;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.WindCustomController;
import com.tradplus.ads.base.adapter.TPInitMediation;

import java.util.Map;

/**
 * Process-wide Sigmob init; a controller set through setTTCustomController is the one the SDK is
 * started with, otherwise one is built from the first init's privacy extras.
 */
public class SigmobInitManager extends TPInitMediation {
    private static final String TAG = "Sigmob";
    private static SigmobInitManager sInstance;
    private String mAppId;
    private String mAppKey;
    private String mName;
    private WindCustomController mWindCustomController;

    /**
     * Created lazily; the synchronized method ensures only one instance is ever made.
     */
    public static synchronized SigmobInitManager getInstance() {
        if (sInstance == null) {
            sInstance = new SigmobInitManager();
        }
        return sInstance;
    }

    /**
     * Takes effect only for a start that happens after this call, because initSDK reads the field
     * at start time.
     */
    public void setTTCustomController(WindCustomController controller) {
        mWindCustomController = controller;
    }

    @Override
    public void initSDK(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras, InitCallback callback) {
        // The keys are case-sensitive: "appId" and "AppKey".
        mAppId = serverExtras.get("appId");
        mAppKey = serverExtras.get("AppKey");
        mName = serverExtras.get("name");
        if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mAppKey)) {
            callback.onFailed("", "Empty AppId or AppKey");
            return;
        }
        if (isInited(mAppId)) {
            callback.onSuccess();
            return;
        }
        // When hasInit returns true, initSDK returns without calling the callback itself.
        if (hasInit(mAppId, callback)) {
            return;
        }

        // Consent defaults to true. A stored value that is not a Boolean throws
        // ClassCastException, and a null value throws NullPointerException on unboxing.
        boolean userAgree = true;
        if (localExtras != null && localExtras.containsKey("privacy_useragree")) {
            userAgree = (boolean) localExtras.get("privacy_useragree");
        }
        // The controller is built only once, so a later init with a different privacy_useragree
        // reuses the first controller.
        if (mWindCustomController == null) {
            mWindCustomController = new SigmobCustomController(userAgree, null, localExtras);
        }
        WindAdOptions options = new WindAdOptions(mAppId, mAppKey);
        options.setCustomController(mWindCustomController);
        sendResult(mAppId, WindAds.sharedAds().startWithOptions(context, options));
    }

    @Override
    public void suportGDPR(Context context, Map<String, Object> localExtras) {
    }

    @Override
    public String getNetworkVersionCode() {
        return WindAds.getVersion();
    }

    @Override
    public String getNetworkVersionName() {
        // Falls back to "Sigmob" when the server extras give no name.
        return TextUtils.isEmpty(mName) ? TAG : mName;
    }
}
