/*
 * Keeps per-download task objects keyed by download id, with one slot for a current task and a
 * sparse map for the rest. obtain creates and registers a task, acquire looks one up and creates
 * it only when the flag is true, and take removes it, making a fresh unregistered one if none was
 * held. The flag starts unset and reads as false until setFlag or initFlag gives it a value.
 */
package com.tapsdk.tapad.internal.download.store;

import android.util.SparseArray;

import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;

public class TaskHolder<T extends TaskHolder.Task> implements TaskHolderOwner {
    private final TaskFactory<T> factory;

    /**
     * Holds the first task obtained while the slot is empty; later tasks go to pending until take
     * clears this slot.
     */
    volatile T current;
    final SparseArray<T> pending = new SparseArray<>();
    /**
     * Nullable so initFlag can tell an unset flag apart from an explicit false.
     */
    private Boolean flag;

    TaskHolder(final TaskFactory<T> factory) {
        this.factory = factory;
    }

    T obtain(DownloadTask usedTask, BreakpointInfo info) {
        final T task = factory.create(usedTask.getId());
        synchronized (this) {
            if (this.current == null) {
                this.current = task;
            } else {
                pending.put(usedTask.getId(), task);
            }
            if (info != null) {
                task.attach(info);
            }
        }
        return task;
    }

    T acquire(DownloadTask usedTask, BreakpointInfo info) {
        T task = null;
        final int taskId = usedTask.getId();

        synchronized (this) {
            if (this.current != null && this.current.getId() == taskId) {
                task = this.current;
            } else {
                task = pending.get(taskId);
            }
        }

        // Lookup and creation run in separate locked sections; with the flag false a missing id
        // yields null.
        if (task == null && getFlag()) {
            task = obtain(usedTask, info);
        }
        return task;
    }

    T take(DownloadTask usedTask, BreakpointInfo info) {
        T task = null;
        final int taskId = usedTask.getId();

        synchronized (this) {
            if (this.current != null && this.current.getId() == taskId) {
                task = this.current;
                this.current = null;
            } else {
                task = pending.get(taskId);
                pending.remove(taskId);
            }
        }

        // A task created here is returned without being stored, so a later acquire for the same id
        // will not find it.
        if (task == null) {
            task = factory.create(taskId);
            if (info != null) {
                task.attach(info);
            }
        }
        return task;
    }

    @Override
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    // Only applies the default when no value has been set yet
    @Override
    public void initFlag(boolean defaultFlag) {
        if (this.flag == null)
            this.flag = defaultFlag;
    }

    @Override
    public boolean getFlag() {
        return flag != null && flag;
    }

    @SuppressWarnings("WeakerAccess") public interface Task {
        void attach(BreakpointInfo info);

        int getId();
    }

    @SuppressWarnings("WeakerAccess") public interface TaskFactory<T extends Task> {
        T create(int id);
    }
}
