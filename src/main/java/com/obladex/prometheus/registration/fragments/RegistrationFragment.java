/*
 * Base for registration screens, with helpers to toggle the host's back and next buttons and to
 * show or hide a loading dialog. onPause and onSaveInstanceState call saveFragmentInfo. onResume
 * releases the host's event lock and then calls restoreFragmentInfo. Subclasses override these
 * empty hooks, along with cleanFragment and checkAndPostEvent.
 */
package com.obladex.prometheus.registration.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ProgressBar;

import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.registration.BaseNoActionBarActivity;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;

public abstract class RegistrationFragment extends Fragment {
    protected ProgressBar signInProgressBar;

    /**
     * Does nothing when the host is not a BaseNoActionBarActivity, including when the fragment is
     * detached and getActivity is null; enabledNextBtn follows the same rule.
     */
    protected void enabledBackBtn(boolean enabled) {
        if (getActivity() instanceof BaseNoActionBarActivity) {
            ((BaseNoActionBarActivity) getActivity()).setBackButtonState(enabled);
        }
    }

    protected void enabledNextBtn(boolean enabled) {
        if (getActivity() instanceof BaseNoActionBarActivity) {
            ((BaseNoActionBarActivity) getActivity()).setNextButtonState(enabled);
        }
    }

    protected void showDialog() {
        PrometheusUtils.hideSoftKeyboard(getActivity(), null);
        DialogUtils.alertProgress(getActivity(), getResources().getString(R.string.loading_message));
    }

    protected void hideDialog() {
        DialogUtils.dismissProgress(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        saveFragmentInfo();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        saveFragmentInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        unLockEvent();
        restoreFragmentInfo();
    }

    public void cleanFragment() {
        
    }
    public void checkAndPostEvent() {
        
    }
    
    public void saveFragmentInfo() {
        
    }
    
    public void restoreFragmentInfo() {
        
    }

    /**
     * The null check lets this run after detachment; an attached host must be a
     * BaseFragmentActivity for the cast to succeed.
     */
    public void unLockEvent() {
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        if (activity != null) {
            activity.unlockEvent();
        }
    }
    
}
