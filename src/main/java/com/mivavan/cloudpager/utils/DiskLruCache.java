/*
 * Keeps bitmaps and UTF-8 strings as files named from an MD5 hash of the key. A "b_" or "s_"
 * prefix lets one key hold both a bitmap and a string. An access-ordered map of file name to
 * length, plus a running byte total, mirrors what is on disk. A hit on get moves its entry to the
 * youngest end, and each write runs trim, which deletes from the oldest end. The public access
 * methods synchronize on the instance, so they never overlap.
 */
package com.mivavan.cloudpager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps and strings kept as files in one folder, at most maxBytes in all. When a put goes past
 * the limit, the least recently used files are deleted first.
 */
public class DiskLruCache {
    private static final String BITMAP_PREFIX = "b_";
    private static final String STRING_PREFIX = "s_";

    private final File mCacheDir;
    private final long mMaxBytes;
    /**
     * Sum of the lengths in mEntries. remove, write and trim keep it in step with the map.
     */
    private long mSize = 0;
    // file name -> length, in access order
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(32, 0.75f, true);

    private DiskLruCache(File cacheDir, long maxBytes) {
        mCacheDir = cacheDir;
        mMaxBytes = maxBytes;
    }

    /**
     * Returns null when the folder cannot be created or written. Files already there are kept,
     * the oldest counting as least recently used.
     */
    public static DiskLruCache openCache(Context context, File cacheDir, long maxBytes) {
        if (!cacheDir.exists()) {
            // The result of mkdirs is not checked, so a failed create is caught by the isDirectory
            // test below.
            cacheDir.mkdirs();
        }
        if (!cacheDir.isDirectory() || !cacheDir.canWrite()) {
            return null;
        }
        DiskLruCache cache = new DiskLruCache(cacheDir, maxBytes);
        File[] files = cacheDir.listFiles();
        if (files != null) {
            // Files are sorted by lastModified ascending and inserted in that order, so insertion
            // order becomes the eviction order.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                }
            });
            for (File file : files) {
                // Every file in the folder is counted, including names this class did not produce.
                cache.mEntries.put(file.getName(), file.length());
                cache.mSize += file.length();
            }
        }
        // Trimming here makes a maxBytes smaller than the folder's current contents take effect as
        // soon as the cache opens.
        cache.trim();
        return cache;
    }

    public synchronized Bitmap get(String key) {
        File file = getFile(BITMAP_PREFIX, key);
        if (touch(file)) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return null;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // If compress fails, nothing is written and any earlier bitmap for the key stays.
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            write(getFile(BITMAP_PREFIX, key), out.toByteArray());
        }
    }

    public synchronized String getString(String key) {
        File file = getFile(STRING_PREFIX, key);
        if (!touch(file)) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[5 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are decoded as UTF-8 to match putString. Any read error returns null, the same
            // as a miss.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Throwable e) {
            Logging.print(e);
            return null;
        } finally {
            close(in);
        }
    }

    public synchronized void putString(String key, String value) {
        try {
            write(getFile(STRING_PREFIX, key), value.getBytes("UTF-8"));
        } catch (Throwable e) {
            Logging.print(e);
        }
    }

    /**
     * Removes both the bitmap and the string kept under the key.
     */
    public synchronized void clearCache(String key) {
        remove(getFile(BITMAP_PREFIX, key));
        remove(getFile(STRING_PREFIX, key));
    }

    private File getFile(String prefix, String key) {
        try {
            // The MD5 digest is 16 bytes, so the name is the prefix plus 32 lowercase hex digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder(prefix);
            for (byte b : digest) {
                // Masking with 0xff maps a negative byte into 0 to 255, e.g. -1 becomes "ff"
                // instead of a sign-extended value.
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(mCacheDir, name.toString());
        } catch (Exception e) {
            // If hashing fails, the name is the prefix plus key.hashCode(), which may contain a
            // minus sign.
            return new File(mCacheDir, prefix + key.hashCode());
        }
    }

    /**
     * Marks the entry as just used; false when its file is gone.
     */
    private boolean touch(File file) {
        // The get call on the access-ordered map is what records the use. It runs before the
        // exists check because && evaluates left to right.
        if (mEntries.get(file.getName()) != null && file.exists()) {
            return true;
        }
        // An entry whose file is gone, or a file with no entry, is dropped and deleted so the byte
        // total stays accurate.
        remove(file);
        return false;
    }

    private void remove(File file) {
        Long length = mEntries.remove(file.getName());
        if (length != null) {
            mSize -= length;
        }
        file.delete();
    }

    private void write(File file, byte[] data) {
        // Removing first takes the old length off the total. Replacing a 40-byte entry with a
        // 60-byte one therefore raises the total by 20.
        remove(file);
        OutputStream out = null;
        boolean written = false;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            written = true;
        } catch (Throwable e) {
            Logging.print(e);
        } finally {
            close(out);
        }
        // On a failed write the partial file is deleted and nothing is recorded.
        if (!written) {
            file.delete();
            return;
        }
        mEntries.put(file.getName(), (long) data.length);
        mSize += data.length;
        trim();
    }

    private void trim() {
        Iterator<Map.Entry<String, Long>> iterator = mEntries.entrySet().iterator();
        // Eviction walks from the eldest entry. With maxBytes 100 and entries of 40, 50 and 30
        // bytes (120 in all), only the 40-byte one goes, leaving 80. A single entry larger than
        // maxBytes is deleted along with all the others.
        while (mSize > mMaxBytes && iterator.hasNext()) {
            Map.Entry<String, Long> eldest = iterator.next();
            new File(mCacheDir, eldest.getKey()).delete();
            mSize -= eldest.getValue();
            iterator.remove();
        }
    }

    /**
     * Close errors are swallowed so they don't replace the caller's result.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
            }
        }
    }
}
