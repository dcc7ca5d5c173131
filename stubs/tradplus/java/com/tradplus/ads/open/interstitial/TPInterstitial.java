// Stand-in for the TradPlus SDK: an interstitial unit, loaded and shown through its adapter.
package com.tradplus.ads.open.interstitial;

import android.app.Activity;
import android.content.Context;

import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPShowAdapterListener;
import com.tradplus.ads.base.adapter.interstitial.TPInterstitialAdapter;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;
import com.tradplus.ads.open.AdSource;

public class TPInterstitial {
    private final AdSource mSource;
    private InterstitialAdListener mListener;

    public TPInterstitial(Context context, String unitId) {
        mSource = new AdSource(context, unitId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public boolean isReady() {
        return mSource.isReady();
    }

    public void loadAd() {
        mSource.load(new AdSource.Listener() {
            @Override
            public void onLoaded(TPAdInfo info, TPBaseAd ad) {
                mListener.onAdLoaded(info);
            }

            @Override
            public void onFailed(TPAdError error) {
                mListener.onAdFailed(error);
            }
        }, new TPShowAdapterListener() {
            @Override
            public void onAdShown() {
                mListener.onAdImpression(mSource.info());
            }

            @Override
            public void onAdClicked() {
                mListener.onAdClicked(mSource.info());
            }

            @Override
            public void onAdClosed() {
                TPAdInfo info = mSource.info();
                mSource.clean();
                mListener.onAdClosed(info);
            }

            @Override
            public void onAdVideoStart() {
                mListener.onAdVideoStart(mSource.info());
            }

            @Override
            public void onAdVideoEnd() {
                mListener.onAdVideoEnd(mSource.info());
            }

            @Override
            public void onAdVideoError(TPError error) {
                mListener.onAdVideoError(mSource.info(), AdSource.showError(error));
            }
        });
    }

    /**
     * This stub ignores sceneId, whereas TradPlus records the show under that scene for its
     * reporting.
     */
    public void showAd(Activity activity, String sceneId) {
        GlobalTradPlus.getInstance().setActivity(activity);
        ((TPInterstitialAdapter) mSource.show()).showAd();
    }
}
