package com.melrolia.DataCollect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrolia.DataCollect.Cmd.DCEvent;
import com.melrolia.DataCollect.Common.Logger;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores each event, and each page visit (resume to pause), as one row of its own database and
 * owns the DBLoader that sends the rows. A page visit has EventID PAGE_EVENT_ID; Duration is the
 * visit, begin-to-end or given duration in ms, 0 for a plain event.
 */
public class DataCollectImpl {
    public final static String TAG = DataCollectImpl.class.getSimpleName();
    public final static int PAGE_EVENT_ID = -1;

    private static volatile DBHelper sm_dbHelper = null;
    private static DBLoader sm_dbLoader = null;
    private static final Map<Integer, Long> sm_hPageStart = new HashMap<Integer, Long>();
    private static final Map<String, Long> sm_hEventBegin = new HashMap<String, Long>();

    public static synchronized void onResume(Context context, int iContext) {
        prepare(context);
        sm_hPageStart.put(iContext, System.currentTimeMillis());
    }

    public static synchronized void onPause(Context context, int iContext) {
        prepare(context);
        long lNow = System.currentTimeMillis();
        Long lStart = sm_hPageStart.remove(iContext);
        long lBegin = (lStart == null) ? lNow : lStart;
        sm_dbHelper.insert(iContext, PAGE_EVENT_ID, "", lBegin, lNow - lBegin);
    }

    public static synchronized void onDestroy(Context context) {
        if (sm_dbLoader != null) {
            sm_dbLoader.deInit();
            sm_dbLoader = null;
        }
    }

    public static synchronized void sendEvent(Context context, int iContext, int iEventID, String szEventValue) {
        String szValue = checkValue(szEventValue);
        if (szValue == null) {
            return;
        }
        prepare(context);
        sm_dbHelper.insert(iContext, iEventID, szValue, System.currentTimeMillis(), 0);
    }

    public static synchronized void sendEventBegin(Context context, int iContext, int iEventID, String szEventValue) {
        String szValue = checkValue(szEventValue);
        if (szValue == null) {
            return;
        }
        prepare(context);
        sm_hEventBegin.put(iContext + ":" + iEventID + ":" + szValue, System.currentTimeMillis());
    }

    public static synchronized void sendEventEnd(Context context, int iContext, int iEventID, String szEventValue) {
        String szValue = checkValue(szEventValue);
        if (szValue == null) {
            return;
        }
        prepare(context);
        Long lBegin = sm_hEventBegin.remove(iContext + ":" + iEventID + ":" + szValue);
        if (lBegin == null) {
            Logger.w(TAG, "sendEventEnd() without sendEventBegin: " + iContext + "/" + iEventID);
            return;
        }
        sm_dbHelper.insert(iContext, iEventID, szValue, lBegin, System.currentTimeMillis() - lBegin);
    }

    public static synchronized void sendEventDuration(Context context, int iContext, int iEventID, String szEventValue, long lDuration) {
        String szValue = checkValue(szEventValue);
        if (szValue == null) {
            return;
        }
        prepare(context);
        sm_dbHelper.insert(iContext, iEventID, szValue, System.currentTimeMillis(), lDuration);
    }

    public static DBHelper getDBHelper() {
        return sm_dbHelper;
    }

    /** The value to store ("" for null), or null when DataCollect.Assert rejects it. */
    private static String checkValue(String szValue) {
        String sz = (szValue == null) ? "" : szValue;
        return DataCollect.Assert(sz.getBytes(StandardCharsets.UTF_8)) ? null : sz;
    }

    private static void prepare(Context context) {
        Context app = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
        if (sm_dbHelper == null) {
            sm_dbHelper = new DBHelper(app);
        }
        if (sm_dbLoader == null) {
            sm_dbLoader = new DBLoader(app, 0);
            sm_dbLoader.init(DataConfig.getSendStrategy(), DataConfig.getPeriod());
        }
    }

    public static class DBHelper extends SQLiteOpenHelper {
        private final static String DB_NAME = "datacollect.db";
        private final static int DB_VERSION = 1;
        private final static String TABLE = "events";

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " context_id INTEGER, event_id INTEGER, value TEXT, time INTEGER, duration INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        long insert(int iContext, int iEventID, String szValue, long lTime, long lDuration) {
            ContentValues values = new ContentValues();
            values.put("context_id", iContext);
            values.put("event_id", iEventID);
            values.put("value", szValue);
            values.put("time", lTime);
            values.put("duration", lDuration);
            return getWritableDatabase().insert(TABLE, null, values);
        }

        public int getDBSize() {
            return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
        }

        /** Up to iCount rows from iOffset in row order, or null when there are none. */
        public DCEvent[] readFromDB(int iOffset, int iCount) {
            if (iCount <= 0) {
                return null;
            }
            Cursor c = getReadableDatabase().rawQuery(
                    "SELECT _id, context_id, event_id, value, time, duration FROM " + TABLE
                            + " ORDER BY _id LIMIT ? OFFSET ?",
                    new String[]{String.valueOf(iCount), String.valueOf(Math.max(iOffset, 0))});
            try {
                if (c.getCount() == 0) {
                    return null;
                }
                DCEvent[] events = new DCEvent[c.getCount()];
                for (int i = 0; c.moveToNext(); i++) {
                    DCEvent event = new DCEvent();
                    event.Index = c.getLong(0);
                    event.ContextID = c.getInt(1);
                    event.EventID = c.getInt(2);
                    event.Value = (c.getString(3) == null) ? "" : c.getString(3);
                    event.Time = c.getLong(4);
                    event.Duration = c.getLong(5);
                    events[i] = event;
                }
                return events;
            } finally {
                c.close();
            }
        }

        /** Deletes the row lRowId, or every row when bAll is set. */
        public void deleteFromDB(long lRowId, boolean bAll) {
            if (bAll) {
                getWritableDatabase().delete(TABLE, null, null);
            } else {
                getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(lRowId)});
            }
        }
    }
}
