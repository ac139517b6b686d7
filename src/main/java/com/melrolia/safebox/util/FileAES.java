/*
 * Encrypts and decrypts files with one AES key, streaming data through CipherInputStream in 100 KB
 * chunks to either a plain file path or a Storage Access Framework DocumentFile. The constructors
 * derive the key once and build one encrypt and one decrypt Cipher that every transfer reuses, so
 * an instance should run one transfer at a time. A transfer records its output location in
 * mSavePath, reports percent progress to an optional Handler, and stops early once setCancel
 * raises the shared flag. The caller then passes the result to onEnd, which deletes partial output
 * on failure and clears the flag. The encrypt path that takes a head writes it after the
 * ciphertext, and the headOffset decrypt paths first copy all but that many trailing bytes into a
 * temporary document.
 */
package com.melrolia.safebox.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.melrolia.safebox.model.FileEncryptUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class FileAES extends FileEncryptMode {

    private static final String TAG = "FileDES";
    /**
     * Key material shared by both ciphers and set only by initKey; ciphers built before a later
     * initKey call keep the old key.
     */
    private Key mKey;
    /**
     * Built once by initCipher and reused by every call; a Cipher holds state, so two transfers
     * running on one instance at the same time would interfere.
     */
    private Cipher mEncryptCipher;
    private Cipher mDecryptCipher;
    /**
     * Raised by setCancel and checked after each chunk is written. A cancelled transfer returns
     * false with the flag still set, so onEnd must reset it, otherwise the next transfer stops
     * after its first chunk.
     */
    private boolean mCancel = false;
    /**
     * Receives progress messages with what = 1 and arg1 = percent; it stays null with the String
     * constructor, which turns progress reporting off.
     */
    private Handler mHandler;
    /**
     * Output location of the last transfer, recorded before writing begins so onEnd can delete a
     * partial result; the decrypt methods store the name chosen after the collision loop.
     */
    private String mSavePath;

    /**
     * Uses the built-in key below and reports progress to the given handler.
     */
    public FileAES(Handler handler)
            throws Exception {
        mHandler = handler;
        String key = "safebox$aesEND$$";
        initKey(key);
        initCipher();
    }

    /**
     * Uses the caller's key; no handler is kept, so no progress messages are sent.
     */
    public FileAES(String key) throws Exception {
        initKey(key);
        initCipher();
    }

    /**
     * Only sets the flag; a running loop notices it after its current chunk, so up to 100 KB more
     * may be written before it stops.
     */
    @Override
    public void setCancel() {
        mCancel = true;
    }

    /**
     * Builds a 16-byte AES-128 key from the string's bytes in the platform default charset. Longer
     * input is cut to its first 16 bytes and shorter input is padded with zero bytes, e.g. a
     * 10-byte string gives 10 key bytes followed by 6 zeros. Call initCipher afterwards, since the
     * ciphers keep whatever key they were initialised with.
     */
    public void initKey(String strKey) {
        // generate the key
        byte[] bKey = strKey.getBytes();
        byte[] bTemp = new byte[16];// the length of key is 128bit DESKey
                                    // requires 8 bytes length key ,AESKey
                                    // requires 16 bytes length key
        for (int i = 0; i < bTemp.length; i++) {
            if (i < bKey.length) {
                bTemp[i] = bKey[i];
            }
        }

        mKey = new SecretKeySpec(bTemp, "AES");
    }

    /**
     * Must run after initKey because both init calls read mKey; both ciphers use the same key and
     * the provider's default transformation for "AES".
     */
    private void initCipher() throws Exception {
        // Create the ciphers
        mEncryptCipher = Cipher.getInstance("AES");
        mEncryptCipher.init(Cipher.ENCRYPT_MODE, mKey);
        mDecryptCipher = Cipher.getInstance("AES");
        mDecryptCipher.init(Cipher.DECRYPT_MODE, mKey);
    }

    /**
     * the method shouldn't be called in the main thread
     */
    @Override
    public boolean doEncryptFile(String osrc, String dsrc) throws Exception {
        // Set first so that onEnd can remove a partially written output on failure or cancel.
        mSavePath = dsrc;
        boolean bReturnValue = true;
        File fOsrc = new File(osrc);

        if (fOsrc.exists() && fOsrc.isFile()) {
            long totalSize = fOsrc.length();
            // An empty file gets a nominal size of 100 so the progress division below never
            // divides by zero.
            if (totalSize == 0) {
                totalSize = 100;
            }

            InputStream is;
            try {
                is = new FileInputStream(osrc);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
                return false;
            }

            CipherInputStream cis = null;
            OutputStream os = null;

            try {
                // Encryption happens while reading: each read from cis returns ciphertext made
                // from the plaintext file, and those bytes are copied unchanged to dsrc.
                cis = new CipherInputStream(is, mEncryptCipher);
                os = new FileOutputStream(dsrc);

                // 100 KB chunk; the progress message and the cancel check run once per chunk.
                byte[] bt = new byte[1024 * 100];
                int len;
                long hasRead = 0;
                long beginTime = System.currentTimeMillis();
                long usedTime;

                while ((len = cis.read(bt)) > 0) {
                    LogUtils.logV(TAG, "len:" + len);
                    hasRead += len;
                    os.write(bt, 0, len);
                    LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        // Percent of the source length, e.g. 204800 bytes read of 512000 gives 40;
                        // the count is of bytes returned by cis, which include any cipher padding.
                        msg.arg1 = (int) (hasRead * 100 / totalSize);
                        mHandler.sendMessage(msg);
                    }

                    // Returns without resetting mCancel; the finally block still closes all
                    // streams, and the partial file at dsrc stays until onEnd(false) deletes it.
                    if (mCancel)
                        return false;
                }
                usedTime = System.currentTimeMillis() - beginTime;
                // Cleared on success so that a stale cancel cannot stop the next transfer.
                mCancel = false;
                LogUtils.logV(TAG, "File Encrypt success:" + usedTime / 1000);
            } finally {
                try {

                    // Closing cis also closes is beneath it, so the later is.close() is a harmless
                    // repeat; an IOException here is only printed and does not change the result.
                    if (cis != null) {
                        cis.close();
                    }
                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            LogUtils.logE(TAG, "File osrc is not exist");
            bReturnValue = false;
        }
        return bReturnValue;
    }

    /**
     * Decrypts osrc into a file at dsrc or, when that path exists, into a numbered sibling,
     * creating missing parent directories. Returns false if the source is missing or cannot be
     * opened, the directory cannot be made, or FileUtils.isMaxFileName rejects the chosen name.
     */
    @Override
    public boolean doDecryptFile(String osrc, String dsrc) throws IOException {
        boolean bReturnValue = true;
        long totalSize;

        File fOsrc = new File(osrc);
        if (fOsrc.exists() && fOsrc.isFile()) {
            totalSize = fOsrc.length();
        } else {
            LogUtils.logE(TAG, "EnFile osrc is not exist");
            return false;
        }
        InputStream is;
        try {
            is = new FileInputStream(osrc);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
            return false;
        }
        FileOutputStream decryptFilep = null;
        File fDesFile = new File(dsrc);
        File fDestParentPath = new File(fDesFile.getParent());
        // Proceeds only when the parent already exists or mkdirs creates it; otherwise nothing is
        // written and false is returned.
        if (fDestParentPath.exists() || fDestParentPath.mkdirs()) {

            String destfullpath = FileUtils.makePath(fDesFile.getParent(), fDesFile.getName());
            File fDestFile = new File(destfullpath);

            String strExt = FileUtils.getExtFromFilename(fDesFile.getName());
            if (strExt != null && !TextUtils.isEmpty(strExt)) {
                strExt = "." + strExt;
            } else {
                strExt = "";
            }

            // append " 1", " 2", ... to the original name until the path is unused
            int i = 1;
            // For example, if report.pdf exists the loop tries report 1.pdf, then report 2.pdf,
            // and stops at the first unused path; i starts at 1, so the first suffix is i - 1 = 1.
            while (fDestFile.exists()) {
                i++;
                String tmp = FileUtils.getNameFromFilename(fDesFile.getName()) + " "
                        + String.valueOf(i - 1) + strExt;
                destfullpath = FileUtils.makePath(fDesFile.getParent(), tmp);
                fDestFile = new File(destfullpath);
            }

            // Checked on the final, possibly suffixed name, because the suffix makes the name
            // longer.
            if (FileUtils.isMaxFileName(fDestFile.getName()) > 0) {
                LogUtils.logE(TAG, "Can not create file with Long name");
                return false;
            }

            // Stored only after the collision loop, so onEnd deletes the new file and never the
            // existing one it avoided.
            mSavePath = destfullpath;
            CipherInputStream cis = null;
            try {
                // Each read yields plaintext decrypted from the source, written straight to the
                // chosen path.
                cis = new CipherInputStream(is, mDecryptCipher);
                decryptFilep = new FileOutputStream(mSavePath);
                byte[] bt = new byte[1024 * 100];

                int len;
                long hasRead = 0;
                long beginTime = System.currentTimeMillis();
                long usedTime;

                while ((len = cis.read(bt)) != -1) {
                    hasRead += len;
                    LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
                    decryptFilep.write(bt, 0, len);
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = (int) (hasRead * 100 / totalSize);
                        mHandler.sendMessage(msg);
                    }
                    // On cancel the partial output is left for onEnd(false) to delete.
                    if (mCancel)
                        return false;
                }
                // Streams are closed and then nulled on the success path so the finally block
                // skips them.
                decryptFilep.flush();
                decryptFilep.close();
                cis.close();
                is.close();
                decryptFilep = null;
                cis = null;
                is = null;
                mCancel = false;
                usedTime = System.currentTimeMillis() - beginTime;
                LogUtils.logV(TAG, "File Decrypt success:" + usedTime / 1000);
                LogUtils.logV(TAG, "DES File Decrypt success");
            } finally {
                try {
                    if (cis != null) {
                        cis.close();
                    }
                    if (decryptFilep != null) {
                        decryptFilep.flush();
                        decryptFilep.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            bReturnValue = false;
        }
        return bReturnValue;
    }

    @Override
    public void onEnd(boolean isSuccess) {
        // Only a failed run deletes the regular file at mSavePath; the flag is reset in both cases
        // so the instance can be reused.
        if (!isSuccess && null != mSavePath && !mSavePath.isEmpty()) {
            File savedFile = new File(mSavePath);
            if (savedFile.exists() && savedFile.isFile()) {
                savedFile.delete();
            }
        }
        mCancel = false;
    }

    @Override
    public void onEnd(Context context, boolean isSuccess) {
        if (!isSuccess && null != mSavePath && !mSavePath.isEmpty()) {
            // Same as the other onEnd, but the path is resolved to a DocumentFile through
            // FileEncryptUtils for output written through the Storage Access Framework; a null
            // lookup leaves nothing deleted.
            DocumentFile savedFile = FileEncryptUtils.getDocumentFilePath(context, mSavePath);
            if (savedFile != null && savedFile.exists() && savedFile.isFile()) {
                savedFile.delete();
            }
        }
        mCancel = false;
    }

    /**
     * Decrypts osrc into a new document in the folder from
     * FileEncryptUtils.getSDCardEncryptURIDocument. The document is named after dsrc, with a
     * numbered suffix if a file at that plain path exists. Returns false when the folder is
     * unavailable, the name is too long, or the created document cannot be found again.
     */
    public boolean doDecryptFile(Context context, String osrc, String dsrc, String mime_type)
            throws IOException {
        boolean bReturnValue = true;
        long totalSize;

        File fOsrc = new File(osrc);
        if (fOsrc.exists() && fOsrc.isFile()) {
            totalSize = fOsrc.length();
        } else {
            LogUtils.logE(TAG, "EnFile osrc is not exist");
            return false;
        }
        InputStream is;
        try {
            is = new FileInputStream(osrc);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
            return false;
        }
        CipherInputStream cis = null;

        OutputStream decryptFilep = null;
        DocumentFile fOutFile = null;

        // The source stream is closed here because this early return comes before the try block
        // whose finally would close it.
        DocumentFile savePathDocumentFile = FileEncryptUtils
                .getSDCardEncryptURIDocument(context);
        if (savePathDocumentFile == null) {
            Log.e(TAG, "savePathDocumentFile is null");
            is.close();
            return false;
        }

        File fDesFile = new File(dsrc);

        String destfullpath = FileUtils.makePath(fDesFile.getParent(), fDesFile.getName());
        File fDestFile = new File(destfullpath);

        String strExt = FileUtils.getExtFromFilename(fDesFile.getName());
        if (strExt != null && !TextUtils.isEmpty(strExt)) {
            strExt = "." + strExt;
        } else {
            strExt = "";
        }

        int i = 1;
        while (fDestFile.exists()) {
            i++;
            String tmp = FileUtils.getNameFromFilename(fDesFile.getName()) + " " + String.valueOf(i - 1)
                    + strExt;
            destfullpath = FileUtils.makePath(fDesFile.getParent(), tmp);
            fDestFile = new File(destfullpath);
        }

        if (FileUtils.isMaxFileName(fDestFile.getName()) > 0) {
            LogUtils.logE(TAG, "Can not create file with Long name");
            return false;
        }

        mSavePath = destfullpath;
        try {
            cis = new CipherInputStream(is, mDecryptCipher);
            // The result of createFile is overwritten on the next line, since the document is
            // looked up again by name.
            fOutFile = savePathDocumentFile.createFile(mime_type, fDestFile.getName());
            // When the chosen name has no extension, the lookup name adds one from the MIME type,
            // e.g. the name notes with text/plain gives notes.txt, matching a provider that
            // appends the extension on create.
            String tmpFileName = fDestFile.getName() + (strExt.isEmpty() ? "."
                    + MimeTypeMap.getSingleton().getExtensionFromMimeType(mime_type) : "");
            fOutFile = savePathDocumentFile.findFile(tmpFileName);

            // Returning here goes through finally, which closes cis and is.
            if (fOutFile == null)
                return false;

            if (fOutFile.exists()) {
                byte[] bt = new byte[1024 * 100];

                int len;
                long hasRead = 0;
                long beginTime = System.currentTimeMillis();
                long usedTime;
                // The output is opened through the ContentResolver because a document URI cannot
                // be written with FileOutputStream.
                decryptFilep = context.getContentResolver().openOutputStream(fOutFile.getUri());
                while ((len = cis.read(bt)) != -1) {
                    hasRead += len;
                    LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
                    decryptFilep.write(bt, 0, len);
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = (int) (hasRead * 100 / totalSize);
                        mHandler.sendMessage(msg);
                    }
                    if (mCancel)
                        return false;
                }
                decryptFilep.flush();
                decryptFilep.close();
                cis.close();
                is.close();
                decryptFilep = null;
                cis = null;
                is = null;
                mCancel = false;
                usedTime = System.currentTimeMillis() - beginTime;
                LogUtils.logV(TAG, "File Decrypt success:" + usedTime / 1000);
                LogUtils.logV(TAG, "DES File Decrypt success");
            } else {
                return false;
            }

        } finally {
            try {
                if (cis != null) {
                    cis.close();
                }
                if (decryptFilep != null) {
                    decryptFilep.flush();
                    decryptFilep.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bReturnValue;
    }

    /**
     * Encrypts osrc into a document named after dsrc in the SD-card encrypt folder, creating the
     * folder or document if needed, then writes head after the ciphertext. The decrypt methods
     * that take headOffset strip this trailer by its length, so head's length must match the
     * offset used later.
     */
    @Override
    public boolean doEncryptFile(Context context, String osrc, String dsrc, byte[] head)
            throws Exception {
        mSavePath = dsrc;
        boolean bReturnValue = true;
        File fOsrc = new File(osrc);

        // The MIME type comes from dsrc's extension, lowercased, and is used only if the document
        // has to be created.
        String mName = new File(dsrc).getName();
        String ext = FileUtils.getExtFromFilename(mName);
        String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                ext.toLowerCase());

        if (fOsrc.exists() && fOsrc.isFile()) {
            long totalSize = fOsrc.length();
            if (totalSize == 0) {
                totalSize = 100;
            }

            // Falls back to creating the encrypt folder when it does not exist yet.
            DocumentFile encryptedFilePathDocumentFile = FileEncryptUtils
                    .getSDCardEncryptURIDocument(context);
            if (encryptedFilePathDocumentFile == null) {
                encryptedFilePathDocumentFile = FileEncryptUtils.createSDCardEncryptURIDocument(context);
            }
            // An existing document with the same name is reused and overwritten rather than
            // duplicated.
            DocumentFile fOutTmFile = encryptedFilePathDocumentFile.findFile(mName);

            if (fOutTmFile == null || !fOutTmFile.exists()) {
                fOutTmFile = encryptedFilePathDocumentFile.createFile(mime_type, mName);
                if (fOutTmFile == null || !fOutTmFile.exists()) {
                    LogUtils.logE(TAG, " create file in encrypted folder is fail ....");
                    return false;
                }
            }

            // check file extension
            String name_ext = FileUtils.getExtFromFilename(fOutTmFile.getName());
            // A provider may change the extension when creating from a MIME type, so the document
            // is renamed back to mName if its extension differs from dsrc's, compared
            // case-insensitively.
            if (null != name_ext && !name_ext.equalsIgnoreCase(ext)) {
                fOutTmFile.renameTo(mName);
            }

            InputStream is;
            try {
                is = new FileInputStream(osrc);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
                return false;
            }

            CipherInputStream cis = null;
            OutputStream fieldout = null;

            try {
                cis = new CipherInputStream(is, mEncryptCipher);
                fieldout = context.getContentResolver().openOutputStream(fOutTmFile.getUri());

                byte[] bt = new byte[1024 * 100];
                int len;
                long hasRead = 0;
                long beginTime = System.currentTimeMillis();
                long usedTime;

                while ((len = cis.read(bt)) > 0) {
                    LogUtils.logV(TAG, "len:" + len);
                    hasRead += len;
                    fieldout.write(bt, 0, len);
                    LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = (int) (hasRead * 100 / totalSize);
                        mHandler.sendMessage(msg);
                    }

                    if (mCancel)
                        return false;
                }

                // head goes after the last ciphertext chunk, so the output is ciphertext followed
                // by the head bytes; the cancel return above skips it.
                fieldout.write(head);
                usedTime = System.currentTimeMillis() - beginTime;
                mCancel = false;
                LogUtils.logV(TAG, "File Encrypt success:" + usedTime / 1000);
            } finally {
                try {

                    if (cis != null) {
                        cis.close();
                    }
                    if (fieldout != null) {
                        fieldout.flush();
                        fieldout.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            LogUtils.logE(TAG, "File osrc is not exist");
            bReturnValue = false;
        }
        return bReturnValue;
    }

    /**
     * Decrypts osrc into a new document in the encrypt folder. With isSeparat false the whole
     * source is decrypted and headOffset is ignored. With isSeparat true, all but the last
     * headOffset bytes are first copied to a temporary document, and the cipher then reads a file
     * named tempTail plus the MIME type's extension from the source's directory.
     */
    @Override
    public boolean doDecryptFile(Context context, String osrc, String dsrc, String mime_type,
            boolean isSeparat, int headOffset) throws IOException {
        boolean bReturnValue = true;
        long totalSize;

        File fOsrc = new File(osrc);
        if (fOsrc.exists() && fOsrc.isFile()) {
            totalSize = fOsrc.length();
        } else {
            LogUtils.logE(TAG, "EnFile osrc is not exist");
            return false;
        }

        DocumentFile encryptedFilePathDocumentFile = FileEncryptUtils
                .getSDCardEncryptURIDocument(context);
        if (encryptedFilePathDocumentFile == null) {
            encryptedFilePathDocumentFile = FileEncryptUtils
                    .createSDCardEncryptURIDocument(context);
        }

        OutputStream fOut = null;
        DocumentFile tempDocumentFile = null;
        InputStream is = null;
        try {
            is = new FileInputStream(osrc);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
            return false;
        }

        if (isSeparat) {
            // copy the encrypted body (without the trailing head) into a temp document
            tempDocumentFile = FileEncryptUtils.setTempDocumentFileInEncryptFoder(context, mime_type);
            fOut = context.getContentResolver().openOutputStream(tempDocumentFile.getUri());
            int blockSize = 1024 * 100;
            byte[] bt = new byte[blockSize];
            int len;
            int readcount = 0;
            // Worked example with blockSize 102400: totalSize 250000 and headOffset 100 give
            // bodySize 249900, blockCount 2 and left 45100.
            int bodySize = (int) (totalSize - headOffset);
            int blockCount = bodySize / blockSize;
            int left = bodySize - (blockSize * blockCount);
            // readcount is increased only after a successful read. Reads 1 to blockCount are
            // copied whole, and read blockCount + 1 copies only left bytes, after which the
            // condition fails and the trailing head is dropped. In the example, reads 1 and 2
            // write 102400 bytes each and read 3 writes 45100. The count assumes that every read
            // except the last fills the buffer.
            while (((len = is.read(bt)) != -1)
                    && (((readcount = readcount + 1) <= blockCount) || (readcount == (blockCount + 1)))) {
                if (readcount < blockCount + 1) {
                    fOut.write(bt, 0, len);
                    fOut.flush();
                    if (mCancel) {
                        is.close();
                        fOut.close();
                        return false;
                    }
                } else {
                    fOut.write(bt, 0, left);
                    fOut.flush();
                    if (mCancel) {
                        is.close();
                        fOut.close();
                        return false;
                    }
                }
            }
        }

        CipherInputStream cis = null;

        OutputStream decryptFilep = null;
        DocumentFile fOutFile;

        File fDesFile = new File(dsrc);

        String destfullpath = FileUtils.makePath(fDesFile.getParent(), fDesFile.getName());
        File fDestFile = new File(destfullpath);

        String strExt = FileUtils.getExtFromFilename(fDesFile.getName());
        if (strExt != null && !TextUtils.isEmpty(strExt)) {
            strExt = "." + strExt;
        } else {
            strExt = "";
        }

        int i = 1;
        while (fDestFile.exists()) {
            i++;
            String tmp = FileUtils.getNameFromFilename(fDesFile.getName()) + " " + String.valueOf(i - 1)
                    + strExt;
            destfullpath = FileUtils.makePath(fDesFile.getParent(), tmp);
            fDestFile = new File(destfullpath);
        }

        if (FileUtils.isMaxFileName(fDestFile.getName()) > 0) {
            LogUtils.logE(TAG, "Can not create file with Long name");
            return false;
        }

        mSavePath = destfullpath;
        String FileName = fDestFile.getName();
        try {
            if (isSeparat) {
                // Built by string concatenation with a '/' separator, e.g. a source in /x/y with
                // image/png gives /x/y/tempTail.png.
                String inTmPath = fOsrc.getParent() + "/" + "tempTail" + "."
                        + MimeTypeMap.getSingleton().getExtensionFromMimeType(mime_type);
                File infile = new File(inTmPath);
                // The stream over osrc that fed the copy is closed before it is replaced by one
                // over that file.
                is.close();
                is = new FileInputStream(infile);
                cis = new CipherInputStream(is, mDecryptCipher);
            } else {
                cis = new CipherInputStream(is, mDecryptCipher);
            }

            // The output document is created by MIME type and then renamed to FileName, which
            // keeps the chosen name exactly even if the provider altered it on create.
            fOutFile = encryptedFilePathDocumentFile.createFile(mime_type, FileName);

            if (fOutFile == null || !fOutFile.exists())
                return false;
            fOutFile.renameTo(FileName);
            decryptFilep = context.getContentResolver().openOutputStream(fOutFile.getUri());
            byte[] bt = new byte[1024 * 100];
            int len;
            long hasRead = 0;
            long beginTime = System.currentTimeMillis();
            long usedTime;
            while ((len = cis.read(bt)) != -1) {
                hasRead += len;
                LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
                decryptFilep.write(bt, 0, len);
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = (int) (hasRead * 100 / totalSize);
                    mHandler.sendMessage(msg);
                }
                if (mCancel)
                    return false;
            }
            decryptFilep.flush();
            decryptFilep.close();
            cis.close();
            is.close();
            decryptFilep = null;
            cis = null;
            is = null;
            mCancel = false;
            usedTime = System.currentTimeMillis() - beginTime;
            LogUtils.logV(TAG, "File Decrypt success:" + usedTime / 1000);
            LogUtils.logV(TAG, "DES File Decrypt success");
        } finally {
            try {
                if (cis != null) {
                    cis.close();
                }
                if (decryptFilep != null) {
                    decryptFilep.flush();
                    decryptFilep.close();
                }
                if (is != null) {
                    is.close();
                }
                // fOut is set only on the isSeparat path. It is closed and the temp document
                // deleted here on success, cancel and exception alike, provided the try block was
                // entered.
                if (fOut != null) {
                    fOut.close();
                }
                if (tempDocumentFile != null && tempDocumentFile.exists()) {
                    tempDocumentFile.delete();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bReturnValue;
    }

    /**
     * Decrypts a file that carries a headOffset-byte trailer. It makes sure the destination folder
     * exists as a document and copies all but the trailer into a temporary document. It then
     * decrypts from the tempTail file beside the source into a document under the destination's
     * parent, reusing a found document or creating one.
     */
    @Override
    public boolean doDecryptFile(Context context, String osrc, String dsrc, int headOffset)
            throws IOException {
        boolean bReturnValue = true;
        File fOsrc = new File(osrc);
        long totalSize;
        if (fOsrc.exists() && fOsrc.isFile()) {
            totalSize = fOsrc.length();
        } else {
            LogUtils.logE(TAG, "EnFile osrc is not exist");
            return false;
        }

        File fDesFile = new File(dsrc);
        File fDesParent = new File(fDesFile.getParent());
        // Creates the destination's parent folder through FileEncryptUtils before any name checks,
        // so that the later document lookup for the output can succeed.
        FileEncryptUtils.createDocumentFileFolder(context, fDesParent.getAbsolutePath());

        String destfullpath = FileUtils.makePath(fDesFile.getParent(), fDesFile.getName());
        File fDestFile = new File(destfullpath);

        String strExt = FileUtils.getExtFromFilename(fDesFile.getName());
        if (strExt != null && !TextUtils.isEmpty(strExt)) {
            strExt = "." + strExt;
        } else {
            strExt = "";
        }

        int i = 1;
        while (fDestFile.exists()) {
            i++;
            String tmp = FileUtils.getNameFromFilename(fDesFile.getName()) + " " + String.valueOf(i - 1)
                    + strExt;
            destfullpath = FileUtils.makePath(fDesFile.getParent(), tmp);
            fDestFile = new File(destfullpath);
        }

        if (FileUtils.isMaxFileName(fDestFile.getName()) > 0) {
            LogUtils.logE(TAG, "Can not create file with Long name");
            return false;
        }

        mSavePath = destfullpath;
        String fileName;
        fileName = fDestFile.getName();
        InputStream inputhead;
        try {
            inputhead = new FileInputStream(osrc);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
            return false;
        }
        int blockSize = 1024 * 100;
        byte[] buffer = new byte[blockSize];
        int len;

        int readcount = 0;
        // Same trailer-stripping arithmetic as the isSeparat branch, e.g. totalSize 250000 with
        // headOffset 100 gives two full 102400-byte chunks and then 45100 bytes.
        int bodySize = (int) (totalSize - headOffset);
        int blockCount = bodySize / blockSize;
        int left = bodySize - (blockSize * blockCount);
        // The MIME type comes from the chosen output name's extension and is used for the temp
        // document, for the tempTail extension and for creating the output.
        String extension = FileUtils.getExtFromFilename(fileName);
        String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension.toLowerCase());
        DocumentFile tempDocumentFile = FileEncryptUtils.setTempDocumentFileInEncryptFoder(context,
                mime_type);
        OutputStream tempOutPutStream = context.getContentResolver().openOutputStream(
                tempDocumentFile.getUri());

        // copy the encrypted body (without the trailing head) into a temp document
        while (((len = inputhead.read(buffer)) != -1)
                && (((readcount = readcount + 1) <= blockCount) || (readcount == (blockCount + 1)))) {
            // Reads up to blockCount are written in full; read blockCount + 1 writes only left
            // bytes, then the loop ends, so the trailer is never copied.
            if (readcount < blockCount + 1) {
                tempOutPutStream.write(buffer, 0, len);
                tempOutPutStream.flush();
                if (mCancel) {
                    inputhead.close();
                    tempOutPutStream.close();
                    return false;
                }
            } else {
                tempOutPutStream.write(buffer, 0, left);
                tempOutPutStream.flush();
                if (mCancel) {
                    inputhead.close();
                    tempOutPutStream.close();
                    return false;
                }
            }
        }

        CipherInputStream cis = null;
        OutputStream decryptFilep = null;
        DocumentFile fOutFile;
        try {
            // Same tempTail naming as the other decrypt method: the source directory, then
            // tempTail and the extension the MIME type maps to.
            String inTmPath = fOsrc.getParent() + "/" + "tempTail" + "."
                    + MimeTypeMap.getSingleton().getExtensionFromMimeType(mime_type);
            File inTmFile = new File(inTmPath);
            inputhead.close();
            inputhead = new FileInputStream(inTmFile);
            cis = new CipherInputStream(inputhead, mDecryptCipher);

            // The output goes under the document for the destination's parent folder, which the
            // earlier createDocumentFileFolder call set up.
            fOutFile = FileEncryptUtils.getDocumentFilePath(context, fDestFile.getParent());
            DocumentFile fOutTmFile = fOutFile.findFile(mSavePath);

            if (fOutTmFile == null || !fOutTmFile.exists()) {
                fOutTmFile = fOutFile.createFile(mime_type, fileName);
                if (fOutTmFile == null || !fOutTmFile.exists()) {
                    LogUtils.logE(TAG, " create file in encrypted folder is fail ....");
                    return false;
                }
            }

            // check file extension
            String name_ext = FileUtils.getExtFromFilename(fOutTmFile.getName());
            // Renamed back when the provider gave the created document an extension other than the
            // chosen name's.
            if (null != name_ext && !name_ext.equalsIgnoreCase(extension)) {
                fOutTmFile.renameTo(fileName);
            }
            decryptFilep = context.getContentResolver().openOutputStream(fOutTmFile.getUri());
            byte[] bt = new byte[1024 * 100];
            long hasRead = 0;
            long beginTime = System.currentTimeMillis();
            long usedTime;
            while ((len = cis.read(bt)) != -1) {
                hasRead += len;
                LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
                decryptFilep.write(bt, 0, len);
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = (int) (hasRead * 100 / totalSize);
                    mHandler.sendMessage(msg);
                }
                // A cancel returns through finally, which closes every stream and deletes the temp
                // document; the partial output stays until onEnd(false).
                if (mCancel)
                    return false;
            }
            decryptFilep.flush();
            decryptFilep.close();
            cis.close();
            inputhead.close();
            decryptFilep = null;
            cis = null;
            inputhead = null;
            mCancel = false;
            usedTime = System.currentTimeMillis() - beginTime;
            LogUtils.logV(TAG, "File Decrypt success:" + usedTime / 1000);
            LogUtils.logV(TAG, "DES File Decrypt success");
        } finally {
            try {
                if (cis != null) {
                    cis.close();
                }
                if (decryptFilep != null) {
                    decryptFilep.flush();
                    decryptFilep.close();
                }
                if (inputhead != null) {
                    inputhead.close();
                }
                if (tempOutPutStream != null) {
                    tempOutPutStream.close();
                }
                // The temp copy is removed after every run that reaches the try block, whether
                // decryption succeeded or not.
                if (tempDocumentFile != null && tempDocumentFile.exists()) {
                    tempDocumentFile.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bReturnValue;
    }

}
