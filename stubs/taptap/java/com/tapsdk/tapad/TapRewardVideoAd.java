// Stand-in for the TapTap ad SDK's reward video: showRewardVideoAd() plays through by itself on the main
// looper (show, valid show, video complete, reward verified - not valid where the space's data says
// reward_valid false - then close).
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class TapRewardVideoAd extends SpaceAd {
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardValid, int rewardAmount, String rewardName, int errorCode, String errorInfo);

        void onSkippedVideo();

        void onAdClick();

        void onAdValidShow();
    }

    TapRewardVideoAd(Context context, int spaceId, JSONObject space) {
        super(context, spaceId, space);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        post(() -> {
            if (listener != null) listener.onAdShow();
        });
        post(() -> {
            if (listener != null) listener.onAdValidShow();
        });
        post(() -> {
            if (listener != null) listener.onVideoComplete();
        });
        post(() -> {
            if (listener != null) {
                listener.onRewardVerify(space.optBoolean("reward_valid", true), space.optInt("reward_amount", 1),
                        space.optString("reward_name", "reward"), 0, "");
            }
        });
        post(() -> {
            if (listener != null) listener.onAdClose();
        });
    }
}
