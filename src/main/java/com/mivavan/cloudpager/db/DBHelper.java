/*
 * Keeps the app's local SQLite store: account key material, per-folder view and sort styles,
 * working-file mappings, a cached folder tree and a set of trashed Google Drive ids. One writable
 * SQLiteDatabase is opened in the constructor, and every method shares it. getInstance hands out
 * one lazily created DBHelper. Most writes delete the row for a key before inserting, so writing
 * the same key again replaces its row instead of adding a second one. Style lookups fall back to
 * the parent folder and copy the inherited value to the child. Accounts whose id matches the local
 * user id skip the table and go through CONFIG.LOCAL instead.
 */
package com.mivavan.cloudpager.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.cloud.helper.BaseHelper;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.service.Receiver;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.Logging;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps one database handle; nested classes hold each table's name, column list and CREATE
 * statement, and the instance methods below read and write those tables through mDB.
 */
public class DBHelper {

    /**
     * Opens the database file at schema version 6. Adding a table or column means raising that
     * number, adding a matching step to onUpgrade, and also covering it in onCreate, because fresh
     * installs never run onUpgrade.
     */
    class Helper extends SQLiteOpenHelper {

        /**
         * Kept so that onUpgrade can write an app preference through CONFIG.APP, which needs a
         * Context.
         */
        private final Context mContext;

        public Helper(Context context) {

            // SQLiteOpenHelper compares this version with the one stored in the file. Raising 6 to
            // 7 makes it call onUpgrade with oldVersion 6 on existing installs.
            super(context, "CLOUD_PAGER_DB.db", null, 6);

            this.mContext = context;
        }

        /**
         * Used only when upgrading, since ACCOUNT.create() already includes the hint column.
         * SQLite's ADD COLUMN leaves the hint null in existing rows, and it throws if the column
         * already exists.
         */
        private void insertAccountHintColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE " + ACCOUNT.TABLE_NAME + " ADD COLUMN " + ACCOUNT.ACCOUNT_KEY_HINT + " TEXT ");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Builds all six tables at the current schema in one pass, so a new install reaches
            // version 6 without any upgrade step.
            db.execSQL(ACCOUNT.create());
            db.execSQL(VIEW_STYLE.create());
            db.execSQL(SORT_STYLE.create());
            db.execSQL(WORKING_DIR.create());
            db.execSQL(HIEARICHY_FOLDER.create());
            db.execSQL(GOOGLE_DRIVE_TRASH.create());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // The steps are cumulative, not exclusive. An install at version 1 runs all five
            // blocks in order; one at version 4 runs only the last two. Each block must stay
            // guarded by its own version number.
            if (oldVersion < 2) {
                db.execSQL(WORKING_DIR.create());
            }

