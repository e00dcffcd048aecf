package com.normelor.receive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saving, listing and loading the snapshots that the snapshot button takes. They live in the app's
 * files folder, where MainActivity writes them.
 */
public class BitmapUtil {
    /**
     * Always writes JPEG at quality 90, whatever extension the path has. Returns false when the
     * file cannot be opened or written, or when compress fails.
     */
    public static boolean saveBitmapToSDCard(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The app's private files folder, despite the name. Nothing here touches external storage.
     */
    public static String getSDPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean delFile(String name, Context context) {
        // The name is relative to the files folder. Returns false when the file is absent or
        // cannot be removed.
        return new File(getSDPath(context), name).delete();
    }

    public static Bitmap getBitmapFromSDCard(String path) {
        // BitmapFactory gives null for a file it cannot decode.
        return BitmapFactory.decodeFile(path);
    }
}
