// Stand-in for Play Asset Delivery (Play Core), which no registry serves: one pack's state.
package com.google.android.play.core.assetpacks;

public final class AssetPackState
{
    private final String m_name;
    private final int m_status;
    private final long m_bytesDownloaded;
    private final long m_totalBytes;

    AssetPackState(String name, int status, long bytesDownloaded, long totalBytes)
    {
        m_name = name;
        m_status = status;
        m_bytesDownloaded = bytesDownloaded;
        m_totalBytes = totalBytes;
    }

    public String name()
    {
        return m_name;
    }

    /** One of {@link com.google.android.play.core.assetpacks.model.AssetPackStatus}. */
    public int status()
    {
        return m_status;
    }

    public long bytesDownloaded()
    {
        return m_bytesDownloaded;
    }

    public long totalBytesToDownload()
    {
        return m_totalBytes;
    }
}
