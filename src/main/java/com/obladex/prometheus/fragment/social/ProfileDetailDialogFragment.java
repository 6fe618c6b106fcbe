/*
 * Dialog showing one user's profile card. With the footer enabled, it builds the world-feed card
 * from uid, friend status and delegate. Otherwise it builds the leaderboard card and reloads it by
 * handle. newInstance puts all inputs straight into fields. show() also requests the user's
 * profiles and hides the card's loading view when the reply comes; on error it alerts and
 * dismisses. canAddFriend and updateViewToFriendRequestedState read and change the card's toggle,
 * so both need the card to exist.
 */
package com.obladex.prometheus.fragment.social;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.android.volley.VolleyError;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.fragment.home.CardFactory;
import com.obladex.prometheus.social.request.SocialProfilesRequest;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.widgets.AbstractCardView;
import com.obladex.prometheus.widgets.BoundedDialog;
import com.obladex.prometheus.widgets.ProfileCardView;
import com.obladex.prometheus.wrapper.DialogFragmentWrapper;

/**
 * 用户个人资料详情视图
 */
public class ProfileDetailDialogFragment extends DialogFragmentWrapper {
    private String uid;
    private String handle;

    private boolean enabledFooter;
    private boolean isTodayView;
    private int friendStatus;
    private int tag;
    private AbstractCardView.AbstractCardDelegate delegate;

    public static ProfileDetailDialogFragment newInstance(String uid, String userName, int tag, boolean enabledFooter, AbstractCardView.AbstractCardDelegate delegate, int friendStatus, boolean isTodayView) {
        ProfileDetailDialogFragment dialog = new ProfileDetailDialogFragment();
        dialog.uid = uid;
        dialog.friendStatus = friendStatus;
        dialog.tag = tag;
        dialog.enabledFooter = enabledFooter;
        dialog.delegate = delegate;
        dialog.isTodayView = isTodayView;
        dialog.handle = userName;
        return dialog;
    }

    /**
     * True only when the toggle text equals the add-friend string exactly. customView must already
     * be a ProfileCardView, which onCreateDialog sets.
     */
    public boolean canAddFriend() {
        String btnText = getString(R.string.add_friend);
        return btnText != null && btnText.equals(((ProfileCardView) customView).getCardToggleText());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // enabledFooter alone picks the card variant. In the leaderboard variant, uid,
        // friendStatus and delegate are not passed to the card.
        if (enabledFooter) {
            customView = CardFactory.newProfileCardViewForWorldFeed(getActivity(), delegate, uid, tag, friendStatus);
        } else {

            // The leaderboard card is then reloaded using the stored handle and the today-view
            // flag.
            customView = CardFactory.newProfileCardViewForLeaderboard(getActivity(), tag, isTodayView);
            ((ProfileCardView) customView).reloadWithHandle(handle, isTodayView);
        }
        Resources res = getActivity().getResources();
        int max_width = (int) res.getDimension(R.dimen.linear_layout_max_width);
        int padding = (int) res.getDimension(R.dimen.padding3);
        return new BoundedDialog(getActivity(), customView, max_width, padding);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The dialog is shown first, then the profile request starts. Both callbacks cast
        // customView, so they depend on onCreateDialog having assigned it.
        super.show(manager, tag);
        APIClient.SocialAPI.getUserProfiles(uid, new RequestListener<SocialProfilesRequest>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ((ProfileCardView) customView).showLoadingView(false);
                DialogUtils.alertNetworkError(getActivity());
                // On error, the loading view is hidden, a network alert is shown and the dialog is
                // dismissed.
                ProfileDetailDialogFragment.this.dismiss();
            }

            // The response body is not read here. Success only hides the loading view.
            @Override
            public void onResponse(SocialProfilesRequest request) {
                ((ProfileCardView) customView).showLoadingView(false);
            }

        });
    }

    /**
     * Sets the toggle to the request-sent text and colour with the accept icon. After this,
     * canAddFriend returns false.
     */
    public void updateViewToFriendRequestedState() {
        String requestSent = getString(R.string.request_sent);
        int requestSentColor = getColor(R.color.home_normal_text_color);
        ((ProfileCardView) customView).setCardToggleValue(requestSent, requestSentColor, R.drawable.shine_ic_action_accept);
    }

}
