/*
 * Base class whose methods are fixed defaults: both encrypt overloads and three of the four
 * decrypt overloads return true, the four-argument decrypt returns false, and the cancel and end
 * callbacks do nothing. Callers get these results unless a subclass overrides a method.
 */
package com.melrolia.safebox.util;

import android.content.Context;

import java.io.IOException;

//base class for encrypt and decrypt
public class FileEncryptMode{
	
	public void setCancel(){
		
	}
	
	public boolean doEncryptFile(String srcFilePath, String descFilePath) throws Exception {
		return true;
	}
	
	public boolean doEncryptFile(Context mContext,String mOsrcFullPath,String mMoveFullPath, byte[] mHeadData) throws Exception{
		return true;
	}

	/**
	 * Unlike the other decrypt overloads, this one reports failure by default.
	 */
	public boolean doDecryptFile(Context mContext,String mEsrcFullPath,String mOsrcFullPath,int headLength) throws Exception{
			return false;
	}
	
	public boolean doDecryptFile(Context mContext,String mEsrcFullPath,String mOsrcFullPath,String mMimeType,boolean mIsVideoEncrypt,int headLength) throws Exception{
		return true;
	}
	
	public boolean doDecryptFile(String srcFilePath, String descFilePath) throws IOException {
		return true;
	}

	public void onEnd(boolean result) {
		
	}
	public void onEnd(Context mContext,boolean result) {
		
	}
}
