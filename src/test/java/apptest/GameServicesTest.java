/*
 * Drives the bridge calls for links, store and rating pages, mail with logs, settings, external
 * storage, saves, wallpaper, keyboard, screen and locale, and device answers. It checks the
 * intents, dialogs, files and preferences each call produces under Robolectric. Each test first
 * stores the started activity in the game field, because the helpers read started intents from it.
 * Network state, permissions, installed mail apps and system features are set through Robolectric
 * shadows before the call under test.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.EditText;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.velnolor.il4.AppActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

public class GameServicesTest extends AppTestBase {

    /**
     * Each test assigns this from startGame(). nextStarted() reads from it, so it must be set
     * before that helper is used.
     */
    private AppActivity game;

    /**
     * Takes the next intent the activity started, or null when it started none. The tests use the
     * null case to show that a call opened nothing.
     */
    private Intent nextStarted() {
        return shadowOf(game).getNextStartedActivity();
    }

    /**
     * String.valueOf turns a null message into the text null instead of throwing, so a missing
     * message simply fails the equality check.
     */
    private String lastDialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * With no active network info, IsInternetConnectionPresent reports false.
     */
    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Registers one fake mail activity that resolves both a mailto SENDTO intent and a
     * message/rfc822 SEND intent. With it registered, IsCanSendEmail reports true and mail is
     * routed to this package.
     */
    private void addMailApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.mail";
        info.activityInfo.name = "com.example.mail.Compose";
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), info);
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), info);
    }

    @Test
    public void linksOpenTheirPages() {
        game = startGame().get();
        BigFishNativeBridge.OnPrivacyPolicyPressed();
        assertEquals("http://developer.example/privacy-policy/", nextStarted().getDataString());
        BigFishNativeBridge.OnTermsOfUsePressed();
        assertEquals("http://developer.example/terms-and-conditions/", nextStarted().getDataString());
        BigFishNativeBridge.OnNewsletterPressed();
        assertEquals("http://developer.example/newsletter/", nextStarted().getDataString());
        BigFishNativeBridge.OnMoreGamesPressed();
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", nextStarted().getDataString());
        // The URL's last path segment is lower-cased into a market details link, so
        // Com.Velnolor.il5 becomes id=com.velnolor.il5. A URL ending in news is opened exactly as
        // given.
        BigFishNativeBridge.OpenGameStoreURL("https://example.com/Com.Velnolor.il5");
        assertEquals("market://details?id=com.velnolor.il5", nextStarted().getDataString());
        BigFishNativeBridge.OpenGameStoreURL("https://example.com/news");
        assertEquals("https://example.com/news", nextStarted().getDataString());
        assertTrue(BigFishNativeBridge.IsCanShowNewsletterButton());
        assertFalse(BigFishNativeBridge.IsCanShowMainMenuRateButton());
    }

    @Test
    public void storeLinkWithoutNetworkShowsTheAlert() {
        game = startGame().get();
        // When offline, the store call starts nothing and shows the no-network alert instead.
        // Clicking its positive button dismisses the alert once idle() has run the pending work.
        offline();
        assertFalse(BigFishNativeBridge.IsInternetConnectionPresent());
        BigFishNativeBridge.OpenGameStoreURL("https://example.com/com.velnolor.il5");
        assertNull(nextStarted());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.velnolor.il4.R.string.no_network_message), lastDialogMessage());
        assertEquals(app.getString(com.velnolor.il4.R.string.no_network_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateOpensTheStorePageOncePerInterval() {
        game = startGame().get();
        // The first press opens this game's own store page. A second press and a rate trigger
        // straight after it open nothing.
        BigFishNativeBridge.OnRateNowPressed();
        assertEquals("market://details?id=com.velnolor.il4", nextStarted().getDataString());
        BigFishNativeBridge.OnRateNowPressed();
        BigFishNativeBridge.OnRateTriggered();
        assertNull(nextStarted());
    }

    @Test
    public void supportAndFeedbackOpenAMailToTheDeveloper() {
        game = startGame().get();
        // No mail app is registered here, so IsCanSendEmail is false. Support still starts a
        // chooser that wraps a SENDTO mail with the game alias in its subject.
        assertFalse(BigFishNativeBridge.IsCanSendEmail());
        BigFishNativeBridge.OnSupportPressed();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Support: il4", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Feedback takes the same mail path but uses a Feedback subject.
        BigFishNativeBridge.OnMainMenuGiveFeedback();
        assertEquals("Feedback: il4", nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void mailGoesToTheMailAppThatHandlesBothIntents() {
        addMailApp();
        game = startGame().get();
        assertTrue(BigFishNativeBridge.IsCanSendEmail());
        // The chooser carries the mail chooser title. It wraps a message/rfc822 SEND intent that
        // is pinned to the registered mail package and holds the body as EXTRA_TEXT.
        BigFishNativeBridge.OpenEmail("help@example.com", "Hi", "text");
        Intent chooser = nextStarted();
        assertEquals(app.getString(com.velnolor.il4.R.string.mail_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", mail.getPackage());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailWithLogsAttachesProfileLogsAndSaves() throws Exception {
        game = startGame().get();
        String path = FriendsApplication.getStoragePath();
        // Storage holds a native log, old and new Java logs, a players file naming profile p1,
        // that profile, and one episode save.
        write(new File(path, "Log.txt"), "native log");
        write(new File(path, "LogJava.old.txt"), "old java log");
        write(new File(path, "LogJava.txt"), "new java log");
        write(new File(path, "Saves/Players.xml"), "<Players><CurrentProfile Key=\"p1\"/></Players>");
        write(new File(path, "Saves/p1_profile.xml"), "<Profile/>");
        write(new File(path, "Saves/Episode1.xml"), "<Save/>");

        // EmailSetProps(true) applies to the next OpenEmail only. The second OpenEmail below falls
        // back to a plain SENDTO mail.
        BigFishNativeBridge.EmailSetProps(true);
        BigFishNativeBridge.OpenEmail("help@example.com", "Bug", "It broke");
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        ArrayList<String> names = new ArrayList<>();
        for (Uri uri : streams) {
            assertEquals("com.velnolor.il4.provider", uri.getAuthority());
            names.add(uri.getLastPathSegment());
        }
        // Every attachment goes through this app's file provider. The last path segments appear in
        // the fixed order main__, Log.txt, LogJava.txt, save3.
        assertEquals(java.util.List.of("main__", "Log.txt", "LogJava.txt", "save3"), names);
        String merged = new String(Files.readAllBytes(new File(game.getExternalCacheDir(), "LogJava.txt").toPath()));
        // The merged LogJava.txt in the external cache holds the old log and then the new one,
        // each after a line with its file name. No newline separates one body from the next file
        // name.
        assertTrue(merged.startsWith("LogJava.old.txt\nold java logLogJava.txt\nnew java log"));
        assertEquals("It broke", share.getStringExtra(Intent.EXTRA_TEXT));

        BigFishNativeBridge.OpenEmail("help@example.com", "Again", "plain");
        assertEquals(Intent.ACTION_SENDTO, nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    }

    @Test
    public void mailWithLogsPutsTheInformationInTheBodyWhenNothingCanBeAttached() throws Exception {
        game = startGame().get();
        // Replacing the external cache folder with a plain file makes every attachment copy fail.
        // The stream list is then empty, and the logs are written into the mail body instead,
        // after a placeholder line.
        File cache = game.getExternalCacheDir();
        for (File file : cache.listFiles()) file.delete();
        cache.delete();
        write(cache, "not a folder");
        write(new File(FriendsApplication.getStoragePath(), "Log.txt"), "native log");

        BigFishNativeBridge.EmailSetProps(true);
        BigFishNativeBridge.OpenEmail("help@example.com", "Bug", "It broke");
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("It broke\n[[Please describe a problem here]]"));
        assertTrue(body.contains("[[[[Log.txt]]]]\n\nnative log"));
        assertTrue(body.contains("[[[[LogJava.txt]]]]"));
    }

    @Test
    public void settingsAreKeptWhereTheirNamesSay() {
        game = startGame().get();
        // Values are stored in the UserDefaults shared preferences. A key that was never saved
        // reads back as an empty string, not null.
        BigFishNativeBridge.UserDefaults_Save("volume", "7");
        assertEquals("7", BigFishNativeBridge.UserDefaults_Get("volume"));
        assertEquals("7", app.getSharedPreferences("UserDefaults", 0).getString("volume", null));
        assertEquals("", BigFishNativeBridge.UserDefaults_Get("missing"));
        // Only the round trip is checked here; no storage location is asserted.
        BigFishNativeBridge.RuntimePlatformMap_Put("ReportABug_QA", "1");
        assertEquals("1", BigFishNativeBridge.RuntimePlatformMap_Get("ReportABug_QA"));
        // The scene name is handed to the game manager as its pending text.
        BigFishNativeBridge.PlayField_SetCurrentSceneName("Map");
        assertEquals("Map", BigFishNativeBridge.getGameManager().getPendingText());
    }

    @Test
    public void externalFolderAndPermissionStatus() {
        game = startGame().get();
        // Without the write permission, the folder path is the literal NO_PERMISSION, and a
        // request reports that it is in process and asks the activity for WRITE_EXTERNAL_STORAGE.
        // Once the permission is granted, the path is external storage plus FriendsGames, the game
        // alias and the package name.
        assertEquals("NO_PERMISSION", BigFishNativeBridge.GetExternalFolderPath());
        assertEquals("In process: WRITE_EXTERNAL_STORAGE", BigFishNativeBridge.RequestExternalWritePermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("WRITE_EXTERNAL_STORAGE is already granted", BigFishNativeBridge.RequestExternalWritePermission());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FriendsGames/il4/com.velnolor.il4",
                BigFishNativeBridge.GetExternalFolderPath());
    }

    @Test
    public void savesAreCopiedFromTheExternalFolder() throws Exception {
        game = startGame().get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File external = new File(BigFishNativeBridge.GetExternalFolderPath(), "Saves");
        File internal = new File(app.getFilesDir(), "Saves");
        // The result comes back as text, and an empty string means success. A missing external
        // Saves folder yields the not-exist message.
        assertTrue(BigFishNativeBridge.CopyUserFilesInternal(true, true, false).startsWith("External directory with 'Saves' folder is not exist"));
        write(new File(external, "notes.txt"), "not a save");
        write(new File(internal, "Episode2.xml"), "<Save/>");
        // Only .xml files count as saves. A folder holding only notes.txt yields the no-xml
        // message, and the existing internal save is left in place, so the delete that follows
        // succeeds.
        assertTrue(BigFishNativeBridge.CopyUserFilesInternal(true, true, true).startsWith("No xml files found in external directory"));
        assertTrue(new File(internal, "Episode2.xml").delete());

        write(new File(external, "Episode1.xml"), "<Save new=\"1\"/>");
        assertEquals("", BigFishNativeBridge.CopyUserFilesInternal(true, true, false));
        assertEquals("<Save new=\"1\"/>", new String(Files.readAllBytes(new File(internal, "Episode1.xml").toPath())));

        // External saves overwrite internal saves with the same name. With the third argument
        // false, other internal saves stay, and non-xml files are not copied.
        write(new File(internal, "Episode1.xml"), "<Save old=\"1\"/>");
        write(new File(internal, "Episode2.xml"), "<Save/>");
        assertEquals("", BigFishNativeBridge.CopyUserFilesInternal(true, true, false));
        assertEquals("<Save new=\"1\"/>", new String(Files.readAllBytes(new File(internal, "Episode1.xml").toPath())));
        assertTrue(new File(internal, "Episode2.xml").exists());
        assertFalse(new File(internal, "notes.txt").exists());

        // With the third argument true, internal saves that are absent from the external folder
        // are gone afterwards, while matching ones remain.
        assertEquals("", BigFishNativeBridge.CopyUserFilesInternal(true, true, true));
        assertFalse(new File(internal, "Episode2.xml").exists());
        assertTrue(new File(internal, "Episode1.xml").exists());
    }

    @Test
    public void wallpaperIsSavedWithPermissionAndFailsWithout() {
        game = startGame().get();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3};
        // Without the permission this call asks for it, and a denied result shows the failure
        // dialog. With the permission granted, exactly one .jpg file ends up in the public
        // Pictures folder, so the denied attempt wrote nothing.
        BigFishNativeBridge.SaveWallpaperJpg(jpeg);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(com.velnolor.il4.R.string.wallpaper_failed_message), lastDialogMessage());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BigFishNativeBridge.SaveWallpaperJpg(jpeg);
        assertEquals(app.getString(com.velnolor.il4.R.string.wallpaper_saved_message), lastDialogMessage());
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".jpg"));
    }

    @Test
    public void keyboardScreenLongOperationAndLanguage() {
        game = startGame().get();
        // After SetKeyboardProperties(5, true), text set on the edit field is cut to 5 characters
        // with an upper-case first letter, so hello world reads back as Hello.
        BigFishNativeBridge.SetIsUseFriendsKeyboard(true);
        assertTrue(game.isFriendsKeyboard());
        BigFishNativeBridge.SetKeyboardProperties(5, true);
        EditText text = game.getGLSurfaceView().getCocos2dxEditText();
        text.setText("hello world");
        assertEquals("Hello", text.getText().toString());

        BigFishNativeBridge.ShowLongOperationUI();
        assertTrue(game.getLongOperation().isVisible());
        BigFishNativeBridge.HideLongOperationUI();
        assertFalse(game.getLongOperation().isVisible());

        // The call sets or clears FLAG_KEEP_SCREEN_ON on the activity window.
        BigFishNativeBridge.PreventDeviceFromSleeping(true);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        BigFishNativeBridge.PreventDeviceFromSleeping(false);
        assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Index 1 sets French on the app resources, and index 2 makes German the default locale.
        // The original default is restored so that later tests are not affected.
        Locale before = Locale.getDefault();
        BigFishNativeBridge.SetNativeLocale(1);
        assertEquals("fr", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        BigFishNativeBridge.SetNativeLocale(2);
        assertEquals("de", Locale.getDefault().getLanguage());
        Locale.setDefault(before);
    }

    @Test
    public void deviceBuildAndConfigAnswers() {
        game = startGame().get();
        assertEquals("1.0 (1)", BigFishNativeBridge.GetGameVersion());
        assertEquals(Build.VERSION.SDK_INT, BigFishNativeBridge.GetAndroidOSVersion());
        // The device info text includes the API level in the form (API n).
        assertTrue(BigFishNativeBridge.GetDeviceInfo().contains("(API " + Build.VERSION.SDK_INT + ")"));
        assertTrue(BigFishNativeBridge.GetMemoryUsageInKb() >= 0);
        assertFalse(BigFishNativeBridge.IsRunningOnGooglePlayGamesOnPC());
        // Setting that system feature changes the PC check from false to true.
        shadowOf(app.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertTrue(BigFishNativeBridge.IsRunningOnGooglePlayGamesOnPC());
        assertEquals("il4", BigFishNativeBridge.GetCurrentGameAlias());
        assertTrue(BigFishNativeBridge.IsInternetConnectionPresent());
        // In this build each listed edition, debug and encryption flag is false, script packing
        // mode is 0, and the audio engine reports OpenSLES.
        assertFalse(BigFishNativeBridge.IsFullGame() || BigFishNativeBridge.IsVersionHuawei() || BigFishNativeBridge.IsVersionF2P()
                || BigFishNativeBridge.IsVersionAmazon() || BigFishNativeBridge.IsVersionSamsung() || BigFishNativeBridge.IsDebugDefined()
                || BigFishNativeBridge.IsEnabledCryptedSavefiles());
        assertEquals(0, BigFishNativeBridge.GetScriptPackingMode());
        assertEquals("OpenSLES", BigFishNativeBridge.AudioStreamFactory_GetAudioEngineName());
    }
}
