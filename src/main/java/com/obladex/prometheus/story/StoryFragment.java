/*
 * Base fragment for one dated story page. create() stores the date in the arguments, and
 * onCreateView inflates the layout, binds the title, loading text, floating button and story
 * container, reads the date back and calls the initialize() hook. initialize() and
 * buildStoryList() are empty here, and hasBuild is reset in onDestroy.
 */
package com.obladex.prometheus.story;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.widgets.FloatingActionButton;

public class StoryFragment extends Fragment {

    private static final String TAG = "StoryFragment";

    protected TextView storyTitleTv;

    protected TextView loadingTv;

    protected String date;
    protected FloatingActionButton button;
    protected LinearLayout storyContainer;
    /**
     * Marks whether the story list was built; cleared in onDestroy and by StorySummaryAdapter
     * before it calls buildStoryList again.
     */
    protected boolean hasBuild = false;

    public StoryFragment(){

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The date goes into the arguments under "date", so it survives when the system re-creates the
     * fragment.
     */
    public static StoryFragment create(String date) {
        StoryFragment fragment = new StoryFragment();

        Bundle args = new Bundle();
        args.putString("date", date);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_story, container, false);
        storyContainer = (LinearLayout) view.findViewById(R.id.story_container);
        loadingTv = (TextView) view.findViewById(R.id.loading_tv);
        button = (FloatingActionButton)view.findViewById(R.id.story_title_card_icon);
        storyTitleTv = (TextView) view.findViewById(R.id.misfitx_story_title_tv);
        // getDimension returns pixels as a float; the cast drops the fraction.
        button.setmShadowSize((int) getResources().getDimension(R.dimen.mini_story_shadow));
        // Requires the fragment to have been made through create(): with only the no-arg
        // constructor, getArguments() is null and this line throws.
        Bundle bundle = this.getArguments();
        date = (String) bundle.get("date");
        Log.d(TAG, date);
        initialize();
        return view;
    }
    /**
     * Story container that StorySummaryAdapter uses to count built rows; null until onCreateView
     * has run.
     */
    public View getMeasureView(){
        return  storyContainer;
    }

    protected void initialize() {

    }

    protected void buildStoryList() {

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy " + date);
        super.onDestroy();
        hasBuild = false;
    }




}
