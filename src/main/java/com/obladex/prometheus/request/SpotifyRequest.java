/*
 * Holds a request to Spotify's Web API together with the fields parsed from its reply: playlists,
 * profile id and tokens. A caller builds it with a URL such as the one from buildPlayListRequest,
 * may call setToken, then calls execute to queue it. getHeaders adds the bearer token, and
 * buildResult copies the parsed reply into this instance for the listener to read.
 */
package com.obladex.prometheus.request;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.JacksonRequest;
import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.social.models.SpotifyPlayList;
import com.obladex.prometheus.utils.Strap;

import java.util.List;
import java.util.Map;

public class SpotifyRequest extends JacksonRequest<SpotifyRequest> {

    private static final String BEARER = "Bearer ";

    public static final String SPOTIFY_GET_PLAYLISTS = "https://api.spotify.com/v1/users/%s/playlists";

    public static final String SPOTIFY_GET_PROFILE = "https://api.spotify.com/v1/me";

    /**
     * Substitutes the user name into the playlists path, so "abc" yields a URL ending in
     * /users/abc/playlists; a null name becomes the text "null".
     */
    public static String buildPlayListRequest(String userName) {
        return String.format(SPOTIFY_GET_PLAYLISTS, userName);
    }


    @Expose
    @SerializedName("items")
    public List<SpotifyPlayList> playList;

    @Expose
    @SerializedName("refresh_token")
    public String refreshToken;

    @Expose
    @SerializedName("access_token")
    public String token;

    @Expose
    @SerializedName("id")
    public String userName;


    public SpotifyRequest(String url, Map<String, String> headers, RequestListener<SpotifyRequest> listener,
                     Response.ErrorListener errorListener) {
        super(url, headers, listener, errorListener);
    }


    @Override
    protected void buildResult(final Object payload) {
        // The payload must be a SpotifyRequest or the cast throws; every field is overwritten, so
        // a reply without access_token clears a token set earlier with setToken.
        final SpotifyRequest result = (SpotifyRequest) payload;
        playList = result.playList;
        userName = result.userName;
        refreshToken = result.refreshToken;
        token = result.token;
        if (playList != null) {
            Log.d("alex.kim", "play list size " + playList.size());
            // The isEmpty check keeps get(0) from throwing on an empty list.
            if (!playList.isEmpty()) {
                Log.d("alex.kim", "playlist name " + playList.get(0).getName());
                Log.d("alex.kim", "play uri" +  playList.get(0).getUri());
            }
        }
    }

    public void execute() {
        // Resetting the inherited flags lets the same instance be queued again.
        finished = false;
        delivered = false;
        // The tag is the simple class name, so every queued SpotifyRequest shares one tag that the
        // queue can cancel as a group.
        setTag(getRequestTag());
        PrometheusApi.getInstance().getRequestQueue().add(this);
    }

    private String getRequestTag() {
        return this.getClass().getSimpleName();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        super.getHeaders();
        // Starts from an empty map, so without a token no headers are sent at all.
        final Strap strap = Strap.make();
        if (null != token) {
            strap.kv("Authorization", BEARER + token);
            return strap;
        }
        return strap;
    }

    public void setToken(String globalToken) {
        this.token = globalToken;
    }


}
