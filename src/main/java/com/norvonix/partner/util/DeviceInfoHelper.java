/*
 * Reads three values from the platform: the secure ANDROID_ID setting, one string from the app's
 * manifest meta-data, and the installed version name. Both package manager lookups query the app's
 * own package and return null on NameNotFoundException.
 */
package com.norvonix.partner.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Device id, the manifest's meta-data and the app's version, for the request headers.
 */
public class DeviceInfoHelper {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is the bundle of the manifest's meta-data entries; a key that is not there
            // gives null.
            return info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}
