package com.obladex.prometheus.longconnection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.ButtonCommandConfig;
import com.obladex.prometheus.request.SpotifyRequest;
import com.obladex.prometheus.social.models.SpotifyPlayList;
import com.obladex.prometheus.utils.PrometheusConfig;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Spotify for a tracker button (action type 2), the sibling of YoIntegrationHelper. The account is
 * linked through the Spotify accounts page (implicit grant): its redirect comes back to
 * LinkAppsActivity, which hands it to onNewIntent. Playlists are read and playback is driven
 * through the Web API with the token. A press plays the chosen playlist, the next press pauses,
 * the one after resumes; after the playlist changes the next press plays the new one. Results go
 * to LongConnectionHelper.onDataChange as 10 (token), 11 (playlists) and 12 (error).
 */
public class SpotifyIntegrationHelper {
	public static final String TAG = "SpotifyIntegrationHelper";
	/**
	 * Keys of the button command's action settings, as SpotifyPlayListActivity writes them.
	 */
	private static final String EXPIRATION_DATE = "expirationDate";
	private static final String TOKEN = "token";
	private static final String CANONICAL_USERNAME = "canonicalUsername";
	private static final String TOKEN_TYPE = "tokenType";
	private static final String SELECTED_PLAYLIST_URI = "selectedPlaylistURI";

	/**
	 * The redirect of the accounts page; LinkAppsActivity is declared for it.
	 */
	private static final String REDIRECT_URI = "prometheus-spotify://callback";
	private static final String CLIENT_ID_KEY = "SPOTIFY_CLIENT_ID";
	private static final String SPOTIFY_AUTHORIZE = "https://accounts.spotify.com/authorize?client_id=%s&response_type=token&redirect_uri=%s&scope=%s";
	private static final String SPOTIFY_SCOPES = "playlist-read-private user-modify-playback-state";
	private static final String SPOTIFY_PLAY = "https://api.spotify.com/v1/me/player/play";
	private static final String SPOTIFY_PAUSE = "https://api.spotify.com/v1/me/player/pause";

	private static SpotifyIntegrationHelper helper;
	private static boolean nextPlayList = true;

	private ButtonCommandConfig config;
	private String commandType;
	private String token;
	private String tokenType;
	private long expirationDate;
	private String userName;
	private String playListUri;
	private boolean isLogined = false;
	private boolean isPlaying = false;

	public static SpotifyIntegrationHelper getInstance() {
		synchronized (SpotifyIntegrationHelper.class) {
			if (helper == null)
				helper = new SpotifyIntegrationHelper();
			return helper;
		}
	}

	/**
	 * True makes the next press start the chosen playlist instead of pausing or resuming.
	 */
	public static void setNextPlayList(boolean isNext) {
		nextPlayList = isNext;
	}

	public void setCommandType(String commandType) {
		this.commandType = commandType;
	}

	public String getCommandType() {
		if (commandType == null) {
			commandType = LongConnectionHelper.getInstance().getCommandType(2);
		}
		Log.d(TAG, "get command type is " + commandType);
		return commandType;
	}

	public int getCommandTypeStringId() {
		// Any type other than doublePress maps to the triple press label.
		if (getCommandType().equals("doublePress")) {
			return R.string.double_press;
		} else {
			return R.string.triple_press;
		}
	}

	public ButtonCommandConfig getConfig() {
		if (config == null) {
			if (getCommandType().equals("doublePress")) {
				config = LongConnectionHelper.getInstance().getDoubleConfig();
			} else if (getCommandType().equals("triplePress")) {
				config = LongConnectionHelper.getInstance().getTripleConfig();
			}
		}
		return config;
	}

	public void setConfig(ButtonCommandConfig config) {
		this.config = config;
	}

	public boolean isLogined() {
		return isLogined;
	}

	public void setLogined(boolean isLogined) {
		this.isLogined = isLogined;
	}

	/**
	 * The account values come from the last login, else from the saved button command.
	 */
	public String getToken() {
		if (token == null) {
			token = (String) getSetting(TOKEN);
		}
		return token;
	}

