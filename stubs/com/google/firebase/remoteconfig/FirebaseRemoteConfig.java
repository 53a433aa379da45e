// Stand-in for Firebase (com.google.firebase, served only as .aar files): Remote Config. Its server side holds the values
// that a test's call puts there, and a test's call may make the fetch fail; fetch takes the server's values,
// activate makes the fetched ones those that getString reads.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final Map<String, String> serverValues = new HashMap<>();
    public static boolean fetchFails;
    private static FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static void reset() {
        serverValues.clear();
        fetchFails = false;
        instance = new FirebaseRemoteConfig();
    }

    public static FirebaseRemoteConfig getInstance() { return instance; }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return new Task<>(null, null);
    }

    public FirebaseRemoteConfigInfo getInfo() { return new FirebaseRemoteConfigInfo(settings); }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        if (fetchFails) {
            return new Task<>(null, new IOException("Remote Config server not reached"));
        }
        fetched.clear();
        fetched.putAll(serverValues);
        return new Task<>(null, null);
    }

    public Task<Boolean> activate() {
        active.clear();
        active.putAll(fetched);
        return new Task<>(true, null);
    }

    public String getString(String key) {
        String value = active.get(key);
        return value != null ? value : "";
    }
}
