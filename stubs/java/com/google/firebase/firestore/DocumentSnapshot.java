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
    public boolean exists() {
        return data != null;
    }

    /** The fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data;
    }

    /** The snapshot's metadata. */
    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }
}
