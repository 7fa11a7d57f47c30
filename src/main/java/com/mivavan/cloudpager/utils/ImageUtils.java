/*
 * Caches bitmaps and short strings process-wide, in two in-memory LRU caches and one disk cache,
 * and ties background loaders to the views they fill. getInstanceCache creates the single
 * instance, sizes the memory caches from the heap limit and starts InitDiskCacheTask. That task
 * opens the disk cache on a background thread, then clears diskCacheStarting and wakes any waiting
 * readers. Disk reads block on diskCacheLock until then; disk writes and clears take the same lock
 * but do not wait. A loader is linked to its view through an AsyncDrawable image or an AsyncObject
 * background holding a weak reference to it, and cancelPotentialWork and onPostExecute use that
 * link to drop stale loads.
 */
package com.mivavan.cloudpager.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageUtils {
    /**
     * The single instance, created and filled only inside getInstanceCache; InitDiskCacheTask
     * writes the disk fields through this static field.
     */
    private static ImageUtils imageUtils;
    private LruCache lruCache;
    private LruCache lruCacheString;
    private DiskLruCache diskLruCache;
    /**
     * diskCacheLock guards diskLruCache and diskCacheStarting. Readers wait on it until
     * InitDiskCacheTask sets diskCacheStarting to false, which happens whether or not the cache
     * opened.
     */
    private final Object diskCacheLock = new Object();
    private boolean diskCacheStarting = true;

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request, or 1
     * if the image already fits. E.g. 2000x1500 with 500x500 requested gives halves of 1000 and
     * 750. Both exceed 500, so the size becomes 2. Then 1000/2 = 500 is not above 500, so 2 is
     * returned and the decode is 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns true when the view has no live loader, or when its loader was cancelled because it
     * works on other data. Returns false when a loader for the same data is already attached, so
     * the caller should not start another. A loader whose doInBackground has not yet run still has
     * a null object and is cancelled.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final ImageLoader imgLoader = getImageLoader(imageView);

        if (imgLoader != null) {
            final Object bitmapData = imgLoader.object;
            if (bitmapData == null || !bitmapData.equals(data)) {
                imgLoader.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as the ImageView overload, but the loader is found through the TextView
     * background.
     */
    public static boolean cancelPotentialWork(Object data, TextView textView) {
        final TextLoader textLoader = getTextLoader(textView);

        if (textLoader != null) {
            final Object textData = textLoader.object;
            if (textData == null || !textData.equals(data)) {
                textLoader.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes twice, first for bounds only and then with the computed sample size, so the
     * full-size bitmap is never allocated. A null array throws at b.length, and bytes that are not
     * an image decode to null.
     */
    public static Bitmap decodeSampledBitmapFromResource(byte[] b,
                                                         int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(b, 0, b.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(b, 0, b.length, options);
    }

    /**
     * Returns null for a null view, for an image that is not an AsyncDrawable, or once the weak
     * reference has lost the loader.
     */
    private static ImageLoader getImageLoader(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable downloadedDrawable = (AsyncDrawable) drawable;
                return downloadedDrawable.getImageLoader();
            }
        }
        return null;
    }

    /**
     * Synchronized, so only one instance and one InitDiskCacheTask are created; only the first
     * caller's context opens the disk cache.
     */
    public static synchronized ImageUtils getInstanceCache(Context context) {
        if (imageUtils == null) {
            imageUtils = new ImageUtils();
            // imageUtils must be assigned before this task starts, because InitDiskCacheTask
            // reaches the instance through that static field.
            new InitDiskCacheTask().execute(context);
            // Get memory class of this device, exceeding this amount will throw an
            // OutOfMemory exception.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            Logging.print("maxMemory " + maxMemory);
            // Use a quarter of the available memory for the bitmap cache.
            final int cacheSize = maxMemory / 4;
            imageUtils.lruCache = new LruCache<String, Bitmap>(cacheSize) {
                // A 40000-byte bitmap counts as 39 units; integer division makes any bitmap under
                // 1024 bytes count as 0.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
            imageUtils.lruCacheString = new LruCache<String, String>(cacheSize / 2) {
                @Override
                protected int sizeOf(String key, String value) {
                    // Rounded up to whole kilobytes, so no entry sizes as zero.
                    return value.getBytes().length / 1024 + 1;
                }
            };
        }
        return imageUtils;
    }

    /**
     * Finds the loader on the TextView background, where an AsyncObject carries it; returns null
     * otherwise, or once the weak reference is cleared.
     */
    private static TextLoader getTextLoader(TextView textView) {
        if (textView != null) {
            final Drawable drawable = textView.getBackground();
            if (drawable instanceof AsyncObject) {
                final AsyncObject downloadedDrawable = (AsyncObject) drawable;
                return downloadedDrawable.getTextLoader();
            }
        }
        return null;
    }

    /**
     * Writes only when the disk cache is open and holds nothing under the key, so this method
     * never replaces an entry. It does not wait for initialization: until InitDiskCacheTask
     * finishes, diskLruCache is null and the bitmap is dropped.
     */
    public void addBitmapToDiskCache(String key, Bitmap bitmap) {
        synchronized (diskCacheLock) {
            if (diskLruCache != null && diskLruCache.get(key) == null) {
                if (bitmap != null && key != null)
                    diskLruCache.put(key, bitmap);
            }
        }
    }

    /**
     * Null keys or bitmaps are ignored; LruCache evicts least recently used entries once the
     * kilobyte total passes its size.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (bitmap != null && key != null)
            lruCache.put(key, bitmap);
    }

    public void addStringToDiskCache(String key, String value) {
        synchronized (diskCacheLock) {
            if (diskLruCache != null && diskLruCache.getString(key) == null) {
                if (value != null && key != null) {
                    // Values over 5000 characters are stored as their first 100 characters;
                    // shorter values are stored whole.
                    if (value.length() > 5000) {
                        value = value.substring(0, 100);
                    }
                    diskLruCache.putString(key, value);
                }
            }
        }
    }

    public void addStringToMemoryCache(String key, String value) {
        if (value != null && key != null) {
            // The memory copy keeps at most 100 characters, so a read from memory can return a
            // shortened value.
            if (value.length() > 100) {
                value = value.substring(0, 100);
            }
            lruCacheString.put(key, value);
        }
    }

    /**
     * Removes the entry for url from the disk cache; the context parameter is not used.
     */
    public void clearDiskCache(Context context, String url) {
        if (url != null) {
            synchronized (diskCacheLock) {
                if (diskLruCache != null)
                    diskLruCache.clearCache(url);
            }
        }
    }

    /**
     * Removes only the bitmap entry; lruCacheString keeps any string stored under the same key.
     */
    public void clearMemoryCache(String url) {
        if (url != null) {
            lruCache.remove(url);
        }
    }

    /**
     * Blocks the caller until disk initialization finishes, so it should not run on the UI thread.
     * Returns null for a null key, a missing entry or a disk cache that failed to open.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        Bitmap bitmap = null;
        if (key != null) {
            synchronized (diskCacheLock) {
                // Wait while disk cache is started from background thread
                while (diskCacheStarting) {
                    try {
                        // wait releases diskCacheLock so InitDiskCacheTask can take it. An
                        // interrupt is ignored, and the loop waits again while the flag is still
                        // set.
                        diskCacheLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (diskLruCache != null) {
                    bitmap = diskLruCache.get(key);
                }
            }
        }
        return bitmap;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null) {
            return null;
        }

        // The cast is unchecked because lruCache is raw; addBitmapToMemoryCache is the only place
        // that puts into it.
        return (Bitmap) lruCache.get(key);
    }

    /**
     * Same waiting rule as getBitmapFromDiskCache, but reads string entries.
     */
    public String getStringFromDiskCache(String key) {
        String value = null;
        if (key != null) {
            synchronized (diskCacheLock) {
                // Wait while disk cache is started from background thread
                while (diskCacheStarting) {
                    try {
                        diskCacheLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (diskLruCache != null) {
                    value = diskLruCache.getString(key);
                }
            }
        }
        return value;
    }

    public String getStringFromMemCache(String key) {
        if (key == null) {
            return null;
        }

        return (String) lruCacheString.get(key);
    }

    /**
     * Holds the TextView only through a weak reference, so the view can be collected while the
     * task runs.
     */
    public static class TextLoader extends AsyncTask<String, Void, String> {
        private final WeakReference<TextView> textViewReference;
        private Object object = null;

        public TextLoader(TextView textView) {
            textViewReference = new WeakReference<>(textView);
        }

        @Override
        protected String doInBackground(String... params) {
            // Records params[0] as the key that cancelPotentialWork compares; an empty params
            // array throws here.
            this.object = params[0];
            return null;
        }

        @SuppressLint("NewApi")
        public void excuteParalle(int threadCount, String... params) {
            // Builds a new pool on every call; threadCount must be positive or newFixedThreadPool
            // throws. The pool is shut down once the task is queued, so its threads end with it.
            ExecutorService executor = Executors.newFixedThreadPool(threadCount);
            executeOnExecutor(executor, params);
            executor.shutdown();
        }

        @Override
        protected void onPostExecute(String text) {
            // Text is applied only if the task was not cancelled, the view still exists and its
            // background still points to this loader. A view reused for another key therefore
            // keeps the newer load's result.
            if (!isCancelled()) {
                if (textViewReference != null) {
                    final TextView textView = textViewReference.get();
                    final TextLoader loader = ImageUtils.getTextLoader(textView);
                    if (textView != null && this == loader && text != null) {
                        textView.setText(CommonUtils.getHtmlFromText(text));
                        // Replacing the background drops the AsyncObject, so getTextLoader returns
                        // null for this view afterwards.
                        textView.setBackgroundDrawable(new BitmapDrawable());
                    }
                }
                super.onPostExecute(text);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public static class ImageLoader extends AsyncTask<String, Void, Bitmap> {
        private Object object = null;
        private final WeakReference<ImageView> imgReference;

        public ImageLoader(ImageView imageView) {
            imgReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Records params[0] as the key that cancelPotentialWork compares against new requests
            // for this view.
            this.object = params[0];
            return null;
        }

        /**
         * Before Honeycomb, execute already runs tasks in parallel; from Honeycomb on, execute
         * runs them one at a time, so THREAD_POOL_EXECUTOR is used to allow concurrent loads.
         */
        @SuppressLint("NewApi")
        public void excuteAsync(String... params) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                execute(params);
            } else {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            }
        }

        @SuppressLint("NewApi")
        public void excuteParalle(int threadCount, String... params) {
            // As in TextLoader, each call builds a new fixed pool, and threadCount must be
            // positive.
            ExecutorService executor = Executors.newFixedThreadPool(threadCount);
            executeOnExecutor(executor, params);
            executor.shutdown();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (!isCancelled()) {
                if (imgReference != null) {
                    final ImageView imageView = imgReference.get();
                    final ImageLoader loader = ImageUtils
                            .getImageLoader(imageView);
                    // The bitmap is set only if the view's AsyncDrawable still refers to this
                    // task, so a stale load cannot overwrite a newer one.
                    if (imageView != null && this == loader && bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
                super.onPostExecute(bitmap);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private static class InitDiskCacheTask extends
            AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            // Holds diskCacheLock for the whole open, so disk reads, writes and clears called
            // meanwhile wait for it.
            synchronized (ImageUtils.imageUtils.diskCacheLock) {
                Context context = params[0];
                try {
                    File diskCacheDir = FileUtil
                            .getInternalCacheDirectory(context);
                    // A size of "50" gives 52428800 bytes. A non-numeric value throws, is caught
                    // below and leaves diskLruCache null, but the flag is still cleared.
                    long cacheSize = Long.parseLong(CONFIG.CACHE.getCacheSize(context));
                    // The configured cache size is given in megabytes
                    ImageUtils.imageUtils.diskLruCache = DiskLruCache.openCache(context,
                            diskCacheDir,
                            1048576L * cacheSize);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                ImageUtils.imageUtils.diskCacheStarting = false; // Finished initialization
                ImageUtils.imageUtils.diskCacheLock.notifyAll(); // Wake any waiting threads
                return null;
            }
        }
    }

    public interface OnFinishLoading {
        void onFinishLoading();
    }

    /**
     * Placeholder TextView background that links to its TextLoader weakly, so the view never keeps
     * the loader alive.
     */
    public static class AsyncObject extends BitmapDrawable {
        private final WeakReference<TextLoader> loaderReference;

        public AsyncObject(TextLoader textLoader) {
            loaderReference = new WeakReference<>(textLoader);
        }

        public TextLoader getTextLoader() {
            return loaderReference.get();
        }
    }

    /**
     * Placeholder ImageView image that links weakly to its ImageLoader; getImageLoader reads this
     * link.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ImageLoader> loaderReference;

        public AsyncDrawable(ImageLoader bitmapWorkerTask) {
            loaderReference = new WeakReference<>(
                    bitmapWorkerTask);
        }

        public ImageLoader getImageLoader() {
            return loaderReference.get();
        }
    }
}
