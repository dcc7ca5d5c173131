// Stand-in for the TradPlus SDK: a splash unit, loaded and shown through its adapter (the network
// puts its splash over the activity itself).
package com.tradplus.ads.open.splash;

import android.content.Context;
import android.view.ViewGroup;

import com.tradplus.ads.base.adapter.TPShowAdapterListener;
import com.tradplus.ads.base.adapter.splash.TPSplashAdapter;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;
import com.tradplus.ads.open.AdSource;

public class TPSplash {
    private final AdSource mSource;
    private SplashAdListener mListener;

    public TPSplash(Context context, String unitId) {
        mSource = new AdSource(context, unitId);
    }

    /** A null listener makes the unit load and show silently. */
    public void setAdListener(SplashAdListener listener) {
        mListener = listener;
    }

    public boolean isReady() {
        return mSource.isReady();
    }

    /** A unit already holding a ready ad answers NO_NEED_TO_LOAD_AGAIN. */
    public void loadAd(ViewGroup adContainer) {
        if (mSource.isReady()) {
            if (mListener != null) {
                mListener.onAdLoadFailed(new TPAdError(TPAdError.NO_NEED_TO_LOAD_AGAIN, "ad already loaded"));
            }
            return;
        }
        mSource.load(new AdSource.Listener() {
            @Override
            public void onLoaded(TPAdInfo info, TPBaseAd ad) {
                if (mListener != null) {
                    mListener.onAdLoaded(info, ad);
                }
            }

            @Override
            public void onFailed(TPAdError error) {
                if (mListener != null) {
                    mListener.onAdLoadFailed(error);
                }
            }
        }, new TPShowAdapterListener() {
            @Override
            public void onAdShown() {
                if (mListener != null) {
                    mListener.onAdImpression(mSource.info());
                }
            }

            @Override
            public void onAdClicked() {
                if (mListener != null) {
                    mListener.onAdClicked(mSource.info());
                }
            }

            @Override
            public void onAdClosed() {
                TPAdInfo info = mSource.info();
                mSource.clean();
                if (mListener != null) {
                    mListener.onAdClosed(info);
                }
            }

            @Override
            public void onAdVideoError(TPError error) {
                TPAdInfo info = mSource.info();
                mSource.clean();
                if (mListener != null) {
                    mListener.onAdShowFailed(info, AdSource.showError(error));
                }
            }
        });
    }

    /**
     * This stub ignores the container and lets the adapter draw the splash, unlike TradPlus, which
     * shows the splash inside the given container.
     */
    public void showAd(ViewGroup adContainer) {
        ((TPSplashAdapter) mSource.show()).showAd();
    }
}
