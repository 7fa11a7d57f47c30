/*
 * Wraps the Dropbox Sync API for encrypted storage: it links and unlinks the account, lists
 * folders, and reads and writes file bodies that pass through AES with a caller-supplied key. Each
 * method that needs a file system gets one from getDbxFileSystem, which returns null when no
 * account is linked or access is unauthorized. download and update turn that null into an error,
 * while list relies on its catch-all to return an empty list. create and delete take a file system
 * the caller already holds, and create retries only when delete reports response code 0.
 */
package com.mivavan.cloudpager.cloud.helper;

import android.app.Activity;
import android.content.Context;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountInfo;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class DropBoxHelper {
	/**
	 * Creates an empty file or a folder at path. If it already exists, nothing happens unless
	 * deleteIfExist is set, which deletes it and retries once per conflict; an entry that cannot
	 * be deleted is kept. The content is only passed through.
	 */
	public static void create(Context context, DbxFileSystem fileSystem, DbxPath path, boolean isFolder, boolean deleteIfExist, byte[] content) {
		try {
			if (isFolder) {
				fileSystem.createFolder(path);
			} else {
				fileSystem.create(path).close();
			}
		} catch (DbxException.Exists e) {
			if (deleteIfExist && delete(context, fileSystem, path).responeCode == 0) {
				create(context, fileSystem, path, isFolder, deleteIfExist, content);
			}
		}
	}

	/**
	 * Reads the whole remote file into memory and then decrypts it with aes in one call, returning
	 * the plaintext. NotFound and AlreadyOpen become Throwables with localized messages. Any other
	 * failure, including one from decryption, propagates as thrown. The finally closes the DbxFile
	 * before its read stream and ignores failures from closing the streams.
	 */
	public static byte[] download(Context context, String path, byte[] aes) throws Throwable {
		DbxPath dbxPath = new DbxPath(path);

		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		byte[] bytes = null;
		DbxFile dbxFile = null;
		try {
			DbxFileSystem dbxFs = getDbxFileSystem(context);
			if (dbxFs == null) {
				throw new Throwable(context.getString(R.string.common_error));
			}
			dbxFile = dbxFs.open(dbxPath);

			fis = dbxFile.getReadStream();

			baos = new ByteArrayOutputStream();

			// Copies in 5120-byte chunks until read returns -1, and a read of 0 writes nothing; a
			// 12000-byte file is read as 5120, 5120 and 1760 bytes, then -1 ends the loop.
			byte[] buffer = new byte[5120];
			int read = 0;
			while (read != -1) {
				read = fis.read(buffer);
				if (read > 0) {
					baos.write(buffer, 0, read);
				}
			}

			baos.flush();

			// Decryption starts only after the full ciphertext has been collected, so the
			// ciphertext and the plaintext are both held in memory at this point.
			bytes = CryptUtil.AES.decrypt(aes, baos.toByteArray());

		} catch (DbxException.NotFound e) {
			throw new Throwable(context.getString(R.string.the_file_doesn_t_exist));

		} catch (DbxException.AlreadyOpen e) {
			throw new Throwable(context.getString(R.string.the_file_is_already_open));

		} finally {
			if (dbxFile != null) {
				dbxFile.close();
			}

			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {

				}
			}

			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {

				}
			}
		}

		return bytes;
	}

	public static boolean isExist(DbxFileSystem fileSystem, DbxPath path) {
		return fileSystem.exists(path);
	}

	/**
	 * Starts the link flow with request code 1006, so the activity's result handling has to check
	 * for that same code; a null activity does nothing.
	 */
	public static void link2DB(Activity act) {
		if (act != null) {
			getAccountManager(act).startLink(act, 1006);
		}
	}

	public static DbxAccountManager getAccountManager(Context context) {
		return DbxAccountManager.getInstance(context.getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
	}

	/**
	 * Returns null in two cases, when no account is linked and when forAccount throws
	 * Unauthorized, so callers cannot tell them apart.
	 */
	public static DbxFileSystem getDbxFileSystem(Context context) {
		DbxFileSystem dbxFileSystem = null;

		DbxAccountManager am = getAccountManager(context);
		DbxAccount dbxAccount = am.getLinkedAccount();

		if (dbxAccount != null) {
			try {
				dbxFileSystem = DbxFileSystem.forAccount(dbxAccount);
			} catch (DbxException.Unauthorized e) {

			}
		}

		return dbxFileSystem;
	}

	/**
	 * Builds one CloudInfo per folder entry with aes and fills its modifiedTimeString through
	 * CONFIG.FORMATER. Any Throwable, including the one raised when getDbxFileSystem returns null,
	 * is printed and turned into an empty list instead of an error.
	 */
	public static List list(Context context, DbxPath path, byte[] aes) {
		List listNewFile = null;

		try {
			DbxFileSystem dbxFs = getDbxFileSystem(context);

			List dropboxFiles = dbxFs.listFolder(path);

			listNewFile = new ArrayList();
			for (Object obj : dropboxFiles) {
				DbxFileInfo fileInfo = (DbxFileInfo) obj;

				CloudInfo info = new CloudInfo(fileInfo, aes);
				info.modifiedTimeString = CONFIG.FORMATER.format(new Date(info.modifiedTime));
				listNewFile.add(info);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			listNewFile = new ArrayList(0);
		}

		return listNewFile;
	}

	/**
	 * Deletes the local account record by the Dropbox user ID before unlinking. The file monitor
	 * is invalidated even when no account was linked.
	 */
	public static void unlink2DB(Context context) {
		if (context != null) {
			DbxAccount dbAccount = getAccountManager(context).getLinkedAccount();
			if (dbAccount != null) {
				DBHelper.getInstance(context).deleteAccount(dbAccount.getUserId());
				dbAccount.unlink();
			}
			CONFIG.IMPORT.invalidFileMonitor(context);
		}
	}

	/**
	 * Overwrites the file at path with the AES encryption of content and returns a CloudInfo built
	 * from the file's info.
	 */
	public static CloudInfo update(Context context, String path, byte[] content, byte[] aes) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		DbxPath dbxPath = new DbxPath(path);

		DbxFile dbxFile = null;
		FileOutputStream cs = null;
		try {
			DbxFileSystem dbxFs = getDbxFileSystem(context);
			if (dbxFs == null) {
				throw new IOException(context.getString(R.string.common_error));
			}

			dbxFile = dbxFs.open(dbxPath);
			cs = dbxFile.getWriteStream();

			byte[] encrypt = CryptUtil.AES.encrypt(aes, content);
			cs.write(encrypt, 0, encrypt.length);
			// The stream is closed before getInfo, so the info is read only after the write stream
			// is done; the finally closes it a second time and only logs a failure there.
			cs.close();

			DbxFileInfo dbxFileInfo = dbxFile.getInfo();

			return new CloudInfo(dbxFileInfo, aes);
		} finally {
			if (cs != null) {
				try {
					cs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (dbxFile != null) {
				dbxFile.close();
			}
		}
	}

	/**
	 * responeCode 0 means the delete went through and 10 means any failure, and the message tells
	 * the cases apart. Because every DbxException is caught, the method does not throw one. The
	 * two subclass catches must come before DbxException, because Java rejects a catch that an
	 * earlier one already covers.
	 */
	public static BaseReponseInfo delete(Context context, DbxFileSystem fileSystem, DbxPath path) {
		BaseReponseInfo responseInfo = new BaseReponseInfo();
		responseInfo.responeCode = 0;

		try {
			fileSystem.delete(path);
		} catch (DbxException.NotFound e) {
			responseInfo.responeCode = 10;
			responseInfo.message = context.getString(R.string.the_file_doesn_t_exist);
		} catch (com.dropbox.sync.android.DbxException.InvalidOperation e) {
			responseInfo.responeCode = 10;
			responseInfo.message = context.getString(R.string.cannot_delete_file);
		} catch (DbxException e) {
			responseInfo.responeCode = 10;
			responseInfo.message = context.getString(R.string.common_error);
		}

		return responseInfo;
	}

	/**
	 * Get user's email from DropBox
	 * 
	 * @return email, or null if it cannot be read
	 */
	public static String getEmailFromDBxAccount(Context context, DbxAccount account) {
		String email = null;
		try {
			// Parses the text of the account info as JSON, reads its rawJson string field, parses
			// that as JSON in turn and takes email from it.
			DbxAccountInfo info = account.getAccountInfo();
			JSONObject json = new JSONObject(info.toString());
			String rawJson = json.getString("rawJson");
			json = new JSONObject(rawJson);
			email = json.getString("email");
		} catch (Exception e) {

		}

		return email;
	}
}
