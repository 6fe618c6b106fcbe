/*
 * One page of a tutorial picks one of four bundled raw videos by the button command type and its
 * page position. onCreateView reads the command type from YoIntegrationHelper before delegating to
 * VideoFragment. getVideoPath then combines that type with position to build an android.resource
 * URI, and only the page at position 0 starts playing on resume.
 */
package com.obladex.prometheus.widgets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obladex.prometheus.R;
import com.obladex.prometheus.longconnection.YoIntegrationHelper;

public class YoTutorialFragment extends VideoFragment {
	/**
	 * Set in onCreateView; getVideoPath compares it with doublePress and triplePress.
	 */
	private String buttonType;

	@Override
	public String getVideoPath() {
		if (buttonType.equals("doublePress")) {
			switch (position) {
			case 0:
				return String.format(
						"android.resource://%s/%s",
						context.getPackageName(),
						R.raw.android_button_yo_double);
			case 1:
				return String.format(
						"android.resource://%s/%s",
						context.getPackageName(),
						R.raw.android_button_error_double);
			}
		} else if(buttonType.equals("triplePress")) {
			switch (position) {
			case 0:
				return String.format(
						"android.resource://%s/%s",
						context.getPackageName(),
						R.raw.android_button_yo_triple);
			case 1:
				return String.format(
						"android.resource://%s/%s",
						context.getPackageName(),
						R.raw.android_button_error_triple);
			}
		}
		// Any other command type or position yields an empty path.
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		buttonType = YoIntegrationHelper.getInstance().getCommandType();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the first page plays automatically on resume; other pages do not call play here.
		if (position == 0) {
			play();
		}
	}
}
