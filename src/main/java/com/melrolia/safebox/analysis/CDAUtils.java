/*
 * Reads a device profile from framework resources and decides whether analytics should take the
 * China path. initCDAConfigure should run before isNeedCheckNetwork or isSKTMode: it reads the
 * isCDAValid flag into mIsOneImage and, when that is true, parses the profile XML into the static
 * carrier and locale names those checks compare. isNeedCheckNetwork returns true for a listed
 * carrier or locale name and otherwise, only without a valid profile, falls back to prefixes and
 * suffixes of the ro.product.model.num property. ignoreInSetUpWizard reads a separate system
 * setting.
 */
package com.melrolia.safebox.analysis;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CDAUtils {

    private static final String TAG = "CDAUtils";
    /**
     * True only when the resource flag reads "true"; it decides whether the profile names or the
     * model number drive isNeedCheckNetwork.
     */
    private static boolean mIsOneImage = false;
    /**
     * Empty until initCDAConfigure parses a profile; an empty or null name fails every name check.
     */
    private static String mCarrierName = "";
    private static String mLocaleName = "";
    /**
     * Name of the system setting read by ignoreInSetUpWizard; the key must match the stored
     * setting name exactly, spelling included.
     */
    private static String SETUPWIZARD_NETWORK_KEY = "setupwizrd_use_network";

    /**
     * Holder for the parsed profile; a field stays null when its element is absent, and strBrand
     * is filled but never read in this class.
     */
    static class CdaProfileInfo {
        String strBrand;
        String strCarrier;
        String strLocale;
    }

    public static boolean isNeedCheckNetwork() {
        Log.i(TAG, "isNeedCheckNetwork mIsOneImage:" + mIsOneImage
                + " mCarrierName:" + mCarrierName
                + " mLocaleName:" + mLocaleName);
        // Carrier names are compared ignoring case, and a match returns before the locale names
        // are checked.
        if (!TextUtils.isEmpty(mCarrierName) && (mCarrierName
                .equalsIgnoreCase("CMCC") || mCarrierName
                .equalsIgnoreCase("China Telecom")
                || mCarrierName.equalsIgnoreCase("China Unicom"))) {
            return true;
        }
        if (!TextUtils.isEmpty(mLocaleName) && (mLocaleName
                .equalsIgnoreCase("CTA") || mLocaleName
                .equalsIgnoreCase("Operation Test")
                || mLocaleName.equalsIgnoreCase("Certification with root")
                || mLocaleName.equalsIgnoreCase("CHINA"))) {
            return true;
        }
        // The model-number fallback applies only without a valid profile, so a profile whose names
        // match nothing gives false.
        if (!mIsOneImage && checkCDAModel()) {
            return true;
        }
        return false;
    }

    public static void initCDAConfigure(Context context) {
        Log.i(TAG, "-->initCDAConfigure");
        TypedValue outValue =  new TypedValue();
        Resources r = context.getResources();
        try {
           // A missing resource returns early and leaves every field at its previous value, which
           // is the default on the first call.
           r.getValue("@FIHCDAOneImage@isCDAValid", outValue, false);
        } catch (Resources.NotFoundException e) {
            Log.i(TAG, "initCDAConfigure error" + e);
            return;
        }
        if (outValue == null) {
            mIsOneImage = false;
        } else {
            // Only the exact text "true" sets the flag; any other value, such as "false" or "1",
            // clears it.
            if (outValue.coerceToString().equals("true")) {
                mIsOneImage = true;
            } else {
                mIsOneImage = false;
            }
        }

        if (mIsOneImage) {
            // This read is outside the try, so a missing profile resource throws
            // Resources.NotFoundException to the caller.
            r.getValue("@FIHCDAOneImage@getProfileInfo", outValue, false);
            if (outValue == null) {
                return;
            }
            CdaProfileInfo cdaProfInfo = parserCDAProfileInfoWithPullParser(outValue.coerceToString()
                    .toString());
            // A parse failure gives null and keeps the previous names, while a profile missing an
            // element sets that name to null.
            if (cdaProfInfo != null) {
                mLocaleName = cdaProfInfo.strLocale;
                mCarrierName = cdaProfInfo.strCarrier;
            }
        }
        Log.i(TAG, "initCDAConfigure mIsOneImage:" + mIsOneImage
                   + " mLocaleName:" + mLocaleName
                   + " mCarrierName:" + mCarrierName);
    }

    /**
     * Walks the pull-parser events, keeping the latest text and storing it at the end tag of a
     * Brand, Carrier or Locale element matched ignoring case; other tags are skipped. E.g.
     * <Profile><Locale>CHINA</Locale></Profile> sets strLocale to "CHINA". Empty input gives an
     * empty holder, and any exception gives null.
     */
    private static CdaProfileInfo parserCDAProfileInfoWithPullParser(String xmlstr) {
        String xmlText = "";
        CdaProfileInfo profileInfo = new CdaProfileInfo();
        if (xmlstr == null || "" == xmlstr) {
            return profileInfo;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name, so a prefixed tag still matches
            // by its local part.
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlstr));
            int eventType = xpp.getEventType();
            String xmlTag;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // A start tag clears the text, so an empty element such as <Carrier/> gives "";
                // values are taken at the end tag
                if (eventType == XmlPullParser.START_TAG) {
                    xmlText = "";
                } else if (eventType == XmlPullParser.END_TAG) {
                    xmlTag = xpp.getName();
                    if (xmlTag.compareToIgnoreCase("Brand") == 0) {
                        profileInfo.strBrand = xmlText;
                    } else if (xmlTag.compareToIgnoreCase("Carrier") == 0) {
                        profileInfo.strCarrier = xmlText;
                    } else if (xmlTag.compareToIgnoreCase("Locale") == 0) {
                        profileInfo.strLocale = xmlText;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Only the latest text is kept.
                    xmlText = xpp.getText();
                }

                eventType = xpp.next();
            }
        } catch (XmlPullParserException eParse) {
            Log.i(TAG, "parser exception:" + eParse);
            profileInfo = null;
        } catch (IOException eIO) {
            Log.i(TAG, "parser exception:" + eIO);
            profileInfo = null;
        } catch (Exception e) {
            Log.i(TAG, "parser exception:" + e);
            profileInfo = null;
        }

        return profileInfo;
    }

    /**
     * True when the model number starts with one of five prefixes or ends with one of four
     * suffixes; e.g. a value ending in "CN" matches, while "" matches none and gives false.
     */
    private static boolean checkCDAModel() {
        String modelNum = getModelNum();
        if (modelNum != null && (modelNum.startsWith("10") 
                          || modelNum.startsWith("0S") || modelNum.startsWith("12")
                          || modelNum.startsWith("13") || modelNum.startsWith("1B"))) {
            return true;
        } else if (modelNum.endsWith("0A") || modelNum.endsWith("0C")|| modelNum.endsWith("0T") || modelNum.endsWith("CN")) {
            return true;
        }

        return false;
    }

    private static String getModelNum() {
        String modelNum = "";
        try {
            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get",
                    String.class);
            // On any reflection failure the stack trace is printed and "" is returned, which fails
            // every check in checkCDAModel.
            modelNum = (String) method.invoke(SystemPropertiesClass, "ro.product.model.num");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getModelNum:" + modelNum);
        return modelNum;
    }
    
    /**
     * Returns true only when the setting holds 1; an absent setting defaults to 0 and gives false.
     */
    public static boolean ignoreInSetUpWizard(Context context) {
       int rev = Settings.System.getInt(context.getContentResolver(),
               SETUPWIZARD_NETWORK_KEY,0);
       if (rev == 1) {
           return true;
       } else {
           return false;
       }
    }

    /**
     * Reads the carrier name loaded by initCDAConfigure, so it is false before that call or when
     * no valid profile was found.
     */
    public static boolean isSKTMode() {
        if(!TextUtils.isEmpty(mCarrierName) && "SK Telecom".equalsIgnoreCase(mCarrierName)) {
            return true;
        }
        return false;
    }

}
