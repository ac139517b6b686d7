/*
 * Static helpers that read and write the lock settings through the security content provider.
 * Every getter calls read, which runs a fresh query through readRow and takes one column from the
 * first row, so nothing is cached between calls. Every setter builds ContentValues and calls
 * write, which looks up that row's _ID to update it or inserts a new row. Encrypted columns pass
 * through encrypt and decrypt around SimpleCrypto, and parseInt turns missing or unparsable
 * numbers into -1, the unset value the checks test for.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melrolia.safebox.provider.Safebox.Security;

/**
 * The lock settings, kept in the one row of content://com.melrolia.safebox.provider/security that
 * AppLockService reads. q, p, fp, ppa and draterex are stored encrypted with SimpleCrypto; the
 * fingerprint ids, the question type and the custom question are plain. An empty value or "-1"
 * means unset.
 */
public class PwdChecker {

    private static final String TAG = "PwdChecker";

    /** Same literal as AppLockService.SEED_PWDCHECKER, which decrypts q and draterex. */
    private static final String SEED = "YOUR_PWDCHECKER_SEED";

    private static final String DRATEREX_FLAG = "draterex";
    private static final int QUESTION_TYPE_CUSTOM = 100;

    public static boolean isPasswordSet(Context context) {
        // Both a decryptable password and a stored quality are needed, and each check runs its own
        // query; a missing quality parses to -1 and makes this false.
        return getPwd(context, false) != null && getQuality(context) != -1;
    }

    public static boolean isDrateRexSet(Context context) {
        // Compares the decrypted column with a fixed marker, so any other value, including a
        // failed decryption, reads as unset.
        return DRATEREX_FLAG.equals(decrypt(read(context, Security.DRATEREX)));
    }

    public static int getQuality(Context context) {
        // Quality is stored encrypted as a decimal string; it is decrypted and then parsed, and an
        // unset value gives -1.
        return parseInt(decrypt(read(context, Security.QUALITY)));
    }

    /** The password, PIN or pattern string; null when none is stored. */
    public static String getPwd(Context context, boolean fake) {
        String pwd = decrypt(read(context, fake ? Security.FAKE_PASSWORD : Security.PASSWORD));
        return TextUtils.isEmpty(pwd) ? null : pwd;
    }

    public static void savePassword(Context context, String password, int quality, boolean fake) {
        ContentValues values = new ContentValues();
        if (fake) {
            values.put(Security.FAKE_PASSWORD, encrypt(password));
        } else {
            // When the new quality differs from the stored one (including a stored -1), the fake
            // password is cleared. Saving a real password also always clears the DrateRex marker,
            // so the motion signature must be set again afterwards; a fake save writes only its
            // own column.
            if (getQuality(context) != quality) {
                values.putNull(Security.FAKE_PASSWORD);
            }
            values.put(Security.PASSWORD, encrypt(password));
            values.put(Security.QUALITY, encrypt(String.valueOf(quality)));
            values.putNull(Security.DRATEREX);
        }
        write(context, values);
    }

    public static void clearFakePwd(Context context) {
        ContentValues values = new ContentValues();
        values.putNull(Security.FAKE_PASSWORD);
        // Writing "-1" makes getUserId and getFinger parse these as unset.
        values.put(Security.FAKE_USER_ID, "-1");
        values.put(Security.FAKE_FINGER, "-1");
        write(context, values);
    }

    public static boolean isFakePwdSet(Context context) {
        return getPwd(context, true) != null;
    }

    /** 0 when no decoy is set, 1 for a fake password, 2 for a fake fingerprint. */
    public static int isFakeSet(Context context) {
        // The password is checked first, so 1 wins when both decoys are stored.
        if (isFakePwdSet(context)) {
            return 1;
        }
        // Both the user id and the finger must be set for a decoy fingerprint to count.
        if (getUserId(context, true) != -1 && getFinger(context, true) != -1) {
            return 2;
        }
        return 0;
    }

    public static boolean isFingerprintSet(Context context) {
        return getUserId(context, false) != -1 && getFinger(context, false) != -1;
    }

    public static int getUserId(Context context, boolean fake) {
        // Fingerprint ids are plain integers, not encrypted; a non-numeric value gives -1.
        return parseInt(read(context, fake ? Security.FAKE_USER_ID : Security.USER_ID));
    }

    public static int getFinger(Context context, boolean fake) {
        return parseInt(read(context, fake ? Security.FAKE_FINGER : Security.FINGER));
    }

    public static void saveFingerprint(Context context, int userId, int finger, boolean fake) {
        ContentValues values = new ContentValues();
        values.put(fake ? Security.FAKE_USER_ID : Security.USER_ID, String.valueOf(userId));
        values.put(fake ? Security.FAKE_FINGER : Security.FINGER, String.valueOf(finger));
        write(context, values);
    }

