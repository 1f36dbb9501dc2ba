/*
 * Stand-in for Firebase Remote Config (not served for this app's era), under the shortened names
 * the app calls: a(be) fetches, b() activates, d is the namespace this app's values live in.
 * The server side holds only what a run or test publishes; a fetch copies the namespace asked for
 * into the fetched values, and activation makes those the ones getString reads.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.internal.e.be;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final Map<String, Map<String, String>> server = new HashMap<>();
    private static FirebaseRemoteConfig instance;
    public final String d = "configns:firebase";
    private final Map<String, Map<String, String>> fetched = new HashMap<>();
    private final Map<String, Map<String, String>> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The server side: what the next fetch of that namespace brings. */
    public static synchronized void publish(String namespace, String key, String value) {
        if (!server.containsKey(namespace)) {
            server.put(namespace, new HashMap<String, String>());
        }
        server.get(namespace).put(key, value);
    }

    public Task<Void> a(be request) {
        synchronized (FirebaseRemoteConfig.class) {
            Map<String, String> values = server.get(request.namespace);
            fetched.put(request.namespace, values == null ? new HashMap<String, String>() : new HashMap<>(values));
        }
        return new Task<>(true);
    }

    /** Activates the fetched values; false when nothing was fetched since the last activation. */
    public boolean b() {
        if (fetched.isEmpty()) {
            return false;
        }
        active.putAll(fetched);
        fetched.clear();
        return true;
    }

    public String getString(String key, String namespace) {
        Map<String, String> values = active.get(namespace);
        return values == null || values.get(key) == null ? "" : values.get(key);
    }
}
