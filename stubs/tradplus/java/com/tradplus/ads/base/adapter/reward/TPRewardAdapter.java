// Stand-in for the TradPlus SDK: base of rewarded video adapters, shown by TradPlus through showAd.
package com.tradplus.ads.base.adapter.reward;

import com.tradplus.ads.base.adapter.TPBaseAdapter;

public abstract class TPRewardAdapter extends TPBaseAdapter {
    public abstract void showAd();
}
