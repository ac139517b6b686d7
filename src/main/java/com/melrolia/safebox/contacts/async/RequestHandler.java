/*
 * Each post starts a new thread, named after the action, that runs Request.execute with the
 * application context and then posts onResult to the main looper with the outcome.
 */
package com.melrolia.safebox.contacts.async;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a request on a worker thread named after the action and delivers its result on the main
 * thread.
 */
public class RequestHandler {
    public interface Request {
        boolean execute(Context context);

        void onResult(Context context, boolean success);
    }

    private final Context mContext;
    private final String mAction;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public RequestHandler(Context context, String action) {
        // Keeping only the application context means a running request does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
        mAction = action;
    }

    public void post(final Request request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    success = request.execute(mContext);
                } finally {
                    final boolean result = success;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.onResult(mContext, result);
                        }
                    });
                }
            }
        }, mAction).start();
    }
}
