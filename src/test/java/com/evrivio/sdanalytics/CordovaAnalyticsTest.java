/*
 * Launches MainActivity so Cordova loads the CordovaAnalytics plugin, then checks what reaches a
 * LobbyServer on port 18443 and what the plugin answers. exec sends an action through the plugin
 * manager and picks its PluginResult out of Cordova's native-to-JS queue by callback id. await
 * drives the main looper while real time passes. Sent records are read back from the server,
 * queued ones from the .json files under sdanalytics, and settings from the default
 * SharedPreferences. Several helpers are static so AnalyticsDataStorageTest can reuse them.
 */
package com.evrivio.sdanalytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.evrivio.lobby.MainActivity;
import com.evrivio.lobbyserver.LobbyServer;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The analytics plugin as the app starts it: MainActivity, Cordova, config.xml, the lobby server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CordovaAnalyticsTest {
    private static final File WWW = new File("stubs/lobby/www");
    private ActivityController<MainActivity> app;
    private LobbyServer server;
    /**
     * Keeps callback ids unique across all exec calls in a test.
     */
    private int callbacks;

    @After
    public void stopServer() {
        // Null when a test never started a server.
        if (null != server) server.stop();
    }

    @Test
    public void startReportsDeviceInfoAndGetInfoAnswersWithBootstrapData() throws Exception {
        Locale before = Locale.getDefault();
        // A locale that writes decimals with a comma, restored in finally so later tests see the
        // original.
        Locale.setDefault(Locale.GERMANY);
        try {
            server = LobbyServer.start(18443, WWW);
            start();
            // start triggers both of these asynchronously, so the test waits until each has
            // appeared.
            await(() -> !sent("DeviceInfo").isEmpty() && prefs().contains(CordovaAnalytics.BOOTSTRAP_DATA_KEY));
            JSONObject device = sent("DeviceInfo").get(0);
            String uuid = device.getString("uuid");
            // 32 characters, as the hex form of a 16-byte id.
            assertEquals(32, uuid.length());
            assertEquals("lobby", device.getString("channel"));
            assertEquals("1", device.getJSONObject("attributes").getString("launchCount"));
            assertEquals(uuid, device.getJSONObject("attributes").getString("uuid"));

            // getInfo takes a list of extra keys. Known keys such as LobbySiteName are added to
            // the answer, and unknown ones are left out.
            PluginResult r = exec("getInfo", "[[\"LobbySiteName\", \"NoSuchKey\"]]");
            assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
            JSONObject info = new JSONObject(r.getMessage());
            assertEquals(uuid, info.getString("udid"));
            assertEquals("lobby", info.getString("channelName"));
            assertEquals("lobby-content", info.getString("contentRealm"));
            assertEquals("local", info.getString("LobbySiteName"));
            assertFalse(info.has("NoSuchKey"));
            assertEquals("127.0.0.1:18443", info.getJSONObject("metadata").getString("SD_BOOTSTRAP_SERVER"));
            assertEquals("LOBBY-TRADPLUS-APP", info.getJSONObject("preference").getString("tradplus_app_id"));
            assertEquals("https://127.0.0.1:18443/records", info.getJSONObject("bootstrapData").getString("recordsUrl"));
            JSONObject ssaci = info.getJSONObject("ssaci");
            assertEquals("127.0.0.1", ssaci.getString("ip"));
            // Digits, a dot, then exactly three decimals, even under the German locale.
            assertTrue(ssaci.getString("requestTime"), ssaci.getString("requestTime").matches("\\d+\\.\\d{3}"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void actionsQueueRecordsPaySendsAtOnceAndPauseFlushesWithOneActiveADay() throws Exception {
        server = LobbyServer.start(18443, WWW);
        start();
        await(() -> prefs().contains(CordovaAnalytics.BOOTSTRAP_DATA_KEY) && !sent("DeviceInfo").isEmpty());
        // Each of these actions queues a record. Only onPay sends at once, so no Event record has
        // arrived when Pay is received.
        exec("onSubAppStart", "[\"game1\"]");
        exec("onLogin", "[{\"accountId\": \"acc7\"}]");
        exec("onConsume", "[2.5, \"gem\"]");
        exec("onEvent", "[{\"stage\": 3}]");
        exec("onPublicEvent", "[\"Level\", {\"n\": \"4\"}]");
        exec("onPay", "[\"order1\", 6, \"CNY\", \"pack\"]");
        await(() -> !sent("Pay").isEmpty());
        JSONObject pay = sent("Pay").get(0);
        assertEquals("order1", pay.getJSONObject("attributes").getString("OrderID"));
        // The amount 6 appears as 6.0 under Currency. The pay record also carries the sub app and
        // account set by the earlier actions.
        assertEquals("6.0", pay.getJSONObject("attributes").getString("Currency"));
        assertEquals("game1", pay.getString("subAppID"));
        assertEquals("acc7", pay.getString("accountID"));
        assertTrue(sent("Event").isEmpty());

        // Pausing flushes the queue. The AppStart, Logon and Consume records and a single Active
        // record arrive alongside Level.
        app.pause();
        await(() -> !sent("Level").isEmpty());
        assertEquals("3", sent("Event").get(0).getJSONObject("attributes").getString("stage"));
        assertEquals("gem", sent("Consume").get(0).getJSONObject("attributes").getString("ItemName"));
        assertEquals(1, sent("AppStart").size());
        assertEquals(1, sent("Logon").size());
        assertEquals(1, sent("Active").size());

        // On another day, resuming records Active again.
        prefs().edit().putInt("xd.lobby.lastreport", -1).commit();
        app.resume().pause();
        await(() -> sent("Active").size() == 2);

        // A bad argument ends as Cordova answers a thrown JSONException.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("onPay", "[\"order2\"]").getStatus());
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("onLogin", "[\"acc\"]").getStatus());
    }

    @Test
    public void recordsWaitForBootstrapDataWhichARetryOnTheMainLooperFetches() throws Exception {
        // Holds port 18443 with a socket that accepts one connection and closes it, so the first
        // bootstrap fetch fails.
        try (ServerSocket refuse = new ServerSocket(18443, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after 10 seconds if the plugin never connects.
            refuse.setSoTimeout(10000);
            start();
            refuse.accept().close();   // the first bootstrap fetch fails
        }
        app.pause();
        drainSender();
        // Without bootstrap data no record can be sent, so at least one stays as a file.
        assertTrue(queued() >= 1);
        assertFalse(prefs().contains(CordovaAnalytics.BOOTSTRAP_DATA_KEY));

        // Once the server listens, the retry that await runs on the main looper fetches bootstrap
        // data, and the queued records go out.
        server = LobbyServer.start(18443, WWW);
        await(() -> !sent("DeviceInfo").isEmpty() && !sent("Active").isEmpty());
        drainSender();
        assertEquals(0, queued());
    }

    @Test
    public void attributionIsParsedSavedMergedIntoAdReportsAndExpires() throws Exception {
        server = LobbyServer.start(18443, WWW);
        CordovaAnalytics plugin = start();
        await(() -> prefs().contains(CordovaAnalytics.BOOTSTRAP_DATA_KEY));
        // A pending result saves nothing.
        parseTrackingIO(plugin, "{\"info\": {\"result\": \"pending\"}}");
        assertFalse(prefs().contains("xd.lobby.attribution"));
        // A non_organic result is saved, with planid stored as plan. getInfo then exposes the
        // channel, the click time and nonorganic 1 under ATTR_ keys.
        parseTrackingIO(plugin, "{\"info\": {\"result\": \"non_organic\", \"clicktime\": \"1700000000\", \"channel\": \"ch9\", \"planid\": \"p1\"}}");
        JSONObject saved = new JSONObject(prefs().getString("xd.lobby.attribution", "{}"));
        assertEquals("p1", saved.getString("plan"));
        JSONObject info = getInfo();
        assertEquals("ch9", info.getString("ATTR_channel"));
        assertEquals("1", info.getString("ATTR_nonorganic"));
        assertEquals("1700000000", info.getString("ATTR_time"));

        // Ad reports carry the attribution; a rewarded-video impression is sent at once, the rest wait.
        CordovaAnalytics.ReportADImpression(app.get(), CordovaAnalytics.ADType_RewardedVideo, "sigmob", "u1", "tradplus", "tp1", "home");
        CordovaAnalytics.ReportADClick(app.get(), CordovaAnalytics.ADType_Banner, "sigmob", "u2", "tradplus", "tp2", "shop");
        CordovaAnalytics.ReportADResult(app.get(), CordovaAnalytics.ADType_RewardedVideo, "tradplus", "tp1", true, 1500);
        // Only the rewarded-video impression is sent without a flush; the click and the play
        // result wait for pause.
        await(() -> !sent("ADImpression").isEmpty());
        JSONObject impression = sent("ADImpression").get(0).getJSONObject("attributes");
        assertEquals("ch9", impression.getString("ATTR_channel"));
        assertEquals("home", impression.getString("region"));
        // Draining the sender first shows that the click was held back rather than still in
        // flight.
        drainSender();
        assertTrue(sent("ADClick").isEmpty());
        app.pause();
        await(() -> !sent("ADPlayResult").isEmpty() && !sent("ADClick").isEmpty());
        assertEquals("1500", sent("ADPlayResult").get(0).getJSONObject("attributes").getString("delay"));

        // The next launch uses the saved attribution while it is fresh, not once it is older than 90 days.
        app.stop().destroy();
        start();
        assertEquals("ch9", getInfo().getString("ATTR_channel"));
        // 7776000 seconds is 90 days. Subtracting 60 more seconds puts querytime a minute past
        // that limit.
        saved.put("querytime", System.currentTimeMillis() / 1000 - 7776000L - 60);
        prefs().edit().putString("xd.lobby.attribution", saved.toString()).commit();
        app.pause().stop().destroy();
        start();
        assertFalse(getInfo().has("ATTR_channel"));
    }

    @Test
    public void uuidStorePriorityAndWriteBack() throws Exception {
        // External storage must be mounted for the public id file to be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each id is 16 copies of one byte; for example, id(0x22) has the hex form 2222 repeated
        // to 32 characters.
        byte[] prefId = id(0x22), publicId = id(0x33), privateId = id(0x11);
        File publicFile = new File(Environment.getExternalStorageDirectory(), "tencent/.sdadtracid");
        File privateFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lobbyuuid");
        publicFile.getParentFile().mkdirs();
        Files.write(publicFile.toPath(), publicId);
        // The preference holds the id Base64 encoded.
        prefs().edit().putString("xd.lobby.uuid", Base64.encodeToString(prefId, Base64.DEFAULT)).commit();

        // The preference outranks the public file; only the empty private store is written.
        start();
        assertEquals(hex(prefId), getInfo().getString("udid"));
        assertArrayEquals(prefId, Files.readAllBytes(privateFile.toPath()));
        assertArrayEquals(publicId, Files.readAllBytes(publicFile.toPath()));

        // The private file outranks the preference, and the next launch counts on.
        app.pause().stop().destroy();
        Files.write(privateFile.toPath(), privateId);
        start();
        JSONObject info = getInfo();
        assertEquals(hex(privateId), info.getString("udid"));
        // Preferences survived the restart, so the launch count moves on to 2.
        assertEquals("2", info.getString("launchCount"));

        // With all three stores empty the id comes from TalkingData and is written to each.
        app.pause().stop().destroy();
        privateFile.delete();
        publicFile.delete();
        prefs().edit().clear().commit();
        start();
        String generated = getInfo().getString("udid");
        assertEquals(generated, hex(Files.readAllBytes(privateFile.toPath())));
        assertEquals(generated, hex(Files.readAllBytes(publicFile.toPath())));
        assertEquals(generated, hex(Base64.decode(prefs().getString("xd.lobby.uuid", ""), Base64.DEFAULT)));
    }

    @Test
    public void packageCertAndUninstallActions() throws Exception {
        start();
        // The answer is the string 1 or 0, and the app's own package counts as installed.
        assertEquals("1", exec("isPackageInstalled", "[\"com.evrivio.lobby\"]").getMessage());
        assertEquals("0", exec("isPackageInstalled", "[\"com.example.none\"]").getMessage());

        byte[] der = Files.readAllBytes(new File("target/lobby.crt").toPath());
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(der, Base64.DEFAULT) + "-----END CERTIFICATE-----\n";
        // The DER file is wrapped in PEM armor and sent Base64 encoded without line breaks. cert
        // answers an array of Base64 DER certificates, here exactly one, equal to the input bytes.
        JSONArray certs = new JSONArray(exec("cert", new JSONArray().put(Base64.encodeToString(pem.getBytes(), Base64.NO_WRAP)).toString()).getMessage());
        assertEquals(1, certs.length());
        assertArrayEquals(der, Base64.decode(certs.getString(0), Base64.DEFAULT));

        // uninstall starts a delete intent whose data is the app's own package url.
        webView().getPluginManager().exec("CordovaAnalytics", "uninstall", "u1", "[]");
        Intent delete = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.evrivio.lobby", delete.getDataString());
    }

    // --- helpers ---

    private CordovaAnalytics start() {
        // setup carries the activity through resume, which loads Cordova's plugins, so the plugin
        // can then be fetched by name.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return (CordovaAnalytics) webView().getPluginManager().getPlugin("CordovaAnalytics");
    }

    private CordovaWebView webView() {
        // MainActivity keeps its CordovaWebView in the appView field, which is read by reflection.
        return ReflectionHelpers.getField(app.get(), "appView");
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper while wall-clock time passes (the OAID wait counts real time) until cond holds. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // Up to 300 rounds, each sleeping 50 ms of real time and advancing the main looper by 200
        // ms. That comes to about 15 seconds of sleep before the test fails with timed out.
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        // Checks once more, so a condition first met in the last round still passes.
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Waits until the record sender has done what was handed to it so far. */
    static void drainSender() throws Exception {
        // The plugin keeps its storage in the static field s_dataStorage.
        drainSender(ReflectionHelpers.getStaticField(CordovaAnalytics.class, "s_dataStorage"));
    }

    /**
     * Submits an empty task to the storage's m_sender executor and blocks until that task has run.
     */
    static void drainSender(Object storage) throws Exception {
        ((ExecutorService) ReflectionHelpers.getField(storage, "m_sender")).submit(() -> {}).get();
    }

    static int queued() {
        // Each queued record is a .json file in sdanalytics; a missing directory counts as zero.
        String[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdanalytics").list((d, n) -> n.endsWith(".json"));
        return null == files ? 0 : files.length;
    }

    /** The records of this event the server received. */
    static List<JSONObject> sent(LobbyServer server, String event) {
        List<JSONObject> found = new ArrayList<>();
        if (null == server) return found;
        // Each body the server received must be a JSON array of records. A body that fails to
        // parse fails the test, with that body as the message.
        for (String body : server.records()) {
            try {
                JSONArray records = new JSONArray(body);
                for (int i = 0; i < records.length(); i++) {
                    if (event.equals(records.getJSONObject(i).getString("event"))) found.add(records.getJSONObject(i));
                }
            } catch (Exception e) {
                throw new AssertionError(body, e);
            }
        }
        return found;
    }

    private List<JSONObject> sent(String event) {
        return sent(server, event);
    }

    /** Sends an action as JavaScript does; returns the result Cordova queues for JavaScript. */
    private PluginResult exec(String action, String args) throws Exception {
        // Cordova only keeps results in this queue while a bridge mode is active. A no-op mode is
        // therefore added, selected as the last entry, and left in place, so results stay in the
        // list to be read.
        NativeToJsMessageQueue queue = ReflectionHelpers.getField(webView(), "nativeToJsMessageQueue");
        if (!queue.isBridgeEnabled()) {
            queue.addBridgeMode(new NativeToJsMessageQueue.NoOpBridgeMode());
            queue.setBridgeMode(ReflectionHelpers.<List<?>>getField(queue, "bridgeModes").size() - 1);
        }
        String id = "CordovaAnalytics" + (++callbacks);
        webView().getPluginManager().exec("CordovaAnalytics", action, id, args);
        PluginResult[] result = new PluginResult[1];
        // Scans the queue under its own monitor for the message with the matching callback id,
        // keeping the last match.
        await(() -> {
            synchronized (queue) {
                for (Object m : ReflectionHelpers.<List<?>>getField(queue, "queue")) {
                    if (id.equals(ReflectionHelpers.getField(m, "jsPayloadOrCallbackId"))) result[0] = ReflectionHelpers.getField(m, "pluginResult");
                }
            }
            return null != result[0];
        });
        return result[0];
    }

    private static void parseTrackingIO(CordovaAnalytics plugin, String json) {
        // Calls the private parseTrackingIOResult with the given JSON, then runs the main looper
        // so any work it posts there completes.
        ReflectionHelpers.callInstanceMethod(plugin, "parseTrackingIOResult", ReflectionHelpers.ClassParameter.from(String.class, json));
        ShadowLooper.idleMainLooper();
    }

    private JSONObject getInfo() throws Exception {
        // An empty key list asks for only the standard fields.
        return new JSONObject(exec("getInfo", "[[]]").getMessage());
    }

    private static byte[] id(int b) {
        byte[] id = new byte[16];
        Arrays.fill(id, (byte) b);
        return id;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte; for example, 0x22 becomes 22.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
