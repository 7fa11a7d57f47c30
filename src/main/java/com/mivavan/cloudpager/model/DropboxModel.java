/*
 * Backs the cloud model with a Dropbox file system obtained from DropBoxHelper. Paths serve as
 * cloud ids, so each operation wraps the given id in a DbxPath, and names and content pass through
 * CryptUtil with the AES key from the constructor. One DbxFile at a time is kept in mFile.
 * addFileChangeEvent and getRawContentsInTextViewerMode open it, and removeChangeEvents or a read
 * made with no file event set closes it. The two listeners forward Dropbox callbacks to the
 * inherited event fields. Account linking, unlinking and sign-out go through DropBoxHelper's
 * account manager.
 */
package com.mivavan.cloudpager.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.FragmentUtil;
import com.mivavan.cloudpager.utils.Intents;
import com.mivavan.cloudpager.utils.Logging;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

public class DropboxModel extends CloudModel {

    /**
     * Set once in the constructor and may be null there; getDbxFileSystem retries the lookup on
     * each later use until it succeeds.
     */
    private DbxFileSystem mDbxFileSystem;
    /**
     * The single open DbxFile shared by change events and text-viewer reads; null whenever no file
     * is held.
     */
    private DbxFile mFile;
    /**
     * Attached to mFile in addFileChangeEvent, and does nothing while no file event is set.
     */
    private final DbxFile.Listener mFileChangeListener = new DbxFile.Listener() {
        @Override
        public void onFileChange(DbxFile file) {
            if (mFileChangeEvent != null) {
                mFileChangeEvent.onFileChange();
            }
        }
    };
    /**
     * The same instance is used for every folder path, so removeFolderChangeEvent can unregister
     * it by passing the same path and mode.
     */
    private DbxFileSystem.PathListener mFolderChangeListener = new DbxFileSystem.PathListener() {
        @Override
        public void onPathChange(DbxFileSystem dbxFileSystem, DbxPath dbxPath, com.dropbox.sync.android.DbxFileSystem.PathListener.Mode mode) {
            if (mFolderChangeEvent != null) {
                mFolderChangeEvent.onFolderChange();
            }
        }
    };

    public DropboxModel(CloudPagerApp app, byte[] AESKey, Context context) {
        super(app, AESKey, context);
        mDbxFileSystem = DropBoxHelper.getDbxFileSystem(context);
    }

    /**
     * Retries the lookup so a failure at construction can recover later; if it is still null, it
     * throws a Throwable carrying the common error text, which SneakyThrows lets escape without a
     * throws clause.
     */
    @SneakyThrows
    final DbxFileSystem getDbxFileSystem() {
        if (mDbxFileSystem == null) {
            mDbxFileSystem = DropBoxHelper.getDbxFileSystem(mContext);
        }

        if (mDbxFileSystem == null) {
            throw new Throwable(mContext.getString(R.string.common_error));
        }
        return mDbxFileSystem;
    }

    @Override
    public void addFileChangeEvent(String cloudPath, CloudInterface.OnFileChangeEvent event) {
        try {
            // Reuses the file already held. A call with a different path lets the held file go
            // first, so the listener moves to the requested file.
            if (mFile != null && !mFile.getInfo().path.toString().equals(new DbxPath(cloudPath).toString())) {
                // removeChangeEvents ignores its argument; it closes whatever mFile holds and
                // nulls it, so the next check opens the requested path.
                removeChangeEvents(cloudPath);
            }
            if (mFile == null) {
                mFile = getDbxFileSystem().open(new DbxPath(cloudPath));
            }
            mFileChangeEvent = event;
            mFile.addListener(mFileChangeListener);
        } catch (Throwable e) {
            // Failures such as an unavailable file system or an open error are only logged, so the
            // caller gets no signal that the listener was not attached.
            Logging.print(e);
        }
    }

    @Override
    public void addFolderChangeEvent(String cloudPath, CloudInterface.OnFolderChangeEvent event) {
        try {
            // PATH_OR_CHILD reports changes to the folder itself and its direct children. A
            // registration failure is logged, but the base class still records the event below.
            getDbxFileSystem().addPathListener(mFolderChangeListener, new DbxPath(cloudPath),
                    DbxFileSystem.PathListener.Mode.PATH_OR_CHILD);
        } catch (Throwable e) {
            Logging.print(e);
        }
        super.addFolderChangeEvent(cloudPath, event);
    }

