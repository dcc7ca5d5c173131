// Stand-in for the TradPlus SDK: loads one ad unit through the adapter its configuration names
// (bidding first when the unit bids) and keeps the loaded adapter until it is shown and closed.
package com.tradplus.ads.open;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPLoadAdapterListener;
import com.tradplus.ads.base.adapter.TPShowAdapterListener;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Each unit is loaded through the one adapter that units.json names for it, and that adapter's bid
 * always wins. TradPlus mediation instead works through a waterfall of several network sources for
 * a unit and compares their bids.
 */
public class AdSource {
    public interface Listener {
        void onLoaded(TPAdInfo info, TPBaseAd ad);

        void onFailed(TPAdError error);
    }

    private final Context mContext;
    private final String mUnitId;
    private LoadAdEveryLayerListener mLayerListener;
    private TPBaseAdapter mAdapter;
    private TPBaseAd mAd;
    private TPAdInfo mInfo;
    private boolean mLoading;
    private boolean mLoaded;

    public AdSource(Context context, String unitId) {
        mContext = context;
        mUnitId = unitId;
    }

    public void setLayerListener(LoadAdEveryLayerListener listener) {
        mLayerListener = listener;
    }

    public boolean isReady() {
        return mLoaded && mAdapter != null && mAdapter.isReady();
    }

    /** The loaded ad is being shown: it is no longer ready, and the adapter is kept until clean(). */
    public TPBaseAdapter show() {
        mLoaded = false;
        return mAdapter;
    }

    public TPBaseAd ad() {
        return mAd;
    }

    public TPAdInfo info() {
        return mInfo;
    }

    private static TPAdError toAdError(int code, TPError error) {
        return new TPAdError(code, error.getErrorType() + " (" + error.getErrorCode() + ": " + error.getErrorMessage() + ")");
    }

    /** The error handed to the app when the network fails while showing. */
    public static TPAdError showError(TPError error) {
        return toAdError(TPAdError.SHOW_FAILED, error);
    }

    /** Starts a load on the main looper; a load already running is left to finish. */
    public void load(Listener listener, TPShowAdapterListener showListener) {
        if (mLoading) {
            if (mLayerListener != null) {
                mLayerListener.onAdIsLoading(mUnitId);
            }
            return;
        }
        mLoading = true;
        new Handler(Looper.getMainLooper()).post(() -> start(listener, showListener));
    }

    private void start(Listener listener, TPShowAdapterListener showListener) {
        clean();
        mLoading = true;
        mInfo = null;
        if (mLayerListener != null) {
            mLayerListener.onAdStartLoad(mUnitId);
        }
        AdUnitConfig unit = TradPlusSdk.isInited() ? AdUnitConfig.get(TradPlusSdk.getAppId(), mUnitId) : null;
        if (unit == null) {
            fail(listener, new TPAdError(TPAdError.UNIT_UNKNOWN, "no ad unit " + mUnitId + (TradPlusSdk.isInited() ? "" : ": TradPlus not initialised")));
            return;
        }
        TPBaseAdapter adapter;
        try {
            adapter = (TPBaseAdapter) Class.forName(unit.adapterClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            fail(listener, new TPAdError(TPAdError.UNIT_UNKNOWN, "no adapter " + unit.adapterClass));
            return;
        }
        mAdapter = adapter;
        TPAdInfo info = new TPAdInfo();
        info.tpAdUnitId = mUnitId;
        info.adNetworkId = unit.networkId;
        info.adSourceName = adapter.getNetworkName();
        info.adSourcePlacementId = unit.serverExtras.get("placementId");
        info.ecpm = unit.ecpm;
        info.ecpmcny = unit.ecpm;
        info.ecpmPrecision = "estimated";
        info.isoCode = Locale.getDefault().getCountry();
        mInfo = info;
        Map<String, Object> localExtras = new HashMap<>();
        if (mLayerListener != null) {
            mLayerListener.oneLayerLoadStart(info);
        }

        adapter.setShowListener(showListener);
        adapter.setLoadAdapterListener(new TPLoadAdapterListener() {
            @Override
            public void loadAdapterLoaded(TPBaseAd ad) {
                if (mAdapter != adapter) {
                    return;
                }
                adapter.setLoadedTime();
                mAd = ad;
                if (ad != null) {
                    ad.setShowListener(showListener);
                }
                info.adSourceName = adapter.getNetworkName();
                mLoading = false;
                mLoaded = true;
                if (mLayerListener != null) {
                    mLayerListener.oneLayerLoaded(info);
                    mLayerListener.onAdAllLoaded(true);
                }
                listener.onLoaded(info, ad);
            }

            @Override
            public void loadAdapterLoadFailed(TPError error) {
                if (mAdapter == adapter) {
                    fail(listener, toAdError(TPAdError.NETWORK_FAILED, error));
                }
            }
        });

        if (!unit.bidding) {
            adapter.loadCustomAd(mContext, localExtras, unit.serverExtras);
            return;
        }
        if (mLayerListener != null) {
            mLayerListener.onBiddingStart(info);
        }
        adapter.getC2SBidding(mContext, localExtras, unit.serverExtras, new TPBaseAdapter.OnC2STokenListener() {
            @Override
            public void onC2SBiddingResult(Map<String, Object> result) {
                if (mAdapter != adapter) {
                    return;
                }
                // The only bid for the unit wins: its price becomes the ad's exact price.
                String price = String.valueOf(result.get("ecpm"));
                info.ecpm = price;
                info.ecpmcny = price;
                info.ecpmPrecision = "exact";
                if (mLayerListener != null) {
                    mLayerListener.onBiddingEnd(info, null);
                }
                adapter.loadCustomAd(mContext, localExtras, unit.serverExtras);
            }

            @Override
            public void onC2SBiddingFailed(String code, String msg) {
                if (mAdapter != adapter) {
                    return;
                }
                TPAdError error = new TPAdError(TPAdError.NETWORK_FAILED, "bidding failed (" + code + ": " + msg + ")");
                if (mLayerListener != null) {
                    mLayerListener.onBiddingEnd(info, error);
                }
                fail(listener, error);
            }
        });
    }

    private void fail(Listener listener, TPAdError error) {
        mLoading = false;
        if (mLayerListener != null) {
            if (mInfo != null) {
                mLayerListener.oneLayerLoadFailed(error, mInfo);
            }
            mLayerListener.onAdAllLoaded(false);
        }
        clean();
        listener.onFailed(error);
    }

    /** Releases the adapter (after a close, a failure, or before the next load). */
    public void clean() {
        if (mAdapter != null) {
            mAdapter.clean();
        }
        if (mAd != null) {
            mAd.clean();
        }
        mAdapter = null;
        mAd = null;
        mLoading = false;
        mLoaded = false;
    }
}
