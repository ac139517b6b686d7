/*
 * Writes a zip archive from a list of files and folders in two passes. First sizeOf sums every
 * file's length, then add writes entries depth first and counts the bytes copied against that sum.
 * The progress, cancel and counter fields belong to the instance and are reset by compressFiles,
 * so one instance runs one archive at a time. add returns false as soon as it sees the cancel
 * flag, and that stops every enclosing loop.
 */
package com.melrolia.safebox.util.zip;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files and folders (each under its own name, folders recursively) into one archive.
 * Progress goes to the handler as what=1, arg1=percent of bytes read. A cancelled or failed run
 * deletes the archive.
 */
public class ZipUtil {

    private static final int MSG_PROGRESS = 1;

    private volatile boolean mCancel;
    private Handler mHandler;
    private long mTotal;
    private long mDone;
    private int mLastPercent;

    public void setCancel() {
        mCancel = true;
    }

    /**
     * @return false if cancelled
     */
    public boolean compressFiles(List<File> files, String zipPath, Handler handler) throws IOException {
        // Counters are reset for each run; a total of 0, as with only empty files or folders,
        // reports 100 percent.
        mHandler = handler;
        mTotal = 0;
        mDone = 0;
        mLastPercent = -1;
        for (File f : files) {
            mTotal += sizeOf(f);
        }
        File zipFile = new File(zipPath);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        boolean ok = false;
        try {
            for (File f : files) {
                // Top-level items use their own names. Two items with the same name make
                // ZipOutputStream throw a duplicate-entry ZipException, and the archive is then
                // deleted.
                if (!add(zos, f, f.getName())) {
                    break;
                }
            }
            // Closing here writes the archive's central directory; if that throws, ok stays false
            // and the archive is deleted.
            zos.close();
            ok = !mCancel;
        } finally {
            if (!ok) {
                try {
                    // Closing again after the close above has no effect. Errors are ignored
                    // because the file is removed next.
                    zos.close();
                } catch (IOException e) {
                    // the archive is deleted anyway
                }
                zipFile.delete();
            }
        }
        return ok;
    }

    private boolean add(ZipOutputStream zos, File file, String name) throws IOException {
        if (mCancel) {
            return false;
        }
        if (file.isDirectory()) {
            // A trailing slash marks a folder entry, so empty folders are kept in the archive.
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            File[] children = file.listFiles();
            // listFiles returns null for an unreadable folder, and then only the folder entry is
            // written.
            if (children != null) {
                for (File child : children) {
                    // Child names are always joined with "/", the zip separator, whatever
                    // separator the platform uses.
                    if (!add(zos, child, name + "/" + child.getName())) {
                        return false;
                    }
                }
            }
            return true;
        }
        ZipEntry entry = new ZipEntry(name);
        // Stores the file's modification time in the archive.
        entry.setTime(file.lastModified());
        zos.putNextEntry(entry);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                // Checked after each read, so a cancel takes effect within 64 KB; the open entry
                // is left for compressFiles to discard along with the archive.
                if (mCancel) {
                    return false;
                }
                zos.write(buf, 0, len);
                // For example, after 100 KB of a 400 KB total, report sends 25.
                mDone += len;
                report();
            }
        } finally {
            in.close();
        }
        zos.closeEntry();
        return true;
    }

    private long sizeOf(File file) {
        if (!file.isDirectory()) {
            // A missing file has length 0, so it does not inflate the total.
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private void report() {
        int percent = mTotal > 0 ? (int) (mDone * 100 / mTotal) : 100;
        if (mHandler != null && percent != mLastPercent) {
            mLastPercent = percent;
            Message msg = mHandler.obtainMessage(MSG_PROGRESS);
            msg.arg1 = percent;
            mHandler.sendMessage(msg);
        }
    }
}
