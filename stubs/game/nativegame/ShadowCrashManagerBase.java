package nativegame;

import com.ralverex.crashmanager.CrashManagerBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native Breakpad setup: keeps the crash-dump folder it is given.
 */
@Implements(CrashManagerBase.class)
public class ShadowCrashManagerBase {

    public static String breakpadDirectory;

    @Implementation
    protected void setUpBreakpad(String directoryPath) {
        System.out.println("[game] setUpBreakpad(" + directoryPath + ")");
        breakpadDirectory = directoryPath;
    }
}
