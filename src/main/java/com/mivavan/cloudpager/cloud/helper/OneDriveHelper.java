/*
 * Carries out remote file operations through the client from
 * CloudPagerApp.getOneDriveConnectClient, keeping the DBHelper hierarchy cache in step with each
 * result. Most operations first test for a null client, no network, or an id for which
 * BaseHelper.isLocalId holds, and hand those cases to the matching ...Offline method. Otherwise
 * they call the client and pass the returned JSON through checkResult. They then wrap it in a
 * CloudInfo with the secret key and insert, update or delete the cached row. Names sent online are
 * encoded with CryptUtil.BASE64Helper.encodeFileName, and contents pass through CryptUtil.AES on
 * upload and download.
 */
package com.mivavan.cloudpager.cloud.helper;

import android.content.Context;
import android.text.TextUtils;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CommonUtils;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.Logging;
import com.b.a.aa;
import com.b.a.aj;
import com.b.a.al;
import com.b.a.am;
import com.b.a.ax;
import com.dropbox.sync.android.DbxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveHelper extends BaseHelper {

    /**
     * A source with a local id goes to moveOffline even when online. On success, the cached row
     * for source is deleted before the returned entry is inserted, and only after checkResult
     * passes, so a server error leaves the cache as it was.
     */
    public static CloudInfo move(CloudPagerApp application, String source, String destination,
                                 byte[] secretKey) throws am {
        aa client = application.getOneDriveConnectClient();
        if (client == null || !CommonUtils.isConnnectedNetwork(application.getApplicationContext())
                || BaseHelper.isLocalId(application.getApplicationContext(), source)) {
            return moveOffline(application, secretKey, source, destination);
        }
        JSONObject json = client.a(source, destination).a();
        checkResult(json);
        CloudInfo info = new CloudInfo(json, secretKey);
        Context context = application.getApplicationContext();
        DBHelper.getInstance(context).deleteHiearichyFile(source);
        DBHelper.getInstance(context).insertHierichyFile(info);

        return info;

    }

    /**
     * Unlike move, the local-id test runs only when online, but both routes call deleteOffline
     * with the same arguments. The cached row is removed only after checkResult passes.
     */
    public static void delete(CloudPagerApp application, String parentId, String source,
                              byte[] secretKey, boolean isFolder) {
        aa client = application.getOneDriveConnectClient();
        Context context = application.getApplicationContext();
        if (client == null || !CommonUtils.isConnnectedNetwork(application.getApplicationContext())) {
            deleteOffline( application, secretKey, parentId, source, isFolder);
            return;
        } else {
            if (BaseHelper.isLocalId(context, source)) {
                deleteOffline( application, secretKey, parentId, source, isFolder);
            } else {
                JSONObject json = client.a(source).a();
                checkResult(json);
                DBHelper.getInstance(context).deleteHiearichyFile(source);
            }
        }
    }

    /**
     * Online, the stream for "<id>/content" (for id X, "X/content") is decrypted directly into
     * memory with decryptStream rather than buffered first. Every failure, including am and
     * IOException, is rethrown unchecked by the outer catch.
     */
    public static byte[] getFileContent(CloudPagerApp application, byte[] secretKey, String uniqueId) {
        try {
            Logging.print("start getFileContent " + uniqueId);
            aa client = application.getOneDriveConnectClient();
            byte[] result = null;
            if (client == null || !CommonUtils.isConnnectedNetwork(application.getApplicationContext())) {
                return getFileContentOffline( application, secretKey, uniqueId);
            } else {
                if (BaseHelper.isLocalId(application.getApplicationContext(), uniqueId)) {
                    return getFileContentOffline( application, secretKey, uniqueId);
                } else {
                    aj downloadOperation = client.b(String.format("%s/content", uniqueId));
                    InputStream is = null;
                    try {
                        is = downloadOperation.a();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        CryptUtil.AES.decryptStream(secretKey, is, out);
                        result = out.toByteArray();
                    } finally {
                        // Running in finally releases the stream even if decryption throws, and
                        // the stop line is logged on success and failure alike.
                        if (is != null)
                            is.close();
                        Logging.print("stop getFileContent " + uniqueId);
                    }
                }
            }
            return result;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Only the encoded name goes in the request body; the server's response, wrapped with the key,
     * replaces the cached row through updateHiearichyFile.
     */
    public static void rename(CloudPagerApp application, byte[] secretKey, String title, String uniqueId,
                              boolean isFolder) throws am, JSONException {
        
        aa client = application.getOneDriveConnectClient();
        if (client == null || !CommonUtils.isConnnectedNetwork(application.getApplicationContext())) {
            renameOffline( application, secretKey, title, uniqueId, isFolder);
            return;
        } else {
            if (BaseHelper.isLocalId(application.getApplicationContext(), uniqueId)) {
                renameOffline( application, secretKey, title, uniqueId, isFolder);
            } else {
                JSONObject request = new JSONObject();
                request.put("name", CryptUtil.BASE64Helper.encodeFileName(title, secretKey));
                JSONObject response = client.b(uniqueId, request).a();
                checkResult(response);
                CloudInfo cloudInfo = new CloudInfo(response, secretKey);
                DBHelper.getInstance(application.getApplicationContext()).updateHiearichyFile(
                        cloudInfo);
            }
        }

    }

    /**
     * A response fails only when it holds an error object with both a code and a message string;
     * any lookup that throws leaves message null and the response passes. For example
     * {"error":{"code":"x","message":"m"}} throws Throwable("m"), while {"error":{"message":"m"}}
     * passes because getString("code") throws first. A null json passes the same way.
     */
    public static void checkResult(JSONObject json) {
        String message = null;
        try {
            JSONObject errorObject = json.getJSONObject("error");
            errorObject.getString("code");
            message = errorObject.getString("message");
        } catch (Throwable e) {
        }
        if (message != null) {
            throw sneakyThrow(new Throwable(message));
        }
    }

    /**
     * Cache first: when DBHelper has rows for uniqueId they are returned at once, and a background
     * thread runs listOnline to refresh the cache, so server changes appear only on a later call.
     * An empty cache is filled by a synchronous listOnline call, and a null application yields an
     * empty list.
     */
    public static List list(final CloudPagerApp application, final byte[] secretKey,
                            final String uniqueId, final String name) throws JSONException {
        
        List result = new ArrayList();
        if (application != null) {
            Context context = application.getApplicationContext();
            result = DBHelper.getInstance(context).getHiearichyFiles(context, uniqueId);
            if (result == null || result.size() == 0) {
                result = listOnline(application, secretKey, uniqueId, name);
            } else {
                // refresh the cached listing in the background
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            listOnline(application, secretKey, uniqueId, name);
                        } catch (Throwable e) {
                            // Nothing waits on this thread, so refresh failures are only logged.
                            Logging.print(e);
                        }

                    }
                }).start();
            }
        }

        return result;

    }

    /**
     * No client or no network gives an empty list rather than an error. Entries are tagged with
     * name as parentTitle and inserted one at a time, so a JSONException partway through leaves
     * the earlier inserts already issued.
     */
    public static List listOnline(CloudPagerApp application, byte[] secretKey, String uniqueId, String name)
            throws JSONException {
        List result = new ArrayList();
        Context context = application.getApplicationContext();
        aa client = application.getOneDriveConnectClient();
        if (client == null || !CommonUtils.isConnnectedNetwork(application.getApplicationContext()))
            return result;
        JSONObject files = client.c(String.format("%s/files", uniqueId)).a();
        checkResult(files);
        JSONArray array = files.getJSONArray("data");
        int numItems = array.length();
        DBHelper dbHelper = DBHelper.getInstance(context);
        for (int i = 0; i < numItems; i++) {
            final JSONObject item = array.getJSONObject(i);
            CloudInfo cloudInfo = new CloudInfo(item, secretKey);
            cloudInfo.parentTitle = name;
            result.add(cloudInfo);
            dbHelper.insertHierichyFile(cloudInfo);
        }
        return result;
    }

    /**
     * Offline, the plain title goes to newFileOffline. Online, the title is encoded only when
     * secretKey is non-null, and folders and files take different client calls. Either way the
     * JSON result is checked, wrapped with the key, given parentId as parent and cached.
     */
    public static CloudInfo newFile(CloudPagerApp application, Context context, byte[] secretKey, String parentId, String title,
                                    boolean isFolder, boolean overwrite, byte[]data) throws am,
            DbxException.NotFound, JSONException {
        FileUtil.getMimeType(title);
        aa client = application.getOneDriveConnectClient();
        CloudInfo cloudInfo;
        if (client == null || !CommonUtils.isConnnectedNetwork(application.getApplicationContext())) {
            cloudInfo = newFileOffline(application, secretKey, parentId, title, isFolder, data);
        } else {
            String name = title;
        	if (secretKey != null) {
                name = CryptUtil.BASE64Helper.encodeFileName(title, secretKey);
			}
        	cloudInfo = new CloudInfo();
            JSONObject request = new JSONObject();
            request.put("name", name);
            request.put("type", isFolder ? "folder" : "file");
            InputStream content = new ByteArrayInputStream(new byte[0]);

            al operation = null;
            
            if (isFolder) {
                try {
                    operation = client.a(parentId, request);
                } catch (am e) {
                    if (!CommonUtils.isConnnectedNetwork(context)) {
                        return newFileOffline(application, secretKey, parentId, title, isFolder,data);
                    } else {
                        if (overwrite) {
                            // try to delete and create new file
                            CloudInfo oldCloud = queryByEncryptedName(context, application, parentId,
                                    name, isFolder);
                            if (oldCloud != null && !TextUtils.isEmpty(oldCloud.uniqueId)) {
                                delete(application, oldCloud.parentUniqueId, oldCloud.uniqueId, secretKey,
                                        isFolder);
                            }
                            operation = client.a(parentId, request);

                        } else {
                            throw e;
                        }
                    }

                }

            }else{
            	 // Files start with empty content; overwrite selects ax.Overwrite over
            	 // ax.DoNotOverwrite.
            	 operation = client.a(parentId, name, content,
                         overwrite ? ax.Overwrite : ax.DoNotOverwrite);
            }

            JSONObject result = operation.a();
            checkResult(result);
            cloudInfo = new CloudInfo(result, secretKey);
            // Set from the argument so the cached row links to the folder the caller asked for,
            // whatever the response contains.
            cloudInfo.parentUniqueId = parentId;
            DBHelper.getInstance(context).insertHierichyFile(cloudInfo);
        }

        return cloudInfo;
    }

    /**
     * Stores the account e-mail from the "me" response; a missing emails or account field throws
     * JSONException.
     */
    public static void saveOneDriveUser(Context context, aa client) throws JSONException {
        CONFIG.ONEDRIVE.setEmail(context,
                client.c("me").a().getJSONObject("emails").getString("account"));
    }

    /**
     * Lists the children online with a null key, so titles stay encoded, and leaves the cache
     * alone. Matches title and isFolder exactly, returning null when none match.
     */
    public static CloudInfo queryByEncryptedName(Context context, CloudPagerApp application,
                                                 String parentId, String title, boolean isFolder) {
        try {
            aa client = application.getOneDriveConnectClient();
            // A null client raises can_not_connect_to_box here instead of falling back offline;
            // this and any lookup error reach callers such as newFile unchecked.
            if (client == null) {
                throw new Throwable(context.getString(R.string.can_not_connect_to_box));
            }
            JSONObject files = client.c(String.format("%s/files", parentId)).a();
            checkResult(files);
            JSONArray list = files.getJSONArray("data");
            for (int i = 0; i < list.length(); i++) {
                CloudInfo cloudInfo = new CloudInfo(list.getJSONObject(i), null);
                if (cloudInfo.isFolder == isFolder && cloudInfo.title.equals(title)) {
                    return cloudInfo;
                }
            }
            return null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Fetches a single entry by id and wraps it with a null key, as queryByEncryptedName does; a
     * null client raises can_not_connect_to_box.
     */
    public static CloudInfo queryById(Context context, aa client, String id, boolean isFolder) {
        try {
            if (client == null) {
                throw new Throwable(context.getString(R.string.can_not_connect_to_box));
            }
            JSONObject result = client.c(id).a();
            checkResult(result);
            return new CloudInfo(result, null);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Online, uniqueId serves only the isLocalId test; the upload is addressed by parentId and the
     * encoded title with ax.Overwrite. size is set to content.length, the plaintext length, not
     * the length of the uploaded ciphertext, and the cached row is then updated.
     */
    public static CloudInfo update(CloudPagerApp application, byte[] secretKey,
                                   String fileTitle, String parentId, String uniqueId,
                                   byte[] content) throws am, IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        aa client = application.getOneDriveConnectClient();
        Context context = application.getApplicationContext();
        if (client == null || !CommonUtils.isConnnectedNetwork(application.getApplicationContext())) {
            return updateOffline(application, secretKey, fileTitle, parentId, uniqueId, content);
        } else {
            if (BaseHelper.isLocalId(context, uniqueId)) {
                return updateOffline(application, secretKey, fileTitle, parentId, uniqueId, content);
            }
            // Encryption happens before any network call, so an encryption failure sends nothing.
            byte[] contentResult = CryptUtil.AES.encrypt(secretKey, content);
            InputStream inputSteam = new ByteArrayInputStream(contentResult);
            JSONObject object = client.a(parentId,
                    CryptUtil.BASE64Helper.encodeFileName(fileTitle, secretKey), inputSteam, ax.Overwrite)
                    .a();
            checkResult(object);
            CloudInfo info = new CloudInfo(object, secretKey);
            info.size = content.length;
            DBHelper.getInstance(context).updateHiearichyFile(info);
            return info;
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast throws the original Throwable unchanged; the return type exists only so
        // callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
