/*
 * Reverses the vault's encryption for one item by reading the 1024-byte trailer stored at the end
 * of an encrypted file, checking that it starts with a fixed label and taking the cipher choice
 * from its byte 39. It then either restores the original (decrypt or unzip, then delete the
 * encrypted file and its provider row) or decrypts into a "tmpfile" beside it for playing. init is
 * the entry point and picks one of two paths. The java.io path cuts the trailer off in place and
 * appends it again afterwards. The DocumentFile path, used where an SD-card URI is needed, never
 * modifies the encrypted file and passes the trailer length to the cipher instead. The running
 * cipher or unzipper is kept in a field so setCancel can reach it.
 */
package com.melrolia.safebox.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.FihFileChannel;
import com.melrolia.safebox.util.FileAES;
import com.melrolia.safebox.util.FileDES;
import com.melrolia.safebox.util.FileEncryptMode;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.MimeTypeMap;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.util.zip.UnzipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;

/**
 * Each instance holds the state of one decrypt operation; init overwrites most of its fields, so
 * one instance should not run two operations at once.
 */
public class FileDecryptUtils {
	private static final String TAG = "FileDecryptUtils";

	/** 做恢复操作* */
	public static final int FILE_DORESTORE = 100;
	/** 做读出文件操作* */
	public static final int FILE_DOPLAY = 101;

	/**
	 * Length in bytes of the trailer appended to every encrypted file; despite the name it sits at
	 * the end of the file, not the start.
	 */
	public static final int HeadLength = 1024;

	private String mSdDir;
	private String mInterDir;
	/**
	 * True only when the trailer's first HeadInfo.LABLE_LEN bytes match the label; when false,
	 * nothing is truncated or re-appended.
	 */
	private boolean IsSafeboxHead = false;

	public String mEsrcFullPath;// 加密文件
	public String mOsrcFullPath; // 目标文件

	public String mEnPath; // 加密文件的所在路径
	private String mEnName;
	public String mMoveFullPath; // 移动文件

	public byte[] mSafeBoxHead = null; // safebox尾巴数据
	public byte[] mOHead = null; // 源文件头部数据

	public int mType = -1; // 解密文件类型
	public Bitmap mBitmap = null; // 被加密的是图片时保存图片
	private Handler mHanlder;

	public HeadInfo mHeadInfo = null;
	private String mRootDir;

	private long mSrcLen = -1;
	private long mSrcLastTime = -1;
	private Context mContext;

	/**
	 * Reset to true on each init call and overwritten by whichever branch runs, so it reflects
	 * only the latest call.
	 */
	private boolean mResult = true;

	private int mCardType = -1;
	private int mDoType = -1;
	public boolean mIsCancel = false;
	/**
	 * Holds the cipher only while a decrypt runs, so setCancel can forward to it; it is cleared
	 * only on the normal return path.
	 */
	private FileEncryptMode mFileCipher = null;

	private UnzipUtil mUnZiper = null;

	// 1: DES, 2: AES
	private int mEncodeType = FileEncryptUtils.ENCODE_TYPE_AES;

	/**
	 * Returns false for a missing path, for any exception, and for a directory on SD-card URI
	 * storage, which this path never decrypts. Otherwise it returns the result of the chosen
	 * decrypt branch. doType selects restore or play.
	 */
	public boolean init(Context context, String path, int type, int doType,
			String oSrcPath, Handler hanlder) {
		mHanlder = hanlder;
		mResult = true;
		mDoType = doType;
		mType = type;
		mContext = context;
		mEsrcFullPath = path;
		mOsrcFullPath = oSrcPath;

		File enfile = new File(path);
		long srcLen = enfile.length();

		try {
			if (enfile.exists() && enfile.isFile()) {
				mEnPath = enfile.getParent();

				// The trailer is read before dispatch because both the label check and the cipher
				// choice depend on it.
				if (Utils.isNeedSDCardURI(context, path)) {
					mSafeBoxHead = getTailOnSDCard(context);

					IsSafeboxHead = checkHead(mSafeBoxHead);
					if (IsSafeboxHead) {
						getEncodeType();
						LogUtils.logV(TAG, "Head is ok");

					} else {
						LogUtils.logE(TAG, "Head is error");
					}

					switch (mType) {
					case FileEncryptUtils.TYPE_DIR:
						mResult = false;
						break;
					case FileEncryptUtils.TYPE_FILE:
						mResult = doFileDecrptOnSDCard(context);
						break;
					}
				} else {
					// Reads the trailer through a memory map of the last HeadLength bytes instead
					// of streaming the whole file.
					mSafeBoxHead = getTail();

					IsSafeboxHead = checkHead(mSafeBoxHead);
					if (IsSafeboxHead) {
						getEncodeType();
						LogUtils.logV(TAG, "Head is ok");

					} else {
						LogUtils.logE(TAG, "Head is error");
					}

					switch (mType) {
					case FileEncryptUtils.TYPE_DIR:
						mResult = doDirDecrpt();
						break;
					case FileEncryptUtils.TYPE_FILE:
						mResult = doFileDecrpt();
						break;
					}
				}

			} else {
				LogUtils.logE(TAG, "src is not exists---src:" + path);
				mResult = false;
			}
		} catch (Exception e) {
			mResult = false;
			e.printStackTrace();
		}

		return mResult;

	}

