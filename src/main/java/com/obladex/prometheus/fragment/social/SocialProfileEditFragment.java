/*
 * Lets the user build or edit their social profile during onboarding: name, handle, privacy choice
 * and avatar, shown over a cover background with the profile's statistics. onCreateView binds the
 * views and fills in the statistics, then setupViews copies the current profile from
 * SocialProfileService into the fields and starts loading the cover and avatar in the background.
 * A new avatar travels from the pick dialog to the camera or gallery, then through a square crop
 * and a scale into avatarBitmap. isEverythingReady runs on each text change, avatar arrival or
 * crop and reports READY or UNREADY to the listener. updateProfile, called from outside, validates
 * the handle and posts the edited values; on success it copies the server's profile into the
 * stored one, and it reports FINISHED on any response.
 */
package com.obladex.prometheus.fragment.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obladex.prometheus.OnboardingActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.social.models.SocialProfile;
import com.obladex.prometheus.social.models.Statistics;
import com.obladex.prometheus.social.request.SocialProfileRequest;
import com.obladex.prometheus.social.services.SocialProfileService;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.ExternalFileUtils;
import com.obladex.prometheus.utils.ImageUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.ValidateHelper;
import com.obladex.prometheus.widgets.AutoResizeTextView;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineNetworkImageView;
import com.obladex.prometheus.widgets.ShineSettingVerticalNoGapRadioGroup;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the click callback of the image pick dialog and as the TextWatcher of both edit
 * fields.
 */
public class SocialProfileEditFragment extends Fragment implements ShineDialogBuilder.OnClickOnShineDialog, TextWatcher {

	/**
	 * Request code of the camera capture, matched in onActivityResult alongside Crop's request
	 * codes.
	 */
	private static final int REQUEST_PHOTOHRAPH = 0x01;
	/**
	 * The camera writes its photo to this name under the external storage directory, and
	 * getTempImageUri rebuilds the same Uri when the result comes back.
	 */
	private static final String TMPE_IMAGE_FILE = "temp.jpg";

	/**
	 * Set in onCreate by a cast, so the host activity must be an OnboardingActivity or the cast
	 * throws.
	 */
	private OnboardingActivity context;
	private View profileLayout;

	private EditText fullNameEditView;
	private EditText handleEditView;
	private View privacyLayout;
	private ShineSettingVerticalNoGapRadioGroup privacyRg;

	private AutoResizeTextView bestStreakView;
	private AutoResizeTextView personalBestView;
	private AutoResizeTextView totalGoalsHitView;

	private ShineNetworkImageView avatarView;
	private ImageView  addAvatarView;


	/**
	 * Set once an avatar is loaded from the server or cropped; updateProfile uploads it whenever
	 * it is non-null, even if it came from the server.
	 */
	private Bitmap avatarBitmap;
	/**
	 * Set only by the cover loader callback; it is uploaded only when non-null.
	 */
	private Bitmap coverBitmap;

	/**
	 * Values passed to SocialProfileEditFragmentStatusListener.onStatusChanged.
	 */
	public static final int PROFILE_EDIT_STATUS_UNREADY = 0;
	public static final int PROFILE_EDIT_STATUS_READY = 1;
	public static final int PROFILE_EDIT_STATUS_FINISHED = 2;

	private SocialProfileEditFragmentStatusListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (OnboardingActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_ob_set_profile, null, false);

		// These read-only labels are hidden; the edit fields made visible in setupViews take the
		// place of the name and handle.
		mainView.findViewById(R.id.profile_main_full_name_tv).setVisibility(View.GONE);
		mainView.findViewById(R.id.profile_main_handle_tv).setVisibility(View.GONE);
		mainView.findViewById(R.id.profile_main_joined_date_tv).setVisibility(View.GONE);


