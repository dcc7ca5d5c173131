// Stand-in for the TradPlus SDK (not served by any registry): the base of a network's init manager.
package com.tradplus.ads.base.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TPInitMediation {
    public interface InitCallback {
        void onSuccess();

        void onFailed(String code, String msg);
    }

    private final Set<String> mInited = new HashSet<>();
    private final Map<String, List<InitCallback>> mWaiting = new HashMap<>();

    public abstract void initSDK(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras, InitCallback callback);

    public abstract void suportGDPR(Context context, Map<String, Object> localExtras);

    public abstract String getNetworkVersionCode();

    public abstract String getNetworkVersionName();

    protected boolean isInited(String key) {
        return mInited.contains(key);
    }

    /** Adds the callback to the ones waiting for key; true when an init for key was already running. */
    protected boolean hasInit(String key, InitCallback callback) {
        List<InitCallback> waiting = mWaiting.get(key);
        boolean running = waiting != null;
        if (!running) {
            waiting = new ArrayList<>();
            mWaiting.put(key, waiting);
        }
        waiting.add(callback);
        return running;
    }

    /** Ends the init for key and answers every callback waiting for it. */
    protected void sendResult(String key, boolean success) {
        if (success) {
            mInited.add(key);
        }
        List<InitCallback> waiting = mWaiting.remove(key);
        if (waiting == null) {
            return;
        }
        for (InitCallback callback : waiting) {
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFailed("", "init failed");
            }
        }
    }
}