	public String getTokenType() {
		if (tokenType == null) {
			tokenType = (String) getSetting(TOKEN_TYPE);
		}
		return tokenType;
	}

	/**
	 * In seconds since 1970; 0 when unknown.
	 */
	public long getExpirationDate() {
		if (expirationDate == 0) {
			Object value = getSetting(EXPIRATION_DATE);
			if (value instanceof Number) {
				expirationDate = ((Number) value).longValue();
			}
		}
		return expirationDate;
	}

	public String getUserName() {
		if (userName == null) {
			userName = (String) getSetting(CANONICAL_USERNAME);
		}
		return userName;
	}

	public String getPlayListUri() {
		if (playListUri == null) {
			playListUri = (String) getSetting(SELECTED_PLAYLIST_URI);
		}
		return playListUri;
	}

	public void setPlayListUri(String playListUri) {
		this.playListUri = playListUri;
	}

	private Object getSetting(String key) {
		ButtonCommandConfig config = getConfig();
		if (config == null || config.getActionSettings() == null) {
			return null;
		}
		return config.getActionSettings().get(key);
	}

	/**
	 * Opens the Spotify accounts page; the client id is SPOTIFY_CLIENT_ID of production.properties.
	 */
	public void openLoginWindow(Activity activity) {
		String clientId = PrometheusConfig.getProperties(activity).getProperty(CLIENT_ID_KEY);
		if (StringUtils.isBlank(clientId)) {
			Log.d(TAG, "no Spotify client id");
			LongConnectionHelper.getInstance().onDataChange(LongConnectionHelper.SPOTIFY_DATA_CHANGE_ERROR, null);
			return;
		}
		String url = String.format(SPOTIFY_AUTHORIZE, Uri.encode(clientId), Uri.encode(REDIRECT_URI), Uri.encode(SPOTIFY_SCOPES));
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Reads the accounts page's redirect: the token, its type and lifetime come in the fragment,
	 * a refusal as the error query parameter.
	 */
	public void onNewIntent(Intent intent) {
		Uri data = intent == null ? null : intent.getData();
		if (data == null || !data.toString().startsWith(REDIRECT_URI) || data.getQueryParameter("error") != null
				|| data.getEncodedFragment() == null) {
			Log.d(TAG, "Spotify login failed: " + data);
			LongConnectionHelper.getInstance().onDataChange(LongConnectionHelper.SPOTIFY_DATA_CHANGE_ERROR, null);
			return;
		}
		Uri fragment = Uri.parse("?" + data.getEncodedFragment());
		String accessToken = fragment.getQueryParameter("access_token");
		if (StringUtils.isEmpty(accessToken)) {
			LongConnectionHelper.getInstance().onDataChange(LongConnectionHelper.SPOTIFY_DATA_CHANGE_ERROR, null);
			return;
		}
		token = accessToken;
		tokenType = fragment.getQueryParameter("token_type");
		String expiresIn = fragment.getQueryParameter("expires_in");
		expirationDate = System.currentTimeMillis() / 1000 + (StringUtils.isNumeric(expiresIn) ? Long.parseLong(expiresIn) : 0);
		userName = null;
		LongConnectionHelper.getInstance().onDataChange(LongConnectionHelper.SPOTIFY_DATA_CHANGE_TOKEN, token);
	}

	/**
	 * Reads the user name of the account, then its playlists.
	 */
	public void spotifyGetUserId() {
		SpotifyRequest request = new SpotifyRequest(SpotifyRequest.SPOTIFY_GET_PROFILE, null, userListener, userListener);
		request.setToken(getToken());
		request.execute();
	}

	/**
	 * With fromSavedAccount the account values are read again from the saved button command.
	 */
	public void getPlayLists(boolean fromSavedAccount) {
		if (fromSavedAccount) {
			token = null;
			tokenType = null;
			expirationDate = 0;
			userName = null;
		}
		if (StringUtils.isEmpty(getUserName())) {
			spotifyGetUserId();
			return;
		}
		SpotifyRequest request = new SpotifyRequest(SpotifyRequest.buildPlayListRequest(getUserName()), null, playListListener, playListListener);
		request.setToken(getToken());
		request.execute();
	}

	public void play(Context context) {
		Log.d(TAG, "play, next playlist " + nextPlayList + ", playing " + isPlaying);
		String url = SPOTIFY_PLAY;
		String body = "{}";
		boolean willPlay = true;
		if (nextPlayList) {
			if (StringUtils.isEmpty(getPlayListUri())) {
				LongConnectionHelper.getInstance().onDataChange(LongConnectionHelper.SPOTIFY_DATA_CHANGE_ERROR, null);
				return;
			}
			try {
				body = new JSONObject().put("context_uri", getPlayListUri()).toString();
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		} else if (isPlaying) {
			url = SPOTIFY_PAUSE;
			willPlay = false;
		}
		final boolean startsPlayList = nextPlayList;
		final boolean playing = willPlay;
		RequestListener<SpotifyRequest> playerListener = new RequestListener<SpotifyRequest>() {
			@Override
			public void onResponse(SpotifyRequest result) {
				isPlaying = playing;
				if (startsPlayList) {
					nextPlayList = false;
				}
				LongConnectionHelper.getInstance().onCommandSuccess(
						LongConnectionHelper.getCommandTypeShort(getCommandType()));
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "player request failed " + error);
				LongConnectionHelper.getInstance().onDataChange(LongConnectionHelper.SPOTIFY_DATA_CHANGE_ERROR, null);
			}
		};
		SpotifyRequest request = new SpotifyRequest(url, null, playerListener, playerListener);
		request.setToken(getToken());
		request.setMethod(Request.Method.PUT);
		request.setJsonPost(body);
		request.execute();
	}

	/**
	 * Forgets the account, the playlist and the button command, so they are read again from the
	 * current device's settings.
	 */
	public void onDestory() {
		config = null;
		token = null;
		tokenType = null;
		expirationDate = 0;
		userName = null;
		playListUri = null;
		isPlaying = false;
		nextPlayList = true;
	}

	private RequestListener<SpotifyRequest> userListener = new RequestListener<SpotifyRequest>() {
		@Override
		public void onResponse(SpotifyRequest result) {
			if (StringUtils.isEmpty(result.userName)) {
				LongConnectionHelper.getInstance().onDataChange(LongConnectionHelper.SPOTIFY_DATA_CHANGE_ERROR, null);
				return;
			}
			userName = result.userName;
			getPlayLists(false);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "user request failed " + error);
			LongConnectionHelper.getInstance().onDataChange(LongConnectionHelper.SPOTIFY_DATA_CHANGE_ERROR, null);
		}
	};

	private RequestListener<SpotifyRequest> playListListener = new RequestListener<SpotifyRequest>() {
		@Override
		public void onResponse(SpotifyRequest result) {
			List<SpotifyPlayList> playLists = result.playList;
			if (playLists == null) {
				playLists = new ArrayList<SpotifyPlayList>();
			}
			LongConnectionHelper.getInstance().onDataChange(LongConnectionHelper.SPOTIFY_DATA_CHANGE_PLAYLIST, playLists);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "playlists request failed " + error);
			LongConnectionHelper.getInstance().onDataChange(LongConnectionHelper.SPOTIFY_DATA_CHANGE_ERROR, null);
		}
	};

	/**
	 * Three pages: play, pause and the error a press shows when it fails (no caption).
	 */
	public int[] getTutorialTitileIds() {
		return new int[] { R.string.spotify_tutorial_play_title,
				R.string.spotify_tutorial_pause_title,
				R.string.tutorial_error_title };
	}

	public int[] getTutorialCaptionIds() {
		return new int[] { R.string.spotify_tutorial_play_caption,
				R.string.spotify_tutorial_pause_caption,
				0 };
	}
}
