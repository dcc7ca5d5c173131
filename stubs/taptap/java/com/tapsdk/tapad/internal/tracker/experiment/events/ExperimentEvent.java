// Stands in for the TapTap ad SDK's experiment event: the fields its reporters set.
package com.tapsdk.tapad.internal.tracker.experiment.events;

public class ExperimentEvent {
    public int code;
    public long spaceId;
    public String trackId;
    public String extraInfo;
    public String version;
    public int sampleRatio;

    public ExperimentEvent setCode(int code) {
        this.code = code;
        return this;
    }

    public ExperimentEvent setSpaceId(long spaceId) {
        this.spaceId = spaceId;
        return this;
    }

    public ExperimentEvent setTrackId(String trackId) {
        this.trackId = trackId;
        return this;
    }

    public ExperimentEvent setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    public ExperimentEvent setVersion(String version) {
        this.version = version;
        return this;
    }

    public ExperimentEvent setSampleRatio(int sampleRatio) {
        this.sampleRatio = sampleRatio;
        return this;
    }
}