            if (oldVersion < 3) {
                // Unlike the table steps, this ALTER has no IF NOT EXISTS guard, so the version
                // check alone keeps it from running twice.
                insertAccountHintColumn(db);
            }
            if (oldVersion < 4) {
                db.execSQL(HIEARICHY_FOLDER.create());
            }
            if (oldVersion < 5) {
                // No schema change at this version. Users upgrading from below 5 just get the
                // pre-premium flag set through CONFIG.APP.
                CONFIG.APP.setPrePremium(mContext, true);
            }
            if (oldVersion < 6) {
                db.execSQL(GOOGLE_DRIVE_TRASH.create());
            }

        }

    }

    /**
     * Rows are found by ACCOUNT_EMAIL, which holds the user id passed to the account methods, and
     * every other column is TEXT.
     */
    public static class ACCOUNT implements BaseColumns {
        public static final String TABLE_NAME = "ACCOUNT_TABLE";

        public static final String ACCOUNT_EMAIL = "ACCOUNT_EMAIL";
        public static final String ACCOUNT_KEY_AES = "ACCOUNT_KEY_AES";

        public static final String ACCOUNT_KEY_PRIVATE_RSA_SPEC = "ACCOUNT_KEY_PRIVATE_RSA_SPEC";
        public static final String ACCOUNT_KEY_PUBLIC_RSA_SPEC = "ACCOUNT_KEY_PUBLIC_RSA_SPEC";

        public static final String ACCOUNT_KEY_SALT = "ACCOUNT_KEY_SALT";

        public static final String ACCOUNT_KEY_SALT_PIN = "ACCOUNT_KEY_SALT_PIN";
        public static final String ACCOUNT_KEY_HASHED_PIN = "ACCOUNT_KEY_HASHED_PIN";

        public static final String ACCOUNT_KEY_HINT = "ACCOUNT_KEY_HINT";

        /**
         * Projection for account queries. Values are read back by column name, so the order here
         * doesn't matter, but any column read must be listed.
         */
        public static final String[] COLUMNS = {
                _ID, ACCOUNT_EMAIL, ACCOUNT_KEY_AES,
                ACCOUNT_KEY_PRIVATE_RSA_SPEC, ACCOUNT_KEY_PUBLIC_RSA_SPEC,
                ACCOUNT_KEY_SALT, ACCOUNT_KEY_HASHED_PIN, ACCOUNT_KEY_SALT_PIN,
                ACCOUNT_KEY_HINT
        };

        /**
         * IF NOT EXISTS makes the statement harmless when the table is already there. The column
         * order differs from COLUMNS, which is fine because reads go by name.
         */
        public static String create() {

            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
            sb.append(" (");
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(ACCOUNT_KEY_HASHED_PIN).append(" TEXT, ");
            sb.append(ACCOUNT_KEY_SALT_PIN).append(" TEXT, ");
            sb.append(ACCOUNT_EMAIL).append(" TEXT, ");

            sb.append(ACCOUNT_KEY_AES).append(" TEXT, ");
            sb.append(ACCOUNT_KEY_PRIVATE_RSA_SPEC).append(" TEXT, ");
            sb.append(ACCOUNT_KEY_SALT).append(" TEXT, ");
            sb.append(ACCOUNT_KEY_HINT).append(" TEXT, ");
            sb.append(ACCOUNT_KEY_PUBLIC_RSA_SPEC).append(" TEXT ");
            sb.append(")");

            return sb.toString();
        }

    }

    /**
     * Per-folder view style. FOLDER_PATH holds the table name followed by the folder path, so path
     * /a is stored as VIEW_STYLE_TABLE/a.
     */
    public static class VIEW_STYLE implements BaseColumns {
        public static final String TABLE_NAME = "VIEW_STYLE_TABLE";

        public static final String FOLDER_PATH = "FOLDER_PATH";
        public static final String FOLDER_VIEW_STYLE = "FOLDER_VIEW_STYLE";

        public static final String[] COLUMNS = {
                _ID, FOLDER_PATH, FOLDER_VIEW_STYLE
        };

        public static String create() {

            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
            sb.append(" (");
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(FOLDER_PATH).append(" TEXT, ");
            sb.append(FOLDER_VIEW_STYLE).append(" TEXT ");
            sb.append(")");

            return sb.toString();
        }

    }

    /**
     * Per-folder sort style, kept as an integer and keyed the same way as VIEW_STYLE, with this
     * table's name as the prefix.
     */
    public static class SORT_STYLE implements BaseColumns {
        public static final String TABLE_NAME = "SORT_STYLE_TABLE";

        public static final String FOLDER_PATH = "FOLDER_PATH";
        public static final String FOLDER_SORT_STYLE = "FOLDER_SORT_STYLE";

        public static final String[] COLUMNS = {
                _ID, FOLDER_PATH, FOLDER_SORT_STYLE
        };

        public static String create() {

            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
            sb.append(" (");
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(FOLDER_PATH).append(" TEXT, ");
            sb.append(FOLDER_SORT_STYLE).append(" INTEGER ");
            sb.append(")");

            return sb.toString();
        }

    }

    /**
     * Maps a local working path to a remote item's unique id and parent id, plus a modified flag
     * stored as 1 or 0.
     */
    public static class WORKING_DIR implements BaseColumns {
        public static final String TABLE_NAME = "WORKING_DIR_TABLE";

        public static final String WORKING_PATH = "WORKING_PATH";

        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String PARENT_ID = "PARENT_ID";

        public static final String IS_MODIFIED = "IS_MODIFIED";

        public static final String[] COLUMNS = {
                _ID, WORKING_PATH, UNIQUE_ID, PARENT_ID, IS_MODIFIED
        };

        public static String create() {

            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
            sb.append(" (");
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

            sb.append(WORKING_PATH).append(" TEXT, ");
            sb.append(UNIQUE_ID).append(" TEXT, ");
            sb.append(PARENT_ID).append(" TEXT, ");
            sb.append(IS_MODIFIED).append(" INTEGER ");

            sb.append(")");

            return sb.toString();
        }

    }

    /**
     * Cached folder tree. Each row is one item keyed by UNIQUE_ID and linked to its parent by
     * PARENT_ID, so listing a folder means querying by PARENT_ID.
     */
    public static class HIEARICHY_FOLDER implements BaseColumns {
        public static final String TABLE_NAME = "HIEARICHY_FOLDER_TABLE";

        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String PARENT_ID = "PARENT_ID";

        public static final String TITLE = "TITLE";
        public static final String PARENT_TITLE = "PARENT_TITLE";

        public static final String DATE = "DATE";
        public static final String SIZE = "SIZE";
        public static final String IS_FOLDER = "IS_FOLDER";

        public static final String[] COLUMNS = {
                _ID, UNIQUE_ID, PARENT_ID,
                IS_FOLDER, DATE, SIZE,
                TITLE, PARENT_TITLE
        };

        public static String create() {

            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
            sb.append(" (");
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(UNIQUE_ID).append(" TEXT, ");
            sb.append(PARENT_ID).append(" TEXT, ");
            sb.append(TITLE).append(" TEXT, ");
            sb.append(PARENT_TITLE).append(" TEXT, ");
            // SQLite gives the type name LONG NUMERIC affinity, which keeps these whole-number
            // values as integers, so getLong reads them back unchanged.
            sb.append(DATE).append(" LONG, ");
            sb.append(SIZE).append(" LONG, ");
            sb.append(IS_FOLDER).append(" INTEGER ");

            sb.append(")");

            return sb.toString();
        }

    }

    /**
     * Set of unique ids marked as trashed. The methods below clear it only as a whole, and
     * setAutoDelete schedules a broadcast for that.
     */
    public static class GOOGLE_DRIVE_TRASH implements BaseColumns {
        public static final String TABLE_NAME = "GOOGLE_DRIVE_TRASH_TABLE";

        public static final String UNIQUE_ID = "UNIQUE_ID";

        public static final String[] COLUMNS = {
                _ID, UNIQUE_ID
        };

        public static String create() {

            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
            sb.append(" (");
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(UNIQUE_ID).append(" TEXT ");

            sb.append(")");

            return sb.toString();
        }

        /**
         * Schedules a one-shot broadcast to Receiver, carrying the delete-trash action, six hours
         * from now. Cancelling and then setting again restarts the window on each call, so the
         * broadcast comes six hours after the latest call, not the first.
         */
        public static void setAutoDelete(Context context) {
            final AlarmManager mAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final Intent intent = new Intent(context,
                    Receiver.class);
            intent.setAction("com.mivavan.cloudpager.const.ACTION_DELETE_GOOGLE_DRIVE_TRASH_DB");

            // An equal request code and an equal intent give back the same PendingIntent, which is
            // what lets cancel and set below act on the alarm from an earlier call.
            final int REQUEST_CODE = 1009;

            PendingIntent mPendingIntent = PendingIntent.getBroadcast(
                    context, REQUEST_CODE, intent, 0);
            mAM.cancel(mPendingIntent);// cancel current alarm

            // Add milliseconds for next delete
            long time = 6 * 60 * 60 * 1000L; //6hours
            long delayMilliseconds = System.currentTimeMillis() + time;
            // RTC uses wall-clock time and does not wake the device; if the device is asleep at
            // the trigger time, delivery waits until it wakes.
            mAM.set(AlarmManager.RTC, delayMilliseconds, mPendingIntent);

        }

    }

    /**
     * Opened in the constructor and used by every query and write below.
     */
    private SQLiteDatabase mDB;

    private static DBHelper INSTANCE;

    /**
     * Builds the shared instance on the first call, using that call's context, and returns the
     * same object afterwards; contexts passed later are ignored.
     */
    public static DBHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DBHelper(context);
        }
        return INSTANCE;
    }

    /**
     * Calling getWritableDatabase here makes SQLiteOpenHelper run onCreate or onUpgrade before
     * this object is returned, so the schema is current before any method runs.
     */
    public DBHelper(Context context) {

        final Helper dbHelper = new Helper(context);
        mDB = dbHelper.getWritableDatabase();
    }

    /**
     * Removes every row whose ACCOUNT_EMAIL equals userId. SQLite's = is case-sensitive by
     * default, unlike the equalsIgnoreCase local-id check elsewhere. A null or empty id does
     * nothing, and errors are logged, not thrown.
     */
    public void deleteAccount(String userId) {

        try {
            if (!TextUtils.isEmpty(userId)) {
                mDB.delete(ACCOUNT.TABLE_NAME, ACCOUNT.ACCOUNT_EMAIL
                        + " =? ", new String[]{
                        userId
                });
            }
        } catch (Exception e) {
            Logging.print(e);
        }

    }

    /**
     * Wipes every stored account row; errors are logged and swallowed.
     */
    public void deleteAllAccount() {

        try {
            mDB.delete(ACCOUNT.TABLE_NAME, null,
                    null);
        } catch (Exception e) {
            Logging.print(e);
        }

    }

    /**
     * Empties the trash set, after which isTrashGoolgeDriveFile returns false for every non-empty
     * id.
     */
    public void deleteGoogleDriveTrashTable() {

        try {
            mDB.delete(GOOGLE_DRIVE_TRASH.TABLE_NAME, null, null);
        } catch (Exception e) {
            Logging.print(e);
        }

    }

    /**
     * Removes only the row with this exact id; rows of its children, which point to it by
     * PARENT_ID, stay. Unlike the table-wide deletes, database errors here are not caught.
     */
    public void deleteHiearichyFile(String id) {

        if (!TextUtils.isEmpty(id)) {
            mDB.delete(HIEARICHY_FOLDER.TABLE_NAME,
                    HIEARICHY_FOLDER.UNIQUE_ID + "=? ", new String[]{
                    id
            });
        }

    }

    /**
     * Clears the whole cached tree; errors are logged and swallowed.
     */
    public void deleteHiearichyTable() {

        try {
            mDB.delete(HIEARICHY_FOLDER.TABLE_NAME, null,
                    null);
        } catch (Exception e) {
            Logging.print(e);
        }

    }

    /**
     * Adds the table-name prefix unless it is already there, so a raw path and a stored key hit
     * the same row: /a and SORT_STYLE_TABLE/a both delete SORT_STYLE_TABLE/a. Null does nothing.
     */
    public void deleteSortStyle(String parentPath) {

        if (parentPath != null) {
            if (!parentPath.startsWith(SORT_STYLE.TABLE_NAME)) {
                parentPath = SORT_STYLE.TABLE_NAME + parentPath;
            }
            mDB.delete(SORT_STYLE.TABLE_NAME, SORT_STYLE.FOLDER_PATH
                    + "=? ", new String[]{
                    parentPath
            });
        }

    }

    /**
     * Same prefixing rule as deleteSortStyle, using this table's name, so /a and
     * VIEW_STYLE_TABLE/a remove the same row.
     */
    public void deleteViewStyle(String parentPath) {

        if (parentPath != null) {
            if (!parentPath.startsWith(VIEW_STYLE.TABLE_NAME)) {
                parentPath = VIEW_STYLE.TABLE_NAME + parentPath;
            }
            mDB.delete(VIEW_STYLE.TABLE_NAME, VIEW_STYLE.FOLDER_PATH
                    + "=? ", new String[]{
                    parentPath
            });
        }

    }

    /**
     * Removes the mapping for this exact path; a null or empty path does nothing.
     */
    public void deleteWorkingFile(String workingPath) {

        if (!TextUtils.isEmpty(workingPath)) {
            mDB.delete(WORKING_DIR.TABLE_NAME,
                    WORKING_DIR.WORKING_PATH + "=? ", new String[]{
                    workingPath
            });
        }

    }

    /**
     * Returns null for a null id, an id with no row, or a local account that can't be loaded. For
     * the local user id, matched ignoring case, data comes from CONFIG.LOCAL and only while
     * DeviceUtil.hasSDCard() is true; the table is not read.
     */
    public AccountInfo getAccount(Context context, String userId) {
        final AccountInfo info = new AccountInfo();

        if (userId != null) {

            if (userId.equalsIgnoreCase(CONFIG.LOCAL.getUserId(context))) {
                if (DeviceUtil.hasSDCard()) {
                    try {
                        return CONFIG.LOCAL.getLocalConfig(context);
                    } catch (Throwable tr) {
                        Logging.print(tr);
                    }
                }
                return null;
            }

            // Exact match on ACCOUNT_EMAIL. insertAccount deletes before inserting, so a normal
            // lookup finds at most one row.
            Cursor cursor = mDB.query(ACCOUNT.TABLE_NAME,
                    ACCOUNT.COLUMNS, ACCOUNT.ACCOUNT_EMAIL + " =?",
                    new String[]{
                            userId
                    }, null, null, null, null);

            if (cursor != null) {

                // No matching row gives null, not a blank AccountInfo, so callers can test for a
                // missing account with a null check.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return null;
                }

                if (cursor.moveToFirst()) {
                    // Every name read here is in ACCOUNT.COLUMNS, so getColumnIndex finds each
                    // one. A SQL NULL, such as the hint of a row from before version 3, reads back
                    // as null.
                    info.userId = cursor.getString(cursor
                            .getColumnIndex(ACCOUNT.ACCOUNT_EMAIL));
                    info.AESKey = cursor.getString(cursor
                            .getColumnIndex(ACCOUNT.ACCOUNT_KEY_AES));
                    info.RSAPrivateKeySpec = cursor.getString(cursor
                            .getColumnIndex(ACCOUNT.ACCOUNT_KEY_PRIVATE_RSA_SPEC));
                    info.RSAPublicKeySpec = cursor.getString(cursor
                            .getColumnIndex(ACCOUNT.ACCOUNT_KEY_PUBLIC_RSA_SPEC));
                    info.saltKeyPrivateRSA = cursor.getString(cursor
                            .getColumnIndex(ACCOUNT.ACCOUNT_KEY_SALT));
                    info.hashedPIN = cursor.getString(cursor
                            .getColumnIndex(ACCOUNT.ACCOUNT_KEY_HASHED_PIN));
                    info.saltPIN = cursor.getString(cursor
                            .getColumnIndex(ACCOUNT.ACCOUNT_KEY_SALT_PIN));
                    info.hint = cursor.getString(cursor
                            .getColumnIndex(ACCOUNT.ACCOUNT_KEY_HINT));
                }
                cursor.close();
                return info;
            } else {
                return null;
            }

        }

        return null;
    }

    /**
     * Same lookup as getAccount, but returns only the hint. A null id gives "". The local id gives
     * the local hint, or "" when it can't be read. An unknown id gives null. A row whose hint is
     * SQL NULL also gives null.
     */
    public String getAccountHint(Context context, String userId) {
        if (userId != null) {

            if (userId.equalsIgnoreCase(CONFIG.LOCAL.getUserId(context))) {
                if (DeviceUtil.hasSDCard()) {
                    try {
                        return CONFIG.LOCAL.getLocalConfig(context).hint;
                    } catch (Throwable tr) {
                        Logging.print(tr);
                    }
                }
                return "";
            }

            Cursor cursor = mDB.query(ACCOUNT.TABLE_NAME,
                    ACCOUNT.COLUMNS, ACCOUNT.ACCOUNT_EMAIL + " =?",
                    new String[]{
                            userId
                    }, null, null, null, null);

            if (cursor != null) {

                if (cursor.getCount() == 0) {
                    cursor.close();
                    return null;
                }

                String hint = "";
                if (cursor.moveToFirst()) {
                    hint = cursor.getString(cursor
                            .getColumnIndex(ACCOUNT.ACCOUNT_KEY_HINT));
                }
                cursor.close();

                return hint;
            } else {
                return null;
            }

        }

        return "";
    }

    /**
     * Lists the cached children of parentId as CloudInfo objects. A null or empty parentId returns
     * null, while a parent with no children returns an empty list.
     */
    public List getHiearichyFiles(Context ctx, String parentId) {
        List files = new ArrayList();
        if (!TextUtils.isEmpty(parentId)) {

            Cursor cursor = mDB.query(HIEARICHY_FOLDER.TABLE_NAME,
                    HIEARICHY_FOLDER.COLUMNS, HIEARICHY_FOLDER.PARENT_ID
                            + "=? ", new String[]{
                            parentId
                    }, null, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    do {
                        CloudInfo cloudinfo = new CloudInfo();
                        cloudinfo.uniqueId = cursor.getString(cursor
                                .getColumnIndex(HIEARICHY_FOLDER.UNIQUE_ID));
                        cloudinfo.parentUniqueId = cursor.getString(cursor
                                .getColumnIndex(HIEARICHY_FOLDER.PARENT_ID));
                        cloudinfo.title = cursor.getString(cursor
                                .getColumnIndex(HIEARICHY_FOLDER.TITLE));
                        cloudinfo.parentTitle = cursor.getString(cursor
                                .getColumnIndex(HIEARICHY_FOLDER.PARENT_TITLE));
                        // The mime type is not stored; it is worked out from the title each time
                        // the row is read.
                        cloudinfo.mimeType = FileUtil.getMimeType(cloudinfo.title);
                        cloudinfo.size = cursor.getLong(cursor
                                .getColumnIndex(HIEARICHY_FOLDER.SIZE));
                        cloudinfo.modifiedTime = cursor.getLong(cursor
                                .getColumnIndex(HIEARICHY_FOLDER.DATE));
                        // Formats the stored milliseconds with CONFIG.FORMATER; a stored 0 formats
                        // as the epoch.
                        cloudinfo.modifiedTimeString = CONFIG.FORMATER
                                .format(new Date(cloudinfo.modifiedTime));
                        cloudinfo.isFolder = cursor.getInt(cursor
                                .getColumnIndex(HIEARICHY_FOLDER.IS_FOLDER)) == 1;

                        // For ids that BaseHelper.isLocalId reports as local, the id is treated as
                        // a file path. Remote ids are returned without this check.
                        File file = new File(cloudinfo.uniqueId);

                        // local entries whose file is gone are dropped from the table
                        if (BaseHelper.isLocalId(ctx, cloudinfo.uniqueId)) {
                            if (file.exists()) {
                                files.add(cloudinfo);
                            } else {
                                // The stale row is left out of the result and removed, so later
                                // listings no longer return it.
                                deleteHiearichyFile(cloudinfo.uniqueId);
                            }
                        } else {
                            files.add(cloudinfo);
                        }

                    } while (cursor.moveToNext());

                }
                cursor.close();

            } else {
                files = null;
            }

        } else {
            files = null;
        }

        return files;
    }

    /**
     * Reads one cached item by id, taking the first row if several match. Returns null for a null
     * or empty id or for no match.
     */
    public CloudInfo getHiearichyFile(String id) {
        CloudInfo cloudinfo = null;
        if (!TextUtils.isEmpty(id)) {

            Cursor cursor = mDB.query(HIEARICHY_FOLDER.TABLE_NAME,
                    HIEARICHY_FOLDER.COLUMNS, HIEARICHY_FOLDER.UNIQUE_ID
                            + "=? ", new String[]{
                            id
                    }, null, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    cloudinfo = new CloudInfo();
                    cloudinfo.uniqueId = cursor.getString(cursor
                            .getColumnIndex(HIEARICHY_FOLDER.UNIQUE_ID));
                    cloudinfo.parentUniqueId = cursor.getString(cursor
                            .getColumnIndex(HIEARICHY_FOLDER.PARENT_ID));
                    cloudinfo.title = cursor.getString(cursor
                            .getColumnIndex(HIEARICHY_FOLDER.TITLE));
                    cloudinfo.parentTitle = cursor.getString(cursor
                            .getColumnIndex(HIEARICHY_FOLDER.PARENT_TITLE));
                    cloudinfo.mimeType = FileUtil.getMimeType(cloudinfo.title);
                    cloudinfo.size = cursor.getLong(cursor
                            .getColumnIndex(HIEARICHY_FOLDER.SIZE));
                    cloudinfo.modifiedTime = cursor.getLong(cursor
                            .getColumnIndex(HIEARICHY_FOLDER.DATE));
                    cloudinfo.modifiedTimeString = CONFIG.FORMATER
                            .format(new Date(cloudinfo.modifiedTime));
                    cloudinfo.isFolder = cursor.getInt(cursor
                            .getColumnIndex(HIEARICHY_FOLDER.IS_FOLDER)) == 1;

                }
                cursor.close();

            }

        }

        return cloudinfo;
    }

    /**
     * Resolves a folder's sort style: its own stored value, else its parent's, else 3. Example:
     * with only /a stored as 2, getSortStyle("/a/b", "/a") returns 2 and stores 2 for /a/b; with
     * neither stored, it returns 3 and stores nothing.
     */
    public int getSortStyle(String path, String parentPath) {

        int style = 3;
        boolean haveNeedToSave = false;

        // Stored keys carry the table-name prefix, so the raw path is prefixed to match them.
        Cursor cursor = mDB.query(SORT_STYLE.TABLE_NAME,
                SORT_STYLE.COLUMNS, SORT_STYLE.FOLDER_PATH
                        + "=? ", new String[]{
                        SORT_STYLE.TABLE_NAME + path
                }, null, null, null, null);

        if (cursor != null) {

            // No own row: mark the result for saving and drop the cursor, which makes the parent
            // query below run.
            if (cursor.getCount() < 1) {
                haveNeedToSave = true;
                cursor.close();
                cursor = null;
            }
        }

        // no style of its own: fall back to the parent folder's style
        if (cursor == null) {
            cursor = mDB.query(SORT_STYLE.TABLE_NAME,
                    SORT_STYLE.COLUMNS, SORT_STYLE.FOLDER_PATH + "=? ",
                    new String[]{
                            SORT_STYLE.TABLE_NAME + parentPath
                    }, null, null, null, null);
        }

        // Only one level of fallback is used; a grandparent's style is never consulted. When the
        // parent also has no row, haveNeedToSave stays unused.
        if (cursor != null && cursor.moveToFirst()) {

            style = cursor.getInt(cursor
                    .getColumnIndex(SORT_STYLE.FOLDER_SORT_STYLE));
            if (haveNeedToSave) {
                // save the inherited style for this folder
                insertSortStyle(path, style);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return style;
    }

    /**
     * Same resolution as getSortStyle for view styles: own value, else parent's value (copied to
     * this folder), else "gridheader", which is returned without being stored.
     */
    public String getViewStyle(String path, String parentPath) {

        String style = "gridheader";
        boolean haveNeedToSave = false;

        // Prefixed the same way as the stored keys written by insertViewStyle.
        Cursor cursor = mDB.query(VIEW_STYLE.TABLE_NAME,
                VIEW_STYLE.COLUMNS, VIEW_STYLE.FOLDER_PATH
                        + "=? ", new String[]{
                        VIEW_STYLE.TABLE_NAME + path
                }, null, null, null, null);

        if (cursor != null) {

            if (cursor.getCount() < 1) {
                haveNeedToSave = true;
                cursor.close();
                cursor = null;
            }
        }

        // no style of its own: fall back to the parent folder's style
        if (cursor == null) {
            cursor = mDB.query(VIEW_STYLE.TABLE_NAME,
                    VIEW_STYLE.COLUMNS, VIEW_STYLE.FOLDER_PATH + "=? ",
                    new String[]{
                            VIEW_STYLE.TABLE_NAME + parentPath
                    }, null, null, null, null);
        }

        if (cursor != null && cursor.moveToFirst()) {

            style = cursor.getString(cursor
                    .getColumnIndex(VIEW_STYLE.FOLDER_VIEW_STYLE));
            if (haveNeedToSave) {
                // save the inherited style for this folder
                insertViewStyle(path, style);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return style;
    }

    /**
     * A null or empty path returns null. A path with no row returns a CloudInfo whose ids are
     * null, so callers must check uniqueId as well as the reference.
     */
    public CloudInfo getWorkingFileId(String workingPath) {
        CloudInfo result = new CloudInfo();

        if (!TextUtils.isEmpty(workingPath)) {
            Cursor cursor = mDB.query(WORKING_DIR.TABLE_NAME,
                    WORKING_DIR.COLUMNS, WORKING_DIR.WORKING_PATH + "=? ",
                    new String[]{
                            workingPath
                    }, null, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    result.uniqueId = cursor.getString(cursor
                            .getColumnIndex(WORKING_DIR.UNIQUE_ID));
                    result.parentUniqueId = cursor.getString(cursor
                            .getColumnIndex(WORKING_DIR.PARENT_ID));
                    // The modified flag is carried in isChecked; 1 maps to true and anything else
                    // to false.
                    result.isChecked = cursor.getInt(cursor
                            .getColumnIndex(WORKING_DIR.IS_MODIFIED)) == 1;

                }

                cursor.close();

            } else {
                result = null;
            }

        } else {
            result = null;
        }

        return result;
    }

    /**
     * info and info.userId must be non-null. For the local user id, matched ignoring case, the
     * data goes to the local config, and only when an SD card is present; the table is untouched.
     * A failure there signs the local user out and shows a Toast, so the caller needs a Looper
     * thread.
     */
    public void insertAccount(Context context, AccountInfo info) {

        if (info.userId.equalsIgnoreCase(CONFIG.LOCAL.getUserId(context))) {
            try {
                if (DeviceUtil.hasSDCard()) {
                    CONFIG.LOCAL.writeLocalConfig(context, info);
                }
            } catch (Throwable tr) {
                CONFIG.LOCAL.setSignin(context, false);
                Toast.makeText(context, context.getText(R.string.common_error),
                        Toast.LENGTH_LONG).show();
                Logging.print(tr);
            }
            return;
        }

        // Deleting first replaces any existing row for this id, so getAccount finds a single row.
        deleteAccount(info.userId);
        ContentValues values = new ContentValues();
        values.put(ACCOUNT.ACCOUNT_EMAIL, info.userId);
        values.put(ACCOUNT.ACCOUNT_KEY_AES, info.AESKey);
        values.put(ACCOUNT.ACCOUNT_KEY_PRIVATE_RSA_SPEC, info.RSAPrivateKeySpec);
        values.put(ACCOUNT.ACCOUNT_KEY_PUBLIC_RSA_SPEC, info.RSAPublicKeySpec);
        values.put(ACCOUNT.ACCOUNT_KEY_SALT, info.saltKeyPrivateRSA);
        values.put(ACCOUNT.ACCOUNT_KEY_HASHED_PIN, info.hashedPIN);
        values.put(ACCOUNT.ACCOUNT_KEY_SALT_PIN, info.saltPIN);
        values.put(ACCOUNT.ACCOUNT_KEY_HINT, info.hint);

        mDB.insert(ACCOUNT.TABLE_NAME, null, values);
    }

    /**
     * Adds the id to the trash set and restarts the six-hour alarm. An empty id writes nothing and
     * schedules nothing. Duplicate ids are not checked; isTrashGoolgeDriveFile only tests whether
     * any row matches.
     */
    public void insertGoogleDriveTrashFile(Context ctx, String uniqueId) {

        if (!TextUtils.isEmpty(uniqueId)) {
            ContentValues values = new ContentValues();
            values.put(GOOGLE_DRIVE_TRASH.UNIQUE_ID, uniqueId);

            mDB.insert(GOOGLE_DRIVE_TRASH.TABLE_NAME, null, values);

            GOOGLE_DRIVE_TRASH.setAutoDelete(ctx);
        }

    }

    /**
     * cloudinfo must be non-null, and both ids must be non-empty or nothing is written. Any
     * existing row for the id is replaced, so inserting an item again with a new parent moves it
     * in the cached tree.
     */
    public void insertHierichyFile(CloudInfo cloudinfo) {

        if (!TextUtils.isEmpty(cloudinfo.uniqueId)
                && !TextUtils.isEmpty(cloudinfo.parentUniqueId)) {

            deleteHiearichyFile(cloudinfo.uniqueId);
            ContentValues values = new ContentValues();

            values.put(HIEARICHY_FOLDER.UNIQUE_ID, cloudinfo.uniqueId);
            values.put(HIEARICHY_FOLDER.PARENT_ID, cloudinfo.parentUniqueId);
            values.put(HIEARICHY_FOLDER.TITLE, cloudinfo.title);
            values.put(HIEARICHY_FOLDER.PARENT_TITLE, cloudinfo.parentTitle);
            values.put(HIEARICHY_FOLDER.IS_FOLDER, cloudinfo.isFolder ? 1 : 0);
            values.put(HIEARICHY_FOLDER.DATE, cloudinfo.modifiedTime);
            values.put(HIEARICHY_FOLDER.SIZE, cloudinfo.size);

            mDB.insert(HIEARICHY_FOLDER.TABLE_NAME, null, values);

        }

    }

    /**
     * The delete adds the same table-name prefix this insert stores, so it removes exactly the row
     * being replaced.
     */
    public void insertSortStyle(String filePath, int style) {

        deleteSortStyle(filePath);
        ContentValues values = new ContentValues();

        values.put(SORT_STYLE.FOLDER_PATH, SORT_STYLE.TABLE_NAME
                + filePath);
        values.put(SORT_STYLE.FOLDER_SORT_STYLE, style);

        mDB.insert(SORT_STYLE.TABLE_NAME, null, values);

    }

    /**
     * Replaces any stored view style for filePath, using the same prefixed key that getViewStyle
     * queries.
     */
    public void insertViewStyle(String filePath, String style) {

        deleteViewStyle(filePath);
        ContentValues values = new ContentValues();

        values.put(VIEW_STYLE.FOLDER_PATH, VIEW_STYLE.TABLE_NAME
                + filePath);
        values.put(VIEW_STYLE.FOLDER_VIEW_STYLE, style);

        mDB.insert(VIEW_STYLE.TABLE_NAME, null, values);

    }

    /**
     * Replaces the mapping for workingPath. The delete step skips null or empty paths, but the
     * insert still runs for them.
     */
    public void insertWorkingFile(String workingPath, String uniqueId,
                                  String parentUniqueId, boolean isModified) {

        deleteWorkingFile(workingPath);
        ContentValues values = new ContentValues();
        values.put(WORKING_DIR.WORKING_PATH, workingPath);
        values.put(WORKING_DIR.UNIQUE_ID, uniqueId);
        values.put(WORKING_DIR.PARENT_ID, parentUniqueId);
        values.put(WORKING_DIR.IS_MODIFIED, isModified ? 1 : 0);
        mDB.insert(WORKING_DIR.TABLE_NAME, null, values);

    }

    /**
     * A null or empty id counts as trashed, so a caller that filters out trashed items also drops
     * items with no id.
     */
    public boolean isTrashGoolgeDriveFile(String uniqueId) {
        if (TextUtils.isEmpty(uniqueId)) {
            return true;
        }

        Cursor cursor = mDB.query(GOOGLE_DRIVE_TRASH.TABLE_NAME,
                GOOGLE_DRIVE_TRASH.COLUMNS, GOOGLE_DRIVE_TRASH.UNIQUE_ID + "=? ",
                new String[]{
                        uniqueId
                }, null, null, null, null);

        // Only whether any row exists matters here; the rows themselves are never read.
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            } else {
                cursor.close();
                return true;
            }
        }
        return false;
    }

    /**
     * Partial update by unique id. Only non-empty titles and non-zero dates and sizes are written,
     * so a zero size or an empty title can't be stored this way. The parent id and folder flag are
     * never changed here.
     */
    public void updateHiearichyFile(CloudInfo cloudinfo) {

        if (cloudinfo != null) {
            ContentValues values = new ContentValues();

            if (!TextUtils.isEmpty(cloudinfo.title)) {
                values.put(HIEARICHY_FOLDER.TITLE, cloudinfo.title);
            }
            if (!TextUtils.isEmpty(cloudinfo.parentTitle)) {
                values.put(HIEARICHY_FOLDER.PARENT_TITLE, cloudinfo.parentTitle);
            }
            if (cloudinfo.modifiedTime != 0) {
                values.put(HIEARICHY_FOLDER.DATE, cloudinfo.modifiedTime);
            }
            if (cloudinfo.size != 0) {
                values.put(HIEARICHY_FOLDER.SIZE, cloudinfo.size);
            }

            mDB.update(HIEARICHY_FOLDER.TABLE_NAME, values,
                    HIEARICHY_FOLDER.UNIQUE_ID + "=? ", new String[]{
                            cloudinfo.uniqueId
                    });

        }

    }

    /**
     * Changes only the modified flag of an existing mapping. WORKING_PATH and PARENT_ID are
     * written back with their current values. getWorkingFileId returns an object for any non-empty
     * path, and for a path with no row the update matches nothing.
     */
    public void updateWorkingFile(String workingPath, boolean isModified) {

        if (!TextUtils.isEmpty(workingPath)) {

            CloudInfo cloudInfo = getWorkingFileId(workingPath);
            if (cloudInfo != null) {
                ContentValues values = new ContentValues();
                values.put(WORKING_DIR.WORKING_PATH, workingPath);
                values.put(WORKING_DIR.PARENT_ID, cloudInfo.parentUniqueId);
                values.put(WORKING_DIR.IS_MODIFIED, isModified ? 1 : 0);

                mDB.update(WORKING_DIR.TABLE_NAME, values,
                        WORKING_DIR.WORKING_PATH + "=? ", new String[]{
                                workingPath
                        });
            }

        }

    }
}
