/*
 * An abstract base for one cloud storage provider: subclasses supply the remote operations
 * (connect, list, download, update, move, rename, sign-out), and this class builds shared
 * behaviour on top of them. The shared behaviour covers keeping thumbnail caches and local
 * database rows in step after a move or delete, and exporting the whole tree into a local folder.
 * It also tracks the folder currently shown and loads thumbnails and full images on background
 * loaders. Those loaders call the subclass's download off the UI thread and store results in the
 * ImageUtils memory and disk caches, keyed by the id they were given. Full images can also be kept
 * in an AES-encrypted file cache, using the key handed to the constructor, when a subclass turns
 * on shouldCacheFullImage.
 */
package com.mivavan.cloudpager.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.ImageUtils;
import com.mivavan.cloudpager.utils.Logging;
import com.b.a.am;
import com.box.a.d.a_2;
import com.dropbox.sync.android.DbxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public abstract class CloudModel {

    /**
     * Key used by loadFullImage to encrypt downloaded images before writing them to the cache_full
     * directory and to decrypt them when read back.
     */
    protected byte[] mAESKey;
    protected Context mContext;
    /**
     * Created lazily by getCurrentCloud, starting at the provider's root.
     */
    protected CloudInfo mCurrentCloudInfo;
    protected CloudPagerApp mCloudPagerApp;
    protected CloudInterface.OnFileChangeEvent mFileChangeEvent;
    /**
     * A single slot: addFolderChangeEvent overwrites it whatever id is passed, so only the latest
     * listener is kept.
     */
    protected CloudInterface.OnFolderChangeEvent mFolderChangeEvent;


    public CloudModel(CloudPagerApp cloudPagerApp, byte[] aesKey, Context context) {
        mAESKey = aesKey;
        mContext = context;
        mCloudPagerApp = cloudPagerApp;
    }

    public abstract void rename(String id, String newTitle, boolean isFolder) throws am, JSONException;

    public abstract void removeChangeEvents(String id);

    public abstract void addFileChangeEvent(String id, CloudInterface.OnFileChangeEvent fileChangeEvent);

    /**
     * The id is ignored in this default; one listener serves all folders.
     */
    public void addFolderChangeEvent(String id, CloudInterface.OnFolderChangeEvent folderChangeEvent) {
        mFolderChangeEvent = folderChangeEvent;
    }

    public void removeFolderChangeEvent(String id) {
    }


    public abstract byte[] getRawContentsInTextViewerMode(final String id);


    public abstract void connnect(Activity activity, CloudInterface.CloudConnectionCallbacks mCloudConnectionCallbacks);


    public abstract CloudInfo newEmptyFile(String parentId, String title, boolean isFolder, boolean overwrite, byte[] content) throws DbxException.NotFound;

    public abstract String getUserId(Context context);

    public abstract void signout();

    public abstract String getRootId(Context context);

    /**
     * exportAll calls this with the root id and an empty name for the top level, then with each
     * folder's uniqueId and title for the levels below.
     */
    public abstract List list(String id, String name) throws a_2, com.box.b.b.a_2, JSONException;

    public abstract byte[] download(String id);

    public abstract CloudInfo update(String title, String parentId, String id, byte[] bytes) throws am, IOException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    /**
     * Protected so callers go through onMove, which also moves cached thumbnails to match.
     */
    protected abstract CloudInfo move(String id, String newParentId) throws am;

    public abstract int getCloudType();

    public abstract String getCloudName();

    public abstract boolean havingDataInCloud() throws a_2, com.box.b.b.a_2, JSONException;

    public abstract CloudInfo queryByEncryptName(String parentId, String encryptedName, boolean isFolder) throws DbxException.NotFound;


    public boolean shouldUpdateContent() {
        return false;
    }

    /**
     * Controls whether loadFullImage reads from and writes to the encrypted full-image cache; with
     * the default false, each full-image load downloads again.
     */
    public boolean shouldCacheFullImage() {
        return false;
    }


    /**
     * Performs the provider move, then carries the moved item's cached preview over to its new
     * parent, since folder previews are cached under the folder's id. For a file, the old parent's
     * preview is dropped because it may have been showing that file.
     */
    public CloudInfo onMove(String oldParent, String id, String parentId) throws am {
        CloudInfo cloud = move(id, parentId);
        // The lookup uses the uniqueId of the CloudInfo returned by move, not the id argument.
        Bitmap bitmap = ImageUtils.getInstanceCache(mContext).getBitmapFromDiskCache(cloud.uniqueId);
        if (!cloud.isFolder) {
            ImageUtils.getInstanceCache(mContext).clearMemoryCache(oldParent);
            ImageUtils.getInstanceCache(mContext).clearDiskCache(mContext, oldParent);
        }
        if (bitmap != null) {
            // Example: moving file X into folder F stores X's bitmap under F's id, replacing
            // whatever preview F had.
            ImageUtils.getInstanceCache(mContext).addBitmapToMemoryCache(cloud.parentUniqueId, bitmap);
            ImageUtils.getInstanceCache(mContext).addBitmapToDiskCache(cloud.parentUniqueId, bitmap);
        } else {
            // No bitmap was cached, so the item may have a text preview instead; it is copied to
            // the new parent the same way.
            String str = ImageUtils.getInstanceCache(mContext).getStringFromDiskCache(cloud.uniqueId);
            if (!TextUtils.isEmpty(str)) {
                ImageUtils.getInstanceCache(mContext).addStringToMemoryCache(cloud.parentUniqueId, str);
                ImageUtils.getInstanceCache(mContext).addStringToDiskCache(cloud.parentUniqueId, str);
            }
        }
        return cloud;
    }


    /**
     * Only local state is cleaned up here: hierarchy rows, cached previews, and the per-folder
     * view and sort settings keyed by fileId.
     */
    public void delete(String oldParent, String fileId, boolean isFolder) {
        DBHelper.getInstance(mContext).deleteHiearichyFile(fileId);
        ImageUtils.getInstanceCache(mContext).clearDiskCache(mContext, fileId);
        ImageUtils.getInstanceCache(mContext).clearMemoryCache(fileId);
        DBHelper.getInstance(mContext).deleteViewStyle(fileId);
        DBHelper.getInstance(mContext).deleteSortStyle(fileId);
        // A file may be the source of its parent folder's preview, so the parent's cached entry is
        // cleared as well; a folder's own entry was already cleared above.
        if (!isFolder) {
            ImageUtils.getInstanceCache(mContext).clearDiskCache(mContext, oldParent);
            ImageUtils.getInstanceCache(mContext).clearMemoryCache(oldParent);
        }
    }

    /**
     * Walks the tree depth-first from the root and writes it into the export folder. Any exception
     * stops the walk, and files already written stay on disk.
     */
    public void exportAll() throws a_2, com.box.b.b.a_2, IOException, JSONException {
        File externalDir = CONFIG.EXPORT.getExportFolder(mContext);
        String rootId = getRootId(mContext);
        List<CloudInfo> items = list(rootId, "");
        for (CloudInfo item : items) {
            export(item, externalDir);
        }
    }

    private void export(CloudInfo item, File file) throws a_2, com.box.b.b.a_2, IOException, JSONException {
        // The title comes from the cloud and may contain path segments, so the resolved path is
        // checked first; an item that would land outside its parent is skipped together with its
        // whole subtree.
        File out = new File(file, item.title);
        if (!isInsideFolder(file, out)) {
            return;
        }
        if (item.isFolder) {
            out.mkdirs();
            List<CloudInfo> children = list(item.uniqueId, item.title);
            for (CloudInfo child : children) {
                export(child, out.getAbsoluteFile());
            }
        } else {
            // The whole file is held in memory before being written.
            byte[] data = download(item.uniqueId);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(out);
                fos.write(data);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        //Ignore close exception
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The separator is
     * appended so that a base of /export does not count /exportX as inside it. Example: base
     * /sdcard/export and title "../x" give /sdcard/x, which lacks the "/sdcard/export/" prefix, so
     * the result is false.
     */
    private static boolean isInsideFolder(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return child.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Falls back to the root whenever no folder is set or its id is empty, for example if
     * getRootId returned empty on an earlier call. The root's parent is set to itself, so going up
     * from the root stays at the root.
     */
    public CloudInfo getCurrentCloud() {
        if (mCurrentCloudInfo == null) {
            mCurrentCloudInfo = new CloudInfo();
            mCurrentCloudInfo.uniqueId = getRootId(mContext);
            mCurrentCloudInfo.parentUniqueId = mCurrentCloudInfo.uniqueId;
        }
        if (TextUtils.isEmpty(mCurrentCloudInfo.uniqueId)) {
            mCurrentCloudInfo.uniqueId = getRootId(mContext);
            mCurrentCloudInfo.parentUniqueId = mCurrentCloudInfo.uniqueId;
        }
        return mCurrentCloudInfo;
    }

    /**
     * Reads only the memory caches and starts no background work. It prefers a bitmap, then an
     * HTML text preview, and otherwise shows an empty drawable. Nothing happens when
     * cancelPotentialWork returns false.
     */
    public void loadFolderThumbnail(Context context, ImageView imageView, TextView textView, String thumb) {
        if (ImageUtils.cancelPotentialWork(thumb, imageView)) {
            Bitmap b = ImageUtils.getInstanceCache(context).getBitmapFromMemCache(thumb);
            if (b != null) {
                imageView.setImageBitmap(b);
            } else {
                String str = ImageUtils.getInstanceCache(context).getStringFromMemCache(thumb);
                if (str != null) {
                    textView.setText(Html.fromHtml(str));
                } else {
                    imageView.setImageDrawable(new BitmapDrawable());
                }
            }
        }
    }


    /**
     * A memory-cache hit is shown at once. Otherwise a loader checks the disk cache, then
     * downloads and decodes, and stores the bitmap in both caches under the thumb key.
     */
    public void loadThumbnail(final Context context, ImageView imageView, final int sx, final String thumb, final ImageUtils.OnFinishLoading onFinishLoading) {
        if (ImageUtils.cancelPotentialWork(thumb, imageView)) {
            Bitmap b = ImageUtils.getInstanceCache(context).getBitmapFromMemCache(thumb);
            if (b != null) {
                imageView.setImageBitmap(b);
            } else {
                ImageUtils.ImageLoader loader = new ImageUtils.ImageLoader(imageView) {

                    // Copied from onFinishLoading in onPreExecute; it fires only when a bitmap was
                    // produced.
                    private ImageUtils.OnFinishLoading finishLoading;

                    @Override
                    protected Bitmap doInBackground(String... strings) {
                        super.doInBackground(strings);
                        //Check in diskcache
                        Bitmap cache = ImageUtils.getInstanceCache(context).getBitmapFromDiskCache(strings[0]);
                        // Catching Throwable also covers errors such as running out of memory
                        // while decoding; any failure is logged and yields a null bitmap, so the
                        // callback is not fired.
                        if (cache == null) {
                            try {
                                byte[] data = download(thumb);
                                // sx is used for both dimensions: sx = 200 asks for a bitmap
                                // sampled to suit 200×200.
                                cache = ImageUtils.decodeSampledBitmapFromResource(data, sx, sx);
                                ImageUtils.getInstanceCache(context).addBitmapToMemoryCache(strings[0], cache);
                                ImageUtils.getInstanceCache(context).addBitmapToDiskCache(strings[0], cache);
                            } catch (Throwable e) {
                                Logging.print(e);
                                cache = null;
                            }
                        }
                        return cache;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        if (finishLoading != null && bitmap != null) {
                            finishLoading.onFinishLoading();
                        }
                        super.onPostExecute(bitmap);
                    }

                    @Override
                    protected void onPreExecute() {
                        finishLoading = onFinishLoading;
                        super.onPreExecute();
                    }
                };
                // The loader is attached to the view through this drawable before it runs.
                imageView.setImageDrawable(new ImageUtils.AsyncDrawable(loader));
                loader.excuteParalle(5, thumb);
            }
        }
    }

    /**
     * Text counterpart of loadThumbnail: the preview is cached as a string and rendered as HTML.
     */
    public void loadThumbnailText(final Context context, final TextView textView, final int sx, final String thumb, final ImageUtils.OnFinishLoading onFinishLoading) {
        if (ImageUtils.cancelPotentialWork(thumb, textView)) {
            String str = ImageUtils.getInstanceCache(context).getStringFromMemCache(thumb);
            if (str != null) {
                textView.setText(Html.fromHtml(str));
            } else {
                ImageUtils.TextLoader textLoader = new ImageUtils.TextLoader(textView) {

                    private ImageUtils.OnFinishLoading finishLoading;

                    @Override
                    protected String doInBackground(String... strings) {
                        super.doInBackground(strings);
                        //Check in diskcache
                        String str = ImageUtils.getInstanceCache(context).getStringFromDiskCache(strings[0]);
                        if (str == null) {
                            try {
                                // new String(byte[]) decodes with the platform default charset.
                                str = new String(download(thumb));
                                ImageUtils.getInstanceCache(context).addStringToMemoryCache(strings[0], str);
                                ImageUtils.getInstanceCache(context).addStringToDiskCache(strings[0], str);
                            } catch (Throwable e) {
                                Logging.print(e);
                                str = null;
                            }
                        }
                        return str;
                    }

                    @Override
                    protected void onPostExecute(String text) {
                        if (finishLoading != null && text != null) {
                            finishLoading.onFinishLoading();
                        }
                        super.onPostExecute(text);
                    }

                    @Override
                    protected void onPreExecute() {
                        finishLoading = onFinishLoading;
                        super.onPreExecute();
                    }
                };
                // A TextView has no image slot, so the loader is attached through its background
                // drawable.
                textView.setBackgroundDrawable(new ImageUtils.AsyncObject(textLoader));
                textLoader.excuteParalle(5, thumb);
            }
        }
    }

    /**
     * No memory cache is consulted, so each call starts a new load for the id.
     */
    public void loadFullImage(final Context context, ImageView imageView, final String id) {
        if (ImageUtils.cancelPotentialWork(id, imageView)) {
            ImageUtils.ImageLoader loader = new ImageUtils.ImageLoader(imageView) {

                @Override
                protected Bitmap doInBackground(String... strings) {
                    super.doInBackground(strings);
                    // One cache file per id, named by the id itself.
                    File dir = FileUtil.getDirectory(context, "cache_full");
                    File f = new File(dir, id);
                    byte[] data = null;
                    if (shouldCacheFullImage()) {
                        InputStream in = null;
                        ByteArrayOutputStream baos = null;
                        try {
                            // Any failure while reading or decrypting leaves data null, so the
                            // code below downloads instead.
                            if (f.exists()) {
                                in = new FileInputStream(f);
                                baos = new ByteArrayOutputStream();
                                CryptUtil.AES.decryptStream(mAESKey, in, baos);
                                data = baos.toByteArray();
                            }
                        } catch (Throwable e) {
                            // Unreadable cache: fall back to downloading
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (baos != null) {
                                try {
                                    baos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }


                    Point point = DeviceUtil.getScreenSize(context);
                    // An empty decrypted result is treated the same as a cache miss.
                    if (data == null || data.length == 0) {
                        FileOutputStream fos = null;
                        //Try from cloud
                        try {
                            data = download(id);

                            // Only the encrypted bytes are written to the cache file; the decoded
                            // image still uses the plain downloaded data.
                            if (shouldCacheFullImage()) {
                                byte[] encrypted = CryptUtil.AES.encrypt(mAESKey, data);
                                // If encryption gives null or an empty array, nothing is written
                                // and the next load downloads again.
                                if (encrypted != null && encrypted.length > 0) {
                                    fos = new FileOutputStream(f);
                                    fos.write(encrypted, 0, encrypted.length);
                                }
                            }
                        } catch (Throwable e) {
                            Logging.print(e);
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    Bitmap bm = null;

                    if (data != null) {
                        // The target size is the screen size divided by getImageDeduction(): a
                        // 1080×1920 screen with a value of 2 asks for about 540×960.
                        bm = ImageUtils.decodeSampledBitmapFromResource(data, point.x / CONFIG.SCREEN.getImageDeduction(), point.y / CONFIG.SCREEN.getImageDeduction());
                    }
                    return bm;
                }
            };
            imageView.setImageDrawable(new ImageUtils.AsyncDrawable(loader));
            loader.excuteAsync(id);
        }
    }
}
