/*
 * Shows a leaderboard list whose items are handed in through setLeaderboardInfos and passed to the
 * adapter in onCreateView and refresh. newInstance stores the today flag as a fragment argument,
 * and onCreateView reads it back. Tapping a row checks the network and opens a profile dialog for
 * that row's user id and handle, along with the today flag. refresh stops the pull-to-refresh
 * spinner and gives the adapter the list currently held.
 */
package com.obladex.prometheus.fragment.social;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.models.LeaderboardItem;
import com.obladex.prometheus.social.adapters.LeaderboardListAdapter;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.List;

public class SocialLeaderBoardFragment extends AbstractSocialFragment {
    /**
     * Argument key for the today flag, kept in the arguments Bundle so the value survives fragment
     * re-creation.
     */
    private static final String LEADERBOARD_ARGS_ISTODAY = "isToday";

    private ListView listView;
    private boolean isToday = false;
    private LeaderboardListAdapter adapter;

    /**
     * Set from outside with setLeaderboardInfos; the adapter gets whatever list is held when
     * onCreateView or refresh runs.
     */
    private List<LeaderboardItem> leaderboardInfos;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            showProfileDetailDialog(position);
        }
    };

    private void initial() {
        adapter = new LeaderboardListAdapter(context, leaderboardInfos);
        listView.setAdapter(adapter);
    }

    public static AbstractSocialFragment newInstance(boolean isToday) {
        SocialLeaderBoardFragment fragment = new SocialLeaderBoardFragment();
        Bundle extras = new Bundle();
        extras.putBoolean(LEADERBOARD_ARGS_ISTODAY, isToday);
        fragment.setArguments(extras);
        return fragment;
    }

    private void showProfileDetailDialog(int position) {
        if (!PrometheusUtils.isNetworkAvailable()) {
            DialogUtils.alertNetworkError(getActivity());
            return; // Do not show dialog if network is unreachable
        }
        // The position maps straight to the adapter, as this list has no header.
        final LeaderboardItem leaderboardInfo = adapter.getItem(position);

        FragmentTransaction ft = manager.beginTransaction();

        dialogFragment = (ProfileDetailDialogFragment) manager
                .findFragmentByTag("ProfileDetailDialogFragment");
        // A dialog already under this tag is reused; a new one is built only when none is found,
        // with the row's user id and handle, no card delegate and the today flag.
        if (dialogFragment == null) {
            dialogFragment = ProfileDetailDialogFragment.newInstance(leaderboardInfo.getUserId(), leaderboardInfo.getHandle(),
                    0, false, null, 0, isToday);
        }
        if (!dialogFragment.isShowing()) {
            dialogFragment.show(manager, "ProfileDetailDialogFragment");
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_social_leaderboard, null, false);
        listView = (ListView) rootView.findViewById(R.id.social_leaderboard_listview);
        pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        listView.setOnItemClickListener(itemClickListener);
        // Reads the flag that newInstance stored, defaulting to false when the key is absent.
        isToday = getArguments().getBoolean(LEADERBOARD_ARGS_ISTODAY, false);
        initial();
        return rootView;
    }

    @Override
    public void refresh() {
        // Stops the spinner, swaps in the current list, then notifies the adapter so the rows are
        // redrawn.
        pullToRefreshLayout.setRefreshing(false);
        adapter.setLeaderboardItems(leaderboardInfos);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only stores the reference; call refresh afterwards to show the list in an existing view.
     */
    public void setLeaderboardInfos(List<LeaderboardItem> leaderboardInfos) {
        this.leaderboardInfos = leaderboardInfos;
    }
}
