/*
 * Shows and tracks the app's dialogs: simple alerts, option dialogs, blocking progress spinners,
 * and prebuilt confirm and sync-failure dialogs. Every entry point checks shouldShowAlert first,
 * so nothing appears unless the context is an Activity that is not finishing. The alert and
 * progress methods keep the last dialog they showed in two static fields, which dismissAlert,
 * dismissProgress and the isShowing checks read later. The build methods instead return an unshown
 * wrapper that the caller owns and must show. Convenience overloads resolve string resources and
 * fall through to the full alert or alertProgress.
 */
package com.obladex.prometheus.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.automation.ViewServer;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DialogUtils {

    /**
     * Holds the last dialog shown by an alert method. A new alert replaces the reference without
     * dismissing the old one, and the build methods never set it.
     */
    private static AlertDialogWrapper alertDialog = null;
    /**
     * Only alertProgress sets this, and dismissProgress sets it back to null after a successful
     * dismiss.
     */
    private static ProgressDialog progressDialog = null;

    public static void alert(Context context, int titleResId, int messageResId, int buttonTextResId) {
        // A null context is ignored silently. Otherwise all three resource ids are resolved before
        // delegating to the String overload.
        if (context != null) {
            String message = context.getString(messageResId);
            String title  = context.getString(titleResId);
            String buttonText = context.getString(buttonTextResId);
            alert(context, title, message, buttonText);
        }
    }

    /**
     * Uses an empty title and, through the next overload, the alert_cancel text as the only
     * button.
     */
    public static void alert(Context context, String message) {
        alert(context, "", message);
    }

    public static void alert(Context context, String title, String message) {
        alert(context, title, message, context.getString(R.string.alert_cancel));
    }

    public static void alert(Context context, String title, String message, String cancelButtonText) {
        // The default listener ignores which button was hit. It reads the static field at click
        // time, so it dismisses whichever alert is stored then, and it leaves the field non-null.
        alert(context, title, message, cancelButtonText, new ShineDialogBuilder.OnClickOnShineDialog() {

            @Override
            public void onClick(TextView view, int index, int tag) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    // Runs only when there was a stored dialog to dismiss.
                    ViewServer.get().removePopup();
                }
            }
        });
    }

    public static void alert(Context context,
                             String title,
                             String message,
                             String buttonText,
                             ShineDialogBuilder.OnClickOnShineDialog listener) {
        if (!shouldShowAlert(context)) {
            return;
        }
        ShineDialogBuilder dialogBuilder = new ShineDialogBuilder(context, new String[]{buttonText});
        dialogBuilder.setMessage(message).setTitle(title).setDelegate(listener);
        // Storing the wrapper before showing it lets dismissAlert and isShowingDialog find it
        // later.
        alertDialog = dialogBuilder.createWrapper();
        alertDialog.show();
    }

    public static void alert(Context context,
                             String title,
                             String message,
                             String[] buttonArray,
                             ShineDialogBuilder.OnClickOnShineDialog listener) {
        if (!shouldShowAlert(context)) {
            return;
        }
        ShineDialogBuilder dialogBuilder = new ShineDialogBuilder(context, buttonArray);
        dialogBuilder.setMessage(message).setTitle(title).setDelegate(listener);
        alertDialog = dialogBuilder.createWrapper();
        alertDialog.show();
    }

    public static void alertMultipleChoicesDialog(Context context,
                                                  String title,
                                                  String[] choicesArray,
                                                  ShineDialogBuilder.OnClickOnShineDialog listener) {
        if (!shouldShowAlert(context)) {
            return;
        }
        // The extra argument 1 is the same type value buildSyncFailedDialog passes for its
        // three-button case, and no message text is supplied.
        ShineDialogBuilder dialogBuilder = new ShineDialogBuilder(context,
                1,
                choicesArray);
        dialogBuilder.setMessage(null).setTitle(title).setDelegate(listener);
        alertDialog = dialogBuilder.createWrapper();
        alertDialog.show();
    }

    public static void alertNetworkError(Context context) {
        alert(context, R.string.alert_network_error,
                R.string.alert_network_error_msg,
                R.string.alert_ok);
    }

    public static void alertProgress(final Activity activity, int taskResId) {
        // Defaults to a spinner that cannot be cancelled.
        alertProgress(activity, activity.getString(taskResId), false);
    }

    public static void alertProgress(final Activity activity, int taskResId, boolean cancelable) {
        alertProgress(activity, activity.getString(taskResId), cancelable);
    }

    public static void alertProgress(final Activity activity, String task) {
        alertProgress(activity, task, false);
    }

    public static void alertProgress(final Activity activity, String task, boolean cancelable) {
        if (!shouldShowAlert(activity)) {
            return;
        }
        // Any spinner still showing is dismissed first, so only one is tracked. If the activity is
        // destroyed, that dismiss is skipped and the old reference is simply overwritten.
        dismissProgress(activity);
        if (cancelable) {
            // Back goes through dismissProgress, so the static field is cleared along with the
            // dialog.
            progressDialog = new ProgressDialog(activity) {
                @Override
                public void onBackPressed() {
                    dismissProgress(activity);
                }
            };
        } else {
            // The empty override swallows back presses, so this spinner stays until code dismisses
            // it.
            progressDialog = new ProgressDialog(activity) {
                @Override
                public void onBackPressed(){

                }
            };
        }
        progressDialog.setMessage(task);
        progressDialog.setCancelable(cancelable);
        // Touch outside is always off, so a user can close even a cancelable spinner only with
        // back.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public static void alertUnexpectedError(Context context) {
        alert(context, R.string.error, R.string.error_unexpected, R.string.alert_ok);
    }


    /**
     * Builds but does not show a two-button dialog with alert_cancel first and alert_confirm
     * second. It returns null when shouldShowAlert fails, so callers must check for null. The
     * result is not stored, so dismissAlert cannot close it.
     */
    public static AlertDialogWrapper buildConfirmDialog(Context context,
                                                        ShineDialogBuilder.OnClickOnShineDialog listener,
                                                        int tag,
                                                        int messageResId,
                                                        int titleResId) {
        if (!shouldShowAlert(context)) {
            return null;
        }
        ShineDialogBuilder dialogBuilder = new ShineDialogBuilder(context,
                new String[]{context.getString(R.string.alert_cancel), context.getString(R.string.alert_confirm)})
                .setMessage(messageResId).setDelegate(listener).setTag(tag);
        dialogBuilder.setTitle(titleResId);
        return dialogBuilder.createWrapper();
    }

    /**
     * Same as the overload above, but with a ready-made message string.
     */
    public static AlertDialogWrapper buildConfirmDialog(Context context,
                                                        ShineDialogBuilder.OnClickOnShineDialog listener,
                                                        int tag,
                                                        String messageToShow,
                                                        int titleResId) {
        if (!shouldShowAlert(context)) {
            return null;
        }
        ShineDialogBuilder dialogBuilder = new ShineDialogBuilder(context,
                new String[]{context.getString(R.string.alert_cancel), context.getString(R.string.alert_confirm)})
                .setMessage(messageToShow).setDelegate(listener).setTag(tag);
        dialogBuilder.setTitle(titleResId);
        return dialogBuilder.createWrapper();
    }

    public static AlertDialogWrapper buildLightMovingDialog(Context context,
                                                            ShineDialogBuilder.OnClickOnShineDialog listener,
                                                            int tag,
                                                            boolean instructionDuringSetting) {
        if (!shouldShowAlert(context)) {
            return null;
        }
        ShineDialogBuilder dialogBuilder;

        String firstButton;
        // When true, the first button is alert_cancel and no title is set. When false, it is
        // alert_try_again and the multiple-shines title is added. The second button is
        // alert_link_now in both cases.
        if (instructionDuringSetting) {
            firstButton = context.getString(R.string.alert_cancel);
        } else {
            firstButton = context.getString(R.string.alert_try_again);
        }

        dialogBuilder = new ShineDialogBuilder(context,
                new String[]{firstButton, context.getString(R.string.alert_link_now)})
                .setMessage(R.string.alert_multiple_shines_detected_lights_moving_msg).setDelegate(listener).setTag(tag);

        if (!instructionDuringSetting) {
            dialogBuilder.setTitle(R.string.alert_multiple_shines_detected_title);
        }
        return dialogBuilder.createWrapper();
    }


    public static AlertDialogWrapper buildSyncFailedDialog(Context context, int errorCategory, int errorCode,
                                                           ShineDialogBuilder.OnClickOnShineDialog listener,
                                                           int tag) {
        if (!shouldShowAlert(context)) {
            return null;
        }

        ShineDialogBuilder dialogBuilder;

        String title = "";
        String message = "";
        int type = 0;
        ArrayList<String> buttons = new ArrayList<String>();
        int titileResId = -1;

        // The dialog is chosen by errorCode first, and errorCategory is consulted only for codes
        // no case lists. Example: code 27 gives the alert_unable_to_link_title title with buttons
        // contact_us then alert_try_again and type 0. Code 5 with category 9 gives alert_oops,
        // sync_try_again and a single alert_ok.
        switch (errorCode) {
            case 1:
            case 22:
            case 23:
            case 25:
                titileResId = R.string.alert_no_shine_found_title;
                // Only this group fills title directly, after passing it through
                // getContentAccordingToDevices. The others leave it empty, so the resource title
                // is used.
                title = context.getString(R.string.alert_no_shine_found_title);
                title = DeviceManager.getDefault().getContentAccordingToDevices(title);
                message = context.getString(R.string.alert_no_shine_found_msg);
                buttons.add(context.getString(R.string.alert_no_light));
                buttons.add(context.getString(R.string.alert_try_again));
                type = 0;
                break;
            case 26:
            case 28:
                titileResId = R.string.alert_unable_to_link_title;
                message = DeviceManager.getDefault()
                        .getContentAccordingToDevice(context.getString(R.string.alert_unable_to_link_linked_msg));
                buttons.add(context.getString(R.string.unlinking_instructions));
                buttons.add(context.getString(R.string.contact_support));
                buttons.add(context.getString(R.string.dismiss));
                // This is the only case with three buttons and type 1.
                type = 1;
                break;
            case 27:
                titileResId = R.string.alert_unable_to_link_title;
                message = DeviceManager.getDefault()
                        .getContentAccordingToDevice(context.getString(R.string.alert_unable_to_link_deactived_msg));
                buttons.add(context.getString(R.string.contact_us));
                buttons.add(context.getString(R.string.alert_try_again));
                type = 0;
                break;
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
                titileResId = R.string.alert_unable_to_link_title;
                message = DeviceManager.getDefault()
                        .getContentAccordingToDevice(context.getString(R.string.contact_cs_support_if_couldnot_connect));
                buttons.add(context.getString(R.string.contact_us));
                buttons.add(context.getString(R.string.alert_try_again));
                type = 0;
                break;
            case 75:
                titileResId = R.string.alert_unable_to_link_title;
                message = context.getString(R.string.alert_need_activate);
                buttons.add(context.getString(R.string.contact_us));
                buttons.add(context.getString(R.string.alert_try_again));
                type = 0;
                break;
            case 110:
                titileResId = R.string.alert_unable_to_link_title;
                message = context.getString(R.string.alert_pebble_connected);
                buttons.add(context.getString(R.string.dismiss));
                type = 0;
                break;
            default:
                // Categories 10 and 9 get their own texts. Any other category falls back to the
                // update-failure title with an OK button. Type stays 0 throughout.
                if (errorCategory == 10) {
                    titileResId = R.string.alert_unable_to_link_title;
                    message = context.getString(R.string.contact_cs_support_if_problem_persists);
                    buttons.add(context.getString(R.string.contact_us));
                    buttons.add(context.getString(R.string.alert_try_again));
                } else if (errorCategory == 9) {
                    titileResId = R.string.alert_oops;
                    message = context.getString(R.string.sync_try_again);
                    buttons.add(context.getString(R.string.alert_ok));
                } else {
                    titileResId = R.string.update_fail;
                    message = DeviceManager.getDefault().getContentAccordingToDevice(context.getString(R.string.update_try_again));
                    buttons.add(context.getString(R.string.alert_ok));
                }
                break;
        }

        // Every branch above sets titileResId, so null comes back here when the message is empty
        // or whitespace only.
        if (titileResId == -1 || !StringUtils.isNotBlank(message)) {
            return null;
        }

        // The list becomes an array in insertion order. The explicit title wins over the resource
        // only when it is not blank.
        dialogBuilder = new ShineDialogBuilder(context, type,
                buttons.toArray(new String[buttons.size()]))
                .setMessage(message).setTitle(StringUtils.isNotBlank(title) ? title : context.getString(titileResId)).setDelegate(listener).setTag(tag);

        return dialogBuilder.createWrapper();

    }

    /**
     * If dismiss throws IllegalArgumentException, the exception is printed and the field keeps its
     * reference.
     */
    public static void dismissAlert() {
        if (!isShowingDialog())
            return;
        try {
            alertDialog.dismiss();
            alertDialog = null;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no spinner is showing, the activity is null, or the activity has been
     * destroyed. In those cases the field is left as it is.
     */
    public static void dismissProgress(Activity activity) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            return;
        }
        if (activity == null)
            return;
        if (activity.isDestroyed())
            return;
        try {
            progressDialog.dismiss();
            progressDialog = null;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Progress is dismissed first. Both branches then show an alert_ok alert with the
     * unexpected-error text: the first titled alert_oops, the second titled error.
     */
    public static void handleFailedRequest(Activity activity, ShineRequestError error) {
        dismissProgress(activity);
        if (error.errorMessage != null) {
            DialogUtils.alert(activity,
                    activity.getString(R.string.alert_oops),
                    activity.getString(R.string.error_unexpected),
                    activity.getString(R.string.alert_ok));
        } else {
            alertUnexpectedError(activity);
        }

    }

    /**
     * Reflects only the dialog held in alertDialog, not the wrappers returned by the build
     * methods.
     */
    public static boolean isShowingDialog() {
        if (alertDialog == null)
            return false;
        return alertDialog.isShowing();
    }
    public static boolean isShowingProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            return false;
        }
        return true;
    }

    /**
     * Rejects a null or non-Activity context, such as an application or service context, and any
     * Activity that is finishing.
     */
    public static boolean shouldShowAlert(Context context) {
        if (context == null || !(context instanceof Activity) || ((Activity)context).isFinishing()) {
            return false;
        }
        return true;
    }
}
