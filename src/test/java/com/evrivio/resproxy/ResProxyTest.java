/*
 * Drives the ResProxy Cordova plugin through a launched MainActivity against a LobbyServer that
 * serves stubs/lobby/www on a free port. Each test first calls start with a one-entry CDN list
 * pointing at that server. Most tests then call detectUpdate for an index, because only indexes
 * loaded that way are served to the WebView. Actions go through Bridge.exec with a unique callback
 * id, and their answers are read back from Bridge. Files are then requested three ways: through
 * the WebView client's intercept, through CordovaResourceApi, and through ResProxy's static
 * intercept.
 */
package com.evrivio.resproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.evrivio.lobby.MainActivity;
import com.evrivio.lobbyserver.LobbyServer;

import org.apache.cordova.CordovaResourceApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** ResProxy as the app joins it: Cordova, the native engine stand-in, the lobby server's CDN on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ResProxyTest
{
    private LobbyServer m_server;
    private ActivityController<MainActivity> m_app;
    private Bridge m_js;
    /**
     * One CDN entry as a JSON array: the server's https base plus /cdn, then "local" and 1. start
     * wraps it in two more arrays, giving a list of entries inside the argument list.
     */
    private String m_cdn;
    /**
     * Shared across all actions so every callback id in a test is unique. For example, a first
     * call to start gets start1, and a following detectUpdate gets detectUpdate2.
     */
    private int m_calls;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which getPort then supplies for the CDN url.
        m_server = LobbyServer.start(0, new File("stubs/lobby/www"));
        m_cdn = "[\"https://127.0.0.1:" + m_server.getPort() + "/cdn\",\"local\",1]";
        // setup runs the activity through creation and resume, which loads Cordova and its plugins
        // before the Bridge is built on it.
        m_app = Robolectric.buildActivity(MainActivity.class).setup();
        m_js = new Bridge(m_app.get());
    }

    @After
    public void tearDown()
    {
        // Runs even after a failed assertion, so the port is freed for the next test.
        m_server.stop();
    }

    /**
     * Sends one action under a fresh id and returns what Bridge.last gives for that id and the
     * expected number of answers.
     */
    private Bridge.Msg call(String action, String args, int answers)
    {
        String id = action + (++m_calls);
        m_js.exec(action, id, args);
        return m_js.last(id, answers);
    }

    private void start()
    {
        // The argument list holds the list of CDN entries, and the action must answer with
        // success.
        assertTrue(call("start", "[[" + m_cdn + "]]", 1).ok);
    }

    private String detect(String index)
    {
        // Keeps only the first part of the answer, which the tests compare against n1, n0 or n-1.
        return call("detectUpdate", "[\"" + index + "\"]", 1).parts().get(0);
    }

    /** Asks as Cordova 10's WebView client does for https://localhost/... */
    private WebResourceResponse ask(String url)
    {
        WebView view = (WebView) m_js.webView.getView();
        // Gets the WebView client that Cordova installed through the Robolectric shadow, then asks
        // it for a header-less GET sub-resource request the way the WebView would. A null answer
        // means the client leaves that url unserved.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    private CordovaResourceApi.OpenForReadResult open(String url) throws IOException
    {
        CordovaResourceApi api = m_js.webView.getResourceApi();
        return api.openForRead(api.remapUri(Uri.parse(url)), true);
    }

    private static String read(InputStream in) throws IOException
    {
        // try-with-resources closes the stream once all its bytes are read as UTF-8.
        try (InputStream i = in)
        {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Context context()
    {
        return m_app.get();
    }

    @Test
    public void startPicksAndRemembersTheStorageRootAndStartsOnce() throws Exception
    {
        start();
        // start records the chosen storage root as the first line of lastCachePath.txt in the
        // private files directory.
        String root = Files.readAllLines(new File(context().getFilesDir(), "lastCachePath.txt").toPath()).get(0);
        assertEquals(context().getExternalFilesDir(null).getAbsolutePath(), root);
        assertTrue(new File(root, "index").isDirectory());
        // An empty CDN list would be refused, but a second start does not restart.
        assertTrue(call("start", "[[]]", 1).ok);
    }

    @Test
    public void detectUpdateAnswersResultUrlAndVersion()
    {
        start();
        // The answer has three parts: the result, the base url the index is loaded from, and the
        // version. A second detect of the unchanged index answers n0.
        assertEquals(Arrays.asList("n1", "shttps://localhost/demo/", "sv1"),
                call("detectUpdate", "[\"demo\"]", 1).parts());
        assertEquals("n0", detect("demo"));
    }

    @Test
    public void preloadReportsProgressThenCompletesWithTheBaseUrl()
    {
        start();
        detect("demo");
        // preloadRes for a single file answers once, with the index base url.
        Bridge.Msg one = call("preloadRes", "[\"demo\",\"js/main.js\"]", 1);
        assertTrue(one.ok);
        assertEquals("shttps://localhost/demo/", one.payload);

        // preload answers four times on one callback. The first three are progress messages with
        // keep set, going from 1 of 3 files in phase 0 to 3 of 3 in phase 1. The last is a success
        // without keep that carries the base url.
        m_js.exec("preload", "all", "[\"demo\"]");
        List<Bridge.Msg> got = m_js.await("all", 4);
        assertEquals("{\"loaded\":1,\"total\":3,\"phase\":0}", got.get(0).payload);
        assertEquals("{\"loaded\":3,\"total\":3,\"phase\":1}", got.get(2).payload);
        assertTrue(got.get(0).keep && got.get(1).keep && got.get(2).keep);
        assertTrue(got.get(3).ok && !got.get(3).keep);
        assertEquals("shttps://localhost/demo/", got.get(3).payload);
    }

    @Test
    public void manageStorageCountsPerIndexAndDeleteCachedResEmptiesIt() throws Exception
    {
        start();
        detect("demo");
        call("preloadRes", "[\"demo\",\"index.html\"]", 1);
        // manageStorage takes a list of index names and answers one object per name, in the same
        // order, even for an index that was never loaded.
        JSONArray stats = new JSONArray(call("manageStorage", "[[\"demo\",\"other\"]]", 1).payload);
        JSONObject demo = stats.getJSONObject(0);
        // Each entry has eleven keys. After preloading only index.html, the private store holds
        // one file of 31 bytes.
        assertEquals(11, demo.length());
        assertEquals("demo", demo.getString("indexName"));
        assertEquals("v1", demo.getString("versionHash"));
        assertEquals(1, demo.getLong("storagePrivateFiles"));
        assertEquals(31, demo.getLong("storagePrivateBytes"));
        assertEquals("other", stats.getJSONObject(1).getString("indexName"));
        assertEquals(0, stats.getJSONObject(1).getLong("storagePrivateFiles"));

        // Deleting by index name and version empties that index's files and blanks its version
        // hash.
        assertTrue(call("deleteCachedRes", "[\"demo\",\"v1\"]", 1).ok);
        demo = new JSONArray(call("manageStorage", "[[\"demo\"]]", 1).payload).getJSONObject(0);
        assertEquals(0, demo.getLong("storagePrivateFiles"));
        assertEquals("", demo.getString("versionHash"));

        // clearStorage sends nothing back on its callback.
        m_js.exec("clearStorage", "clear", "[]");
        assertTrue(m_js.received("clear").isEmpty());
    }

    @Test
    public void aLoadedIndexIsServedThroughThePathHandlerTheResourceApiAndTheIntercept() throws Exception
    {
        start();
        detect("demo");
        // The intercept serves loaded files with their mime type, and answers a 404 response
        // rather than null for a missing file.
        WebResourceResponse page = ask("https://localhost/demo/index.html");
        assertEquals("text/html", page.getMimeType());
        assertEquals("<html><body>demo</body></html>\n", read(page.getData()));
        assertEquals(404, ask("https://localhost/demo/missing.html").getStatusCode());

        // The resource api returns the same files with their mime types, and cdvfile urls reach
        // them too. A missing file throws instead of giving a 404.
        CordovaResourceApi.OpenForReadResult js = open("https://localhost/demo/js/main.js");
        assertEquals("text/javascript", js.mimeType);
        assertEquals("console.log('demo');\n", read(js.inputStream));
        assertEquals("AVIF-in-png\n", read(open("cdvfile://localhost/demo/img/logo.png").inputStream));
        assertThrows(FileNotFoundException.class, () -> open("https://localhost/demo/missing.js"));

        // The static intercept needs no view or request, so both are passed as null. It also
        // answers 404 for a missing file.
        WebResourceResponse logo = ResProxy.shouldInterceptRequest("https://localhost/demo/img/logo.png", null, null);
        assertEquals("image/png", logo.getMimeType());
        assertEquals("AVIF-in-png\n", read(logo.getData()));
        assertEquals(404, ResProxy.shouldInterceptRequest("https://localhost/demo/nope.png", null, null).getStatusCode());
    }

    @Test
    public void pauseWritesTheUsageHintsOfEachIndexServedFrom() throws Exception
    {
        start();
        detect("demo");
        read(open("https://localhost/demo/js/main.js").inputStream);
        // Pausing the activity writes a hints file for each index served from. Only js/main.js was
        // read from demo, so it is the only file included, and each line ends in CRLF.
        m_app.pause();
        File hints = new File(context().getFilesDir(), "packager-hints-demo.ini");
        assertEquals("[preload]\r\npreload.exclude=.\r\npreload.include=js/main.js\r\n",
                new String(Files.readAllBytes(hints.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anIndexMissingFromTheCdnComesFromItsAssetPackUntilReleased() throws Exception
    {
        start();
        // packed is not on the CDN, so detect loads it from its asset pack at version p1.
        assertEquals(Arrays.asList("n1", "shttps://localhost/packed/", "sp1"),
                call("detectUpdate", "[\"packed\"]", 1).parts());
        assertEquals("<html><body>packed</body></html>\n", read(ask("https://localhost/packed/index.html").getData()));
        // After release its files answer 404, but a fresh detect loads it again and answers n1.
        assertTrue(call("deleteCachedRes", "[\"packed\",\"p1\"]", 1).ok);
        assertEquals(404, ask("https://localhost/packed/index.html").getStatusCode());
        assertEquals("n1", detect("packed"));
    }

    @Test
    public void aPackThatIsNotInstalledFailsToFetchAndTheIndexIsNotServed()
    {
        start();
        // A pack that is not installed gives n-1, and the intercept then returns null for that
        // index.
        assertEquals("n-1", detect("nopack"));
        assertNull(ask("https://localhost/nopack/index.html"));
    }

    @Test
    public void onlyIndexesLoadedByDetectUpdateAreServedToTheWebView() throws Exception
    {
        start();
        call("preloadRes", "[\"demo\",\"index.html\"]", 1);
        // preloadRes alone does not register demo for serving; only the detect that follows does.
        assertNull(ask("https://localhost/demo/index.html"));
        detect("demo");
        assertEquals("<html><body>demo</body></html>\n", read(ask("https://localhost/demo/index.html").getData()));
        ResProxy proxy = (ResProxy) m_js.webView.getPluginManager().getPlugin("ResProxy");
        // handle returns null for a path whose index was never loaded.
        assertNull(proxy.handle("d/index.html"));
    }

    @Test
    public void mimeTypesFallBackToTheTableAndPngIsPngThroughEachRoute() throws Exception
    {
        start();
        detect("packed");
        // A .weba file gets audio/webm from the fallback table. A png resolves to image/png
        // through both the intercept and the resource api.
        assertEquals("audio/webm", ask("https://localhost/packed/sfx.weba").getMimeType());
        assertEquals("image/png", ask("https://localhost/packed/img/icon.png").getMimeType());
        assertEquals("image/png", open("https://localhost/packed/img/icon.png").mimeType);
    }
}
