/*
 * Runs a two-step onboarding: step 1 edits the social profile and step 2 adds friends. The step
 * field picks the fragment in navigateToFragment. The cancel label steps back and finishes below
 * step 1, while the next label either triggers the profile fragment's update or ends the flow. The
 * profile fragment reports back through onStatusChanged, which toggles the next label or, on
 * status 2, moves to step 2 when a Facebook connection exists. Ending the flow sets
 * HomeScreenActivity.directlyNavigateFragment to the social drawer item before finishing.
 */
package com.obladex.prometheus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.obladex.prometheus.enums.OnbroadingStateOptions;
import com.obladex.prometheus.fragment.social.SocialAddFriendsFragment;
import com.obladex.prometheus.fragment.social.SocialProfileEditFragment;
import com.obladex.prometheus.social.services.SocialProfileService;

public class OnboardingActivity extends BaseFragmentActivity implements View.OnClickListener,SocialProfileEditFragment.SocialProfileEditFragmentStatusListener {

    private TextView cancelTv;
    private TextView nextTv;
    /**
     * Current step, starting at 1; it reaches 0 only when cancel is pressed on step 1, and that
     * closes the activity.
     */
    private int step = 1;
    private Fragment currentFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        setActionBar();
        setupViews();
        navigateToFragment();
        
    }
    
    private void setupViews(){
        cancelTv = (TextView)findViewById(R.id.onboarding_cancel);
        cancelTv.setOnClickListener(this);
        nextTv = (TextView)findViewById(R.id.onboarding_next);
        nextTv.setOnClickListener(this);
    }

    private void setActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(R.drawable.ic_app);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
    }
    
    private void navigateToFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment tarFragment = null;
        // On step 1 the next label reads DONE when the onboarding config is DO_NOT_CONNECTED and
        // NEXT otherwise. This activity also subscribes to the new fragment's status changes.
        if (step == 1){
            getActionBar().setTitle(R.string.profile);
            tarFragment = SocialProfileEditFragment.newInstance();
            if(SocialProfileService.getDefault().getOnboardingConfig() == OnbroadingStateOptions.DO_NOT_CONNECTED){
                nextTv.setText(R.string.done_upppercase);
            }else{
                nextTv.setText(R.string.next_upppercase);
            }
            ((SocialProfileEditFragment)tarFragment).setFragmentStatusListener(this);
        }else{
            getActionBar().setTitle(R.string.add_friend);
            tarFragment = SocialAddFriendsFragment.newInstance();
        }
        // check fragment equivalence
        if (currentFragment == null) {
            // The transaction runs only when no fragment is shown yet or the target class differs.
            // Repeating the current step keeps the existing fragment and its state, and the
            // freshly built one is dropped. The class's toString serves as the fragment tag.
            currentFragment = tarFragment;
        } else if (tarFragment != null && !(tarFragment.getClass().equals(currentFragment.getClass()))) {
            currentFragment = tarFragment;
        } else {
            return;
        }
        ft.replace(R.id.content, currentFragment, currentFragment.getClass().toString());
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to the fragment on screen before the default handling.
        if (currentFragment != null || currentFragment instanceof SocialProfileEditFragment) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.onboarding_cancel:
            // Going back from step 2 shows the profile fragment and forces the label to NEXT,
            // overriding any DONE set by navigateToFragment. Going back from step 1 makes step 0
            // and closes the activity.
            step --;
            if (step > 0){
                navigateToFragment();
                nextTv.setText(R.string.next_upppercase);
            }else{
                OnboardingActivity.this.finish();
            }
            break;
        case R.id.onboarding_next:
            // On step 1 the profile fragment's updateProfile runs; what follows depends on the
            // status it later reports to onStatusChanged.
            if (step == 1){
                ((SocialProfileEditFragment)currentFragment).updateProfile();
            }else{
                HomeScreenActivity.directlyNavigateFragment = R.id.social_drawer_tv;
                OnboardingActivity.this.finish();
            }
            break;
        }
        
    }

    @Override
    public void onStatusChanged(int status) {
        switch(status){
        case 0:
            nextTv.setEnabled(false);
            break;
        case 1:
            nextTv.setEnabled(true);
            break;
        case 2:
            // Status 2 with Facebook connected advances to the friend step and labels next DONE.
            // Without a connection, onboarding ends on the social drawer item.
            if(SocialProfileService.getDefault().isConnectedToFacebook()){
                step += 1;
                navigateToFragment();
                nextTv.setEnabled(true);
                nextTv.setText(R.string.done_upppercase);
            }else{
                HomeScreenActivity.directlyNavigateFragment = R.id.social_drawer_tv;
                OnboardingActivity.this.finish();
            }
            break;
            default: break;
        }
    }

}
