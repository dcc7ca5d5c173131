// Stand-in for the TradPlus SDK: base of banner adapters; the loaded ad (a TPBannerAdImpl) holds the view.
package com.tradplus.ads.base.adapter.banner;

import com.tradplus.ads.base.adapter.TPBaseAdapter;

public abstract class TPBannerAdapter extends TPBaseAdapter {
}
