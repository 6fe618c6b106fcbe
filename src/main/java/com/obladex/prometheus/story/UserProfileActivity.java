/*
 * Shows another user's profile and lets the viewer send, cancel or remove a friendship with that
 * user. onCreate reads the user id, friend status and name from the intent extras, builds the
 * views, wires the click listeners and starts one profile download behind a progress dialog. Each
 * friendship action calls a SocialAPI method with a listener that hides the progress dialog and,
 * on success, updates friendStatus, the local friend record and the button state, then posts a
 * PullToRefreshEvent so friend lists reload. friendStatus is the shared state: the click listeners
 * read it to choose an action, and the response listeners rewrite it.
 */
package com.obladex.prometheus.story;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.enums.SocialHTTPStatus;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.event.PullToRefreshEvent;
import com.obladex.prometheus.request.FriendUserInfoRequest;
import com.obladex.prometheus.request.SocialFriendshipRequest;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.request.SocialProfilesRequest;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.widgets.FloatingActionButton;
import com.obladex.prometheus.widgets.ProfileHightView;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.UserProfileCardXView;

import java.util.concurrent.atomic.AtomicInteger;

public class UserProfileActivity extends BaseFragmentActivity {

    public static final String TAG = "UserProfileActivity";
    /**
     * Intent extra keys, read in onCreate; callers must put the id and name as strings and the
     * status as an int under these exact keys.
     */
    public static final String USER_NANE = "user_name";
    public static final String USER_ID = "user_id";
    public static final String USER_HANDLE = "user_handle";
    public static final String FRIEND_STATUS = "friend_status";
    private ProfileHightView profileHightView;
    private UserProfileCardXView profileCardXView;
    private FloatingActionButton clickButton;
    private String uid;
    /**
     * Counts finished profile-download requests, success or failure; recreated at zero by each
     * downloadInfo call.
     */
    private AtomicInteger loadingStatus;
    /**
     * Number of finished requests after which the loading dialog is dismissed; with one request,
     * the first response or error closes it.
     */
    private int DATA_LOADING_REQUEST_COUNT = 1; // default is 1

    private View cancleFriendLayout;
    private int friendStatus;

    private Context mContext;
    private String friendName;

    public static final String MISTER_FIT_NAME = "Mr. Fit";
    public static final String MISS_FIT_NAME = "Ms. Fit";

