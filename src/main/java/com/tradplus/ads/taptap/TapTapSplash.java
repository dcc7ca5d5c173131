/*
 * Connects TapTap splash ads to the TradPlus splash adapter, for both ordinary loads and
 * client-side (C2S) bidding. loadCustomAd reads the placement and name from the server extras and
 * starts the SDK through TapTapInitManager. request() then loads an ad with the current Activity.
 * In bidding mode, load results go to the C2S token listener as a price or a failure, and the
 * loaded ad is kept so a later load can report it without a second request. Otherwise, results go
 * to the load listener. showAd sends a win notification carrying the bid price before showing, and
 * clean releases the ad and the native loader.
 */
package com.tradplus.ads.taptap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapSplashAd;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.splash.TPSplashAdapter;
import com.tradplus.ads.base.common.TPError;

import java.util.HashMap;
import java.util.Map;

public class TapTapSplash  extends TPSplashAdapter {

    private static final String TAG = "TapTapSplash";
    private String mPlacementId;
    private String mName;
    private TapAdNative tapAdNative;
    private boolean isC2SBidding;
    /**
     * Bid price read from the ad's media extra info, set only in bidding mode. It stays null after
     * ordinary loads, so setBidEcpm then sends nothing.
     */
    private Long ecpmLevel;
    /**
     * Set after a bid succeeds, which makes request() hand back mTapSplashAd instead of loading
     * again.
     */
    private boolean isBiddingLoaded;

    /**
     * Stays 0 until the first skip or time-over callback reports a close, then becomes 1, so the
     * close is reported at most once even if both callbacks fire.
     */
    private int onAdClosed = 0;

