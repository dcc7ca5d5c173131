package com.evrivio.resproxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import com.google.android.gms.net.CronetProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.assetpacks.model.AssetPackStorageMethod;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPluginPathHandler;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginResult;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a Cordova plugin, as a WebViewAssetLoader path handler through handle(), and as the
 * asset pack listener that pluginInitialize registers; the last instance initialized is also kept
 * in s_instance for the static request hook.
 */
public class ResProxy extends CordovaPlugin implements WebViewAssetLoader.PathHandler, AssetPackStateUpdateListener
{

    //executoir
    ExecutorService threadPool;

    //cronet
    CronetEngine cronetEngine = null;
    /**
     * Set true by the provider-install listener on success and cleared again when the engine
     * cannot be built, which sends later downloads back to URLConnection.
     */
    boolean m_cronetInitialized = false;

    //referer
    String m_urlReferer = null;

    //asset packs
    private AssetPackManager m_assetPackManager = null;
    /**
     * Keyed by pack name; while a name has an entry, RequestAssetPack does nothing for it, so only
     * the first request after creation or ReleaseAssetPack acts.
     */
    private Map<String, AssetPackDownloadState> m_assetPackDownloadStates = null;

    //url routes:
    static final String PROTOCOL_PREFIX = "https://localhost/";
    static final String CDVFILE_PREFIX = "cdvfile";
    static final Pattern RE_OLD_CDVFILE_PROTOCOL_REPLACE_FILES = Pattern.compile("(lobby/js/init.js|lobby/sdk/gameApi.js|app(1|2|3|4|5|6|7|8|9|10|12|13|14|15|1001|1002|2001|2002|2101|2201|2301|2302|2311|3000|3001|3333|9001|9999)(-zh-cht)?/index.html|beta3333/index.html)");

    /**
     * Runs when the class is loaded, so the native library is in place before any native method
     * here can be called.
     */
    static
    {
        System.loadLibrary("resproxy");
    }

    /**
     * Set in pluginInitialize; the static shouldInterceptRequest depends on it and answers 500
     * while it is still null.
     */
    private static ResProxy s_instance = null;

    static final String TAG = "ResProxy";
    /**
     * Splits a path into its first segment and the rest: "/app1/js/main.js" gives index "app1" and
     * path "js/main.js", while "/app1" has no second slash and does not match.
     */
    private static final Pattern RE_URL = Pattern.compile("/([^/]*)/(.*)");
    private static String s_apkPath = null;

    /**
     * Dumps the usage hints on every pause; a write failure is only logged, so pausing carries on.
     */
    @Override
    public void onPause(boolean multitasking)
    {
        super.onPause(multitasking);
        try
        {
            dumpResourceUsageList();
        } catch (IOException e)
        {
            BuglyLog.e(TAG, "cannot write resource usage list:" + e.getMessage());
        }
    }

