/*
 * Process-wide singleton that starts the network SDK once for each app id and key pair, using
 * server config and optional local extras. initSDK checks the required params and skips work
 * through the inherited isInited/hasInit bookkeeping. It then builds the SDK config from client
 * id, OAID, debug, privacy, personalization and shake settings, calls TapAdSdk.init, and reports
 * success through sendResult. The banner adapter reads the test mode flag to accept a zero bid. A
 * custom controller set through setTTCustomController before the first init replaces the default
 * one.
 */
package com.tradplus.ads.taptap;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdSdk;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.util.TestDeviceUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TapTapInitManager extends TPInitMediation {
    private static final String TAG = "TapTap";
    private long mAppId;
    private String mAppName;
    private String mAppKey;
    private String mAppChannel;
    private String mName;
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static TapTapInitManager sInstance;
    private TapAdCustomController tapAdCustomController;
    /**
     * Read by the banner adapter so that a non-positive bid price still counts in test mode.
     */
    private boolean testMode;

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public synchronized static TapTapInitManager getInstance() {
        if (sInstance == null) {
            sInstance = new TapTapInitManager();
        }
        return sInstance;
    }


    private boolean availableParams(Map<String, String> serverExtras) {
        // Fills the fields initSDK uses, as a side effect. mName is set even when validation
        // fails. appId must parse as a long, and appKey, appName and channelName must all be
        // non-empty for a true result.
        String mediaid = serverExtras.get("appId");
        mName = serverExtras.get("name");
        if (TextUtils.isEmpty(mediaid)) {
            return false;
        }
        mAppKey = serverExtras.get("AppKey");
        mAppName = serverExtras.get("appName");
        mAppChannel = serverExtras.get("channelName");
        mAppId = Long.parseLong(mediaid);
        return !TextUtils.isEmpty(mAppKey) && !TextUtils.isEmpty(mAppName) &&
                !TextUtils.isEmpty(mAppChannel);
    }

    @Override
    public void initSDK(final Context context, Map<String, Object> localExtras, Map<String, String> serverExtras, final InitCallback listener) {
        if (!availableParams(serverExtras)) {
            listener.onFailed("", "available Params is null");
            return;
        }
        // The key joins the long id and the key string, e.g. 12345 and "abc" give "12345abc".
        if (isInited(mAppId + mAppKey)) {
            listener.onSuccess();
            return;
        }

        // The listener goes to hasInit, and a true result ends this call without building a new
        // config.
        if (hasInit(mAppId + mAppKey, listener)) {
            return;
        }

        TapAdConfig.Builder builder = new TapAdConfig.Builder()
                .withMediaId(mAppId)
                .withMediaName(mAppName)
                .withMediaKey(mAppKey)
                .withMediaVersion("1")
                .withGameChannel(mAppChannel)
                .withAggregationChannel("tradplus");

        String tapClientId = null;
        // A server-side client id wins over the local "tap_clientId"; a non-String local value is
        // caught, logged and ignored.
        if (serverExtras.containsKey("tapClientId")) {
            tapClientId = serverExtras.get("tapClientId");
        } else {
            if (localExtras.containsKey("tap_clientId")) {
                try {
                    tapClientId = (String) localExtras.get("tap_clientId");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        if (!TextUtils.isEmpty(tapClientId)) {
            builder.withTapClientId(tapClientId);
            Log.i(TAG, "tapClientId: " + tapClientId);
        }


        String tapOaid = null;
        // "tap_oaid" takes priority over "oaid", and an empty value becomes null; it reaches the
        // SDK only through the custom controller.
        if (localExtras.containsKey("tap_oaid")) {
            tapOaid = (String) localExtras.get("tap_oaid");
        } else if (localExtras.containsKey("oaid")) {
            tapOaid = (String) localExtras.get("oaid");
        }
        if (TextUtils.isEmpty(tapOaid)) {
            tapOaid = null;
        }
        Log.i(TAG, "tapOaid: " + tapOaid);

        if (TestDeviceUtil.getInstance().isNeedTestDevice()) {
            builder.enableDebug(true);
        } else {
            builder.enableDebug(false);
        }


        // Defaults to agreed when the key is absent; a present value must be a Boolean.
        boolean privacyUserAgree = true;
        if (localExtras.containsKey("privacy_useragree")) {
            privacyUserAgree = (Boolean) localExtras.get("privacy_useragree");
        }
        Log.i(TAG, "tapAdCustomController == null ? " + (tapAdCustomController == null) + "，privacyUserAgree :" + privacyUserAgree);
        // The controller is built once and reused, so privacy or OAID values passed to later inits
        // do not replace it.
        if (tapAdCustomController == null) {
            tapAdCustomController = new UserDataCustomController(privacyUserAgree, tapOaid, localExtras);
        }

        builder.withCustomController(tapAdCustomController);

        //是否启用严格oaid模式，不传本参数，默认为true
        boolean enableOaidStrictMode = true;
        // A non-Boolean value is ignored, which keeps the strict-mode default of true.
        if (localExtras.containsKey("enable_oaid_mode")) {
            Object object = localExtras.get("enable_oaid_mode");
            if (object instanceof Boolean) {
                enableOaidStrictMode = (boolean) object;
            }
        }
        boolean openPersonalizedAdSwitch = true;
        // withData is called only when this key is present, so the strict OAID flag is sent only
        // together with the personalization switch; otherwise the log still shows the default
        // true.
        if (localExtras.containsKey("open_personalized")) {
            openPersonalizedAdSwitch = (boolean) localExtras.get("open_personalized");
            builder.withData(getData(openPersonalizedAdSwitch, enableOaidStrictMode));
        }

        // Applied only for a Boolean value; without one, the SDK's own shake default stays.
        if (localExtras.containsKey("shakable")) {
            Object object = localExtras.get("shakable");
            if (object instanceof Boolean) {
               boolean shakable = (boolean) object;
               builder.shakeEnabled(shakable);
                Log.i(TAG, "是否关闭摇一摇: "+shakable);
            }
        }


        Log.i("PersonalizeEnable", TAG + " openPersonalizedAd 个性化开关: " + openPersonalizedAdSwitch);


        // Success is reported right after this call returns, with no separate init callback.
        TapAdSdk.init(context, builder.build());
        Log.i(TAG, "onInitialized: ");
        sendResult(mAppId + mAppKey, true);
    }

    //个性化开关
    private String getData(boolean openPersonalizedAdSwitch, boolean enableOaidStrictMode) {
        // Builds a JSON array of name/value pairs; e.g. (false, true) gives
        // [{"name":"personal_ads_type","value":"0"},{"name":"enable_oaid_strict_mode","value":1}].
        // Returns "" if building the JSON throws.
        try {
            JSONArray dataArr = new JSONArray();
            JSONObject personalAdsData = new JSONObject();
            personalAdsData.put("name", "personal_ads_type");
            personalAdsData.put("value", openPersonalizedAdSwitch ? "1" : "0");
            dataArr.put(personalAdsData);
            if (enableOaidStrictMode) {
                JSONObject oaidStrictModeData = new JSONObject();
                oaidStrictModeData.put("name", "enable_oaid_strict_mode");
                oaidStrictModeData.put("value", 1);
                dataArr.put(oaidStrictModeData);
            }
            return dataArr.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String getNetworkVersionName() {
        // Same fallback as the banner adapter: the configured name, else "TapTap".
        return TextUtils.isEmpty(mName) ? "TapTap" : mName;
    }

    /**
     * Does no work; privacy settings reach the SDK only through the local extras that initSDK
     * reads.
     */
    @Override
    public void suportGDPR(Context context, Map<String, Object> localExtras) {
    }

    /**
     * Takes effect at the next initSDK call that builds a config, because initSDK creates a
     * controller only when this field is null.
     */
    public void setTTCustomController(TapAdCustomController controller) {
        tapAdCustomController = controller;
    }

    @Override
    public String getNetworkVersionCode() {
        return "3.16.3.47";
    }
}
