/*
 * Shows the current user's profile during first setup: avatar, highlight figures, the
 * approved-friends list, pull-to-refresh and a floating button that opens a dialog for choosing a
 * new avatar source. onCreate registers the fragment on PrometheusBus, and onDestroy unregisters
 * it. onCreateView inflates the layout and calls initView, which finds the views and then calls
 * initalize to wire listeners, start a profile load and draw whatever data is already local. Later
 * updates arrive as bus events, which redraw the widgets, rebuild the friend list or dismiss the
 * progress dialog. onResume starts a layout listener that tints the action bar overflow icon, and
 * onPause removes it if it is still stored.
 */
package com.obladex.prometheus.story;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obladex.prometheus.BaseActionBarActivity;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.SettingsXActivity;
import com.obladex.prometheus.appgallery.AppGalleryActivity;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.story.event.FirstLoadingEvent;
import com.obladex.prometheus.story.event.FriendListChangeEvent;
import com.obladex.prometheus.story.event.ProfileDataLoadFinishedEvent;
import com.obladex.prometheus.story.service.ProfileDataLoader;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.WidgetUtils;
import com.obladex.prometheus.widgets.FixedHeightListView;
import com.obladex.prometheus.widgets.FloatingActionButton;
import com.obladex.prometheus.widgets.ProfileCardXView;
import com.obladex.prometheus.widgets.ProfileHightView;
import com.obladex.prometheus.widgets.ShineNetworkImageView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class FirstSetupProfileDetailFragment extends AbsProfileFlowFragment {

    public static final String TAG = "ProfileDetailFragment";

    private FloatingActionButton mFloatingButton;
    /**
     * Bitmap taken from the avatar's current drawable in refreshWidgets and put back into the
     * avatar view.
     */
    private Bitmap cacheBitmap;
    private ShineNetworkImageView mPersonAvatar;
    private View rootView;
    private ScrollView profileSv; // User info cards sv
    private SwipeRefreshLayout loadingIndicator;
    /**
     * Action bar overflow icon, found by its content description inside the global layout
     * listener.
     */
    private ImageView overflow;
    private ProfileCardXView profileCardXView;
    /**
     * Overflow-tint listener set in setOverflowButtonColor; onPause removes it from the decor view
     * and clears this field.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOverflowLayoutListener;


    /**
     * Argument key under which newInstance stores the path it is given.
     */
    private static final String CROPPED_DATA = "CROPPED_DATA";

    /**
     * Before Jelly Bean only removeGlobalOnLayoutListener exists, so the API level picks which
     * removal method to call.
     */
    private static void removeOnGlobalLayoutListener(final View v, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
    /**
     * Pull-to-refresh resets the loader's status so that loadProfileData runs a fresh load;
     * handleProfileDataLoadedEvent turns the spinner off when the load finishes.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            profileDataloader.resetLoadStatus();
            profileDataloader.loadProfileData();
            loadingIndicator.setRefreshing(true);
        }
    };
    /**
     * Passes 1 to setFirstSetupViewVisibility only when the navigation bar is on tab index 3, but
     * always sets the user name from ProfileService's current profile.
     */
    private void hideTextInActionBar()
    {
        if(navigationBar.getCurrentTabIndex() ==3)
            (((HomeStoryActivity) getActivity()).getCustomActionBar()).setFirstSetupViewVisibility(1);

        (((HomeStoryActivity) getActivity()).getCustomActionBar()).setFirstUserName( ProfileService
                .getInstance().getCurrentProfile().getName());

    }
    /**
     * The path is kept in the fragment arguments under CROPPED_DATA.
     */
    public static FirstSetupProfileDetailFragment newInstance(String path) {
        FirstSetupProfileDetailFragment fragment = new FirstSetupProfileDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CROPPED_DATA,path);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The transparent action bar background is applied only when the navigation bar is on tab
     * index 3.
     */
    private void setActionbarBackgroung() {
        if(navigationBar.getCurrentTabIndex()==3)
            ((HomeStoryActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The overflow view may not be laid out yet, so the tint is applied from a global layout
        // listener rather than directly.
        setOverflowButtonColor(getActivity(), new PorterDuffColorFilter(
                Color.WHITE, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mOverflowLayoutListener != null) {
            removeOnGlobalLayoutListener(getActivity().getWindow().getDecorView(), mOverflowLayoutListener);
            mOverflowLayoutListener = null;
        }
    }
    /**
     * The overflow button is located by matching the support library's overflow
     * content-description string against views in the decor view.
     */
    private void setOverflowButtonColor(final Activity activity, final PorterDuffColorFilter colorFilter) {
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        mOverflowLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                // No match yet means the overflow is not in the layout; the listener stays
                // registered and tries again on the next layout pass.
                if (outViews.isEmpty()) {
                    return;
                }
                overflow=(ImageView) outViews.get(0);


                overflow.setColorFilter(colorFilter);
                // Once the tint is applied the listener unregisters itself, so it runs only until
                // the first successful match.
                removeOnGlobalLayoutListener(decorView, this);
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(mOverflowLayoutListener);
    }

    @Override
    public String getCropUriString() {
        return croppedUri;
    }

    @Subscribe
    public void handleFirstLoadingEvent(FirstLoadingEvent firstLoadingEvent)
    {

        Log.d(TAG,"ProfileDetailFragment==handleFirstSetupEvent");
        // The progress dialog is dismissed only when the event reports isShowLoaind as true;
        // otherwise the event is ignored.
        if(firstLoadingEvent.isShowLoaind())
        {
            DialogUtils.dismissProgress(getActivity());
        }
    }
    @Subscribe
    public void handleFriendListChangeEvent(FriendListChangeEvent listChangeEvent) {
        Log.d(TAG, "handleFriendListChangeEvent=======");
        // The progress dialog opened here is dismissed at the end of startQueryFriendListData,
        // which runs right after on the same thread.
        DialogUtils.alertProgress(getActivity(), R.string.loading_message);
        startQueryFriendListData();
    }

    /*
    Handle profile data load finish event
     */
    @Subscribe
    public void handleProfileDataLoadedEvent(ProfileDataLoadFinishedEvent profileLoadedEvent) {
        Log.d(TAG, "handleProfileDataLoadedEvent=======");
        // The bus is registered in onCreate, before the view exists, and unregistered in
        // onDestroy, after it is gone, so events can arrive while there is no view to update.
        if (getView() == null) {
            return;
        }
        refreshWidgets();
        loadingIndicator.setRefreshing(false);
    }

    /*
    1.Refresh Profile
    2.Refresh Highlight
    3.Refresh FriendToMe
     */
    @Override
    public void refreshWidgets() {
        // The cast requires the avatar's drawable to be a BitmapDrawable; when the drawable is
        // null the avatar is left unchanged.
        BitmapDrawable bd = (BitmapDrawable) mPersonAvatar.getDrawable();
        if (bd != null) {
            cacheBitmap = bd.getBitmap();
            mPersonAvatar.setLocalImageBitmap(cacheBitmap);
        }

        profileHightView.setTitleValues(ProfileDataLoader
                .getDefault().getCurrentProfile());
        profileHightView.setValues(ProfileDataLoader
                .getDefault().getCurrentStatistics(), ProfileDataLoader
                .getDefault().getCurrentProfile());


        showFriendToMeList();

        // A new adapter over the locally stored approved friends replaces the previous one on
        // every refresh.
        friendListXAdapter = new FriendListAdapterX(getActivity(), ProfileDataLoader
                .getDefault().getFriendApprovedFromLocal(), true);
        friendsListView.setAdapter(friendListXAdapter);
        WidgetUtils.moveScrollViewToTop(profileSv);
    }

    public void startQueryFriendListData() {
        // Resets the loadingStatus counter to zero, then rebuilds the friend list the same way
        // refreshWidgets does, but without scrolling to the top.
        loadingStatus = new AtomicInteger(0);


        showFriendToMeList();

        friendListXAdapter = new FriendListAdapterX(getActivity(), ProfileDataLoader
                .getDefault().getFriendApprovedFromLocal(), true);
        friendsListView.setAdapter(friendListXAdapter);
        DialogUtils.dismissProgress(getActivity());
    }

    @Override
    protected void initView() {
        Log.d(TAG,"initView");

        initialNavigationbar();

        setActionbarBackgroung();

        // Every lookup uses rootView, so onCreateView must assign it before calling initView.
        profileSv = (ScrollView) rootView.findViewById(R.id.profile_sv);
        WidgetUtils.moveScrollViewToTop(profileSv);
        profileCardXView=(ProfileCardXView)rootView.findViewById(R.id.profile_userinfo_view);
        mPersonAvatar = (ShineNetworkImageView) rootView
                .findViewById(R.id.profile_main_basic_info_box);
        profileHightView = (ProfileHightView) rootView
                .findViewById(R.id.profile_highlight_container);
        friendToMeContainer = (LinearLayout) rootView.findViewById(R.id.friend_tome_container);
        friendsListView = (FixedHeightListView) rootView.findViewById(R.id.friend_list_lv);
        friendsToMeListView = (FixedHeightListView) rootView.findViewById(R.id.friend_tome_list_lv);
        // The adapter gets an empty list when toMeFriends is null, otherwise the loader's locally
        // stored to-me friends.
        friendsTomeAdapter =
                new FriendListAdapterX(getActivity(), toMeFriends == null ? new LinkedList()
                        : ProfileDataLoader.getDefault().getFriendToMeFromLocal(), false);
        mFloatingButton = (FloatingActionButton) rootView.findViewById(R.id.profile_floating_button);
        loadingIndicator = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout_content);


        // initalize sets listeners on the views found above, so it must run after them.
        initalize();
    }
    @Override
    protected void initalize() {

        // The loader must be assigned before the refresh listener is set, because
        // onRefreshListener calls profileDataloader.
        profileDataloader = ProfileDataLoader.getDefault();

        hideTextInActionBar();

        mFloatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePickUpDialog();
            }
        });

        loadingIndicator.setOnRefreshListener(onRefreshListener);

        friendsListView.setOnItemClickListener(itemClickListener);

        setUpFirstSetupEvenet();
        // Starts the load, then immediately draws from local data; the finished load redraws
        // through handleProfileDataLoadedEvent.
        profileDataloader.loadProfileData();
        refreshWidgets();
        friendsListView.setFocusable(false);
        friendsToMeListView.setFocusable(false);

    }
    /**
     * Onclick dialog listener to update profile image
     */
    @Override
    public void onClick(TextView tv, int index, int title) {
        // Index 0 opens the camera and index 1 the gallery; any other index picks nothing, but the
        // alert is still dismissed.
        switch (index) {
            case 0:
                pickImageFromCamara();
                break;
            case 1:
                pickImageFromGallery();
                break;
        }
        DialogUtils.dismissAlert();
    }
    /**
     * Request code passed to startActivityForResult for the camera capture.
     */
    private static final int REQUEST_PHOTOHRAPH = 1;
    public void pickImageFromCamara() {
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera app to write the full-size photo to the temporary URI
        // instead of returning a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempImageUri());
        try {
            this.startActivityForResult(intent, REQUEST_PHOTOHRAPH);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles ACTION_IMAGE_CAPTURE; the user then sees a
            // short error toast.
            Toast.makeText(getActivity(), R.string.crop__pick_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        Log.i(TAG, "==onCreate() ------------" + TAG);

        // getActivity() must be a BaseActionBarActivity, or this cast throws.
        context = (BaseActionBarActivity) getActivity();

        flowController = new ProfileFragmentFlowController(context,
                R.id.profile_fragment_content);
        setHasOptionsMenu(true);
        // Paired with the unregister call in onDestroy; the event handlers above receive events
        // only between these two calls.
        PrometheusBus.main.register(this);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu,inflater);
        MenuInflater activityMenuInflater = getActivity().getMenuInflater();
        activityMenuInflater.inflate(R.menu.profile, menu);

        int storyPageIndex=(((HomeStoryActivity) getActivity()).getCurrentPageIndex());
        // The profile menu is inflated every time but cleared unless the HomeStoryActivity page
        // index is 3, so its items appear only on that page.
        if(storyPageIndex != 3)
        {
            Log.d(TAG, "not user visible");
            menu.clear();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        Log.i(TAG, "==onCreateView() ------------" + TAG);

        rootView = inflater.inflate(R.layout.fragment_first_setup_profile, container, false);

        initView();
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "==onDestroy() ------------" + TAG);
        PrometheusBus.main.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_setting_item) {
            startActivity(new Intent(getActivity(),
                    SettingsXActivity.class));

            UserEventManager.sharedInstance().logEvent("OpenMyProfile");
        } else if (item.getItemId() == R.id.action_setting_goal_item) {
            startActivity(new Intent(getActivity(),
                    SettingGoalActivity.class));

            return true;
        } else if(item.getItemId() == R.id.action_app_galary)
        {
            startActivity(new Intent(getActivity(),
                    AppGalleryActivity.class));

            return true;
        }


        // Every item, including unrecognised ones, is reported as handled, because each branch and
        // the fall-through return true.
        return true;
    }
}
