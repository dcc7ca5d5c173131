// Stand-in for the TradPlus SDK: the application context and the activity ads are shown in.
package com.tradplus.ads.base;

import android.app.Activity;
import android.content.Context;

public class GlobalTradPlus {
    private static final GlobalTradPlus sInstance = new GlobalTradPlus();
    private Context mContext;
    private Activity mActivity;

    public static GlobalTradPlus getInstance() {
        return sInstance;
    }

    /** Keeps the application context, and the activity when the context is one. */
    public void setContext(Context context) {
        mContext = context.getApplicationContext();
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
