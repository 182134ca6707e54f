package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for Cloud Firestore: an in-memory document store for each Firebase app, with
 * collections, get, set and merge, batches and snapshot listeners. Listeners hear of each write
 * on the main thread, as the SDK's do.
 */
public final class FirebaseFirestore {

    private static final Map<String, FirebaseFirestore> instances = new HashMap<>();

    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();
    private FirebaseFirestoreSettings settings;

    private FirebaseFirestore() {
    }

    /** The store of this app. */
    public static synchronized FirebaseFirestore getInstance(FirebaseApp app) {
        FirebaseFirestore store = instances.get(app.getName());
        if (store == null) {
            store = new FirebaseFirestore();
            instances.put(app.getName(), store);
        }
        return store;
    }

    /** A top-level collection. */
    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** A new write batch. */
    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Sets the store's settings. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // This stub accepts settings at any time, whereas the SDK throws IllegalStateException
        // once the instance has been used.
        this.settings = settings;
    }

    public FirebaseFirestoreSettings getSettings() {
        return settings;
    }

    synchronized DocumentSnapshot read(DocumentReference reference) {
        Map<String, Object> data = documents.get(reference.getPath());
        return new DocumentSnapshot(reference.getId(), data != null ? new HashMap<>(data) : null);
    }

    synchronized List<DocumentSnapshot> readCollection(String path) {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(path + "/") && key.indexOf('/', path.length() + 1) < 0) {
                result.add(new DocumentSnapshot(key.substring(path.length() + 1), new HashMap<>(entry.getValue())));
            }
        }
        return result;
    }

    synchronized void write(DocumentReference reference, Map<String, ?> data, SetOptions options) {
        Map<String, Object> old = documents.get(reference.getPath());
        // Merge copies the stored top-level fields and overwrites them with those in data, so a
        // nested map replaces the stored one whole, whereas the SDK's merge also merges inside
        // nested maps.
        Map<String, Object> result = options != null && options.isMerge() && old != null ? new HashMap<>(old) : new HashMap<>();
        result.putAll(data);
        documents.put(reference.getPath(), result);
        List<EventListener<DocumentSnapshot>> targets = listeners.get(reference.getPath());
        if (targets != null) {
            for (EventListener<DocumentSnapshot> listener : new ArrayList<>(targets)) {
                post(reference, listener);
            }
        }
    }

    synchronized ListenerRegistration listen(DocumentReference reference, EventListener<DocumentSnapshot> listener) {
        listeners.computeIfAbsent(reference.getPath(), key -> new ArrayList<>()).add(listener);
        post(reference, listener);
        return () -> {
            synchronized (FirebaseFirestore.this) {
                listeners.get(reference.getPath()).remove(listener);
            }
        };
    }

    private void post(DocumentReference reference, EventListener<DocumentSnapshot> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean active;
            synchronized (FirebaseFirestore.this) {
                List<EventListener<DocumentSnapshot>> current = listeners.get(reference.getPath());
                active = current != null && current.contains(listener);
            }
            if (active) {
                listener.onEvent(read(reference), null);
            }
        });
    }

}
