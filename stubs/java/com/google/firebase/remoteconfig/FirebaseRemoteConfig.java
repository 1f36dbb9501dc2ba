/*
 * Stand-in for Firebase Remote Config (not served for this app's era): fetch, activateFetched and
 * getString by namespace. The server side holds only what a run or test publishes; a fetch copies
 * all it holds into the fetched values, and activation makes those the ones getString reads.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final Map<String, Map<String, String>> server = new HashMap<>();
    private static FirebaseRemoteConfig instance;
    private Map<String, Map<String, String>> fetched;
    private Map<String, Map<String, String>> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The server side: what the next fetch brings. */
    public static synchronized void publish(String namespace, String key, String value) {
        // Firebase Remote Config has no such method; its values come from the Firebase server.
        if (!server.containsKey(namespace)) {
            server.put(namespace, new HashMap<String, String>());
        }
        server.get(namespace).put(key, value);
    }

    public Task<Void> fetch() {
        synchronized (FirebaseRemoteConfig.class) {
            fetched = new HashMap<>();
            for (Map.Entry<String, Map<String, String>> namespace : server.entrySet()) {
                fetched.put(namespace.getKey(), new HashMap<>(namespace.getValue()));
            }
        }
        // Finishes at once and always succeeds here; Firebase fetches asynchronously over the
        // network and can fail or be throttled.
        return new Task<>(true);
    }

    /** Activates the fetched values; false when nothing was fetched since the last activation. */
    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public String getString(String key, String namespace) {
        Map<String, String> values = active.get(namespace);
        return values == null || values.get(key) == null ? "" : values.get(key);
    }
}
