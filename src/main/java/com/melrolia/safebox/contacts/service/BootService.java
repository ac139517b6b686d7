package com.melrolia.safebox.contacts.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.util.Utils;

import java.io.File;

/**
 * Started by MainActivity below KitKat: drops private contacts that hold neither a name nor any
 * data (the provider removes the store when none is left), then stops.
 */
public class BootService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (new File(Utils.DB_DIR, "SafeBoxContacts.db").exists()) {
                    getContentResolver().delete(SafeBoxContacts.Contacts.CONTENT_URI,
                            SafeBoxContacts.Contacts.DISPLAY_NAME + " IS NULL AND "
                                    + SafeBoxContacts.Contacts._ID + " NOT IN (SELECT "
                                    + SafeBoxContacts.Data.CONTACT_ID + " FROM "
                                    + SafeBoxContacts.Data.TABLE_NAME + ")", null);
                }
                stopSelf(startId);
            }
        }, "BootService").start();
        return START_NOT_STICKY;
    }
}
