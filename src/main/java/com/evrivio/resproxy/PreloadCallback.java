package com.evrivio.resproxy;

/**
 * Told by the native engine how a preload goes: the resources ready so far out of all it covers,
 * and the phase (0 once the cache has been checked, 1 after each download), then the end.
 */
public interface PreloadCallback
{
    void onProgress(int loaded, int total, int phase);

    /**
     * Comes after the last onProgress of the preload.
     */
    void onComplete();
}
