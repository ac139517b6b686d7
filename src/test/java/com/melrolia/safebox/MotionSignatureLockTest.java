/*
 * Drives the motion signature lock end to end under Robolectric. setUp registers shadow
 * accelerometer and gyroscope sensors and wipes any stored signature, and each test then opens the
 * lock screen activity with an action intent. For training, a test picks the motion entry in the
 * chooser list and pages through four tutorial screens. The sign helper imitates a gesture: it
 * presses a view, pushes paired gyroscope and accelerometer events into the shadow sensor manager
 * and releases. The main looper is idled after each touch and click so that posted UI work runs
 * before status texts, dialogs and fragment classes are asserted.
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.lock.pwdchecker.ChooseLockDrateRexFragment;
import com.melrolia.safebox.lock.pwdchecker.ConfirmLockDrateRexFragment;
import com.melrolia.safebox.lock.pwdchecker.DrateRexInstructionFragment;
import com.melrolia.safebox.lock.pwdchecker.MainActivity;
import com.melrolia.safebox.lock.pwdchecker.PwdChecker;
import com.melrolia.safebox.lock.pwdchecker.SetPwdProtectionFragment;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Job J7: motion signature lock, from the lock screen's chooser through training to unlock. */
@RunWith(RobolectricTestRunner.class)
public class MotionSignatureLockTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's sensor manager; sign delivers every sample through it to
     * whatever listeners the screen under test has registered.
     */
    private ShadowSensorManager sensors;
    private Sensor acc;
    private Sensor gyro;

    @Before
    public void setUp() {
        // Grants storage write permission before any activity starts, so the flows run as though
        // the user had already allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Makes AsyncTask background work run synchronously on the calling thread, so saving or
        // checking a signature finishes inside the click, and the following idle() delivers its
        // result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Adding the shadow sensors lets the sensor manager hand them out when the screen asks for
        // an accelerometer or a gyroscope.
        sensors.addSensor(acc);
        sensors.addSensor(gyro);
        // Gyroscope support is always reported, but the accelerometer feature is left to
        // setAccelerometer, so a test can remove just that one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        // The wipe also runs before each test, so a signature left by any earlier test is gone
        // even if that test's teardown never ran.
        forgetSignature();
    }

    /** Utils.DB_DIR is fixed for the whole run, so the stored signature outlives a test unless removed. */
    @After
    public void forgetSignature() {
        // File.delete only returns false when the file is absent, so wiping an already clean state
        // is harmless.
        new File(Utils.DB_DIR, "draterex.db").delete();
        // Also clears what PwdChecker keeps for this context, which isDrateRexSet reads later.
        PwdChecker.clearDrateRex(app);
    }

    private void setAccelerometer(boolean present) {
        // Only the package manager's feature flag changes; the shadow sensors stay registered, so
        // the no-sensor test exercises the feature check and not the sensor lookup.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, present);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without advancing the clock; delayed work
        // waits for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity lockScreen(String action) {
        // setup() takes the activity through create, start, resume and visible; the intent's
        // action decides whether the lock screen opens the chooser (set_password) or confirmation
        // (confirm).
        return Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup().get();
    }

    /** Chooses the motion signature in the lock screen's chooser. */
    private static void chooseMotionSignature(Activity lock) {
        ListView list = (ListView) lock.findViewById(android.R.id.list);
        // Scans every adapter item and clicks only a Preference keyed unlock_set_draterex;
        // position i serves as child index, adapter position and id, which line up while the list
        // shows its first row at the top.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference
                    && "unlock_set_draterex".equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        idle();
    }

    private static View fragmentView(Activity lock) {
        // The current screen is whichever fragment occupies the content container; the chained
        // getView fails if that container is empty.
        return lock.getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    /** Opens the chooser, picks the motion signature and pages through the tutorial. */
    private static Activity openTraining() {
        Activity lock = lockScreen("com.melrolia.safebox.identitycheck.set_password");
        chooseMotionSignature(lock);
        // Four get-started clicks page through the four tutorial pages; the fourth leaves the
        // tutorial and lands on the training fragment, as the first test asserts.
        for (int i = 0; i < 4; i++) {
            lock.findViewById(R.id.button_get_started).performClick();
            idle();
        }
        return lock;
    }

    private static void touch(View view, int action) {
        // Every touch lands at (100,100) with down time 0; the confirm test expects the mark
        // centred on that same point.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, 100, 0);
        view.dispatchTouchEvent(event);
        // Once dispatched, the event goes back to the MotionEvent pool.
        event.recycle();
        idle();
    }

    /** Holds the view, feeds n accelerometer/gyroscope samples of the given shape 20 ms apart, lets go. */
    private void sign(View view, int axis, int n) {
        touch(view, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < n; i++) {
            // One full sine cycle whatever n is: phase runs from 0 to 2π(n-1)/n, so with n = 40
            // and i = 10 the phase is π/2, giving a[axis] = 4 on top of gravity and g[axis] ≈ 0.
            float phase = (float) (2 * Math.PI * i / n);
            float[] a = {0f, 0f, 9.8f};
            float[] g = {0f, 0f, 0f};
            a[axis] += 4f * (float) Math.sin(phase);
            g[axis] = 2f * (float) Math.cos(phase);
            // Sensor timestamps are in nanoseconds, so 40 samples span 780 ms, 5 span 80 ms and
            // 400 span 7.98 s; the gyroscope sample goes out before the accelerometer sample that
            // shares its time.
            long t = i * 20000000L;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(g).setTimestamp(t).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(a).setTimestamp(t).build());
        }
        touch(view, MotionEvent.ACTION_UP);
    }

    private static CharSequence text(Activity lock, int id) {
        return ((TextView) lock.findViewById(id)).getText();
    }

    @Test
    public void firstChoiceShowsFourPageTutorialThenTraining() {
        // The controller is kept so that recreate() can later rebuild the activity the way a
        // configuration change does.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.melrolia.safebox.identitycheck.set_password")).setup();
        Activity lock = rotated.get();
        chooseMotionSignature(lock);
        String[] titles = {"Motion signature", "Hold and sign", "Train it", "Unlock"};
        for (String title : titles) {
            assertTrue(lock.getFragmentManager().findFragmentById(android.R.id.content) instanceof DrateRexInstructionFragment);
            assertTrue(title, AppStartTest.hasText(fragmentView(lock), title));
            lock.findViewById(R.id.button_get_started).performClick();
            idle();
        }
        assertTrue(lock.getFragmentManager().findFragmentById(android.R.id.content) instanceof ChooseLockDrateRexFragment);
        // recreate() destroys the activity and restores its fragments from saved state, so a
        // leftover tutorial pager fragment would reappear under R.id.pager.
        lock = rotated.recreate().get();
        assertNull("the tutorial's pages went with it", lock.getFragmentManager().findFragmentById(R.id.pager));
    }

    @Test
    public void trainingStoresMotionLockAndAsksForProtection() {
        setAccelerometer(true);
        Activity lock = openTraining();
        View pad = lock.findViewById(R.id.imageViewBackground);
        // The sensor feature flags must be set before openTraining, because the screen reads them
        // while it is being shown.
        assertEquals(app.getString(R.string.textview_training_start), text(lock, R.id.textViewStatus));
        View root = fragmentView(lock);
        // Compares sizes as "WxH" strings so a failure shows both dimensions.
        assertEquals("the touch area is the screen", root.getWidth() + "x" + root.getHeight(), pad.getWidth() + "x" + pad.getHeight());
        sign(pad, 0, 40);
        // A 40-sample gesture is accepted as the first training round.
        assertEquals(app.getString(R.string.textview_training_keep_going_0), text(lock, R.id.textViewStatus));
        sign(pad, 0, 5);
        // 5 samples (80 ms) are rejected as an invalid signature and 400 samples (about 8 s) as
        // too long; neither counts, so two more accepted rounds, three in all, finish training.
        assertEquals(app.getString(R.string.err_invalid_signature_feature), text(lock, R.id.textViewStatus));
        sign(pad, 0, 400);
        assertEquals(app.getString(R.string.err_invalid_long_signature), text(lock, R.id.textViewStatus));
        sign(pad, 0, 40);
        sign(pad, 0, 40);
        assertEquals(app.getString(R.string.textview_training_done), text(lock, R.id.textViewStatus));

        lock.findViewById(R.id.buttonDone).performClick();
        idle();
        // The signature is stored as soon as Done is pressed, before the follow-up dialog is
        // answered.
        assertTrue(PwdChecker.isDrateRexSet(app));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(lock.getFragmentManager().findFragmentById(android.R.id.content) instanceof SetPwdProtectionFragment);

        // A fresh confirm-mode lock screen now opens the motion confirm fragment because a
        // signature exists.
        Activity confirm = lockScreen("com.melrolia.safebox.identitycheck.confirm");
        assertTrue(confirm.getFragmentManager().findFragmentById(android.R.id.content) instanceof ConfirmLockDrateRexFragment);
    }

    @Test
    public void trainedSignatureUnlocksAndAnotherIsRefused() {
        setAccelerometer(true);
        Activity training = openTraining();
        for (int i = 0; i < 3; i++) {
            // Three accepted 40-sample gestures on axis 0 complete training, the same count the
            // previous test reached.
            sign(training.findViewById(R.id.imageViewBackground), 0, 40);
        }
        training.findViewById(R.id.buttonDone).performClick();
        idle();

        Activity lock = lockScreen("com.melrolia.safebox.identitycheck.confirm");
        View pad = lock.findViewById(R.id.imageView_touch);
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals("the mark is centred on the trained finger point", "100.0,100.0",
                (pad.getX() + pad.getWidth() / 2f) + "," + (pad.getY() + pad.getHeight() / 2f));
        // The same shape on axis 1 instead of axis 0 must not match.
        sign(pad, 1, 40);
        assertEquals(app.getString(R.string.verify_not_match), text(lock, R.id.textView_result));
        // Advancing the clock by one second runs any delayed work the result triggers; after a
        // mismatch the activity stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(lock.isFinishing());

        sign(pad, 0, 40);
        assertEquals(app.getString(R.string.verify_match), text(lock, R.id.textView_result));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A match finishes the lock screen with RESULT_OK once the delay has passed.
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void withoutSensorFeaturesTrainingSaysSo() {
        setAccelerometer(false);
        Activity lock = openTraining();
        sign(lock.findViewById(R.id.imageViewBackground), 0, 40);
        // With the accelerometer feature off, a gesture ends in the no-sensor message and the
        // waiting spinner is hidden.
        assertEquals(app.getString(R.string.err_no_sensor), text(lock, R.id.textViewStatus));
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.progressBarWaiting).getVisibility());
    }
}