    /**
     * Fills the profile card and highlights from the downloaded user info; both callbacks count
     * the request as finished.
     */
    private RequestListener<FriendUserInfoRequest> downloadFriendListener = new RequestListener<FriendUserInfoRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "download friend profile info request fail");
            updateRequestStatus();
        }

        @Override
        public void onResponse(FriendUserInfoRequest response) {
            updateRequestStatus();
            // Only a meta code of 1000 fills the views; any other code leaves them unchanged while
            // still closing the progress dialog.
            if (response.metaMessage.getCode() == 1000) {
                Log.d(TAG, "UserProfileActivityget  friend profile info successfully");
                profileCardXView.setValues(response.profile, null);
                profileHightView.setValues(response.statistics , response.profile);
                profileHightView.setTitleValues(response.profile);

            }

        }
    };

 // only set userInfo, no highlights
    private RequestListener<SocialProfilesRequest> downloadUserProfileListener = new RequestListener<SocialProfilesRequest>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "download friend profile request fail");
            updateRequestStatus();
        }
        @Override
        public void onResponse(SocialProfilesRequest response) {
            if (response.metaMessage.getCode() == 1000) {
                // download data success
                Log.d(TAG, "UserProfileActivityget UserStatics successfully");
                updateRequestStatus();
                profileCardXView.setValues(response.profile, null);
                profileHightView.setTitleValues(response.profile);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x_user_profile);
        // Extras are read before initView, because the button icon, cancel layout and button
        // visibility all depend on friendStatus and friendName.
        Bundle bundle = getIntent().getExtras();
        uid = bundle.getString(USER_ID);
        friendStatus = bundle.getInt(FRIEND_STATUS);
        friendName = bundle.getString(USER_NANE);
        initView();
        setActionBar();
        // Listeners are attached after initView, since clickButton and cancleFriendLayout are only
        // looked up there.
        setUpEvents();
        downloadInfo();

        UserEventManager.sharedInstance().logEvent("m_evlaria_account_info");

    }

    private void downloadInfo() {
        // Without a network no progress dialog is shown and loadingStatus is not created, so only
        // the error alert appears.
        if(!PrometheusUtils.isNetworkAvailable()) {
            showNetworkErrorDialog();
            return;
        }

        DialogUtils.alertProgress(this, R.string.loading_message);

        // The counter is reset before the request is sent, so the response callback always
        // increments a fresh count starting at 0.
        loadingStatus = new AtomicInteger(0);
        // get other user profile informations
        APIClientX.SocialAPI.getUsetProfileInfo(uid, downloadFriendListener);

    }

    private void initView() {
        profileCardXView = (UserProfileCardXView) findViewById(R.id.user_profile_userinfo_view);
        profileHightView = (ProfileHightView) findViewById(R.id.user_profile_highlight_container);
        clickButton = (FloatingActionButton) findViewById(R.id.user_profile_floating_button);
        setClickButtonVisible();

        cancleFriendLayout = findViewById(R.id.cancle_add_friend_layout);
        setClickButtonStatus(friendStatus);
        setCancleRequestVisibility(friendStatus);

        // Kept as a field so the delete dialog and error alerts can use it later from inside
        // listeners.
        mContext = (UserProfileActivity) getContext();
    }

    private boolean isMissfit(String friendName) {
        return MISS_FIT_NAME.equals(friendName);
    }

    private boolean isMisterfit(String friendName) {
        return MISTER_FIT_NAME.equals(friendName);
    }

    private void setActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Shows the cancel-request layout only while the viewer's own request is pending; statuses not
     * listed here, such as ignored, leave its visibility unchanged.
     */
    private void setCancleRequestVisibility(int status) {
        switch (status) {
      
            case Friend.FRIEND_STATUS_REQUESTED_FROM_ME:
                cancleFriendLayout.setVisibility(View.VISIBLE);
                break;
            case Friend.FRIEND_STATUS_NOT_REQUESTED:
            case Friend.FRIEND_STATUS_APPROVED:
            	cancleFriendLayout.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Picks the floating button icon from the status: not requested or ignored shows the add icon,
     * requested shows pending, approved shows added; any other value keeps the current image.
     */
    private void setClickButtonStatus(int status) {
        switch (status) {
       	case Friend.FRIEND_STATUS_NOT_REQUESTED: 
        case Friend.FRIEND_STATUS_IGNORED:
                clickButton.setImageResource(R.drawable.friend_not_request);
                break;
          
            case Friend.FRIEND_STATUS_REQUESTED_FROM_ME:
                clickButton.setImageResource(R.drawable.friend_pending);
                break;
            case Friend.FRIEND_STATUS_APPROVED:
                clickButton.setImageResource(R.drawable.added_friend);
                break;
        
        }
    }

    /**
     * The two fixed account names get no friendship button, so their friendship cannot be changed
     * from this screen.
     */
    private void setClickButtonVisible() {
        if (isMissfit(friendName)) {
            clickButton.setVisibility(View.GONE);
        } else if (isMisterfit(friendName)) {
            clickButton.setVisibility(View.GONE);
        } else {
            clickButton.setVisibility(View.VISIBLE);
        }
    }

    private void setUpEvents() {
        clickButton.setOnClickListener(addOrDeleteFriendLisetner);
        cancleFriendLayout.setOnClickListener(cancelFriendListener);
    }

    private void showNetworkErrorDialog() {
        DialogUtils.alert(this, getString(R.string.alert_network_error),
                getString(R.string.alert_network_error_msg), getString(R.string.alert_ok),
                new ShineDialogBuilder.OnClickOnShineDialog() {

                    @Override
                    public void onClick(TextView button, int index, int id) {
                        DialogUtils.dismissAlert();
                    }
                });
    }

    private void updateRequestStatus() {
        // Example: with a count of 1, the first callback raises loadingStatus from 0 to 1, which
        // matches and dismisses the dialog; any later call would reach 2 and do nothing.
        if (loadingStatus.incrementAndGet() == DATA_LOADING_REQUEST_COUNT) {
            DialogUtils.dismissProgress(this);
        }
    }
    
    /**
     * Repeats the fixed-name check because the click handler does not rely on the button's
     * visibility alone.
     */
    private OnClickListener addOrDeleteFriendLisetner = new OnClickListener() {

		@Override
        public void onClick(View v) {
			if (isMissfit(friendName) || isMisterfit(friendName)){
				return; 
			}

            // Ignored and not-requested statuses send a new request, and approved asks to remove
            // the friend; a pending request does nothing here and is cancelled through
            // cancleFriendLayout instead.
            switch(friendStatus){
            case Friend.FRIEND_STATUS_IGNORED:
            	addFriend(uid);
            	break;
            case Friend.FRIEND_STATUS_NOT_REQUESTED:
            	addFriend(uid);
            	break;
            case Friend.FRIEND_STATUS_APPROVED:
            	deleteFriend(uid);
            	break;
            }
        }

    };

    
    /**
     * Acts only while our own request is pending; in every other status, taps on the cancel layout
     * are ignored.
     */
    private OnClickListener cancelFriendListener = new OnClickListener() {

 		@Override
         public void onClick(View v) {
 			switch(friendStatus){
 			
             case Friend.FRIEND_STATUS_REQUESTED_FROM_ME:
             	cancleFriend(uid);
             	break;
            
             }
         }

     };
    private RequestListener<SocialFriendshipRequest> cancleFriendRequestListener = new RequestListener<SocialFriendshipRequest>() {

		@Override
        public void onResponse(SocialFriendshipRequest response) {
			DialogUtils.dismissProgress(UserProfileActivity.this);
			// After cancelling, the state goes back to not requested, and the local friend row for
			// this uid is deleted so the cached list matches the server.
			friendStatus=Friend.FRIEND_STATUS_NOT_REQUESTED;
            QueryManager.getInstance().deleteFriendsByUid(uid);
            setClickButtonStatus(friendStatus); 
            // Clickable again because addFriendRequestListener disabled the button when the
            // request was sent.
            clickButton.setClickable(true);
            setCancleRequestVisibility(friendStatus);
            // force refresh friends list
            PrometheusBus.main.post(new PullToRefreshEvent());
        }

        @Override
        public void onErrorResponse(VolleyError error) {
          DialogUtils.dismissProgress(UserProfileActivity.this);  
        }
    };
    
    
    /**
     * With no network this does nothing: no progress dialog and no request.
     */
    protected void cancleFriend(String uid) {
		if(PrometheusUtils.isNetworkAvailable()) {
            DialogUtils.alertProgress(this, R.string.loading_message);
            APIClientX.SocialAPI.deleteFriendRequest(uid, cancleFriendRequestListener);
        }
		
	}


	protected void addFriend(String uid) {
        if(PrometheusUtils.isNetworkAvailable()) {
            DialogUtils.alertProgress(this, R.string.loading_message);
            APIClientX.SocialAPI.createFriendRequest(uid, addFriendRequestListener);
        }
    }

    /**
     * On success, records a pending outgoing request both in friendStatus and as a saved Friend
     * row, so other screens reading the local store see it.
     */
    private RequestListener<SocialFriendshipRequest> addFriendRequestListener = new RequestListener<SocialFriendshipRequest>() {

        @Override
        public void onResponse(SocialFriendshipRequest response) {
            DialogUtils.dismissProgress(UserProfileActivity.this);
            friendStatus=Friend.FRIEND_STATUS_REQUESTED_FROM_ME;
            Friend friend = new Friend();
            friend.setUid(uid);
            friend.setStatus(Friend.FRIEND_STATUS_REQUESTED_FROM_ME);
            QueryManager.getInstance().save(friend);
            setClickButtonStatus(friendStatus); 
            // The button is disabled while the request is pending; only cancleFriendLayout can
            // change the state until a cancel succeeds.
            clickButton.setClickable(false);
            setCancleRequestVisibility(friendStatus);
            // force refresh friends list
            PrometheusBus.main.post(new PullToRefreshEvent());
        }

        @Override
        public void onErrorResponse(VolleyError error) {
          DialogUtils.dismissProgress(UserProfileActivity.this);  
        }
    };
    
    
    /**
     * Only asks for confirmation; the remove request is sent from deleteDialogListener once the
     * user confirms.
     */
    protected void deleteFriend(final String uid) {
        String title = mContext.getString(R.string.remove_friend);
        String message = mContext.getString(R.string.remove_friend_message);
        // friendName is passed as the only format argument, so the confirmation message names the
        // friend being removed.
        message = PrometheusUtils.getFormatCharacters(message, new String[]{friendName}, false, 0).toString();
        // Button order matters: index 0 is cancel and index 1 is remove, which
        // deleteDialogListener checks.
        String[] buttons = new String[]{mContext.getString(R.string.alert_cancel), mContext.getString(R.string.remove)};
        DialogUtils.alert(mContext, title, message, buttons, deleteDialogListener);    
        
    }
    private ShineDialogBuilder.OnClickOnShineDialog deleteDialogListener = new ShineDialogBuilder.OnClickOnShineDialog() {

        @Override
        public void onClick(TextView button, int index, int id) {
            // Index 1 is the remove button; any other index just closes the alert without a
            // request.
            if(index == 1) {
                if(PrometheusUtils.isNetworkAvailable()) {
                    DialogUtils.alertProgress((UserProfileActivity) getContext(), R.string.loading_message);
                    APIClientX.SocialAPI.removeFriend(uid, removeFriendRequestListener);
                } else {
                    DialogUtils.alertNetworkError((UserProfileActivity) getContext());
                }
            } else {
                DialogUtils.dismissAlert();
            }
        }
    };
    
    /**
     * On success, the friendship is removed from friendStatus and from the local store, and the
     * confirmation alert is closed after the progress dialog.
     */
    private RequestListener<SocialFriendshipRequest> removeFriendRequestListener = new RequestListener<SocialFriendshipRequest>() {

        @Override
        public void onResponse(SocialFriendshipRequest response) {
            DialogUtils.dismissProgress((UserProfileActivity) getContext());
			friendStatus=Friend.FRIEND_STATUS_NOT_REQUESTED;
            QueryManager.getInstance().deleteFriendsByUid(uid);
            setClickButtonStatus(friendStatus); 
            // The cancel layout visibility is not changed here, since the approved state this
            // starts from already had it hidden.
            clickButton.setClickable(true);
            DialogUtils.dismissAlert();
            // force refresh friends list
            PrometheusBus.main.post(new PullToRefreshEvent());
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress((UserProfileActivity) getContext());
            // The error is cast to ShineRequestError to read the server's HTTP status, so the
            // listener assumes errors from removeFriend arrive as that type.
            ShineRequestError shineError = (ShineRequestError) error;
            // A not-yet-friended status gets a specific alert; a missing response or any other
            // code falls back to the generic network error alert.
            if(shineError.customNetworkResponse != null
                    && shineError.customNetworkResponse.statusCode == SocialHTTPStatus.ERR_NOT_FRIENDED_YET) {
                DialogUtils.alert(mContext, R.string.alert_oops,
                        R.string.alert_social_not_your_friend, R.string.try_again);
            } else {
                DialogUtils.alert(mContext, R.string.alert_network_error,
                        R.string.alert_network_error_msg, R.string.alert_ok);
            }
        }
    };
	
}
