// Stands in for the TapTap ad SDK's entry class: the SDK-wide context.
package com.tapsdk.tapad;

import android.content.Context;

public class TapAD {
    public static Context context;
}
