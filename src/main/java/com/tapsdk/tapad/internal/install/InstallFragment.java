/*
 * InstallFragment is a fragment with no view of its own. install builds a content URI for the APK,
 * starts the installer for a result, and stores the callback; onActivityResult later reports
 * success once and clears it.
 */
package com.tapsdk.tapad.internal.install;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * Headless fragment that opens the system package installer and hands its result to the callback.
 */
public class InstallFragment extends Fragment {
    static final int REQUEST_INSTALL = 0x7A1;

    private InstallController.Callback callback;

    void install(InstallController.Callback callback, File apkFile, AdInfo adInfo) {
        Activity activity = getActivity();
        // The authority is the package name plus ".tapad.fileprovider". FileProvider throws
        // IllegalArgumentException when no provider with that authority covers the file.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".tapad.fileprovider", apkFile);

        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Asks the installer to return a result code instead of finishing silently.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        this.callback = callback;
        startActivityForResult(intent, REQUEST_INSTALL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_INSTALL) {
            return;
        }
        // The callback is cleared before it is invoked, so a repeated result cannot report twice.
        InstallController.Callback cb = callback;
        callback = null;
        if (cb != null) {
            // True only for RESULT_OK; a cancel or a failure both give false.
            cb.onResult(resultCode == Activity.RESULT_OK);
        }
    }
}
