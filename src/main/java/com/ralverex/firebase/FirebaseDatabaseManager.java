/*
 * A lazily created singleton caching two values read from the "Catalog" Firebase app: the
 * free-to-play price of each sku and a message link. Each load starts an asynchronous read whose
 * completion listener fills the cache, so the getters return 0 or "" until that read succeeds.
 */
package com.ralverex.firebase;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import com.google.firebase.FirebaseApp;

/**
 * The free-to-play prices (collection F2PPrices, a "price" for each sku) and the message link
 * (document Messages/info, its "url") from the "Catalog" app's database.
 */
public class FirebaseDatabaseManager {

    private static FirebaseDatabaseManager instance;

    /**
     * Locked on itself both in the loader's listener and in the getter.
     */
    private final Map<String, Integer> prices = new HashMap<>();
    private String messageUrl = "";

    public static synchronized FirebaseDatabaseManager getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabaseManager();
        }
        return instance;
    }

    private static FirebaseFirestore database() {
        // Runs before each query so the "Catalog" app exists when getInstance looks it up.
        FirestoreCatalog.ensureInitialized();
        return FirebaseFirestore.getInstance(FirebaseApp.getInstance("Catalog"));
    }

    public void loadF2PDatabasePrices() {
        database().collection("F2PPrices").get().addOnCompleteListener(task -> {
            // A failed read is reported and keeps the prices loaded before.
            if (FirestoreHelper.isTaskFailed(task, "LoadF2PDatabasePrices: ")) {
                return;
            }
            synchronized (prices) {
                // Cleared before refilling, so skus removed from the collection disappear. A
                // document without a numeric price maps to 0, and the cast truncates the long to
                // an int.
                prices.clear();
                for (DocumentSnapshot price : task.getResult().getDocuments()) {
                    prices.put(price.getId(), (int) FirestoreHelper.getLong(price.getData(), "price"));
                }
            }
        });
    }

    /** The loaded price of the sku; 0 when unknown or not loaded. */
    public int getF2PPrice(String sku) {
        synchronized (prices) {
            Integer price = prices.get(sku);
            return price != null ? price : 0;
        }
    }

    public void requestDatabaseMessageInfoConnection() {
        database().collection("Messages").document("info").get().addOnCompleteListener(task -> {
            if (FirestoreHelper.isTaskSuccessful(task, "RequestDatabaseMessageInfoConnection: ") && task.getResult().exists()) {
                Object url = FirestoreHelper.getValue(task.getResult().getData(), "url");
                messageUrl = url != null ? url.toString() : "";
            }
        });
    }

    /** The loaded message link; "" before it is loaded. */
    public String getDatabaseMessageUrl() {
        return messageUrl;
    }
}
