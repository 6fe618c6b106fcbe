/*
 * Confirmation screen shown after a reset email is sent. It inflates a fixed layout, hides the
 * keyboard on every resume, and its checkAndPostEvent sends the host ResetPasswordActivity back to
 * sign-in.
 */
package com.obladex.prometheus.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.registration.ResetPasswordActivity;

public class ResetPasswordSentFragment extends RegistrationFragment {
    public static ResetPasswordSentFragment newInstance() {
        return new ResetPasswordSentFragment();
    }

    @Override
    public void checkAndPostEvent() {
        ((ResetPasswordActivity) getActivity()).goToSignInScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.fragment_sign_in_reset_sent_layout, null,
                        false);
    }

    @Override
    public void onResume() {

        // super.onResume runs first and releases the host's event lock, then the keyboard is
        // hidden; the host must be a BaseFragmentActivity.
        super.onResume();
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        activity.hideKeyboard();
    }
}
