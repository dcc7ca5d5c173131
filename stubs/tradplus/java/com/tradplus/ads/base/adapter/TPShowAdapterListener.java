// Stand-in for the TradPlus SDK: where an adapter or its ad reports what happens while showing.
package com.tradplus.ads.base.adapter;

import com.tradplus.ads.base.common.TPError;

public interface TPShowAdapterListener {
    default void onAdShown() {}

    default void onAdClicked() {}

    default void onAdClosed() {}

    default void onAdVideoStart() {}

    default void onAdVideoEnd() {}

    default void onAdVideoError(TPError error) {}

    default void onReward() {}

    default void onRewardSkip() {}
}
