// Stand-in for Play Asset Delivery (Play Core), which no registry serves: receives pack state changes.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener
{
    void onStateUpdate(AssetPackState state);
}
