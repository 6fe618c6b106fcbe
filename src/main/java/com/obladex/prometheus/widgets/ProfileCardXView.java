/*
 * Shows a compact profile header with the handle or name, the avatar, a joined-date line and a
 * take-picture prompt, inflated from its own layout in every constructor. setValues compares the
 * shown profile's handle with the current profile from ProfileService. For the current user it
 * hides the name line and joined date and shows the prompt; for anyone else it shows the name. The
 * avatar comes from a supplied bitmap when one is given, otherwise from the profile's URL.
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

public class ProfileCardXView extends RelativeLayout {

	private TextView handleTv;

	private ShineNetworkImageView avatar;

	private SocialJoinedDateTextView joinedDateTv;

	private TextView takePicTv;
	
	public ProfileCardXView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	public ProfileCardXView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context, attrs);
	}
	public ProfileCardXView(Context context) {
		super(context);
		init(context, null);
	}
	
	/**
	 * Inflates the layout attached to this view and looks up the children; all three constructors
	 * call it, so the fields are set before any public method runs.
	 */
	private void init(Context context,AttributeSet attrs){
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.widget_profile_card_x, this, true);
		handleTv = (TextView)view.findViewById(R.id.profile_handle_textview);
		joinedDateTv = (SocialJoinedDateTextView) view.findViewById(R.id.profile_joineddate_textview);
		takePicTv = (TextView)view.findViewById(R.id.profile_take_pic_textview);
		avatar = (ShineNetworkImageView) findViewById(R.id.profile_main_basic_info_box);
	}
	
	private static boolean isAverageUser(String handle) {
		if ("missfit".equals(handle) || "misterfit".equals(handle)) {
			return true;
		}
		return false;
	}
	/**
	 * Needs ProfileService to hold a current profile with a non-null handle; otherwise getHandle
	 * or equals throws.
	 */
	private boolean isCurrentUser(String handle){
		if(ProfileService.getInstance().getCurrentProfile().getHandle().equals(handle)){
			return true;
		}
		return false;
	}
	
	/**
	 * Despite the name, this sets the text size: the textsize_5 dimension for the current user's
	 * handle, the textsize_4 dimension for everyone else, both in pixels.
	 */
	private void setNameTvVisibility(String handle){
		if(handle.equals(ProfileService.getInstance().getCurrentProfile().getHandle())){
			handleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.profile_hightlight_textsize_5));
		}else{
			handleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.profile_hightlight_textsize_4));
			
		}
	}
    /**
     * A null profile is ignored. For the current user, the handle is set but hidden, the
     * take-picture prompt is shown and the joined date is hidden. For other users, handleTv shows
     * the display name and the prompt is hidden.
     */
    public void setValues(com.obladex.prometheus.models.Profile profile,Bitmap cacheBitme) {
	    if(profile==null)return;
        String handle = profile.getHandle();
        setNameTvVisibility(handle);
        boolean isCurrentUser = isCurrentUser(handle);
		if(isCurrentUser){
			handleTv.setText(profile.getHandle());
			handleTv.setVisibility(View.GONE);
			takePicTv.setVisibility(View.VISIBLE);
			joinedDateTv.setVisibility(View.GONE);
		}else{
			handleTv.setText(profile.getName());
			takePicTv.setVisibility(View.GONE);
		}
        
        // A bitmap passed by the caller takes priority over downloading the avatar URL.
        if(cacheBitme!=null){
        	avatar.setLocalImageBitmap(cacheBitme);
        }else{
        	avatar.setImageUrl(profile.getAvatar(), EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImageLoader());
        }
        boolean isAverageUser = isAverageUser(handle);
        boolean isEarlyUser = profile.isEarlyUser();
		joinedDateTv.setValue(false, isEarlyUser, isCurrentUser ,profile.getCreatedAt(),handle);
    }

}
