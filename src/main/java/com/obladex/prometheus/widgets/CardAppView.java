/*
 * Shows one linkable integration on a card, chosen by setAppType, with a link/unlink button and an
 * edit button. Clicks go to the YoIntegrationHelper or SpotifyIntegrationHelper singleton. Linking
 * opens a login dialog or a login window. Editing shows a progress dialog and asks the helper for
 * contacts or playlists. Unlinking asks for confirmation, then sends a pedometer change to the
 * server. Results come back through the public on...Change and on...Error methods, which dismiss
 * the progress dialog and then either launch a list activity or show a toast. The context is cast
 * to Activity for every progress dialog, so it must be one.
 */
package com.obladex.prometheus.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.obladex.prometheus.ButtonTutorialActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.SpotifyPlayListActivity;
import com.obladex.prometheus.YoContactListActivity;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.enums.TutorialTypeOptions;
import com.obladex.prometheus.longconnection.LongConnectionHelper;
import com.obladex.prometheus.longconnection.SpotifyIntegrationHelper;
import com.obladex.prometheus.longconnection.YoIntegrationHelper;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.social.models.SpotifyPlayList;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.SharedPreferencesUtils;
import com.obladex.prometheus.wrapper.AlertDialogWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CardAppView extends LinearLayout implements View.OnClickListener {

	private static final String TAG = "CardAppView";

	/**
	 * Tags sent to the unlink dialog and read back in dialogDelegate; the delegate maps them to
	 * the 1 or 2 that unlinkApp takes.
	 */
	private static final int DIALOG_TAG_UNLINK_YO = 0;
	private static final int DIALOG_TAG_UNLINK_SPOTIFY = 1;

	private Context context;
	private ImageView appImg;
	private TextView appName;
	private TextView appInfo;
	private TextView linkText;
	private TextView editText;
	/**
	 * 1 and 2 select the two integrations in refreshViews, onClick and the unlink response; any
	 * other value sets no image or text.
	 */
	private int appType;
	/**
	 * Passed to the chosen helper's setCommandType just before that integration's login starts.
	 */
	private String commandType;
	/**
	 * Key of the pedometer field being cleared. It is set by unlinkApp before the request and read
	 * again in pedometerListener.onResponse, so it must keep its value until the response arrives.
	 */
	private String unlinkType;

	public CardAppView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CardAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CardAppView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true adds the inflated children to this view, which lets setupViews find
		// them with findViewById.
		mInflater.inflate(R.layout.card_app_view, this, true);

		setupViews();
		setupEvents();
	}

	/**
	 * Only toggles the button label and whether edit is visible; no helper's login state changes
	 * here.
	 */
	public void refreshStatus(boolean isLinked) {
		if (isLinked) {
			linkText.setText(R.string.unlink);
			editText.setVisibility(View.VISIBLE);
		} else {
			linkText.setText(R.string.link);
			editText.setVisibility(View.GONE);
		}
	}

	public void setCommandType(String commandType) {
		this.commandType = commandType;
	}

	public String getCommandType() {
		return commandType;
	}

	/**
	 * Needs to be called before the user can click, because onClick and the unlink response both
	 * branch on appType.
	 */
	public void setAppType(int appType) {
		this.appType = appType;
		refreshViews();
	}

	/**
	 * refreshStatus(true) is called only when the helper reports a login; otherwise the link label
	 * is left as it was.
	 */
	private void refreshViews() {
		switch (appType) {
		case 1: // Yo
			appImg.setImageResource(R.drawable.ic_yo);
			appName.setText(R.string.yo);
			appInfo.setText(R.string.yoInfo);
			if(YoIntegrationHelper.getInstance().isLogined()){
				refreshStatus(true);
			}
			break;
		case 2: // Spotify
			appImg.setImageResource(R.drawable.ic_spotify);
			appName.setText(R.string.spotify);
			appInfo.setText(R.string.spotifyInfo);
			if(SpotifyIntegrationHelper.getInstance().isLogined()){
				refreshStatus(true);
			}
			break;

		default:
			break;
		}

	}

	private void showUnlinkDialog(int appTag) {
		// Skipped while a dialog from this view is already showing, so a double tap does not stack
		// two confirmations; DialogUtils.shouldShowAlert can also block it.
		if((alertDialog == null ||! alertDialog.isShowing()) && DialogUtils.shouldShowAlert(context)){
			// Buttons are ordered no, yes. The tag comes back to dialogDelegate as its tag
			// argument.
			alertDialog = new ShineDialogBuilder(context, new String[] {context.getString(R.string.alert_no), context.getString(R.string.alert_yes)})
			.setMessage(null)
			.setTag(appTag)
			.setDelegate(dialogDelegate)
			.setTitle(context.getString(R.string.alert_title_unlink_app))
			.createWrapper();
			alertDialog.setCancelable(true);
			alertDialog.show();
		}
	}
	
	private AlertDialogWrapper alertDialog;
	/**
	 * Only the positive button does anything. It shows a progress dialog, which pedometerListener
	 * later dismisses, and then turns the tag into the appType value that unlinkApp expects.
	 */
	private ShineDialogBuilder.OnClickOnShineDialog dialogDelegate = new ShineDialogBuilder.OnClickOnShineDialog() {

		@Override
		public void onClick(TextView textView, int buttonIndex, int tag) {

			alertDialog.dismiss();
			if (buttonIndex == ShineDialogBuilder.POSITIVE_INDEX) { // Yes
				DialogUtils.alertProgress((Activity) context,R.string.loading_message);
				switch (tag) {
				case DIALOG_TAG_UNLINK_YO:
					unlinkApp(1);
					break;
				case DIALOG_TAG_UNLINK_SPOTIFY:
					unlinkApp(2);
					break;
				}
			}
		}
	};

	private void setupViews() {
		appImg = (ImageView) findViewById(R.id.appImage);
		appName = (TextView) findViewById(R.id.appName);
		appInfo = (TextView) findViewById(R.id.appInfo);
		linkText = (TextView) findViewById(R.id.link_app_bt);
		editText = (TextView) findViewById(R.id.edit_app_bt);

	}

	private void setupEvents() {
		linkText.setOnClickListener(this);
		editText.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_app_bt:
			// The progress dialog stays up until onYoContactsChange, onSpotifyPlayListChange or an
			// error callback dismisses it.
			DialogUtils.alertProgress((Activity) context,R.string.loading_message);
			switch (appType) {
			case 1: // Yo
				YoIntegrationHelper.getInstance().getYoContacts();
				break;
			case 2: // Spotify
				SpotifyIntegrationHelper.getInstance().getPlayLists(true);
				break;
			}
			break;
		case R.id.link_app_bt:
			// Link works as a toggle: if the helper is logged in it offers unlink, otherwise it
			// starts that integration's login.
			switch (appType) {
			case 1: // Yo
				if (YoIntegrationHelper.getInstance().isLogined()) {
					showUnlinkDialog(DIALOG_TAG_UNLINK_YO);
				} else {
					showYoLoginDialog();
				}
				break;
			case 2: // Spotify
				if (SpotifyIntegrationHelper.getInstance().isLogined()) {
					showUnlinkDialog(DIALOG_TAG_UNLINK_SPOTIFY);
				} else {
					// The command type is stored on the helper before the login window opens, so
					// the helper already holds it when the login starts.
					SpotifyIntegrationHelper.getInstance().setCommandType(commandType);
					SpotifyIntegrationHelper.getInstance().openLoginWindow((Activity) context);
				}
				break;
			}
			break;
		}
	}

	/*
	 * open the Yo contact list, plus the tutorial on first login
	 */
	private void goToYoContacts(ArrayList<String> userNames) {
        // The flag defaults to true. It is cleared only when the tutorial is actually launched,
        // which also requires the helper not to be logged in.
        boolean firstLogin = SharedPreferencesUtils.sharedInstance().getBoolean("button_command", "yo_first_login", true);
		Intent i = new Intent(context, YoContactListActivity.class);
		i.putStringArrayListExtra("YOCONTACTS",userNames);
		context.startActivity(i);
    	
    	// Started after the list activity, so the tutorial opens on top of it.
    	if (firstLogin && ! YoIntegrationHelper.getInstance().isLogined()) {
        	Intent tutorial = new Intent(context, ButtonTutorialActivity.class);
        	tutorial.putExtra(TutorialTypeOptions.INTENT_EXTRA_TUTORIAL_TYPE, TutorialTypeOptions.TUTORIAL_YO);
        	context.startActivity(tutorial);
        	SharedPreferencesUtils.sharedInstance().saveBoolean("button_command", "yo_first_login", false);
    	}
	}

	/**
	 * Same flow as goToYoContacts but with its own preference key. The two lists are
	 * index-aligned: name i belongs to URI i.
	 */
	private void goToSpotifyPlayListActivity(ArrayList<String> playList,ArrayList<String> playListUrs) {
        boolean firstLogin = SharedPreferencesUtils.sharedInstance().getBoolean("button_command", "spotify_first_login", true);
		Intent i = new Intent(context, SpotifyPlayListActivity.class);
		i.putStringArrayListExtra("PLAYLISTNAMES",playList);
		i.putStringArrayListExtra("PLAYLISTURIS",playListUrs);
		context.startActivity(i);
		
    	if (firstLogin && ! SpotifyIntegrationHelper.getInstance().isLogined()) {
        	Intent tutorial = new Intent(context, ButtonTutorialActivity.class);
        	tutorial.putExtra(TutorialTypeOptions.INTENT_EXTRA_TUTORIAL_TYPE, TutorialTypeOptions.TUTORIAL_SPOTIFY);
        	context.startActivity(tutorial);
        	SharedPreferencesUtils.sharedInstance().saveBoolean("button_command", "spotify_first_login", false);
    	}

	}

	public void onYoContactsChange(ArrayList<String> userNames) {
		DialogUtils.dismissProgress((Activity) context);
		goToYoContacts(userNames);
	}

	public void onSpotifyPlayListChange(List<SpotifyPlayList> lists) {
		// Splits the playlists into parallel name and URI lists in the given order; an empty list
		// still opens the activity, with empty extras.
		ArrayList<String> listNames = new ArrayList<String>();
		ArrayList<String> listUris = new ArrayList<String>();

		for (SpotifyPlayList list : lists) {
			listNames.add(list.getName());
			listUris.add(list.getUri());
		}

		DialogUtils.dismissProgress((Activity) context);
		goToSpotifyPlayListActivity(listNames,listUris);
	}

	/**
	 * When a token arrives, marks the card linked and asks the helper to fetch the user id.
	 */
	public void onSpotifyTokenChange() {
		refreshStatus(true);
		SpotifyIntegrationHelper.getInstance().spotifyGetUserId();
	}

	public void onYoTokenChange() {
		refreshStatus(true);
	}


	/**
	 * Errors from the first integration show the invalid username/passcode message; the second
	 * integration's errors show the network message.
	 */
	public void onYoError() {
		DialogUtils.dismissProgress((Activity) context);
		Toast.makeText(context, R.string.error_invalid_username_passcode, Toast.LENGTH_LONG).show();
	}

	public void onSpotifyError() {
		DialogUtils.dismissProgress((Activity) context);
		Toast.makeText(context, R.string.alert_network_error, Toast.LENGTH_LONG).show();
	}

	private void showYoLoginDialog() {
		YoLoginDialog yoDialog = new YoLoginDialog(context);
		yoDialog.show();

		yoDialog.setLoginListener(new YoLoginDialog.OnYoLoginListener() {
			@Override
			public void onYoLogin(String userName, String passcode) {
				// Sets the command type before login, the same order the second integration
				// follows.
				YoIntegrationHelper.getInstance().setCommandType(commandType);
				YoIntegrationHelper.getInstance().yoLogin(userName, passcode);
				DialogUtils.alertProgress((Activity) context,R.string.loading_message);
			}
		});
	}
	
	/**
	 * This parameter shadows the field and carries the dialog's mapping, 1 or 2.
	 */
	private void unlinkApp(int appType){
		if (appType == 1) {
			unlinkType = YoIntegrationHelper.getInstance().getCommandType();
		} else if (appType == 2) {
			unlinkType = SpotifyIntegrationHelper.getInstance().getCommandType();
		}

		Map<String, Object> valueMap = new LinkedHashMap<String, Object>();
		Log.d(TAG, "unlink button type " + unlinkType);
		// LinkedHashMap keeps insertion order, so the command key mapped to null comes first and
		// then updatedAt from the cached pedometer. For example, with command type "doublePress"
		// the map is {doublePress=null, updatedAt=cached value}.
		valueMap.put(unlinkType, null);
		valueMap.put("updatedAt", LongConnectionHelper.getInstance().getCurrentPedometer().getUpdatedAt());
		PedometerService.getInstance().putChangedValueToServer(
				pedometerListener, valueMap);
	}

	private RequestListener<PedometerRequest> pedometerListener = new RequestListener<PedometerRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			DialogUtils.dismissProgress((Activity) context);
			DialogUtils.alertNetworkError((Activity) context);
		}

		@Override
		public void onResponse(PedometerRequest response) {

			// Changes the cached pedometer in place, then saves it and sets it as current again.
			// Only doublePress and triplePress are cleared locally; any other key still gets the
			// new updatedAt.
			Pedometer newPedometer = LongConnectionHelper.getInstance().getCurrentPedometer();
			if (unlinkType.equals("doublePress")) {
				newPedometer.setDoublePress(null);
			} else if (unlinkType.equals("triplePress")) {
				newPedometer.setTriplePress(null);
			}
			newPedometer.setUpdatedAt(response.pedometer.getUpdatedAt());
			QueryManagerX.getInstance().save(newPedometer);
			LongConnectionHelper.getInstance().setCurrentPedometer(newPedometer);
			refreshStatus(false);
			
			// Reads the field appType, the card's own type, to reset the matching helper's login
			// flag, config and command type.
			if(appType == 1) {
				YoIntegrationHelper.getInstance().setLogined(false);
				YoIntegrationHelper.getInstance().setConfig(null);
				YoIntegrationHelper.getInstance().setCommandType("");
			} else if (appType == 2) {
				SpotifyIntegrationHelper.getInstance().setLogined(false);
				SpotifyIntegrationHelper.getInstance().setConfig(null);
				SpotifyIntegrationHelper.getInstance().setCommandType("");
				SpotifyIntegrationHelper.getInstance().onDestory();
			}
			
			DialogUtils.dismissProgress((Activity) context);
			// Posts a notification only while the long connection is running, then flags the
			// device for a sync.
			if (LongConnectionHelper.isLongConnectionRunning()) {
				LongConnectionHelper.getInstance().postNotification(true);
			}
			DeviceManager.getDefault().setNeedToSync(true);
			
		}
	};

}
