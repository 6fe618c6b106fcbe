/*
 * Shows the signed-in user's own profile screen: a header with avatar, handle and join date over a
 * scroll view holding profile highlights and friend lists, with pull-to-refresh and avatar
 * replacement. onCreateView inflates the layout, then calls initView, initializeScorll, bus
 * registration, initalize and setUpEvent in that order. Profile data comes from ProfileDataLoader,
 * and refreshWidgets redraws when the bus delivers ProfileDataLoadFinishedEvent. As the user
 * scrolls, the header moves up and fades, and once it is fully collapsed the action bar and tabs
 * switch to a compact style with the avatar as logo. A cropped image URI passed in the arguments
 * is scaled, shown and uploaded through updateProfileListener.
 */
package com.obladex.prometheus.story;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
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

import com.android.volley.VolleyError;
import com.obladex.prometheus.BaseActionBarActivity;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.SettingsXActivity;
import com.obladex.prometheus.appgallery.AppGalleryActivity;
import com.obladex.prometheus.cache.EvlariaBitmapLruImageCache;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.SaveCurrentAvatarEvent;
import com.obladex.prometheus.event.ZoomNaviEvent;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.story.event.FirstLoadingEvent;
import com.obladex.prometheus.story.event.FriendListChangeEvent;
import com.obladex.prometheus.story.event.ProfileDataLoadFinishedEvent;
import com.obladex.prometheus.story.service.ProfileDataLoader;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.ImageUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.widgets.FixedHeightListView;
import com.obladex.prometheus.widgets.ObservableScrollView;
import com.obladex.prometheus.widgets.ProfileHightView;
import com.obladex.prometheus.widgets.RevealColorView;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineNetworkImageView;
import com.obladex.prometheus.widgets.SocialJoinedDateTextView;
import com.obladex.prometheus.widgets.UserProfileCardView;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.otto.Subscribe;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Handles the camera/gallery choice dialog through OnClickOnShineDialog. Also implements the
 * pull-to-refresh library's OnRefreshListener, separate from the SwipeRefreshLayout listener kept
 * in a field.
 */
public class ProfileDetailFragmentX extends AbsProfileFlowFragment implements ShineDialogBuilder.OnClickOnShineDialog, OnRefreshListener {

	/**
	 * Request code passed to startActivityForResult when launching the camera.
	 */
	private static final int REQUEST_PHOTOHRAPH = 1;
	private int mHeaderHeight;
	private int mMinHeaderHeight;
	/**
	 * Most negative header translation in pixels, set by initializeScorll. The scroll listener
	 * divides by it to get the collapse ratio.
	 */
	private int mMinHeaderTranslation;
	private UserProfileCardView profileCardXView;
	private Profile currentProfile;
	private EvlariaBitmapLruImageCache imageCache;
	private int actionBarHeight;
	private ImageView overflow;
	private ViewTreeObserver.OnGlobalLayoutListener overflowLayoutListener;
	private ObservableScrollView scrollView;
	private ShineNetworkImageView mPersonAvatar;
	private SocialJoinedDateTextView userJoinedTv;
	private TextView handleTv;
	private int navigationbarHeight;
	private View footerView;
	private boolean isFriendMoreThan6;
	private View mHeader;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Full-size avatar built from the cropped image. Both the profile card and the upload read it.
	 */
	private Bitmap avatarBitmap;
	/**
	 * Small avatar used as the action bar logo in the collapsed style. It is refilled from the
	 * memory image cache or from the crop.
	 */
	private Bitmap scaledAvatarBitmap;
	private boolean isUpCScroll;
	private RevealColorView revealColorView;
	/**
	 * Holds [scrollX, scrollY], updated on every scroll. It comes from the "ScrollViewPosition"
	 * argument, or a new int[2] when that argument is absent.
	 */
	private int[] scrollViewPosionts;
	private boolean isShowActionbar;
	private  boolean isForbidScroll;
	/**
	 * Starts true. It becomes false once the header fully collapses and true again when the user
	 * scrolls back up, so each style switch runs once per transition.
	 */
	private boolean isNaviZoomed=true;
	private View rootView;
	/**
	 * URI string of a freshly cropped avatar. handleCropAvatar treats null or "" as nothing to
	 * upload, and a successful profile update resets it to "".
	 */
	private String cropUriString;
	private static final String CROPPED_DATA = "CROPPED_DATA";
	/**
	 * Reused by interpolate through getOnScreenRect so no RectF is allocated per call.
	 */
	private RectF mRect1 = new RectF(), mRect2 = new RectF();
	private AtomicInteger loadingStatus = new AtomicInteger(0);
	public static final String TAG = "ProfileDetailFragment";
	private Bitmap cacheBitmap;
	public static final String NAVIGAION_ZOOMED_STATE="NAVIGAION_ZOOMED_STATE";
	public static final String SCALED_AVATAR_BITMAP="scaledAvatarBitmap";

