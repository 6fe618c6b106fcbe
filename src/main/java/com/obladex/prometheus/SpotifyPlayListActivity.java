/*
 * Shows Spotify playlist names passed in through the intent, marks the stored playlist with a
 * radio icon, and saves the chosen playlist into the device's button command when the user leaves.
 * initValues reads names and URIs as parallel lists and picks the first URI when none is stored.
 * The adapter finds the stored URI while drawing rows and records its row index. Taps move the
 * radio mark and write the URI to SpotifyIntegrationHelper at once. onBackPressed builds the
 * action settings, saves them on the current pedometer locally, and sends the changed attribute to
 * the server.
 */
package com.obladex.prometheus;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.ButtonCommandAppOptions;
import com.obladex.prometheus.longconnection.LongConnectionHelper;
import com.obladex.prometheus.longconnection.SpotifyIntegrationHelper;
import com.obladex.prometheus.models.ButtonCommandConfig;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.widgets.ListViewAdjustScrollView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpotifyPlayListActivity extends BaseFragmentActivity {
    private static final String TAG = "SpotifyPlayListActivity";
    
    private ScrollView scroll;
    
    private ListViewAdjustScrollView playLists;
    
    /**
     * Row i shows playListNames[i], and playListUris[i] is that row's playlist; the adapter and
     * the click handler both index the URI list by row position.
     */
    private ArrayList<String> playListNames;
    private ArrayList<String> playListUris;
    /**
     * The URI stored in SpotifyIntegrationHelper at start, or the first URI when none was stored;
     * the adapter compares each row's URI with it to find the initially checked row.
     */
    private String lastSelectedPlayListUri;
    /**
     * Index of the checked row, -1 until the adapter draws the stored row or a row is tapped;
     * originSelectedIndex keeps the row that was checked on first draw, so a tap can be compared
     * against it.
     */
    public int lastSelectedIndex = -1;
    public int originSelectedIndex = -1;
    
    /**
     * Becomes true through the fallback in initValues or through a tap on a row other than the
     * original, and never goes back to false; onBackPressed skips saving when logged in and this
     * is false.
     */
    private boolean playListChange = false;
    private boolean isFirstLogin = false;
    
    private ButtonCommandConfig updateConfig = new ButtonCommandConfig();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spotify_playlist);
        
        // initValues must run before setupViews, because the adapter reads playListNames,
        // playListUris and lastSelectedPlayListUri while drawing.
        initValues();
        setupActionBar();
        setupViews();
    }
    
    private void initValues() {
        playListNames = getIntent().getStringArrayListExtra("PLAYLISTNAMES");
        playListUris = getIntent().getStringArrayListExtra("PLAYLISTURIS");
        lastSelectedPlayListUri = SpotifyIntegrationHelper.getInstance().getPlayListUri();
        
        // With no stored URI and at least one playlist, the first playlist becomes the selection,
        // is written back to the helper, and is marked as a change so that leaving saves it. With
        // an empty list the URI stays null and no row is checked.
        if (lastSelectedPlayListUri == null && playListUris.size() > 0) {
            lastSelectedPlayListUri = playListUris.get(0);
            SpotifyIntegrationHelper.getInstance().setPlayListUri(lastSelectedPlayListUri);
            playListChange = true;
        }   
    }
    
    private void setupActionBar() {
        final ActionBar actionBar = getActionBar();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.action_bar_spotify, null);        
        LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);        
        // The custom bar replaces home, title and logo; its back button calls onBackPressed, so
        // the save logic runs the same way as for the system back key.
        actionBar.setCustomView(rootView, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        
        LinearLayout backBtn = (LinearLayout) rootView.findViewById(R.id.spotify_back);
        backBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });    
    }
    
    private void setupViews() {
        scroll = (ScrollView) findViewById(R.id.playlist_scroll);
        scroll.smoothScrollTo(0, 0);
        
        playLists = (ListViewAdjustScrollView) findViewById(R.id.spotify_playlist);
        SpotifyPlayListAdapter playListAdapter = new SpotifyPlayListAdapter(this, playListNames);
        playLists.setAdapter(playListAdapter);
        playLists.setDivider(null);
        playLists.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   // Tapping the row that is already checked returns early, so neither the flag
                   // nor the helper is touched.
                   if(position == lastSelectedIndex) return;

                   if(lastSelectedIndex > -1)
                   {
                      // The previous row's icon is cleared through the holder in its tag; the
                      // child index is taken as the adapter position.
                      ViewHolder holder = (ViewHolder)playLists.getChildAt(lastSelectedIndex).getTag();
                      holder.isChecked = false;
                      holder.checkIcon.setImageResource(R.drawable.spotify_radio_non_selected);
                   }
                   ViewHolder newHolder = (ViewHolder)playLists.getChildAt(position).getTag();
                   newHolder.isChecked = true;
                   newHolder.checkIcon.setImageResource(R.drawable.spotify_radio_selected);
                   lastSelectedIndex = position;
                   
                   // Tapping back to the original row does not reset a flag that an earlier tap
                   // already set.
                   if (lastSelectedIndex != originSelectedIndex) playListChange = true;
                   
                   // The helper gets the new URI immediately, with the next-playlist flag set,
                   // whether or not onBackPressed later saves it.
                   SpotifyIntegrationHelper.getInstance().setPlayListUri(playListUris.get(position));
                   SpotifyIntegrationHelper.setNextPlayList(true);
            }
        });
    }
    
    public class SpotifyPlayListAdapter extends BaseAdapter {
        private Context context;
        private List<String> list;
        /**
         * Backgrounds alternate by position, e.g. row 3 gives 3 % 2 = 1, so it is transparent. The
         * colour is set only when a row view is inflated, so a recycled view keeps the colour of
         * the row it was first made for.
         */
        private int[] colors = new int[] { R.color.white, R.color.transparent };

        public SpotifyPlayListAdapter(Context context, List<String> list) {
            this.context = context;
            this.list = list;
        }
        
        private boolean isSelected(String uri) {
            return uri.equals(lastSelectedPlayListUri);
        }
        
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows get a fresh holder stored as the view's tag; recycled views reuse their
            // tag's holder, and the holder made on this line is discarded.
            ViewHolder holder = new ViewHolder();
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.spotify_playlist_item, null);
                holder.checkIcon = (ImageView) view
                        .findViewById(R.id.check_icon);
                holder.listItemText = (TextView) view
                        .findViewById(R.id.playlist_name);
                view.setTag(holder);
                int colorPos = position % colors.length;
                view.setBackgroundResource(colors[colorPos]);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.listItemText.setText(list.get(position));
            // Selection is matched by URI, not by index. The first matching row drawn sets both
            // indexes, e.g. a stored URI at row 2 sets them to 2; later draws leave them alone
            // because the index is no longer negative.
            if (isSelected(playListUris.get(position))) {
                holder.checkIcon.setImageResource(R.drawable.spotify_radio_selected);
                holder.isChecked = true;
                if (lastSelectedIndex < 0) {
                    lastSelectedIndex = position;
                    originSelectedIndex = position;
                }
            } else{
                holder.checkIcon.setImageResource(R.drawable.spotify_radio_non_selected);
            }
            
            return view;
        }        
    }
    
    /**
     * Caches a row's icon and text views so getView and the click handler can reach them through
     * the view's tag, along with the checked flag both of them write.
     */
    public class ViewHolder{
        ImageView checkIcon;
        TextView listItemText;
        boolean isChecked = false;
    }
    
    /**
     * After the server accepts the change, copies the server's updatedAt onto the current
     * pedometer and saves it locally; onBackPressed sends that timestamp as updatedAt on the next
     * change.
     */
    private RequestListener<PedometerRequest> pedometerListener = new RequestListener<PedometerRequest>() {
        @Override
        public void onResponse(PedometerRequest response) {
            Log.d(TAG, "update pedometer onResponse");
            
            Pedometer pedometer = LongConnectionHelper.getInstance().getCurrentPedometer();
            pedometer.setUpdatedAt(response.pedometer.getUpdatedAt());
            QueryManagerX.getInstance().save(pedometer);            
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "update pedometer onErrorResponse");    
        }    
    };
    
    @Override
    public void onBackPressed() {
        // The activity finishes first, and the save below still runs in the same call.
        super.onBackPressed();
        
        // When the user is already logged in and the selection is unchanged, there is nothing to
        // save.
        if (SpotifyIntegrationHelper.getInstance().isLogined() && !playListChange) return;
        
        Pedometer currentDevice = LongConnectionHelper.getInstance().getCurrentPedometer();      
        String currentSpotifyCommand = SpotifyIntegrationHelper.getInstance().getCommandType();       
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();      
        LinkedHashMap<String, Object> actionSettings = new LinkedHashMap<String, Object>();
        
        // First-login path: builds new action settings from the helper's token data, enables a
        // SPOTIFY action, and marks the helper as logged in so later visits take the change path.
        if (!SpotifyIntegrationHelper.getInstance().isLogined()) {
            Log.d(TAG, "current spotify command type is " + currentSpotifyCommand);
            Log.d(TAG, "Spotify haven't login");
            isFirstLogin = true;
            
            actionSettings.put("expirationDate",
                    SpotifyIntegrationHelper.getInstance().getExpirationDate());
            actionSettings.put("token",
                    SpotifyIntegrationHelper.getInstance().getToken());
            actionSettings.put("canonicalUsername",
                    SpotifyIntegrationHelper.getInstance().getUserName());
            actionSettings.put("tokenType",
                    SpotifyIntegrationHelper.getInstance().getTokenType());
            // Uses the stored URI when no row has been selected by the adapter or by a tap.
            actionSettings.put("selectedPlaylistURI",
                    lastSelectedIndex > -1 ? playListUris.get(lastSelectedIndex) : lastSelectedPlayListUri);
            
            updateConfig.setActionType(ButtonCommandAppOptions.SPOTIFY);
            updateConfig.setEnable(true);
            SpotifyIntegrationHelper.getInstance().setLogined(true);
            
        }else if (playListChange) {
            // Change path: reuses the helper's stored config and its settings map, replacing only
            // selectedPlaylistURI with the checked row's URI.
            Log.d(TAG, "playlist change");
            updateConfig = SpotifyIntegrationHelper.getInstance().getConfig();
            actionSettings = updateConfig.getActionSettings();
            actionSettings.put("selectedPlaylistURI",
                    playListUris.get(lastSelectedIndex));
        }
        
        // Both paths end here. The settings go onto updateConfig, which is stored in the helper
        // and sent under the command type as key, e.g. "doublePress", together with the device's
        // updatedAt.
        updateConfig.setActionSettings(actionSettings);
        
        SpotifyIntegrationHelper.getInstance().setConfig(updateConfig);
        
        attributes.put(currentSpotifyCommand, updateConfig);
        attributes.put("updatedAt", currentDevice.getUpdatedAt());
        
        // Only doublePress and triplePress update the pedometer's own field; any other command
        // type is still sent to the server but leaves the local pedometer's fields unchanged.
        if (currentSpotifyCommand.equals("doublePress")) {
            currentDevice.setDoublePress(updateConfig);
        } else if (currentSpotifyCommand.equals("triplePress")) {
            currentDevice.setTriplePress(updateConfig);
        }
        
        // The local save and the current-pedometer update happen before the server request, whose
        // result is handled by pedometerListener.
        QueryManagerX.getInstance().save(currentDevice);
        LongConnectionHelper.getInstance().setCurrentPedometer(currentDevice);
        PedometerService.getInstance().putChangedValueToServer(pedometerListener, 
                attributes);     
        
        if (isFirstLogin) {
            // Only the first-login path asks the device manager to sync.
            DeviceManager.getDefault().setNeedToSync(true);
        } 

    }
}
