/*
 * Holds a request to the Yo service's login, contacts and send endpoints, with the token and
 * contact list parsed from replies. A caller builds it with one of the URL constants, may call
 * setToken, then calls execute to queue it. getHeaders sends a JSON content type plus a bearer
 * token when one is set, and buildResult copies the parsed reply into this instance.
 */
package com.obladex.prometheus.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.JacksonRequest;
import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.utils.Strap;

import java.util.ArrayList;
import java.util.Map;

public class YoRequest extends JacksonRequest<YoRequest> {

    private static final String BEARER = "Bearer ";

    private static final String CONTENT_TYPE = "application/json";

    public static final String URI_YO_LOGIN = "https://newapi.justyo.co/rpc/login";

    public static final String URI_YO_GET_CONTACTS = "https://newapi.justyo.co/rpc/get_contacts";

    public static final String URI_YO_CONTACT = "https://newapi.justyo.co/rpc/yo";

    @Expose
    @SerializedName("tok")
    public String token;


    @Expose
    @SerializedName("contacts")
    public ArrayList<String> contactList;


    public YoRequest(String url, Map<String, String> headers, RequestListener<YoRequest> listener,
                     Response.ErrorListener errorListener) {
        super(url, headers, listener, errorListener);
    }


    @Override
    protected void buildResult(final Object payload) {
        final YoRequest result = (YoRequest) payload;
        // Every field is overwritten, so a reply without "tok" clears a token set earlier with
        // setToken.
        token = result.token;
        contactList = result.contactList;
    }

    public void execute() {
        // Resetting the inherited flags lets the same instance be queued again; the tag is the
        // simple class name, so all queued YoRequests share it.
        finished = false;
        delivered = false;
        setTag(getRequestTag());
        PrometheusApi.getInstance().getRequestQueue().add(this);
    }

    private String getRequestTag() {
        return this.getClass().getSimpleName();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        super.getHeaders();
        // Content-Type is always sent; Authorization is added only when a token is present.
        final Strap strap = Strap.make()
                .kv("Content-Type", CONTENT_TYPE);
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
