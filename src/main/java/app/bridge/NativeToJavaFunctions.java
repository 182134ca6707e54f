/*
 * Bridges calls from the game engine to Android services. It covers settings kept in memory and in
 * shared preferences, analytics events, store and web pages, alert dialogs, locale changes, save
 * import and support mail. In the mail path, sendEmail (when attachLogs is set) calls
 * collectAttachments, which copies the profile, logs and saves into the external cache through
 * addAttachment and gets back URIs. sendViaMatchingApp then tries a chooser of real mail apps
 * before a generic chooser is used. attachLogs is a one-shot flag: each logging send clears it,
 * and the storage permission callback sets it again before resending.
 */
package app.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.crashmanager.CrashManagerBase;
import com.ralverex.permission.PermissionHelper;

import utils.ListQuery;
import app.utils.FileHelper;
import utils.FileUtils;

import logging.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import com.velnolor.il4.R;

import androidx.core.app.ShareCompat;

import app.game.EventId;
import app.game.GameManager;
import app.game.PurchaseServiceHolder;

public class NativeToJavaFunctions implements GameManager
{
    private static final Logger logger = Logger.getLogger("NativeToJavaFunctions");

    /**
     * Name of the shared preferences file behind loadUserDefault and saveUserDefault, so these
     * values survive restarts, unlike the in-memory values map.
     */
    private final String preferencesName = "UserDefaults";
    /**
     * In-memory settings for getSetting and setSetting; they are lost when the process ends, and
     * collectAttachments reads and resets the QA flag here.
     */
    private final Map<String, String> values = new HashMap<>();

    /**
     * Starts as an empty string rather than null, so getPendingText has a value before anything is
     * set.
     */
    private String pendingText = "";

    /**
     * Set on the first addAttachment call on API 24 or later, so the VM policy is replaced at most
     * once per instance.
     */
    private boolean strictModeDisabled;
    /**
     * One-shot request to attach logs to the next sendEmail; sendEmail clears it before
     * collecting.
     */
    private boolean attachLogs;

