// Stand-in for the TradPlus SDK: where a native adapter reports an app download its ad started.
package com.tradplus.ads.base.adapter.nativead;

public interface TPDownloadAdapterListener {
    void onDownloadStart(long total, long current, String fileName, String appName);

    void onDownloadUpdate(long total, long current, String fileName, String appName, int progress);

    void onDownloadFinish(long total, long current, String fileName, String appName);

    void onDownloadFail(long total, long current, String fileName, String appName);

    void onInstalled(long total, long current, String fileName, String appName);
}
