/*
 * Commands reach onStartCommand as intents sent by the static start, save and cancel helpers or by
 * notification actions, and each is dispatched by its action. Start watches a path, goes
 * foreground and, on each finished write, marks the path checked in the database and posts the
 * save and discard notification. Save gets a key, connects the cloud model and hands checked files
 * to TaskIntentService. Discard deletes the working folder. One instance holds the observer, key
 * and path across commands until stopObserving calls stopSelf.
 */
package com.mivavan.cloudpager.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.filechooser.FileUtils;
import com.mivavan.cloudpager.main.MainActivity;
import com.mivavan.cloudpager.main.PINActivity;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.Logging;

import java.io.File;

/**
 * Foreground service that watches one path for finished writes and offers save or discard through
 * notification 1010. Saving uploads checked working files, which the import then deletes;
 * discarding deletes the working folder.
 */
public class WorkingService extends Service {
	/**
	 * Replaced on each start, and set to null wherever watching stops.
	 */
	private FileObserver mFileObserver;
	/**
	 * Filled lazily from CONFIG.AESKeyIns when it is null or empty, then passed to every import.
	 */
	private byte[] mAESKey;
	/**
	 * The observer callback records this path, not the relative path it receives.
	 */
	String mObserverPath;

	/**
	 * Lets each service instance post the first foreground notification only once.
	 */
	private boolean isRunning = false;

	/**
	 * Deletes the whole working folder, unsaved edits included, then ends the service.
	 */
	private void cancel() {
		File f = CONFIG.WORKING_DIR.getWorkingFolder(this);
		FileUtil.delete(f);
		stopObserving();
	}

	public static void cancel(Context c) {
		Intent i = new Intent(c, WorkingService.class);
		i.setAction("com.mivavan.cloudpager.WorkingService.ACTION_CANCEL");
		c.startService(i);
	}

