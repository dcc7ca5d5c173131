/*
 * Connects the network's feed-ad SDK to the mediation framework's native-ad adapter. loadCustomAd
 * reads server and local extras and initialises the SDK, then request() loads one feed ad. That ad
 * goes either to template rendering in loadExpressNative or into a self-rendered TapTapNativeAd.
 * In client-to-server bidding mode the same path stops after reading the ad's bid_price and
 * reporting it as ecpm. The ad, its rendered view and the price stay in fields, so a later
 * loadCustomAd on the same instance with isBiddingLoaded set delivers the cached ad without a new
 * request. Failures go through loadFailed, and the SDK's download and install events are forwarded
 * to mDownloadListener.
 */
package com.tradplus.ads.taptap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.VideoOption;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdapter;
import com.tradplus.ads.base.common.TPError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TapTapNative extends TPNativeAdapter {

    public static final String TAG = "TapTapNative";

    /**
     * Call-to-action text from the local extras key tap_native_cta; passed only to the
     * self-rendered TapTapNativeAd constructor and stays null when absent.
     */
    private String nativeCTAText;
    /**
     * Set only when local extras carry the string "true" under need_down_load_img; forwarded to
     * downloadAndCallback for self-rendered ads.
     */
    private boolean mNeedDownloadImg = false;
    /**
     * Created on each request from the current activity and disposed in clean(); kept so the
     * cached bidding pass can build TapTapNativeAd later.
     */
    private TapAdNative tapAdNative;
    /**
     * First ad of the last successful load; also the target of setLossNotifications.
     */
    private TapFeedAd tapFeedAd;
    private TapTapNativeAd tapTapNativeAd;
    /**
     * Rendered template view stored by onRenderSuccess, used when a won bid is delivered in
     * template mode.
     */
    private View mAdContainer;
    private String mPlacementId;
    private String mName;
    /**
     * 模板渲染
     */
    private int mIsTemplateRending;

    /**
     * Template size passed to FeedOption; defaults are filled in initRequestParams.
     */
    private int mAdWidth;
    private int mAdHeight;
    /**
     * Zero means no background colour is applied to the rendered view, so a colour value of
     * exactly 0 is never set.
     */
    private int mBackgroundColor;

    //C2S parameters
    private TPBaseAdapter.OnC2STokenListener onC2STokenListener;
    /**
     * Set by getC2SBidding and never cleared, so every later failure on this instance goes to the
     * bidding listener instead of the load listener.
     */
    private boolean isC2SBidding;
    /**
     * Set once a positive bid has been reported; it switches the init callback in loadCustomAd
     * from requesting a new ad to delivering the cached one.
     */
    private boolean isBiddingLoaded;
    /**
     * Bid price read from the ad's media extra info.
     */
    private Long ecpmLevel;   //ecpm

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        // Without a load listener there is nowhere to report a result, unless bidding mode
        // supplies onC2STokenListener.
        if (mLoadAdapterListener == null && !isC2SBidding) {
            return;
        }

        initRequestParams(context, serverExtras, localExtras);
        // Without server extras initRequestParams has already reported the failure.
        if (serverExtras == null || serverExtras.size() <= 0) {
            return;
        }

        TapTapInitManager.getInstance().initSDK(context, localExtras, serverExtras, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                // Delivery pass after a bid: reuse the ad loaded in the first pass rather than
                // requesting again.
                if (isC2SBidding && isBiddingLoaded) {

                    // mAdContainer is the view kept from onRenderSuccess during the bidding pass.
                    if (mIsTemplateRending == 1) {
                        tapTapNativeAd = new TapTapNativeAd(tapAdNative, tapFeedAd, mAdContainer);
                        tapTapNativeAd.setEcpmLevel(ecpmLevel);
                        if (null != mLoadAdapterListener) {
                            mLoadAdapterListener.loadAdapterLoaded(tapTapNativeAd);
                        }
                    } else {
                        // Self-rendered ads go through downloadAndCallback with the image flag, as
                        // in the non-bidding path of request().
                        tapTapNativeAd = new TapTapNativeAd(tapAdNative, tapFeedAd, nativeCTAText);
                        tapTapNativeAd.setEcpmLevel(ecpmLevel);
                        downloadAndCallback(tapTapNativeAd, mNeedDownloadImg);
                    }
                    return;
                }
                request();
            }

            @Override
            public void onFailed(String error_code, String error_msg) {
                Log.i(TapTapNative.TAG, "onFailed: ");
                loadFailed(new TPError("Third-party network SDK failed to init"), error_code + "", error_msg);
            }
        });
    }


    private void request() {
        // The SDK ad object is built from the framework's current activity, not from the context
        // passed to loadCustomAd; with no activity the load fails.
        Activity activity = GlobalTradPlus.getInstance().getActivity();
        if (activity == null) {
            loadFailed(new TPError( "Context is not Acvitiy context"), "","");
            return;
        }
        tapAdNative = TapAdManager.get().createAdNative(activity);
        // The placement id from server extras is used as a numeric space id.
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(Integer.parseInt(mPlacementId))
                .build();

        tapAdNative.loadFeedAd(adRequest, new TapAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i(TapTapNative.TAG, "onError, code :" + code + ", message :" + message);
                loadFailed(new TPError( "Third-party network failed to provide an ad."), "","onError");
            }

            @Override
            public void onFeedAdLoad(List<TapFeedAd> ads) {
                if (ads == null || ads.size() <= 0) {
                    loadFailed(new TPError( "Third-party network failed to provide an ad."), "","list == null");
                    return;
                }

                // Only the first ad in the list is used; any others are ignored.
                TapFeedAd tapFeedAd = ads.get(0);
                if (tapFeedAd == null) {
                    loadFailed(new TPError( "Third-party network failed to provide an ad."), "","onFeedAdLoad,but tapFeedAd == null");
                    return;
                }
                // Stored in the field so the bidding delivery pass, the loss notification and
                // template events can reach it.
                TapTapNative.this.tapFeedAd = tapFeedAd;
                // The download listener is attached before either branch, so install events reach
                // mDownloadListener in both rendering modes.
                TapTapNative.this.tapFeedAd.setDownloadListener(downloadListener);
                // A value of 1 from is_template_rendering selects SDK template rendering; any
                // other value, including the default 0, selects self-rendering.
                if (mIsTemplateRending == 1) {
                    loadExpressNative(tapFeedAd);
                } else {
                    //C2S bidding
                    if (isC2SBidding) {
                        if (onC2STokenListener != null) {
                            Map<String, Object> mediaExtraInfo = tapFeedAd.getMediaExtraInfo();
                            // Example: bid_price 150 puts ecpm 150.0 into bidInfo. bid_price 0
                            // becomes 2 in test mode so bidding can proceed. Outside test mode, 0
                            // fails the bid.
                            if (mediaExtraInfo.containsKey("bid_price")) {
                                ecpmLevel = (Long)mediaExtraInfo.get("bid_price");
                                Log.i(TAG, "bid price: " + ecpmLevel);

                                if (ecpmLevel <= 0 && TapTapInitManager.getInstance().isTestMode()) {
                                    ecpmLevel = 2L;
                                }

                                if (ecpmLevel <= 0) {
                                    onC2STokenListener.onC2SBiddingFailed("", "ecpmLevel is Empty");
                                    return;
                                }

                                // Marks the cached ad as ready for the delivery pass in
                                // loadCustomAd.
                                isBiddingLoaded = true;
                                Map<String, Object> bidInfo = new HashMap<>();
                                bidInfo.put("ecpm", ecpmLevel.doubleValue());
                                onC2STokenListener.onC2SBiddingResult(bidInfo);
                            } else {
                                onC2STokenListener.onC2SBiddingFailed("", "not contains bid_price");
                            }
                        }
                        // In bidding mode nothing is delivered yet; the ad waits for a later
                        // loadCustomAd call.
                        return;
                    }

                    Log.i(TAG, "onFeedAdLoad: ");
                    tapTapNativeAd = new TapTapNativeAd(tapAdNative, tapFeedAd, nativeCTAText);
                    downloadAndCallback(tapTapNativeAd, mNeedDownloadImg);
                }

            }
        });
    }


    private void loadExpressNative(TapFeedAd tapFeedAd) {
        Activity activity = GlobalTradPlus.getInstance().getActivity();
        if (activity == null) {
            loadFailed(new TPError( "Context is not Acvitiy context"), "","");
            return;
        }
        Log.i(TAG, "loadExpressNative: ");
        // The render listener is set before render(), so the render result and later click, close
        // and valid-impression events are all caught.
        tapFeedAd.setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {

            @Override
            public void onRenderSuccess(View tapFeedAdView) {
                if (tapFeedAdView == null) {
                    loadFailed(new TPError( "Third-party network failed to provide an ad."), "","tapFeedAdView == null");
                    return;
                }

                if (mBackgroundColor != 0) {
                    tapFeedAdView.setBackgroundColor(mBackgroundColor);
                }
                mAdContainer = tapFeedAdView;
                Log.i(TapTapNative.TAG, "onRenderSuccess: ");


              //C2S bidding
                if (isC2SBidding) {
                    // Same bid handling as the self-rendered branch in request(), but it runs only
                    // after rendering succeeds, so mAdContainer is already set for the delivery
                    // pass.
                    if (onC2STokenListener != null) {
                        Map<String, Object> mediaExtraInfo = tapFeedAd.getMediaExtraInfo();
                        if (mediaExtraInfo.containsKey("bid_price")) {
                            ecpmLevel = (Long)mediaExtraInfo.get("bid_price");
                            Log.i(TAG, "bid price: " + ecpmLevel);

                            if (ecpmLevel <= 0 && TapTapInitManager.getInstance().isTestMode()) {
                                ecpmLevel = 2L;
                            }

                            if (ecpmLevel <= 0) {
                                onC2STokenListener.onC2SBiddingFailed("", "ecpmLevel is Empty");
                                return;
                            }

                            isBiddingLoaded = true;
                            Map<String, Object> bidInfo = new HashMap<>();
                            bidInfo.put("ecpm", ecpmLevel.doubleValue());
                            onC2STokenListener.onC2SBiddingResult(bidInfo);
                        } else {
                            onC2STokenListener.onC2SBiddingFailed("", "not contains bid_price");
                        }
                    }
                    return;
                }

                // The template ad wraps the rendered view; the click, close and show callbacks
                // below are routed to this instance once it exists.
                tapTapNativeAd = new TapTapNativeAd(tapAdNative, tapFeedAd, tapFeedAdView);

                if (null != mLoadAdapterListener) {
                    mLoadAdapterListener.loadAdapterLoaded(tapTapNativeAd);
                }

            }

            @Override
            public void onRenderFail(View tapFeedAdView, TapFeedAd tapFeedAd, int code, String message) {
                Log.i(TapTapNative.TAG, "onError, code :" + code + ", message :" + message);
                loadFailed(new TPError( "Third-party network failed to provide an ad."), code + "","onError");
            }

            @Override
            public void onAdShow(View tapFeedAdView) {

            }

            @Override
            public void onAdClicked(View tapFeedAdView) {
                Log.i(TAG, "onAdClicked: ");
                // tapTapNativeAd is null until the ad is built, so events arriving before then are
                // dropped.
                if (tapTapNativeAd != null) {
                    tapTapNativeAd.adClicked();
                }
            }

            @Override
            public void onAdClosed(View tapFeedAdView) {
                Log.i(TAG, "onAdClosed: ");
                if (tapTapNativeAd != null) {
                    tapTapNativeAd.adClosed();
                }
            }

            // Only the valid-impression callback counts as shown; onAdShow does nothing.
            @Override
            public void onAdValidShow(View tapFeedAdView) {
                Log.i(TAG, "有效曝光回调 onAdValidShow: ");
                if (tapTapNativeAd != null) {
                    tapTapNativeAd.adShown();
                }
            }
        });

        // Width and height come from initRequestParams; video always autoplays.
        FeedOption feedOption = new FeedOption.Builder()
                .expressWidth(mAdWidth)
                .expressHeight(mAdHeight)
                .videoOption(new VideoOption.Builder()
                        .autoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS)
                        .build())
                .build();

        // The render result arrives through the listener set above.
        tapFeedAd.render(activity, feedOption);
    }


    //Ad loading failed: reported to the bidding listener in C2S mode, otherwise to the load listener
    private void loadFailed(TPError tpError, String code, String msg) {
        if (isC2SBidding) {
            if (onC2STokenListener != null) {
                onC2STokenListener.onC2SBiddingFailed(code, msg);
            }
            return;
        }

        // The error's code and message are overwritten with the supplied strings before reporting.
        if (tpError != null && mLoadAdapterListener != null) {
            tpError.setErrorCode(code);
            tpError.setErrorMessage(msg);

            mLoadAdapterListener.loadAdapterLoadFailed(tpError);
        }
    }

    private void initRequestParams(Context context, Map<String, String> serverExtras, Map<String, Object> localExtras) {
        if (serverExtras != null && serverExtras.size() > 0) {
            // placementId is needed by request(); name overrides the network name returned by
            // getNetworkName.
            mPlacementId = serverExtras.get("placementId");
            mName = serverExtras.get("name");

            String isRendering = serverExtras.get("is_template_rendering");
            if (!TextUtils.isEmpty(isRendering)) {
                mIsTemplateRending = Integer.parseInt(isRendering);
            }

            if (localExtras != null && localExtras.size() > 0) {
                // Only the exact string "true" enables image download; the value is read as a
                // String.
                if (localExtras.containsKey("need_down_load_img") && ((String) localExtras.get("need_down_load_img")).equals("true")) {
                    mNeedDownloadImg = true;
                }

                if (localExtras.containsKey("tap_native_cta")) {
                    nativeCTAText = (String) localExtras.get("tap_native_cta");
                }

                if (localExtras.containsKey("com_tp_ad_width")) {
                    Object valObj = localExtras.get("com_tp_ad_width");
                    // Width or height values that are not Integer are ignored, leaving the field
                    // unchanged.
                    if (valObj instanceof Integer) {
                        mAdWidth = (int) valObj;
                    }
                }

                if (localExtras.containsKey("com_tp_ad_height")) {
                    Object valObj = localExtras.get("com_tp_ad_height");
                    if (valObj instanceof Integer) {
                        mAdHeight = (int) valObj;
                    }
                }

                // These width and height defaults only apply when localExtras is non-empty;
                // otherwise both stay 0 when passed to the template.
                if (mAdWidth <= 0) {
                    // Example: a missing or zero width falls back to the screen width in pixels.
                    mAdWidth = context.getResources().getDisplayMetrics().widthPixels;
                }

                if (mAdHeight <= 0) {
                    // A non-positive height becomes -2 and is passed to expressHeight unchanged.
                    mAdHeight = -2;
                }

                if (localExtras.containsKey("native_color")) {
                    Object valObj = localExtras.get("native_color");
                    if (valObj instanceof Integer) {
                        mBackgroundColor = (int) valObj;
                    }
                }
            }


        } else {
            // With no server extras there is no placement id, so the load fails before any request
            // is made.
            loadFailed(new TPError("Native Network or Custom Event adapter was configured incorrectly."), "","");
        }
    }

    /**
     * Forwards the SDK's download lifecycle to the framework's mDownloadListener. The SDK
     * callbacks carry no ids, sizes or names, so zeros and nulls are passed, and only progress
     * carries a value.
     */
    private TapAppDownloadListener downloadListener = new TapAppDownloadListener() {
        @Override
        public void onDownloadStart() {
            Log.i(TapTapNative.TAG, "onDownloadStart: ");
            if (null != mDownloadListener) {
                mDownloadListener.onDownloadStart(0, 0, null, null);
            }
        }

        @Override
        public void onDownloadComplete() {
            Log.i(TapTapNative.TAG, "onDownloadComplete: ");
            if (null != mDownloadListener) {
                mDownloadListener.onDownloadFinish(0, 0, null, null);
            }
        }

        @Override
        public void onUpdateDownloadProgress(int currentProgress) {
            Log.i(TapTapNative.TAG, "onUpdateDownloadProgress: " + currentProgress);
            if (null != mDownloadListener) {
                mDownloadListener.onDownloadUpdate(0, 0, null, null, currentProgress);
            }
        }

        @Override
        public void onDownloadError() {
            Log.i(TapTapNative.TAG, "onDownloadError: ");
            if (null != mDownloadListener) {
                mDownloadListener.onDownloadFail(0, 0, null, null);
            }
        }

        // The idle state is not forwarded.
        @Override
        public void onIdle() {

        }

        @Override
        public void onInstalled() {
            Log.i(TapTapNative.TAG, "onInstalled: ");
            if (null != mDownloadListener) {
                mDownloadListener.onInstalled(0, 0, null, null);
            }
        }
    };

    @Override
    public void setLossNotifications(String winBidder, String winPrice, String lossReason) {
        try {
            // Example: winPrice "1.5" logs ecpm 150, which goes only to the log. A non-numeric
            // winPrice throws here and is caught below, so no notification is sent.
            Log.i(TAG, "setLossNotifications PriceCny : " + winPrice + ", ecpm :" + (int) (Double.valueOf(winPrice) * 100));

            Map<String, Object> jsonMap = new HashMap<String, Object>();
            // The winning price is sent as the original string along with fixed lose_reason and
            // adn_id codes.
            jsonMap.put("win_price", winPrice);
            jsonMap.put("lose_reason", 1);
            jsonMap.put("adn_id", 2);

            // No notification is sent if no ad was loaded.
            if (tapFeedAd != null) {
                tapFeedAd.sendLossNotification(jsonMap);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clean() {
        // tapAdNative is null if request() never ran.
        if (tapAdNative != null) {
            tapAdNative.dispose();
        }
    }


    @Override
    public void getC2SBidding(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras, TPBaseAdapter.OnC2STokenListener onC2STokenListener) {
        // Bidding mode reuses the ordinary load path; the flag redirects its results to this
        // listener.
        this.onC2STokenListener = onC2STokenListener;
        isC2SBidding = true;
        loadCustomAd(context, localExtras, serverExtras);
    }


    @Override
    public String getNetworkVersion() {
        return "3.16.3.47";
    }

    @Override
    public String getNetworkName() {
        // mName comes from server extras; if it is empty or missing, the fixed name is returned.
        if (!TextUtils.isEmpty(mName)) {
            return mName;
        } else {
            return "TapTap";
        }
    }
}
