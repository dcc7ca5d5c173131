/*
 * Exercises TaskHolder with a minimal Task that records its id and the BreakpointInfo attached to
 * it. The holder keeps one task in current and others in pending, keyed by id. obtain creates and
 * places tasks, acquire returns held ones and creates a new one only while the flag is set, and
 * take removes a task. When nothing is held, take builds a fresh task and attaches the given info.
 * The flag starts false, and initFlag changes it only if setFlag was never called.
 */
package com.tapsdk.tapad.internal.download.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskHolderTest {

    static class Task implements TaskHolder.Task {
        final int id;
        BreakpointInfo info;

        Task(int id) {
            this.id = id;
        }

        @Override
        public void attach(BreakpointInfo info) {
            this.info = info;
        }

        @Override
        public int getId() {
            return id;
        }
    }

    /**
     * Task::new is the factory the holder calls with a task id.
     */
    private final TaskHolder<Task> holder = new TaskHolder<>(Task::new);

    @Test
    public void obtainAcquireTake() {
        BreakpointInfo info = new BreakpointInfo();
        DownloadTask one = new DownloadTask(1);
        DownloadTask two = new DownloadTask(2);

        // The first task obtained becomes current; the second goes into pending under id 2.
        Task first = holder.obtain(one, info);
        Task second = holder.obtain(two, null);
        assertSame(info, first.info);
        assertSame(first, holder.current);
        assertSame(second, holder.pending.get(2));

        assertSame(first, holder.acquire(one, null));
        assertSame(second, holder.acquire(two, null));

        // Taking the current task clears current, and taking a pending one removes its entry.
        assertSame(first, holder.take(one, null));
        assertNull(holder.current);
        assertSame(second, holder.take(two, null));
        assertNull(holder.pending.get(2));

        // Neither holds it any more: take builds a fresh one with the info attached.
        Task fresh = holder.take(one, info);
        assertNotSame(first, fresh);
        assertEquals(1, fresh.id);
        assertSame(info, fresh.info);
    }

    @Test
    public void acquireCreatesOnlyWhenTheFlagIsSet() {
        DownloadTask task = new DownloadTask(7);

        // A new holder's flag is false, so acquire returns null and creates nothing.
        assertFalse(holder.getFlag());
        assertNull(holder.acquire(task, null));
        assertNull(holder.current);

        holder.setFlag(false);
        holder.initFlag(true);
        assertFalse(holder.getFlag());
        assertNull(holder.acquire(task, null));

        holder.setFlag(true);
        Task created = holder.acquire(task, null);
        assertNotNull(created);
        assertSame(created, holder.current);
        // Once a task is created, acquire keeps returning that same current task.
        assertSame(created, holder.acquire(task, null));

        TaskHolder<Task> unset = new TaskHolder<>(Task::new);
        unset.initFlag(true);
        assertTrue(unset.getFlag());
        assertNotNull(unset.acquire(task, null));
    }
}
