/*
 * Hosts the user-info fragment during registration and submits the resulting profile to the
 * server. Pressing next copies the fragment's input into the current profile and stamps its
 * creation time. A profile without a server id is created under a progress dialog, and navigation
 * waits for the reply. A profile that already has a server id is updated without waiting, and
 * device setup opens at once while the reply only refreshes local storage. Pressing back offers a
 * cancel or sign-out dialog whose buttons come back through onClick.
 */
package com.obladex.prometheus.registration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.ActivityFlowOptions;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.registration.fragments.UserInfoFragment;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.services.GlobalRequestManager;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

import org.apache.commons.lang3.StringUtils;

public class UserInfoActivity extends BaseNoActionBarActivity implements ShineDialogBuilder.OnClickOnShineDialog{

	public static final String TAG = "UserInfoActivity";
	private UserInfoFragment userInfoFragment;
	private AlertDialogWrapper alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Request time records are cleared each time this screen is created.
		GlobalRequestManager.getDefault().clearTimesRecord();
		setupRegistrationFragment();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	
	/**
	 * Handles the result of creating the profile on the server.
	 */
	private RequestListener<ProfileRequestX> createProfileListener = new RequestListener<ProfileRequestX>() {

		@Override
		public void onResponse(ProfileRequestX request) {
			Profile postProfile = request.postProfile;
			// Codes 1000 and 1001 both continue to device setup, 1103 logs the user out, and any
			// other code shows the server's message in an alert.
			int code = request.returnRespResult();
			if (code == 1000) {
				// Copying the server id onto the saved profile means a later Next press takes the
				// update branch instead of creating the profile again.
				postProfile.setServerId(request.profile.getServerId());
                postProfile.setUpdatedAt(request.profile.getUpdatedAt());
                ProfileService.getInstance().saveOrUpdate(postProfile);
                DialogUtils.dismissProgress(UserInfoActivity.this);
                goToDeviceSetupActivity();
			}else if(code == 1001) { //Merge the server's values into the local profile
			    // In this branch the locally stored profile is kept and the server's values are
			    // laid over it.
			    Profile localProfile = ProfileService.getInstance().getCurrentProfile();
			    localProfile.updateProfileValuesFromProfile(request.profile);
			    ProfileService.getInstance().saveOrUpdate(localProfile);
                DialogUtils.dismissProgress(UserInfoActivity.this);
                goToDeviceSetupActivity();
			} else if (request.returnRespResult() == 1103) {
				DialogUtils.dismissProgress(UserInfoActivity.this);
				APIClientX.RegistrationAPI.logout(UserInfoActivity.this);
			} else {
				DialogUtils.dismissProgress(UserInfoActivity.this);
				DialogUtils.alert(UserInfoActivity.this,
						getString(R.string.alert_oops), request.metaMessage.getMessage(),
						getString(R.string.alert_ok));
			}

		}

		@Override
		public void onErrorResponse(VolleyError error) {
		     DialogUtils.handleFailedRequest(UserInfoActivity.this, (ShineRequestError) error);
		}
	};
	
	private void goToDeviceSetupActivity() {
		ActivityFlowController controller = ActivityFlowController.sharedController();		
		controller.showScreen(this, ActivityFlowOptions.DEVICE_SETUP_ACTIVITY, true, null);
	}
	
	/**
	 * Handles the result of updating the profile on the server.
	 */
	private RequestListener<ProfileRequestX> profileUpdateListener = new RequestListener<ProfileRequestX>() {
		@Override
		public void onResponse(ProfileRequestX request) {
			Profile postProfile = request.postProfile;
			int code = request.metaMessage.getCode();
			if (code == 1000) {
				postProfile.setServerId(request.profile.getServerId());
				postProfile.setUpdatedAt(request.profile.getUpdatedAt());
				ProfileService.getInstance().saveOrUpdate(postProfile);
			}else if(code == 1001) {//Merge the server's values into the local profile
                // Unlike the create path, this merge writes into the profile that was posted
                // rather than re-reading the current one.
                Profile localProfile = postProfile;
                localProfile.updateProfileValuesFromProfile(request.profile);
                ProfileService.getInstance().saveOrUpdate(localProfile);
            }
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
		}
	};
	
	private void setupRegistrationFragment() {
		userInfoFragment = UserInfoFragment.newInstance();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_content, userInfoFragment, "Fragment-user-info");
		fragmentTransaction.commit();
	}

	@Override
	public void performPressBackBtn() {
	    // The dialog's buttons are {Cancel, Sign out}, and onClick signs out when which is 1.
	    if(DialogUtils.shouldShowAlert(this)){
	    	alertDialog = new ShineDialogBuilder(UserInfoActivity.this, new String[] {
                    getResources().getString(R.string.alert_cancel),
                    getResources().getString(R.string.alert_sign_out)})
                .setMessage(R.string.alert_leaving_so_soon_msg)
                .setTitle(R.string.alert_leaving_so_soon).createWrapper();
            alertDialog.show();
            // Closing the dialog with back or a tap outside also releases the click lock.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    unlockEvent();
                }
            });
	    }
	}

	@Override
	public void performPressNextBtn() {
		// The fragment has to write its input first, because the profile read next must include
		// it.
		userInfoFragment.saveProfile();
		Profile currentProfile = ProfileService.getInstance().getCurrentProfile();
		// The creation time is reset on every Next press, on the update path as well.
		currentProfile.setCreatedAt(DateUtil.getCurrentTimeInSeconds());
		// A blank server id means the server has never stored this profile, so it is created
		// rather than updated.
		if(StringUtils.isBlank(currentProfile.getServerId())){
			DialogUtils.alertProgress(UserInfoActivity.this, getString(R.string.loading_message));
			ProfileService.getInstance().createProfile(currentProfile, createProfileListener);
		}else{
			ProfileService.getInstance().updateProfile(currentProfile, profileUpdateListener);
			goToDeviceSetupActivity();
		}
	}

    @Override
    public void onClick(TextView textView, int which, int tag) {
        // The lock is released for any button; the null check covers a click when no dialog was
        // built.
        unlockEvent();
        if(alertDialog != null){   
            alertDialog.dismiss();
            if(which == 1)
                APIClientX.RegistrationAPI.logout(UserInfoActivity.this);
        }
    }
}
