/*
 * Sends a caller-built JSON body to the password reset path with no query parameters and copies
 * the token and both password strings back from the parsed response.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class ChangePasswordRequest extends PrometheusJsonObjectRequestX<ChangePasswordRequest> {

	@Expose
	@SerializedName(value= "token")
	public String token;
	
	@Expose
	@SerializedName(value= "new_password")
	public String newPassword;

	@Expose
	@SerializedName(value= "confirm_password")
	public String confirmPassword;
	
	public ChangePasswordRequest(JSONObject jsonRequest,
								 final RequestListener<ChangePasswordRequest> reqListener) {
		super(jsonRequest, "passwords/reset_password", null, reqListener);
	}

	@Override
	protected void buildResult(final Object data) {
		// Each field takes the response value as is, so a key missing from the response sets that
		// field to null here, whatever the request body held.
		ChangePasswordRequest response = (ChangePasswordRequest) data;
		this.token = response.token;
		this.newPassword = response.newPassword;
		this.confirmPassword = response.confirmPassword;
	}
	
}
