/*
 * Shows short toasts only when DialogUtils.shouldShowAlert allows it for the given context.
 */
package com.obladex.prometheus.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	
	public static void showToast(Context context, String text){
	    if (DialogUtils.shouldShowAlert(context)) {
	        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	    }
	}
	
	public static void showToast(Context context, int textId){
	    if (DialogUtils.shouldShowAlert(context)) {
	        // Turns the resource id into text only after the check passes.
	        Toast.makeText(context, context.getString(textId), Toast.LENGTH_SHORT).show();
	    }
	}
	
	@SuppressLint("ShowToast")
	public static void debugToast(Context context, CharSequence text, int duration){
	}
	
	public static void debugToast(Context context, int textId, int duration){
        // Needed because context.getString would throw on null; otherwise the resolved text goes
        // to the CharSequence overload.
        if(context == null){
            return;
        }
        debugToast(context, context.getString(textId), duration);
    }

    public static void debugShortToast(Context context, CharSequence text){
    }
}
