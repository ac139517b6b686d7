package com.melrolia.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melrolia.DataCollect.Cmd.DCEvent;
import com.melrolia.DataCollect.Common.Util.UserData;
import com.melrolia.DataCollect.server.DataCollectServer;
import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.MainActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;

import org.apache.avro.generic.GenericRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Job J19: analytics page and event records in DataCollect's store, and their upload. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Application app;
    private int port;
    private DataCollectServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // DataCollectImpl keeps its store and loader for the process; each test is a fresh install.
        DataCollect.onDestroy(app);
        for (String name : new String[]{"sm_dbHelper", "sm_dbLoader"}) {
            Field field = DataCollectImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The server setting points at a free loopback port; tests that need the server start it there.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(PktDispatcher.SERVER_META, "127.0.0.1:" + port);
        AnalysisUtil.initAnalytics(app);
    }

    @After
    public void tearDown() throws Exception {
        DataCollect.onDestroy(app);
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void mainScreenRecordsPageAndTileEvents() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("launchByMyself", true)).setup();
        main.get().findViewById(R.id.main_page_image).performClick();
        main.get().findViewById(R.id.main_page_lock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.pause();

        assertEquals("[233/201, 233/205, 233/-1]", rows().toString());
    }

    private static List<String> rows() {
        List<String> list = new ArrayList<String>();
        DCEvent[] events = DataCollectImpl.getDBHelper().readFromDB(0, 1000);
        for (int i = 0; events != null && i < events.length; i++) {
            list.add(events[i].ContextID + "/" + events[i].EventID);
        }
        return list;
    }
}
