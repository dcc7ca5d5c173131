// Stands in for the TapTap ad SDK's translucent install activity: the Intent that opens it.
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tapsdk.tapad.internal.install.InstallController;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public class Stub_Install_or_OpenApp_Translucent_Activity extends Activity {
    public static final String EXTRA_APK_FILE = "apk_file";
    public static final String EXTRA_AD_INFO = "ad_info";

    public static Intent getNewIntent(Context context, File apkFile, AdInfo adInfo, InstallController.Callback callback) {
        // The caller may have no context; the Intent is then built without its component.
        Intent intent = context != null ? new Intent(context, Stub_Install_or_OpenApp_Translucent_Activity.class) : new Intent();
        intent.putExtra(EXTRA_APK_FILE, apkFile);
        intent.putExtra(EXTRA_AD_INFO, adInfo);
        return intent;
    }
}
