/*
 * Streams a zip archive entry by entry into a destination folder. It counts raw archive bytes for
 * progress, refuses entries that resolve outside the folder, and renames entries whose target file
 * already exists. Every folder and file it makes is recorded in creation order, so the finally
 * block can undo a cancelled run or one that threw. Cancelling sets a flag that is checked between
 * entries and between chunks.
 */
package com.melrolia.safebox.util.zip;

import android.os.Handler;
import android.os.Message;

import com.melrolia.safebox.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts an archive into a folder. Progress goes to the handler as what=1, arg1=percent of the
 * archive read. An existing file is kept: its entry is written beside it under the next free
 * "name N.ext", as FileDES names a single restored file. A cancelled or failed run deletes every
 * file and folder it created.
 */
public class UnzipUtil {

    private static final int MSG_PROGRESS = 1;

    /**
     * Volatile so that a setCancel call from another thread is seen by the running loops.
     */
    private volatile boolean mCancel;

    public void setCancel() {
        mCancel = true;
    }

    /**
     * @return false if cancelled
     */
    public boolean decompressFile(String zipPath, String destDir, Handler handler) throws IOException {
        File zipFile = new File(zipPath);
        // This is the compressed size on disk, so progress measures bytes read from the archive,
        // not bytes extracted.
        final long total = zipFile.length();
        final long[] read = new long[1];
        File dest = new File(destDir);
        // The trailing separator stops a sibling prefix from matching; for example, destination
        // /a/out must not accept /a/outside/x.
        String destCanonical = dest.getCanonicalPath() + File.separator;
        List<File> created = new ArrayList<File>();
        // Only folders that did not exist are recorded, so a destination that existed before
        // survives cleanup.
        mkdirs(dest, created);
        InputStream counting = new FilterInputStream(new FileInputStream(zipFile)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    read[0] += n;
                }
                return n;
            }
        };
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(counting));
        boolean ok = false;
        int lastPercent = -1;
        try {
            byte[] buf = new byte[64 * 1024];
            ZipEntry entry;
            while (!mCancel && (entry = zis.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());
                // A name such as "../x" resolves outside the destination; the IOException takes
                // the failure path, which removes everything made so far.
                if (!target.getCanonicalPath().startsWith(destCanonical)) {
                    throw new IOException("entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    mkdirs(target, created);
                    continue;
                }
                mkdirs(target.getParentFile(), created);
                String name = target.getName();
                String ext = FileUtils.getExtFromFilename(name);
                ext = ext.isEmpty() ? "" : "." + ext;
                // Tries counter 1, 2 and so on until a name is free, joining the base name, a
                // space, the counter and the dotted extension; a name without an extension gets
                // none.
                for (int i = 1; target.exists(); i++) {
                    target = new File(target.getParentFile(), FileUtils.getNameFromFilename(name) + " " + i + ext);
                }
                // Recorded before the file is opened, so a partial file from a failed or cancelled
                // write is also deleted.
                created.add(target);
                OutputStream os = new FileOutputStream(target);
                try {
                    int len;
                    // Checking the flag on every chunk stops the run inside a large entry, and ok
                    // then stays false.
                    while (!mCancel && (len = zis.read(buf)) > 0) {
                        os.write(buf, 0, len);
                    }
                } finally {
                    os.close();
                }
                // getTime returns -1 when the entry has no time, and the file then keeps its write
                // time.
                if (entry.getTime() > 0) {
                    target.setLastModified(entry.getTime());
                }
                // For example, 512 KB read from a 2 MB archive gives 25. An archive length of 0
                // gives 100, which avoids dividing by zero. A message is sent only when the value
                // changes, once per finished entry at most.
                int percent = total > 0 ? (int) (read[0] * 100 / total) : 100;
                if (handler != null && percent != lastPercent) {
                    lastPercent = percent;
                    Message msg = handler.obtainMessage(MSG_PROGRESS);
                    msg.arg1 = percent;
                    handler.sendMessage(msg);
                }
            }
            // Also reached when the loop stops because of the flag, so a cancelled run returns
            // false.
            ok = !mCancel;
        } finally {
            zis.close();
            if (!ok) {
                // Deleting in reverse order empties each folder before the folder itself, because
                // File.delete fails on a folder that is not empty.
                for (int i = created.size() - 1; i >= 0; i--) {
                    created.get(i).delete();
                }
            }
        }
        return ok;
    }

    private static void mkdirs(File dir, List<File> created) throws IOException {
        // A folder that already exists ends the recursion and is not recorded.
        if (dir == null || dir.isDirectory()) {
            return;
        }
        mkdirs(dir.getParentFile(), created);
        // Fails only if the folder still does not exist, so a folder that appeared in the meantime
        // is accepted.
        if (!dir.mkdir() && !dir.isDirectory()) {
            throw new IOException("cannot create " + dir);
        }
        created.add(dir);
    }
}
