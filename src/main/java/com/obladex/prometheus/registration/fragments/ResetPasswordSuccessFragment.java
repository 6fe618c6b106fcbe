/*
 * Shows the confirmation screen after a password reset. Its layout is inflated with no parent, and
 * the soft keyboard is hidden on every resume. When the registration flow fires its next action,
 * the host activity is cast to ResetPasswordActivity and the user is sent to the sign-in screen,
 * so this fragment must be hosted by that activity.
 */
package com.obladex.prometheus.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.registration.ResetPasswordActivity;

public class ResetPasswordSuccessFragment extends RegistrationFragment {

    public static ResetPasswordSuccessFragment newInstance() {
        return new ResetPasswordSuccessFragment();
    }

    @Override
    public void checkAndPostEvent() {
        ((ResetPasswordActivity)getActivity()).goToSignInScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in_reset_success_layout, null , false);
    }

    @Override
    public void onResume()
    {
       super.onResume();
       ((BaseFragmentActivity)getActivity()).hideKeyboard();
    }
}
