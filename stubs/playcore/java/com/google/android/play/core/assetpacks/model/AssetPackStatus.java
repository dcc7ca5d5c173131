// Stand-in for Play Asset Delivery (Play Core), which no registry serves: the pack states its callers switch on.
package com.google.android.play.core.assetpacks.model;

public final class AssetPackStatus
{
    public static final int NOT_INSTALLED = 0;
    public static final int PENDING = 1;
    public static final int DOWNLOADING = 2;
    public static final int TRANSFERRING = 3;
    public static final int COMPLETED = 4;
    public static final int FAILED = 5;
    public static final int CANCELED = 6;
    public static final int WAITING_FOR_WIFI = 7;
    public static final int REQUIRES_USER_CONFIRMATION = 8;

    private AssetPackStatus()
    {
    }
}
