/*
 * Shows a profile setup form with a display name, a handle and a privacy toggle, and sends it to
 * the server as a profile update. setUpEvent fills the form from the current user and profile, and
 * one shared text watcher enables the create button once both fields hold text. Tapping create
 * runs updateProfile, which validates both fields, shows a progress dialog and calls the social
 * API with updateProfileListener. On meta code 1000 or 1001 the listener copies the server's
 * profile into the stored current profile, saves a preference flag and asks the flow controller to
 * show the profile screen. While the fragment is resumed, a global layout listener tints the
 * action bar overflow icon black.
 */
package com.obladex.prometheus.story;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.BaseActionBarActivity;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.SettingsXActivity;
import com.obladex.prometheus.appgallery.AppGalleryActivity;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.utils.ValidateHelper;
import com.obladex.prometheus.widgets.ProfileToggleView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class ProfileSetupFragment extends Fragment {

    public final static String TAG = "ProfileSetupFragment";
    public static final String TAG_AND_REF = "has_loaded_thirdpart";
    public static final String FIRSCNOUT_JSON_KEY = "has_loaded_thirdpart";

    public static final int PROFILE_EDIT_STATUS_UNREADY = 0;
    public static final int PROFILE_EDIT_STATUS_READY = 1;
    public static final int PROFILE_EDIT_STATUS_FINISHED = 2;

    /**
     * Holds the action bar overflow icon once the layout listener has found it.
     */
    private ImageView overflow;
    /**
     * Kept so onPause can remove the listener; null when no listener is registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener overflowLayoutListener;

    /**
     * Host activity, set in onCreate; onPause and onResponse also cast it to HomeStoryActivity, so
     * the fragment expects that host type.
     */
    private BaseActionBarActivity context;

    private ProfileFragmentFlowController flowController;

    private FinishSetupDelegate finishSetupDelegate;

    private EditText nameEditText;
    private EditText userNameEditText;
    private ProfileToggleView privacyToggleView;

    private Button createButton;

    private boolean isChangeOverflow;

    /**
     * Privacy value put in the request body: 0 when the toggle is off, 1 when on. It starts at 0,
     * which matches setUpEvent setting the toggle unchecked.
     */
    private int privacySettingValue = 0;

    /**
     * One watcher is attached to both text fields, so an edit in either field rechecks both.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            considerDisableCreatBtn();
        }

        private void considerDisableCreatBtn() {
            // Returns without changes if either field has not been bound yet.
            if (null == nameEditText || null == userNameEditText) {
                return;
            }
            // Only an empty field counts as missing; whitespace is text here. For example, a name
            // of a single space with a handle of abc still enables the button.
            boolean hasUserName = !TextUtils.isEmpty(userNameEditText.getText().toString());
            boolean hasName = !TextUtils.isEmpty(nameEditText.getText().toString());
            boolean available = hasUserName && hasName;
            enabledNextBtn(available);
        }

        // Passing false changes nothing, so once the button is enabled it stays enabled even if a
        // field is cleared later.
        private void enabledNextBtn(boolean isEnable) {
            if (isEnable) {
                createButton.setEnabled(true);
                createButton.setTextColor(Color.WHITE);
                // Once the form is complete, the keyboard action on the handle field becomes Go.
                userNameEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        PrometheusUtils.hideSoftKeyboard(getActivity(), null);
                    }
                };
                // Each enabling edit schedules a new Timer that hides the soft keyboard 3000 ms
                // later. The task runs on the timer's own thread, and three enabling keystrokes
                // schedule three hides.
                Timer timer = new Timer();
                timer.schedule(timerTask, 3000);
            }
        }
    };


    /**
     * Body of the profile update request. The handle is lower-cased with the US locale, the
     * same way updateProfile validates it. updatedAt is in seconds, and LinkedHashMap keeps the
     * keys in insertion order.
     */
    private Map<String, Object> getChangedPedometerValues() {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("name", nameEditText.getText().toString());
        values.put("handle", userNameEditText.getText().toString().toLowerCase(Locale.US));
        values.put("privacy", privacySettingValue);
        values.put("updatedAt", DateUtil.getCurrentTimeInSeconds());
        return values;
    }

    /**
     * Binds the four views from the inflated layout; it must run before setUpEvent, which uses all
     * of them.
     */
    private void initViews(View rootView) {
        nameEditText = (EditText) rootView.findViewById(R.id.edit_profile_name_et);
        userNameEditText = (EditText) rootView.findViewById(R.id.edit_profile_username_et);
        privacyToggleView = (ProfileToggleView) rootView.findViewById(R.id.enable_privacy_sharing);
        createButton = (Button) rootView.findViewById(R.id.profile_create_bt);
    }

    /**
     * Stores the flag under the key IsChangeOverflow, and onCreate reads it back into
     * isChangeOverflow.
     */
    public static ProfileSetupFragment newInstance(boolean isChangeOverflow) {
        ProfileSetupFragment fragment = new ProfileSetupFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsChangeOverflow",isChangeOverflow);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below API level 16 only the older removeGlobalOnLayoutListener exists; level 16 and up
        // use the renamed method.
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * The overflow button is found by its content description, and it may not exist until the
     * action bar has been laid out. So the listener runs on every global layout of the decor view
     * until a match appears, then tints the first match and removes itself.
     */
    private void setOverflowButtonColor(final Activity activity, final PorterDuffColorFilter filter) {
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(overflowLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                // No overflow button yet, so the check runs again on the next layout pass.
                if (outViews.isEmpty()) {
                    return;
                }
                // The cast expects the first view with that description to be an ImageView.
                ProfileSetupFragment.this.overflow = (ImageView) outViews.get(0);
                overflow.setColorFilter(filter);
                removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }


    /**
     * The watcher is attached before the fields are filled at the end, so the filled text goes
     * through the same enable check as typed text.
     */
    private void setUpEvent() {
        PrometheusUtils.setTextCursorToTheEnd(userNameEditText);
        // The button starts disabled with black text; the watcher later enables it and sets white
        // text.
        createButton.setEnabled(false);
        createButton.setTextColor(Color.BLACK);
        PrometheusUtils.setTextCursorToTheEnd(nameEditText);
        userNameEditText.addTextChangedListener(textWatcher);
        nameEditText.addTextChangedListener(textWatcher);
        createButton.setOnClickListener(createProfileListener);
        privacyToggleView.setOnToggleViewChangeListener(enableSettingPrivacyListner);
        privacyToggleView.setChecked(false);
        User theUser = User.getCurrentUser();
        Profile profile = ProfileService.getInstance().getCurrentProfile();
        String facebookUserName = theUser.getFacebookUsername();
        String userHandle = profile.getHandle();
        // If either value is present, both fields are set, and setText with null leaves that field
        // empty.
        if (facebookUserName != null || userHandle != null) {
            nameEditText.setText(facebookUserName);
            userNameEditText.setText(userHandle);
        }
    }

    /**
     * Maps the toggle state to the privacy value sent to the server: checked gives 1, unchecked
     * gives 0.
     */
    protected int getPrivacyFromChecked(boolean isPrivacy) {
        if (isPrivacy) {
            return 1;
        } else {
            return 0;
        }
    }


    public boolean isChangeOverflow() {
        return isChangeOverflow;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"==onCreate() ------------ProfileSetupFragment");
        Bundle  bundle = getArguments();
        context = (BaseActionBarActivity) this.getActivity();
        // The flow controller swaps screens into the profile_fragment_content container. It is
        // created here because it needs the host activity.
        flowController = new ProfileFragmentFlowController(context, R.id.profile_fragment_content);
        if (bundle != null) {
            this.isChangeOverflow = bundle.getBoolean("IsChangeOverflow");

        }
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        // The bus registration here is undone by the unregister call in onDestroy.
        PrometheusBus.main.register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated only when the host reports page index 3 as current; on any other
        // page the fragment adds no items.
        if (((HomeStoryActivity) getActivity()).getCurrentPageIndex() != 3) {
            Log.d(TAG, "not user visible");
            return;
        }
        getActivity().getMenuInflater().inflate(R.menu.profile, menu);
    }

    OnClickListener createProfileListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

           updateProfile();

        }
    };

    /**
     * Stores the toggle state in privacySettingValue, which is read when the request body is
     * built.
     */
    ProfileToggleView.OnProfileToggleViewChangeListener enableSettingPrivacyListner = new ProfileToggleView.OnProfileToggleViewChangeListener() {

        @Override
        public void onCheckedChange(ProfileToggleView v, boolean isCheck) {
            int privacyValue = getPrivacyFromChecked(isCheck);
            privacySettingValue = privacyValue;

        }
    };

    private RequestListener<ProfileRequestX> updateProfileListener = new RequestListener<ProfileRequestX>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress(getActivity());
            // The cast expects every error for this request to be a ShineRequestError.
            ShineRequestError shineError = (ShineRequestError) error;
            if (shineError.customNetworkResponse != null) {
                // An HTTP 400 is shown as an alert that the handle already exists. Any other
                // failure, including one without a custom response, gets the generic network error
                // alert.
                if (shineError.customNetworkResponse.statusCode == 400) {
                    DialogUtils.alert(getActivity(), R.string.alert_oops, R.string.alert_social_username_exist, R.string.try_again);
                    return;
                }
            }
            DialogUtils.alert(getActivity(), R.string.alert_network_error, R.string.alert_network_error_msg, R.string.alert_ok);
        }

        @Override
        public void onResponse(ProfileRequestX response) {
            // Only meta codes 1000 and 1001 apply the result; any other code is shown as an error.
            if (response.metaMessage.getCode() == 1000 || response.metaMessage.getCode() == 1001) {
                // Updates the cached current profile object field by field instead of replacing
                // it, then persists it with saveOrUpdate.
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
                ToastUtils.showToast(getActivity(), "updateProfile success");
                // Stores 1 under the preference name and key held by the two constants, which hold
                // the same string.
                SharedPreferencesUtils.sharedInstance().saveInt(
                        TAG_AND_REF, FIRSCNOUT_JSON_KEY, 1);
                ((HomeStoryActivity) context).getCustomActionBar().setBackgroundColor(getResources().getColor(R.color.transparent));
                // The profile screen is given an empty CropUri.
                Bundle bundle = new Bundle();
                bundle.putString("CropUri","");
                // The progress dialog is dismissed only after the profile, preference and action
                // bar updates are done.
                DialogUtils.dismissProgress(ProfileSetupFragment.this.getActivity());
                flowController.showProfileScreen(context, bundle);
            } else {
                DialogUtils.dismissProgress(getActivity());
                DialogUtils.alertUnexpectedError(getActivity());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "==onCreateView() ------------ProfileSetupFragment");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.misfitx_profile_setup_fragment,
                container, false);
        // The views are bound first because setUpEvent uses them.
        initViews(rootView);
        setUpEvent();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"==onDestroy() ------------ProfileSetupFragment");
        PrometheusBus.main.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        // Each menu item opens its own activity; true is returned for every item, including ones
        // matched by none of these branches.
        if (item.getItemId() == R.id.action_setting_item) {
            startActivity(new Intent(getActivity(), SettingsXActivity.class));
            UserEventManager.sharedInstance().logEvent("OpenMyProfile");
        } else if (item.getItemId() == R.id.action_setting_goal_item) {
            Intent settingGoalIntent = new Intent(getActivity(), SettingGoalActivity.class);
            startActivity(settingGoalIntent);
        }else if (item.getItemId() == R.id.action_app_galary) {
            startActivity(new Intent(getActivity(), AppGalleryActivity.class));
        }
        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
        ((HomeStoryActivity) context).getNavigationBar().setBackgroundColor(getResources().getColor(R.color.transparent));
        // onResume adds the listener again.
        if (overflowLayoutListener != null) {
            // Removes the tint listener if it is still registered and clears the field.
            removeOnGlobalLayoutListener(getActivity().getWindow().getDecorView(), overflowLayoutListener);
            overflowLayoutListener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MULTIPLY with opaque black sets every color channel of the icon to zero while keeping
        // the icon's alpha, so the icon keeps its shape and turns black.
        setOverflowButtonColor(getActivity(), new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));
    }

    public void setChangeOverflow(boolean isChangeOverflow) {
        this.isChangeOverflow = isChangeOverflow;
    }

    public interface FinishSetupDelegate {
        void isFinishSetup(boolean isFinish);
    }

    /**
     * Stores the callback in finishSetupDelegate.
     */
    public void setDelegate(FinishSetupDelegate finishSetupDelegate) {
        this.finishSetupDelegate = finishSetupDelegate;
    }

    /**
     * Both fields are lower-cased with the US locale before each check. The three checks cover the
     * cases where only the name fails, only the handle fails, or both fail, and each sets its own
     * message. For example, a valid name with an invalid handle matches only the second check and
     * shows username_invalid; when both fields are valid no message is set and the request is
     * sent.
     */
    protected void updateProfile() {
        String errorMsg = "";

        // check name and username
        if (
                !ValidateHelper.isValidName(nameEditText.getText().toString().toLowerCase(Locale.US)) &&
                        ValidateHelper.isValidUserName(userNameEditText.getText().toString().
                                toLowerCase(Locale.US))) {
            errorMsg = getString(R.string.name_invalid);
            Log.i(TAG, "errorMsg" + errorMsg);
        }
        if (!ValidateHelper.isValidUserName(
                userNameEditText.getText().toString().toLowerCase(Locale.US)) &&
                ValidateHelper.isValidName(
                        nameEditText.getText().toString().toLowerCase(Locale.US))) {
            errorMsg = getString(R.string.username_invalid);
            Log.i(TAG, "errorMsg" + errorMsg);
        }
        if (
                !ValidateHelper.isValidUserName(userNameEditText.getText().toString().
                        toLowerCase(Locale.US)) &&
                        !ValidateHelper.isValidName(
                                nameEditText.getText().toString().toLowerCase(Locale.US))) {
            errorMsg = getString(R.string.name_username_invalid);
            Log.i(TAG, "errorMsg" + errorMsg);
        }
        // Any message stops here with an alert, before the progress dialog appears or a request is
        // sent.
        if (StringUtils.isNotBlank(errorMsg)) {
            DialogUtils.alert(getActivity(), "", errorMsg, "OK");
            return;
        }
        Map<String, Object> values = getChangedPedometerValues();
        // updateProfileListener dismisses this progress dialog on success, on an unexpected meta
        // code and on a network error.
        DialogUtils.alertProgress(getActivity(), getResources().getString(R.string.loading_message));
        APIClientX.SocialAPI.updateUserProfile(values, updateProfileListener);

    }
}
