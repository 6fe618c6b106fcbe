/*
 * Shows the Flash reminder step of registration by inflating a fixed layout with no further logic.
 * newInstance attaches an empty arguments bundle.
 */
package com.obladex.prometheus.registration.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obladex.prometheus.R;

/**
 * Shows the Flash reminder screen.
 */
public class FlashRemidingFragment extends RegistrationFragment {
    public static FlashRemidingFragment newInstance() {
        FlashRemidingFragment fragment = new FlashRemidingFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the container's layout params are not applied.
        return inflater.inflate(R.layout.fragment_flash_reminding, null, false);
    }

}
