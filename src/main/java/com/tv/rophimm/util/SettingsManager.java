/*
 * Persists the PlayerConfig as a Gson-serialized JSON string in a private SharedPreferences file,
 * reached through a lazily created process-wide singleton. Reads fall back to a fresh PlayerConfig
 * when nothing is stored or the JSON fails to parse. Writes replace the whole stored object.
 */
package com.tv.rophimm.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tv.rophimm.data.PlayerConfig;

/**
 * Settings Manager - handles persistent storage of app settings
 * Currently stores: PlayerConfig
 */
public class SettingsManager {

    private static final String PREF_NAME = "ro_settings";
    private static final String KEY_PLAYER_CONFIG = "player_config";

    private static SettingsManager instance;

    private final SharedPreferences sharedPreferences;
    private final Gson gson;

    private SettingsManager(Context context) {
        // Only the application context is kept, so the singleton does not hold the activity or
        // view that first requested it.
        this.sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    /**
     * synchronized ensures only one instance is created; the context passed on later calls is
     * ignored.
     */
    public static synchronized SettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context);
        }
        return instance;
    }

    // ==================== Player Config ====================

    public PlayerConfig getPlayerConfig() {
        String json = sharedPreferences.getString(KEY_PLAYER_CONFIG, null);
        if (json == null) {
            return new PlayerConfig();
        }
        try {
            return gson.fromJson(json, PlayerConfig.class);
        } catch (Exception e) {
            return new PlayerConfig();
        }
    }

    public void savePlayerConfig(PlayerConfig config) {
        String json = gson.toJson(config);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following getPlayerConfig already sees the new value.
        sharedPreferences.edit().putString(KEY_PLAYER_CONFIG, json).apply();
    }
}
