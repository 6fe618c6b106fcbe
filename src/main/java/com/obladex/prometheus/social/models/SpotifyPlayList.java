package com.obladex.prometheus.social.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One playlist of a Spotify user, as listed by the Web API ("items" of the playlists reply).
 */
public class SpotifyPlayList {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("uri")
    private String uri;

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }
}
