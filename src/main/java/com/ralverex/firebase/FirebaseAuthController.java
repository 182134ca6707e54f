/*
 * Drives sign-in and wallet syncing against the Firestore of the Firebase app named "Catalog", and
 * reports back to the game through string callbacks on BigFishNativeBridge. initFirestore turns
 * off persistence and starts the session store, which calls authenticate; that path seeds a
 * signed-out player from the tweaks doc, or loads the user's game doc, registers the device and
 * attaches a snapshot listener on Users/<uid> that pushes gem changes to the game. Email sign-in
 * creates the account when the user is not found, then goes through registerUserInDbIfNeeded to
 * completeLogin. Every user path reads the uid from the shared UserSession. The wallet, listener
 * and registration paths sign out when the user doc carries a "deleted" field, which the deletion
 * flow writes.
 */
package com.ralverex.firebase;

import android.content.Intent;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import utils.Functions;
import utils.DeviceInfo;
import utils.FileUtils;

import logging.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.Timestamp;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FirebaseAuthController implements FirebaseAuthManager.AuthBridge {

    private final Logger logger = Logger.getLogger("FirebaseAuthController");
    /**
     * Handles provider-specific sign-in and receives the forwarded lifecycle and activity-result
     * calls.
     */
    private final AuthPlatform platform;
    private final SessionStore sessionStore;
    private final UserSession userSession;

    /**
     * Registration of the Users/<uid> snapshot listener. It is null when none is attached, and
     * removeUserListener resets it, so removing twice does nothing.
     */
    private ListenerRegistration userListener;
    /**
     * Set when login finds an existing user doc. The next listener update with nonzero gems
     * reports those gems once as AUTOLOGGED earnings, then clears the flag.
     */
    private boolean autoLoggedPending;
    /**
     * Makes sure the auth state listener is added only on the first sign-out, not once per
     * sign-out.
     */
    private boolean signOutListenerAdded;

    public UserSession getSession() {
        return this.userSession;
    }

    public DocumentReference getUserDocRef() {
        // The path comes from the session's uid, so callers check for a signed-in user before
        // relying on it.
        final String uid = this.userSession.getUserId();
        return getFirestore().collection("Users").document(uid);
    }

    /**
     * Field names in the user and tweaks documents, plus the fixed id of the tweaks document
     * inside the Users collection.
     */
    private final String gemsKey = "gems";
    private final String registrationBonusKey = "registrationBonus";
    private final String startWalletValueKey = "startWalletValue";
    private final String tweaksDocName = "!TWEAKS";

    public FirebaseAuthController() {
        this.platform = new FirebaseAuthPlatform(this);
        this.sessionStore = SessionStore.create(this);
        this.userSession = new UserSession();
    }

    public FirebaseFirestore getFirestore() {
        // Every Firestore access goes through this one app instance, so the settings applied in
        // initFirestore cover all reads and writes here.
        return FirebaseFirestore.getInstance(FirebaseApp.getInstance("Catalog"));
    }

    private void authenticateUserContinue() {
        this.logger.debug("AuthenticateUser_Continue");
        final String curUserID = this.userSession.getUserId();
        // The game is told "1" or "0" before any loading starts, so it learns the session state
        // even if the loads below fail.
        BigFishNativeBridge.callGameFunctionWithStringOnGameThread(
                "g_AuthenticateUserCallback", curUserID != null ? "1" : "0");

        // With no user, the tweaks doc seeds the wallet and registration bonus. With a user, the
        // game's current wallet is read now, captured by the callback, and handled in
        // onUserDocForLogin.
        if (curUserID == null) {
            tweaksDocRef().get().addOnCompleteListener(task -> onTweaksLoaded(task));
            return;
        }

        final int walletValue = getWalletValueFromLua();
        loadGameDoc(docSnapshot -> onUserDocForLogin(walletValue, docSnapshot));
    }

    private void callLuaSignOut() {
        this.logger.log(true, "CallLuaSignOutCurrentUser");
        BigFishNativeBridge.HideLongOperationUI();
        BigFishNativeBridge.callGameFunctionOnGameThread("g_signOutCurrentUser");
    }

    /**
     * Any failure, such as a non-numeric or null reply, gives 0. Example: a reply of "12a" makes
     * parseInt throw, and 0 is returned.
     */
    private int getWalletValueFromLua() {
        try {
                final String luaWalletValueStr = BigFishNativeBridge.getGameManager()
                        .callFunctionForString("GameApp_GetWalletValue");
            return Integer.parseInt(luaWalletValueStr);
        }
        catch (Exception e) {
            return 0;
        }
    }

    private void sendWalletValueToNative(final int value) {
        BigFishNativeBridge.setGameWalletValueOnGameThread(value);
    }

    private void loadGameDoc(final Functions.DataCallback<DocumentSnapshot> callback) {
        // The game id is the package name with the "com.velnolor." prefix cut off.
        final String gameId = FriendsApplication.getInstance().getPackageName().replace("com.velnolor.", "");
        // The callback always runs, receiving null when the read failed (see onGameDataLoaded).
        getUserDocRef()
                .collection("games").document(gameId).get()
                .addOnCompleteListener(task -> onGameDataLoaded(callback, task));
    }

    private DocumentReference tweaksDocRef() {
        return getFirestore().collection("Users").document(tweaksDocName);
    }

    /**
     * Hides the long-operation UI before returning false, so callers that stop early do not leave
     * the busy indicator showing.
     */
    private boolean checkUserLoggedIn(final String debugMessage) {
        if (this.userSession.getUserId() == null) {
            this.logger.warn("No user! " + debugMessage);
            BigFishNativeBridge.HideLongOperationUI();
            return false;
        }
        return true;
    }

    /**
     * Unlike checkUserLoggedIn, this throws when there is no uid. The registration is kept in
     * userListener so sign-out and deletion can detach it.
     */
    private void listenUserData() {
        final String uid = this.userSession.getUserId();
        if (uid == null) {
            throw new RuntimeException("ListenUserData. No user!");
        }
        this.userListener = getUserDocRef().addSnapshotListener((snapshot, error) -> onUserDataChanged(snapshot, error));
    }

    /**
     * Adds newGems to the stored gems. For a user with no doc yet, it adds them to the tweaks
     * registration bonus instead (see mergeGemsOnLoad).
     */
    private void mergeGems(final int newGems) {
        if (!checkUserLoggedIn("MergeGems")) {
            return;
        }

        getUserDocRef().get().addOnCompleteListener(task -> mergeGemsOnLoad(newGems, task));
    }

    private void registerDeviceInDb() {
        this.logger.log(true, "RegisterDeviceInDB");
        final String uid = this.userSession.getUserId();
        if (uid == null) {
            throw new RuntimeException("RegisterDeviceInDB. No user!");
        }
        final DocumentReference userDoc = getUserDocRef();
        final String deviceId = getDeviceId();
        final DocumentReference userDevice = userDoc.collection("devices").document(deviceId);
        final String gameId = FriendsApplication.getInstance().getPackageName().replace("com.velnolor.", "");
        // Writes devices/<deviceId> with this game's id mapped to "True" and the platform:
        // "Android" for Google builds, otherwise the store name. Then it stamps games/<gameId>
        // with the time played.
        FirestoreHelper.setDocument(userDevice, new HashMap<String, Object>() {
            {
                put(gameId, "True");
                put("platform", FriendsApplication.isGoogle() ? "Android" : FriendsApplication.getStoreName());
            }
        }, "RegisterDeviceInDB: ");
        final DocumentReference userGameDoc = userDoc.collection("games").document(gameId);
        FirestoreHelper.setDocument(userGameDoc,
                Collections.singletonMap("played", Timestamp.now()), "");
    }


    /**
     * Runs in this order: the session store records the login, the game wallet is merged into the
     * doc, the device is registered, and the listener is attached. Only then is the game told.
     * isNewUser receives snap.exists() from onRegisterUserDocLoaded. When it is false the callback
     * gets "is_first_registration"; when it is true the callback gets no argument.
     */
    private void completeLogin(RegistrationType source, boolean isNewUser) {
        this.sessionStore.onLoggedIn(source);
        mergeGems(getWalletValueFromLua());
        this.registerDeviceInDb();
        listenUserData();
        if (!isNewUser) {
            BigFishNativeBridge.callGameFunctionWithStringOnGameThread("g_LoginCallback", /* isFirstRegistration */ "is_first_registration");
        }
        else {
            BigFishNativeBridge.callGameFunctionOnGameThread("g_LoginCallback");
        }
    }

    private void removeUserListener() {
        if (this.userListener == null) {
            return;
        }
        this.userListener.remove();
        this.userListener = null;
    }

    private void reportEarnedCurrency(final int currencyCount, boolean isAutoLogged) {
        final String loginStatus = isAutoLogged ? "AUTOLOGGED" : "LOGGED";
        // Only positive counts are reported; zero or a negative count sends nothing.
        if (currencyCount > 0) {
            BigFishNativeBridge.ReportEventEarnVirtualCurrency(currencyCount, loginStatus);
        }
    }

    private void deleteAccount(OnFailureListener failureListener) {
        // The session store prepares the deletion and hands a batch to deleteUserDocs, which adds
        // the deleted marker and commits it.
        this.sessionStore.prepareAccountDeletion(failureListener, batch -> deleteUserDocs(failureListener, batch));
    }

    /*------ Callbacks ------*/

    private void authenticate() {
        // Passed to sessionStore.initialize in initFirestore as the callback that starts
        // authentication.
        authenticateUserContinue();
    }

    private void onTweaksLoaded(final Task<DocumentSnapshot> task) {
        if (FirestoreHelper.isTaskFailed(task, "tweaksDoc: ")) {
            return;
        }
        final DocumentSnapshot snap = task.getResult();
        // Only a server copy of an existing tweaks doc is pushed to the game. A missing or cached
        // doc ends here.
        if (!snap.exists() || snap.getMetadata().isFromCache()) {
            return;
        }

        final long startWalletValue = FirestoreHelper.getLong(snap.getData(), startWalletValueKey);
        final Map<String, Object> tweaksMap = snap.getData();
        final long registrationBonus = FirestoreHelper.getLong(tweaksMap, registrationBonusKey);
        // The start wallet value is sent through the "GetWalletValue" game function, then the
        // registration bonus through its own function.
        BigFishNativeBridge.callGameFunctionWithStringOnGameThread(
                "GetWalletValue", Long.toString(startWalletValue));
        BigFishNativeBridge.callGameFunctionWithStringOnGameThread(
                "g_setRegistrationBonus", Long.toString(registrationBonus));
        BigFishNativeBridge.HideLongOperationUI();
    }

    private void onTweaksLoadedForWallet(final int walletValue, final Task<DocumentSnapshot> task) {
        if (FirestoreHelper.isTaskFailed(task, "tweaksDoc: ")) {
            return;
        }
        final DocumentSnapshot snap = task.getResult();
        final Map<String, Object> data = snap.getData();
        // A negative game wallet falls back to the tweaks start value; otherwise the game's wallet
        // is used. Example: a walletValue of -1 with startWalletValue 50 calls mergeGems(50),
        // while a walletValue of 30 calls mergeGems(30).
        long startWalletValue = FirestoreHelper.getLong(data, startWalletValueKey);
        if (walletValue < 0) {
            // no usable wallet value, fall back to the start wallet value
            startWalletValue = (int) startWalletValue;
        } else {
            startWalletValue = walletValue;
        }
        mergeGems((int) startWalletValue);
    }

    private void onUserDocForLogin(final int walletValue, final DocumentSnapshot docSnap) {
        // A null snapshot from a failed load counts as a missing user and takes the tweaks path.
        // An existing doc only arms autoLoggedPending, so the listener reports the stored gems
        // later.
        final boolean userExists = docSnap != null && docSnap.exists();
        if (userExists) {
            autoLoggedPending = true;
        } else {
            tweaksDocRef().get().addOnCompleteListener(task -> onTweaksLoadedForWallet(walletValue, task));
        }

        registerDeviceInDb();
        listenUserData();
    }

    private void onEmailAccountCreated(Task<AuthResult> signInTask,
                                       Task<AuthResult> createTask) {
        // A failed creation is reported to the game as NO_CONNECTION whatever the cause. A success
        // without a user just hides the busy UI.
        if (!createTask.isSuccessful()) {
            final String description = createTask.getException() != null ?
                    createTask.getException().getLocalizedMessage() : "Unknown error";
            this.logger.error("createUserWithEmailAndPassword error - " + description);
            BigFishNativeBridge.callGameFunctionWithStringOnGameThread(
                    "g_LoginErrorWithCode", "NO_CONNECTION");
            BigFishNativeBridge.HideLongOperationUI();
        }
        else {
            AuthResult result = createTask.getResult();
            if (result.getUser() == null) {
                BigFishNativeBridge.HideLongOperationUI();
            }
            else {
                this.registerUserInDbIfNeeded(RegistrationType.Mail);
            }
        }
    }

    /**
     * Sorts a failed sign-in by exception type. A FirebaseAuthException yields its error code, a
     * network failure yields NO_CONNECTION, and anything else yields an empty code.
     * ERROR_USER_NOT_FOUND leads to creating the account with the same credentials. Wrong password
     * and invalid email map to the game codes 17009 and 17008, and every other failure maps to
     * NO_CONNECTION.
     */
    private void onEmailSignIn(final FirebaseAuth auth, final String email,
            final String password, final Task<AuthResult> task) {
        boolean shouldCreateNewAccount = false;
        String errorMsg;
        String errorCode = "";
        if (!task.isSuccessful()) {
            final Exception e = task.getException();
            if (e != null) {
                String inner = "";
                try {
                    // Rethrowing lets the catch clauses below pick a branch by exception type.
                    throw e;
                } catch (FirebaseAuthException exception) {
                    inner = exception.getErrorCode();
                } catch (FirebaseNetworkException ignored) {
                    inner = "NO_CONNECTION";
                } catch (Exception ignored) {
                }
                shouldCreateNewAccount = inner.equals("ERROR_USER_NOT_FOUND");
                if (shouldCreateNewAccount) {
                    errorCode = "";
                } else if (inner.equals("ERROR_WRONG_PASSWORD")) {
                    errorCode = "17009";
                } else if (inner.equals("ERROR_INVALID_EMAIL")) {
                    errorCode = "17008";
                } else {
                    errorCode = "NO_CONNECTION";
                }
                if (!FileUtils.isEmpty(errorCode)) {
                    errorMsg = String.format("[%s] %s", inner, e.getClass().getName());
                    this.logger.debug("signInWithEmailAndPassword error: " + errorMsg);
                    FirestoreHelper.reportError(e.getLocalizedMessage());
                }
            }
        }
        // A non-empty code ends the attempt: the game gets the code and the busy UI is hidden.
        if (!FileUtils.isEmpty(errorCode)) {
            BigFishNativeBridge.callGameFunctionWithStringOnGameThread("g_LoginErrorWithCode",
                    errorCode);
            BigFishNativeBridge.HideLongOperationUI();
        }
        else {
            final AuthResult result = task.isSuccessful() ? task.getResult() : null;
            // A success with a user registers the login. A success with a null user, or
            // user-not-found, creates the account. A failed task without an exception also
            // registers, because result is null and shouldCreateNewAccount is false.
            if (!shouldCreateNewAccount && (result == null || result.getUser() != null)) {
                this.registerUserInDbIfNeeded(RegistrationType.Mail);
            }
            else {
                auth.createUserWithEmailAndPassword(email, password)
                        .addOnCompleteListener(createTask -> onEmailAccountCreated(task, createTask));
            }
        }
    }

    private static void onGameDataLoaded(final Functions.DataCallback<DocumentSnapshot> callback, final Task<DocumentSnapshot> task) {
        // The return value is ignored; the exception check below decides whether the callback gets
        // null.
        FirestoreHelper.isTaskFailed(task, "curGameData: ");
        // A failed load is passed on as null
        final DocumentSnapshot result = task.getException() != null ? null : task.getResult();
        callback.apply(result);
    }

    /**
     * Unless silentErrorLog is set, a failed read or a missing or cached doc is reported as
     * NO_CONNECTION. A doc marked deleted signs the user out. A gems value of 0 changes nothing.
     * Any other value replaces the game wallet and runs g_proceedPurchasingHelp.
     */
    private void onWalletDocLoaded(final boolean silentErrorLog, final Task<DocumentSnapshot> task) {
        if (!FirestoreHelper.isTaskSuccessful(task, "GetDBWalletValue doc get error")) {
            if (!silentErrorLog) {
                BigFishNativeBridge.callGameFunctionWithStringOnGameThread(
                        "g_LoginErrorWithCode", "NO_CONNECTION");
            }
            return;
        }
        final DocumentSnapshot docSnapshot = task.getResult();
        if (!task.isSuccessful() || !docSnapshot.exists() || docSnapshot.getMetadata().isFromCache()) {
            if (!silentErrorLog) {
                BigFishNativeBridge.callGameFunctionWithStringOnGameThread(
                        "g_LoginErrorWithCode", "NO_CONNECTION");
            }
            return;
        }

        // Ensure user is not marked for deletion
        final Map<String, Object> data = docSnapshot.getData();
        final Object objDeleted = FirestoreHelper.getValue(data, "deleted");
        if (objDeleted != null) {
            this.logger.log(true, "GetDBWalletValue. objDeleted is exist");
            signOutCurrentUser();
            return;
        }

        final long newGems = FirestoreHelper.getLong(data, gemsKey);
        if (newGems == 0L) {
            return;
        }
        sendWalletValueToNative((int) newGems);
        BigFishNativeBridge.callGameFunctionOnGameThread("g_proceedPurchasingHelp");
    }

    /**
     * Snapshot listener for Users/<uid>. Errors, cached snapshots and a missing doc are ignored,
     * so only server data reaches the game. A gems value of exactly 0 is never pushed from here.
     * Example: gems 75 with autoLoggedPending set reports 75 as AUTOLOGGED earnings once, then
     * sets the wallet to 75 and refreshes the counter.
     */
    private void onUserDataChanged(final DocumentSnapshot docSnapshot, final FirebaseFirestoreException error) {
        if (error != null) {
            return;
        }
        if (docSnapshot == null || docSnapshot.getMetadata().isFromCache() || !docSnapshot.exists()) {
            return;
        }

        // Ensure user is not marked for deletion
        final Map<String, Object> data = docSnapshot.getData();
        final Object objDeleted = FirestoreHelper.getValue(data, "deleted");
        if (objDeleted != null) {
            this.logger.log(true, "ListenUserData. objDeleted is exist");
            signOutCurrentUser();
            return;
        }

        final long newGems = FirestoreHelper.getLong(data, gemsKey);
        if (newGems == 0L) {
            return;
        }

        if (autoLoggedPending) {
            this.reportEarnedCurrency((int) newGems, true/*AutoLogged*/);
            this.autoLoggedPending = false;
        }

        this.sendWalletValueToNative((int) newGems);
        BigFishNativeBridge.callGameFunctionOnGameThread("g_UpdateWalletCounter");
    }

    /**
     * For a user with no doc: stores the game wallet plus the tweaks registration bonus as gems,
     * and reports only the bonus as earned. Example: newGems 20 with a bonus of 100 writes 120 and
     * reports 100.
     */
    private void mergeTweaksGems(final int newGems, final Task<DocumentSnapshot> task) {
        if (FirestoreHelper.isTaskFailed(task, "tweaksDoc: ")) {
            return;
        }
        if (!checkUserLoggedIn("MergeGems3")) {
            return;
        }

        final long registrationBonus = FirestoreHelper.getLong(task.getResult().getData(), registrationBonusKey);
        final long finalGems = newGems + registrationBonus;
        final DocumentReference userDoc = getUserDocRef();
        FirestoreHelper.setDocument(userDoc, Collections.singletonMap(gemsKey, finalGems), "");
        this.reportEarnedCurrency((int) registrationBonus, false);
        BigFishNativeBridge.HideLongOperationUI();
    }

    /**
     * A read failure only hides the busy UI. A missing doc goes to mergeTweaksGems. An existing
     * doc gets the game wallet added to its stored gems. Example: a wallet of 20 with 35 stored
     * writes 55 and reports 35 as earned.
     */
    private void mergeGemsOnLoad(final int newGems, final Task<DocumentSnapshot> task) {
        if (FirestoreHelper.isTaskFailed(task, "RegisterUserInDBIfNeeded: ")) {
            BigFishNativeBridge.HideLongOperationUI();
            return;
        }
        if (!checkUserLoggedIn("MergeGems2")) {
            return;
        }

        final DocumentSnapshot snap = task.getResult();
        if (!snap.exists()) {
            tweaksDocRef().get().addOnCompleteListener(task2 -> mergeTweaksGems(newGems, task2));
        } else {
            long gemsFromUser = FirestoreHelper.getLong(snap.getData(), gemsKey);
            final long finalGems = newGems + gemsFromUser;
            final DocumentReference userDoc = getUserDocRef();
            FirestoreHelper.setDocument(userDoc, Collections.singletonMap(gemsKey, finalGems), "");
            this.reportEarnedCurrency((int) gemsFromUser, false/*!AutoLogged*/);
            BigFishNativeBridge.HideLongOperationUI();
        }
    }

    /**
     * A failed read reports NO_CONNECTION and signs out. A doc marked deleted reports "-1" and
     * signs out. Otherwise completeLogin runs, with the doc's existence passed as its second
     * argument.
     */
    private void onRegisterUserDocLoaded(RegistrationType source, Task<DocumentSnapshot> task) {
        if (!FirestoreHelper.isTaskSuccessful(task, "RegisterUserInDBIfNeeded doc get error")) {
            BigFishNativeBridge.callGameFunctionWithStringOnGameThread("g_LoginErrorWithCode",
                    "NO_CONNECTION");
            signOutCurrentUser();
            return;
        }

        final DocumentSnapshot snap = task.getResult();
        if (snap.exists()) {
            // Ensure user is not marked for deletion
            final Map<String, Object> data = snap.getData();
            final Object objDeleted = FirestoreHelper.getValue(data, "deleted");
            if (objDeleted != null) {
                BigFishNativeBridge.callGameFunctionWithStringOnGameThread(
                        "g_LoginErrorWithCode",
                        "-1");
                signOutCurrentUser();
                return;
            }
        }
        completeLogin(source, snap.exists());
    }

    private void onSignOutFailure(final Exception e) {
        this.logger.error("SignOutCurrentUserFromUI: " + e.getLocalizedMessage());
        BigFishNativeBridge.callGameFunctionWithStringOnGameThread(
                "g_LoginErrorWithCode", "NO_CONNECTION");
        BigFishNativeBridge.HideLongOperationUI();
    }

    /**
     * Only a server copy of an existing user doc goes on to account deletion. A failed read, a
     * missing doc or a cached doc reports NO_CONNECTION and hides the busy UI.
     */
    private void onSignOutDocLoaded(OnFailureListener failureListener,
                                    Task<DocumentSnapshot> task) {
        if (!FirestoreHelper.isTaskSuccessful(task, "SignOutCurrentUser doc get error")) {
            BigFishNativeBridge.callGameFunctionWithStringOnGameThread("g_LoginErrorWithCode",
                    "NO_CONNECTION");
            BigFishNativeBridge.HideLongOperationUI();
            return;
        }

        final DocumentSnapshot snap = task.getResult();
        if (!snap.exists() || snap.getMetadata().isFromCache()) {
            BigFishNativeBridge.HideLongOperationUI();
            BigFishNativeBridge.callGameFunctionWithStringOnGameThread("g_LoginErrorWithCode",
                    "NO_CONNECTION");
            return;
        }

        deleteAccount(failureListener);
    }

    private void onDeleteFailure(final Exception e) {
        // deleteUserDocs removed the listener before committing, so a failed commit attaches it
        // again.
        listenUserData();
    }

    private void onDeleteSuccess(final Void something) {
        // The session store hears about the deletion before the sign-out clears the session.
        this.sessionStore.onAccountDeleted();
        signOutCurrentUser();
    }

    private void deleteUserDocs(OnFailureListener failureListener, WriteBatch extBatch) {
        // The listener is removed first, so the deleted marker does not reach onUserDataChanged,
        // which would sign out on its own. onDeleteSuccess does the sign-out instead.
        this.removeUserListener();

        // A null batch from the session store is replaced by a fresh one, so the marker is always
        // committed.
        final WriteBatch batch = extBatch != null ? extBatch :
                this.getFirestore().batch();
        final DocumentReference userDoc = getUserDocRef();
        // A merge write adds the deleted timestamp and keeps the doc's other fields.
        batch.set(userDoc, Collections.singletonMap("deleted", Timestamp.now()),
                SetOptions.merge());
        batch.commit()
                .addOnFailureListener(failureListener)
                .addOnFailureListener(this::onDeleteFailure)
                .addOnSuccessListener(this::onDeleteSuccess);
    }

    /*------ Callbacks end ------*/

    private void onAuthStateChanged(final FirebaseAuth auth, final FirebaseAuth changedAuth) {
        // Only the captured auth instance is checked; the changed-auth argument is not read. The
        // game's sign-out runs whenever no user remains.
        if (auth.getCurrentUser() == null) {
            this.callLuaSignOut();
        }
    }

    /**
     * Copies the stored doc, sets gems, and adds the deltas to the running totals. Example: stored
     * spentAll 10 and purchasedAll 5, with newGems 40, purchased 20 and spent 3, writes gems 40,
     * spentAll 13 and purchasedAll 25. A failed read or a missing doc writes nothing.
     */
    private void updateWalletDoc(final int newGems, final int purchased, final int spent,
                                 final Task<DocumentSnapshot> task) {
        if (!FirestoreHelper.isTaskSuccessful(task, "UpdateDBWalletValue doc get error")) {
            return;
        }

        final DocumentSnapshot snap = task.getResult();
        if (!snap.exists()) {
            return;
        }
        final Map<String, Object> oldData = snap.getData();
        long spentAll = FirestoreHelper.getLong(oldData, "spentAll");
        long purchasedAll = FirestoreHelper.getLong(oldData, "purchasedAll");
        final Map<String, Object> data = oldData != null ? new HashMap<>(oldData) :
                new HashMap<>();
        data.put(gemsKey, newGems);
        data.put("spentAll", spentAll + spent);
        data.put("purchasedAll", purchasedAll + purchased);

        FirestoreHelper.setDocument(getUserDocRef(), data, "UpdateDBWalletValue set error");
    }

    @Override
    public String getDeviceId() {
        return DeviceInfo.getDeviceId(Cocos2dxActivity.getActivity());
    }

    public void registerUserInDbIfNeeded(RegistrationType source) {
        logger.log(true, "RegisterUserInDBIfNeeded: " + source);
        // The registration type is stored on the session before the async read that leads to
        // completeLogin.
        this.userSession.setRegistrationType(source);
        getUserDocRef()
                .get()
                .addOnCompleteListener(task -> onRegisterUserDocLoaded(source, task));
    }

    /*------ Bridge methods ------*/

    public void signOutCurrentUser() {
        // The session is cleared and the listener removed before signing out, so any callback
        // still pending sees no user. Firebase is signed out first, then the platform provider.
        this.logger.log(true, "SignOutCurrentUser_Global");

        final FirebaseAuth auth = FirebaseAuth.getInstance(
                FirebaseApp.getInstance("Catalog"));
        this.userSession.clear();
        this.removeUserListener();
        if (!signOutListenerAdded) {
            auth.addAuthStateListener(changedAuth -> onAuthStateChanged(auth, changedAuth));
            signOutListenerAdded = true;
        }
        auth.signOut();
        platform.signOut();
    }

    @Override
    public void onStart() {
        this.platform.onStart();
    }

    @Override
    public void onStop() {
        this.platform.onStop();
    }

    @Override
    public String getCurrentUserId() {
        // Returns "None" when no user is signed in, so callers always get a string.
        try {
            String userId = "None";
            final String uid = this.userSession.getUserId();
            if (uid != null) {
                userId = uid;
            }
            return userId;
        }
        catch (Exception ignored){
            return "Not initialized";
        }
    }

    @Override
    public void signOutFromUi() {
        this.logger.log(true, "SignOutCurrentUserFromUI");
        FirestoreCatalog.ensureInitialized();
        // Without a user this does nothing. With one, it shows the busy UI and reads the user doc,
        // and onSignOutDocLoaded then runs account deletion.
        if (this.userSession.getUserId() == null) {
            return;
        }
        BigFishNativeBridge.ShowLongOperationUI();

        final OnFailureListener failureListener = this::onSignOutFailure;

        getUserDocRef()
                .get()
                .addOnCompleteListener(task -> onSignOutDocLoaded(failureListener, task));
    }


    @Override
    public void signInWithEmail(String email, String password) {
        // The busy UI is shown before the async sign-in; each outcome path in onEmailSignIn and
        // its follow-ups hides it.
        BigFishNativeBridge.ShowLongOperationUI();
        FirestoreCatalog.ensureInitialized();
        final FirebaseAuth auth = FirebaseAuth.getInstance(
                FirebaseApp.getInstance("Catalog"));
        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(signInTask -> onEmailSignIn(auth, email, password, signInTask));
    }

    @Override
    public void onResume() {
        FirestoreCatalog.ensureInitialized();
    }

    /*------ Bridge methods end ------*/

    @Override
    public void initFirestore() {
        // Firestore settings must be applied before the instance is first used, so persistence is
        // turned off here, before sessionStore.initialize starts authentication. Without
        // persistence the isFromCache checks elsewhere screen out cached reads.
        FirestoreCatalog.ensureInitialized();
        final FirebaseFirestoreSettings settings =
                new FirebaseFirestoreSettings.Builder()
                        .setPersistenceEnabled(false)
                        .build();
        this.getFirestore().setFirestoreSettings(settings);
        this.sessionStore.initialize(this::authenticate);
    }

    /*------ Wallet stuff ------*/

    @Override
    public void getDbWalletValue(final boolean silentErrorLog) {
        // Throws when there is no user; the result arrives in onWalletDocLoaded.
        final String uid = this.userSession.getUserId();
        if (uid == null) {
            throw new RuntimeException("GetDBWalletValue. No user!");
        }
        getUserDocRef()
                .get()
                .addOnCompleteListener(task -> onWalletDocLoaded(silentErrorLog, task));
    }

    @Override
    public void updateDbWalletValue(int newGems, int purchasedValue, int spentValue) {
        // Throws when there is no user. The doc is read first, so updateWalletDoc can add to the
        // stored totals.
        final String uid = this.userSession.getUserId();
        if (uid == null) {
            throw new RuntimeException("UpdateDBWalletValue. No user!");
        }
        getUserDocRef()
                .get()
                .addOnCompleteListener(
                        task -> updateWalletDoc(newGems, purchasedValue, spentValue, task));
    }

    /*------ Wallet stuff end ------*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed straight to the platform, which handles results from sign-in activities.
        this.platform.onActivityResult(requestCode, resultCode, data);
    }

}
