/*
 * Runs on each repeating alarm broadcast: when the extras carry flag "true", it reads the locked
 * package list and starts the app-lock service only if at least one package is locked.
 */
package com.melrolia.safebox.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    private List<String> mLockPackageNames;

    @Override
    public void onReceive(Context context, Intent intent) {
        // for alarm manager
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String flag = bundle.getString("flag");
            // Only the "true" flag set by startAlarmManageApplockService starts anything; a
            // missing bundle or any other flag value does nothing.
            if ("true".equals(flag)) {
                mLockPackageNames = AppLockUtil.getLockAppsDbInfo(context);
                if (!mLockPackageNames.isEmpty()) {
                    AppLockUtil.startAppLockService(context);
                }
            } else if ("false".equals(flag)) {
            }
        }
    }
}
