/*
 * Base for crash reporters: subclasses supply key, log, exception and report handling. The static
 * helpers build a report from the tails of two log files in app storage and find the current
 * profile file through Saves/Players.xml. Attaching an instance registers it as a lifecycle
 * listener.
 */
package com.ralverex.crashmanager;

import com.ralverex.FriendsApplication;

import utils.FileUtils;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.activity.LifecycleListener;
import app.activity.LifecycleUtils;

public abstract class CrashManagerBase implements LifecycleListener {

    protected abstract void setCustomKey(String key, String value);

    protected abstract void addLog(String value);

    protected abstract void saveException(Throwable exception);

    protected abstract void sendReport(String title, String body);

    protected native void setUpBreakpad(final String directoryPath);

    protected CrashManagerBase() {
    }

    /**
     * Returns at most limit trailing characters of the file, and a negative limit keeps the whole
     * text. A missing file or a null read comes back as placeholder text, not null, so
     * buildLogReport can append without checks. Example: a 5000-character log with limit 1000
     * yields characters 4000 to 4999.
     */
    private static StringBuilder readLogTail(final String fileName, final int limit) {
        final String path = FriendsApplication.getStoragePath();
        final File logFile  = new File(path, fileName);
        if (!logFile.exists()) {
            return new StringBuilder("No file: " + fileName);
        } else {
            final StringBuilder result = FileUtils.readText(logFile, true);
            if (result == null) {
                return new StringBuilder("result == null");
            } else if (limit < 0 || result.length() <= limit) {
                return result;
            } else {
                return new StringBuilder(result.substring(result.length() - limit));
            }
        }
    }

    protected static StringBuilder buildLogReport(final int logLengthBytes, final int javaLogLengthBytes) {
        // Order is the Log.txt tail, a separator, then the LogJava.txt tail, and each limit
        // applies only to its own file.
        return readLogTail("Log.txt", logLengthBytes).append("\r\n\r\n-----" +
                "LogJava.txt\r\n-------\r\n").append(readLogTail("LogJava.txt", javaLogLengthBytes));
    }

    /**
     * Reads the Key attribute of the first CurrentProfile element and returns
     * Saves/<Key>_profile.xml if that file exists. A missing Players.xml, no CurrentProfile
     * element, a missing profile file or any parse error all give null.
     */
    public static File findProfileFile() {
        final String path = FriendsApplication.getStoragePath() + "/Saves/";
        final File playersFile = new File(path, "Players.xml");
        if (!playersFile.exists()) {
            return null;
        }

        try {
            final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded while parsing Players.xml.
            builderFactory.setExpandEntityReferences(false);
            final DocumentBuilder builder = builderFactory.newDocumentBuilder();
            final Document playersDoc = builder.parse(playersFile);
            playersDoc.getDocumentElement().normalize();
            final NodeList currentProfileNodes = playersDoc.getElementsByTagName("CurrentProfile");
            if (currentProfileNodes == null || currentProfileNodes.getLength() == 0) {
                return null;
            }
            final Node currentProfileNode = currentProfileNodes.item(0);
            // getNamedItem returns null when Key is absent, so the next line throws, and the catch
            // below turns that into a null result.
            final Node keyAttr = currentProfileNode.getAttributes().getNamedItem("Key");
            final File profileFile = new File(path, keyAttr.getTextContent() + "_profile.xml");
            if (profileFile.exists()) {
                return profileFile;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onAttached() {
        LifecycleUtils.registerListener(this);
    }

}
