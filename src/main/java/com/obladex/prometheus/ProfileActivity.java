/*
 * Shows the signed-in user's social profile (cover, avatar, name, handle, stats and friends) and
 * switches between a read-only view and an edit mode that uploads changes. Each redraw reads the
 * cached profile from SocialProfileService, and friends come from the local QueryManager store or,
 * when it holds none, from APIClient calls whose listeners rebuild the list adapter and replace
 * the stored rows on a background task. Edit mode copies the displayed values into edit fields,
 * and saving compares the two so that only changed fields are sent; a successful reply is copied
 * onto the cached profile before returning to the view. homeState, changed only through
 * setFragmentState, drives the progress dialog and the pull-to-refresh indicator. Avatar changes
 * go from camera or gallery through a square crop, then through onActivityResult into
 * avatarBitmap.
 */
package com.obladex.prometheus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.HomeStateOptions;
import com.obladex.prometheus.enums.OnbroadingStateOptions;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.settings.ProfileSettingActvity;
import com.obladex.prometheus.social.adapters.FriendListAdapter;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.models.FriendWrapper;
import com.obladex.prometheus.social.models.SocialProfile;
import com.obladex.prometheus.social.models.Statistics;
import com.obladex.prometheus.social.request.SocialFriendToMeRequest;
import com.obladex.prometheus.social.request.SocialFriendsRequest;
import com.obladex.prometheus.social.request.SocialProfileRequest;
import com.obladex.prometheus.social.request.SocialProfilesRequest;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.ExternalFileUtils;
import com.obladex.prometheus.utils.ImageUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.utils.ValidateHelper;
import com.obladex.prometheus.utils.WidgetUtils;
import com.obladex.prometheus.widgets.AutoResizeTextView;
import com.obladex.prometheus.widgets.FixedHeightListView;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineNetworkImageView;
import com.obladex.prometheus.widgets.ShineSettingVerticalNoGapRadioGroup;
import com.obladex.prometheus.widgets.SocialJoinedDateTextView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as the pull-to-refresh listener for the whole layout and as the click target of the
 * two-button avatar source dialog.
 */