    @Override
    public void onDestroy()
    {
        // Undoes the listener registration made in pluginInitialize.
        m_assetPackManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Writes one file per index, packager-hints-<index>.ini in the files dir, holding a [preload]
     * section that excludes "." and then includes each logged path; with index "app1" and one path
     * "js/a.js" the file gets three lines. Opening with FileOutputStream truncates the old file,
     * and since paths are only ever added, each dump repeats every path served since
     * initialization, in HashSet order.
     */
    private void dumpResourceUsageList() throws IOException
    {

        // The log is only created in pluginInitialize, so a pause before that has nothing to
        // write.
        if (m_resourceUseageLog == null)
            return;
        for (String indexName : m_resourceUseageLog.keySet())
        {
            File file = new File(cordova.getContext().getFilesDir() + "/packager-hints-" + indexName + ".ini");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write("[preload]\r\n");
            osw.write("preload.exclude=.\r\n");
            for (String iter : m_resourceUseageLog.get(indexName))
            {
                osw.write("preload.include=" + iter + "\r\n");
            }
            osw.close();
            fos.close();
        }
    }

    /**
     * Sets up shared state in order: referer channel, static instance, usage log, asset pack
     * manager and its state map, then the listener and the asynchronous Cronet provider install.
     */
    @Override
    public void pluginInitialize()
    {

        super.pluginInitialize();

        m_urlReferer = getPackageChannelName();
        s_instance = this;

        m_resourceUseageLog = new ArrayMap<String, Set<String>>();

        m_assetPackManager = AssetPackManagerFactory.getInstance(cordova.getContext());
        m_assetPackDownloadStates = new HashMap<String, AssetPackDownloadState>();

        // This plugin receives pack state updates from Play until it is destroyed.
        m_assetPackManager.registerListener(this);

        initCronet();

    }

    /**
     * Per-pack request record: location is the answer from getPackLocation at the first request,
     * and infoTask is the state query started only when that answer was null.
     */
    class AssetPackDownloadState
    {
        Task<AssetPackStates> infoTask;
        AssetPackLocation location;
    }

    class AssetPackRequestContext
    {

    }

    /**
     * Gets status 200 with a path when pack data was located, or 404 with a null path;
     * RequestAssetPack and AssetPackInvokeComplete are its callers.
     */
    native void NativeAssetPackComplete(String packName, int status, String path);

    native void NativeAssetPackProgress(String packName, int downloadSize, int totalSize);

    native void NativeDetectUpdate(String indexName, DetectUpdateCallback callbacks);

    native void NativeManageStorage(String[] indexNames, boolean createReadonlyStat, StorageSizeCallback callback);

    /**
     * The provider install runs asynchronously; until its listener reports success, downloads use
     * URLConnection, and the CronetEngine itself is only built later, on the first download in
     * DownloadURL.
     */
    private void initCronet()
    {
        //only initialize cronet use gms provider in ASYNC mode
        Task<Void> cronetProviderTask = CronetProviderInstaller.installProvider(cordova.getContext());
        cronetProviderTask.addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    m_cronetInitialized = true;
                } else
                {
                    Log.i(TAG, "GMS cronet not available");
                }
            }
        });
    }

    /**
     * Returns the "LobbyChannelName" meta-data value, defaulting to the package name. Because the
     * package name is stored first, a failure in the lookup, such as absent meta-data, still
     * returns the package name; only a failure before that assignment returns null.
     */
    private String getPackageChannelName()
    {
        String retName = null;
        try
        {
            Context activity = cordova.getContext();
            retName = activity.getPackageName();
            retName = activity
                    .getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .applicationInfo.metaData.getString("LobbyChannelName", activity.getPackageName());
        } catch (Exception e)
        {
            //ignore all exceptions
        }
        return retName;
    }

    /**
     * Dispatches JavaScript actions; each known action returns true and reports later through
     * callbackContext, and an unknown action returns false, which Cordova reports as an invalid
     * action. A missing required argument throws JSONException out of this method.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
            throws JSONException
    {

        switch (action)
        {

            case "preload":
            {
                final String indexName = args.getString(0);


                // Progress results set keepCallback so the same JavaScript callback keeps
                // receiving updates; the final success without it ends the callback.
                Preload(indexName, new PreloadCallback()
                {
                    @Override
                    public void onProgress(int loaded, int total, int phase)
                    {
                        JSONObject obj = new JSONObject();

                        // A failed put still sends the partly filled object.
                        try {
                            obj.put("loaded", loaded);
                            obj.put("total", total);
                            obj.put("phase", phase);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        result.setKeepCallback(true); // 关键：指示这是一个进度回调

                        // 发送进度更新
                        callbackContext.sendPluginResult(result);
                    }

                    @Override
                    public void onComplete()
                    {
                        String url = PROTOCOL_PREFIX + indexName + "/";
                        callbackContext.success(url);                    }


                });
                return true;
            }

            case "preloadRes":
            {
                final String indexName = args.getString(0);


                // The second argument is passed as luaName; progress is dropped, so JavaScript
                // only hears about completion.
                PreloadRes(indexName, args.getString(1), new PreloadCallback()
                {
                    @Override
                    public void onProgress(int loaded, int total, int phase)
                    {

                    }

                    @Override
                    public void onComplete()
                    {
                        String url = PROTOCOL_PREFIX + indexName + "/";
                        callbackContext.success(url);

                    }
                });
                return true;
            }


            case "manageStorage":
            {
                // Copies the JSON array of index names into a String array for the native call.
                JSONArray indexNameList = args.getJSONArray(0);
                String[] indexNames = new String[indexNameList.length()];
                for (int i = 0; i < indexNameList.length(); ++i)
                    indexNames[i] = indexNameList.getString(i);
                // The optional second argument defaults to true. Each stat becomes one JSON
                // object; if a put fails, that object is still added with the fields set before
                // the failure.
                NativeManageStorage(indexNames, args.optBoolean(1, true), stats ->
                {
                    JSONArray result = new JSONArray();
                    for (StorageSizeStatItem stat : stats)
                    {
                        JSONObject statItem = new JSONObject();
                        try
                        {
                            statItem.put("indexName", stat.indexName);
                            statItem.put("versionHash", stat.versionHash);
                            statItem.put("readonlyBytes", stat.readonlyBytes);
                            statItem.put("storagePrivateBytes", stat.storagePrivateBytes);
                            statItem.put("storagePrivateFiles", stat.storagePrivateFiles);
                            statItem.put("storageSharedBytes", stat.storageSharedBytes);
                            statItem.put("storageSharedFiles", stat.storageSharedFiles);
                            statItem.put("cachePrivateBytes", stat.cachePrivateBytes);
                            statItem.put("cachePrivateFiles", stat.cachePrivateFiles);
                            statItem.put("cacheSharedBytes", stat.cacheSharedBytes);
                            statItem.put("cacheSharedFiles", stat.cacheSharedFiles);
                        } catch (JSONException e)
                        {
                        }

                        result.put(statItem);
                    }

                    callbackContext.success(result);
                });
                return true;
            }
            // Each CDN row is a JSON array [url, region, priority, optional path bias]; a row with
            // three elements gets a null bias, and a row missing any of the first three throws
            // JSONException.
            case "start":
            {
                ArrayList<CDNItem> cdnItems = new ArrayList<CDNItem>(8);
                JSONArray cdnList = args.getJSONArray(0);
                // optString can return the text "null" for a JSON null, which is why cdkey is
                // mapped back to a real null below.
                String publicKey = args.optString(1, null);
                String cdkey = args.optString(2, null);
                if ("null".equals(cdkey))
                    cdkey = null;

                for (int i = 0, l = cdnList.length(); i < l; ++i)
                {
                    CDNItem cdnItem = new CDNItem();
                    JSONArray cdnEntry = cdnList.getJSONArray(i);
                    cdnItem.url = cdnEntry.getString(0);
                    cdnItem.region = cdnEntry.getString(1);
                    // getInt reads the priority, which is widened into the long field.
                    cdnItem.priority = cdnEntry.getInt(2);
                    cdnItem.cdnPathBias = cdnEntry.optString(3, null);
                    cdnItems.add(cdnItem);
                }
                CDNItem[] cdn = new CDNItem[cdnItems.size()];
                cdnItems.toArray(cdn);

                // Start answers true without work when the server already runs, so repeated
                // "start" calls succeed.
                if (this.Start(cdn, publicKey, cdkey))
                    callbackContext.success();
                else
                    callbackContext.error("error start server");


                return true;
            }

            case "detectUpdate":
            {
                final String indexName = args.getString(0);

                // A non-negative result records the index, which lets handle() serve it. The reply
                // is one OK multipart result of [result, url, versionHash], sent even when the
                // result is negative, so JavaScript must inspect the first part.
                DetectUpdate(indexName, (result, versionHash) ->
                {
                    if (result >= 0)
                        m_loadedIndexes.add(indexName);
                    String url = PROTOCOL_PREFIX + indexName + "/";
                    PluginResult resultPart = new PluginResult(PluginResult.Status.OK, result);
                    PluginResult urlPart = new PluginResult(PluginResult.Status.OK, url);
                    PluginResult hashPart = new PluginResult(PluginResult.Status.OK, versionHash);
                    PluginResult multipartResult = new PluginResult(PluginResult.Status.OK, Arrays.asList(resultPart, urlPart, hashPart));
                    callbackContext.sendPluginResult(multipartResult);
                });
                return true;
            }

            case "clearStorage":
            {
                return true;
            }
            // Success is sent as soon as the native call returns.
            case "deleteCachedRes":
            {
                final String indexName = args.getString(0);
                final String v = args.getString(1);
                DeleteCachedRes(indexName, v);
                callbackContext.success();
                return true;
            }
            default:
                return false;

        }

    }

    /**
     * Environment.isExternalStorageEmulated(File) exists only from API 21, so older versions fall
     * back to looking for "emulated" in the absolute path.
     */
    boolean isExternalStorageEmulated(File path)
    {
        if (Build.VERSION.SDK_INT < 21)
            return path.getAbsolutePath().contains("emulated");
        else
            return Environment.isExternalStorageEmulated(path);
    }

    /**
     * Removes children depth-first because File.delete only removes empty directories; it returns
     * false at the first failed delete, leaving later entries in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }


    /**
     * Runs only once per plugin. Once the native server has started, later calls return true
     * without restarting it.
     */
    boolean Start(CDNItem[] cdn, String publicKey, String cdkey)
    {
        if (threadPool != null)
            return true;

        //re init threadpool;
        threadPool = Executors.newFixedThreadPool(5);


        Context context = cordova.getActivity();



        //try preivous cachave use
        File mCurrentCacheFile = new File(context.getFilesDir(), "lastCachePath.txt");
        File mStorageRootDir = null;
        try
        {
            if (mCurrentCacheFile.exists() && mCurrentCacheFile.isFile())
            {
                // read
                BufferedReader reader = new BufferedReader(new FileReader(mCurrentCacheFile));
                // An empty file gives a null line; new File(null) then throws and the catch below
                // clears the choice.
                String lastUsedCachePath = reader.readLine();
                reader.close();

                //test index folder
                mStorageRootDir = new File(lastUsedCachePath);
                File indexDir = new File(mStorageRootDir, "index");
                if (!mStorageRootDir.exists() ||
                        !mStorageRootDir.isDirectory() ||
                        !indexDir.exists() ||
                        !indexDir.isDirectory() ||
                        !isStorageUseable(mStorageRootDir))
                    mStorageRootDir = null;
            }
        } catch (Exception ignored)
        {
            mStorageRootDir = null;
        }


        // On API 19 and above, takes the first external files dir that is non-null, not emulated
        // and usable, typically a removable card rather than primary shared storage.
        if (mStorageRootDir == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            File[] externalDirs = context.getExternalFilesDirs(null);
            if (externalDirs != null)
            {
                for (int i = 0; i < externalDirs.length; i++)
                {
                    if (externalDirs[i] != null && !isExternalStorageEmulated(externalDirs[i]) && isStorageUseable(externalDirs[i]))
                    {
                        mStorageRootDir = externalDirs[i];
                        break;
                    }
                }
            }
        }

        // The primary external files dir is only used when external storage as a whole is not
        // emulated.
        if (mStorageRootDir == null)
        {
            File file = context.getExternalFilesDir(null);
            if (file != null && !Environment.isExternalStorageEmulated() && isStorageUseable(file))
                mStorageRootDir = file;
        }

        // Without a usable root the internal files dir is used. On API 21+, a chosen root outside
        // the internal cache dir that turns out to be on emulated storage, such as a remembered
        // path on primary shared storage, is replaced by the internal cache dir.
        if (mStorageRootDir == null)
            mStorageRootDir = context.getFilesDir();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            String cacheDirPath = context.getCacheDir().getAbsolutePath();
            if (!mStorageRootDir.getAbsolutePath().startsWith(cacheDirPath))
            {
                try
                {
                    if (Environment.isExternalStorageEmulated(mStorageRootDir))
                        mStorageRootDir = context.getCacheDir();
                } catch (Exception ignored)
                {
                }
            }
        }

        // The final choice is written back for the next start; a write failure is only logged and
        // does not stop the start.
        String rootPathString = mStorageRootDir.getAbsolutePath();
        try
        {
            BufferedWriter writer = new BufferedWriter(new FileWriter(mCurrentCacheFile));
            writer.write(rootPathString);
            writer.newLine();
            writer.close();
        } catch (Exception e)
        {
            BuglyLog.e(TAG, "cannot write to previous cache file:" + e.getMessage());
        }


        // A non-empty cdkey is used as given. Otherwise the "LobbyContentRealm" meta-data is used,
        // defaulting to the versionCode as text, for example "42"; if the lookup throws, such as
        // with absent meta-data, the key stays empty.
        String dbKey;
        if (cdkey == null || cdkey.isEmpty() == true)
        {
            dbKey = "";
            try
            {
                PackageManager manager = context.getPackageManager();
                String packageName = context.getPackageName();
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                ApplicationInfo appInfo = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                dbKey = appInfo.metaData.getString("LobbyContentRealm", Integer.toString(info.versionCode));

            } catch (Exception ignored)
            {
            }
        }
        else
        {
            dbKey = cdkey;
        }


        // When the internal cache dir is not an existing directory, the storage root doubles as
        // the shared cache path.
        File cacheDir = context.getCacheDir();
        if (!cacheDir.isDirectory() || !cacheDir.exists()) {
            cacheDir = new File(rootPathString);
        }


        // The native side receives the android_asset URL prefix, the key, the CDN rows, the
        // storage root, the cache path, the AssetManager, the context and the public key.
        boolean runResult = this.NativeStart("file:///android_asset/", dbKey, cdn, rootPathString, cacheDir.getAbsolutePath(), cordova.getActivity().getAssets(), cordova.getContext(), publicKey);
        // A failed start drops the pool, so the next call starts again.
        if (!runResult)
        {
            threadPool.shutdown();
            threadPool = null;
        }

        return runResult;
    }

    /**
     * Rejects paths that are not directories, lack read or write permission, or fail a
     * write-then-read round trip of a temp file. Less than 200 MiB (209,715,200 bytes) free only
     * logs a warning, so a low-space path is still accepted.
     */
    private boolean isStorageUseable(File path)
    {
        if (!path.isDirectory())
        {
            BuglyLog.e(TAG, "path is not a directory:" + path.getAbsolutePath());
            return false;
        }
        //check read/write permissions
        if (!path.canWrite() || !path.canRead())
        {
            BuglyLog.i(TAG, "no permissions for access device:" + path.getAbsolutePath());
            return false;
        }
        //test space availiable
        if (path.getUsableSpace() < 200 * 1024 * 1024)
            //let it go
            BuglyLog.w(TAG, "insufficient space for device:" + path.getAbsolutePath());

        //test readwrite for file system
        String fileContent = "res proxy write test file\n";
        File tempFile = null;
        try
        {
            // createTempFile gives a unique name, so several checks on one directory cannot
            // collide.
            tempFile = File.createTempFile("ResProxyRWTest", ".tmp", path);

            FileWriter wtr = new FileWriter(tempFile);
            wtr.write(fileContent);
            wtr.close();

            BufferedReader reader = new BufferedReader(new FileReader(tempFile));
            String line = reader.readLine();
            reader.close();
            // readLine strips the newline, so it is appended again before comparing with the
            // written text.
            return fileContent.equals(line + "\n");
        }
        catch (IOException ignored)
        {
            //write test failed, treat as unusable
        }
        finally
        {
            // Runs on both the success and failure paths, so the probe file never stays behind
            // after a successful check.
            if (tempFile != null && tempFile.exists())
            {
                try
                {
                    tempFile.delete();
                } catch (Exception dex)
                {
                    BuglyLog.e(TAG, "failed to delete temp file");
                }
            }
        }
        return false;
    }

    void DetectUpdate(String indexName, DetectUpdateCallback callback)
    {
        NativeDetectUpdate(indexName, callback);
    }

    void RequestAssetPack(String packName)
    {
        AssetPackDownloadState request = m_assetPackDownloadStates.get(packName);
        if (request == null)
        {
            request = new AssetPackDownloadState();
            m_assetPackDownloadStates.put(packName, request);

            String localpath = null;
            request.location = m_assetPackManager.getPackLocation(packName);
            if (request.location != null)
            {
                if (request.location.packStorageMethod() == AssetPackStorageMethod.APK_ASSETS)
                    localpath = "file:///android_asset/asset_packs/" + packName + ".data";
                else
                {
                    localpath = request.location.assetsPath() + "/asset_packs/" + packName + ".data";
                    if (!new File(localpath).exists())
                        localpath = null;
                }

                if (localpath != null)
                    NativeAssetPackComplete(packName, 200, localpath);
                else
                    NativeAssetPackComplete(packName, 404, null);
            } else if (request.infoTask == null)
            {
                request.infoTask = m_assetPackManager.getPackStates(Collections.singletonList(packName));
                request.infoTask.addOnCompleteListener(new OnCompleteListener<AssetPackStates>()
                {
                    @Override
                    public void onComplete(Task<AssetPackStates> task)
                    {
                        try
                        {
                            AssetPackStates states = task.getResult();
                            AssetPackState status = states.packStates().get(packName);
                            if (status != null)
                                onStateUpdate(status);
                        } catch (Exception e)
                        {
                            NativeAssetPackComplete(packName, 404, null);
                        }
                    }
                });
            } else if (request.infoTask.isComplete())
            {
                NativeAssetPackComplete(packName, 404, null);
            }
        }
    }

    /**
     * Dropping the record lets a later RequestAssetPack start over; removePack asks Play to remove
     * the pack's files.
     */
    public void ReleaseAssetPack(String packName)
    {
        m_assetPackDownloadStates.remove(packName);
        m_assetPackManager.removePack(packName);
    }

    /**
     * Called by Play for each update of a registered pack and by RequestAssetPack with the queried
     * state. Active states report progress; COMPLETED, CANCELED and FAILED all report completion,
     * which becomes 404 when no location exists; Wi-Fi and confirmation waits show Play's dialog;
     * NOT_INSTALLED starts a fetch that produces further updates. Any other status is ignored.
     */
    @Override
    public void onStateUpdate(AssetPackState assetPackState)
    {
        switch (assetPackState.status())
        {
            case AssetPackStatus.DOWNLOADING:
            case AssetPackStatus.PENDING:
            case AssetPackStatus.TRANSFERRING:
                AssetPackInvokeProgress(assetPackState);
                break;

            case AssetPackStatus.COMPLETED:
            case AssetPackStatus.CANCELED:
            case AssetPackStatus.FAILED:
                AssetPackInvokeComplete(assetPackState);
                break;

            case AssetPackStatus.WAITING_FOR_WIFI:
            case AssetPackStatus.REQUIRES_USER_CONFIRMATION:
                m_assetPackManager.showConfirmationDialog(cordova.getActivity());
                break;

            case AssetPackStatus.NOT_INSTALLED:
                m_assetPackManager.fetch(Collections.singletonList(assetPackState.name()));
                break;
        }
    }


    /**
     * Unlike RequestAssetPack, this builds the path from assetsPath without checking the storage
     * method or whether the file exists.
     */
    private void AssetPackInvokeComplete(AssetPackState state)
    {
        String packName = state.name();
        String localpath = null;
        AssetPackLocation location = m_assetPackManager.getPackLocation(packName);

        if (location != null)
        {
            localpath = location.assetsPath() + "/asset_packs/" + packName + ".data";
            NativeAssetPackComplete(packName, 200, localpath);
        } else
            NativeAssetPackComplete(packName, 404, null);
    }

    private void AssetPackInvokeProgress(AssetPackState state)
    {
        // Byte counts are longs cast to int, so sizes beyond Integer.MAX_VALUE do not keep their
        // value.
        NativeAssetPackProgress(state.name(), (int) state.bytesDownloaded(), (int) state.totalBytesToDownload());
    }

    void DownloadURL(String url, String tempFilePath, int ctxID, String indexName)
    {
        String referer = null;
        if (m_urlReferer != null)
        {
            referer = "http://resproxy." + m_urlReferer + "." + indexName;
        } else
            referer = "http://resproxy.unknownchannel." + indexName;

        if (m_cronetInitialized == true && cronetEngine == null)
        {
            try
            {
                cronetEngine = new CronetEngine.Builder(cordova.getContext()).enableQuic(true).enableBrotli(true).enableHttp2(true).build();
            } catch (Exception ex)
            {
                BuglyLog.e(TAG, "cronet enging creation failed", ex);
                m_cronetInitialized = false;
                cronetEngine = null;
            }
        }

        Log.d(TAG, "download file:" + url);
        if (cronetEngine == null)
            DownloadURL_URLRequest(url, tempFilePath, ctxID, referer);
        else
            DownloadURL_Cronet(url, tempFilePath, ctxID, referer);
    }


     /**
      * Streams one Cronet response into "<filePath>.downloading", reports progress per read and
      * moves the file into place when the response ends; every outcome reaches DownloadComplete
      * under the same ctxID.
      */
     class CronetCB extends UrlRequest.Callback {
        public String url;
        public String filePath;
        public int ctxID;
        private FileOutputStream m_tempFile;
        private FileChannel m_tempFileChannel;
        private String m_tempFilePath;
        private int m_contentLength;
        private int m_currentPos;

        public CronetCB(String urlp, String pFilePath, int pCtxID)
        {
            url = urlp;
            filePath = pFilePath;
            ctxID = pCtxID;
        }

        @Override
        public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl)
                throws Exception
        {
            // Every redirect is followed without inspection.
            request.followRedirect();
        }

        @Override
        public void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception
        {
            Log.i(TAG, "[" + info.getNegotiatedProtocol() + "]" + info.getUrl());

            // A non-200 status cancels the request, so onCanceled reports that status, for example
            // DownloadComplete(ctxID, 404, bytes received).
            if(info.getHttpStatusCode() != HttpURLConnection.HTTP_OK) {
                request.cancel();
            } else {
                String tempFilePath = filePath + ".downloading";
                final File file = new File(filePath);
                final File parentFile = new File(file.getParent());
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                // When this header is absent, m_contentLength stays 0 and progress reports a total
                // of 0.
                List<String> lenStr = info.getAllHeaders().get("content-length");
                if (lenStr != null) {
                    m_contentLength = Integer.parseInt(lenStr.get(0));
                }
                m_tempFilePath = tempFilePath;
                m_tempFile = new FileOutputStream(tempFilePath);
                m_tempFileChannel = m_tempFile.getChannel();

                // One 100 KiB direct buffer is reused for every read of this response.
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(100 * 1024);
                m_currentPos = 0;
                request.read(byteBuffer);
            }
        }



        @Override
        public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer bufferedByteData) throws Exception
        {
            // The buffer's position is the number of bytes this read delivered. It is flipped to
            // write exactly those bytes, then cleared before the next read is requested. Reads of
            // 102,400 and then 500 bytes report offsets 102,400 and 102,900.
            int endPos = bufferedByteData.position();
            bufferedByteData.flip();
            m_tempFileChannel.write(bufferedByteData);

            m_currentPos += endPos;
            bufferedByteData.clear();
            request.read(bufferedByteData);

            DownloadProgress(ctxID, m_currentPos, m_contentLength, endPos);
        }

        /**
         * If the rename fails but the target file exists, that file is used and the download
         * counts as successful. Only a failed rename with no target becomes -1, a result the
         * native side receives like any other failure.
         */
        @Override
        public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
            try {
                m_tempFile.close();
                m_tempFileChannel = null;
                m_tempFile = null;

                final File tempFile = new File(m_tempFilePath);
                final File outFile = new File(filePath);

                if (tempFile.renameTo(outFile)) {
                    DownloadComplete(ctxID, 200, (int)info.getReceivedByteCount());
                } else {
                    BuglyLog.e(TAG, "rename file returned error:[" + tempFile.getAbsolutePath() + "]=>[" + outFile.getAbsolutePath() + "]");
                    if (outFile.exists() && outFile.isFile()) {
                        BuglyLog.w(TAG, "file already exists before download complete,using exist one:" + outFile.getAbsolutePath());
                        DownloadComplete(ctxID, 200, (int)info.getReceivedByteCount());
                    } else {
                        BuglyLog.e(TAG, "file rename failed and out file not exists,return error for retry");
                        throw new IOException("file rename failed and out file not exists,throw error for retry");
                    }
                }
            } catch (IOException e) {
                BuglyLog.w(TAG, "download error. url:" + url + " errorInfo:" + e.getMessage());
                DownloadComplete(ctxID, -1, 0);
            }
        }


        @Override
        public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
            closeTempFile();
            BuglyLog.w(TAG, "download error. url:" + url + " errorInfo:" + error.getMessage());
            DownloadComplete(ctxID, -1, 0);
        }

        @Override
        public void onCanceled(UrlRequest request, UrlResponseInfo info) {
            closeTempFile();
            BuglyLog.w(TAG, "download error. url:" + url + " errorInfo:canceled");
            int code = info.getHttpStatusCode();
            if (HttpURLConnection.HTTP_OK == code)
                code = -1;
            long receivedByteCount = info.getReceivedByteCount();
            DownloadComplete(ctxID, code, (int) receivedByteCount);
        }

        // Closing the stream closes its channel too.
        private void closeTempFile() {
            try {
                if (m_tempFile != null)
                    m_tempFile.close();
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * Callbacks run on threadPool, so this needs Start to have created the pool first.
     */
    void DownloadURL_Cronet(final String url, final String filePath, final int ctxID, final String referer)
    {
        CronetCB cb = new CronetCB(url,filePath,ctxID);
        UrlRequest.Builder requestBuilder = cronetEngine.newUrlRequestBuilder(url, cb, threadPool);
        if (referer != null)
            requestBuilder.addHeader("Referer", referer);
        requestBuilder.build().start();
        Log.d(TAG, "[req]" + url);
    }

    /**
     * Used when Cronet is unavailable. Timeouts are 5 s to connect and 10 s per read. The body
     * goes through a 4 KiB buffer into "<filePath>.downloading", with progress after each chunk,
     * where the total is -1 when the length is unknown. For HTTP, getInputStream throws on error
     * statuses, and that exception, like every other, becomes DownloadComplete(ctxID, -1, 0).
     */
    void DownloadURL_URLRequest(final String url, final String filePath, final int ctxID, final String referer)
    {
        threadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    URL httpsUrl = new URL(url);
                    URLConnection urlConnection = httpsUrl.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(10000);

                    if (referer != null)
                        urlConnection.setRequestProperty("Referer", referer);


                    HttpURLConnection httpURLConnection = null;
                    if (urlConnection instanceof HttpURLConnection)
                    {
                        httpURLConnection = (HttpURLConnection) urlConnection;
                    }

                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());

                    String tempFilePath = filePath + ".downloading";
                    final File file = new File(filePath);
                    final File parentFile = new File(file.getParent());

                    if (!parentFile.exists())
                    {
                        parentFile.mkdirs();
                    }

                    FileOutputStream fos = new FileOutputStream(tempFilePath);

                    int nLength = urlConnection.getContentLength();

                    byte[] buffer = new byte[1024 * 4];
                    int offset = 0, readbytes;
                    try
                    {
                        readbytes = is.read(buffer);
                        while (readbytes >= 0)
                        {
                            fos.write(buffer, 0, readbytes);
                            offset += readbytes;
                            DownloadProgress(ctxID, offset, nLength, readbytes);
                            readbytes = is.read(buffer);
                        }
                    } finally
                    {
                        fos.close();
                        is.close();
                    }

                    if (httpURLConnection != null)
                    {
                        httpURLConnection.disconnect();
                    }

                    final File tempFile = new File(tempFilePath);
                    final File outFile = new File(filePath);

                    // Same rule as the Cronet path: an existing target counts as success when the
                    // rename fails.
                    if (tempFile.renameTo(outFile))
                    {
                        DownloadComplete(ctxID, 200, offset);
                    } else
                    {
                        BuglyLog.e(TAG, "rename file returned error:[" + tempFile.getAbsolutePath() + "]=>[" + outFile.getAbsolutePath() + "]");
                        if (outFile.exists() && outFile.isFile())
                        {
                            BuglyLog.w(TAG, "file already exists before download complete,using exist one:" + outFile.getAbsolutePath());
                            DownloadComplete(ctxID, 200, offset);
                        } else
                        {
                            BuglyLog.e(TAG, "file rename failed and out file not exists,return error for retry");
                            throw new IOException("file rename failed and out file not exists,throw error for retry");
                        }
                    }

                } catch (Exception e)
                {
                    BuglyLog.w(TAG, "download error. url:" + url + " errorInfo:" + e.getMessage());
                    DownloadComplete(ctxID, -1, 0);
                }
            }
        });
    }

    native void RunOnWorkerThreadCB(long arg);

    /**
     * Queues the native callback with its argument on the pool; like the download paths, it needs
     * a successful Start first.
     */
    void RunOnWorkerThread(final long arg)
    {
        threadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                RunOnWorkerThreadCB(arg);
            }
        });
    }

    native void DownloadComplete(int ctxID, int errCode, int size);

    native void DownloadProgress(int ctxID, int offset, int totalSize, int downloaded);

    native boolean NativeStart(String urlprefix, String secret, CDNItem[] urls, String cachePath, String shareCache, AssetManager asset, Context context, String publicKey);

    native void Preload(String indexName, PreloadCallback callback);
    native void PreloadRes(String indexName, String luaName, PreloadCallback callback);

    native void DeleteCachedRes(String indexName, String v);

    /**
     * One entry per row of the "start" action's CDN list, passed in an array to NativeStart.
     */
    static class CDNItem {
        String url;
        String region;
        long priority;
        String cdnPathBias;
    }


    /**
     * URIs that begin with PROTOCOL_PREFIX or with the text "cdvfile", or whose path begins
     * /__apk__/ or /__file__/, become plugin URIs so Cordova opens them through handleOpenForRead.
     */
    @Override
    public Uri remapUri(Uri uri)
    {
        if (uri.toString().startsWith(PROTOCOL_PREFIX) || uri.toString().startsWith(CDVFILE_PREFIX))
        {
            return super.toPluginUri(uri);
        }
        if (uri.getPath().startsWith("/__apk__/") || uri.getPath().startsWith("/__file__/"))
        {
            return super.toPluginUri(uri);
        }
        // Pass through standard-looking file names.
        return super.remapUri(uri);
    }

    /**
     * Index name to the set of paths served through handleOpenForRead; dumpResourceUsageList
     * writes it out on pause.
     */
    private Map<String, Set<String>> m_resourceUseageLog;
    /**
     * Synchronized because detectUpdate callbacks add to it while handle() reads it from WebView
     * request threads.
     */
    private Set<String> m_loadedIndexes = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Restores the original URI and splits its path into index and path. The native handler is
     * tried first; on success the path is logged and the response streamed with a MIME type from
     * the URL's extension, forced to image/png for "png", and length 0. Otherwise the hash-matched
     * routes below are tried, and anything left throws FileNotFoundException.
     */
    @Override
    public CordovaResourceApi.OpenForReadResult handleOpenForRead(Uri uri) throws IOException
    {
        uri = super.fromPluginUri(uri);

        Matcher matcher = RE_URL.matcher(uri.getPath());
        if (!matcher.matches())
            throw new FileNotFoundException("Plugin can't handle uri: " + uri);
        else
        {
            MatchResult result = matcher.toMatchResult();
            String indexName = result.group(1);
            String path = result.group(2);
            URLResponseStream response = new URLResponseStream(cordova.getContext().getAssets(), false);
            if (BeginProcessResRequest(indexName, path, response))
            {
                Set<String> logList = m_resourceUseageLog.get(indexName);
                if (logList == null)
                {
                    logList = new HashSet<String>();
                    m_resourceUseageLog.put(indexName, logList);
                }
                logList.add(path);

                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (extension.endsWith("png"))
                    mimeType = "image/png";

                return new CordovaResourceApi.OpenForReadResult(uri, response, mimeType, 0, null);

            } else
            {
                // Index and path are compared by this 31-based hash rather than as strings, so
                // both hashes are computed once and then tested against fixed values.
                int indexHash = StringHash(indexName);
                int pathHash = StringHash(path);
                // apk route: returns the apk path, or an entry (query "f") of the jar file at the given path
                if (1226297116 == indexHash)
                {
                    String packageName = cordova.getContext().getPackageName();
                    PackageManager pm = cordova.getContext().getPackageManager();
                    try
                    {
                        // The installed APK path; its parent directory limits which archives the
                        // entry route below may open.
                        ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                        String apkPath = ai.publicSourceDir;
                        File refFile = new File(apkPath);
                        File apkdir = new File(refFile.getParent());
                        apkdir.list();

                        // This path hash answers with the APK path itself as plain text.
                        if (-223633755 == pathHash)
                        {
                            return returnStringAsResponse(apkPath, uri);
                        } else
                        {
                            // Query "f" names the entry. The requested path is resolved
                            // canonically and must lie under the APK directory plus a separator,
                            // so a path that climbs out with ".." is rejected as not found.
                            String f = uri.getQueryParameter("f");
                            File jarPath = new File(path).getCanonicalFile();
                            String apkDirPath = apkdir.getCanonicalPath() + File.separator;
                            if (!jarPath.getPath().startsWith(apkDirPath))
                                throw new FileNotFoundException();
                            JarFile apkfile = new JarFile(jarPath);
                            ZipEntry target = apkfile.getEntry(f);
                            if (target == null)
                            {
                                apkfile.close();
                                throw new FileNotFoundException();
                            }
                            // Closing the entry's stream closes the archive too.
                            InputStream fileStream = new FilterInputStream(apkfile.getInputStream(target))
                            {
                                @Override
                                public void close() throws IOException
                                {
                                    super.close();
                                    apkfile.close();
                                }
                            };
                            // getSize gives the uncompressed size from the zip directory, or -1
                            // when it is unknown.
                            long length = target.getSize();
                            String action = uri.getQueryParameter("a");
                            // action "X": respond with the first encoded X.509 certificate of the entry
                            if (action != null && action.equals("X"))
                            {
                                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                                Collection<? extends Certificate> certs = certFactory.generateCertificates(fileStream);
                                // Only the first certificate is used: the loop breaks after
                                // swapping the stream for its encoded bytes.
                                for (Certificate cert : certs)
                                {
                                    System.out.println(cert);
                                    byte[] rawCrtFile = cert.getEncoded();
                                    fileStream.close();
                                    fileStream = new ByteArrayInputStream(rawCrtFile);
                                    length = rawCrtFile.length;
                                    break;
                                }
                            }


                            // The MIME type comes from the entry name in "f", falling back to
                            // application/octet-stream.
                            String extension = MimeTypeMap.getFileExtensionFromUrl(f);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            if (mimeType == null)
                                mimeType = "application/octet-stream";
                            // The length given is the entry's uncompressed size from the zip
                            // directory, or the certificate's when the body was replaced above.
                            return new CordovaResourceApi.OpenForReadResult(uri, fileStream, mimeType, length, null);

                        }
                    }
                    catch (PackageManager.NameNotFoundException ex)
                    {
                    } catch (CertificateException e)
                    {
                    }
                }
            }
        }

        // Reached for a non-matching path, an unhandled index, a swallowed package or certificate
        // error, or any route whose hash test failed.
        throw new FileNotFoundException("resource not found " + uri);
    }

    /**
     * Encodes as UTF-8 and reports the byte length, so "é" has length 2, not 1.
     */
    private static CordovaResourceApi.OpenForReadResult returnStringAsResponse(String content, Uri uri)
    {
        byte[] byteArray = content.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray);
        long dataLength = byteArray.length;
        return new CordovaResourceApi.OpenForReadResult(uri, inputStream, "text/plain",
                dataLength, null);

    }

    /**
     * A response already produced upstream is returned unchanged, and only URLs under
     * PROTOCOL_PREFIX with an index and path are handled; other URLs get null so the WebView loads
     * them itself. Before initialization the answer is 500. Unlike handle(), this path does not
     * require a detected index and does not log usage; the MIME type comes only from MimeTypeMap
     * and may be null.
     */
    public static WebResourceResponse shouldInterceptRequest(final String url, WebResourceResponse resp,String token)
    {
        if (resp != null)
            return resp;

        if (!url.startsWith(PROTOCOL_PREFIX))
            return null;
        Uri uri = Uri.parse(url);
        Matcher matcher = RE_URL.matcher(uri.getPath());
        if (!matcher.matches())
            return null;
        else
        {
            MatchResult result = matcher.toMatchResult();
            String indexName = result.group(1);
            String path = result.group(2);

            if(s_instance ==null){
                return new WebResourceResponse(null, null,  500, "resproxy not ready yet", null, null);
            }


            URLResponseStream response = new URLResponseStream(s_instance.cordova.getContext().getAssets(), false);
            if (s_instance.BeginProcessResRequest(indexName, path, response)) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                return new WebResourceResponse(mimeType, null,  response);
            }else{
                return new WebResourceResponse(null, null,  404, "file not found", null, null);
            }
        }
    }

    /**
     * Looks for META-INF/<cert>.RSA, then META-INF/<cert>.DSA, and parses the certificates of each
     * entry found.
     */
    private String getPubKeyHash(JarFile apkfile,String cert)
    {
        String[] algs = new String[]{"RSA", "DSA"};
        for (String alg : algs)
        {
            ZipEntry rsa = apkfile.getEntry("META-INF/" + cert + "." + alg);
            if (rsa != null)
            {
                InputStream fileStream = null;
                try
                {
                    fileStream = apkfile.getInputStream(rsa);
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    Collection<? extends Certificate> certs = certFactory.generateCertificates(fileStream);
                    for (Certificate c : certs)
                    {
                        c.getEncoded();
                    }

                } catch (CertificateException e)
                {

                } catch (IOException e)
                {

                }
            }
        }
        return null;

    }

    /**
     * Same formula as String.hashCode, with each step multiplying by 31 and adding the char, so
     * "ab" gives 97 × 31 + 98 = 3105; longer strings wrap around in int arithmetic.
     */
    private static int StringHash(String str)
    {
        char[] arr = str.toCharArray();
        int result = 0;
        if (arr.length > 0)
        {
            for (char c : arr)
                result = result * 31 + c;
        }
        return result;
    }

    /**
     * Uses the first META-INF entry ending in ".SF". substring(9, length - 3) removes the 9-char
     * "META-INF/" and the 3-char ".SF", so "META-INF/CERT.SF" gives "CERT". An IOException, or an
     * archive with no such entry, returns "".
     */
    String getSignFromAPKFile(String apkPath,String certArg)
    {

        try
        {
            JarFile apkfile = new JarFile(apkPath);
            Enumeration<JarEntry> entries = apkfile.entries();
            while (entries.hasMoreElements())
            {
                JarEntry e = entries.nextElement();
                String n = e.getName();
                if (n.startsWith("META-INF") && n.endsWith(".SF"))
                {
                    return getPubKeyHash(apkfile,n.substring(9,n.length()-3));
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Native; returns true when it has taken the request and will supply the body through the
     * given stream. All three request paths here rely on it.
     */
    native boolean BeginProcessResRequest(String indexName, String path, URLResponseStream response);


    private CordovaPluginPathHandler _cordovaPluginPathHandler = null;


    /**
     * Creates one CordovaPluginPathHandler around this plugin on first use and reuses it, so the
     * asset loader routes requests to handle().
     */
    @Override
    public CordovaPluginPathHandler getPathHandler(){
        if (_cordovaPluginPathHandler == null){
            _cordovaPluginPathHandler = new CordovaPluginPathHandler(this);
        }
        return _cordovaPluginPathHandler;
    }

    @Override
    public WebResourceResponse handle(String pathWithoutLeadingSlash) {

        // Rejects paths with no slash (-1), a leading slash (0) or a one-character index (1):
        // "a/x.js" returns null, while "ab/x.js" gives index "ab".
        int firstSlashIndex = pathWithoutLeadingSlash.indexOf('/');
        if(firstSlashIndex<=1){
            //bad url
            return null;
        }

        String indexName = pathWithoutLeadingSlash.substring(0,firstSlashIndex);

        // Only indexes recorded by a non-negative detectUpdate result are served; others return
        // null so the loader falls through.
        if ( !m_loadedIndexes.contains(indexName ) ){
            return null;
        }


        String path = pathWithoutLeadingSlash.substring(firstSlashIndex+1);

        URLResponseStream response = new URLResponseStream(s_instance.cordova.getContext().getAssets(), false);
        if (s_instance.BeginProcessResRequest(indexName, path, response)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(pathWithoutLeadingSlash);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // When the platform MIME map lacks the extension, the table below supplies it; an
            // extension it also lacks leaves the type null.
            if(mimeType==null){
                mimeType = BACKUP_MIME_TYPES.get(extension);
            }
            return new WebResourceResponse(mimeType, null,  response);
        }else{
            return new WebResourceResponse(null, null,  404, "file not found", null, null);
        }
    }


    /**
     * Fallback consulted only by handle(), keyed by the extension as MimeTypeMap extracts it from
     * the path.
     */
    private final Map<String, String> BACKUP_MIME_TYPES = new HashMap<String, String>() {{
        put("js", "application/javascript");
        put("html", "text/html");
        put("htm", "text/html");
        put("css", "text/css");
        put("svg", "image/svg+xml");
        put("png", "image/png");
        put("jpg", "image/jpeg");
        put("jpeg", "image/jpeg");
        put("gif", "image/gif");
        put("json", "application/json");
        put("xml", "application/xml");
        put("xhtml", "application/xhtml+xml");

        // 字体类型 (Font Types)
        put("otf", "application/x-font-otf");
        put("ttf", "application/x-font-ttf");
        put("eot", "application/vnd.ms-fontobject");
        put("woff", "application/x-font-woff");
        put("woff2", "application/x-font-woff2");

        // 视频类型 (Video Types)
        put("mp4", "video/mp4");
        put("webm", "video/webm");
        put("ogg", "video/ogg");

        // 音频类型 (Audio Types)
        put("mp3", "audio/mpeg");
        put("wav", "audio/wav");
        put("ogv", "audio/ogg");
        put("aac", "audio/aac");
        put("oga", "audio/ogg");
        put("m4a", "audio/mp4");
        put("weba", "audio/webm");
        put("opus", "audio/opus");
    }};
}
