// Stand-in for the TradPlus SDK: base of native adapters.
package com.tradplus.ads.base.adapter.nativead;

import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.bean.TPBaseAd;

public abstract class TPNativeAdapter extends TPBaseAdapter {
    protected TPDownloadAdapterListener mDownloadListener;

    public void setDownloadListener(TPDownloadAdapterListener listener) {
        mDownloadListener = listener;
    }

    /** Hands the ad to the load listener; this stand-in fetches no images beforehand. */
    protected void downloadAndCallback(TPBaseAd ad, boolean needDownloadImg) {
        if (mLoadAdapterListener != null) {
            mLoadAdapterListener.loadAdapterLoaded(ad);
        }
    }
}