    /**
     * Builds the attachment URI list for a bug report; when nothing could be attached it writes
     * the file contents into builder instead, for the mail body.
     */
    private ArrayList<Uri> collectAttachments(StringBuilder builder)
    {
        final ArrayList<Uri> result = new ArrayList<>();

        // A QA value of "1" is consumed here by writing "0", so only the next report gets full
        // attachments; test mode gives full attachments every time.
        String setting = getSetting("ReportABug_QA");
        final boolean to_qa = setting != null && setting.equals("1");
        if (to_qa)
            setSetting("ReportABug_QA", "0");

        final boolean fullAttachment = to_qa || FriendsApplication.getPreferences().isTestMode();

        final File profile = CrashManagerBase.findProfileFile();
        String profileName = profile != null ? profile.getName().toLowerCase() : null;
        // In lite mode the profile is attached as main__; in full mode addAttachment drops that
        // name for non-.txt files and keeps the file's own name.
        addAttachment(result, profile, "main__", null, fullAttachment);

        final int FULL_LOG_SIZE = 3000000; // bytes
        final int LITE_LOG_SIZE = 500000; // 500 kBytes

        // Only the tail of each log is copied: a 4,000,000-byte Log.txt in lite mode keeps its
        // last 500,000 bytes.
        final int logConstraint = fullAttachment ? FULL_LOG_SIZE : LITE_LOG_SIZE;

        final String path = FriendsApplication.getStoragePath();
        addAttachment(result, new File(path, "Log.txt"), null, logConstraint, fullAttachment);
        // If only one of the two Java logs exists, mergeLogFiles returns it unchanged and it is
        // still copied under the name LogJava.txt.
        addAttachment(result, mergeLogFiles(new File(path, "LogJava.old.txt"), new File(path, "LogJava.txt"), "LogJava_backup.txt"), "LogJava.txt", logConstraint, fullAttachment);

        final int LITE_SAVES_LIMIT = 5;
        final int FULL_SAVES_LIMIT = 100000;
        final int savesLimit = fullAttachment ? FULL_SAVES_LIMIT : LITE_SAVES_LIMIT;
        // The counter starts at 2, so the first save is named save3; with the lite limit of 5,
        // saves 3 and 4 are attached and the third save reaches 5 and stops the loop, giving two
        // saves.
        int counter = 2;
        int bad_file_counter = 0;

        File saves = new File(path, "Saves");
        if (saves.exists() && saves.isDirectory())
        {
            File[] fileList = saves.listFiles();
            // listFiles returns null on an I/O error; an empty array just skips the loop.
            if (fileList == null)
                fileList = new File[] { };

            for (File file : fileList)
            {
                if (!file.isFile())
                    continue;

                String fileNameLower = file.getName().toLowerCase();
                // The profile is skipped because it is already attached above, and players.xml is
                // only sent with full attachments.
                boolean isProfile = (profileName != null && fileNameLower.equals(profileName));
                boolean isPlayersXml = fileNameLower.equals("players.xml") && !fullAttachment;
                if (isProfile || isPlayersXml)
                    continue;

                String extension = MimeTypeMap.getFileExtensionFromUrl(fileNameLower);
                boolean isCorruptedSave = fileNameLower.contains(".corrupted");
                // The extension is taken from the lowercased name; .tmp saves count only in full
                // mode.
                boolean isNormalSave = extension.equals("xml") || ( fullAttachment && extension.equals("tmp"));

                if (isNormalSave || isCorruptedSave)
                {
                    // corrupted saves are not counted against the limit
                    if (isCorruptedSave)
                        ++bad_file_counter;
                    else if (++counter >= savesLimit)
                        break;

                    // A corrupted players file keeps its name minus ".xml", e.g.
                    // players.xml.corrupted becomes players.corrupted; other corrupted files
                    // become save_corrupted_1, save_corrupted_2 and so on.
                    String attachedFileName = String.format("save%d", counter);
                    if (isCorruptedSave)
                        attachedFileName = fileNameLower.contains("players") ? fileNameLower.replace(".xml", "") : String.format("save_corrupted_%d", bad_file_counter);

                    // In full mode these names are discarded by addAttachment for non-.txt files,
                    // so the original file names are used.
                    addAttachment(result, file, attachedFileName, null, fullAttachment);
                }
            }
        }

        // The same three paths are read even when attaching them failed; a missing profile is
        // skipped.
        if (result.isEmpty()) // nothing could be attached, put the file contents into the mail body
        {
            File[] info = new File[] {
                    profile,
                    new File(path, "Log.txt"),
                    new File(path, "LogJava.txt")
            };

            for (File file : info)
            {
                if (file == null)
                    continue;

                // The profile is the xml entry here and is labelled main__.xml; each file is
                // framed by [[[[name]]]] so the sections can be told apart in the body.
                String fileName = file.getName().endsWith(".xml") ? "main__.xml" : file.getName();

                builder.append("\n\n[[[[");
                builder.append(fileName);
                builder.append("]]]]\n\n");

                final StringBuilder buf = FileUtils.readText(file, false);
                builder.append(buf);
            }
        }

        return result;
    }

