/*
 * Routes app analytics to one of three back ends: Baidu StatService, Google Analytics through
 * EasyTracker, or the DataCollect library. initAnalytics should run first, since it loads the
 * profile state in CDAUtils that initAnalyticsBaidu reads through isNeedCheckNetwork;
 * initAnalyticsBaidu then sets the shared isConnectBaidu flag. The string-keyed onEvent and
 * onResume calls go to Baidu when that flag is set and to Google otherwise, and string-keyed
 * onPause reports only to Baidu. The int-keyed overloads go to DataCollect whenever isFIHAnalytics
 * is set. Helpers read the SIM country code, the manufacturer property and the screen size.
 */
package com.melrolia.safebox.analysis;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;
import com.melrolia.DataCollect.DataCollect;
import com.melrolia.DataCollect.DataConfig;
import com.melrolia.DataCollect.DataConst;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.lang.reflect.Method;
import java.util.Locale;

public class AnalysisUtil {

    private static final String TAG = "AnalysisUtil";

    /**
     * Mobile country codes compared with the first three characters returned by getMCC; only
     * CHINA_MCC is read in this class.
     */
    public final static String CHINA_MCC = "460";
    public final static String HK_MCC = "454";
    public final static String TW_MCC = "466";
    public final static String AMERICA_MCC = "310";
    /**
     * Chooses the back end for the string-keyed calls; it stays false until initAnalyticsBaidu
     * runs, so Google Analytics is used before then.
     */
    public static boolean isConnectBaidu = false;
    /**
     * Manufacturer names that isFIHPhone compares, ignoring case, with the ro.product.manufacturer
     * property.
     */
    private static String[] mFihPhoneName = {
            "InFocus",
            "Foxconn International Holdings Limited",
            "FIH",
            "Foxconn"
    };

    /**
     * Gates every DataCollect call; it is private and never changed in this class, so those calls
     * always run.
     */
    private static boolean isFIHAnalytics = true;

    public static void initAnalytics(Context context) {
        CDAUtils.initCDAConfigure(context);
        if (isFIHAnalytics) {
            // Runs only after the CDA profile has been loaded by the line above.
            DataConfig.setSendStrategy(DataConst.SendStrategy.APP_LAUNCH, 0);
        }
    }

    public static void initAnalyticsBaidu(Context context) {
        // On matching devices the choice follows the CDA profile, so calling this before
        // initAnalytics sees empty carrier and locale names and only the model-number check.
        if (AnalysisUtil.isFIHPhone()) {
            if (CDAUtils.isNeedCheckNetwork()) {
                isConnectBaidu = true;
            } else {
                isConnectBaidu = false;
            }
        } else {
            // Elsewhere a SIM country code of 460 selects Baidu; without it the default locale
            // decides, so language zh with country CN selects Baidu while zh with TW does not.
            if (getMCC(context) != null && !"".equals(getMCC(context)) && CHINA_MCC.equals(getMCC(context))) {
                isConnectBaidu = true;
            } else {
                Locale locale = Locale.getDefault();
                String language = locale.getLanguage();

                // Lowercased so that the usual upper-case country code such as "CN" matches "cn".
                String countryCode = locale.getCountry().toLowerCase();
                if (language != null && countryCode != null) {
                    if ("zh".equals(language) && "cn".equals(countryCode)) {
                        isConnectBaidu = true;
                    } else {
                        isConnectBaidu = false;
                    }
                } else {
                    isConnectBaidu = false;
                }
            }
        }
    }

    /**
     * On the Google path event_name is sent as both action and label with no value, so values
     * reaches only Baidu.
     */
    public static void onEvent(Context context, String event_id, String event_name, int values) {
        if (isConnectBaidu) {
            StatService.onEvent(context, event_id, event_name, values);
        } else {
            EasyTracker easyTracker = EasyTracker.getInstance(context);
            easyTracker.send(MapBuilder
                    .createEvent(event_id, event_name, event_name, null)
                    .build()
            );
        }
    }

