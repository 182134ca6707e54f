package app.game;

import app.bridge.NativeToJavaFunctions;

/**
 * Gives the bridge the app's game manager.
 */
public final class GameManagerProvider {

    private GameManagerProvider() {
    }

    public static GameManager provide() {
        // Every call builds a new NativeToJavaFunctions. Nothing is kept or reused.
        return new NativeToJavaFunctions();
    }
}
