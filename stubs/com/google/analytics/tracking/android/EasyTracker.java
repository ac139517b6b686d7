// Stand-in for Google Analytics v3's EasyTracker (not the real SDK): one in-memory Tracker for
// the process; nothing is sent.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker sm_instance = null;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sm_instance == null) {
            sm_instance = new EasyTracker();
        }
        return sm_instance;
    }
}
