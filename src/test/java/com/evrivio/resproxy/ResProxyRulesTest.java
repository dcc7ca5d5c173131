/*
 * A Probe subclass of ResProxy replaces NativeStart and the download callbacks, recording what
 * they receive instead of calling the native engine. Each start runs on a fresh Probe that shares
 * the activity plugin's cordova. Download results cross from the probe's thread pool to the test
 * through a blocking queue, which the test polls with a timeout.
 */
package com.evrivio.resproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.evrivio.lobby.MainActivity;
import com.evrivio.lobbyserver.LobbyServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Rules under the jobs: how start picks the storage root and the database key, and how downloads end. */
@RunWith(RobolectricTestRunner.class)
public class ResProxyRulesTest
{
    /** ResProxy with what it hands the engine captured. */
    static class Probe extends ResProxy
    {
        String secret, cachePath;
        final LinkedBlockingQueue<int[]> completed = new LinkedBlockingQueue<>();
        Runnable onProgress;

        /**
         * Records the key and the storage root that start chose, and reports success without any
         * engine.
         */
        @Override
        boolean NativeStart(String urlprefix, String secret, CDNItem[] urls, String cachePath, String shareCache,
                            AssetManager asset, Context cac, String publicKey)
        {
            this.secret = secret;
            this.cachePath = cachePath;
            return true;
        }

        /**
         * Lets a test act in the middle of a download.
         */
        @Override
        void DownloadProgress(int ctxID, int offset, int totalSize, int downloaded)
        {
            if (onProgress != null)
                onProgress.run();
        }

        /**
         * Each entry is {ctxID, errCode, size}. The queue is thread-safe, because downloads finish
         * on the pool thread.
         */
        @Override
        void DownloadComplete(int ctxID, int errCode, int size)
        {
            completed.add(new int[]{ctxID, errCode, size});
        }
    }

    private CordovaPlugin m_plugin;
    private Context m_context;

    @Before
    public void setUp() throws Exception
    {
        // The real plugin is looked up only to borrow its cordova interface and web view.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        m_context = activity;
        m_plugin = new Bridge(activity).webView.getPluginManager().getPlugin("ResProxy");
    }

    private Probe start(String args) throws Exception
    {
        Probe probe = new Probe();
        probe.cordova = m_plugin.cordova;
        // The answer goes to the web view's queue and is not read here; only the captured values
        // are checked.
        probe.execute("start", new JSONArray(args), new CallbackContext("start", m_plugin.webView));
        return probe;
    }

    /**
     * The file in which start remembers the storage root it chose.
     */
    private File lastCachePath()
    {
        return new File(m_context.getFilesDir(), "lastCachePath.txt");
    }

    @Test
    public void storageRootIsRememberedAndReusedWhileItHoldsAnIndexFolder() throws Exception
    {
        String external = m_context.getExternalFilesDir(null).getAbsolutePath();
        File kept = new File(m_context.getFilesDir(), "kept");
        // A remembered root that contains an "index" folder is reused as it is.
        new File(kept, "index").mkdirs();
        // The file is written as the path followed by a line break.
        Files.write(lastCachePath().toPath(), Collections.singletonList(kept.getAbsolutePath()));
        assertEquals(kept.getAbsolutePath(), start("[[]]").cachePath);

        File bare = new File(m_context.getFilesDir(), "bare");
        bare.mkdirs();
        Files.write(lastCachePath().toPath(), Collections.singletonList(bare.getAbsolutePath()));
        // A root without an "index" folder falls back to the external files dir, and that dir
        // replaces the remembered path.
        assertEquals(external, start("[[]]").cachePath);
        assertEquals(external, Files.readAllLines(lastCachePath().toPath()).get(0));

        // Only emulated external storage: the internal files dir.
        lastCachePath().delete();
        // With no remembered root and external storage reported as emulated, start is expected to
        // use the internal files dir.
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        ShadowEnvironment.setExternalStorageEmulated(new File(external), true);
        assertEquals(m_context.getFilesDir().getAbsolutePath(), start("[[]]").cachePath);
    }

    @Test
    public void databaseKeyIsTheCdkeyElseTheContentRealmElseTheVersionCode() throws Exception
    {
        // The third argument, when given, is the key.
        assertEquals("key1", start("[[], null, \"key1\"]").secret);
        // The string "null" counts as absent, as a missing argument does, so the LobbyContentRealm
        // meta-data value is used.
        assertEquals("lobby-content", start("[[], null, \"null\"]").secret);
        assertEquals("lobby-content", start("[[]]").secret);
        Bundle metaData = shadowOf(m_context.getPackageManager())
                .getInternalMutablePackageInfo(m_context.getPackageName()).applicationInfo.metaData;
        // Without that meta-data the key falls back to the version code, "1" here.
        metaData.remove("LobbyContentRealm");
        assertEquals("1", start("[[]]").secret);
    }

    @Test
    public void downloadsEndWithMinusOneOnFailureAndKeepAFileAnotherDownloadFinished() throws Exception
    {
        LobbyServer server = LobbyServer.start(0, new File("stubs/lobby/www"));
        try
        {
            String cdn = "https://127.0.0.1:" + server.getPort() + "/cdn/demo/";
            Probe probe = new Probe();
            // DownloadURL runs on this pool, so results arrive only through completed.
            probe.threadPool = Executors.newSingleThreadExecutor();
            File out = new File(m_context.getCacheDir(), "res/index.html");

            probe.DownloadURL(cdn + "missing.html", out.getPath(), 1, "demo");
            // A missing file ends with error -1 and size 0.
            assertArrayEquals(new int[]{1, -1, 0}, probe.completed.poll(10, TimeUnit.SECONDS));

            // Another download of the same file renames it into place first: that file is used.
            probe.onProgress = () -> new File(out.getPath() + ".downloading").renameTo(out);
            probe.DownloadURL(cdn + "index.html", out.getPath(), 2, "demo");
            // The download is still expected to end with code 200 and size 31.
            assertArrayEquals(new int[]{2, 200, 31}, probe.completed.poll(10, TimeUnit.SECONDS));

            // The rename fails and no file is there: an error, for a retry.
            probe.onProgress = null;
            File taken = new File(m_context.getCacheDir(), "res/taken");
            // The target is a non-empty directory, so the rename fails and no file is left; -1 is
            // expected.
            new File(taken, "child").mkdirs();
            probe.DownloadURL(cdn + "index.html", taken.getPath(), 3, "demo");
            assertArrayEquals(new int[]{3, -1, 0}, probe.completed.poll(10, TimeUnit.SECONDS));
        } finally
        {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
