/*
 * Opens BrowserStartActivity in a fresh task in two cases: the user dials the number saved under
 * settingNumber in the hide_start_data preferences, or a secret-code broadcast arrives. Both paths
 * log two analytics events. For a matching outgoing call, the call itself is cancelled by clearing
 * the broadcast's result data.
 */
package com.melrolia.safebox.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.activity.BrowserStartActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;

public class DialRestartSafeboxReceiver extends BroadcastReceiver {

    private static final String KEY_DIAL_START_NUMBER = "settingNumber";
    private static final String VALUE_DIAL_START_NUMBER = "#1234";
    private static final String RESTART_SAFEBOX_VIEW = "restart_safebox_view";
    public static final int REQUEST_CODE_NORMAL = 1000;

    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        SharedPreferences hideStartPrefs = context.getSharedPreferences("hide_start_data", Context.MODE_PRIVATE);
        // When no number has been saved, the built-in VALUE_DIAL_START_NUMBER is compared instead.
        String value = hideStartPrefs.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER);

        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if (number == null) {
                Log.e("DialRestartSafeboxReceiver", "intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) is null.");
            }
            // A null or empty number, or one that differs from the stored value in any character,
            // lets the call go ahead untouched. The comparison is exact, so a differently
            // formatted number does not match.
            if (number != null && !number.isEmpty()) {
                if (number.equals(value)) {
                    // Null result data in the ordered NEW_OUTGOING_CALL broadcast cancels the
                    // call, so the dialed code is never placed as a call.
                    setResultData(null);
                    Intent i = new Intent(context, BrowserStartActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(i);

                    AnalysisUtil.onEvent(context, "restart_safebox_dial", "restart_safebox_dial", 1);
                    AnalysisUtil.onEvent(context, AppInfoConst.PAGE_RESTART_SAFEBOX_VIEW,
                            Short.valueOf((short) AppInfoConst.FUNC_RESTART_SAFEBOX_DIAL), RESTART_SAFEBOX_VIEW);

                }
            }
        }

        // Any SECRET_CODE broadcast that reaches this receiver launches the activity, without
        // checking which code was entered.
        if ("android.provider.Telephony.SECRET_CODE".equals(action)) {

            Intent i = new Intent(context, BrowserStartActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);

            AnalysisUtil.onEvent(context, "restart_safebox_secretcode", "restart_safebox_secretcode", 1);
            AnalysisUtil.onEvent(context, AppInfoConst.PAGE_RESTART_SAFEBOX_VIEW,
                    Short.valueOf((short) AppInfoConst.FUNC_RESTART_SAFEBOX_SECRETCODE), RESTART_SAFEBOX_VIEW);

        }

    }

}
