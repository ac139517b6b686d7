/*
 * Wraps a motion-signature engine class that is loaded by name at run time and driven entirely
 * through reflection, and exposes it as typed actions, strengths, sensor events and error codes.
 * The constructor prepares the database directory, builds one shared engine object and caches
 * whether both required device features are present. Most public methods pack their arguments into
 * a one-shot SignatureTask. That AsyncTask switches on its task type in doInBackground, calls the
 * engine, fills ASAction objects in place and hands them, with an Error that is null on success,
 * to the OnResultListener captured when the task was built. The Sync methods and the feature-count
 * threshold calls instead return their results directly on the calling thread. Recording follows a
 * fixed order: startRecordSensor first, then one of the completeRecordSensor methods, both acting
 * on the same shared engine object.
 */
package com.draterex.airsigengmulti;

import android.content.Context;
import android.os.AsyncTask;

import com.draterex.airsigengmulti.ClassLoaderUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Facade over the engine object: holds the configuration given to the constructor, the shared
 * engine instance and the listener, and defines the value types that pass between callers and the
 * engine.
 */
public class ASEngine {
	// / Strengths.
	public enum ASStrength {
		/// No signature data.
		ASStrengthNoData(-1),
		/// Strongest strength.
		ASStrengthStrongest(0),
		/// Stronger strength.
		ASStrengthStrong(1),
		/// Normal strength.
		ASStrengthNormal(2),
		/// Weaker strength.
		ASStrengthWeak(3),
		/// Weakest strength.
		ASStrengthWeakest(4);

		/**
		 * Numeric code of the strength. ACTIONS_SET compares it with the int the engine returns
		 * for an action and passes it back to the engine when they differ, so these numbers must
		 * match the engine's own codes.
		 */
		private int strengthValue;

		private ASStrength(int strength) {
			strengthValue = strength;
		}

		/**
		 * Returns the engine-side code: for example ASStrengthNormal gives 2 and ASStrengthNoData
		 * gives -1.
		 */
		public final int getInt() {
			return strengthValue;
		}
	};

	/**
	 * Mutable record used both ways: callers set actionIndex (and, for setActions, the other
	 * fields) as a request, and the tasks overwrite its fields with values read back from the
	 * engine before passing it to the listener.
	 */
	public static class ASAction {
		/// Action name.
		public String action;
		/// Default strength for the action while verifying.
		public ASStrength strength;
		/// Finger point X.
		public double fingerPointX;
		/// Finger point Y.
		public double fingerPointY;
		/// Action index.
		public int actionIndex;
		/// Number of signatures the action still needs before it can be verified.
		public int numberOfSignatureStillNeedBeforeVerify;
	};

	// / Verify mode
	public static class VerifyMode {
		// / Manually choose strongest strength to verify
		public static final int Manual_Strongest						= 300;
		// / Manually choose strong strength to verify
		public static final int Manual_Strong							= 301;
		// / Manually choose normal strength to verify
		public static final int Manual_Normal							= 302;
		// / Manually choose weak strength to verify
		public static final int Manual_Weak								= 303;
		// / Manually choose weakest strength to verify
		public static final int Manual_Weakest							= 304;
		// / Downgrade the signature strength.
		public static final int DownGrade_Strength						= 100;
		// / Do not downgrade the signature strength.
		public static final int Not_DownGrade_Strength					= 200;
		
		/**
		 * The mode constants are plain ints. completeRecordSensorToIdentifyAction takes the int
		 * itself, and the task forwards any value above zero to the engine unchanged, while zero
		 * or less selects the engine's default call.
		 */
		public int code;
	};

	/**
	 * One motion sample. Each sample becomes one row of seven shorts: the timestamp narrowed to 16
	 * bits, followed by values[0] to values[5]. So values must hold at least six floats.
	 */
	public static class ASSensorEvent {
		/// Sensor data timestamp.
		public long timestamp;
		/// Sensor data values; the first six are used.
		public float[] values;
	};

	/**
	 * One recorded signature, given to addSignatures and identifySignature; the tasks convert its
	 * motions list in order, one row per event.
	 */
	public static class ASSignatureData {
		public ArrayList<ASSensorEvent> motions;
	};
	
	// / Error code.
	public static class Error {
		/**
		 * The tasks report success by passing a null Error to the listener, so callers should test
		 * for null before reading code.
		 */
		public final static int SUCCESS = 0;

		/// Did not find item.
		public final static int NOT_FOUND = -1;
		public final static String MSG_NOT_FOUND = "Not found.";

		/// Invalid signature.
		public final static int INVALID_SIGNATURE = -5;
		public final static String MSG_INVALID_SIGNATURE = "Invalid signature.";

		/// Invalid actionIndex, for example less than 0.
		public final static int INVALID_ACTION_INDEX = -3;
		public final static String MSG_INVALID_ACTION_INDEX = "Invalid actionIndex.";

		/// Invalid license.
		public final static int INVALID_LICENSE = -2;
		public final static String MSG_INVALID_LICENSE = "Invalid license.";

		/// Motion sensors unavailable.
		public final static int SENSOR_UNAVAILABLE = -100;
		public final static String MSG_SENSOR_UNAVAILABLE = "Motion sensors are unavailable.";

		/// Invalid verification mode.
		public static final int INVALID_VEIRFY_MODE = -10;
		/**
		 * INVALID_VEIRFY_MODE and INVALID_LONG_SIGNATURE are the only negative identification
		 * results that get their own error; any other negative value from that step is reported as
		 * NOT_FOUND.
		 */
		public static final String MSG_INVALID_VEIRFY_MODE = "Invalid verify mode.";

		/// Signature already exist in database.
		public static final int SIGNATURE_ALREADY_EXIST 						= -11;
		public static final String MSG_SIGNATURE_ALREADY_EXIST 				 	= "Similar signature is already exist in database. Try a different one.";
		
		/// Different signature.
		public static final int DIFFERENT_SIGNATURE							 	= -6;
		/**
		 * Reported by the add-signatures task when the engine's add call returns -1 for a
		 * signature.
		 */
		public static final String MSG_DIFFERENT_SIGNATURE						= "High difference.";
		
		/// Not enough features in signature.
		public static final int INVALID_SIGNATURE_FEATURE						= -9;
		public static final String MSG_INVALID_SIGNATURE_FEATURE				= "There is not enough features in signature.\n1.Sign signature using wrist.\n2.Sign another word.";
		
		/// Signature is too short.
		public static final int INVALID_SHORT_SIGNATURE							= -8;
		/**
		 * Codes -8, -9 and -12 are compared directly against the int the engine returns when
		 * training completes, so their values must stay equal to the engine's return codes.
		 */
		public static final String MSG_INVALID_SHORT_SIGNATURE					= "Signature is too short";
		
		/// Signature is too long.
		public static final int INVALID_LONG_SIGNATURE							= -12;
		public static final String MSG_INVALID_LONG_SIGNATURE					= "Signature is too long";

		
		/// Error code.
		public int code;
		/// Error message.
		public String message;

	};

	/**
	 * The callbacks are invoked from SignatureTask.doInBackground, so they run on the AsyncTask
	 * worker thread, not the main thread, and any UI work in them must be posted back. If a task
	 * throws, no callback is made.
	 */
	public static interface OnResultListener {
		/**
		 * Receives null with INVALID_ACTION_INDEX for a negative index, or null with NOT_FOUND
		 * when neither engine check i nor j accepts the index. Otherwise it receives the filled
		 * action with a null error.
		 */
		public void onGetActionResult(ASAction action, Error err);
		/**
		 * Receives the built list and null, or an empty list with NOT_FOUND when the engine holds
		 * no actions.
		 */
		public void onGetAllActionsResult(ArrayList<ASAction> actions, Error err);
		/**
		 * Receives the same list that was passed to setActions, updated in place. The error is
		 * INVALID_ACTION_INDEX if any entry had a negative index, even though the other entries
		 * were still applied.
		 */
		public void onSetActionsResult(ArrayList<ASAction> actions, Error err);
		/**
		 * Receives the one-element list, its action refreshed after the last signature; the error
		 * is DIFFERENT_SIGNATURE if any signature was rejected with -1.
		 */
		public void onAddSignaturesResult(ArrayList<ASAction> actions, Error err);
		/**
		 * Receives null with SENSOR_UNAVAILABLE, INVALID_VEIRFY_MODE, INVALID_LONG_SIGNATURE or
		 * NOT_FOUND, or else the matched action with its actionIndex set to the engine's result.
		 */
		public void onCompleteRecordSensorToIdentifyActionResult(ASAction action, Error err);
		/**
		 * Receives the action with an error for a short, featureless or long recording, in which
		 * case strength is ASStrengthNoData. A negative index keeps the action but reports
		 * INVALID_ACTION_INDEX, and missing sensors give null with SENSOR_UNAVAILABLE.
		 */
		public void onCompleteRecordSensorToTrainActionResult(ASAction action, Error err);
		/**
		 * Receives the first list element after the signature was tried, or null with NOT_FOUND
		 * when it matched nothing.
		 */
		public void onIdentifySignatureResult(ASAction action, Error err);
		/**
		 * result is true only when the engine's delete call ran without throwing.
		 */
		public void onDeleteActionResult(boolean result, Error err);
		/**
		 * Called with true and a null error once the engine's clear call returns.
		 */
		public void onDeleteAllActionsResult(boolean result, Error err);
		/**
		 * Receives null with NOT_FOUND when the index is unknown, otherwise the action re-read
		 * after the reset.
		 */
		public void onResetSignatureResult(ASAction action, Error err);
	};

