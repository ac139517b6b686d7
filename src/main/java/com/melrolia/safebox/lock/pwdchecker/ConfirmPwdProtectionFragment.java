/*
 * Lets the user answer the stored password protection question and reports the outcome to the host
 * through FlowControl.postProtectionConfirm. The question text is read from PwdChecker when the
 * view is created. The right footer button checks the typed answer against the stored one, and the
 * left one cancels.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;

/**
 * Asks the stored password protection question; a right answer lets the user choose a new lock.
 */
public class ConfirmPwdProtectionFragment extends Fragment implements OnBackPressedCallback,
        View.OnClickListener {

    /**
     * Custom questions are recognised only if this equals 100, the value
     * PwdChecker.putPwdProtectionArgs treats as custom.
     */
    private static final int QUESTION_TYPE_CUSTOM = SetPwdProtectionFragment.QUESTION_TYPE_CUSTOM;

    private FlowControl mFlowControl;
    private TextView mAnswerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFlowControl = (FlowControl) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PwdChecker.setActivityTitle(getActivity(), R.string.confirm_protection);
        View view = inflater.inflate(R.layout.confirm_protection, null);

        TextView question = (TextView) view.findViewById(R.id.questions_text);
        question.setText(getQuestion());
        mAnswerView = (TextView) view.findViewById(R.id.answer_list);
        view.findViewById(R.id.footerLeftButton).setOnClickListener(this);
        view.findViewById(R.id.footerRightButton).setOnClickListener(this);
        return view;
    }

    private CharSequence getQuestion() {
        int type = PwdChecker.getPwdProtectionType(getActivity());
        // A custom question's own text is read back. A preset type indexes the question array, so
        // type 2 gives the third entry; an unset type of -1 or an out-of-range index yields null
        // and leaves the question blank.
        if (type == QUESTION_TYPE_CUSTOM) {
            return PwdChecker.getPwdProtectionQuestion(getActivity());
        }
        String[] questions = getResources().getStringArray(R.array.setting_pwd_question_list);
        return (type >= 0 && type < questions.length) ? questions[type] : null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.footerLeftButton) {
            PwdChecker.hideKeyboard(getActivity(), mAnswerView);
            mFlowControl.postProtectionConfirm(Activity.RESULT_CANCELED);
        } else if (v.getId() == R.id.footerRightButton) {
            String answer = mAnswerView.getText().toString();
            // The answer must equal the stored one exactly, including case; a wrong answer clears
            // the field and shows a toast, and there is no limit on retries.
            if (PwdChecker.checkPwdProtectionAnswer(getActivity(), answer)) {
                PwdChecker.hideKeyboard(getActivity(), mAnswerView);
                mFlowControl.postProtectionConfirm(Activity.RESULT_OK);
            } else {
                mAnswerView.setText(null);
                Toast.makeText(getActivity(), R.string.wrong_answer, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard before the fragment leaves the screen.
        PwdChecker.hideKeyboard(getActivity(), mAnswerView);
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
