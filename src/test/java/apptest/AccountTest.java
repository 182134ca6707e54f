/*
 * Drives the account, wallet and catalog entry points of the native bridge under Robolectric. Each
 * test checks what the game is told and what ends up in the Firestore instance of the FirebaseApp
 * named "Catalog". A test starts the game activity, seeds documents such as Users/!TWEAKS, and
 * calls a bridge method. It then idles the main looper so posted callbacks run before it asserts.
 * Calls to the game are recorded as strings shaped like "name(arg, arg)" and filtered by prefix.
 * The base class clears the Firebase registries before each test, so every test begins from fresh
 * instances.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.firebase.FirestoreCatalog;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.FirebaseApp;
import nativegame.ShadowBigFishNativeBridge;

public class AccountTest extends AppTestBase {

    /**
     * Makes sure the "Catalog" app exists before looking it up, since the base class empties the
     * FirebaseApp registry before every test.
     */
    private FirebaseFirestore store() {
        FirestoreCatalog.ensureInitialized();
        return FirebaseFirestore.getInstance(FirebaseApp.getInstance("Catalog"));
    }

    private DocumentReference doc(String collection, String id) {
        return store().collection(collection).document(id);
    }

    /**
     * Takes the task's result without waiting and returns the document's field map, which tests
     * index by field name.
     */
    private Map<String, Object> read(DocumentReference reference) {
        return reference.get().getResult().getData();
    }

    /**
     * Fields are given as alternating names and values, so put(ref, "gems", 500L) writes {gems:
     * 500}. With an odd count, the last name has no value and the read at i + 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private void put(DocumentReference reference, Object... fields) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) data.put((String) fields[i], fields[i + 1]);
        reference.set(data, null);
    }

    /**
     * The bridge answers "None" when no user is signed in, as the sign-out and error tests assert.
     */
    private String uid() {
        return BigFishNativeBridge.Firebase_GetUsersUID();
    }

    /**
     * The prefix includes the trailing comma, so only calls whose first argument is exactly this
     * function match, not functions whose names merely start with it.
     */
    private List<String> withString(String function) {
        return calls("nativeGameAppCallFunctionWithString").stream()
                .filter(call -> call.startsWith("nativeGameAppCallFunctionWithString(" + function + ",")).toList();
    }

    /** The game's wallet, the tweaks, and a new e-mail account signed in. */
    private void registerByMail() {
        // Tweaks are seeded before sign-in because registration is expected to add
        // registrationBonus 100 to the game's wallet of 30, giving 130.
        startGame();
        put(doc("Users", "!TWEAKS"), "startWalletValue", 50L, "registrationBonus", 100L);
        ShadowBigFishNativeBridge.walletValue = 30;
        BigFishNativeBridge.Firebase_AuthenticateViaMail("player@example.com", "secret1");
        // Lets the sign-in and its Firestore writes finish before callers assert on them.
        idle();
    }

    /**
     * With no signed-in user, the game gets callback value 0 and the tweak start values:
     * startWalletValue 50 as the wallet and registrationBonus 100.
     */
    @Test
    public void authenticateWithoutUserSendsStartValues() {
        startGame();
        put(doc("Users", "!TWEAKS"), "startWalletValue", 50L, "registrationBonus", 100L);
        BigFishNativeBridge.Firebase_AuthenticateUser();
        idle();
        assertEquals(List.of("nativeGameAppCallFunctionWithString(g_AuthenticateUserCallback, 0)"), withString("g_AuthenticateUserCallback"));
        assertEquals(List.of("nativeGameAppCallFunctionWithString(GetWalletValue, 50)"), withString("GetWalletValue"));
        assertEquals(List.of("nativeGameAppCallFunctionWithString(g_setRegistrationBonus, 100)"), withString("g_setRegistrationBonus"));
        // The catalog Firestore instance must have local persistence turned off.
        assertTrue(!store().getSettings().isPersistenceEnabled());
    }

    /**
     * After registration stores 130, authenticating again reports 1 and pushes the stored 130 to
     * the game.
     */
    @Test
    public void authenticateWithUserLoadsTheUserAndListens() {
        registerByMail();
        // Drops the calls made during registration, so only the second authentication's calls are
        // counted.
        ShadowBigFishNativeBridge.calls.clear();
        BigFishNativeBridge.Firebase_AuthenticateUser();
        idle();
        assertEquals(List.of("nativeGameAppCallFunctionWithString(g_AuthenticateUserCallback, 1)"), withString("g_AuthenticateUserCallback"));
        assertEquals(List.of("nativeGameAppSetWalletValue(130)"), calls("nativeGameAppSetWalletValue"));
    }

    /**
     * A first e-mail sign-in creates Users/uid with gems 130 and a devices document whose il4
     * field is "True". It also creates a games/il4 document holding a played value, and tells the
     * game this is a first registration.
     */
    @Test
    public void newMailAccountIsCreatedWithTheBonusMerged() {
        registerByMail();
        String uid = uid();
        assertNotEquals("None", uid);
        assertEquals(List.of("nativeGameAppCallFunctionWithString(g_LoginCallback, is_first_registration)"), withString("g_LoginCallback"));
        assertEquals(130L, read(doc("Users", uid)).get("gems"));
        assertEquals("True", read(doc("Users", uid).collection("devices").document(BigFishNativeBridge.GetDeviceUDID())).get("il4"));
        assertNotNull(read(doc("Users", uid).collection("games").document("il4")).get("played"));
        assertEquals(List.of("nativeGameAppSetWalletValue(130)"), calls("nativeGameAppSetWalletValue"));
    }

    /**
     * Signing in again to an existing account adds the game's local wallet to the stored gems
     * rather than replacing them: 130 stored plus 5 local gives 135. The login callback this time
     * carries no argument.
     */
    @Test
    public void sameAccountSignsInAgainWithStoredGemsAdded() {
        registerByMail();
        String uid = uid();
        // Signs out through FirebaseAuth directly, bypassing the bridge's sign-out path, which the
        // sign-out test shows marks the user deleted.
        FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog")).signOut();
        idle();
        ShadowBigFishNativeBridge.calls.clear();
        ShadowBigFishNativeBridge.walletValue = 5;

        BigFishNativeBridge.Firebase_AuthenticateViaMail("player@example.com", "secret1");
        idle();
        assertEquals(uid, uid());
        assertEquals(List.of("nativeGameAppCallFunction(g_LoginCallback)"), calls("nativeGameAppCallFunction").stream()
                .filter(call -> call.contains("g_LoginCallback")).toList());
        assertEquals(135L, read(doc("Users", uid)).get("gems"));
    }

    /**
     * Three failing attempts are made before one idle, and the expected error codes are listed in
     * call order, one per attempt.
     */
    @Test
    public void signInErrorsReachTheGameAsCodes() {
        registerByMail();
        FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog")).signOut();
        idle();
        ShadowBigFishNativeBridge.calls.clear();
        BigFishNativeBridge.Firebase_AuthenticateViaMail("player@example.com", "wrong");
        BigFishNativeBridge.Firebase_AuthenticateViaMail("not an e-mail", "secret1");
        // Set only for the third attempt; the base class resets it to false before each test.
        FirebaseAuth.offline = true;
        BigFishNativeBridge.Firebase_AuthenticateViaMail("player@example.com", "secret1");
        idle();
        assertEquals(List.of("nativeGameAppCallFunctionWithString(g_LoginErrorWithCode, 17009)",
                "nativeGameAppCallFunctionWithString(g_LoginErrorWithCode, 17008)",
                "nativeGameAppCallFunctionWithString(g_LoginErrorWithCode, NO_CONNECTION)"), withString("g_LoginErrorWithCode"));
        // No attempt succeeded, so no user is signed in.
        assertEquals("None", uid());
    }

    /**
     * Each platform sign-in creates a new user and stores its kind under RegistrationType in the
     * FirebaseSession preferences. Three is_first_registration calls show that all three counted
     * as first registrations.
     */
    @Test
    public void platformSignInsRegisterTheUser() {
        startGame();
        // Only the bonus is seeded, and the new user's gems are expected to equal it, 10.
        put(doc("Users", "!TWEAKS"), "registrationBonus", 10L);
        BigFishNativeBridge.Firebase_AuthenticateViaGoogle();
        idle();
        String google = uid();
        assertEquals(10L, read(doc("Users", google)).get("gems"));
        assertEquals("Google", app.getSharedPreferences("FirebaseSession", 0).getString("RegistrationType", null));

        BigFishNativeBridge.Firebase_AuthenticateViaFacebook();
        idle();
        // The second sign-in yields a different user rather than keeping the first uid.
        assertNotEquals(google, uid());
        assertEquals("Facebook", app.getSharedPreferences("FirebaseSession", 0).getString("RegistrationType", null));
        BigFishNativeBridge.Firebase_AuthenticateViaApple();
        idle();
        assertEquals("Apple", app.getSharedPreferences("FirebaseSession", 0).getString("RegistrationType", null));
        assertEquals(3, calls("nativeGameAppCallFunctionWithString").stream().filter(call -> call.contains("is_first_registration")).count());
    }

    /**
     * Bridge sign-out keeps the Users document but sets its deleted field. It also resets the uid
     * to "None", calls g_signOutCurrentUser exactly once and removes RegistrationType.
     */
    @Test
    public void signOutMarksTheUserDeletedAndTellsTheGame() {
        registerByMail();
        String uid = uid();
        BigFishNativeBridge.Firebase_SignOutCurrentUser();
        idle();
        assertNotNull(read(doc("Users", uid)).get("deleted"));
        assertEquals("None", uid());
        assertEquals(1, calls("nativeGameAppCallFunction").stream().filter(call -> call.contains("g_signOutCurrentUser")).count());
        assertNull(app.getSharedPreferences("FirebaseSession", 0).getString("RegistrationType", null));
    }

    /**
     * The second and third arguments accumulate across calls: purchasedAll is 40 + 0 = 40 and
     * spentAll is 20 + 10 = 30. Gems takes the last wallet value, 140.
     */
    @Test
    public void walletUpdateIsWrittenReadAndChangesReachTheGame() {
        registerByMail();
        String uid = uid();
        BigFishNativeBridge.Firestore_UpdateDBWalletValue(150, 40, 20);
        idle();
        BigFishNativeBridge.Firestore_UpdateDBWalletValue(140, 0, 10);
        idle();
        Map<String, Object> user = read(doc("Users", uid));
        // gems is expected back as an Integer, while both totals come back as Long values.
        assertEquals(140, user.get("gems"));
        assertEquals(40L, user.get("purchasedAll"));
        assertEquals(30L, user.get("spentAll"));

        ShadowBigFishNativeBridge.calls.clear();
        // Reading the stored wallet pushes 140 to the game and is expected to call
        // g_proceedPurchasingHelp as well.
        BigFishNativeBridge.Firestore_GetDBWalletValue(false);
        idle();
        assertEquals(List.of("nativeGameAppSetWalletValue(140)"), calls("nativeGameAppSetWalletValue"));
        assertTrue(calls("nativeGameAppCallFunction").contains("nativeGameAppCallFunction(g_proceedPurchasingHelp)"));

        ShadowBigFishNativeBridge.calls.clear();
        // A write made outside the bridge reaches the game after idling: 500 is pushed and
        // g_UpdateWalletCounter is called.
        put(doc("Users", uid), "gems", 500L);
        idle();
        assertEquals(List.of("nativeGameAppSetWalletValue(500)"), calls("nativeGameAppSetWalletValue"));
        assertTrue(calls("nativeGameAppCallFunction").contains("nativeGameAppCallFunction(g_UpdateWalletCounter)"));
    }

    /**
     * Authenticating with no account leaves the uid "None"; the device UDID equals the
     * secure-settings ANDROID_ID.
     */
    @Test
    public void userIdAndDeviceId() {
        startGame();
        BigFishNativeBridge.Firebase_AuthenticateUser();
        idle();
        assertEquals("None", uid());
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), BigFishNativeBridge.GetDeviceUDID());
    }

    /**
     * A price reads 0 until the database prices are loaded, and stays 0 for a product with no
     * F2PPrices document. The message URL comes from the Messages/info document.
     */
    @Test
    public void pricesAndMessageLinkLoadFromTheDatabase() {
        startGame();
        put(doc("F2PPrices", "com.velnolor.il4f2p.gems"), "price", 120L);
        put(doc("Messages", "info"), "url", "https://developer.example/news");
        assertEquals(0, BigFishNativeBridge.Firebase_GetF2PPrice("com.velnolor.il4f2p.gems"));
        BigFishNativeBridge.Firebase_LoadF2PDatabasePrices();
        BigFishNativeBridge.Firebase_RequestDatabaseMessageInfoConnection();
        idle();
        assertEquals(120, BigFishNativeBridge.Firebase_GetF2PPrice("com.velnolor.il4f2p.gems"));
        assertEquals(0, BigFishNativeBridge.Firebase_GetF2PPrice("com.velnolor.il4f2p.other"));
        assertEquals("https://developer.example/news", BigFishNativeBridge.Firebase_GetDatabaseMessageURL());
    }

    /**
     * Catalog entries are JSON strings by index, il5 first and il6 second, with "" past the end.
     * User data is parsed from a JSON array, and text that is not JSON leaves no elements.
     */
    @Test
    public void gamesCatalogAndUserDataAreRead() {
        startGame();
        put(doc("Games", "il5"), "title", "The Next One");
        put(doc("Games", "il6"), "title", "Another");
        BigFishNativeBridge.Firestore_LoadGamesCatalog();
        idle();
        assertEquals(2, BigFishNativeBridge.Firestore_GetGamesDataCount());
        assertTrue(BigFishNativeBridge.Firestore_GetGamesDataElement(0).contains("\"id\":\"il5\""));
        assertTrue(BigFishNativeBridge.Firestore_GetGamesDataElement(1).contains("\"title\":\"Another\""));
        assertEquals("", BigFishNativeBridge.Firestore_GetGamesDataElement(2));

        // Setting user data takes effect at once, since the counts are checked without idling.
        BigFishNativeBridge.Firestore_SetUserData("[\"il5\",{\"level\":3}]");
        assertEquals(2, BigFishNativeBridge.Firestore_GetUserDataCount());
        assertEquals("{\"level\":3}", BigFishNativeBridge.Firestore_GetUserDataElement(1));
        BigFishNativeBridge.Firestore_SetUserData("not json");
        assertEquals(0, BigFishNativeBridge.Firestore_GetUserDataCount());
    }
}