	/**
	 * Used for the package manager feature checks and passed into every engine and converter
	 * object built here.
	 */
	private Context context = null;
	/**
	 * Passed unchanged to each engine constructor, including the extra engine objects built by the
	 * Sync methods.
	 */
	private String license = null;
	private String placeholder = null;
	/**
	 * Either the empty string or a path ending in File.separator, as normalized by the
	 * constructor.
	 */
	private String databaseDir = null;
	
	/**
	 * Single engine object shared by all tasks and by startRecordSensor. Tasks run in the
	 * background, so calls on it can come from a worker thread while startRecordSensor runs on the
	 * caller's thread.
	 */
	private Object engineInstance;

	/**
	 * Reassigned with a new mapper in several places just before a strength code is converted.
	 */
	private ASStrengthMapper strengthMapper;

	/**
	 * Captured by each task when the task is built, so changing it later does not redirect tasks
	 * already started.
	 */
	private OnResultListener resultListener = null;
	/**
	 * Computed once in the constructor. The completion tasks and startRecordSensor read this
	 * cached value, while isSensorAvailable queries the device again.
	 */
	private boolean sensorAvailable = false;
	
	/**
	 * Byte table from which decodeString reads its running deltas; which entries a call reads is
	 * fixed by that call's s and len arguments.
	 */
	private static final byte[] keyBytes = new byte[] {
		21, -88, 100, 117, 13, -10, 14, -3, -6, -5, -54, 58, -7, 17, -14, 19, -22, 17, -13, -55, 69, -14, 9, 5, -4, 3, -68, 57, 18, -7, -3, 4, -16, 12, 1, -11, 13, -10, 14, -3, -6, -5, -54, 58, -7, 17, -14, 19, -22, 17, -13, -55, 69, -14, 9, 5, -4, 3, -68, 51, 2, 0, 2, 7, -7, 13, -3, -2, -8, 15, -15, 13, -3, 5, -5, 3, 2};

		/**
		 * Builds a string of 37 - len characters. Each byte is a base of 97 - 48*k plus the
		 * running sum of the deltas read so far from keyBytes, starting at index s + 5. For
		 * apiVersion's call (s = 67, len = 31) the result has six characters and reads
		 * keyBytes[72] through keyBytes[76], the table's last entry.
		 */
		private static String decodeString(int s, int len, int k)
		{
			// len is reused as the output length: len = 31 gives 6 bytes.
			byte[] m = new byte[len = 37 - (len)];
			// The first delta is read at s + 5.
			s += 4;
			
			// The loop has no condition and ends only through the return when i reaches the last
			// index, so n deltas are read for n + 1 characters.
			for(int i=0, c=0, n=m.length - 1; ; ++i)
			{
				// Base plus accumulated delta, narrowed to a byte; with k = 0 the base is 97, and
				// with k = 1 it is 49.
				m[i] = (byte) (97 - ((k*48)) + c);
				if(i==n)
				{
					// The hibyte-0 String constructor maps each byte to the char with the same low
					// eight bits, so negative bytes become chars 128 to 255.
					return new String(m,0);
				}
				// Pre-increment: the first pass reads keyBytes[s + 5], because s was raised by 4
				// above.
				c += keyBytes[++s];
			}
		}

