// Stands in for the TapTap ad SDK's ad description: the fields its install flow reads.
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class AdInfo implements Serializable {
    public String trackId;
    public long spaceId;
    public int sampleRatioInstall;
}
