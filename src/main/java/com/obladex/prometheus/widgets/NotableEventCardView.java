/*
 * Shows one notable event as a card with a coloured background, a round icon, and title, message
 * and time texts. The constructors inflate the layout and keep the child views. Each setData
 * overload stores its arguments in fields and calls refresh, which pushes them all to the views.
 * The resource-id overload shows a local drawable. The URL overload marks the icon fully filled,
 * shows a default avatar and replaces it once the disk image cache delivers a bitmap.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.obladex.prometheus.R;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.widgets.EventCircleView.EventCircleView;

import org.apache.commons.lang3.StringUtils;

public class NotableEventCardView extends RelativeLayout
{
    private int filledColorResId;
    private String iconUrl;
    private String title;
    private String message;
    private String timeString;
    private View backgroudView;
    private EventCircleView icon;
    private TextView titleTv;
    private TextView messageTv;
    private TextView timeTv;
    /**
     * The value -1 means the icon comes from iconUrl rather than from a drawable resource, and
     * refresh branches on it.
     */
    private int iconResId;

    public NotableEventCardView(Context context)
    {
        super(context);
        setupViews(context);
    }

    public NotableEventCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupViews(context);
    }

    public EventCircleView getIcon()
    {
        return icon;
    }

    /**
     * Passing -1 here sends refresh down the URL branch, using whatever iconUrl was stored
     * earlier. This overload does not undo setFullFill(true) from the URL overload, so a reused
     * card keeps that setting.
     */
    public void setData(int filledColorResId, int iconResId, String title, String message, String timeString)
    {
        this.filledColorResId = filledColorResId;
        this.iconResId = iconResId;
        this.title = title;
        this.message = message;
        this.timeString = timeString;
        refresh();
    }

    public void setData(int filledColorResId, String iconUrl, String title, String message, String timeString)
    {
        this.filledColorResId = filledColorResId;
        this.title = title;
        this.message = message;
        this.iconUrl = iconUrl;
        this.iconResId = -1;
        this.timeString = timeString;
        icon.setFullFill(true);
        refresh();
    }

    private void refresh()
    {
        backgroudView.setBackgroundResource(filledColorResId);

        if (iconResId != -1)
        {
            icon.setImageResource(iconResId);
        }
        else
        {
            // The default avatar goes in first. It stays while the image loads, when the URL is
            // blank, and when loading fails, since onErrorResponse does nothing.
            icon.setImageResource(R.drawable.ic_avatar_default);
            if (StringUtils.isNotBlank(iconUrl))
            {
                EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImage(iconUrl, new ImageListener()
                {

                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate)
                    {
                        // Volley's ImageLoader can call onResponse immediately with a null bitmap
                        // when the image is not cached yet, so only a non-null bitmap replaces the
                        // avatar.
                        Bitmap bitmap = response.getBitmap();
                        if (icon != null && bitmap != null)
                        {
                            icon.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                        }
                    }
                });
            }
        }
        // Both the normal and pressed button colours are set to the same red, whatever
        // filledColorResId is.
        icon.setButtonColor(getResources().getColor(R.color.misfitx_red));
        icon.setButtonColorPressed(getResources().getColor(R.color.misfitx_red));
        titleTv.setText(title);
        messageTv.setText(message);
        timeTv.setText(timeString);
    }

    private void setupViews(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.misfitx_story_notable_event_card, this, true);
        backgroudView = findViewById(R.id.notable_event_card_background);
        icon = (EventCircleView) findViewById(R.id.notable_event_card_icon);
        titleTv = (TextView) findViewById(R.id.notable_event_title_tv);
        messageTv = (TextView) findViewById(R.id.notable_event_message_tv);
        timeTv = (TextView) findViewById(R.id.notable_event_time);
    }
}