public class ProfileActivity extends BaseFragmentActivity implements
		OnRefreshListener, ShineDialogBuilder.OnClickOnShineDialog {
	private static final String TAG = "ProfileActivity";
	/**
	 * The camera writes its full image to this file in external storage, and the crop reads it
	 * back from the same URI; each capture overwrites it.
	 */
	private static final String TMPE_IMAGE_FILE = "temp.jpg";

	/**
	 * Shares a switch with Crop.REQUEST_PICK and Crop.REQUEST_CROP in onActivityResult, so the
	 * three codes must differ or the switch would not compile.
	 */
	private static final int REQUEST_PHOTOHRAPH = 1;

	/**
	 * Changed only by setFragmentState, which reads the current value to ignore overlapping
	 * loading states.
	 */
	protected short homeState = HomeStateOptions.DONE;

	private ScrollView profileSv;

	private View profileLayout;
	private ShineNetworkImageView avatarView;
	private ImageView addAvatarView;
	private EditText fullNameEditView;
	private TextView fullNameView;
	private TextView handleView;
	private EditText handleEditView;
	private SocialJoinedDateTextView joinedDateView;
	private AutoResizeTextView bestStreakView;
	private AutoResizeTextView personalBestView;
	private AutoResizeTextView totalGoalsHitView;
	private FixedHeightListView friendsListView;
	private View findMoreFriendsView;
	private FriendListAdapter friendListAdapter;
	private View privacyLayout;
	private ShineSettingVerticalNoGapRadioGroup privacyRg;

	private MenuItem overflowMenu;
	private MenuItem addFriendMenu;
	private MenuItem editProfileMenu;
	private MenuItem saveProfileMenu;
	private MenuItem profileInfoMenu;

	/**
	 * A non-null avatarBitmap or coverBitmap marks a pending image; both are sent as Base64 in the
	 * next update and make isProfileChanged return true.
	 */
	private Bitmap avatarBitmap;
	private Bitmap coverBitmap;

	private PullToRefreshLayout pullToRefreshLayout;

	/**
	 * Server privacy value captured when edit mode starts; it is compared with the radio selection
	 * mapped back to a server value.
	 */
	private int originPrivacy; // privacy settings

	private boolean isFromSpecificNotification;

	/**
	 * Snapshot of the avatar drawable taken when Edit is chosen, shown again if the edit is left
	 * with Back.
	 */
	private Bitmap oldBitmap; // if cancel, will show as old bitmap

	/**
	 * Besides showing the Facebook cover, it stores it in coverBitmap, so the next save uploads it
	 * too. The progress dialog is dismissed only when a bitmap arrives.
	 */
	private SocialProfileService.FacebookCoverLoadListener facebookCoverLoadListener = new SocialProfileService.FacebookCoverLoadListener() {
		@Override
		public void onFinished(Bitmap bitmap) {
			if (bitmap != null) {
				coverBitmap = bitmap;
				profileLayout.setBackground(ImageUtils
						.covertToDrawableFromBitmap(bitmap, getResources()));
				DialogUtils.dismissProgress(ProfileActivity.this);
			}
		}
	};

	/**
	 * Keeps the three stat views at one font size: when one view shrinks its text to fit, the
	 * other two are set to the same pixel size. Equal sizes return early, so a view already at the
	 * new size is not set again.
	 */
	private AutoResizeTextView.OnTextResizeListener statFontSizeChangedListener = new AutoResizeTextView.OnTextResizeListener() {
		@Override
		public void onTextResize(TextView textView, float oldSize, float newSize) {
			if (PrometheusUtils.isFloatEqual(oldSize, newSize)) {
				return;
			}
			changeAllStatFontSize(textView, newSize);
		}
	};

	/**
	 * On error the screen stays in edit mode, so the user can correct and save again. A 400
	 * response is reported as a username that already exists; every other failure is shown as a
	 * network error.
	 */
	private RequestListener<SocialProfileRequest> updateProfileListener = new RequestListener<SocialProfileRequest>() {
		@Override
		public void onErrorResponse(VolleyError error) {
			ProfileActivity.this.setFragmentState(HomeStateOptions.DONE);
			// The cast relies on every error passed to this listener being a ShineRequestError.
			ShineRequestError shineRequestError = (ShineRequestError) error;
			if (shineRequestError.customNetworkResponse != null
					&& shineRequestError.customNetworkResponse.statusCode == 400) {
				showErrorDialog(R.string.alert_oops,
						R.string.alert_social_username_exist, R.string.try_again);

			} else {
				showErrorDialog(R.string.alert_network_error,
						R.string.alert_network_error_msg, R.string.alert_ok);
			}
		}

		@Override
		public void onResponse(SocialProfileRequest response) {
			// Only 200 and 210 copy the returned fields onto the cached profile and save it. Any
			// other status still leaves edit mode, showing the unchanged cached profile.
			if (response.getStatusCode() == 200
					|| response.getStatusCode() == 210) {
				SocialProfile localProfile = SocialProfileService.getDefault()
						.currentSocialProfile();
				localProfile.setServerId(response.profile.getServerId());
				localProfile.setHandle(response.profile.getHandle());
				localProfile.setLocalId(response.profile.getLocalId());
				localProfile.setUpdatedAt(response.profile.getUpdatedAt());
				localProfile.setAvatar(response.profile.getAvatar());
				localProfile.setCover(response.profile.getCover());
				localProfile.setName(response.profile.getName());
				localProfile.setPrivacy(response.profile.getPrivacy());
				SocialProfileService.getDefault()
						.saveSocialProfile(localProfile);
			}
			ProfileActivity.this.setFragmentState(HomeStateOptions.DONE);
			// Redraws from the profile just saved, so the name and handle views show the server's
			// values.
			setViewStatus(false);
		}
	};

	/**
	 * Errors are ignored and the list stays without incoming requests. A non-empty result is
	 * appended to the current adapter and replaces the stored requested-to-me rows.
	 */
	private RequestListener<SocialFriendToMeRequest> searchFriendToMeListener = new RequestListener<SocialFriendToMeRequest>() {
		@Override
		public void onErrorResponse(VolleyError error) {
		}

		@Override
		public void onResponse(SocialFriendToMeRequest response) {
			List<Friend> friendToMe = response.friends;
			if (friendToMe == null || friendToMe.size() == 0) {
				return;
			} else {
				friendListAdapter.addFriendToMe(friendToMe);
				new SyncToLocalTask(friendToMe, Friend.FRIEND_STATUS_REQUESTED_TO_ME)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	/**
	 * A 200 or 210 response replaces the adapter with one built from the server list, then appends
	 * incoming requests and rewrites the stored approved friends. Both outcomes set DONE, which
	 * closes the loading dialog and ends a pull-to-refresh.
	 */
	private RequestListener<SocialFriendsRequest> searchFriendsListener = new RequestListener<SocialFriendsRequest>() {
		@Override
		public void onErrorResponse(VolleyError error) {
			ProfileActivity.this.setFragmentState(HomeStateOptions.DONE);
			Log.e(TAG, "Error retrieving friends: " + error.getMessage());
		}

		@Override
		public void onResponse(SocialFriendsRequest response) {
			if (response.getStatusCode() == 200
					|| response.getStatusCode() == 210) {
				friendListAdapter = new FriendListAdapter(ProfileActivity.this,
						FriendWrapper.wrappList(response.friends));
				friendsListView.setAdapter(friendListAdapter);
				loadFriendToMe();
				new SyncToLocalTask(response.friends, Friend.FRIEND_STATUS_APPROVED)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			ProfileActivity.this.setFragmentState(HomeStateOptions.DONE);
		}
	};

	/** Replaces the locally stored friends of the given status. */
	public class SyncToLocalTask extends AsyncTask<Void, Void, String> {
		/**
		 * The list is written as given, so an empty list leaves no rows of this status in the
		 * store.
		 */
		private List<Friend> friends;
		private int status;

		public SyncToLocalTask(List<Friend> friends, int status) {
			this.friends = friends;
			this.status = status;
		}

		/**
		 * Deletes every stored friend with this status before saving the new list; the order makes
		 * the store hold exactly the latest server list for that status. Tasks run on the thread
		 * pool, so syncs for different statuses may overlap.
		 */
		@Override
		protected String doInBackground(Void... params) {
			QueryManager.getInstance().deleteFriends(status);
			QueryManager.getInstance().batchSaveFriends(friends);
			return null;
		}
	}

	/**
	 * The first call, with no adapter yet, goes through loadFriends. Later calls rebuild the list
	 * from stored approved friends using the given filter. Incoming requests are appended only for
	 * the approved filter, so the edit-mode list shows none.
	 */
	private void bindFriends(int statusFilter) {
		if (friendListAdapter == null) {
			loadFriends();
		} else {
			friendListAdapter = new FriendListAdapter(this,
					FriendWrapper.wrappList(QueryManager.getInstance()
							.findFriendsWithStatus(Friend.FRIEND_STATUS_APPROVED),
							statusFilter));
			friendsListView.setAdapter(friendListAdapter);
			if (statusFilter == FriendWrapper.FRIEND_STATUS_APPROVED) {
				loadFriendToMe();
			}
		}
	}

	/**
	 * The view that fired the resize is skipped by id. Sizes are handled in pixels because
	 * getTextSize returns pixels, so COMPLEX_UNIT_PX applies the value unscaled; if the best
	 * streak view drops to 30px, the other two are set to 30px.
	 */
	private void changeAllStatFontSize(TextView currentTextView, float newSize) {
		if (currentTextView.getId() != bestStreakView.getId()
				&& !PrometheusUtils.isFloatEqual(newSize,
						bestStreakView.getTextSize())) {
			bestStreakView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
		}
		if (currentTextView.getId() != personalBestView.getId()
				&& !PrometheusUtils.isFloatEqual(newSize,
						personalBestView.getTextSize())) {
			personalBestView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
		}
		if (currentTextView.getId() != totalGoalsHitView.getId()
				&& !PrometheusUtils.isFloatEqual(newSize,
						totalGoalsHitView.getTextSize())) {
			totalGoalsHitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
		}
	}

	/**
	 * Builds the update body from changed fields only, in insertion order: avatarImg, coverImg,
	 * name, handle, privacy. Name and handle count as changed when the edit text differs from the
	 * displayed text copied in at edit start. For example, an empty shown handle and an edited
	 * "RunFan" give handle = "runfan".
	 */
	private Map<String, Object> getChangedPedometerValues() {
		Map<String, Object> updateValues = new LinkedHashMap<>();
		if (null != avatarBitmap) {
			updateValues.put("avatarImg",
					PrometheusUtils.Bitmap2StringBase64(avatarBitmap));
		}
		if (null != coverBitmap) {
			updateValues.put("coverImg",
					PrometheusUtils.Bitmap2StringBase64(coverBitmap));
		}
		if (!fullNameView.getText().toString()
				.equals(fullNameEditView.getText().toString())) {
			updateValues.put("name", fullNameEditView.getText()
					.toString());
		}
		if (!handleView.getText().toString()
				.equals(handleEditView.getText().toString())) {
			updateValues.put(
					"handle",
					handleEditView.getText().toString()
							.toLowerCase(Locale.US));
		}
		if (originPrivacy != SocialProfile
				.getPrivacyValueFromDisplayedValue(privacyRg.getSelectedIndex())) {
			updateValues.put("privacy",
					SocialProfile.getPrivacyValueFromDisplayedValue(privacyRg
							.getSelectedIndex()));
		}
		return updateValues;
	}

	/**
	 * Used both as the camera output and as the crop source after REQUEST_PHOTOHRAPH returns.
	 */
	private Uri getTempImageUri() {
		return Uri.fromFile(new File(
				ExternalFileUtils.getFilePathFromExternalStorage(), TMPE_IMAGE_FILE));
	}

	/**
	 * A cancelled crop or missing data keeps the current avatar. The cropped image is loaded and
	 * the previous pending avatar recycled, then the crop is scaled to a social_avatar_width
	 * square. The crop is square, so the scaling keeps its proportions. The full-size crop is
	 * recycled after scaling; the image is shown here but uploaded only on save.
	 */
	private void handleCrop(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri croppedUri = Crop.getOutput(data);
				try {
					Bitmap cropedBitmap = MediaStore.Images.Media
							.getBitmap(getContentResolver(), croppedUri);
					if (null != avatarBitmap) {
						avatarBitmap.recycle();
					}
					int width = getResources().getInteger(
							R.integer.social_avatar_width);
					avatarBitmap = Bitmap.createScaledBitmap(cropedBitmap,
							width, width, true);
					cropedBitmap.recycle();
					avatarView.setLocalImageBitmap(avatarBitmap);
					avatarView.setVisibility(View.VISIBLE);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Applies the same tests as getChangedPedometerValues, so it returns true exactly when that
	 * map would have at least one entry.
	 */
	private boolean isProfileChanged() {
		if (coverBitmap != null || avatarBitmap != null) {
			return true;
		}
		if (!fullNameView.getText().toString()
				.equals(fullNameEditView.getText().toString())) {
			return true;
		}
		if (originPrivacy != SocialProfile
				.getPrivacyValueFromDisplayedValue(privacyRg.getSelectedIndex())) {
			return true;
		}
		if (!handleView.getText().toString()
				.equals(handleEditView.getText().toString())) {
			return true;
		}

		return false;
	}

	/**
	 * Stored incoming requests take priority; the server is asked only when none are stored, and
	 * its reply is appended through searchFriendToMeListener.
	 */
	private void loadFriendToMe() {
		List<Friend> friendToMeList = QueryManager.getInstance()
				.findFriendsWithStatus(Friend.FRIEND_STATUS_REQUESTED_TO_ME);
		if (friendToMeList == null || friendToMeList.size() == 0) {
			APIClient.SocialAPI.searchFriendToMe(searchFriendToMeListener);
		} else {
			friendListAdapter.addFriendToMe(friendToMeList);
		}
	}

	/**
	 * The loading dialog appears only when no approved friends are stored and the list must come
	 * from the server. Stored friends are shown at once, followed by incoming requests.
	 */
	private void loadFriends() {
		List<Friend> friends = QueryManager.getInstance()
				.findFriendsWithStatus(Friend.FRIEND_STATUS_APPROVED);
		if (friends == null || friends.size() == 0) {
			setFragmentState(HomeStateOptions.LOADING);
			APIClient.SocialAPI.searchFriends(searchFriendsListener);
		} else {
			friendListAdapter = new FriendListAdapter(this,
					FriendWrapper.wrappList(friends));
			friendsListView.setAdapter(friendListAdapter);
			loadFriendToMe();
		}
	}

	private void navigateSearchFriend() {
		startActivity(new Intent(this, SearchFriendsActivity.class));
	}

	/**
	 * Because EXTRA_OUTPUT is set, the result intent is not read; onActivityResult crops the temp
	 * file instead.
	 */
	private void pickImageFromCamara() {
		Intent capture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, getTempImageUri());
		startActivityForResult(capture, REQUEST_PHOTOHRAPH);
	}

	private void pickImageFromGallery() {
		// The picker returns through onActivityResult with Crop.REQUEST_PICK.
		Crop.pickImage(this);
	}

	private void setActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setLogo(R.drawable.ic_app);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setTitle(R.string.profile);
	}

	/**
	 * Each call reloads the avatar from the cached profile's URL. Edit mode copies the shown text
	 * into the edit fields so the diffs see unchanged fields as equal. It also clears
	 * avatarBitmap, so an earlier unsaved crop is not sent, and records originPrivacy. The menu
	 * null checks exist only in the view branch, because setupView runs it from onCreate before
	 * the options menu is built. Edit mode is entered only from the Edit menu item, after the menu
	 * exists.
	 */
	private void setViewStatus(boolean isEdit) {
		SocialProfile profile = SocialProfileService.getDefault()
				.currentSocialProfile();
		avatarView.setImageUrl(
				profile.getAvatar(),
				EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK)
						.getImageLoader());
		if (isEdit) {
			// The Facebook cover is fetched only when the profile has no cover and the user has a
			// linked Facebook username.
			if (StringUtils.isBlank(profile.getCover())) {
				if (StringUtils.isNotBlank(User.getCurrentUser()
						.getFacebookUsername())) {
					DialogUtils.alertProgress(this, R.string.loading_message);
					SocialProfileService.getDefault().loadCoverFromFacebook(
							facebookCoverLoadListener);
				}
			}
			avatarView.setEnabled(true);
			addAvatarView.setEnabled(true);

			fullNameView.setVisibility(View.GONE);
			fullNameEditView.setVisibility(View.VISIBLE);
			fullNameEditView.setText(fullNameView.getText());
			PrometheusUtils.setTextCursorToTheEnd(fullNameEditView);

			handleView.setVisibility(View.GONE);
			handleEditView.setVisibility(View.VISIBLE);
			handleEditView.setText(handleView.getText());
			privacyLayout.setVisibility(View.VISIBLE);
			// Once the profile has a handle it can no longer be edited, and privacy starts from
			// the saved value. Without a handle the field is open and privacy starts at index 0.
			if (StringUtils.isNotBlank(profile.getHandle())) {
				handleEditView.setEnabled(false);
				privacyRg.setSelectedIndex(profile.displayedPrivacy());
			} else {
				handleEditView.setEnabled(true);
				privacyRg.setSelectedIndex(0);
			}
			PrometheusUtils.setTextCursorToTheEnd(handleEditView);
			joinedDateView.setVisibility(View.GONE);

			addFriendMenu.setVisible(false);
			editProfileMenu.setVisible(false);
			overflowMenu.setVisible(false);
			saveProfileMenu.setVisible(true);

			getActionBar().setTitle(R.string.edit_profile);

			avatarBitmap = null;
			originPrivacy = profile.getPrivacy();
			bindFriends(FriendWrapper.FRIEND_STATUS_EDITABLE);
		} else {
			avatarView.setEnabled(false);
			addAvatarView.setEnabled(false);

			fullNameView.setVisibility(View.VISIBLE);
			fullNameView.setText(profile.getName());
			fullNameEditView.setVisibility(View.GONE);

			handleView.setVisibility(View.VISIBLE);
			handleView.setText(profile.getHandle());
			handleEditView.setVisibility(View.GONE);
			joinedDateView.setVisibility(View.VISIBLE);
			privacyLayout.setVisibility(View.GONE);

			if (addFriendMenu != null) {
				addFriendMenu.setVisible(true);
			}
			if (editProfileMenu != null) {
				editProfileMenu.setVisible(true);
			}
			if (overflowMenu != null) {
				overflowMenu.setVisible(true);
			}
			if (saveProfileMenu != null) {
				saveProfileMenu.setVisible(false);
			}

			getActionBar().setTitle(R.string.profile);

			bindFriends(FriendWrapper.FRIEND_STATUS_APPROVED);
		}
	}

	/**
	 * The stat views and their resize listener are found before updatePersonalInfo fills them. The
	 * remaining views are found before setViewStatus(false), which reads and sets them all. A user
	 * marked ALREADY_CONNECTED gets the Facebook cover; otherwise a stored cover URL is loaded
	 * through the disk image cache under a progress dialog.
	 */
	private void setupView() {
		profileSv = (ScrollView) findViewById(R.id.profile_sv);
		WidgetUtils.moveScrollViewToTop(profileSv);
		pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_profile_layout);
		profileLayout = findViewById(R.id.profile_main_basic_info_box);
		ActionBarPullToRefresh.from(this).allChildrenArePullable()
				.listener(this).setup(pullToRefreshLayout);
		bestStreakView = (AutoResizeTextView) findViewById(R.id.profile_stat_best_streak_tv);
		personalBestView = (AutoResizeTextView) findViewById(R.id.profile_stat_personal_best_tv);
		totalGoalsHitView = (AutoResizeTextView) findViewById(R.id.profile_stat_total_goals_hit_tv);
		bestStreakView.setOnResizeListener(statFontSizeChangedListener);
		personalBestView.setOnResizeListener(statFontSizeChangedListener);
		totalGoalsHitView.setOnResizeListener(statFontSizeChangedListener);
		SocialProfile socialProfile = SocialProfileService.getDefault()
				.currentSocialProfile();
		// Null statistics leave the stat views with their layout defaults.
		if (socialProfile.getStatistics() != null) {
			updatePersonalInfo(socialProfile.getStatistics());
		}
		if (SocialProfileService.getDefault().getOnboardingConfig() == OnbroadingStateOptions.ALREADY_CONNECTED) {
			DialogUtils.alertProgress(this, R.string.loading_message);
			SocialProfileService.getDefault().loadCoverFromFacebook(
					facebookCoverLoadListener);
		} else {
			if (socialProfile != null
					&& StringUtils.isNotBlank(socialProfile.getCover())) {
				DialogUtils.alertProgress(this, R.string.loading_message);
				EvlariaImageCacheManager
						.getInstance(EvlariaImageCacheManager.CacheType.DISK)
						.getImage(socialProfile.getCover(),
								new ImageLoader.ImageListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										DialogUtils
												.dismissProgress(ProfileActivity.this);
									}

									@Override
									public void onResponse(
											ImageLoader.ImageContainer response,
											boolean isImmediate) {
										// An uncached cover first comes back at once with no bitmap.
										if (response.getBitmap() == null) {
											return;
										}
										profileLayout
												.setBackground(new BitmapDrawable(
														getResources(),
														response.getBitmap()));
										DialogUtils
												.dismissProgress(ProfileActivity.this);
									}
								});
			}
		}

		fullNameView = (TextView) findViewById(R.id.profile_main_full_name_tv);
		fullNameEditView = (EditText) findViewById(R.id.edit_profile_name_et);
		handleView = (TextView) findViewById(R.id.profile_main_handle_tv);
		handleEditView = (EditText) findViewById(R.id.edit_profile_handle_et);
		joinedDateView = (SocialJoinedDateTextView) findViewById(R.id.profile_main_joined_date_tv);
		friendsListView = (FixedHeightListView) findViewById(R.id.friend_list_lv);
		findMoreFriendsView = findViewById(R.id.find_more_friends_layout);
		findMoreFriendsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateSearchFriend();
			}
		});
		privacyLayout = findViewById(R.id.profile_privacy_layout);
		privacyRg = (ShineSettingVerticalNoGapRadioGroup) findViewById(R.id.profile_privacy_rg);
		avatarView = (ShineNetworkImageView) findViewById(R.id.profile_main_avatar_niv);
		avatarView.setDefaultImageResId(R.drawable.ic_avatar_default);
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showImagePickUpDialog();
			}
		});
		addAvatarView = (ImageView) findViewById(R.id.profile_main_add_avatar_niv);
		setViewStatus(false);
	}

	private void showErrorDialog(int title, int msg, int buttonTextId) {
		DialogUtils.alert(this, title, msg, buttonTextId);
	}

	/**
	 * Buttons are offered in the order camera, gallery, which onClick maps to button ids 0 and 1.
	 */
	private void showImagePickUpDialog() {
		DialogUtils.alert(this, getString(R.string.set_profile_pic), "",
				new String[] { getString(R.string.take_photo),
						getString(R.string.choose_from_library) }, this);
	}

	/**
	 * Offline, it shows a toast and sets DONE so the pull indicator stops. Otherwise it asks for
	 * friends and the user's own profile in parallel. If a LOADING state is already active,
	 * setFragmentState ignores PULL_TO_REFRESHING.
	 */
	private void startRefresh() {
		if (!PrometheusUtils.isNetworkAvailable()) {
			ToastUtils.showToast(this, R.string.alert_title_network_required);
			setFragmentState(HomeStateOptions.DONE);
			return;
		}
		setFragmentState(HomeStateOptions.PULL_TO_REFRESHING);

		APIClient.SocialAPI.searchFriends(searchFriendsListener);

		// also want to refresh myself
		APIClient.SocialAPI.getUserProfiles(User.getCurrentUser().getUserId(),
				loadSocialProfileListener);
	}

	/**
	 * On 200 it rebuilds the profile from the response, caches it and refreshes the stats. The
	 * view is redrawn only when the Save item is not visible, so an edit in progress is not
	 * overwritten. This listener never changes homeState; the friends listener ends the refresh.
	 */
	private RequestListener<SocialProfilesRequest> loadSocialProfileListener = new RequestListener<SocialProfilesRequest>() {
		@Override
		public void onResponse(SocialProfilesRequest response) {
			DialogUtils.dismissProgress(ProfileActivity.this);
			if (response.getStatusCode() == 200) {
				SocialProfile profile = SocialProfile
						.createInstanceFromRequest(response);
				SocialProfileService.getDefault().saveSocialProfile(profile);
				updatePersonalInfo(profile.getStatistics());
				if (saveProfileMenu == null || !saveProfileMenu.isVisible()) {
					setViewStatus(false);
				}
			} else {
				unlockEvent();
				DialogUtils.alertNetworkError(getContext());
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			unlockEvent();
			DialogUtils.alertNetworkError(getContext());
		}
	};

	/**
	 * Null statistics leave the previous numbers on screen.
	 */
	private void updatePersonalInfo(Statistics statistics) {
		if (statistics != null) {
			bestStreakView.setText(String.valueOf(statistics.getBestStreak()));
			personalBestView.setText(String.valueOf(statistics
					.getDisplayedPersonalBestRecord()));
			totalGoalsHitView
					.setText(String.valueOf(statistics.getTotalGoalsHit()));
		}
	}

	/**
	 * Avatar and name are always required. The username is validated while the displayed name is
	 * still empty and whenever a new one is entered. If nothing changed, edit mode is left without
	 * a request.
	 */
	private void updateProfile() {
		String alertString = "";
		if (avatarView.getDrawable() == null) {
			alertString = getString(R.string.avatar_is_required);
		} else if (StringUtils.isBlank(fullNameEditView.getText().toString())) {
			alertString = getString(R.string.name_is_required);
		} else if (fullNameView.getText().toString().length() == 0
				|| !handleView.getText().toString().equals(handleEditView.getText().toString())) {
			// The handle is checked in lowercase, the same form getChangedPedometerValues sends.
			if (!ValidateHelper.isValidName(handleEditView.getText().toString()
					.toLowerCase(Locale.US))) {
				alertString = getString(R.string.username_is_invalid);
			}
		}
		if (StringUtils.isNotBlank(alertString)) {
			DialogUtils.alert(this, alertString);
			return;
		}
		if (isProfileChanged()) {
			WidgetUtils.hideSoftKeyboard(this, fullNameEditView);
			WidgetUtils.hideSoftKeyboard(this, handleEditView);

			// LOADING shows the progress dialog until updateProfileListener sets DONE.
			setFragmentState(HomeStateOptions.LOADING);
			APIClient.SocialAPI.updateUserProfile(getChangedPedometerValues(),
					updateProfileListener);
		} else {
			setViewStatus(false);
		}
	}

	/**
	 * The avatar flow has three steps: a gallery pick or camera shot starts a crop, and the crop
	 * result goes to handleCrop. A null pick result, such as a cancelled picker, is skipped. The
	 * camera result carries no data, so its crop reads the temp URI, and beginCrop drops any
	 * result that is not RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		switch (requestCode) {
		case Crop.REQUEST_PICK:
			if (result != null) {
				beginCrop(resultCode, result.getData());
			}
			break;
		case Crop.REQUEST_CROP:
			handleCrop(resultCode, result);
			break;
		case REQUEST_PHOTOHRAPH:
			beginCrop(resultCode, getTempImageUri());
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	/**
	 * A visible Save item means edit mode. Back then leaves edit mode without saving and restores
	 * the avatar snapshot, or hides the avatar view when there was none. Otherwise the screen
	 * closes, and when opened from a notification the home screen starts as a new task that clears
	 * the old one.
	 */
	@Override
	public void onBackPressed() {
		if (saveProfileMenu.isVisible()) {
			setViewStatus(false);
			if (oldBitmap != null) {
				avatarView.setImageBitmap(oldBitmap);
				avatarView.setVisibility(View.VISIBLE);
			} else {
				avatarView.setVisibility(View.GONE);
			}
		} else {
			super.onBackPressed();
			if (isFromSpecificNotification) {
				Intent intent = new Intent(this, HomeScreenActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		}
	}

	/**
	 * The dialog reports the button pressed as 0 for camera or 1 for gallery; the alert is
	 * dismissed for any button.
	 */
	@Override
	public void onClick(TextView targetView, int buttonId, int pos) {
		switch (buttonId) {
		case 0:
			pickImageFromCamara();
			break;
		case 1:
			pickImageFromGallery();
			break;
		default:
			break;
		}
		DialogUtils.dismissAlert();
	}

	/**
	 * The views are built before the intent flag is read. A refresh starts at creation only when
	 * the restored state carries shouldRefresh set true.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		setActionBar();
		setupView();
		isFromSpecificNotification = getIntent().getBooleanExtra(
				"SpecificNotificationActivity", false);
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("shouldRefresh")) {
			startRefresh();
		}
	}

	/**
	 * The settings submenu shows as an always-visible overflow icon holding the single
	 * personal-info item. The stored items are shown and hidden later by setViewStatus; their
	 * first visibility comes from the menu resource.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile, menu);
		addFriendMenu = menu.findItem(R.id.action_add_friend);
		editProfileMenu = menu.findItem(R.id.menu_edit);
		saveProfileMenu = menu.findItem(R.id.menu_save);
		SubMenu setting = menu.addSubMenu(R.string.settings);
		profileInfoMenu = setting.add(R.string.edit_personal_info);
		overflowMenu = setting.getItem();
		overflowMenu.setIcon(R.drawable.ic_action_overflow);
		overflowMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	/**
	 * The personal-info item is added to the submenu without an item id, so it is matched by
	 * hashCode before the id switch. Edit takes the avatar snapshot before switching views, so
	 * Back can restore it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.hashCode() == profileInfoMenu.hashCode()) {
			startActivity(new Intent(this, ProfileSettingActvity.class));
			UserEventManager.sharedInstance().logEvent("OpenMyProfile");
			return true;
		}

		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.menu_edit:
			if (avatarView.getDrawable() != null) {
				oldBitmap = ImageUtils.convertToBitmapFromDrawable(avatarView
						.getDrawable());
			}
			setViewStatus(true);
			break;
		case R.id.menu_save:
			updateProfile();
			break;
		case R.id.action_add_friend:
			navigateSearchFriend();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onRefreshStarted(View view) {
		startRefresh();
	}

	/**
	 * DONE or any other non-loading state always applies: it dismisses the dialog and ends the
	 * pull indicator. PULL_TO_REFRESHING dismisses the dialog, and LOADING shows it.
	 */
	public void setFragmentState(short state) {
		// ignore a new loading state while one is already in progress
		if ((homeState == HomeStateOptions.LOADING || homeState == HomeStateOptions.PULL_TO_REFRESHING)
				&& (state == HomeStateOptions.LOADING || state == HomeStateOptions.PULL_TO_REFRESHING)) {
			return;
		}
		homeState = state;
		if (homeState == HomeStateOptions.LOADING) {
			DialogUtils.alertProgress(this, R.string.loading_message);
		} else if (homeState == HomeStateOptions.PULL_TO_REFRESHING) {
			DialogUtils.dismissProgress(this);
		} else {
			DialogUtils.dismissProgress(this);
			stopRefreshingCurrentFragment();
		}
	}

	/**
	 * Does nothing until setupView has found the pull-to-refresh layout.
	 */
	public void stopRefreshingCurrentFragment() {
		if (pullToRefreshLayout != null) {
			pullToRefreshLayout.setRefreshComplete();
		}
	}

	/**
	 * Results other than RESULT_OK start no crop. The output goes to one fixed file in the app
	 * cache directory, overwritten each time. asSquare forces a 1:1 crop, which handleCrop scales
	 * to width by width, and the result comes back as Crop.REQUEST_CROP.
	 */
	private void beginCrop(int resultCode, Uri source) {
		if (resultCode == Activity.RESULT_OK) {
			Uri destination = Uri
					.fromFile(new File(getCacheDir(), "cropped"));
			Crop.of(source, destination).asSquare().start(this);
		}
	}
}
