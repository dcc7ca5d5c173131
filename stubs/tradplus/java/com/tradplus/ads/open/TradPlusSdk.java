// Stand-in for the TradPlus SDK: keeps the app id and reports init on the main looper.
package com.tradplus.ads.open;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tradplus.ads.base.GlobalTradPlus;

public class TradPlusSdk {
    public interface TradPlusInitListener {
        void onInitSuccess();
    }

    private static String sAppId;
    private static boolean sInited;
    private static boolean sAuthUID;
    private static TradPlusInitListener sInitListener;

    public static void setAuthUID(Context context, boolean auth) {
        sAuthUID = auth;
    }

    public static void setTradPlusInitListener(TradPlusInitListener listener) {
        sInitListener = listener;
    }

    /** Without an app id nothing is initialised and the listener is never called. */
    public static void initSdk(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        sAppId = appId;
        GlobalTradPlus.getInstance().setContext(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            sInited = true;
            if (sInitListener != null) {
                sInitListener.onInitSuccess();
            }
        });
    }

    public static boolean isInited() {
        return sInited;
    }

    public static String getAppId() {
        return sAppId;
    }
}
