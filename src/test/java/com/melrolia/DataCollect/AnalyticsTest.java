/*
 * Robolectric tests that drive the app's analytics through AnalysisUtil and check both
 * DataCollect's local event store and what a local DataCollectServer receives. setUp resets the
 * process-wide store, points the server setting at a free loopback port and starts analytics;
 * tearDown shuts collection down and closes any server a test started. The helpers poll the
 * server's message list or DataCollect's log for up to 20 seconds, and rows prints stored events
 * as context/event pairs in read order.
 */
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
import java.util.Arrays;
import java.util.Collections;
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
        // Both static fields are cleared by reflection after onDestroy, so the test starts with
        // neither a store nor a loader.
        for (String name : new String[]{"sm_dbHelper", "sm_dbLoader"}) {
            Field field = DataCollectImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The server setting points at a free loopback port; tests that need the server start it there.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        // Closed at once so DataCollectServer can bind the port later; nothing listens there until
        // a test starts the server.
        free.close();
        // Written into the shadow package info before initAnalytics, so the setting is in place
        // when analytics starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(PktDispatcher.SERVER_META, "127.0.0.1:" + port);
        AnalysisUtil.initAnalytics(app);
    }

    @After
    public void tearDown() throws Exception {
        DataCollect.onDestroy(app);
        // Only tests that started a server have one to close.
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void mainScreenRecordsPageAndTileEvents() {
        // Granted before setup so MainActivity starts with storage access.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("launchByMyself", true)).setup();
        main.get().findViewById(R.id.main_page_image).performClick();
        main.get().findViewById(R.id.main_page_lock).performClick();
        // Runs the main-looper work queued by the clicks before the activity pauses.
        shadowOf(Looper.getMainLooper()).idle();
        main.pause();

        // Exactly these three rows, in this order, must be stored.
        assertEquals("[233/201, 233/205, 233/-1]", rows().toString());
    }

    @Test
    public void launchUploadsEventsInSlicesAndDeletesAckedRows() throws Exception {
        DataCollectImpl.DBHelper store = new DataCollectImpl.DBHelper(app);
        // Writes 150 rows straight to the store, bypassing AnalysisUtil.
        for (int i = 0; i < 150; i++) {
            store.insert(233, 201, "", System.currentTimeMillis(), 0);
        }
        store.close();

        // Server down: the run ends and every row stays.
        AnalysisUtil.onResume(app, 233);
        // No server listens on the port, so the run has to end by itself; the wait fails after 20
        // seconds.
        waitForLog("terminated");
        assertEquals(150, DataCollectImpl.getDBHelper().getDBSize());

        // Keeps the indexes in store order to compare with the order in which the server receives
        // them.
        List<String> ids = new ArrayList<String>();
        for (DCEvent event : DataCollectImpl.getDBHelper().readFromDB(0, 1000)) {
            ids.add(String.valueOf(event.Index));
        }
        server = new DataCollectServer(port).start();
        relaunch();
        // The server records a disconnect once the session is over, and waitFor polls for it.
        waitFor(server.m_received, "disconnect");
        assertEquals(0, DataCollectImpl.getDBHelper().getDBSize());
        List<String> received = new ArrayList<String>();
        for (GenericRecord event : server.m_events) {
            received.add(event.get("Index").toString());
        }
        // Same events in the same order, so nothing was lost, duplicated or reordered during
        // upload.
        assertEquals(ids, received);
        assertEquals("connect", server.m_received.get(0));
        assertTrue(server.m_received.toString(), server.m_received.containsAll(
                Arrays.asList("data 1/2 enc", "data 2/2 enc", "data 1/1 enc", "config enc")));
        // Six messages: the connect, the four listed, and the disconnect awaited above.
        assertEquals(6, server.m_received.size());

        // Fewer than 20 events and a send just now: the next launch sends nothing.
        AnalysisUtil.onEvent(app, 233, Short.valueOf((short) 202), "");
        relaunch();
        // A fixed sleep is used because the test checks that nothing arrives.
        Thread.sleep(1500);
        // Still six messages, so no new session reached the server.
        assertEquals(6, server.m_received.size());
        assertEquals("[233/202]", rows().toString());
    }

    @Test
    public void configAnswerThatDisablesCollectionStopsIt() throws Exception {
        server = new DataCollectServer(port).start();
        // Sets the server's config answer; the test then expects collection to be switched off.
        server.setConfig(2001, "0");
        AnalysisUtil.onResume(app, 233);
        waitForLog("getconfig ack");
        // The config answer has switched collection off in the stored user data.
        assertFalse(UserData.getEnable(app));

        // The session ends without a disconnect, and 20 new events do not start another.
        for (int i = 0; i < 20; i++) {
            AnalysisUtil.onEvent(app, 233, Short.valueOf((short) 201), "");
        }
        relaunch();
        Thread.sleep(1500);
        // Only the first launch's connect is seen.
        assertEquals(1, Collections.frequency(server.m_received, "connect"));
        assertFalse(server.m_received.toString(), server.m_received.contains("disconnect"));
        // The 20 events stay stored because no upload ran.
        assertEquals(20, DataCollectImpl.getDBHelper().getDBSize());
    }

    private static void relaunch() {
        // Shuts analytics down and resumes it, as a fresh app start would.
        DataCollect.onDestroy(RuntimeEnvironment.getApplication());
        AnalysisUtil.onResume(RuntimeEnvironment.getApplication(), 233);
    }

    private static void waitFor(List<String> list, String item) throws InterruptedException {
        // Polls every 50 ms, at most 400 times, which is about 20 seconds.
        for (int i = 0; i < 400 && !list.contains(item); i++) {
            Thread.sleep(50);
        }
        // The failure message shows the list, so a timeout reveals what did arrive.
        assertTrue(list + " lacks " + item, list.contains(item));
    }

    /** Waits for DataCollect's log line that starts with msg. */
    private static void waitForLog(String msg) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // Each pass scans every DataCollect log line captured so far, so a line logged before
            // the call also counts.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DataCollect")) {
                if (item.msg.startsWith(msg)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no log " + msg);
    }

    private static List<String> rows() {
        List<String> list = new ArrayList<String>();
        DCEvent[] events = DataCollectImpl.getDBHelper().readFromDB(0, 1000);
        // Guards against a null result, which gives an empty list.
        for (int i = 0; events != null && i < events.length; i++) {
            list.add(events[i].ContextID + "/" + events[i].EventID);
        }
        return list;
    }
}
