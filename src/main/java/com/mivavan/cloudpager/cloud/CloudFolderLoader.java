/*
 * Loads one folder's children off the main thread. The cloud model comes from CloudFactory with
 * the stored AES key. The loader lists the folder and sorts it by the sort style and folder-first
 * setting stored for this folder and parent. For every child folder with no preview in any cache,
 * it lists that folder as well, to record its first image or text child. The result is kept in
 * mCachedContents so a restart can deliver it at once. While the loader is started, a
 * folder-change listener on the model triggers a reload; stopping the loader removes the listener
 * and cancels any running load.
 */
package com.mivavan.cloudpager.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.ImageUtils;
import com.mivavan.cloudpager.utils.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudFolderLoader extends AsyncTaskLoader<List> {
    private String mUniqueId;
    private String mTitle;
    /**
     * This holds the last result delivered. It survives stop and start and is cleared only by
     * onReset.
     */
    private List mCachedContents;

    private CloudModel mCloudModel;
    /**
     * The parent id is used only to look up the sort style and folder-first setting.
     */
    private String mParentId;

    public CloudFolderLoader(CloudPagerApp app, Context context,
                             String cloudUniqueId, String cloudTitle, String parentId) {
        super(context);

        this.mUniqueId = cloudUniqueId;
        this.mParentId = parentId;
        this.mTitle = cloudTitle;
        // The model is built once per loader. Both loadInBackground and the start and stop
        // callbacks skip their model work when it is null.
        mCloudModel = CloudFactory.getInstance().newCloud(app, getContext(),
                CONFIG.AESKeyIns.getAESKey());

    }

    @Override
    public void deliverResult(List data) {
        if (isReset()) {
            // A result came in after the loader was reset; it isn't needed.

            return;
        }
        // The result is cached even while stopped, so the next onStartLoading can deliver it
        // without reloading.
        mCachedContents = data;
        if (isStarted()) {
            super.deliverResult(data);
        }

    }

    @Override
    public List loadInBackground() {
        // This empty list is what the caller receives when there is no model or when listing
        // throws.
        List rv = new ArrayList<CloudInfo>();
        if (mCloudModel != null) {
            try {
                rv = mCloudModel.list(mUniqueId, mTitle);
            } catch (Throwable t) {
                return rv;
            }

            if (rv.size() == 0) {
                return rv;
            }

            // Sorting happens before preview discovery, so the order the caller sees is already
            // settled even if the loop below returns early.
            Collections.sort(rv, CloudComparator.newInstance(getContext(),
                    DBHelper.getInstance(getContext())
                            .getSortStyle(mUniqueId, mParentId),
                    CONFIG.SCREEN.shouldFolderFirst(getContext(), mUniqueId,
                            mParentId)));

            // For folders without a cached preview, find the first image or text child
            for (CloudInfo info : (List<CloudInfo>) rv) {
                if (info.isFolder) {
                    // Cache lookups run in a fixed order: bitmap in memory, then on disk (promoted
                    // to memory), then path string in memory, then on disk (promoted). Only when
                    // all four miss does the extra listing run.
                    if (ImageUtils.getInstanceCache(getContext()).getBitmapFromMemCache(info.uniqueId) == null) {
                        Bitmap bm = ImageUtils.getInstanceCache(
                                getContext()).getBitmapFromDiskCache(
                                info.uniqueId);
                        if (bm != null) {
                            ImageUtils.getInstanceCache(getContext())
                                    .addBitmapToMemoryCache(info.uniqueId, bm);
                        } else {
                            if (TextUtils.isEmpty(ImageUtils
                                    .getInstanceCache(getContext())
                                    .getStringFromMemCache(info.uniqueId))) {
                                String path = ImageUtils
                                        .getInstanceCache(getContext())
                                        .getStringFromDiskCache(info.uniqueId);
                                if (!TextUtils.isEmpty(path)) {
                                    ImageUtils
                                            .getInstanceCache(getContext())
                                            .addStringToMemoryCache(
                                                    info.uniqueId, path);
                                } else {
                                    try {
                                        // This is one extra listing call per uncached child
                                        // folder, made on the background thread.
                                        List children = mCloudModel.list(
                                                info.uniqueId, info.title);
                                        if (children != null) {
                                            // The default comparator decides which child counts as
                                            // first. For a sorted list [a.pdf, b.txt, c.jpg],
                                            // b.txt wins as TEXT, because the loop stops at the
                                            // first match.
                                            Collections
                                                    .sort(children,
                                                            new CloudComparator(
                                                                    getContext()));

                                            for (CloudInfo child : (List<CloudInfo>) children) {
                                                if (child.mimeType
                                                        .contains("image")) {
                                                    info.setFristChildImage();
                                                    info.firstChildrendDownload = child.uniqueId;
                                                    break;
                                                } else if (child.mimeType.contains("text")) {
                                                    info.setFristChildText();
                                                    info.firstChildrendDownload = child.uniqueId;
                                                    break;
                                                }

                                            }

                                        }

                                    } catch (Throwable e) {
                                        // On failure the list built so far is returned. Folders
                                        // already marked keep their marks, and later folders go
                                        // unchecked.
                                        return rv;
                                    }
                                }
                            }

                        }
                    }

                }

            }
        }
        return rv;
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();

    }

    @Override
    protected void onReset() {
        // Stopping first unregisters the listener and cancels the load. Clearing the cache then
        // makes the next start force a fresh load.
        onStopLoading();
        mCachedContents = null;

    }

    @Override
    protected void onStartLoading() {
        if (mCloudModel != null) {
            // The listener is keyed by the folder id; onStopLoading removes it with the same id.
            mCloudModel.addFolderChangeEvent(mUniqueId,
                    new CloudInterface.OnFolderChangeEvent() {

                        @Override
                        public void onFolderChange() {
                            Logging.print("onFolderChange =============>");
                            // When the loader is started, onContentChanged forces a load. When it
                            // is stopped, the change is remembered and taken on the next start.
                            onContentChanged();
                        }

                    });
        }
        // Cached data is delivered first, so it stays visible until a reload replaces it.
        if (mCachedContents != null) {
            deliverResult(mCachedContents);
        }

        // The loader reloads if a change arrived while it was stopped, or if nothing is cached
        // yet.
        if (takeContentChanged() || mCachedContents == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        if (mCloudModel != null) {
            mCloudModel.removeFolderChangeEvent(mUniqueId);
        }
        cancelLoad();
    }

}