    /**
     * Copies one file into the external cache under targetFileName and appends its URI. A missing
     * file, a missing cache dir or a failed copy adds nothing and does not throw.
     */
    private void addAttachment(ArrayList<Uri> attachments, File file, String targetFileName, Integer maxLength, boolean fullAttachment)
    {
        if (file == null || !file.exists())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !strictModeDisabled) {
            strictModeDisabled = true;

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // For example, with full attachments a profile keeps its own xml name, while the merged
        // log still goes out as LogJava.txt because it ends in .txt.
        if (fullAttachment && !file.getName().endsWith(".txt"))
            targetFileName = null;

        if (targetFileName == null)
            targetFileName = file.getName();

        File outFile = null;
        try
        {
            File cacheDir = Cocos2dxActivity.getActivity().getExternalCacheDir();
            if (cacheDir != null)
            {
                outFile = new File(cacheDir, targetFileName);
                // Any copy left from an earlier report is removed first, so the attachment holds
                // only this copy.
                if (outFile.exists())
                    outFile.delete();

                // only the tail of the file is copied when it is longer than maxLength
                Integer extraLength = null;
                if (maxLength != null)
                {
                    // offset is the number of leading bytes over the limit: an 800,000-byte log
                    // with a 500,000 limit gives 300,000 as extraLength. A 400,000-byte log gives
                    // a negative offset, leaves extraLength null, and is copied whole.
                    int offset = (int) (file.length() - maxLength);
                    if (offset > 0)
                        extraLength = offset;
                }

                FileHelper.copyFile(file, outFile, extraLength);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Clearing outFile on any failure means a partly copied file is never attached.
            outFile = null;
        }

        if (outFile != null)
        {
            // From API 29, a content URI from FileProvider under the authority packageName +
            // ".provider" is used. If it cannot be built, this file is skipped; older versions
            // attach a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                Context context = Cocos2dxActivity.getActivity();
                Uri uri = null;
                try
                {
                    uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", outFile);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (uri != null)
                    attachments.add(uri);
            }
            else
                attachments.add(Uri.fromFile(outFile));
        }
    }

    /**
     * Returns true once a chooser of matching mail apps has been started; false tells sendEmail to
     * build its own fallback intent.
     */
    private static boolean sendViaMatchingApp(String email, String subject, String body, List<Uri> attachments)
    {
        final Activity activity = Cocos2dxActivity.getActivity();
        final PackageManager packageManager = activity.getPackageManager();

        final Intent emailIntent = buildEmailIntent(email, subject, body, attachments, null);
        // The mailto intent is only queried, to find real mail clients among the apps that accept
        // the message/rfc822 attachment intent.
        final Intent textIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

        List<ResolveInfo> mailApps = packageManager.queryIntentActivities(emailIntent, 0);
        List<ResolveInfo> textApps = packageManager.queryIntentActivities(textIntent, 0);

        // apps that handle both the attachment mail and "mailto:", one intent per package
        List<Intent> sharedApps = ListQuery.of(mailApps)
                .filter(r -> matchesAnyPackage(textApps, r))
                .distinctBy(r -> packageNameOf(r))
                .map(r -> buildIntentForPackage(email, subject, body, attachments, r))
                .toList();

        if (!sharedApps.isEmpty())
        {
            // The first matching intent is the chooser target and the rest go in
            // EXTRA_INITIAL_INTENTS, so every matched package is offered.
            Intent main = sharedApps.remove(0);
            Intent[] others = sharedApps.toArray(new Intent[sharedApps.size()]);

            Intent chooser = Intent.createChooser(main, activity.getString(R.string.mail_chooser_title));
            if (others.length > 0)
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, others);

            activity.startActivity(chooser);
            return true;
        }
        return false;
    }

    private static boolean isSamePackage(ResolveInfo lhs, ResolveInfo rhs)
    {
        // Two entries match when their activities belong to the same package, even if the activity
        // classes differ.
        return lhs.activityInfo.packageName.equals(rhs.activityInfo.packageName);
    }

    private static boolean matchesAnyPackage(List<ResolveInfo> candidates, ResolveInfo target)
    {
        return ListQuery.of(candidates)
                .any(r -> isSamePackage(target, r));
    }

    private static String packageNameOf(ResolveInfo r)
    {
        return r.activityInfo.packageName;
    }

    private static Intent buildIntentForPackage(String email, String subject, String body, List<Uri> attachments, ResolveInfo info)
    {
        // Pins the mail intent to one package so the chooser entry opens exactly that app.
        return buildEmailIntent(email, subject, body, attachments, info.activityInfo.packageName);
    }