	/**
	 * If byte 39 matches neither method constant, mEncodeType keeps its previous value, which is
	 * AES on a new instance.
	 */
	private void getEncodeType() {
		if (mSafeBoxHead[39] == HeadInfo.METHOD_DES) {
			mEncodeType = FileEncryptUtils.ENCODE_TYPE_DES;
		} else if (mSafeBoxHead[39] == HeadInfo.METHOD_AES) {
			mEncodeType = FileEncryptUtils.ENCODE_TYPE_AES;
		}
	}

	/**
	 * Compares byte by byte against the UTF-8 bytes of the label and stops at the first mismatch.
	 */
	private boolean checkHead(byte[] head) {
		boolean result = true;
		String flag = "InfocusSafebox";
		byte[] b = null;
		try {
			b = flag.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < HeadInfo.LABLE_LEN; i++) {
			if (head[i] != b[i]) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Order matters: the trailer is cut off before unzipping so the archive reader sees only the
	 * zip data. On failure the trailer is appended again, and a folder created here is removed, so
	 * the encrypted file is left as it was.
	 */
	private boolean doDirDecrpt() {
		boolean ret = true;
		if (IsSafeboxHead) {
			ret = deleteTail();
		}
		LogUtils.logE(TAG, "FileDecryptUtils deleteTail");
		if (ret) {
			File tfile = new File(mOsrcFullPath);
			boolean made = false;
			if (!tfile.exists()) {
				made = tfile.mkdirs(); // 恢复到最原始目录去
			}
			ret = DoUnZipDir(); // 解压文件夹
			if (ret) {
				ret = deleteEsrcFile();
			} else {
				if (made)
					tfile.delete(); // a cancelled unzip leaves no empty folder behind
				if (IsSafeboxHead)
					addTail();
			}
		}

		return ret;
	}

	/**
	 * Extracts into the parent of the target path, so the archive's own top-level entries are
	 * expected to recreate the folder name. An IOException is reported to the user as a lack of
	 * storage space.
	 */
	private boolean DoUnZipDir() {
		boolean ret = false;
		try {
			mUnZiper = new UnzipUtil();
			File mOFile = new File(mOsrcFullPath);

			String mOsrcDir = mOFile.getParent();
			ret = mUnZiper.decompressFile(mEsrcFullPath, mOsrcDir, mHanlder);

		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext, mEsrcFullPath);
			e.printStackTrace();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		}

		mUnZiper = null;

		return ret;
	}

	/**
	 * Restore deletes the encrypted file only after a successful decrypt and otherwise re-attaches
	 * the trailer. Play always re-attaches the trailer, because the encrypted file must survive.
	 * It removes a partial tmpfile on failure and deletes any stale one beforehand.
	 */
	private boolean doFileDecrpt() {
		boolean ret = true;

		switch (mDoType) {
		case FILE_DORESTORE:

			if (IsSafeboxHead) {
				ret = deleteTail();
			}

			if (ret) {
				ret = doCipherFile();
				if (ret) {
					ret = deleteEsrcFile();
				} else {
					if (IsSafeboxHead)
						addTail();
				}

			}
			break;
		case FILE_DOPLAY:
			String tmpPath = mEnPath + "/" + "tmpfile";

			File file = new File(tmpPath);
			if (file.exists()) {
				file.delete();
			}
			if (IsSafeboxHead) {
				ret = deleteTail();
			}
			if (ret) {
				ret = doCipherFile(mEsrcFullPath, tmpPath);
				if (IsSafeboxHead)
					addTail();
				if (!ret) {
					if (file != null && file.exists())
						file.delete();
				}
			}
			break;
		}

		return ret;

	}

	/**
	 * Appending the saved trailer undoes deleteTail, returning the file to its original length and
	 * bytes.
	 */
	private void addTail() {
		AddData(mEsrcFullPath, mSafeBoxHead);
	}

	/**
	 * Also removes the provider row whose e_path equals the encrypted path; the result is always
	 * true.
	 */
	private boolean deleteEsrcFile() {
		boolean ret = true;
		File file = new File(mEsrcFullPath);
		if (file.exists() && file.isFile()) {
			file.delete();
		}
		Uri uri = Safebox.EnFile.CONTENT_URI;
		final String SELECTION = "e_path=? ";
		mContext.getContentResolver().delete(uri, SELECTION,
				new String[] { mEsrcFullPath });

		return ret;
	}

	/**
	 * Decrypts the encrypted path to the restore target. The cipher's onEnd gets false whenever an
	 * exception escapes doDecryptFile.
	 */
	private boolean doCipherFile() {
		boolean ret = false;
		try {
			if (mEncodeType == FileEncryptUtils.ENCODE_TYPE_DES) {
				mFileCipher = new FileDES(mHanlder);
			} else if (mEncodeType == FileEncryptUtils.ENCODE_TYPE_AES) {
				mFileCipher = new FileAES(mHanlder);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return ret;
		}

		try {
			ret = mFileCipher.doDecryptFile(mEsrcFullPath, mOsrcFullPath);
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext, mEsrcFullPath);
			e.printStackTrace();

			mFileCipher.onEnd(false);
			return ret;
		} catch (Exception e) {

			e.printStackTrace();
			mFileCipher.onEnd(false);
			return ret;
		}

		mFileCipher.onEnd(ret);
		mFileCipher = null;

		return ret;
	}

	/**
	 * Same as the restore variant but with explicit source and destination, which the play case
	 * uses to write to tmpfile.
	 */
	private boolean doCipherFile(String ePath, String playPath) {
		boolean ret = false;
		try {
			if (mEncodeType == FileEncryptUtils.ENCODE_TYPE_DES) {
				mFileCipher = new FileDES(mHanlder);
			} else if (mEncodeType == FileEncryptUtils.ENCODE_TYPE_AES) {
				mFileCipher = new FileAES(mHanlder);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return ret;
		}
		try {
			ret = mFileCipher.doDecryptFile(ePath, playPath);
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext, ePath);
			e.printStackTrace();

			mFileCipher.onEnd(false);
			return ret;
		} catch (Exception e) {

			e.printStackTrace();
			mFileCipher.onEnd(false);
			return ret;
		}
		mFileCipher.onEnd(ret);
		mFileCipher = null;
		return ret;
	}

	/**
	 * Shrinks the file by HeadLength bytes, so it requires a file at least that long. force(true)
	 * writes both content and metadata to storage before a later step reads or deletes the file.
	 */
	private boolean deleteTail() {
		boolean ret = true;
		RandomAccessFile r = null;
		FileChannel inc = null;
		try {
			r = new RandomAccessFile(mEsrcFullPath, "rw");
			long dataLen = r.length();
			inc = r.getChannel();
			inc.truncate(dataLen - HeadLength);
			inc.force(true);

			inc.close();
			r.close();
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext);
			ret = false;
			e.printStackTrace();
			if (inc != null) {
				try {
					inc.close();
				} catch (IOException el) {
					el.printStackTrace();
				}
				if (r != null) {
					try {
						r.close();
					} catch (IOException el) {
						el.printStackTrace();
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Same truncation as deleteTail but on a given path instead of the encrypted file.
	 */
	private boolean deleteTail(String path) {
		boolean ret = true;
		RandomAccessFile r = null;
		FileChannel inc = null;
		try {
			r = new RandomAccessFile(path, "rw");
			long dataLen = r.length();
			inc = r.getChannel();
			inc.truncate(dataLen - HeadLength);
			inc.force(true);

			inc.close();
			r.close();
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext);
			ret = false;
			e.printStackTrace();
			if (inc != null) {
				try {
					inc.close();
				} catch (IOException el) {
					el.printStackTrace();
				}
				if (r != null) {
					try {
						r.close();
					} catch (IOException el) {
						el.printStackTrace();
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Returns null when the file is gone. The mapping starts at length minus HeadLength, so a
	 * 5000-byte file is read from offset 3976.
	 */
	private byte[] getTail() throws Exception {
		FihFileChannel lChannel = null;
		FihFileChannel.FihMappedByteBuffer lBuf2 = null;
		byte[] ret = null;

		try {
			File file = new File(mEsrcFullPath);
			long filelength = file.length();
			long pos = filelength - HeadLength;

			if (file.exists() && file.isFile()) {
				lChannel = new FihFileChannel(mEsrcFullPath, "rw");
				ret = new byte[HeadLength];

				lBuf2 = lChannel.map(FileChannel.MapMode.READ_WRITE, pos,
						HeadLength);
				for (int i = 0; i < HeadLength; i++) {
					ret[i] = lBuf2.get(i);
				}
			}

		} finally {
			if (lBuf2 != null) {
				lBuf2.force();
				lBuf2.clear();
			}

			if (lChannel != null) {
				try {
					lChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;

	}

	/**
	 * Only the cipher or unzipper currently stored in the fields is told to stop; between
	 * operations only the flag is set.
	 */
	public void setCancel() {
		mIsCancel = true;
		if (mFileCipher != null)
			mFileCipher.setCancel();

		if (mUnZiper != null)
			mUnZiper.setCancel();
	}

	/**
	 * Appends data at the current end of src; if src does not exist it is created and data becomes
	 * its whole content.
	 */
	public void AddData(String src, byte[] data) {
		RandomAccessFile raf = null;
		try {

			File file = new File(src);
			if (file.exists() && file.isFile()) {
				raf = new RandomAccessFile(src, "rw");
				raf.seek(raf.length());
				raf.write(data);
				raf.close();
			} else {
				file.createNewFile();
				raf = new RandomAccessFile(src, "rw");
				raf.write(data);
				raf.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * The encrypted file is never truncated on this path, so a failed restore has nothing to
	 * re-attach. HeadLength is passed to the cipher instead, and in play mode the label check
	 * result is passed as well.
	 */
	private boolean doFileDecrptOnSDCard(Context context) {
		boolean ret = true;

		switch (mDoType) {
		case FILE_DORESTORE:

			if (ret) {
				ret = doCipherFileOnSDCard(HeadLength);
				if (ret) {
					ret = deleteEsrcFileOnSDCard(context);
				}

			}
			break;
		case FILE_DOPLAY:
			String tmpPath = mEnPath + "/" + "tmpfile";
			// The MIME type comes from the original name's extension and is used when creating the
			// tmpfile document.
			String e_ext = FileUtils.getExtFromFilename(mOsrcFullPath);
			String mime_type = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(e_ext.toLowerCase());

			File file = new File(tmpPath);
			DocumentFile docfile = FileEncryptUtils.getDocumentFilePath(
					context, tmpPath);

			if (docfile != null && docfile.exists()) {
				docfile.delete();
			}

			if (ret) {
				ret = doCipherFileOnSDCard(context, mEsrcFullPath, tmpPath,
						mime_type, IsSafeboxHead, HeadLength);

				if (!ret) {
					if (docfile != null && docfile.exists())
						docfile.delete();
				}
			}
			break;
		}

		return ret;

	}

	/**
	 * DocumentFile variant of the restore decrypt; the cipher receives the trailer length in place
	 * of a truncated file.
	 */
	private boolean doCipherFileOnSDCard(int headLength) {
		boolean ret = false;
		try {
			if (mEncodeType == FileEncryptUtils.ENCODE_TYPE_DES) {
				mFileCipher = new FileDES(mHanlder);
			} else if (mEncodeType == FileEncryptUtils.ENCODE_TYPE_AES) {
				mFileCipher = new FileAES(mHanlder);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return ret;
		}

		try {
			ret = mFileCipher.doDecryptFile(mContext, mEsrcFullPath, mOsrcFullPath,
					headLength);
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext, mEsrcFullPath);
			e.printStackTrace();

			mFileCipher.onEnd(false);
			return ret;
		} catch (Exception e) {

			e.printStackTrace();
			mFileCipher.onEnd(false);
			return ret;
		}

		mFileCipher.onEnd(ret);
		mFileCipher = null;

		return ret;
	}

	/**
	 * On success onEnd receives the context, but exceptions still end with the context-free
	 * onEnd(false).
	 */
	private boolean doCipherFileOnSDCard(Context context, String ePath,
			String playPath, String mine_type, boolean isIstailhead,
			int headLength) {
		boolean ret = false;
		try {
			if (mEncodeType == FileEncryptUtils.ENCODE_TYPE_DES) {
				mFileCipher = new FileDES(mHanlder);
			} else if (mEncodeType == FileEncryptUtils.ENCODE_TYPE_AES) {
				mFileCipher = new FileAES(mHanlder);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return ret;
		}
		try {
			ret = mFileCipher.doDecryptFile(context, ePath, playPath, mine_type,
					isIstailhead, headLength);
		} catch (IOException e) {
			Utils.showNoEnoughMemory(mContext, ePath);
			e.printStackTrace();

			mFileCipher.onEnd(false);
			return ret;
		} catch (Exception e) {

			e.printStackTrace();
			mFileCipher.onEnd(false);
			return ret;
		}
		mFileCipher.onEnd(context, ret);
		mFileCipher = null;
		return ret;
	}

	/**
	 * Deletes through DocumentFile, since plain File deletion is not used on this storage, then
	 * removes the provider row as deleteEsrcFile does.
	 */
	private boolean deleteEsrcFileOnSDCard(Context context) {
		boolean ret = true;
		File file = new File(mEsrcFullPath);

		DocumentFile docfile = FileEncryptUtils.getDocumentFilePath(context,
				mEsrcFullPath);
		if (docfile != null && docfile.exists() && docfile.isFile()) {
			docfile.delete();
		}

		Uri uri = Safebox.EnFile.CONTENT_URI;
		final String SELECTION = "e_path=? ";
		mContext.getContentResolver().delete(uri, SELECTION,
				new String[] { mEsrcFullPath });

		return ret;
	}

	/**
	 * A content-resolver output stream writes from the start, so appending is done by copying src
	 * into a new temporary document, writing data after it, deleting src and renaming the copy to
	 * src's name.
	 */
	public void AddDataOnSDCard(Context context, String src, byte[] data) {
		InputStream is = null;
		OutputStream os = null;

		try {

			File tmpfile = new File(src);
			String fileNmae = tmpfile.getName();
			String ext = FileUtils.getExtFromFilename(fileNmae);
			String mime_type = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(ext.toLowerCase());

			is = new FileInputStream(tmpfile);

			DocumentFile outDocumentFile = FileEncryptUtils
					.setTempDocumentFileInEncryptFoder(context, mime_type);
			if (outDocumentFile == null)
				Log.e(TAG,
						" before AddDataOnSDCard the encrypted DocumentFile is null");
			if (outDocumentFile != null && outDocumentFile.exists()
					&& outDocumentFile.isFile()) {
				os = context.getContentResolver().openOutputStream(
						outDocumentFile.getUri());
				// sd卡
				byte[] buf = new byte[50 * 2048];

				int len = 0;
				while ((len = is.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
				os.write(data);
				os.flush();
				os.close();
				DocumentFile docs = FileEncryptUtils.getDocumentFilePath(
						context, src);
				docs.delete();
				outDocumentFile.renameTo(fileNmae);
			} else {
				Log.e(TAG,
						" AddDataOnSDCard outDocumentFile exists and outDocumentFile is not a file..");
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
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
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 按块读取尾巴
	private byte[] getTailOnSDCard(Context context) throws Exception {
		InputStream is = null;
		byte[] ret = new byte[HeadLength];
		try {
			File file = new File(mEsrcFullPath);
			long fileLength = file.length();
			long leagth = fileLength - HeadLength;

			is = new FileInputStream(file);
			int blocksize = 50 * 2048;
			int blockcount = 0; // 本次读取的字节数
			byte[] buf = new byte[blocksize];
			int headCount = 0; // 当前所读取的HEAD的数量
			int beginData = 0;
			int endDate = 0;// 当前尾巴所是在块中的位置
			int i = 0;
			int multiplier = (int) (leagth / blocksize);
			int multiplierHead = 0;
			int endheadsize = 0;

			// beginData is the number of bytes from that block's start to the end of the file.
			// endDate is the trailer's offset inside that block. endheadsize is the number of
			// bytes past that block.
			beginData = (int) (fileLength - (long) multiplier * blocksize);
			endDate = (int) (leagth - (long) multiplier * blocksize);
			endheadsize = (int) (fileLength - (multiplier + 1L) * blocksize);
			if (endheadsize > 0) {
				multiplierHead = endheadsize / blocksize;
				endheadsize = endheadsize % blocksize;

			} else {
				multiplierHead = 0;
				endheadsize = HeadLength;
			}

			while ((blockcount = is.read(buf)) > 0) {
				++i;
				// 尾巴跨越多个块
				if (beginData >= blocksize) {
					if (i == multiplier + 1) {
						int headInBlock = buf.length - endDate;
						for (int j = 0; j < headInBlock; j++) {
							ret[headCount++] = buf[endDate++];
						}
					} else if (i > multiplier + 1) {
						if (multiplierHead > 0) {
							for (int j = 0; j < buf.length; j++) {
								ret[headCount++] = buf[j];
							}
							multiplierHead -= 1;
						} else {
							for (int j = 0; j < endheadsize; j++) {
								ret[headCount++] = buf[j];
							}
						}
					}
				} else {
					// 一次性写
					if (i == multiplier + 1) {
						int headInBlock = beginData - endDate;
						for (int j = 0; j < headInBlock; j++) {
							ret[j] = buf[endDate++];
						}
						break;
					}

				}
			}
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return ret;
	}

}
