package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * Stand-in for a Firestore document reference.
 */
public final class DocumentReference {

    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A sub-collection. */
    public CollectionReference collection(String collection) {
        return new CollectionReference(store, path + "/" + collection);
    }

    /** Reads the document. */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(store.read(this));
    }

    /** Writes the document; with SetOptions.merge() the fields are merged into the stored ones. */
    public Task<Void> set(Map<String, ?> data, SetOptions options) {
        // Null options overwrite the document here; the SDK throws on null options.
        store.write(this, data, options);
        return Tasks.forResult(null);
    }

    /** Listens to the document: now, and after each write. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return store.listen(this, listener);
    }
}