	private Intent getMainIntent() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction("com.mivavan.cloudpager.ACTION_SAVE_WORKING_DIR");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	/**
	 * Picks the cloud type by priority: local sign-in gives 2, an account linked through
	 * DropBoxHelper gives 1, and Drive sign-in gives 0. With none of these it stays 2. Only types
	 * 2 and 1 are also stored as the current cloud type.
	 */
	private Intent getPINIntent() {
		int cloudType = 2;
		if (CONFIG.LOCAL.isSignin(getApplicationContext())) {
			cloudType = 2;
			CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), 2);
		} else if (DropBoxHelper.getAccountManager(getApplicationContext()).hasLinkedAccount()) {
			cloudType = 1;
			CONFIG.CLOUD.setCurrentCloudType(getApplicationContext(), 1);
		} else if (CONFIG.DRIVE.isSignined(getApplicationContext())) {
			cloudType = 0;
		}
		return new Intent(this, PINActivity.class)
				.setAction("com.mivavan.cloudpager.WorkingService.ACTION_GET_AESKEY")
				.putExtra("extra_mode", PINActivity.MODE.VERIFICATION.name())
				.putExtra("EXTRA_CLOUD_TYPE", cloudType)
				.putExtra("EXTRA_USER_ID", CONFIG.CLOUD.getCurrentUserId(getApplicationContext()))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Each folder entry's database record decides its fate. A checked entry is queued for import
	 * under its recorded parent, and any other entry is deleted.
	 */
	final void importData(String pId) {
		File dir = CONFIG.WORKING_DIR.getWorkingFolder(this);
		File[] files = dir.listFiles();
		// An empty or unreadable folder leaves nothing to save, so the service ends.
		if (files == null || files.length == 0) {
			stopObserving();
		} else {
			DBHelper dbHelper = DBHelper.getInstance(this);
			for (File file : files) {
				
				CloudInfo info = dbHelper.getWorkingFileId(file.getAbsolutePath());

				String parent = info.parentUniqueId;
				// If a record has no parent, for example, the file goes under pId, which save
				// passes as the cloud root id.
				if (parent == null) {
					parent = pId;
				}
				
				if(info.isChecked) {
					TaskIntentService.importData(this, parent, mAESKey, Uri.fromFile(file).toString(),
							FileUtils.getMimeType(file), file.isDirectory(), true, false);
				} else {
					FileUtil.delete(file);
				}
			}
		}
	}

	private void save() {
		if (mAESKey == null || mAESKey.length == 0) {
			mAESKey = CONFIG.AESKeyIns.getAESKey();
		}

		// If neither memory nor CONFIG has a key, the PIN screen is opened, and the service and
		// its notification stay up so save can be tapped again.
		if (mAESKey == null || mAESKey.length == 0) {
			startActivity(getPINIntent());
		} else {
			final CloudModel model = CloudFactory.getInstance().newCloud((CloudPagerApp) getApplication(), this, mAESKey);

			model.connnect(null, new CloudInterface.CloudConnectionCallbacks() {

				@Override
				public void onCloudConnected(AccountInfo accountInfo) {
					// The cloud root is the default parent. Stopping after queueing ends the
					// service and removes the notification.
					WorkingService.this.importData(model.getRootId(getApplicationContext()));
					stopObserving();
				}

				// Observing keeps running, so the notification still offers save and discard. This
				// may be called from a worker thread, so the toast is posted to the main thread.
				@Override
				public void onCloudConnectionFailed(String errorMessage) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.common_error, Toast.LENGTH_LONG).show();
						}
					});
				}
			});
		}
	}

	public static void save(Context c) {
		Intent i = new Intent(c, WorkingService.class);
		i.setAction("com.mivavan.cloudpager.WorkingService.ACTION_SAVE");
		c.startService(i);
	}

	/**
	 * Receiver passes the working folder here as changedPath.
	 */
	public static void start(Context c, String changedPath) {
		Intent i = new Intent(c, WorkingService.class);
		i.setAction("com.mivavan.cloudpager.WorkingService.ACTION_START");
		i.putExtra("com.mivavan.cloudpager.WorkingService.EXTRA_CHANGE_PATH", changedPath);
		c.startService(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is rejected, so the service is driven only through started intents.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onDestroy() {
		// Releases the observer when the service is destroyed without going through stopObserving.
		if (mFileObserver != null) {
			mFileObserver.stopWatching();
			mFileObserver = null;
		}
		super.onDestroy();
	}

	private void startForegoundService() {
		if (!isRunning) {
			isRunning = true;
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentText(getString(R.string.your_file_was_added_into_working_directory));
			// The ACTION_STOP intent with request code 13 stays apart from the save (11) and
			// cancel (12) intents. At this stage only discard is offered.
			PendingIntent pendingIntent = PendingIntent.getService(this, 13, new Intent(this, WorkingService.class)
					.setAction("com.mivavan.cloudpager.WorkingService.ACTION_STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(R.drawable.ic_close, getString(R.string.discard), pendingIntent);
			builder.setContentTitle(getString(R.string.app_name));
			builder.setSmallIcon(R.drawable.ic_notification);
			builder.setContentIntent(PendingIntent.getActivity(this, 14, getMainIntent(), 0));
			// Id 1010 is shared, so updateService's notify replaces this notification and
			// stopObserving cancels it.
			startForeground(1010, builder.build());
		}
	}

	private void startObservering(String changedPath) {
		// An empty path is ignored without stopping, so any running observer carries on.
		if (TextUtils.isEmpty(changedPath)) {
			return;
		}
		mObserverPath = changedPath;
		if (TextUtils.isEmpty(mObserverPath)) {
			Logging.print("Empty observer path");
			stopObserving();
		} else if (!new File(mObserverPath).exists()) {
			stopObserving();
		} else {

			if (mAESKey == null || mAESKey.length == 0) {
				mAESKey = CONFIG.AESKeyIns.getAESKey();
			}

			// Restarting on a new path drops the previous observer first.
			if (mFileObserver != null) {
				mFileObserver.stopWatching();
				mFileObserver = null;
			}
			
			startForegoundService();
			
			// A directory gets the save and discard notification at once. A plain file waits for
			// its first finished write.
			if(new File(mObserverPath).isDirectory())
				updateService(true, false);

			// With only the CLOSE_WRITE mask, events fire when a file opened for writing is
			// closed, either the path itself or a file inside a watched directory.
			mFileObserver = new FileObserver(mObserverPath, FileObserver.CLOSE_WRITE) {

				@Override
				public void onEvent(int event, String path) {
					if ((event & FileObserver.CLOSE_WRITE) != 0) {
						// This runs on the observer's own thread and marks the observed path as
						// checked, not the child that changed.
						DBHelper.getInstance(WorkingService.this.getApplicationContext()).updateWorkingFile(mObserverPath, true);
						WorkingService.this.updateService(true, true);
					}
				}
			};
			mFileObserver.startWatching();
		}
	}

	private void stopObserving() {
		if (mFileObserver != null) {
			mFileObserver.stopWatching();
			mFileObserver = null;
		}
		// Cancelling 1010 explicitly also clears a notification that was posted by notify.
		stopForeground(true);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1010);
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes with a sticky restart. There is no command to run, so only the
		// default result is returned.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		String action = intent.getAction();
		Logging.print(action);

		if ("com.mivavan.cloudpager.WorkingService.ACTION_START".equals(action)) {
			startObservering(intent.getStringExtra("com.mivavan.cloudpager.WorkingService.EXTRA_CHANGE_PATH"));
		} else if ("com.mivavan.cloudpager.WorkingService.ACTION_STOP".equals(action)) {
			cancel();
		} else if ("com.mivavan.cloudpager.WorkingService.ACTION_SAVE".equals(action)) {
			save();
		} else if ("com.mivavan.cloudpager.WorkingService.ACTION_CANCEL".equals(action)) {
			cancel();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Posts under id 1010 and replaces the earlier notification with one that offers save and
	 * discard. Both actions come back to this service as new commands.
	 */
	final void updateService(boolean haveFile, boolean notify) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentText(getString(R.string.your_file_was_edited_save_it_));

		PendingIntent saveIntent = PendingIntent.getService(this, 11, new Intent(this,WorkingService.class)
				.setAction("com.mivavan.cloudpager.WorkingService.ACTION_SAVE"), PendingIntent.FLAG_UPDATE_CURRENT);

		PendingIntent cancelIntent = PendingIntent.getService(this, 12, new Intent(this,WorkingService.class)
				.setAction("com.mivavan.cloudpager.WorkingService.ACTION_CANCEL"), PendingIntent.FLAG_UPDATE_CURRENT);

		builder.addAction(R.drawable.ic_save, getString(R.string.save), saveIntent);
		builder.addAction(R.drawable.ic_close, getString(R.string.discard), cancelIntent);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setContentIntent(PendingIntent.getActivity(this, 14, getMainIntent(), 0));
		((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).notify(1010, builder.build());
	}
}