    public static void clearDrateRex(Context context) {
        ContentValues values = new ContentValues();
        values.putNull(Security.DRATEREX);
        write(context, values);
    }

    public static void saveDrateRexData(Context context) {
        ContentValues values = new ContentValues();
        values.put(Security.DRATEREX, encrypt(DRATEREX_FLAG));
        write(context, values);
    }

    public static boolean isProtectionSet(Context context) {
        // Both a question type and a non-empty, decryptable answer are required.
        return getPwdProtectionType(context) != -1
                && !TextUtils.isEmpty(decrypt(read(context, Security.PWD_PROTECTION_ANSWER)));
    }

    /** type is a preset question index, or 100 for the custom question customQ. */
    public static void putPwdProtectionArgs(Context context, int type, String customQ, String answer) {
        ContentValues values = new ContentValues();
        // The type is stored as a plain integer, unlike the encrypted answer.
        values.put(Security.PWD_PROTECTION_QSTN_TYPE, type);
        if (type == QUESTION_TYPE_CUSTOM) {
            values.put(Security.PWD_PROTECTION_QSTN_CONTENT, customQ);
        } else {
            // A preset type clears any custom text left from an earlier custom question.
            values.putNull(Security.PWD_PROTECTION_QSTN_CONTENT);
        }
        values.put(Security.PWD_PROTECTION_ANSWER, encrypt(answer));
        write(context, values);
    }

    public static int getPwdProtectionType(Context context) {
        return parseInt(read(context, Security.PWD_PROTECTION_QSTN_TYPE));
    }

    /** The custom question text; null for a preset question. */
    public static String getPwdProtectionQuestion(Context context) {
        return read(context, Security.PWD_PROTECTION_QSTN_CONTENT);
    }

    public static boolean checkPwdProtectionAnswer(Context context, String answer) {
        String stored = decrypt(read(context, Security.PWD_PROTECTION_ANSWER));
        // An unset or undecryptable answer never matches, not even empty input; otherwise the
        // comparison is exact and case-sensitive.
        return !TextUtils.isEmpty(stored) && stored.equals(answer);
    }

    public static void setActivityTitle(Activity activity, int resId) {
        if (activity != null) {
            activity.setTitle(resId);
        }
    }

    public static void setActivityTitle(Activity activity, CharSequence title, int defaultRes) {
        if (activity == null) {
            return;
        }
        // A null or empty title falls back to the resource.
        if (TextUtils.isEmpty(title)) {
            activity.setTitle(defaultRes);
        } else {
            activity.setTitle(title);
        }
    }

    /** The text of the string resource id stored under key; null when absent, 0 or -1. */
    public static CharSequence getCharSequence(Resources res, Bundle args, String key) {
        if (args == null) {
            return null;
        }
        // 0 is returned when the key is absent, and -1 is treated as unset too; an id that no
        // longer exists throws NotFoundException, which also yields null.
        int resId = args.getInt(key, 0);
        if (resId == 0 || resId == -1) {
            return null;
        }
        try {
            return res.getText(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static void showKeyboard(Context context, final View view) {
        if (context == null || view == null) {
            return;
        }
        final InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first, and the keyboard is shown from a runnable posted to the view
        // so the request runs on a later pass of the UI queue.
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private static ContentValues readRow(Context context) {
        if (context == null) {
            return null;
        }
        Cursor c = null;
        try {
            // Only the first row is used; any exception is logged and yields null, so every read
            // then acts as unset. Each call opens its own cursor and closes it in finally.
            c = context.getContentResolver().query(Security.CONTENT_URI, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                return values;
            }
        } catch (Exception e) {
            Log.e(TAG, "read security failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    private static String read(Context context, String column) {
        ContentValues row = readRow(context);
        return row == null ? null : row.getAsString(column);
    }

    private static void write(Context context, ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues row = readRow(context);
        // Without an existing row the values are inserted as a new row containing only these
        // columns; otherwise that row is updated by its _ID.
        String id = row == null ? null : row.getAsString(Security._ID);
        if (id == null) {
            resolver.insert(Security.CONTENT_URI, values);
        } else {
            resolver.update(Security.CONTENT_URI, values, Security._ID + "=?", new String[] {id});
        }
    }

    private static String encrypt(String clear) {
        try {
            return SimpleCrypto.encrypt(SEED, clear);
        } catch (Exception e) {
            // Encryption failure throws, whereas decrypt reports failure as null.
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    private static String decrypt(String stored) {
        // The "-1" sentinel and empty values count as unset before decryption, so cleared fields
        // never reach SimpleCrypto.
        if (TextUtils.isEmpty(stored) || "-1".equals(stored)) {
            return null;
        }
        try {
            return SimpleCrypto.decrypt(SEED, stored);
        } catch (Exception e) {
            Log.e(TAG, "decrypt failed", e);
            return null;
        }
    }

    private static int parseInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            // Surrounding spaces are trimmed, so " 2 " gives 2, while "abc" gives -1.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
