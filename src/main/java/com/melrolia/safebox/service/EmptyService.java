package com.melrolia.safebox.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Does no work; running while a long task is in progress keeps the process at service priority.
 */
public class EmptyService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
