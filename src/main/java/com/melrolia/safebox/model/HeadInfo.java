/*
 * Builds a 1024-byte file header from a source path and an encryption method code. The constructor
 * allocates seven fixed-length fields and fills each one from the path, the file system and the
 * method. It then copies them end to end into Head. Their lengths add up to 170 bytes, the value
 * of OBITMAP_SIZE, so bytes 170–1023 stay zero. encodeOHead later uses the key chosen during
 * construction to XOR a byte array.
 */
package com.melrolia.safebox.model;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class HeadInfo {
	/**
	 * Equals the sum of the seven field lengths: 14+2+14+8+2+2+128 = 170.
	 */
	public static final int OBITMAP_SIZE = 170;
	public static final int OBITMAP_SIZE_LENGTH = 8;
	public static final int HeadLength = 1024;
	public String srcPath;
	static final int LABLE_LEN = 14;
	static final int VERSION_LEN = 2;
	static final int TYPE_LEN = 14;
	static final int FILE_LEN = 8;
	static final int METHOD_LEN = 2;
	static final int KEYLEN_LEN = 2;
	static final int KEY_LEN = 128;
	static final int METHOD_XOR = 1;
	static final int METHOD_DES = 2;
	static final int METHOD_MD5 = 3;
	static final int METHOD_AES = 4;

	public int method;
	public byte[] Head;

	
	public byte[] getHead() {
		return Head;
	}

	public byte[] lable;
	public byte[] version;
	public byte[] type;
	public byte[] fileLen;
	public byte[] enMethod;
	public byte[] keyLen;
	public byte[] key;
	

	public HeadInfo(String path,int md) {
		srcPath =  path;
		method = md;
		Head = new byte[HeadInfo.HeadLength];
		lable = new byte[LABLE_LEN];
		version = new byte[VERSION_LEN];
		type = new byte[TYPE_LEN];
		fileLen = new byte[FILE_LEN];
		enMethod = new byte[METHOD_LEN];
		keyLen = new byte[KEYLEN_LEN];
		key = new byte[KEY_LEN];
		
		
		// Each init step writes its own field, and totalHead must come last: it copies the fields
		// into Head once, so later changes to a field are not reflected there.
		initLable();
		initVersion();
		initType();
		initFileLen();
		initMethod();
		initKeyLen();
		initKey();
		totalHead();
	}

	
	/**
	 * Copies the fields in fixed order into Head from offset 0: label 0–13, version 14–15, type
	 * 16–29, length 30–37, method 38–39, key length 40–41, key 42–169. If lable were replaced by
	 * an array of another size, every later offset would shift.
	 */
	public void totalHead(){
		int j = 0;
		for (int i = 0; i < lable.length; i++) {
			Head[j] = lable[i];
			j++;
		}
		for (int i = 0; i < version.length; i++) {
			Head[j] = version[i];
			j++;
		}
		for (int i = 0; i < type.length; i++) {
			Head[j] = type[i];
			j++;
		}
		for (int i = 0; i < fileLen.length; i++) {
			Head[j] = fileLen[i];
			j++;
		}
		for (int i = 0; i < enMethod.length; i++) {
			Head[j] = enMethod[i];
			j++;
		}
		for (int i = 0; i < keyLen.length; i++) {
			Head[j] = keyLen[i];
			j++;
		}
		for (int i = 0; i < key.length; i++) {
			Head[j] = key[i];
			j++;
		}

	}
	
	public void initLable() {
		// Replaces the preallocated array with the encoded label, whose 14 UTF-8 bytes match
		// LABLE_LEN.
		lable =  getLable();
	}

	public void initVersion() {
		version[0] = (byte) 0x00;
		version[1] = (byte) 0x02;
	}

	public void initType() {
		byte[] b = null;
		// The extension counts only when the last '.' comes after the last '/', so "dir.x/file"
		// has none while "a/b.mp4" yields "mp4".
		if (srcPath.lastIndexOf("/") < srcPath.lastIndexOf(".")) {
			String s = srcPath.substring(
					srcPath.lastIndexOf(".") + 1, srcPath.length());
			try {
				b = s.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Extensions of 12 or more bytes are cut to 12 so that the two 0x24 marker bytes still
			// fit in the 14-byte field.
			if (b.length >= 12) {
				for (int i = 0; i < 12; i++) {
					type[i] = b[i];
				}
				type[12] = (byte) 0x24;
				type[13] = (byte) 0x24;
			} else {
				// Shorter extensions are followed by two 0x24 bytes and zero padding; "mp4" gives
				// m, p, 4, 0x24, 0x24 and nine zeros.
				for (int i = 0; i < TYPE_LEN; i++) {
					if (i < b.length) {
						type[i] = b[i];
					} else if (i == b.length) {
						type[i] = (byte) 0x24;
					} else if (i == b.length + 1) {
						type[i] = (byte) 0x24;
					} else {
						type[i] = (byte) 0x00;
					}
				}
			}
		} else {
			// Without an extension the field holds only the two marker bytes followed by zeros.
			type[0] = (byte) 0x24;
			type[1] = (byte) 0x24;
			for (int i = 2; i < TYPE_LEN; i++) {
				type[i] = (byte) 0x00;
			}
		}
	}

	public void initFileLen() {
		long len = 0L;
		File file = new File(srcPath);
		if(file.isFile()){
			len = file.length();
		}else if(file.isDirectory()){
			len = getDirSize(file);
		}
		// A missing path or a zero size leaves fileLen as the all-zero array allocated in the
		// constructor.
		if (len > 0) {
			fileLen = getFileLen(len);
		}
	}
	/**
	 * Sums file sizes recursively through subdirectories; a directory whose listFiles returns null
	 * counts as 0.
	 */
	private long getDirSize(File rootFile) {
		long mDirTotalSize = 0;
		File[] files = rootFile.listFiles();
		if (files == null) {
			return mDirTotalSize;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				mDirTotalSize = mDirTotalSize + getDirSize(file);
			} else {
				long fileSize = file.length();
				mDirTotalSize = mDirTotalSize + fileSize;

			}
		}
		return mDirTotalSize;
	}

	public void initMethod() {
		enMethod[0] = (byte) 0x00;
		// The second byte carries the method code 1–4; an unknown code leaves both bytes zero.
		switch (method) {
		case METHOD_XOR:
			enMethod[1] = (byte) 0x01;
			break;
		case METHOD_DES:
			enMethod[1] = (byte) 0x02;
			break;
		case METHOD_MD5:
			enMethod[1] = (byte) 0x03;
			break;
		case METHOD_AES:
			enMethod[1] = (byte) 0x04;
			break;
		default:
			break;
		}
	}

	public void initKeyLen() {
		keyLen[0] = (byte) 0x00;
		// Key length in bytes for the method: 1 for XOR, 8 for DES and MD5, 16 for AES; an unknown
		// code leaves 0.
		switch (method) {
		case METHOD_XOR:
			keyLen[1] = (byte) 0x01;
			break;
		case METHOD_DES:
			keyLen[1] = (byte) 0x08;
			break;
		case METHOD_MD5:
			keyLen[1] = (byte) 0x08;
			break;
		case METHOD_AES:
			keyLen[1] = (byte) 0x10;
			break;
		default:
			break;
		}
	}

	public void initKey() {
		switch (method) {
		case METHOD_XOR: {
			// Math.random() is below 1.0, so the product is below 255 and the cast keeps a value
			// from 0 to 254.
			key[0] = (byte) (Math.random() * 0xff);
			break;
		}
		case METHOD_DES:
			// DES and AES store fixed ASCII letters, 8 and 16 bytes, matching the lengths set by
			// initKeyLen; the remaining key bytes stay zero, and MD5 writes no key bytes at all.
			key[0] = "P".getBytes()[0];
			key[1] = "L".getBytes()[0];
			key[2] = "A".getBytes()[0];
			key[3] = "C".getBytes()[0];
			key[4] = "E".getBytes()[0];
			key[5] = "H".getBytes()[0];
			key[6] = "O".getBytes()[0];
			key[7] = "L".getBytes()[0];
			break;
		case METHOD_MD5:
			break;
		case METHOD_AES:
			key[0] = "P".getBytes()[0];
			key[1] = "L".getBytes()[0];
			key[2] = "A".getBytes()[0];
			key[3] = "C".getBytes()[0];
			key[4] = "E".getBytes()[0];
			key[5] = "H".getBytes()[0];
			key[6] = "O".getBytes()[0];
			key[7] = "L".getBytes()[0];
			key[8] = "D".getBytes()[0];
			key[9] = "E".getBytes()[0];
			key[10] = "R".getBytes()[0];
			key[11] = "_".getBytes()[0];
			key[12] = "K".getBytes()[0];
			key[13] = "E".getBytes()[0];
			key[14] = "Y".getBytes()[0];
			key[15] = "_".getBytes()[0];
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the length as base-100 digits, one value 0–99 per byte, with bytes 0–2 always zero
	 * and byte 7 least significant; this holds for lengths below 10^10. For 1234567: byte 3 = 0,
	 * byte 4 = 1 leaving 234567, byte 5 = 23 leaving 4567, byte 6 = 45 leaving 67, byte 7 = 67.
	 */
	public byte[] getFileLen(long len) {
		byte[] fileLen = new byte[FILE_LEN];
		fileLen[0] = (byte) (0x00 + 0x00);
		fileLen[1] = (byte) (0x00 + 0x00);
		fileLen[2] = (byte) (0x00 + 0x00);
		fileLen[3] = (byte) (0x00 + 10 * (len / 1000000000)
				+ ((len / 100000000) % 10));
		// Subtracting the digit pair just stored keeps the next divisions from counting those
		// digits again.
		len -= 100000000L * fileLen[3];
		fileLen[4] = (byte) (0x00 + 10 * (len / 10000000) + ((len / 1000000) % 10));
		len -= 1000000L * fileLen[4];
		fileLen[5] = (byte) (0x00 + 10 * (len / 100000) + ((len / 10000) % 10));
		len -= 10000L * fileLen[5];
		fileLen[6] = (byte) (0x00 + 10 * (len / 1000) + ((len / 100) % 10));
		len -= 100L * fileLen[6];
		fileLen[7] = (byte) (0x00 + ((len / 10) * 10) + (len % 10));
		return fileLen;
	}

	public byte[] getLable() {
		String s = "InfocusSafebox";
		byte b[] = null;
		try {
			b = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * With XOR each byte is combined with key[0], so applying this twice with the same key returns
	 * the input; the result is always a new array of the same length.
	 */
	public byte[] encodeOHead(byte[] Ohead) {
		byte enOHead[] = new byte[Ohead.length];
		switch (method) {
		case METHOD_XOR: {
			for (int i = 0; i < Ohead.length; i++)
				enOHead[i] = (byte) (Ohead[i] ^ key[0]);
			break;
		}
		case METHOD_DES:
			break;
		case METHOD_MD5:
			break;
		case METHOD_AES:
			break;
		default:
			break;
		}
		return enOHead;

	}

}
