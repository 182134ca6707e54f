package com.google.firebase.firestore;

/**
 * Stand-in for Firestore's write options.
 */
public final class SetOptions {

    private final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    /** Merge into the stored fields. */
    public static SetOptions merge() {
        return new SetOptions(true);
    }

    boolean isMerge() {
        return merge;
    }
}
