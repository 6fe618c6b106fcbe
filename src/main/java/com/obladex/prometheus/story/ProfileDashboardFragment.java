/*
 * Hosts the profile screens inside profile_fragment_content and leaves the choice of screen to
 * ProfileFragmentFlowController. On each resume the fragment's argument Bundle carries the last
 * cropped avatar URI, received from the main bus, and the scroll position saved on pause. The
 * controller then picks, builds and swaps in a child fragment. onCreateView must run before
 * onResume, because the controller, action bar and navigation bar are created there. Bus
 * registration spans onCreate to onDestroy.
 */
package com.obladex.prometheus.story;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obladex.prometheus.BaseActionBarActivity;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.event.ProfileAvatarCropChangeEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.widgets.EvlariaNavigationBar;
import com.obladex.prometheus.widgets.EvlariaXShineToolBar;
import com.squareup.otto.Subscribe;

/**
* profile flow entry point
* 1. ProfileSetupFragment: shown when the user has no handle
* 2. FirstSetupProfileDetailFragment: shown when the user has a handle but no avatar
* 3. ProfileDetailFragmentX: main profile screen
**/
public class ProfileDashboardFragment extends Fragment {

    public static final String TAG = "ProfileDashboardFg";

    public static final String TAG_AND_REF = "has_loaded_thirdpart";

    public static final String CROP_URL = "CropUri";

    private final static int REQUEST_PHOTOHRAPH = 1;

    private final static String TMPE_IMAGE_FILE = "temp.jpg";

    private BaseActionBarActivity context;//Base activity

    private Fragment currentFragment;

    private ProfileFragmentFlowController flowController;

    private EvlariaXShineToolBar actionBar;

    private EvlariaNavigationBar navigationBar;

    private Fragment[] profileFragments;

    private int profileState;

    private boolean isChangeOverflow;

    private String croppedUri;

    private int[] scrollViewPosition;



    public static ProfileDashboardFragment newInstance() {
        ProfileDashboardFragment fragment = new ProfileDashboardFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    public Fragment getCurrentFragment(FragmentManager fm) {
        return fm.findFragmentById(R.id.profile_fragment_content);
    }

    @Subscribe
    public void handleAvatarCropChangeEvent(ProfileAvatarCropChangeEvent profileAvatarCropChangeEvent){
        // Kept until the next onResume hands it to the flow controller, then reset there.
        croppedUri = profileAvatarCropChangeEvent.getNewAvatarUrl();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null){
            scrollViewPosition = (int[]) savedInstanceState.getSerializable(ProfileFragmentFlowController.SCROLL_VIEW_POSITION);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "==onCreate() ------------" + TAG);
        // Registered from onCreate rather than onResume, so a crop event posted while this
        // fragment is paused, for example while a crop screen is in front, is still received.
        PrometheusBus.main.register(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        Log.i(TAG, "==onCreateView() ------------" + TAG);
        final View rootView = inflater.inflate(
                R.layout.misfitx_profile_dashboard_fragment, container, false);
        // The host must be both a BaseActionBarActivity and a HomeStoryActivity, otherwise these
        // casts throw ClassCastException.
        context = (BaseActionBarActivity) getActivity();
        flowController = new ProfileFragmentFlowController(context,
                R.id.profile_fragment_content);
        actionBar = ((HomeStoryActivity) context).getCustomActionBar();
        navigationBar = ((HomeStoryActivity)context).getNavigationBar();
        return rootView;
    }



    @Override
    public void onPause() {
        super.onPause();
        // currentFragment is set in onResume, so it is non-null here after a normal resume. The
        // exact class-name match excludes subclasses. The position goes into the arguments so the
        // next onResume passes it to ProfileDetailFragmentX.
        if (currentFragment.getClass().getName().equals(ProfileDetailFragmentX.class.getName())) {
            ProfileDetailFragmentX profileDetailFragmentX = (ProfileDetailFragmentX) currentFragment;
            int[] scrollViewPosition = profileDetailFragmentX.getScrollViewPosionts();
            this.getArguments().putSerializable(ProfileFragmentFlowController.SCROLL_VIEW_POSITION, scrollViewPosition);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "==onResume() ------------" + TAG);
        Bundle profileBundle = this.getArguments();
        // If no crop event has arrived since the last resume, this is "" (or null on the first
        // resume), and checkProfileState treats both as empty.
        profileBundle.putString(ProfileFragmentFlowController.CROP_URI, croppedUri);
        flowController.showProfileScreen(context, profileBundle);
        currentFragment = flowController.getCurrentFragment();
        // Clearing here means one crop forces the detail screen only on the resume that follows
        // it.
        croppedUri = "";

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentFragment != null) {
            if (currentFragment.getClass().getName().equals(ProfileDetailFragmentX.class.getName())) {
                ProfileDetailFragmentX profileDetailFragmentX = (ProfileDetailFragmentX) currentFragment;
                outState.putSerializable(ProfileFragmentFlowController.SCROLL_VIEW_POSITION, profileDetailFragmentX.getScrollViewPosionts());
                // Leaving the detail screen state also resets the zoom flags on the shared action
                // bar and navigation bar.
                actionBar.setProfileZoomed(false);
                navigationBar.setProfileZoomReaveled(false);
            } else if (currentFragment.getClass().getName().equals(ProfileSetupFragment.class.getName())) {
                // The setup screen saves only its overflow flag, under the same key that
                // showProfileScreen reads.
                outState.putSerializable(ProfileFragmentFlowController.IS_CHANGE_OVERFLOW, ((ProfileSetupFragment)currentFragment).isChangeOverflow());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so no bus event reaches a destroyed fragment.
        PrometheusBus.main.unregister(this);
        super.onDestroy();
    }

}