    /**
     * The view id is narrowed to short, so ids above 32767 wrap; the event value sent is always an
     * empty string, and a null fihEventId throws when unboxed.
     */
    public static void onEvent(Context context, int fihViewId, Short fihEventId, String fihEventValue) {
        if (isFIHAnalytics) {
            DataCollect.sendEvent(context, (short) fihViewId, fihEventId.shortValue(), "");
        }
    }

    /**
     * Does nothing; page tracking is done in onResume and onPause.
     */
    public static void onStart(Context context) {

    }

    /**
     * Closes the Baidu page opened by onResume with the same name; nothing is sent on the Google
     * path, which records the view only at resume.
     */
    public static void onPause(Context context, String act_name) {
        if (context != null) {
            if (isConnectBaidu) {
                StatService.onPageEnd(context, act_name);
            }
        } else {
            Log.i(TAG, act_name + " onPause context is null ");
        }
    }

    public static void onPause(Context context, int act_id) {
        if (context != null) {
            if (isFIHAnalytics) {
                DataCollect.onPause(context, (short) act_id);
            }
        } else {
            Log.i(TAG, act_id + " onPause context is null ");
        }
    }

    public static void onResume(Context context, String act_name) {
        if (context != null) {
            if (isConnectBaidu) {
                StatService.onPageStart(context, act_name);
            } else {
                Tracker tTracker = EasyTracker.getInstance(context);
                // Sets the screen name parameter on the tracker so the app view hit below is
                // recorded under act_name; the value stays set for later hits from this tracker.
                tTracker.set("&cd", act_name);
                tTracker.send(MapBuilder
                        .createAppView()
                        .build()
                );
            }
        } else {
            Log.i(TAG, act_name + " onResume context is null ");
        }
    }

    public static void onResume(Context context, int act_id) {
        if (context != null) {
            if (isFIHAnalytics) {
                DataCollect.onResume(context, (short) act_id);
            }
        } else {
            Log.i(TAG, act_id + " onResume context is null ");
        }
    }

    public static void onStop(Context context) {

    }

    /**
     * Returns the first three characters of the subscriber ID, so an ID starting 460 gives "460";
     * a null context gives "", while a missing telephony service or an empty ID gives null.
     */
    public static String getMCC(Context context) {
        String MCC = null;

        if (context == null) {
            return "";
        }

        TelephonyManager TM = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        if (TM == null) {
            return MCC;
        }

        String simOperatorNum = TM.getSubscriberId();
        if (!TextUtils.isEmpty(simOperatorNum)) {
            MCC = simOperatorNum.substring(0, 3);
        }

        return MCC;
    }


    /**
     * Reads the manufacturer property again for each listed name; a failed read yields "" and so
     * no match.
     */
    public static boolean isFIHPhone() {
        if (mFihPhoneName != null) {
            for (int i = 0; i < mFihPhoneName.length; i++) {
                if (mFihPhoneName[i].equalsIgnoreCase(getProductBrand())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getProductBrand() {
        String product_brand = "";
        try {
            // android.os.SystemProperties is not part of the public SDK, so it is reached by
            // reflection; get is static, so the class object passed as the receiver is ignored.
            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get",
                    String.class);
            product_brand = (String) method.invoke(SystemPropertiesClass,
                    "ro.product.manufacturer");
        } catch (Exception e) {

        }
        return product_brand;
    }

    /**
     * Computes the diagonal in inches from pixels over physical dpi on each axis; e.g. 1200x1920
     * at 224 dpi gives about 5.36 and 8.57 inches, a diagonal near 10.1, so a tablet. A diagonal
     * of 6.0 or more counts; a null context returns false.
     */
    public static boolean isTablet(Context context) {
        boolean isTabletSize = false;
        if (context != null) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);

            if (screenInches >= 6.0d) {
                isTabletSize = true;
            }
        }
        return isTabletSize;
    }
}
