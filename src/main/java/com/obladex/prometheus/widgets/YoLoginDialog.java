/*
 * A title-less login dialog with user name and password fields and a login button. onCreate sets
 * the content layout and then init looks up the fields, so they exist only once the dialog has
 * been created. A tap on login closes the dialog and then either shows a toast for an empty field
 * or passes both values to the listener.
 */
package com.obladex.prometheus.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obladex.prometheus.R;

public class YoLoginDialog extends Dialog implements View.OnClickListener{
	private EditText userName;
	private EditText passWord;
	private TextView logIn;
	/**
	 * Kept for the toast shown in onClick.
	 */
	private Context context;
	private OnYoLoginListener listener;
	
	public interface OnYoLoginListener{
		public void onYoLogin(String userName, String passWord);
	}
	
	public YoLoginDialog(Context context) {
		super(context, R.style.YoLoginDialogTheme);
		this.context = context;
	}
	
	private void init() {
		userName = (EditText) findViewById(R.id.yo_user_name);
		passWord = (EditText) findViewById(R.id.yo_password);
		logIn = (TextView) findViewById(R.id.yo_login);
		logIn.setOnClickListener(this);	
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed first, so it closes whether or not validation passes; after an
		// empty field, the dialog has to be shown again.
		dismiss();
		switch (v.getId()) {
		case R.id.yo_login:
			if(userName.getText().length() == 0 || passWord.getText().length() == 0){
				Toast.makeText(context, R.string.error_null_username_passcode, Toast.LENGTH_SHORT).show();
			}else{
				// The user name is upper-cased before it is passed on; the password is passed as
				// typed.
				listener.onYoLogin(userName.getText().toString().toUpperCase(), passWord.getText().toString());
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(0, 0);
		setContentView(R.layout.yo_dialog_login);
		init();
	}
	
	public void setLoginListener(OnYoLoginListener listener){
		this.listener = listener;
	}
}
