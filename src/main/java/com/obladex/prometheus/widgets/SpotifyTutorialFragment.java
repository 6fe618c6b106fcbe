/*
 * Serves one page of a tutorial video whose clip depends on the press mode, double or triple,
 * reported by SpotifyIntegrationHelper and on the inherited page position. onCreateView reads the
 * mode before the parent builds the view. getVideoPath maps positions 0, 1 and 2 to the play,
 * pause and error clips as an android.resource URI. onResume starts playback only on the first
 * page.
 */
package com.obladex.prometheus.widgets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obladex.prometheus.R;
import com.obladex.prometheus.longconnection.SpotifyIntegrationHelper;

public class SpotifyTutorialFragment extends VideoFragment {

    private String buttonType;

    @Override
    public String getVideoPath() {
        // Relies on onCreateView having set buttonType; calling equals on a null value would throw
        // here.
        if (buttonType.equals("doublePress")) {
            switch (position) {
                case 0:
                    return String.format("android.resource://%s/%s", context.getPackageName(),
                            R.raw.android_button_spotify_play_double);
                case 1:
                    return String.format("android.resource://%s/%s", context.getPackageName(),
                            R.raw.android_button_spotify_pause_double);
                case 2:
                    return String.format("android.resource://%s/%s", context.getPackageName(),
                            R.raw.android_button_error_double);
                default:
                    // Positions outside 0 to 2, and any mode other than the two strings, give an
                    // empty path.
                    return "";
            }
        } else if (buttonType.equals("triplePress")) {
            switch (position) {
                case 0:
                    return String.format("android.resource://%s/%s", context.getPackageName(),
                            R.raw.android_button_spotify_play_triple);
                case 1:
                    return String.format("android.resource://%s/%s", context.getPackageName(),
                            R.raw.android_button_spotify_pause_triple);
                case 2:
                    return String.format("android.resource://%s/%s", context.getPackageName(),
                            R.raw.android_button_error_triple);
                default:
                    return "";
            }
        }
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getArguments();
        // Sets buttonType before the parent's view creation; every later getVideoPath call reads
        // it.
        buttonType = SpotifyIntegrationHelper.getInstance().getCommandType();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the page at position 0 starts playing when it resumes.
        if (position == 0) {
            play();
        }
    }
}
