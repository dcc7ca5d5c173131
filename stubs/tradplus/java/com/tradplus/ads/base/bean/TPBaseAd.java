// Stand-in for the TradPlus SDK: a loaded ad as an adapter hands it to TradPlus.
package com.tradplus.ads.base.bean;

import android.view.View;
import android.view.ViewGroup;

import com.tradplus.ads.base.adapter.TPShowAdapterListener;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;

import java.util.ArrayList;
import java.util.List;

public abstract class TPBaseAd {
    protected TPShowAdapterListener mShowListener;
    protected ArrayList<String> downloadImgUrls = new ArrayList<>();

    public void setShowListener(TPShowAdapterListener listener) {
        mShowListener = listener;
    }

    public ArrayList<String> getDownloadImgUrls() {
        return downloadImgUrls;
    }

    public abstract Object getNetworkObj();

    public abstract void registerClickView(ViewGroup viewGroup, ArrayList<View> clickViews);

    public abstract void registerClickAfterRender(ViewGroup viewGroup, ArrayList<View> clickViews);

    public abstract TPNativeAdView getTPNativeView();

    public abstract int getNativeAdType();

    public abstract ViewGroup getCustomAdContainer();

    public abstract List<View> getMediaViews();

    public abstract View getRenderView();

    public abstract void clean();

    public abstract void onStop();
}
