/*
 * Runs as a foreground service that watches one local folder and sends whatever appears in it to
 * the current cloud. The static start, stop and change methods send action intents, and
 * onStartCommand turns them into startObservering, stopObserving or changePath. Files already in
 * the folder, and later each CREATE or MOVED_TO event, go through onChange. onChange connects a
 * cloud model and calls importData, which finds or creates a cloud folder named after the watched
 * folder under the root and queues the upload with TaskIntentService. Without an AES key nothing
 * is uploaded, and the notification offers the PIN screen instead.
 */
package com.mivavan.cloudpager.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.filechooser.FileUtils;
import com.mivavan.cloudpager.main.MainActivity;
import com.mivavan.cloudpager.main.PINActivity;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.Logging;
import com.mivavan.util.PrefUtils;

import java.io.File;

public class ObserverService extends Service {

    public static final String ACTION_START = "com.mivavan.cloudpager.ObserverService.ACTION_START";
    public static final String ACTION_STOP = "com.mivavan.cloudpager.ObserverService.ACTION_STOP";
    public static final String ACTION_CHANGE_PATH = "com.mivavan.cloudpager.ObserverService.ACTION_CHANGE_PATH";
    public static final String EXTRA_CHANGE_PATH = "com.mivavan.cloudpager.ObserverService.EXTRA_CHANGE_PATH";
    public static final String ACTION_GET_AESKEY = "com.mivavan.cloudpager.ObserverService.ACTION_GET_AESKEY";
    /**
     * Non-null only while watching; changePath, stopObserving and onDestroy each stop it and set
     * it to null.
     */
    private FileObserver mFileObserver;
    /**
     * Folder being watched; its name also becomes the cloud folder name in importData.
     */
    String mMonitorPath;
    /**
     * When null or empty, onChange skips every file; startObservering fills it from
     * CONFIG.AESKeyIns if it is missing.
     */
    byte[] mAESKey;

    /**
     * Sends ACTION_CHANGE_PATH to a running or newly started instance, where changePath handles
     * it.
     */
    public static void change(Context con, String path) {
        Intent intent = new Intent(con, ObserverService.class);
        intent.setAction(ACTION_CHANGE_PATH);
        intent.putExtra(EXTRA_CHANGE_PATH, path);
        con.startService(intent);
    }