    /**
     * Builds a message/rfc822 share intent. The first attachment goes to setStream and the rest to
     * addStream, and a copy of the list is used so the caller's list is not changed.
     */
    private static Intent buildEmailIntent(String email, String subject, String body, List<Uri> attachments, String packageName)
    {
        ShareCompat.IntentBuilder sender = ShareCompat.IntentBuilder.from(Cocos2dxActivity.getActivity())
                .setType("message/rfc822")
                .setEmailTo(new String[]{ email })
                .setSubject(subject)
                .setText(body);

        if (attachments != null && !attachments.isEmpty())
        {
            final ArrayList<Uri> all = new ArrayList<>(attachments);
            sender.setStream(all.remove(0));
            for (Uri uri : all)
                sender.addStream(uri);
        }

        final Intent intent = sender.getIntent();
        if (packageName != null)
            intent.setPackage(packageName);

        return intent;
    }

    /**
     * Sends one event with an optional single property; any failure is logged, so analytics errors
     * never reach the game.
     */
    private static void reportEvent(String eventName, String key, String value, boolean visible)
    {
        try
        {
            final Map<String, String> properties = FileUtils.createMap(key, value);
            PlatformServices.getAnalytics().logEvent(eventName, properties, visible);
        }
        catch (Exception e)
        {
            logger.error("ReportEventInternal", e);
        }
    }

