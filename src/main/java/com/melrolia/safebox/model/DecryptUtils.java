/*
 * Reverses a container format that hides a file. The first HeadLength bytes hold a header: the
 * original data length at bytes 30–37, the method at byte 39, the key length at byte 41 and the
 * key from byte 42. The original data follows up to offset mOSize, where an XOR-encoded copy of
 * the original first bytes sits, and thumbnail bytes run from there to the end of the file.
 * Callers run init first; it records the paths, the file length and mOSize, and sets mResult,
 * which the thumbnail, bitmap-size and decrypt methods then read. doDecrypt works in place through
 * memory-mapped channels and java.io renames, while the OnSDCard methods read in 102400-byte
 * stream chunks and write through DocumentFile and the ContentResolver. Depending on the mode, a
 * file is restored to its original path, turned into a playable video with _H and _T side files,
 * or written out as a temporary picture.
 */
package com.melrolia.safebox.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.melrolia.safebox.util.FihFileChannel;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.MimeTypeMap;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Each instance works on one encrypted file: init fills the path and size fields, and the decrypt
 * methods then fill the header, key and tail fields from them.
 */
public class DecryptUtils {
	private static final String TAG = "DecryptUtils";
	/**
	 * Values for the doType argument of init; both decrypt methods switch on them.
	 */
	public static final int RESTORE = 1;
	public static final int PLAY_VIDEO = 2;
	public static final int PLAY_PIC = 3;
	
	/**
	 * Header bytes read from the file start, the encoded original first bytes read at offset
	 * mOSize, and their decoded form that is written back over the header.
	 */
	private byte[] mSafeBoxHead= null,mOHead = null,mDeOHead = null;
	/**
	 * mHdFullPath and mTlFullPath are the encrypted name with _H and _T suffixes; mDaFullPath is
	 * the encrypted name plus the original extension; all three sit in the encrypted file's
	 * directory.
	 */
	private String mEnPath,mSrcFullPath,mEnName,mHdFullPath,mTlFullPath,mDaFullPath,mTmpPic,mOsrcFullPath;
	private int mType = -1,mEnMethod = -1,mKeyLen;
	private byte[] mThumnail,mTail,mKey;
	private Bitmap mBitmap = null;
	/**
	 * mOSize is the original data length decoded from the header, and mSrcSize is the encrypted
	 * file's length captured by intiPath; every tail and thumbnail offset is computed from these
	 * two.
	 */
	private long mOSize = -1,mSrcSize = -1;
	private String mOsrcType;
	private int mDoType = -1;
	private Context mContext;
	/**
	 * Static, so decryptions are serialized across all instances, not just within one.
	 */
	public static Object LOCK = new Object();
	
