/*
 * Runs the app's long background jobs on an IntentService worker thread: export, wiping app data,
 * importing one or many URIs into a cloud folder, moving an encrypted local store up to a
 * signed-in cloud, and uploading files left in an offline box. onHandleIntent chooses the handler
 * from the intent action, and the static starters set that action along with the extras the
 * handlers read back, so both sides must use the same keys. The import, export and upload jobs
 * work through a CloudModel from CloudFactory and read whole files into memory. Progress and
 * results are posted under fixed notification ids, and each begin method shares its id with the
 * matching finish method so the final message replaces the progress one.
 */
package com.mivavan.cloudpager.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.main.MainActivity;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.ImageUtils;
import com.mivavan.cloudpager.utils.Intents;
import com.mivavan.cloudpager.utils.Logging;
import com.b.a.am;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TaskIntentService extends IntentService {

    /**
     * Posts the progress notification for an offline-box upload under id 8005. finishSyncOffline
     * posts under the same id, so its result text replaces this one. FLAG_UPDATE_CURRENT lets a
     * later PendingIntent for MainActivity with request code 0 update the extras of an existing
     * one instead of keeping the old ones.
     */
    final void beginSyncOffline(String cloudName) {
        Logging.print("-----------START SYNC OFFLINE------------");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentText(getString(R.string.uploading_files_from_local_to_cloud, cloudName));
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT));
        mBuilder.setSmallIcon(R.drawable.ic_up_to_cloud);
        Notification notification = mBuilder.build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(8005, notification);
    }

    /**
     * Posts the local-to-cloud progress notification under id 8004, which finishUpToCloud reuses.
     * The text and the follow-up step depend on whether a local key was supplied.
     */
    private void beginUpToCloud(String cloudName, byte[] aesKey) {
        Logging.print("-----------START------------");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        String messageToShow = getString(R.string.uploading_files_from_local_to_cloud, cloudName);
        // A null or zero-length key switches to the "tap here to start" text, and the sign-in
        // reset and restart below are then skipped; for example, an empty byte array takes the
        // same path as null.
        if (aesKey == null || aesKey.length == 0) {
            messageToShow = getString(R.string.tap_here_to_start_uploading_local_to_cloud);
        }
        mBuilder.setContentText(messageToShow);
        mBuilder.setContentTitle(getString(R.string.app_name));
        // Auto-cancel is off, so tapping this notification does not dismiss it; it stays until
        // finishUpToCloud posts its auto-cancelling version under the same id.
        mBuilder.setAutoCancel(false);
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
        mBuilder.setSmallIcon(R.drawable.ic_up_to_cloud);
        Notification notification = mBuilder.build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(8004, notification);
        // Runs only with a usable key and only after the notification is posted, so the user still
        // sees the upload message when the local sign-in flag is cleared and Intents.restartApp is
        // called.
        if (aesKey != null && aesKey.length != 0) {
            CONFIG.LOCAL.setSignin(getApplicationContext(), false);
            Intents.restartApp(this);
        }
    }

    /**
     * Wipes the app's local data, signs out of every cloud, tells the user, clears the default
     * preferences and ends the process. The intent argument is not read.
     */
    private void cleanData(Intent intent) {
        CloudPagerApp app = (CloudPagerApp) getApplication();
        File cloudCache = getCacheDir();
        // The parent of the cache directory is the app's own data folder. Each entry under it is
        // deleted recursively through FileUtil.delete, except the one named lib, which the loop
        // skips.
        File packages = new File(cloudCache.getParent());
        if (packages.exists()) {
            for (String app_pkg : packages.list()) {
                if (app_pkg.equals("lib")) {
                    continue;
                }
                File folderRoot = new File(packages, app_pkg);
                FileUtil.delete(folderRoot);
            }
        }
        // Sign-out runs after the files are gone, so any state it writes is not deleted by the
        // loop above.
        CONFIG.CLOUD.signoutAll(getApplicationContext(), app);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.data_cleaned))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), 0));
        // Id 8002 is used only here, so this message does not replace any upload or export
        // notification.
        nm.notify(8002, builder.build());
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, unlike apply(), so the cleared preferences reach storage
        // before reStartApp kills the process two lines below.
        pre.edit().clear().commit();
        app.initLastPause();
        // Must stay last: it kills the process, so nothing placed after it would run.
        reStartApp(getApplicationContext());
    }

    /**
     * Exports everything through a model built with the key currently held in CONFIG.AESKeyIns,
     * then posts the outcome under id 8003. Both the success and the failure branch use that id,
     * so a new export result replaces the previous one.
     */
    private void exportData(Intent intent) {
        try {
            CloudPagerApp app = (CloudPagerApp) getApplication();
            CloudModel model = CloudFactory.getInstance().newCloud(app, this, CONFIG.AESKeyIns.getAESKey());
            model.exportAll();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            File backupFolder = CONFIG.EXPORT.getExportRoot(this);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // On success, tapping opens the export folder with an ACTION_VIEW intent whose data is
            // a file URI, so the viewer that opens is whatever app handles that URI.
            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.export_finish_message, backupFolder.getAbsolutePath()))
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(backupFolder)), 0));
            nm.notify(8003, builder.build());
        } catch (Throwable e) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            File backupFolder = CONFIG.EXPORT.getExportRoot(this);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.export_failure, backupFolder.getAbsolutePath()))
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, MainActivity.class).setData(Uri.fromFile(backupFolder)), 0));
            nm.notify(8003, builder.build());
            Logging.print(e);
        }
    }

    /**
     * Posts the offline-sync result under id 8005, replacing beginSyncOffline's progress text. The
     * success flag only picks the text; both cases use the same tap target.
     */
    final void finishSyncOffline(boolean success) {
        Logging.print("-----------STOP SYNC OFFLINE------------");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT));
        // False means at least one file threw during the loop in handleSyncOffline, not that all
        // of them failed.
        if (!success) {
            builder.setContentText(getString(R.string.upload_completed_with_some_failed_files));
        } else {
            builder.setContentText(getString(R.string.upload_completed));
        }
        nm.notify(8005, builder.build());
    }

    /**
     * Runs after every local-to-cloud attempt, whether it succeeded or not. It clears the
     * resume-sync flag and the local sign-in in both cases, and deletes the local config only on
     * success, so files that were not uploaded stay with their key.
     */
    private void finishUpToCloud(byte[] aesKey, boolean success) {
        Logging.print("-----------STOP------------");
        // The resume flag is cleared first, so a crash later in this method does not cause the
        // same upload to be resumed again.
        CONFIG.CLOUD.setShoudResumeSync(getApplicationContext(), false);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), 0));
        // Calling setContentIntent again replaces the intent set just above, so the tap opens
        // MainActivity with CLEAR_TOP and NEW_TASK.
        builder.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                0));
        if (!success) {
            builder.setContentText(getString(R.string.upload_completed_with_some_failed_files));
        } else {
            builder.setContentText(getString(R.string.upload_completed));
        }
        // Same id as beginUpToCloud, so the progress notification, which could not be dismissed by
        // tapping, is replaced by this auto-cancelling one.
        nm.notify(8004, builder.build());
        CONFIG.LOCAL.setSignin(getApplicationContext(), false);
        if (success) {
            CONFIG.LOCAL.deleteLocalConfig(getApplicationContext());
        }
    }

    /**
     * Imports one URI into the parent with the given unique id. The extra keys must match the
     * static importData starter, including the "IS_OVERRWRITE" spelling.
     */
    private void handleImport(Intent intent) {
        // A null intent does nothing: no import, no broadcast and no stopSelf.
        if (intent != null) {
            final String uniqueId = intent.getStringExtra("UNIQUE_ID");
            final String uriStr = intent.getStringExtra("URI_STRING");
            final String mimeType = intent.getStringExtra("MIMETYPE");
            byte[] aesKey = intent.getByteArrayExtra("aesKey");
            Uri uri = Uri.parse(uriStr);

            // Missing flags default to false, so a caller that leaves them out gets a file import
            // with no overwrite and no result broadcast.
            final boolean isFolder = intent.getBooleanExtra("IS_FOLDER", false);
            final boolean isOverwrite = intent.getBooleanExtra("IS_OVERRWRITE", false);
            final boolean isSendBroadcast = intent.getBooleanExtra("IS_SEND_BROADCAST", false);

            // messageError starts as the generic error text, so the broadcast always carries a
            // message. On success that text is sent together with a success flag of true.
            boolean successFully = true;
            String messageError = getString(R.string.common_error);
            try {
                CloudPagerApp app = (CloudPagerApp) getApplication();
                // The model uses the key from the intent, not the current key in CONFIG.AESKeyIns,
                // so the caller decides which key the import is done with.
                CloudModel model = CloudFactory.getInstance().newCloud(app, this, aesKey);
                // importData walks folders recursively, so a throw at any depth, from reading,
                // caching or upload, ends the whole import and lands in the catch below.
                importData(this, uri, uniqueId, FileUtil.getFileName(this, uri), mimeType, isFolder, isOverwrite, model, aesKey, isSendBroadcast);
                Logging.print("IMPORT COMPLETED");
            } catch (final Throwable e) {
                successFully = false;
                Logging.print("IMPORT FAILED---------------" + e);
                if (e != null) {
                    messageError = "" + e.getMessage();
                }
            } finally {
                // The temp directory is removed on both success and failure, before the result is
                // broadcast.
                FileUtil.deleteTempDir(this);
                // A file that was not imported is kept, so its edits are not lost.
                if (successFully) {
                    CONFIG.IMPORT.deleteImportFile(this, uri);
                }
            }

            // The broadcast is sent after the finally block, so receivers are notified only once
            // cleanup and any deletion of the import file are done.
            if (isSendBroadcast) {
                CONFIG.BROADCAST.sendImport(this, successFully, TextUtils.isEmpty(messageError) ? getString(R.string.common_error) : messageError);
            }
            stopSelf();
        }
    }

    /**
     * Imports a list of URIs into one parent id with a single model and sends one result for the
     * whole batch. Folder flag and type are worked out per URI here, not passed in by the caller.
     */
    private void handleImportMulti(Intent intent) {
        if (intent != null) {
            final String uniqueId = intent.getStringExtra("UNIQUE_ID");
            // In this action URI_STRING holds a string list, set by importMultiData with
            // putStringArrayListExtra, not the single string used by ACTION_UPLOAD_DATA.
            final ArrayList<String> uriStrArray = intent.getStringArrayListExtra("URI_STRING");
            byte[] aesKey = intent.getByteArrayExtra("aesKey");


            final boolean isOverwrite = intent.getBooleanExtra("IS_OVERRWRITE", false);
            final boolean isSendBroadcast = intent.getBooleanExtra("IS_SEND_BROADCAST", false);

            boolean successFully = true;
            String messageError = getString(R.string.common_error);
            try {
                CloudPagerApp app = (CloudPagerApp) getApplication();
                CloudModel model = CloudFactory.getInstance().newCloud(app, this, aesKey);
                ContentResolver contentResolver = getContentResolver();
                // The first exception ends the loop, so later URIs are not imported. The finally
                // block then keeps every URI's import file; on success it deletes them all.
                for (String uriStr : uriStrArray) {
                    final Uri uri = Uri.parse(uriStr);
                    final boolean isFolder = !"content".equals(uri.getScheme()) && new File(uri.getPath()).isDirectory();
                    // This type is used only to add an extension when the file name has no dot.
                    // importData derives the final type from the name.
                    final String mimeType = contentResolver.getType(uri);
                    importData(this, uri, uniqueId, FileUtil.getFileName(this, uri), mimeType, isFolder, isOverwrite, model, aesKey, isSendBroadcast);
                }
                Logging.print("IMPORT COMPLETED");
            } catch (final Throwable e) {
                successFully = false;
                Logging.print("IMPORT FAILED---------------" + e);
                if (e != null) {
                    messageError = "" + e.getMessage();
                }
            } finally {
                // The same list is walked again to decide about each URI's import file, so it must
                // not be changed while the loop above runs.
                FileUtil.deleteTempDir(this);
                for (String uriStr : uriStrArray) {
                    final Uri uri = Uri.parse(uriStr);
                    if (successFully) {
                        CONFIG.IMPORT.deleteImportFile(this, uri);
                    }
                }
            }

            if (isSendBroadcast) {
                CONFIG.BROADCAST.sendImport(this, successFully, TextUtils.isEmpty(messageError) ? getString(R.string.common_error) : messageError);
            }
            stopSelf();
        }
    }

    /**
     * Moves the encrypted local store into the first signed-in cloud, then records the outcome
     * through finishUpToCloud. Every path through this method ends in exactly one finishUpToCloud
     * call.
     */
    private void handleLocal2Cloud(Intent intent) {
        final byte[] aesKeyLocal = intent.getByteArrayExtra("com.mivavan.cloudpager.EXTRA_AES_LOCAL");
        final byte[] aesKeyCloud = intent.getByteArrayExtra("com.mivavan.cloudpager.EXTRA_AES_CLOUD");
        File localCloud = CONFIG.LOCAL.getLocalCloud(getApplicationContext());
        // With no local store there is nothing to move, so this counts as success, and
        // finishUpToCloud then deletes the local config.
        if (!localCloud.exists()) {
            finishUpToCloud(aesKeyLocal, true);
        } else {
            int cloudType = -1;
            String cloudName = "";
            // cloud types: 1 Dropbox, 0 Google Drive, 5 OneDrive, 3 Box
            if (DropBoxHelper.getAccountManager(getApplicationContext()).hasLinkedAccount()) {
                cloudType = 1;
                cloudName = getString(R.string.dropbox);
            } else if (CONFIG.DRIVE.isSignined(getApplicationContext())) {
                cloudType = 0;
                cloudName = getString(R.string.google_drive);
            } else if (CONFIG.ONEDRIVE.isSignined(getApplicationContext())) {
                cloudType = 5;
                cloudName = getString(R.string.one_drive);
            } else if (CONFIG.BOX.isSignined(getApplicationContext())) {
                cloudType = 3;
                cloudName = getString(R.string.box);
            }
            // With no cloud signed in, this is also reported as success, so the local config is
            // deleted even though no files were moved.
            if (cloudType == -1) {
                finishUpToCloud(aesKeyLocal, true);
            } else {
                try {
                    CloudPagerApp app = (CloudPagerApp) getApplication();
                    final CloudModel model;
                    // The model gets the cloud key when one is given and not empty, and otherwise
                    // falls back to the local key. local2Cloud omits a null key, and a missing
                    // extra reads back as null.
                    if (aesKeyCloud != null && aesKeyCloud.length != 0) {
                        model = CloudFactory.getInstance().newCloud(app, this, aesKeyCloud, cloudType);
                    } else {
                        model = CloudFactory.getInstance().newCloud(app, this, aesKeyLocal, cloudType);
                    }
                    beginUpToCloud(cloudName, aesKeyLocal);
                    // The upload always uses the local key to decode names and decrypt contents,
                    // because the local store was written with it, whatever key the model holds.
                    // The walk starts at the cloud root with success set to true.
                    finishUpToCloud(aesKeyLocal, upLocal2Cloud(model, this, localCloud, model.getRootId(this), aesKeyLocal, true));
                } catch (Throwable e) {
                    Logging.print("==============ERROR==========3 " + e);
                    finishUpToCloud(aesKeyLocal, false);
                }
            }
        }
    }

    /**
     * Uploads files left in the offline box once the current cloud connects, then empties the box.
     * An empty or unlistable box is just deleted and no connection is made.
     */
    private void handleSyncOffline(Intent intent) {
        File offlineBox = FileUtil.getDirectory(getApplicationContext(), "OfflineMivaVanSafeBox");
        if (offlineBox.exists()) {
            File[] files = offlineBox.listFiles();
            if (files == null || files.length == 0) {
                FileUtil.delete(offlineBox);
            } else {
                CloudPagerApp app = (CloudPagerApp) getApplication();
                // The model is built with the key in use. Cloud type 2 skips everything, and the box
                // is left untouched.
                final CloudModel model = CloudFactory.getInstance().newCloud(app, this, CONFIG.AESKeyIns.getAESKey());
                // cloud type 2 is the local storage, nothing to sync
                if (model.getCloudType() != 2) {
                    // All the upload work runs inside onCloudConnected. If the connection fails,
                    // the empty callback leaves the box and its files in place, and no
                    // notification is posted.
                    model.connnect(null, new CloudInterface.CloudConnectionCallbacks() {
                        @Override
                        public void onCloudConnected(AccountInfo info) {
                            beginSyncOffline(model.getCloudName());
                            // The box is listed again inside the callback instead of reusing the
                            // array from above, so files added or removed before the connection
                            // completes are taken into account.
                            File offlineBox = FileUtil.getDirectory(getApplicationContext(), "OfflineMivaVanSafeBox");
                            if (offlineBox.exists()) {
                                File[] files = offlineBox.listFiles();
                                if (files == null || files.length == 0) {
                                    FileUtil.delete(offlineBox);
                                } else {
                                    boolean successFully = true;
                                    try {
                                        DBHelper dbHelper = DBHelper.getInstance(TaskIntentService.this);
                                        for (File file : files) {
                                            // Each box file is looked up by its absolute path in
                                            // the hierarchy table, which holds its title, mime
                                            // type, folder flag and parent.
                                            final CloudInfo cloudInfo = dbHelper.getHiearichyFile(file.getAbsolutePath());
                                            if (cloudInfo != null) {
                                                String parentId = cloudInfo.parentUniqueId;
                                                // An item with no recorded parent goes under the
                                                // cloud root.
                                                if (TextUtils.isEmpty(parentId)) {
                                                    parentId = model.getRootId(getApplicationContext());
                                                }

                                                // The current key decrypts each file, and
                                                // model.shouldUpdateContent() is passed in the slot
                                                // syncOffline names isSendBroadcast.
                                                syncOffline(getApplicationContext(), Uri.fromFile(file), parentId, cloudInfo.title, cloudInfo.mimeType, cloudInfo.isFolder, false, model, CONFIG.AESKeyIns.getAESKey(), model.shouldUpdateContent());
                                            }
                                            // Caches keyed by the file's path are cleared and the
                                            // file is deleted whether or not it had a hierarchy
                                            // record, so a file with no record is dropped without
                                            // being uploaded.
                                            ImageUtils.getInstanceCache(getApplicationContext()).clearMemoryCache(file.getAbsolutePath());
                                            ImageUtils.getInstanceCache(getApplicationContext()).clearDiskCache(getApplicationContext(), file.getAbsolutePath());
                                            file.delete();
                                        }
                                        // Reached only when every file went through without a
                                        // throw; then success is broadcast and the box folder is
                                        // removed.
                                        CONFIG.BROADCAST.sendImport(getApplicationContext(), true, "");
                                        FileUtil.delete(offlineBox);
                                    } catch (Throwable e) {
                                        successFully = false;
                                        Logging.print(e);
                                    }
                                    finishSyncOffline(successFully);
                                }
                            }
                        }

                        @Override
                        public void onCloudConnectionFailed(String err) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the cloud entry for one URI and then either recurses into a local folder's children
     * or uploads the file's bytes. Thumbnails or text are cached under both the new id and the
     * parent id. Any exception is passed to the caller.
     */
    private void importData(Context context, Uri uri, String uniqueId, String fileName,
                       String mimeType, boolean isFolder, boolean isOverwrite,
                       CloudModel model, byte[] aesKey, boolean isSendBroadcast) throws am, IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        ByteArrayOutputStream arrOs = null;
        InputStream inp = null;
        final String uriStr = uri.getPath();
        Logging.print("IMPORT---------------" + uri.toString() + Thread.currentThread().getName());
        // The name is read again from the URI, and this value is used from here on, not the
        // fileName argument.
        String fName = FileUtil.getFileName(context, uri);
        // A file name without a dot gets the default extension for mimeType. For example, notes
        // with a text type gets an extension appended, notes.txt is left as it is, and folders are
        // never changed.
        if (!fName.contains(".") && !isFolder) {
            fName += CONFIG.MIMETYPE.getDefaultMimeExtension(context, mimeType);
        }
        // From here the type is derived from the final name, so the type passed in only matters
        // for the extension step above.
        mimeType = FileUtil.getMimeType(fName);
        // The entry is created before any content is read, so a folder's id exists to serve as the
        // parent of its children, and a file's id exists for the update call.
        CloudInfo cloudInfo = model.newEmptyFile(uniqueId, fName, isFolder, isOverwrite, null);
        CONFIG.BROADCAST.sendImport(this, isSendBroadcast, "");
        // check and delete if existed
        DBHelper.getInstance(context).deleteHiearichyFile(uriStr);
        if (isFolder) {
            {
                File currentFolder = new File(uriStr);
                DBHelper.getInstance(context).deleteHiearichyFile(uriStr);
                if (currentFolder.exists()) {
                    final File[] children = currentFolder.listFiles();
                    // An unlistable folder ends this call quietly, leaving its cloud entry created
                    // but empty.
                    if (children == null) {
                        return;
                    }
                    for (final File file : children) {
                        // Each child is imported under the new folder's id with a type taken from
                        // its own name, so recursion depth follows the depth of the local tree.
                        importData(context, Uri.fromFile(file), cloudInfo.uniqueId, FileUtil.getFileName(context, uri), FileUtil.getMimeType(file.getName()), file.isDirectory(), isOverwrite, model, aesKey, isSendBroadcast);
                    }
                }
            }
        } else {
            try {
                arrOs = new ByteArrayOutputStream();
                // The whole file is buffered in memory before anything is uploaded, so memory use
                // grows with file size.
                inp = (FileInputStream) FileUtil.getInputStream(context, uri);
                int n;
                final byte[] buffer = new byte[5 * 1024];
                while ((n = inp.read(buffer)) != -1) {
                    arrOs.write(buffer, 0, n);
                }
                byte[] fileContent = arrOs.toByteArray();
                if (mimeType.contains("image")) {
                    // Set up the Image size
                    final Point screenSize = DeviceUtil.getScreenSize(context);
                    // Thumbnail target is screen width divided by the column count and then by
                    // two, in integer steps: a 1080 px wide screen with 3 columns gives 1080 / 3 =
                    // 360, then 180 px for both width and height.
                    Bitmap newB = ImageUtils.decodeSampledBitmapFromResource(fileContent, screenSize.x / CONFIG.SCREEN.getNumsColumns(context)/2, screenSize.x / CONFIG.SCREEN.getNumsColumns(context)/2);
                    if (newB != null) {
                        // The bitmap is stored under the new item's id and under the parent's id,
                        // so the parent's cached preview becomes this latest image.
                        ImageUtils.getInstanceCache(context).addBitmapToMemoryCache(cloudInfo.uniqueId, newB);
                        ImageUtils.getInstanceCache(context).addBitmapToDiskCache(cloudInfo.uniqueId, newB);
                        ImageUtils.getInstanceCache(context).addBitmapToMemoryCache(uniqueId, newB);
                        ImageUtils.getInstanceCache(context).addBitmapToDiskCache(uniqueId, newB);
                    }
                } else if (mimeType.contains("text")) {
                    // Text is decoded with the platform default charset and cached under the same
                    // two keys as images.
                    ImageUtils.getInstanceCache(context).addStringToMemoryCache(cloudInfo.uniqueId, new String(fileContent));
                    ImageUtils.getInstanceCache(context).addStringToDiskCache(cloudInfo.uniqueId, new String(fileContent));
                    ImageUtils.getInstanceCache(context).addStringToMemoryCache(uniqueId, new String(fileContent));
                    ImageUtils.getInstanceCache(context).addStringToDiskCache(uniqueId, new String(fileContent));
                }
                // The content is sent last, after the entry exists and the caches are filled, and
                // the success broadcast follows only if this returns.
                model.update(cloudInfo.title, uniqueId, cloudInfo.uniqueId, fileContent);
                CONFIG.BROADCAST.sendImport(this, true, "");
            } finally {
                // Close failures are ignored so they cannot hide the exception from the try block.
                if (inp != null) {
                    try {
                        inp.close();
                    } catch (IOException e) {
                    }
                }
                if (arrOs != null) {
                    try {
                        arrOs.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Starts this service to perform the given action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void start(Context context, String action) {
        // Starts the service with only an action and no extras, which fits the actions whose
        // handlers read no extras, such as export and clean.
        Intent intent = new Intent(context, TaskIntentService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Builds the single-import intent. Its extra keys are the ones handleImport reads, including
     * the IS_OVERRWRITE spelling, so a rename must change both.
     */
    public static void importData(Context context, String uniqueId, byte[] aesKey, String uriStr, String mimeType, boolean isFolder, boolean isOverwrite, boolean isSendBroadcast) {
        Intent intent = new Intent(context, TaskIntentService.class);
        intent.setAction("com.mivavan.cloudpager.ACTION_UPLOAD_DATA");
        intent.putExtra("aesKey", aesKey);
        intent.putExtra("UNIQUE_ID", uniqueId);
        intent.putExtra("URI_STRING", uriStr);
        intent.putExtra("MIMETYPE", mimeType);
        intent.putExtra("IS_FOLDER", isFolder);
        intent.putExtra("IS_OVERRWRITE", isOverwrite);
        intent.putExtra("IS_SEND_BROADCAST", isSendBroadcast);
        context.startService(intent);
    }

    /**
     * Builds the batch-import intent; uriEncode must hold strings, because handleImportMulti reads
     * it back with getStringArrayListExtra.
     */
    public static void importMultiData(Context context, String uniqueId, byte[] aesKey, boolean isOverwrite, boolean isSendBroadcast, ArrayList uriEncode) {
        Intent intent = new Intent(context, TaskIntentService.class);
        intent.setAction("com.mivavan.cloudpager.ACTION_IMPORT_MULTI_DATA");
        intent.putExtra("aesKey", aesKey);
        intent.putExtra("UNIQUE_ID", uniqueId);
        intent.putStringArrayListExtra("URI_STRING", uriEncode);
        intent.putExtra("IS_OVERRWRITE", isOverwrite);
        intent.putExtra("IS_SEND_BROADCAST", isSendBroadcast);
        context.startService(intent);
    }

    /**
     * A null key is left out of the intent instead of being stored. The handler reads a missing
     * extra as null and then uses the local key for the model.
     */
    public static void local2Cloud(Context context, byte[] cloudAES, byte[] localAES) {
        Intent intent = new Intent(context, TaskIntentService.class);
        if (cloudAES != null)
            intent.putExtra("com.mivavan.cloudpager.EXTRA_AES_CLOUD", cloudAES);
        if (localAES != null)
            intent.putExtra("com.mivavan.cloudpager.EXTRA_AES_LOCAL", localAES);
        intent.setAction("com.mivavan.cloudpager.ACTION_LOCAL_TO_CLOUD");
        context.startService(intent);
    }

    public TaskIntentService() {
        // The name passed to IntentService is used for its worker thread, on which onHandleIntent
        // runs one intent at a time.
        super("TaskService");
    }

    /**
     * Walks the local store recursively. Stored names are decoded and contents decrypted with
     * aesKey before the upload. A file is deleted locally only after its update call returns, and a
     * folder only when all of it was uploaded. Returns false when anything was not uploaded.
     */
    private boolean upLocal2Cloud(final CloudModel model, final Context context, final File parent, final String parentId, final byte[] aesKey, boolean success) {
        // Recursively uploads one local folder under parentId. The success argument is the running
        // result; callers pass true.
        File[] fileList = parent.listFiles();
        for (File file : fileList) {
            // The name is decoded outside the try blocks below, so a decoding failure ends the
            // whole walk and reaches handleLocal2Cloud's catch, which reports failure.
            String fileName = CryptUtil.BASE64Helper.decodeFileName(file.getName(), aesKey);
            try {
                if (file.isDirectory()) {
                    // The cloud folder is created before recursing so its id can become the parent
                    // of everything inside it.
                    CloudInfo folder = model.newEmptyFile(parentId, fileName, file.isDirectory(), false, null);
                    // The child walk starts again from true, so one bad file deep in the tree
                    // keeps this folder and, through success, every folder above it.
                    if (upLocal2Cloud(model, context, file, folder.uniqueId, aesKey, true)) {
                        FileUtil.delete(file);
                    } else {
                        success = false;
                    }
                } else {
                    FileInputStream inp = null;
                    ByteArrayOutputStream arrOs = new ByteArrayOutputStream();
                    try {
                        inp = (FileInputStream) FileUtil.getInputStream(context, Uri.fromFile(file));
                        int n;
                        final byte[] buffer = new byte[5 * 1024];
                        while ((n = inp.read(buffer)) != -1) {
                            // Zero-byte reads are skipped; the loop only ends when read returns
                            // -1.
                            if (n > 0) {
                                arrOs.write(buffer, 0, n);
                            }
                        }
                        byte[] fileContentCloud = arrOs.toByteArray();
                        // Local files hold ciphertext, and the plain bytes are what get created,
                        // cached and uploaded.
                        byte[] fileContent = CryptUtil.AES.decrypt(aesKey, fileContentCloud);
                        // Unlike importData, the content is also passed to newEmptyFile here.
                        final CloudInfo fileCreated = model.newEmptyFile(parentId, fileName, file.isDirectory(), false, fileContent);
                        String mimeType = FileUtil.getMimeType(fileName);
                        if (mimeType.contains("image")) {
                            // Set up the Image size
                            final Point screenSize = DeviceUtil.getScreenSize(context);

                            // Same thumbnail size rule as importData: screen width / columns / 2.
                            Bitmap newB = ImageUtils.decodeSampledBitmapFromResource(fileContent, screenSize.x / CONFIG.SCREEN.getNumsColumns(context)/2, screenSize.x / CONFIG.SCREEN.getNumsColumns(context)/2);
                            if (newB != null) {
                                ImageUtils.getInstanceCache(context).addBitmapToMemoryCache(fileCreated.uniqueId, newB);
                                ImageUtils.getInstanceCache(context).addBitmapToDiskCache(fileCreated.uniqueId, newB);
                                // As in importData, the parent id also gets this thumbnail, so
                                // after a folder's walk the parent's preview is its last uploaded
                                // image.
                                ImageUtils.getInstanceCache(context).addBitmapToMemoryCache(parentId, newB);
                                ImageUtils.getInstanceCache(context).addBitmapToDiskCache(parentId, newB);
                            }
                        } else if (mimeType.contains("text")) {
                            ImageUtils.getInstanceCache(context).addStringToMemoryCache(fileCreated.uniqueId, new String(fileContent));
                            ImageUtils.getInstanceCache(context).addStringToDiskCache(fileCreated.uniqueId, new String(fileContent));
                            ImageUtils.getInstanceCache(context).addStringToMemoryCache(parentId, new String(fileContent));
                            ImageUtils.getInstanceCache(context).addStringToDiskCache(parentId, new String(fileContent));
                        }
                        // The local copy is deleted only after update returns without a throw, so
                        // a failed upload leaves the encrypted file for a later attempt.
                        model.update(fileCreated.title, parentId, fileCreated.uniqueId, fileContent);
                        file.delete();
                    } catch (Throwable e) {
                        Logging.print("==============ERROR==========2 " + e);
                        success = false;
                    } finally {
                        if (inp != null) {
                            try {
                                inp.close();
                            } catch (IOException e) {
                            }
                        }
                        if (arrOs != null) {
                            try {
                                arrOs.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Uploads one offline-box item under uniqueId. A folder's children are handled only if they
     * have hierarchy records, and a file is decrypted with aesKey, cached, uploaded and deleted.
     * Exceptions go to the caller, which stops the whole sync.
     */
    final void syncOffline(Context context, Uri uri, String uniqueId, String fileName,
                           String mimeType, boolean isFolder, boolean isOverwrite,
                           CloudModel model, byte[] aesKey, boolean isSendBroadcast) throws am, IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        ByteArrayOutputStream arrOs = null;
        InputStream inp = null;
        final String uriStr = uri.getPath();
        Logging.print("SYNC OFFLINE FILE---------------" + uri.toString());
        CloudInfo cloudInfo = model.newEmptyFile(uniqueId, fileName, isFolder, isOverwrite, null);
        CONFIG.BROADCAST.sendImport(this, isSendBroadcast, "");
        // check and delete if existed
        DBHelper.getInstance(context).deleteHiearichyFile(uriStr);
        {
            final File currentFolder = new File(uriStr);
            final DBHelper helper = DBHelper.getInstance(context);
            if (isFolder) {
                if (currentFolder.exists()) {
                    final File[] children = currentFolder.listFiles();
                    if (children != null) {
                        for (final File f : children) {
                            // Children are looked up by absolute path, and their title, folder
                            // flag and, through the title, mime type come from that record instead
                            // of the file name on disk.
                            final CloudInfo fInfo = helper.getHiearichyFile(f.getAbsolutePath());
                            if (fInfo != null) {
                                syncOffline(context, Uri.fromFile(f), cloudInfo.uniqueId, fInfo.title, FileUtil.getMimeType(fInfo.title), fInfo.isFolder, isOverwrite, model, aesKey, isSendBroadcast);
                                // After a child is synced, its row and its path-keyed caches are
                                // removed, just as handleSyncOffline does for top-level items.
                                DBHelper.getInstance(context).deleteHiearichyFile(f.getAbsolutePath());
                                ImageUtils.getInstanceCache(getApplicationContext()).clearMemoryCache(f.getAbsolutePath());
                                ImageUtils.getInstanceCache(getApplicationContext()).clearDiskCache(getApplicationContext(), f.getAbsolutePath());
                            } else {
                                // delete
                                FileUtil.delete(f);
                            }
                        }
                    }
                }
                // The folder's own row is removed again after its children, since the child loop
                // does not touch it.
                DBHelper.getInstance(context).deleteHiearichyFile(uriStr);
            } else {
                try {
                    arrOs = new ByteArrayOutputStream();
                    inp = (FileInputStream) FileUtil.getInputStream(context, uri);
                    int n;
                    final byte[] buffer = new byte[5 * 1024];
                    while ((n = inp.read(buffer)) != -1) {
                        arrOs.write(buffer, 0, n);
                    }
                    // Unlike importData, the bytes on disk are encrypted and are decrypted here
                    // before caching and upload.
                    byte[] fileContent = CryptUtil.AES.decrypt(aesKey, arrOs.toByteArray());
                    if (mimeType.contains("image")) {
                        // Set up the Image size
                        final Point screenSize = DeviceUtil.getScreenSize(context);
                        Bitmap newB = ImageUtils.decodeSampledBitmapFromResource(fileContent, screenSize.x / CONFIG.SCREEN.getNumsColumns(context)/2, screenSize.x / CONFIG.SCREEN.getNumsColumns(context)/2);
                        if (newB != null) {
                            ImageUtils.getInstanceCache(context).addBitmapToMemoryCache(cloudInfo.uniqueId, newB);
                            ImageUtils.getInstanceCache(context).addBitmapToDiskCache(cloudInfo.uniqueId, newB);
                            ImageUtils.getInstanceCache(context).addBitmapToMemoryCache(uniqueId, newB);
                            ImageUtils.getInstanceCache(context).addBitmapToDiskCache(uniqueId, newB);
                        }
                    } else if (mimeType.contains("text")) {
                        ImageUtils.getInstanceCache(context).addStringToMemoryCache(cloudInfo.uniqueId, new String(fileContent));
                        ImageUtils.getInstanceCache(context).addStringToDiskCache(cloudInfo.uniqueId, new String(fileContent));
                        ImageUtils.getInstanceCache(context).addStringToMemoryCache(uniqueId, new String(fileContent));
                        ImageUtils.getInstanceCache(context).addStringToDiskCache(uniqueId, new String(fileContent));
                    }
                    model.update(cloudInfo.title, uniqueId, cloudInfo.uniqueId, fileContent);
                    // The local file is deleted only after update succeeds.
                    FileUtil.delete(currentFolder);
                    // Sent only after update and the local delete both succeed.
                    CONFIG.BROADCAST.sendImport(this, true, "");
                } finally {
                    if (inp != null) {
                        try {
                            inp.close();
                        } catch (IOException e) {
                        }
                    }
                    if (arrOs != null) {
                        try {
                            arrOs.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time. A null intent or an action not listed
        // here is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivavan.cloudpager.ACTION_EXPORT_DATA".equals(action)) {
                exportData(intent);
            } else if ("com.mivavan.cloudpager.ACTION_CLEAN_DATA".equals(action)) {
                cleanData(intent);
            } else if ("com.mivavan.cloudpager.ACTION_UPLOAD_DATA".equals(action)) {
                handleImport(intent);
            } else if ("com.mivavan.cloudpager.ACTION_IMPORT_MULTI_DATA".equals(action)) {
                handleImportMulti(intent);
            } else if ("com.mivavan.cloudpager.ACTION_LOCAL_TO_CLOUD".equals(action)) {
                handleLocal2Cloud(intent);
            } else if ("com.mivavan.cloudpager.ACTION_SYNC_OFFLINE".equals(action)) {
                handleSyncOffline(intent);
            }
        }
    }

    public void reStartApp(Context context) {
        // Kills this app's own process by its pid; nothing after the call in the caller runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
