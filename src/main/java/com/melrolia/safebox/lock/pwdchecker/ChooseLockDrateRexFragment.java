/*
 * Runs enrolment of an air signature through the ASEngine library: the user holds a finger on the
 * screen while moving the device, and the engine trains a numbered action from the sensor
 * recording. The engine reports back through the listener methods. Those callbacks change the
 * shared state (action index, strength, attempt count, finger point) and post view changes through
 * one Handler. At start-up the engine's stored actions are loaded, and one with data is offered
 * for replacement. When training succeeds, the new action is stored, the previous index is
 * deleted, and Done saves the data through PwdChecker before the host FlowControl moves on.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draterex.airsigengmulti.ASEngine;
import com.draterex.airsigengmulti.ASEngine.ASAction;
import com.draterex.airsigengmulti.ASEngine.ASStrength;
import com.draterex.airsigengmulti.ASEngine.Error;
import com.melrolia.safebox.R;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * The fragment registers itself as the engine's result listener in onCreateView and handles back
 * presses for the host. Engine callbacks it does not use are left empty.
 */
public class ChooseLockDrateRexFragment extends Fragment implements ASEngine.OnResultListener , OnBackPressedCallback{

	public static final String TAG = "ChooseLockDrateRex";

	/**
	 * Number of "keep going" status strings that the training screen rotates through between
	 * attempts.
	 */
	private static final int TOTAL_MSG = 3;
	/**
	 * Failed attempts allowed on one action index before training restarts on a fresh index and
	 * the help dialog is offered.
	 */
	private static final int MAX_TRAINING_COUNT = 7;
	/**
	 * The finger point is -1 until a touch or a stored action supplies it. The redraw code treats
	 * any value not above 0 as unknown.
	 */
	private float mFingerX = -1;
	private float mFingerY = -1;
	/**
	 * Index of the engine action being trained. It moves forward one at a time and wraps from
	 * Integer.MAX_VALUE to 0 in createNewSignature.
	 */
	private int mActionIndex;
	private String mLicense;
	/**
	 * NoData means the current index holds no trained signature yet. Reset, back and restart
	 * decisions all test this value.
	 */
	private ASStrength mStrength = ASStrength.ASStrengthNoData;

	private ImageView mImageViewThumb;
	private ImageView mImageViewBackground;
	private ProgressBar mProgressBar;
	private Button mButtonDone;
	private ImageButton mImageButtonHelp;
	private ImageView mImageViewChecked;
	private ImageView mImageViewThumbImage;
	private TextView mTextViewDoneMsg;
	private TextView mTextViewTitle;
	private TextView mTextViewDesc;
	private TextView mTextViewStatus;

	private ASEngine mASEngine;
	private boolean mFakePwd = false;
	private boolean mNeedSetProtection = true;
	private AlertDialog protectDialog;

	private FlowControl mFlowControl;
	Context mContext;
	private int mItemNo = 0;

	private boolean mDisableThumbImage = false;
	private View view;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement FlowControl; every navigation from this screen goes
		// through it.
		mFlowControl = (FlowControl) activity;
		mContext = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		setHasOptionsMenu(true);

		// The engine opens its database under this directory in onCreateView, so the directory is
		// created first.
		File dbPath = new File(Utils.DB_DIR);
		if (!dbPath.exists())
			dbPath.mkdirs();

		// On recreation, the saved index and license are restored so the engine keeps working on
		// the same action.
		if (savedInstanceState != null) {
			mActionIndex = savedInstanceState.getInt("BUNDLE_KEY_ACTION_INDEX");
			mLicense = savedInstanceState.getString("BUNDLE_KEY_LICENSE");
		} else {
			mLicense = getString(R.string.draterex_license);
			// mItemNo is 0 here, so a fresh start trains action index 0 unless a stored action is
			// adopted later.
			mActionIndex = mItemNo;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PwdChecker.setActivityTitle(getActivity(), R.string.lockpassword_choose_your_draterex_header);

		view = inflater.inflate(R.layout.training_activity2, null);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarWaiting);

