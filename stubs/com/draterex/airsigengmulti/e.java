/*
 * Stand-in for the vendor's motion-signature engine class that ASEngine reaches by reflection.
 * It is not the vendor's engine: it records accelerometer and gyroscope samples, keeps trained
 * actions in dbDir + "draterex.db" (Java serialization) and identifies a signature as the nearest
 * stored action by a plain distance.
 */
package com.draterex.airsigengmulti;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

public class e {

    private static final String TAG = "ASEngineStandIn";
    private static final String DB_NAME = "draterex.db";
    private static final Object LOCK = new Object();

    static final float SCALE = 1000f;
    private static final int REQUIRED = 3;
    private static final int MAX_PENDING = 6;
    private static final int MAX_TEMPLATES = 6;
    private static final int POINTS = 32;
    private static final int MIN_ROWS = 10;
    private static final long MIN_DURATION_NS = 300000000L;
    private static final long MAX_DURATION_NS = 6000000000L;
    private static final float MOTION_GYRO = 0.3f;
    private static final float MOTION_ACC = 1.0f;
    private static final float CONSISTENT = 0.85f;
    private static final float[] VERIFY = { 0.45f, 0.55f, 0.65f, 0.75f, 0.85f };
    private static final float[] STRENGTH_LIMITS = { 0.35f, 0.5f, 0.65f, 0.8f };

    private static class Action implements Serializable {
        private static final long serialVersionUID = 1L;
        String name = "";
        int strength = -1;
        float fingerX;
        float fingerY;
        ArrayList<float[]> templates = new ArrayList<float[]>();
        ArrayList<float[]> pending = new ArrayList<float[]>();
        int stillNeeded = REQUIRED;
    }

    private final Context mContext;
    private final File mFile;
    private int mFeatureThreshold = 8;

    private final ArrayList<float[]> mRows = new ArrayList<float[]>();
    private final ArrayList<Long> mTimes = new ArrayList<Long>();
    private final float[] mGyro = new float[3];
    private boolean mRecording;

    public e(Context context, String license, String dbDir) {
        mContext = context;
        mFile = new File((dbDir == null ? "" : dbDir) + DB_NAME);
    }

    public boolean i(int index) {
        Action a = load().get(index);
        return a != null && a.strength >= 0;
    }

    public boolean j(int index) {
        return load().containsKey(index);
    }

    public String d(int index) {
        Action a = load().get(index);
        return a == null ? "" : a.name;
    }

    public int c(int index) {
        Action a = load().get(index);
        return a == null ? -1 : a.strength;
    }

    public float g(int index) {
        Action a = load().get(index);
        return a == null ? 0f : a.fingerX;
    }

    public float h(int index) {
        Action a = load().get(index);
        return a == null ? 0f : a.fingerY;
    }

    public int k(int index) {
        Action a = load().get(index);
        return a == null ? REQUIRED : a.stillNeeded;
    }

    public ArrayList<ASEngine.ASAction> b() {
        ArrayList<ASEngine.ASAction> list = new ArrayList<ASEngine.ASAction>();
        TreeMap<Integer, Action> actions = load();
        for (Integer index : actions.keySet()) {
            Action a = actions.get(index);
            ASEngine.ASAction act = new ASEngine.ASAction();
            act.actionIndex = index;
            act.action = a.name;
            act.strength = ASStrengthMapper.fromCode(a.strength);
            act.fingerPointX = a.fingerX;
            act.fingerPointY = a.fingerY;
            act.numberOfSignatureStillNeedBeforeVerify = a.stillNeeded;
            list.add(act);
        }
        return list;
    }

    public void b(int index) {
        synchronized (LOCK) {
            TreeMap<Integer, Action> actions = load();
            if (actions.remove(index) != null) {
                save(actions);
            }
        }
    }

    public void a() {
        synchronized (LOCK) {
            save(new TreeMap<Integer, Action>());
        }
    }

    public void a(int index) {
        synchronized (LOCK) {
            TreeMap<Integer, Action> actions = load();
            Action a = actions.get(index);
            if (a != null) {
                a.templates.clear();
                a.pending.clear();
                a.strength = -1;
                a.stillNeeded = REQUIRED;
                save(actions);
            }
        }
    }

    public void a(int index, String name) {
        synchronized (LOCK) {
            TreeMap<Integer, Action> actions = load();
            Action a = actions.get(index);
            if (a != null) {
                a.name = name == null ? "" : name;
                save(actions);
            }
        }
    }

    public void a(int index, float x, float y) {
        synchronized (LOCK) {
            TreeMap<Integer, Action> actions = load();
            Action a = actions.get(index);
            if (a != null) {
                a.fingerX = x;
                a.fingerY = y;
                save(actions);
            }
        }
    }

