// Stands in for the TapTap ad SDK's experiment tracker: keeps each reported event with its type.
package com.tapsdk.tapad.internal.tracker.experiment;

import com.tapsdk.tapad.internal.tracker.experiment.events.ExperimentEvent;

import java.util.ArrayList;
import java.util.List;

public class ExperimentTracker {
    private static final ExperimentTracker INSTANCE = new ExperimentTracker();

    public final List<Report> reports = new ArrayList<>();

    public static ExperimentTracker getInstance() {
        return INSTANCE;
    }

    public Report withType(int type) {
        return new Report(type);
    }

    public class Report {
        public final int type;
        public ExperimentEvent event;

        Report(int type) {
            this.type = type;
        }

        public void report(ExperimentEvent event) {
            this.event = event;
            synchronized (reports) {
                reports.add(this);
            }
        }
    }
}
