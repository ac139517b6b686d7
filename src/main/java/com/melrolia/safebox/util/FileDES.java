/*
 * Encrypts and decrypts files with DES by streaming them through javax.crypto CipherInputStream in
 * 100 KB chunks, and reports percent progress to an optional Android Handler as messages with what
 * = 1. A key string is cut or zero-padded to 8 bytes, and one encrypt cipher and one decrypt
 * cipher are built once per instance and reused by every call. The plain-path methods write with
 * FileOutputStream, while the Context overloads write through DocumentFile and the
 * ContentResolver, mostly into the SD-card encrypt folder that FileEncryptUtils supplies. Each
 * operation stores its output path in mSavePath, and the matching onEnd then deletes that output
 * on failure and clears the cancel flag that setCancel raises.
 */
package com.melrolia.safebox.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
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

/**
 * Every operation overwrites mSavePath and mCancel without synchronization, so two operations
 * running at once on one instance would clobber each other's output path and cancel state.
 */
public class FileDES extends FileEncryptMode {
    private static final String TAG = "FileDES";
    /**
     * Built by initKey. initCipher reads it, so the key must be set before the ciphers are
     * created, as both constructors do.
     */
    private Key mKey;

    /**
     * Both ciphers use the bare "DES" transformation, so mode and padding are the provider's
     * defaults. Encrypted files can be read back only with a cipher using the same defaults and
     * the same 8-byte key.
     */
    private Cipher mEncryptCipher;
    private Cipher mDecryptCipher;
    /**
     * Stays null when the String-key constructor is used, and every progress block checks for null
     * first, so such instances send no messages.
     */
    private Handler mHandler;
    /**
     * Each operation sets it before writing output. Both onEnd overloads read it to find the file
     * to remove.
     */
    private String mSavePath; //for delete the fault file
    /**
     * Raised by setCancel and polled once per chunk. Successful runs and both onEnd overloads set
     * it back to false, so a later operation does not inherit a stale cancel.
     */
    private boolean mCancel = false;

    /**
     * Only raises the flag. The running loop notices it after the current chunk has been written
     * and returns false, leaving a partial output that the caller's onEnd(false) removes.
     */
    @Override
    public void setCancel() {
        mCancel = true;
    }
    /**
     * Uses the built-in key string and sends progress to the given handler.
     */
    public FileDES(Handler hanlder) throws Exception {
        mHandler = hanlder;
        String key = "safebox$";
        initKey(key);
        initCipher();
    }

    /**
     * Takes the caller's key and no handler, so progress messages are never sent. Data encrypted
     * with one key decrypts correctly only with the same key.
     */
    public FileDES(String key) throws Exception {
        initKey(key);
        initCipher();
    }

    /**
     * Takes the first 8 bytes of the string in the platform default charset and zero-fills the
     * rest. For example, "abc" becomes a, b, c plus five zero bytes, and a 12-character ASCII key
     * keeps only its first 8 characters. A multi-byte character can be split at the 8-byte limit.
     */
    public void initKey(String keyRule) {
        byte[] keyByte = keyRule.getBytes();
        byte[] byteTemp = new byte[8];
        for (int i = 0; i < byteTemp.length && i < keyByte.length; i++) {
            byteTemp[i] = keyByte[i];
        }
        mKey = new SecretKeySpec(byteTemp, "DES");
    }

    /**
     * Both ciphers are initialized here once. The streaming methods then reuse them, so calling
     * initKey later has no effect until initCipher runs again.
     */
    private void initCipher() throws Exception {
        mEncryptCipher = Cipher.getInstance("DES");
        mEncryptCipher.init(Cipher.ENCRYPT_MODE, mKey);

        mDecryptCipher = Cipher.getInstance("DES");
        mDecryptCipher.init(Cipher.DECRYPT_MODE, mKey);
    }

