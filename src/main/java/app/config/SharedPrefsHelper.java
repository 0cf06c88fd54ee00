package app.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Caches a single SharedPreferences instance on first use. Later calls ignore the context they are
 * given, and changing prefsName afterwards has no effect.
 */
public class SharedPrefsHelper {
    private static SharedPreferences prefs;
    public static String prefsName = "config";

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (prefs == null) {
            // Mode 0 is MODE_PRIVATE.
            prefs = context.getSharedPreferences(prefsName, 0);
        }
        return prefs.getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, 0);
        }
        return prefs.getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, 0);
        }
        return prefs.getString(key, defaultValue);
    }

    public static void putInt2(Context context, String key, int value) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, 0);
        }
        // commit writes synchronously on the calling thread. putInt2 and putString2 discard its
        // result; putBoolean2 returns it.
        prefs.edit().putInt(key, value).commit();
    }

    public static void putString2(Context context, String key, String value) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, 0);
        }
        prefs.edit().putString(key, value).commit();
    }

    public static boolean putBoolean2(Context context, String key, boolean value) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, 0);
        }
        return prefs.edit().putBoolean(key, value).commit();
    }
}
