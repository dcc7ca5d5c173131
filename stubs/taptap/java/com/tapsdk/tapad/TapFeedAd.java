// Stand-in for the TapTap ad SDK's feed ad: its creative (title, description, icon, image mode, images, score,
// compliance) comes from the space's data entry; it is template-rendered into a real View by render(), or
// self-rendered in the app's views through registerViewForInteraction(). Shows are reported once the view is
// in a window, clicks when tapped; a creative click runs the app download through.
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.model.entities.ImageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TapFeedAd extends SpaceAd {
    private TapAppDownloadListener downloadListener;
    private ExpressRenderListener expressRenderListener;
    private View adView;

    public interface ExpressRenderListener {
        void onRenderSuccess(View tapFeedAdView);

        void onRenderFail(View tapFeedAdView, TapFeedAd tapFeedAd, int code, String message);

        void onAdShow(View tapFeedAdView);

        void onAdClicked(View tapFeedAdView);

        void onAdClosed(View tapFeedAdView);

        void onAdValidShow(View tapFeedAdView);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, TapFeedAd tapFeedAd);

        void onAdCreativeClick(View view, TapFeedAd tapFeedAd);

        void onAdShow(TapFeedAd tapFeedAd);

        void onDistinctAdShow(TapFeedAd tapFeedAd);

        void onAdValidView(TapFeedAd tapFeedAd);
    }

    TapFeedAd(Context context, int spaceId, JSONObject space) {
        super(context, spaceId, space);
    }

    public String getTitle() {
        return space.optString("title", null);
    }

    public String getDescription() {
        return space.optString("description", null);
    }

    public String getIconUrl() {
        return space.optString("icon", null);
    }

    /** 1: images (getImageInfoList), 2: video (getAdView). */
    public int getImageMode() {
        return space.optInt("image_mode", 1);
    }

    public List<ImageInfo> getImageInfoList() {
        List<ImageInfo> list = new ArrayList<>();
        JSONArray images = space.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            list.add(new ImageInfo(images.optString(i)));
        }
        return list;
    }

    public double getScore() {
        return space.optDouble("score", 0);
    }

    public ComplianceInfo getComplianceInfo() {
        JSONObject compliance = space.optJSONObject("compliance");
        return compliance == null ? null : new ComplianceInfo(compliance);
    }

    public void setDownloadListener(TapAppDownloadListener listener) {
        downloadListener = listener;
    }

    public void setExpressRenderListener(ExpressRenderListener listener) {
        expressRenderListener = listener;
    }

    /** Template rendering: a View of the option's size, handed over on the main looper. */
    public void render(Activity activity, FeedOption option) {
        FrameLayout view = new FrameLayout(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(option.expressWidth, option.expressHeight));
        view.setOnClickListener(v -> {
            if (!disposed && expressRenderListener != null) {
                expressRenderListener.onAdClicked(v);
                download();
            }
        });
        post(() -> {
            if (expressRenderListener == null) return;
            expressRenderListener.onRenderSuccess(view);
            whenShown(view, () -> {
                if (expressRenderListener != null) {
                    expressRenderListener.onAdShow(view);
                    expressRenderListener.onAdValidShow(view);
                }
            });
        });
    }

    /**
     * Self rendering: clicks on clickViews and creativeViews are reported, and the show once the container is
     * in a window. closeView, imageViews and extra are not used by the stand-in.
     */
    public void registerViewForInteraction(Activity activity, ViewGroup container, List<View> clickViews,
                                           List<View> creativeViews, View closeView, List<View> imageViews,
                                           Object extra, AdInteractionListener listener) {
        for (View v : clickViews) {
            v.setOnClickListener(view -> {
                if (!disposed && listener != null) listener.onAdClicked(view, this);
            });
        }
        for (View v : creativeViews) {
            v.setOnClickListener(view -> {
                if (!disposed && listener != null) listener.onAdCreativeClick(view, this);
                download();
            });
        }
        whenShown(container, () -> {
            if (listener != null) {
                listener.onAdShow(this);
                listener.onDistinctAdShow(this);
                listener.onAdValidView(this);
            }
        });
    }

    /** The media view of a video ad (image mode 2). */
    public View getAdView() {
        if (adView == null) {
            adView = new FrameLayout(context);
        }
        return adView;
    }

    /** The stand-in's media view plays no video, so there is nothing to stop. */
    public void stopVideoPlay() {
    }

    private void download() {
        post(() -> {
            if (downloadListener != null) downloadListener.onDownloadStart();
        });
        post(() -> {
            if (downloadListener != null) downloadListener.onUpdateDownloadProgress(100);
        });
        post(() -> {
            if (downloadListener != null) downloadListener.onDownloadComplete();
        });
    }
}
