// Stand-in for Play Asset Delivery (Play Core), which no registry serves: where an installed pack is.
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation
{
    private final int m_storageMethod;
    private final String m_assetsPath;

    AssetPackLocation(int storageMethod, String assetsPath)
    {
        m_storageMethod = storageMethod;
        m_assetsPath = assetsPath;
    }

    /** One of {@link com.google.android.play.core.assetpacks.model.AssetPackStorageMethod}. */
    public int packStorageMethod()
    {
        return m_storageMethod;
    }

    /** The folder holding the pack's files; null for packs kept as APK assets, which have none. */
    public String assetsPath()
    {
        return m_assetsPath;
    }
}
