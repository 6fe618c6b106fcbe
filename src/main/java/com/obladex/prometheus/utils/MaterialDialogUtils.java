/*
 * Shows Material-style alert dialogs, list choices and toasts, and manages one app-wide progress
 * dialog. Every alertProgress overload ends in the (Activity, String, boolean) form. That form
 * first checks shouldShowAlert, then dismisses any tracked progress dialog before building the
 * next one, so the static field holds at most the latest dialog. dismissProgress clears that field
 * only after a successful dismiss, and callers pair each alertProgress with it.
 */
package com.obladex.prometheus.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obladex.prometheus.R;

public class MaterialDialogUtils {

	/**
	 * The single progress dialog currently tracked; null when none has been shown or after
	 * dismissProgress has dismissed it.
	 */
	private static ProgressDialog progressDialog = null;

	/**
	 * okBtnId and cancelBtnId are string resource ids for the positive and negative buttons; the
	 * callback receives the button presses.
	 */
	public static void alertBasic(Context context, int titleId, int okBtnId, int cancelBtnId, int msgId, MaterialDialog.ButtonCallback callback) {
		MaterialDialog dialog = new MaterialDialog.Builder(context).title(titleId).content(msgId).positiveText(okBtnId)
				.negativeText(cancelBtnId).callback(callback).build();
		dialog.show();
	}

	public static void alertBasicNoTitle(Context context, int msgId, int okBtnId, int cancelBtnId, MaterialDialog.ButtonCallback callback) {
		MaterialDialog dialog = new MaterialDialog.Builder(context).content(msgId).positiveText(okBtnId)
				.negativeText(cancelBtnId).callback(callback).build();
		dialog.show();
	}

	public static void alertError(Context context, int titleId, int messageId) {
		new MaterialDialog.Builder(context).title(titleId).content(messageId).positiveText(R.string.alert_ok).build().show();
	}

	public static void alertError(Context context, int titleId, String message) {
		new MaterialDialog.Builder(context).title(titleId).content(message).positiveText(R.string.alert_ok).build().show();
	}

	public static void alertNoContent(Context context, int titleId, int okBtnId, int cancelBtnId, MaterialDialog.ButtonCallback callback) {
		MaterialDialog dialog = new MaterialDialog.Builder(context).title(titleId).positiveText(okBtnId)
				.negativeText(cancelBtnId).callback(callback).build();
		dialog.show();
	}

	/**
	 * Resolves the message resource through the activity and shows a progress dialog that the back
	 * button cannot close.
	 */
	public static void alertProgress(final Activity activity, int messageId) {
		final String message = activity.getString(messageId);
		alertProgress(activity, message, false);
	}

	public static void alertProgress(final Activity activity, int messageId, boolean cancelable) {
		final String message = activity.getString(messageId);
		alertProgress(activity, message, cancelable);
	}

	public static void alertProgress(final Activity activity, String message) {
		alertProgress(activity, message, false);
	}

	/**
	 * Returns without showing anything when shouldShowAlert rejects the activity, for example
	 * after finish() was called on it.
	 */
	public static void alertProgress(final Activity activity, String message, boolean cancelable) {
		if(!shouldShowAlert(activity))
			return;

		// Dismissing first keeps an older dialog from staying on screen once the field points at
		// the new one.
		MaterialDialogUtils.dismissProgress(activity);

		// Cancelable dialogs close on back press through dismissProgress, so the static field is
		// also reset; non-cancelable ones ignore back presses entirely.
		if (cancelable) {
			progressDialog = new ProgressDialog(activity) {
				@Override
				public void onBackPressed() {
					// back button
					dismissProgress(activity);
				}
			};
		} else {
			progressDialog = new ProgressDialog(activity) {
				@Override
				public void onBackPressed() {
					// back button is invalid now.
				}
			};
		}
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		// Touches outside never close the dialog, even when cancelable is true, so only a back
		// press or dismissProgress closes it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public static void alertRequestFailed(Context context) {
		new MaterialDialog.Builder(context).title(R.string.alert_oops).content(R.string.error_request_fail)
				.positiveText(R.string.alert_ok).show();
	}

	public static void alertSingleButton(Context context, int titleId, int okBtnId, int messageId, MaterialDialog.ButtonCallback callback) {
		MaterialDialog dialog = new MaterialDialog.Builder(context).title(titleId).content(messageId).positiveText(okBtnId)
				.callback(callback).build();
		dialog.show();
	}

	/**
	 * Unlike the other alerts, this returns the shown dialog so the caller can reach the inflated
	 * custom layout and dismiss it later.
	 */
	public static MaterialDialog alertWithCustomView(Context context, int titleId, int layoutId, int positiveButtonId, int negativeButtonId, MaterialDialog.ButtonCallback callback) {
		return new MaterialDialog.Builder(context).title(titleId).customView(layoutId, true).positiveText(positiveButtonId)
				.negativeText(negativeButtonId).callback(callback).show();
	}

	public static void dismissProgress(Activity activity) {
		// Skips the dismiss when nothing is showing, or when the activity is null or destroyed.
		if (progressDialog != null && progressDialog.isShowing() && activity != null && !activity.isDestroyed()) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return;
			}
			progressDialog = null;
		}
	}

	public static void popupCustomToast(Context context, int messageId, int length) {
		Toast toast = Toast.makeText(context, messageId, length);
		// Places the toast at the top center, shifted 300 pixels down from the top edge.
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 300);
		toast.show();
	}

	public static void popupToast(Context context, int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}

	public static void popupToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * True only for a non-null Activity that is not finishing; a plain Context such as the
	 * application context always fails this check.
	 */
	public static boolean shouldShowAlert(Context context) {

		//safety check;
		return context != null && context instanceof Activity && !((Activity) context).isFinishing();
	}

	public static void showSingleChoice(Context context, int titleId, int okBtnId, int listId, MaterialDialog.ListCallbackSingleChoice callback) {
		// Item 0 is preselected; listId is an array resource holding the item labels.
		new MaterialDialog.Builder(context).title(titleId).items(listId).itemsCallbackSingleChoice(0, callback).positiveText(okBtnId).show();
	}
}
