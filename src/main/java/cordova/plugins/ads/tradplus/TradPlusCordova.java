/*
 * Adapts the TradPlus SDK to the plugin's ADPluginBase model with banner, interstitial, splash and
 * rewarded-video wrappers, while createNative returns null. pluginInitialize reads the app id from
 * Cordova preferences, sets a channel segment, tries to start GroMore by reflection, then starts
 * TradPlus. When TradPlus reports init, the Sigmob controller is registered once and OnInitSuccess
 * is called. Each wrapper turns TradPlus listener callbacks into mCallback events, mapping network
 * ids and error codes through two static tables, and sends impressions and clicks to the shared
 * NotifyImpression and NotifyClick helpers.
 */
package cordova.plugins.ads.tradplus;

import android.content.Context;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrivio.sdanalytics.ACRAApplication;
import com.evrivio.sdanalytics.CordovaAnalytics;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.util.SegmentUtils;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;
import com.tradplus.ads.open.splash.SplashAdListener;
import com.tradplus.ads.open.splash.TPSplash;

import cordova.plugins.ads.ADPluginBase;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TradPlusCordova extends ADPluginBase {
    private static final String TAG = "TradPlusCordova";

    /**
     * Splash load failures with this code are only logged, and rewarded-video failures with it are
     * reported as a load success.
     */
    private static final int TRAD_ERROR_CODE_NO_NEED_TO_LOAD_AGAIN = 8;

    public static final String ADNetworkName = "tradplus";

    /**
     * Keyed by TradPlus adNetworkId strings; any id not in the map becomes ADN_ID.UNKNOWN in
     * convertADNID.
     */
    private static final Map<String, ADN_ID> ADN_ID_MAP;
    /**
     * Any TradPlus code not in the map becomes AD_ERROR_CODE_ERROR in convertErrorCode.
     */
    private static final Map<Integer, Integer> ERROR_CODE_MAP;
    /**
     * Guards customSigmobBeforeLoad so the Sigmob controller is built and registered at most once
     * per plugin instance, even if the init listener fires more than once.
     */
    private Boolean mSigmobUserDataCustomControllerInitialized = false;

    static {
        // Both tables are wrapped as unmodifiable, so they cannot change after class
        // initialization.
        Map<String, ADN_ID> map = new ArrayMap<>();
        map.put("1", ADN_ID.META);
        map.put("2", ADN_ID.ADMOB);
        map.put("16", ADN_ID.TENCENT);
        map.put("17", ADN_ID.CSJ);
        map.put("18", ADN_ID.MINTEGRAL);
        map.put("19", ADN_ID.PANGLE);
        map.put("20", ADN_ID.KUAISHOU);
        map.put("21", ADN_ID.SIGMOB);
        map.put("27", ADN_ID.CROSS_PROMOTION);
        map.put("40", ADN_ID.ADX);
        map.put("43", ADN_ID.BAIDU);
        map.put("44", ADN_ID.KLEVIN);
        map.put("63", ADN_ID.TAPTAP);
        // Put new ADNetwork here, and remember to update the ADN_ID in ADPluginBase.
        ADN_ID_MAP = Collections.unmodifiableMap(map);

        // TradPlus error code -> plugin error code
        Map<Integer, Integer> errorCodeMap = new ArrayMap<>();
        // Worked example: TradPlus code 1 maps to 0 and code 4 to the quota-limit code, while code
        // 8 or any other value maps to AD_ERROR_CODE_ERROR.
        errorCodeMap.put(1, 0);
        errorCodeMap.put(4, AD_ERROR_CODE_QUOTA_LIMIT);
        // Put new map here.
        ERROR_CODE_MAP = Collections.unmodifiableMap(errorCodeMap);
    }

    @Override
    protected String getPluginName() {
        return ADNetworkName;
    }

    @Override
    protected int getBannerADType() {
        // View type: the base class takes the banner's View from getBannerView instead of the SDK
        // placing it.
        return BANNER_AD_TYPE_VIEW;
    }

    @Override
    protected NativeADBase createNative() {
        return null;
    }

    @Override
    protected BannerADBase createBanner() {
        return new TradBanner();
    }

    @Override
    protected InterstitialADBase createInterstitial() {
        return new TradInterstitial();
    }

    @Override
    protected RewardedVideoADBase createVideo() {
        return new TradRewardedVideo();
    }

    @Override
    protected SplashADBase createSplash() {
        return new TradSplash();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        // Null when the preference is missing; the value goes unchanged to initSdk.
        String appid = webView.getPreferences().getString("tradplus_app_id", null);

        HashMap<String, String> map = new HashMap<>();
        map.put("channel", ACRAApplication.getChannelName(cordova.getContext()));
        // The channel segment is set before initSdk, so it is in place when the SDK starts.
        SegmentUtils.initCustomMap(map);
        TradPlusSdk.setAuthUID(cordova.getContext() , true);
        // The listener is set before initSdk so the init callback cannot be missed; the Sigmob
        // controller is registered before OnInitSuccess, so it exists by the time the base class
        // learns that init succeeded.
        TradPlusSdk.setTradPlusInitListener(() -> {
            customSigmobBeforeLoad();
            OnInitSuccess();
        });

        // GroMore is started before TradPlus initSdk, and only when its adapter class is present.
        customGromore();

        TradPlusSdk.initSdk(cordova.getContext(), appid);
    }

    public void customSigmobBeforeLoad() {
        if (mSigmobUserDataCustomControllerInitialized)
            return;

        mSigmobUserDataCustomControllerInitialized =true;
        SigmobUserDataCustomController.init(this);
    }

    private void customGromore() {
        try {
            // Reflection lets this code build and run without the GroMore adapter; only a static
            // getInstance is invoked, and any lookup or invoke failure is ignored. gm_app_id may
            // be null.
            Class aClass = Class.forName("com.gm.mediation.adapters.InitManager");
            Method getInstance = aClass.getDeclaredMethod("getInstance");
            if (Modifier.isStatic(getInstance.getModifiers())) {
                Object initManager = getInstance.invoke(null);
                Method initSDKwithMixCSJ = aClass.getMethod("initSDKwithMixCSJ", Context.class, String.class);
                String gmAppId = webView.getPreferences().getString("gm_app_id", null);
                initSDKwithMixCSJ.invoke(initManager, cordova.getContext(), gmAppId);
            }
        } catch (Exception e) {
            // Reflection failed, gm has not been imported, do nothing.
        }
    }

    private static ADN_ID convertADNID(TPAdInfo info) {
        // Worked example: adNetworkId "17" gives ADN_ID.CSJ, while an id missing from the table
        // gives ADN_ID.UNKNOWN.
        ADN_ID id = ADN_ID_MAP.get(info.adNetworkId);
        if (id == null) {
            return ADN_ID.UNKNOWN;
        }
        return id;
    }

    private static int convertErrorCode(TPAdError error) {
        // Unboxing is avoided until the null check, so unknown codes fall back instead of
        // throwing.
        Integer code = ERROR_CODE_MAP.get(error.getErrorCode());
        if (code == null) {
            return AD_ERROR_CODE_ERROR;
        }
        return code;
    }

    /**
     * Reports the serving network and its placement with TradPlus as the mediation layer; the CNY
     * eCPM string is parsed with Double.valueOf.
     */
    protected static void NotifyImpression(TPAdInfo info, String adType) {
        NotifyImpression(
                convertADNID(info),
                info.adSourcePlacementId,
                ADN_ID.TRADPLUS,
                info.tpAdUnitId,
                adType,
                Double.valueOf(info.ecpmcny)
        );
    }

    protected static void NotifyClick(TPAdInfo info) {
        NotifyClick(
                convertADNID(info),
                info.adSourcePlacementId,
                ADN_ID.TRADPLUS,
                info.tpAdUnitId
        );
    }

    /**
     * One instance per placement; each Load builds a fresh TPBanner with auto-show turned off, and
     * the wrapper shows it itself once it is ready.
     */
    private static class TradBanner extends BannerADBase {
        private TPBanner mBanner;
        private boolean mOnLoadedCalled = false;

        TradBanner() {
            setInstanceType(INSTANCE_TYPE_ONE_PER_PLACEMENT);
        }

        @Override
        protected void Load() {
            mBanner = new TPBanner(cordova.getActivity());

            DisplayMetrics dm = cordova.getContext().getResources().getDisplayMetrics();
            // Worked example: on a 1080x2340 screen the banner is 972x234, and a left margin of
            // (1080-972)/2 = 54 centers it horizontally at the bottom.
            int bannerWidth = (int) (dm.widthPixels * 0.9);
            int bannerHeight = (int) (dm.heightPixels * 0.1);

            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(bannerWidth, bannerHeight);
            flp.gravity = Gravity.BOTTOM;
            flp.leftMargin = (dm.widthPixels - bannerWidth) / 2;

            mBanner.setLayoutParams(flp);

            mBanner.setAdListener(new BannerAdListener() {
                @Override
                public void onAdClicked(TPAdInfo info) {
                    super.onAdClicked(info);
                    // The plugin callback fires first, then the click is sent to analytics.
                    mCallback.onClick();
                    NotifyClick(info);
                }

                // Polls every 100 ms on this thread's looper until the banner is ready, then
                // reports load success and shows it. There is no retry limit; a dispose ends it.
                private void waitForReadyAfterLoaded() {
                    if (mBanner == null) {
                        return;
                    }
                    if (mBanner.isReady()) {
                        mCallback.onLoadSuccess();
                        mBanner.showAd();
                    } else {
                        new Handler().postDelayed(this::waitForReadyAfterLoaded, 100);
                    }
                }

                @Override
                public void onAdLoaded(TPAdInfo info) {
                    super.onAdLoaded(info);

                    // 在一些情况下，这里会被反复回调，也可能在还没准备好时就被调用一次
                    // 只在第一次时等待广告完全准备好
                    if (!mOnLoadedCalled) {
                        mOnLoadedCalled = true;
                        new Handler().postDelayed(this::waitForReadyAfterLoaded, 100);
                    }
                }

                @Override
                public void onAdShowFailed(TPAdError error, TPAdInfo info) {
                    super.onAdShowFailed(error, info);
                    mCallback.onShowFailed(convertErrorCode(error), error.getErrorMsg());
                }

                @Override
                public void onAdLoadFailed(TPAdError error) {
                    super.onAdLoadFailed(error);
                    mCallback.onLoadFailed(convertErrorCode(error), error.getErrorMsg());
                }

                @Override
                public void onAdImpression(TPAdInfo info) {
                    super.onAdImpression(info);
                    NotifyImpression(info, CordovaAnalytics.ADType_Banner);
                }

                @Override
                public void onAdClosed(TPAdInfo info) {
                    super.onAdClosed(info);
                    mCallback.onClose();
                }

                @Override
                public void onBannerRefreshed() {
                    super.onBannerRefreshed();
                }
            });
            // Auto-show is turned off before loadAd so the SDK does not show on its own; showing
            // happens in the ready poll or in Show.
            mBanner.closeAutoShow();
            mBanner.loadAd(mPlacementID);
        }

        @Override
        protected void Show() {
            // Relies on Load having created mBanner.
            mBanner.showAd();
        }

        @Override
        protected View getBannerView() {
            return mBanner;
        }

        @Override
        protected void Dispose() {
            // Clearing mBanner also ends a pending ready poll, which checks for null on its next
            // tick.
            if (mBanner != null) {
                mBanner.onDestroy();
                mBanner = null;
            }
        }

        @Override
        protected boolean hasOnShowEvent() {
            // The banner wrapper never calls onShow, so the base class is told not to wait for a
            // show event.
            return false;
        }
    }

    /**
     * Creates a new TPInterstitial on each Load; on impression it reports onShow, analytics with
     * or without an exact eCPM, and the shared impression notice.
     */
    private static class TradInterstitial extends InterstitialADBase {
        TPInterstitial mAD;

        @Override
        protected void Load() {
            mAD = new TPInterstitial(cordova.getActivity(), mPlacementID);
            mAD.setAdListener(new InterstitialAdListener() {
                @Override
                public void onAdLoaded(TPAdInfo info) {
                    mCallback.onLoadSuccess();
                }

                @Override
                public void onAdFailed(TPAdError error) {
                    mCallback.onLoadFailed(convertErrorCode(error), error.getErrorMsg());
                }

                @Override
                public void onAdImpression(TPAdInfo info) {
                    mCallback.onShow();

                    // Only "exact" precision passes the parsed ecpm with CNY currency; any other
                    // precision reports the impression without a value.
                    if ("exact".equals(info.ecpmPrecision)) {
                        CordovaAnalytics.ReportADImpressionWithAccurateEcpm(
                                cordova.getContext(),
                                CordovaAnalytics.ADType_Interstitial,
                                info.adSourceName,
                                info.adSourcePlacementId,
                                TradPlusCordova.ADNetworkName,
                                mPlacementID,
                                info.isoCode,
                                "CNY",
                                Double.parseDouble(info.ecpm)
                        );
                    } else {
                        CordovaAnalytics.ReportADImpression(
                                cordova.getContext(),
                                CordovaAnalytics.ADType_Interstitial,
                                info.adSourceName,
                                info.adSourcePlacementId,
                                TradPlusCordova.ADNetworkName,
                                mPlacementID,
                                info.isoCode
                        );
                    }
                    NotifyImpression(info, CordovaAnalytics.ADType_Interstitial);
                }

                @Override
                public void onAdClicked(TPAdInfo info) {
                    mCallback.onClick();
                    NotifyClick(info);
                }

                @Override
                public void onAdClosed(TPAdInfo info) {
                    mCallback.onClose();
                }

                @Override
                public void onAdVideoStart(TPAdInfo info) {
                }

                @Override
                public void onAdVideoEnd(TPAdInfo info) {
                }

                @Override
                public void onAdVideoError(TPAdInfo info, TPAdError error) {
                    // FIXME: is it Show failed or close failed?
                    mCallback.onShowFailed(convertErrorCode(error), error.getErrorMsg());
                }
            });
            mAD.loadAd();
        }

        @Override
        protected void Show() {
            // When the ad is not ready, the show fails with the expired-require-reload code
            // instead of calling the SDK.
            if (mAD.isReady()) {
                mAD.showAd(cordova.getActivity(), "");
            } else {
                mCallback.onShowFailed(AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD, "needs reload");
            }
        }

        /**
         * Nothing is released here; the next Load replaces mAD.
         */
        @Override
        protected void Dispose() {
        }
    }

    /**
     * Has no Load step: Show creates the TPSplash on first use, reuses it on later calls, and sets
     * a new listener each time so callbacks use the current container.
     */
    private static class TradSplash extends SplashADBase {
        TPSplash mAD;

        @Override
        protected void Show(ViewGroup container) {
            if (mAD == null) {
                mAD = new TPSplash(cordova.getActivity(), mPlacementID);
            }

            mAD.setAdListener(new SplashAdListener() {
                @Override
                public void onAdLoaded(TPAdInfo info, TPBaseAd baseAd) {
                    // A fresh load is shown straight into the container passed to this Show call.
                    mAD.showAd(container);
                }

                @Override
                public void onAdLoadFailed(TPAdError error) {
                    // This code is only logged, so no failure reaches the plugin.
                    if (error.getErrorCode() == TRAD_ERROR_CODE_NO_NEED_TO_LOAD_AGAIN) {
                        Log.d(TAG, "onAdLoadFailed: no need to load again");
                    } else {
                        mCallback.onLoadFailed(convertErrorCode(error), error.getErrorMsg());
                    }
                }

                @Override
                public void onAdShowFailed(TPAdInfo info, TPAdError error) {
                    mCallback.onShowFailed(convertErrorCode(error), error.getErrorMsg());
                }

                @Override
                public void onAdImpression(TPAdInfo info) {
                    // The listener's default impression handling runs before the analytics report.
                    super.onAdImpression(info);

                    if ("exact".equals(info.ecpmPrecision)) {
                        CordovaAnalytics.ReportADImpressionWithAccurateEcpm(
                                cordova.getContext(),
                                CordovaAnalytics.ADType_Splash,
                                info.adSourceName,
                                info.adSourcePlacementId,
                                TradPlusCordova.ADNetworkName,
                                mPlacementID,
                                info.isoCode,
                                "CNY",
                                Double.parseDouble(info.ecpm)
                        );
                    } else {
                        CordovaAnalytics.ReportADImpression(
                                cordova.getContext(),
                                CordovaAnalytics.ADType_Splash,
                                info.adSourceName,
                                info.adSourcePlacementId,
                                TradPlusCordova.ADNetworkName,
                                mPlacementID,
                                info.isoCode
                        );
                    }
                    NotifyImpression(info, CordovaAnalytics.ADType_Splash);
                }

                @Override
                public void onAdClosed(TPAdInfo info) {
                    // Clears the container before onClose, so the splash view is gone when the
                    // plugin reacts.
                    container.removeAllViews();
                    mCallback.onClose();
                }

                @Override
                public void onAdClicked(TPAdInfo info) {
                    mCallback.onClick();
                    NotifyClick(info);
                }
            });

            // An ad that is already loaded, for example by the preload in Dispose, is shown at
            // once; otherwise loadAd runs and onAdLoaded shows it.
            if (mAD.isReady()) {
                mAD.showAd(container);
            } else {
                mAD.loadAd(null);
            }
        }

        @Override
        protected void Dispose() {
            // Removing the listener first means the preload below reports to no wrapper; its
            // result is used only by the isReady check in the next Show.
            mAD.setAdListener(null);
            // One-shot timer: after 1000 ms it cancels itself, which ends its thread, and starts
            // loading the next splash.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    mAD.loadAd(null);
                }
            }, 1000);
        }
    }

    /**
     * One instance per placement that also acts as its own reward listener; the TPReward and its
     * listeners are created on the first Load and reused afterwards.
     */
    private static class TradRewardedVideo extends RewardedVideoADBase implements RewardAdListener {
        private boolean hasReward = false;
        private TPReward mReward = null;

        TradRewardedVideo() {
            setInstanceType(INSTANCE_TYPE_ONE_PER_PLACEMENT);
        }

        @Override
        protected void Load() {
            if (mReward == null) {
                mReward = new TPReward(cordova.getActivity(), mPlacementID);
                mReward.setAdListener(this);
                // The per-layer listener only logs progress and does not touch mCallback.
                mReward.setAllAdLoadListener(new LoadAdEveryLayerListener() {
                    @Override
                    public void oneLayerLoaded(TPAdInfo info) {
                        Log.d(TAG, info.adSourceName);
                    }

                    // 每一层网络加载失败时的回调
                    @Override
                    public void oneLayerLoadFailed(TPAdError tpError, TPAdInfo info) {
                        Log.d(TAG, tpError.getErrorMsg());
                    }

                    @Override
                    public void oneLayerLoadStart(TPAdInfo info) {
                        Log.d(TAG, info.adSourceName);
                    }

                    @Override
                    public void onAdIsLoading(String s) {
                    }

                    @Override
                    public void onAdStartLoad(String s) {
                        Log.d(TAG, s);
                    }

                    @Override
                    public void onAdAllLoaded(boolean b) {
                    }

                    @Override
                    public void onBiddingEnd(TPAdInfo info, TPAdError tpAdError) {
                    }

                    @Override
                    public void onBiddingStart(TPAdInfo info) {
                    }
                });
            }

            // When an earlier load is still ready, success is reported at once without a new
            // request.
            if (mReward.isReady()) {
                mCallback.onLoadSuccess();
            } else {
                mReward.loadAd();
            }
        }

        @Override
        protected void Show() {
            // When the ad is not ready, the show fails with the expired-require-reload code.
            if (mReward.isReady()) {
                mReward.showAd(cordova.getActivity(), mUIName);
            } else {
                // FIXME: maybe not-loaded error?
                mCallback.onShowFailed(AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD, "not ready");
            }
        }

        @Override
        protected void Dispose() {
            // Resets the reward flag so the next show starts with no reward earned.
            hasReward = false;
        }

        @Override
        public void onAdLoaded(TPAdInfo info) {
            mCallback.onLoadSuccess();
        }

        @Override
        public void onAdImpression(TPAdInfo info) {
            mCallback.onShow();

            if ("exact".equals(info.ecpmPrecision)) {
                CordovaAnalytics.ReportADImpressionWithAccurateEcpm(
                        cordova.getContext(),
                        CordovaAnalytics.ADType_RewardedVideo,
                        info.adSourceName,
                        info.adSourcePlacementId,
                        TradPlusCordova.ADNetworkName,
                        mPlacementID,
                        info.isoCode,
                        "CNY",
                        Double.parseDouble(info.ecpm)
                );
            } else {
                CordovaAnalytics.ReportADImpression(
                        cordova.getContext(),
                        CordovaAnalytics.ADType_RewardedVideo,
                        info.adSourceName,
                        info.adSourcePlacementId,
                        TradPlusCordova.ADNetworkName,
                        mPlacementID,
                        info.isoCode
                );
            }
            NotifyImpression(info, CordovaAnalytics.ADType_RewardedVideo);
        }

        @Override
        public void onAdClicked(TPAdInfo info) {
            mCallback.onClick();
            NotifyClick(info);
        }

        @Override
        public void onAdReward(TPAdInfo info) {
            // The reward is only recorded here and reaches the plugin through onClose.
            hasReward = true;
        }

        @Override
        public void onAdClosed(TPAdInfo info) {
            // Worked example: closing after onAdReward passes true; closing before any reward
            // passes false.
            mCallback.onClose(hasReward);
        }

        @Override
        public void onAdVideoStart(TPAdInfo info) {
        }

        @Override
        public void onAdVideoError(TPAdInfo info, TPAdError error) {
            mCallback.onShowFailed(convertErrorCode(error), error.getErrorMsg());
        }

        @Override
        public void onAdVideoEnd(TPAdInfo info) {
        }

        @Override
        public void onAdFailed(TPAdError error) {
            // This code is reported as a load success rather than a failure; any other code is
            // mapped through convertErrorCode.
            if (error.getErrorCode() == TRAD_ERROR_CODE_NO_NEED_TO_LOAD_AGAIN) {
                mCallback.onLoadSuccess();
            } else {
                mCallback.onLoadFailed(convertErrorCode(error), error.getErrorMsg());
            }
        }
    }
}
