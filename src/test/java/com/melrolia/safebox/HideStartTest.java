/*
 * Drives the hidden-start screen from the main screen's drawer under Robolectric. One test turns
 * the switch on and off and checks the enabled state of the loader and share components, the saved
 * flag and the written page, then follows the page's link into the lock screen. The other test
 * saves a new dial code and sends outgoing-call broadcasts with it. opensTheLockedSafe is the
 * common end of both paths: the start screen asks for the lock, and an OK result leads to the main
 * screen.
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
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.melrolia.safebox.activity.AppLoader;
import com.melrolia.safebox.activity.BrowserStartActivity;
import com.melrolia.safebox.activity.HideStartActivity;
import com.melrolia.safebox.activity.MainActivity;
import com.melrolia.safebox.activity.SettingNumberActivity;
import com.melrolia.safebox.share.ShareSolveActivity;
import com.melrolia.safebox.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job J2: main screen → drawer → hidden start: hide the icon, start from the browser page, change the dial code, start by dialing it. */
@RunWith(RobolectricTestRunner.class)
public class HideStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        // Phone-state access is granted for the outgoing-call path used by the dial test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        new File(Utils.DB_DIR).mkdirs(); // the safe's folder, made on a phone when the app's provider starts
    }

    /** The main screen as AppLoader opens it after the unlock, with the lock-screen start it makes dropped. */
    static Activity mainScreen() {
        Activity main = AppStartTest.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("launchByMyself", true));
        // The empty loop pops queued starts until none are left, so the next started activity read
        // is the one the test triggers.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return main;
    }

    /** Taps the drawer row that shows the text and opens the screen it starts. */
    static Activity drawer(Activity main, String text) {
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppStartTest.hasText(list.getAdapter().getView(i, null, list), text)) {
                // The drawer's listener gets no row view, only the position and id.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return AppStartTest.open(shadowOf(main).getNextStartedActivity());
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    static void confirm() {
        // Idles first so the dialog raised by the click exists, then again so the positive
        // button's work has run.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns PackageManager's setting for the component: DEFAULT until it is changed, DISABLED
     * once hidden.
     */
    private int state(Class<?> c) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, c));
    }

    @Test
    public void switchHidesAndShowsTheIconWithBrowserHelp() throws IOException {
        app.getSharedPreferences("permission_tips_data", 0).edit().putBoolean("never_show_privacy_statement", true).commit();
        Activity hide = drawer(mainScreen(), "Hidden start");
        assertEquals(HideStartActivity.class, hide.getClass());
        File page = new File(Utils.DB_DIR, "safebox.html");
        // Deleted first, so its existence afterwards shows that turning the switch on wrote it.
        page.delete();

        hide.findViewById(R.id.switchBtn).performClick();
        confirm();
        // Turning on disables both the loader and the share entry.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(AppLoader.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(ShareSolveActivity.class));
        assertTrue(page.exists());
        assertTrue(app.getSharedPreferences("hide_start_data", 0).getBoolean("isChecked", false));
        hide.findViewById(R.id.browser).performClick();
        Activity help = AppStartTest.open(shadowOf(hide).getNextStartedActivity());
        assertTrue(AppStartTest.hasText(help.findViewById(android.R.id.content), "file://" + page));
        opensTheLockedSafe(browserLink(page));

        hide.findViewById(R.id.switchBtn).performClick();
        confirm();
        // Turning off sets both back to DEFAULT rather than ENABLED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(AppLoader.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(ShareSolveActivity.class));
        assertFalse(app.getSharedPreferences("hide_start_data", 0).getBoolean("isChecked", true));
    }

    /** The link of the page, resolved as a browser opens it. */
    private static Intent browserLink(File page) throws IOException {
        // Reads the page as UTF-8 and takes the first href with the safebox: scheme; the intent
        // carries BROWSABLE, as a browser's would.
        Matcher link = Pattern.compile("href=\"(safebox:[^\"]+)\"").matcher(new String(Files.readAllBytes(page.toPath()), "UTF-8"));
        assertTrue(link.find());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1))).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** Opens the start screen that intent reaches; it asks for the lock and, unlocked, opens the main screen. */
    private static void opensTheLockedSafe(Intent intent) {
        Activity start = AppStartTest.open(intent);
        assertEquals(BrowserStartActivity.class, start.getClass());
        Intent lock = shadowOf(start).getNextStartedActivityForResult().intent;
        // The start screen asks for the lock with this action and waits for its result.
        assertEquals("com.melrolia.safebox.identitycheck.confirm_with_fake", lock.getAction());
        shadowOf(start).receiveResult(lock, Activity.RESULT_OK, null);
        // The OK result leads the start screen to start the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newDialCodeStartsTheSafe() {
        app.getSharedPreferences("permission_tips_data", 0).edit().putBoolean("never_show_privacy_statement", true).commit();
        Activity hide = drawer(mainScreen(), "Hidden start");
        hide.findViewById(R.id.contacts).performClick();
        Activity number = AppStartTest.open(shadowOf(hide).getNextStartedActivity());
        assertEquals(SettingNumberActivity.class, number.getClass());
        ((EditText) number.findViewById(R.id.setnumber)).setText("#5678");
        // Saving stores the code exactly as typed, # included, and closes the screen.
        number.findViewById(R.id.btn_dial_ok).performClick();
        assertEquals("#5678", app.getSharedPreferences("hide_start_data", 0).getString("settingNumber", null));
        assertTrue(number.isFinishing());

        // Another number passes through unchanged and starts nothing.
        assertEquals("5555", dial("5555"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The saved code clears the result data, so the call does not go on, and the app starts
        // the start screen checked next.
        assertNull("the call is cancelled", dial("#5678"));

        opensTheLockedSafe(shadowOf(app).getNextStartedActivity());
    }

    /** Sends the outgoing-call broadcast for the number and returns the number the call goes on with. */
    private String dial(String number) {
        // Stays unset if the final receiver never runs.
        final String[] result = {"unset"};
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // The final receiver runs after the app's receivers and reads the result data they leave;
        // the initial data is the dialed number itself.
        app.sendOrderedBroadcast(call, null, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
