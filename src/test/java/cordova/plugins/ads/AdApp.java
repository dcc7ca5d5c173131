package cordova.plugins.ads;

import android.preference.PreferenceManager;

import com.evrivio.lobby.MainActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The app started as a launch starts it, and TradPlus actions sent as JavaScript sends them. */
public class AdApp implements ADPluginBase.IADAnalyticsListener {
    public final ActivityController<MainActivity> controller;
    public final CordovaWebView webView;
    public final ADPluginBase plugin;
    /** Impressions and clicks the plugin reported: "impression|click adn placement plannedAdn plannedPos". */
    public final List<String> reports = new ArrayList<>();
    private final NativeToJsMessageQueue queue;
    private int callbacks;

    /**
     * Creates the app with the splash unit an earlier run stored (null: none): the plugins are loaded and
     * TradPlus's init report is posted; {@link #resume()} finishes the launch and lets the main looper run.
     */
    public AdApp(String splashUnit) {
        // A process start: no SDK initialised and no earlier plugin destroyed.
        ReflectionHelpers.setStaticField(ADPluginBase.class, "sSDKInitialized", false);
        ReflectionHelpers.setStaticField(ADPluginBase.class, "mRestarted", false);
        // commit() writes before MainActivity is created, so the launch reads this splash unit.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ads_splash_unit_id_tradplus", splashUnit).commit();
        // Registered before create so the init report posted during creation is captured.
        ADPluginBase.RegisterADAnalyticsListener(this);
        // Only created; resume() runs the rest of the lifecycle.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        webView = ReflectionHelpers.getField(controller.get(), "appView");
        plugin = (ADPluginBase) webView.getPluginManager().getPlugin("TradPlus");
        queue = ReflectionHelpers.getField(webView, "nativeToJsMessageQueue");
        // The no-op mode is added last and selected, so results stay in the queue where results()
        // reads them instead of being sent to a WebView.
        queue.addBridgeMode(new NativeToJsMessageQueue.NoOpBridgeMode());
        queue.setBridgeMode(ReflectionHelpers.<List<?>>getField(queue, "bridgeModes").size() - 1);
    }

    public static AdApp launch(String splashUnit) {
        return new AdApp(splashUnit).resume();
    }

    public AdApp resume() {
        controller.start().postCreate(null).resume().visible();
        return this;
    }

    public void close() {
        ADPluginBase.UnregisterADAnalyticsListener(this);
    }

    /** Sends the action as cordova.exec does; returns its callback id. */
    public String exec(String action, String args) {
        // Ids run "TradPlus1", "TradPlus2", ..., unique within one AdApp.
        String id = "TradPlus" + (++callbacks);
        webView.getPluginManager().exec("TradPlus", action, id, args);
        return id;
    }

    /** What Cordova queued for JavaScript on this callback, oldest first. */
    public List<PluginResult> results(String id) {
        List<PluginResult> found = new ArrayList<>();
        // Cordova adds to the queue from other threads under the same lock.
        synchronized (queue) {
            for (Object m : ReflectionHelpers.<List<?>>getField(queue, "queue")) {
                if (id.equals(ReflectionHelpers.getField(m, "jsPayloadOrCallbackId"))) {
                    found.add(ReflectionHelpers.getField(m, "pluginResult"));
                }
            }
        }
        return found;
    }

    /** The one answer of the callback: "ok", the error code, or null while unanswered. */
    public String answer(String id) {
        List<PluginResult> found = results(id);
        if (found.isEmpty()) {
            return null;
        }
        // A callback answered twice fails the test.
        if (found.size() > 1) {
            throw new AssertionError(id + " answered " + found.size() + " times");
        }
        PluginResult r = found.get(0);
        // An OK status reads "ok"; any other gives its message, e.g. "-3".
        return r.getStatus() == PluginResult.Status.OK.ordinal() ? "ok" : r.getMessage();
    }

    /** Lets wall-clock time pass (the plugin's timers count it), running the main looper when asked, until cond holds. */
    public static void waitFor(java.util.function.BooleanSupplier cond, boolean runLooper) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s, before failing.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            if (runLooper) {
                idle();
            }
        }
        if (!cond.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static void idleFor(long ms) {
        // Unlike idle(), this moves the looper clock forward by ms, running tasks that fall due.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Override
    public void onImpression(ADPluginBase.ADN_ID adn, String placement, ADPluginBase.ADN_ID plannedAdn, String plannedPos) {
        reports.add("impression " + adn + " " + placement + " " + plannedAdn + " " + plannedPos);
    }

    @Override
    public void onImpression(ADPluginBase.ADN_ID adn, String placement, ADPluginBase.ADN_ID plannedAdn, String plannedPos, String currency, double value) {
        reports.add("impression " + adn + " " + placement + " " + plannedAdn + " " + plannedPos + " " + currency + " " + value);
    }

    @Override
    public void onClick(ADPluginBase.ADN_ID adn, String placement, ADPluginBase.ADN_ID plannedAdn, String plannedPos) {
        reports.add("click " + adn + " " + placement + " " + plannedAdn + " " + plannedPos);
    }
}
