/*
 * Wraps one SharedPreferences file and a single Editor created in the constructor and shared by
 * every write. The put and remove methods stage changes on that editor and commit synchronously
 * only when isCommit is true; otherwise the changes stay pending until commit() or a later
 * committing call. The getters read straight from prefs, so staged but uncommitted values are not
 * visible to them.
 */
package app.update.net;

import android.content.Context;
import android.content.SharedPreferences;

public class AppUpdatePrefs {
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    public AppUpdatePrefs(Context context) {
        // A package named p gives the file p_preferences_appupdater; mode 0 is
        // Context.MODE_PRIVATE.
        String name = context.getPackageName() + "_preferences" + "_appupdater";
        prefs = context.getApplicationContext().getSharedPreferences(name, 0);
        editor = prefs.edit();
    }

    /**
     * Writes everything staged by earlier put and remove calls and returns false if the write to
     * storage failed.
     */
    public boolean commit() {
        return editor.commit();
    }

    /**
     * Returns the shared editor so calls can be chained; the commit result, if any, is discarded.
     */
    public SharedPreferences.Editor putBoolean(String key, boolean value, boolean isCommit) {
        editor.putBoolean(key, value);
        if (isCommit)
            editor.commit();
        return editor;
    }

    public SharedPreferences.Editor putLongCommit(String key, long value, boolean isCommit) {
        editor.putLong(key, value);
        if (isCommit)
            editor.commit();
        return editor;
    }


    public SharedPreferences.Editor putInt(String key, int value) {
        return putIntCommit(key, value, false);
    }

    public SharedPreferences.Editor putIntCommit(String key, int value, boolean isCommit) {
        editor.putInt(key, value);
        if (isCommit)
            editor.commit();
        return editor;
    }


    public SharedPreferences.Editor putString(String key, String value) {
        return putStringCommit(key, value, false);
    }


    public SharedPreferences.Editor putStringCommit(String key, String value, boolean isCommit) {
        editor.putString(key, value);
        if (isCommit)
            editor.commit();
        return editor;
    }

    public SharedPreferences.Editor remove(String key) {
        return removeCommit(key, false);
    }

    public SharedPreferences.Editor removeCommit(String key, boolean isCommit) {
        editor.remove(key);
        if (isCommit)
            editor.commit();
        return editor;
    }

    public boolean hasKey(String key) {
        return prefs.contains(key);
    }


    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }


    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
}
