/*
 * Exercises the app lock end to end under Robolectric. The lock tile's app list writes rows into
 * the lock content provider. The background service watches which package is newest in the usage
 * stats and puts a lock window over a locked one. Helpers fake the foreground app, install
 * launcher apps, seed a lock row and start the service, and they poll the window manager because
 * the service watches on its own thread. Each test saves a PIN, pattern or trained motion
 * signature first, then checks unlocking, wrong tries, the back key, the stop broadcast,
 * destruction or a missing overlay permission.
 */
package com.melrolia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.draterex.airsigengmulti.ASEngine;
import com.google.common.util.concurrent.MoreExecutors;
import com.melrolia.safebox.activity.AppsLockActivity;
import com.melrolia.safebox.activity.MainActivity;
import com.melrolia.safebox.activity.SettingsPermissionActivity;
import com.melrolia.safebox.applock.AppLockService;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.lock.pwdchecker.PwdChecker;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.applock.ApplockDataProvider;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/** Jobs J14 (choose apps to lock) and J15 (the lock window over a locked app). */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTask work runs at once on the calling thread, so one idle of the main looper is
        // enough for loading started by the screens to finish.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
        // Overlay drawing is allowed by default so the service can add its window; the
        // no-permission test turns it off again.
        ShadowSettings.setCanDrawOverlays(true);
        // The launcher is in front from the start, so no locked app is covered until a test moves
        // one forward.
        foreground("com.android.launcher");
        // Notes and Messages are real launcher entries; the list test adds a third app through a
        // bare resolve info.
        installLauncherApp("com.example.notes", "Notes");
        installLauncherApp("com.android.mms", "Messages");
    }

    /**
     * Registers an activity named pkg.Main with a plain-text label and a MAIN/LAUNCHER filter, so
     * launcher queries find it like an installed app.
     */
    private void installLauncherApp(String pkg, String label) {
        ComponentName name = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /**
     * Counts foreground calls; it is added to the clock so each usage entry is newer than the one
     * before.
     */
    private long lastUsed;

    /** Puts pkg in front: the newest usage stats entry. */
    private void foreground(String pkg) {
        // Example: two calls in the same millisecond t get t+1 and t+2, so the later package is
        // always the newest.
        long now = System.currentTimeMillis() + ++lastUsed;
        // The entry spans from time zero to the largest long, so it lies inside any queried time
        // range.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(now).build());
    }

    /**
     * Runs every task posted to the main looper so far, including the follow-up work of clicks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the package (column 1) and the stored launch intent (column 2) of each lock row as
     * "pkg intent;"; with no rows the result is the empty string.
     */
    private String lockedRows() {
        Cursor c = app.getContentResolver().query(ApplockDataProvider.URI_APPLOCK, null, null, null, null);
        String rows = "";
        while (c.moveToNext()) {
            rows += c.getString(1) + " " + c.getString(2) + ";";
        }
        c.close();
        return rows;
    }

    @Test
    public void lockTileListsAppsAndLocksOne() {
        ResolveInfo styled = new ResolveInfo();
        styled.activityInfo = new ActivityInfo();
        styled.activityInfo.packageName = "com.example.paint";
        styled.activityInfo.name = "com.example.paint.Main";
        styled.activityInfo.applicationInfo = new ApplicationInfo();
        styled.filter = new IntentFilter(Intent.ACTION_MAIN);
        styled.filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A bold label checks that styled app names are still listed by their text.
        styled.nonLocalizedLabel = Html.fromHtml("<b>Paint</b>");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), styled);
        app.getSharedPreferences("permission_tips_data", 0).edit()
                .putBoolean(AppsLockActivity.LOCK_SETTINGS_NEVER_SHOW, true).commit();
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("launchByMyself", true)).setup().get();
        main.findViewById(R.id.main_page_lock).performClick();
        idle();
        // The tile starts the lock screen for a result, and the screen is built from that intent.
        Activity lock = AppStartTest.open(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals(AppsLockActivity.class, lock.getClass());
        idle();

        ListView list = (ListView) lock.findViewById(R.id.app_list);
        // Five rows: the three apps at positions 2 to 4 (Messages, Paint, Notes) and two rows
        // before them.
        assertEquals(5, list.getAdapter().getCount());
        View messages = list.getAdapter().getView(2, null, list);
        assertTrue(AppStartTest.hasText(messages, "Messages"));
        assertTrue(AppStartTest.hasText(list.getAdapter().getView(3, null, list), "Paint"));
        assertTrue(AppStartTest.hasText(list.getAdapter().getView(4, null, list), "Notes"));

        // Clicking the Messages row's selector locks it; the first row then counts one app and
        // Messages shows at position 1.
        messages.findViewById(R.id.apps_is_selected).performClick();
        idle();
        assertTrue(AppStartTest.hasText(list.getAdapter().getView(0, null, list), "1 app"));
        assertTrue(AppStartTest.hasText(list.getAdapter().getView(1, null, list), "Messages"));
        Intent launch = new Intent().setClassName("com.android.mms", "com.android.mms.Main");
        // The row stores the app's launch intent as a string; here the same component is built by
        // hand to compare.
        assertEquals("com.android.mms " + launch + ";", lockedRows());
        // Locking the first app starts the service and schedules an alarm.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppLockService.class.getName(), service.getComponent().getClassName());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());

        // Unselecting the same row removes the only lock row, cancels the alarm and sends the stop
        // action as the last broadcast.
        list.getAdapter().getView(1, null, list).findViewById(R.id.apps_is_selected).performClick();
        idle();
        assertEquals("", lockedRows());
        assertNull(shadowOf(am).getNextScheduledAlarm());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.melrolia.safebox.applock.stopservice", sent.get(sent.size() - 1).getAction());
    }

    /**
     * Seeds one lock row in the shape the list writes, then builds the service from the very
     * intent the start helper sent, running create and one start command (flags 0, start id 1).
     */
    private AppLockService startService(String lockedPkg) {
        ContentValues row = new ContentValues();
        row.put("app_packagename", lockedPkg);
        row.put("app_type", new Intent().setClassName(lockedPkg, lockedPkg + ".Main").toString());
        app.getContentResolver().insert(ApplockDataProvider.URI_APPLOCK, row);
        AppLockUtil.startAppLockService(app);
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(AppLockService.class, intent).create().startCommand(0, 1).get();
    }

    @After
    public void stopService() {
        // Stopping after every test ends the watch, so it cannot cover windows in the next test.
        AppLockUtil.stopAppLockService(app);
        idle();
    }

    /** Waits for the service's watch thread to add (true) or remove (false) the lock window. */
    private View lockWindow(boolean shown) throws InterruptedException {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Polls up to 40 rounds 100 ms apart, about four seconds, idling the main looper each
        // round so work posted by the watch runs.
        for (int i = 0; i < 40; i++) {
            idle();
            List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
            // Stops as soon as the view list is non-empty when a window is wanted, or empty when
            // none is; the newest added view is taken as the lock window.
            if (views.isEmpty() != shown) {
                return shown ? views.get(views.size() - 1) : null;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(shown ? "no lock window" : "lock window stays ");
    }

    @Test
    public void pinLockCoversLockedApp() throws Exception {
        // Numeric quality makes the saved secret a PIN, so the window asks for a PIN.
        PwdChecker.savePassword(app, "2468", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, false);
        startService("com.android.mms");
        foreground("com.android.mms");
        View window = lockWindow(true);
        assertTrue(AppStartTest.hasText(window, "Enter your PIN"));
        EditText entry = (EditText) window.findViewById(R.id.password_entry);
        // A wrong PIN keeps the window up and shows the retry text.
        entry.setText("1111");
        window.findViewById(R.id.next_button).performClick();
        idle();
        assertTrue(AppStartTest.hasText(window, "Wrong, try again"));
        entry.setText("2468");
        window.findViewById(R.id.next_button).performClick();
        // The right PIN removes the window, and it stays away a second later while Messages is
        // still in front.
        lockWindow(false);
        Thread.sleep(1000);
        lockWindow(false);

        // Leaving through the launcher and coming back locks Messages again.
        foreground("com.android.launcher");
        Thread.sleep(1000);
        foreground("com.android.mms");
        window = lockWindow(true);
        // Back on the lock window sends the user home instead of uncovering the app.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        foreground("com.android.launcher");
        lockWindow(false);
        foreground("com.android.mms");
        lockWindow(true);
    }

    @Test
    public void onlyTheAppsOwnStopBroadcastStopsTheService() throws Exception {
        PwdChecker.savePassword(app, "2468", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, false);
        AppLockService service = startService("com.android.mms");
        // The stop action is sent from another package's context; the service must ignore it and
        // keep locking.
        app.createPackageContext("com.example.notes", 0).sendOrderedBroadcast(
                new Intent("com.melrolia.safebox.applock.stopservice"), null);
        idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        foreground("com.android.mms");
        lockWindow(true);
        // The app's own stop helper does stop it.
        AppLockUtil.stopAppLockService(app);
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyedServiceLeavesNoLockWindowNorWatch() throws Exception {
        PwdChecker.savePassword(app, "2468", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, false);
        AppLockService service = startService("com.android.mms");
        foreground("com.android.mms");
        lockWindow(true);
        // Destroying the service removes the window, and Messages leaving and returning for 1.5 s
        // brings no new window, so the watch has ended too.
        service.onDestroy();
        lockWindow(false);
        foreground("com.android.launcher");
        Thread.sleep(1000);
        foreground("com.android.mms");
        Thread.sleep(1500);
        lockWindow(false);
    }

    @Test
    public void fiveWrongPinsBlockThirtySeconds() throws Exception {
        PwdChecker.savePassword(app, "2468", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, false);
        startService("com.android.mms");
        foreground("com.android.mms");
        View window = lockWindow(true);
        EditText entry = (EditText) window.findViewById(R.id.password_entry);
        // Five wrong PINs in a row.
        for (int i = 0; i < 5; i++) {
            entry.setText("1111");
            window.findViewById(R.id.next_button).performClick();
            idle();
        }
        // The entry is blocked for 30 seconds: 5 seconds in, the text reads 25 seconds left, and
        // after 26 more (31 in all) the entry is enabled and asks for the PIN again.
        assertFalse(entry.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppStartTest.hasText(window, "Try again in 25 seconds"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertTrue(entry.isEnabled());
        assertTrue(AppStartTest.hasText(window, "Enter your PIN"));
    }

    /** Draws cells (row * 3 + column) on the lock window's pattern with one finger. */
    private static void draw(View window, int... cells) {
        View pattern = window.findViewById(R.id.lockPattern);
        // The pattern is taken as the largest square centered in the view, split into a 3 by 3
        // grid.
        float grid = Math.min(pattern.getWidth(), pattern.getHeight());
        float left = pattern.getLeft() + (pattern.getWidth() - grid) / 2;
        float top = pattern.getTop() + (pattern.getHeight() - grid) / 2;
        // Runs cells.length + 1 times: down on the first cell, a move on each later cell, then up
        // on the last cell again, whose index Math.min clamps.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each touch hits a cell's center: cell 5 is column 2, row 1, so x = left + 2.5 * grid
            // / 3 and y = top + 1.5 * grid / 3.
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    left + grid / 3 * (cell % 3 + 0.5f), top + grid / 3 * (cell / 3 + 0.5f), 0));
        }
        idle();
    }

    @Test
    public void patternLockCoversLockedApp() throws Exception {
        // The pattern is saved as the digit string 0125 with pattern quality; as cells that is the
        // top row, then middle right.
        PwdChecker.savePassword(app, "0125", DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, false);
        startService("com.android.mms");
        foreground("com.android.mms");
        View window = lockWindow(true);
        assertTrue(AppStartTest.hasText(window, "Draw your pattern"));
        // 0, 3, 6, 7 runs down the left column and one step right, so it fails; 0, 1, 2, 5 matches
        // and unlocks.
        draw(window, 0, 3, 6, 7);
        assertTrue(AppStartTest.hasText(window, "Wrong, try again"));
        draw(window, 0, 1, 2, 5);
        lockWindow(false);
    }

    @Test
    public void withoutOverlayPermissionNotificationOpensItsSetting() throws Exception {
        // Without overlay permission the service shows no window and posts a notification instead.
        ShadowSettings.setCanDrawOverlays(false);
        PwdChecker.savePassword(app, "2468", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, false);
        startService("com.android.mms");
        foreground("com.android.mms");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = null;
        // Polls about four seconds for the notification posted under the id R.layout.spinner_item.
        for (int i = 0; i < 40 && note == null; i++) {
            Thread.sleep(100);
            note = shadowOf(nm).getNotification(R.layout.spinner_item);
        }
        assertNotNull(note);
        lockWindow(false);
        // The notification's tap intent opens a screen that passes straight on to the system
        // overlay-permission setting.
        Activity permission = AppStartTest.open(shadowOf(note.contentIntent).getSavedIntent());
        assertEquals(SettingsPermissionActivity.class, permission.getClass());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(permission).getNextStartedActivity().getAction());
    }

    /** Moves the phone: one second of accelerometer and gyroscope samples, shaped by wave. */
    private static void move(SensorManager sm, int wave) {
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Twenty samples 50 ms apart (timestamps are in nanoseconds) cover 0 to 0.95 s.
        for (int i = 0; i < 20; i++) {
            // v is zero at both i = 0 and i = 19, giving wave half-waves: wave 2 is one full sine,
            // wave 5 two and a half.
            float v = (float) Math.sin(i * wave * Math.PI / 19);
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                    .setValues(new float[] {v, -v, v / 2}).setTimestamp(i * 50000000L).build());
            // The accelerometer keeps a steady 9.8 on y, like gravity, with the swing on x and z.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                    .setValues(new float[] {3 * v, 9.8f, -2 * v}).setTimestamp(i * 50000000L).build());
        }
    }

    /**
     * Adds an accelerometer and a gyroscope to the given context's sensor manager and returns that
     * manager.
     */
    private static SensorManager sensors(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        return sm;
    }

    /** Touch and hold the lock window's finger mark while the phone moves. */
    private static void sign(View window, SensorManager sm, int wave) {
        // The finger-mark touch brackets the movement, so all samples fall inside one press.
        View touch = window.findViewById(R.id.imageView_touch);
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        move(sm, wave);
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void motionLockCoversLockedApp() throws Exception {
        // Reporting both sensor features and adding the sensors lets the motion lock run here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        SensorManager sm = sensors(app);
        ASEngine engine = new ASEngine(app, app.getString(R.string.draterex_license), Utils.DB_DIR);
        // Three recordings of the same wave-2 motion train action 0 of the engine, and the result
        // is then saved as the lock.
        for (int i = 0; i < 3; i++) {
            engine.startRecordSensor();
            move(sm, 2);
            engine.completeRecordSensorToTrainAction(0);
        }
        PwdChecker.saveDrateRexData(app);

        AppLockService service = startService("com.android.mms");
        // The sensors are added again through the service's context, so the samples go through the
        // service's manager instead of the app's.
        sm = sensors(service);
        foreground("com.android.mms");
        View window = lockWindow(true);
        // A wave-5 motion does not match the trained wave 2.
        sign(window, sm, 5);
        assertTrue(AppStartTest.hasText(window, "Does not match"));
        // Waits 1.5 s before signing again, then idles the main looper for work posted meanwhile.
        Thread.sleep(1500);
        idle();
        // The trained motion matches and the window goes away.
        sign(window, sm, 2);
        assertTrue(AppStartTest.hasText(window, "Matched"));
        lockWindow(false);
    }
}
