// Stands in for the TapTap ad SDK's download task: only the id its task store keys on.
package com.tapsdk.tapad.internal.download;

public class DownloadTask {
    private final int id;

    public DownloadTask(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
