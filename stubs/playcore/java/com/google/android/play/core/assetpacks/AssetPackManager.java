// Stand-in for Play Asset Delivery (Play Core), which no registry serves. With no Play Store here, a pack
// is installed only when the app ships it in its assets (asset_packs/<name>.data, stored as APK assets);
// any other pack is not installed, and fetching it fails.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.assetpacks.model.AssetPackStorageMethod;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager
{
    private final Context m_context;
    private final List<AssetPackStateUpdateListener> m_listeners = new CopyOnWriteArrayList<>();
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

    AssetPackManager(Context context)
    {
        m_context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener)
    {
        m_listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener)
    {
        m_listeners.remove(listener);
    }

    /** The location of an installed pack, or null when it is not installed. */
    public AssetPackLocation getPackLocation(String packName)
    {
        return packSize(packName) < 0 ? null : new AssetPackLocation(AssetPackStorageMethod.APK_ASSETS, null);
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames)
    {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames)
        {
            long size = packSize(name);
            states.put(name, size < 0
                    ? new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, 0, 0)
                    : new AssetPackState(name, AssetPackStatus.COMPLETED, size, size));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    /** There is no store to download from: each pack asked for is reported FAILED to the listeners. */
    public void fetch(List<String> packNames)
    {
        // Play Core's fetch returns a Task with the packs' states. This one returns nothing, so
        // callers learn the outcome only through their listeners.
        for (String name : packNames)
        {
            final AssetPackState failed = new AssetPackState(name, AssetPackStatus.FAILED, 0, 0);
            m_mainHandler.post(() ->
            {
                for (AssetPackStateUpdateListener listener : m_listeners)
                    listener.onStateUpdate(failed);
            });
        }
    }

    /** Packs shipped in the APK cannot be removed; there is nothing else to remove. */
    public void removePack(String packName)
    {
    }

    /** No store means nothing ever waits for the user's confirmation. */
    public boolean showConfirmationDialog(Activity activity)
    {
        return false;
    }

    /** The pack's size in bytes when the app's assets hold it, else -1. */
    private long packSize(String packName)
    {
        try (InputStream in = m_context.getAssets().open("asset_packs/" + packName + ".data"))
        {
            long size = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                size += n;
            return size;
        } catch (IOException e)
        {
            return -1;
        }
    }
}
