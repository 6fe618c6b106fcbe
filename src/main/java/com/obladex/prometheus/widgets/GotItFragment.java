/*
 * Closing tutorial page with a title chosen by tutorial type and a button that finishes the
 * hosting activity. The type travels in the fragment arguments and is read back in onCreateView,
 * which maps it to a string resource.
 */
package com.obladex.prometheus.widgets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.TutorialTypeOptions;

public class GotItFragment extends Fragment {

    private int tutorialType;
    private Button gotIt;
    private TextView title;


    /**
     * An empty constructor lets the system recreate the fragment; the recreated fragment then
     * relies on the arguments it saved.
     */
    public GotItFragment() {
    }

    /**
     * The type is kept in the arguments, so a fragment that the system recreates keeps it.
     */
    public GotItFragment(int tutorialType) {
        Bundle arguments = new Bundle();
        arguments.putInt(TutorialTypeOptions.INTENT_EXTRA_TUTORIAL_TYPE, tutorialType);
        setArguments(arguments);
    }

    private int getTitleId(int type) {
        int id = 0;
        // Only the Yo and Spotify types are mapped; any other type returns 0.
        switch (type) {
            case TutorialTypeOptions.TUTORIAL_YO:
                id = R.string.yoInfo;
                break;
            case TutorialTypeOptions.TUTORIAL_SPOTIFY:
                id = R.string.spotifyInfo;
                break;
        }

        return id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached by the fragment's host.
        View root = inflater.inflate(R.layout.fragment_got_it, null);
        // Arguments must be present here; a missing key reads as 0.
        tutorialType = getArguments().getInt(TutorialTypeOptions.INTENT_EXTRA_TUTORIAL_TYPE);
        gotIt = (Button)root.findViewById(R.id.tutorial_start_button);
        title = (TextView)root.findViewById(R.id.got_title);
        title.setText(getTitleId(tutorialType));

        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole activity, not just this page.
                getActivity().finish();
            }
        });
        return root;
    }
}
