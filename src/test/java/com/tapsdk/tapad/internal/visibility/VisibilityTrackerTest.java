/*
 * Checks the visibility tracker under Robolectric. A view is registered with a payload and a
 * minimum visible percentage, the main looper is advanced, and then the listener's visible and
 * invisible sets are inspected. setUp builds a focused activity with a FrameLayout as its content
 * and a tracker whose listener copies each pair of sets into the two lists, so index n of each
 * list holds the nth report. Both tests rely on a report arriving only after 300 ms of looper
 * time.
 */
package com.tapsdk.tapad.internal.visibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VisibilityTrackerTest {
    private Activity activity;
    private FrameLayout root;
    private VisibilityTracker<String> tracker;
    /**
     * The two lists grow in step, one entry each per listener call, so visible.get(0) and
     * invisible.get(0) come from the same report.
     */
    private final List<Set<VisibilityTracker.TrackedView<?>>> visible = new ArrayList<>();
    private final List<Set<VisibilityTracker.TrackedView<?>>> invisible = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() drives the activity through its lifecycle, and windowFocusChanged(true) gives
        // its window focus before any view is tracked.
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        tracker = new VisibilityTracker<>(activity);
        // The listener must not keep the sets, so it copies them.
        tracker.setListener((v, i) -> {
            visible.add(new HashSet<>(v));
            invisible.add(new HashSet<>(i));
        });
    }

    /** A 100x100 view whose left half lies past the right edge of the 320 px wide screen. */
    private View halfShownView() {
        View view = new View(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
        // A margin of 270 plus a width of 100 ends at 370, so 50 of the 100 columns fall inside
        // 320 px: the view is 50 percent visible, starting at x 270.
        lp.leftMargin = 270;
        root.addView(view, lp);
        return view;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void reportsVisibleViewWithItsArea() {
        View view = halfShownView();
        tracker.track(view, "ad", 50);
        // 299 ms is one short of the delay, so nothing has been reported yet; the next 1 ms
        // reaches 300 and yields exactly one report.
        idle(299);
        assertTrue(visible.isEmpty());
        idle(1);

        assertEquals(1, visible.size());
        VisibilityTracker.TrackedView<?> shown = visible.get(0).iterator().next();
        assertEquals("ad", shown.data);
        assertEquals(50, shown.visibleArea.percent);
        assertEquals(270, shown.visibleArea.left);
        assertTrue(invisible.get(0).isEmpty());
    }

    @Test
    public void thresholdHiddenAndDetachedViews() {
        View half = halfShownView();
        View hidden = new View(activity);
        root.addView(hidden, new FrameLayout.LayoutParams(100, 100));
        hidden.setVisibility(View.INVISIBLE);
        View detached = new View(activity);

        // A threshold of 51 is one above the 50 percent this view shows, so it is reported
        // invisible.
        tracker.track(half, "half", 51);
        tracker.track(hidden, "hidden", 0);
        // This view is never added to a layout, so it has no window.
        tracker.track(detached, "detached", 0);
        idle(300);

        assertTrue(visible.get(0).isEmpty());
        assertEquals(3, invisible.get(0).size());
        for (VisibilityTracker.TrackedView<?> t : invisible.get(0)) {
            // A view reported invisible carries no visible area, whatever made it invisible.
            assertNull(t.visibleArea);
        }

        // A check still pending when the tracker stops never reaches the listener.
        List<Object> calls = new ArrayList<>();
        VisibilityTracker<String> stopped = new VisibilityTracker<>(activity);
        stopped.setListener((v, i) -> calls.add(v));
        stopped.track(half, "half", 0);
        stopped.stop();
        // 1000 ms runs well past the 300 ms delay, so an empty call list shows the check was
        // dropped, not merely delayed.
        idle(1000);
        assertTrue(calls.isEmpty());
    }
}
