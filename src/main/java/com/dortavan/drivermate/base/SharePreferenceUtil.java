/*
 * Wraps a single private preferences file named by PREFERENCES_NAME. Each put opens its own editor
 * and commits it synchronously. Each getter supplies a fixed default (false, true, 0, 1 or null),
 * chosen by which method is called.
 */
package com.dortavan.drivermate.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. Every put is committed at once, so change listeners hear it
 * before the call returns.
 */
public class SharePreferenceUtil {
    public static final String PREFERENCES_NAME = "drivermate";

    private final SharedPreferences sp;

    public SharePreferenceUtil(Context context) {
        sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        // Returns the same instance the puts write to, so listeners registered on it see every
        // change made here.
        return sp;
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    public boolean getBooleanWithDefaultTrue(String key) {
        return sp.getBoolean(key, true);
    }

    public int getInt(String key) {
        return sp.getInt(key, 0);
    }

    public int getIntWithDefaultOne(String key) {
        return sp.getInt(key, 1);
    }

    public String getString(String key) {
        // Null means the key is absent; a stored empty string comes back as it is.
        return sp.getString(key, null);
    }
}