		profileLayout = mainView.findViewById(R.id.profile_main_basic_info_box);
		bestStreakView = (AutoResizeTextView) mainView.findViewById(R.id.profile_stat_best_streak_tv);
		personalBestView = (AutoResizeTextView) mainView.findViewById(R.id.profile_stat_personal_best_tv);
		totalGoalsHitView = (AutoResizeTextView) mainView.findViewById(R.id.profile_stat_total_goals_hit_tv);
		// All three stat views share one listener, so when one shrinks its text the other two
		// follow and the row keeps a single font size.
		bestStreakView.setOnResizeListener(statFontSizeChangedListener);
		personalBestView.setOnResizeListener(statFontSizeChangedListener);
		totalGoalsHitView.setOnResizeListener(statFontSizeChangedListener);

		SocialProfile socialProfile = SocialProfileService.getDefault().currentSocialProfile();
		// With no statistics, the stat views keep whatever text the layout gives them.
		if (socialProfile.getStatistics() != null) {
			Statistics stat = socialProfile.getStatistics();
			bestStreakView.setText(String.valueOf(stat.getBestStreak()));
			personalBestView.setText(String.valueOf(stat.getDisplayedPersonalBestRecord()));
			totalGoalsHitView.setText(String.valueOf(stat.getTotalGoalsHit()));
		}

		fullNameEditView = (EditText) mainView.findViewById(R.id.edit_profile_name_et);
		handleEditView = (EditText) mainView.findViewById(R.id.edit_profile_handle_et);
		// Enabled here; setupViews disables it again when the profile already has a handle.
		handleEditView.setEnabled(true);

		privacyLayout = mainView.findViewById(R.id.profile_privacy_layout);
		privacyRg = (ShineSettingVerticalNoGapRadioGroup) mainView.findViewById(R.id.profile_privacy_rg);

