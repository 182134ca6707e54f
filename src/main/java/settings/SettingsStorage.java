package settings;

import android.content.Context;

import java.io.File;

/**
 * Where the rating-prompt settings file lives: the app's external files folder, else its files
 * folder.
 */
public final class SettingsStorage {

    private SettingsStorage() {
    }

    public static File getSettingsFile(Context context) {
        // getExternalFilesDir returns null while shared storage is unavailable, so the app's files
        // folder takes its place.
        File folder = context.getExternalFilesDir(null);
        return new File(folder != null ? folder : context.getFilesDir(), "RatingPrompt.txt");
    }
}
