/*
 * Performs file operations on local storage, where entry names are encoded with a password and
 * file contents are encrypted through CryptUtil.AES. A move copies each file byte by byte and then
 * deletes the source, recursing into folders. A delete removes children before their parent.
 * update and download are a pair: update writes encrypted bytes to a path, and download reads the
 * whole file back and decrypts it with the same key. Errors reach callers through sneakyThrow, so
 * checked exceptions and Throwables built from string resources propagate without being declared.
 */
package com.mivavan.cloudpager.cloud.helper;

import android.content.Context;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LocalHelper {

    /**
     * dest is the containing folder, so moving /a/x.txt to /b targets /b/x.txt; an existing entry
     * there is refused before anything is copied.
     */
    public static CloudInfo move(Context context, String source, String dest) {
        File sourceFile = new File(source);
        File destFile = new File(dest);

        File newFile = new File(destFile, sourceFile.getName());
        if (newFile.exists()) {
            throw sneakyThrow(new Throwable(context.getString(R.string.file_already_exists)));
        }

        return moveFile(context, source, dest);
    }

    /**
     * Nested calls skip move's existence check, but each folder they write into was just created
     * by mkdirs, so it starts empty.
     */
    private static CloudInfo moveFile(Context context, String source, String dest) {
        File sourceFile = new File(source);
        File destFile = new File(dest);

        File newFile = new File(destFile, sourceFile.getName());
        if (!sourceFile.isDirectory()) {

            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(sourceFile);
                out = new FileOutputStream(newFile);

                byte[] buffer = new byte[3 * 1024];

                int length;
                // Only length bytes of each chunk are written because the last read may fill the
                // buffer partly; read returns -1 at end of stream, which fails the > 0 test.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }

                // Both streams are closed before the source is deleted, so the copy is complete on
                // disk first.
                in.close();
                out.close();

            } catch (IOException e) {
                throw sneakyThrow(e);
            }

            // drop the copy when the source can't be removed
            if (!sourceFile.delete()) {
                newFile.delete();
            }
        } else {

            // mkdirs returns false both when the folder exists and when it cannot be made; both
            // cases are reported as file_already_exists.
            if (!newFile.mkdirs()) {
                throw sneakyThrow(new Throwable(context.getString(R.string.file_already_exists)));
            }

            // listFiles returns null on an I/O error; then no children move, and FileUtil.delete
            // decides what remains.
            File[] files = sourceFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    moveFile(context, file.getAbsolutePath(), newFile.getAbsolutePath());
                }
            }
            // Mirrors the file branch: when the source tree cannot be removed, the copied folder is
            // removed only if it is empty, since the children moved into it have no other copy.
            if (!FileUtil.delete(sourceFile)) {
                newFile.delete();
            }
        }
        return new CloudInfo(newFile, null);
    }

    /**
     * Only the top path is checked for existence; deleteFile ignores each delete's result, so a
     * partial removal is not reported.
     */
    public static void delete(Context context, String path) {
        File file = new File(path);

        if (!file.exists()) {
            throw sneakyThrow(new Throwable(context.getString(R.string.the_file_doesn_t_exist)));
        }
        deleteFile(file);
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; an unreadable folder
     * (null listing) is just attempted directly.
     */
    private static void deleteFile(File file) {
        if (!file.isDirectory()) {
            file.delete();
        } else {
            File[] children = file.listFiles();
            if (children == null || children.length == 0) {
                file.delete();
            } else {
                for (File child : children) {
                    deleteFile(child);
                }
                file.delete();
            }
        }
    }

    /**
     * The existence check uses the encoded name, so the same title with a different password does
     * not collide. With overwrite an existing entry is deleted and recreated; without it, an
     * existing entry is an error.
     */
    public static CloudInfo newFile(Context context, String parent, String title, boolean addFolder, byte[] password, boolean overwrite, byte[]content) {
        File parentFile = new File(parent);
        FileUtil.getMimeType(title);
        // From here on title holds the encoded name, so both the existence check and the created
        // entry use it.
        title = CryptUtil.BASE64Helper.encodeFileName(title, password);

        File newFile = new File(parentFile, title);
        if (newFile.exists()&&!overwrite) {  
            throw sneakyThrow(new Throwable(context.getString(R.string.file_already_exists)));
        }else if (newFile.exists()) {
        	FileUtil.delete(newFile);	
		}
        // ok becomes false if mkdirs or createNewFile reports that nothing was created, which is
        // turned into common_error below.
        boolean ok = true;
        if (addFolder) {
            ok = newFile.mkdirs();
        } else {
            try {
                ok = newFile.createNewFile();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        if (ok)
            return new CloudInfo(newFile, password);
        else
            throw sneakyThrow(new Throwable(context.getString(R.string.common_error)));

    }

    public static void rename(Context context, String path, String title, boolean isFolder, byte[] password) {
        File sourceFile = new File(path);
        // The target stays in the same parent, so rename never moves an entry between folders.
        File dest = new File(sourceFile.getParent() + File.separator + CryptUtil.BASE64Helper.encodeFileName(title, password));
        if (dest.exists()) {
            throw sneakyThrow(new Throwable(context.getString(R.string.file_already_exists)));
        }
        if (!sourceFile.renameTo(dest)) {
            throw sneakyThrow(new Throwable(context.getString(R.string.common_error)));
        }
    }

    public static CloudInfo update(byte[]pass, String absolutePath, byte[] content) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        File newFile = new File(absolutePath);
        // Encrypted before the old file is removed, so a failure leaves it as it was.
        byte[] contentResult = CryptUtil.AES.encrypt(pass, content);
        if (newFile.exists()) {
            newFile.delete();
        }
        FileOutputStream fOut = null;
        try {
            // A write error propagates, while an IOException from close in finally is swallowed.
            fOut = new FileOutputStream(newFile);
            fOut.write(contentResult);
        } finally {
            if (fOut != null)
                try {
                    fOut.close();
                } catch (IOException e1) {

                }
        }
        return new CloudInfo(newFile ,pass);

    }

    /**
     * The whole file is buffered in 5 KB chunks before decrypting, since decrypt takes one
     * complete array; a missing file and decryption errors alike are rethrown unchecked.
     */
    public static byte[] download(String absolutePath, byte[] pass) {
        int byteCount = 0;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            in = new FileInputStream(new File(absolutePath));

            byte[] byteArray = new byte[5 * 1024];
            // byteCount starts at 0 so the first read happens; the final -1 skips the write and
            // ends the loop.
            while (byteCount != -1) {
                byteCount = in.read(byteArray);
                if (byteCount > 0) {
                    out.write(byteArray, 0, byteCount);
                }
            }
            out.flush();
            return CryptUtil.AES.decrypt(pass,out.toByteArray());

        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {

                }
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {

                }
        }
    }

    /**
     * A missing path or a null listing, such as for a plain file, gives an empty list; the order
     * is whatever listFiles returns.
     */
    public static ArrayList list(String absolutePath, byte[] pass) {
        ArrayList cloudInfos = new ArrayList();
        File parent = new File(absolutePath);
        if (parent.exists()) {
            File[] children = parent.listFiles();
            if (children != null) {
                for (File child : children) {
                    CloudInfo info = new CloudInfo(child, pass);
                    cloudInfos.add(info);
                }
            }
        }
        return cloudInfos;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
        // compiler sees the path end.
        throw (T) thrown;
    }

}
