/*
 * Static read and write helpers over one SharedPreferences file, opened by whichever method runs
 * first and then shared by all of them.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {
    private static SharedPreferences prefs;
    /**
     * Read only while prefs is still null, so changing it after the first call has no effect.
     */
    public static String prefsName = "config";

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        // A missing key returns defaultValue; a key stored with another type throws
        // ClassCastException.
        return prefs.getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs.getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs.getString(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        // commit writes synchronously on the calling thread. putInt and putString discard its
        // result; putBoolean returns it.
        prefs.edit().putInt(key, value).commit();
    }

    public static void putString(Context context, String key, String value) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        // A null value removes the key instead of storing null, which is what happens when
        // ConfigLoader sees a config entry with no value.
        prefs.edit().putString(key, value).commit();
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs.edit().putBoolean(key, value).commit();
    }
}