    @Override
    public void connnect(Activity activity, CloudInterface.CloudConnectionCallbacks callback) {
        // With a linked account, the callback receives the account details at once. Otherwise the
        // link flow starts from the activity, and the callback is not called here.
        if (DropBoxHelper.getAccountManager(mContext).hasLinkedAccount()) {
            DbxAccount dbxAccount = DropBoxHelper.getAccountManager(mContext).getLinkedAccount();
            String idString = dbxAccount.getUserId();

            AccountInfo accountInfo = new AccountInfo();
            // The same value that getCloudType returns.
            accountInfo.cloudtype = 1;
            accountInfo.displayName = DropBoxHelper.getEmailFromDBxAccount(mContext, dbxAccount);
            accountInfo.userId = idString;
            if (callback != null) {
                callback.onCloudConnected(accountInfo);
            }
        } else {
            if (activity != null) {
                DropBoxHelper.link2DB(activity);
            }
        }
    }

    @Override
    public void delete(String parent, String cloudid, boolean isFolder) {
        // Deletes on Dropbox first, then runs the base class delete with the same arguments.
        getDbxFileSystem().delete(new DbxPath(cloudid));
        super.delete(parent, cloudid, isFolder);
    }

    @SneakyThrows
    @Override
    public byte[] download(String cloudId) {
        // Decryption with the key happens inside DropBoxHelper; its checked exceptions pass
        // through unwrapped because of SneakyThrows.
        return DropBoxHelper.download(mContext, cloudId, mAESKey);
    }

    @Override
    public String getCloudName() {
        return mContext.getString(R.string.dropbox);
    }

    @Override
    public int getCloudType() {
        return 1;
    }

    @SneakyThrows
    @Override
    public byte[] getRawContentsInTextViewerMode(String cloudId) {
        byte[] content;
        FileInputStream is = null;
        DbxFile other = null;
        try {
            // A file that is already open, for example one held for change events, is read as is
            // instead of reopening cloudId; another file is opened only for this read.
            if (mFile == null) {
                mFile = getDbxFileSystem().open(new DbxPath(cloudId));
            } else if (!mFile.getInfo().path.toString().equals(new DbxPath(cloudId).toString())) {
                // Example: with mFile on /a and cloudId /b, /b is opened into other, read, and
                // closed in finally, while /a stays open.
                other = getDbxFileSystem().open(new DbxPath(cloudId));
            }
            is = (other != null ? other : mFile).getReadStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The whole file is decrypted into memory, so the result is plaintext and the read
            // stream is not needed afterwards.
            CryptUtil.AES.decryptStream(mAESKey, is, os);
            content = os.toByteArray();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            // The temporary file is closed on every path because nothing else refers to it.
            if (other != null) {
                other.close();
            }
            // keep the file open only while a change listener is attached
            if (mFileChangeEvent == null && mFile != null) {
                mFile.close();
                mFile = null;
            }
        }
        return content;
    }

    @Override
    public String getRootId(Context context) {
        return DbxPath.ROOT.toString();
    }

    @Override
    public String getUserId(Context context) {
        if (!DropBoxHelper.getAccountManager(context).hasLinkedAccount()) {
            return null;
        }
        return DropBoxHelper.getAccountManager(context).getLinkedAccount().getUserId();
    }

    @SneakyThrows
    @Override
    public boolean havingDataInCloud() {
        // Any entry in the root counts, whether file or folder; an empty root returns false.
        return getDbxFileSystem().listFolder(DbxPath.ROOT).size() != 0;
    }

    @Override
    public List list(String folder, String name) {
        // Only the folder path is used; DropBoxHelper lists it and decodes entries with the key.
        return DropBoxHelper.list(mContext, new DbxPath(folder), mAESKey);
    }

    @Override
    public CloudInfo move(String cloudId, String targetCloudId) {
        DbxPath fileName = new DbxPath(cloudId);
        // Keeps the item's name and changes only its parent, so moving /a/x into /b targets /b/x.
        String targetPathString = targetCloudId + File.separator + fileName.getName();
        DbxPath target = new DbxPath(targetPathString);
        getDbxFileSystem().move(new DbxPath(cloudId), target);
        // Built from the target path alone, with no lookup, so the ids are paths and the titles
        // are the names as stored on Dropbox.
        CloudInfo info = new CloudInfo();
        info.uniqueId = target.toString();
        info.parentUniqueId = target.getParent().toString();
        info.title = target.getName();
        info.parentTitle = target.getParent().getName();
        return info;
    }

