package com.melrolia.safebox.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.melrolia.safebox.SettingPreference;

/**
 * Inactivity watchdog. kickdog() restarts the timer of SettingPreference.getTimeout; when it
 * expires, or on kickoff(true), the current listener shows the lock screen. Without a listener,
 * and when the screen goes off, the lock is only marked due (needStartKeyGuard).
 */
public class SafeboxKeyGuard {

    public interface KeyGuardListener {
        boolean startKeyGuard();
    }

    private static SafeboxKeyGuard sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private KeyGuardListener mListener;
    private boolean mNeedStartKeyGuard = false;
    private boolean mCanMoveToBack = false;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            kickoff(true);
        }
    };

    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                kickoff();
            }
        }
    };

    private SafeboxKeyGuard(Context context) {
        mContext = context;
        mContext.registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public static synchronized SafeboxKeyGuard getInstance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            sInstance = new SafeboxKeyGuard(app != null ? app : context);
        }
        return sInstance;
    }

    public void setKeyGuardListener(KeyGuardListener listener) {
        mListener = listener;
    }

    public boolean needStartKeyGuard() {
        return mNeedStartKeyGuard;
    }

    public void kickdog() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        int timeout = SettingPreference.getTimeout(mContext);
        if (timeout != Integer.MAX_VALUE && timeout > 0) {
            mHandler.postDelayed(mTimeoutRunnable, timeout);
        }
    }

    public void killdog() {
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    /** Marks a lock as due; the next resume shows the lock screen. */
    public void kickoff() {
        killdog();
        mNeedStartKeyGuard = true;
    }

    /** now: show the lock screen through the listener at once, if there is one. */
    public void kickoff(boolean now) {
        killdog();
        if (now && mListener != null && mListener.startKeyGuard()) {
            mNeedStartKeyGuard = false;
        } else {
            mNeedStartKeyGuard = true;
        }
    }

    public boolean canMoveToBack() {
        return mCanMoveToBack;
    }

    public void setCanMoveToBack(boolean canMoveToBack) {
        mCanMoveToBack = canMoveToBack;
    }
}
