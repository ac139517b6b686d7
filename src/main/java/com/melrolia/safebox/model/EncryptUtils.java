/*
 * Moves a photo, video or other file into a safebox directory, rewrites it into an encoded
 * container and records it through a content provider. A caller runs init, which reads the source
 * size and time, builds a thumbnail, derives an encoded name and picks the internal or SD
 * directory. For paths that need SD-card URI access, init writes a new document and deletes the
 * source once the write succeeds. For other paths it renames the file into the safebox and patches
 * it in place. onEnd reads the state init left in the instance fields and inserts a row only when
 * mResult stayed true, so one instance handles one file per init call.
 */
package com.melrolia.safebox.model;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Base64;

import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.MimeTypeMap;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class EncryptUtils {
	private static final String TAG = "EncryptUtils";
	public static final int TITLESIZE_NUM = 8;
	/**
	 * Number of leading source bytes that are stored encoded at the tail; files no longer than
	 * this are encoded whole instead.
	 */
	public static final int HeadLength = 1024;
	/**
	 * IMAGE and VIDEO choose the thumbnail source and the provider table; FILE gets no thumbnail
	 * and no row in onEnd.
	 */
	public static final int IMAGE = 0;
	public static final int VIDEO = 1;
	public static final int FILE = 3;
	/**
	 * Flag for onEnd(int) that rewrites the recorded original path into the DCIM SafeBox folder.
	 */
	public static final int EN_TYPE_IMAGE_CAMERA = 100;
	/**
	 * Head bytes from HeadInfo; for images, bytes 170 to 177 are set to the picture width and then
	 * height, four bytes each, low byte first.
	 */
	public byte[] mSafeBoxHead = null;
	/**
	 * Holds the first HeadLength bytes of the source, then is replaced by their encoded form
	 * before being appended after the body.
	 */
	public byte[] mOHead = null;
	public int mType = -1;
	public Bitmap mBitmap = null;
	public HeadInfo mHeadInfo = null;
	public String mOsrcFullPath;
	public String mEsrcFullPath;
	private String mEnName;
	private Context mContext;
	/**
	 * Stays -1 until init reads the source file; onEnd stores both values as o_size and o_time.
	 */
	private long mSrcLen = -1;
	private long mSrcLastTime = -1;
	// init and end all ok?
	private boolean mResult = true;
	/**
	 * Set by initSDcardType and used by removeToSafebox to choose mInterDir or mSdDir.
	 */
	private int mCardType = -1;
	/**
	 * Stored as e_album_id, for images only; it defaults to 1 when the no-argument constructor is
	 * used.
	 */
	private long mAlbumID = 1;
	private String mInterDir;
	private String mSdDir;
	private int mOpicWidth = 0;
	private int mOpicHeight = 0;
	/**
	 * These stay all zero when the picture bounds cannot be read, so the head then carries zero
	 * width and height.
	 */
	private byte mByteWidth[] = new byte[4];
	private byte mByteHeight[] = new byte[4];
	public EncryptUtils() {

	}

	public EncryptUtils(final long albumID) {
		mAlbumID = albumID;
	}

	/**
	 * Returns false at the first failed step: a missing source, an image without a thumbnail, a
	 * naming failure or a failed move.
	 */
	public boolean init(Context context, String src, int type) {

		mResult = true;
		mContext = context;
		mType = type;
		BitmapUtils.initThumnailSize(context);
		File srcFile = new File(src);
		if (!srcFile.exists() || (!srcFile.isFile())) {
			LogUtils.logE(TAG, "src is not exists---src:" + src);
			mResult = false;
			return false;
		}
		mSrcLen = srcFile.length();
		mSrcLastTime = srcFile.lastModified();
		// A thumbnail is required for images; a video may have none, and then ten zero bytes are
		// written in its place.
		mBitmap = getThumbnail(src);

		if (mBitmap == null && mType == IMAGE) {
			mResult = false;
			return mResult;
		}
		// get bitmap width and height
		if (mType == IMAGE) {
			getBitmapWidth(src);
			if (mOpicHeight != 0 || mOpicWidth != 0) {
				mByteWidth = getBytes(mOpicWidth);
				mByteHeight = getBytes(mOpicHeight);
			}
		}
		mOsrcFullPath = src;

		// copy=>regular file name, avoid changing then name, cancel encrypt,
		// when encrypting, it changes name
		initSDcardType();

		if (!encryptName()) {
			mResult = false;
			return mResult;
		}
		if (!removeToSafebox()) {
			mResult = false;
			return mResult;
		}

		// On this branch the source stays where it is until a new document holding the encoded
		// content has been written.
		if (Utils.isNeedSDCardURI(mContext, mOsrcFullPath)) {
			File osrcFile = new File(mOsrcFullPath);
			if (osrcFile == null || !osrcFile.exists()) {
				return false;
			}

			if (osrcFile.isDirectory()) {
				return false;
			}

			if (osrcFile.isFile()) {

				// The head is built from the original path because on this branch the file was not
				// moved.
				mHeadInfo = new HeadInfo(mOsrcFullPath, HeadInfo.METHOD_XOR);
				mSafeBoxHead = mHeadInfo.getHead();
				// store the original image width and height in the head
				if (mType == IMAGE) {
					mSafeBoxHead[170] = mByteWidth[0];
					mSafeBoxHead[171] = mByteWidth[1];
					mSafeBoxHead[172] = mByteWidth[2];
					mSafeBoxHead[173] = mByteWidth[3];
					mSafeBoxHead[174] = mByteHeight[0];
					mSafeBoxHead[175] = mByteHeight[1];
					mSafeBoxHead[176] = mByteHeight[2];
					mSafeBoxHead[177] = mByteHeight[3];
				}
				// Longer files stream their body and append the encoded first 1024 bytes;
				// isHeadLengthBig false selects that streamed path in encodeFileOnSDCard.
				if (mSrcLen > HeadLength) {

					boolean isHeadLengthBig = false;

					InputStream streamIn = null;
					byte[] tmpBuffer;
					try {
						tmpBuffer = new byte[HeadLength];
						streamIn = new FileInputStream(mOsrcFullPath);
						// A single read call fills the buffer, and encodeOHead then replaces
						// mOHead with the encoded bytes.
						streamIn.read(tmpBuffer, 0, HeadLength);
						mOHead = tmpBuffer;
						mOHead = encodeOHead();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (streamIn != null) {
							try {
								streamIn.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					mResult = encodeFileOnSDCard(mContext, isHeadLengthBig, mSafeBoxHead, mBitmap);
				} else {
					boolean isHeadLengthBig = true;
					mResult = encodeFileOnSDCard(mContext, isHeadLengthBig, mSafeBoxHead, mBitmap);
				}

				// The original is removed only after a successful write, so a failed write leaves
				// the source where it was.
				if (mResult) {
					DocumentFile osrcDocumentFile = FileEncryptUtils.getDocumentFilePath(mContext, mOsrcFullPath);
					if (osrcDocumentFile != null && osrcDocumentFile.exists()
							&& osrcDocumentFile.isFile()) {
						osrcDocumentFile.delete();
					}

				}
			}

		} else {

			// On this branch the file has already been renamed into the safebox, so all reads and
			// writes go to mEsrcFullPath.
			mHeadInfo = new HeadInfo(mEsrcFullPath, HeadInfo.METHOD_XOR);
			mSafeBoxHead = mHeadInfo.getHead();
			// store the original image width and height in the head
			if (mType == IMAGE) {
				mSafeBoxHead[170] = mByteWidth[0];
				mSafeBoxHead[171] = mByteWidth[1];
				mSafeBoxHead[172] = mByteWidth[2];
				mSafeBoxHead[173] = mByteWidth[3];
				mSafeBoxHead[174] = mByteHeight[0];
				mSafeBoxHead[175] = mByteHeight[1];
				mSafeBoxHead[176] = mByteHeight[2];
				mSafeBoxHead[177] = mByteHeight[3];
			}

			// The first 1024 bytes are read and encoded, the start of the file is overwritten with
			// the head, and then the encoded bytes and the thumbnail are appended.
			if (mSrcLen > HeadLength) {
				mOHead = getOHead(mEsrcFullPath, false);
				mOHead = encodeOHead();
				replaceOhead2Shead(mEsrcFullPath, mSafeBoxHead);
				AddOHead(mEsrcFullPath);
				AddBitmap(mEsrcFullPath);
			} else {
				// A file of 1024 bytes or less is read whole, deleted and recreated as head, then
				// encoded content, then thumbnail; a 500-byte file becomes the head followed by
				// 500 encoded bytes.
				byte[] allData = getOHead(mEsrcFullPath, true);
				byte[] enAllData = encodeOHead(allData);
				File file = new File(mEsrcFullPath);
				file.delete();
				AddData(mEsrcFullPath, mSafeBoxHead);
				AddData(mEsrcFullPath, enAllData);
				AddBitmap(mEsrcFullPath);
			}
		}
		clean();
		return mResult;

	}

	/**
	 * Writes the same layout as the in-place path into a document in the SD encrypt folder: head,
	 * body without its first head-sized bytes, encoded original head, then thumbnail.
	 */
	private boolean encodeFileOnSDCard(Context context, boolean isHeadLengthBig, byte[] safeBoxHead, Bitmap bitmap){
		boolean result = true;
		DocumentFile osrcDocumentFile = FileEncryptUtils.getDocumentFilePath(mContext, mOsrcFullPath);
		if (osrcDocumentFile == null) {
			result = false;
			return result;
		}

		if (osrcDocumentFile.exists() && osrcDocumentFile.isFile()) {

		} else {
			result = false;
			return result;
		}
		
		InputStream in = null;
		OutputStream os = null;
		File osrcFile = new File(mOsrcFullPath);

		String fileName = osrcFile.getName();
		String extension = FileUtils.getExtFromFilename(fileName);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension
				.toLowerCase());

		DocumentFile outDocumentFile = null;
		try {
			// The encrypt folder document is created when absent, and an existing document already
			// named mEnName is reused.
			DocumentFile encryptedFileDocument = FileEncryptUtils.getSDCardEncryptURIDocument(mContext);
			if (encryptedFileDocument == null) {
				encryptedFileDocument = FileEncryptUtils.createSDCardEncryptURIDocument(mContext);
			}
			outDocumentFile = encryptedFileDocument.findFile(mEnName);

			if (outDocumentFile == null || !outDocumentFile.exists()) {
				// The document is created under the original file name and MIME type, then renamed
				// to the encoded name.
				outDocumentFile = encryptedFileDocument.createFile(mimeType, fileName);
				if (outDocumentFile == null || !outDocumentFile.exists()) {
					LogUtils.logE(TAG, " create file in encrypted folder is fail ....");
					return false;
				}
				outDocumentFile.renameTo(mEnName);
			}
			in = new FileInputStream(mOsrcFullPath);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		try {
			os = mContext.getContentResolver().openOutputStream(outDocumentFile.getUri());
			if (safeBoxHead != null) {
				os.write(safeBoxHead);
				os.flush();
			}
			// Only the first 100 KiB chunk skips safeBoxHead.length bytes, which the head stands
			// in for; headLength just counts chunks, so later chunks are copied whole.
			if (!isHeadLengthBig) {
				int headLength = 0;
				int b;
				byte[] bytes = new byte[100 * 1024];
				// the first chunk skips the head bytes, which are appended encoded at the end
				while ((b = in.read(bytes)) > 0) {
					if (headLength > 0) {
						os.write(bytes, 0, b);
					} else {
						// If the first read returns fewer bytes than the head, nothing from that
						// chunk is written.
						if (safeBoxHead.length <= b) {
							os.write(bytes, safeBoxHead.length, b - safeBoxHead.length);
						}
					}
					headLength++; 
				}
				os.flush();
				os.write(mOHead);
				os.flush();
			} else {
				// A file of HeadLength bytes or less is read into one buffer the size of the file
				// and written encoded right after the head.
				byte[] bytes = new byte[(int) osrcFile.length()];
				in.read(bytes);
				byte[] enAllData = encodeOHead(bytes);
				os.write(enAllData);
				os.flush();

			}
			// The trailer is ten zero bytes for a video without a thumbnail and the bitmap bytes
			// when a thumbnail exists; other files get no trailer.
			if (mBitmap == null && mType == VIDEO) {
				byte[] emptyThumb = new byte[10];
				os.write(emptyThumb);
			} else if (mBitmap != null) {
				
				os.write(BitmapUtils.Bitmap2Bytes(mBitmap));
			}

			if (os != null) {
				os.flush();
				os.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			return result;
		} finally {
			try {
				if (os != null) {
					os.flush();
					os.close();
				}

				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
				return result;
			}
		}

		return result;
	}

	/**
	 * Recycles the thumbnail and, if init succeeded, inserts a row into the image or video table;
	 * FILE inserts nothing but still returns true.
	 */
	public boolean onEnd() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		if (!mResult) {
			return mResult;
		}
		// Insert the encrypted file information into the database
		ContentValues values = new ContentValues();
		switch (mType) {
		case IMAGE:
			values.put("o_path", mOsrcFullPath);
			values.put("o_size", mSrcLen);
			values.put("o_time", mSrcLastTime);
			values.put("e_time", System.currentTimeMillis());
			values.put("e_name", mEnName);
			values.put("e_path", mEsrcFullPath);
			values.put("type", mType);
			values.put("e_album_id", mAlbumID);
			Uri uri = mContext.getContentResolver().insert(
					Safebox.Image.CONTENT_URI, values);
			LogUtils.logI(TAG, "insert :" + uri);
			break;
		case VIDEO:
			values.put("o_path", mOsrcFullPath);
			values.put("o_size", mSrcLen);
			values.put("o_time", mSrcLastTime);
			values.put("e_time", System.currentTimeMillis());
			values.put("e_name", mEnName);
			values.put("e_path", mEsrcFullPath);
			values.put("type", mType);
			mContext.getContentResolver().insert(Safebox.Video.CONTENT_URI,
					values);
			break;
		default:

			break;
		}
		return mResult;
	}

	/**
	 * For camera images the recorded path keeps only the file name and moves under DCIM/SafeBox,
	 * on the SD root when the source was there and otherwise under primary external storage; a
	 * source at /x/IMG_1.jpg on internal storage is recorded as <external>/DCIM/SafeBox/IMG_1.jpg.
	 */
	public boolean onEnd(int type) {

		if (type == EN_TYPE_IMAGE_CAMERA) {
			String title = mOsrcFullPath.substring(mOsrcFullPath.lastIndexOf("/") + 1,
					mOsrcFullPath.length());
			String SdCard = SDCardUtils.getStoragePath(mContext, SDCardUtils.TYPE_SDCARD);
			if(!TextUtils.isEmpty(SdCard) && mOsrcFullPath.startsWith(SdCard)){
				mOsrcFullPath = SdCard + "/" + Environment.DIRECTORY_DCIM + "/"
				+ "SafeBox" + "/" + title;
			}else{
				mOsrcFullPath = Environment.getExternalStorageDirectory().getAbsolutePath()	+ "/" + Environment.DIRECTORY_DCIM + "/"
						+ "SafeBox" + "/" + title;
			}
			
		}
		return onEnd();
	}

	/**
	 * The encoded name is URL-safe Base64 of the original name, "$$" and the current milliseconds.
	 * trim strips the line terminator that Base64 adds without NO_WRAP.
	 */
	private boolean encryptName() {
		File file = new File(mOsrcFullPath);
		if (file.exists()) {
			String name = file.getName();
			
			String strExt = FileUtils.getExtFromFilename(name);
			strExt = (strExt == null || TextUtils.isEmpty(strExt)) ? "" : "." + strExt;
			String temp = name + "$$" + System.currentTimeMillis(); 
			try {
				mEnName = Base64.encodeToString(temp.getBytes(), Base64.URL_SAFE);
				mEnName = mEnName.trim();
				// Base64 turns every 3 input bytes into 4 output characters, so a 58-byte input
				// already gives 80 characters and falls back to the time and extension alone.
				if ((mEnName.getBytes()).length >= 80) {
					// name too long: use the current time and the extension only
					temp = Long.toString(System.currentTimeMillis()) + strExt;
					mEnName = Base64.encodeToString(temp.getBytes(), Base64.URL_SAFE);
					mEnName = mEnName.trim();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} 
		return true;

	}

	/**
	 * Creates both safebox directories; when Lollipop SD permission is needed, the SD one is
	 * created through the document API instead of mkdirs.
	 */
	private void initSDcardType() {
		mInterDir = SDCardUtils.getInDir(mContext);
		mSdDir = SDCardUtils.getSdDir(mContext);
		File fileIn = new File(mInterDir);
		if (!fileIn.exists())
			fileIn.mkdirs();
		File fileSd = new File(mSdDir);
		if (!fileSd.exists()) {
			if (Utils.isNeedLollipopSDCardPermission(mContext)) {
				FileEncryptUtils.createSDCardEncryptURIDocument(mContext);
			} else {
				
				fileSd.mkdirs();
			}
		}
		// A path counts as internal only when it contains the internal storage root followed by a
		// slash; every other path counts as the SD card.
		if (mOsrcFullPath.contains(SDCardUtils.getStoragePath(mContext,
				SDCardUtils.TYPE_INTERNAL) + "/")) {
			mCardType = SDCardUtils.TYPE_INTERNAL;
		} else {
			mCardType = SDCardUtils.TYPE_SDCARD;
		}
	}

	/**
	 * Sets mEsrcFullPath in every case. For SD-URI sources it only checks that the source file
	 * exists; otherwise the result is whether the rename into the safebox succeeded.
	 */
	private boolean removeToSafebox() {

		if (mCardType == SDCardUtils.TYPE_INTERNAL) {
			mEsrcFullPath = mInterDir + "/" + mEnName;
		} else {
			mEsrcFullPath = mSdDir + "/" + mEnName;
		}
		mEsrcFullPath = mEsrcFullPath.trim();
		File source = null;
		if (Utils.isNeedSDCardURI(mContext, mOsrcFullPath)) {
			source = new File(mOsrcFullPath);
			if (source != null && source.exists() && source.isFile()) {
				return true;
			} else {
				return false;
			}
		} else {
			source = new File(mOsrcFullPath);

			if (source.exists() && source.isFile()) {
				File dest = new File(mEsrcFullPath);
				return source.renameTo(dest);
			}
		}

		return false;
	}

	public byte[] encodeOHead() {
		return mHeadInfo.encodeOHead(mOHead);
	}

	public byte[] encodeOHead(final byte[] data) {
		return mHeadInfo.encodeOHead(data);
	}

	/**
	 * Appends to an existing file or creates a new one; an I/O failure clears mResult, so onEnd
	 * then skips the database insert.
	 */
	public void AddData(String src, byte[] data) {
		RandomAccessFile randomFile = null;
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				randomFile = new RandomAccessFile(src, "rw");
				randomFile.seek(randomFile.length());				
				randomFile.write(data);
				randomFile.close();
			} else {
				file.createNewFile();
				randomFile = new RandomAccessFile(src, "rw");
				randomFile.write(data);
				randomFile.close();
			}

		} catch (FileNotFoundException e) {
			mResult = false;
			e.printStackTrace();
		} catch (IOException e) {
			mResult = false;
			e.printStackTrace();
			try {
				if (randomFile != null) {
					randomFile.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	public void AddOHead(String src) {
		AddData(src, mOHead);
	}

	/**
	 * Uses the same trailer rule as encodeFileOnSDCard, so both branches end files the same way.
	 */
	public void AddBitmap(String src) {
		if (mBitmap == null && mType == VIDEO) {
			byte[] emptyThumb = new byte[10];
			AddData(src, emptyThumb);
		} else if (mBitmap != null) {
			AddData(src, BitmapUtils.Bitmap2Bytes(mBitmap));
		}
	}

	public void clean() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}

	public Bitmap getThumbnail(String src) {
		Bitmap bmp = null;
		switch (mType) {
		case IMAGE:
			bmp = BitmapUtils.CreateThumbnal460(src);
			break;
		case VIDEO:
			bmp = BitmapUtils.myCreateVideoThumbnial(src);
			break;
		default:
			break;
		}
		return bmp;
	}

	/**
	 * Memory-maps the first safeHead.length bytes of the file and overwrites them with the head;
	 * the rest of the file is left unchanged.
	 */
	public void replaceOhead2Shead(String src, byte[] safeHead) {
		FileChannel fc = null;
		MappedByteBuffer mbb = null;
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				fc = new RandomAccessFile(src, "rw").getChannel();
				mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0, safeHead.length);
				for (int i = 0; i < safeHead.length; ++i) {
					mbb.put(i, safeHead[i]);
				}
				mbb.force();
				mbb.clear();
				fc.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (mbb != null) {
				mbb.force();
				mbb.clear();
			}
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Maps the whole file when isLess1k is true and otherwise only the first HeadLength bytes;
	 * returns null if src is not an existing file.
	 */
	public byte[] getOHead(String src, boolean isLess1k) {
		byte[] head = null;
		FileChannel fc = null;
		MappedByteBuffer mbb = null;
		try {
			File file = new File(src);

			if (file.exists() && file.isFile()) {
				fc = new RandomAccessFile(src, "rw").getChannel();
				if (!isLess1k) {
					head = new byte[HeadLength];
					mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0, HeadLength);
					for (int i = 0; i < HeadLength; ++i) {
						head[i] = mbb.get(i);
					}
				} else {
					int len = (int) file.length();
					head = new byte[len];
					mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0, len);
					for (int i = 0; i < len; ++i) {
						head[i] = mbb.get(i);
					}
				}
				mbb.force();
				mbb.clear();
				fc.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (mbb != null) {
				mbb.force();
				mbb.clear();
			}
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return head;
	}

	/**
	 * Use decodefile to get width and height
	 */
	public void getBitmapWidth(String path) {
		BitmapFactory.Options opts = null;
		try {
			opts = new BitmapFactory.Options();
			// Only the bounds are decoded, so no pixel memory is allocated; an OutOfMemoryError
			// leaves the previous values in place.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			mOpicHeight = opts.outHeight;
			mOpicWidth = opts.outWidth;
		} catch (OutOfMemoryError e) {
			;
		} catch (Exception ex) {
			mOpicHeight = 0;
			mOpicWidth = 0;
		}
	}

	/**
	 * Width and height into a byte array
	 */
	public static byte[] getBytes(int data) {
		byte[] bytes = new byte[4];
		// Little-endian order: a width of 4000 (0x0FA0) becomes A0, 0F, 00, 00.
		bytes[0] = (byte) (data & 0xff);
		bytes[1] = (byte) ((data & 0xff00) >> 8);
		bytes[2] = (byte) ((data & 0xff0000) >> 16);
		bytes[3] = (byte) ((data & 0xff000000) >> 24);
		return bytes;
	}

}
