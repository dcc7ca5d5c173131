package com.evrivio.resproxy;

/** Receives from the native engine one storage stat for each index asked about. */
public interface StorageSizeCallback
{
    /**
     * There is one item for each index asked about; each item's indexName tells which index it
     * counts.
     */
    void onResult(StorageSizeStatItem[] stats);
}
