package com.google.firebase.firestore;

/**
 * Stand-in for a snapshot's metadata.
 */
public final class SnapshotMetadata {

    /** Whether it came from the local cache: never, here. */
    public boolean isFromCache() {
        return false;
    }
}
