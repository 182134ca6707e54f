package wallpaper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.ralverex.permission.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves the game's wallpaper image as a JPEG picture.
 */
public final class WallpaperSaver {

    private WallpaperSaver() {
    }

    /**
     * Writes the bytes into the Pictures folder and tells the media scanner. False without
     * storage permission, for bytes that are not a JPEG, or when writing fails.
     */
    public static boolean save(byte[] imageBytes, Context context) {
        if (!PermissionHelper.hasWriteStoragePermission(context)) {
            return false;
        }
        // JPEG data starts with the bytes FF D8. Null or shorter arrays fail the check too.
        if (imageBytes == null || imageBytes.length < 2 || imageBytes[0] != (byte) 0xFF || imageBytes[1] != (byte) 0xD8) {
            return false;
        }
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // FileOutputStream replaces any existing file of the same name.
        File file = new File(folder, "Wallpaper_" + System.currentTimeMillis() + ".jpg");
        try {
            // The Pictures folder is created when missing; a failure to create it gives false
            // before any file is opened.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return false;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(imageBytes);
            }
        } catch (Exception e) {
            return false;
        }
        // Scanning runs only after a complete write and adds the picture to the media index. There
        // is no callback, so true comes back without waiting for the scan.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return true;
    }
}
