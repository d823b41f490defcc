// Stand-in for the Piwik Android SDK's DownloadTracker (not served on any registry reachable
// here): only what TrackHelper.track().download() needs.
package org.piwik.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks the app's own install as a download, once per app version.
 */
public class DownloadTracker {
    /**
     * What identifies the installed file in the download URL.
     */
    public enum Extra {
        APK_CHECKSUM
    }

    private final Tracker mTracker;

    DownloadTracker(Tracker tracker) {
        mTracker = tracker;
    }

    /**
     * Sends download=http://package:versionCode/md5-of-apk, unless this version was sent already.
     */
    void trackOnce(Extra extra) {
        Context context = mTracker.getPiwik().getContext();
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        SharedPreferences prefs = mTracker.getPreferences();
        String key = "downloaded:" + versionCode;
        if (prefs.getBoolean(key, false)) {
            return;
        }
        String url = "http://" + context.getPackageName() + ":" + versionCode + "/";
        String apkPath = context.getPackageCodePath();
        if (extra == Extra.APK_CHECKSUM && apkPath != null) {
            url += md5(apkPath);
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("url", url);
        params.put("download", url);
        mTracker.track(params);
        prefs.edit().putBoolean(key, true).apply();
    }

    /**
     * Hex MD5 of the file, or "" when it cannot be read.
     */
    private static String md5(String path) {
        StringBuilder hex = new StringBuilder();
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
        return hex.toString();
    }
}
