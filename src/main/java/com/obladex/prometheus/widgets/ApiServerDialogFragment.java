/*
 * A dialog fragment for editing the API server address held in the static
 * PrometheusConfig.apiServer field. onCreateDialog builds an edit box prefilled with the current
 * address and wraps it in a ShineDialogBuilder dialog with one OK button. Closing through dismiss,
 * including the keyboard Go action, writes the edited text back to that field.
 */
package com.obladex.prometheus.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.PrometheusConfig;

public class ApiServerDialogFragment extends DialogFragment {

    private static final String ARG_TAG = "tag";

    /**
     * Also kept in the arguments bundle, since a fragment rebuilt by the framework loses fields
     * set in newInstance but keeps its arguments.
     */
    private int tag;

    private EditText inputEditText;

    public static ApiServerDialogFragment newInstance(Context context, int tag) {
        ApiServerDialogFragment fragment = new ApiServerDialogFragment();
        fragment.tag = tag;
        Bundle args = new Bundle();
        args.putInt(ARG_TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Only closes that go through this method save the address, and the edit box must already
        // exist from onCreateDialog.
        PrometheusConfig.apiServer = inputEditText.getText().toString();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_api_server,
                null, false);
        inputEditText = (EditText) customView.findViewById(R.id.input_api_server_edit_text);
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles only the Go action from this edit box; returning true marks it consumed,
                // and anything else falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_GO
                        && v.getId() == R.id.input_api_server_edit_text) {
                    return performGoAction();
                }
                return false;
            }
        });

        inputEditText.setText(PrometheusConfig.apiServer);
        inputEditText.requestFocus();

        Activity activity = getActivity();
        ShineDialogBuilder builder = new ShineDialogBuilder(activity, new String[] {
                getString(R.string.alert_ok)
        }).setCustomView(customView);
        Bundle args = getArguments();
        if (args != null) {
            // Restores the tag from the arguments, falling back to the field value if the key is
            // absent.
            tag = args.getInt(ARG_TAG, tag);
        }
        builder.setTag(tag);
        // The hosting activity is passed to the builder as its delegate, along with the tag.
        builder.setDelegate(activity);
        return builder.create();
    }

    public boolean performGoAction() {
        dismiss();
        return true;
    }
}
