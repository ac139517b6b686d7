/*
 * Keeps an LruCache of bitmaps keyed by the data object and, on a miss, decodes in an AsyncTask
 * through the subclass's processBitmap. The view's tag records which data it currently shows, so a
 * result that arrives after the view has been rebound is cached but not displayed. The static
 * helpers decode an image at a power-of-two reduced scale close to a requested size.
 */
package com.melrolia.safebox.contacts.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.FileDescriptor;

/**
 * Loads bitmaps for image views off the main thread and keeps them in a memory cache. Subclasses
 * turn a data object (an id, a number, a Uri...) into a bitmap in processBitmap.
 */
public abstract class ImageLoader {
    private final Resources mResources;
    private final int mImageSize;
    private final LruCache<Object, Bitmap> mCache =
            new LruCache<Object, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(Object key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    public ImageLoader(Resources resources, int imageSize) {
        mResources = resources;
        mImageSize = imageSize;
    }

    /**
     * Shows the cached bitmap for data at once, otherwise clears the view and loads it; a view
     * reused for other data meanwhile is left alone.
     */
    public void loadImage(final Object data, final ImageView imageView) {
        // The tag is set before any work so onPostExecute can compare it with the data it loaded.
        imageView.setTag(data);
        Bitmap cached = data == null ? null : mCache.get(data);
        // Clearing the drawable on a miss stops a recycled view from showing the previous row's
        // image while loading.
        imageView.setImageDrawable(cached == null ? null : new BitmapDrawable(mResources, cached));
        if (data == null || cached != null) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return processBitmap(data);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null result leaves the view empty and caches nothing, so the next call for the
                // same data tries again.
                if (bitmap == null) {
                    return;
                }
                mCache.put(data, bitmap);
                if (data.equals(imageView.getTag())) {
                    imageView.setImageDrawable(new BitmapDrawable(mResources, bitmap));
                }
            }
        }.execute();
    }

    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return mImageSize;
    }

    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth,
            int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options without allocating pixels; the
        // second pass decodes with the chosen sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    public static Bitmap decodeSampledBitmapFromBytes(byte[] data, int size) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A non-positive requested size keeps full resolution.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // The sample doubles while halving once more stays at or above both limits: a 1000x800
        // image with 96x96 requested goes 2, 4, 8 and stops before 16 since 1000/16 is 62, so it
        // decodes at 125x100.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
