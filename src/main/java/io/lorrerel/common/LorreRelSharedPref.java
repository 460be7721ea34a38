/*
 * Thin static wrappers around a private SharedPreferences file chosen by name. They read and write
 * String, boolean and Long values under a key. Each write edits that file and applies it, and each
 * call looks the file up again, so no state is held here.
 */
package io.lorrerel.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in a named preference file.
 */
public class LorreRelSharedPref {

    private static SharedPreferences pref(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String name, String key, String defValue) {
        return pref(context, name).getString(key, defValue);
    }

    public static boolean get(Context context, String name, String key, boolean defValue) {
        return pref(context, name).getBoolean(key, defValue);
    }

    public static Long get(Context context, String name, String key, Long defValue) {
        // getLong takes a primitive, so a null defValue throws NullPointerException when unboxed.
        return pref(context, name).getLong(key, defValue);
    }

    public static void set(Context context, String name, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        pref(context, name).edit().putString(key, value).apply();
    }

    public static void set(Context context, String name, String key, boolean value) {
        pref(context, name).edit().putBoolean(key, value).apply();
    }

    public static void set(Context context, String name, String key, Long value) {
        // A null value throws NullPointerException when unboxed for putLong.
        pref(context, name).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String name, String key) {
        pref(context, name).edit().remove(key).apply();
    }

    public static void clear(Context context, String name) {
        // Removes every key in this one named file; other files are untouched.
        pref(context, name).edit().clear().apply();
    }
}
