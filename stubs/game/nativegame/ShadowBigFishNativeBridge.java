package nativegame;

import com.ralverex.bigfish.BigFishNativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the game's native side (its C++ library): a Robolectric shadow of
 * BigFishNativeBridge's natives. It keeps and prints what the Java side tells the game, and
 * answers what the game would (its IAP ids, which are consumable, whether it is unlocked, its
 * wallet) from data that a run or test gives it.
 */
@Implements(BigFishNativeBridge.class)
public class ShadowBigFishNativeBridge {

    /** Each call from Java, as "name(arguments)". */
    public static final List<String> calls = new ArrayList<>();
    public static String[] iapIds = new String[0];
    public static final Set<String> consumableIds = new HashSet<>();
    public static boolean purchased;
    public static int walletValue;

    public static void reset() {
        calls.clear();
        iapIds = new String[0];
        consumableIds.clear();
        purchased = false;
        walletValue = 0;
    }

    private static void record(String name, Object... args) {
        String call = name + "(" + String.join(", ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new)) + ")";
        System.out.println("[game] " + call);
        synchronized (calls) {
            calls.add(call);
        }
    }

    @Implementation
    protected static boolean nativeIsPurchased() {
        record("nativeIsPurchased");
        return purchased;
    }

    @Implementation
    protected static void nativeLogToConsole(String message) {
        record("nativeLogToConsole", message);
    }

    @Implementation
    protected static void nativeLogToConsoleOnly(String message) {
        record("nativeLogToConsoleOnly", message);
    }

    @Implementation
    protected static void nativeIAPHandlerOnInAppPurchaseManagerInited() {
        record("nativeIAPHandlerOnInAppPurchaseManagerInited");
    }

    @Implementation
    protected static String[] nativeIAPHandlerGetAllIds() {
        record("nativeIAPHandlerGetAllIds");
        return iapIds.clone();
    }

    @Implementation
    protected static void nativeIAPHandlerConfirmId(String id) {
        record("nativeIAPHandlerConfirmId", id);
    }

    @Implementation
    protected static boolean nativeIAPHandlerIsIdConsumable(String id) {
        return consumableIds.contains(id);
    }

    @Implementation
    protected static void nativeIAPHandlerOnPurchaseCallback(String id, boolean success, String status, String message) {
        record("nativeIAPHandlerOnPurchaseCallback", id, success, status, message);
    }

    @Implementation
    protected static void nativeOnPurchaseCompleted(String purchaseData) {
        record("nativeOnPurchaseCompleted", purchaseData);
        purchased = true;
    }

    @Implementation
    protected static void nativeOnPurchaseFailed(String reason) {
        record("nativeOnPurchaseFailed", reason);
    }

    @Implementation
    protected static void nativeGameAppSetWalletValue(int coins) {
        record("nativeGameAppSetWalletValue", coins);
        walletValue = coins;
    }

    @Implementation
    protected static void nativeGameAppCallFunction(String functionName) {
        record("nativeGameAppCallFunction", functionName);
    }

    @Implementation
    protected static void nativeGameAppCallFunctionWithString(String functionName, String arg) {
        record("nativeGameAppCallFunctionWithString", functionName, arg);
    }

    /** The game answers GameApp_GetWalletValue with its wallet; it has no other such function. */
    @Implementation
    protected static String nativeGameAppCallFunctionForString(String functionName) {
        record("nativeGameAppCallFunctionForString", functionName);
        return functionName.equals("GameApp_GetWalletValue") ? String.valueOf(walletValue) : "";
    }
}
