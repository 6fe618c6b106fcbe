/*
 * onCreate inflates the layout and sets up the toolbar, then gives one shared click listener to
 * the four rows, which tells them apart by view id. The sign-out row builds a two-option dialog
 * with ShineDialogBuilder. The choice comes back to this activity's onClick(option, which, tag),
 * since the activity is the builder's click callback. alertDialog keeps that dialog so that a
 * later tap can see whether it is still showing and the callback can dismiss it.
 */
package com.obladex.prometheus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.help.HelpXActivity;
import com.obladex.prometheus.pushnotification.PushNotificationService;
import com.obladex.prometheus.pushnotification.SubscribeNullChannelException;
import com.obladex.prometheus.settings.ProfileSettingActvityX;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.widgets.ShineDialogBuilder;
import com.obladex.prometheus.widgets.ShineSettingItem;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

/**
 * Settings of the story home, opened from the profile menu. Each row opens its own screen, which
 * saves its changes when left: my info, units of measure, help and about. Sign out asks first.
 */
public class SettingsXActivity extends BaseActionBarActivity implements ShineDialogBuilder.OnClickOnShineDialog {

    protected static final String TAG = "SettingsXActivity";

    /**
     * Tag given to the sign-out dialog; the dialog callback signs out only when this tag comes
     * back.
     */
    protected static final int SHINE_OUT_DIALOG_TAG = 2;

    private Toolbar mToolbar;

    private ShineSettingItem myInfoItem;

    private ShineSettingItem unitsItem;

    private ShineSettingItem helpItem;

    private TextView shineoutTextView;

    /**
     * Null until the first sign-out prompt; after that it keeps the last dialog built, whether
     * showing or not.
     */
    private AlertDialogWrapper alertDialog;

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The ids match those wired in setupViews; any other id falls to default and does
            // nothing.
            switch (v.getId()) {
                case R.id.shine_setting_my_info:
                    startActivity(new Intent(SettingsXActivity.this, ProfileSettingActvityX.class));
                    // Only the my info row logs a user event when it is opened.
                    UserEventManager.sharedInstance().logEvent("OpenMyProfile");
                    break;

                case R.id.shine_setting_units:
                    startActivity(new Intent(SettingsXActivity.this, UnitChangeActivity.class));
                    break;

                case R.id.shine_setting_help:
                    startActivity(new Intent(SettingsXActivity.this, HelpXActivity.class));
                    break;

                case R.id.setting_shine_out_btn:
                    showSignOutDialog();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setActionBar and setupViews, because both look up views in
        // it.
        setContentView(R.layout.activity_settings_x);
        setActionBar();
        setupViews();
    }

    private void setActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar_settings);
        setSupportActionBar(mToolbar);
        // getSupportActionBar returns the toolbar only after the setSupportActionBar call above.
        getSupportActionBar().setTitle(R.string.settings);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.black));
        mToolbar.setBackgroundResource(R.color.white);
        mToolbar.setNavigationIcon(R.drawable.actionbar_back_icon_settings);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow behaves the same as the system back key.
                onBackPressed();
            }
        });
    }

    private void setupViews() {
        myInfoItem = (ShineSettingItem) findViewById(R.id.shine_setting_my_info);
        unitsItem = (ShineSettingItem) findViewById(R.id.shine_setting_units);
        helpItem = (ShineSettingItem) findViewById(R.id.shine_setting_help);
        shineoutTextView = (TextView) findViewById(R.id.setting_shine_out_btn);
        // All four rows share the same listener instance.
        myInfoItem.setOnClickListener(onClickListener);
        unitsItem.setOnClickListener(onClickListener);
        helpItem.setOnClickListener(onClickListener);
        shineoutTextView.setOnClickListener(onClickListener);
    }

    /**
     * A confirmation is not stacked on top of another alert that is still showing.
     */
    private void showSignOutDialog() {
        // A new dialog is built on each call. It replaces the earlier one in alertDialog only when
        // that one is no longer showing and DialogUtils.shouldShowAlert agrees.
        if (DialogUtils.shouldShowAlert(this) && !(alertDialog != null && alertDialog.isShowing())) {
            // Index 0 is cancel and 1 is sign out; onClick relies on this order.
            String[] options = new String[]{
                    getString(R.string.alert_cancel),
                    getString(R.string.alert_sign_out)};
            alertDialog = new ShineDialogBuilder(this, options)
                .setTitle(R.string.shine_out)
                .setMessage(R.string.alert_shine_out_confirm_msg)
                .setTag(SHINE_OUT_DIALOG_TAG)
                .createWrapper();
            alertDialog.show();
        }
    }

    /**
     * The options are {cancel, sign out}, so which == 1 confirms.
     */
    @Override
    public void onClick(TextView option, int which, int tag) {
        // Dismissed before the check, so cancel, or any other tag, also closes the dialog.
        alertDialog.dismiss();
        if (tag == SHINE_OUT_DIALOG_TAG && which == 1) {
            android.util.Log.i("Prometheus", "SettingsXActivity - sign out");
            UserEventManager.sharedInstance().logEvent("SignOut");

            // A null-channel failure while unsubscribing is only printed, and the logout still
            // goes ahead.
            try {
                PushNotificationService.sharedService().unsubscribeNotification(this);
            } catch (SubscribeNullChannelException e) {
                e.printStackTrace();
            }
            APIClientX.RegistrationAPI.logout(this);
        }
    }
}
