// Stands in for the TapTap ad SDK's result pair.
package com.tapsdk.tapad.internal.tracker.experiment.entities;

public class VisibilityResult<F, S> {
    public final F first;
    public final S second;

    public VisibilityResult(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
