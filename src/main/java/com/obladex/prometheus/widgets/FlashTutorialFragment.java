/*
 * Plays one of three bundled tutorial clips, chosen by the "position" argument that onCreateView
 * reads. getVideoPath turns that position into an android.resource URI from the package name and
 * raw resource id. Only the first page starts playback by itself on resume.
 */
package com.obladex.prometheus.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obladex.prometheus.R;

/**
 *
 * Flash Tutorial Fragment present a video.
 * */
public class FlashTutorialFragment extends VideoFragment {

    private Activity mContext;
    private int mPosition;

    @Override
    public String getVideoPath() {
        switch (mPosition) {
            case 0:
                return String.format("android.resource://%s/%s", mContext.getPackageName(), R.raw.flash_tut_1);
            case 1:
                return String.format("android.resource://%s/%s", mContext.getPackageName(), R.raw.flash_tut_2);
            case 2:
                return String.format("android.resource://%s/%s", mContext.getPackageName(), R.raw.flash_tut_3);
        }
        // Any position outside 0 to 2 yields an empty path.
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle b = getArguments();
        // The arguments must hold "position" before the view is created; mPosition and mContext
        // set here are what getVideoPath reads, so both must be set before it is called.
        mPosition = b.getInt("position");
        mContext = getActivity();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPosition == 0)
            play();
    }
}
