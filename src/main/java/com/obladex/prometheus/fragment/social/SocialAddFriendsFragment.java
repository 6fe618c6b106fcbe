/*
 * Lists people found by a server search, with a count line and one button that sends a friend
 * request to every row still open. onCreateView binds the views and starts the search only when
 * the network is up. The search callback turns the server's friends into wrapper rows, installs
 * the list adapter and writes the count line; offline or on error, the count reads zero and the
 * button is hidden. Row status 0 means a request can still be sent and 1 means it was sent: a
 * click moves open rows to 1, and a failed add moves the matching row back to 0.
 */
package com.obladex.prometheus.fragment.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.OnboardingActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.core.ShineRequestError;
import com.obladex.prometheus.social.adapters.SearchFriendListAdapter;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.models.FriendWrapper;
import com.obladex.prometheus.social.request.SocialFriendAddRequest;
import com.obladex.prometheus.social.request.SocialSearchFriendOnShineRequest;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.LinkedList;
import java.util.List;

public class SocialAddFriendsFragment extends Fragment implements OnClickListener {
    private RequestListener<SocialFriendAddRequest> addFriendRequestListener;
    private Button addAllBtn;
    private ListView friendsOnShineList;
    /**
     * Set in onCreate, which runs before onCreateView, so it is ready when initListView opens the
     * progress dialog and when the search callbacks close it.
     */
    private OnboardingActivity context;
    private TextView friendsInAllTv;

    /**
     * Both outcomes dismiss the progress dialog that initListView opened; on failure no adapter is
     * set and the tip shows zero.
     */
    private RequestListener<SocialSearchFriendOnShineRequest> searchFriendsOnShineListener = new RequestListener<SocialSearchFriendOnShineRequest>() {

        @Override
        public void onResponse(SocialSearchFriendOnShineRequest request) {
            LinkedList<FriendWrapper> friendWrappers = wrapFriendSearchedResult(request.friends);
            friendsOnShineList.setAdapter(new SearchFriendListAdapter(context, friendWrappers));
            // The count comes from the raw server list, so friends left out by
            // wrapFriendSearchedResult still count toward the tip and the button.
            showTheFriendsTip(request.friends);
            DialogUtils.dismissProgress(context);

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtils.dismissProgress(context);
            showTheFriendsTip(null);

        }
    };

    private void initListView() {
        if (PrometheusUtils.isNetworkAvailable()) {
            DialogUtils.alertProgress(context, R.string.loading_message);
            APIClient.SocialAPI.searchFriendsOnShine(searchFriendsOnShineListener);
        } else {
            // A null list is read as zero friends, giving the singular text and a hidden add-all
            // button.
            List<Friend> friends = null;
            showTheFriendsTip(friends);
        }

    }

    public SocialAddFriendsFragment() {
        // One listener is shared by every addFriend call from onClick, so a failure can name its
        // row only through the error's customData.
        addFriendRequestListener = new RequestListener<SocialFriendAddRequest>() {
            @Override
            public void onResponse(SocialFriendAddRequest request) {

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The request carried the friend's uid: that row, and the batch, get the add button
                // back.
                SearchFriendListAdapter adapter = (SearchFriendListAdapter) friendsOnShineList.getAdapter();
                for (FriendWrapper fw : adapter.getFriends()) {
                    // Every VolleyError is cast to ShineRequestError; uid is compared with equals,
                    // so a null customData matches no row.
                    if (fw.getFriend().getUid().equals(((ShineRequestError) error).customData)) {
                        fw.setStatus(0);
                    }
                }
                adapter.notifyDataSetChanged();
                addAllBtn.setVisibility(View.VISIBLE);
            }
        };
    }

    public static SocialAddFriendsFragment newInstance() {
        return new SocialAddFriendsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (OnboardingActivity) getActivity();
    }

    /**
     * The text is chosen by count: 0 or 1 uses number_of_friend_on_shine and 2 or more uses
     * number_of_friends_on_shine, with the count filled in as a string. For example, 3 friends
     * gives the plural text with "3" and a visible button, and 0 gives the singular text with "0"
     * and no button.
     */
    private void showTheFriendsTip(List<Friend> friends) {
        int numberOfFriendsOnShine = 0;
        if (friends != null)
            numberOfFriendsOnShine = friends.size();
        String tip = "";
        if (numberOfFriendsOnShine < 2) {
            String formatStr = getString(R.string.number_of_friend_on_shine);
            CharSequence formatCharacters = PrometheusUtils.getFormatCharacters(formatStr, new String[] { String.valueOf(numberOfFriendsOnShine) }, false, 0);
            tip = formatCharacters.toString();
        } else {
            String formatStr = getString(R.string.number_of_friends_on_shine);
            CharSequence formatCharacters = PrometheusUtils.getFormatCharacters(formatStr, new String[] { String.valueOf(numberOfFriendsOnShine) }, false, 0);
            tip = formatCharacters.toString();
        }
        friendsInAllTv.setText(tip);
        if(numberOfFriendsOnShine>0){
            addAllBtn.setVisibility(View.VISIBLE);
        }else{
            addAllBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_ob_find_friends, null, false);
        friendsOnShineList = (ListView) view.findViewById(R.id.friend_on_shine_lv);

        friendsInAllTv = (TextView) view.findViewById(R.id.ob_friends_in_all_tv);
        addAllBtn = (Button) view.findViewById(R.id.add_all_btn);
        addAllBtn.setOnClickListener(this);
        // Runs last because the offline path calls showTheFriendsTip at once, and it writes to
        // friendsInAllTv and addAllBtn, which must already be bound.
        initListView();
        return view;
    }

    /**
     * Server status maps to row status: 0 and 4 become open rows (0), 1 becomes a sent row (1),
     * and any other status is left out. For example, statuses [0, 1, 2, 4] give rows [0, 1, 0].
     */
    private LinkedList<FriendWrapper> wrapFriendSearchedResult(List<Friend> friendsFromServer) {
        LinkedList<FriendWrapper> friends = new LinkedList<FriendWrapper>();
        for (Friend friend : friendsFromServer) {
            if (friend.getStatus() == 0 || friend.getStatus() == 4) {
                friends.add(new FriendWrapper(friend, 0));
            } else if (friend.getStatus() == 1) {
                friends.add(new FriendWrapper(friend, 1));
            }

        }
        return friends;
    }

    @Override
    public void onClick(View v) {
        // Hidden first; it comes back only when a failed add resets a row.
        addAllBtn.setVisibility(View.GONE);
        // Relies on an adapter being set: the button first becomes visible only in
        // showTheFriendsTip with a nonzero count, which needs a successful search.
        SearchFriendListAdapter adapter = (SearchFriendListAdapter)friendsOnShineList.getAdapter();
        for(FriendWrapper fw : adapter.getFriends()){
            // Only open rows are sent, and they are marked 1 before any reply, so a second click
            // cannot resend them; each open row fires its own addFriend call.
            if(fw.getStatus()==0){
                fw.setStatus(1);
                APIClient.SocialAPI.addFriend(fw.getFriend().getUid(), addFriendRequestListener);
            }
        }
        // One redraw after the loop covers every row changed.
        adapter.notifyDataSetChanged();
    }

}
