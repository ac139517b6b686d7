/*
 * Lists private contacts from SafeBoxContacts.Contacts sorted by sort key, loading them with a
 * CursorLoader whose cursor the adapter swaps in and out. Each row shows the name and a photo
 * fetched by PrivateContactsImageLoader for the row's _id. A tap asks for confirmation and then
 * hands the contact id to ContactsUtil, which copies it to the system contacts and deletes it from
 * the private store on a worker thread. The provider's change notification then refreshes the
 * list.
 */
package com.melrolia.safebox.contacts;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.ContactsUtil;
import com.melrolia.safebox.contacts.utils.PrivateContactsImageLoader;
import com.melrolia.safebox.view.CustActionBar;

/**
 * Private contacts list (below KitKat only). Tapping a contact offers to move it back to the
 * system contacts.
 */
public class SafeBoxMainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * bindView reads columns by position, so _id must stay at index 0 and the display name at
     * index 1.
     */
    private static final String[] PROJECTION = {SafeBoxContacts.Contacts._ID,
            SafeBoxContacts.Contacts.DISPLAY_NAME};

    private ContactsAdapter mAdapter;
    private PrivateContactsImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
        ((ImageView) findViewById(R.id.empty_image)).setImageResource(R.drawable.ic_safebox_nothing);
        ((TextView) findViewById(R.id.empty_text)).setText(R.string.no_private_contacts);
        ListView list = (ListView) findViewById(R.id.list);
        // The empty view shows whenever the adapter has no rows, including before the first load
        // finishes.
        list.setEmptyView(findViewById(R.id.empty_content));
        // Photos are requested at 48 dp converted to pixels, e.g. 96 px at density 2.0.
        mImageLoader = new PrivateContactsImageLoader(this,
                (int) (48 * getResources().getDisplayMetrics().density));
        mAdapter = new ContactsAdapter(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter reports the _id column as the item id, so this is the private
                // contact's id.
                confirmRestore(id);
            }
        });
        // Loader 0 is kept by the LoaderManager across configuration changes, so a rotation reuses
        // the loaded cursor instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setOnActionBarNotifyListener(mBackOnActionBarListener);
            actionbar.setTitle(R.string.secretfriends);
        }
    }

    private void confirmRestore(final long contactId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.restore_private_contact)
                .setMessage(R.string.restorePrivateContactsMessage)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle bundle = new Bundle();
                        // restore together with delete moves the contact: it is removed from the
                        // store only if the copy succeeds. No contact_restore_kitkat key is given,
                        // so success shows no toast and only a failure toast appears;
                        // finishActivity false keeps this list open.
                        bundle.putBoolean("restore", true);
                        bundle.putBoolean("delete", true);
                        bundle.putLongArray("contact_ids", new long[] {contactId});
                        // The handler gets the application context, and its worker thread is named
                        // with the action string.
                        ContactsUtil.deleteOrRestorePrivateContacts(SafeBoxMainActivity.this,
                                new RequestHandler(getApplicationContext(),
                                        "com.melrolia.safebox.contacts.deleteOrRestore"),
                                bundle, false);
                    }
                }).show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, SafeBoxContacts.Contacts.CONTENT_URI, PROJECTION, null, null,
                SafeBoxContacts.Contacts.SORT_KEY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves closing the old cursor to the loader, which owns it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here keeps the adapter from touching one the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }

    private class ContactsAdapter extends CursorAdapter {
        ContactsAdapter(Context context) {
            // No initial cursor and flags 0: the adapter registers no auto-requery, since the
            // loader does the reloading.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot false lets the ListView add the row itself while still using the
            // parent's layout params.
            return LayoutInflater.from(context).inflate(R.layout.contacts_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.contact_name)).setText(cursor.getString(1));
            // The _id is the cache key, and tagging the view with it drops a late photo if the row
            // was rebound to another contact.
            mImageLoader.loadImage(cursor.getLong(0), (ImageView) view.findViewById(R.id.contact_photo));
        }
    }
}