    /**
     * Returns whichever log exists when only one does, and null when neither does or the cache dir
     * is missing. Otherwise it writes both logs into the cache, each preceded by its file name,
     * first logFile1 then logFile2. An unreadable log counts as empty, and a write failure returns
     * null.
     */
    private static File mergeLogFiles(File logFile1, File logFile2, String outFileName)
    {
        if (!logFile1.exists() && !logFile2.exists())
            return null;

        if (!logFile1.exists())
            return logFile2;

        if (!logFile2.exists())
            return logFile1;

        final Context context = Cocos2dxActivity.getActivity();
        File extDir = context.getExternalCacheDir();
        if (extDir == null)
            return null;

        StringBuilder buffer1 = FileUtils.readText(logFile1, false);
        StringBuilder buffer2 = FileUtils.readText(logFile2, false);
        if (buffer1 == null)
            buffer1 = new StringBuilder();

        if (buffer2 == null)
            buffer2 = new StringBuilder();

        File outputFile = new File(extDir, outFileName);
        try
        {
            if (outputFile.exists())
                outputFile.delete();

            try (PrintWriter out = new PrintWriter(outputFile))
            {
                out.write(logFile1.getName() + "\n");
                out.write(buffer1.toString());

                out.write(logFile2.getName() + "\n");
                out.write(buffer2.toString());
            }
            return outputFile;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static void onAlertCancelled(DialogInterface dialog)
    {
        // Cancelling and confirming both post false to the game thread, so the game sees the same
        // result either way.
        BigFishNativeBridge.postIgnoredFlagToGameThread(false);
    }

    private static void onAlertConfirmed(DialogInterface dialog, int id)
    {
        // Confirming also dismisses the dialog explicitly before notifying the game.
        dialog.dismiss();
        BigFishNativeBridge.postIgnoredFlagToGameThread(false);
    }

    private boolean isNetworkAvailable()
    {
        // Using ConnectivityManager to check for Network Connection
        ConnectivityManager connectivityManager = (ConnectivityManager) FriendsApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Called by the storage permission request that sendEmail starts. On grant it sets attachLogs
     * again and resends; on denial the mail is not sent.
     */
    private void onStoragePermissionResult(String email, String subject, String body, boolean isGranted)
    {
        if (isGranted)
        {
            attachLogs = true;
            sendEmail(email, subject, body);
        }
    }

    /**
     * For example, 2 gives "de"; 0 and any value above 4 give "en".
     */
    private String languageCodeFor(int language)
    {
        if (language == 1)
            return "fr";
        if (language == 2)
            return "de";
        if (language == 3)
            return "ru";
        return language == 4 ? "ja" : "en";
    }

    @Override
    public void onResume()
    {}

    @Override
    public void onPause()
    {}

    @Override
    public void onStart()
    {}

    @Override
    public void onDestroy()
    {
        // The platform helper is refreshed on destroy only when an internet connection is present.
        if (!BigFishNativeBridge.IsInternetConnectionPresent())
            return;

        PurchaseServiceHolder.getInstance().getPlatformHelper().refresh();
    }

    @Override
    public void onStop()
    {}

    @Override
    public void setPendingText(String pendingText)
    {
        this.pendingText = pendingText;
    }

    @Override
    public String getPendingText()
    {
        return pendingText;
    }

    @Override
    public void setAttachLogs(boolean attachLogs)
    {
        this.attachLogs = attachLogs;
    }

    @Override
    public void reportAnalyticsEvent(EventId eventId)
    {
        // Hint requests are not sent to analytics.
        if (eventId == EventId.GAME_HINT_REQUEST)
            return;

        reportEvent(eventId.toString(), null, null, false);
    }

    @Override
    public void reportAnalyticsEventWithParam(EventId eventId, String param)
    {
        // The single parameter is always sent under the key "param1".
        reportEvent(eventId.toString(), "param1", param, false);
    }

    @Override
    public void reportEventWithParam(String eventName, String param, boolean visual)
    {
        reportEvent(eventName, "param1", param, visual);
    }

    @Override
    public String getSetting(String key)
    {
        return values.get(key);
    }

    @Override
    public void openStoreOrDeveloperPage()
    {
        // The store link depends on the build flavor; if starting it throws, for example when no
        // app handles the intent, the developer web page is opened instead.
        Activity activity = Cocos2dxActivity.getActivity();
        try
        {
            if (FriendsApplication.isAmazon())
                Cocos2dxHelper.openURL("amzn://apps/android?s=com.velnolor");
            else
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
        }
        catch (Exception e)
        {
            Cocos2dxHelper.openURL("http://developer.example/hubs/hub-android/");
        }
    }

    @Override
    public void setSetting(String key, String value)
    {
        values.put(key, value);
    }

    @Override
    public boolean isRateSupported()
    {
        return false;
    }

    @Override
    public String getStoragePermissionStatus()
    {
        // Reports granted when the permission is already held or the request returns true;
        // otherwise a request has started with no callback, and the in-process status string is
        // returned.
        final Cocos2dxActivity activityContext = Cocos2dxActivity.getActivity();
        if (PermissionHelper.hasWriteStoragePermission(activityContext) || activityContext.getPermissionRequester().requestWriteStoragePermission(null))
            return "WRITE_EXTERNAL_STORAGE is already granted";
        else
            return "In process: WRITE_EXTERNAL_STORAGE";
    }

    @Override
    public boolean isSupported()
    {
        return false;
    }

    @Override
    public void runOnUiThread(Runnable runnable)
    {
        Cocos2dxActivity.getActivity().runOnUiThread(runnable);
    }

    @Override
    public String getAppSuffix()
    {
        String suffix = FriendsApplication.getInstance().getPackageName();
        // Strips the shared package prefix, e.g. com.velnolor.game gives "game".
        suffix = suffix.replace("com.velnolor.", "");
        return suffix;
    }

    @Override
    public boolean hasEmailApp()
    {
        try
        {
            Context context = FriendsApplication.getInstance();
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            List<ResolveInfo> emailApps = context.getPackageManager().queryIntentActivities(mailIntent, 0);
            return !emailApps.isEmpty();
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    @Override
    public boolean hasNetworkAccess()
    {
        return this.isNetworkAvailable();
    }

    @Override
    public String getExternalDirectoryPath()
    {
        // Problems are returned as status strings rather than thrown, so the native side must
        // check for them before using the value as a path.
        FriendsApplication app = FriendsApplication.getInstance();
        if (!PermissionHelper.hasWriteStoragePermission(app))
            return "NO_PERMISSION";

        File path = FriendsApplication.createStorageDir(app);
        if (path == null)
            return "Cannot use external dir";

        return path.getAbsolutePath();
    }

    @Override
    public boolean ensureNetwork(boolean showError)
    {
        // With showError set, the no-network dialog is shown through the game manager before
        // returning false.
        if (!hasNetworkAccess())
        {
            if (showError)
                BigFishNativeBridge.getGameManager().showAlertDialog(R.string.no_network_message, R.string.no_network_title);

            return false;
        }
        return true;
    }

    /**
     * Copies xml saves from the external Saves folder into the app's internal Saves folder. It
     * returns "" on success and a message otherwise. Any call without both copySaves and internal
     * set throws once the permission and storage checks pass.
     */
    @Override
    public String exportSaves(boolean copySaves, boolean internal, boolean clean)
    {
        FriendsApplication app = FriendsApplication.getInstance();
        if (!PermissionHelper.hasWriteStoragePermission(app))
            return "NO_PERMISSION";

        File internalPath = app.getFilesDir();
        File externalPath = FriendsApplication.createStorageDir(app);
        if (externalPath == null)
            return "External storage is not exist";

        if (!copySaves || !internal)
            throw new RuntimeException("Not implemented");

        File fromFolder = new File(externalPath, "Saves");
        File toFolder = new File(internalPath, "Saves");

        if (!fromFolder.exists())
            return String.format("External directory with 'Saves' folder is not exist (%s).", fromFolder);

        if (!toFolder.exists() && !toFolder.mkdirs())
            return String.format("Cannot create 'Saves' folder in internal directory (%s)", toFolder.getAbsolutePath());

        // If the external Saves folder holds no xml saves, the import is refused before anything
        // is deleted or copied.
        final File[] checkSavesExisting = FileHelper.listFiles(fromFolder, ".xml");
        // There are no saves in the external directory
        if (checkSavesExisting.length == 0)
            return String.format("No xml files found in external directory with Saves (%s)", fromFolder.getAbsolutePath());

        try
        {
            final String extension = ".xml";
            // With clean set, the internal xml saves are deleted before the copy, so if the copy
            // then fails those saves are gone and the exception message is returned.
            if (clean) FileHelper.deleteFiles(toFolder, extension, true);
            FileHelper.copyFiles(fromFolder, toFolder, extension, true);

            return "";
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    @Override
    public String loadUserDefault(String key)
    {
        final SharedPreferences prefs = Cocos2dxActivity.getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // A missing key gives an empty string, never null.
        return prefs.getString(key, "");
    }

    @Override
    public void saveUserDefault(String key, String value)
    {
        final SharedPreferences prefs = Cocos2dxActivity.getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before this method returns.
        prefs.edit().putString(key, value).commit();
    }

    @Override
    public void openPrivacyPolicy()
    {
        Cocos2dxHelper.openURL("http://developer.example/privacy-policy/");
    }

    @Override
    public void openAppPage(String path)
    {
        // Needs network; without it the error dialog is shown and nothing opens.
        if (!ensureNetwork(true))
            return;

        String varPart = "";

        String identifier = "com.velnolor.";
        final String lowerCase = path.toLowerCase();
        // The prefix is searched in lowercase, but the suffix is cut from the original path, so
        // its case is kept: a path ending in com.velnolor.Game gives "Game".
        int index = lowerCase.indexOf(identifier);
        if (index != -1)
            varPart = path.substring(index + identifier.length());

        // A path without the package prefix is opened as a plain URL.
        if (varPart.isEmpty())
        {
            Cocos2dxHelper.openURL(path);
            return;
        }

        Activity activity = Cocos2dxActivity.getActivity();
        try
        {
            if (FriendsApplication.isAmazon())
                Cocos2dxHelper.openURL("amzn://apps/android?p=com.velnolor." + varPart);
            else
                try
                {
                    // The market URI is tried first and the web store page only if it throws; a
                    // failure in either store branch finally opens the raw path.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velnolor." + varPart)));
                }
                catch (Exception e)
                {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.velnolor." + varPart)));
                }
        }
        catch (Exception e)
        {
            Cocos2dxHelper.openURL(path);
        }
    }

    @Override
    public void sendEmail(String email, String subject, String body)
    {
        final Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
        final Intent intent;

        if (attachLogs)
        {
            // The flag is cleared before anything else, so a resend from the permission callback
            // carries logs only because that callback sets it again.
            attachLogs = false;

            final File cacheDir = activity.getExternalCacheDir();
            final boolean useInternalMethod = FileHelper.isWritableWithoutPermission(cacheDir);
            final boolean hasPermission = PermissionHelper.hasWriteStoragePermission(activity);
            final String originalBody = body;

            // without access to the cache dir the mail is sent again once the permission is granted
            if (cacheDir == null || useInternalMethod || hasPermission
                    || activity.getPermissionRequester().requestWriteStoragePermission(result -> onStoragePermissionResult(email, subject, originalBody, result)))
            {
                if (FriendsApplication.isAnalyticsEnabled())
                {
                    final String UsersUID = BigFishNativeBridge.Firebase_GetUsersUID();
                    final String DeviceUDID = BigFishNativeBridge.GetDeviceUDID();
                    logger.info(String.format("UsersUID = %s; DeviceUDID = %s", UsersUID, DeviceUDID));
                }

                final StringBuilder builder = new StringBuilder();
                final ArrayList<Uri> uris = collectAttachments(builder);
                // With no attachments, the body gets a problem-description prompt followed by the
                // file contents collected by collectAttachments.
                if (uris.isEmpty())
                    body += "\n[[Please describe a problem here]]\n\n-------------------------\nAttachment information:" + builder.toString();

                if (sendViaMatchingApp(email, subject, body, new ArrayList<>(uris)))
                    return;

                // The fallback sends the attachments through a generic multi-share intent, while
                // the no-logs path below uses a mailto intent; both get recipient, subject and
                // body below.
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("text/plain");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
            }
            else
            {
                return;
            }

        }
        else
        {
            if (sendViaMatchingApp(email, subject, body, null))
                return;

            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
        }

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.mail_chooser_title)));
    }

    @Override
    public void openTermsAndConditions()
    {
        Cocos2dxHelper.openURL("http://developer.example/terms-and-conditions/");
    }

    @Override
    public void openNewsletter()
    {
        Cocos2dxHelper.openURL("http://developer.example/newsletter/");
    }

    @Override
    public void openSupport()
    {
        // The body starts empty; whether logs are attached depends only on the current attachLogs
        // flag.
        sendEmail("support@developer.example", "Support: " + getAppSuffix(), "");
    }

    @Override
    public void giveFeedback()
    {
        sendEmail("support@developer.example", "Feedback: " + getAppSuffix(), "");
    }

    @Override
    public void rateNow()
    {
        PurchaseServiceHolder.getInstance().getPlatformHelper().showRatingPrompt();
    }

    @Override
    public void onRateTriggered()
    {
        PurchaseServiceHolder.getInstance().getPlatformHelper().onRatingComplete();
    }

    @Override
    public String callFunctionForString(String functionName)
    {
        return BigFishNativeBridge.nativeGameAppCallFunctionForString(functionName);
    }

    @Override
    public void showAlertDialog(int message, int title)
    {
        // Posts to the game thread before the dialog is built; both ways of closing the dialog
        // post the ignored flag afterwards.
        BigFishNativeBridge.postNoopToGameThread();

        AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getActivity());
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> onAlertConfirmed(dialog, id));
        builder.setOnCancelListener(dialog -> onAlertCancelled(dialog));
        builder.create().show();
    }

    @Override
    public void setLanguage(int lang)
    {
        String code = languageCodeFor(lang);
        Locale locale = Locale.getDefault();
        String current = locale.getLanguage();
        // For example, lang 2 when the default language is already "de" returns without touching
        // resources.
        if (current.equals(code))
            return;

        locale = new Locale(code);
        Locale.setDefault(locale);

        // The new locale goes into a copy of the base context's configuration, so later resource
        // lookups use the chosen language.
        android.content.res.Resources resource = FriendsApplication.getInstance().getBaseContext().getResources();
        Configuration configuration = new Configuration(resource.getConfiguration());
        configuration.setLocale(locale);
        resource.updateConfiguration(configuration, resource.getDisplayMetrics());

        Cocos2dxActivity.getActivity().getLongOperation().reset();
    }
}
