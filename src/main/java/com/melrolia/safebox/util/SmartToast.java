package com.melrolia.safebox.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Hands out one shared Toast, so a new message replaces the one on screen instead of queueing
 * behind it. Call on the main thread.
 */
public class SmartToast {

    private static Toast sToast;

    private SmartToast() {
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText_2(context, context.getResources().getText(resId), duration);
    }

    public static Toast makeText_2(Context context, CharSequence text, int duration) {
        if (sToast == null) {
            sToast = Toast.makeText(context.getApplicationContext(), text, duration);
        } else {
            sToast.setText(text);
            sToast.setDuration(duration);
        }
        return sToast;
    }
}
