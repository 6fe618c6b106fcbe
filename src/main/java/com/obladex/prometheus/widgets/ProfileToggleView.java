/*
 * A clickable row with a title and an image that switches between checked and unchecked drawables,
 * both read from XML attributes. A click flips the state, redraws the image and notifies the
 * registered listener. A check-once mode keeps the row checked after its first check, so clicks
 * can no longer clear it.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class ProfileToggleView extends LinearLayout implements View.OnClickListener{
    /**
     * Called only after a user click, with the view and its new state.
     */
    public interface OnProfileToggleViewChangeListener{
        public void onCheckedChange(ProfileToggleView togglelView,boolean checked);
    }
    protected OnProfileToggleViewChangeListener listener;

    private LinearLayout container;
    private ImageView toggleButton;
    private TextView toggleTitle;

    private View line;

    private boolean isChecked = false;

    private Drawable check;

    private Drawable uncheck;
    private boolean isCheckOnce = false;
    private boolean isShowBottomLine = false;


    public ProfileToggleView(Context context) {
        super(context);
        init(context, null);
    }

    public ProfileToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ProfileToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The attributes are read by setupView before recycle, since a recycled TypedArray must not be
     * used. The whole row, not only the image, handles clicks.
     */
    public void init(Context context,AttributeSet attrs){
        TypedArray arrary = context.obtainStyledAttributes(attrs, R.styleable.ProfileToggleView);
        LayoutInflater.from(context).inflate(R.layout.widget_toggle_profile_view, this);
        setupView(arrary);
        arrary.recycle();
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Once checked with check-once enabled, every later click returns here without changing
        // state or notifying.
        if(isChecked&&isCheckOnce)return;
        isChecked = !isChecked;
        refresh();
        postChangedEvent(isChecked);
    }

    protected void postChangedEvent(boolean newValue){
        if(listener!=null){
            listener.onCheckedChange(this, newValue);
        }
    }

    public void setCheckOnce(boolean isCheckOnce){
        this.isCheckOnce = isCheckOnce;
    }


    /**
     * Changes state and redraws without notifying the listener, unlike a click.
     */
    public void setChecked(boolean isChecked){
        this.isChecked = isChecked;
        refresh();
    }

    public void setOnToggleViewChangeListener(OnProfileToggleViewChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A missing drawable attribute leaves check or uncheck null, which clears the image for that
     * state; a missing title sets null text.
     */
    public void setupView(TypedArray array){
        container = (LinearLayout) findViewById(R.id.toggle_info);
        toggleButton = (ImageView) findViewById(R.id.toggle_button);
        toggleTitle = (TextView) findViewById(R.id.toggle_title);
        line = findViewById(R.id.button_line);
        String title = array.getString(R.styleable.ProfileToggleView_profileToggleTitle);
        toggleTitle.setText(title);
        check = array.getDrawable(R.styleable.ProfileToggleView_profileCheckedDrawable);
        uncheck = array.getDrawable(R.styleable.ProfileToggleView_profileUncheckedDrawable);
        refresh();
    }

    private void refresh(){
        if(isChecked){
            toggleButton.setImageDrawable(check);
        }else{
            toggleButton.setImageDrawable(uncheck);
        }
    }

    /**
     * Hiding uses GONE, so the line takes no space.
     */
    public void showButtonLine(boolean isShow) {

        line.setVisibility(isShow? View.VISIBLE:View.GONE);
    }

}
