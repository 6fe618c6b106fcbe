/*
 * Settings-style help screen that offers the help actions and also edits one profile privacy flag,
 * which is saved to the server when the user leaves. onCreate reads the current profile, installs
 * Helpshift with a metadata callback, sets up the toolbar, then finds the views and attaches
 * listeners in that order. The toggle only changes editPrivacySettingValue. Leaving through the
 * toolbar arrow or the back key calls pushChangedDataToServer, which finishes at once when nothing
 * changed, and otherwise sends an update and finishes only after a success response. The feedback
 * row builds an email with a database file and debug details prepared on a background thread.
 */
package com.obladex.prometheus.help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.helpshift.HSCallable;
import com.helpshift.Helpshift;
import com.helpshift.Helpshift.ENABLE_CONTACT_US;
import com.obladex.prometheus.BaseActionBarActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.request.ProfileRequestX;
import com.obladex.prometheus.services.FileLogService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.ToastUtils;
import com.obladex.prometheus.widgets.ProfileToggleView;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineSettingItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class HelpXActivity extends BaseActionBarActivity {

    private static final String REDIRECT_TERM_OF_USE = "http://vendor.example/legal/terms_of_use";
    private static final String REDIRECT_LEGAL_PRIVACY = "http://vendor.example/legal/privacy_policy";
    private static final String REDIRECT_OUR_WEBSITE = "http://vendor.example";
    
    private Profile currentProfile;
    /**
     * Set at the end of initialViews; the update listener uses it to show and dismiss dialogs.
     */
    private Activity context;
    /**
     * 1 means sharing is on and 0 means it is off; this field follows the toggle's current state.
     */
    private int editPrivacySettingValue;
    /**
     * Privacy value the profile had when the screen opened; isProfileChanged compares the edited
     * value against it.
     */
    private int originPrivacySettingValue;

    private ShineSettingItem shineSettingMySupport;
    private ShineSettingItem shineSettingMyFeedback;
    private ShineSettingItem shineSettingMyTerms;
    private ShineSettingItem shineSettingMyContact;
    private ShineSettingItem shineSettingPrivacy;

    private FileLogService fileLogService;
    private ProfileService profileService;
    private String logFilePath;
    private String dbFilePath;
    private String[] ticketTags;
    /**
     * One-slot array shared with the metadata callback, which puts this same array object into the
     * map, so the delegate's latest write to slot 0 is what gets sent.
     */
    private String[] customTag = new String[1];
    private String[] hs_tags = { "technical", "o&s", "replacement", "general" };

    private Toolbar mToolbar;

    private ProfileToggleView privacyToggleView;

    /**
     * Routes the five rows to their actions; the feedback row here builds an email instead of
     * opening FeedbackActivity.
     */
    private View.OnClickListener onClickOnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.shine_setting_my_support:
                    showSupport();
                    break;

                case R.id.shine_setting_my_feedback:
                    sendFeedbackEmail();
                    break;

                case R.id.shine_setting_contact_us:
                    chooseTicketTag();
                    break;

                case R.id.shine_setting_terms:
                    showTermsOfUse();
                    break;

                case R.id.shine_setting_privacy:
                    showPolicy();
                    break;

                default:
                    break;
            }
        }
    };

    private void installHelpshift() {

        Helpshift.install(getApplication(), PrometheusConfig.helpshiftApiKey,
                PrometheusConfig.helpshiftDomain, PrometheusConfig.helpshiftAppId);
        Profile profile = ProfileService.getInstance().getCurrentProfile();
        logFilePath = fileLogService.createOurLogFilePath();
        dbFilePath = fileLogService.createOurDBFilePath();

        // Built once and captured by the callback, so each callback call returns this same map
        // with only "hs-tags" refreshed.
        final HashMap<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("logFilePath", logFilePath);
        metadata.put("dbFilePath", dbFilePath);
        // Name and email are set only with a current profile; blank values are kept out of the
        // metadata.
        if (null != profile) {
            String email = UserX.getCurrentUser().getEmail();
            String userName = profile.getName();
            Helpshift.setNameAndEmail(userName, email);
            if (StringUtils.isNotBlank(email)) {
                metadata.put("email", email);
            }
            if (StringUtils.isNotBlank(userName)) {
                metadata.put("userName", userName);
            }
        }

        com.helpshift.HSCallable metadataCallBack = new HSCallable() {
            public HashMap<String, Object> call() {
                // Runs each time Helpshift asks for metadata: it triggers sending the log file,
                // then attaches the current tag.
                fileLogService.sendLogFile();
                metadata.put("hs-tags", customTag);
                return metadata;
            }
        };
        Helpshift.setMetadataCallback(metadataCallBack);
        ticketTags = getResources().getStringArray(R.array.help_ticket_tags);
    }

    ShineDialogBuilder.OnClickOnShineDialog delegate = new ShineDialogBuilder.OnClickOnShineDialog() {

        @Override
        public void onClick(TextView v, int index, int tag) {
            DialogUtils.dismissAlert();
            // The tag is stored before the conversation opens, so it is in place when Helpshift
            // later requests metadata.
            customTag[0] = hs_tags[index];
            showConversation();
        }
    };

    private void chooseTicketTag() {
        DialogUtils.alertMultipleChoicesDialog(this, getResources().getString(R.string.alert_title_choose_tag), ticketTags, delegate);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_x);
        fileLogService = FileLogService.getInstance();
        profileService = ProfileService.getInstance();
        // Read once here; initialViews takes both privacy values from it, so a null profile leaves
        // both at 0 and the toggle off.
        currentProfile = profileService.getCurrentProfile();

        installHelpshift();
        setActionBar();

        initialViews();
        // Listeners are attached only after initialViews has found the views and set the toggle's
        // starting state.
        setUpEvetns();
    }

    ProfileToggleView.OnProfileToggleViewChangeListener enableSettingPrivacyListner = new ProfileToggleView.OnProfileToggleViewChangeListener() {
        @Override
        public void onCheckedChange(ProfileToggleView toggle, boolean checked) {
            // Records the new state only; nothing is sent until the user leaves the screen.
            editPrivacySettingValue = getPrivacyFromChecked(checked);
        }
    };

    /**
     * Maps checked to 1 and unchecked to 0, the reverse of judgeFromLocal.
     */
    protected int getPrivacyFromChecked(boolean checked){
        if(checked){
            return 1;
        }
        return 0;
    }

    private void initialViews() {
        shineSettingMySupport = (ShineSettingItem) findViewById(R.id.shine_setting_my_support);
        shineSettingMyFeedback = (ShineSettingItem) findViewById(R.id.shine_setting_my_feedback);
        shineSettingMyTerms = (ShineSettingItem) findViewById(R.id.shine_setting_terms);
        shineSettingMyContact = (ShineSettingItem) findViewById(R.id.shine_setting_contact_us);
        shineSettingPrivacy = (ShineSettingItem) findViewById(R.id.shine_setting_privacy);
        privacyToggleView = (ProfileToggleView) findViewById(R.id.enable_privacy_sharing);
        if (currentProfile != null) {
            originPrivacySettingValue = currentProfile.getPrivacy();
        }
        // Both values start out equal, so leaving without touching the toggle finishes without any
        // request.
        editPrivacySettingValue = originPrivacySettingValue;
        privacyToggleView.setChecked(judgeFromLocal(originPrivacySettingValue));
        context = this;
    }

    /**
     * Only exactly 1 shows the toggle on; 0 or any other stored value shows it off.
     */
    private boolean judgeFromLocal(int privacySettingValueFromLocal) {
        if (1 == privacySettingValueFromLocal) {
            return true;
        }
        return false;
    }

    private void setActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar_settings);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setTitle(R.string.help_and_about_x);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.black));
        mToolbar.setBackgroundResource(R.color.white);
        mToolbar.setNavigationIcon(R.drawable.actionbar_back_icon_settings);
        
        // The arrow goes through onBackPressed, so it uses the same save-before-leaving path as
        // the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }
    
    /**
     * Replaces the default back behaviour: the screen closes only through finish() in
     * pushChangedDataToServer or in the update listener's success branch, so with a pending change
     * it stays open until the server replies, and stays open after a failed reply.
     */
    @Override
    public void onBackPressed() {
        pushChangedDataToServer();
    }

    private RequestListener<ProfileRequestX> updateProfileListener = new RequestListener<ProfileRequestX>() {

        // The progress dialog is dismissed first. A response with status 400 gets its own alert;
        // any other failure, including one with no response, gets the generic network error.
        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress(context);
            ShineRequestError customError = (ShineRequestError) error;
            if (customError.customNetworkResponse != null && customError.customNetworkResponse.statusCode == 400) {
                DialogUtils.alert(context, R.string.alert_oops, R.string.alert_social_username_exist, R.string.try_again);
            } else {
                DialogUtils.alert(context, R.string.alert_network_error, R.string.alert_network_error_msg, R.string.alert_ok);
            }
        }

        @Override
        public void onResponse(ProfileRequestX response) {
            
            // Codes 1000 and 1001 count as success: the server's copy of the fields, privacy
            // included, is copied onto the stored current profile, which is saved before the
            // screen finishes. Any other code shows the network error and leaves the screen open.
            if(response.metaMessage.getCode() == 1000 || response.metaMessage.getCode() == 1001){
                
                Profile mProfile = ProfileService.getInstance().getCurrentProfile();
                mProfile.setServerId(response.profile.getServerId());
                mProfile.setHandle(response.profile.getHandle());
                mProfile.setLocalId(response.profile.getLocalId());
                mProfile.setUpdatedAt(response.profile.getUpdatedAt());
                mProfile.setAvatar(response.profile.getAvatar());
                mProfile.setCover(response.profile.getCover());
                mProfile.setName(response.profile.getName());
                mProfile.setPrivacy(response.profile.getPrivacy());
                
                ProfileService.getInstance().saveOrUpdate(mProfile);
                ToastUtils.showToast(getContext(), "updateProfile success");
                finish();
            } else {
                DialogUtils.alert(context, R.string.alert_network_error, R.string.alert_network_error_msg, R.string.alert_ok);
            }
            DialogUtils.dismissProgress(context);
        }
    };

    /**
     * Update payload: the edited privacy value and the current time in seconds as updatedAt, for
     * example {privacy=1, updatedAt=<now>}; LinkedHashMap keeps that key order.
     */
    private Map<String, Object> getChangedMapValues() {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("privacy", editPrivacySettingValue);
        values.put("updatedAt", DateUtil.getCurrentTimeInSeconds());
        return values;
    }

    private boolean isProfileChanged() {
        if (originPrivacySettingValue != editPrivacySettingValue) {
            return true;
        }
        return false;
    }

    /**
     * Sends the "ChangeProfile" event and the update only when the toggle value differs from the
     * original; the listener decides whether the screen then finishes.
     */
    private void pushChangedDataToServer() {
        if (isProfileChanged()) {
            UserEventManager.sharedInstance().logEvent("ChangeProfile");
            
            APIClientX.SocialAPI.updateUserProfile(getChangedMapValues(), updateProfileListener);
        }else{
            finish();
        }
    }

    private void sendFeedbackEmail() {
        // Shown before the background work starts and dismissed in onPostExecute.
        DialogUtils.alertProgress(this, R.string.loading_message);
        // Runs on a newly created single-thread executor, not AsyncTask's default serial one, so
        // this work does not queue behind other AsyncTasks.
        new AsyncTask<Void, Void, Void>() {

            private String debugInfo;
            private File dbFile;

            @Override
            protected Void doInBackground(Void... params) {
                // A failure while creating the database file is only printed; dbFile stays null
                // and the email goes out with no attachment.
                try {
                    dbFile = FileLogService.getInstance().createDbFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                debugInfo = PrometheusUtils.buildDetailInfo();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                DialogUtils.dismissProgress(HelpXActivity.this);
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/plain");
                emailIntent.setType("vnd.android.cursor.dir/email");

                String to[] = { "feedback@vendor.example" };
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject));
                // Holds zero or one file URI; the list is attached even when it is empty.
                ArrayList<Uri> files = new ArrayList<Uri>();
                if (dbFile != null) {
                    files.add(Uri.fromFile(dbFile));
                }
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                // The debug details built in the background become the email body.
                emailIntent.putExtra(Intent.EXTRA_TEXT, debugInfo);

                startActivity(emailIntent);
            }
        }.executeOnExecutor(Executors.newSingleThreadExecutor());

    }

    private static void redirectToLink(Activity context, String url) {
        PrometheusUtils.redirectToLink(context, url);
    }

    /**
     * Each row shares one listener that tells rows apart by view id; the toggle has its own
     * listener.
     */
    private void setUpEvetns() {
        shineSettingMySupport.setOnClickListener(onClickOnListener);
        shineSettingMyFeedback.setOnClickListener(onClickOnListener);
        shineSettingMyTerms.setOnClickListener(onClickOnListener);
        shineSettingMyContact.setOnClickListener(onClickOnListener);
        shineSettingPrivacy.setOnClickListener(onClickOnListener);
        privacyToggleView.setOnToggleViewChangeListener(enableSettingPrivacyListner);
    }

    private void showFeedbackPage() {
        Intent i = new Intent(this, FeedbackActivity.class);
        startActivity(i);
    }

    private void showPolicy() {
        UserEventManager.sharedInstance().logEvent("OpenPrivacyPolicy");

        redirectToLink(this, REDIRECT_LEGAL_PRIVACY);
    }

    private void showSupport() {
        UserEventManager.sharedInstance().logEvent("SendFeedback");
        HashMap<String, Object> configMap = new HashMap<String, Object>();
        configMap.put("enableContactUs", ENABLE_CONTACT_US.NEVER);
        Helpshift.showFAQs(this, configMap);
    }

    private void showTermsOfUse() {
        UserEventManager.sharedInstance().logEvent("OpenTermsAndConditions");

        redirectToLink(this, REDIRECT_TERM_OF_USE);
    }

    private void showConversation() {
        HashMap<String, Object> conf = new HashMap<String, Object>();
        conf.put("showSearchOnNewConversation", true);
        Helpshift.showConversation(this, conf);
    }

}