	// Rethrows a checked throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at each call site, so a checked Throwable escapes
		// methods that do not declare it. The declared return type lets callers write throw
		// sneakyThrow(x), so the compiler sees the branch end.
		throw (T) thrown;
	}

	/**
	 * Prepares the database directory, builds the shared engine object with the context, license
	 * and normalized directory, then caches whether the device has both required features. Any
	 * failure, checked or not, is rethrown unchanged through sneakyThrow.
	 */
	public ASEngine(Context context, String license, String databaseDirectory) {
		try {
			this.context = context;
			this.license = license;
			// Null or empty leaves the engine with an empty directory string and creates nothing.
			if (databaseDirectory != null &&
				!databaseDirectory.equals("")) {
				// Adds a trailing separator when it is missing; with '/' as separator, 'sigdb'
				// becomes 'sigdb/' while 'sigdb/' is kept.
				if (!databaseDirectory.substring(databaseDirectory.length()-1).equals(File.separator)) {
					databaseDirectory += File.separator;
				}

				// Check signature directory.
				File signatureDirectory = new File(databaseDirectory);
				if (!signatureDirectory.isDirectory()) {
					// mkdirs also creates missing parent directories.
					signatureDirectory.mkdirs();
				}
			} else {
				databaseDirectory = "";
			}
			// Stored after normalization, so the Sync methods build their engine objects with the
			// same path.
			this.databaseDir = databaseDirectory;

			try {
				// Loads the engine class by name and calls its (Context, String, String)
				// constructor; the resulting object is the one all tasks use.
				engineInstance = ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredConstructor(Context.class, String.class, String.class).newInstance
				(this.context, this.license, this.databaseDir);
			} catch(Throwable TT) {
				// Constructor.newInstance wraps an exception thrown by the engine's constructor in
				// InvocationTargetException, so the cause is rethrown to surface the engine's own
				// exception. The same pattern follows every reflective call below.
				throw TT.getCause();
			}

			// Both feature checks must pass. The feature names come from decodeString and are
			// interned before the package manager is asked.
			sensorAvailable =   context.getPackageManager().hasSystemFeature(decodeString(-keyBytes[34], keyBytes[31], keyBytes[61]).intern()) &&
					context.getPackageManager().hasSystemFeature(decodeString(31, keyBytes[61],keyBytes[61]).intern());
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Only tasks created after this call see the new listener. With null, results are still
	 * computed but not delivered.
	 */
	public void setOnResultListener(OnResultListener listener) {
		this.resultListener = listener;
	}

	/**
	 * Returns a fixed six-character string built by decodeString from the end of keyBytes; the
	 * engine is not asked.
	 */
	public String apiVersion() {
		return decodeString(67, 31, keyBytes[34]).intern();
	}
	
	/**
	 * Whether Motion Sensors are available.
	 * @return true if the device has the required sensor features.
	 */
	public boolean isSensorAvailable() {
		// Runs the same two feature checks as the constructor, but fresh on every call, and does
		// not update the cached sensorAvailable flag.
		if( context.getPackageManager().hasSystemFeature(decodeString(-keyBytes[34], keyBytes[31], keyBytes[61]).intern()) &&
			context.getPackageManager().hasSystemFeature(decodeString(31, keyBytes[61],keyBytes[61]).intern())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Get the action through a specific actionIndex.
	 * @param actionIndex actionIndex.
	 * @return See also OnResultListener.onGetActionResult.
	 */
	public void getAction(int actionIndex) {
		// Each call uses a new task, since an AsyncTask instance can execute only once.
		SignatureTask task = new SignatureTask();
		task.setTaskType(SignatureTask.ACTION_GET);
		ArrayList<ASAction> actions = new ArrayList<ASAction>();
		// The request is a one-element list whose only meaningful field is actionIndex; the task
		// replaces that element with null on failure.
		ASAction act = new ASAction();
		act.actionIndex = actionIndex;
		actions.add(act);
		task.setActions(actions);
		task.setListener(resultListener);
		// Returns at once; the result arrives later through onGetActionResult.
		task.execute();
	}
	
	/** Get the action through a specific actionIndex. Synchronous execution.
	 * @param actionIndex Unique index (number) of the action. 
	 * @return ASAction, or null if not found.
	 */
	public ASAction getActionSync(int actionIndex) throws Throwable {
		// Builds a separate engine object on the calling thread instead of using engineInstance,
		// with the same context, license and directory.
		Object engineObj = null;
		try {
			engineObj = ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredConstructor(Context.class, String.class, String.class).newInstance(context, license, databaseDir);
		} catch(Throwable TT) {
			throw TT.getCause();
		}
		ASAction action = null;
		boolean checkActionIndex = true;
		// A negative index skips all engine calls and yields null.
		if (actionIndex < 0) {
			checkActionIndex = false;
		}
		if (checkActionIndex) {
			boolean result = true;
			try {
				// Either check passing counts as found, as in the asynchronous ACTION_GET case.
				result = (Boolean) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredMethod("i", int.class).invoke(engineObj, actionIndex);
			} catch(Throwable TT) {
				throw TT.getCause();
			}	
			{
				// The index counts as found when either check i or check j returns true; here j is
				// called even when i already returned true.
				boolean ready = result;
				try {
					ready = ready || (Boolean) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredMethod("j", int.class).invoke(engineObj, actionIndex);
				} catch(Throwable TT) {
					throw TT.getCause();
				}
				// When neither check accepts the index the method returns null, where the
				// asynchronous path reports NOT_FOUND.
				if (ready) {
					action = new ASAction();
						
					strengthMapper = new ASStrengthMapper();

					// Reads the name with d, the strength code with c, the finger point with g and
					// h, and the remaining-signature count with k, each by its own reflective call
					// with the same index.
					String name = null;
					try {
						name = (String) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredMethod("d", int.class).invoke(engineObj, actionIndex);
					} catch(Throwable TT) {
						throw TT.getCause();
					}
					action.action = name; /* Action */

					int strength = 0;
					try {
						strength = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredMethod("c", int.class).invoke(engineObj, actionIndex);
					} catch(Throwable TT) {
						throw TT.getCause();
					}
					action.strength = ASStrengthMapper.fromCode(strength); /* Strength */

					float fingerPointX = 0;
					try {
						fingerPointX = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredMethod("g", int.class).invoke(engineObj, actionIndex);
					} catch(Throwable TT) {
						throw TT.getCause();
					}
					action.fingerPointX = fingerPointX; /* Finger point X */

					float fingerPointY = 0;
					try {
						fingerPointY = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredMethod("h", int.class).invoke(engineObj, actionIndex);
					} catch(Throwable TT) {
						throw TT.getCause();
					}
					action.fingerPointY = fingerPointY; /* Finger point Y */

					int onLeft = 0;
					try {
						onLeft = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredMethod("k", int.class).invoke(engineObj, actionIndex);
					} catch(Throwable TT) {
						throw TT.getCause();
					}
					action.numberOfSignatureStillNeedBeforeVerify = onLeft; /* On-Left */
				}
			}
		}
		// Null for a negative or unmatched index, otherwise a fresh ASAction.
		return action;
	}

	/**
	 * Get all the actions saved in Signature SDK. 
	 * @return See also OnResultListener.onGetAllActionsResult.
	 */
	public void getAllActions() {
		// The task appends one ASAction per stored action to this empty list and hands the same
		// list to onGetAllActionsResult.
		SignatureTask task = new SignatureTask();
		task.setTaskType(SignatureTask.ACTIONS_GET);
		ArrayList<ASAction> actions = new ArrayList<ASAction>();
		task.setActions(actions);
		task.setListener(resultListener);
		task.execute();
	}

	/** Get all the actions saved in Signature SDK. Synchronous execution. 
	 * @return ArrayList of ASAction(s), or null if empty.
	 */
	public ArrayList<ASAction> getAllActionsSync() throws Throwable {
		// Like getActionSync, this uses its own engine object on the calling thread rather than
		// the shared instance.
		Object engineObj = null;
		try {
			engineObj = ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredConstructor(Context.class, String.class, String.class).newInstance(context, license, databaseDir);
		} catch(Throwable TT) {
			throw TT.getCause();
		}
		ArrayList<ASAction> actionList = null;
		try {
			// The engine's no-argument b returns the whole action list.
			actionList = (ArrayList<ASAction>) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredMethod("b").invoke(engineObj);
		} catch(Throwable TT) {
			throw TT.getCause();
		}
		// An empty list is turned into null, so callers see null both for a null and for an empty
		// engine result.
		if ((actionList != null) && (actionList.size() <= 0)) {
			actionList = null;
		}

		return actionList;
	}

	/**
	 * Set names, finger points and default strengths of actions.
	 * @param actions Action list.
	 * @return See also OnResultListener.onSetActionsResult.
	 */
	public void setActions(ArrayList<ASAction> actions) {
		// The caller's list itself is handed to the task and updated in place on the worker
		// thread, so it should be left alone until onSetActionsResult arrives.
		SignatureTask task = new SignatureTask();
		task.setTaskType(SignatureTask.ACTIONS_SET);
		task.setActions(actions);
		task.setListener(resultListener);
		task.execute();
	}

	/**
	 * Add signature data.
	 * @param signatureData Signature data.
	 * @param actionIndex actionIndex of the action to be added its signatures.
	 * @return See also OnResultListener.onAddSignaturesResult.
	 */
	public void addSignatures(ArrayList<ASSignatureData> signatureData, int actionIndex) {
		// All signatures are added to the single action given by actionIndex.
		SignatureTask task = new SignatureTask();
		task.setTaskType(SignatureTask.SIGNATURE_DATA_ADD);
		ArrayList<ASAction> actions = new ArrayList<ASAction>();
		ASAction act = new ASAction();
		act.actionIndex = actionIndex;
		actions.add(act);
		task.setActions(actions);
		// setSignatures copies the outer list, so the task's later clear does not empty the
		// caller's list. A null list fails here in the ArrayList copy constructor, before the task
		// starts.
		task.setSignatures(signatureData);
		task.setListener(resultListener);
		task.execute();
	}

	/**
	 * Reset the signatures of a specific actionIndex.
	 * @param actionIndex actionIndex of the action.
	 * @return See also OnResultListener.onResetSignatureResult.
	 */
	public void resetSignature(int actionIndex) {
		// The reset task does no negative-index check of its own; lookup and reset go straight to
		// the engine.
		SignatureTask task = new SignatureTask();
		task.setTaskType(SignatureTask.SIGNATURE_RESET);
		ArrayList<ASAction> actions = new ArrayList<ASAction>();
		ASAction act = new ASAction();
		act.actionIndex = actionIndex;
		actions.add(act);
		task.setActions(actions);
		task.setListener(resultListener);
		task.execute();
	}

	/**
	 * Delete the action.
	 * @param actionIndex actionIndex of the action to be deleted.
	 * @return See also OnResultListener.onDeleteActionResult.
	 */
	public void deleteAction(int actionIndex) {
		// Only the index is sent, and the listener gets a boolean rather than the action.
		SignatureTask task = new SignatureTask();
		task.setTaskType(SignatureTask.ACTION_DELETE);
		ArrayList<ASAction> actions = new ArrayList<ASAction>();
		ASAction act = new ASAction();
		act.actionIndex = actionIndex;
		actions.add(act);
		task.setActions(actions);
		task.setListener(resultListener);
		task.execute();
	}

	/**
	 * Delete all actions.
	 * @return See also OnResultListener.onDeleteAllActionsResult.
	 */
	public void deleteAllActions() {
		// The placeholder action keeps the list non-empty; the delete-all case reads nothing from
		// it.
		SignatureTask task = new SignatureTask();
		task.setTaskType(SignatureTask.ACTIONS_DELETE);
		ArrayList<ASAction> nullActions = new ArrayList<ASAction>();
		nullActions.add(new ASAction());
		task.setActions(nullActions);
		task.setListener(resultListener);
		task.execute();
	}

	/**
	 * Identify the signature.
	 * @param signatureData Signature data. 
	 * @return See also OnResultListener.onIdentifySignatureResult. 
	 */
	public void identifySignature(ASSignatureData signatureData) {
		// The request action starts empty; on a match the task writes the found index, name,
		// strength and finger point into it.
		SignatureTask task = new SignatureTask();
		task.setTaskType(SignatureTask.ACTION_IDENTIFY);
		ArrayList<ASAction> actions = new ArrayList<ASAction>();
		ASAction act = new ASAction();
		actions.add(act);
		task.setActions(actions);
		// Wrapping the single signature in a list reuses the per-signature loop shape of the add
		// case.
		ArrayList<ASSignatureData> sigList = new ArrayList<ASSignatureData>();
		sigList.add(signatureData);
		task.setSignatures(sigList);
		task.setListener(resultListener);
		task.execute();
	}

	/**
	 * Start recording motion sensors if they are available.
	 */
	public void startRecordSensor() {
		try {
			// Uses the cached flag. When sensors are missing nothing starts, and the later
			// completion task reports SENSOR_UNAVAILABLE.
			if (sensorAvailable) {
				try {
					// Calls the engine's no-argument d on the shared instance, the same object the
					// completion tasks later query.
					ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredMethod("d").invoke(engineInstance);
				} catch(Throwable TT) {
					throw TT.getCause();
				}
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Complete the recording sensor process for training actionIndex. Start recording sensor first by using startRecordSensor.
	 * @return See also OnResultListener.onCompleteRecordSensorToTrainActionResult.
	 */
	public void completeRecordSensorToTrainAction(int actionIndex) {
		// Must follow startRecordSensor on this ASEngine, since both work through the shared
		// engineInstance.
		SignatureTask task = new SignatureTask();
		task.setTaskType(SignatureTask.ACTION_TRAIN_COMPTELED);
		ArrayList<ASAction> actions = new ArrayList<ASAction>();
		ASAction act = new ASAction();
		act.actionIndex = actionIndex;
		actions.add(act);
		task.setActions(actions);
		task.setListener(resultListener);
		task.execute();
	}

	/**
	 * Complete the recording sensor process for identification. Start recording sensor first by using startRecordSensor.
	 * @param verifyMode See VerifyMode; a value of 0 or less uses the default mode.
	 * @return See also OnResultListener.onCompleteRecordSensorToIdentifyActionResult.
	 */
	public void completeRecordSensorToIdentifyAction(int verifyMode) {
		// The action carries no index; on a match the task sets actionIndex to the index the
		// engine returned.
		SignatureTask task = new SignatureTask();
		task.setTaskType(SignatureTask.ACTION_IDENTIFICATION_COMPTELED);
		ArrayList<ASAction> actions = new ArrayList<ASAction>();
		ASAction act = new ASAction();
		actions.add(act);
		task.setActions(actions);
		// Stored as given; only a value above zero is passed to the engine, so 0 and negatives
		// pick the default path.
		task.setVerifyMode(verifyMode);
		task.setListener(resultListener);
		task.execute();
	}

	/**
	 * Synchronous: calls the engine's l on the caller's thread with the shared instance and
	 * returns its boolean, rethrowing an engine exception as its cause.
	 */
	public boolean setFeatureCountThreshold(int ASESetFeatureCountThreshold) throws Throwable {
		boolean result = false;
		try {
			result = (Boolean) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredMethod("l", int.class).invoke(engineInstance, ASESetFeatureCountThreshold);
		} catch(Throwable TT) {
			throw TT.getCause();
		}	
		return result;
	}

	/**
	 * Synchronous read of the current threshold through the engine's no-argument e on the shared
	 * instance.
	 */
	public int getFeatureCountThreshold() throws Throwable {
		int result = 0;
		try {
			result = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e").getDeclaredMethod("e").invoke(engineInstance);
		} catch(Throwable TT) {
			throw TT.getCause();
		}	
		return result;
	}

	/**
	 * One-shot background job. The calling engine method fills taskType, actions, signatures,
	 * listener and verify mode through the setters, and execute() then runs doInBackground, which
	 * reads those fields on the worker thread and reports through the listener. Nothing is
	 * delivered through onPostExecute.
	 */
	final class SignatureTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * Task type codes select a case in doInBackground; the values only need to be distinct,
		 * and ACTION_NONE falls to the default branch and does nothing.
		 */
		public static final int ACTION_TRAIN_COMPTELED = 7;
		public static final int ACTION_IDENTIFICATION_COMPTELED = 8;

		public static final int ACTION_GET = 0;
		public static final int ACTIONS_GET = 1;
		public static final int ACTIONS_SET = 2;
		public static final int SIGNATURE_DATA_ADD = 3;
		public static final int ACTION_DELETE = 4;
		public static final int ACTIONS_DELETE = 5;
		public static final int ACTION_IDENTIFY = 6;
		public static final int ACTION_NONE = Integer.MIN_VALUE;

		public static final int SIGNATURE_RESET = 9;

		/**
		 * A task executed without setTaskType does nothing.
		 */
		private int taskType = ACTION_NONE;

		/**
		 * The task's own copy of the outer signature list, cleared by the add case when it is
		 * done.
		 */
		private ArrayList<ASSignatureData> signatures = null;
		private OnResultListener listener = null;
		/**
		 * Shared with the caller: cases replace element 0 with null on failure and fill elements
		 * in place on success.
		 */
		private ArrayList<ASAction> actions = null;

		/**
		 * Stays -1 until set, which selects the engine's default identification call.
		 */
		private int verifyMode = -1;

		/**
		 * All engine calls run here on the worker thread. Each case ends by calling its own
		 * listener method, and any Throwable leaves through sneakyThrow without a callback.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			try {

				// Stays null on success. The loop cases assign it and never reset it, so a failure
				// inside a loop is still reported after later items succeed.
				Error error = null;

				switch (taskType) {
				case ACTION_GET: {

					boolean actionIndexInvalid = false;

					// A negative index is rejected without touching the engine.
					if (actions.get(0).actionIndex < 0) {
						actionIndexInvalid = true;
					}

					Error error_getAction = null;
					if (actionIndexInvalid) {
						// Replacing the element keeps the list size at one, so the listener call
						// below receives null.
						actions.remove(0);
						actions.add(null);
						error_getAction = new Error();
						error_getAction.code = Error.INVALID_ACTION_INDEX;
						error_getAction.message = Error.MSG_INVALID_ACTION_INDEX;
					}
					else {
						boolean actionIsMatched = false;
						boolean done = false;
						boolean done_temp = false;

						try {
							Object[] paramsI = new Object[1];
							paramsI[0] = actions.get(0).actionIndex;
							// Lookup: check i first and, only if it returns false, check j; either
							// returning true makes the action found. The delete and reset cases
							// use the same two-step test.
							done = (Boolean) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
									.getMethod("i", int.class)
									.invoke(engineInstance, paramsI);
						} catch ( Throwable TT ) {
							throw TT.getCause();
						}

						if (!done) {

							try {
								Object[] paramsJ = new Object[1];
								paramsJ[0] = actions.get(0).actionIndex;
								done_temp = (Boolean) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("j", int.class)
										.invoke(engineInstance, paramsJ);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							if (done_temp)
							{
								actionIsMatched = true;
								done = true;
							}
						}
						else
						{
							actionIsMatched = true;
						}

						if (!actionIsMatched) {
							actions.remove(0);
							actions.add(null);
							error_getAction = new Error();
							error_getAction.code = Error.NOT_FOUND;
							error_getAction.message = Error.MSG_NOT_FOUND;
						}
						else
						{
							// Reads the name, strength code, finger point and remaining-signature
							// count for the index, each with its own call, into the caller's
							// action object.
							strengthMapper = new ASStrengthMapper();

							int actionIndex_getAction = actions.get(0).actionIndex;

							String name_getAction = null;

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex_getAction;
								name_getAction = (String) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("d", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							actions.get(0).action = name_getAction; // Action

							int strength_getAction = 0;

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex_getAction;
								strength_getAction = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("c", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							actions.get(0).strength = strengthMapper.fromCode(strength_getAction); // Strength

							float fingerX_getAction = 0;

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex_getAction;
								fingerX_getAction = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("g", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							actions.get(0).fingerPointX = fingerX_getAction; // FingerPointX

							float fingerY_getAction = 0;

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex_getAction;
								fingerY_getAction = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("h", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							actions.get(0).fingerPointY = fingerY_getAction; // FingerPointY

							int onleft_getAction = 0;

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex_getAction;
								onleft_getAction = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("k", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							actions.get(0).numberOfSignatureStillNeedBeforeVerify = onleft_getAction; // On-Left
						}
					}

					// Called with actions.get(0), which is null on either failure branch.
					if (listener != null) {
						listener.onGetActionResult(actions.get(0), error_getAction);
					}
				} break;
				case ACTIONS_GET: {
					ArrayList<ASAction> list_getActions = null;

					try {
						// This first read only decides between the NOT_FOUND branch and the copy
						// loop.
						list_getActions = (ArrayList<ASAction>) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
								.getMethod("b")
								.invoke(engineInstance);
					} catch ( Throwable TT ) {
						throw TT.getCause();
					}

					// List not empty.
					if (list_getActions.size() > 0) {
						int i = 0;
						// Each pass fetches the list again for the bound check and for every
						// copied field, so i is compared with the current size: with three stored
						// actions the loop copies indices 0, 1 and 2 and stops when i reaches 3.
						while (true) {
							// The list is fetched again from the engine for the loop check and each field.
							try {
								list_getActions = (ArrayList<ASAction>) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("b")
										.invoke(engineInstance);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							if (i >= list_getActions.size()) {
								break;
							}

							ASAction action = new ASAction();

							try {
								list_getActions = (ArrayList<ASAction>) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("b")
										.invoke(engineInstance);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							// Copies the index, strength, name and finger point from the engine's
							// list entry into a new ASAction; the remaining count is fetched
							// separately through k, using the copied index.
							action.actionIndex = list_getActions.get(i).actionIndex; // actionIndex

							try {
								list_getActions = (ArrayList<ASAction>) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("b")
										.invoke(engineInstance);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							action.strength = list_getActions.get(i).strength; // Strength

							try {
								list_getActions = (ArrayList<ASAction>) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("b")
										.invoke(engineInstance);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							action.action = list_getActions.get(i).action; // Action

							try {
								list_getActions = (ArrayList<ASAction>) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("b")
										.invoke(engineInstance);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							action.fingerPointX = list_getActions.get(i).fingerPointX; // FingerPointX

							try {
								list_getActions = (ArrayList<ASAction>) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("b")
										.invoke(engineInstance);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							action.fingerPointY = list_getActions.get(i).fingerPointY; // FingerPointY

							int onleft = 0;

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = action.actionIndex;
								onleft = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("k", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							action.numberOfSignatureStillNeedBeforeVerify = onleft; // On-Left

							// Appends to the list created by getAllActions, which started empty.
							actions.add(action);
							i++;
						}
					} else {
						// When the engine list is empty, the caller gets its empty list together
						// with NOT_FOUND.
						error = new Error();
						error.code = Error.NOT_FOUND;
						error.message = Error.MSG_NOT_FOUND;
					}

					if (listener != null) {
						listener.onGetAllActionsResult(actions, error);
					}
				} break;
				case ACTIONS_SET: {

					// Each entry is processed on its own. A negative index sets
					// INVALID_ACTION_INDEX but the loop continues, so with indices 2 and -1 action
					// 2 is updated and the error still reports the invalid one.
					error = null;
					for (int i = 0; i < actions.size(); i++) {
						boolean actionIndexInvalid = false;

						int actionIndex = actions.get(i).actionIndex;
						String name = null;
						// The requested finger point is read before the index check and compared
						// with the stored values below.
						double fingerX = actions.get(i).fingerPointX;
						double fingerY = actions.get(i).fingerPointY;
						ASStrength strength_setActions = null;                    
						if (actionIndex < 0) {
							actionIndexInvalid = true;
						} else {
							name = actions.get(i).action;
						}

						if (actionIndexInvalid) {
							error = new Error();
							error.code = Error.INVALID_ACTION_INDEX;
							error.message = Error.MSG_INVALID_ACTION_INDEX;
						} else {	
							// A null name leaves the stored name unchanged and copies it into the
							// action.
							if (name != null) {

								String nameInPrefs = null;
								try {
									Object[] paramsActionIndex = new Object[1];
									paramsActionIndex[0] = actionIndex;
									nameInPrefs = (String) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
											.getMethod("d", int.class)
											.invoke(engineInstance, paramsActionIndex);
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

								// Only a changed name is written, through a(int, String), and the
								// action then keeps the caller's name. An equal name is replaced
								// by the stored string, which has the same value.
								if (!name.equals(nameInPrefs)) { 
									try {
										Object[] paramsActionIndex = new Object[2];
										paramsActionIndex[0] = actionIndex;
										paramsActionIndex[1] = name;
										ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
												.getDeclaredMethod("a", int.class, String.class)
												.invoke(engineInstance, paramsActionIndex);
									} catch ( Throwable TT ) {
										throw TT.getCause();
									}
								} else {

									try {
										Object[] paramsActionIndex = new Object[1];
										paramsActionIndex[0] = actionIndex;
										actions.get(i).action = (String) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
												.getMethod("d", int.class)
												.invoke(engineInstance, paramsActionIndex);
									} catch ( Throwable TT ) {
										throw TT.getCause();
									}

								}
							} else {

								try {
									Object[] paramsActionIndex = new Object[1];
									paramsActionIndex[0] = actionIndex;
									actions.get(i).action = (String) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
											.getMethod("d", int.class)
											.invoke(engineInstance, paramsActionIndex);
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

							}

							// reset finger point;
							boolean sameFingerPoint = false;
							float fingerPointX = 0.0f;
							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex;
								fingerPointX = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("g", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							// The double from the action is compared with the stored float widened
							// to double. A caller value of 0.1 does not equal 0.1f widened, so the
							// write path runs and stores (float) 0.1, which is the same float.
							if (fingerX == (double) fingerPointX) {
								float fingerPointY = 0.0f;
								try {
									Object[] paramsActionIndex = new Object[1];
									paramsActionIndex[0] = actionIndex;
									fingerPointY = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
											.getMethod("h", int.class)
											.invoke(engineInstance, paramsActionIndex);
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}
								if (fingerY == (double) fingerPointY) {
									sameFingerPoint = true;
								}
							}

							// An unchanged or (0,0) finger point keeps the stored one.
							if (sameFingerPoint || (fingerX == 0 && fingerY == 0)) {
								try {
									Object[] paramsActionIndex = new Object[1];
									paramsActionIndex[0] = actionIndex;
									// Both coordinates are overwritten with the stored ones, so
									// the listener sees what the engine holds.
									actions.get(i).fingerPointX = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
											.getMethod("g", int.class)
											.invoke(engineInstance, paramsActionIndex);
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

								try {
									Object[] paramsActionIndex = new Object[1];
									paramsActionIndex[0] = actionIndex;
									actions.get(i).fingerPointY = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
											.getMethod("h", int.class)
											.invoke(engineInstance, paramsActionIndex);
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}
							} else {
								// Writes both coordinates together through a(int, float, float),
								// narrowing the doubles to float.
								try {
									Object[] paramsActionIndex = new Object[3];
									paramsActionIndex[0] = actionIndex;
									paramsActionIndex[1] = (float)fingerX;
									paramsActionIndex[2] = (float)fingerY;
									ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
											.getDeclaredMethod("a", int.class, float.class, float.class)
											.invoke(engineInstance, paramsActionIndex);
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}
							}

							// reset strength;
							boolean needChangeStrength = false;
							// A null strength leaves the stored strength alone and copies it back
							// into the action.
							strength_setActions = actions.get(i).strength;
							if (strength_setActions != null)
							{
								int requestedStrength = actions.get(i).strength.getInt();

								int storedStrength = 0;
								try {
									Object[] paramsActionIndex = new Object[1];
									paramsActionIndex[0] = actionIndex;
									storedStrength = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
											.getMethod("c", int.class)
											.invoke(engineInstance, paramsActionIndex);
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

								// Compares engine codes: ASStrengthWeak gives 3, so a stored 2
								// triggers a write of 3 and the action keeps ASStrengthWeak.
								if (requestedStrength != storedStrength) {
									needChangeStrength = true;
								}
							}
							if (needChangeStrength)
							{
								int strength = actions.get(i).strength.getInt();

								try {
									Object[] paramsActionIndex = new Object[2];
									paramsActionIndex[0] = actionIndex;
									paramsActionIndex[1] = strength;
									ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
											.getDeclaredMethod("a", int.class, int.class)
											.invoke(engineInstance, paramsActionIndex);
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}
							}
							else
							{
								// For an unchanged or null strength, the action gets the stored
								// code mapped back to an ASStrength.
								strengthMapper = new ASStrengthMapper();

								int storedStrength = 0;
								try {
									Object[] paramsActionIndex = new Object[1];
									paramsActionIndex[0] = actionIndex;
									storedStrength = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
											.getMethod("c", int.class)
											.invoke(engineInstance, paramsActionIndex);
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

								actions.get(i).strength = strengthMapper.fromCode(storedStrength);
							}

							// The remaining-signature count is refreshed for every valid index,
							// whatever was changed.
							int onleft = 0;
							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex;
								onleft = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("k", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							actions.get(i).numberOfSignatureStillNeedBeforeVerify = onleft; // On-Left
						}
					}


					// The caller's list goes back to the listener, so the caller receives the same
					// object it passed in.
					if (listener != null) {
						listener.onSetActionsResult(actions, error);
					}
				} break;
				case SIGNATURE_DATA_ADD: {
					int strength = 0;
					// Holds the engine's result for the latest signature. The action's strength is
					// set again after each one, so the last signature decides it.
					error = null;
					// Outer loop over actions, inner loop over signatures: with one action and two
					// signatures, the engine's add call runs twice for that index.
					for (int i = 0; i < actions.size(); i++) {
						for (int j = 0; j < signatures.size(); j++) {
							// Rows for one signature, rebuilt for each signature and cleared after
							// being passed to the engine.
							ArrayList<short[]> signatureData = new ArrayList<short[]>();

							for (int k = 0; k < signatures.get(j).motions.size(); k++) {
								ASSensorEvent motion = signatures.get(j).motions.get(k);

								Object converter = null;

								try {
									Object[] paramsClass = new Object[1];
									paramsClass[0] = context;
									// A new converter object of class j is built with the context
									// for every motion event.
									converter = ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
											.getDeclaredConstructor(Context.class)
											.newInstance(paramsClass);
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

								// Row layout: [0] is the timestamp, and [1] to [6] are the six
								// sensor values, each passed through the converter's a(float).
								short[] features = new short[7];
								// Narrowing keeps the low 16 bits of the long: 70000 becomes 4464,
								// and 40000 becomes -25536.
								features[0] = (short) motion.timestamp;

								short value1 = 0;

								try {
									Object[] paramsFloat = new Object[1];
									paramsFloat[0] = motion.values[0];
									value1 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
											.getDeclaredMethod("a", float.class)
											.invoke(converter, paramsFloat);  
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

								features[1] = value1;

								short value2 = 0;

								try {
									Object[] paramsFloat = new Object[1];
									paramsFloat[0] = motion.values[1];
									value2 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
											.getMethod("a", float.class)
											.invoke(converter, paramsFloat);  
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

								features[2] = value2;

								short value3 = 0;

								try {
									Object[] paramsFloat = new Object[1];
									paramsFloat[0] = motion.values[2];
									value3 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
											.getMethod("a", float.class)
											.invoke(converter, paramsFloat);  
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

								features[3] = value3;


								short value4 = 0;

								try {
									Object[] paramsFloat = new Object[1];
									paramsFloat[0] = motion.values[3];
									value4 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
											.getMethod("a", float.class)
											.invoke(converter, paramsFloat);  
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

								features[4] = value4;

								short value5 = 0;

								try {
									Object[] paramsFloat = new Object[1];
									paramsFloat[0] = motion.values[4];
									value5 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
											.getMethod("a", float.class)
											.invoke(converter, paramsFloat);  
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

								features[5] = value5;

								short value6 = 0;

								try {
									Object[] paramsFloat = new Object[1];
									paramsFloat[0] = motion.values[5];
									value6 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
											.getMethod("a", float.class)
											.invoke(converter, paramsFloat);  
								} catch ( Throwable TT ) {
									throw TT.getCause();
								}

								features[6] = value6;

								signatureData.add(features);
							}

							try {
								Object[] paramsActionIndex = new Object[2];
								paramsActionIndex[0] = actions.get(i).actionIndex;
								paramsActionIndex[1] = signatureData;
								// Sends the whole row list for this action index through a(int,
								// ArrayList) and gets back an int strength code.
								strength = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getDeclaredMethod("a", int.class, ArrayList.class)
										.invoke(engineInstance, paramsActionIndex);  
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							// -1 marks a rejected signature. The result is still mapped to a
							// strength and the action is refreshed, and the error stays set for
							// later signatures.
							if (strength == -1) {
								error = new Error();
								error.code = Error.DIFFERENT_SIGNATURE;
								error.message = Error.MSG_DIFFERENT_SIGNATURE;
							}

							strengthMapper = new ASStrengthMapper();
							actions.get(i).strength = strengthMapper.fromCode(strength);

							String name = null;

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actions.get(i).actionIndex;
								name = (String) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("d", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							// The name, finger point and remaining count are read back after each
							// add, so the action reflects the engine state after the last
							// signature.
							actions.get(i).action = name;

							float fingerX = 0;

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actions.get(i).actionIndex;
								fingerX = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("g", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							actions.get(i).fingerPointX = fingerX;

							float fingerY = 0;

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actions.get(i).actionIndex;
								fingerY = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("h", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							actions.get(i).fingerPointY = fingerY;

							int onleft = 0;
							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actions.get(i).actionIndex;
								onleft = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("k", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							actions.get(i).numberOfSignatureStillNeedBeforeVerify = onleft; // On-Left
							signatureData.clear();
						}
					}

					// Clears only the task's copy of the outer list; the caller's list and its
					// ASSignatureData objects are left as they were.
					signatures.clear();

					if (listener != null) {
						listener.onAddSignaturesResult(actions, error);
					}
				} break;
				case ACTION_DELETE: {

					// Stays false on every error path, so the listener's boolean is true only
					// after the engine's delete call has returned.
					boolean removed = false;
					boolean actionIndexInvalid = false;

					if (actions.get(0).actionIndex < 0) {
						actionIndexInvalid = true;
					}

					Error error_delete = null;
					if (actionIndexInvalid) {
						error_delete = new Error();
						error_delete.code = Error.INVALID_ACTION_INDEX;
						error_delete.message = Error.MSG_INVALID_ACTION_INDEX;
					}
					else {
						boolean actionIsMatched = false;
						boolean done = false;
						boolean done_temp = false;

						try {
							Object[] paramsI = new Object[1];
							paramsI[0] = actions.get(0).actionIndex;
							done = (Boolean) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
									.getMethod("i", int.class)
									.invoke(engineInstance, paramsI);
						} catch ( Throwable TT ) {
							throw TT.getCause();
						}

						if (!done) {

							try {
								Object[] paramsJ = new Object[1];
								paramsJ[0] = actions.get(0).actionIndex;
								done_temp = (Boolean) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("j", int.class)
										.invoke(engineInstance, paramsJ);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							if (done_temp)
							{
								actionIsMatched = true;
								done = true;
							}
						}
						else
						{
							actionIsMatched = true;
						}

						if (!actionIsMatched) {
							error_delete = new Error();
							error_delete.code = Error.NOT_FOUND;
							error_delete.message = Error.MSG_NOT_FOUND;
						}
						else
						{
							try {
								Object[] paramsB = new Object[1];
								paramsB[0] = actions.get(0).actionIndex;
								// Deletes through b(int) only after the index passed the i/j
								// lookup.
								ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getDeclaredMethod("b", int.class)
										.invoke(engineInstance, paramsB);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							removed = true;
						}
					}

					if (listener != null) {
						// error_delete is null exactly when removed is true.
						listener.onDeleteActionResult(removed, error_delete);
					}
				} break;
				case ACTIONS_DELETE: {

					try {
						// Clears all actions through the engine's no-argument a; there is no
						// not-found case.
						ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
								.getDeclaredMethod("a")
								.invoke(engineInstance);
					} catch ( Throwable TT ) {
						throw TT.getCause();
					}


					if (listener != null) {
						// A thrown exception skips this call, so true is reported only after the
						// clear has returned.
						listener.onDeleteAllActionsResult(true /* all success*/, null);
					}
				} break;
				case ACTION_IDENTIFY: {

					// identifySignature always supplies one signature, so this loop runs once and
					// writes into actions.get(0).
					for (int i = 0; i < signatures.size(); i++) {
						int signatureIndex = -1;

						ArrayList<short[]> signatureData = new ArrayList<short[]>();

						for (int j = 0; j < signatures.get(i).motions.size(); j++) {
							ASSensorEvent event = signatures.get(i).motions.get(j);

							Object converter = null;

							try {
								Object[] paramsClass = new Object[1];
								paramsClass[0] = context;
								converter = ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
										.getDeclaredConstructor(Context.class)
										.newInstance(paramsClass);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							short[] feature = new short[7];
							// Same row layout and 16-bit timestamp narrowing as the add case, so
							// probe rows take the same shape as the rows sent when signatures were
							// added.
							feature[0] = (short) event.timestamp; /*  timestamp */

							short value1 = 0;

							try {
								Object[] paramsFloat = new Object[1];
								paramsFloat[0] = event.values[0];
								value1 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
										.getMethod("a", float.class)
										.invoke(converter, paramsFloat);  
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							feature[1] = value1;

							short value2 = 0;

							try {
								Object[] paramsFloat = new Object[1];
								paramsFloat[0] = event.values[1];
								value2 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
										.getMethod("a", float.class)
										.invoke(converter, paramsFloat);  
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							feature[2] = value2;

							short value3 = 0;

							try {
								Object[] paramsFloat = new Object[1];
								paramsFloat[0] = event.values[2];
								value3 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
										.getMethod("a", float.class)
										.invoke(converter, paramsFloat);  
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							feature[3] = value3;


							short value4 = 0;

							try {
								Object[] paramsFloat = new Object[1];
								paramsFloat[0] = event.values[3];
								value4 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
										.getMethod("a", float.class)
										.invoke(converter, paramsFloat);  
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							feature[4] = value4;

							short value5 = 0;

							try {
								Object[] paramsFloat = new Object[1];
								paramsFloat[0] = event.values[4];
								value5 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
										.getMethod("a", float.class)
										.invoke(converter, paramsFloat);  
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							feature[5] = value5;

							short value6 = 0;

							try {
								Object[] paramsFloat = new Object[1];
								paramsFloat[0] = event.values[5];
								value6 = (Short) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.j")
										.getMethod("a", float.class)
										.invoke(converter, paramsFloat);  
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							feature[6] = value6;

							signatureData.add(feature);
						}

						//Getting verify result
						try {
							// The engine's a(ArrayList) returns an int; zero or above is used as
							// the matched action index, and a negative value means no match.
							signatureIndex = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
									.getDeclaredMethod("a", ArrayList.class).invoke(engineInstance, signatureData);  
						} catch ( Throwable TT ) {
							throw TT.getCause();
						}

						// Any negative result is reported as NOT_FOUND, and element 0 becomes
						// null.
						if (signatureIndex < 0) {
							actions.remove(0);
							actions.add(null);
							error = new Error();
							error.code = Error.NOT_FOUND;
							error.message = Error.MSG_NOT_FOUND;
						} else {

							// On a match, the strength, name and finger point are read for the
							// returned index. The remaining-signature count is not read here and
							// stays at the request's 0.
							strengthMapper = new ASStrengthMapper();
							int storedStrength = 0;

							try {
								Object[] paramsSignatureIndex = new Object[1];
								paramsSignatureIndex[0] = signatureIndex;
								storedStrength = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("c", int.class)
										.invoke(engineInstance, paramsSignatureIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							actions.get(0).strength = strengthMapper.fromCode(storedStrength);

							try {
								Object[] paramsSignatureIndex = new Object[1];
								paramsSignatureIndex[0] = signatureIndex;
								actions.get(0).action = (String) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("d", int.class)
										.invoke(engineInstance, paramsSignatureIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							try {
								Object[] paramsSignatureIndex = new Object[1];
								paramsSignatureIndex[0] = signatureIndex;
								actions.get(0).fingerPointX = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("g", int.class)
										.invoke(engineInstance, paramsSignatureIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							try {
								Object[] paramsSignatureIndex = new Object[1];
								paramsSignatureIndex[0] = signatureIndex;
								actions.get(0).fingerPointY = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("h", int.class)
										.invoke(engineInstance, paramsSignatureIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							// The request action takes the engine's index last, after its other
							// fields.
							actions.get(0).actionIndex = signatureIndex;
						}
						signatureData.clear();
					}

					if (listener != null) {
						listener.onIdentifySignatureResult(actions.get(0), error);
					}
				} break;
				case ACTION_TRAIN_COMPTELED: {

					// Cached flag from the constructor; with no sensors, nothing is asked of the
					// engine.
					if (sensorAvailable) {
						boolean actionIndexInvalid = false;

						// A negative index reports INVALID_ACTION_INDEX but leaves the action in
						// place, so the listener receives it with its index unchanged.
						if (actions.get(0).actionIndex < 0) {
							actionIndexInvalid = true;
						}

						if (actionIndexInvalid) {
							error = new Error();
							error.code = Error.INVALID_ACTION_INDEX;
							error.message = Error.MSG_INVALID_ACTION_INDEX;
						} else {
							strengthMapper = new ASStrengthMapper();

							int signatureIndex = -1;

							int actionIndex = actions.get(0).actionIndex;
							new StringBuilder("ASEngine_case_METHOD_COMPLETETOTRAIN: ").append(actionIndex);

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex;
								// The engine's f returns either a strength code or one of the
								// negative error codes checked below.
								signatureIndex = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getDeclaredMethod("f", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							// -8, -9 and -12 each map to their own error; any other value,
							// including other negatives, goes to fromCode as a strength.
							if (signatureIndex == Error.INVALID_SHORT_SIGNATURE)
							{
								error = new Error();
								error.code = Error.INVALID_SHORT_SIGNATURE;
								error.message = Error.MSG_INVALID_SHORT_SIGNATURE;
							}
							else if (signatureIndex == Error.INVALID_SIGNATURE_FEATURE)
							{
								error = new Error();
								error.code = Error.INVALID_SIGNATURE_FEATURE;
								error.message = Error.MSG_INVALID_SIGNATURE_FEATURE;
							}
							if (signatureIndex == Error.INVALID_LONG_SIGNATURE)
							{
								error = new Error();
								error.code = Error.INVALID_LONG_SIGNATURE;
								error.message = Error.MSG_INVALID_LONG_SIGNATURE;
							}

							if (error == null) {
								strengthMapper = new ASStrengthMapper();
								actions.get(0).strength = strengthMapper.fromCode(signatureIndex);
							}
							else {
								// On a recording error the strength is forced to ASStrengthNoData,
								// whatever the engine returned.
								actions.get(0).strength = ASStrength.ASStrengthNoData;
							}

							// The name, finger point and remaining count are read after training
							// whether or not it failed.
							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex;
								actions.get(0).action = (String) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("d", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex;
								actions.get(0).fingerPointX = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("g", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex;
								actions.get(0).fingerPointY = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("h", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = actionIndex;
								actions.get(0).numberOfSignatureStillNeedBeforeVerify = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("k", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}
						}
					} else {
						// Without sensors the listener receives null with SENSOR_UNAVAILABLE.
						actions.remove(0);
						actions.add(null);
						Error error_trainCompltedSensorUnavailable = new Error();
						error_trainCompltedSensorUnavailable.code = Error.SENSOR_UNAVAILABLE;
						error_trainCompltedSensorUnavailable.message = Error.MSG_SENSOR_UNAVAILABLE;
						error = error_trainCompltedSensorUnavailable;
					}

					if (listener != null) {
						listener.onCompleteRecordSensorToTrainActionResult(actions.get(0), error);
					}
				} break;

				case ACTION_IDENTIFICATION_COMPTELED: {

					if (sensorAvailable) {

						int signatureIndex = -1;

						// Positive verify modes go to e(int); 0 or negative, including the default
						// -1, uses the no-argument c.
						if (verifyMode > 0) {
							try {
								signatureIndex = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getDeclaredMethod("e", int.class)
										.invoke(engineInstance, verifyMode);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}
						} else {
							try {
								signatureIndex = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getDeclaredMethod("c")
										.invoke(engineInstance);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}
						}

						// A negative result replaces the action with null, and the error depends
						// on the value: -10 gives INVALID_VEIRFY_MODE, -12 gives
						// INVALID_LONG_SIGNATURE, and for example -8 falls to NOT_FOUND.
						if (signatureIndex < 0) {
							actions.remove(0);
							actions.add(null);
							if (signatureIndex == Error.INVALID_VEIRFY_MODE)
							{
								Error error_identifyComptledInvalidVerifyMode = new Error();
								error_identifyComptledInvalidVerifyMode.code = Error.INVALID_VEIRFY_MODE;
								error_identifyComptledInvalidVerifyMode.message = Error.MSG_INVALID_VEIRFY_MODE;
								error = error_identifyComptledInvalidVerifyMode;
							}
							else if (signatureIndex == Error.INVALID_LONG_SIGNATURE)
							{
								Error error_identifyCompltedInvalidLongSignature = new Error();
								error_identifyCompltedInvalidLongSignature.code = Error.INVALID_LONG_SIGNATURE;
								error_identifyCompltedInvalidLongSignature.message = Error.MSG_INVALID_LONG_SIGNATURE;
								error = error_identifyCompltedInvalidLongSignature;
							}
							else
							{
								Error error_identifyComptledNotFound = new Error();
								error_identifyComptledNotFound.code = Error.NOT_FOUND;
								error_identifyComptledNotFound.message = Error.MSG_NOT_FOUND;
								error = error_identifyComptledNotFound;
							}
						}
						else
						{
							strengthMapper = new ASStrengthMapper();
							// The engine's result is the matched action index, stored first and
							// then used for every lookup below.
							actions.get(0).actionIndex = signatureIndex;

							int storedStrength = 0;

							try {
								Object[] paramsSignatureIndex = new Object[1];
								paramsSignatureIndex[0] = signatureIndex;
								storedStrength = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("c", int.class)
										.invoke(engineInstance, paramsSignatureIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							actions.get(0).strength = strengthMapper.fromCode(storedStrength);

							try {
								Object[] paramsSignatureIndex = new Object[1];
								paramsSignatureIndex[0] = signatureIndex;
								actions.get(0).action = (String) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("d", int.class)
										.invoke(engineInstance, paramsSignatureIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							try {
								Object[] paramsSignatureIndex = new Object[1];
								paramsSignatureIndex[0] = signatureIndex;
								actions.get(0).fingerPointX = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("g", int.class)
										.invoke(engineInstance, paramsSignatureIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							try {
								Object[] paramsSignatureIndex = new Object[1];
								paramsSignatureIndex[0] = signatureIndex;
								actions.get(0).fingerPointY = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("h", int.class)
										.invoke(engineInstance, paramsSignatureIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							// Unlike the identify-signature case, the remaining-signature count is
							// filled here as well.
							try {
								Object[] paramsActionIndex = new Object[1];
								paramsActionIndex[0] = signatureIndex;
								actions.get(0).numberOfSignatureStillNeedBeforeVerify = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("k", int.class)
										.invoke(engineInstance, paramsActionIndex);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}
						}
					}
					else
					{
						actions.remove(0);
						actions.add(null);
						Error error_identifyCompltedSensorUnavailable = new Error();
						error_identifyCompltedSensorUnavailable.code = Error.SENSOR_UNAVAILABLE;
						error_identifyCompltedSensorUnavailable.message = Error.MSG_SENSOR_UNAVAILABLE;
						error = error_identifyCompltedSensorUnavailable;
					}

					if (listener != null) {
						listener.onCompleteRecordSensorToIdentifyActionResult(actions.get(0), error);
					}
				} break;

				case SIGNATURE_RESET: {

					boolean found = false;
					// The labelled block lets the not-found branch leave early with break,
					// skipping the reset below.
					findAction: {
						// There is no negative-index test here; the index goes straight to the i/j
						// lookup.
						int actionIndex = actions.get(0).actionIndex;

						boolean actionIsMatched = false;
						boolean done = false;
						boolean done_temp = false;

						try {
							Object[] paramsI = new Object[1];
							paramsI[0] = actionIndex;
							done = (Boolean) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
									.getMethod("i", int.class)
									.invoke(engineInstance, paramsI);
						} catch ( Throwable TT ) {
							throw TT.getCause();
						}

						if (!done) {

							try {
								Object[] paramsJ = new Object[1];
								paramsJ[0] = actions.get(0).actionIndex;
								done_temp = (Boolean) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
										.getMethod("j", int.class)
										.invoke(engineInstance, paramsJ);
							} catch ( Throwable TT ) {
								throw TT.getCause();
							}

							if (done_temp)
							{
								actionIsMatched = true;
								done = true;
							}
						}
						else
						{
							actionIsMatched = true;
						}

						if (!actionIsMatched) {
							actions.remove(0);
							actions.add(null);
							error = new Error();
							error.code = Error.NOT_FOUND;
							error.message = Error.MSG_NOT_FOUND;
							break findAction;
						}

						found = true;
					}

					if (found) {
						try {
							Object[] paramsA = new Object[1];
							paramsA[0] = actions.get(0).actionIndex;
							// Resets through the engine's a(int) on the found index, then re-reads
							// all fields so the listener sees the state after the reset.
							ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
									.getDeclaredMethod("a", int.class)
									.invoke(engineInstance, paramsA);
						} catch ( Throwable TT ) {
							throw TT.getCause();
						}
						int actionIndex_getAction = actions.get(0).actionIndex;

						strengthMapper = new ASStrengthMapper();

						String name_getAction = null;

						try {
							Object[] paramsActionIndex = new Object[1];
							paramsActionIndex[0] = actionIndex_getAction;
							name_getAction = (String) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
									.getMethod("d", int.class)
									.invoke(engineInstance, paramsActionIndex);
						} catch ( Throwable TT ) {
							throw TT.getCause();
						}

						actions.get(0).action = name_getAction; // Action

						int strength_getAction = 0;

						try {
							Object[] paramsActionIndex = new Object[1];
							paramsActionIndex[0] = actionIndex_getAction;
							strength_getAction = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
									.getMethod("c", int.class)
									.invoke(engineInstance, paramsActionIndex);
						} catch ( Throwable TT ) {
							throw TT.getCause();
						}

						actions.get(0).strength = strengthMapper.fromCode(strength_getAction); // Strength

						float fingerX_getAction = 0;

						try {
							Object[] paramsActionIndex = new Object[1];
							paramsActionIndex[0] = actionIndex_getAction;
							fingerX_getAction = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
									.getMethod("g", int.class)
									.invoke(engineInstance, paramsActionIndex);
						} catch ( Throwable TT ) {
							throw TT.getCause();
						}

						actions.get(0).fingerPointX = fingerX_getAction; // FingerPointX

						float fingerY_getAction = 0;

						try {
							Object[] paramsActionIndex = new Object[1];
							paramsActionIndex[0] = actionIndex_getAction;
							fingerY_getAction = (Float) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
									.getMethod("h", int.class)
									.invoke(engineInstance, paramsActionIndex);
						} catch ( Throwable TT ) {
							throw TT.getCause();
						}

						actions.get(0).fingerPointY = fingerY_getAction; // FingerPointY

						int onleft_getAction = 0;

						try {
							Object[] paramsActionIndex = new Object[1];
							paramsActionIndex[0] = actionIndex_getAction;
							onleft_getAction = (Integer) ClassLoaderUtil.loadClass("com.draterex.airsigengmulti.e")
									.getMethod("k", int.class)
									.invoke(engineInstance, paramsActionIndex);
						} catch ( Throwable TT ) {
							throw TT.getCause();
						}

						actions.get(0).numberOfSignatureStillNeedBeforeVerify = onleft_getAction; // On-Left
					}

					if (listener != null) {
						listener.onResetSignatureResult(actions.get(0), error);
					}
				} break;
				// ACTION_NONE and any unknown type end here without calling the listener.
				default:
					break;
				}

				// Results travel only through the listener; the AsyncTask result is always null.
				return null;
			} catch (Throwable undeclared) {
				// Rethrows whatever escaped a case, including engine exceptions already unwrapped
				// by the inner catch blocks, without wrapping it again.
				throw sneakyThrow(undeclared);
			}
		}

		public final void setTaskType(int type) {
			this.taskType = type;
		}

		/**
		 * Stores the caller's list itself, not a copy, so the cases' edits reach the caller.
		 */
		final void setActions(ArrayList<ASAction> actions) {
			this.actions = actions;
		}

		public final void setSignatures(ArrayList<ASSignatureData> signatures) {
			// Shallow copy: only the outer list is new, and the ASSignatureData objects are shared
			// with the caller.
			this.signatures = new ArrayList<ASSignatureData>(signatures);
		}

		public final void setListener(OnResultListener listener) {
			this.listener = listener;
		}

		/**
		 * Any int is accepted; only whether it is above zero decides the path in doInBackground.
		 */
		public final void setVerifyMode(int verify) {
			this.verifyMode = verify;
		}

	}

}
