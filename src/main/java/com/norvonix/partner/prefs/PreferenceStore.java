package com.norvonix.partner.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference file. putString writes in the background, the "Now" forms write at
 * once; every value is kept as a string, so a key is readable whichever form wrote it.
 */
public class PreferenceStore {

    private static PreferenceStore instance;

    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("partner", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getSingleInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public static PreferenceStore getInstance(Context context) {
        return getSingleInstance(context);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putStringNow(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void putIntNow(String key, int value) {
        putStringNow(key, String.valueOf(value));
    }
}
