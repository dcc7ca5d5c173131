// Stand-in for Play Asset Delivery (Play Core), which no registry serves: hands out the pack manager.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory
{
    private AssetPackManagerFactory()
    {
    }

    public static AssetPackManager getInstance(Context context)
    {
        return new AssetPackManager(context.getApplicationContext());
    }
}