	/**
	 * Limits value to [min, max] by taking min first, then max. Example: clamp(1.4, 0, 1) gives
	 * min(1.4, 1) = 1, then max(1, 0) = 1. clamp(-0.2, 0, 1) gives 0.
	 */
	public static float clamp(float value, float min, float max) {
		return Math.max(Math.min(value, max), min);
	}

	/**
	 * Fills the given rect from the view's layout bounds, which Android reports relative to the
	 * parent, and returns the same rect.
	 */
	private RectF getOnScreenRect(RectF rect, View view) {
		rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		return rect;
	}

	/**
	 * Shows the bitmap as the avatar view's background, not its image source, and sets center-crop
	 * scaling.
	 */
	public void setCropAvarter(Bitmap bitmap) {
		mPersonAvatar.setBackground(ImageUtils.covertToDrawableFromBitmap(bitmap, getResources()));
		mPersonAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Receives the result of the avatar upload sent by uploadingNewAvatar.
	 */
	private RequestListener<ProfileRequestX> updateProfileListener = new RequestListener<ProfileRequestX>() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Assumes every error delivered here is a ShineRequestError. Any other VolleyError
			// type would throw ClassCastException.
			ShineRequestError requestError = (ShineRequestError) error;
			// HTTP 400 gets the "username exists" alert. A missing response or any other status
			// gets the generic network error alert.
			if (requestError.customNetworkResponse == null || requestError.customNetworkResponse.statusCode != 400) {
				showErrorDialog(R.string.alert_network_error, R.string.alert_network_error_msg, R.string.alert_ok);
			} else {
				showErrorDialog(R.string.alert_oops, R.string.alert_social_username_exist, R.string.try_again);
			}
		}
		@Override
		public void onResponse(ProfileRequestX response) {
			// Only meta codes 1000 and 1001 update the stored profile and show the toast. Any
			// other code is ignored without feedback.
			if (response.metaMessage.getCode() == 1000 || response.metaMessage.getCode() == 1001) {
				// Copies the server's values onto the profile object held by ProfileService and
				// persists it, so other screens reading that service see the new avatar URL.
				Profile currentProfile = ProfileService.getInstance().getCurrentProfile();
				currentProfile.setServerId(response.profile.getServerId());
				currentProfile.setHandle(response.profile.getHandle());
				currentProfile.setLocalId(response.profile.getLocalId());
				currentProfile.setUpdatedAt(response.profile.getUpdatedAt());
				currentProfile.setAvatar(response.profile.getAvatar());
				currentProfile.setCover(response.profile.getCover());
				currentProfile.setName(response.profile.getName());
				currentProfile.setPrivacy(response.profile.getPrivacy());
				ProfileService.getInstance().saveOrUpdate(currentProfile);
				if(!cropUriString.isEmpty()) {
					// Looks up the cropped avatar in the memory image cache, keyed by the crop URI
					// string.
					scaledAvatarBitmap=EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.MEMORY).getBitmap(cropUriString);
					Log.i(TAG,"get the cropped avatar successfully");
				}
				Log.i(TAG,"the changed profile avatar url is"+currentProfile.getAvatar());
				if(scaledAvatarBitmap!=null) {
					// Rescales the logo bitmap to 80x80, the same size refreshWidgets and
					// handleSaveCurrentAvatarEvent use.
					scaledAvatarBitmap=Bitmap.createScaledBitmap(scaledAvatarBitmap,80,80,true);
				}
				// Clearing the URI means a later handleCropAvatar call finds nothing to upload.
				cropUriString="";
				ToastUtils.showToast(getActivity(),"change Avater success");
			}
		}
	};
	/**
	 * SwipeRefreshLayout callback. The loader status is reset before loading, and
	 * handleProfileDataLoadedEvent stops the spinner.
	 */
	private SwipeRefreshLayout.OnRefreshListener onRefreshListener =new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			profileDataloader.resetLoadStatus();
			profileDataloader.loadProfileData();
		}
	};
	private View.OnClickListener changeAvatarListner =new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showImagePickUpDialog();
		}
	};

	/**
	 * Pull-to-refresh library callback. It reloads the same way and also empties the bitmap LRU
	 * cache, so images are fetched again.
	 */
	public void onRefreshStarted(View view) {
		profileDataloader.resetLoadStatus();
		profileDataloader.loadProfileData();
		imageCache.clearCache();
	}

	/**
	 * Drives the collapsing header from the scroll offset and toggles the compact navigation style
	 * and the swipe-to-refresh gesture.
	 */
	private ObservableScrollView.OnScrollChangedListener onScrollChangedListener =new ObservableScrollView.OnScrollChangedListener() {
		@Override
		public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
			scrollViewPosionts[0]=who.getScrollX();
			scrollViewPosionts[1]=who.getScrollY();
			// Negated so that scrolling down gives a negative translation that moves the header
			// upward.
			final int scrollY = -who.getScrollY();
			int dist = t- oldt;
			// A negative delta means the content is scrolling back toward the top. Only that
			// direction restores the expanded style.
			isUpCScroll =dist<0;
			// Stops the header at mMinHeaderTranslation. Example: with -196 as the limit, a scroll
			// of 100 gives max(-100, -196) = -100, and a scroll of 250 gives -196.
			int headerTranslation = Math.max(scrollY, mMinHeaderTranslation);
			mHeader.setTranslationY(headerTranslation);
			// Both values are negative, so the ratio runs from 0 (expanded) to 1 (collapsed).
			// Example: -100 / -196 is about 0.51.
			float ratio = ProfileDetailFragmentX.clamp(mHeader.getTranslationY() / mMinHeaderTranslation, 0.0f, 1.0f);
			// Fully collapsed: switch to the compact style once, and disable refresh so a pull
			// does not fight the scroll.
			if (ratio == 1.0f) {
				if (isNaviZoomed) {
					zoomNavibar(true);
				}
				isNaviZoomed=false;
				swipeRefreshLayout.setEnabled(false);
			} else if (0.0f < ratio && ratio < 1.0f) {
				if (isUpCScroll&&!isNaviZoomed) {
					zoomNavibar(false);
					isNaviZoomed=true;
				}
				swipeRefreshLayout.setEnabled(false);
			} else if(0.0f==ratio){
				swipeRefreshLayout.setEnabled(true);
			}
			// Avatar, handle and join date fade out as the header collapses. For example, a ratio
			// of 0.51 gives an alpha of 0.49.
			ViewHelper.setAlpha(mPersonAvatar, 1-ratio);
			ViewHelper.setAlpha(handleTv, 1-ratio);
			ViewHelper.setAlpha(userJoinedTv, 1-ratio);
		}
	
	};

	/**
	 * Scales view1 toward view2's size by the interpolation fraction. Example: widths 100 and 50
	 * at 0.5 give 1 + 0.5 * (0.5 - 1) = 0.75. The width-based factor is set as both the X and Y
	 * scale.
	 */
	private void interpolate(View view1, View view2, float interpolation) {
		getOnScreenRect(mRect1, view1);
		getOnScreenRect(mRect2, view2);
		float scaleX = 1.0F + interpolation * (mRect2.width() / mRect1.width() - 1.0F);
		float scaleY = 1.0F + interpolation * (mRect2.height() / mRect1.height() - 1.0F);
		float translationX = 0.5F * (interpolation * (mRect2.left + mRect2.right - mRect1.left - mRect1.right));
		float translationY = 0.5F * (interpolation * (mRect2.top + mRect2.bottom - mRect1.top - mRect1.bottom));
		ViewHelper.setScaleX(view1, scaleX);
		ViewHelper.setScaleY(view1, scaleX);
	}

	@Override
	protected void initView() {
		Log.d(TAG, "initView");
		context = (BaseActionBarActivity) this.getActivity();
		setActionbarBackgroung();
		initialNavigationbar();
		hideTextInActionBar();
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		revealColorView = (RevealColorView) rootView.findViewById(R.id.mifsitx_home_revealview);
		revealColorView.setBackgroundColor(Color.TRANSPARENT);
		scrollView = (ObservableScrollView) rootView.findViewById(R.id.scrollview);
		profileCardXView = (UserProfileCardView)rootView.findViewById(R.id.profile_userinfo_view);
		mPersonAvatar= (ShineNetworkImageView) rootView.findViewById(R.id.friends_list_item_avatar);
		handleTv= (TextView) rootView.findViewById(R.id.profile_handle_textview);
		userJoinedTv= (SocialJoinedDateTextView) rootView.findViewById(R.id.profile_joineddate_textview);
		profileHightView = (ProfileHightView)rootView.findViewById(R.id.profile_highlight_container);
		friendToMeContainer = (LinearLayout)rootView.findViewById(R.id.friend_tome_container);
		friendsListView = (FixedHeightListView)rootView.findViewById(R.id.friend_list_lv);
		friendsToMeListView = (FixedHeightListView)rootView.findViewById(R.id.friend_tome_list_lv);
		revealColorView = (RevealColorView) rootView.findViewById(R.id.mifsitx_home_revealview);
		revealColorView.setBackgroundColor(Color.TRANSPARENT);
		mHeader =rootView.findViewById(R.id.header);
		footerView=rootView.findViewById(R.id.friend_footer_view);
	}

	/**
	 * Makes the action bar transparent only when the navigation bar's current tab index is 3.
	 */
	private void setActionbarBackgroung() {
		if(((HomeStoryActivity)getActivity()).getNavigationBar().getCurrentTabIndex() == 3)
			((HomeStoryActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
	}

	/**
	 * Stores the custom action bar in the field later used by refreshActionbar, changeHeaderStyle
	 * and zoomNavibar. Those calls assume it was found.
	 */
	private void hideTextInActionBar(){
		evlariaXShineActionBar = ((HomeStoryActivity) getActivity()).getCustomActionBar();
		if (evlariaXShineActionBar != null) {
			evlariaXShineActionBar.setFirstSetupViewVisibility(2);
		}
	}
	/**
	 * Decodes the cropped image and scales it into two bitmaps: a square avatar of the
	 * social_avatar_width resource size, and a processed 64x64 logo. It then recycles the decoded
	 * source.
	 */
	private void handleCropAvatar() {
		if(this.cropUriString!=null&&!this.cropUriString.equals("")) {
			try {
				Bitmap bitmap =MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(this.cropUriString));
				float avatarWidth =getResources().getInteger(R.integer.social_avatar_width);
				avatarBitmap=Bitmap.createScaledBitmap(bitmap,(int)avatarWidth,(int)avatarWidth,true);
				scaledAvatarBitmap= ImageUtils.processImage(Bitmap.createScaledBitmap(bitmap,64,64,true));
				bitmap.recycle();
				mPersonAvatar.setmCropUrl(this.cropUriString);
				mPersonAvatar.setLocalImageBitmap(avatarBitmap);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs even if decoding failed. uploadingNewAvatar returns early when avatarBitmap is
			// still null.
			uploadingNewAvatar();
		}
	}
	/**
	 * Runs last in onCreateView, after every view field it uses has been found.
	 */
	private void setUpEvent() {
		mPersonAvatar.setOnClickListener(changeAvatarListner);
		scrollView.setOnScrollChangedListener(onScrollChangedListener);
		friendsListView.setOnItemClickListener(itemClickListener);
		swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
	}

	/**
	 * Reads header sizes and the theme's action bar height in pixels. actionBarHeight keeps its
	 * previous value, 0 on first use, if the theme lacks the attribute.
	 */
	private void initializeScorll() {
		mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.min_header_height);
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
		TypedValue tv = new TypedValue();
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		navigationbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_tab_height);
		Log.i(TAG,"==mHeaderHeight"+mHeaderHeight+"  actionBarHeight"+actionBarHeight+"  mMinHeaderHeight"+mMinHeaderHeight);
		// The header may move up until only the action bar and tab bar heights remain. Example:
		// header 300, action bar 56, tabs 48 gives -300 + 56 + 48 = -196.
		mMinHeaderTranslation = -mHeaderHeight + actionBarHeight +navigationbarHeight;
	}
	
	/**
	 * More than five friends hides the footer. Exactly five still shows it.
	 */
	private void setFooterViewVisibility(int friendCount) {
		if (friendCount > 5) {
			footerView.setVisibility(View.GONE);
		} else {
			footerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the live array, not a copy, so the caller sees later scroll updates. It can be
	 * passed back to newInstance to restore the position.
	 */
	public int[] getScrollViewPosionts(){
		return scrollViewPosionts;
	}

	@Override
	protected void initalize() {
		profileDataloader= ProfileDataLoader.getDefault();
		// Restores a saved vertical offset only when it is nonzero and tab index 3 is current.
		// post delays the scroll until after layout, when the content height is known.
		if(scrollViewPosionts[1]!=0&&navigationBar.getCurrentTabIndex() ==3){
			scrollView.post(new Runnable(){
				public void run() {
					scrollView.scrollTo(0, scrollViewPosionts[1]);
				}
			});
		}
		handleCropAvatar();
		setUpFirstSetupEvenet();
		profileDataloader.loadProfileData();
		friendsToMeListView.setFocusable(false);
		if(imageCache==null) {
			// The bitmap cache is created once per fragment instance, with 5 * 1024 as its size
			// argument.
			imageCache =EvlariaBitmapLruImageCache.getInstance(5 * 1024);
		}
		mPersonAvatar.setmIsCurrentUser(true);
		friendsListView.setOnItemClickListener(itemClickListener);
	}

	@Subscribe
	public void handleProfileDataLoadedEvent(ProfileDataLoadFinishedEvent event){
		Log.d(TAG, "handleProfileDataLoadedEvent=======");
		refreshWidgets();
		swipeRefreshLayout.setRefreshing(false);
	}
	@Subscribe
	public void handleFriendListChangeEvent(FriendListChangeEvent event){
		Log.d(TAG, "handleFriendListChangeEvent=======");
		DialogUtils.alertProgress(getActivity(), R.string.loading_message);
		startQueryFriendListData();
	}

	@Subscribe
	public void handleFirstLoadingEvent(FirstLoadingEvent event){
		Log.d(TAG, "ProfileDetailFragment==handleFirstSetupEvent");
		if(event.isShowLoaind()){
			DialogUtils.dismissProgress(getActivity());
		}
	}
	
	/**
	 * Replaces the loading counter with a fresh one at 0. It then rebuilds the friends adapter
	 * from locally stored approved friends.
	 */
	private  void startQueryFriendListData(){
		loadingStatus =new AtomicInteger(0);
		showFriendToMeList();
		this.friendListXAdapter = new FriendListAdapterX(getActivity(), ProfileDataLoader.getDefault().getFriendApprovedFromLocal(),true);
		friendsListView.setAdapter(this.friendListXAdapter);
		DialogUtils.dismissProgress(getActivity());
	}

	/**
	 * Generic network alert whose button only closes it.
	 */
	private void showNetworkErrorDialog() {
		DialogUtils.alert(getActivity(), getString(R.string.alert_network_error), getString(R.string.alert_network_error_msg), getString(R.string.alert_ok), new ShineDialogBuilder.OnClickOnShineDialog() {
			@Override
			public void onClick(TextView buttonView, int which, int position) {
				DialogUtils.dismissAlert();
			}
		});
	}
	
	@Override
	public void refreshWidgets() {
		currentProfile = ProfileDataLoader.getDefault().getCurrentProfile();
		if (currentProfile == null) {
			return;
		}
		// avatarBitmap is non-null only after a crop was handled, so the card can show the new
		// image before the server URL changes.
		profileCardXView.setValues(currentProfile, avatarBitmap);
		Log.i(TAG,"current profile's avatar is"+currentProfile.getAvatar());
		String avatarLocation=currentProfile.getAvatar();
		if(avatarLocation!=null) {
			// When the profile has an avatar URL, the logo bitmap is replaced by the cache result,
			// which may be null. With no URL, the previous logo is kept.
			scaledAvatarBitmap=EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.MEMORY).getBitmap(avatarLocation);
		}
		if(scaledAvatarBitmap!=null) {
			scaledAvatarBitmap=Bitmap.createScaledBitmap(scaledAvatarBitmap,80,80,true);
			Log.i(TAG,"get the circle avatar successfully");
		} else {
			Log.i(TAG,"get the circle avatar failed");
		}
		profileHightView.setTitleValues(ProfileDataLoader.getDefault().getCurrentProfile());
		profileHightView.setValues(ProfileDataLoader.readUserStatsFromPreferences(),ProfileDataLoader.getDefault().getCurrentProfile());
		refreshActionbar(currentProfile);
		showFriendToMeList();
		LinkedList approvedFriendList=ProfileDataLoader.getDefault().getFriendApprovedFromLocal();
		this.friendListXAdapter = new FriendListAdapterX(getActivity(), approvedFriendList,true);
		friendsListView.setAdapter(this.friendListXAdapter);
		// Footer visibility follows the number of locally approved friends, as in
		// setFooterViewVisibility.
		setFooterViewVisibility(ProfileDataLoader.getDefault().getFriendApprovedFromLocal().size());
	}

	/**
	 * The username item is made visible only on tab index 3, but the name text is set on every
	 * call.
	 */
	private void refreshActionbar(Profile currentProfile) {
		if(navigationBar.getCurrentTabIndex() == 3){
			evlariaXShineActionBar.setItemVisibility(R.id.actionbar_username_tv, true);
		}
		evlariaXShineActionBar.initialNameTextView(currentProfile.getName());
	}
	
	/**
	 * The overflow menu button has no id here, so it is found after layout by its content
	 * description. The global layout listener keeps firing until the button exists, tints it, then
	 * removes itself.
	 */
	private void setOverflowButtonColor(final Activity activity, final PorterDuffColorFilter porterDuffColorFilter) {
		final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
	    final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
	    final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
	    // The listener is kept in a field so onPause can remove it if the button was never found.
	    viewTreeObserver.addOnGlobalLayoutListener(overflowLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

	        @Override
	        public void onGlobalLayout() {
	            final ArrayList<View> outViews = new ArrayList<View>();
	            decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
	            if (outViews.isEmpty()) {
	                return;
	            }
	            overflow = (ImageView) outViews.get(0);
	            overflow.setColorFilter(porterDuffColorFilter);
	            removeOnGlobalLayoutListener(decorView, this);
	        }
	    });
	}
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
	    if (Build.VERSION.SDK_INT < 16) {
	        v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
	    } else {
	        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	    }
	}
	@Override
	public void onResume(){
		super.onResume();
		// Tints the overflow button white each time the fragment resumes.
		setOverflowButtonColor(getActivity(), new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume adds the listener again.
		if (overflowLayoutListener != null) {
			removeOnGlobalLayoutListener(getActivity().getWindow().getDecorView(), overflowLayoutListener);
			// Clearing the field keeps a later pause from removing it again and lets onResume
			// store a new one.
			overflowLayoutListener = null;
		}
	}

	/**
	 * true gives the expanded look: white profile icon, white tabs, plain username and white
	 * overflow. false gives the compact look: avatar logo if available, default tabs,
	 * "name-handle" text and black overflow.
	 */
	public void changeHeaderStyle(boolean isZoomed) {
		if(isZoomed){
			evlariaXShineActionBar.setLogo(R.drawable.ic_menu_profile_white);
			navigationBar.changeTabStyle(R.drawable.tab_indicator_ab_white, R.color.misfitx_tab_white_text_color_selector);
			evlariaXShineActionBar.setItemVisibility(R.id.actionbar_handlename_tv, false);
			evlariaXShineActionBar.setItemVisibility(R.id.actionbar_username_tv, true);
			evlariaXShineActionBar.initialNameTextView(ProfileService.getInstance().getCurrentProfile().getName());
			if (overflow != null) {
				overflow.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
			}
		} else {
			// If no scaled avatar exists yet, the logo keeps whatever was set before.
			if(scaledAvatarBitmap!=null) {
				evlariaXShineActionBar.setLogo(ImageUtils.covertToDrawableFromBitmap(scaledAvatarBitmap, getResources()));
				Log.i(TAG,"scaledAvatarBitmap changed successfully");
			}
			navigationBar.changeTabStyle(R.drawable.tab_indicator_ab_misfitx, R.color.misfitx_tab_text_color_selector);
			evlariaXShineActionBar.initialHandleTextview(ProfileDataLoader.getDefault().getCurrentProfile().getName() + "-" + ProfileDataLoader.getDefault().getCurrentProfile().getHandle());
			evlariaXShineActionBar.setItemVisibility(R.id.actionbar_handlename_tv, true);
			evlariaXShineActionBar.setItemVisibility(R.id.actionbar_username_tv, false);
			if (overflow != null) {
				overflow.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args=getArguments();
		Log.i(TAG,"==onCreate() ------------ProfileDetailFragment");
		if(null!=args) {
			cropUriString=args.getString(CROPPED_DATA);
			// Falls back to a new zeroed int[2] when no position was stored.
			scrollViewPosionts=args.getSerializable("ScrollViewPosition")!=null?(int[])args.getSerializable("ScrollViewPosition"):new int[2];
		}
		setHasOptionsMenu(true);
	}

	/**
	 * Both values travel as arguments, so they survive fragment re-creation. cropUri may be null
	 * when there is no new avatar.
	 */
	public static ProfileDetailFragmentX newInstance(String cropUri,int[] positions) {
		ProfileDetailFragmentX profileDetailFragmentX = new ProfileDetailFragmentX();
		Bundle bundle=new Bundle();
		bundle.putString(CROPPED_DATA, cropUri);
		bundle.putSerializable("ScrollViewPosition", positions);
		profileDetailFragmentX.setArguments(bundle);
		return profileDetailFragmentX;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Log.i(TAG,"==onCreateView() ------------ProfileDetailFragment");
		rootView = inflater.inflate(R.layout.fragment_user_xx_profile, container, false);
		initView();
		initializeScorll();
		PrometheusBus.main.register(this);
		initalize();
		setUpEvent();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Matches the register call in onCreateView, so events stop reaching this fragment once
		// its views are gone.
		PrometheusBus.main.unregister(this);
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
		// Adds the profile menu only when the activity's current page index is 3, so other pages
		// do not get these items.
		if(((HomeStoryActivity)getActivity()).getCurrentPageIndex() != 3){
			Log.d(TAG, "not user visible");
			return ;
		}
		MenuInflater mInflater = getActivity().getMenuInflater();
	    mInflater.inflate(R.menu.profile, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		if (item.getItemId() == R.id.action_setting_item) {
			Intent intent = new Intent(getActivity(), SettingsXActivity.class);
			startActivity(intent);
			UserEventManager.sharedInstance().logEvent("OpenMyProfile");
		} else if(item.getItemId() == R.id.action_setting_goal_item){
			Intent intent = new Intent(getActivity(), SettingGoalActivity.class);
			startActivity(intent);
		} else if (item.getItemId()== R.id.action_app_galary) {
			Intent intent = new Intent(getActivity(), AppGalleryActivity.class);
			startActivity(intent);
		
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG,"==onDestroy() ------------ProfileDetailFragment");
	}

	@Override
	public void onClick(TextView buttonView, int which, int position) {
		switch (which){
		case 0:
			pickImageFromCamara();
			break;
		case 1:
			pickImageFromGallery();
			break;
		}
		DialogUtils.dismissAlert();
	}
	private void pickImageFromCamara() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
        // The camera writes its full-size photo to the temporary URI instead of returning a
        // thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempImageUri());  
        try {  
			startActivityForResult(intent, REQUEST_PHOTOHRAPH);
		} catch(ActivityNotFoundException e) {
			Toast.makeText(getActivity(), R.string.crop__pick_error,Toast.LENGTH_SHORT).show();
		}
	}
	private void uploadingNewAvatar() {
		if (StringUtils.isNotBlank("")) {
			DialogUtils.alert(getActivity(), "");
			return;
		}
		// Nothing is uploaded unless handleCropAvatar produced a bitmap.
		if (avatarBitmap == null)
			return;
		// LinkedHashMap keeps the parameters in insertion order: updatedAt, then avatarImg, the
		// Base64-encoded bitmap.
		Map paramsMap = new LinkedHashMap();
		String avatar = PrometheusUtils.Bitmap2StringBase64(avatarBitmap);
		paramsMap.put("updatedAt", DateUtil.getCurrentTimeInSeconds());
		paramsMap.put("avatarImg", avatar);
		APIClientX.SocialAPI.updateUserProfile(paramsMap, updateProfileListener);
	}
	
	/**
	 * true plays the white reveal from a fixed point, marks the bar and tabs as zoomed and applies
	 * the compact header. false hides the reveal to transparent and restores the expanded header.
	 */
	private void zoomNavibar(boolean zoomIn){
		ZoomNaviEvent zoomNaviEvent =new ZoomNaviEvent();
		zoomNaviEvent.setZoomOut(zoomIn);
		Point point = new Point(78, 90);
		zoomNaviEvent.setPoint(point);
		if (zoomIn) {
			revealColorView.reveal(point.x, point.y, Color.WHITE, 67, 500, null);
			this.navigationBar.setProfileZoomReaveled(true);
			this.evlariaXShineActionBar.setProfileZoomed(true);
			changeHeaderStyle(false);
		} else {
			revealColorView.hide(point.x, point.y, Color.TRANSPARENT, 0, 500, null);
			this.navigationBar.setProfileZoomReaveled(false);
			this.evlariaXShineActionBar.setProfileZoomed(false);
			changeHeaderStyle(true);		
		}
	}


	@Subscribe
	public void handleSaveCurrentAvatarEvent(SaveCurrentAvatarEvent event){
		String saveLocation=event.getSaveLacation();
		if(saveLocation!=null) {
			scaledAvatarBitmap = EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.MEMORY).getBitmap(saveLocation);
		}
		if(scaledAvatarBitmap!=null){
			scaledAvatarBitmap=Bitmap.createScaledBitmap(scaledAvatarBitmap, 80,80, true);
			Log.i(TAG,"get the circle avatar successfully");
		} else{
			Log.i(TAG,"get the circle avatar failed");
		}

	}
	
}
