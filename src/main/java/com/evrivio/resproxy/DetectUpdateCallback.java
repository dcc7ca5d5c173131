package com.evrivio.resproxy;

/**
 * Answer of the native engine to an update check of one index: result 1 when a new version was
 * fetched, 0 when the cached one is current, -1 when none could be had; and that version's hash.
 */
public interface DetectUpdateCallback
{
    /**
     * The result is one of 1, 0 or -1 as listed above; versionHash belongs to that result.
     */
    void onResult(int result, String versionHash);
}
