package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Firestore write batch: its writes are applied together on commit.
 */
public final class WriteBatch {

    private final FirebaseFirestore store;
    private final List<Runnable> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore store) {
        this.store = store;
    }

    /** Adds a write. */
    public WriteBatch set(DocumentReference reference, Map<String, ?> data, SetOptions options) {
        writes.add(() -> store.write(reference, data, options));
        return this;
    }

    /** Commits the writes. */
    public Task<Void> commit() {
        // Applied one by one, not atomically as in the SDK.
        for (Runnable write : writes) {
            write.run();
        }
        return Tasks.forResult(null);
    }
}
