/*
 * ImageView subclass that only stores two integer ids, an icon id and a filled-color id, through
 * plain getters and setters. Nothing in the class reads them to change what it draws.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.widget.ImageView;

public class EvlariaXCircleImageView extends ImageView{
	
	private int iconId;
	private int filledColorId;

	public EvlariaXCircleImageView(Context context) {
		super(context);
		
	}
	
	public int getFilledColorId() {
		return filledColorId;
	}

	public int getIconId() {
		return iconId;
	}

	public void setFilledColorId(int filledColorId) {
		this.filledColorId=filledColorId;
	}

	public void setIconId(int iconId){
		this.iconId=iconId;
	}
}
