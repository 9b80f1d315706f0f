/*
 * Keeps one SharedPreferences file, "app_init", behind a static instance and offers typed get and
 * put methods for booleans and ints. getInstance returns null until init has run, and each call to
 * init replaces the instance.
 */
package com.pellezo.stop.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences. TheApplication calls init before any screen opens.
 */
public class AppInit {
    private static AppInit instance;

    private final SharedPreferences preferences;

    private AppInit(Context context) {
        preferences = context.getSharedPreferences("app_init", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context is stored, so the long-lived instance holds no activity.
        instance = new AppInit(context.getApplicationContext());
    }

    public static AppInit getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, but the next get sees the new value at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
