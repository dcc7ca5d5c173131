// Stand-in for the TradPlus SDK: the base every network adapter extends; TradPlus sets its listeners.
package com.tradplus.ads.base.adapter;

import android.content.Context;
import android.os.SystemClock;

import java.util.Map;

public abstract class TPBaseAdapter {
    public interface OnC2STokenListener {
        void onC2SBiddingResult(Map<String, Object> result);

        void onC2SBiddingFailed(String code, String msg);
    }

    /** How long a loaded ad may wait to be shown. */
    public static final long AD_EXPIRE_MS = 30 * 60 * 1000L;

    protected TPLoadAdapterListener mLoadAdapterListener;
    protected TPShowAdapterListener mShowListener;
    private Object mNetworkObjectAd;
    private long mLoadedAt;

    public abstract void loadCustomAd(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras);

    public abstract void getC2SBidding(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras, OnC2STokenListener listener);

    public abstract void setLossNotifications(String winner, String price, String reason);

    public abstract void clean();

    public abstract String getNetworkName();

    public abstract String getNetworkVersion();

    public boolean isReady() {
        return !isAdsTimeOut();
    }

    /** True until a load has been reported, and once the loaded ad is older than AD_EXPIRE_MS. */
    protected boolean isAdsTimeOut() {
        return mLoadedAt == 0 || SystemClock.elapsedRealtime() - mLoadedAt > AD_EXPIRE_MS;
    }

    public void setLoadAdapterListener(TPLoadAdapterListener listener) {
        mLoadAdapterListener = listener;
    }

    public void setShowListener(TPShowAdapterListener listener) {
        mShowListener = listener;
    }

    /** TradPlus calls this when the adapter reports a loaded ad. */
    public void setLoadedTime() {
        mLoadedAt = SystemClock.elapsedRealtime();
    }

    public void setNetworkObjectAd(Object ad) {
        mNetworkObjectAd = ad;
    }

    public Object getNetworkObjectAd() {
        return mNetworkObjectAd;
    }
}