    public void a(int index, int strength) {
        synchronized (LOCK) {
            TreeMap<Integer, Action> actions = load();
            Action a = actions.get(index);
            if (a != null && a.strength >= 0 && strength >= 0 && strength < VERIFY.length) {
                a.strength = strength;
                save(actions);
            }
        }
    }

    public int a(int index, ArrayList<short[]> signature) {
        float[] features = features(toRows(signature));
        return features == null ? -1 : train(index, features);
    }

    public int a(ArrayList<short[]> signature) {
        float[] features = features(toRows(signature));
        return features == null ? -1 : identify(features, ASEngine.VerifyMode.Not_DownGrade_Strength);
    }

    public void d() {
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        stopRecording();
        synchronized (mRows) {
            mRows.clear();
            mTimes.clear();
            mGyro[0] = mGyro[1] = mGyro[2] = 0f;
            mRecording = true;
        }
        if (sm == null) {
            return;
        }
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (acc != null) {
            sm.registerListener(mListener, acc, SensorManager.SENSOR_DELAY_GAME);
        }
        if (gyro != null) {
            sm.registerListener(mListener, gyro, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public int f(int index) {
        int check = checkRecording();
        if (check < 0) {
            return check;
        }
        float[] features = features(recordedRows());
        return features == null ? ASEngine.Error.INVALID_SIGNATURE_FEATURE : train(index, features);
    }

    public int c() {
        return e(ASEngine.VerifyMode.Not_DownGrade_Strength);
    }

    public int e(int verifyMode) {
        if (verifyMode != ASEngine.VerifyMode.DownGrade_Strength
                && verifyMode != ASEngine.VerifyMode.Not_DownGrade_Strength
                && (verifyMode < ASEngine.VerifyMode.Manual_Strongest
                        || verifyMode > ASEngine.VerifyMode.Manual_Weakest)) {
            stopRecording();
            return ASEngine.Error.INVALID_VEIRFY_MODE;
        }
        int check = checkRecording();
        if (check < 0) {
            return check;
        }
        float[] features = features(recordedRows());
        return features == null ? -1 : identify(features, verifyMode);
    }

    public boolean l(int threshold) {
        if (threshold < 0) {
            return false;
        }
        mFeatureThreshold = threshold;
        return true;
    }

    public int e() {
        return mFeatureThreshold;
    }

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            synchronized (mRows) {
                if (!mRecording) {
                    return;
                }
                if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    System.arraycopy(event.values, 0, mGyro, 0, 3);
                } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    mRows.add(new float[] { event.values[0], event.values[1], event.values[2],
                            mGyro[0], mGyro[1], mGyro[2] });
                    mTimes.add(event.timestamp);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void stopRecording() {
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            sm.unregisterListener(mListener);
        }
        synchronized (mRows) {
            mRecording = false;
        }
    }

    /** Stops recording and returns -8, -12 or -9 when the recording cannot be used, else 0. */
    private int checkRecording() {
        stopRecording();
        synchronized (mRows) {
            if (mRows.size() < MIN_ROWS) {
                return ASEngine.Error.INVALID_SHORT_SIGNATURE;
            }
            long duration = mTimes.get(mTimes.size() - 1) - mTimes.get(0);
            if (duration < MIN_DURATION_NS) {
                return ASEngine.Error.INVALID_SHORT_SIGNATURE;
            }
            if (duration > MAX_DURATION_NS) {
                return ASEngine.Error.INVALID_LONG_SIGNATURE;
            }
            if (motionCount(mRows) < mFeatureThreshold) {
                return ASEngine.Error.INVALID_SIGNATURE_FEATURE;
            }
        }
        return 0;
    }

    private ArrayList<float[]> recordedRows() {
        synchronized (mRows) {
            return new ArrayList<float[]>(mRows);
        }
    }

    private static int motionCount(ArrayList<float[]> rows) {
        float[] mean = new float[3];
        for (float[] r : rows) {
            for (int c = 0; c < 3; c++) {
                mean[c] += r[c] / rows.size();
            }
        }
        int count = 0;
        for (float[] r : rows) {
            float acc = norm(r[0] - mean[0], r[1] - mean[1], r[2] - mean[2]);
            float gyro = norm(r[3], r[4], r[5]);
            if (acc > MOTION_ACC || gyro > MOTION_GYRO) {
                count++;
            }
        }
        return count;
    }

    private static float norm(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private static ArrayList<float[]> toRows(ArrayList<short[]> signature) {
        ArrayList<float[]> rows = new ArrayList<float[]>();
        if (signature == null) {
            return rows;
        }
        for (short[] s : signature) {
            if (s != null && s.length >= 7) {
                float[] r = new float[6];
                for (int c = 0; c < 6; c++) {
                    r[c] = s[c + 1] / SCALE;
                }
                rows.add(r);
            }
        }
        return rows;
    }

    /** Each channel resampled to POINTS values, mean removed, whole vector scaled to unit RMS. */
    private static float[] features(ArrayList<float[]> rows) {
        if (rows.size() < 2) {
            return null;
        }
        float[] f = new float[6 * POINTS];
        double energy = 0;
        for (int c = 0; c < 6; c++) {
            float mean = 0;
            for (int p = 0; p < POINTS; p++) {
                float pos = p * (rows.size() - 1) / (float) (POINTS - 1);
                int lo = (int) pos;
                int hi = Math.min(lo + 1, rows.size() - 1);
                float t = pos - lo;
                f[c * POINTS + p] = rows.get(lo)[c] * (1 - t) + rows.get(hi)[c] * t;
                mean += f[c * POINTS + p] / POINTS;
            }
            for (int p = 0; p < POINTS; p++) {
                f[c * POINTS + p] -= mean;
                energy += f[c * POINTS + p] * f[c * POINTS + p];
            }
        }
        double rms = Math.sqrt(energy / f.length);
        if (rms < 1e-6) {
            return null;
        }
        for (int n = 0; n < f.length; n++) {
            f[n] /= rms;
        }
        return f;
    }

    private static float distance(float[] a, float[] b) {
        double sum = 0;
        for (int n = 0; n < a.length; n++) {
            sum += (a[n] - b[n]) * (a[n] - b[n]);
        }
        return (float) Math.sqrt(sum / a.length);
    }

    private static float nearest(Action a, float[] features) {
        float best = Float.MAX_VALUE;
        for (float[] t : a.templates) {
            best = Math.min(best, distance(t, features));
        }
        return best;
    }

    private static int strengthFor(float spread) {
        for (int s = 0; s < STRENGTH_LIMITS.length; s++) {
            if (spread < STRENGTH_LIMITS[s]) {
                return s;
            }
        }
        return STRENGTH_LIMITS.length;
    }

    /** Returns the strength code once the action is trained, -1 while more signatures are needed. */
    private int train(int index, float[] features) {
        synchronized (LOCK) {
            TreeMap<Integer, Action> actions = load();
            Action a = actions.get(index);
            if (a == null) {
                a = new Action();
                actions.put(index, a);
            }
            int result;
            if (a.strength >= 0) {
                if (nearest(a, features) < CONSISTENT) {
                    if (a.templates.size() < MAX_TEMPLATES) {
                        a.templates.add(features);
                    }
                    result = a.strength;
                } else {
                    result = -1;
                }
            } else {
                a.pending.add(features);
                if (a.pending.size() > MAX_PENDING) {
                    a.pending.remove(0);
                }
                ArrayList<float[]> group = new ArrayList<float[]>();
                for (float[] p : a.pending) {
                    if (p == features || distance(p, features) < CONSISTENT) {
                        group.add(p);
                    }
                }
                a.stillNeeded = Math.max(0, REQUIRED - group.size());
                if (group.size() >= REQUIRED) {
                    float spread = 0;
                    for (int x = 0; x < group.size(); x++) {
                        for (int y = x + 1; y < group.size(); y++) {
                            spread = Math.max(spread, distance(group.get(x), group.get(y)));
                        }
                    }
                    a.templates = group;
                    a.pending = new ArrayList<float[]>();
                    a.strength = strengthFor(spread);
                }
                result = a.strength;
            }
            save(actions);
            return result;
        }
    }

    private int identify(float[] features, int verifyMode) {
        TreeMap<Integer, Action> actions = load();
        int found = -1;
        float best = Float.MAX_VALUE;
        for (Integer index : actions.keySet()) {
            Action a = actions.get(index);
            if (a.strength < 0) {
                continue;
            }
            int level = a.strength;
            if (verifyMode == ASEngine.VerifyMode.DownGrade_Strength) {
                level = Math.min(level + 1, VERIFY.length - 1);
            } else if (verifyMode >= ASEngine.VerifyMode.Manual_Strongest) {
                level = verifyMode - ASEngine.VerifyMode.Manual_Strongest;
            }
            float d = nearest(a, features);
            if (d < VERIFY[level] && d < best) {
                best = d;
                found = index;
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private TreeMap<Integer, Action> load() {
        synchronized (LOCK) {
            if (!mFile.exists()) {
                return new TreeMap<Integer, Action>();
            }
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new FileInputStream(mFile));
                return (TreeMap<Integer, Action>) in.readObject();
            } catch (Exception ex) {
                Log.w(TAG, "unreadable " + mFile, ex);
                return new TreeMap<Integer, Action>();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void save(TreeMap<Integer, Action> actions) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(mFile));
            out.writeObject(actions);
        } catch (Exception ex) {
            Log.w(TAG, "cannot write " + mFile, ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