    /**
     * The observer is dropped first so that startObservering takes the new path instead of keeping
     * the old one.
     */
    private void changePath(String path) {
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
            mFileObserver = null;
        }
        startObservering(path);
    }

    /**
     * Builds the intent that opens PINActivity in verification mode with action ACTION_GET_AESKEY,
     * a cloud type and the current user id. The cloud type is 2 when local sign-in is on, and that
     * is also saved as current; otherwise 1 with a linked Dropbox account, also saved; otherwise 0
     * when CONFIG.DRIVE reports a sign-in; otherwise 2. FLAG_ACTIVITY_NEW_TASK is needed because
     * the activity is started from outside an activity.
     */
    private Intent getPINIntent() {
        int cloudtype;
        if (CONFIG.LOCAL.isSignin(getApplicationContext())) {
            cloudtype = 2;
            CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), 2);
        } else {
            cloudtype = 2;
            if (DropBoxHelper.getAccountManager(getApplicationContext()).hasLinkedAccount()) {
                cloudtype = 1;
                CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), 1);
            } else if (CONFIG.DRIVE.isSignined(getApplicationContext())) {
                cloudtype = 0;
            }
        }

        return new Intent(this, PINActivity.class).setAction(ObserverService.ACTION_GET_AESKEY).putExtra("extra_mode",
                PINActivity.MODE.VERIFICATION.name()).putExtra("EXTRA_CLOUD_TYPE", cloudtype).putExtra("EXTRA_USER_ID", CONFIG.CLOUD.getCurrentUserId(getApplicationContext()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Uses the watched folder's name, not the file's, as the cloud folder name, so a file
     * /sdcard/Box/a.jpg is sent to a folder named Box under the root. The lookup by encrypted name
     * runs in the background; an error there is logged and treated as not found. In onPostExecute
     * a missing folder is created first, then the file is queued with the folder id, its file URI,
     * MIME type, directory flag and the override preference.
     */
    final void importData(final String filePath) {
        final File dir = new File(mMonitorPath);
        final String name = dir.getName();
        final CloudModel cloudModel = CloudFactory.getInstance().newCloud((CloudPagerApp) getApplication(), this, mAESKey);
        final String root = cloudModel.getRootId(getApplicationContext());
        new AsyncTask<Void, Void, CloudInfo>() {
            @Override
            protected CloudInfo doInBackground(Void... params) {
                CloudInfo ci = null;
                try {
                    ci = cloudModel.queryByEncryptName(root, CryptUtil.BASE64Helper.encodeFileName(name, mAESKey), true);
                } catch (Throwable ex) {
                    Logging.print(ex);
                }
                return ci;
            }

            @Override
            protected void onPostExecute(CloudInfo cloudInfo) {
                File file = new File(filePath);
                boolean override = PrefUtils.getBoolean(getApplicationContext(), R.string.pre_file_observer_override, false);
                if (cloudInfo == null) {
                    try {
                        // This runs on the main thread; any failure, such as a null root making
                        // newEmptyFile throw, is logged and that file is skipped.
                        CloudInfo ci = cloudModel.newEmptyFile(root, name, true, PrefUtils.getBoolean(getApplicationContext(), R.string.pre_file_observer_override, false), null);
                        Logging.print("call upload =====1========");
                        TaskIntentService.importData(ObserverService.this, ci.uniqueId, mAESKey, Uri.fromFile(file).toString(), FileUtils.getMimeType(file), file.isDirectory()
                                , override, false);
                    } catch (Throwable ex) {
                        Logging.print(ex);
                    }
                } else {
                    Logging.print("call upload =====2========");
                    TaskIntentService.importData(ObserverService.this, cloudInfo.uniqueId, mAESKey, Uri.fromFile(file).toString(), FileUtils.getMimeType(file), file.isDirectory()
                            , override, false);
                }
                super.onPostExecute(cloudInfo);
            }
        }.execute();
    }

    /**
     * Returns without doing anything when there is no key, no file path or no watched folder. If
     * the watched folder no longer exists, the whole service stops. Otherwise a new cloud model is
     * connected with a null activity, and importData runs from onCloudConnected, on whatever
     * thread the model calls back on. Connection failures are ignored.
     */
    final void onChange(final String filePath) {
        if (mAESKey == null || mAESKey.length == 0
                || TextUtils.isEmpty(filePath)
                || TextUtils.isEmpty(mMonitorPath)) {
            return;
        }
        File dir = new File(mMonitorPath);
        if (!dir.exists()) {
            stopObserving();
        } else {
            CloudFactory.getInstance().newCloud((CloudPagerApp) getApplication(), this,
                    mAESKey).connnect(null, new CloudInterface.CloudConnectionCallbacks() {
                @Override
                public void onCloudConnected(AccountInfo accountInfo) {
                    importData(filePath);
                }

                @Override
                public void onCloudConnectionFailed(String msg) {
                }
            });
        }
    }

    /**
     * Watching starts on the folder path saved in preferences, read when the intent is handled.
     */
    public static void start(Context con) {
        Intent intent = new Intent(con, ObserverService.class);
        intent.setAction(ACTION_START);
        con.startService(intent);
    }

    /**
     * Puts the service in the foreground with notification 2727, which shows the watched path from
     * preferences. Without a key the notification gets a button that opens the PIN screen. With a
     * key it gets minimum priority when CloudPagerApp.API16 is set. Tapping the notification opens
     * MainActivity. Each call reuses the same id, so the notification is replaced rather than
     * added.
     */
    private void startForegoundService() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setContentText(String.format(getString(R.string.monitoring_s), PrefUtils.getString(getApplicationContext(), R.string.pre_observered_folder_path, "")));
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setSmallIcon(R.drawable.ic_notification);

        if (mAESKey == null || mAESKey.length == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1000, getPINIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(0, getString(R.string.tap_here_to_start_monitoring), pendingIntent);
            mBuilder.setAutoCancel(false);
        } else {
            if (CloudPagerApp.API16) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            }
        }
        PendingIntent pending = PendingIntent.getActivity(this, 101, new Intent(this, MainActivity.class), 0);
        mBuilder.setContentIntent(pending);
        startForeground(2727, mBuilder.build());
    }

    /**
     * An empty or missing path stops the whole service. Otherwise it loads the key if needed, goes
     * to the foreground, runs each entry already in the folder through onChange, and starts a
     * FileObserver for files created in or moved into the folder unless one is already running.
     */
    private void startObservering(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Logging.print("Empty observer path");
            stopObserving();
            return;
        }
        File dir = new File(filePath);
        if (!dir.exists()) {
            stopObserving();
            return;
        }
        if (mAESKey == null || mAESKey.length == 0) {
            mAESKey = CONFIG.AESKeyIns.getAESKey();
        }

        startForegoundService();
        // A running observer keeps its path, which is why changePath clears mFileObserver first.
        // The path is set before the entries already there are passed to onChange, which reads it.
        if (mFileObserver == null) {
            mMonitorPath = filePath;
        }
        // listFiles returns null on an I/O error or when the path is not a directory, and then the
        // scan is skipped.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                onChange(f.getAbsolutePath());
            }
        }
        if (mFileObserver != null) {
            Logging.print("Observer serive is running");
        } else {
            mFileObserver = new FileObserver(filePath, FileObserver.MOVED_TO | FileObserver.CREATE) {

                @Override
                public void onEvent(int event, String path) {
                    // Event paths are relative to the watched folder, so the full path is built
                    // from mMonitorPath.
                    onChange(mMonitorPath + File.separator + path);
                    Logging.print("onEvent  : " + event + " path " + path);
                }
            };
            mFileObserver.startWatching();
        }
    }

    public static void stop(Context con) {
        Intent intent = new Intent(con, ObserverService.class);
        intent.setAction(ACTION_STOP);
        con.startService(intent);
    }

    /**
     * Stops watching, leaves the foreground, cancels notification 2727 and stops the service. The
     * null check lets it run when nothing is being watched, which startObservering and onChange
     * rely on.
     */
    private void stopObserving() {
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
            mFileObserver = null;
        }
        stopForeground(true);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(2727);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by the intents sent from start,
        // stop and change.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
            mFileObserver = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent; no action is taken, and the
        // superclass result is returned.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        Logging.print(action);
        if (ACTION_START.equals(action)) {
            String filePath = PrefUtils.getString(getApplicationContext(), R.string.pre_observered_folder_path, "");
            startObservering(filePath);
        } else if (ACTION_STOP.equals(action)) {
            stopObserving();
        } else if (ACTION_CHANGE_PATH.equals(action)) {
            String path = intent.getStringExtra(EXTRA_CHANGE_PATH);
            changePath(path);
        }
        // The superclass result decides whether the system restarts the service after its process
        // is killed.
        return super.onStartCommand(intent, flags, startId);
    }

}
