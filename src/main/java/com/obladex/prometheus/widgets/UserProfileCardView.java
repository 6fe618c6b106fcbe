/*
 * A card that shows a profile's avatar, a line of text and a joined date. setValues shows the
 * handle for the signed-in user and the name for everyone else. It loads the avatar from the given
 * bitmap, or else from the profile's avatar URL through the disk image cache's loader. A null
 * profile leaves every view unchanged.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.services.ProfileService;

public class UserProfileCardView extends RelativeLayout {

	private ShineNetworkImageView smallAvatar;
	private ShineNetworkImageView avatar;
	private TextView nameTv;
	private TextView handleTv;
	private SocialJoinedDateTextView joinedDateTv;

	public UserProfileCardView(Context context) {
		super(context);
		init(context, null);
	}

	public UserProfileCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attach set to true, inflate returns this view, so v.findViewById and findViewById
		// search the same tree.
		View view = inflater.inflate(R.layout.widget_user_profile_card_x, this, true);

		assignViews(view);
	}

	private void assignViews(View v) {
		avatar = (ShineNetworkImageView) findViewById(R.id.friends_list_item_avatar);
		joinedDateTv = (SocialJoinedDateTextView) v.findViewById(R.id.profile_joineddate_textview);
		handleTv = (TextView) v.findViewById(R.id.profile_handle_textview);
		nameTv = (TextView) v.findViewById(R.id.profile_username_tv);
		// nameTv starts GONE, and setValues later switches it to INVISIBLE, which reserves its
		// space without drawing it.
		nameTv.setVisibility(View.GONE);
	}

	private boolean isCurrentUser(String handle) {
		// Needs a current profile with a handle, since a null from either call throws
		// NullPointerException.
		return ProfileService.getInstance().getCurrentProfile().getHandle().equals(handle);
	}

	public TextView getNameTv() {
		return nameTv;
	}

	private void setNameTvVisibility(String handle) {
		// Calls equals on the profile's handle, so a profile with a null handle throws here.
		if (handle.equals(ProfileService.getInstance().getCurrentProfile().getHandle())) {
			nameTv.setVisibility(View.INVISIBLE);
		} else {
			nameTv.setVisibility(View.INVISIBLE);
		}
	}

	private static boolean isAverageUser(String handle) {

	// Putting the literals first makes the check return false for a null handle instead of
	// throwing.
	return "missfit".equals(handle)||"misterfit".equals(handle);
	}

	public void setValues(Profile profile, Bitmap localAvatar) {

		if (profile != null) {
			String handle = profile.getHandle();
			setNameTvVisibility(handle);
			nameTv.setText(profile.getName());
			boolean isCurrentUser = isCurrentUser(handle);
			// A handle of "anna" that matches the signed-in profile shows "anna"; any other
			// profile shows its name.
			if (isCurrentUser) {
				handleTv.setText(profile.getHandle());
			} else {
				handleTv.setText(profile.getName());	
			}
			if (localAvatar != null) {
				avatar.setLocalImageBitmap(localAvatar);

			} else {
				avatar.setImageUrl(profile.getAvatar(),
						EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImageLoader() );
			}

			isAverageUser(handle);
			boolean isEarlyUser = profile.isEarlyUser();
			// Unlike UserProfileCardXView, this passes whether the profile is the signed-in user
			// as the third argument.
			joinedDateTv.setValue(false, isEarlyUser, isCurrentUser, profile.getCreatedAt(), profile.getHandle());
		}
	}

}
