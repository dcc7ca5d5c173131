/*
 * Starts installation of a downloaded APK for an ad, either through a fragment added without a
 * view to a live activity or by launching a translucent stub activity. start drops calls that come
 * within 500 ms of another start from any instance, then picks the route: the fragment when an
 * activity is alive and there is no ad info, otherwise the stub activity. Any exception on either
 * route is caught and sent to the experiment tracker by reportFailure instead of reaching the
 * caller. The optional callback is passed on to the fragment or into the stub activity's intent.
 */
package com.tapsdk.tapad.internal.install;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.tapsdk.tapad.TapAD;
import com.tapsdk.tapad.TapADHandler;
import com.tapsdk.tapad.internal.tracker.experiment.ExperimentTracker;
import com.tapsdk.tapad.internal.tracker.experiment.events.ExperimentEvent;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InstallController {

    /**
     * Only the Activity constructor sets this and only the Context constructor sets appContext;
     * the other stays null.
     */
    private final WeakReference<Activity> activityRef;
    private final File apkFile;
    private final AdInfo adInfo;
    private final Context appContext;
    /**
     * Static, so the 500 ms window is shared by every instance; -1 means no start has been
     * recorded yet.
     */
    private static volatile long lastStartMillis = -1;

    public InstallController(Context context, File apkFile, AdInfo adInfo) {
        this.activityRef = null;
        this.apkFile = apkFile;
        this.adInfo = adInfo;
        this.appContext = context;
    }

    public InstallController(Activity activity, File apkFile, AdInfo adInfo) {
        this.activityRef = new WeakReference<>(activity);
        this.apkFile = apkFile;
        this.adInfo = adInfo;
        this.appContext = null;
    }

    private void installInFragment(Activity activity, Callback callback) {
        FragmentManager fragmentManager = activity.getFragmentManager();

        // Reuses a fragment already added under this tag, so repeated installs on one activity do
        // not stack fragments.
        InstallFragment fragment = (InstallFragment) fragmentManager.findFragmentByTag("InstallFragment");
        if (fragment == null) {
            fragment = new InstallFragment();
            final FragmentTransaction transaction = fragmentManager
                    .beginTransaction()
                    .add(fragment, "InstallFragment");
            // From API 24 the transaction is committed immediately, so the fragment is added
            // before install is called; on older versions the commit is only queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                transaction.commitNowAllowingStateLoss();
            } else {
                transaction.commitAllowingStateLoss();
            }
        }

        fragment.install(callback, apkFile, adInfo);
    }

    private void reportFailure(Throwable e, String ref) {
        String trackId = null;
        // Without ad info, or with a ratio outside 0 to 100, the sample ratio falls back to
        // Integer.MAX_VALUE, and spaceId stays Long.MAX_VALUE when adInfo is null.
        int sampleRatio = Integer.MAX_VALUE;
        long spaceId = Long.MAX_VALUE;

        if (adInfo != null) {
            trackId = adInfo.trackId;
            spaceId = adInfo.spaceId;
            sampleRatio = adInfo.sampleRatioInstall;
            if (sampleRatio < 0 || sampleRatio > 100) {
                sampleRatio = Integer.MAX_VALUE;
            }
        }

        String extraInfo = null;

        // extraInfo stays null when no throwable is given or when building the JSON fails.
        try {
            if (e != null) {
                JSONObject obj = new JSONObject();
                obj.put("exception", e.getMessage());
                obj.put("ref", ref);
                extraInfo = obj.toString();
            }

        } catch (Throwable ignore) {
        }


        ExperimentEvent exEvent = new ExperimentEvent()
                .setCode(0)
                .setSpaceId(spaceId)
                .setTrackId(trackId)
                .setExtraInfo(extraInfo)
                .setVersion("1")
                .setSampleRatio(sampleRatio);
        ExperimentTracker.getInstance().withType(268435471).report(exEvent);
    }

    public void start() {
        start(null);
    }

    public void start(Callback callback) {
        Log.d("TapAD", "InstallController start:000 pid:" + Process.myPid() + " tId:" + Thread.currentThread().getId());

        // Ignore repeated starts within 500 ms
        if (lastStartMillis != -1 && SystemClock.elapsedRealtime() - lastStartMillis <= 500) {
            return;
        }

        Log.d("TapAD", "InstallController start:111 pid:" + Process.myPid() + " tId:" + Thread.currentThread().getId());

        // Recorded before either route runs, so a start that fails still blocks further starts for
        // the next 500 ms.
        lastStartMillis = SystemClock.elapsedRealtime();
        // The fragment route needs adInfo to be null; a start with ad info always takes the
        // activity route even when an activity is alive.
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isDestroyed() && adInfo == null) {
            Log.d("TapAD", "InstallController start:222 pid:" + Process.myPid() + " tId:" + Thread.currentThread().getId());
            try {
                installInFragment(activityRef.get(), callback);
                return;
            } catch (Throwable e) {
                Log.e("TapAD", "Get Experiment Tap Activity :" + e.getMessage());
                // No fallback follows a fragment failure; the method ends after reporting it.
                reportFailure(e, "fragment");
            }
        } else {
            try {
                Context context;
                Log.d("TapAD", "InstallController start:333 pid:" + Process.myPid() + " tId:" + Thread.currentThread().getId());

                // The application context of TapAD.context wins over the constructor's context;
                // with neither, context stays null.
                if (TapAD.context != null) {
                    Log.d("TapAD", "InstallController start:444 pid:" + Process.myPid() + " tId:" + Thread.currentThread().getId());

                    context = TapAD.context.getApplicationContext();
                } else if (appContext != null) {
                    Log.d("TapAD", "InstallController start:555 pid:" + Process.myPid() + " tId:" + Thread.currentThread().getId());

                    context = appContext.getApplicationContext();
                } else {
                    Log.d("TapAD", "InstallController start:666 pid:" + Process.myPid() + " tId:" + Thread.currentThread().getId());

                    context = null;
                }

                // The navigation handler is consulted before launching, even when context is null.
                if (TapADHandler.navigationHandler != null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("intermediate_page_required", 1);
                    params.put("src", "install");
                    TapADHandler.navigationHandler.handleNavigationIfEligible(context, params);
                }

                if (activityRef != null && activityRef.get() != null && !activityRef.get().isDestroyed()) {
                    Intent launchIntent = Stub_Install_or_OpenApp_Translucent_Activity.getNewIntent(activityRef.get(), apkFile, adInfo, callback);
                    activityRef.get().startActivity(launchIntent);
                } else {
                    Intent launchIntent = Stub_Install_or_OpenApp_Translucent_Activity.getNewIntent(context, apkFile, adInfo, callback);
                    // Starting an activity from a non-activity context needs
                    // FLAG_ACTIVITY_NEW_TASK; with a null context the intent is built but never
                    // started.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (context != null) {
                        context.startActivity(launchIntent);
                    }
                }

                return;
            } catch (Throwable e) {
                TapADLogger.e("Get Experiment Tap Activity :" + e.getMessage());
                reportFailure(e, "activity");
            }
        }
    }


    public interface Callback {
        void onResult(boolean status);
    }
}
