/*
 * A profile card with two arrangements. For the handles "missfit" and "misterfit" it shows a
 * description message and a name and label pair, and hides the handle and joined-date views. For
 * every other handle it does the reverse. handleTv's text size depends on whether the profile is
 * the signed-in user, and the avatar comes from a given bitmap or from the profile's URL through
 * the disk image cache.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.services.ProfileService;

import me.grantland.widget.AutofitTextView;

public class UserProfileCardXView extends RelativeLayout {

	private ShineNetworkImageView avatar;
	private SocialJoinedDateTextView joinedDateTv;
	private TextView handleTv;
	private AutofitTextView evlariaDescripTv;
	private TextView evlariaHandleTv;
	private TextView evlariaNameTv;

	public UserProfileCardXView(Context context) {
		super(context);
		init(context, null);
	}

	public UserProfileCardXView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public UserProfileCardXView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.widget_user_social_card, this, true);
		handleTv = (TextView) view.findViewById(R.id.profile_handle_textview);
		joinedDateTv = (SocialJoinedDateTextView) view.findViewById(R.id.profile_joineddate_textview);
		avatar = (ShineNetworkImageView) findViewById(R.id.friends_list_item_avatar);
		// The default avatar resource is set once here and is not changed by setValues.
		avatar.setDefaultImageResId(R.drawable.ic_avatar_default);
		evlariaDescripTv = (AutofitTextView) findViewById(R.id.user_evlaria_descriptiontv);
		evlariaNameTv = (TextView) findViewById(R.id.profile_evlaria_name_textview);
		evlariaHandleTv = (TextView) findViewById(R.id.profile_evlaria_handle_textview);
	}

	private boolean isCurrentUser(String handle) {
		return ProfileService.getInstance().getCurrentProfile().getHandle().equals(handle);
	}

	private void setNameTvVisibility(String handle) {
		if (handle.equals(ProfileService.getInstance().getCurrentProfile().getHandle())) {
			// getDimension returns pixels, so the size is applied in pixel units: textsize_5 for
			// the signed-in user and textsize_4 otherwise.
			handleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.profile_hightlight_textsize_5));
		} else {
			handleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.profile_hightlight_textsize_4));
		}
	}

	private static boolean isAverageUser(String handle) {
		return "missfit".equals(handle)||"misterfit".equals(handle);
	}

	/**
	 * Both branches set every view's visibility, so reusing the card for a different profile fully
	 * switches its arrangement; a null profile changes nothing.
	 */
	public void setValues(Profile profile, Bitmap localAvatar) {
		if (profile != null) {
			String handle = profile.getHandle();
			setNameTvVisibility(handle);
			boolean isCurrentUser = isCurrentUser(handle);

			// Only this branch shows the evlaria name and handle views and hides handleTv. The else
			// branch hides the evlaria views and shows handleTv and the joined date again.
			if (isAverageUser(handle)) {
				evlariaDescripTv.setVisibility(View.VISIBLE);
				evlariaNameTv.setVisibility(View.VISIBLE);
				evlariaHandleTv.setVisibility(View.VISIBLE);
				handleTv.setVisibility(View.GONE);
				// isAverageUser has already limited the handle to these two values, so exactly one
				// sub-branch runs. Each limits the description to three lines and appends " - " to
				// the name, so a name of "Ann" shows as "Ann - ".
				if(handle.equals("misterfit")){
					evlariaDescripTv.setText(getResources().getString(R.string.misterfit_beating_message));
					evlariaDescripTv.setMaxLines(3);
					evlariaNameTv.setText(profile.getName() + " - ");
					evlariaHandleTv.setText("Mr Average Evlaria");
				}else if(handle.equals("missfit")){
					evlariaDescripTv.setText(getResources().getString(R.string.missfit_beating_message));
					evlariaNameTv.setText(profile.getName() + " - ");
					evlariaDescripTv.setMaxLines(3);
					evlariaHandleTv.setText("Mrs Average Evlaria");
				}
				joinedDateTv.setVisibility(View.GONE);
			} 	
			else {
				evlariaDescripTv.setVisibility(View.GONE);
				evlariaNameTv.setVisibility(View.GONE);
				evlariaHandleTv.setVisibility(View.GONE);
				handleTv.setVisibility(View.VISIBLE);
				joinedDateTv.setVisibility(View.VISIBLE);
			}
			// handleTv gets the name even while it is hidden, so it is already current when a
			// later call shows it again.
			handleTv.setText(profile.getName());
			if (localAvatar != null) {
				avatar.setLocalImageBitmap(localAvatar);
			} else {
				avatar.setImageUrl(profile.getAvatar(), EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImageLoader());
			}
			boolean isEarlyUser = profile.isEarlyUser();
			// The joined date is filled in even when the branch above has hidden it.
			joinedDateTv.setValue(false, isEarlyUser, false, profile.getCreatedAt(), profile.getHandle());
		}
	}

}
