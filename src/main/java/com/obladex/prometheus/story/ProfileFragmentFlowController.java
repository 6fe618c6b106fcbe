/*
 * Chooses one of three profile screens from the current profile and the caller's Bundle. The
 * chosen fragment replaces the content of the container, and a back-stack entry is added.
 * checkProfileState maps the profile to a code: 0 means no handle, 1 means a handle with no avatar
 * and no crop, 2 means a handle with an avatar or any pending crop. showProfileScreen builds the
 * matching fragment from Bundle extras and keeps it for getCurrentFragment.
 */
package com.obladex.prometheus.story;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obladex.prometheus.BaseActionBarActivity;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.services.ProfileService;

import org.apache.commons.lang3.StringUtils;

public class ProfileFragmentFlowController {
    public static final String CROP_URI = "CropUri";
    public static final String SCROLL_VIEW_POSITION = "ScrollViewPosition";
    public static final String IS_CHANGE_OVERFLOW = "IsChangeOverflow";
    private final BaseActionBarActivity activity;
    private final int containerId;
    private String croppUri;
    private int[] scrollViewPosition;
    private boolean isChangeOverflow;
    private Fragment currentFragment;

    public ProfileFragmentFlowController(BaseActionBarActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
    }

    private void clearState() {
        croppUri = "";
    }

    /**
     * get current fragment state
     */
    public int checkProfileState(Bundle bundle) {
        Profile profile = ProfileService.getInstance().getCurrentProfile();
        if (bundle != null) {
            // The Bundle's value replaces any stored croppUri, even with null.
            croppUri = bundle.getString(CROP_URI);
        }
        // Example: handle "abc", no avatar and croppUri "x" gives 2; the same profile without a
        // crop gives 1. A crop alone also gives 2 even without a handle? No: an empty handle
        // returns 0 first.
        if (StringUtils.isEmpty(profile.getHandle())) {
            return 0;
        } else if ((StringUtils.isNotEmpty(profile.getAvatar()) && StringUtils.isNotEmpty(profile.getHandle())) || StringUtils.isNotEmpty(croppUri)) {
            return 2;
        } else if (StringUtils.isEmpty(profile.getAvatar()) && StringUtils.isNotEmpty(profile.getHandle()) && StringUtils.isEmpty(croppUri)) {
            return 1;
        } else {
            return 0;
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * show fragment according to current user state
     */
    public void showProfileScreen(final Activity activity, Bundle bundle) {
        int profileState = checkProfileState(bundle);
        switch (profileState) {
            case 0:
                // The bundle must be non-null in every case; getBoolean gives false when the key
                // is absent.
                isChangeOverflow = bundle.getBoolean(IS_CHANGE_OVERFLOW);
                currentFragment = ProfileSetupFragment.newInstance(isChangeOverflow);
                break;
            case 1:
                currentFragment = FirstSetupProfileDetailFragment.newInstance("");
                ((HomeStoryActivity)this.activity).getNavigationBar().setBackgroundColor(this.activity.getResources().getColor(R.color.transparent));
                break;
            case 2:
                croppUri = bundle.getString(CROP_URI);
                scrollViewPosition = (int[]) bundle.getSerializable(SCROLL_VIEW_POSITION);
                currentFragment = ProfileDetailFragmentX.newInstance(croppUri, scrollViewPosition);
                // Resets croppUri to "" once it has been handed to the new fragment.
                clearState();
                break;
        }
        ((BaseActionBarActivity) activity).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(containerId, currentFragment).commit();
    }



}
