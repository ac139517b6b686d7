/*
 * Builds thumbnails from image and video files and converts bitmaps to and from JPEG bytes. Images
 * are decoded at a power-of-two sample size first and then scaled exactly by fit, so a large photo
 * is never decoded at full size; videos get a frame from ThumbnailUtils that goes through the same
 * fit. The side limit for small thumbnails is shared static state: 192 pixels until
 * initThumnailSize sets it from the screen density.
 */
package com.melrolia.safebox.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * Thumbnails stored after hidden images and videos, and their byte form (JPEG).
 */
public class BitmapUtils {

    private static final int THUMB_460 = 460;
    private static final int THUMB_DP = 96;
    private static final int JPEG_QUALITY = 90;

    /**
     * 96 * 2 pixels until initThumnailSize runs.
     */
    private static int sThumbSize = THUMB_DP * 2;

    private BitmapUtils() {
    }

    /**
     * Sets the side of video and image thumbnails to 96dp for the context's screen density.
     */
    public static void initThumnailSize(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounded, and at least 1; e.g. density 1.5 gives 144 pixels and density 3 gives 288.
        sThumbSize = Math.max(1, Math.round(THUMB_DP * density));
    }

    /**
     * The image scaled to fit in 460 x 460 pixels; null if it cannot be decoded.
     */
    public static Bitmap CreateThumbnal460(String path) {
        return decodeScaled(path, THUMB_460);
    }

    /**
     * A frame of the video scaled to the thumbnail size; null if none can be extracted.
     */
    public static Bitmap myCreateVideoThumbnial(String path) {
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        // The frame is fitted to the same size as image thumbnails.
        return frame == null ? null : fit(frame, sThumbSize);
    }

    public static Bitmap myCreateImageThumbnal(String path) {
        return decodeScaled(path, sThumbSize);
    }

    public static byte[] Bitmap2Bytes(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG holds no alpha channel, so any transparency is lost.
        bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
        return bos.toByteArray();
    }

    public static Bitmap Bytes2Bitmap(byte[] data) {
        // Null and empty input both give null without calling the decoder.
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Decodes the file at most maxSide on its longer side, or returns null. The first pass reads
     * only the bounds; a file the decoder cannot read has no size and ends here.
     */
    private static Bitmap decodeScaled(String path, int maxSide) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while half of the current result still reaches maxSide; e.g. 4000 x
        // 3000 with maxSide 460 stops at 8, which decodes about 500 x 375.
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
        return bmp == null ? null : fit(bmp, maxSide);
    }

    private static Bitmap fit(Bitmap src, int maxSide) {
        int w = src.getWidth();
        int h = src.getHeight();
        // A bitmap that already fits is returned as it is, not copied.
        if (w <= maxSide && h <= maxSide) {
            return src;
        }
        float scale = (float) maxSide / Math.max(w, h);
        Bitmap scaled = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), true);
        // The source is recycled only when a new bitmap replaced it, so the bitmap returned is
        // never a recycled one; e.g. 500 x 375 at maxSide 460 scales by 0.92 to 460 x 345.
        if (scaled != src) {
            src.recycle();
        }
        return scaled;
    }
}
