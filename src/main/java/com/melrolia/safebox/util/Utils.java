/*
 * Static helpers for the app. They prepare a database file on external storage, put only non-null
 * values into ContentValues, and build quoted SQL literals and LIKE clauses. They also check
 * installed packages, root access and system properties, switch two activity components on and
 * off, and manage storage-access URI permission for a removable SD card. In the SD card flow,
 * isNeedLollipopSDCardPermission decides whether tree-URI access is needed at all.
 * isNeedSdCardTipDialog loads the saved URI into the shared static SDCARD_URI through
 * getSDCardURIPreference and tests it with getSdCardPermission, and getSdCardUriDialog starts the
 * document-tree picker. Two static fields hold mutable state: mRootStatus caches the root check,
 * and SDCARD_URI holds whatever getSDCardURIPreference last read.
 */
package com.melrolia.safebox.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.AppLoader;
import com.melrolia.safebox.provider.MainDatabaseHelper;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.share.ShareSolveActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Utils {

	public static final String TAG = "Utils";
	public static final boolean forMarket = false;
	public static final String DIR_NAME = ".com.melrolia.safebox";
	/**
	 * Computed once when the class loads: the external storage root, a separator, then DIR_NAME.
	 * createDB2SD builds its directory and file paths from this.
	 */
	public static String DB_DIR = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/" + DIR_NAME;

	/**
	 * Also fixed at class load, as a folder directly under the external storage root.
	 */
	public static String SCAN_RESTORE_DB_DIR = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/" + "safebox_restore";
	/**
	 * Three-state cache for getRootAhth: -1 means not yet checked, 1 means su exited with 0, and 0
	 * means it did not.
	 */
	public static int mRootStatus = -1;

	public static String SDCARD_URI_KEY = "SDCARDURI";
	/**
	 * Holds the value last read by getSDCardURIPreference, so callers must call that method before
	 * reading this. It becomes null when the preference key was never written, because the read
	 * uses null as its default.
	 */
	public static String SDCARD_URI = "";
	
	public static final int KB_SIZE = 1024;
	public static final int MB_SIZE = 1024*1024;
	/**
	 * 1024*1024*1024 = 1,073,741,824, which still fits in an int, whose maximum is 2,147,483,647.
	 */
	public static final int GB_SIZE = 1024*1024*1024;
	
	public static final String TAG_LOCK = "Safebox_Lock";

	/**
	 * Makes sure the directory exists, then returns true if Safebox.db is already a regular file,
	 * otherwise tries to create it. The result of mkdirs is ignored: if the directory is missing,
	 * createNewFile throws IOException and the method returns false. A directory named Safebox.db
	 * fails isFile, and createNewFile then returns false.
	 */
	public static boolean createDB2SD() {
		File dir = new File(DB_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(DB_DIR + "/" + "Safebox.db");
		if (file.exists() && file.isFile()) {
			return true;
		} else {
			try {
				return file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * A null string is skipped, so the key stays absent instead of being stored as null; an empty
	 * string is still stored.
	 */
	public static void putValues(ContentValues values, String key,
			String valueStr) {
		if (valueStr != null) {
			values.put(key, valueStr);
		}
	}

	/**
	 * Unlike the plain String overload, this skips both null and "" values.
	 */
	public static void putValuesWithoutEmpty(ContentValues values, String key,
			String valueStr) {
		if (!TextUtils.isEmpty(valueStr)) {
			values.put(key, valueStr);
		}
	}

	public static void putValues(ContentValues values, String key, int valueInt) {
		values.put(key, valueInt);
	}

	/**
	 * A null array is skipped, leaving the key absent.
	 */
	public static void putValues(ContentValues values, String key,
			byte[] valueByte) {
		if (valueByte != null) {
			values.put(key, valueByte);
		}
	}

	public static void putValues(ContentValues values, String key, long valueLong) {
		values.put(key, valueLong);
	}

	/**
	 * @param context
	 * @param packageName
	 * @return Whether the package name has been installed
	 */
	public static boolean isApkInstalled(Context context, String packageName) {
		boolean result = true;
		try {
			context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		} catch (Exception ex) {
			result = false;
		}

		return result;
	}

	/**
	 * The comparison is inclusive: with reqVesion 12, an installed versionCode of 12 gives true
	 * and 11 gives false. A missing package or any other exception gives false.
	 */
	public static boolean isApkVersionSupport(Context context, int reqVesion,
			String packageName) {
		boolean isSupport = false;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if (packageInfo.versionCode >= reqVesion) {
				isSupport = true;
			} else {
				isSupport = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			isSupport = false;
		} catch (Exception ex) {
			isSupport = false;
		}
		return isSupport;
	}

	public static void showNoEnoughMemory(final Context context) {
		// Posting to the main looper lets this be called from worker threads, because toasts must
		// be shown on the UI thread.
		Handler handle = new Handler(Looper.getMainLooper());
		handle.post(new Runnable() {
			@Override
			public void run() {
				SmartToast.makeText_2(context,
						context.getString(R.string.not_enough_memory),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showNoEnoughMemory(final Context context, String osPath){
		if (osPath != null) {
			// A null osPath falls back to the generic not-enough-memory toast below. Otherwise the
			// storage type of the path chooses which volume's free space is checked.
			switch (SDCardUtils.initSDcardType(context, osPath)) {
			case SDCardUtils.TYPE_INTERNAL:
				// 5 * MB_SIZE = 5,242,880 bytes. The toast shows only at or
				// below this free size. Type 0 checks internal storage, type 1 the SD card, and
				// any other type shows nothing.
				if (SDCardUtils.getAvailableSize(SDCardUtils
						.getStoragePath(context, SDCardUtils.TYPE_INTERNAL)) <= (5 * MB_SIZE)) {
					Handler handle_1 = new Handler(Looper.getMainLooper());
					handle_1.post(new Runnable() {
						@Override
						public void run() {
							SmartToast.makeText_2(context,
									context.getString(R.string.internal_full),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
			case SDCardUtils.TYPE_SDCARD:
				if (SDCardUtils.getAvailableSize(SDCardUtils
						.getStoragePath(context, SDCardUtils.TYPE_SDCARD)) <= (5 * MB_SIZE)) {
					Handler handle_1 = new Handler(Looper.getMainLooper());
					handle_1.post(new Runnable() {
						@Override
						public void run() {
							SmartToast.makeText_2(context,
									context.getString(R.string.sd_full),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
			}
		}else{
				Handler handle = new Handler(Looper.getMainLooper());
				handle.post(new Runnable() {
					@Override
					public void run() {
						SmartToast.makeText_2(context,
								context.getString(R.string.not_enough_memory),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

	/**
	 * Uses the field's window token to close the keyboard for the window that holds it. The flags
	 * value of 0 means no extra hide options.
	 */
	public static void hiddenSoftInputMethod(EditText mEdit, Context mContext) {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0); // 隐藏键盘
	}

	/**
	 * Returns "" for a null or empty pattern. Otherwise data is read as milliseconds since the
	 * epoch and formatted in the default locale and time zone.
	 */
	public static String getFormatString(String fmt, long data) {
		String str = "";
		if (fmt != null && !TextUtils.isEmpty(fmt)) {
			SimpleDateFormat sdf = new SimpleDateFormat(fmt);
			Date dt = new Date(data);
			str = sdf.format(dt);
		}
		return str;
	}

	/**
	 * Builds " NOT LIKE '<escaped input>/%/%' ESCAPE '\'", with File.separator being "/". It
	 * excludes values that continue past input with a separator, any text, another separator and
	 * more text, that is, entries two or more levels below input. Example: a_b becomes " NOT LIKE
	 * 'a\_b/%/%' ESCAPE '\'". input must be non-null, because indexOf is called on it.
	 */
	public static String getDBStringWithNotLike(String input) {
		StringBuilder escaper = new StringBuilder();
		escaper.append(" NOT LIKE ");
		escaper.append('\'');

		// The per-character loop runs only when a quote, backslash, percent sign or underscore is
		// present; otherwise input is appended as is.
		if (input.indexOf('\'') != -1 || input.indexOf('\\') != -1
				|| input.indexOf('%') != -1 || input.indexOf('_') != -1) {
			int sz = input.length();
			for (int idx = 0; idx < sz; idx++) {
				char next = input.charAt(idx);
				// A single quote is doubled to stay inside the SQL literal. A backslash, % or _
				// gets a leading backslash, which the ESCAPE '\' clause turns into a literal
				// match. Example: it's 50% becomes it''s 50\%.
				if (next == '\'') {
					escaper.append('\'');
				} else if (next == '\\' || next == '%' || next == '_') {

					escaper.append('\\');
				}
				escaper.append(next);
			}
		} else {
			escaper.append(input);
		}

		escaper.append(File.separator + "%" + File.separator + "%");
		escaper.append('\'');

		escaper.append(" ESCAPE ");

		escaper.append('\'');

		escaper.append('\\');

		escaper.append('\'');
		return escaper.toString();
	}

	/**
	 * Same escaping as getDBStringWithNotLike, but appends one separator and %, so it matches
	 * everything below input at any depth. Example: /a/b becomes " LIKE '/a/b/%' ESCAPE '\'".
	 * input must be non-null.
	 */
	public static String getDBStringWithLike(String input) {
		StringBuilder escaper = new StringBuilder();
		escaper.append(" LIKE ");

		escaper.append('\'');

		if (input.indexOf('\'') != -1 || input.indexOf('\\') != -1
				|| input.indexOf('%') != -1 || input.indexOf('_') != -1) {
			int sz = input.length();
			for (int idx = 0; idx < sz; idx++) {
				char next = input.charAt(idx);
				if (next == '\'') {
					escaper.append('\'');
				} else if (next == '\\' || next == '%' || next == '_') {
					escaper.append('\\');
				}
				escaper.append(next);
			}
		} else {
			escaper.append(input);
		}

		escaper.append(File.separator + "%");
		escaper.append('\'');

		escaper.append(" ESCAPE ");

		escaper.append('\'');

		escaper.append('\\');

		escaper.append('\'');
		return escaper.toString();
	}

	/**
	 * Produces a plain quoted SQL literal for equality tests: only single quotes are doubled, and
	 * % and _ are left alone. Example: O'Neil becomes 'O''Neil'. input must be non-null.
	 */
	public static String getDBString(String input) {
		StringBuilder escaper = new StringBuilder();
		escaper.append('\'');

		if (input.indexOf('\'') != -1) {
			int sz = input.length();
			for (int idx = 0; idx < sz; idx++) {
				char next = input.charAt(idx);
				if (next == '\'') {
					escaper.append('\'');
				}
				escaper.append(next);
			}
		} else {
			escaper.append(input);
		}

		escaper.append('\'');
		return escaper.toString();
	}
	
	/*
	 * judge whether multi mode switching is enable
	 */
	public static boolean isModeSwitchingEnable() {
		boolean multimode = false;
		try {
			@SuppressWarnings("rawtypes")
			Class localClass = Class.forName("android.os.SystemProperties");
			Method localMethod = localClass.getDeclaredMethod("getInt",
					new Class[] { String.class, Integer.TYPE });

			Object localObject = localMethod.invoke(localClass, new Object[] {
					"persist.sys.multimode", Integer.valueOf(0) });
			if (((Integer) localObject).intValue() != 0) {
				multimode = true;
			}

		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return multimode;
	}
	
	   /**
	    * When hasKitKat reports true, the result is whether an SD card storage path is found;
	    * otherwise it is always true.
	    */
	   public static boolean hasSDWritePermission(Context context){
	        if (com.melrolia.safebox.contacts.utils.Utils.hasKitKat()) {
	            String sdcard = SDCardUtils.getStoragePath(context, SDCardUtils.TYPE_SDCARD);
	            if(TextUtils.isEmpty(sdcard)){
	                return false;
	            }else{
	                return true;
	            }
	        }else{
	            return true;
	        }
		}
	
	   /**
	    * After the first completed check, later calls reuse mRootStatus and do not start su again.
	    * Only the cached value 0 means no root.
	    */
	   public static boolean getRootAhth() {
	        if (mRootStatus == -1) {
	            mRootStatus = getRootAhthStatus() ? 1 : 0;
	        }
	        return (mRootStatus != 0);
	   }
	    
	    // Root is available when "su" can be started and exits with 0.
	    private static boolean getRootAhthStatus() {
	        // Writing "exit\n" ends the su shell, so waitFor can return with its exit code instead
	        // of waiting on a shell that reads stdin. A missing su binary makes exec throw, and
	        // the method returns false.
	        Process process = null;
	        DataOutputStream os = null;
	        try {
	            process = Runtime.getRuntime().exec("su");
	            os = new DataOutputStream(process.getOutputStream());
	            os.writeBytes("exit\n");
	            os.flush();
	            int exitValue = process.waitFor();
	            if (exitValue == 0) {
	                return true;
	            } else {
	                return false;
	            }
	        } catch (Exception e) {
	            LogUtils.logD("*** DEBUG ***", "Unexpected error - Here is what I know: "+e.getMessage());
	            return false;
	        } finally {
	            try {
	                if (os != null) {
	                    os.close();
	                }
	                process.destroy();
	            } catch (Exception e) {
	            	 e.printStackTrace();
	            }
	        }
	    }
	   
	/**
	 * Disabling the AppLoader component changes its state without stopping the process, because of
	 * DONT_KILL_APP. checkActivityHide reads the same component.
	 */
	public static void setActivityDisabled(Context context,Class<AppLoader> AppLoader) {
		ComponentName componentName = new ComponentName(context, AppLoader);
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * DEFAULT restores the state declared in the manifest instead of forcing the component on.
	 */
	public static void setActivityEnable(Context context,Class<AppLoader> AppLoader) {
		ComponentName componentName = new ComponentName(context, AppLoader);
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}
	
	
	/**
	 * Same as setActivityDisabled, for the ShareSolveActivity component.
	 */
	public static void setActivityDisabled2(Context context,Class<ShareSolveActivity> ShareSolveActivity) {
		ComponentName componentName = new ComponentName(context, ShareSolveActivity);
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Returns ShareSolveActivity to its manifest-declared state, without killing the app.
	 */
	public static void setActivityEnable2(Context context,Class<ShareSolveActivity> ShareSolveActivity) {
		ComponentName componentName = new ComponentName(context, ShareSolveActivity);
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Resolves the default HOME activity. When no default is chosen, the platform chooser, in
	 * package "android", is returned, and this maps that case to null.
	 */
	public static String getLauncherPackageName(Context context){
		  Intent intent = new Intent(Intent.ACTION_MAIN);
		  intent.addCategory(Intent.CATEGORY_HOME);
		  ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
		  if (res.activityInfo != null &&
				  (!res.activityInfo.packageName.equals("android"))) {
			  Log.e("wxd","res.activityInfo.packageName = " + res.activityInfo.packageName);
			  return res.activityInfo.packageName;
		  } else {
		    return null;
		  }
	}
	
	
	/**
	 * Any exception from getActivityInfo on AppLoader is read as "hidden" and gives true; a
	 * successful lookup gives false.
	 */
	public static boolean checkActivityHide(Context context){
		try{
			ComponentName componentName = new ComponentName(context, AppLoader.class);
			context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA );
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		
	}
	
	/**
	 * Runs the getprop shell command and returns only the first line of its output. readLine gives
	 * null if there is no output, and an IOException also leads to null.
	 */
	public static String getMiSystemProperty(String name){
		BufferedReader bufferedReader = null;
		try {
		    Process p = Runtime.getRuntime().exec("getprop " + name);
		    bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
		    String line = bufferedReader.readLine();
		    bufferedReader.close();
		    return line;
		  } catch (IOException ioe) {
		    Log.e(TAG, "Unable to read sysprop " + name, ioe);
		  } finally {
		    if (bufferedReader != null) {
		      try {
		        bufferedReader.close();
		      } catch (IOException e) {
		        Log.e(TAG, "Exception while closing InputStream", e);
		      }
		    }
		  }
		  return null;
	}
	
	/**
	 * Returns true only when hasLollipop reports true, an SD card path exists, and the app is
	 * neither an updated system app nor installed under /system/priv-app/ or /system/cda/, and
	 * root is unavailable. The root test may start su on its first call.
	 */
	public static boolean isNeedLollipopSDCardPermission(Context mContext){
        if (com.melrolia.safebox.contacts.utils.Utils.hasLollipop()) {
            String sdcard = SDCardUtils.getStoragePath(mContext, SDCardUtils.TYPE_SDCARD);
            if(TextUtils.isEmpty(sdcard)){
                return false;
            }else{
            	boolean sysUpdate = (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            	String path = mContext.getPackageResourcePath();
            	LogUtils.logD("*** DEBUG ***", "sysUpdate:"+sysUpdate+" path:"+path);
                if (sysUpdate || path.toLowerCase().startsWith("/system/priv-app/") || path.toLowerCase().startsWith("/system/cda/")
                		||Utils.getRootAhth()) {
                	return false;
                }else{
                	return true;
                }
            }
        }else{
            return false;
        }
	}
	
    /**
     * True only when the path lies on the SD card and isNeedLollipopSDCardPermission also says the
     * grant is needed.
     */
    public static Boolean isNeedSDCardURI(Context context, String path) {
		if (SDCardUtils.checkIsSDPath(context, path)) {
			if (Utils.isNeedLollipopSDCardPermission(context)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
    
    /**
     * Returns true when a grant is needed for this SD path and either no URI has been saved or the
     * saved URI is not writable. getSDCardURIPreference must run first, because SDCARD_URI is only
     * refreshed there.
     */
    public static Boolean isNeedSdCardTipDialog(Context context, String path) {
    	if (Utils.isNeedLollipopSDCardPermission(context) && SDCardUtils.checkIsSDPath(context, path)){
    		getSDCardURIPreference(context);
    		if (!TextUtils.isEmpty(SDCARD_URI)) {
    			return getSdCardPermission(context, Uri.parse(SDCARD_URI)) ? false : true;
    		}
    		return true;
    	}else{
    		return false;
    	}
	}

	/**
	 * Same decision as the path overload, but it takes the storage type directly instead of
	 * testing a path.
	 */
	public static Boolean isNeedSdCardTipDialog(Context context,int pathType) {
    	if (Utils.isNeedLollipopSDCardPermission(context) && pathType == SDCardUtils.TYPE_SDCARD){
    		getSDCardURIPreference(context);
    		if (!TextUtils.isEmpty(SDCARD_URI)) {
    			return getSdCardPermission(context, Uri.parse(SDCARD_URI)) ? false : true;
    		}
    		return true;
    	}else{
    		return false;
    	}
	}
	
	/**
	 * Overwrites the shared SDCARD_URI; it becomes null if nothing was ever saved.
	 */
	public static void getSDCardURIPreference(Context context) {
		SharedPreferences getSDCardPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (getSDCardPref != null) {
			SDCARD_URI = getSDCardPref.getString(SDCARD_URI_KEY, null);
		}
	}

	/**
	 * commit writes synchronously, so a following getSDCardURIPreference sees the new value.
	 */
	public static void setSDCardURIPreference(Context context, String sdcardPath) {
		SharedPreferences setSDCardPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (setSDCardPref != null) {
			SharedPreferences.Editor sdCardEditor = setSDCardPref.edit();
			sdCardEditor.putString(SDCARD_URI_KEY, sdcardPath);
			sdCardEditor.commit();
		}
	}

	/**
	 * The OK button opens the system document-tree picker. Its result returns to the fragment's
	 * onActivityResult with the request code REQ_PICK_SDCARD_PATH. Cancel only dismisses the
	 * dialog.
	 */
	public static void getSdCardUriDialog(final Context context,
			final Fragment fragment) {
		View view = View.inflate(context, R.layout.get_sdcard_uri_dialog, null);
		Dialog sdcardURIDialog = new AlertDialog.Builder(context)
				.setView(view)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent(
										    "android.intent.action.OPEN_DOCUMENT_TREE");
								fragment.startActivityForResult(intent,
										Constants.REQ_PICK_SDCARD_PATH);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create();
		sdcardURIDialog.show();
	}

	/**
	 * When hasLollipop reports true, the layout is inflated with EditDialogTheme. The dialog
	 * itself uses the plain context. Cancel also finishes the activity when isClosedActivity is
	 * set and activity is non-null.
	 */
	public static void getSdCardUriDialog(Context context,final Activity  activity, final boolean isClosedActivity) {
		LayoutInflater factory = LayoutInflater.from(context);
		if(com.melrolia.safebox.contacts.utils.Utils.hasLollipop()){
			final Context contextTheme = new ContextThemeWrapper(context,R.style.EditDialogTheme);
		    factory = LayoutInflater.from(contextTheme);
		}
		View view = factory.inflate(R.layout.get_sdcard_uri_dialog, null);
		Dialog sdcardURIDialog = new AlertDialog.Builder(context)
				.setView(view)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent(
										    "android.intent.action.OPEN_DOCUMENT_TREE");
								activity.startActivityForResult(intent,
										Constants.REQ_PICK_SDCARD_PATH);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								if (isClosedActivity && activity != null) {
									activity.finish();
								}
							}
						}).create();
		sdcardURIDialog.show();
	}
	
	public static boolean isKitKat() {
		// True only for API levels 19 and 20, that is, KitKat up to, but not including, Lollipop.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
	}

	/**
	 * DocumentFile.fromTreeUri returns null on platforms without tree URIs, and that case is
	 * reported as not writable.
	 */
	public static boolean getSdCardPermission(Context context, Uri uri) {
		boolean dirStatus = false;
		DocumentFile file = DocumentFile.fromTreeUri(context, uri);
		dirStatus = file != null ? file.canWrite() : false;
		return dirStatus;
	}
	
	// Replaces "sdcard1" in stored paths with the current sdcard volume name.
	public static void updateSDCardPath(final Context context,final int type){
		String  sdcardPath = "";
		if(com.melrolia.safebox.contacts.utils.Utils.hasMarshmallow()){
			String sdcard = SDCardUtils.getStoragePath(context, SDCardUtils.TYPE_SDCARD);
			if(TextUtils.isEmpty(sdcard)){
				return;
			}else{
				sdcardPath = sdcard.substring(sdcard.lastIndexOf("/") + 1);
			}
		}else{
			return;
		}
		String oPathColumn = null;
		String ePathColumn = null;
		String tableName = "";
		Uri uri = null;
		// Type 0 maps to the image table, 1 to video and 3 to file. Any other type leaves uri and
		// both column names null.
		switch (type) {
		case 0:
			uri = Safebox.Image.CONTENT_URI;
			oPathColumn = "o_path";
			ePathColumn = "e_path";
			tableName = "image";
			break;
		case 1:
			uri = Safebox.Video.CONTENT_URI;
			oPathColumn = "o_path";
			ePathColumn = "e_path";
			tableName = "video";
			break;
		case 3:
			uri = Safebox.EnFile.CONTENT_URI;
			oPathColumn = "o_path";
			ePathColumn = "e_path";
			tableName = "file";
			break;
		default:
			break;
		}
		
		// query the records whose protected file lies on "sdcard1"
		final String selection = ePathColumn + " like '%sdcard1%' ";

		final ArrayList<Integer> idList = new ArrayList<Integer>();
		String strPath ="";
		String tempStrPath = "";
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, selection,
					null, null);
			// No matching rows means nothing needs rewriting, so the method returns before
			// building any SQL.
			if (cursor == null || cursor.getCount() < 1) {
				Log.e(TAG," it does not need update SDCardPath, cursor is null or count <1"); 
				return;
			}

			// collect ids of records whose file exists under the new path
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
       
				for (int i = 0; i < cursor.getCount(); i++) {
                   
					cursor.moveToPosition(i);
					strPath = cursor.getString(cursor.getColumnIndex(ePathColumn));
					// Example: /storage/sdcard1/x.jpg is tested as /storage/ABCD-1234/x.jpg. The
					// row id is kept only if that file exists.
					tempStrPath = strPath.replace("sdcard1", sdcardPath);
					File tempFile = new File(tempStrPath);
					Log.e(TAG," File is: " + tempFile);
					if (tempFile != null && tempFile.exists()) {
						exists = true;
					}
					Log.e(TAG," File exists: " + exists);
					if (exists) {
						int dbID = cursor.getInt(cursor
								.getColumnIndex("_id"));
						idList.add(dbID);
						// Resetting the flag stops one found file from marking later rows whose
						// files are missing.
						exists = false;
					}
				}
			} else {
				Log.e(TAG, "update SDCardPath  cursor error"); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// The resulting statement is: update <table> set e_path=replace(e_path,'sdcard1',name),
		// o_path=replace(o_path,'sdcard1',name), where e_path is like '%sdcard1%' and _id is in
		// the collected list.
		if(idList !=null && !idList.isEmpty() && idList.size() > 0){
			String sql = "";
			sql+=" update "+tableName +" set ";
			if(ePathColumn !=null && !ePathColumn.isEmpty()){
				sql+= ePathColumn+"=replace("+ePathColumn+",'sdcard1','"+sdcardPath+"') ";
			}
			if(oPathColumn !=null && !oPathColumn.isEmpty()){
				// A comma is added only if the e_path assignment was already appended, so the SET
				// list stays valid when only one column is set.
				if (sql.indexOf("replace") > 0) {
					sql += " , ";
				}
				sql+= oPathColumn+"=replace("+oPathColumn+",'sdcard1','"+sdcardPath+"') ";
			}
			String strIDlist = "";
			// Each id is prepended, so [3, 5, 7] builds "7, 5, 3, ", and cutting at the last comma
			// leaves "7, 5, 3". A single id gives the same result directly.
			if(idList.size() != 1){
			 for (int id : idList) {
			     strIDlist = id +", " + strIDlist;
			}
			 strIDlist = strIDlist.substring(0, strIDlist.lastIndexOf(","));	
			}else{
			 strIDlist = Integer.toString(idList.get(0));
			}
			// The id list limits the update to rows whose rewritten file exists, and the LIKE
			// filter repeats the query's condition.
			String where = " where "+ePathColumn+" like '%sdcard1%' ";
			String idWhere = " and _id in ("+strIDlist+")";
			sql += where+idWhere +" ; ";
			if(sql!=null && !sql.isEmpty()){
				Log.e(TAG,sql);
				// The update runs on the database helper directly, not through the content
				// resolver used for the query, and the helper is closed afterwards.
				MainDatabaseHelper db = new MainDatabaseHelper(context);
				db.getWritableDatabase().execSQL(sql);
				db.close();
			}
		}
	}
}
