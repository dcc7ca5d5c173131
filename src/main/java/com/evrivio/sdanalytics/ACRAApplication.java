package com.evrivio.sdanalytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's Application. It reads the bootstrap name from the manifest when the application is
 * created and keeps the path of the installed APK for getInfoStr.
 */
public class ACRAApplication extends Application {
    private static String s_bootstrapName = null;
    private static String s_apkPath = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInfoStr returns null until this has run.
        s_apkPath = getApplicationInfo().sourceDir;
        try {
            // Any failure, including a manifest with no meta-data at all, leaves the bootstrap
            // name null.
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            s_bootstrapName = metaData.getString("SD_BOOTSTRAP_NAME", null);
        } catch (Exception ignore) {
        }
    }

    /**
     * The LobbyChannelName meta-data; the package name when there is none.
     */
    public static String getChannelName(Context context) {
        String name = context.getPackageName();
        try {
            // A missing meta-data bundle throws here; it is caught and the package name is kept.
            name = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("LobbyChannelName", name);
        } catch (Exception ignore) {
        }
        return name;
    }

    public static String getBootstrapName() {
        return s_bootstrapName;
    }

    /**
     * The encoded signing certificate, taken from the signature block (META-INF/*.RSA, .DSA or
     * .EC) of the installed APK; null when there is no APK file or no signature block.
     */
    public static byte[] getInfoStr() {
        if (null == s_apkPath) {
            return null;
        }
        try (ZipFile apk = new ZipFile(s_apkPath)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Upper-cased so that names like meta-inf/cert.rsa match in any case.
                String name = entry.getName().toUpperCase();
                // Searching for '/' from index 9, the length of "META-INF/", keeps only files
                // directly in META-INF and skips subfolders.
                if (!name.startsWith("META-INF/") || name.indexOf('/', 9) >= 0
                        || !(name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
                    continue;
                }
                try (InputStream in = apk.getInputStream(entry)) {
                    // Only the first certificate of the first matching block is returned; zip
                    // entry order decides which block wins when there are several.
                    Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
                    if (!certs.isEmpty()) {
                        return certs.iterator().next().getEncoded();
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }
}
