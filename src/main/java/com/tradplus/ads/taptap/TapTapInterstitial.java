/*
 * Adapts the network's interstitial ad to the mediation framework for both a plain load and a
 * client-to-server (C2S) bidding pass. Loading first initialises the SDK through the shared init
 * manager, then request() fetches an ad. The result goes to the load listener, or in bidding mode
 * only the ad's price goes to the bid token listener. A later loadCustomAd after a successful bid
 * hands back the stored ad instead of requesting again. showAd sends a win notification with the
 * bid price before showing, and the interaction listener forwards click, close, error and
 * impression events to the show listener.
 */
package com.tradplus.ads.taptap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.interstitial.TPInterstitialAdapter;
import com.tradplus.ads.base.common.TPError;

import java.util.HashMap;
import java.util.Map;

public class TapTapInterstitial extends TPInterstitialAdapter {

    private static final String TAG = "TapTapInterstitial";
    /**
     * Must hold a decimal integer string, because request() parses it with Integer.parseInt to
     * build the ad request.
     */
    private String mPlacementId;
    private String mName;
    private TapAdNative tapAdNative;
    private TapInterstitialAd mTapInterstitialAd;
    /**
     * Set only by getC2SBidding and never cleared, so every later load result and failure on this
     * instance is routed to onC2STokenListener.
     */
    private boolean isC2SBidding;
    /**
     * Stays null until a bid price is read, so setBidEcpm sends nothing after a plain non-bidding
     * load.
     */
    private Long ecpmLevel;
    /**
     * Becomes true once a positive price has been reported; request() then reuses
     * mTapInterstitialAd instead of fetching again.
     */
    private boolean isBiddingLoaded;
    private TPBaseAdapter.OnC2STokenListener onC2STokenListener;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localParams, Map<String, String> serverParams) {

        // Returns silently when no one can receive a result. In bidding mode the load listener may
        // be null, because results go to the token listener.
        if (mLoadAdapterListener == null && !isC2SBidding) {
            return;
        }
        if (serverParams == null || serverParams.size() <= 0) {
            loadFailed(new TPError("Native Network or Custom Event adapter was configured incorrectly."), "", "");
            return;
        }
        mPlacementId = serverParams.get("placementId");
        mName = serverParams.get("name");

        // request() runs only after init succeeds; an init failure goes through loadFailed, so it
        // reaches whichever listener the current mode uses.
        TapTapInitManager.getInstance().initSDK(context, localParams, serverParams, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                request();
            }

            @Override
            public void onFailed(String code, String msg) {
                loadFailed(new TPError("Third-party network SDK failed to init"), code + "", msg);
            }
        });
    }

    private void request() {
        // An ad already fetched during C2S bidding is handed over without a new request
        if (isC2SBidding && isBiddingLoaded) {
            // Without a load listener nothing is reported, but the stored ad is kept.
            if (mLoadAdapterListener != null) {
                setNetworkObjectAd(mTapInterstitialAd);
                mLoadAdapterListener.loadAdapterLoaded(null);
            }
            return;
        }
        // Loading uses the framework's current activity rather than the passed context, and fails
        // when there is none.
        Activity activity = GlobalTradPlus.getInstance().getActivity();
        if (activity == null) {
            loadFailed(new TPError("Context is not Acvitiy context"),
                    "", "Context is not Acvitiy context");
            return;
        }
        tapAdNative = TapAdManager.get().createAdNative(activity);
        // For example, placementId "1001" becomes space id 1001.
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(Integer.parseInt(mPlacementId))
                .build(); //Placement ID
        tapAdNative.loadInterstitialAd(adRequest, new TapAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(TapInterstitialAd tapInterstitialAd) {
                if (tapInterstitialAd == null) {
                    loadFailed(new TPError("Third-party network failed to provide an ad."),
                            "", "onInterstitialAdLoad,but tapInterstitialAd == null");
                    return;
                }
                Log.i(TAG, "onInterstitialAdLoad: 获取广告素材成功");
                mTapInterstitialAd = tapInterstitialAd;
                // In bidding mode the ad is not reported as loaded yet; it waits in
                // mTapInterstitialAd for the follow-up loadCustomAd.
                if (isC2SBidding) {
                    if (onC2STokenListener != null) {
                        Map<String, Object> mediaMap = tapInterstitialAd.getMediaExtraInfo();
                        if (mediaMap.containsKey("bid_price")) {
                            ecpmLevel = (Long) mediaMap.get("bid_price");
                            Log.i(TAG, "bid price: " + ecpmLevel);
                            // In test mode a non-positive bid is replaced by a fixed price
                            if (ecpmLevel <= 0) {
                                if (TapTapInitManager.getInstance().isTestMode()) {
                                    ecpmLevel = 2L;
                                }
                            }
                            // Worked case: a bid_price of 0 in test mode becomes 2 and is reported
                            // as ecpm 2.0. Outside test mode, 0 stays 0 and bidding fails.
                            if (ecpmLevel <= 0) {
                                onC2STokenListener.onC2SBiddingFailed("", "ecpmLevel is Empty");
                            } else {
                                isBiddingLoaded = true;
                                Map<String, Object> biddingResult = new HashMap<>();
                                // The long price is reported as a double, e.g. 350 becomes 350.0.
                                biddingResult.put("ecpm", ecpmLevel.doubleValue());
                                onC2STokenListener.onC2SBiddingResult(biddingResult);
                            }
                        } else {
                            onC2STokenListener.onC2SBiddingFailed("", "not contains bid_price");
                        }
                    }
                } else {
                    if (mLoadAdapterListener != null) {
                        setNetworkObjectAd(mTapInterstitialAd);
                        mLoadAdapterListener.loadAdapterLoaded(null);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.i(TAG, "onError, code :" + code + ", message :" + message);
                loadFailed(new TPError("Third-party network failed to provide an ad."), code + "", message);
            }
        });
    }

    /**
     * Routes a failure by mode. In bidding the TPError is dropped and only code and message are
     * passed on. Otherwise the error's code and message are overwritten with the given ones before
     * reporting.
     */
    private void loadFailed(TPError tpError, String code, String msg) {
        if (isC2SBidding) {
            if (onC2STokenListener != null) {
                onC2STokenListener.onC2SBiddingFailed(code, msg);
            }
        } else {
            if (tpError != null && mLoadAdapterListener != null) {
                tpError.setErrorCode(code);
                tpError.setErrorMessage(msg);
                mLoadAdapterListener.loadAdapterLoadFailed(tpError);
            }
        }
    }

    /**
     * Sends the same price as both the expected cost and the highest loss price, narrowed to int;
     * a long of 350 is sent as 350. Any throwable is printed and swallowed so showing can
     * continue.
     */
    private void setBidEcpm() {
        if (ecpmLevel != null) {
            try {
                Log.i(TAG, "TapInterstitialAd setBidEcpm: " + ecpmLevel);
                HashMap<String, Object> winBidMap = new HashMap<>();
                winBidMap.put("expect_cost_price", ecpmLevel.intValue());
                winBidMap.put("highest_loss_price", ecpmLevel.intValue());
                if (mTapInterstitialAd != null) {
                    mTapInterstitialAd.sendWinNotification(winBidMap);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

        }
    }

    @Override
    public void showAd() {
        if (mTapInterstitialAd == null) {
            if (mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Didn't find valid adv.Show Failed"));
            }
            return;
        }
        Activity activity = GlobalTradPlus.getInstance().getActivity();
        if (activity == null) {
            if (mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Context is not Acvitiy context"));
            }
            return;
        }
        Log.i(TAG, "showAd: ");
        // The win notification goes out before show() on every showAd call; nothing is sent when
        // ecpmLevel is null.
        setBidEcpm();
        // The listener is attached just before showing so display events reach mShowListener.
        mTapInterstitialAd.setInteractionListener(mInteractionListener);
        mTapInterstitialAd.show(activity);
    }

    @Override
    public void setLossNotifications(String winADNName, String price, String lossReason) {
        try {
            // The price string is parsed only for this log, scaled by 100 and truncated: "1.5"
            // logs ecpm 150. The notification itself carries the original string.
            Log.i(TAG, "setLossNotifications PriceCny : " + price + ", ecpm :" + (int) (Double.valueOf(price) * 100));
            HashMap<String, Object> loseBidMap = new HashMap<>();
            loseBidMap.put("win_price", price);
            loseBidMap.put("lose_reason", 1);
            loseBidMap.put("adn_id", 2);
            // Any exception in this block, including one from parsing a non-numeric price, is
            // printed and swallowed, and the loss report is skipped.
            mTapInterstitialAd.sendLossNotification(loseBidMap);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean isReady() {
        // Readiness depends only on the framework's ad timeout, not on whether an ad is stored.
        return !isAdsTimeOut();
    }

    @Override
    public String getNetworkName() {
        // Falls back to "TapTap" when the server gave no name or an empty one.
        return TextUtils.isEmpty(mName) ? "TapTap" : mName;
    }

    @Override
    public void clean() {
        if (mTapInterstitialAd != null) {
            // The listener is detached before dispose so no further events reach mShowListener.
            mTapInterstitialAd.setInteractionListener(null);
            mTapInterstitialAd.dispose();
            mTapInterstitialAd = null;
        }
        if (tapAdNative != null) {
            tapAdNative.dispose();
        }
    }

    @Override
    public String getNetworkVersion() {
        return "3.16.3.47";
    }

    @Override
    public void getC2SBidding(Context context, Map<String, Object> localParams, Map<String, String> serverParams, TPBaseAdapter.OnC2STokenListener c2STokenListener) {
        // The listener and flag must be set before loadCustomAd so the early return there is
        // skipped and results go to the bidding path.
        onC2STokenListener = c2STokenListener;
        isC2SBidding = true;
        loadCustomAd(context, localParams, serverParams);
    }

    /**
     * Maps SDK display callbacks onto the show listener; onAdError is reported as a video error.
     */
    private final TapInterstitialAd.InterstitialAdInteractionListener mInteractionListener = new TapInterstitialAd.InterstitialAdInteractionListener() {
        @Override
        public void onAdShow() {
            // Only logged; the impression is reported from onAdValidShow instead.
            Log.i(TAG, "onShow");

        }

        @Override
        public void onAdClose() {
            Log.i(TAG, "onAdClose");
            if (mShowListener != null) {
                mShowListener.onAdClosed();
            }

        }

        @Override
        public void onAdError() {
            Log.i(TAG, "onAdError");
            if (mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Didn't find valid adv.Show Failed"));
            }

        }

        @Override
        public void onAdValidShow() {
            Log.i(TAG, "onAdValidShow: ");
            if (mShowListener != null) {
                // The framework counts the impression here, not in onAdShow.
                mShowListener.onAdShown();
            }

        }

        @Override
        public void onAdClick() {
            Log.i(TAG, "onAdClick: ");
            if (mShowListener != null) {
                mShowListener.onAdClicked();
            }

        }


    };
}
