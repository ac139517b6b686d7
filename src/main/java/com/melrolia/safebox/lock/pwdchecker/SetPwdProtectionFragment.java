/*
 * Collects a password-protection question and answer: a spinner offers preset questions, and its
 * last entry reveals a field for a custom question. Two text watchers and the spinner listener
 * keep empty flags for the question and answer, and use them to enable the Next button. Next, or
 * Done, Next or Enter on the answer field, saves the type, custom question and answer through
 * PwdChecker and then finishes through FlowControl with RESULT_OK. Fragment arguments decide
 * whether Skip appears, whether it can be used, and what back press returns.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.view.SafeEditText;

public class SetPwdProtectionFragment extends Fragment implements TextView.OnEditorActionListener,
                                                                  OnBackPressedCallback {

    /**
     * Stored in mCurrentType when the last spinner entry is chosen. Preset entries store their
     * position, 0 to count-2, so they never equal 100 while the list has at most 101 entries.
     */
    public final static int QUESTION_TYPE_CUSTOM = 100;

    /**
     * Static, so every instance shares it and it outlives the fragment. It is the type value
     * handed to putPwdProtectionArgs.
     */
    private static int mCurrentType = 0;
    private boolean mIsInSetting = true;
    /**
     * Both flags start true, so Next stays off until the fields have text.
     */
    private boolean mAnswerIsEmpty = true;
    private boolean mQuestionIsEmpty = true;
    private SafeEditText mCustomQuestionView;
    private SafeEditText mAnswerView;
    private Button mNextBtn;
    private boolean mIsDraterexMust = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.safety_questions, null);

        mCustomQuestionView=(SafeEditText)rootView.findViewById(R.id.questions_custom);
        mCustomQuestionView.setMaxTextCnt(50);
        mCustomQuestionView.setShowToast(true);
        mCustomQuestionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only sets Next while the answer has text; an empty answer keeps Next off. For
                // example, with answer "x", clearing the question disables Next.
                mQuestionIsEmpty = (mCustomQuestionView.getText().length() <= 0);
                if (!mAnswerIsEmpty) {
                    mNextBtn.setEnabled(!(mCustomQuestionView.getText().length() <= 0));
                }
            }
        });

        mAnswerView = (SafeEditText) rootView.findViewById(R.id.answer_list);
        mAnswerView.setOnEditorActionListener(SetPwdProtectionFragment.this);
        mAnswerView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mAnswerIsEmpty = (mAnswerView.getText().length() <= 0);
                // Updates Next for any preset type, or for custom only once the custom question
                // has text. With an empty custom question, Next keeps the off state the question
                // watcher gave it.
                if ((!mQuestionIsEmpty && mCurrentType == QUESTION_TYPE_CUSTOM)
                    || mCurrentType != QUESTION_TYPE_CUSTOM) {
                    mNextBtn.setEnabled(!(mAnswerView.getText().length() <= 0));
                }
            }
        });
        mAnswerView.setMaxTextCnt(50);
        mAnswerView.setShowToast(true);

        Spinner spinner = (Spinner) rootView.findViewById(R.id.questions_list);
        ArrayAdapter<CharSequence> adpater = ArrayAdapter.createFromResource(
                getActivity(), R.array.setting_pwd_question_list,
                android.R.layout.simple_spinner_item);
        adpater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adpater);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Relies on the custom entry being the last item in setting_pwd_question_list.
                int count = parent.getCount();
                if (position == count - 1) { // last one; custom question
                    mCustomQuestionView.setVisibility(View.VISIBLE);
                    mCurrentType = QUESTION_TYPE_CUSTOM;
                    mCustomQuestionView.requestFocus();
                    // Both flags are read again because a change of type must re-check Next
                    // against the current field contents.
                    mQuestionIsEmpty = (mCustomQuestionView.getText().length() <= 0);
                    mAnswerIsEmpty = (mAnswerView.getText().length() <= 0);
                    mNextBtn.setEnabled(!(mQuestionIsEmpty || mAnswerIsEmpty));
                } else {
                    // The hidden custom field keeps its text, and handleNext still reads it for
                    // preset types.
                    mCustomQuestionView.setVisibility(View.GONE);
                    mCurrentType = position;
                    mAnswerIsEmpty = (mAnswerView.getText().length() <= 0);
                    mNextBtn.setEnabled(!mAnswerIsEmpty);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // With no arguments the defaults stay: in setting, Skip usable. With arguments, a missing
        // "set_protection_in_setting" key reads as false.
        Bundle args = getArguments();
        if (args != null) {
            mIsInSetting = args.getBoolean("set_protection_in_setting");
            mIsDraterexMust = args.getBoolean("set_protection_draterex_must", false);
        }

        Button btnSkip = (Button) rootView.findViewById(R.id.footerLeftButton);
        if (!mIsInSetting) {
            btnSkip.setText(R.string.string_skip);
        }
        // Skip is usable only when protection is not marked as must.
        if (mIsDraterexMust) {
            btnSkip.setEnabled(false);
        } else {
            btnSkip.setEnabled(true);
        }
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again here as well as by disabling the button, so Skip never leaves
                // while mIsDraterexMust is set.
                if (!mIsDraterexMust) {
                    // In settings, Skip finishes the activity without saving. Outside settings, it
                    // clears the first-load flag and finishes through FlowControl with RESULT_OK.
                    if (mIsInSetting) {
                        getActivity().finish();
                    } else {
                        SettingPreference.setProtection1stLoad(getActivity(), false);
                        ((FlowControl) getActivity()).finish(Activity.RESULT_OK);
                    }
                }
            }
        });
        mNextBtn = (Button) rootView.findViewById(R.id.footerRightButton);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves before finishing, so the answer is stored before the flow ends.
                handleNext();
                ((FlowControl) getActivity()).finish(Activity.RESULT_OK);
            }
        });
        // Off until a spinner selection or text change works out the state again.
        mNextBtn.setEnabled(false);
        PwdChecker.setActivityTitle(getActivity(), R.string.setting_pwd_questions);
        return rootView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        switch (actionId) {
        case EditorInfo.IME_NULL:
        case EditorInfo.IME_ACTION_DONE:
        case EditorInfo.IME_ACTION_NEXT:
            // IME_NULL covers the Enter key, so Enter, Done and Next all save and finish like the
            // Next button, and only while it is enabled.
            if (mNextBtn.isEnabled()) {
                handleNext();
                ((FlowControl) getActivity()).finish(Activity.RESULT_OK);
            }
            // The event is consumed for these three actions even when Next is disabled, so nothing
            // else handles them.
            result = true;
            break;
        default:
            break;
        }
        return result;
    }

    private void handleNext() {
        // Both fields are read whatever the type, so for a preset question the custom text passed
        // along may be leftover or empty.
        String questionCustom = mCustomQuestionView.getText().toString();
        String answer = mAnswerView.getText().toString();
        PwdChecker.putPwdProtectionArgs(getActivity(), mCurrentType, questionCustom, answer);
    }

    @Override
    public void onPause() {
        // The keyboard is hidden from the answer field before the fragment pauses.
        PwdChecker.hideKeyboard(getActivity(), mAnswerView);
        super.onPause();
        // Matches onResume's calls with the same two keys.
        AnalysisUtil.onPause(getActivity(), "pwd_protection_setting_view");
        AnalysisUtil.onPause(getActivity(), 2324);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalysisUtil.onResume(getActivity(), "pwd_protection_setting_view");
        AnalysisUtil.onResume(getActivity(), 2324);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Matches the AnalysisUtil.onStop call in onStop.
        AnalysisUtil.onStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        // Returns true exactly when protection is marked as must, the same flag that disables
        // Skip.
        return mIsDraterexMust;
    }
}
