/*
 * Maps password-account types to resource ids through one table whose rows hold a type code, a
 * string id, an icon id, a big icon id and a background id. The getType... lookups scan rows for a
 * matching type code, while the ...ByIndex lookups read a row by position. Both fall back to row 0
 * when no row matches or the position is too large.
 */
package com.melrolia.safebox.util;

import com.melrolia.safebox.R;

public class PwdBkUtils {
	
	/**
	 * Column order is fixed at 0 type, 1 string, 2 icon, 3 big icon and 4 background, and each
	 * getter reads its column by that number, so adding or reordering columns means updating every
	 * getter. Type codes here equal row indices, so getTypeByIndex(3) returns 3.
	 */
	private static final int[][] mTypeArray = new int[][]{
		//TYPE, STRINGID, ICONSRCID,BIGICONSRCID,BACKGROUNDID
		{0,R.string.pwb_forum_account,R.drawable.ic_safebox_code_sns,R.drawable.ic_safebox_code_sns_big,R.drawable.bg_safebox_code_sns},
		{1,R.string.pwb_email_account,R.drawable.ic_safebox_code_email,R.drawable.ic_safebox_code_email_big,R.drawable.bg_safebox_code_email},
		{2,R.string.pwb_game_account,R.drawable.ic_safebox_code_game,R.drawable.ic_safebox_code_game_big,R.drawable.bg_safebox_code_game},
		{3,R.string.pwb_im_account,R.drawable.ic_safebox_code_tongxun,R.drawable.ic_safebox_code_tongxun_big,R.drawable.bg_safebox_code_tongxun},
		{4,R.string.pwb_bank_account,R.drawable.ic_safebox_code_bank,R.drawable.ic_safebox_code_bank_big,R.drawable.bg_safebox_code_bank},
		{5,R.string.pwb_others_account,R.drawable.ic_safebox_code_other,R.drawable.ic_safebox_code_other_big,R.drawable.bg_safebox_code_other},		
	};
	

	/**
	 * get accountTypeStringId from type
	 * @param Type
	 * @return 
	 */
	public static int getTypeStringId(int Type){
		// Starts from row 0, so an unknown type such as 9 yields the forum account string instead
		// of failing; the first matching row wins.
		int retId = mTypeArray[0][1];
		for(int i = 0;i < mTypeArray.length;i++){
			if(mTypeArray[i][0] == Type){
				retId = mTypeArray[i][1];
				break;
			}
		}
		return retId;
	}

	/**
	 * get accountTypeIconResId from type
	 * @param Type
	 * @return 
	 */
	public static int getTypeIconId(int Type){
		int retId = mTypeArray[0][2];
		for(int i = 0;i < mTypeArray.length;i++){
			if(mTypeArray[i][0] == Type){
				retId = mTypeArray[i][2];
				break;
			}
		}
		return retId;
	}

	/**
	 * get accountTypeIconBigResId from type,for detail page
	 * @param Type
	 * @return 
	 */
	public static int getTypeBigIconId(int Type){
		int retId = mTypeArray[0][3];
		for(int i = 0;i < mTypeArray.length;i++){
			if(mTypeArray[i][0] == Type){
				retId = mTypeArray[i][3];
				break;
			}
		}
		return retId;
	}
	
	public static int getTypeImageBackgroudId(int Type){
		int retId = mTypeArray[0][4];
		for(int i = 0;i < mTypeArray.length;i++){
			if(mTypeArray[i][0] == Type){
				retId = mTypeArray[i][4];
				break;
			}
		}
		return retId;
	}
	
	public static int getTypeStringIdByIndex(int pos){
		// Positions at or past the row count are read as row 0; for example, 6 returns the forum
		// account string.
		if(pos >= mTypeArray.length){
			pos = 0;
		}
		return mTypeArray[pos][1];
	}

	public static int getTypeIconIdByIndex(int pos){
		if(pos >= mTypeArray.length){
			pos = 0;
		}
		return mTypeArray[pos][2];
	}
	
	public static int getTypeBigIconIdByIndex(int pos){
		if(pos >= mTypeArray.length){
			pos = 0;
		}
		return mTypeArray[pos][3];
	}
	
	public static int getTypeByIndex(int pos){
		if(pos >= mTypeArray.length){
			pos = 0;
		}
		return mTypeArray[pos][0];
	}
	
	public static int getTypeImageBackgroudByIndex(int pos){
		if(pos >= mTypeArray.length){
			pos = 0;
		}
		return mTypeArray[pos][4];
	}

	/**
	 * Number of rows, six here; it serves as the exclusive upper bound for the ByIndex getters.
	 */
	public static int getTypeCount(){
		return mTypeArray.length;
	}
}
