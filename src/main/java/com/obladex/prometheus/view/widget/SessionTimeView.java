/*
 * Binds three child views supplied by the caller, an icon and two text labels, whose ids come from
 * XML attributes, and exposes setters for their content. The ids are read in the constructor and
 * the views are looked up in onFinishInflate, so the setters only work once inflation has
 * finished.
 */
package com.obladex.prometheus.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class SessionTimeView extends RelativeLayout {
    private ImageView mIcon;
    private int mIconViewId;
    private TextView mTime;
    private int mTimeViewId;
    private TextView mTitle;
    private int mTitleViewId;

    public SessionTimeView(Context context)
    {
        // Reads no attributes, so all three view ids stay 0.
        super(context);
    }

    public SessionTimeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Zeros mean no default style attribute or style resource is applied.
        initFromAttributes(context, attrs, 0, 0);
    }

    @TargetApi(21)
    public SessionTimeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initFromAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    public SessionTimeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs, defStyleAttr, 0);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SessionTimeView, defStyleAttr, defStyleRes);
        // -1 marks a missing attribute; if any one is missing, construction is aborted below.
        this.mIconViewId = array.getResourceId(R.styleable.SessionTimeView_iconViewId, -1);
        this.mTitleViewId = array.getResourceId(R.styleable.SessionTimeView_titleViewId, -1);
        this.mTimeViewId = array.getResourceId(R.styleable.SessionTimeView_timeViewId, -1);
        if ((this.mIconViewId == -1) || (this.mTitleViewId == -1) || (this.mTimeViewId == -1)) {
            throw new IllegalArgumentException("Please specify iconViewId, titleViewId and timeViewId.");
        }
        array.recycle();
    }

    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The ids name children declared inside this view in XML, which exist only once inflation
        // reaches this point.
        this.mIcon = ((ImageView)findViewById(this.mIconViewId));
        this.mTitle = ((TextView)findViewById(this.mTitleViewId));
        this.mTime = ((TextView)findViewById(this.mTimeViewId));
    }

    public void setIcon(int resId)
    {
        // Needs onFinishInflate to have run, since mIcon is null before that.
        this.mIcon.setImageResource(resId);
    }

    public void setIcon(Drawable drawable)
    {
        this.mIcon.setImageDrawable(drawable);
    }

    public void setTime(String time)
    {
        // The time text is shown exactly as given; no formatting happens here.
        this.mTime.setText(time);
    }

    public void setTitle(int resId)
    {
        this.mTitle.setText(resId);
    }

    public void setTitle(String title)
    {
        this.mTitle.setText(title);
    }
}
