/*
 * Initializes the BeiZi SDK once per app id through a single shared instance. initSDK validates
 * the app id from server extras and answers at once when that id is already initialized. It then
 * reads the oaid version, consent and personalization switches from local extras, calls
 * BeiZis.init and reports success through sendResult. The controller, app id and name are kept on
 * the singleton, so values from an earlier call carry into later ones.
 */
package com.tradplus.ads.beizi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beizi.fusion.BeiZiCustomController;
import com.beizi.fusion.BeiZis;
import com.tradplus.ads.base.adapter.TPInitMediation;

import java.util.Map;

public class BeiziInitManager extends TPInitMediation {

    private static final String TAG = "Beizi";

    private String mAppId;

    private boolean testMode;

    /**
     * Passed to every BeiZis.init call; when it is null at init time a BeiZiTPCustomController is
     * built and kept, so later calls reuse that first one.
     */
    private BeiZiCustomController mBeiZiCustomController;

    public void setBeiZiCustomController(BeiZiCustomController mBeiZiCustomController) {
        this.mBeiZiCustomController = mBeiZiCustomController;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    private static BeiziInitManager sInstance;

    private String mName;

    public static synchronized BeiziInitManager getInstance() {
        if (sInstance == null) {
            sInstance = new BeiziInitManager();
        }
        return sInstance;
    }

    /**
     * Stores the "appId" value as a side effect even when it is empty; initSDK relies on mAppId
     * being set here before isInited and hasInit are checked.
     */
    private boolean availableParams(Map<String, String> serverExtras) {
        mAppId = serverExtras.get("appId");

        return mAppId != null && mAppId.length() > 0;
    }

    @Override
    public void initSDK(Context context, Map<String, Object> localExtra, Map<String, String> serverExtras, InitCallback initCallback) {
        String oaidVersion = "";
        if (!availableParams(serverExtras)) {

            initCallback.onFailed("", "Empty AppId @初始化sdk所需参数为null");
            return;
        }

        if (serverExtras != null && serverExtras.size() > 0 && serverExtras.containsKey(BeiziConstant.NAME)) {
            this.mName = serverExtras.get(BeiziConstant.NAME);
        }

        if (isInited(mAppId)) {
            initCallback.onSuccess();
            return;
        }

        // Returns without calling the SDK again when hasInit reports true; the callback is handed
        // to it rather than answered here.
        if (hasInit(mAppId, initCallback)) {
            return;
        }

        if (localExtra != null && localExtra.size() > 0 && localExtra.containsKey(BeiziConstant.OAID_VERSION)) {
            oaidVersion = (String) localExtra.get(BeiziConstant.OAID_VERSION);
            if (!TextUtils.isEmpty(oaidVersion)) {
                BeiZis.setOaidVersion(oaidVersion);
            }
        }
        // Consent defaults to true; a present key must hold a Boolean, since the cast and unboxing
        // throw on any other type or on null.
        boolean userAgree = true;
        if (localExtra != null && localExtra.containsKey(BeiziConstant.PRIVACY_USERAGREE)) {
            userAgree = (boolean) localExtra.get(BeiziConstant.PRIVACY_USERAGREE);
        }

        if (mBeiZiCustomController == null) {
            mBeiZiCustomController = new BeiZiTPCustomController(userAgree, null,
                    oaidVersion,localExtra);
        }

        BeiZis.init(context, mAppId,
                mBeiZiCustomController);
        // Personalization also defaults to true and is applied only after BeiZis.init.
        boolean openPersonalizeds = true;
        if (localExtra != null && localExtra.size() > 0 && localExtra.containsKey(BeiziConstant.OPEN_PERSIONALIZEDAD)) {
            openPersonalizeds = (boolean) localExtra.get(BeiziConstant.OPEN_PERSIONALIZEDAD);
        }
        Log.i("PersonalizeEnable","Beizi openPersonalizedAd 个性化开关: "+ openPersonalizeds);
        BeiZis.setSupportPersonalized(openPersonalizeds);
        sendResult(mAppId, true);
    }

    @Override
    public void suportGDPR(Context context, Map<String, Object> localExtra) {

    }

    @Override
    public String getNetworkVersionCode() {
        return BeiZis.getSdkVersion();
    }

    @Override
    public String getNetworkVersionName() {
        // Falls back to "Beizi" when no name arrived in server extras.
        return TextUtils.isEmpty(mName)?TAG:mName;
    }
}
