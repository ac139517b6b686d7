/*
 * Walks the app's start path the way a user would: each screen is built from the intent the
 * previous one started. Dialogs, buttons and the lock screen helpers move it on until the main
 * screen appears. Other tests cover the storage-permission branch after unlocking, the permission
 * dialog when the launcher icon is hidden, and a configuration change. The static open,
 * activityClass and hasText helpers are shared with the other tests in the package.
 */
package com.melrolia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.activity.AppLoader;
import com.melrolia.safebox.activity.MainActivity;
import com.melrolia.safebox.activity.PermissionDialogActivity;
import com.melrolia.safebox.activity.PrivacyStatementTipsActivity;
import com.melrolia.safebox.activity.TutorialActivity;
import com.melrolia.safebox.lock.pwdchecker.PwdChecker;
import com.melrolia.safebox.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job J1: the launcher starts the app and it walks to the main screen. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Builds the screen the intent names and runs it through resume, printing its class and title
     * as a trace; a null intent fails the test with a message.
     */
    static Activity open(Intent intent) {
        assertNotNull("no screen was started", intent);
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        System.out.println("screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        return activity;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void launcherWalksToMainScreen() {
        // Starts from a fresh safe, so the first-run screens appear.
        LockScreenTest.freshSafe();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), AppLoader.class.getName());

        // The loader first sends the user to the privacy statement, whose dialog is accepted.
        Activity loader = open(launch);
        Activity privacy = open(shadowOf(loader).getNextStartedActivity());
        assertEquals(PrivacyStatementTipsActivity.class, privacy.getClass());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After that, the loader runs again and now goes to the tutorial.
        loader = open(shadowOf(privacy).getNextStartedActivity());
        Activity tutorial = open(shadowOf(loader).getNextStartedActivity());
        assertEquals(TutorialActivity.class, tutorial.getClass());
        View next = tutorial.findViewById(R.id.button_get_started);
        // Get started is clicked up to four times, once per page, stopping when the tutorial
        // finishes; the first_tutorial flag must then be set.
        for (int i = 0; i < 4 && !tutorial.isFinishing(); i++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(tutorial.getSharedPreferences("first_tutorial", 0).getBoolean("first_tutorial", false));

        loader = open(shadowOf(tutorial).getNextStartedActivity());
        // With the tutorial done, the loader asks for the lock screen for a result, in the mode
        // that sets a password when none exists.
        Intent lock = shadowOf(loader).getNextStartedActivityForResult().intent;
        assertEquals("com.melrolia.safebox.identitycheck.confirm_with_fake", lock.getAction());
        assertTrue(lock.getBooleanExtra("set_password_if_none", false));
        // The lock screen is built from a copy of that intent.
        Activity lockScreen = open(new Intent(lock));
        LockScreenTest.click(lockScreen, R.id.next_button);
        LockScreenTest.choose(lockScreen, "PIN");
        System.out.println("lock screen: PIN chosen, " + LockScreenTest.header(lockScreen));
        // 1234 is entered twice, once to choose and once to confirm, after which a password is
        // stored.
        LockScreenTest.enter(lockScreen, "1234");
        System.out.println("lock screen: 1234 entered, " + LockScreenTest.header(lockScreen));
        LockScreenTest.enter(lockScreen, "1234");
        assertTrue(PwdChecker.isPasswordSet(lockScreen));
        // The left footer button skips the protection question and closes the lock screen.
        LockScreenTest.click(lockScreen, R.id.footerLeftButton);
        System.out.println("lock screen: 1234 confirmed, protection question skipped");
        assertTrue(lockScreen.isFinishing());

        // The lock screen's result code is handed back to the loader, which then opens the main
        // screen.
        shadowOf(loader).receiveResult(lock, shadowOf(lockScreen).getResultCode(), null);
        Activity main = open(shadowOf(loader).getNextStartedActivity());
        assertEquals(MainActivity.class, main.getClass());
        String[] tiles = {"Photos", "Videos", "Files", "Password book", "App lock"};
        for (String tile : tiles) {
            assertTrue(tile, hasText(main.findViewById(R.id.drawer_layout), tile));
        }
        // Five tiles show, the friend tile is gone and the drawer has four entries.
        assertEquals(View.GONE, main.findViewById(R.id.main_page_friend).getVisibility());
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        assertEquals(4, drawer.getAdapter().getCount());
    }

    @Test
    public void unlockWithoutStoragePermissionOpensPermissionDialog() {
        // The privacy statement and tutorial are marked done, so the loader goes straight to the
        // lock screen; storage permission is not granted here.
        RuntimeEnvironment.getApplication().getSharedPreferences("permission_tips_data", 0).edit()
                .putBoolean("never_show_privacy_statement", true).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("first_tutorial", 0).edit()
                .putBoolean("first_tutorial", true).commit();
        Activity loader = Robolectric.buildActivity(AppLoader.class).setup().get();
        Intent lock = shadowOf(loader).getNextStartedActivityForResult().intent;
        // An OK unlock without storage permission leads to the permission dialog.
        shadowOf(loader).receiveResult(lock, Activity.RESULT_OK, null);
        assertEquals(PermissionDialogActivity.class.getName(),
                shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantedPermissionWithHiddenIconStartsTheLoader() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Activity checks are on, so a start the package manager cannot resolve fails instead of
        // passing silently.
        shadowOf(app).checkActivities(true);
        // The hidden-icon flag is set and the loader is disabled; the dialog, with permission
        // granted, must still start the loader.
        app.getSharedPreferences("hide_start_data", 0).edit().putBoolean("isChecked", true).commit();
        Utils.setActivityDisabled(app, AppLoader.class);
        Activity dialog = Robolectric.buildActivity(PermissionDialogActivity.class).setup().get();
        assertEquals(AppLoader.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }

    /** A configuration change the main screen takes itself, with no view in focus. */
    @Test
    public void mainScreenTakesAConfigurationChangeWithoutFocus() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(main.getCurrentFocus());
        // A copy of the current configuration is passed, so only the handling runs; the drawer
        // must still list four entries afterward.
        main.onConfigurationChanged(new Configuration(main.getResources().getConfiguration()));
        assertEquals(4, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    static boolean hasText(View view, String text) {
        // Compares a TextView's whole text, spans included, so part of a longer text does not
        // match; EditText and buttons count as TextViews.
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        // Groups are searched depth-first, children in order, stopping at the first match; any
        // other view has no text.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
