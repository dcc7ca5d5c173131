// Stand-in for the TapTap ad SDK's splash ad: show() lays a real full-screen View over the activity, reports
// its show once in the window and a click when tapped, and times over (view removed) after its seconds.
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class TapSplashAd extends SpaceAd {
    static final int DEFAULT_SECONDS = 3;
    private AdInteractionListener listener;
    private View splashView;

    public interface AdInteractionListener {
        void onAdSkip();

        void onAdTimeOver();

        void onAdClick();

        void onAdShow();

        void onAdValidShow();
    }

    TapSplashAd(Context context, int spaceId, JSONObject space) {
        super(context, spaceId, space);
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (disposed || splashView != null) {
            return;
        }
        View view = new FrameLayout(activity);
        splashView = view;
        view.setOnClickListener(v -> {
            if (!disposed && listener != null) listener.onAdClick();
        });
        whenShown(view, () -> {
            if (listener != null) {
                listener.onAdShow();
                listener.onAdValidShow();
            }
            handler.postDelayed(() -> {
                if (disposed) return;
                destroyView();
                if (listener != null) listener.onAdTimeOver();
            }, 1000L * space.optInt("splash_seconds", DEFAULT_SECONDS));
        });
        activity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void destroyView() {
        removeFromParent(splashView);
    }
}
