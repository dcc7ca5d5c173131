// Stands in for the TapTap ad SDK's handler holder: the navigation handler asked before a page opens.
package com.tapsdk.tapad;

import android.content.Context;

import java.util.Map;

public class TapADHandler {
    public static NavigationHandler navigationHandler;

    public interface NavigationHandler {
        void handleNavigationIfEligible(Context context, Map<String, Object> params);
    }
}
