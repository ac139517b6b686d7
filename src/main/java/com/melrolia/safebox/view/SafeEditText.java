/*
 * EditText that caps its text length with a LengthFilter. When the toast flag is on, it shows one
 * shared toast each time typed or pasted text is cut or refused at the cap.
 */
package com.melrolia.safebox.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.util.SmartToast;

/**
 * EditText with a length limit that can tell the user when input was cut at the limit.
 */
public class SafeEditText extends EditText {

    private boolean mShowToast;

    public SafeEditText(Context context) {
        super(context);
    }

    public SafeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxTextCnt(final int max) {
        // Replaces every filter set earlier with this single one.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                // LengthFilter returns null when the input fits unchanged; any other result means
                // the input was trimmed or dropped.
                CharSequence out = super.filter(source, start, end, dest, dstart, dend);
                // end > start skips deletions, whose source is empty and cannot exceed the cap.
                // The flag is read on every edit, so setShowToast may be called before or after
                // this method.
                if (out != null && end > start && mShowToast) {
                    SmartToast.makeText_2(getContext(),
                            getContext().getString(R.string.pwb_toast_max_text_cnt, max),
                            Toast.LENGTH_SHORT).show();
                }
                return out;
            }
        } });
    }

    public void setShowToast(boolean show) {
        mShowToast = show;
    }
}
