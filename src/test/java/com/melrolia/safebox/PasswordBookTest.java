/*
 * Exercises the password book under Robolectric. Each test empties the book's provider table and
 * may insert rows directly through the content resolver. It then reaches the book from the main
 * screen's tile and drives the menus, the six-type dialog, list taps and the add and detail
 * activities. Each started activity is taken from the shadow's next started intent and built by a
 * shared helper. The main looper is idled after actions so list loads and dialogs settle. Results
 * are checked on screen through row views built from the list adapter, and in storage through
 * provider queries by row id.
 */
package com.melrolia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.activity.PwdBkAddActivity;
import com.melrolia.safebox.activity.PwdBkDetailActivity;
import com.melrolia.safebox.activity.PwdBkMainActivity;
import com.melrolia.safebox.provider.Safebox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job J17: main screen → password book tile → add, list, view and edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class PasswordBookTest {
    /**
     * Positions in the type dialog's grid, also written as the TYPE column by row; the first test
     * shows position 1 yields the email icon.
     */
    private static final int EMAIL = 1;
    private static final int BANK = 4;

    @Before
    public void grant() {
        // Grants storage write permission before any screen opens, so the flows run as if the user
        // had already allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Utils.DB_DIR is fixed by the first test in this JVM, so the book outlives a test: start empty.
        RuntimeEnvironment.getApplication().getContentResolver().delete(Safebox.Pwd_bk.CONTENT_URI, null, null);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService()); // the list loads before idle() returns
    }

    private static Activity book() {
        // The book is reached only through the main screen's tile, so each test covers that
        // navigation too.
        Activity main = HideStartTest.mainScreen();
        main.findViewById(R.id.main_page_passsword).performClick();
        Activity book = AppStartTest.open(shadowOf(main).getNextStartedActivity());
        assertEquals(PwdBkMainActivity.class, book.getClass());
        // Idling lets the book's list load finish before the screen is inspected.
        idle();
        return book;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long row(int type, String name, String pwd) {
        ContentValues values = new ContentValues();
        values.put(Safebox.Pwd_bk.TYPE, type);
        values.put(Safebox.Pwd_bk.NAME, name);
        values.put(Safebox.Pwd_bk.PWD, pwd);
        // The insert returns the row's URI with its id as the last path segment; parsing it gives
        // the id that stored() looks up.
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Safebox.Pwd_bk.CONTENT_URI, values).getLastPathSegment());
    }

    /** Add → type dialog → the type at that place → the add screen, with the fields filled. */
    private static Activity add(Activity book, int type, String name, String account, String pwd) {
        shadowOf(book).clickMenuItem(R.id.add);
        idle();
        GridView types = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
        // The type dialog always offers six types.
        assertEquals(6, types.getAdapter().getCount());
        // Clicks without a child view, using the type as the grid position and the adapter's id
        // for that position.
        types.performItemClick(null, type, types.getAdapter().getItemId(type));
        idle();
        Activity add = AppStartTest.open(shadowOf(book).getNextStartedActivity());
        assertEquals(PwdBkAddActivity.class, add.getClass());
        ((EditText) add.findViewById(R.id.name)).setText(name);
        ((EditText) add.findViewById(R.id.account)).setText(account);
        ((EditText) add.findViewById(R.id.pwd)).setText(pwd);
        return add;
    }

    private static List<String> names(Activity book) {
        // Idles first so a reload started by the last action has filled the adapter.
        idle();
        ListView list = (ListView) book.findViewById(R.id.list).findViewById(android.R.id.list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh with getView instead of reading laid-out children, so every
            // entry is read whether or not it is on screen.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static String stored(long id, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Safebox.Pwd_bk.CONTENT_URI,
                new String[] {column}, Safebox.Pwd_bk._ID + "=?", new String[] {String.valueOf(id)}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void addFromTheWelcomePaneListsTheEntry() {
        Activity book = book();
        // With an empty book the welcome pane shows and the list is hidden.
        assertEquals(View.VISIBLE, book.findViewById(R.id.first_load).getVisibility());
        assertEquals(View.GONE, book.findViewById(R.id.list).getVisibility());

        // A name of only spaces counts as empty, so saving is refused with a toast and the add
        // screen stays open.
        Activity add = add(book, EMAIL, "  ", "me", "s3cret");
        shadowOf(add).clickMenuItem(R.id.save);
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.name)).setText("Mail");
        shadowOf(add).clickMenuItem(R.id.save);
        assertTrue(add.isFinishing());
        assertEquals(Arrays.asList("Mail"), names(book));
        assertEquals(View.VISIBLE, book.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, book.findViewById(R.id.first_load).getVisibility());
        ListView list = (ListView) book.findViewById(android.R.id.list);
        ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.type_icon);
        // The row's icon comes from the entry's type: position 1 gives the email drawable.
        assertEquals(R.drawable.ic_safebox_code_email, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The password is stored as typed, read back by the id the adapter reports for the first
        // row.
        assertEquals("s3cret", stored(list.getAdapter().getItemId(0), Safebox.Pwd_bk.PWD));
    }

    @Test
    public void secondEntryIsListedFirst() {
        row(EMAIL, "Mail", "s3cret");
        Activity book = book();
        Activity add = add(book, BANK, "Bank", "12345", "0000");
        shadowOf(add).clickMenuItem(R.id.save);
        // The entry added through the screen comes before the one inserted earlier: newest first.
        assertEquals(Arrays.asList("Bank", "Mail"), names(book));
    }

    @Test
    public void tappedRowOpensItsDetailAndSavesTheEdit() {
        long id = row(EMAIL, "Mail", "s3cret");
        Activity book = book();
        ListView list = (ListView) book.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Activity detail = AppStartTest.open(shadowOf(book).getNextStartedActivity());
        assertEquals(PwdBkDetailActivity.class, detail.getClass());
        assertEquals("Mail", ((EditText) detail.findViewById(R.id.name)).getText().toString());
        EditText pwd = (EditText) detail.findViewById(R.id.pwd);
        assertEquals("s3cret", pwd.getText().toString());
        // Masking with TYPE_MASK_VARIATION compares only the variation bits, ignoring the text
        // class; the password starts hidden and show_pwd makes it visible.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType() & InputType.TYPE_MASK_VARIATION);
        detail.findViewById(R.id.show_pwd).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType() & InputType.TYPE_MASK_VARIATION);

        pwd.setText("n3w");
        shadowOf(detail).clickMenuItem(R.id.save);
        assertTrue(detail.isFinishing());
        // Saving updates the same row in place: the new password under the old id, with the name
        // unchanged.
        assertEquals("n3w", stored(id, Safebox.Pwd_bk.PWD));
        assertEquals("Mail", stored(id, Safebox.Pwd_bk.NAME));
    }

    @Test
    public void deleteInEditModeUntilTheWelcomePaneReturns() {
        row(EMAIL, "Mail", "s3cret");
        row(BANK, "Bank", "0000");
        Activity book = book();
        // Each pass deletes the first listed row; newest comes first, so Bank goes first, leaving
        // "Mail", then Mail goes, and an empty list joins to "".
        for (String left : new String[] {"Mail", ""}) {
            shadowOf(book).clickMenuItem(R.id.edit);
            ListView list = (ListView) book.findViewById(android.R.id.list);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
            // The delete action sits in the action bar's custom view, shown while edit mode is on.
            book.getActionBar().getCustomView().findViewById(R.id.action1).performClick();
            HideStartTest.confirm();
            assertEquals(left, String.join(",", names(book)));
        }
        // Once the last entry is gone the welcome pane replaces the list.
        assertEquals(View.VISIBLE, book.findViewById(R.id.first_load).getVisibility());
        assertEquals(View.GONE, book.findViewById(R.id.list).getVisibility());
    }
}