		avatarView = (ShineNetworkImageView) mainView.findViewById(R.id.profile_main_avatar_niv);
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				showImagePickUpDialog();
			}
		});
		addAvatarView = (ImageView) mainView.findViewById(R.id.profile_main_add_avatar_niv);
		addAvatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				showImagePickUpDialog();
			}
		});
		setupViews();
		return mainView;
	}


    /**
     * Each resize pushes the new size to the other two views; this equality check and the ones in
     * changeAllStatFontSize skip sizes already in place, so follow-up callbacks settle instead of
     * bouncing.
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
	 * getTextSize returns pixels, so sizes are set in COMPLEX_UNIT_PX to compare like with like;
	 * for example, if best streak shrinks to 30px, personal best and total goals are set to 30px
	 * and best streak is left alone.
	 */
	private void changeAllStatFontSize(TextView viewChanged, float newSize) {
		if (viewChanged.getId() != bestStreakView.getId()) {
			if (!PrometheusUtils.isFloatEqual(newSize, bestStreakView.getTextSize())) {
				bestStreakView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			}
		}
		if (viewChanged.getId() != personalBestView.getId()) {
			if (!PrometheusUtils.isFloatEqual(newSize, personalBestView.getTextSize())) {
				personalBestView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			}
		}
		if (viewChanged.getId() != totalGoalsHitView.getId()) {
			if (!PrometheusUtils.isFloatEqual(newSize, totalGoalsHitView.getTextSize())) {
				totalGoalsHitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			}
		}
	}

	private void showImagePickUpDialog() {
		// Item 0 is the camera and item 1 the gallery; onClick maps the index back to these.
		DialogUtils.alert(context, getString(R.string.set_profile_pic), "",
				new String[]{getString(R.string.take_photo), getString(R.string.choose_from_library)},
				this);
	}

	private void pickImageFromCamara() {
		// With EXTRA_OUTPUT the full photo goes to the temp file, so onActivityResult reads that
		// file and does not use the result intent's data.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempImageUri());
		startActivityForResult(intent, REQUEST_PHOTOHRAPH);
	}

	private void pickImageFromGallery() {
		// Started from the activity, so the pick result arrives at the activity rather than
		// through this fragment's own startActivityForResult.
		Crop.pickImage(getActivity());
	}

	private Uri getTempImageUri() {
		return Uri.fromFile(new File(ExternalFileUtils.getFilePathFromExternalStorage(),
				TMPE_IMAGE_FILE));
	}

  	private void setupViews() {
		SocialProfile socialProfile = SocialProfileService.getDefault().currentSocialProfile();

		// Setup backgroud
		if (SocialProfileService.getDefault().getOnboardingConfig() == 2) {
			DialogUtils.alertProgress(context, R.string.loading_message);
			SocialProfileService.getDefault().loadCoverFromFacebook(facebookCoverLoadListener);
		} else {
			// Otherwise a stored cover URL is fetched through the disk image cache; with no cover
			// the layout's default background stays.
			if (StringUtils.isNotBlank(socialProfile.getCover())) {
				DialogUtils.alertProgress(context, R.string.loading_message);
				EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImage(socialProfile.getCover(), new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						// The image can arrive after the fragment is detached, when getResources()
						// would throw. An uncached cover first comes back at once with no bitmap;
						// the background and the progress wait for the image or the error.
						if (!isAdded() || response.getBitmap() == null) {
							return;
						}

						BitmapDrawable coverDrawable = new BitmapDrawable(getResources(), response.getBitmap());
						profileLayout.setBackground(coverDrawable);
						DialogUtils.dismissProgress(context);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure only the progress closes; the background stays as the layout
						// set it.
						DialogUtils.dismissProgress(context);
					}
				});
			}
		}
		// Setup Name
		fullNameEditView.setVisibility(View.VISIBLE);
		fullNameEditView.setText(socialProfile.getName());
		// The watcher is added after setText, so filling in the stored name does not trigger a
		// readiness check.
		fullNameEditView.addTextChangedListener(this);
		PrometheusUtils.setTextCursorToTheEnd(fullNameEditView);

		// Setup handle
		handleEditView.setVisibility(View.VISIBLE);
		// A profile that already has a handle keeps it locked and shows its stored privacy; a new
		// profile starts at privacy index 0.
		if (StringUtils.isNotBlank(socialProfile.getHandle())) {
			handleEditView.setEnabled(false);
			privacyRg.setSelectedIndex(socialProfile.displayedPrivacy());
		} else {
			privacyRg.setSelectedIndex(0);
		}
		handleEditView.setText(socialProfile.getHandle());
		handleEditView.addTextChangedListener(this);
		PrometheusUtils.setTextCursorToTheEnd(handleEditView);

		// Setup radiobox
		privacyLayout.setVisibility(View.VISIBLE);

		// Setup avatar
		if (StringUtils.isEmpty(socialProfile.getAvatar())) {
			// With no avatar the image view is hidden, and the add avatar view is left as the way
			// to pick one.
			avatarView.setVisibility(View.GONE);
		} else {
			avatarView.setVisibility(View.VISIBLE);

			// Avatar has set - download it from server
			EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImage(socialProfile.getAvatar(), new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					if (!isAdded()) {
						return;
					}

					Bitmap bitmap = response.getBitmap();
					// A cache miss can first answer with no bitmap, showing the default image; a
					// later call with the bitmap replaces it.
					if (bitmap == null) {
						avatarView.setImageResource(R.drawable.ic_avatar_default);
					} else {
						// The processed server image becomes avatarBitmap, so it counts toward
						// readiness and is uploaded on update.
						avatarBitmap = ImageUtils.processImage(bitmap);
						avatarView.setLocalImageBitmap(avatarBitmap);
					}
					isEverythingReady();
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					avatarView.setImageResource(R.drawable.ic_avatar_default);
				}
			});
		}
	}

	public static SocialProfileEditFragment newInstance() {
		return new SocialProfileEditFragment();
	}

	@Override
	public void onClick(TextView v, int index, int tag) {
		// The dialog closes after any index, including ones that match neither choice.
		switch (index) {
			case 0:
				// Camara
				pickImageFromCamara();
				break;

			case 1:
				// Gallery
				pickImageFromGallery();
				break;

			default:
				break;
		}
		DialogUtils.dismissAlert();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are ignored here, but super is still called for every
		// result.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_PHOTOHRAPH:
					// The camera result is read from the temp file written through EXTRA_OUTPUT.
					beginCrop(resultCode, getTempImageUri());
					break;

				case Crop.REQUEST_PICK:
					beginCrop(resultCode, data.getData());
					break;

				case Crop.REQUEST_CROP:
					// Crop's crop result arrives here only after a pick or a capture has passed
					// through beginCrop.
					handleCrop(resultCode, data);
					break;

				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void beginCrop(int resultCode, Uri source) {
		if (resultCode == Activity.RESULT_OK) {
			// Each crop writes to the same "cropped" file in the cache directory, replacing the
			// previous one; asSquare keeps a 1:1 ratio, so the later scale to side × side does not
			// stretch.
			Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
			Crop.of(source, destination).asSquare().start(getActivity());
		}
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				// Reads the cropped file, scales it to the avatar side from resources and replaces
				// avatarBitmap.
				Bitmap tempBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Crop.getOutput(result));
				int side = getResources().getInteger(R.integer.social_avatar_width);
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, side, side, true);
				// createScaledBitmap can return the same bitmap when the size already matches, so
				// the source is recycled only when a new one was made.
				if (scaledBitmap != tempBitmap) {
					tempBitmap.recycle();
				}
				// The previous avatar is recycled before the view switches to the new bitmap on
				// the next lines.
				if (avatarBitmap != null) {
					avatarBitmap.recycle();
				}
				avatarBitmap = scaledBitmap;

				avatarView.setLocalImageBitmap(avatarBitmap);
				avatarView.setVisibility(View.VISIBLE);
				isEverythingReady();
			} catch (FileNotFoundException e) {
				// Cropped image is missing; ignore it
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}



	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every keystroke in the name or handle field re-evaluates readiness.
		isEverythingReady();
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Do nothing
	}

	/**
	 * Ready means an avatar exists, either as a local bitmap or a server URL, and both name and
	 * handle are non-blank; for example, a name of only spaces reports UNREADY. Status is reported
	 * on every call, even when it has not changed.
	 */
	private void isEverythingReady() {
		boolean readyToSubmit = true;

		if ((avatarBitmap == null) && (StringUtils.isBlank(SocialProfileService.getDefault().currentSocialProfile().getAvatar()))) {
			readyToSubmit = false;
		}

		if (StringUtils.isBlank(fullNameEditView.getText().toString())) {
			readyToSubmit = false;
		}

		if (StringUtils.isBlank(handleEditView.getText().toString())) {
			readyToSubmit = false;
		}

		if (readyToSubmit) {
			if (listener != null) {
				listener.onStatusChanged(PROFILE_EDIT_STATUS_READY);
			}
		} else {
			if (listener != null) {
				listener.onStatusChanged(PROFILE_EDIT_STATUS_UNREADY);
			}
		}
	}


	/**
	 * The LinkedHashMap keeps insertion order; images are sent as Base64 strings and only when
	 * present, while name, handle and privacy are always sent.
	 */
	private Map<String, Object> getChangedPedometerValues() {
		Map<String, Object> parameters = new LinkedHashMap<>();
		// Update avatar
		if (avatarBitmap != null) {
			parameters.put("avatarImg", PrometheusUtils.Bitmap2StringBase64(avatarBitmap));
		}

		// Update cover
		if (coverBitmap != null) {
			parameters.put("coverImg", PrometheusUtils.Bitmap2StringBase64(coverBitmap));
		}

		parameters.put("name", fullNameEditView.getText().toString());
		// The handle is lowercased in the US locale, e.g. "RunFast" becomes "runfast",
		// matching the form that updateProfile validates.
		parameters.put("handle", handleEditView.getText().toString().toLowerCase(Locale.US));
		// The radio group gives a displayed index, which SocialProfile converts to the stored
		// privacy value.
		parameters.put("privacy", SocialProfile.getPrivacyValueFromDisplayedValue(privacyRg.getSelectedIndex()));
		return parameters;
	}


	public interface SocialProfileEditFragmentStatusListener {
		public void onStatusChanged(int status);
	}

	/**
	 * Must be called after the view exists, since it reads the edit fields.
	 */
	public void updateProfile() {
		String error = "";
		// Writing the trimmed text back fires onTextChanged, so readiness is checked again before
		// validation.
		handleEditView.setText(handleEditView.getText().toString().trim());
		if (!ValidateHelper.isValidName(handleEditView.getText().toString().toLowerCase(Locale.US))) {
			error = getString(R.string.username_is_invalid);
		}

		// An invalid handle shows an alert and sends no request.
		if (StringUtils.isNotBlank(error)) {
			DialogUtils.alert(context, error);
			return;
		}
		DialogUtils.alertProgress(context, R.string.loading_message);
		APIClient.SocialAPI.updateUserProfile(getChangedPedometerValues(), updateProfileListener);
	}

	/**
	 * Keeps the cover only when a bitmap arrived and the fragment is still added; the progress is
	 * dismissed either way.
	 */
	private SocialProfileService.FacebookCoverLoadListener facebookCoverLoadListener = new SocialProfileService.FacebookCoverLoadListener() {
		@Override
		public void onFinished(Bitmap bitmap) {
			if (bitmap != null && isAdded()) {
				coverBitmap = bitmap;
				BitmapDrawable coverDrawable = new BitmapDrawable(getResources(), bitmap);
				profileLayout.setBackground(coverDrawable);
			}
			DialogUtils.dismissProgress(context);
		}
	};

	private RequestListener<SocialProfileRequest> updateProfileListener = new RequestListener<SocialProfileRequest>() {
		@Override
		public void onResponse(SocialProfileRequest request) {
			// Only status 200 or 210 updates the stored profile, but progress closes and FINISHED
			// is reported for any response.
			if ((request.getStatusCode() == 200) || (request.getStatusCode() == 210)) {
				// The current profile object is updated field by field from the response and then
				// saved, so other readers of currentSocialProfile see the new values.
				SocialProfile t = SocialProfileService.getDefault().currentSocialProfile();
				t.setServerId(request.profile.getServerId());
				t.setHandle(request.profile.getHandle());
				t.setLocalId(request.profile.getLocalId());
				t.setUpdatedAt(request.profile.getUpdatedAt());

				t.setAvatar(request.profile.getAvatar());
				t.setCover(request.profile.getCover());
				t.setName(request.profile.getName());
				t.setPrivacy(request.profile.getPrivacy());

				SocialProfileService.getDefault().saveSocialProfile((t));
			}
			DialogUtils.dismissProgress(context);
			if (listener != null) {
				listener.onStatusChanged(PROFILE_EDIT_STATUS_FINISHED);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
         DialogUtils.dismissProgress(context);
		 ShineRequestError requestError = ((ShineRequestError) error);
		 // A 400 response means the handle is taken; every other failure shows the generic network
		 // error.
		 if ((requestError.customNetworkResponse != null) && (requestError.customNetworkResponse.statusCode == 400)) {
			 DialogUtils.alert(context,
					 R.string.alert_oops,
					 R.string.alert_social_username_exist,
					 R.string.try_again);

		 } else {
			 DialogUtils.alert(context,
					 R.string.alert_network_error,
					 R.string.alert_network_error_msg,
					 R.string.alert_ok);
		 } 	
		}
	};

	/**
	 * The listener may stay null; each status report checks for null before calling it.
	 */
	public void setFragmentStatusListener(SocialProfileEditFragmentStatusListener listener) {
		this.listener = listener;
	}
}
