/*
 * Dialog that asks for an email address about a duplicated serial number and hands it, with the
 * tag string and the serial details, to the host. newInstance stores these values; onCreateDialog
 * builds the view and wraps it in a ShineDialogBuilder dialog; performSubmitAction checks the
 * address and either forwards it or shows an error. The builder sends button presses to the
 * activity, while the keyboard's Go key calls performSubmitAction directly.
 */
package com.obladex.prometheus.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.ValidateHelper;

public class DuplicatedSNDialogFragment extends DialogFragment {

    private EditText inputEditText;
    private DialogDelegate delegate;
    private boolean hasInvalidSN;
    private int tag;
    private String zendeskTag;
    private String serialNumber;

    /**
     * The tag is also put in the arguments, so it survives recreation; the other values are kept
     * in fields only. A delegate is set only when the
     * context implements DialogDelegate; otherwise a valid submit does nothing.
     */
    public static DuplicatedSNDialogFragment newInstance(Context context, int tag, String zendeskTag, boolean hasInvalidSN, String sn) {
        DuplicatedSNDialogFragment fragment = new DuplicatedSNDialogFragment();
        fragment.tag = tag;
        fragment.zendeskTag = zendeskTag;
        fragment.hasInvalidSN = hasInvalidSN;
        fragment.serialNumber = sn;
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        fragment.setArguments(args);
        if (context instanceof DialogDelegate) {
            fragment.delegate = (DialogDelegate) context;
        }
        return fragment;
    }

    /**
     * Does nothing when there is no delegate. Otherwise the address is passed on together with the
     * values captured in newInstance.
     */
    private void sendTicketToZendesk(String email) {
        if (delegate != null) {
            delegate.submitEmail(email, zendeskTag, hasInvalidSN, serialNumber);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_duplicated_sn, null, false);

        inputEditText = (EditText) dialogView.findViewById(R.id.input_email_edit_text);
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go action on this field submits. Returning false for any other action
                // leaves the default handling to the system.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    switch (v.getId()) {
                    case R.id.input_email_edit_text:
                        handled = true;
                        performSubmitAction();
                        break;
                    default:
                        break;
                    }
                }
                return handled;
            }
        });
        inputEditText.requestFocus();

        String[] buttons = new String[2];
        buttons[0] = getString(R.string.alert_cancel);
        buttons[1] = getString(R.string.submit);
        Activity activity = getActivity();
        ShineDialogBuilder builder = new ShineDialogBuilder(activity, buttons).setCustomView(dialogView);
        // Reading the tag back from the arguments lets the builder get it even on an instance the
        // system recreated without calling newInstance. The field is used only when the key is
        // missing.
        tag = getArguments().getInt("tag", tag);
        builder.setTag(tag);
        // The activity, not this fragment, receives the builder's button callbacks.
        builder.setDelegate(activity);
        return builder.create();
    }

    /**
     * Returns whether the address passed validation. An invalid address sends nothing; instead the
     * field gets an error and takes focus again.
     */
    public boolean performSubmitAction() {
        String email = inputEditText.getText().toString();
        boolean valid = ValidateHelper.isValidEmailAddress(email);
        if (valid) {
            sendTicketToZendesk(email);
        } else {
            inputEditText.setError(getString(R.string.error_invalid_email));
            inputEditText.requestFocus();
        }
        return valid;
    }

    /**
     * Implemented by the host context. It receives the email together with the tag string, the
     * invalid-serial flag and the serial number that were given to newInstance.
     */
    public static interface DialogDelegate {

        public void submitEmail(String email, String zendeskTag, boolean hasInvalidSN, String serialNumber);
    }
}
