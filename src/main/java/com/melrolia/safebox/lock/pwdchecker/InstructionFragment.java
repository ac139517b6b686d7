/*
 * Shows an instruction screen whose title and text can be overridden by string resource ids in the
 * arguments; on Next it asks the host to open lock selection.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.safebox.R;

/**
 * Explains the identity check (or the decoy password) and leads on to choosing a lock.
 */
public class InstructionFragment extends Fragment {

    private FlowControl mFlowControl;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFlowControl = (FlowControl) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments become an empty bundle, so every lookup below falls back to its
        // default.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // instruction_title holds a resource id; when it is absent or cannot be resolved, the
        // identity-check title is used.
        PwdChecker.setActivityTitle(getActivity(),
                PwdChecker.getCharSequence(getResources(), args, "instruction_title"), R.string.title_identity_check);

        View view = inflater.inflate(R.layout.instruction, null);
        TextView desc = (TextView) view.findViewById(R.id.description);
        CharSequence text = PwdChecker.getCharSequence(getResources(), args, "instruction_desc");
        desc.setText(text != null ? text : getText(R.string.identity_check_desc));

        view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean fakePwd = args.getBoolean("fake_pwd", false);
                Bundle next = new Bundle();
                next.putBoolean("fake_pwd", fakePwd);
                // The decoy-password flow skips the protection question: fake_pwd true passes
                // need_set_protection false, and the normal flow passes true.
                next.putBoolean("need_set_protection", !fakePwd);
                mFlowControl.gotoChooseLock(next);
            }
        });
        return view;
    }
}