    /**
     * Returns false if the source is missing, is not a regular file, cannot be opened, or is
     * cancelled. Exceptions from creating the output or from reading propagate to the caller after
     * the finally block has closed the streams.
     */
    @Override
    public boolean doEncryptFile(String filePath, String savePath) throws Exception{
        mSavePath = savePath;
        File fileOsrc = new File(filePath);
        if (fileOsrc.exists() && fileOsrc.isFile()) {
            long totalSize;
            totalSize = fileOsrc.length();
            // An empty source would make the progress division divide by zero, so 100 stands in as
            // the divisor. Real sizes give percents such as 50 after 102400 bytes of a 204800-byte
            // file.
            totalSize = totalSize == 0? 100 : totalSize;

            InputStream in;
            try {
                in = new FileInputStream(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
                return false;
            }

            CipherInputStream cin = null;
            OutputStream os = null;

            try {
                cin = new CipherInputStream(in, mEncryptCipher);
                os = new FileOutputStream(savePath);
                byte[] bytes = new byte[100 * 1024];
                int len = 0;
                long hasRead = 0;
                long begin = System.currentTimeMillis();
                // hasRead counts ciphertext bytes while totalSize is the plaintext size, so the
                // reported percent tracks output written against input length.
                while ((len = cin.read(bytes)) > 0) {
                    LogUtils.logV(TAG, "len:" + len);
                    hasRead += len;
                    os.write(bytes, 0, len);
                    LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = (int) (hasRead * 100 / totalSize);
                        mHandler.sendMessage(msg);
                    }
                    // Returning from inside the try still runs the finally block, so every stream
                    // is closed before the partial output is left behind.
                    if (mCancel) {
                        return false;
                    }
                }

                long userTime = (System.currentTimeMillis() - begin);
                mCancel = false;
                LogUtils.logV(TAG, "File Encrypt success:" + userTime / 1000);
                return true;
            } finally {
                try {
                    if (cin != null) {
                        cin.close();
                    }
                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.logE(TAG, "File osrc is not exist");
            return false;
        }
    }

    /**
     * Same streaming as the plain overload, except that the output is a document named after
     * savePath's file name inside the SD-card encrypt folder. The bytes in data are appended
     * unencrypted after the ciphertext.
     */
    @Override
    public boolean doEncryptFile(Context context, String filePath, String savePath, byte[] data) throws Exception{
        mSavePath = savePath;
        File fileOsrc = new File(filePath);
        String fileName = new File(savePath).getName();
        // The extension is taken from savePath's name and mapped to a MIME type for createFile.
        // The extension comparison below uses it as well.
        String extension = FileUtils.getExtFromFilename(fileName);
        String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (fileOsrc.exists() && fileOsrc.isFile()) {
            long totalSize;
            totalSize = fileOsrc.length();
            totalSize = totalSize == 0? 100 : totalSize;
            InputStream in;

            // Creates the encrypt folder on first use, so later steps can assume it exists.
            DocumentFile encryptedFilePathDocumentFile = FileEncryptUtils.getSDCardEncryptURIDocument(context);
            if(encryptedFilePathDocumentFile == null) {
                encryptedFilePathDocumentFile = FileEncryptUtils.createSDCardEncryptURIDocument(context);
            }

            // An existing document with the same name is reused and opened for writing instead of
            // a second one being created.
            DocumentFile outDocumentFile = encryptedFilePathDocumentFile.findFile(fileName);
            if(outDocumentFile != null && outDocumentFile.exists()) {
                //file exist and overwrite;
            } else {
                outDocumentFile = encryptedFilePathDocumentFile.createFile(mime_type,fileName);
                if(outDocumentFile == null || !outDocumentFile.exists()) {
                    LogUtils.logE(TAG," create file in encrypted folder is fail ....");
                    return false;
                }
            }

            // createFile may give the document a name with a different extension than requested.
            // It is renamed back when the extensions differ, so later lookups by fileName find it.
            String newNameExtension = FileUtils.getExtFromFilename(outDocumentFile.getName());
            if(newNameExtension != null) {
                if(!newNameExtension.equalsIgnoreCase(extension)) {
                    outDocumentFile.renameTo(fileName);
                }
            }

            try {
                in = new FileInputStream(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
                return false;
            }

            CipherInputStream cin = null;
            OutputStream os = null;

            try {
                cin = new CipherInputStream(in, mEncryptCipher);
                os = context.getContentResolver().openOutputStream(outDocumentFile.getUri());
                byte[] bytes = new byte[100 * 1024];
                int len = 0;
                long hasRead = 0;
                long begin = System.currentTimeMillis();
                while ((len = cin.read(bytes)) > 0) {
                    LogUtils.logV(TAG, "len:" + len);
                    hasRead += len;
                    os.write(bytes, 0, len);
                    LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = (int) (hasRead * 100 / totalSize);
                        mHandler.sendMessage(msg);
                    }
                    if (mCancel) {
                        return false;
                    }
                }
                // The trailer is written only after the whole ciphertext has been copied. A
                // cancelled run returns before this point, so its output has no trailer. The
                // headLength decrypt overloads later drop that many bytes from the end before
                // decrypting.
                os.write(data);
                os.flush();
                long userTime = (System.currentTimeMillis() - begin);
                mCancel = false;
                LogUtils.logV(TAG, "File Encrypt success:" + userTime / 1000);
                return true;
            } finally {
                try {
                    if (cin != null) {
                        cin.close();
                    }
                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.logE(TAG, "File osrc is not exist");
            return false;
        }
    }

    @Override
    public boolean doDecryptFile(String filePath, String savePath) throws IOException{
        File fileOsrc = new File(filePath);
        if (fileOsrc.exists() && fileOsrc.isFile()) {
            long totalSize;
            totalSize = fileOsrc.length();

            InputStream in;
            try {
                in = new FileInputStream(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
                return false;
            }

            File dest = new File(savePath);
            // savePath must have a parent component. For a bare file name, getParent() returns
            // null and new File((String) null) throws NullPointerException.
            File destDir = new File(dest.getParent());
            if(!destDir.exists()) {
                if(!destDir.mkdirs()) {
                    return false;
                }
            }

            String destfullpath = FileUtils.makePath(dest.getParent(), dest.getName());
            File destFile = new File(destfullpath);
            String destName = "";
            int i = 1;

            // strExt becomes ".ext", or "" when there is none, so it can be re-appended after the
            // numeric suffix.
            String strExt = FileUtils.getExtFromFilename(dest.getName());
            if(strExt != null && !TextUtils.isEmpty(strExt))
            {//The file has extension
                strExt = "." + strExt;
            }
            else {
                strExt = "";
            }

            // Adds a counter between the name from getNameFromFilename and the extension until the
            // path is free. If that name is "photo" and the extension "jpg", the candidates are
            // "photo 1.jpg", "photo 2.jpg", and so on.
            while (destFile.exists()) {
                destName = (FileUtils.getNameFromFilename(dest.getName()) + " " + i++) + strExt;
                destfullpath = FileUtils.makePath(dest.getParent(), destName);
                destFile = new File(destfullpath);
            }

            // The length check runs after the suffix is added, because the suffix can push a name
            // over the limit.
            if(FileUtils.isMaxFileName(destFile.getName()) > 0) {
                LogUtils.logE(TAG, "Can not create file with Long name");
                return false;
            }

            // mSavePath is set only after a free name has been chosen, so a failing onEnd deletes
            // this run's output and never the existing file that caused the rename.
            mSavePath = destfullpath;
            CipherInputStream cin = null;
            FileOutputStream outputStream = null;
            try {
                cin = new CipherInputStream(in, mDecryptCipher);
                outputStream = new FileOutputStream(mSavePath);
                byte[] bt = new byte[100 * 1024];
                int len = 0;
                long hasRead = 0;
                long begin = System.currentTimeMillis();
                // Here totalSize is the encrypted size, so the percent compares decrypted bytes
                // with ciphertext length.
                while (true) {
                    len = cin.read(bt);
                    if (len == -1) {
                        break;
                    }
                    hasRead += len;
                    LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
                    outputStream.write(bt, 0,len);
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = (int) (hasRead * 100 / totalSize);
                        mHandler.sendMessage(msg);
                    }
                    if (mCancel) {
                        return false;
                    }
                }
                // The streams are closed here and again in the finally block. FileOutputStream
                // inherits a flush that does nothing, so the second flush and close do not throw.
                outputStream.flush();
                outputStream.close();
                cin.close();
                in.close();
                mCancel = false;
                long userTime = (System.currentTimeMillis() - begin);
                LogUtils.logV(TAG, "File Decrypt success:" + userTime / 1000);
                LogUtils.logV(TAG, "DES File Decrypt success");
                return true;
            } finally {
                try {
                    if (cin != null) {
                        cin.close();
                    }
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.logE(TAG, "EnFile osrc is not exist");
            return false;
        }
    }

    /**
     * For outputs on plain java.io paths. On failure it deletes the file at mSavePath if it is a
     * regular file. It always clears mCancel, whatever the outcome.
     */
    @Override
    public void onEnd(boolean isSuccess) {
        if (!isSuccess && mSavePath != null && !mSavePath.isEmpty()) {
            File file = new File(mSavePath);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
        mCancel = false;
    }

    /**
     * Same as the plain onEnd, but it resolves mSavePath to a DocumentFile through
     * FileEncryptUtils, for outputs written through the storage framework.
     */
    @Override
    public void onEnd(Context context, boolean isSuccess) {
        if(!isSuccess && mSavePath != null && !mSavePath.isEmpty()) {
            DocumentFile fileDocumentFile = FileEncryptUtils.getDocumentFilePath(context,mSavePath);
            if(fileDocumentFile != null && fileDocumentFile.exists() && fileDocumentFile.isFile()) {
                fileDocumentFile.delete();
            }
        }
        mCancel = false;
    }

    @Override
    public boolean doDecryptFile(Context context, String filePath, String savePath, int headLength) throws IOException{
        boolean result = true;
        File fileOsrc = new File(filePath);
        if (fileOsrc.exists() && fileOsrc.isFile()) {
            long totalSize;
            totalSize = fileOsrc.length();


            File dest = new File(savePath);
            File destDir = new File(dest.getParent());
            String destDirPath = destDir.getAbsolutePath();
            // Ensures the destination folder exists as a document tree before a free name is
            // searched for and the output document is created.
            FileEncryptUtils.createDocumentFileFolder(context,destDirPath);

            String destfullpath = FileUtils.makePath(dest.getParent(), dest.getName());
            File destFile = new File(destfullpath);
            String destName = "";
            int i = 1;

            String strExt = FileUtils.getExtFromFilename(dest.getName());
            if(strExt != null && !TextUtils.isEmpty(strExt))
            {//The file has extension
                strExt = "."+strExt;
            }
            else {
                strExt = "";
            }

            while (destFile.exists()) {
                destName = (FileUtils.getNameFromFilename(dest.getName()) + " " + i++) + strExt;
                destfullpath = FileUtils.makePath(dest.getParent(), destName);
                destFile = new File(destfullpath);
            }

            if(FileUtils.isMaxFileName(destFile.getName()) > 0) {
                LogUtils.logE(TAG, "Can not create file with Long name");
                return false;
            }

            mSavePath = destfullpath;
            String destFileName = destFile.getName();
            InputStream in;
            try {
                in = new FileInputStream(filePath);

            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
                return false;
            }

            // The MIME type is derived from the de-duplicated name's extension. It is used for
            // both the temporary document and the output document.
            String extension = FileUtils.getExtFromFilename(destFileName);
            String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

            DocumentFile inputDocumentFile = FileEncryptUtils.setTempDocumentFileInEncryptFoder(context,mime_type);
            OutputStream tempOutPutStream = context.getContentResolver().openOutputStream(inputDocumentFile.getUri());
            int bytesLength = 100 * 1024;
            byte[] bytes = new byte[bytesLength];
            // Example: totalSize 250000 and headLength 100 give mainContextSize 249900,
            // mainFilePerSize 2 and lastFilePerSize 45100. Reads 1 and 2 are copied whole, read 3
            // copies its first 45100 of 45200 bytes, and any further read breaks out.
            int mainContextSize = (int) (totalSize - headLength);
            int index = 0;
            int readTimes = 0;
            int mainFilePerSize;
            int lastFilePerSize;
            mainFilePerSize = mainContextSize / bytesLength;
            lastFilePerSize = mainContextSize - mainFilePerSize * bytesLength;
            // copy the content without the trailing head into the temp file
            while((index = in.read(bytes)) != -1) {
                readTimes++;
                if(readTimes > mainFilePerSize+1) {
                    break;
                }
                if(readTimes < mainFilePerSize+1) {
                    tempOutPutStream.write(bytes,0,index);
                    tempOutPutStream.flush();
                } else {
                    tempOutPutStream.write(bytes,0,lastFilePerSize);
                    tempOutPutStream.flush();
                }
                // A cancel here happens before the try block below, so this branch closes both
                // streams itself.
                if (mCancel) {
                    in.close();
                    tempOutPutStream.close();
                    return false;
                }
            }
            CipherInputStream cin = null;
            OutputStream outputStream = null;
            try {
                // The tail path is built from the source's directory and the extension that
                // MimeTypeMap gives for the MIME type. The decrypt stage reads from this file
                // rather than from the original source.
                String tempTailPath = fileOsrc.getParent() + "/" + "tempTail" + "." +
                        MimeTypeMap.getSingleton().getExtensionFromMimeType(mime_type);
                in.close();
                in = new FileInputStream(new File(tempTailPath));
                cin = new CipherInputStream(in, mDecryptCipher);

                // Looks for an existing output document in the destination's parent and creates
                // one with the free name when none is found.
                DocumentFile destDocumentParentFile = FileEncryptUtils.getDocumentFilePath(context,destFile.getParent());
                DocumentFile destDocumentFile = destDocumentParentFile.findFile(mSavePath);
                if(destDocumentFile != null && destDocumentFile.exists()) {
                    //file exist and overwrite;
                } else {
                    destDocumentFile = destDocumentParentFile.createFile(mime_type, destFileName);
                    if(destDocumentFile == null || !destDocumentFile.exists()) {
                        LogUtils.logE(TAG," create file in encrypted folder is fail ....");
                        return false;
                    }
                }

                String newNameExtension = FileUtils.getExtFromFilename(destDocumentFile.getName());
                if(newNameExtension != null) {
                    if(!newNameExtension.equalsIgnoreCase(extension)) {
                        destDocumentFile.renameTo(destFileName);
                    }
                }

                outputStream = context.getContentResolver().openOutputStream(destDocumentFile.getUri());
                byte[] bt = new byte[100 * 1024];
                int len = 0;
                long hasRead = 0;
                long begin = System.currentTimeMillis();
                while (true) {
                    len = cin.read(bt);
                    if (len == -1) {
                        break;
                    }
                    hasRead += len;
                    LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
                    outputStream.write(bt, 0,len);
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = (int) (hasRead * 100 / totalSize);
                        mHandler.sendMessage(msg);
                    }
                    if (mCancel) {
                        return false;
                    }
                }
                outputStream.flush();
                outputStream.close();
                cin.close();
                in.close();
                mCancel = false;
                long userTime = (System.currentTimeMillis() - begin);
                LogUtils.logV(TAG, "File Decrypt success:" + userTime / 1000);
                LogUtils.logV(TAG, "DES File Decrypt success");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            } finally {
                try {
                    if (cin != null) {
                        cin.close();
                    }
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if(tempOutPutStream !=null) {
                        tempOutPutStream.close();
                    }
                    // Reached on every exit from the try, whether it succeeds, fails or is
                    // cancelled, so the temporary trailer-stripped document is removed each time.
                    if(inputDocumentFile!=null && inputDocumentFile.exists()) {
                        inputDocumentFile.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.logE(TAG, "EnFile osrc is not exist");
            return false;
        }
        return result;
    }

    @Override
    public boolean doDecryptFile(Context context, String filePath, String savePath, String mimeType,
                                 boolean isSafeboxHead,int headLength) throws IOException{
        boolean result = true;
        File fileOsrc = new File(filePath);
        if (fileOsrc.exists() && fileOsrc.isFile()) {
            long totalSize;
            totalSize = fileOsrc.length();
            DocumentFile encryptedFilePathDocumentFile = FileEncryptUtils.getSDCardEncryptURIDocument(context);
            if(encryptedFilePathDocumentFile == null) {
                encryptedFilePathDocumentFile = FileEncryptUtils.createSDCardEncryptURIDocument(context);
            }
            InputStream in;
            OutputStream tempOutPutStream = null;
            DocumentFile inputDocumentFile = null;
            try {
                in = new FileInputStream(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
                return false;
            }
            // Uses the same read-count arithmetic as the headLength overload. Without a safebox
            // head, the temporary document and its stream stay null.
            if(isSafeboxHead) {
                inputDocumentFile = FileEncryptUtils.setTempDocumentFileInEncryptFoder(context, mimeType);
                tempOutPutStream = context.getContentResolver().openOutputStream(inputDocumentFile.getUri());
                int bytesLength = 100 * 1024;
                byte[] bytes = new byte[bytesLength];
                int mainContextSize = (int) (totalSize - headLength);
                int index = 0;
                int readTimes = 0;
                int mainFilePerSize;
                int lastFilePerSize;
                mainFilePerSize = mainContextSize / bytesLength;
                lastFilePerSize = mainContextSize - mainFilePerSize * bytesLength;
                // copy the content without the trailing head into the temp file
                while((index = in.read(bytes)) != -1) {
                    readTimes++;
                    if(readTimes > mainFilePerSize+1) {
                        break;
                    }
                    if(readTimes < mainFilePerSize+1) {
                        tempOutPutStream.write(bytes,0,index);
                        tempOutPutStream.flush();
                    } else {
                        tempOutPutStream.write(bytes,0,lastFilePerSize);
                        tempOutPutStream.flush();
                    }
                    if (mCancel) {
                        in.close();
                        tempOutPutStream.close();
                        return false;
                    }
                }
            }
            File dest = new File(savePath);
            String destfullpath = FileUtils.makePath(dest.getParent(), dest.getName());
            File destFile = new File(destfullpath);
            String destName = "";
            int i = 1;

            String strExt = FileUtils.getExtFromFilename(dest.getName());
            if(strExt != null && !TextUtils.isEmpty(strExt))
            {//The file has extension
                strExt = "."+strExt;
            }
            else {
                strExt = "";
            }

            // Name collisions are checked against java.io files in savePath's directory, while the
            // document itself is created in the encrypt folder fetched above.
            while (destFile.exists()) {
                destName = (FileUtils.getNameFromFilename(dest.getName()) + " " + i++) + strExt;
                destfullpath = FileUtils.makePath(dest.getParent(), destName);
                destFile = new File(destfullpath);
            }

            if(FileUtils.isMaxFileName(destFile.getName()) > 0) {
                LogUtils.logE(TAG, "Can not create file with Long name");
                return false;
            }


            mSavePath = destfullpath;
            String destFileName = destFile.getName();
            CipherInputStream cin = null;
            OutputStream outputStream = null;
            try {
                if(isSafeboxHead) {
                    String tempTailPath = fileOsrc.getParent() + "/" + "tempTail" + "." +
                            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    in.close();
                    in = new FileInputStream(new File(tempTailPath));

                    cin = new CipherInputStream(in, mDecryptCipher);
                } else {
                    cin = new CipherInputStream(in, mDecryptCipher);
                }
                // A new document is created on every call, with no findFile lookup for an existing
                // one.
                DocumentFile outDocumentFile = encryptedFilePathDocumentFile.createFile(mimeType,destFileName);
                if(outDocumentFile == null || !outDocumentFile.exists()) {
                    return false;
                }
                // The rename is unconditional, so the document ends up with exactly destFileName
                // whatever name createFile assigned.
                outDocumentFile.renameTo(destFileName);

                outputStream = context.getContentResolver().openOutputStream(outDocumentFile.getUri());
                byte[] bt = new byte[100 * 1024];
                int len = 0;
                long hasRead = 0;
                long begin = System.currentTimeMillis();
                while (true) {
                    len = cin.read(bt);
                    if (len == -1) {
                        break;
                    }
                    hasRead += len;
                    LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
                    outputStream.write(bt, 0,len);
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = (int) (hasRead * 100 / totalSize);
                        mHandler.sendMessage(msg);
                    }
                    if (mCancel) {
                        return false;
                    }
                }
                outputStream.flush();
                outputStream.close();
                cin.close();
                in.close();
                mCancel = false;
                long userTime = (System.currentTimeMillis() - begin);
                LogUtils.logV(TAG, "File Decrypt success:" + userTime / 1000);
                LogUtils.logV(TAG, "DES File Decrypt success");
                return result;
            } finally {
                try {
                    if (cin != null) {
                        cin.close();
                    }
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    // Without a safebox head, these two references are still null, so this cleanup
                    // is skipped.
                    if(tempOutPutStream !=null) {
                        tempOutPutStream.close();
                    }
                    if(inputDocumentFile!=null && inputDocumentFile.exists()) {
                        inputDocumentFile.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.logE(TAG, "EnFile osrc is not exist");
            return false;
        }
    }
}
