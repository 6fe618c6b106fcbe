package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "meta" envelope of every reply of the newer API: a result code (1000 ok, 1001 ok with the
 * server's values to merge, others are failures) and its message.
 */
public class MetaMessage {

    @Expose
    @SerializedName("code")
    private int code;

    @Expose
    @SerializedName("message")
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
