/*
 * Loads and shows TapTap rewarded videos for TradPlus, either as a plain load or as a client-side
 * bid. loadCustomAd reads the placement, display name, always-reward flag and user data, then
 * starts the SDK and calls request once that succeeds. request loads an ad and, when it is cached,
 * either reports it as loaded or, in bidding mode, reads its bid price and reports that to the
 * bidding listener. A later load call then reuses the cached ad. showAd sends the stored price as
 * a win notification before showing, and the interaction listener turns SDK events into
 * show-listener calls, holding the reward until close. loadFailed sends errors to the bidding
 * listener or the load listener according to the mode.
 */
package com.tradplus.ads.taptap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.reward.TPRewardAdapter;
import com.tradplus.ads.base.common.TPError;

import java.util.HashMap;
import java.util.Map;

public class TapTapRewardVideo extends TPRewardAdapter {
    private static final String TAG = "TapTapRewardVideo";
    /**
     * Set only by getC2SBidding; receives the bid result or bid failure in bidding mode.
     */
    private TPBaseAdapter.OnC2STokenListener onC2STokenListener;
    private String mPlacementId, mName;
    private TapRewardVideoAd mTapRewardVideoAd;
    private String userId, customData;
    /**
     * hasGrantedReward is written by onRewardVerify and read on close; alwaysRewardUser comes from
     * the server's always_reward value.
     */
    private boolean hasGrantedReward = false, alwaysRewardUser;
    /**
     * isC2SBidding is switched on by getC2SBidding; isBiddingLoaded becomes true only after a
     * positive bid price has been reported.
     */
    private boolean isC2SBidding, isBiddingLoaded;
    private TapAdNative tapAdNative;
    private Long ecpmLevel;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localMap, Map<String, String> serverMap) {
        // Without a load listener, only a bidding call goes on; any other call returns with no
        // callback at all.
        if (mLoadAdapterListener == null && !isC2SBidding) {
            return;
        }
        if (serverMap != null && serverMap.size() > 0) {
            mPlacementId = serverMap.get("placementId");
            mName = serverMap.get("name");

            if (!TextUtils.isEmpty(serverMap.get("always_reward"))) {
                // Only the value 1 turns the flag on, so "1" gives true and "0" gives false; a
                // non-numeric value makes parseInt throw.
                alwaysRewardUser = Integer.parseInt(serverMap.get("always_reward")) == 1;
            }

            if (localMap != null && localMap.size() > 0) {
                if (localMap.containsKey("user_id")) {
                    userId = (String) localMap.get("user_id");
                }
                if (localMap.containsKey("custom_data")) {
                    customData = (String) localMap.get("custom_data");
                }
            }


            // request runs only from the success callback, so no ad is requested before the SDK
            // has started.
            TapTapInitManager.getInstance().initSDK(context, localMap, serverMap, new TPInitMediation.InitCallback() {
                @Override
                public void onSuccess() {
                    request();
                }

                @Override
                public void onFailed(String error, String message) {
                    loadFailed(new TPError("Third-party network SDK failed to init"), error+"", message);
                }
            });
        } else {
            // A null or empty server map fails at once, and loadFailed routes the failure by mode.
            loadFailed(new TPError("Native Network or Custom Event adapter was configured incorrectly."), "", "");
        }
    }

    private void request() {
        // When a bidding load has already cached an ad, a later load call reports that cached ad
        // as loaded without a new request, though the SDK init above still runs first.
        if (isC2SBidding && isBiddingLoaded) {
            if (mLoadAdapterListener != null) {
                setNetworkObjectAd(mTapRewardVideoAd);
                mLoadAdapterListener.loadAdapterLoaded(null);
            }
            return;
        }
        Activity activity = GlobalTradPlus.getInstance().getActivity();

        if (activity == null) {
            loadFailed(new TPError("Context is not Acvitiy context"), "", "Context is not Acvitiy context");
            return;
        }
        // A new loader is created for each request and kept so clean() can dispose of it.
        tapAdNative = TapAdManager.get().createAdNative(activity);

        AdRequest.Builder builder = new AdRequest.Builder();
        // The placement id must be numeric, because parseInt throws on anything else.
        builder.withSpaceId(Integer.parseInt(mPlacementId));
        if (!TextUtils.isEmpty(userId)) {
            Log.i(TAG, "RewardData: userId : " + userId);
            builder.withUserId(userId);
        }

        if (!TextUtils.isEmpty(customData)) {
            Log.i(TAG, "RewardData: customData : " + customData);
            builder.withExtra1(customData);
        }
        tapAdNative.loadRewardVideoAd(builder.build(), new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i(TAG, "onError, code :" + code + ", message :" + message);
                loadFailed(new TPError("Third-party network failed to provide an ad."), code+"", message);
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd) {
                // Load success only logs; the loaded callback waits until the creative is cached.
                Log.i(TAG, "onRewardVideoAdLoad: 获取广告成功");
            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd rewardVideoAd) {
                if (rewardVideoAd == null) {
                    loadFailed(new TPError("Third-party network failed to provide an ad."), "", "onRewardVideoCached,but rewardVideoAd == null");

                    return;
                }
                Log.i(TAG, "onRewardVideoCached: 获取广告素材成功");
                mTapRewardVideoAd = rewardVideoAd;
                if (isC2SBidding) {
                    if (onC2STokenListener != null) {
                        Map map_ext = rewardVideoAd.getMediaExtraInfo();
                        if (map_ext.containsKey("bid_price")) {
                            ecpmLevel = (Long) map_ext.get("bid_price");
                            Log.i(TAG, "bid price: " + ecpmLevel);

                            // In test mode, a non-positive price is raised to 2 so it passes the
                            // check below; outside test mode, a price of 0 fails the bid.
                            if (ecpmLevel <= 0L && TapTapInitManager.getInstance().isTestMode()) {
                                ecpmLevel = 2L;
                            }

                            if (ecpmLevel <= 0L) {
                                onC2STokenListener.onC2SBiddingFailed("", "ecpmLevel is Empty");
                                return;
                            }

                            isBiddingLoaded = true;
                            Map<String, Object> biddingResult = new HashMap<>();
                            // The Long price is reported as a double, so 150 becomes 150.0.
                            biddingResult.put("ecpm", ecpmLevel.doubleValue());
                            onC2STokenListener.onC2SBiddingResult(biddingResult);
                        } else {
                            onC2STokenListener.onC2SBiddingFailed("", "not contains bid_price");
                        }
                    }
                } else {
                    // Outside bidding mode the ad is reported as loaded as soon as it is cached.
                    if (mLoadAdapterListener != null) {
                        setNetworkObjectAd(rewardVideoAd);
                        mLoadAdapterListener.loadAdapterLoaded(null);
                    }
                }
            }
        });

    }

    @Override
    public void showAd() {
        if (mTapRewardVideoAd == null) {
            if(mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Didn't find valid adv.Show Failed"));
            }
            return;
        }

        Activity activity = GlobalTradPlus.getInstance().getActivity();

        if (activity == null) {
            if(mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Context is not Acvitiy context"));
            }
            return;
        }
        Log.i(TAG, "showAd: ");
        // Outside bidding, ecpmLevel stays null and no win notification is sent.
        setBidEcpm();
        // The listener is attached before showing, so it is in place for the show events.
        mTapRewardVideoAd.setRewardAdInteractionListener(rewardAdInteractionListener);
        mTapRewardVideoAd.showRewardVideoAd(activity);
    }

    private final TapRewardVideoAd.RewardAdInteractionListener rewardAdInteractionListener = new TapRewardVideoAd.RewardAdInteractionListener() {
        @Override
        public void onAdShow() {
//            广告展示
            Log.i(TAG, "onAdShow: ");
            if (mShowListener != null) {
                mShowListener.onAdVideoStart();
            }
        }

        @Override
        public void onAdClose() {
//            广告被关闭
            Log.i(TAG, "onAdClose: ");
            if (mShowListener != null) {
                // The reward goes out on close, before onAdClosed, when verification passed or the
                // server set always_reward; with always_reward set to 1, even a failed
                // verification still rewards.
                if (hasGrantedReward || alwaysRewardUser) {
                    mShowListener.onReward();
                }
                mShowListener.onAdClosed();
            }
        }

        @Override
        public void onVideoComplete() {
//            广告视频播放完成
            Log.i(TAG, "onVideoComplete: ");
            if (mShowListener != null) {
                mShowListener.onAdVideoEnd();
            }
        }

        @Override
        public void onVideoError() {
//            广告视频播放错误
            Log.i(TAG, "onVideoError: ");
            if (mShowListener != null) {
                mShowListener.onAdVideoError(new TPError("Didn't find valid adv.Show Failed"));
            }
        }

        @Override
        public void onRewardVerify(boolean rewardValid, int rewardAmount, String rewardName, int errorCode, String errorInfo) {
            /*
            激励视频的激励回调
            rewardValid true向用户发放奖励，false不向用户发放奖励
             */
            Log.i(TAG, "onRewardVerify: " + rewardValid);
            // 记录是否发放奖励，关闭时回调
            hasGrantedReward = rewardValid;
        }

        @Override
        public void onSkippedVideo() {
//            视频跳过
            Log.i(TAG, "onSkippedVideo: ");
            if (mShowListener != null) {
                mShowListener.onRewardSkip();
            }
        }

        @Override
        public void onAdClick() {
//            广告点击
            Log.i(TAG, "onAdClick: ");
            if (mShowListener != null) {
                mShowListener.onAdClicked();
            }
        }

        @Override
        public void onAdValidShow() {
            //广告被视为有效展示
            Log.i(TAG, "onAdValidShow: ");
            if (mShowListener != null) {
                mShowListener.onAdShown();
            }
        }
    };

    /**
     * In bidding mode every failure goes to the bidding listener, and tpError is ignored there;
     * otherwise the code and message are copied onto the error before it is reported.
     */
    private void loadFailed(TPError tpError, String code, String errorMessage) {
        if (isC2SBidding) {
            if (onC2STokenListener != null) {
                onC2STokenListener.onC2SBiddingFailed(code, errorMessage);
            }
            return;
        }
        if (tpError != null && mLoadAdapterListener != null) {
            tpError.setErrorCode(code);
            tpError.setErrorMessage(errorMessage);
            mLoadAdapterListener.loadAdapterLoadFailed(tpError);
        }
    }

    //把竞价价格回传给广告SDK
    private void setBidEcpm(){
        if(ecpmLevel != null){
            try{
                Log.i(TAG, "TapRewardVideoAd setBidEcpm: " + ecpmLevel);
                HashMap<String, Object> objectHashMap = new HashMap<>();
                // Both keys get the same price, narrowed to int.
                objectHashMap.put("expect_cost_price",ecpmLevel.intValue());
                objectHashMap.put("highest_loss_price",ecpmLevel.intValue());
                if (mTapRewardVideoAd != null) {
                    mTapRewardVideoAd.sendWinNotification(objectHashMap);//发送竞价成功信息给广告SDK
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setLossNotifications(String winBidder, String priceCny, String reason) {
        try{
            // The logged ecpm is the price times 100 cast to int, so "1.5" logs 150.
            Log.i(TAG, "setLossNotifications PriceCny : " + priceCny + ", ecpm :" + (int)(Double.valueOf(priceCny) * 100));
            HashMap<String, Object> objectHashMap = new HashMap<>();
            // The winning price goes on as the given string, next to a fixed lose reason and
            // network id.
            objectHashMap.put("win_price",priceCny);
            objectHashMap.put("lose_reason",1);
            objectHashMap.put("adn_id",2);
            mTapRewardVideoAd.sendLossNotification(objectHashMap);//发送竞价失败信息给广告SDK
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void clean() {
        // The listener is detached before disposal, and the reference is cleared so a later showAd
        // reports an error instead of showing.
        if(mTapRewardVideoAd != null) {
            mTapRewardVideoAd.setRewardAdInteractionListener(null);
            mTapRewardVideoAd.dispose();// 释放广告资源
            mTapRewardVideoAd = null;
        }
        if(tapAdNative != null) {
            tapAdNative.dispose();
        }
    }

    @Override
    public boolean isReady() {
        // Readiness depends only on the load timeout, not on whether an ad is cached.
        return !isAdsTimeOut();
    }

    @Override
    public String getNetworkName() {
        return TextUtils.isEmpty(mName) ? "TapTap" : mName;
    }

    @Override
    public String getNetworkVersion() {
        return "3.16.3.47";
    }

    @Override
    public void getC2SBidding(Context context, Map<String, Object> localMap, Map<String, String> serverMap, TPBaseAdapter.OnC2STokenListener onC2STokenListener) {
        this.onC2STokenListener = onC2STokenListener;
        // The flag is set before loading, so the guard in loadCustomAd lets the call through and
        // every failure goes to the bidding listener.
        isC2SBidding = true;
        loadCustomAd(context, localMap, serverMap);
    }
}
