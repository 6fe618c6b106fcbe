/*
 * Asks passwords/send_reset_password_mail to send a reset mail using the caller's JSON body, and
 * keeps the email returned in the reply.
 */
package com.obladex.prometheus.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class ResetPasswordRequest extends PrometheusJsonObjectRequestX<ResetPasswordRequest>{
	@SerializedName("email")
	@Expose
	public String email;

	public ResetPasswordRequest(JSONObject jsonObj, RequestListener<ResetPasswordRequest> listener) {
		super(jsonObj, "passwords/send_reset_password_mail", null, listener);
	}

	@Override
	protected void buildResult(Object data) {
		// Stays null if the reply has no email key.
		email = ((ResetPasswordRequest)data).email;
	}



}
