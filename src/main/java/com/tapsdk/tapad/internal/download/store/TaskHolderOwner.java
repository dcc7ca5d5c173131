package com.tapsdk.tapad.internal.download.store;

/**
 * The flag a task holder keeps: whether a miss in acquire creates a task.
 */
public interface TaskHolderOwner {
    void setFlag(boolean flag);

    void initFlag(boolean defaultFlag);

    /**
     * True means a miss in acquire creates a task.
     */
    boolean getFlag();
}
