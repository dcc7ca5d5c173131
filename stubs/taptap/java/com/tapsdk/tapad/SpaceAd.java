// Stand-in for what the TapTap ad SDK's loaded ads share: the space's bid price in getMediaExtraInfo(),
// win/loss notices (kept by TapAdSdk), callbacks posted on the main looper, and shows counted when a view
// gets attached to a window.
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

abstract class SpaceAd {
    final Context context;
    final int spaceId;
    final JSONObject space;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean disposed;

    SpaceAd(Context context, int spaceId, JSONObject space) {
        this.context = context;
        this.spaceId = spaceId;
        this.space = space;
    }

    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        if (space.has("bid_price")) {
            info.put("bid_price", space.optLong("bid_price"));
        }
        return info;
    }

    public void sendWinNotification(Map<String, Object> values) {
        TapAdSdk.notice("win", spaceId, values);
    }

    public void sendLossNotification(Map<String, Object> values) {
        TapAdSdk.notice("loss", spaceId, values);
    }

    public void dispose() {
        disposed = true;
        handler.removeCallbacksAndMessages(null);
    }

    void post(Runnable step) {
        handler.post(() -> {
            if (!disposed) {
                step.run();
            }
        });
    }

    /** Runs onShown (posted) the first time the view is in a window. */
    void whenShown(View view, Runnable onShown) {
        if (view.isAttachedToWindow()) {
            post(onShown);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                post(onShown);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
