/*
 * Fetches basic account info from the users/info path: the user id, email and linked third
 * parties.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.social.models.ThirdParty;

import java.util.List;

public class UserInfoRequestX extends PrometheusJsonObjectRequestX<UserInfoRequestX> {

    @Expose
    @SerializedName("user_id")
    public String userId;
    
    @Expose
    @SerializedName("email")
    public String email;

    @Expose
    @SerializedName("third_parties")
    public List<ThirdParty> thirdParties;

    public UserInfoRequestX(RequestListener<UserInfoRequestX> requestListener) {
        // Sends no JSON body and no params.
        super(null, "users/info", null, requestListener);
    }
    
    @Override
    protected void buildResult(Object payload) {
        UserInfoRequestX result = (UserInfoRequestX) payload;
        // Copies the three parsed fields onto this instance; any missing from the reply become
        // null here.
        userId = result.userId;
        email = result.email;
        thirdParties = result.thirdParties;
    }
}
