package com.obladex.prometheus.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog showing one view, as wide as the screen less the margin on each side, but never wider
 * than maxWidth.
 */
public class BoundedDialog extends Dialog {

    private View contentView;
    private int maxWidth;
    private int margin;

    public BoundedDialog(Context context, View contentView, int maxWidth, int margin) {
        super(context);
        this.contentView = contentView;
        this.maxWidth = maxWidth;
        this.margin = margin;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A builder can wrap its view more than once; the dialog shown last takes it.
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        setContentView(contentView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int width = Math.min(metrics.widthPixels - 2 * margin, maxWidth);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }
}
