/*
 * Static helpers for file names, paths and copying, deleting and reading whole files. The name
 * helpers split at the last dot only when it follows the last "/", so a dot in a folder name is
 * not taken as an extension. copyNewFile cleans up after itself: on an I/O error it deletes the
 * partial target, and its finally block closes any stream still open.
 */
package com.melrolia.safebox.util;

import android.content.Context;
import android.text.format.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final int MAX_NAME_BYTES = 255;

    private FileUtils() {
    }

    /**
     * Text such as "1.5 MB", formatted for the context's locale.
     */
    public static String formatSize(long size, Context context) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * Extension after the last dot of the last path segment, without the dot; "" if none.
     */
    public static String getExtFromFilename(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        // A dot before the last "/" belongs to a folder, e.g. "a.b/c" gives "".
        if (dot < 0 || dot < filename.lastIndexOf('/')) {
            return "";
        }
        return filename.substring(dot + 1);
    }

    /**
     * The name with its extension (and the dot) removed.
     */
    public static String getNameFromFilename(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        // Same rule as getExtFromFilename; e.g. "dir/x.tar.gz" gives "dir/x.tar".
        if (dot < 0 || dot < filename.lastIndexOf('/')) {
            return filename;
        }
        return filename.substring(0, dot);
    }

    public static String makePath(String dir, String name) {
        // Adds a separator only when dir lacks one at its end, so "/a/" and "/a" both give
        // "/a/name".
        if (dir.endsWith(File.separator)) {
            return dir + name;
        }
        return dir + File.separator + name;
    }

    /**
     * Number of UTF-8 bytes by which the name exceeds the file system limit of 255; 0 if it fits.
     */
    public static int isMaxFileName(String name) {
        // Counts bytes, not characters; e.g. 100 characters of 3 bytes each is 300 bytes and
        // returns 45.
        int len = name.getBytes(Charset.forName("UTF-8")).length;
        return len > MAX_NAME_BYTES ? len - MAX_NAME_BYTES : 0;
    }

    /**
     * Copies src to dst; a failed copy leaves no dst behind.
     */
    public static boolean copyStorageFile(Context context, String src, String dst) {
        // The context is not used.
        return copyNewFile(src, dst);
    }

    public static boolean copyNewFile(String src, String dst) {
        File in = new File(src);
        // A folder or a missing source returns false before dst is created or touched.
        if (!in.isFile()) {
            return false;
        }
        File out = new File(dst);
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(in);
            os = new FileOutputStream(out);
            byte[] buf = new byte[64 * 1024];
            int len;
            // read returns -1 at the end of the file, which ends the loop.
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            // Closed inside the try so an error while flushing on close also counts as a failed
            // copy and removes dst.
            os.close();
            // Set to null so the finally block does not close it a second time.
            os = null;
            return true;
        } catch (IOException e) {
            LogUtils.logE(TAG, "copy failed " + src + " -> " + dst + ": " + e);
            closeQuietly(os);
            os = null;
            // Removes the partial copy, so dst is either complete or gone.
            out.delete();
            return false;
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /**
     * Deletes path and, if it is a folder, everything below it.
     */
    public static void delAllFile(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // Null for a plain file or a folder that cannot be listed; then only the entry itself is
        // deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are deleted first, because a folder that still has entries cannot be deleted.
        file.delete();
    }

    public static byte[] getByteFrom(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            // The file length is only the starting capacity; the buffer grows if the file is
            // longer.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Used for cleanup, where an error on close is ignored.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
