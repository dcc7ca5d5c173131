/*
 * Runs InstallController against a Robolectric activity and an empty game.apk in its files
 * directory. The tests check which activity is started, what the callback receives, and which
 * failure reports ExperimentTracker collects. Without ad info it starts the system installer on a
 * FileProvider content uri and reports the result through a fragment. With ad info, or from a
 * destroyed activity, it goes through the stub translucent activity and the navigation handler.
 * Starts within 500 ms of the last one are ignored, so tests advance the clock 501 ms between
 * starts, and setUp resets the shared static state.
 */
package com.tapsdk.tapad.internal.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import com.tapsdk.tapad.TapAD;
import com.tapsdk.tapad.TapADHandler;
import com.tapsdk.tapad.internal.tracker.experiment.ExperimentTracker;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InstallControllerTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    private File apk;
    private final List<Boolean> results = new ArrayList<>();
    /**
     * Results are appended in order, so a test can check sequences such as true then false.
     */
    private final InstallController.Callback callback = results::add;

    @Before
    public void setUp() throws Exception {
        // The 500 ms guard is process-wide; each test starts as a fresh process would.
        Field last = InstallController.class.getDeclaredField("lastStartMillis");
        last.setAccessible(true);
        // A last start of -1 means the first start in each test is not ignored.
        last.setLong(null, -1);
        // FileProvider keeps each authority's roots for the process; Robolectric gives each test new directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Clears the static context, the navigation handler and the reports that earlier tests may
        // have set.
        TapAD.context = null;
        TapADHandler.navigationHandler = null;
        ExperimentTracker.getInstance().reports.clear();

        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        apk = new File(activity.getFilesDir(), "game.apk");
        // An empty file is enough, since only its location is handed on.
        apk.createNewFile();
    }

    private static AdInfo ad(int sampleRatio) {
        AdInfo adInfo = new AdInfo();
        adInfo.trackId = "track-1";
        adInfo.spaceId = 42;
        adInfo.sampleRatioInstall = sampleRatio;
        return adInfo;
    }

    private static void later(long millis) {
        // Advances the clock that the 500 ms guard measures against.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    @Test
    public void installsThroughTheSystemInstaller() {
        new InstallController(activity, apk, null).start(callback);

        // The installer intent carries the apk mime type and a content uri from the app's
        // tapad.fileprovider authority, and it asks for the result back.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".tapad.fileprovider", uri.getAuthority());
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
        // Nothing is reported until the activity result arrives.
        assertTrue(results.isEmpty());

        // Delivering RESULT_OK for that intent reaches the fragment, which reports true.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(List.of(true), results);

        // A second install reuses the fragment; a cancelled installer reports false.
        later(501);
        new InstallController(activity, apk, null).start(callback);
        intent = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(true, false), results);
        // Two installs leave a single fragment.
        assertEquals(1, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void ignoresAStartWithin500Ms() {
        AdInfo adInfo = ad(10);
        new InstallController(activity, apk, adInfo).start(callback);
        // At exactly 500 ms the second start is ignored, so only one intent is started. One more
        // millisecond lets the next start through.
        later(500);
        new InstallController(activity, apk, adInfo).start(callback);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());

        later(1);
        new InstallController(activity, apk, adInfo).start(callback);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adInstallsGoThroughTheSdkActivity() {
        Application app = activity.getApplication();
        List<Object[]> asked = new ArrayList<>();
        TapADHandler.navigationHandler = (context, params) -> asked.add(new Object[]{context, params});
        TapAD.context = activity;
        AdInfo adInfo = ad(10);

        // From a live activity: no new task.
        new InstallController(activity, apk, adInfo).start(callback);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(apk, intent.getSerializableExtra(Stub_Install_or_OpenApp_Translucent_Activity.EXTRA_APK_FILE));
        assertEquals("track-1", ((AdInfo) intent.getSerializableExtra(Stub_Install_or_OpenApp_Translucent_Activity.EXTRA_AD_INFO)).trackId);
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The navigation handler is called once, with the application context and a map asking for
        // the intermediate page with src install.
        assertEquals(1, asked.size());
        assertSame(app, asked.get(0)[0]);
        assertEquals(Map.of("intermediate_page_required", 1, "src", "install"), asked.get(0)[1]);

        // Without an activity: from the SDK's context, in a new task.
        later(501);
        // Passed as a plain application Context, so the stub activity is started from the
        // application.
        new InstallController((Context) app, apk, adInfo).start(callback);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A destroyed activity without an ad also goes through the SDK activity.
        later(501);
        TapAD.context = null;
        controller.pause().stop().destroy();
        // No intent is started from the application this time. The handler is asked a third time
        // with a null context, and no failure is reported.
        new InstallController(activity, apk, null).start(callback);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(3, asked.size());
        assertNull(asked.get(2)[0]);
        assertTrue(ExperimentTracker.getInstance().reports.isEmpty());
    }

    @Test
    public void reportsFailuresWithTheSampleRatio() {
        // A handler that throws makes every navigation fail, so each ad start files a report.
        TapADHandler.navigationHandler = (context, params) -> {
            throw new IllegalStateException("no navigation");
        };
        new InstallController(activity, apk, ad(30)).start(callback);
        later(501);
        // A ratio of 101 is reported as Integer.MAX_VALUE, as is a start without ad info.
        new InstallController(activity, apk, ad(101)).start(callback);
        later(501);
        // A file the installer can't be given fails on the fragment path, without falling back.
        new InstallController(activity, new File("/elsewhere/game.apk"), null).start(callback);

        List<ExperimentTracker.Report> reports = ExperimentTracker.getInstance().reports;
        assertEquals(3, reports.size());
        assertEquals(268435471, reports.get(0).type);
        // The first report carries the ad's ratio of 30, its track and space ids, and the thrown
        // message inside extraInfo.
        assertEquals(30, reports.get(0).event.sampleRatio);
        assertEquals("track-1", reports.get(0).event.trackId);
        assertEquals(42, reports.get(0).event.spaceId);
        assertTrue(reports.get(0).event.extraInfo.contains("no navigation"));
        assertEquals(Integer.MAX_VALUE, reports.get(1).event.sampleRatio);
        assertEquals(Integer.MAX_VALUE, reports.get(2).event.sampleRatio);
        assertNull(reports.get(2).event.trackId);
        // The third report has no track id, and its extraInfo names the fragment route.
        assertTrue(reports.get(2).event.extraInfo.contains("\"ref\":\"fragment\""));
        // No intent was started, and the callback never received true.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(results.contains(true));
    }
}
