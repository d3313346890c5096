/*
 * Builds file Uris for camera capture by joining a timestamped name from buildFileName to one of
 * two folders. That folder is either an app-named folder under the shared Pictures directory or
 * the app's external files directory. createMediaUri passes storage and unknown-type failures on
 * as exceptions, while createTempImageUri turns any failure into a null return.
 */
package com.quadanor.api;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.quadanor.mobile.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class for taking photos directly into a file.
 */
public class ImageCaptureHelper {

    private static final String TAG = ImageCaptureHelper.class.getSimpleName();

    @Deprecated
    public static Uri createMediaUri(final Context c, final int type) throws Exception {
        // The folder name comes from the app_name resource, so renaming the app moves new files to
        // a different folder.
        final String app = c.getResources().getString(R.string.app_name);
        final File picturesDir = getPublicPicturesDir(app);
        return Uri.fromFile(new File(picturesDir, buildFileName(type)));
    }

    @Deprecated
    public static Uri createTempImageUri(final Context c) {
        // getExternalFilesDir returns null when storage is unavailable; new File(null, name) then
        // gives a bare relative name instead of throwing.
        final File filesDir = c.getExternalFilesDir(null);
        try {
            return Uri.fromFile(new File(filesDir, buildFileName(3)));
        } catch (final Exception e) {
            return null;
        }
    }

    // type: 1 = image, 2 = video, 3 = temporary image
    private static String buildFileName(final int type) throws Exception {
        // Names have one-second resolution, so two captures of the same type within the same
        // second get the same file name.
        final String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String file;
        switch (type) {
            case 1:
                file = "IMG_" + timestamp + ".jpg";
                break;

            case 2:
                file = "VID_" + timestamp + ".mp4";
                break;

            case 3:
                file = "IMG_tmp_" + timestamp + ".jpg";
                break;

            // Any other type, such as 0, throws here; createTempImageUri swallows this, while
            // createMediaUri passes it on.
            default:
                throw new Exception("Unknown file type " + type);
        }
        return file;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static File getPublicPicturesDir(final String folder) throws StorageException {
        if (!isExternalStorageMounted()) {
            throw new StorageException("External Storage is not writable.");
        }

        final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File publicDir = new File(pictures, folder);

        // mkdirs is tried only when the folder is missing, and a false result throws, so a
        // returned folder has been created or already existed.
        if (!publicDir.exists()) {
            if (!publicDir.mkdirs()) {
                throw new StorageException("Could not create pictures directory");
            }
        }
        return publicDir;
    }
}
