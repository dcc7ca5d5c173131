// Stand-in for the TapTap ad SDK's interstitial ad: show() plays through by itself on the main looper
// (show, valid show, close).
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class TapInterstitialAd extends SpaceAd {
    private InterstitialAdInteractionListener listener;

    public interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onAdError();

        void onAdValidShow();

        void onAdClick();
    }

    TapInterstitialAd(Context context, int spaceId, JSONObject space) {
        super(context, spaceId, space);
    }

    public void setInteractionListener(InterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        post(() -> {
            if (listener != null) listener.onAdShow();
        });
        post(() -> {
            if (listener != null) listener.onAdValidShow();
        });
        post(() -> {
            if (listener != null) listener.onAdClose();
        });
    }
}
