/*
 * Shows a dialog holding a grid of password-book entry types and reports its lifecycle and the
 * chosen type to the hosting activity through notifyActivity. onCreateDialog fills the grid from
 * GridAdapter, which reads the type count, icons and labels from PwdBkUtils by position, and sends
 * the CREATE code while building the dialog. A tap sends OK with the type for that position, logs
 * two analytics events for types 0 to 5, then dismisses. onDismiss then sends CANCEL, so the
 * activity receives CANCEL after every close, including one that follows OK.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.util.PwdBkUtils;

public class PwdBkTypeListFragment extends BaseDialogFragment {

    /**
     * Codes passed to notifyActivity: CREATE while the dialog is built, OK with the chosen type on
     * a tap, and CANCEL on every dismissal.
     */
    public static final int CODE_ACTIVITY_NOTIFY_DIALOG_CREATE = 401;
    public static final int CODE_ACTIVITY_NOTIFY_DIALOG_CANCEL = 402;
    public static final int CODE_ACTIVITY_NOTIFY_DIALOG_OK = 403;

    private static final String PASSWORD_BOOK_VIEW = "password_book_view";
    private static final String TAG = "PwdBkTypeListFragment";


    /**
     * No arguments are set, so the fragment carries no per-instance state to restore.
     */
    public static PwdBkTypeListFragment newInstance() {
        PwdBkTypeListFragment frag = new PwdBkTypeListFragment();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the view is handed to the AlertDialog through
        // setView below.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pwdbk_type_list_layout, null);
        GridView gridview = (GridView) view.findViewById(R.id.gridview);
        gridview.setAdapter(new GridAdapter(getActivity()));
        gridview.setOnItemClickListener(mClickListener);

        // Sent before the builder exists, so the activity hears of the dialog before it is shown.
        notifyActivity(CODE_ACTIVITY_NOTIFY_DIALOG_CREATE, null);
        AlertDialog.Builder typeDialogBuilder;
        // The custom dialog theme is applied only when Utils.hasLollipop is true; otherwise the
        // default dialog theme is used.
        if (Utils.hasLollipop()) {
            typeDialogBuilder = new AlertDialog.Builder(
                    getActivity(), R.style.CustomDialogTheme);
        } else {
            typeDialogBuilder = new AlertDialog.Builder(
                    getActivity());
        }
        return typeDialogBuilder
                .setView(view)
                .setTitle(R.string.pwb_dialog_add_new_type)
                .create();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including the dismiss() in the item click listener, so a pick
        // reaches the activity as OK and then CANCEL.
        notifyActivity(CODE_ACTIVITY_NOTIFY_DIALOG_CANCEL, null);
        super.onDismiss(dialog);
    }

    /**
     * Maps each grid position to a type index in PwdBkUtils; the number of cells comes from
     * getTypeCount.
     */
    public class GridAdapter extends BaseAdapter {
        private Context mContext;

        public GridAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return PwdBkUtils.getTypeCount();
        }

        @Override
        public Object getItem(int position) {
            // The position itself is the item; the type data is looked up by index in PwdBkUtils.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the label string resource of that type, not the position.
            return PwdBkUtils.getTypeStringIdByIndex(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is ignored, so no recycled cell
            // state carries over.
            View view = LayoutInflater.from(mContext).inflate(R.layout.pwdbk_type_list_item_layout,
                    null);
            ImageView menuimageview = (ImageView) view.findViewById(R.id.menu_image);
            menuimageview.setImageResource(PwdBkUtils.getTypeBigIconIdByIndex(position));
            if (Utils.hasLollipop()) {
                // The background is set only on Lollipop and later; earlier versions show the icon
                // alone.
                menuimageview.setBackgroundResource(PwdBkUtils.getTypeImageBackgroudByIndex(position));
            }
            TextView menutextview = (TextView) view.findViewById(R.id.menu_textView);
            menutextview.setText(PwdBkUtils.getTypeStringIdByIndex(position));
            return view;
        }
    }

    public AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The activity receives the type value from getTypeByIndex, not the raw grid position.
            notifyActivity(CODE_ACTIVITY_NOTIFY_DIALOG_OK, PwdBkUtils.getTypeByIndex(position));
            // Each branch logs a named event and a numeric event under PASSWORD_BOOK_VIEW; a type
            // outside 0 to 5 logs nothing but is still reported and dismissed.
            if (PwdBkUtils.getTypeByIndex(position) == 0) {
                AnalysisUtil.onEvent(getActivity(), "password_book_forum_button", "password_book_forum_button", 1);
                AnalysisUtil.onEvent(getActivity(), 2313,
                        (short) 2011, PASSWORD_BOOK_VIEW);
            } else if (PwdBkUtils.getTypeByIndex(position) == 1) {
                AnalysisUtil.onEvent(getActivity(), "password_book_email_button", "password_book_email_button", 1);
                AnalysisUtil.onEvent(getActivity(), 2313,
                        (short) 2012, PASSWORD_BOOK_VIEW);

            } else if (PwdBkUtils.getTypeByIndex(position) == 2) {
                AnalysisUtil.onEvent(getActivity(), "password_book_game_button", "password_book_game_button", 1);
                AnalysisUtil.onEvent(getActivity(), 2313,
                        (short) 2013, PASSWORD_BOOK_VIEW);

            } else if (PwdBkUtils.getTypeByIndex(position) == 3) {
                AnalysisUtil.onEvent(getActivity(), "password_book_IM_button", "password_book_IM_button", 1);
                AnalysisUtil.onEvent(getActivity(), 2313,
                        (short) 2014, PASSWORD_BOOK_VIEW);

            } else if (PwdBkUtils.getTypeByIndex(position) == 4) {
                AnalysisUtil.onEvent(getActivity(), "password_book_bank_button", "password_book_bank_button", 1);
                AnalysisUtil.onEvent(getActivity(), 2313,
                        (short) 2015, PASSWORD_BOOK_VIEW);

            } else if (PwdBkUtils.getTypeByIndex(position) == 5) {
                AnalysisUtil.onEvent(getActivity(), "password_book_others_button", "password_book_others_button", 1);
                AnalysisUtil.onEvent(getActivity(), 2313,
                        (short) 2016, PASSWORD_BOOK_VIEW);

            }
            // Closing here triggers onDismiss, which sends CANCEL after the OK above.
            dismiss();
        }
    };

}
