/*
 * Base fragment for the profile screens. It drives the avatar change flow and shows friend lists.
 * A picture comes either from the gallery (pickImageFromGallery, result code Crop.REQUEST_PICK) or
 * from the camera (REQUEST_PHOTOHRAPH, read back from getTempImageUri). onActivityResult sends
 * either source to beginCrop, which starts CropImageActivity; the crop result is then stored in
 * croppedUri and posted on PrometheusBus.main as a ProfileAvatarCropChangeEvent. Friend rows open
 * UserProfileActivity through showProfile, setUpFirstSetupEvenet starts a fresh social and profile
 * load when the stored setup counter is zero, and subclasses supply initalize, initView and
 * refreshWidgets.
 */
package com.obladex.prometheus.story;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obladex.prometheus.BaseActionBarActivity;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.event.ProfileAvatarCropChangeEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.models.FriendWrapper;
import com.obladex.prometheus.story.service.ProfileDataLoader;
import com.obladex.prometheus.story.service.SocialDataLoader;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.ExternalFileUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.widgets.FixedHeightListView;
import com.obladex.prometheus.widgets.EvlariaNavigationBar;
import com.obladex.prometheus.widgets.EvlariaXShineToolBar;
import com.obladex.prometheus.widgets.ProfileHightView;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbsProfileFlowFragment extends Fragment implements ShineDialogBuilder.OnClickOnShineDialog{

    /**
     * This holds the same string as FIRSCNOUT_JSON_KEY, and setUpFirstSetupEvenet passes the two
     * as the first two arguments of SharedPreferencesUtils.getInt.
     */
    public static final String TAG_AND_REF = "first_setup_count";

    /**
     * Request code for a camera capture. It shares the switch in onActivityResult with
     * Crop.REQUEST_PICK and Crop.REQUEST_CROP, so its value must differ from both. Its image is
     * read from getTempImageUri, not from the returned intent.
     */
    private  static final int REQUEST_PHOTOHRAPH=1;

    /**
     * Keys of the extras bundle that showProfile attaches to the UserProfileActivity intent.
     */
    private static final String USER_ID = "user_id";
    private static final String USER_NAME = "user_name";
    private static final String USER_HANDLE = "user_handle";
    private static final String FRIEND_STATUS = "friend_status";

    public static final String FIRSCNOUT_JSON_KEY = "first_setup_count";

    /**
     * File name joined to the external storage directory in getTempImageUri, so that URI always
     * points at this one file.
     */
    private static final String TMPE_IMAGE_FILE = "temp.jpg";

    /**
     * Set only when a crop returns RESULT_OK with data. Otherwise it keeps its earlier value,
     * which is null before the first successful crop.
     */
    protected String croppedUri;

    protected BaseActionBarActivity context;

    protected ProfileDataLoader profileDataloader;

    protected  AtomicInteger loadingStatus = new AtomicInteger(0);

    protected FixedHeightListView friendsListView;
    protected FixedHeightListView friendsToMeListView;

    protected LinkedList<FriendWrapper> myFriends;
    protected LinkedList<FriendWrapper> toMeFriends;
    protected FriendListAdapterX friendListXAdapter;
    protected FriendListAdapterX friendsTomeAdapter;
    /**
     * Filled by setUpFirstSetupEvenet from preferences, where 0 is also the default when nothing
     * is stored.
     */
    protected int firstSetupCount;
    protected LinearLayout friendToMeContainer;
    protected EvlariaNavigationBar navigationBar;
    protected EvlariaXShineToolBar evlariaXShineActionBar;
    protected ProfileFragmentFlowController flowController;
    protected ProfileHightView profileHightView;

    public  AbsProfileFlowFragment() {

    }

    abstract void refreshWidgets();

    /**
     * Acts only on RESULT_OK, so a cancelled pick or capture starts no crop. The crop result comes
     * back to onActivityResult under Crop.REQUEST_CROP.
     */
    protected void beginCrop(int resultCode, Uri source) {
        if (resultCode == Activity.RESULT_OK) {
            // Cropped output goes to the cache directory
            Uri dest = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
            Intent intent = new Intent();
            intent.setData(source);
            // The output file name is fixed, so each crop overwrites the previous one.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, dest);
            intent.setClass(getActivity(), CropImageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, Crop.REQUEST_CROP);
        }
    }


    /**
     * The position is resolved against friendListXAdapter, so this listener fits only the list
     * backed by that adapter, whose items must be FriendWrapper.
     */
    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Friend friend = ((FriendWrapper)friendListXAdapter.getItem(position)).getFriend();
            showProfile(friend);
        }
    };


    protected abstract void initalize();

    /**
     * A stored count of 0, or no stored count, restarts the social loader and the profile loader
     * and shows a progress dialog; any other count does nothing. profileDataloader must be set
     * before this runs.
     */
    protected void setUpFirstSetupEvenet()
    {
        firstSetupCount =  SharedPreferencesUtils.sharedInstance().getInt(TAG_AND_REF, FIRSCNOUT_JSON_KEY, 0);
        if (firstSetupCount == 0) {
            SocialDataLoader.getDefault(getActivity()).refreshLoadStatus();
            SocialDataLoader.getDefault(getActivity()).refreshStatus();
            SocialDataLoader.getDefault(getActivity()).loadSocialData();
            profileDataloader.resetLoadStatus();
            DialogUtils.alertProgress(getActivity(), getResources().getString(R.string.loading_message));
        }
    }

    protected void showErrorDialog(int titleId, int messageId, int buttonId) {
        DialogUtils.alert(getActivity(),
                titleId,
                messageId,
                buttonId);
    }

    protected abstract void initView();


    /**
     * Reads the list from the shared ProfileDataLoader.getDefault() store rather than from the
     * profileDataloader field. A null or empty list hides the whole container.
     */
    public void showFriendToMeList() {
        LinkedList<FriendWrapper> friendToMeList = ProfileDataLoader.getDefault().getFriendToMeFromLocal();
        if (friendToMeList == null || friendToMeList.size() == 0) {
            friendToMeContainer.setVisibility(View.GONE);
            return;
        }
        if (friendToMeList != null && friendToMeList.size() > 0) {
            friendToMeContainer.setVisibility(View.VISIBLE);
            // A new local adapter is built on each call, and the friendsTomeAdapter field is not
            // assigned.
            FriendListAdapterX friendsTomeAdapter = new FriendListAdapterX(getActivity(), friendToMeList, true);
            friendsToMeListView.setAdapter(friendsTomeAdapter);
        }
    }

    /**
     * The host activity must be a HomeStoryActivity, or the cast throws. The bar turns transparent
     * with white tab styling only when tab index 3 is current.
     */
    protected void initialNavigationbar() {
        navigationBar = ((HomeStoryActivity)getActivity()).getNavigationBar();
        if (navigationBar.getCurrentTabIndex() == 3) {
            navigationBar.getNavBar().setBackgroundColor(getResources().getColor(R.color.transparent));
            navigationBar.changeTabStyle(R.drawable.tab_indicator_ab_white, R.color.misfitx_tab_white_text_color_selector);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery and camera results both go to beginCrop, and the crop result itself goes to
        // deliverDataToChildFragment.
        switch (requestCode)
        {
            case Crop.REQUEST_CROP:
                deliverDataToChildFragment(resultCode, data);
                break;
            case Crop.REQUEST_PICK:
                // A pick that returns no intent is ignored.
                if (data != null)
                    beginCrop(resultCode, data.getData());
                break;
            case REQUEST_PHOTOHRAPH:
                beginCrop(resultCode, getTempImageUri());
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }



    protected void deliverDataToChildFragment(int resultCode, Intent data) {
        int[] savedPicSizeAndscrollViewPosition = new int[2];
        // On cancel or missing data, croppedUri keeps its earlier value and that value is still
        // posted below. For example, a first crop that is cancelled posts an event carrying null.
        if (resultCode == Activity.RESULT_OK && data != null)
            croppedUri = Crop.getOutput(data).toString();
        Bundle bundle  = new Bundle();
        bundle.putString("CropUri", croppedUri);
        bundle.putSerializable("ScrollViewPosition", savedPicSizeAndscrollViewPosition);
        PrometheusBus.main.post(new ProfileAvatarCropChangeEvent(croppedUri));

    }


    /**
     * This function goto Gallery and let the mobile phone user pick a image.
     */
    public void pickImageFromGallery(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, Crop.REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
        }
    }


    public void showImagePickUpDialog() {
        String option1 = getString(R.string.take_photo);
        String option2 = getString(R.string.choose_from_library);
        String[] choices = new String[]{option1, option2};
        // The fragment itself is the dialog listener, through its OnClickOnShineDialog
        // implementation, and the two choices are listed camera first, then library.
        DialogUtils.alert(getActivity(), getString(R.string.set_profile_pic), "", choices, this);
    }



    /**
     * Null until a crop has succeeded.
     */
    public String getCropUriString(){
        return this.croppedUri;
    }

    /**
     * Builds the same file URI on every call; it is also the crop source for REQUEST_PHOTOHRAPH
     * results.
     */
    protected Uri getTempImageUri() {
        return Uri.fromFile(new File(ExternalFileUtils.getFilePathFromExternalStorage(), TMPE_IMAGE_FILE));
    }


    /**
     * The friend status extra is always Friend.FRIEND_STATUS_APPROVED, whatever the friend's own
     * status.
     */
    protected void showProfile(Friend friendToView) {
        String uid = friendToView.getUid();
        String name = friendToView.getName();
        String handle = friendToView.getHandle();
        Intent intent = new Intent(getActivity(), UserProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(USER_ID, uid);
        bundle.putString(USER_NAME, name);
        bundle.putString(USER_HANDLE, handle);
        bundle.putInt(FRIEND_STATUS, Friend.FRIEND_STATUS_APPROVED);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
