/*
 * An Activity subclass that adds no behaviour of its own.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;

public class LockBaseActivity extends Activity {
}
