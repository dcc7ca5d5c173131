// Stand-in for the TapTap ad SDK's ad loader: answers each load on the main looper with an ad for a space the
// SDK's data knows, or onError(code, message) for an unknown space or before TapAdSdk.init.
package com.tapsdk.tapad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class TapAdNative {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TapAdNative(Activity activity) {
        this.activity = activity;
    }

    public interface ErrorListener {
        void onError(int code, String message);
    }

    public interface BannerAdListener extends ErrorListener {
        void onBannerAdLoad(TapBannerAd bannerAd);
    }

    public interface InterstitialAdListener extends ErrorListener {
        void onInterstitialAdLoad(TapInterstitialAd interstitialAd);
    }

    public interface RewardVideoAdListener extends ErrorListener {
        void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd);

        void onRewardVideoCached(TapRewardVideoAd rewardVideoAd);
    }

    public interface SplashAdListener extends ErrorListener {
        void onSplashAdLoad(TapSplashAd splashAd);
    }

    public interface FeedAdListener extends ErrorListener {
        void onFeedAdLoad(List<TapFeedAd> ads);
    }

    private interface Fill {
        void fill(int spaceId, JSONObject space);
    }

    private void load(AdRequest request, ErrorListener listener, Fill fill) {
        final boolean initialized = TapAdSdk.isInitialized();
        final int spaceId = request.spaceId;
        handler.post(() -> {
            JSONObject space = initialized ? TapAdSdk.space(spaceId) : null;
            if (!initialized) {
                listener.onError(TapAdSdk.ERROR_NOT_INITIALIZED, "TapAdSdk is not initialized");
            } else if (space == null) {
                listener.onError(TapAdSdk.ERROR_UNKNOWN_SPACE, "unknown space id " + spaceId);
            } else {
                fill.fill(spaceId, space);
            }
        });
    }

    public void loadBannerAd(AdRequest request, BannerAdListener listener) {
        load(request, listener, (id, space) -> listener.onBannerAdLoad(new TapBannerAd(activity, id, space)));
    }

    public void loadInterstitialAd(AdRequest request, InterstitialAdListener listener) {
        load(request, listener, (id, space) -> listener.onInterstitialAdLoad(new TapInterstitialAd(activity, id, space)));
    }

    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        load(request, listener, (id, space) -> {
            TapRewardVideoAd ad = new TapRewardVideoAd(activity, id, space);
            listener.onRewardVideoAdLoad(ad);
            handler.post(() -> listener.onRewardVideoCached(ad));
        });
    }

    public void loadSplashAd(AdRequest request, SplashAdListener listener) {
        load(request, listener, (id, space) -> listener.onSplashAdLoad(new TapSplashAd(activity, id, space)));
    }

    public void loadFeedAd(AdRequest request, FeedAdListener listener) {
        load(request, listener, (id, space) ->
                listener.onFeedAdLoad(Collections.singletonList(new TapFeedAd(activity, id, space))));
    }

    /** Paused and resumed with the host activity; the stand-in's ads play nothing that pausing would hold. */
    public void pause() {
    }

    public void resume() {
    }

    /** Drops the loads not answered yet. */
    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }
}
