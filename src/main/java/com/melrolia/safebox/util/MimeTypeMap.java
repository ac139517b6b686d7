/*
 * Maps file extensions to MIME types and back, using a fixed table that the private constructor
 * fills once and that is reached through a lazily created singleton. Both lookups lowercase the
 * input with Locale.US, check the table first, and only then ask the platform's
 * android.webkit.MimeTypeMap.
 */
package com.melrolia.safebox.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * Extension/MIME table of the app, falling back to android.webkit.MimeTypeMap. An unknown
 * extension maps to UNKNOWN_MIME_TYPE; an unknown MIME type maps to null.
 */
public class MimeTypeMap {

    private static final String UNKNOWN_MIME_TYPE = "*/*";

    private static MimeTypeMap sSingleton;

    private final HashMap<String, String> mExtToMime = new HashMap<String, String>();
    /**
     * Reverse table that holds the first extension registered for each type, so image/jpeg maps
     * back to jpg, not jpeg.
     */
    private final HashMap<String, String> mMimeToExt = new HashMap<String, String>();

    private MimeTypeMap() {
        add("jpg", "image/jpeg");
        add("jpeg", "image/jpeg");
        add("png", "image/png");
        add("gif", "image/gif");
        add("bmp", "image/bmp");
        add("webp", "image/webp");
        add("mp4", "video/mp4");
        add("3gp", "video/3gpp");
        add("mkv", "video/x-matroska");
        add("avi", "video/avi");
        add("mov", "video/quicktime");
        add("wmv", "video/x-ms-wmv");
        add("flv", "video/x-flv");
        add("mp3", "audio/mpeg");
        add("amr", "audio/amr");
        add("txt", "text/plain");
        add("pdf", "application/pdf");
        add("zip", "application/zip");
        add("apk", "application/vnd.android.package-archive");
    }

    private void add(String ext, String mime) {
        mExtToMime.put(ext, mime);
        // Keeps the earlier extension when two extensions share a type, so the order of the add
        // calls decides the reverse answer.
        if (!mMimeToExt.containsKey(mime)) {
            mMimeToExt.put(mime, ext);
        }
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot build two
     * tables.
     */
    public static synchronized MimeTypeMap getSingleton() {
        if (sSingleton == null) {
            sSingleton = new MimeTypeMap();
        }
        return sSingleton;
    }

    public String getMimeTypeFromExtension(String extension) {
        if (extension == null || extension.length() == 0) {
            return UNKNOWN_MIME_TYPE;
        }
        // Locale.US keeps case folding stable on every device; for example "JPG" becomes "jpg" and
        // finds image/jpeg.
        String ext = extension.toLowerCase(Locale.US);
        String mime = mExtToMime.get(ext);
        if (mime == null) {
            mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return mime != null ? mime : UNKNOWN_MIME_TYPE;
    }

    public String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null || mimeType.length() == 0) {
            return null;
        }
        String mime = mimeType.toLowerCase(Locale.US);
        String ext = mMimeToExt.get(mime);
        if (ext == null) {
            // Can still be null when the platform knows no extension either, so callers must
            // handle null.
            ext = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        }
        return ext;
    }
}
