// Stand-in for the TapTap ad SDK's banner ad: a real View that reports its show once in a window, and a click
// (an app-download ad: a click and a download click) when tapped.
package com.tapsdk.tapad;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class TapBannerAd extends SpaceAd {
    private final FrameLayout bannerView;
    private BannerInteractionListener listener;

    public interface BannerInteractionListener {
        void onAdShow();

        void onAdClose();

        void onAdClick();

        void onDownloadClick();

        void onAdValidShow();
    }

    TapBannerAd(Context context, int spaceId, JSONObject space) {
        super(context, spaceId, space);
        bannerView = new FrameLayout(context);
        bannerView.setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        bannerView.setOnClickListener(v -> {
            if (!disposed && listener != null) {
                listener.onAdClick();
                listener.onDownloadClick();
            }
        });
        whenShown(bannerView, () -> {
            if (listener != null) {
                listener.onAdShow();
                listener.onAdValidShow();
            }
        });
    }

    public void setBannerInteractionListener(BannerInteractionListener listener) {
        this.listener = listener;
    }

    public View getBannerView() {
        return bannerView;
    }

    @Override
    public void dispose() {
        super.dispose();
        removeFromParent(bannerView);
    }
}
