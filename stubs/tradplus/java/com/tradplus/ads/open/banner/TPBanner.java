// Stand-in for the TradPlus SDK: a banner unit as a View; showing puts the adapter's banner view in it.
package com.tradplus.ads.open.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tradplus.ads.base.adapter.TPShowAdapterListener;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;
import com.tradplus.ads.open.AdSource;

/**
 * This stub never refreshes a loaded banner, so onBannerRefreshed is never called. TradPlus
 * reloads banners on the refresh interval set for the unit.
 */
public class TPBanner extends FrameLayout {
    private AdSource mSource;
    private BannerAdListener mListener;
    private boolean mAutoShow = true;

    public TPBanner(Context context) {
        super(context);
    }

    public void setAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    /** Without this the banner shows itself as soon as it has loaded. */
    public void closeAutoShow() {
        mAutoShow = false;
    }

    public boolean isReady() {
        return mSource != null && mSource.isReady();
    }

    public void loadAd(String unitId) {
        mSource = new AdSource(getContext(), unitId);
        mSource.load(new AdSource.Listener() {
            @Override
            public void onLoaded(TPAdInfo info, TPBaseAd ad) {
                mListener.onAdLoaded(info);
                if (mAutoShow) {
                    showAd();
                }
            }

            @Override
            public void onFailed(TPAdError error) {
                mListener.onAdLoadFailed(error);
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
                removeAllViews();
                mListener.onAdClosed(mSource.info());
            }

            @Override
            public void onAdVideoError(TPError error) {
                mListener.onAdShowFailed(AdSource.showError(error), mSource.info());
            }
        });
    }

    /** Puts the loaded banner's view in this view (once). */
    public void showAd() {
        TPBaseAd ad = mSource == null ? null : mSource.ad();
        View view = ad == null ? null : ad.getRenderView();
        if (view == null || view.getParent() == this) {
            return;
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onDestroy() {
        removeAllViews();
        if (mSource != null) {
            mSource.clean();
            mSource = null;
        }
    }
}
