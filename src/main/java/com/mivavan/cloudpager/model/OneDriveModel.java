/*
 * Connects the shared cloud model to one storage service and forwards file work to OneDriveHelper.
 * connnect first calls liveClient.a without an activity, and falls back to login, which calls it
 * with one. Either path hands a connected session to saveSession on a new thread. saveSession
 * keeps the session and a client on the app object, stores the user's email once, then makes sure
 * a root folder exists and saves its id in CONFIG.ONEDRIVE. The other methods pass the app object
 * and the AES key from construction to the helper, and read account, user and root ids back from
 * stored settings.
 */
package com.mivavan.cloudpager.model;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.OneDriveHelper;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.Intents;
import com.mivavan.cloudpager.utils.Logging;
import com.b.a.aa;
import com.b.a.ah;
import com.b.a.am;
import com.b.a.ao;
import com.b.a.v;
import com.b.a.y;
import com.b.a.z;
import com.dropbox.sync.android.DbxException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class OneDriveModel extends CloudModel {

    public OneDriveModel(CloudPagerApp cloudPagerApp, byte[] aesKey, Context context) {
        super(cloudPagerApp, aesKey, context);
    }

    /**
     * Finds the root folder id in three stages, each of which runs only while root is still empty:
     * check the stored id, then look the folder up by its fixed name under the fixed parent path,
     * then create it. For example, if the stored folder was deleted, root becomes null, the name
     * lookup finds nothing or fails, and a new folder is created and saved. Errors in the first
     * two stages are only logged, but an error from creation reaches saveSession's caller.
     */
    private void createRootFolder(aa client) throws am, DbxException.NotFound, JSONException {
        String root = CONFIG.ONEDRIVE.getRoot(mContext);
        try {
            if (!TextUtils.isEmpty(root)) {
                // If the service answers with an error (the stored folder is gone), the lookup and
                // create steps run. If the request itself fails, root keeps the stored id, which
                // is saved again.
                CloudInfo info = OneDriveHelper.queryById(mContext, client, root, true);
                root = info.uniqueId;
            }
        } catch (Throwable t) {
            Logging.print(t);
            if (!(t instanceof am)) {
                root = null;
            }
        }


        CloudInfo info = null;
        try {
            if (TextUtils.isEmpty(root)) {
                // If the lookup fails or yields no id, the catch below leaves root empty, so the
                // next stage creates the folder.
                info = OneDriveHelper.queryByEncryptedName(mContext, mCloudPagerApp, "me/skydrive", "MivaVanSafeBox", true);
                root = info.uniqueId;
            }
        } catch (Throwable t) {
            Logging.print(t);
        }

        if (TextUtils.isEmpty(root)) {
            // Exceptions here are not caught, so they leave saveSession, and connnect and login
            // report them through onCloudConnectionFailed.
            info = OneDriveHelper.newFile(mCloudPagerApp, mContext, null, "me/skydrive", "MivaVanSafeBox", true, false, null);
            root = info.uniqueId;
            // called from a worker thread, so the toast is posted to the main thread
            final String message = mContext.getString(com.mivavan.cloudpager.R.string.root_created);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Only a non-empty id is written, so a stage that yields no id never replaces the stored
        // root with an empty value.
        if (!TextUtils.isEmpty(root)) {
            CONFIG.ONEDRIVE.setRoot(mContext, root);
        }

    }

    /**
     * Built only from stored settings, so it shows the email that saveSession recorded. User id
     * and display name are both that email, and the type 5 matches getCloudType.
     */
    final AccountInfo getAccountInfo() {
        AccountInfo ai = new AccountInfo();
        ai.cloudtype = 5;
        ai.userId = CONFIG.ONEDRIVE.getEmail(mContext);
        ai.displayName = CONFIG.ONEDRIVE.getEmail(mContext);
        return ai;
    }

    /**
     * Second sign-in attempt, made with an activity; connnect falls back to it. A null activity
     * fails at once with an empty message. Only the status ao.CONNECTED leads on to saveSession,
     * which runs on a new thread, and the callbacks hear of success only after it returns, on that
     * thread. Every callback call is null-checked, so callbacks may be null.
     */
    final void login(Activity activity, v liveClient, final CloudInterface.CloudConnectionCallbacks callbacks) {
        if (activity == null) {
            if (callbacks != null)
                callbacks.onCloudConnectionFailed("");
        } else {
            liveClient.a(activity, Arrays.asList(CONFIG.ONEDRIVE.SCOPES), new z() {
                @Override
                public void onAuthComplete(ao aoStatus, final ah session, Object userState) {
                    if (aoStatus == ao.CONNECTED) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Any throwable from storing the session or setting up the
                                    // root is reported with its message, and the success call is
                                    // skipped.
                                    saveSession(session);
                                } catch (Throwable e) {
                                    if (callbacks != null)
                                        callbacks.onCloudConnectionFailed(e.getMessage());
                                    return;
                                }
                                if (callbacks != null)
                                    callbacks.onCloudConnected(getAccountInfo());
                            }
                        }).start();
                    } else if (callbacks != null) {
                        callbacks.onCloudConnectionFailed(mContext.getString(R.string.common_error));
                    }
                }

                @Override
                public void onAuthError(y exception, Object userState) {
                    if (callbacks != null)
                        callbacks.onCloudConnectionFailed(exception.getMessage());
                }
            });
        }
    }

    /**
     * Returns without storing anything when the app object or the session is null, and its callers
     * then still report success. Otherwise the session and a client built from it are put on the
     * app object before the user and root steps run. The email is fetched only when none is stored
     * yet.
     */
    final void saveSession(ah session) throws am, DbxException.NotFound, JSONException {
        if (mCloudPagerApp == null || session == null) {
            return;
        }
        mCloudPagerApp.setOneDriveSession(session);
        aa client = new aa(session);
        mCloudPagerApp.setOneDriveConnectClient(client);

        if (TextUtils.isEmpty(CONFIG.ONEDRIVE.getEmail(mContext))) {
            OneDriveHelper.saveOneDriveUser(mContext, client);
        }

        createRootFolder(client);
    }

    @Override
    public void addFileChangeEvent(String folderId, CloudInterface.OnFileChangeEvent event) {
    }

    @Override
    public void connnect(final Activity activity, final CloudInterface.CloudConnectionCallbacks callbacks) {
        try {
            final v liveClient = new v(mContext, "000000004C138E05");
            mCloudPagerApp.setOneDriveAuthClient(liveClient);
            liveClient.a(Arrays.asList(CONFIG.ONEDRIVE.SCOPES), new z() {
                @Override
                public void onAuthComplete(ao aoStatus, final ah session, Object userState) {
                    if (aoStatus == ao.CONNECTED) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Same handling as in login: a failure is reported with its
                                    // message, and the success call happens only when saving
                                    // completed.
                                    saveSession(session);
                                } catch (Throwable e) {
                                    if (callbacks != null)
                                        callbacks.onCloudConnectionFailed(e.getMessage());
                                    return;
                                }
                                if (callbacks != null)
                                    callbacks.onCloudConnected(getAccountInfo());
                            }
                        }).start();
                    } else {
                        login(activity, liveClient, callbacks);
                    }
                }

                @Override
                public void onAuthError(y exception, Object userState) {
                    login(activity, liveClient, callbacks);
                }
            });
        } catch (Throwable t) {
            if (callbacks != null)
                callbacks.onCloudConnectionFailed(t.getMessage());
            Logging.print(t);
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
            }
        }).start();

    }

    @Override
    public void delete(String parentId, String uniquePathInfo, boolean isFolder) {
        // The helper removes the item on the server first, then the superclass delete runs with
        // the same arguments.
        OneDriveHelper.delete(mCloudPagerApp, parentId, uniquePathInfo, mAESKey, isFolder);
        super.delete(parentId, uniquePathInfo, isFolder);
    }


    @Override
    public byte[] download(String filePathInfo) {
        return OneDriveHelper.getFileContent(mCloudPagerApp, mAESKey, filePathInfo);
    }

    @Override
    public String getCloudName() {
        return mContext.getString(com.mivavan.cloudpager.R.string.one_drive);
    }

    @Override
    public int getCloudType() {
        // Same code that getAccountInfo stores in AccountInfo.cloudtype.
        return 5;
    }

    @Override
    public byte[] getRawContentsInTextViewerMode(String filePathInfo) {
        // Returns the same bytes as download, fetched through the helper with the AES key.
        return OneDriveHelper.getFileContent(mCloudPagerApp, mAESKey, filePathInfo);
    }

    @Override
    public String getRootId(Context context) {
        return CONFIG.ONEDRIVE.getRoot(context);
    }

    @Override
    public String getUserId(Context context) {
        return CONFIG.ONEDRIVE.getEmail(context);
    }

    @Override
    public boolean havingDataInCloud() throws JSONException {
        // True when listing the root id with an empty name returns at least one entry.
        return (list(getRootId(mContext), "")).size() > 0;
    }

    @Override
    public List list(String path, String name) throws JSONException {
        // Forwards to the helper with the AES key; havingDataInCloud calls this with the root id
        // and an empty name.
        return OneDriveHelper.list(mCloudPagerApp, mAESKey, path, name);
    }

    @Override
    public CloudInfo move(String currentOneDrivePath, String targetFolderOneDrivePath) throws am {
        return OneDriveHelper.move(mCloudPagerApp, currentOneDrivePath, targetFolderOneDrivePath, mAESKey);
    }

    @Override
    public CloudInfo newEmptyFile(String parentId, String decryptFileName, boolean isDirectory, boolean override, byte[] data) {
        // A null parent means no root id is stored yet, so the call fails with the wait-for-root
        // message and creates nothing.
        try {
            if (parentId == null) {
                throw new Throwable(mContext.getString(com.mivavan.cloudpager.R.string.wait_to_create_root));
            }
            return OneDriveHelper.newFile(mCloudPagerApp, mContext, mAESKey, parentId, decryptFileName, isDirectory, override, data);
        } catch (Throwable e) {
            // Every throwable, this one included, is rethrown unwrapped through sneakyThrow even
            // though the method declares none; the outer throw is never reached because
            // sneakyThrow always throws.
            throw OneDriveModel.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public CloudInfo queryByEncryptName(String parentId, String encryptName, boolean isDirectory) {
        return OneDriveHelper.queryByEncryptedName(mContext, mCloudPagerApp, parentId, encryptName, isDirectory);
    }

    @Override
    public void removeChangeEvents(String folderId) {

    }

    @Override
    public void rename(String onedrivePath, String newName, boolean isDirectory) throws am, JSONException {
        OneDriveHelper.rename(mCloudPagerApp, mAESKey, newName, onedrivePath, isDirectory);
    }

    @Override
    public boolean shouldCacheFullImage() {
        return true;
    }

    @Override
    public boolean shouldUpdateContent() {
        return true;
    }

    @Override
    public void signout() {
        // Clears the stored sign-in through CONFIG first, then restarts the app.
        CONFIG.ONEDRIVE.signout(mContext, mCloudPagerApp);
        Intents.restartApp(mContext);
    }

    @Override
    public CloudInfo update(String fileTitle, String parentId, String filePathInfo, byte[] data) throws am, IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return OneDriveHelper.update(mCloudPagerApp, mAESKey, fileTitle, parentId, filePathInfo, data);
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type parameter is erased at run time, so no check happens and checked
        // exceptions pass through as they are.
        throw (T) thrown;
    }

}
