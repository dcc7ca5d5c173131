/*
 * Loads a banner ad from the network SDK in one of two modes: a normal waterfall load, or
 * client-side bidding where the bid price is reported first and the ad is handed over later.
 * loadCustomAd reads the placement config, has the shared init manager start the SDK, and then
 * calls request(), which loads the banner and routes the outcome by mode. In bidding,
 * getC2SBidding sets the mode and runs the first pass; a later loadCustomAd call finds
 * isBiddingLoaded set, sends the win notice and hands over the cached ad. loadFailed sends errors
 * to whichever listener the current mode uses, and clean releases the SDK objects.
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
import com.tapsdk.tapad.TapBannerAd;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.banner.TPBannerAdImpl;
import com.tradplus.ads.base.adapter.banner.TPBannerAdapter;
import com.tradplus.ads.base.common.TPError;

import java.util.HashMap;
import java.util.Map;

public class TapTapBanner extends TPBannerAdapter {
    private static final String TAG = "TapTapBanner";
    /**
     * Bid price read from the ad's media extra info, set only in bidding mode; setBidEcpm
     * truncates it to int.
     */
    private Long ecpmLevel;
    private String mPlacementId;
    private TapBannerAd mTapBannerAd;
    /**
     * Wrapper around the banner view handed to mediation, and the target of impression, click and
     * close events; null until a view is obtained.
     */
    private TPBannerAdImpl mTpBannerAd;
    private String mName;
    private TapAdNative tapAdNative;

    private TPBaseAdapter.OnC2STokenListener onC2STokenListener;
    /**
     * Set only by getC2SBidding and never reset here, so the adapter stays in bidding mode for all
     * later calls.
     */
    private boolean isC2SBidding;
    /**
     * True once a positive bid was reported; it makes the next request() reuse the loaded ad
     * instead of loading again.
     */
    private boolean isBiddingLoaded;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        // With no load listener, a waterfall load has nowhere to deliver its result; bidding mode
        // delivers through the bid listener instead.
        if (mLoadAdapterListener == null && !isC2SBidding) return;
        if (serverExtras != null && serverExtras.size() > 0) {
            mPlacementId = serverExtras.get("placementId");
            mName = serverExtras.get("name");
            // request() runs only after init succeeds; a repeat call after an earlier init also
            // reaches onSuccess.
            TapTapInitManager.getInstance().initSDK(context, localExtras, serverExtras, new TPInitMediation.InitCallback() {
                @Override
                public void onSuccess() {
                    request();
                }

                @Override
                public void onFailed(String error, String errorMsg) {
                    loadFailed(new TPError("Third-party network SDK failed to init"), error + "", errorMsg);
                }
            });
        } else {
            loadFailed(new TPError("Native Network or Custom Event adapter was configured incorrectly."), "", "");
        }
    }

    private void request() {
        // Second bidding pass: the ad was already loaded, so only the win notice and hand-over
        // remain.
        if (isC2SBidding && isBiddingLoaded) {
            if (mLoadAdapterListener != null) {
                // The win notice is sent before mediation is told the ad is loaded.
                setBidEcpm();
                mLoadAdapterListener.loadAdapterLoaded(mTpBannerAd);
            }
            return;
        }

        // The SDK loader is built from the current Activity, not from the context passed to
        // loadCustomAd.
        Activity activity = GlobalTradPlus.getInstance().getActivity();
        if (activity == null) {
            loadFailed(new TPError("Context is not Acvitiy context"), "","Context is not Acvitiy context");
            return;
        }

        tapAdNative = TapAdManager.get().createAdNative(activity);
        // mPlacementId must be a decimal integer string, because it becomes the numeric space id.
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(Integer.parseInt(mPlacementId))
                .build();
        tapAdNative.loadBannerAd(adRequest, new TapAdNative.BannerAdListener() {

            @Override
            public void onError(int code, String message) {
                Log.i(TAG, "onError , code :" + code + ", message :" + message);
                loadFailed(new TPError("Third-party network failed to provide an ad."), code + "", message);
            }

            @Override
            public void onBannerAdLoad(TapBannerAd bannerAd) {
                if (bannerAd == null) {
                    loadFailed(new TPError("Third-party network failed to provide an ad."), "", "onBannerAdLoad,but bannerAd == null");
                    return;
                }
                mTapBannerAd = bannerAd;
                // Only onAdValidShow reports an impression and only onDownloadClick reports a
                // click; onAdShow and onAdClick just log.
                bannerAd.setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Log.i(TAG, "onAdShow: ");
                    }

                    @Override
                    public void onAdClose() {
                        Log.i(TAG, "onAdClose: ");
                        // The wrapper is created after this listener is attached, so an event can
                        // arrive while it is still null.
                        if (mTpBannerAd != null) {
                            mTpBannerAd.adClosed();
                        }
                    }

                    @Override
                    public void onAdClick() {
                        Log.i(TAG, "onAdClick: ");
                    }

                    @Override
                    public void onDownloadClick() {
                        Log.i(TAG, "onDownloadClick: ");
                        if (mTpBannerAd != null) {
                            mTpBannerAd.adClicked();
                        }
                    }

                    @Override
                    public void onAdValidShow() {
                        Log.i(TAG, "onAdValidShow: ");
                        if (mTpBannerAd != null) {
                            mTpBannerAd.adShown();
                        }
                    }
                });
                View bannerView = bannerAd.getBannerView();
                // A loaded ad without a view cannot be shown, so it is reported as a failure.
                if (bannerView == null) {
                    loadFailed(new TPError("Third-party network failed to provide an ad."), "", "onBannerAdLoad,but bannerView == null");
                    return;
                }
                mTpBannerAd = new TPBannerAdImpl(null, bannerView);


                if (isC2SBidding) {
                    if (onC2STokenListener != null) {
                        Map<String, Object> resultMap = bannerAd.getMediaExtraInfo();
                        if (resultMap.containsKey("bid_price")) {
                            // The cast requires the SDK to store the price as a Long.
                            ecpmLevel = (Long) resultMap.get("bid_price");
                            Log.i(TAG, "bid price: " + ecpmLevel);
                            // In test mode a price of 0 or less becomes 2, so a test bid still
                            // succeeds and reports ecpm 2.0.
                            if (ecpmLevel <= 0 && TapTapInitManager.getInstance().isTestMode()) {
                                ecpmLevel = 2L;
                            }
                            if (ecpmLevel > 0) {
                                isBiddingLoaded = true;
                                Map<String, Object> bidInfo = new HashMap<>();
                                // Reported as a double, e.g. a price of 150 becomes 150.0.
                                bidInfo.put("ecpm", ecpmLevel.doubleValue());
                                onC2STokenListener.onC2SBiddingResult(bidInfo);
                            } else {
                                // A non-positive price outside test mode fails the bid, and
                                // isBiddingLoaded stays false.
                                onC2STokenListener.onC2SBiddingFailed("", "ecpmLevel is Empty");
                            }
                        } else {
                            onC2STokenListener.onC2SBiddingFailed("", "not contains bid_price");
                        }
                    }
                } else {
                    // Waterfall path: the ad goes straight to mediation.
                    if (mLoadAdapterListener != null) {
                        Log.i(TAG, "onBannerAdLoad: ");
                        mLoadAdapterListener.loadAdapterLoaded(mTpBannerAd);
                    }
                }
            }
        });
    }


    /**
     * In bidding mode the TPError is ignored and only code and message go to the bid listener; in
     * waterfall mode they are written into the error before it is delivered.
     */
    private void loadFailed(TPError error, String code, String msg) {
        if (isC2SBidding) {
            if (onC2STokenListener != null) {
                onC2STokenListener.onC2SBiddingFailed(code, msg);
            }
        } else {
            if (error != null && mLoadAdapterListener != null) {
                error.setErrorCode(code);
                error.setErrorMessage(msg);
                mLoadAdapterListener.loadAdapterLoadFailed(error);
            }
        }
    }


    /**
     * Sends the same int price as both the winning and the highest losing price, e.g. 150 for both
     * when ecpmLevel is 150. Any throwable is swallowed, so a failed notice still lets request()
     * report the ad as loaded.
     */
    private void setBidEcpm() {
        try {
            if (ecpmLevel != null) {
                Log.i(TAG, "TapBanner setBidEcpm: " + ecpmLevel);
                HashMap<String, Object> stringObjectHashMap = new HashMap<>();
                stringObjectHashMap.put("expect_cost_price", ecpmLevel.intValue()); // 提供给后台的竞胜价/价格
                stringObjectHashMap.put("highest_loss_price", ecpmLevel.intValue()); // 提供给后台的竞败价信息
                if (mTapBannerAd != null) {
                    mTapBannerAd.sendWinNotification(stringObjectHashMap);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLossNotifications(String winBidder, String priceCpm, String reason) {
        try {
            // The ×100 value appears only in the log, e.g. "1.5" logs 150; win_price is sent as
            // the original string. A non-numeric priceCpm throws here and is caught below, so no
            // notice is sent.
            Log.i(TAG, "setLossNotifications PriceCny : " + priceCpm + ", ecpm :" + (int) (Double.valueOf(priceCpm) * 100));
            HashMap<String, Object> stringObjectHashMap = new HashMap<>();
            stringObjectHashMap.put("win_price", priceCpm); // 提供给后台的竞价
            stringObjectHashMap.put("lose_reason", 1); // 提供给后台的竞败原因
            stringObjectHashMap.put("adn_id", 2); // 提供给后台的竞败方/填充高价方
            mTapBannerAd.sendLossNotification(stringObjectHashMap);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clean() {
        if (mTapBannerAd != null) {
            Log.i(TAG, "clean: ");
            // The listener is detached before dispose, so no events reach the adapter after
            // release; nulling the ad makes a repeat call skip this block.
            mTapBannerAd.setBannerInteractionListener(null);
            mTapBannerAd.dispose();
            mTapBannerAd = null;
        }

        if (tapAdNative != null) {
            tapAdNative.dispose();
        }
    }

    @Override
    public void getC2SBidding(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras, TPBaseAdapter.OnC2STokenListener C2SBiddingListener) {
        onC2STokenListener = C2SBiddingListener;
        isC2SBidding = true;
        loadCustomAd(context, localExtras, serverExtras);
    }


    @Override
    public String getNetworkName() {

        // The configured name wins, with "TapTap" as the fallback.
        return TextUtils.isEmpty(mName) ? "TapTap" : mName;
    }

    @Override
    public String getNetworkVersion() {

        // Fixed SDK version string reported to mediation.
        return "3.16.3.47";
    }
}
