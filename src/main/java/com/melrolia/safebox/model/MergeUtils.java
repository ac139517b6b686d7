/*
 * Reassembles a file split into a data file and two side files ending in "_H" and "_T". init
 * resolves and checks all three paths and must succeed first. doMerge then reads the head and
 * tail, writes the head bytes over the start of the data file, appends the tail, renames the data
 * file to its path without extension and deletes the side files. Each step runs only if the
 * previous one returned true. doMergeOnSDCard instead deletes a play file and the side files
 * through DocumentFile.
 */
package com.melrolia.safebox.model;

import android.content.Context;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MergeUtils {
	private static final String TAG = "MergeUtils";
	private File mHdFile;
	private File mTlFile;
	private String mHeadFullPath;
	private String mTailFullPath;
	private String mDesFullPath;
	private String mDaFullPath;
	private byte[] mSafeBoxHead = null;
	private byte[] mTail = null;
	
	/**
	 * Returns true only when the data file and both side files exist as regular files. For
	 * "/s/a.dat" with extension "dat", the destination is "/s/a" and the side files are "/s/a_H"
	 * and "/s/a_T".
	 */
	public boolean init(Context context,String src) {
		boolean result = false;
		mDaFullPath = src;
		
		File daFile = new File(mDaFullPath);
		if (!daFile.exists() || !daFile.isFile()) {
			LogUtils.logE(TAG, "Data File is not exits");
		}else{
			String strExt = FileUtils.getExtFromFilename(daFile.getName());//get file name extension
			String strSuffix = null;
			if (strExt != null && !TextUtils.isEmpty(strExt)) {
				strSuffix = "." + strExt;
			}
			// destination path: data path without its extension, if it has one
			mDesFullPath = strSuffix == null ? mDaFullPath : mDaFullPath.substring(0,mDaFullPath.lastIndexOf("."));
			
			// paths of the separately stored head and tail parts
			mHeadFullPath = mDesFullPath+"_H";
			mTailFullPath = mDesFullPath+"_T";
			
			mHdFile = new File(mHeadFullPath);
			if(!mHdFile.exists() || !mHdFile.isFile()){
				LogUtils.logE(TAG, "Head File is not exits");
			}else{
				mTlFile = new File(mTailFullPath);
				if(!mTlFile.exists() || !mTlFile.isFile()){
					LogUtils.logE(TAG, "Tail File is not exits");
				}else{
					result = true;
				}
			}
		}
		return result;
	}
	
	public boolean doMerge() {
		boolean result = true;
		try {
			mSafeBoxHead = getSafeboxHead();
			mTail = getTail();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// Head replacement and append both open mDaFullPath, so rename must follow them. The side
		// files are deleted only after the data file holds their bytes.
		result = replaceOhead2Shead(mDaFullPath,mSafeBoxHead);
		if(result){
			result = addTail();
		}
		if(result){
			result = rename();
		}
		if(result){
			result = deleteHeadTail();
		}
		return result;
	}

	/**
	 * The tail file is deleted only if deleting the head file succeeded.
	 */
	private boolean deleteHeadTail() {
		boolean result = true;
		if(mHdFile != null && result){
			result = mHdFile.delete();
		}
		if(mTlFile != null && result){
			result =  mTlFile.delete();
		}
		return result;
	}

	private boolean rename() {
		File source = new File(mDaFullPath);
		File dest = new File(mDesFullPath);
		// renameTo reports failure by returning false rather than throwing, and doMerge passes
		// that result on.
		return source.renameTo(dest);
	}

	private boolean addTail() {
		return AddData(mDaFullPath,mTail);
	}

	/**
	 * Appends by seeking to the current end of the file; a missing or non-regular file is skipped
	 * and still returns true.
	 */
	private boolean AddData(String src, byte[] data) {
		boolean result = true;
		RandomAccessFile rF = null;
		try {
			File file = new File(src);
			if(file.exists() && file.isFile()){
				rF = new RandomAccessFile(src, "rw");
				rF.seek(rF.length());
				rF.write(data);
				rF.close();
			}
		} catch (FileNotFoundException e) {
			result = false;
			e.printStackTrace();
		} catch(IOException e){
				result = false;
				e.printStackTrace();
				try {
					if(rF != null){
						rF.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
		return result;
	}

	/**
	 * Maps the first safeHead.length bytes read-write and writes them with absolute puts, so the
	 * buffer position does not matter; a file shorter than the head is extended by the mapping.
	 * force flushes the change to storage before the channel closes. A missing file returns true
	 * without writing.
	 */
	private boolean replaceOhead2Shead(String src, byte[] safeHead) {
		boolean result = true;
		RandomAccessFile rF = null;
		FileChannel fCh = null;
		MappedByteBuffer buffer = null;
		try {
			File file = new File(src);
			if(file.exists() && file.isFile()){
				rF = new RandomAccessFile(src, "rw");
				fCh = rF.getChannel();
				buffer = fCh.map(FileChannel.MapMode.READ_WRITE, 0,
						safeHead.length);
				for (int i = 0; i < safeHead.length; i++) {
					buffer.put(i, safeHead[i]);
				}
				buffer.force();
				buffer.clear();
				fCh.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
			if(buffer != null){
				buffer.force();
				buffer.clear();	
			}
			if(fCh != null){
				try {
					fCh.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					}
			}
		}
		return result;
	}

	private byte[] getSafeboxHead() throws IOException {
		return FileUtils.getByteFrom(mHdFile);
	}
	private byte[] getTail() throws IOException {
		return FileUtils.getByteFrom(mTlFile);
	}
	
	/**
	 * mHdFile and mTlFile are set during init, and while either is null its deletion is skipped.
	 * Each deletion runs only while result is still true, and a path for which no DocumentFile is
	 * found gives false.
	 */
	public boolean doMergeOnSDCard(Context context,String playPath){
		boolean result = true;
		DocumentFile playDocumentFile = FileEncryptUtils.getDocumentFilePath(context, playPath);
		if(playDocumentFile == null){
			result = false;
		}
		if(playDocumentFile != null && playDocumentFile.exists() && playDocumentFile.isFile()){
			result = playDocumentFile.delete();
		}
		if (mHdFile != null && result) {

			DocumentFile hdDocumentFile = FileEncryptUtils.getDocumentFilePath(context, mHeadFullPath);
			if(hdDocumentFile == null){
				result = false;
			}
			if (hdDocumentFile != null
					&& hdDocumentFile.exists()
					&& hdDocumentFile.isFile()) {
				result = hdDocumentFile.delete();
			}
		}

		if (mTlFile != null && result) {
			
			DocumentFile tlDocumentFile = FileEncryptUtils.getDocumentFilePath(context, mTailFullPath);
			if(tlDocumentFile == null){
				result = false;
			}
			if (tlDocumentFile != null && tlDocumentFile.exists()
					&& tlDocumentFile.isFile()) {
				result = tlDocumentFile.delete();
			}
			
		}
		return result;
	}
}
