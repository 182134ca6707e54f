/*
 * Checks that crash reports raised through the native bridge carry the error message, custom keys,
 * breadcrumbs and the attached log and profile files, and that Java log lines reach the log file
 * and the console at the right time. Each test starts the game, prepares keys or files under the
 * app storage path, triggers a report through the bridge, and reads the newest report back from
 * Crashes.getReports().
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ErrorAttachmentLog;
import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.crashmanager.CrashManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import logging.Logger;
import nativegame.ShadowCrashManagerBase;
import utils.FileUtils;

public class CrashAndLogTest extends AppTestBase {

    /**
     * Returns the last report in the list. The list must not be empty, because get(-1) would throw
     * IndexOutOfBoundsException.
     */
    private Crashes.Report lastReport() {
        List<Crashes.Report> reports = Crashes.getReports();
        return reports.get(reports.size() - 1);
    }

    /**
     * Matches the file name exactly and returns that attachment's text, or null when no attachment
     * has that name, so the tests can compare the text directly.
     */
    private String attachment(Crashes.Report report, String name) {
        for (ErrorAttachmentLog attachment : report.attachments) {
            if (attachment.fileName.equals(name)) return attachment.text;
        }
        return null;
    }

    /**
     * Creates any missing parent folders first, so nested names such as Saves/Players.xml can be
     * written. The bytes use the platform default charset.
     */
    private void write(String name, String text) throws Exception {
        File file = new File(FriendsApplication.getStoragePath(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void luaCrashIsRecordedWithKeysAndLogLines() {
        startGame();
        // Once the game has started, the native crash dump folder must be a path that ends in
        // /Breakpad.
        assertTrue(ShadowCrashManagerBase.breakpadDirectory.endsWith("/Breakpad"));
        CrashManager.setCustomKey("level", "7");
        CrashManager.addLog("opened the map");

        BigFishNativeBridge.SaveJavaDummyException();
        Crashes.Report report = lastReport();
        assertEquals("LUA CRASH", report.error.getMessage());
        assertEquals("7", report.properties.get("level"));
        assertEquals("Google", report.properties.get("store"));
        assertEquals("opened the map", attachment(report, "breadcrumbs.txt"));
    }

    @Test
    public void reportCarriesBodyLogTailsAndProfile() throws Exception {
        startGame();
        write("Log.txt", "native log line");
        // Players.xml names abc as the current profile key, so the report is expected to attach
        // abc_profile.xml under that file name.
        write("Saves/Players.xml", "<Players><CurrentProfile Key=\"abc\"/></Players>");
        write("Saves/abc_profile.xml", "<Profile level=\"7\"/>");
        Logger.getLogger("Test").info("java log line");

        BigFishNativeBridge.AppCenter_SendReport("Stuck", "cannot open the chest");
        Crashes.Report report = lastReport();
        assertEquals("Stuck", report.error.getMessage());
        assertEquals("cannot open the chest", attachment(report, "report.txt"));
        String logs = attachment(report, "logs.txt");
        assertTrue(logs.startsWith("native log line"));
        // In logs.txt the Java log follows the native log, after a -----LogJava.txt separator
        // line.
        assertTrue(logs.contains("-----LogJava.txt") && logs.contains("java log line"));
        assertEquals("<Profile level=\"7\"/>", attachment(report, "abc_profile.xml"));
    }

    @Test
    public void reportWithoutFilesSaysWhatIsMissing() {
        startGame();
        // Neither Log.txt nor LogJava.txt exists here, so logs.txt reports both as missing, and
        // the report is expected to hold exactly two attachments.
        new File(FriendsApplication.getStoragePath(), "LogJava.txt").delete();
        BigFishNativeBridge.AppCenter_SendReport("Empty", "body");
        String logs = attachment(lastReport(), "logs.txt");
        assertTrue(logs.startsWith("No file: Log.txt"));
        assertTrue(logs.endsWith("No file: LogJava.txt"));
        assertEquals(2, lastReport().attachments.size());
    }

    @Test
    public void javaLogGoesToLogJavaAndConsoleLinesWaitForTheEngine() {
        // This line is logged before startGame. It is written to LogJava.txt at once, but no
        // console call happens yet. After the engine starts, the held line is sent through
        // nativeLogToConsole.
        Logger.getLogger("Early").log(true, "before the engine");
        assertTrue(calls("nativeLogToConsole").isEmpty());
        assertTrue(FileUtils.readText(new File(FriendsApplication.getStoragePath(), "LogJava.txt"), false)
                .toString().contains("I/Early: before the engine"));

        startGame();
        assertEquals(List.of("nativeLogToConsole(Early: before the engine)"), calls("nativeLogToConsole"));

        // With the engine up, log(true, ...) goes through nativeLogToConsoleOnly, while info(...)
        // never appears in the console calls.
        Logger.getLogger("Late").log(true, "engine is up");
        Logger.getLogger("Late").info("file only");
        assertEquals(List.of("nativeLogToConsoleOnly(Late: engine is up)"), calls("nativeLogToConsoleOnly"));
        assertFalse(String.valueOf(calls("nativeLogToConsole")).contains("file only"));
    }
}