    @Override
    public CloudInfo newEmptyFile(String targetFolder, String title, boolean isFolder, boolean overwrite, byte[] content)
            throws DbxException.NotFound{
        FileUtil.getMimeType(title);
        // Names are stored encoded with the AES key, so the path built below contains the encoded
        // title rather than the plain one.
        title = CryptUtil.BASE64Helper.encodeFileName(title, mAESKey);
        String targetPathString = targetFolder + File.separator + title;
        DbxPath path = new DbxPath(targetPathString);
        DropBoxHelper.create(mContext, getDbxFileSystem(), path, isFolder, overwrite, content);
        // Reads the metadata back after creation; CloudInfo receives the key to decode the name.
        return new CloudInfo(getDbxFileSystem().getFileInfo(path), mAESKey);
    }

    @Override
    public CloudInfo queryByEncryptName(String parent, String encryptedTitle, boolean isFolder)
            throws DbxException.NotFound {
        CloudInfo result = null;
        // A null or empty title returns null without touching Dropbox, and a path that does not
        // exist also returns null instead of throwing.
        if (!TextUtils.isEmpty(encryptedTitle)) {
            String path = parent + File.separator + encryptedTitle;
            DbxPath dbxPath = new DbxPath(path);
            if (DropBoxHelper.isExist(getDbxFileSystem(), dbxPath)) {
                DbxFileInfo fileInfo = getDbxFileSystem().getFileInfo(dbxPath);
                result = new CloudInfo(fileInfo, mAESKey);
            }
        }
        return result;
    }

    @Override
    public void removeChangeEvents(String filePath) {
        // The path argument is not consulted; whichever file is held loses its listener and is
        // closed, so later reads reopen their file.
        if (mFile != null) {
            if (mFileChangeListener != null) {
                mFile.removeListener(mFileChangeListener);
                mFile.close();
                mFile = null;
            }
        }
    }

    @Override
    public void removeFolderChangeEvent(String filePath) {
        try {
            getDbxFileSystem().removePathListener(mFolderChangeListener, new DbxPath(filePath),
                    DbxFileSystem.PathListener.Mode.PATH_OR_CHILD);
        } catch (Throwable e) {
            Logging.print(e);
        }
        super.removeFolderChangeEvent(filePath);
    }

    @Override
    public void rename(String cloudid, String newTitle, boolean isFolder) {
        // Only the last segment changes: /f/old becomes /f/ followed by the encoded newTitle, in
        // the same parent.
        String encryptedTitle = CryptUtil.BASE64Helper.encodeFileName(newTitle, mAESKey);
        DbxPath fileOld = new DbxPath(cloudid);
        DbxPath fileNew = new DbxPath(fileOld.getParent().toString() + File.separator + encryptedTitle);
        getDbxFileSystem().move(fileOld, fileNew);
    }

    @Override
    public void signout() {
        // Runs on the thread pool, so the sync-status check and the unlink stay off the main
        // thread, while onPreExecute shows the dialog first.
        new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progressDialog;
            @Override
            protected Boolean doInBackground(Void... voids) {
                if (!DropBoxHelper.getAccountManager(mContext).hasLinkedAccount()) {
                    // With no linked account there is nothing to unlink, so the app simply
                    // restarts.
                    return true;
                }
                try {
                    // pending uploads: ask the user before unlinking
                    if (getDbxFileSystem().getSyncStatus().upload.inProgress) {
                        return false;
                    }
                    // If the status check or the unlink throws, the result is still true, so the
                    // app restarts anyway.
                    DropBoxHelper.unlink2DB(mContext);
                } catch (Throwable e) {
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // True restarts the app. False means uploads were still pending, so the user is
                // asked, and unlinking and restarting happen only on the positive button.
                if (aBoolean) {
                    Intents.restartApp(mContext);
                } else {
                    FragmentUtil.getDialog(mContext,
                            mContext.getString(R.string.sign_out),
                            mContext.getString(R.string.signout_warning),
                            mContext.getString(android.R.string.cancel),
                            mContext.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        DropBoxHelper.unlink2DB(mContext);
                                        Intents.restartApp(mContext);
                                    }
                                }
                            }).show();
                }
            }

            @Override
            protected void onPreExecute() {
                try {
                    // show can throw when mContext cannot host a window; the error is swallowed
                    // and sign-out goes on without a dialog, which the null check in onPostExecute
                    // allows.
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setMessage(mContext.getString(R.string.signing_out_));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                } catch (Exception e) {}
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public CloudInfo update(String title, String parentId, String cloudId, byte[] content) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // DropBoxHelper encrypts and writes the content to cloudId; title and parentId are not
        // used here.
        return DropBoxHelper.update(mContext, cloudId, content, mAESKey);
    }
}