	/**
	 * Width and height decoded from the header; both stay 0 when the read fails.
	 */
	public static class BitmapSize {
		public int width = 0;
		public int height = 0;
	}
	/**
	 * Returns false and clears mResult when src is not a regular file or when no positive original
	 * size can be read; later calls check mResult first.
	 */
	public boolean init(Context context,String src,int type,int doType,String oSrc) {
		boolean ret = true;
		mResult = true;
		mDoType = doType;
		mContext = context;
		File file = new File(src);
		if (!file.exists() || !file.isFile()) {
            LogUtils.logE(TAG, "src is not exists---src:" + src);
            mResult = false;
            return mResult;
		}
        // Sets mSrcFullPath, mSrcSize and the side paths that every later method reads.
        intiPath(src, oSrc);
        BitmapUtils.initThumnailSize(context);
        mType = type;
        
        // When oSrc needs SD card URI access the header is read with a stream, otherwise through a
        // mapped channel; both decode the same bytes.
        if(Utils.isNeedSDCardURI(context, oSrc)){
	        mOSize = getOSizeOnSDCard(src);
        }else{
        	mOSize = getOSize(src);
        }
        LogUtils.logW(TAG, "mOSize:" + mOSize + "---src:" + mSrcFullPath);
        // Both readers also return 0 when the file cannot be read, because their byte array stays
        // zero.
        if (mOSize <= 0) {
        	LogUtils.logE(TAG, "getOSize <=0:");
        	ret = false;
        	mResult = ret;
        }
		return ret;
	}
	public String getPlayVideoPath(){
		return mDaFullPath;
	}
	/**
	 * Maps the header region at HeadInfo.OBITMAP_SIZE and reads width from its first four bytes
	 * and height from the next four, each decoded little-endian by getInt.
	 */
	public BitmapSize getObitmapWidth(){
		BitmapSize bSize = new BitmapSize();
		byte[] widthByte = new byte[4];
		byte[] heightByte = new byte[4];
		MappedByteBuffer buffer = null;
		FileChannel fCh = null;
		try {
			File file = new File(mSrcFullPath);
			if (file.exists() && file.isFile()) {
				fCh = new RandomAccessFile(mSrcFullPath, "rw").getChannel();
				buffer = fCh.map(FileChannel.MapMode.READ_WRITE,HeadInfo.OBITMAP_SIZE, HeadInfo.OBITMAP_SIZE_LENGTH);
				for (int i = 0; i < 4; i++) {
					widthByte[i] = buffer.get(i);
				}
				for (int i = 4; i < 8; i++) {
					heightByte[i-4] = buffer.get(i);
				}
				buffer.force();
				buffer.clear();
				fCh.close();
			}
		} catch (FileNotFoundException e) {
			LogUtils.logE(TAG, "getThumnail error:"  + e);
		} catch (IOException e) {
			LogUtils.logE(TAG, "getThumnail error:"  + e);
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		// If the read failed, both arrays are still zero and the size returned is 0 x 0.
		bSize.width = getInt(widthByte);
		bSize.height = getInt(heightByte);
		return bSize;
	}
	/**
	 * Returns null right away when init failed; otherwise it decodes the bytes that follow the
	 * encoded head copy into a Bitmap, or null.
	 */
	public Bitmap getThumnailBitmap() {
		if (!mResult) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			// getThumnail throws when its buffer could not be allocated, and the catch below turns
			// that into a null result.
			mThumnail = getThumnail(mSrcFullPath);
			if (mThumnail.length <= 0) {
				LogUtils.logE(TAG, "mThumnail.length<=0");
			}
			bitmap = BitmapUtils.Bytes2Bitmap(mThumnail);
			if (bitmap == null) {
				LogUtils.logE(TAG, "BitmapUtils.Bytes2Bitmap(mThumnail) ==null");
			}
		} catch (Exception e) {
			LogUtils.logE(TAG, "getThumnailBitmap  e:"  + e);
		}
		return bitmap;
	}
	/**
	 * Set by init and cleared by failed PLAY_PIC copies or failed video launches; each public
	 * entry point returns early while it is false.
	 */
	private boolean mResult = true;
	/**
	 * Reads the header and key, then decodes the original first bytes and rebuilds plain data
	 * according to mDoType, all under LOCK.
	 */
	public boolean doDecrypt() {
		synchronized(LOCK){
			if (!mResult) {
				return false;
			}
			// The header must be loaded before the three getters below, because they index into
			// mSafeBoxHead.
			mSafeBoxHead = getSafeBoxHead(mSrcFullPath);
		    mEnMethod = getEnMethod();
		    mKeyLen = getKeyLen();
		    mKey = getKey();
		    // Above HeadLength, only the first HeadLength bytes were replaced, so only they need
		    // decoding; the encoded copy is read from offset mOSize.
		    if (mOSize > HeadInfo.HeadLength) {
		    	mOHead = getOHead(mSrcFullPath);
			    mDeOHead = getDecodeOHead();
	    		switch (mDoType) {
	    		case RESTORE:
	    			// Writing the decoded head and then cutting the file at mOSize turns it back
	    			// into its original bytes in place; removeFile then moves it to the original
	    			// path.
	    			replaceOhead2Shead(mSrcFullPath, mDeOHead);
	    			deleteTail(mSrcFullPath);
	    			removeFile();
	
	    			break;
	    		case PLAY_VIDEO:
	    			// The tail (encoded head copy plus thumbnail) must be captured before
	    			// deleteTail cuts the file at mOSize, because makeTailFile writes it out
	    			// afterwards.
	    			mTail = getTail(mSrcFullPath);
	    			replaceOhead2Shead(mSrcFullPath, mDeOHead);
	    			deleteTail(mSrcFullPath);
	    			// The restored file is renamed to mDaFullPath so the player gets the original
	    			// extension; the header and tail go into the _H and _T files next to it.
	    			makeDaFile();
					makeHeadFile();
					makeTailFile();
					mResult = playVideo();
					break;
	    		case PLAY_PIC:
	    			// Works on a copy named tmp in the same directory so the encrypted file keeps
	    			// its bytes; any earlier tmp is deleted first.
	    			String tmpPath = mEnPath + "/" + "tmp";
					File tmpFile = new File(tmpPath);
					if(tmpFile.exists()){
						tmpFile.delete();
					}
	    			if (FileUtils.copyStorageFile(mContext, mSrcFullPath, tmpPath)) {
						LogUtils.logV(TAG, "FileUtils.copyStorageFile == true");
						replaceOhead2Shead(tmpPath, mDeOHead);
						deleteTail(tmpPath);
						File dest = new File(tmpPath);
						mTmpPic = tmpPath;
						if (dest != null) {
							LogUtils.logV(TAG, "Tmp source.renameTo(dest) OK---mOSize:" + mOSize + "---src:" + mSrcFullPath);
							// The decoded image is only used to log whether the restored copy
							// reads as a bitmap, and it is recycled at once.
							Bitmap bmpTest = BitmapUtils.myCreateImageThumbnal(dest.getAbsolutePath());
							if (bmpTest != null) {
								LogUtils.logV(TAG, "Tmp Bitmap is ok");
								bmpTest.recycle();
								bmpTest = null;
							} else {
								LogUtils.logE(TAG, "Tmp Bitmap is null");
							}
						} else {
							LogUtils.logE(TAG, "Tmp source.renameTo(dest) fail");
						}
					} else {
						mResult = false;
						LogUtils.logE(TAG, "FileUtils.copyStorageFile == false");
					}
	    			break;
	        	}
		    }else {
		    	// At or below HeadLength, the whole original is stored encoded at offset
		    	// HeadLength, so it is decoded in full, written over the file start and the file
		    	// is cut at mOSize. Example: with mOSize 10, ten bytes are decoded and the file
		    	// ends up ten bytes long.
		    	byte[] oData = getOData(mSrcFullPath);
		    	byte[] deData = getDecodeOData(oData);
		    	// Only RESTORE and PLAY_PIC are handled here; any other mode leaves the file as it
		    	// is and returns mResult unchanged.
		    	switch (mDoType) {
		    		case RESTORE:
		    			replaceOhead2Shead(mSrcFullPath, deData);
		    			deleteTail(mSrcFullPath);
		    			removeFile();
		    			break;
		    		case PLAY_PIC:
		    			String tmpPath = mEnPath + "/" + "tmp";
						File tmpFile = new File(tmpPath);
						if(tmpFile.exists()){
							tmpFile.delete();
						}
		    			if (FileUtils.copyStorageFile(mContext, mSrcFullPath, tmpPath)) {
		    				replaceOhead2Shead(tmpPath, deData);
		    				deleteTail(tmpPath);
		    				File source = new File(tmpPath);
		    				// In this branch the copy is renamed to tmp plus the original
		    				// extension, and mTmpPic points at that name.
		    				File dest = new File(tmpPath + mOsrcType);
		    				mTmpPic = tmpPath + mOsrcType;
		    				source.renameTo(dest);
		    			}
		    			break;
		    	}
		    }
		}
		return mResult;
	}
	private boolean playVideo() {
		boolean result = true;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK is needed when startActivity is called from a context that is
			// not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(mDaFullPath)), "video/*");
			mContext.startActivity(intent);
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Set by the PLAY_PIC branches; null until one of them has run.
	 */
	public String getTmpPicPath(){
		return mTmpPic;
	}
	/**
	 * Removes the temporary picture only if mTmpPic names an existing regular file.
	 */
	public void deleteTmpPic(){
		if(!TextUtils.isEmpty(mTmpPic)){
			File file = new File(mTmpPic);
			if(file.exists() && file.isFile()){
				file.delete();
			}
		}
	}
	/**
	 * Derives the original extension and all side paths from the encrypted path and the original
	 * path.
	 */
	private void intiPath(String src,String oSrc){
		mSrcFullPath = src;
		mOsrcFullPath = oSrc;
		// The extension counts only if the last dot follows the last slash: "/x/pic.jpg" gives
		// ".jpg", while "/a.b/file" gives "".
		mOsrcType = oSrc.lastIndexOf(".") > oSrc.lastIndexOf("/") ? oSrc.substring(oSrc.lastIndexOf("."),oSrc.length()) : "";
		File file = new File(src);
		// For a missing file only the original path and extension are set, so mEnPath and the side
		// paths stay null.
		if (!file.isFile() || !file.exists()) {
			LogUtils.logV(TAG, "file is not exists");
			return ;
		}
		mSrcSize = file.length();
		mEnPath = file.getParent();
		mEnName = file.getName();
		mHdFullPath = mEnPath + "/" + mEnName + "_H";
		mTlFullPath = mEnPath + "/" + mEnName + "_T";
		mDaFullPath = mEnPath + "/" + mEnName + mOsrcType;
	}
	/**
	 * Writes the full header to the _H file, creating it if needed; writeFile replaces any
	 * existing content.
	 */
	public void makeHeadFile() {
		File file = new File(mHdFullPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			writeFile(file, mSafeBoxHead);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.logE(TAG , "makeHeadFile error" + e);
		}
	}
    /**
     * Overwrites srcFile with data and always flushes and closes the stream, even when the write
     * fails.
     */
    private void writeFile(File srcFile,byte[] data) throws IOException{
        FileOutputStream ot = new FileOutputStream(srcFile);
        try{
            ot.write(data);
        } finally {
            if (ot != null) {
                ot.flush();
                ot.close();
            }
        }
    }
	/**
	 * Renames the encrypted file, now restored in place, to mDaFullPath.
	 */
	private void makeDaFile() {
		File source = new File(mSrcFullPath);
		File dest = new File(mDaFullPath);
		source.renameTo(dest);
	}
	/**
	 * Writes the captured tail to the _T file; like makeHeadFile, it replaces any earlier content.
	 */
	private void makeTailFile() {
		File file = new File(mTlFullPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			writeFile(file, mTail);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.logE(TAG , "makeTailFile error" + e);
		}
	}
	/**
	 * Copies the bytes from offset mOSize to the length recorded at init, so the file must not
	 * change size in between.
	 */
	private byte[] getTail(String src) {
		synchronized (this) {
			byte[] tail = null;
			// Returns null when the file has no bytes beyond mOSize.
			if (mSrcSize - mOSize <= 0) {
				return null;
			}
			// Example: with mSrcSize 50000 and mOSize 40000, a 10000-byte array is filled from
			// offset 40000.
			tail = new byte[(int) (mSrcSize - mOSize)];
			FihFileChannel.FihMappedByteBuffer buffer = null;
			FihFileChannel fCh = null;
			try {
				File file = new File(src);
				if (file.exists() && file.isFile()) {
					fCh = new FihFileChannel(src, "rw");
					buffer = fCh.map(FileChannel.MapMode.READ_WRITE, mOSize,
							mSrcSize - mOSize);
					LogUtils.logW(TAG, "mOsize:" + mOSize + "----mSrcSize-mOSize:" + (mSrcSize - mOSize));
					for (int i = 0; i < mSrcSize - mOSize; i++) {
						tail[i] = buffer.get(i);
					}
					buffer.force();
					buffer.clear();
					fCh.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				if (buffer != null) {
					buffer.force();
					buffer.clear();
				}
				if (fCh != null) {
					try {
						fCh.close();
					} catch (IOException e0) {
						e0.printStackTrace();
					}
				}
			}
			return tail;
		}
	}
	/**
	 * Decodes mOHead with the header's method; for any method other than METHOD_XOR the result
	 * stays all zero.
	 */
	private byte[] getDecodeOHead() {
		byte[] head = new byte[HeadInfo.HeadLength];
		switch(mEnMethod){
			case  HeadInfo.METHOD_XOR:
				for (int i = 0; i < mOHead.length; i++) {
					// Only the first key byte is applied, whatever mKeyLen is, so a key of at
					// least one byte is required. Example: 0x5A ^ 0x33 = 0x69.
					head[i] = (byte) (mOHead[i] ^ mKey[0]);
				}
				break;
		}
		return head;
	}
	/**
	 * Same single-byte XOR as getDecodeOHead, but over a whole array of any length.
	 */
	private byte[] getDecodeOData(byte[] data) {
		byte[] head = new byte[data.length];
		switch(mEnMethod){
			case  HeadInfo.METHOD_XOR:
				for (int i = 0; i < data.length; i++) {
					head[i] = (byte) (data[i] ^ mKey[0]);
				}
				break;
		}
		return head;
	}
    /**
     * Header byte 39 is returned sign-extended to int.
     */
    private int getEnMethod(){
    	return mSafeBoxHead[39];
    }
    private int getKeyLen(){
    	return mSafeBoxHead[41];
    }
    /**
     * Copies mKeyLen bytes from header index 42 on, so 42 + mKeyLen must not exceed HeadLength.
     */
    private byte[] getKey(){
    	byte[] b = new byte[mKeyLen];
    	for (int i = 0,j = 42; i < b.length; i++,j++) {
    		b[i] = mSafeBoxHead[j];
    	}
    	return b;
    }
	/**
	 * Moves the restored file to its original path, creating the parent directory and picking a
	 * free name on collision.
	 */
	private void removeFile() {
		File source = new File(mSrcFullPath);
		File dest = new File(mOsrcFullPath);
		File destDir = new File(dest.getParent());
		if (destDir.exists() || destDir.mkdirs()) {
			String destfullpath = FileUtils.makePath(dest.getParent(), dest.getName());
			File destFile = new File(destfullpath);
			int i = 1;
			String strExt = FileUtils.getExtFromFilename(dest.getName());
			if (strExt != null && !TextUtils.isEmpty(strExt))
				strExt = "." + strExt;
			else
				strExt = "";
			// Appends a space and a counter to the base name: if "photo.jpg" exists, "photo 1.jpg"
			// is tried, then "photo 2.jpg", and so on.
			while (destFile.exists()) {
				String destName = FileUtils.getNameFromFilename(dest.getName()) + " " + (i++) + strExt;
				destfullpath = FileUtils.makePath(dest.getParent(),destName);
				destFile = new File(destfullpath);
			}
			// A name that is too long aborts the move and leaves the restored file at the
			// encrypted path.
			if (FileUtils.isMaxFileName(destFile.getName()) > 0) {
				LogUtils.logE(TAG, "Can not create file with Long name");
				return;
			}
			// Without SD write permission, a source on the SD card is copied instead of renamed;
			// otherwise a failed rename, such as one across file systems, also falls back to
			// copying.
			if (!Utils.hasSDWritePermission(mContext) && SDCardUtils.checkIsSDPath(mContext, mSrcFullPath)) {
				FileUtils.copyNewFile(mSrcFullPath, destfullpath);
			} else if (!source.renameTo(destFile)) {
				FileUtils.copyNewFile(mSrcFullPath, destfullpath);
			}
		}
	}
	/**
	 * Cuts src at mOSize, which drops the encoded head copy and thumbnail; force(true) flushes
	 * content and metadata before closing.
	 */
	private void deleteTail(String src) {
		FileChannel fCh = null;
		RandomAccessFile rF = null;
		try {
			rF = new RandomAccessFile(src,"rw");
			fCh = rF.getChannel();
			fCh.truncate(mOSize);
			fCh.force(true);
			fCh.close();
			rF.close();
		} catch (IOException e) {
			// Any I/O failure here is shown to the user as a low-storage message.
			Utils.showNoEnoughMemory(mContext);
			e.printStackTrace();
			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
				if (rF != null) {
					try {
						rF.close();
					} catch (IOException e0) {
						e0.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Decodes the original data length from header bytes 30–37 through a mapped channel; it
	 * returns 0 if the file is missing or unreadable.
	 */
	private long getOSize(String src) {
		MappedByteBuffer buffer = null;
		FileChannel fCh = null;
		byte[] head = new byte[8];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				fCh = new RandomAccessFile(src, "rw").getChannel();
				// Only the last five of these eight bytes (file bytes 33–37) carry the size.
				buffer = fCh.map(FileChannel.MapMode.READ_WRITE,30, 8);
				for (int i = 0; i < 8; i++) {
					head[i] = buffer.get(i);
				}
				buffer.force();
				buffer.clear();
				fCh.close();
			}
		} catch (FileNotFoundException e) {
			LogUtils.logE(TAG, "getOSize error:"  + e);
		} catch (IOException e) {
			LogUtils.logE(TAG, "getOSize error:"  + e);
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		// Each byte is two decimal digits, most significant first: bytes 0, 1, 23, 45 in
		// head[4..7] give 10000 + 2300 + 45 = 12345. getFileLen builds the same kind of digits.
		return head[3] * 100000000L + head[4] * 1000000 + head[5] * 10000
				+ head[6] * 100 + head[7];
	}
	/**
	 * Appends data at the end of an existing regular file; a missing file is skipped without an
	 * error.
	 */
	private void AddData(String src, byte[] data) {
	    RandomAccessFile rF = null;
		try {
		    File file = new File(src);
		    if (file.exists() && file.isFile()) {
		    	rF = new RandomAccessFile(src, "rw");
		    	rF.seek(rF.length());
		    	rF.write(data);
		    	rF.close();
		    }
		    } catch (FileNotFoundException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	Utils.showNoEnoughMemory(mContext);
		    	e.printStackTrace();
		    	if (rF != null) {
					try {
						rF.close();
					} catch (IOException e0) {
						e0.printStackTrace();
					}
				}
		    }
	}
	/**
	 * Appends the encoded original head held in mOHead.
	 */
	private void AddOHead(String src) {
		AddData(src, mOHead);
	}
	/**
	 * Appends mBitmap encoded by BitmapUtils.Bitmap2Bytes.
	 */
	private void AddBitmap(String src) {
		AddData(src, BitmapUtils.Bitmap2Bytes(mBitmap));
	}
	/**
	 * Frees mBitmap's pixel memory if a bitmap is held.
	 */
	private void clean() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}
	/**
	 * Writes safeHead over the first safeHead.length bytes of src in place; the rest of the file
	 * is not touched.
	 */
	private void replaceOhead2Shead(String src,byte[] safeHead) {
		MappedByteBuffer buffer = null;
		FileChannel fCh = null;
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				fCh = new RandomAccessFile(src, "rw").getChannel();
				buffer = fCh.map(FileChannel.MapMode.READ_WRITE, 0,safeHead.length);
				for (int i = 0; i < safeHead.length; i++) {
					buffer.put(i, safeHead[i]);
				}
				buffer.force();
				buffer.clear();
				fCh.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		} catch (AssertionError e) {
			e.printStackTrace();
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
	}
	private void EncryptHead(String src) {
		
	}
	
	/**
	 * Reads the first HeadLength bytes through a mapped channel; on failure the array is returned
	 * zero-filled.
	 */
	private byte[] getSafeBoxHead(String src){
		MappedByteBuffer buffer = null;
		FileChannel fCh = null;
		byte[] head = new byte[HeadInfo.HeadLength];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				fCh = new RandomAccessFile(src, "rw").getChannel();
				
				buffer = fCh.map(FileChannel.MapMode.READ_WRITE, 0, HeadInfo.HeadLength);  
				
				for (int i = 0; i < head.length; i++) {
					head[i] = buffer.get(i);
				}

				buffer.force();
				buffer.clear();
				fCh.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		return head;
	}
	
	/**
	 * Reads HeadLength bytes at offset mOSize, which holds the encoded copy of the original first
	 * bytes.
	 */
	private byte[] getOHead(String src) {
		FihFileChannel.FihMappedByteBuffer buffer = null;
		FihFileChannel fCh = null;
		byte[] head = new byte[HeadInfo.HeadLength];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				fCh = new FihFileChannel(src, "rw");
				buffer = fCh.map(FileChannel.MapMode.READ_WRITE,mOSize, HeadInfo.HeadLength);
				for (int i = 0; i < HeadInfo.HeadLength; i++) {
					head[i] = buffer.get(i);
				}
				buffer.force();
				buffer.clear();
				fCh.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext);
			e.printStackTrace();
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		return head;
	}
	/**
	 * Reads mOSize bytes starting right after the header, which is where data no longer than the
	 * header is stored.
	 */
	private byte[] getOData(String src) {
		MappedByteBuffer buffer = null;
		FileChannel fCh = null;
		// The int cast is safe because this path runs only when mOSize is at most HeadLength.
		int len = (int) mOSize;
		byte[] data = new byte[len];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				fCh = new RandomAccessFile(src, "rw").getChannel();
				buffer = fCh.map(FileChannel.MapMode.READ_WRITE,HeadInfo.HeadLength, mOSize);
				for (int i = 0; i < mOSize; i++) {
					data[i] = buffer.get(i);
				}
				buffer.force();
				buffer.clear();
				fCh.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext);
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		return data;
	}
    /**
     * Builds a header of four 0x0A bytes, then the five length bytes from getFileLen at indexes
     * 4–8, then zeros; it returns null for an empty or missing file.
     */
    private byte[] setSafeBoxHead(String src,byte[] nByte) {
    	byte[] head = new byte[HeadInfo.HeadLength];
    	File file = new File(src);
        long len = file.length();
    	if (len > 0) {
    		byte[] b = getFileLen(len);
    		head[0] = (byte)0x0A;
    		head[1] = (byte)0x0A;
    		head[2] = (byte)0x0A;
    		head[3] = (byte)0x0A;
    		for (int i = 0; i < b.length; i++) {
    			head[i+4] = b[i];
    		}
    		for (int i = b.length + 4; i < head.length; i++) {
    			head[i] = 0;
    		}
    		return head;
    	} else {
    		System.out.println("File length <=0");
    		return null;
    	}
    } 
    /**
     * Splits len into five bytes of two decimal digits each. Example 12345: byte 2 = 1, the
     * remainder 2345 gives byte 3 = 23, and the remainder 45 gives byte 4 = 45, so the bytes are
     * 0, 0, 1, 23, 45.
     */
    private byte[] getFileLen(long len) {
    	byte[] byteLen = new byte[5];
    	long tmp1;
    	byteLen[0] = (byte) ((len/1000000000*10 + len/100000000%10));
    	tmp1 = len - byteLen[0] * 100000000L;
    	byteLen[1] = (byte) ((tmp1/10000000*10 + tmp1/1000000%10));
    	tmp1 = tmp1 - byteLen[1] * 1000000;
    	byteLen[2] = (byte) ((tmp1/100000*10 + tmp1/10000%10));
    	tmp1 = tmp1 - byteLen[2] * 10000;
    	byteLen[3] = (byte) ((tmp1/1000*10 + tmp1/100%10));
    	tmp1 = tmp1 - byteLen[3] * 100;
    	byteLen[4] = (byte) ((tmp1/10*10 + tmp1/1%10));
    	return byteLen;
    }
	/**
	 * Reads the thumbnail, which runs from mOSize + HeadLength to the end of the file as measured
	 * at init.
	 */
	private byte[] getThumnail(String src) throws Exception {
		FihFileChannel.FihMappedByteBuffer buffer = null;
		FihFileChannel fCh = null;
		
		// Example: with mSrcSize 50000 and mOSize 40000, the thumbnail is 10000 - HeadLength bytes
		// starting at offset 40000 + HeadLength.
		long thumSize = (mSrcSize - mOSize - HeadInfo.HeadLength);
		LogUtils.logW(TAG, "thumSize:" + thumSize + "--mSrcSize:" + mSrcSize + "---mOSize:" + mOSize);
		byte[] b = null;
		try {
			b = new byte[(int) (thumSize)];
		} catch (OutOfMemoryError e) {
			LogUtils.logE(TAG, "getThumnail new byte[(int) (thumSize)] OutOfMemoryError" + e);
		}
		LogUtils.logI("BitmapUtils", "thum:" + b.length);
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				fCh = new FihFileChannel(src, "rw");
				buffer = fCh.map(FileChannel.MapMode.READ_WRITE,mOSize + HeadInfo.HeadLength, thumSize);
				for (int i = 0; i < thumSize; i++) {
					b[i] = buffer.get(i);
				}
				buffer.force();
				buffer.clear();
				fCh.close();
			}
		} catch (FileNotFoundException e) {
			LogUtils.logE(TAG, "getThumnail error:"  + e);
		} catch (IOException e) {
			LogUtils.logE(TAG, "getThumnail error:"  + e);
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		return b;
	}
	
    /**
     * Little-endian: b[0] is the lowest byte, and each mask undoes sign extension. Example: {0x40,
     * 0x01, 0, 0} gives 320.
     */
    public static int getInt(byte[] b){
        return 0xff000000 & (b[3] << 24) | 0xff0000 & (b[2] << 16) | 0xff00 & (b[1] << 8) | 0xff & b[0];
    }

    // Stream-based variants for encrypted files on the SD card
    private long getOSizeOnSDCard(String src) {
		// Stream counterpart of getOSize: one read of the header, then the same digit decoding of
		// bytes 30–37; it assumes that read returns at least 38 bytes.
		InputStream in = null;
		byte[] head = new byte[8];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				in = new FileInputStream(file);
				int partSize = HeadInfo.HeadLength;
				byte[] part=new byte[partSize];
				in.read(part,0,part.length);
				int countByte = 30;
				for(int i=0;i<8;i++){
					head[i] = part[countByte++];
				}
			}
		} catch (FileNotFoundException e) {
			LogUtils.logE(TAG, "getOSize error:"  + e);
		} catch (IOException e) {
			LogUtils.logE(TAG, "getOSize error:"  + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		return head[3] * 100000000L + head[4] * 1000000 + head[5] * 10000
				+ head[6] * 100 + head[7];
	}
    /**
     * Same modes as doDecrypt, but for larger data it writes decrypted copies through DocumentFile
     * instead of rewriting the encrypted file.
     */
    public boolean doDecryptOnSDCard() {
    	
		synchronized(LOCK){
			if (!mResult) {
				return false;
			}
			mSafeBoxHead = getSafeBoxHeadOnSDCard(mSrcFullPath);
		    mEnMethod = getEnMethod();
		    mKeyLen = getKeyLen();
		    mKey = getKey();
		    if (mOSize > HeadInfo.HeadLength) {
		    	mOHead = getOHeadOnSDCard(mSrcFullPath);
			    mDeOHead = getDecodeOHead();
	    		switch (mDoType) {
	    		case RESTORE:
	    			// The encrypted file is not modified: a decrypted copy is streamed to the
	    			// original path, and the source is deleted through its DocumentFile only if
	    			// that copy succeeded.
	    			boolean resResult = decrypt2osrcOnSDCard(mContext,mOsrcFullPath);
	    			if(resResult){
	    				DocumentFile srcDocumentFile = FileEncryptUtils.getDocumentFilePath(mContext, mSrcFullPath);
	    				if(srcDocumentFile != null && srcDocumentFile.exists() && srcDocumentFile.isFile()){
	    					srcDocumentFile.delete();
	    				}
	    			}
	    			break;
	    		case PLAY_VIDEO:
	    			// The tail is captured from the untouched encrypted file, and the decrypted
	    			// video is written as a new file at mDaFullPath.
	    			mTail = getTailOnSDCard(mSrcFullPath);
	    			decrypt2osrcOnSDCard(mContext, mDaFullPath);
					// These overloads create the _H and _T files through DocumentFile and write
					// nothing if a file already exists at those paths.
					makeHeadFile(mContext);
					makeTailFile(mContext);
					mResult = playVideo();
					break;
	    		case PLAY_PIC:
	    			// The copy is created as tmp.<extension> so the provider gets a name with a
	    			// known MIME type, then renamed to tmp; stale files under both names are
	    			// deleted first.
	    			String extension = FileUtils.getExtFromFilename(mOsrcFullPath);
	    			String tmpPath = mEnPath + "/" + "tmp";
					File tmpFile = new File(tmpPath);
					DocumentFile tmpDocumentFile = FileEncryptUtils.getDocumentFilePath(mContext, tmpPath);
					if(tmpDocumentFile != null && tmpDocumentFile.exists()){
						tmpDocumentFile.delete();
					}
					String tmpCreatePath = tmpPath + "." + extension;
					DocumentFile tmpCreateDocumentFile = FileEncryptUtils.getDocumentFilePath(mContext, tmpCreatePath);
					if(tmpCreateDocumentFile != null && tmpCreateDocumentFile.exists()){
						tmpCreateDocumentFile.delete();
					}
					LogUtils.logW(TAG, "tmpCreatePath == " + tmpCreatePath);
					if(decrypt2osrcOnSDCard(mContext, tmpCreatePath)){
						LogUtils.logV(TAG, "FileUtils.copyStorageFile == true");
						tmpCreateDocumentFile = FileEncryptUtils.getDocumentFilePath(mContext, tmpCreatePath);
						if(tmpCreateDocumentFile != null && tmpCreateDocumentFile.exists()){
							// If the rename fails, the created copy is deleted, but mTmpPic still
							// gets the tmp path.
							if (!tmpCreateDocumentFile.renameTo(tmpFile.getName()) && tmpCreateDocumentFile.exists() && tmpCreateDocumentFile.isFile()) {
								tmpCreateDocumentFile.delete();
							}
						}
						mTmpPic = tmpPath;
					} else {
						mResult = false;
						LogUtils.logE(TAG, "FileUtils.copyStorageFile == false");
					}
	    			break;   	
	        	}
		    }else {
		    	byte[] oData = getOData(mSrcFullPath);
		    	byte[] deData = getDecodeOData(oData);
		    	switch (mDoType) {
		    		case RESTORE:
		    			replaceOhead2Shead(mSrcFullPath, deData);
		    			deleteTail(mSrcFullPath);
		    			removeFile();
		    			break;
		    		case PLAY_PIC:
		    			String tmpPath = mEnPath + "/" + "tmp";
						File tmpFile = new File(tmpPath);
						if(tmpFile.exists()){
							tmpFile.delete();
						}
		    			if (FileUtils.copyStorageFile(mContext, mSrcFullPath, tmpPath)) {
		    				replaceOhead2Shead(tmpPath, deData);
		    				deleteTail(tmpPath);
		    				File source = new File(tmpPath);
		    				File dest = new File(tmpPath + mOsrcType);
		    				mTmpPic = tmpPath + mOsrcType;
		    				source.renameTo(dest);
		    			}
		    			break;
		    	}
		    }
		}
		return mResult;
	}
    
    /**
     * Streams the decoded head plus original bytes HeadLength..mOSize of the encrypted file into a
     * new document at destFilePath, renaming on collision; returns false if the file cannot be
     * created or a write fails.
     */
    private boolean decrypt2osrcOnSDCard(Context context, String destFilePath){
    	boolean result = true;
    	File source = new File(mSrcFullPath);
		File dest = new File(destFilePath);
		File destDir = new File(dest.getParent());
		// A missing parent folder is created through the document tree, not java.io.
		if (!destDir.exists()) {
			FileEncryptUtils.createDocumentFileFolder(context, destDir.getAbsolutePath());
		}
		String destfullpath = FileUtils.makePath(dest.getParent(), dest.getName());
		File destFile = new File(destfullpath);
		int i = 1;
		String strExt = FileUtils.getExtFromFilename(dest.getName());
		if (strExt != null && !TextUtils.isEmpty(strExt))
			strExt = "." + strExt;
		else
			strExt = "";
		// Collisions get the same " 1", " 2" suffixes as in removeFile.
		while (destFile.exists()) {
			String destName = FileUtils.getNameFromFilename(dest.getName()) + " " + (i++) + strExt;
			destfullpath = FileUtils.makePath(dest.getParent(),destName);
			destFile = new File(destfullpath);
		}
		if (FileUtils.isMaxFileName(destFile.getName()) > 0) {
			LogUtils.logE(TAG, "Can not create file with Long name");
			return false;
		}
		DocumentFile destDocumentFile;
		String destFileName = destFile.getName();
		String extension = FileUtils.getExtFromFilename(destFileName);
		// The MIME type for createFile comes from the lower-cased extension of the final name.
		String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		
		DocumentFile savePathDocumentFile = FileEncryptUtils.getDocumentFilePath(context, destFile.getParent());
		DocumentFile differSubCaseSensitivefileDocument = savePathDocumentFile.findFile(destfullpath);

		if (differSubCaseSensitivefileDocument != null && differSubCaseSensitivefileDocument.exists()) {
			destDocumentFile = differSubCaseSensitivefileDocument;
		} else {
			destDocumentFile = savePathDocumentFile.createFile(mime_type, destFileName);
			if (destDocumentFile == null || !destDocumentFile.exists()) {
				LogUtils.logE(TAG, " create file in encrypted folder is fail ....");
				return false;
			}
		}
		// The provider may give the created file another extension; if it differs from the
		// requested one, the file is renamed back to destFileName.
		String newNameExtension = FileUtils.getExtFromFilename(destDocumentFile.getName());
		if (newNameExtension != null) {
			try {
				if (!newNameExtension.equalsIgnoreCase(extension)) {
					destDocumentFile.renameTo(destFileName);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result &= false;
			}
				
		}
		InputStream in = null;
		OutputStream out = null;
		try {
		    out = context.getContentResolver()
		            .openOutputStream(destDocumentFile.getUri());
			// mDeOHead stands in for the header, so the first destOffset bytes of the source are
			// skipped below.
			if (mDeOHead != null) {
				out.write(mDeOHead);
				out.flush();
			}
			in = new FileInputStream(source);
			byte buffer[] = new byte[102400];
			int len = 0;
			int totalWriteLen = 0;
			int destOffset = HeadInfo.HeadLength;
			if (mDeOHead != null) {
				destOffset = mDeOHead.length;
			}
			// Example: mOSize 250000 gives totalSize 2. Chunk 1 writes bytes destOffset..102399,
			// chunk 2 is written whole, and chunk 3 writes 250000 - 204800 = 45200 bytes, so the
			// output is 250000 bytes. This relies on each read filling the buffer.
			int totalSize = (int) (mOSize / 102400);
			// The decrypted head is written first; copy the rest of the original data chunk by chunk
			while ((len = in.read(buffer)) > 0) {
				totalWriteLen++;
				// When everything fits in one chunk, only bytes destOffset..mOSize of the first
				// chunk are written.
				if (mOSize <= 102400) {
					if (destOffset <= buffer.length) {
						out.write(buffer, destOffset, (int) (mOSize - destOffset));
					}
					break;
				} else {
					// The first chunk skips the header bytes that mDeOHead already replaced.
					if (totalWriteLen <= 1) {
						if (destOffset <= buffer.length) {
							out.write(buffer, destOffset, buffer.length - destOffset);
						}
					} else {
						if (totalWriteLen <= totalSize) {
							out.write(buffer, 0, len);
						} else if (totalWriteLen == totalSize + 1) {
							out.write(buffer, 0, (int) (mOSize - totalSize * 102400L));
							break;
						}
					}
				}
			}
			out.flush();
			out.close();
			out = null;
			in.close();
			in = null;
		} catch (Exception e) {
			e.printStackTrace();
			result &= false;
		}finally{
			try {
				if(out != null){
					out.close();
				}
				if(in != null){
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result &= false;
			}
		}
		return result;
    }
    
    /**
     * Reads the first HeadLength bytes with one stream read; on failure the array stays
     * zero-filled.
     */
    private byte[] getSafeBoxHeadOnSDCard(String src){
		byte[] head = new byte[HeadInfo.HeadLength];
		InputStream in = null;
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				in =  new FileInputStream(file);
				in.read(head,0, HeadInfo.HeadLength);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(in != null){
				try {
					in.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		return head;
	}
    
    /**
     * Stream counterpart of getOHead, reading in 102400-byte chunks and counting chunks to locate
     * offset mOSize.
     */
    private byte[] getOHeadOnSDCard(String src) {
		InputStream in = null;
		byte[] head = new byte[HeadInfo.HeadLength];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				in = new FileInputStream(file);
				int lenByte = 102400;
				byte[] part = new byte[lenByte];
				int len = 0;
				int countSource = 0;
				int countHead = 0;
				// Example: mOSize 250000 gives totalSize 2 and offset 45200 in chunk 3, and the
				// head is copied from there. With mOSize 102390, the first 10 bytes come from
				// chunk 1 and the rest from chunk 2.
				int totalSize = (int) (mOSize / lenByte);
				int fileOSizeLeft = (int) (mOSize - (long) totalSize * lenByte);
				int canCheckSize = (int) (mOSize - (long) totalSize * lenByte);
				// The original head starts at mOSize and may span two chunks
				while ((len = in.read(part)) > 0) {
					countSource++;
					// True when the head runs past the end of the chunk that holds offset mOSize.
					if (fileOSizeLeft + HeadInfo.HeadLength > lenByte) {
						if (countSource == totalSize + 1) {
							countHead = 0;
							for(int i = 0; i < lenByte - fileOSizeLeft; i++){
								head[countHead] = part[canCheckSize + i];
								countHead++;
							}
						} else if (countSource == totalSize + 2){
							for(int i = 0; i < fileOSizeLeft + HeadInfo.HeadLength - lenByte; i++){
								head[countHead] = part[i];
								countHead++;
							}
							break;
					    } else if (countSource > totalSize + 2){
							break;
					    }
					} else {
						if (countSource == totalSize + 1) {
							countHead = 0;
							for(int i = 0; i < HeadInfo.HeadLength; i++){
								head[countHead] = part[canCheckSize + i];
								countHead++;
							}
							break;
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext);
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		return head;
	}
    
    /**
     * Stream counterpart of getTail: it copies mSrcSize - mOSize bytes starting at mOSize, which
     * may span several chunks.
     */
    private byte[] getTailOnSDCard(String src){
    	synchronized (this) {
			byte[] tail = null;
			InputStream in = null;
			if (mSrcSize - mOSize <= 0) {
				return null;
			}
			tail = new byte[(int) (mSrcSize - mOSize)];
			try {
				File file = new File(src);
				long originalFileSize = file.length();
				if (file.exists() && file.isFile()) {
					in = new FileInputStream(file);
					int lenByte = 102400;
					byte[] part = new byte[lenByte];
					int len = 0;
					
					int countSource = 0;
					int countTail = 0;
					// Example: a 250000-byte file with mOSize 200000 gives totalSize 1, so chunk 2
					// gives 4800 bytes from index 97600, then fileLeftSize 45200 means no full
					// chunks and 45200 bytes from chunk 3, 50000 in all.
					int totalSize = (int) (mOSize / lenByte);
					int tailLen = (int) (originalFileSize - (long) totalSize * lenByte);
					int fileLenLeft = (int) (mOSize - (long) totalSize * lenByte);
					int canCheckSize = (int) (mOSize - (long) totalSize * lenByte);
					
					int fileLeftSize = (int) (originalFileSize - (totalSize + 1L) * lenByte);
					int canCheckLeftSize = 0;
					int totalLeftTailLen = 0;
					if(fileLeftSize > 0){
						totalLeftTailLen = fileLeftSize / lenByte;
					}
					if(fileLeftSize > 0){
						canCheckLeftSize = fileLeftSize % lenByte;
					}
					while ((len = in.read(part)) > 0) {
						countSource++;
						// tailLen counts the bytes from the start of the chunk holding mOSize to
						// the end of the file; at a full chunk or more, the tail is gathered
						// across chunks.
						if (tailLen >= lenByte) {
							if (countSource == totalSize + 1) {
								for(int i = 0; i < part.length - fileLenLeft; i++){
									tail[countTail] = part[canCheckSize + i];
									countTail ++;
								}
							} else if (countSource > totalSize + 1){
								if(totalLeftTailLen > 0){
									for(int i = 0; i < part.length; i++){
										tail[countTail] = part[i];
										countTail ++;
									}
									totalLeftTailLen -= 1;
								} else {
									for(int i = 0; i < canCheckLeftSize; i++){
										tail[countTail] = part[i];
										countTail ++;
									}
								}
						    }
						} else {
							// Otherwise the whole tail lies in that one chunk, starting at index
							// canCheckSize.
							if (countSource == totalSize + 1) {
								for(int i = 0; i < mSrcSize - mOSize; i++){
									tail[countTail] = part[canCheckSize + i];
									countTail ++;
								}
								break;
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e0) {
						e0.printStackTrace();
					}
				}
			}
			return tail;
		}
    }
    /**
     * Writes mSafeBoxHead into the _H file through the document tree, reusing a document at that
     * path or creating one in the SD card encrypted folder.
     */
    public void makeHeadFile(Context context) {
		File file = new File(mHdFullPath);
		String fileName = file.getName();
		String extension = FileUtils.getExtFromFilename(fileName);
		String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		if (!file.exists()) {
			DocumentFile hdDocumentFile = FileEncryptUtils.getDocumentFilePath(context,mHdFullPath);
			if (hdDocumentFile == null || !hdDocumentFile.exists()) {
				DocumentFile encryptDocumentFile = FileEncryptUtils.getSDCardEncryptURIDocument(context);
				// A document that cannot be found is created in the folder returned by
				// getSDCardEncryptURIDocument, whatever directory mHdFullPath names.
				hdDocumentFile = encryptDocumentFile.createFile(mime_type, fileName);
			}
			if(hdDocumentFile == null ){
				return;
			}
			String newNameExtension = FileUtils.getExtFromFilename(hdDocumentFile.getName());
			if (newNameExtension != null) {
				try {
					if (!newNameExtension.equalsIgnoreCase(extension)) {
						hdDocumentFile.renameTo(fileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
					
			}
			OutputStream out = null;
			try {
				// Opening the stream through the ContentResolver replaces the document's content.
				out = context.getContentResolver().openOutputStream(hdDocumentFile.getUri());
				out.write(mSafeBoxHead);
				out.flush();
				out.close();
				out = null;
			} catch (IOException e) {
				e.printStackTrace();
				LogUtils.logE(TAG, "makeHeadFile error" + e);
			}finally{
				try {
					if(out != null){
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * Same steps as makeHeadFile(Context), writing mTail into the _T file.
     */
    public void makeTailFile(Context context) {
		File file = new File(mTlFullPath);
		String fileName = file.getName();
		String extension = FileUtils.getExtFromFilename(fileName);
		String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		if (!file.exists()) {
			DocumentFile tlDocumentFile = FileEncryptUtils.getDocumentFilePath(context,mTlFullPath);
			if (tlDocumentFile == null || !tlDocumentFile.exists()) {
				DocumentFile encryptDocumentFile = FileEncryptUtils.getSDCardEncryptURIDocument(context);
				tlDocumentFile = encryptDocumentFile.createFile(mime_type, fileName);
			}
			if(tlDocumentFile == null ){
				return;
			}
			String newNameExtension = FileUtils.getExtFromFilename(tlDocumentFile.getName());
			if (newNameExtension != null) {
				try {
					if (!newNameExtension.equalsIgnoreCase(extension)) {
						tlDocumentFile.renameTo(fileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
					
			}
			OutputStream out = null;
			try {
				out = context.getContentResolver().openOutputStream(tlDocumentFile.getUri());
				out.write(mTail);
				out.flush();
				out.close();
				out = null;
			} catch (IOException e) {
				e.printStackTrace();
				LogUtils.logE(TAG, "makeTailFile error" + e);
			}finally{
				try {
					if(out != null){
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * Stream counterpart of getThumnailBitmap, using getThumnailOnSDCard to read the thumbnail
     * bytes.
     */
    public Bitmap getThumnailBitmapOnSDCard() {
		if (!mResult) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			mThumnail = getThumnailOnSDCard(mSrcFullPath);
			if (mThumnail.length <= 0) {
				LogUtils.logE(TAG, "for sdcard: mThumnail.length<=0");
			}
			bitmap = BitmapUtils.Bytes2Bitmap(mThumnail);
			if (bitmap == null) {
				LogUtils.logE(TAG, "for sdcard: BitmapUtils.Bytes2Bitmap(mThumnail) ==null");
			}
		} catch (Exception e) {
			LogUtils.logE(TAG, "for sdcard: getThumnailBitmap  e:"  + e);
		}
		return bitmap;
	}
    
	/**
	 * Reads the thumbnail bytes from mOSize + HeadLength to the end in 102400-byte chunks, using
	 * the same chunk logic as getTailOnSDCard.
	 */
	private byte[] getThumnailOnSDCard(String src) throws Exception {
		InputStream in = null;
		long thumSize = (mSrcSize - mOSize - HeadInfo.HeadLength);
		LogUtils.logW(TAG, "thumSize:" + thumSize + "--mSrcSize:" + mSrcSize + "---mOSize:" + mOSize);
		byte[] b = null;
		try {
			b = new byte[(int) (thumSize)];
		} catch (OutOfMemoryError e) {
			LogUtils.logE(TAG, "getThumnail new byte[(int) (thumSize)] OutOfMemoryError" + e);
		}
		LogUtils.logI("BitmapUtils", "thum:" + b.length);
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				in = new FileInputStream(file);
				int lenByte = 102400;
				byte[] part = new byte[lenByte];
				int len = 0;
				int countData = 0;
				int countThums = 0;
				
				// Example: with mOSize 150000 and mSrcSize 160000, the thumbnail starts at 150000
				// + HeadLength, in chunk 2 at index 47600 + HeadLength. Since that index plus the
				// 10000 - HeadLength thumbnail bytes is 57600, which fits one chunk, the else
				// branch below copies it.
				int totalSize = (int)((mOSize+HeadInfo.HeadLength) / lenByte);
				int fileOSizeLeftHead = (int) (mOSize+HeadInfo.HeadLength - (long) totalSize * lenByte);
				int canCheckSize = (int) (mOSize+HeadInfo.HeadLength - (long) totalSize * lenByte);
				
				int fileLeftSize = (int) (mSrcSize - (totalSize + 1L) * lenByte);
				int canCheckLeftSize = 0;
				int totalLeftThumLen = 0;
				if(fileLeftSize > 0){
					totalLeftThumLen = fileLeftSize / lenByte;
				}
				if(fileLeftSize > 0){
					canCheckLeftSize = fileLeftSize % lenByte;
				}
				while ((len = in.read(part)) > 0) {
					countData++;
					// True when the thumbnail runs past the end of the chunk where it starts.
					if (fileOSizeLeftHead + thumSize > lenByte) {
						if (countData == totalSize + 1) {
							for(int i = 0; i < part.length - fileOSizeLeftHead; i++){
								b[countThums] = part[canCheckSize + i];
								countThums ++;
							}
						} else if (countData > totalSize + 1){
							if(totalLeftThumLen > 0){
								for(int i = 0; i < part.length; i++){
									b[countThums] = part[i];
									countThums ++;
								}
								totalLeftThumLen--;
							} else {
								for(int i = 0; i < canCheckLeftSize; i++){
									b[countThums] = part[i];
									countThums ++;
								}
							}
					    }
					} else {
						if (countData == totalSize + 1) {
							for(int i = 0; i < thumSize; i++){
								b[countThums] = part[canCheckSize + i];
								countThums ++;
							}
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtils.logE(TAG, "getThumnailOnSDCard error:"  + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}
	
	/**
	 * Stream counterpart of getObitmapWidth; it needs OBITMAP_SIZE + 8 to fall within the
	 * HeadLength bytes that are read.
	 */
	public BitmapSize getObitmapWidthOnSDCard(){
		BitmapSize bSize = new BitmapSize();
		byte[] widthByte = new byte[4];
		byte[] heightByte = new byte[4];
		InputStream in = null;
		try {
			File file = new File(mSrcFullPath);
			if (file.exists() && file.isFile()) {
				in = new FileInputStream(file);
				int partSize = HeadInfo.HeadLength;
				byte[] part=new byte[partSize];
				in.read(part, 0, part.length);
				int countByte = HeadInfo.OBITMAP_SIZE;
				for(int i=0;i<4;i++){
					widthByte[i] = part[countByte++];
				}
				for(int i=0;i<4;i++){
					heightByte[i] = part[countByte++];
				}
			}
		} catch (FileNotFoundException e) {
			LogUtils.logE(TAG, "getObitmapWidth onsdcard error:"  + e);
		} catch (IOException e) {
			LogUtils.logE(TAG, "getObitmapWidth onsdcard error:"  + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		bSize.width = getInt(widthByte);
		bSize.height = getInt(heightByte);
		return bSize;
	}
	
}
