// Stand-in for the Baidu Mobile Stat SDK's StatService (not the real SDK): it only records the
// calls in memory, for tests to read, and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatService {
    private static final List<String> sm_calls = Collections.synchronizedList(new ArrayList<String>());

    public static void onEvent(Context context, String eventId, String label, int acc) {
        sm_calls.add("onEvent|" + eventId + "|" + label + "|" + acc);
    }

    public static void onPageStart(Context context, String pageName) {
        sm_calls.add("onPageStart|" + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        sm_calls.add("onPageEnd|" + pageName);
    }

    /** The recorded calls, oldest first, e.g. "onEvent|id|label|1" or "onPageStart|name". */
    public static List<String> getCalls() {
        return sm_calls;
    }
}
