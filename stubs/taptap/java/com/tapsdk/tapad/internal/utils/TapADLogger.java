// Stands in for the TapTap ad SDK's logger.
package com.tapsdk.tapad.internal.utils;

import android.util.Log;

public class TapADLogger {
    public static void e(String message) {
        Log.e("TapAD", message);
    }
}
