package com.google.firebase.firestore;

import java.util.Map;

/**
 * Stand-in for a Firestore document snapshot; every snapshot comes from the server.
 */
public final class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /** Whether the document exists. */
    public boolean a() {
        return data != null;
    }

    /** The fields, or null when the document does not exist. */
    public Map<String, Object> d() {
        return data;
    }

    /** The snapshot's metadata. */
    public SnapshotMetadata f() {
        return new SnapshotMetadata();
    }
}
