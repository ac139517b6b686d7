/*
 * Robolectric tests of the settings jobs: lock timeout, switching the lock from PIN to pattern,
 * handing off to a separate identity-check package, a decoy password that opens a decoy space, and
 * a password-protection question reached by PIN or fingerprint. installed() resets the stored lock
 * and key guard, marks the privacy statement and tutorial as seen and saves the numeric PIN 1234
 * before each test; forgetLock repeats the reset afterwards. Static helpers drive the UI as a user
 * would: type and tap Next, unlock from an intent, open Settings from the launcher through the
 * drawer, click a preference by key and draw a lock pattern, idling the main looper after each
 * step.
 */
package com.melrolia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolia.safebox.activity.AppLoader;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.MainFakeActivity;
import com.melrolia.safebox.activity.SettingActivity;
import com.melrolia.safebox.lock.pwdchecker.FlowControl;
import com.melrolia.safebox.lock.pwdchecker.PwdChecker;
import com.melrolia.safebox.lock.pwdchecker.SetPwdProtectionFragment;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.service.SafeboxKeyGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Settings jobs: timeout, change the lock, decoy password, protection question. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The safe's database lies at a fixed path and the key guard is a singleton: both outlive a test. */
    @After
    public void forgetLock() {
        // Deleting every Security row removes the stored lock.
        RuntimeEnvironment.getApplication().getContentResolver().delete(Safebox.Security.CONTENT_URI, null, null);
        // Nulling the singleton makes the next test build a fresh key guard.
        ReflectionHelpers.setStaticField(SafeboxKeyGuard.class, "sInstance", null);
    }

    @Before
    public void installed() {
        // Resetting first as well clears state that an earlier test class may have left.
        forgetLock();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Marking the privacy statement and tutorial as seen keeps them from showing during the
        // tests.
        RuntimeEnvironment.getApplication().getSharedPreferences("permission_tips_data", 0).edit()
                .putBoolean("never_show_privacy_statement", true).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("first_tutorial", 0).edit()
                .putBoolean("first_tutorial", true).commit();
        // Every test starts with the numeric PIN 1234.
        PwdChecker.savePassword(RuntimeEnvironment.getApplication(), "1234",
                DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, false);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the password entry of the activity and taps Next. */
    static void enter(Activity activity, String text) {
        ((TextView) activity.findViewById(R.id.password_entry)).setText(text);
        // Tapping Next and idling lets the lock screen handle the entry before the caller asserts.
        activity.findViewById(R.id.next_button).performClick();
        idle();
    }

    /** Enters a PIN on the lock screen that intent opens; returns the lock screen. */
    static Activity enterPin(Intent intent, String pin) {
        // A copy of the intent is opened, so the caller's intent stays as it was.
        Activity lock = AppStartTest.open(new Intent(intent));
        enter(lock, pin);
        return lock;
    }

    /** Starts the app from the launcher, unlocks with pin and opens Settings from the drawer. */
    static ActivityController<SettingActivity> openSettings() {
        SettingPreference.setProtection1stLoad(RuntimeEnvironment.getApplication(), false); // offer skipped before
        // AppLoader asks for the lock with startActivityForResult; the helper opens that lock
        // screen itself, enters the PIN and hands the lock's result code back to the loader.
        Activity loader = Robolectric.buildActivity(AppLoader.class).setup().get();
        Intent lockIntent = shadowOf(loader).getNextStartedActivityForResult().intent;
        Activity lock = enterPin(lockIntent, "1234");
        shadowOf(loader).receiveResult(lockIntent, shadowOf(lock).getResultCode(), null);
        // After the result the loader starts the main screen, which is then opened.
        Activity main = AppStartTest.open(shadowOf(loader).getNextStartedActivity());
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer position 1 opens Settings; the started intent is used to build SettingActivity.
        drawer.performItemClick(null, 1, 1);
        // A controller is returned so callers can pause and resume the activity, not just read it.
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Clicks the preference row with key in the preference list the activity shows. */
    static void clickPreference(Activity activity, String key) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Rows that are not Preferences are skipped; AssertionError is thrown when no row has the
        // key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Draws cells (row * 3 + column) on the lock pattern of the activity, as one stroke. */
    static void draw(Activity activity, int... cells) {
        View view = activity.findViewById(R.id.lockPattern);
        // Cells are a third of the shorter side and the 3×3 grid is centred; for a 300×400 view,
        // cell is 100, left 0, top 50, and cell 5 (row 1, column 2) is touched at x 250, y 200.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - 3 * cell) / 2;
        float top = (view.getHeight() - 3 * cell) / 2;
        // The loop runs cells.length + 1 times: DOWN on the first cell, MOVE on each later one,
        // then UP on the last cell again because the index is clamped; 0, 1, 2, 5 gives DOWN 0,
        // MOVE 1, MOVE 2, MOVE 5, UP 5.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action,
                    left + cell * (c % 3 + 0.5f), top + cell * (c / 3 + 0.5f), 0));
        }
        idle();
    }

    @Test
    public void timeoutOneMinuteLocksAfterAMinute() {
        // Starting at 300000 ms, five minutes, makes picking one minute a real change.
        SettingPreference.setTimeout(RuntimeEnvironment.getApplication(), 300000);
        Activity settings = openSettings().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("list");
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Row 0 of the list is the timeout preference; item 1 in its dialog is one minute, 60000
        // ms.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.dismiss(); // the preference posts its own dismiss to the dialog's decor view, which never runs here
        idle();
        assertEquals(60000, SettingPreference.getTimeout(settings));
        assertEquals("1 minute", ((ListPreference) fragment.findPreference("timeout_preference")).getSummary());

        // Clearing leaves only an activity started by the timeout to be seen.
        shadowOf(settings).clearNextStartedActivities();
        // At 59 s nothing has started; one more second reaches the minute and the confirm lock
        // starts for result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf(settings).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("com.melrolia.safebox.identitycheck.confirm_with_fake",
                shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void changeLockFromPinToPattern() {
        Activity settings = openSettings().get();
        clickPreference(settings, "authentication_preference");
        // Changing the lock first asks for the current PIN.
        Activity lock = enterPin(shadowOf(settings).getNextStartedActivityForResult().intent, "1234");
        clickPreference(lock, "unlock_set_pattern");
        // The same pattern is drawn twice, once to set it and once to confirm it.
        draw(lock, 0, 1, 2, 5);
        draw(lock, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        // The confirm screen now shows a pattern and no PIN entry; a wrong pattern keeps it open
        // and the one set above returns RESULT_OK.
        Activity confirm = AppStartTest.open(new Intent("com.melrolia.safebox.identitycheck.confirm_with_fake"));
        assertNull(confirm.findViewById(R.id.password_entry));
        draw(confirm, 0, 1, 2, 4);
        assertFalse(confirm.isFinishing());
        draw(confirm, 0, 1, 2, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    }

    @Test
    public void changeLockWithIdentityCheckAppGoesThroughIt() {
        Activity settings = openSettings().get();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.melrolia.identitycheck";
        // Once a package with this name is installed, choosing the lock shows a dialog whose OK
        // starts that package's set_password action.
        shadowOf(settings.getPackageManager()).installPackage(info);
        clickPreference(settings, "authentication_preference");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("com.melrolia.identitycheck.set_password",
                shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void decoyPinOpensTheDecoySpace() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<SettingActivity> settings = openSettings();
        clickPreference(settings.get(), "disguise_pwd_preference");
        Intent intent = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        Activity lock = AppStartTest.open(new Intent(intent));
        // Next is first tapped with nothing typed, before any PIN is entered.
        lock.findViewById(R.id.next_button).performClick();
        idle();
        // Entering the real PIN as the decoy is refused, with a header saying it matches the true
        // password.
        enter(lock, "1234");
        assertEquals(lock.getString(R.string.fake_pwd_same_password_as_true),
                ((TextView) lock.findViewById(R.id.headerText)).getText().toString());
        enter(lock, "5678");
        enter(lock, "5678");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // getPwd(app, true) gives the decoy PIN and getPwd(app, false) the real one.
        assertEquals("5678", PwdChecker.getPwd(app, true));
        assertEquals("1234", PwdChecker.getPwd(app, false));
        shadowOf(settings.get()).receiveResult(intent, Activity.RESULT_OK, null);
        // Handing back the result and pausing then resuming lets the preference summary show the
        // decoy as on.
        settings.pause().resume();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentByTag("list");
        assertEquals(app.getString(R.string.setting_on), fragment.findPreference("disguise_pwd_preference").getSummary());

        Activity loader = Robolectric.buildActivity(AppLoader.class).setup().get();
        Intent lockIntent = shadowOf(loader).getNextStartedActivityForResult().intent;
        lock = enterPin(lockIntent, "5678");
        // The decoy PIN ends the lock with RESULT_FAKE, and the loader then opens
        // MainFakeActivity.
        assertEquals(BaseActivity.RESULT_FAKE, shadowOf(lock).getResultCode());
        shadowOf(loader).receiveResult(lockIntent, BaseActivity.RESULT_FAKE, null);
        Activity fake = AppStartTest.open(shadowOf(loader).getNextStartedActivity());
        shadowOf(fake).clearNextStartedActivities();
        assertEquals(MainFakeActivity.class, fake.getClass());
        fake.findViewById(R.id.main_page_image).performClick();
        fake.findViewById(R.id.main_page_passsword).performClick();
        idle();
        // Tapping the image and password tiles in the decoy space starts no activity.
        assertNull(shadowOf(fake).getNextStartedActivity());
    }

    @Test
    public void decoyChooserPassesOnUserAndFinger() {
        Activity lock = AppStartTest.open(new Intent("android.app.safebox.action.SET_NEW_PASSWORD").putExtra("fake_pwd", true));
        Bundle args = new Bundle();
        args.putBoolean("fake_pwd", true);
        args.putInt("user_id", 7);
        args.putInt("finger", 2);
        ((FlowControl) lock).gotoChooseLock(args);
        idle();
        Bundle next = lock.getFragmentManager().findFragmentById(android.R.id.content).getArguments();
        // The -1 defaults make a missing key show as -1 instead of passing.
        assertEquals("7/2", next.getInt("user_id", -1) + "/" + next.getInt("finger", -1));
    }

    @Test
    public void decoyEntryHiddenUnderMotionSignature() {
        // After PwdChecker.saveDrateRexData, the settings list shows no disguise_pwd_preference
        // row.
        PwdChecker.saveDrateRexData(RuntimeEnvironment.getApplication());
        Activity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("launchByMyself", true)).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("list");
        assertNull(fragment.findPreference("disguise_pwd_preference"));
    }

    @Test
    public void protectionQuestionLetsTheOwnerChooseANewLock() {
        Context app = RuntimeEnvironment.getApplication();
        Activity settings = openSettings().get();
        clickPreference(settings, "password_questions");
        Activity lock = enterPin(shadowOf(settings).getNextStartedActivityForResult().intent, "1234");
        View next = lock.findViewById(R.id.footerRightButton);
        ((Spinner) lock.findViewById(R.id.questions_list)).setSelection(4);
        idle();
        // Next stays disabled until both the answer and the custom question have text.
        assertFalse(next.isEnabled());
        ((TextView) lock.findViewById(R.id.answer_list)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done action on an empty answer does not finish the screen.
        assertFalse(lock.isFinishing()); // Done on the keyboard is refused like Next
        ((TextView) lock.findViewById(R.id.answer_list)).setText("Rex");
        assertFalse(next.isEnabled());
        ((TextView) lock.findViewById(R.id.questions_custom)).setText("Name of my dog?");
        assertTrue(next.isEnabled());
        next.performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        Activity confirm = AppStartTest.open(new Intent("com.melrolia.safebox.identitycheck.confirm_with_fake"));
        // Forgot password shows the saved question; the wrong answer "Max" does not open the lock
        // chooser, the right answer "Rex" does.
        confirm.findViewById(R.id.forget_pwd).performClick();
        idle();
        assertEquals("Name of my dog?", ((TextView) confirm.findViewById(R.id.questions_text)).getText().toString());
        ((TextView) confirm.findViewById(R.id.answer_list)).setText("Max");
        confirm.findViewById(R.id.footerRightButton).performClick();
        idle();
        assertNull(confirm.findViewById(android.R.id.list));
        ((TextView) confirm.findViewById(R.id.answer_list)).setText("Rex");
        confirm.findViewById(R.id.footerRightButton).performClick();
        idle();
        clickPreference(confirm, "unlock_set_pin");
        // The new PIN is entered twice, to set and confirm it, and replaces 1234.
        enter(confirm, "2468");
        enter(confirm, "2468");
        assertEquals("2468", PwdChecker.getPwd(app, false));
    }

    @Test
    public void fingerprintConfirmOpensTheQuestion() {
        // With a fingerprint saved, opening protection setup first starts the fingerprint check
        // for result.
        PwdChecker.saveFingerprint(RuntimeEnvironment.getApplication(), 7, 2, false);
        Activity lock = AppStartTest.open(new Intent("com.melrolia.safebox.identitycheck.set_protection"));
        Intent verify = shadowOf(lock).getNextStartedActivityForResult().intent;
        assertEquals("com.melrolia.fingerprintmanager.setfingerunlock", verify.getAction());
        // Returning RESULT_OK from that check keeps the activity open and shows
        // SetPwdProtectionFragment.
        shadowOf(lock).receiveResult(verify, Activity.RESULT_OK, new Intent());
        idle();
        assertFalse(lock.isFinishing());
        assertTrue(lock.getFragmentManager().findFragmentById(android.R.id.content) instanceof SetPwdProtectionFragment);
    }

    @Test
    public void forgotPasswordWithoutQuestionSaysNoneIsSet() {
        // With no protection question saved, Forgot password shows a notice dialog instead.
        Activity confirm = AppStartTest.open(new Intent("com.melrolia.safebox.identitycheck.confirm_with_fake"));
        confirm.findViewById(R.id.forget_pwd).performClick();
        idle();
        assertEquals(confirm.getString(R.string.setting_pwd_protection_notice),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void firstUnlockOffersTheQuestionOnceAndSkipTurnsItOff() {
        Context app = RuntimeEnvironment.getApplication();
        // The first unlock offers the protection question; the left footer button skips it, still
        // ends with RESULT_OK and turns the first-load flag off.
        Activity lock = enterPin(new Intent("com.melrolia.safebox.identitycheck.confirm_with_fake"), "1234");
        lock.findViewById(R.id.footerLeftButton).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertFalse(SettingPreference.getProtection1stLoad(app));
        // On the second unlock nothing is offered: the PIN alone ends the screen with RESULT_OK.
        lock = enterPin(new Intent("com.melrolia.safebox.identitycheck.confirm_with_fake"), "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }
}
