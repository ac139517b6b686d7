/*
 * Drives the lock flow under Robolectric. AppLoader starts the lock screen for a result, the tests
 * set or confirm a PIN, pattern or password on it, and the result is handed back to AppLoader to
 * see what it starts next. Before each test, freshSafe points the database folder at this run's
 * storage and resets the process-wide key guard, and the privacy-statement and tutorial flags are
 * set. A test therefore starts with no lock, or with one it saves through PwdChecker. Input
 * helpers type into the password field, pick from the chooser list or draw patterns with touch
 * events at cell centres, and each idles so the header is current before it is read.
 */
package com.melrolia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.activity.AppLoader;
import com.melrolia.safebox.activity.MainActivity;
import com.melrolia.safebox.applock.AppLockService;
import com.melrolia.safebox.lock.pwdchecker.PwdChecker;
import com.melrolia.safebox.lock.widget.LockPatternView;
import com.melrolia.safebox.service.SafeboxKeyGuard;
import com.melrolia.safebox.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs J3, J4: set a lock on the lock screen and unlock with it; lockout; re-lock. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * The AppLoader of the current launch and the lock intent it started; unlockResult feeds the
     * lock screen's result back through both.
     */
    private Activity loader;
    private Intent lockIntent;

    @Before
    public void skipFirstRunScreens() {
        // Run first, so every test starts without lock state from an earlier test.
        freshSafe();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RuntimeEnvironment.getApplication().getSharedPreferences("permission_tips_data", 0).edit()
                .putBoolean("never_show_privacy_statement", true).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("first_tutorial", 0).edit()
                .putBoolean("first_tutorial", true).commit();
    }

    /** No lock set yet: a fresh safe database and key guard. */
    static void freshSafe() {
        // a fresh safe database on this test's storage (the path is kept from the first test run)
        Utils.DB_DIR = new File(Environment.getExternalStorageDirectory(), Utils.DIR_NAME).getPath();
        try { // the keyguard is one per process: a fresh one on this test's application
            java.lang.reflect.Field keyGuard = SafeboxKeyGuard.class.getDeclaredField("sInstance");
            keyGuard.setAccessible(true);
            keyGuard.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of leaving the old key guard in place.
            throw new AssertionError(e);
        }
    }

    /** The launcher starts AppLoader, which starts the lock screen; returns that screen. */
    private Activity launchLock() {
        // setup runs the lifecycle up to resume, by which point AppLoader has asked for the lock.
        loader = Robolectric.buildActivity(AppLoader.class).setup().get();
        lockIntent = shadowOf(loader).getNextStartedActivityForResult().intent;
        // Cleared, so unlockResult reads only what AppLoader starts after the result arrives.
        shadowOf(loader).clearNextStartedActivities();
        // The lock screen gets a copy, so it cannot change the intent that receiveResult matches
        // later.
        return AppStartTest.open(new Intent(lockIntent));
    }

    /** Hands the lock screen's result to AppLoader; returns what AppLoader starts next. */
    private Intent unlockResult(Activity lock) {
        assertTrue(lock.isFinishing());
        // Passes on the lock screen's own result code; with RESULT_OK AppLoader starts the main
        // screen, and after a cancel it starts nothing, so null is returned.
        shadowOf(loader).receiveResult(lockIntent, shadowOf(lock).getResultCode(), null);
        ShadowActivity.IntentForResult next = shadowOf(loader).getNextStartedActivityForResult();
        shadowOf(loader).clearNextStartedActivities();
        return next == null ? null : next.intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the field and presses next, which is one step of a PIN or password entry.
     */
    static void enter(Activity a, String text) {
        ((TextView) a.findViewById(R.id.password_entry)).setText(text);
        click(a, R.id.next_button);
    }

    static String header(Activity a) {
        return ((TextView) a.findViewById(R.id.headerText)).getText().toString();
    }

    /**
     * Joins the chooser's item titles into one string, such as [Pattern, PIN, Password].
     */
    private static String choices(Activity lock) {
        ListView list = (ListView) lock.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return titles.toString();
    }

    static void choose(Activity lock, String title) {
        ListView list = (ListView) lock.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every matching row is clicked, each with a view freshly built from the adapter.
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle();
    }

    /** Draws through the given cells (row * 3 + column) of the lock screen's pattern view. */
    private static void draw(Activity lock, int... cells) {
        LockPatternView view = (LockPatternView) lock.findViewById(R.id.lockPattern);
        // Each cell is a third of the view's shorter side, and the grid is centred in the view;
        // cell c sits at column c % 3 and row c / 3. For example, cell 5 is row 1, column 2, so
        // its touch lands at left + 2.5 size, top + 1.5 size.
        float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float left = at[0] + (view.getWidth() - 3 * size) / 2, top = at[1] + (view.getHeight() - 3 * size) / 2;
        // All events share one timestamp; the first is DOWN, the rest are MOVE, and an UP at the
        // last cell ends the pattern.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = left + size * (cells[i] % 3 + 0.5f), y = top + size * (cells[i] / 3 + 0.5f);
            lock.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) {
                lock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    /**
     * Finds only fields declared on the object's own class, private ones included; inherited
     * fields are not found.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void firstRunSetsPinAndOpensMainScreen() throws Exception {
        Activity lock = launchLock();
        assertTrue(AppStartTest.hasText(lock.findViewById(android.R.id.content), lock.getString(R.string.identity_check_desc)));
        // After the intro, the chooser lists the lock types.
        click(lock, R.id.next_button);

        assertEquals("[Pattern, PIN, Password]", choices(lock)); // no fingerprint; no gyroscope here
        choose(lock, "PIN");

        // Three digits are too short for the 4-digit minimum.
        enter(lock, "123");
        assertEquals(lock.getString(R.string.lockpassword_pin_too_short, 4), header(lock));
        enter(lock, "1234");
        // A different second entry fails the confirm, and nothing is saved.
        enter(lock, "5678");
        assertEquals(lock.getString(R.string.lockpassword_confirm_pins_dont_match), header(lock));
        assertFalse(PwdChecker.isPasswordSet(lock));
        enter(lock, "1234");
        enter(lock, "1234");

        click(lock, R.id.footerLeftButton); // skip the protection question
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertEquals(MainActivity.class.getName(), unlockResult(lock).getComponent().getClassName());

        // readData is not public and is static, so it is reached by reflection and invoked with a
        // null receiver.
        Method readData = AppLockService.class.getDeclaredMethod("readData", android.content.Context.class);
        readData.setAccessible(true);
        Object security = readData.invoke(null, lock); // the lock the app-lock service reads
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, field(security, "QUALITY"));
    }

    @Test
    public void nextLaunchConfirmsPinWithLockoutAndCancel() {
        // A PIN saved directly, with the protection first-load flag cleared, so the launch goes
        // straight to the confirm header.
        PwdChecker.savePassword(RuntimeEnvironment.getApplication(), "1234", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, false);
        SettingPreference.setProtection1stLoad(RuntimeEnvironment.getApplication(), false);

        Activity lock = launchLock();
        assertEquals(lock.getString(R.string.lockpassword_confirm_your_pin_header), header(lock));
        // The first wrong PIN shows the wrong message; four more make five and disable the field
        // with a 30-second countdown.
        enter(lock, "0000");
        assertEquals(lock.getString(R.string.lockpattern_need_to_unlock_wrong), header(lock));
        for (int i = 0; i < 4; i++) {
            enter(lock, "0000");
        }
        assertFalse(lock.findViewById(R.id.password_entry).isEnabled());
        assertEquals(lock.getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer, 30), header(lock));
        // Advancing the looper 30 seconds ends the lockout.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertTrue(lock.findViewById(R.id.password_entry).isEnabled());
        enter(lock, "1234");
        assertEquals(MainActivity.class.getName(), unlockResult(lock).getComponent().getClassName());

        // Both the cancel button and back end the lock screen without a result that starts
        // anything.
        lock = launchLock();
        click(lock, R.id.cancel_button);
        assertEquals(null, unlockResult(lock));
        lock = launchLock();
        lock.onBackPressed();
        assertEquals(null, unlockResult(lock));
    }

    @Test
    public void rotationKeepsLockoutAndNextStep() {
        PwdChecker.savePassword(RuntimeEnvironment.getApplication(), "1234", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, false);
        SettingPreference.setProtection1stLoad(RuntimeEnvironment.getApplication(), false);
        // Built directly on the lock screen with the instruction action, so recreate stands in for
        // rotation.
        ActivityController<com.melrolia.safebox.lock.pwdchecker.MainActivity> rotated = Robolectric.buildActivity(
                com.melrolia.safebox.lock.pwdchecker.MainActivity.class, new Intent("com.melrolia.safebox.identitycheck.instruction")).setup();
        for (int i = 0; i < 5; i++) {
            enter(rotated.get(), "0000");
        }
        // The lockout from five wrong PINs survives recreation.
        Activity lock = rotated.recreate().get();
        assertFalse(lock.findViewById(R.id.password_entry).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        enter(lock, "1234");
        lock = rotated.recreate().get(); // on the chooser: the PIN is asked again, then the chooser returns
        enter(lock, "1234");
        assertEquals("[Pattern, PIN, Password]", choices(lock));
        choose(lock, "Pattern");
        // Drawn twice, for entry and confirm, to set a four-cell pattern.
        draw(lock, 0, 1, 2, 5);
        draw(lock, 0, 1, 2, 5);

        // In confirm mode, five wrong patterns start a lockout that survives recreation, so the
        // right pattern drawn during it leaves the screen open.
        rotated = Robolectric.buildActivity(com.melrolia.safebox.lock.pwdchecker.MainActivity.class,
                new Intent("com.melrolia.safebox.identitycheck.confirm")).setup();
        for (int i = 0; i < 5; i++) {
            draw(rotated.get(), 0, 1, 2, 4);
        }
        lock = rotated.recreate().get();
        draw(lock, 0, 1, 2, 5);
        assertFalse(lock.isFinishing());
    }

    @Test
    public void patternIsSetAndConfirmed() {
        Activity lock = launchLock();
        click(lock, R.id.next_button);
        choose(lock, "Pattern");
        // Three cells are too few; four are enough.
        draw(lock, 0, 1, 2);
        assertEquals(lock.getString(R.string.lockpattern_recording_incorrect_too_short), header(lock));
        draw(lock, 0, 1, 2, 5);
        assertEquals(lock.getString(R.string.lockpattern_need_to_confirm), header(lock));
        draw(lock, 0, 1, 2, 5);
        click(lock, R.id.footerLeftButton);
        assertEquals(MainActivity.class.getName(), unlockResult(lock).getComponent().getClassName());

        lock = launchLock();
        draw(lock, 0, 1, 2, 4);
        assertEquals(lock.getString(R.string.lockpattern_need_to_unlock_wrong), header(lock));
        for (int i = 0; i < 4; i++) {
            draw(lock, 0, 1, 2, 4);
        }
        TextView footer = (TextView) lock.findViewById(R.id.footerText);
        String countdown = lock.getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer, 30);
        // The footer counts down, so any number from 20 to 39 is accepted in place of 30.
        assertTrue(footer.getText().toString().matches(countdown.replace("30", "[23][0-9]")));
        draw(lock, 0, 1, 2, 5); // ignored while locked out
        assertFalse(lock.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        draw(lock, 0, 1, 2, 5);
        assertEquals(MainActivity.class.getName(), unlockResult(lock).getComponent().getClassName());
    }

    @Test
    public void mainScreenLocksAgainAfterTimeoutAndScreenOff() {
        PwdChecker.savePassword(RuntimeEnvironment.getApplication(), "1234", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, false);
        SettingPreference.setProtection1stLoad(RuntimeEnvironment.getApplication(), false);
        // The idle timeout is 30 seconds.
        SettingPreference.setTimeout(RuntimeEnvironment.getApplication(), 30000);
        Activity lock = launchLock();
        enter(lock, "1234");
        Intent start = unlockResult(lock);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        Activity main = controller.get();

        // After 20 seconds a touch resets the timer; 20 more seconds, 40 in total but 20 since the
        // touch, start no lock.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)); // kickdog
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        // 11 more seconds make 31 since the touch, past the 30-second timeout, so the main screen
        // asks for the lock again.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        Intent relock = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.melrolia.safebox.identitycheck.confirm_with_fake", relock.getAction());

        shadowOf(main).receiveResult(relock, Activity.RESULT_OK, null);
        controller.pause().resume(); // back from the lock screen: no new lock
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        // A second OK result, then screen off: the next resume locks again.
        shadowOf(main).receiveResult(relock, Activity.RESULT_OK, null);
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        controller.pause().resume();
        assertEquals(relock.getAction(), shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void settingsChangesPinToPassword() {
        PwdChecker.savePassword(RuntimeEnvironment.getApplication(), "1234", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, false);
        SettingPreference.setProtection1stLoad(RuntimeEnvironment.getApplication(), false);
        // With a gyroscope feature present, the chooser gains a fourth entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);

        // The instruction action first confirms the current PIN, then shows the chooser.
        Activity lock = AppStartTest.open(new Intent("com.melrolia.safebox.identitycheck.instruction"));
        enter(lock, "1234");
        assertEquals("[Pattern, PIN, Password, " + lock.getString(R.string.unlock_set_unlock_draterex_title) + "]", choices(lock));
        choose(lock, "Password");
        enter(lock, "abcdef");
        // Letters alone are rejected because a digit is required.
        assertEquals(lock.getString(R.string.lockpassword_password_requires_digit), header(lock));
        enter(lock, "abc123");
        enter(lock, "abc123");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, PwdChecker.getQuality(lock));
        // The saved password reads back exactly as typed.
        assertEquals("abc123", PwdChecker.getPwd(lock, false));

        // The system set-new-password action opens the chooser with the select-lock title.
        lock = AppStartTest.open(new Intent("android.app.safebox.action.SET_NEW_PASSWORD"));
        assertEquals(lock.getString(R.string.title_select_lock), lock.getTitle());
    }
}
