/*
 * Process-wide holder for one private SharedPreferences file, read and written through typed
 * getters and putters. init must run before getInstance, which returns null until then; later init
 * calls keep the first instance.
 */
package ru.quavilio.system_app_manager;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static AppPreferences instance;
    private SharedPreferences prefs;

    /**
     * Reads the file named "ProfileActivity" in private mode; the null check always passes here
     * because the field is fresh.
     */
    private AppPreferences(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                    "ProfileActivity", Context.MODE_PRIVATE);
        }
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance, so a later context is ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
    }

    public boolean getBooleanPref(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int getIntPref(String key, int def) {
        return prefs.getInt(key, def);
    }

    /**
     * apply updates memory at once and writes to disk in the background; a null value throws
     * NullPointerException when unboxed.
     */
    public void putBooleanPref(String key, Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putIntPref(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }
}
