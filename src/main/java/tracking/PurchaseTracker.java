package tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;

import java.util.Date;
import java.util.Map;

import app.game.PurchaseService;

/**
 * Remembers verified purchases until the game reports them handled, so a purchase interrupted
 * after the store's acknowledgement can be handed to the game again.
 */
public class PurchaseTracker {

    private SharedPreferences preferences;

    public PurchaseTracker(PurchaseService controller) {
    }

    public void start() {
        // This must run before any other method, since preferences stays null until then.
        preferences = FriendsApplication.getInstance().getSharedPreferences("PurchaseTracker", Context.MODE_PRIVATE);
    }

    /** Stored under the token as "sku|time|acknowledged". */
    public void recordPurchase(String token, String sku, Date time) {
        // commit() writes synchronously, so the record is on disk before the caller continues. It
        // starts unacknowledged ("0").
        preferences.edit().putString(token, sku + "|" + time.getTime() + "|0").commit();
    }

    public void markAcknowledged(String token) {
        String entry = preferences.getString(token, null);
        if (entry != null) {
            // Only the last field changes: "gems|1234|0" becomes "gems|1234|1". An unknown token
            // is ignored.
            preferences.edit().putString(token, entry.substring(0, entry.lastIndexOf('|')) + "|1").commit();
        }
    }

    /** The game has handled the purchase of this sku and token. */
    public void setValue(String sku, String token) {
        preferences.edit().remove(token).commit();
    }

    /** Hands each acknowledged purchase that the game has not handled to the game again. */
    public void flush() {
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // An unacknowledged entry, or one whose sku holds "|" and splits into more than three
            // parts, is skipped.
            String[] parts = String.valueOf(entry.getValue()).split("\\|");
            if (parts.length == 3 && parts[2].equals("1")) {
                // The entry stays until setValue removes it, so every flush hands it over again.
                BigFishNativeBridge.dispatchPurchaseCallbackOnGameThread(parts[0], true, "RESTORE", entry.getKey());
            }
        }
    }
}