    private TapSplashAd mTapSplashAd;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtras, Map<String, String> serverExtrasMap) {

        // With no load listener and no bidding in progress, no result could be delivered, so the
        // load is dropped.
        if (mLoadAdapterListener == null) {
            if (!isC2SBidding) {
                return;
            }
        }

        if (serverExtrasMap != null && serverExtrasMap.size() > 0) {

            // The placement id must parse as an int in request(). A non-numeric value throws
            // NumberFormatException there.
            mPlacementId = serverExtrasMap.get("placementId");
            mName = serverExtrasMap.get("name");

            // The ad request runs only from the init success callback, so the SDK is always
            // started before loadSplashAd.
            TapTapInitManager.getInstance().initSDK(context, localExtras, serverExtrasMap, new TPInitMediation.InitCallback() {
                @Override
                public void onSuccess() {

                    request();
                }

                @Override
                public void onFailed(String code, String message) {
                    loadFailed(new TPError("Third-party network SDK failed to init"), code + "", message);
                }
            });

        } else {
            loadFailed(new TPError("Native Network or Custom Event adapter was configured incorrectly."), "", "");
        }
    }

    private void request() {

        // This is the second load after a successful bid: it reports the ad cached by the bid
        // instead of requesting a new one.
        if (isC2SBidding && isBiddingLoaded) {
            if (mLoadAdapterListener != null) {
                setNetworkObjectAd(mTapSplashAd);
                mLoadAdapterListener.loadAdapterLoaded(null);
            }
            return;
        }

        // The SDK loads and shows through the app's current Activity taken from GlobalTradPlus,
        // not through the passed Context.
        Activity activity = GlobalTradPlus.getInstance().getActivity();
        if (activity == null) {
            loadFailed(new TPError("Context is not Acvitiy context"), "", "Context is not Acvitiy context");
            return;
        }

        tapAdNative = TapAdManager.get().createAdNative(activity);
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(Integer.parseInt(mPlacementId))
                .build();

        tapAdNative.loadSplashAd(adRequest, new TapAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {

                // Bidding errors go only to the C2S listener. Ordinary load errors are wrapped in
                // a TPError carrying the SDK's code and message.
                if (isC2SBidding) {
                    if (onC2STokenListener != null) {
                        onC2STokenListener.onC2SBiddingFailed(code + "", message);
                    }

                } else {
                    TPError tpError = new TPError("Third-party network failed to provide an ad.");
                    tpError.setErrorCode(code + "");
                    tpError.setErrorMessage(message);
                    Log.i(TAG, "code :" + code + ", message :" + message);
                    if (mLoadAdapterListener != null) {
                        mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                    }
                }
            }

            @Override
            public void onSplashAdLoad(TapSplashAd ad) {
                // A null ad goes through loadFailed, so it still reaches the correct listener in
                // both bidding and ordinary mode.
                if (ad == null) {
                    loadFailed(new TPError("Third-party network failed to provide an ad."), "", "onSplashAdLoad,but TapSplashAd == null");
                    return;
                }

                mTapSplashAd = ad;

                // Interaction callbacks are attached at load time, so they are already in place
                // when showAd runs.
                ad.setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdSkip() {
                        Log.i(TAG, "onAdSkip: ");
                        if (mShowListener != null && onAdClosed == 0) {
                            onAdClosed = 1;
                            mShowListener.onAdClosed();
                        }
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.i(TAG, "onAdTimeOver: ");
                        if (mShowListener != null && onAdClosed == 0) {
                            onAdClosed = 1;
                            mShowListener.onAdClosed();
                        }
                    }

                    @Override
                    public void onAdClick() {
                        Log.i(TAG, "onAdClick: ");
                        if (mShowListener != null) {
                            mShowListener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdShow() {
                        Log.i(TAG, "onAdShow: ");
                    }

                    @Override
                    public void onAdValidShow() {
                        Log.i(TAG, "onAdValidShow: ");
                        // Impressions are reported on the valid-show callback, while onAdShow only
                        // logs.
                        if (mShowListener != null) {
                            mShowListener.onAdShown();
                        }
                    }
                });


                Log.i(TAG, "onSplashAdLoad: ");

                if (isC2SBidding) {

                    if (onC2STokenListener != null) {

                        Map<String, Object> extraInfo = ad.getMediaExtraInfo();
                        // The bid price must come under "bid_price" as a Long. Without it the bid
                        // fails with "not contains bid_price".
                        if (extraInfo.containsKey("bid_price")) {
                            ecpmLevel = (Long) extraInfo.get("bid_price");
                            Log.i(TAG, "bid price: " + ecpmLevel);
                            // In test mode a non-positive price is replaced. For example, a bid of
                            // 0 becomes 2 and is reported as ecpm 2.0. Outside test mode a price
                            // of 0 fails the bid.
                            if (ecpmLevel <= 0) {
                                if (TapTapInitManager.getInstance().isTestMode()) {
                                    ecpmLevel = 2L;
                                }
                            }
                            if (ecpmLevel <= 0) {
                                onC2STokenListener.onC2SBiddingFailed("", "ecpmLevel is Empty");
                            } else {
                                isBiddingLoaded = true;

                                Map<String, Object> map = new HashMap<>();
                                // The price is passed to the bidding result as a double under
                                // "ecpm".
                                map.put("ecpm", ecpmLevel.doubleValue());
                                onC2STokenListener.onC2SBiddingResult(map);
                            }
                        } else {
                            onC2STokenListener.onC2SBiddingFailed("", "not contains bid_price");
                        }
                    }
                } else {

                    // In ordinary mode the ad is registered as the network object before the
                    // loaded callback, so the framework can reach it.
                    if (mLoadAdapterListener != null) {
                        setNetworkObjectAd(ad);
                        mLoadAdapterListener.loadAdapterLoaded(null);
                    }

                }
            }
        });
    }


    @Override
    public void showAd() {

        Activity activity = GlobalTradPlus.getInstance().getActivity();
        if (activity == null) {
            if (mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Context is not Acvitiy context"));
            }
            Log.i(TAG, "showAd, activity == null");
            return;
        }

        if (mTapSplashAd == null) {
            if (mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Unspecified error."));
            }
            Log.i(TAG, "showAd, but mTapSplashAd == null or mAdContainerView == null");
            return;
        }

        // The win notification is sent right before show, using the price stored during bidding.
        setBidEcpm();

        mTapSplashAd.show(activity);
    }


    /**
     * Routes a failure by mode. Bidding sends only the code and message to the C2S listener, while
     * ordinary loads write them into the TPError for the load listener.
     */
    private void loadFailed(TPError e, String code, String msg) {

        if (isC2SBidding) {
            if (onC2STokenListener != null) {
                onC2STokenListener.onC2SBiddingFailed(code, msg);
            }
            return;
        }

        if (e != null) {
            if (mLoadAdapterListener != null) {
                e.setErrorCode(code);
                e.setErrorMessage(msg);
                mLoadAdapterListener.loadAdapterLoadFailed(e);
            }
        }
    }

    private void setBidEcpm() {

        if (ecpmLevel != null) {

            try {
                Log.i(TAG, "TapSplashAd setBidEcpm: " + ecpmLevel);
                HashMap<String, Object> ext = new HashMap<>();
                // Both fields carry the bid price truncated to int. For example, a bid of 150
                // sends 150 in each.
                ext.put("expect_cost_price", ecpmLevel.intValue());
                ext.put("highest_loss_price",  ecpmLevel.intValue());
                if (mTapSplashAd != null) {
                    mTapSplashAd.sendWinNotification(ext);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public void setLossNotifications(String winBidder, String winPriceCNY, String loseReason) {

        try {
            // The log shows the price times 100 as an int, e.g. "1.5" logs 150, while the map
            // sends winPriceCNY unchanged. Any failure in parsing or sending is caught and
            // printed.
            Log.i(TAG, "setLossNotifications PriceCny : " + winPriceCNY + ", ecpm :" + (int) (Double.valueOf(winPriceCNY) * 100));
            HashMap<String, Object> ext = new HashMap<>();
            ext.put("win_price", winPriceCNY);
            ext.put("lose_reason", 1);
            ext.put("adn_id", 2);
            mTapSplashAd.sendLossNotification(ext);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void clean() {
        // The listener is detached before dispose so no callbacks reach this adapter afterwards.
        // The field is nulled so showAd reports an error instead of showing.
        if (mTapSplashAd != null) {
            mTapSplashAd.setSplashInteractionListener(null);
            mTapSplashAd.dispose();
            mTapSplashAd.destroyView();
            mTapSplashAd = null;
        }

        if (tapAdNative != null) {
            tapAdNative.dispose();
        }
    }

    @Override
    public boolean isReady() {
        // Readiness depends only on the base class's timeout check, not on whether an ad is held.
        return !isAdsTimeOut();
    }

    @Override
    public String getNetworkVersion() {
        return "3.16.3.47";
    }

    @Override
    public String getNetworkName() {
        // Uses the server-provided name when one was given, otherwise "TapTap".
        return TextUtils.isEmpty(mName) ? "TapTap" : mName;
    }

    private OnC2STokenListener onC2STokenListener;

    @Override
    public void getC2SBidding(Context context, Map<String, Object> localExtras, Map<String, String> serverExtrasMap, OnC2STokenListener c2sTokenListener) {
        // The listener and flag are set before loading, because every result callback checks
        // isC2SBidding to decide where to report.
        onC2STokenListener = c2sTokenListener;
        isC2SBidding = true;
        loadCustomAd(context, localExtras, serverExtrasMap);
    }
}
