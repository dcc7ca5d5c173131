/*
 * Tracks whether registered views are shown on screen by at least a per-view percentage of their
 * area and reports the split to a listener. A pre-draw listener on the activity's decor view, and
 * each track call, ask scheduleCheck for a check, which is throttled and posted to the main thread
 * after a delay. The check sorts every tracked view into a visible or invisible set using
 * AreaCalculator, stores the visible area on visible entries, and passes both sets to the
 * listener. Views are held weakly, so a view that is garbage collected drops out without untrack.
 */
package com.tapsdk.tapad.internal.visibility;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.tracker.experiment.entities.VisibilityResult;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

@SuppressWarnings("unused")
public class VisibilityTracker<T> {
    private static final long CHECK_INTERVAL_MS = 300;
    private static final long CHECK_DELAY_MS = 300;

    private final Handler handler;
    private final AreaCalculator areaCalculator;
    private final Runnable checkRunnable;
    private final Map<View, TrackedView<T>> trackedViews = new WeakHashMap<>();
    private final ViewTreeObserver.OnPreDrawListener preDrawListener;
    private Listener listener;

    private long lastCheckMillis = -1;
    private final ViewTreeObserver treeObserver;
    private volatile boolean scheduled;

    @SuppressWarnings("Deprecation")
    public VisibilityTracker(Activity activity) {
        treeObserver = activity.getWindow().getDecorView().getViewTreeObserver();
        handler = new Handler(Looper.getMainLooper());
        areaCalculator = new AreaCalculator();
        checkRunnable = new CheckRunnable();

        // If the observer is already dead no listener is added, and checks then come only from
        // track or direct scheduleCheck calls.
        if (treeObserver.isAlive()) {
            treeObserver.addOnPreDrawListener(preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    scheduleCheck();
                    return true;
                }
            });
        } else {
            preDrawListener = null;
            Log.d("d", "Visibility tracker root view is not alive");
        }
    }

    public void stop() {
        if (preDrawListener != null && treeObserver != null && treeObserver.isAlive()) {
            treeObserver.removeOnPreDrawListener(preDrawListener);
        }
        // Removes any pending check so none runs after stop.
        handler.removeCallbacksAndMessages(null);
    }

    public void untrack(View view) {
        trackedViews.remove(view);
    }

    /**
     * minVisiblePercent is the minimum visible percentage, in the range 0 to 100, passed to
     * AreaCalculator.
     */
    public void track(View view, T data, int minVisiblePercent) {
        TrackedView<T> trackedObject = new TrackedView<>(data);
        // Any earlier entry for this view is dropped, so its old data and threshold are replaced.
        this.untrack(view);

        trackedObject.view = new WeakReference<>(view);
        trackedObject.minVisiblePercent = minVisiblePercent;
        trackedViews.put(view, trackedObject);

        scheduleCheck();
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public void clearListener() {
        listener = null;
    }

    @SuppressWarnings("WeakerAccess") public interface Listener {
        void onVisibilityChanged(Set<TrackedView<?>> visibleSet, Set<TrackedView<?>> invisibleSet);
    }

    /**
     * Skips when a check is already posted, when nothing is tracked, or when the last check was
     * posted within CHECK_INTERVAL_MS; a skipped request is not retried, so the next draw or track
     * call has to ask again.
     */
    public void scheduleCheck() {
        if (scheduled) {
            return;
        }

        if (trackedViews.size() == 0) {
            return;
        }

        long nowMillis = System.currentTimeMillis();
        // For example, a draw 200 ms after the last posted check does nothing, while one at 350 ms
        // posts a check that runs 300 ms later.
        if (lastCheckMillis == -1 || nowMillis - lastCheckMillis > CHECK_INTERVAL_MS) {
            scheduled = true;
            handler.postDelayed(checkRunnable, CHECK_DELAY_MS);
            lastCheckMillis = nowMillis;
        }
    }

    class CheckRunnable implements Runnable {
        /**
         * Both sets are reused across runs and cleared right after the listener returns, so a
         * listener that keeps them must copy them first.
         */
        private final Set<TrackedView<?>> visibleSet = new HashSet<>();
        private final Set<TrackedView<?>> invisibleSet = new HashSet<>();

        @Override
        public void run() {
            for (Map.Entry<View, TrackedView<T>> entry : trackedViews.entrySet()) {
                View view = entry.getKey();
                TrackedView<T> trackedView = entry.getValue();
                VisibilityResult<Boolean, VisibleArea> result = areaCalculator.calculate(view, trackedView.minVisiblePercent);
                Set<TrackedView<?>> set;

                // An invisible entry keeps the visibleArea from its last visible check.
                if (result.first) {
                    trackedView.visibleArea = result.second;
                    set = visibleSet;
                } else {
                    set = invisibleSet;
                }
                set.add(trackedView);
            }

            if (listener != null) {
                listener.onVisibilityChanged(visibleSet, invisibleSet);
            }

            visibleSet.clear();
            invisibleSet.clear();
            // Cleared last so scheduleCheck can post the next check only after this one has
            // finished.
            scheduled = false;
        }
    }

    public static class TrackedView<T> {
        public final T data;
        public FeedAdVideoView videoView;
        public WeakReference<View> view;
        int minVisiblePercent;
        public VisibleArea visibleArea;

        public TrackedView(T data) {
            this.data = data;
        }

        /**
         * Equal when both refer to the same view instance and hold equal data; hashCode uses the
         * same two values.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof TrackedView)) {
                return false;
            }

            TrackedView co = (TrackedView) o;
            // Throws NullPointerException if data or view is null.
            return co.view.get() == view.get() && co.data.equals(data);
        }

        @Override
        public int hashCode() {
            return Objects.hash(view.get(), data);
        }
    }

    static class AreaCalculator {
        /**
         * Reused by each calculate call, which overwrites it through getGlobalVisibleRect.
         */
        private final Rect visibleRect = new Rect();
        /**
         * One shared zero area is returned for every invisible result.
         */
        private final VisibleArea emptyArea = new VisibleArea(0, 0, 0);

        VisibilityResult<Boolean, VisibleArea> calculate(View view, int minVisiblePercent) {
            // A view that is hidden, detached, or in a window without focus counts as invisible
            // without measuring.
            if (view == null || view.getVisibility() != View.VISIBLE || view.getParent() == null || !view.hasWindowFocus()) {
                return new VisibilityResult<>(false, emptyArea);
            }

            if (!view.getGlobalVisibleRect(visibleRect)) {
                return new VisibilityResult<>(false, emptyArea);
            }

            // Products are taken in long so large views cannot overflow int.
            long visibilityArea = visibleRect.height() * (long) visibleRect.width();
            long viewArea = view.getHeight() * (long) view.getWidth();

            // Visible when the shown part covers at least the given percentage of the view
            boolean isVisible = viewArea > 0 && 100 * visibilityArea >= minVisiblePercent * viewArea;
            // Example: a 200x100 view with 200x60 showing and a threshold of 50 gives 1,200,000 >=
            // 1,000,000, so it is visible with percent 60 and the rect's left and top in global
            // coordinates.
            if (isVisible) {
                return new VisibilityResult<>(true,
                        new VisibleArea((int) (100 * visibilityArea / viewArea), visibleRect.left, visibleRect.top)
                );
            } else {
                return new VisibilityResult<>(false, emptyArea);
            }

        }
    }

    public static class VisibleArea {
        public final int percent;
        public final int left;
        public final int top;

        public VisibleArea(int percent, int left, int top) {
            this.percent = percent;
            this.left = left;
            this.top = top;
        }
    }

}
