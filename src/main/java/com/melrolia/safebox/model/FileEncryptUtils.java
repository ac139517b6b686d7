/*
 * Encrypts a file or directory into a hidden safebox folder on the same storage volume, appends a
 * header record, gives the result a Base64-encoded name and records it through a content provider.
 * The caller runs init, which picks the root folder, derives the names and then runs one of two
 * paths. The plain-file path ciphers or zips into mMoveFullPath, appends the header and renames to
 * mEsrcFullPath; the document-tree path builds the header first, ciphers through DocumentFile and
 * renames by display name. The caller then calls onEnd, which reads the shared mResult to either
 * delete partial outputs or insert the database row and remove the original.
 */
package com.melrolia.safebox.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.FileAES;
import com.melrolia.safebox.util.FileDES;
import com.melrolia.safebox.util.FileEncryptMode;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.MimeTypeMap;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.util.zip.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class FileEncryptUtils {
    public static final int HeadLength = 1024;
    public static final int TYPE_DIR = 0;
    public static final int TYPE_FILE = 1;
    private static final String TAG = "FileEncryptUtils";
    public static final int ENCODE_TYPE_DES = 1;
    public static final int ENCODE_TYPE_AES = 2;
    /**
     * Header bytes from HeadInfo, appended after the encrypted data. AddTail fills it on the plain
     * path; getTailOnSDCard fills it on the document-tree path, before the cipher call that
     * receives it.
     */
    public byte[] mSafeBoxHead = null;
    public byte[] mOHead = null;
    public int mType = -1;
    public Bitmap mBitmap = null;
    /**
     * Original source path. mMoveFullPath is the intermediate output, named like the source but
     * placed in mRootDir. mEsrcFullPath is the final output in the same folder under mEnName.
     */
    public String mOsrcFullPath;
    public String mMoveFullPath;
    public String mEsrcFullPath;
    private Context mContext;
    private Handler mHanlder;
    /**
     * Outcome of the last init; onEnd reads it to choose between cleanup and recording.
     */
    private boolean mResult = true;
    public boolean mIsCancel = false;
    private FileEncryptMode mFileCipher = null;
    private String mEnName;
    private ZipUtil mZiper = null;
    /**
     * Byte size and modification time of the source, captured in init for the database row; for a
     * directory the size is the sum of its files.
     */
    private long mSrcLen = -1;
    private long mSrcLastTime = -1;
    
    /**
     * Only the constructor assigns this in this class, so the DES branches are the ones taken
     * here.
     */
    private int mEncodeType;
    
    public FileEncryptUtils(){
        mEncodeType = ENCODE_TYPE_DES;
    }
    
    /**
     * Accumulator for getDirSize; init resets it to 0 so repeated calls do not add up.
     */
    private long mDirTotalSize = 0;
    /**
     * Recursively adds the lengths of regular files; directories add nothing themselves. If
     * listFiles returns null, that subtree counts as zero. Example: a.txt of 10 bytes plus
     * sub/b.txt of 5 bytes gives 15.
     */
    private void getDirSize(File rootFile){
        File[] files = rootFile.listFiles();
        if(files == null){
            return;
        }
        for(int i =0;i<files.length;i++){
            File mFile = files[i];
            if(mFile.isDirectory()){
                getDirSize(mFile);
            }else{
                long mSize = mFile.length();
                mDirTotalSize = mSize + mDirTotalSize;
            }
        }
    }
    
    /**
     * Runs the whole encryption synchronously and returns the value later read by onEnd. A source
     * that does not exist, or a name that cannot be encoded, fails before any output is written.
     */
    public boolean init(Context context, String src, int type, Handler hanlder){
        
        mHanlder = hanlder;
        mResult = true;
        mContext = context;
        mType = type;
        mDirTotalSize = 0;
        File fSrc = new File(src);
        if(fSrc.exists()){
            if (fSrc.isFile()) {
                mSrcLen = fSrc.length();
                mSrcLastTime = fSrc.lastModified();
            } else {
                getDirSize(fSrc);
                mSrcLen = mDirTotalSize;
                mSrcLastTime = fSrc.lastModified();
            }
            mOsrcFullPath = src;
            // Must run before encryptName, because the output paths are built from the mRootDir
            // chosen here.
            initSDcardType();

            if(!encryptName()){
                mResult = false;
                return mResult;
            }
            
            // Document-tree storage only handles single files; a directory sets failure. For a
            // file the header is built before ciphering because doCipherFileOnSDCard passes
            // mSafeBoxHead to the cipher.
            if (Utils.isNeedSDCardURI(mContext, mOsrcFullPath)) {
                switch (mType) {
                    case TYPE_DIR:
                        mResult = false;
                        break;
                    case TYPE_FILE:
                        getTailOnSDCard();
                        mResult = doCipherFileOnSDCard();
                        if (!mResult) {
                            return mResult;
                        }
                        mResult = renameOnSDCard();
                        break;
                }
            } else {
                switch (mType) {
                    case TYPE_DIR:
                        // Zip, append header, rename. The source tree is removed only after the
                        // rename succeeds, so a failure at any step leaves the original in place.
                        mResult = zipDir();
                        if (!mResult) {
                            return mResult;
                        }
                        mResult = AddTail();
                        if (!mResult) {
                            return mResult;
                        }
                        mResult = rename();
                        if (mResult) {
                            FileUtils.delAllFile(src);
                        }
                        break;
                    case TYPE_FILE:
                        // Same sequence without zipping; the original file is removed later, in
                        // onEnd.
                        mResult = doCipherFile();
                        if (!mResult) {
                            return mResult;
                        }
                        mResult = AddTail();
                        if (!mResult) {
                            return mResult;
                        }
                        mResult = rename();
                        break;
                }
            }
        }
        else
        {
            LogUtils.logE(TAG, "src is not exists---src:"+src);
            mResult = false;
        }
        return mResult;
    }
    
    /**
     * Besides setting the flag, forwards the cancel to whichever cipher or zipper is currently
     * held. Both fields are nulled after their work finishes, so a late cancel only sets the flag.
     */
    public void setCancel()
    {
        mIsCancel = true;
        if(mFileCipher != null)
        {
            mFileCipher.setCancel();
        }
        if(mZiper != null)
        {
            mZiper.setCancel();
        }
    }
    /**
     * Passes a one-element list holding the directory itself, so the archive contains the
     * directory as its top entry. An IOException is reported to the user as lack of space. The
     * finally block drops mZiper so setCancel no longer reaches it.
     */
    private boolean zipDir(){
        mZiper = new ZipUtil();
        File mZipFileDir = new File(mOsrcFullPath);
        
        List<File> mZipFileList = new ArrayList<File>();
        mZipFileList.add(mZipFileDir);
        try {
            if(!mZiper.compressFiles(mZipFileList, mMoveFullPath, mHanlder))
            {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Utils.showNoEnoughMemory(mContext, mOsrcFullPath);
            e.printStackTrace();
            return false;
        } catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            if(mZipFileList != null)
                mZipFileList.clear();
            if(mZiper != null)
                mZiper = null;
        }
        return true;
    }
    
    /**
     * Appends the header to the end of the intermediate file, so the output is the cipher or zip
     * data followed by the header bytes.
     */
    private boolean AddTail(){
        HeadInfo mInfo = null;
        if(mEncodeType == ENCODE_TYPE_DES){
            mInfo = new HeadInfo(mOsrcFullPath, HeadInfo.METHOD_DES);
        }else if(mEncodeType == ENCODE_TYPE_AES){
            mInfo = new HeadInfo(mOsrcFullPath, HeadInfo.METHOD_AES);
        }
        
        mSafeBoxHead = mInfo.getHead();
        
        return AddData(mMoveFullPath, mSafeBoxHead);        
    }
    
    /**
     * Fails if the intermediate is missing or is not a regular file. Both paths lie in mRootDir,
     * so this is a rename within one folder.
     */
    private boolean rename(){
        File mMove = new File(mMoveFullPath);
        File mSrc=null;
        if(mMove.exists() && mMove.isFile())
        {
            mSrc = new File(mEsrcFullPath);
            return mMove.renameTo(mSrc);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Keeps the cipher in mFileCipher so setCancel can reach it during doEncryptFile.
     * onEnd(result) runs and the field is cleared only when doEncryptFile returns without
     * throwing. The local mResult shadows the field; init assigns the return value to the field.
     */
    private boolean doCipherFile(){
        boolean mResult = false;
        try {
            if(mEncodeType == ENCODE_TYPE_DES){
                mFileCipher = new FileDES(mHanlder);
            }else if(mEncodeType == ENCODE_TYPE_AES){
                mFileCipher = new FileAES(mHanlder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return mResult;
        }
        
        try {
            mResult = mFileCipher.doEncryptFile(mOsrcFullPath, mMoveFullPath);
        } catch (IOException e) {
            Utils.showNoEnoughMemory(mContext, mOsrcFullPath);
            e.printStackTrace();
            return mResult;
        } catch (Exception e)
        {
            e.printStackTrace();
            return mResult;
        }

        mFileCipher.onEnd(mResult);
        mFileCipher = null;
        return mResult;
    }
    
    /**
     * Document-tree variant: the cipher gets the Context and the prebuilt header, so it writes
     * through the storage access framework rather than through File.
     */
    private boolean doCipherFileOnSDCard() {
        boolean mResult = false;
        try {
            if (mEncodeType == ENCODE_TYPE_DES) {
                mFileCipher = new FileDES(mHanlder);
            } else if (mEncodeType == ENCODE_TYPE_AES) {
                mFileCipher = new FileAES(mHanlder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return mResult;
        }

        try {
            mResult = mFileCipher.doEncryptFile(mContext, mOsrcFullPath, mMoveFullPath, mSafeBoxHead);
        } catch (IOException e) {
            Utils.showNoEnoughMemory(mContext, mOsrcFullPath);
            e.printStackTrace();
            return mResult;
        } catch (Exception e) {
            e.printStackTrace();
            return mResult;
        }

        mFileCipher.onEnd(mContext, mResult);
        mFileCipher = null;
        return mResult;
    }

    /**
     * Builds the header bytes without writing them; the cipher call that follows takes them as an
     * argument.
     */
    private void getTailOnSDCard() {
        HeadInfo mInfo = null;
        if (mEncodeType == ENCODE_TYPE_DES) {
            mInfo = new HeadInfo(mOsrcFullPath, HeadInfo.METHOD_DES);
        } else if (mEncodeType == ENCODE_TYPE_AES) {
            mInfo = new HeadInfo(mOsrcFullPath, HeadInfo.METHOD_AES);
        }
        mSafeBoxHead = mInfo.getHead();
    }

    /**
     * Resolves the intermediate through the stored tree URI and renames it by display name to
     * mEnName. This is the same final name that mEsrcFullPath ends with.
     */
    private boolean renameOnSDCard() {
        DocumentFile fTargeDFile = getDocumentFilePath(mContext, mMoveFullPath);

        if (fTargeDFile == null) {
            return false;
        }

        if (fTargeDFile.exists() && fTargeDFile.isFile()) {
            return fTargeDFile.renameTo(mEnName);
        } else {
            return false;
        }
    }
    
    /**
     * Call after init. On failure it clears mIsCancel, deletes both the intermediate and the final
     * output on whichever storage holds them, and returns false. On success it records the result
     * and deletes the original.
     */
    public boolean onEnd(){
        if(!mResult)
        {
            mIsCancel = false;
            if(Utils.isNeedSDCardURI(mContext, mMoveFullPath)) {
                DocumentFile fSrcDFile = FileEncryptUtils.getDocumentFilePath(mContext, mMoveFullPath);
                if(fSrcDFile != null){
                    if(fSrcDFile.exists()){
                        fSrcDFile.delete();
                    }
                }
            } else {
                File fSrc = new File(mMoveFullPath);
                if(fSrc.exists()){
                    fSrc.delete();
                }
            }
            
            if(Utils.isNeedSDCardURI(mContext, mEsrcFullPath)) {
                DocumentFile fTarDFile = FileEncryptUtils.getDocumentFilePath(mContext, mEsrcFullPath);
                if(fTarDFile != null){
                    if (fTarDFile.exists()) {
                        fTarDFile.delete();
                    }
                }
            } else {
                File fTar = new File(mEsrcFullPath);
                if(fTar.exists()){
                    fTar.delete();
                }
            }
            return false;
        }
        else
        {
            // Both branches insert the same columns and differ only in the is_dir value. The o_
            // columns describe the original; the e_ columns describe the encoded file and the
            // current time.
            ContentValues map = new ContentValues();
            switch (mType) {
                case TYPE_DIR:
                    map.put("is_dir", 0);
                    map.put("o_path", mOsrcFullPath);
                    map.put("o_size", mSrcLen);
                    map.put("o_time", mSrcLastTime);
                    map.put("e_time", System.currentTimeMillis());
                    map.put("e_name", mEnName);
                    map.put("e_path", mEsrcFullPath);
                    map.put("type", "File Type from Media Db");
                    mContext.getContentResolver().insert(Safebox.EnFile.CONTENT_URI,
                            map);
                    break;
                case TYPE_FILE:
                    map.put("is_dir", 1);
                    map.put("o_path", mOsrcFullPath);
                    map.put("o_size", mSrcLen);
                    map.put("o_time", mSrcLastTime);
                    map.put("e_time", System.currentTimeMillis());
                    map.put("e_name", mEnName);
                    map.put("e_path", mEsrcFullPath);
                    map.put("type", "File Type from Media Db");
                    mContext.getContentResolver().insert(Safebox.EnFile.CONTENT_URI,
                            map);
                    break;
            }
            
            // The exists check turns this into a no-op when init has already removed the source.
            if(Utils.isNeedSDCardURI(mContext, mOsrcFullPath)) {
                DocumentFile fSrcDFile = FileEncryptUtils.getDocumentFilePath(mContext, mOsrcFullPath);
                if(fSrcDFile != null){
                    if (fSrcDFile.exists()) {
                        fSrcDFile.delete();
                    }
                }
            } else {
                File fSrc = new File(mOsrcFullPath);
                if(fSrc.exists()){
                    fSrc.delete();
                }
            }
            return mResult;
        }
    }
    
    /**
     * Builds "<name>$$<millis>" and encodes it with URL-safe Base64. For example, "a.jpg" at time
     * 1000 gives "a.jpg$$1000" before encoding. If the source is missing, it returns true without
     * setting any paths.
     */
    private boolean encryptName(){
        File src = new File(mOsrcFullPath);
        if(src.exists()){
            String mFullName = src.getName();
            
            String mExt = FileUtils.getExtFromFilename(mFullName);
            if(mExt == null || TextUtils.isEmpty(mExt)){
                mExt = "";
            }else{
                mExt = "." + mExt;
            }
            
            String mTemp = new StringBuilder(mFullName)
                    .append("$$").append(System.currentTimeMillis()).toString();
            
            try{
                mEnName = Base64.encodeToString(mTemp.getBytes(), Base64.URL_SAFE);
                // Without NO_WRAP, Android's Base64 ends the output with a newline, which trim
                // removes before the name is used in a path.
                mEnName = mEnName.trim();
                // Fall back to a shorter name built from the time and extension
                if(mEnName.getBytes().length >= 80){
                      mEnName = Base64.encodeToString(((Long.toString(System.currentTimeMillis()))+mExt).getBytes(), Base64.URL_SAFE);
                      mEnName = mEnName.trim();
                }                
                mEsrcFullPath = new StringBuilder(mRootDir).append("/")
                        .append(mEnName).toString();
                
                mMoveFullPath = new StringBuilder(mRootDir).append("/")
                        .append(src.getName()).toString();
                mMoveFullPath = mMoveFullPath.trim();
                mEsrcFullPath = mEsrcFullPath.trim();
            }
            catch(Exception e){
                e.printStackTrace();
                return false;
            }
            
        }
        return true;
    }
    
    
    private String mInterDir;
    private String mSdDir;
    private String mRootDir;
    private int mCardType = -1;
    
    /**
     * Ensures the internal safebox folder exists. A missing SD folder is created either with
     * mkdirs or, when the stored tree permission is required, with createSDCardEncryptURIDocument.
     * The root is chosen by a substring test against the internal storage path; any other source
     * path is treated as SD card.
     */
    private void initSDcardType(){
        mInterDir = SDCardUtils.getInDir(mContext);
        mSdDir = SDCardUtils.getSdDir(mContext);
        File mInter = new File(mInterDir);
        if(!mInter.exists()){
            mInter.mkdirs();
        }
        File mSd = new File(mSdDir);
        if(!mSd.exists()){
            if (Utils.isNeedLollipopSDCardPermission(mContext)) {
                createSDCardEncryptURIDocument(mContext);
            } else {
                mSd.mkdirs();
            }
        }
        if(mOsrcFullPath.contains(SDCardUtils.getStoragePath(mContext, SDCardUtils.TYPE_INTERNAL))){
            mCardType = SDCardUtils.TYPE_INTERNAL;
            mRootDir = mInterDir;
        }else{
            mCardType = SDCardUtils.TYPE_SDCARD;
            mRootDir = mSdDir;
        }
    }
    
    /**
     * If the file exists, the header is appended after its last byte. Otherwise the file is
     * created and holds only the header. Any I/O error returns false; the finally block closes the
     * file on error paths.
     */
    public boolean AddData(String mSourcePath, byte[] mHead){
        boolean mResult = true;
        RandomAccessFile rF = null;
        try{
            File mSource = new File(mSourcePath);
            if(mSource.exists() && mSource.isFile()){
                rF = new RandomAccessFile(mSourcePath, "rw");
                long mEndPosition = rF.length();
                
                rF.seek(mEndPosition); 
                rF.write(mHead);
                rF.close();
            }else{
                mSource.createNewFile();
                rF = new RandomAccessFile(mSourcePath, "rw");
                rF.write(mHead);
                rF.close();
            }
        }catch(FileNotFoundException e){
            mResult = false;
            e.printStackTrace();
        }catch(IOException e){
            mResult = false;
            e.printStackTrace();
        }
        finally{
            if(rF != null){
                try {
                    rF.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mResult;
    }
    
    /**
     * Copies the source in 100 KB chunks into a fresh temporary document in the encrypt folder,
     * then appends the header. It then deletes the source document and gives the temporary file
     * the source's name. If no temporary document can be made, it returns false before writing
     * anything.
     */
    public boolean AddDataOnSDCard(Context mContext, String mSourcePath, byte[] mHead) {
        boolean mResult = true;
        OutputStream os = null;

        try {

            File mSource = new File(mSourcePath);
            String fName = mSource.getName();
            String mExt = FileUtils.getExtFromFilename(fName);
            String mEnMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mExt.toLowerCase());
            FileInputStream fis = new FileInputStream(mSource);
            DocumentFile mTarDF = setTempDocumentFileInEncryptFoder(mContext,
                    mEnMimeType);
            if (mTarDF == null) {
                Log.e(TAG, " before AddDataOnSDCard the encrypted DocumentFile is null");
                return false;
            }

            if (mTarDF.exists() && mTarDF.isFile()) {
                os = mContext.getContentResolver().openOutputStream(mTarDF.getUri());
                int len = 0;
                byte[] buffer = new byte[1024 * 100];
                while ((len = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                os.write(mHead);
                os.flush();
                os.close();
                
                DocumentFile srcDou = FileEncryptUtils.getDocumentFilePath(mContext, mSourcePath);
                srcDou.delete();
                mTarDF.renameTo(fName);
            } else{
                Log.e(TAG, " AddDataOnSDCard outDocumentFile exists and outDocumentFile is not a file..");
            }

        } catch (FileNotFoundException e) {
            mResult = false;
            e.printStackTrace();
        } catch (IOException e) {
            mResult = false;
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return mResult;
    }

    /**
     * Reloads the saved tree URI into Utils.SDCARD_URI and creates the hidden
     * ".com.melrolia.safebox" folder under the tree root. Returns null when there is no context or
     * no saved URI.
     */
    @SuppressLint("NewApi")
    public static DocumentFile createSDCardEncryptURIDocument(Context context) {
        DocumentFile savePathDocumentFile = null;
        if (context != null) {
            Utils.getSDCardURIPreference(context);
            if (!TextUtils.isEmpty(Utils.SDCARD_URI)) {
                Uri treeUri = Uri.parse(Utils.SDCARD_URI);
                // Gain access to the directory
                DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);
                if (pickedDir == null || !pickedDir.exists()) {
                    Log.e(TAG, "create default folder in sdcard is fail..");
                }
                // Create the encrypt folder inside it
                savePathDocumentFile = pickedDir.createDirectory(".com.melrolia.safebox");
            }
        }

        return savePathDocumentFile;
    }

    /**
     * Looks up the hidden folder under the tree root; returns null when it is absent or when no
     * tree URI is saved.
     */
    @SuppressLint("NewApi")
    public static DocumentFile getSDCardEncryptURIDocument(Context context) {
        DocumentFile savePathDocumentFile = null;
        if (context != null) {
            Utils.getSDCardURIPreference(context);
            if (!TextUtils.isEmpty(Utils.SDCARD_URI)) {
                Uri treeUri = Uri.parse(Utils.SDCARD_URI);
                // Gain access to the directory
                DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);
                savePathDocumentFile = pickedDir.findFile(".com.melrolia.safebox");
            }
        }

        return savePathDocumentFile;
    }

    
    /**
     * Returns null when no tree URI is saved; otherwise walks the path from the tree root.
     */
    public static DocumentFile getDocumentFilePath(Context context, String path){
        DocumentFile documentFile = null;
        Utils.getSDCardURIPreference(context);
        if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
            return null;
        }
        Uri treeUri = Uri.parse(Utils.SDCARD_URI);
        documentFile = DocumentFile.fromTreeUri(context, treeUri);
        documentFile = getDocumentFilePath(context, path, documentFile);
        return documentFile;
    }

    /**
     * Skips the first three split parts and descends through the rest by name. Example:
     * "/a/b/c/d.txt" splits into "", "a", "b", "c", "d.txt", so it finds "c" and then "d.txt". Any
     * missing segment returns null. A path of three parts or fewer returns the tree root itself.
     */
    @SuppressLint("NewApi")
    private static DocumentFile getDocumentFilePath(Context context, String path,
            DocumentFile pickedDir) {
        String[] s = path.split("/");
        int length = s.length;
        if (length > 3) {
            for (int i = 3; i <= s.length - 1; i++) {
                pickedDir = pickedDir.findFile(s[i]);
                if (pickedDir == null) {
                    return pickedDir;
                }
            }
            return pickedDir;
        }
        return pickedDir;
    }
    
    /**
     * Deletes any earlier temporary file named "tempTail" plus the extension mapped from the MIME
     * type, then creates a new one. Returns null when the hidden folder is not found.
     */
    @SuppressLint("NewApi")
    public static DocumentFile setTempDocumentFileInEncryptFoder(Context context, String resMimeType) {
        String tempfileName = "tempTail";
        String tempfileMimeType = resMimeType;
        String tempfileFullName = tempfileName + "."
                + MimeTypeMap.getSingleton().getExtensionFromMimeType(tempfileMimeType);
        DocumentFile savePathDocumentFile = FileEncryptUtils.getSDCardEncryptURIDocument(context);
        DocumentFile tempfileDF = null;

        if (savePathDocumentFile != null) {

            // delete before tempfile Document File in encrypt folder
            tempfileDF = savePathDocumentFile.findFile(tempfileFullName);
            if (tempfileDF != null && tempfileDF.exists()) {
                tempfileDF.delete();
            }

            // create tempfile Document File in encrypt folder
            tempfileDF = savePathDocumentFile.createFile(tempfileMimeType, tempfileName);

        }
        return tempfileDF;
    }
    
    /**
     * Walks the same segments as getDocumentFilePath, from the fourth part on, creating each
     * missing directory and then looking it up again so the walk can continue into it. Example:
     * "/a/b/c/d" ensures "c" and then "c/d" under the tree root.
     */
    @SuppressLint("NewApi")
    public static void createDocumentFileFolder(Context context, String path) {
        DocumentFile pickedDir = null;
        Utils.getSDCardURIPreference(context);
        Uri treeUri = Uri.parse(Utils.SDCARD_URI);
        // Gain access to the directory
        pickedDir = DocumentFile.fromTreeUri(context, treeUri);
        String[] s = path.split("/");
        int length = s.length;
        if (length > 3) {
            for (int i = 3; i <= s.length - 1; i++) {
                Log.d(TAG, "getDocumentFilePath s[" + i + "] " + s[i]);
                DocumentFile tempPickedDir = pickedDir.findFile(s[i]);
                if (tempPickedDir == null || !tempPickedDir.exists()) {
                    pickedDir.createDirectory(s[i]);
                    tempPickedDir = pickedDir.findFile(s[i]);
                }
                pickedDir = tempPickedDir;
            }
        }
    }
}
