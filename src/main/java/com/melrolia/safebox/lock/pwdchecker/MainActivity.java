/*
 * Runs an identity check and lock setup inside one activity by swapping fragments into
 * android.R.id.content. onCreate turns the intent action into a step number in mState, and
 * mConfirmCredentials records where a successful confirm leads: choose lock (1), set protection
 * (2), or just ending the activity (0). gotoState starts that step on a fresh launch (mode 0) or
 * rebuilds the screen after recreation (mode 1), and fragments call back through the FlowControl
 * methods, such as postPasswordConfrim, to move on. Fingerprint confirmation runs as a separate
 * activity whose result comes back in onActivityResult. Both state fields are saved in
 * onSaveInstanceState, so a recreated activity continues on the same path.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.SettingActivity;
import com.melrolia.safebox.contacts.utils.Utils;

public class MainActivity extends LockBaseActivity implements FlowControl {

    public static final String TAG = "MainActivity";

    public static final int SET_LOCK_PASSWORD = 1;
    public static final int SET_LOCK_PIN = 2;
    public static final int SET_LOCK_PATTERN = 3;
    public static final int SET_LOCK_FINGERPRINT = 4;

    /**
     * Request code for the fingerprint activity, matched in onActivityResult.
     */
    private static final int FINGERPRINT_CONFIRM = 102;

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back, carrying
     * mConfirmCredentials and mState across recreation.
     */
    private static final String KEY_CFM_CREDENTIALS = "mConfirmCredentials";
    private static final String KEY_STATE = "mState";

    private String mAction;

    /**
     * Step chosen in onCreate: 0 finish, 1 instruction, 2 choose lock, 3 set password if none, 4
     * confirm, 5 fake password. gotoState dispatches on it.
     */
    private int mState = 0; // finish state
    private boolean mFakePwd = false;
    private boolean mSetPasswordIfNone = false;
    /**
     * 0 is a plain confirm, 1 is confirm then choose lock, 2 is confirm then set protection. A
     * value of 2 also hides the forget-password option, and only 0 sends the fake fingerprint
     * extras.
     */
    private int mConfirmCredentials = 0;

    /**
     * Last mode passed to gotoState. onBackPressed treats 1 (a restored flow) specially on confirm
     * screens.
     */
    private int mFlowCtrMode = 0;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent "Type" of 3 hides the action bar. Any other value, or a missing extra (-1),
        // keeps it.
        if(getIntent().getIntExtra("Type",-1) == 3){
             getActionBar().hide();
        }

        mAction = getIntent().getAction();
        // fake_pwd switches the instruction texts and sends a set-password action to state 5.
        // set_password_if_none lets a confirm with nothing set show the instruction instead of
        // finishing.
        mFakePwd = getIntent().getBooleanExtra("fake_pwd", false);
        mSetPasswordIfNone = getIntent().getBooleanExtra("set_password_if_none", false);

        if(Utils.hasMarshmallow() && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            finish();
        }

        // Only a fresh launch reads the action. A recreated activity takes both fields from the
        // bundle, so the action branches are not run again.
        if (savedInstanceState == null) {
            if ("com.melrolia.safebox.identitycheck.instruction".equals(mAction)) {
                // With no password and no DrateRex there is nothing to confirm, so the instruction
                // step comes first. Otherwise mode 1 confirms first and then leads to choose lock.
                if (!PwdChecker.isPasswordSet(this) && !PwdChecker.isDrateRexSet(this)) {
                    mState = 1; // goto instruction
                } else {
                    mConfirmCredentials = 1;
                    mState = 4; // goto confirm
                }
            } else if ("android.app.safebox.action.SET_NEW_PASSWORD".equals(mAction) || "com.melrolia.safebox.identitycheck.set_password".equals(mAction)) {
                // Set first origin pwd, goto choose lock
                if (mFakePwd) {
                    // With fake_pwd set, a set-password action goes to fake password setting
                    // instead of choose lock.
                    mState = 5;
                } else {
                    mState = 2;
                }
            } else if ("com.melrolia.safebox.identitycheck.set_password_if_none".equals(mAction)) {
                mState = 3;
            } else if ("com.melrolia.safebox.identitycheck.confirm".equals(mAction) ||
                       "com.melrolia.safebox.identitycheck.confirm_with_fake".equals(mAction)) {
                // Both confirm actions leave mConfirmCredentials at 0, so gotoState decides from
                // what is actually set.
                mState = 4;
            } else if ("com.melrolia.safebox.identitycheck.set_protection".equals(mAction)) {
                mConfirmCredentials = 2;
                mState = 4; // goto confirm
            }

            // An action that matches none of the branches leaves mState at 0, so gotoState(0)
            // finishes at once.
            gotoState(0);
        } else {
            mConfirmCredentials = savedInstanceState.getInt(KEY_CFM_CREDENTIALS, 0);
            mState = savedInstanceState.getInt(KEY_STATE, 0);

            gotoState(1);
        }
    }

    @Override
    public void gotoState(int mode) {
        // Recorded before dispatch so onBackPressed can tell a restored flow from a fresh one.
        mFlowCtrMode = mode;

        if (0 == mode) {
            switch (mState) {
            case 0: // finish;
                finish();
                break;

            case 1: // goto instruction
                gotoInstruction(null);
                break;

            case 2: // set password
                gotoChooseLock(null);
                break;

            case 3: // set password if none
                // Only the password is checked here, not DrateRex. An existing password returns
                // RESULT_OK without showing anything.
                if (PwdChecker.isPasswordSet(this)) {
                    finish(Activity.RESULT_OK);
                } else {
                    gotoChooseLock(null);
                }
                break;

            case 4: // goto confirm
                // Modes 1 and 2 go to confirmation with confirm_credentials true, without first
                // checking what is set.
                if (mConfirmCredentials == 1 || mConfirmCredentials == 2) {
                    gotoConfirmLock(null, null, true);
                } else if (!PwdChecker.isPasswordSet(this) &&
                           !PwdChecker.isDrateRexSet(this)) {
                        // Example: a confirm action with no password and no DrateRex shows the
                        // instruction if set_password_if_none was true, and otherwise finishes
                        // with the default result.
                        if (mSetPasswordIfNone) {
                            gotoInstruction(null);
                        } else {
                            finish();
                        }
                } else {
                    // A plain confirm passes confirm_credentials false.
                    gotoConfirmLock(null, null, false);
                }
                break;

            case 5: // set fake pwd
                gotoFakePwdSetting();
                break;
            }
        } else if (1 == mode) {
            // A restored password or pattern confirm stays on screen with its attempts and lockout.
            Fragment restored = getFragmentManager().findFragmentById(android.R.id.content);
            if (restored instanceof ConfirmLockPasswordFragment || restored instanceof ConfirmLockPatternFragment) {
                return;
            }

            // When a password or DrateRex exists, a restore shows confirmation again. Otherwise the
            // fragment restored by the framework stays on screen.
            switch (mState) {
            case 1: // restored from instruction
            case 2: // restored from choose lock
            case 5: // restored from fake pwd setting
                if (mConfirmCredentials == 1) {
                    gotoConfirmLock(null, null, true);
                } else if ((PwdChecker.isPasswordSet(this) || PwdChecker.isDrateRexSet(this))) {
                    gotoConfirmLock(null, null, false);
                }
                break;

            case 4: // restored from confirm lock
            case 3:
                // Case 3 shares this branch, but the forced confirm applies only to state 4.
                if (mState == 4 && (mConfirmCredentials == 1 || mConfirmCredentials == 2)) {
                    gotoConfirmLock(null, null, true);
                } else if (PwdChecker.isPasswordSet(this) || PwdChecker.isDrateRexSet(this)) {
                    gotoConfirmLock(null, null, false);
                }
                break;
            }
        }
    }

    @Override
    public void gotoInstruction(Bundle args) {
        // Keys already in args win over intent extras, and intent extras win over the defaults
        // chosen from mFakePwd.
        if (args == null) {
            args = new Bundle();
        }

        if (!args.containsKey("instruction_title")) {
            if (getIntent().hasExtra("instruction_title")) {
                args.putInt("instruction_title", getIntent().getIntExtra("instruction_title", -1));
            } else {
                if (mFakePwd) {
                    args.putInt("instruction_title", R.string.setting_disguise_pwd);
                } else {
                    args.putInt("instruction_title", R.string.title_identity_check);
                }
            }
        }

        if (!args.containsKey("instruction_desc")) {
            if (getIntent().hasExtra("instruction_desc")) {
                args.putInt("instruction_desc", getIntent().getIntExtra("instruction_desc", -1));
            } else {
                if (mFakePwd) {
                    args.putInt("instruction_desc", R.string.fake_pwd_desc);
                } else {
                    args.putInt("instruction_desc", R.string.identity_check_desc);
                }
            }
        }

        // replace swaps out whatever fragment fills the content view. No back stack entry is
        // added, so Back does not return to the previous step.
        InstructionFragment fragment = new InstructionFragment();
        fragment.setArguments(args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        // commit is asynchronous, so the new fragment appears after the current call returns.
        ft.commit();
    }

    @Override
    public void gotoChooseLock(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        if (!args.containsKey("choose_lock_title")) {
            if (getIntent().hasExtra("choose_lock_title")) {
                args.putInt("choose_lock_title", getIntent().getIntExtra("choose_lock_title", -1));
            } else if (!mFakePwd) {
                args.putInt("choose_lock_title", R.string.title_select_lock);
            }
        }

        // Header and footer have no defaults and are copied only when the intent carries them.
        if (!args.containsKey("choose_lock_header") &&
            getIntent().hasExtra("choose_lock_header")) {
            args.putInt("choose_lock_header", 
                        getIntent().getIntExtra("choose_lock_header", -1));
        }

        if (!args.containsKey("choose_lock_footer") &&
             getIntent().hasExtra("choose_lock_footer")) {
            args.putInt("choose_lock_footer", 
                        getIntent().getIntExtra("choose_lock_footer", -1));
        }

        ChooseLockGenericFragment fragment = new ChooseLockGenericFragment();
        fragment.setArguments(args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void gotoPasswordSetting(Bundle args) {
        Bundle passwordArgs = args;
        // A null args is replaced with an empty bundle, so the fragment always has arguments.
        if (passwordArgs == null) {
            passwordArgs = new Bundle();
        }

        ChooseLockPasswordFragment fragment = new ChooseLockPasswordFragment();
        fragment.setArguments(passwordArgs);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void gotoPinSetting(Bundle args) {
        // Shows the same ChooseLockPasswordFragment as gotoPasswordSetting, with the caller's
        // args.
        Bundle passwordArgs = args;
        if (passwordArgs == null) {
            passwordArgs = new Bundle();
        }

        ChooseLockPasswordFragment fragment = new ChooseLockPasswordFragment();
        fragment.setArguments(passwordArgs);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void gotoPatternSetting(Bundle args) {
        Bundle patternArgs = args;
        if (patternArgs == null) {
            patternArgs = new Bundle();
        }

        ChooseLockPatternFragment fragment = new ChooseLockPatternFragment();
        fragment.setArguments(patternArgs);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void gotoDrateRexSetting(Bundle args) {
        Bundle drateRexArgs = args;
        if (drateRexArgs == null) {
            drateRexArgs = new Bundle();
        }

        // Same pattern as the other setters: null args become an empty bundle, then the fragment
        // replaces the current one.
        ChooseLockDrateRexFragment fragment = new ChooseLockDrateRexFragment();
        fragment.setArguments(drateRexArgs);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void gotoFingerprintSetting() {
    }

    @Override
    public void gotoFakePwdSetting() {
        // A fake password needs a real password first, and only the password is checked here, not
        // DrateRex. Without one the activity just finishes.
        if (PwdChecker.isPasswordSet(this)) {
            Bundle args = new Bundle();
            // This flag goes into the fragment's arguments. The instruction title and description
            // still come from mFakePwd.
            args.putBoolean("fake_pwd", true);
            gotoInstruction(args);
        } else {
            finish();
        }
    }

    /**
     * Order of preference: fingerprint, then DrateRex, then pattern or password by quality. A
     * quality outside the listed cases shows nothing. header and footer reach only the pattern
     * screen.
     */
    public void gotoConfirmLock(boolean bFingerPrint, String header, String footer, boolean confirm_credentials) {
        Log.d(TAG, "-- launch confirmation");

        if (bFingerPrint) {
            gotoFingerprintConfirm();
        } else {
            boolean forgetPwdVisible = true;

            // In set-protection mode the confirm screen hides its forget-password option.
            if (mConfirmCredentials == 2) {
                forgetPwdVisible = false;
            }

            // DrateRex is checked before quality, so when it is set it takes priority over pattern
            // and password.
            if (PwdChecker.isDrateRexSet(this)) {
                Bundle args = new Bundle();
                args.putBoolean("confirm_credentials", confirm_credentials);
                args.putBoolean("forget_pwd_visible", forgetPwdVisible);
                gotoDrateRexConfirm(args);
            } else  {
                // The stored quality is matched against DevicePolicyManager constants: SOMETHING
                // maps to the pattern screen, and the four password qualities map to the password
                // screen.
                int quality = PwdChecker.getQuality(this);
                switch (quality) {
                case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                    Bundle pattern_args = new Bundle();
                    pattern_args.putCharSequence("com.melrolia.pwdchecker.ConfirmLockPattern.header", header);
                    pattern_args.putCharSequence("com.melrolia.pwdchecker.ConfirmLockPattern.footer", footer);

                    pattern_args.putBoolean("confirm_credentials", confirm_credentials);
                    pattern_args.putBoolean("forget_pwd_visible", forgetPwdVisible);
                    gotoPatternConfirm(pattern_args);
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                    Bundle pwd_args = new Bundle();
                    pwd_args.putBoolean("confirm_credentials", confirm_credentials);
                    pwd_args.putBoolean("forget_pwd_visible", forgetPwdVisible);
                    gotoPasswordConfirm(pwd_args);
                    break;
                }
            }
        }
    }

    @Override
    public void gotoConfirmLock(String header, String footer, boolean confirm_credentials) {
        // PwdChecker decides whether fingerprint comes first. onActivityResult calls the
        // four-argument form with false to skip fingerprint after Back.
        gotoConfirmLock(PwdChecker.isFingerprintSet(this), header, footer, confirm_credentials);
    }

    @Override
    public void gotoPatternConfirm(Bundle args) {
        Bundle patternArgs = args;
        if (patternArgs == null) {
            patternArgs = new Bundle();
        }

        ConfirmLockPatternFragment fragment = new ConfirmLockPatternFragment();
        fragment.setArguments(patternArgs);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void postPatternConfrim(int resultCode) {
        // Example: mode 1 with RESULT_OK opens choose lock with need_set_protection false, and
        // mode 2 with RESULT_OK opens set protection. Any other pair, including mode 0 or a failed
        // result, finishes with resultCode unchanged.
        if (mConfirmCredentials == 1 && resultCode == Activity.RESULT_OK) {
            Bundle args = new Bundle();
            args.putBoolean("need_set_protection", false);
            gotoChooseLock(args);
        } else if (mConfirmCredentials == 2 && resultCode == Activity.RESULT_OK){
            Bundle args = new Bundle();
            args.putBoolean("set_protection_in_setting", true);
            gotoSetProtection(args);
        } else {
            finish(resultCode);
        }
    }

    @Override
    public void gotoPasswordConfirm(Bundle args) {
        Bundle passwordArgs = args;
        if (passwordArgs == null) {
            passwordArgs = new Bundle();
        }

        ConfirmLockPasswordFragment fragment = new ConfirmLockPasswordFragment();
        fragment.setArguments(passwordArgs);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void postPasswordConfrim(int resultCode) {
        // Follows the same routing rule as postPatternConfrim: the mode and RESULT_OK decide the
        // next screen, and anything else ends the activity with resultCode.
        if (mConfirmCredentials == 1 && resultCode == Activity.RESULT_OK) {
            Bundle args = new Bundle();
            args.putBoolean("need_set_protection", false);

            gotoChooseLock(args);
        } else if (mConfirmCredentials == 2 && resultCode == Activity.RESULT_OK) {
            Bundle args = new Bundle();
            args.putBoolean("set_protection_in_setting", true);
            gotoSetProtection(args);
        } else {
            finish(resultCode);
        }
    }

    @Override
    public void gotoFingerprintConfirm() {
        // The real user id and finger always go to the fingerprint activity.
        Intent intent = new Intent("com.melrolia.fingerprintmanager.setfingerunlock");
        intent.putExtra("user_id", PwdChecker.getUserId(this, false));
        intent.putExtra("finger", PwdChecker.getFinger(this, false));

        // Modes 1 and 2 leave out the fake ids, so only the real fingerprint can pass a confirm
        // that leads to changing settings.
        if (mConfirmCredentials == 0) { // do check fake pwd
            intent.putExtra("fake_user_id", PwdChecker.getUserId(this, true));
            intent.putExtra("fake_finger", PwdChecker.getFinger(this, true));
        }

        // The result comes back in onActivityResult under FINGERPRINT_CONFIRM.
        startActivityForResult(intent, FINGERPRINT_CONFIRM);
    }

    @Override
    public void gotoDrateRexConfirm(Bundle args) {
        Bundle drateRexArgs = args;
        if (drateRexArgs == null) {
            drateRexArgs = new Bundle();
        }

        ConfirmLockDrateRexFragment fragment = new ConfirmLockDrateRexFragment();
        fragment.setArguments(drateRexArgs);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void postDrateRexConfirm(int resultCode) {
        // Routes exactly like the pattern and password callbacks.
        if (mConfirmCredentials == 1 && resultCode == Activity.RESULT_OK) {
            Bundle args = new Bundle();
            args.putBoolean("need_set_protection", false);

            gotoChooseLock(args);
        } else if (mConfirmCredentials == 2 && resultCode == Activity.RESULT_OK) {
            Bundle args = new Bundle();
            args.putBoolean("set_protection_in_setting", true);
            gotoSetProtection(args);
        } else {
            finish(resultCode);
        }
    }

    @Override
    public void gotoDraterexInstruction(Bundle args) {
        Bundle drateRexArgs = args;
        if (drateRexArgs == null) {
            drateRexArgs = new Bundle();
        }

        // Shows the DrateRex instruction screen with the caller's args, or an empty bundle.
        DrateRexInstructionFragment fragment = new DrateRexInstructionFragment();
        fragment.setArguments(drateRexArgs);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void finish(int resultCode) {
        // setResult must come before finish so the caller receives the code.
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super saves the fragment state. The two flow fields are added so onCreate can rebuild
        // the path.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CFM_CREDENTIALS, mConfirmCredentials);
        outState.putInt(KEY_STATE, mState);
    }

    @Override
    public void onBackPressed() {
        boolean isConsumed = false;

        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        // The current fragment gets the first chance to handle Back and returns true when it has.
        if (fragment instanceof OnBackPressedCallback) {
            isConsumed = ((OnBackPressedCallback)fragment).onBackPressed();
        }

        if (!isConsumed) {
            // Example: after recreation, Back on a confirm or protection-confirm screen finishes
            // with RESULT_CODE_PWD_RESUME_FINISH. On a fresh launch mFlowCtrMode is 0, so default
            // Back handling applies.
            if (mFlowCtrMode == 1 &&
                ((fragment instanceof ConfirmLockPasswordFragment)
                || (fragment instanceof ConfirmLockPatternFragment)
                || (fragment instanceof ConfirmPwdProtectionFragment)
                || (fragment instanceof ConfirmLockDrateRexFragment))) {
                finish(SettingActivity.RESULT_CODE_PWD_RESUME_FINISH);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes pass straight to finish unchanged.
        if (requestCode == FINGERPRINT_CONFIRM) {
            if (mConfirmCredentials == 1) {
                // Back from fingerprint falls through to DrateRex, pattern or password
                // confirmation, keeping confirm_credentials true for mode 1.
                if (resultCode == 0xfffffffe) { // default Back from verify
                    gotoConfirmLock(false, null, null, true);
                    return;
                } else if (resultCode == Activity.RESULT_OK) {
                    Bundle args = new Bundle();
                    args.putBoolean("need_set_protection", false);

                    gotoChooseLock(args);
                    return;
                }
            } else {
                if (resultCode == 0xfffffffe) { // default Back from verify
                    gotoConfirmLock(false, null, null, false);
                    return;
                } else if (mConfirmCredentials == 2 && resultCode == Activity.RESULT_OK) {
                    Bundle args = new Bundle();
                    args.putBoolean("set_protection_in_setting", true);
                    gotoSetProtection(args);
                    return;
                } else if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("fake_pwd", false)) {
                    // a fake fingerprint matched: report it with its own result code
                    resultCode = SettingActivity.RESULT_CODE_PWD_FAKE;
                }
            }
        }

        // Every path that did not return ends here, with the possibly remapped result code.
        finish(resultCode);
    }

    @Override
    public void gotoSetProtection(Bundle args) {
        Bundle passwordArgs = args;
        if (passwordArgs == null) {
            passwordArgs = new Bundle();
        }

        // The set-protection screen receives set_protection_in_setting from the confirm callbacks
        // when in mode 2.
        SetPwdProtectionFragment fragment = new SetPwdProtectionFragment();
        fragment.setArguments(passwordArgs);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void gotoConfirmProtection() {
        // The protection confirm screen is created without arguments.
        ConfirmPwdProtectionFragment fragment = new ConfirmPwdProtectionFragment();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void postProtectionConfirm(int resultCode) {
        // A successful protection confirm always leads to choose lock, whatever
        // mConfirmCredentials holds. Any other result ends the activity with that code.
        if (resultCode == Activity.RESULT_OK) {
            Bundle args = new Bundle();
            args.putBoolean("need_set_protection", false);
            gotoChooseLock(args);
        } else {
            finish(resultCode);
        }
    }
}
