/*
 * Help and about screen made of tappable text rows, each sent by onClick to one action: Helpshift
 * FAQs with contact disabled, FeedbackActivity, a tag picker that opens a Helpshift conversation,
 * or an outside link for the terms, privacy or website page. onCreate must get FileLogService
 * before installHelpshift runs, because that method uses it to build the log and database paths it
 * registers as Helpshift metadata. The tag picker writes the chosen tag into customTag. The
 * metadata callback adds that same array to the metadata under "hs-tags" each time Helpshift
 * requests it.
 */
package com.obladex.prometheus.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.helpshift.HSCallable;
import com.helpshift.Helpshift;
import com.helpshift.Helpshift.ENABLE_CONTACT_US;
import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.services.FileLogService;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.widgets.ShineDialogBuilder;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class HelpActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final String REDIRECT_TERM_OF_USE = "http://vendor.example/legal/terms_of_use";
    private static final String REDIRECT_LEGAL_PRIVACY = "http://vendor.example/legal/privacy_policy";
    private static final String REDIRECT_OUR_WEBSITE = "http://vendor.example";

    private FileLogService fileLogService;
    private String logFilePath;
    private String dbFilePath;
    private TextView supportAndFAQsTv;
    private TextView sendFeedbackTv;
    private TextView termAndConditionsTv;
    private TextView privacyPolicyTv;
    private TextView ourWebsiteTv;
    private TextView versionTv;
    private TextView contactUsTv;
    /**
     * Labels shown in the tag picker, loaded at the end of installHelpshift; the position of the
     * tapped label is used as an index into hs_tags.
     */
    private String[] ticketTags;

    /**
     * One-slot array shared with the metadata callback, which puts this same array object into the
     * map, so whatever the delegate last wrote to slot 0 is what gets sent. Slot 0 is null until a
     * tag is chosen.
     */
    private String[] customTag = new String[1];
    /**
     * Tag values sent with a conversation, chosen by picker position; for example, tapping the
     * third label (index 2) sends "replacement".
     */
    private String[] hs_tags = { "technical", "o&s", "replacement", "general" };

    private void installHelpshift() {

        Helpshift.install(getApplication(), PrometheusConfig.helpshiftApiKey,
                PrometheusConfig.helpshiftDomain, PrometheusConfig.helpshiftAppId);
        Profile profile = ProfileService.getInstance().getCurrentProfile();
        logFilePath = fileLogService.createOurLogFilePath();
        dbFilePath = fileLogService.createOurDBFilePath();

        // Built once and captured by the callback below, so each callback call returns this same
        // map; later calls overwrite only its "hs-tags" entry.
        final HashMap<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("logFilePath", logFilePath);
        metadata.put("dbFilePath", dbFilePath);
        // Name and email are registered only when there is a current profile; a blank name or
        // email is still passed to setNameAndEmail but is left out of the metadata.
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
                // then attaches the current tag array.
                fileLogService.sendLogFile();
                metadata.put("hs-tags", customTag);
                return metadata;
            }
        };
        Helpshift.setMetadataCallback(metadataCallBack);
        // Loaded here because chooseTicketTag needs these labels for its dialog.
        ticketTags = getResources().getStringArray(R.array.help_ticket_tags);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.help_support_and_faqs_tv:
            showSupport();
            break;
        case R.id.help_send_feedback_tv:
            showFeedbackPage();
            break;
        case R.id.help_contact_us_tv:
            chooseTicketTag();
            break;
        case R.id.help_terms_and_conditions_tv:
            showTermsOfUse();
            break;
        case R.id.help_privacy_tv:
            showPolicy();
            break;
        case R.id.help_our_website_tv:
            showOurWebsite();
            break;
        default:
            break;
        }
    }

    /**
     * Handles a tap in the tag picker: it closes the dialog, stores the tag at the tapped index,
     * and only then opens the conversation, so the tag is already set when Helpshift asks for
     * metadata.
     */
    ShineDialogBuilder.OnClickOnShineDialog delegate = new ShineDialogBuilder.OnClickOnShineDialog() {

        @Override
        public void onClick(TextView v, int index, int tag) {
            DialogUtils.dismissAlert();
            customTag[0] = hs_tags[index];
            showConversation();
        }
    };

    private void chooseTicketTag() {
        DialogUtils.alertMultipleChoicesDialog(this, getResources().getString(R.string.alert_title_choose_tag), ticketTags, delegate);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Has to be assigned before installHelpshift, which calls into it right away.
        fileLogService = FileLogService.getInstance();

        installHelpshift();

        supportAndFAQsTv = (TextView) findViewById(R.id.help_support_and_faqs_tv);
        sendFeedbackTv = (TextView) findViewById(R.id.help_send_feedback_tv);
        termAndConditionsTv = (TextView) findViewById(R.id.help_terms_and_conditions_tv);
        privacyPolicyTv = (TextView) findViewById(R.id.help_privacy_tv);
        ourWebsiteTv = (TextView) findViewById(R.id.help_our_website_tv);
        versionTv = (TextView) findViewById(R.id.help_version_tv);
        contactUsTv= (TextView) findViewById(R.id.help_contact_us_tv);

        supportAndFAQsTv.setOnClickListener(this);
        sendFeedbackTv.setOnClickListener(this);
        termAndConditionsTv.setOnClickListener(this);
        privacyPolicyTv.setOnClickListener(this);
        ourWebsiteTv.setOnClickListener(this);
        // The version row gets no click listener; it only shows the configured app version.
        versionTv.setText(PrometheusConfig.appVersion);
        contactUsTv.setOnClickListener(this);
    }

    private static void redirectToLink(Activity context, String url) {
        PrometheusUtils.redirectToLink(context, url);
    }

    private void showFeedbackPage() {
        Intent i = new Intent(this, FeedbackActivity.class);
        startActivity(i);
    }

    private void showOurWebsite() {
        redirectToLink(this, REDIRECT_OUR_WEBSITE);
    }

    private void showPolicy() {
        UserEventManager.sharedInstance().logEvent("OpenPrivacyPolicy");
        
        redirectToLink(this, REDIRECT_LEGAL_PRIVACY);
    }

    /**
     * Logs the "SendFeedback" event, then opens the FAQs with contact us set to NEVER; on this
     * screen, conversations are opened from the contact row through the tag picker.
     */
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
    
    /**
     * Opens a Helpshift conversation with search shown for new conversations; in this class it is
     * reached only from the tag picker delegate.
     */
    private void showConversation(){
        HashMap<String, Object> conf = new HashMap<String, Object>();
        conf.put("showSearchOnNewConversation", true);
        Helpshift.showConversation(this, conf);
    }

}
