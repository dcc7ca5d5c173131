// Stand-in for Play Asset Delivery (Play Core), which no registry serves: how an installed pack is stored.
package com.google.android.play.core.assetpacks.model;

public final class AssetPackStorageMethod
{
    /** The pack's files are assets inside the APK. */
    public static final int APK_ASSETS = 1;

    private AssetPackStorageMethod()
    {
    }
}
