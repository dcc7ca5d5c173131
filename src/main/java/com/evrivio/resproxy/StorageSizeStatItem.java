package com.evrivio.resproxy;

/**
 * What one index takes up, as counted by the native engine: the bytes it has among the APK's
 * read-only assets, and the bytes and files it has in the storage root and in the cache, each
 * split into files of its own and files shared with other indexes.
 */
public class StorageSizeStatItem
{
    /**
     * The fields are final and package-private, so values are only read from this package.
     */
    final String indexName;
    final String versionHash;
    final long readonlyBytes;
    /**
     * The private and shared counts are kept apart; an area's total for the index is their sum,
     * e.g. 3 private and 2 shared files make 5.
     */
    final long storagePrivateBytes;
    final long storagePrivateFiles;
    final long storageSharedBytes;
    final long storageSharedFiles;
    final long cachePrivateBytes;
    final long cachePrivateFiles;
    final long cacheSharedBytes;
    final long cacheSharedFiles;

    /**
     * Arguments follow the field order: bytes before files for each area, storage before cache.
     */
    StorageSizeStatItem(String indexName, String versionHash, long readonlyBytes,
                        long storagePrivateBytes, long storagePrivateFiles,
                        long storageSharedBytes, long storageSharedFiles,
                        long cachePrivateBytes, long cachePrivateFiles,
                        long cacheSharedBytes, long cacheSharedFiles)
    {
        this.indexName = indexName;
        this.versionHash = versionHash;
        this.readonlyBytes = readonlyBytes;
        this.storagePrivateBytes = storagePrivateBytes;
        this.storagePrivateFiles = storagePrivateFiles;
        this.storageSharedBytes = storageSharedBytes;
        this.storageSharedFiles = storageSharedFiles;
        this.cachePrivateBytes = cachePrivateBytes;
        this.cachePrivateFiles = cachePrivateFiles;
        this.cacheSharedBytes = cacheSharedBytes;
        this.cacheSharedFiles = cacheSharedFiles;
    }
}
