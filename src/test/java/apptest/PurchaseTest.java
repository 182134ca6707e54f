/*
 * Exercises the Play purchase path through the bridge. Each test loads product JSON into the a_2
 * billing client and IAP ids into the native-bridge shadow, starts the game, and calls
 * BigFishNativeBridge entry points. It then compares the recorded native calls and the logged
 * analytics event names with what the game should get. a_2 owns no purchases unless
 * addPaidPurchase adds one, and it ends every launched flow with response 1, so most flows here
 * end cancelled or empty. Products given before startGame are seen at startup; products given
 * later show the reload at purchase time.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralverex.bigfish.BigFishNativeBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import nativegame.ShadowBigFishNativeBridge;
import utils.PurchaseVerifier;

public class PurchaseTest extends AppTestBase {

    /**
     * The part after the last dot ("gems", "chapter2") is the suffix the expected event names
     * carry.
     */
    private static final String GEMS = "com.velnolor.il4f2p.gems";
    private static final String CHAPTER = "com.velnolor.il4f2p.chapter2";

    private void giveProducts() throws Exception {
        a_2.putProduct("{\"productId\":\"" + GEMS + "\",\"title\":\"Gems\",\"description\":\"A bag of gems\","
                + "\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}");
        // Its price text is unusable, so the expected price property "USD 1.99" is the currency
        // code plus 1990000 micros divided by 1,000,000.
        a_2.putProduct("{\"productId\":\"" + CHAPTER + "\",\"title\":\"Chapter 2\",\"description\":\"The next chapter\","
                + "\"price\":\"US$ ?\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}");
    }

    private void gameIds() {
        // Returned by nativeIAPHandlerGetAllIds. Only GEMS answers true to
        // nativeIAPHandlerIsIdConsumable.
        ShadowBigFishNativeBridge.iapIds = new String[]{GEMS, CHAPTER};
        ShadowBigFishNativeBridge.consumableIds.add(GEMS);
    }

    private List<String> events() {
        return FirebaseAnalytics.getInstance(app).getEventNames();
    }

    @Test
    public void detailsLoadAfterTheFirstResumeAndAreConfirmed() throws Exception {
        giveProducts();
        gameIds();
        startGame();
        // Exactly one init call, then one confirm call for each id, GEMS before CHAPTER.
        assertEquals(List.of("nativeIAPHandlerOnInAppPurchaseManagerInited()"), calls("nativeIAPHandlerOnInAppPurchaseManagerInited"));
        assertEquals(List.of("nativeIAPHandlerConfirmId(" + GEMS + ")", "nativeIAPHandlerConfirmId(" + CHAPTER + ")"),
                calls("nativeIAPHandlerConfirmId"));
    }

    @Test
    public void propertiesGiveEachFieldAndRebuildABadPrice() throws Exception {
        giveProducts();
        gameIds();
        startGame();
        // Property 1 is the title, 2 the description and 3 the price text.
        assertEquals("Gems", BigFishNativeBridge.IAPHandler_GetIAPProperty(GEMS, 1));
        assertEquals("A bag of gems", BigFishNativeBridge.IAPHandler_GetIAPProperty(GEMS, 2));
        assertEquals("$4.99", BigFishNativeBridge.IAPHandler_GetIAPProperty(GEMS, 3));
        assertEquals("USD 1.99", BigFishNativeBridge.IAPHandler_GetIAPProperty(CHAPTER, 3));
        // An id the store never returned gives an empty string.
        assertEquals("", BigFishNativeBridge.IAPHandler_GetIAPProperty("com.velnolor.il4f2p.unknown", 1));
    }

    @Test
    public void unpaidPurchasesEndCancelledForTheGame() throws Exception {
        giveProducts();
        gameIds();
        startGame();
        // a_2 answers each launched flow with response 1 and a null purchase list, so both end
        // failed.
        BigFishNativeBridge.InAppPurchaseManager_PurchaseConsumableIAP(GEMS);
        BigFishNativeBridge.InAppPurchaseManager_PurchaseNonConsumableIAP(CHAPTER);
        // A cancelled purchase comes back without purchases, so the game is told with no id.
        assertEquals(List.of("nativeIAPHandlerOnPurchaseCallback(, false, , )",
                "nativeIAPHandlerOnPurchaseCallback(, false, , )"), calls("nativeIAPHandlerOnPurchaseCallback"));
        assertTrue(events().contains("PURCHASE_FAILED_CANCELLED_chapter2"));
        assertTrue(events().contains("PURCHASE_FAILED_CANCELLED_gems"));
        // A cancel logs only its per-id event, never the overall failure event.
        assertFalse(events().contains("PURCHASE_FAILED_ALL"));
    }

    @Test
    public void purchaseWaitsForMissingDetailsThenGoesOn() throws Exception {
        // The store has no products at startup, so no details load then.
        gameIds();
        startGame();
        // Cleared so that only calls caused by the purchase below are counted.
        ShadowBigFishNativeBridge.calls.clear();
        giveProducts();
        // The purchase loads the now-present details, giving two confirm calls, and then goes on
        // to the flow, which a_2 cancels.
        BigFishNativeBridge.InAppPurchaseManager_PurchaseConsumableIAP(GEMS);
        assertEquals(2, calls("nativeIAPHandlerConfirmId").size());
        assertEquals(List.of("nativeIAPHandlerOnPurchaseCallback(, false, , )"), calls("nativeIAPHandlerOnPurchaseCallback"));
        assertTrue(events().contains("PURCHASE_FAILED_CANCELLED_gems"));
    }

    @Test
    public void restoreWithNothingOwnedEndsEmptyAndStartupRestoreRunsOnce() throws Exception {
        giveProducts();
        gameIds();
        startGame();
        // With nothing owned, both the explicit restore and the already-purchased button end with
        // RESTORE_EMPTY and no id.
        BigFishNativeBridge.RestorePurchases(true);
        BigFishNativeBridge.OnAlreadyPurchasedPressed();
        String empty = "nativeIAPHandlerOnPurchaseCallback(, false, EVENT_PURCHASE_ERROR_RESTORE_EMPTY, )";
        assertEquals(List.of(empty, empty), calls("nativeIAPHandlerOnPurchaseCallback"));
        assertTrue(events().contains("RESTORE_FAILED_RESTORE_EMPTY_chapter2"));

        ShadowBigFishNativeBridge.calls.clear();
        // Two calls give one callback, so the startup restore runs once. Its empty result carries
        // no status, unlike the explicit restores.
        BigFishNativeBridge.InAppPurchaseManager_InitPricesCompleted();
        BigFishNativeBridge.InAppPurchaseManager_InitPricesCompleted();
        assertEquals(List.of("nativeIAPHandlerOnPurchaseCallback(, false, , )"), calls("nativeIAPHandlerOnPurchaseCallback"));
    }

    @Test
    public void startupRestoreIsOffWhenTheDebugPropertyIsSet() throws Exception {
        // With this property set to "1", InitPricesCompleted starts no restore and the game gets
        // no purchase callback.
        ShadowSystemProperties.override("debug.friendly.disable_restore", "1");
        giveProducts();
        gameIds();
        startGame();
        BigFishNativeBridge.InAppPurchaseManager_InitPricesCompleted();
        assertTrue(calls("nativeIAPHandlerOnPurchaseCallback").isEmpty());
        ShadowSystemProperties.override("debug.friendly.disable_restore", "");
    }

    /**
     * Produces a signature that PurchaseVerifier accepts with the matching public key: SHA1withRSA
     * over the UTF-8 bytes, Base64 with NO_WRAP so no line breaks.
     */
    private static String sign(String data, KeyPair keys) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    @Test
    public void paidPurchaseFailsTheLicenceCheckEvenInTestMode() throws Exception {
        giveProducts();
        gameIds();
        startGame();
        // purchaseState 1 is purchased. The key pair is made here, so its signature does not
        // verify against the app's key.
        String data = "{\"productIds\":[\"" + CHAPTER + "\"],\"purchaseState\":1,\"purchaseToken\":\"tok-1\",\"purchaseTime\":1}";
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        a_2.addPaidPurchase(new Purchase(data, sign(data, keys)));
        // Even with test mode 11 set, the restore reports CHAPTER with
        // EVENT_PURCHASE_ERROR_VALIDATION and logs the per-id and overall events.
        BigFishNativeBridge.Purchase_SetTestMode(11);

        BigFishNativeBridge.RestorePurchases(true);
        assertEquals(List.of("nativeIAPHandlerOnPurchaseCallback(" + CHAPTER + ", false, EVENT_PURCHASE_ERROR_VALIDATION, )"),
                calls("nativeIAPHandlerOnPurchaseCallback"));
        assertTrue(events().contains("RESTORE_FAILED_VALIDATION_chapter2"));
        assertTrue(events().contains("RESTORE_FAILED_ALL"));
    }

    @Test
    public void signatureCheckAcceptsOnlyTheStoreKeysSignature() throws Exception {
        String data = "{\"productIds\":[\"" + GEMS + "\"],\"purchaseState\":1,\"purchaseToken\":\"tok-2\"}";
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        assertTrue(PurchaseVerifier.verifyPurchase(new Purchase(data, sign(data, keys)), publicKey));
        // The token is changed after signing, so the signature no longer fits the data. The next
        // line checks against a string that is not this pair's key.
        assertFalse(PurchaseVerifier.verifyPurchase(new Purchase(data.replace("tok-2", "tok-3"), sign(data, keys)), publicKey));
        assertFalse(PurchaseVerifier.verifyPurchase(new Purchase(data, sign(data, keys)), "YOUR_BASE64_LICENSE_PUBLIC_KEY"));
    }

    @Test
    public void interruptedPurchasesGoBackToTheGameUntilHandled() {
        startGame();
        // Entries map a token to "id|time|flag". commit() writes both before the restore reads
        // them. Only tok-9, whose last field is 1, comes back.
        app.getSharedPreferences("PurchaseTracker", Context.MODE_PRIVATE).edit()
                .putString("tok-9", GEMS + "|1700000000000|1").putString("tok-8", CHAPTER + "|1700000000000|0").commit();
        BigFishNativeBridge.Purchase_RestoreInterruptedPurchases();
        // A restored entry reaches the game as a success with status RESTORE and its token.
        assertEquals(List.of("nativeIAPHandlerOnPurchaseCallback(" + GEMS + ", true, RESTORE, tok-9)"), calls("nativeIAPHandlerOnPurchaseCallback"));

        // Once tok-9 is marked handled, the second restore adds nothing, so the count stays at
        // one.
        BigFishNativeBridge.Purchase_HandledInAppFromLuaSide(GEMS, "tok-9");
        BigFishNativeBridge.Purchase_RestoreInterruptedPurchases();
        assertEquals(1, calls("nativeIAPHandlerOnPurchaseCallback").size());
    }

    @Test
    public void unlockNowDoesNothingInThisFlavor() throws Exception {
        giveProducts();
        gameIds();
        startGame();
        ShadowBigFishNativeBridge.calls.clear();
        // In this flavor the unlock-now button makes no call into the game.
        BigFishNativeBridge.OnUnlockNowPressed();
        assertTrue(ShadowBigFishNativeBridge.calls.isEmpty());
    }
}