		mImageButtonHelp = (ImageButton) view.findViewById(R.id.imageButtonHelp);
		mImageButtonHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFlowControl.gotoDraterexInstruction(null);
			}
		});

		mImageViewThumb = (ImageView) view.findViewById(R.id.imageViewThumb);
		// Returns false so that touches on the thumb marker are not consumed by it.
		mImageViewThumb.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		mImageViewBackground = (ImageView) view.findViewById(R.id.imageViewBackground);
		mImageViewBackground.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Input counts only while the training screen is up and no engine call is pending.
				// Once the user touches, the hint image stays hidden in later rounds.
				if ((mTraining == true) && (mWaiting == false)) {
					mImageViewThumbImage.setVisibility(View.GONE);
					mDisableThumbImage = true;
					mImageViewThumb.setVisibility(View.VISIBLE);
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						{
							// The marker is centred on the touch point, and the point is kept for
							// redraws and for storing with the trained action.
							mFingerX = event.getX();
							mFingerY = event.getY();
							mImageViewThumb.setX(mFingerX - mImageViewThumb.getWidth() / 2);
							mImageViewThumb.setY(mFingerY - mImageViewThumb.getHeight() / 2);
						}
						// Sensor recording runs from finger down until finger up, so the signature
						// is the motion made while the screen is held.
						mASEngine.startRecordSensor();
						return true;
					case MotionEvent.ACTION_UP:
						// Setting the waiting flag blocks further touches until a result callback
						// clears it.
						showWaiting(true);
						mASEngine.completeRecordSensorToTrainAction(mActionIndex);
						return true;
					default:
						return true;
					}
				}
				// Returning false outside training lets the touch go on to other handlers.
				return false;
			}

		});

		mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
		mTextViewDesc = (TextView) view.findViewById(R.id.textViewDesc);
		mTextViewStatus = (TextView) view.findViewById(R.id.textViewStatus);

		mButtonDone = (Button) view.findViewById(R.id.buttonDone);
		mButtonDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChooseLockDrateRexFragment.this.saveDrateRexInfos();
			}
		});

		mImageViewChecked = (ImageView) view.findViewById(R.id.imageViewChecked);
		mTextViewDoneMsg = (TextView) view.findViewById(R.id.textViewDoneMsg);
		mImageViewThumbImage = (ImageView) view.findViewById(R.id.imageViewThumbImage);

		// The engine is bound to the license and the database directory. getAllActions answers in
		// onGetAllActionsResult, which decides between offering to replace a stored signature and
		// starting training.
		mASEngine = new ASEngine(getActivity(), mLicense, Utils.DB_DIR);
		mASEngine.setOnResultListener(this);
		mASEngine.getAllActions();

		// The spinner stays up, and touches are ignored, until onGetAllActionsResult clears the
		// waiting state.
		showWaiting(true);
		mMsgCount = 0;
		mTrainingCount = 0;

		return view;
	}

	/**
	 * Runs from the Done button after a successful training; it persists the signature and then
	 * finishes or asks for a protection setting.
	 */
	private void saveDrateRexInfos() {
		// Previous DrateRex data is cleared before the new data is saved.
		PwdChecker.clearDrateRex(getActivity());

		PwdChecker.saveDrateRexData(getActivity());

		// A fingerprint link is saved only when the arguments carry both a user id and a finger
		// position; -1 marks either one as absent.
		final int userId = getArguments().getInt("user_id", -1);
		final int position = getArguments().getInt("finger", -1);
		if (userId != -1 && position != -1) {
			PwdChecker.saveFingerprint(getActivity(), userId, position, false);
		}

		// Once protection exists, the flow finishes with RESULT_OK. Otherwise the user must set
		// protection before leaving.
		if (PwdChecker.isProtectionSet(getActivity()))
			mNeedSetProtection = false;
		if (!mNeedSetProtection) {
			mFlowControl.finish(Activity.RESULT_OK);
		}

		else {
			AlertDialog.Builder dialogBuilder = null;
			if (com.melrolia.safebox.contacts.utils.Utils.hasLollipop()) {
				dialogBuilder = new AlertDialog.Builder(mContext, R.style.CustomDialogTheme);
			}else{
				dialogBuilder = new AlertDialog.Builder(mContext);
			}
			// The dialog cannot be cancelled and has only an OK button, so the only way on is the
			// protection setup, flagged as required for this signature.
			protectDialog = dialogBuilder.setTitle(R.string.draterex_dialog_title)
					.setMessage(R.string.draterex_dialog_setprotect)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialoginterface, int i) {

							Bundle bundle = new Bundle();
							bundle.putBoolean("set_protection_in_setting", false);
							bundle.putBoolean("set_protection_draterex_must", true);
							mFlowControl.gotoSetProtection(bundle);
						}
					}).setCancelable(false).create();
			// Consumes the search key so that it cannot act while this dialog is open; every other
			// key keeps its default handling.
			protectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyevent) {
					if (i == KeyEvent.KEYCODE_SEARCH)
						return true;
					else
						return false;
				}
			});
			protectDialog.show();
		}

	}

	static final int RESULT_FINISHED = 1;

	/**
	 * Created with the fragment, this handler runs every posted view change on the thread that
	 * built the fragment, whatever thread the engine calls back on.
	 */
	private Handler mHandler = new Handler();
	/**
	 * mWaiting marks a pending engine call; mTraining marks that the training screen is active.
	 * The background touch handler needs training true and waiting false.
	 */
	private boolean mWaiting = false;
	private boolean mTraining = false;

	/**
	 * Called directly only from UI callbacks; engine callbacks use showWaitingRunnable.
	 */
	private void showWaiting(boolean bWaiting) {
		mWaiting = bWaiting;
		if (bWaiting) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	private void showWaitingRunnable(final boolean bWaiting) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				showWaiting(bWaiting);
			}
		};
		mHandler.post(runnable);
	}

	/**
	 * mTraining is set at call time, before the posted view update runs, so the touch gate opens
	 * immediately.
	 */
	private void showTrainingBackgroundRunnable() {
		mTraining = true;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (false == mDisableThumbImage)
					mImageViewThumbImage.setVisibility(View.VISIBLE);

				mImageViewBackground.setImageResource(R.drawable.bg_authenticate_circle);

				mButtonDone.setVisibility(View.INVISIBLE);

				mTextViewTitle.setVisibility(View.VISIBLE);
				mTextViewDesc.setVisibility(View.VISIBLE);
				mTextViewDesc.setText(R.string.textview_description_screen4_5);
				mTextViewStatus.setVisibility(View.VISIBLE);

				mImageViewChecked.setVisibility(View.INVISIBLE);
				mTextViewDoneMsg.setVisibility(View.INVISIBLE);

				// Round zero shows the start prompt and the hint image instead of the marker.
				if (mTrainingCount == 0) {
					mTextViewStatus.setText(R.string.textview_training_start);
					mImageViewThumb.setVisibility(View.INVISIBLE);
					mImageViewThumbImage.setVisibility(View.VISIBLE);
				}

				else {
					// Cycle through the "keep going" messages
					if (mMsgCount >= TOTAL_MSG)
						mMsgCount = 0;
					if (0 == mMsgCount)
						mTextViewStatus.setText(R.string.textview_training_keep_going_0);
					else if (1 == mMsgCount)
						mTextViewStatus.setText(R.string.textview_training_keep_going_1);
					else if (2 == mMsgCount)
						mTextViewStatus.setText(R.string.textview_training_keep_going_2);
					mMsgCount++;
				}

				// On later rounds, the marker returns to the last finger point so the user can
				// repeat the same spot.
				if ((mFingerX > 0) && (mFingerY > 0) && (mTrainingCount != 0)) {
					mImageViewThumb.setVisibility(View.VISIBLE);
					mImageViewThumb.setX(mFingerX - mImageViewThumb.getWidth() / 2);
					mImageViewThumb.setY(mFingerY - mImageViewThumb.getHeight() / 2);
				}
			}
		};

		mHandler.post(runnable);
	}

	/**
	 * Switches to the done screen with the Done button. Clearing mTraining stops the background
	 * from accepting new recordings.
	 */
	private void showResultBackgroundRunnable() {
		mTraining = false;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				mImageViewThumbImage.setVisibility(View.GONE);

				mButtonDone.setVisibility(View.VISIBLE);

				mTextViewTitle.setVisibility(View.INVISIBLE);
				mTextViewDesc.setVisibility(View.INVISIBLE);
				mTextViewStatus.setVisibility(View.VISIBLE);
				mImageViewThumb.setVisibility(View.INVISIBLE);
				mImageViewBackground.setImageDrawable(null);

				mTextViewStatus.setText(R.string.textview_training_done);
				mImageViewChecked.setVisibility(View.VISIBLE);
				mTextViewDoneMsg.setVisibility(View.VISIBLE);
			}
		};

		mHandler.post(runnable);
	}

	/**
	 * Toast and status text are posted because the engine callbacks that use them may run off the
	 * handler's thread.
	 */
	private void showToastRunnable(final String msg) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		};

		mHandler.post(runnable);
	}

	private void setTextViewRunnable(final String msg) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				mTextViewStatus.setText(msg);

			}
		};

		mHandler.post(runnable);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_training_mode, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Reset starts a new signature at once when nothing is trained yet; otherwise it asks first
	 * and stays on this screen if the user declines. Every menu item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		int id = item.getItemId();
		if (R.id.reset == id) {

			if (mStrength == ASEngine.ASStrength.ASStrengthNoData) {
				createNewSignature();
			} else {
				showCreateNewDialogRunnable(false);
			}
		}
		return true;
	}

	/**
	 * Holds the most recent hint, exit, change or help dialog so that onPause can dismiss it.
	 */
	private AlertDialog tipsDialog;

	private void showHintDialogRunnable() {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder hintDialogBuilder = null;
				if (com.melrolia.safebox.contacts.utils.Utils.hasLollipop()) {
					hintDialogBuilder = new AlertDialog.Builder(mContext,R.style.CustomDialogTheme);
				}else{
					hintDialogBuilder = new AlertDialog.Builder(mContext);
				}

				tipsDialog = hintDialogBuilder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dialog_title_sign_what)
						.setMessage(R.string.dialog_hint_sign_what).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).setCancelable(false).show();
			}
		};
		mHandler.post(runnable);
	}

	/**
	 * Confirming exit deletes the partly trained action at the current index, then returns to the
	 * lock chooser with empty extras.
	 */
	private void showCancelDialogRunnable() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder cancelDialogBuilder = null;
				if (com.melrolia.safebox.contacts.utils.Utils.hasLollipop()) {
					cancelDialogBuilder = new AlertDialog.Builder(mContext,R.style.CustomDialogTheme);
				}else{
					cancelDialogBuilder = new AlertDialog.Builder(mContext);
				}

				tipsDialog = cancelDialogBuilder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dialog_title_exit)
						.setMessage(R.string.dialog_hint_exit).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								mASEngine.deleteAction(mActionIndex);
							
								final Bundle extras = new Bundle();
								mFlowControl.gotoChooseLock(extras);
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).setCancelable(false).show();
			}
		};
		mHandler.post(runnable);
	}

	/**
	 * finishActivityIfCancel is true only at start-up when a stored signature was found, so
	 * declining there closes the activity.
	 */
	private void showCreateNewDialogRunnable(final boolean finishActivityIfCancel) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder creatNewDialogBuilder = null;
				if (com.melrolia.safebox.contacts.utils.Utils.hasLollipop()) {
					creatNewDialogBuilder = new AlertDialog.Builder(mContext,R.style.CustomDialogTheme);
				}else{
					creatNewDialogBuilder = new AlertDialog.Builder(mContext);
				}

				tipsDialog = creatNewDialogBuilder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dialog_title_change)
						.setMessage(R.string.dialog_hint_change).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								createNewSignature();
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (finishActivityIfCancel)
									getActivity().finish();
							}
						}).setCancelable(false).show();
			}
		};
		mHandler.post(runnable);
	}

	/**
	 * The help dialog is offered after too many failed attempts. Unlike the others, it can be
	 * cancelled.
	 */
	private void showHelpDialogRunnable() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder showHelpDialogBuilder = null;
				if (com.melrolia.safebox.contacts.utils.Utils.hasLollipop()) {
					showHelpDialogBuilder = new AlertDialog.Builder(mContext,R.style.CustomDialogTheme);
				}else{
					showHelpDialogBuilder = new AlertDialog.Builder(mContext);
				}
				
				
				tipsDialog = showHelpDialogBuilder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dialog_title_help)
						.setMessage(R.string.dialog_hint_help).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

								mFlowControl.gotoDraterexInstruction(null);

							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();
							}
						}).show();
			}
		};

		mHandler.post(runnable);
	}

	/**
	 * mMsgCount picks the next "keep going" text; mTrainingCount counts failed attempts on the
	 * current index and is reset in createNewSignature.
	 */
	private int mMsgCount = 0;
	private int mTrainingCount = 0;

	/**
	 * Restarts training with a cleared strength, finger point and attempt count. It either reuses
	 * the current index or moves to the next one.
	 */
	private void createNewSignature() {

		// A half-trained index that holds no data is deleted and reused. Otherwise the index moves
		// forward, so a kept signature at 3 stays until training 4 succeeds and deletes 3.
		if (mStrength == ASEngine.ASStrength.ASStrengthNoData && mTrainingCount != 0)
			mASEngine.deleteAction(mActionIndex);
		else {
			if (mActionIndex < Integer.MAX_VALUE)
				mActionIndex++;
			else
				mActionIndex = 0;
		}

		mStrength = ASEngine.ASStrength.ASStrengthNoData;

		mFingerX = -1;
		mFingerY = -1;

		// This runs before the count is reset: after 7 failed attempts, the help dialog is offered
		// along with the restart.
		if (mTrainingCount >= MAX_TRAINING_COUNT)
			showHelpDialogRunnable();

		mTrainingCount = 0;
		showTrainingBackgroundRunnable();
	}

	/**
	 * Returns the theme's action bar height in pixels, or 0 when the attribute does not resolve.
	 * For example, 56dp at density 3.0 gives 168.
	 */
	private int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		return actionBarHeight;
	}

	@Override
	public void onGetAllActionsResult(ArrayList<ASAction> actions, Error e) {
		ASEngine.ASAction action = null;
		if (actions != null) {
			boolean bAdd = false;
			for (int i = 0; i < actions.size(); i++) {
				action = actions.get(i);

				if (action.strength != ASEngine.ASStrength.ASStrengthNoData) {
					bAdd = true;
					break;
				}

				else {
					mASEngine.deleteAction(action.actionIndex);
					action = null;
				}
			}

			// A stored signature is adopted with its index, strength and finger point, and the
			// user is asked whether to replace it.
			if (bAdd) {
				mActionIndex = action.actionIndex;
				mStrength = action.strength;

				// The int cast drops the fraction of the stored point before it goes back into the
				// float fields.
				mFingerX = (int) action.fingerPointX;
				mFingerY = (int) action.fingerPointY;
				if (isVisible())
					showCreateNewDialogRunnable(true);

			}

			else {

				// With no usable stored action, training starts on the current index and the hint
				// explains what to sign.
				showTrainingBackgroundRunnable();
				if (isVisible())
					showHintDialogRunnable();
			}
		}

		else if (e != null) {

			// When the engine returns no list but an error, training starts fresh the same way.
			showTrainingBackgroundRunnable();
			if (isVisible())
				showHintDialogRunnable();
		}

		// Clearing the waiting state here opens the touch gate for the first recording.
		showWaitingRunnable(false);
	}

	@Override
	public void onGetActionResult(ASAction action, Error error) {

	}

	@Override
	public void onCompleteRecordSensorToIdentifyActionResult(ASAction action, Error e) {

	}

	private ToneGenerator mToneGenerator = null;
	private ToneGenerator mSilentToneGenerator = null;

	/**
	 * Handles the result of each finger-up recording. Success stores the action, failure counts an
	 * attempt and either retries or restarts. Either way, the user hears a beep pair, and a second
	 * pair on error.
	 */
	@Override
	public void onCompleteRecordSensorToTrainActionResult(ASAction action, Error e) {
		if (action != null) {
			mStrength = action.strength;

			// With data, the waiting state stays on until onSetActionsResult replies, which keeps
			// touches blocked during the save.
			if (mStrength != ASEngine.ASStrength.ASStrengthNoData) {

				ArrayList<ASAction> actions = new ArrayList<ASAction>();

				action.fingerPointX = mFingerX;
				// The touch is relative to the background view, so the action bar height is added:
				// a touch at y=400 with a 168px bar is stored as 568.
				action.fingerPointY = mFingerY + getActionBarHeight();

				actions.add(action);
				mASEngine.setActions(actions);

				// Remove the previously trained action
				if (mActionIndex == 0)
					mASEngine.deleteAction(Integer.MAX_VALUE);
				else
					mASEngine.deleteAction(mActionIndex - 1);

			} else {
				if (e != null) {
					// A too-short signature does not count toward MAX_TRAINING_COUNT. It still
					// shows the invalid-feature message, the same as INVALID_SIGNATURE_FEATURE.
					if (e.code != Error.INVALID_SHORT_SIGNATURE)
						mTrainingCount++;

					if (e.code == Error.INVALID_SIGNATURE_FEATURE || e.code == Error.INVALID_SHORT_SIGNATURE) {
						if(isAdded())
							showToastRunnable(getString(R.string.err_invalid_signature_feature));
						else
							Log.e(TAG,"not attached to Activity ,and error.code == "+e.code);
					}
					if (e.code == Error.INVALID_LONG_SIGNATURE) {
						if(isAdded())
							showToastRunnable(getString(R.string.err_invalid_long_signature));
						else
							Log.e(TAG,"not attached to Activity ,and error.code == "+e.code);
					}
				} else
					mTrainingCount++;
				// With 7 allowed, attempts 1 to 6 return to the training screen. The 7th attempt
				// restarts on a new index through createNewSignature.
				if (mTrainingCount < MAX_TRAINING_COUNT) {
					showTrainingBackgroundRunnable();
					showWaitingRunnable(false);

					// The error text is written after showTrainingBackgroundRunnable's post, so it
					// replaces the rotating status message in the same frame queue.
					if (e != null && (e.code == Error.INVALID_SIGNATURE_FEATURE || e.code == Error.INVALID_SHORT_SIGNATURE)) {
						if(isAdded())
							setTextViewRunnable(getString(R.string.err_invalid_signature_feature));
						else
							Log.e(TAG,"not attached to Activity ,and error.code == "+e.code);
					} else if (e != null && (e.code == Error.INVALID_LONG_SIGNATURE)) {
						if(isAdded())
							setTextViewRunnable(getString(R.string.err_invalid_long_signature));
						else
							Log.e(TAG,"not attached to Activity ,and error.code == "+e.code);
					}
				}

				else {
					createNewSignature();
					showWaitingRunnable(false);
				}

			}
		} else if (e != null && e.code == Error.SENSOR_UNAVAILABLE && isAdded()) {
			// Without a sensor, only the status text and the waiting state change; the training
			// state is left as it was.
			setTextViewRunnable(getString(R.string.err_no_sensor));
			showWaitingRunnable(false);
		}
		// Generators are created lazily because onPause releases them and sets them to null.
		if (mToneGenerator == null) {
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		}
		if (mSilentToneGenerator == null) {
			mSilentToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MIN_VOLUME);
		}

		// A minimum-volume beep plays first, and the full-volume beep follows after a 200 ms
		// pause.
		if (mSilentToneGenerator != null) {
			mSilentToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		}

		// The sleep blocks the calling thread for 200 ms, and for 400 ms in all on error.
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (mToneGenerator != null) {
			mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		}

		// Beep a second time on error
		if (e != null) {
			if (mSilentToneGenerator != null) {
				mSilentToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
			}

			try {
				Thread.sleep(200);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}

			if (mToneGenerator != null) {
				mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
			}

		}

	}

	@Override
	public void onSetActionsResult(ArrayList<ASAction> actions, Error error) {
		// The done screen appears as soon as the engine reports that the actions were set. If it
		// could not set them, training starts over on a new action index.
		if (error != null)
			createNewSignature();
		else
			showResultBackgroundRunnable();
		// Runs after both branches, so the waiting state ends whether the done screen appears or
		// training restarts.
		showWaitingRunnable(false);

	}

	@Override
	public void onDeleteAllActionsResult(boolean success, Error error) {

	}

	@Override
	public void onDeleteActionResult(boolean success, Error error) {

	}

	@Override
	public void onAddSignaturesResult(ArrayList<ASAction> actions, Error error) {

	}

	@Override
	public void onIdentifySignatureResult(ASAction action, Error error) {

	}

	@Override
	public void onResetSignatureResult(ASAction action, Error error) {

	}

	/**
	 * Leaving mid-training with nothing stored asks for confirmation, which deletes the partial
	 * action. Otherwise orientation is unlocked and the user returns to the lock chooser. The
	 * press is reported as handled in both branches.
	 */
	@Override
	public boolean onBackPressed() {
		if (mStrength == ASEngine.ASStrength.ASStrengthNoData && mTrainingCount != 0)
			showCancelDialogRunnable();

		else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			final Bundle extras = new Bundle();
			mFlowControl.gotoChooseLock(extras);
		}
		return true;
	}

	/**
	 * With mFakePwd set, the activity is closed. Otherwise the lock chooser is reopened with this
	 * fragment's own arguments.
	 */
	public void cancel() {
		if (mFakePwd){
			getActivity().finish();
        } else {
            mFlowControl.gotoChooseLock(getArguments());
        }
	}

	/**
	 * Dialogs are dismissed and tone generators released when the screen leaves the foreground,
	 * and the fields are set to null so a later result creates new generators.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (protectDialog != null)
			protectDialog.dismiss();

		if (mToneGenerator != null) {
			mToneGenerator.release();
			mToneGenerator = null;
		}

		if (mSilentToneGenerator != null) {
			mSilentToneGenerator.release();
			mSilentToneGenerator = null;
		}

		if (tipsDialog != null) {
			tipsDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A result that arrives after onPause recreates the tone generators; they end here.
		if (mToneGenerator != null)
			mToneGenerator.release();
		if (mSilentToneGenerator != null)
			mSilentToneGenerator.release();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The license is read from resources again rather than from mLicense; the index is saved
		// so the same action is resumed after recreation.
		outState.putString("BUNDLE_KEY_LICENSE", this.getString(R.string.draterex_license));
		outState.putInt("BUNDLE_KEY_ACTION_INDEX", mActionIndex);
	}

}
