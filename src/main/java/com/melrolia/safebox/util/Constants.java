/*
 * Holds shared constant values: handler message codes, activity request codes, intent action
 * strings, bundle and extra keys, and type codes that other classes compare against. The only
 * computed value is the nested File.space product, so sending and receiving sides must agree on
 * the literal values.
 */
package com.melrolia.safebox.util;

public class Constants {

    public static final String SETTING_XML = "setting_preference";

    public static final int IMAGE_CAPTURE = 0;

    public static final int VIDEO_CAPTURE = 1;

    /**
     * Dialog result codes for Message.what values; a receiving handler tells messages apart only
     * by these numbers.
     */
    public static final int MSG_DIALOG_CANCEL = 100;
    public static final int MSG_DIALOG_OK = 101;
    public static final int MSG_DIALOG_FAIL = 102;
    public static final int MSG_IMAGE_PREVIEW_DELAY = 102;

    /**
     * Request codes spaced 100 apart, from 100 to 500; an activity result is matched back to its
     * request by this value.
     */
    public static final int CODE_ACTIVITY_NOTIFY_PWD_1ST_LOAD = 100;
    public static final int CODE_ACTIVITY_NOTIFY_PWD_ACCOUNT_LIST = 200;
    public static final int CODE_ACTIVITY_NOTIFY_PWD_DETAIL = 300;
    public static final int CODE_ACTIVITY_NOTIFY_PWD_TYPE_LIST = 400;
    public static final int CODE_ACTIVITY_NOTIFY_PWD_ALERT_DIALOG = 500;

    /**
     * Intent action strings; a broadcast is matched only if the sender and the receiver use the
     * identical string.
     */
    public static final String ACTION_SAFEBOX_ISFIRSTUSAGE = "com.melrolia.safebox.action.isfirstusage";
    public static final String ACTION_SAFEBOX_ISFIRSTDRAWOVER = "com.melrolia.safebox.action.isfirstdrawover";
    public static final String ACTION_SAFEBOX_EXIT = "com.melrolia.safebox.action.exit";
    public static final String ACTION_SAFEBOX_UNLOCK = "com.melrolia.safebox.action.unlock";

    public static final int MSG_IMAGE_PREVIEW_DECODE_DELAY = 103;
    public static final int MSG_ACTION_BAR_NO_SHOW = 104;
    public static final int MSG_START_CAMERA = 105;

    public static final String PACKAGE_UNLOCK = "com.melrolia.safebox.identitycheck";
    public static final String PACKAGE_3RD_UNLOCK = "com.melrolia.identitycheck";
    public static final String ACTION_SAFEBOX_3RD_UNLOCK = "com.melrolia.identitycheck.confirm.result";

    public class File {
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes (5 MiB); the cast to long comes before the
         * multiplications, so the arithmetic is done in 64 bits.
         */
        public static final long space = (long) 5 * 1024 * 1024;

        public static final String separator = "/";
    }

    /**
     * String keys for Bundle extras; a value is read back only when the same key is used to put it
     * and to get it.
     */
    public interface BundleKey {

        public final static String MAIN_ACTIVITY_TYPE = "main_activity_type";

        public final static String DIALOG_TYPE = "dialog_type";

        public final static String ALBUM_NAME = "album_name";

        public final static String ALBUM_ID = "album_id";

        public final static String POSITION = "position";

    }

    public static final String CAPTURE_MODE = "capture_mode"; // 0:CAPTURE_IMAGE_MODE;1:CAPTURE_VIDEO_MODE
    public static final String AP_ACTION = "ap_action";
    
    public static final String FILE_TYPE = "file_type";
    public static final String STORAGE_TYPE = "storage_type";

    /**
     * Two main activity modes, 1 and 2; other code compares against these numbers, so changing one
     * breaks values already passed between components.
     */
    public static final int MAIN_ACTIVITY_TYPE_NORMAL = 1;

    public static final int MAIN_ACTIVITY_TYPE_FAKE = 2;

    public static final int TYPE_ALBUM = 4;
    
    public static final String ACTIVITY_TYPE = "activity_type";
    public static final int ACTIVITY_TYPE_PRAVITE = 1;
    public static final int ACTIVITY_TYPE_TIPS = 0;
    public static final int ACTIVITY_TYPE_TUTORIAL = 2;
    public static final int ACTIVITY_TYPE_STARTKEYGUARD = 3; 
    public static final int REQ_PICK_SDCARD_PATH = 8712;
    public static final int ACTIVITY_TYPE_BASEACTIVITY = 4; 
    
    /**
     * Codes 200 to 203 for common dialog cancel and file list paste results, for Message.what
     * values.
     */
    public static final int MSG_COMMONDLG_CANCEL = 200;
    
    public static final int MSG_FILELIST_MSG_PASTE_FINISH = 201;
    public static final int MSG_FILELIST_MSG_PASTE_FAILED = 202;
    public static final int MSG_FILELIST_MSG_PASTE_CANCEL = 203;

    public static final String SHOW_DIALOA = "show_dialog";
    
    public static final String FROM_FRAGMENT_TYPE = "from_fragment_type";
    
}
