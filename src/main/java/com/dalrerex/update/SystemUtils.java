/*
 * Reads keys from assets/config.properties through a static Context, and the app's own versionCode
 * and versionName from PackageManager through a context passed on each call. setContext must run
 * before getPropertiesByKey, since that method uses the stored context without checking it.
 */
package com.dalrerex.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SystemUtils {
    private static final String TAG = "SystemUtils";
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /** A setting from assets/config.properties. */
    public static String getPropertiesByKey(String key) {
        Properties properties = new Properties();
        // The file is reopened and reparsed on every lookup. If it is missing or unreadable, the
        // error is logged and the empty Properties returns null.
        try (InputStream in = context.getAssets().open("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            Log.d(TAG, "config.properties: " + e);
        }
        return properties.getProperty(key);
    }

    public static int getVersionCode(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        // A failed lookup gives 0 rather than throwing.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        return info == null ? null : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "version: " + e);
            return null;
        }
    }
}
