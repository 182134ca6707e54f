package com.ralverex.firebase;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.FirebaseApp;

import logging.Logger;

/**
 * The games catalog (collection Games of the "Catalog" app), each game as JSON with its "id", and
 * the user data that the game sets as a JSON array.
 */
public class FirestoreManager {

    private static final Logger logger = Logger.getLogger("FirestoreManager");

    private static FirestoreManager instance;

    /**
     * Each list is guarded by its own lock, since readers may call from other threads.
     */
    private final List<String> games = new ArrayList<>();
    private final List<String> userData = new ArrayList<>();

    public static synchronized FirestoreManager getInstance() {
        if (instance == null) {
            instance = new FirestoreManager();
        }
        return instance;
    }

    public void loadGamesCatalog() {
        FirestoreCatalog.ensureInitialized();
        FirebaseFirestore.getInstance(FirebaseApp.getInstance("Catalog")).collection("Games").get().addOnCompleteListener(task -> {
            // A failed load keeps the previous catalog.
            if (FirestoreHelper.isTaskFailed(task, "LoadGamesCatalog: ")) {
                return;
            }
            // Built aside and swapped in under the lock, so readers never see a half-loaded
            // catalog.
            List<String> loaded = new ArrayList<>();
            for (DocumentSnapshot game : task.getResult().getDocuments()) {
                JSONObject json = new JSONObject(game.getData());
                try {
                    // Overwrites any "id" field stored in the document with the document's id.
                    json.put("id", game.getId());
                } catch (Exception ignored) {
                }
                loaded.add(json.toString());
            }
            synchronized (games) {
                games.clear();
                games.addAll(loaded);
            }
        });
    }

    public int getGamesDataCount() {
        synchronized (games) {
            return games.size();
        }
    }

    /** The game at the index; "" out of range. */
    public String getGamesDataElement(int index) {
        synchronized (games) {
            // Count and element take the lock separately. A reload in between can shift indexes,
            // and out of range gives "".
            return index >= 0 && index < games.size() ? games.get(index) : "";
        }
    }

    /** Replaces the user data with the elements of the JSON array; a payload that is not one clears it. */
    public void setUserData(String payload) {
        synchronized (userData) {
            // Cleared first, so a parse failure leaves the data empty.
            userData.clear();
            try {
                JSONArray array = new JSONArray(payload);
                for (int i = 0; i < array.length(); i++) {
                    // Strings stay as they are. Objects, arrays and numbers become their JSON
                    // text: ["a", {"b":1}, 2] gives "a", "{\"b\":1}" and "2".
                    userData.add(array.get(i).toString());
                }
            } catch (Exception e) {
                logger.warn("SetUserData: " + e.getMessage());
            }
        }
    }

    public int getUserDataCount() {
        synchronized (userData) {
            return userData.size();
        }
    }

    /** The element at the index; "" out of range. */
    public String getUserDataElement(int index) {
        synchronized (userData) {
            return index >= 0 && index < userData.size() ? userData.get(index) : "";
        }
    }
}
