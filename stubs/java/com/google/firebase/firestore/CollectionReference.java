package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for a Firestore collection.
 */
public final class CollectionReference {

    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    /** The document of this id. */
    public DocumentReference document(String id) {
        return new DocumentReference(store, path + "/" + id);
    }

    /** All documents of the collection. */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(store.readCollection(path)));
    }
}
