/*
 * Navigation contract between the lock fragments and their host activity. The goto methods open a
 * step, the post methods hand a step's result code back to the host, and finish ends the flow with
 * a result code.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.os.Bundle;

/** Steps of the lock flow, implemented by the host activity of the lock fragments. */
public interface FlowControl {

    void gotoState(int mode);

    void gotoInstruction(Bundle args);

    void gotoChooseLock(Bundle args);

    void gotoPasswordSetting(Bundle args);

    void gotoPinSetting(Bundle args);

    void gotoPatternSetting(Bundle args);

    void gotoDrateRexSetting(Bundle args);

    void gotoFingerprintSetting();

    void gotoFakePwdSetting();

    void gotoConfirmLock(String header, String footer, boolean confirmCredentials);

    void gotoPatternConfirm(Bundle args);

    void postPatternConfrim(int resultCode);

    void gotoPasswordConfirm(Bundle args);

    void postPasswordConfrim(int resultCode);

    void gotoFingerprintConfirm();

    void gotoDrateRexConfirm(Bundle args);

    /**
     * The confirm fragment calls this with RESULT_OK after a motion match and with RESULT_CANCELED
     * when no trained signature exists.
     */
    void postDrateRexConfirm(int resultCode);

    void gotoDraterexInstruction(Bundle args);

    void finish(int resultCode);

    void gotoSetProtection(Bundle args);

    void gotoConfirmProtection();

    void postProtectionConfirm(int resultCode);
}
