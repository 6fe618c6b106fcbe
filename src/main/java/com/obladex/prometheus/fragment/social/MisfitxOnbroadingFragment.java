/*
 * Onboarding screen hosted in HomeStoryActivity. Its single start button posts a
 * NaviToProfileEvent on the main bus. The connection flag comes from the arguments. When it is
 * notified of a user-info load, it dismisses progress and, on success, saves the current user and
 * stops observing. Then it either tells the setup delegate that setup can begin or only marks
 * itself connected. The delegate must be given through setDelegate before a successful
 * notification arrives while already connected.
 */
package com.obladex.prometheus.fragment.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.event.NaviToProfileEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.services.GlobalRequestManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.widgets.EvlariaNavigationBar;

public class MisfitxOnbroadingFragment extends Fragment implements View.OnClickListener, GlobalRequestManager.UserInfoRequestObserver {
    public static final String TAG = "MisfitxOnbroadFragment";
    private static final String ONBROADING_IS_CONNECTED = "isConnected";
    private TextView letsStartView;
    private Activity context;
    private boolean isConnected;
    private EvlariaNavigationBar navigationBar;
    private CallbackManager callbackManager;
    private RedeayToSetupDelegate setupDelegate;
    private AccessTokenTracker accessTokenTracker;

    private String facebookAccessToken;

    private void beginOnbroading() {
        // setupDelegate is set only through setDelegate. Calling this before that would use a null
        // delegate.
        setupDelegate.isReadyForSetup(true);
    }


    /**
     * The flag goes into the arguments bundle, so it is read back in onCreate, also after
     * recreation.
     */
    public static MisfitxOnbroadingFragment newInstance(boolean connect) {
        MisfitxOnbroadingFragment fragment = new MisfitxOnbroadingFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ONBROADING_IS_CONNECTED, connect);
        fragment.setArguments(bundle);
        return fragment;
    }


    private void setActionBarVisibility() {
        // Only when the navigation bar is on tab index 1 are the action bar and navigation bar
        // hidden. Other tabs leave both unchanged.
        int curIndex = navigationBar.getCurrentTabIndex();
        if (curIndex == 1) {
            ((HomeStoryActivity) context).getSupportActionBar().hide();
            navigationBar.setVisibility(View.GONE);
        }
    }


    /**
     * Only dismisses the progress dialog and shows no message.
     */
    private void showAlertError() {
        DialogUtils.dismissProgress(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The start button is the only view handled. Other ids fall through the switch with no
            // effect.
            case R.id.let_go_tv: {
                PrometheusBus.main.post(new NaviToProfileEvent());
            }
            break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a HomeStoryActivity host, or the cast fails.
        context = (HomeStoryActivity) getActivity();
        callbackManager = CallbackManager.Factory.create();
        Bundle arguments = getArguments();
        // Without arguments, isConnected keeps its default of false.
        if (arguments != null) {
            isConnected = arguments.getBoolean(ONBROADING_IS_CONNECTED);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ob_connect, null, false);
        // The start button is found in the fragment_ob_connect layout. This class uses no other
        // view from that layout.
        letsStartView = (TextView) view.findViewById(R.id.let_go_tv);
        letsStartView.setOnClickListener(this);
        // The navigation bar belongs to the host activity and is what setActionBarVisibility reads
        // and hides.
        navigationBar = ((HomeStoryActivity) getActivity()).getNavigationBar();
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "MisfitxOnbroadingFragment is onDestroy");
    }

    @Override
    public void onNotify(GlobalRequestManager.UserInfoLoadingEvent event) {
        DialogUtils.dismissProgress(context);
        // On success the observer is removed, so later loads no longer reach this fragment.
        if (event.result) {
            User.saveOrUpdate(User.getCurrentUser());
            GlobalRequestManager.getDefault().removeUserInfoRequestObserver(this);
            if (isConnected) {
                beginOnbroading();
            } else {
                // If not yet connected, the first success only sets the flag. A second success
                // notification would then begin setup.
                isConnected = true;
            }
        } else {
            // On failure the observer stays registered, so a later load still notifies this
            // fragment.
            DialogUtils.alertUnexpectedError(context);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "MisfitxOnbroadingFragment is onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "MisfitxOnbroadingFragment is onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "MisfitxOnbroadingFragment is onStop");
    }

    public void setDelegate(RedeayToSetupDelegate delegate) {
        this.setupDelegate = delegate;
    }

    public interface RedeayToSetupDelegate {
        public void isReadyForSetup(boolean isSetup);
    }
}
