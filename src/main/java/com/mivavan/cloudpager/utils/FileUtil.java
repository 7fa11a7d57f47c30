/*
 * Timestamp names, storage directories, deletion, names and streams behind content or file Uris,
 * MIME guessing and viewing a file in another app. The directory getters use app-specific external
 * storage when DeviceUtil reports an SD card, and internal storage otherwise. The two clear
 * methods empty the folders those getters return. openFile combines getMimeType and delete: it
 * removes the file when no activity can be started for it.
 */
package com.mivavan.cloudpager.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.mivavan.cloudpager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

    /**
     * Returns the current time as year, month and day digits, then hours, minutes, seconds and
     * milliseconds joined by underscores. Locale.US keeps the digits ASCII whatever the device
     * language.
     */
    public static String createTimeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss_SSS", Locale.US);
        Date now = Calendar.getInstance().getTime();
        return sdf.format(now);
    }

    // If delete directory, it should be recursive
    public static boolean delete(File fileOrDirectory) {
        boolean result = false;
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                final String children[] = fileOrDirectory.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        boolean success = delete(new File(fileOrDirectory, children[i]));
                        // Stops at the first child that cannot be removed and returns false,
                        // leaving later siblings and this directory in place.
                        if (!success) {
                            return result;
                        }
                    }
                }
            }
            // Runs after the children are gone because File.delete only removes empty directories;
            // a null argument skips this and yields false.
            result = fileOrDirectory.delete();
            Logging.print("delete file " + fileOrDirectory.getAbsolutePath() + " : " + result);
        }
        return result;
    }

    public static void deleteInternalCacheDir(Context context) {
        // Empties the thumbnails cache folder but keeps the folder itself. listFiles is null when
        // the folder is missing, so nothing happens then. File deletions ignore their result.
        File[] files = getInternalCacheDirectory(context).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else {
                    delete(file);
                }
            }
        }
    }

    public static void deleteTempDir(Context context) {
        // Same emptying for the temps folder. getTempDirectory creates that folder first, so it
        // survives empty.
        File[] files = getTempDirectory(context).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else {
                    delete(file);
                }
            }
        }
    }

    // Should call in background to prevent ANR exception
    public static File getDirectory(Context context, String directory) {
        String basePath;
        if (DeviceUtil.hasSDCard()) {
            // An empty type gives the root of the app-specific external files folder rather than a
            // typed subfolder.
            File file = context.getExternalFilesDir("");
            basePath = file.getAbsolutePath();
        } else {
            File file = context.getFilesDir();
            basePath = file.getAbsolutePath();
        }
        File dir = new File(basePath + File.separator + directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getExternalDirectory(Context context, String directoryName) {
        File file = null;
        // Returns null without an SD card, so callers must check. Otherwise the folder lies in
        // shared external storage, not the app-specific area getDirectory uses.
        if (!DeviceUtil.hasSDCard()) {
            return file;
        }
        file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile()
                + File.separator + directoryName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static String getFileName(Context context, Uri data) {
        // A null Uri gives "". A timestamp is used when no cursor or no name comes back, or the
        // scheme is neither content nor file.
        String retVal = "";

        if (data == null) {
            return retVal;
        }

        if ("content".equalsIgnoreCase(data.getScheme())) {
            Cursor returnCursor = context.getContentResolver().query(data, null, null, null, null);
            if (returnCursor == null) {
                return FileUtil.createTimeStamp();
            }

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // getColumnIndex is -1 when the provider lacks a display-name column, and moveToFirst
            // is false for an empty result; both fall back to a timestamp.
            retVal = returnCursor.moveToFirst() && nameIndex >= 0 ? returnCursor.getString(nameIndex) : FileUtil.createTimeStamp();
            String urlString = data.getLastPathSegment();
            // A last segment starting with http overrides the display name with the text after its
            // last separator, e.g. a segment ending in /photo.png gives photo.png.
            if (urlString != null && urlString.startsWith("http")) {
                retVal = urlString.substring(urlString.lastIndexOf(File.separator) + 1);
            }
            returnCursor.close();
        } else if ("file".equalsIgnoreCase(data.getScheme())) {
            return new File(data.getPath()).getName();
        } else {
            retVal = FileUtil.createTimeStamp();
        }

        return retVal;
    }

    public static InputStream getInputStream(Context context, Uri data) {
        // data must not be null. Returns null for other schemes or when opening fails; the caller
        // must close a returned stream.
        if ("content".equalsIgnoreCase(data.getScheme())) {
            try {
                return context.getContentResolver().openInputStream(data);
            } catch (FileNotFoundException e) {
                Logging.print(e);
            }
        } else if ("file".equalsIgnoreCase(data.getScheme())) {
            try {
                File file = new File(data.getPath());
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Logging.print(e);
            }
        }
        return null;
    }

    public static File getInternalCacheDirectory(Context context) {
        // Only builds the path to the thumbnails subfolder; nothing is created here.
        return new File(context.getCacheDir().getAbsolutePath(), "thumbnails");
    }

    public static String getMimeType(String path) {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String type = "*/*";
        try {
            if (path.contains(".")) {
                String extension = path.substring(path.lastIndexOf(".") + 1);
                try {
                    type = extension.toLowerCase();
                    type = map.getMimeTypeFromExtension(type);
                    if (TextUtils.isEmpty(type)) {
                        type = "*/*";
                    }
                } catch (Exception e) {
                    type = extension;
                }
            }
        } catch (Exception e) {
        }

        return type;
    }

    public static String getNameWithoutExt(String name) {
        try {
            // With no dot lastIndexOf gives -1 and substring throws, so the name comes back
            // unchanged; archive.tar.gz becomes archive.tar.
            return name.substring(0, name.lastIndexOf("."));
        } catch (Throwable e) {
        }
        return name;
    }

    // Should call in background to prevent ANR exception
    public static File getTempDirectory(Context context) {
        String basePath;
        if (DeviceUtil.hasSDCard()) {
            File file = context.getExternalFilesDir("");
            basePath = file.getAbsolutePath();
        } else {
            File file = context.getFilesDir();
            basePath = file.getAbsolutePath();
        }
        File dir = new File(basePath + File.separator + "temps");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static void openFile(Context context, File file) {
        if (file == null) {
            Toast.makeText(context, context.getString(R.string.common_error), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity Context start the viewer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setDataAndType(Uri.fromFile(file), FileUtil.getMimeType(file.getAbsolutePath()));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.common_error), Toast.LENGTH_LONG)
                    .show();
            // When no activity accepts the intent, the file is deleted after the error toast.
            delete(file);
        }
    }

}
