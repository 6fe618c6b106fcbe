/*
 * Shows when a user joined, in one of several child text views chosen by a styled attribute and by
 * the user's flags. init reads the joinedType and joinedTextColor attributes, inflates the child
 * layout into this frame, finds the text views and applies the first visibility. setValue then
 * either shows one of two alternate labels or formats the timestamp as a local date, fills the
 * texts and reapplies the visibility for the type. joinedTvType is read once and shared by both
 * paths.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.JoinedTvTypes;
import com.obladex.prometheus.models.ui.HomeHistoryItemInfo;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class SocialJoinedDateTextView extends FrameLayout {
    private TextView userJoinedTv;
    private TextView originalEvlariaTv;
    private TextView evlariaMetricsTv;
    private TextView joinedTv;
    private TextView requestTv;

    /**
     * Read once from the layout; init and setValue both pass it to setJoinedTvVisibility.
     */
    private int joinedTvType;
    private int joinedColor;

    public SocialJoinedDateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attri) {
        // The TypedArray is recycled after the last read, so every attribute, including the second
        // color read below, must be taken before that.
        TypedArray ta = context.obtainStyledAttributes(attri, R.styleable.JoinedTv);

        // The type defaults to 0, so userJoinedTv shows.
        joinedTvType = ta.getInteger(R.styleable.JoinedTv_joinedType, 0);
        joinedColor = ta.getColor(R.styleable.JoinedTv_joinedTextColor, Color.WHITE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this frame makes the inflated views its children, which is why the
        // findViewById calls below find them.
        inflater.inflate(R.layout.original_evlaria_text_view, this, true);

        originalEvlariaTv = (TextView) findViewById(R.id.profile_joined_date_original_evlaria_tv);
        evlariaMetricsTv = (TextView) findViewById(R.id.profile_evlaria_metrics_tv);
        joinedTv = (TextView) findViewById(R.id.profile_joined_date_normal_tv);
        requestTv = (TextView) findViewById(R.id.profile_requesst_tv);
        userJoinedTv = (TextView) findViewById(R.id.usercard_profile_joind_tv);
        // Same attribute as joinedColor, but it falls back to black here and to white for
        // userJoinedTv.
        joinedTv.setTextColor(ta.getColor(R.styleable.JoinedTv_joinedTextColor, Color.BLACK));
        ta.recycle();

        setJoinedTvVisibility(joinedTvType);
        userJoinedTv.setTextColor(joinedColor);
    }

    /**
     * Type 0 shows only userJoinedTv, FRIEND_JOINED_TYPE shows only joinedTv and
     * FRIEND_REQUEST_TYPE hides all three. Any other value leaves the current visibilities as they
     * are.
     */
    private void setJoinedTvVisibility(Integer type) {
        switch (type) {
            case 0:
                userJoinedTv.setVisibility(VISIBLE);
                requestTv.setVisibility(GONE);
                joinedTv.setVisibility(GONE);
                break;
            case JoinedTvTypes.FRIEND_JOINED_TYPE:
                userJoinedTv.setVisibility(GONE);
                requestTv.setVisibility(GONE);
                joinedTv.setVisibility(VISIBLE);
                break;
            case JoinedTvTypes.FRIEND_REQUEST_TYPE:
                userJoinedTv.setVisibility(GONE);
                requestTv.setVisibility(GONE);
                joinedTv.setVisibility(GONE);
                break;
        }
    }

    public void setValue(boolean isEvlariaMetricsUser,
                         boolean isOriginalEvlariaUser,
                         boolean isNameHidden,
                         long ts,
                         String name) {
        // The metrics flag wins over the original flag. In these two branches userJoinedTv and
        // requestTv keep their text and visibility.
        if (isEvlariaMetricsUser) {
            joinedTv.setVisibility(GONE);
            originalEvlariaTv.setVisibility(GONE);
            evlariaMetricsTv.setVisibility(VISIBLE);
        } else if (isOriginalEvlariaUser){
            joinedTv.setVisibility(GONE);
            originalEvlariaTv.setVisibility(VISIBLE);
            evlariaMetricsTv.setVisibility(GONE);
        } else {
            evlariaMetricsTv.setVisibility(GONE);
            originalEvlariaTv.setVisibility(GONE);
            // The offset is taken for the current moment in the device's default zone and passed
            // with ts to format the date in the MMMM_DD_YYYY_FORMAT pattern.
            int offset = DateUtil.getTimeZoneOffset(TimeZone.getDefault(), Calendar.getInstance().getTimeInMillis());
            String date = DateUtil.convertTimestampDateStringWithFormat(ts, offset, HomeHistoryItemInfo.MMMM_DD_YYYY_FORMAT);
            // With the name hidden, requestTv keeps its earlier text. Otherwise joinedTv gets the
            // name and a space in front of the formatted joined string.
            if (isNameHidden) {
                joinedTv.setText(PrometheusUtils.getFormatCharacters(getContext().getString(R.string.joined_from), new String[]{date}, false, 0));
                userJoinedTv.setText(PrometheusUtils.getFormatCharacters(getContext().getString(R.string.user_joined_from), new String[]{date}, false, 0));
            } else {
                joinedTv.setText(name + " " + PrometheusUtils.getFormatCharacters(getContext().getString(R.string.joined_from), new String[]{date}, false, 0));
                requestTv.setText(PrometheusUtils.getFormatCharacters(getContext().getString(R.string.friend_request_from), new String[]{date}, false, 0));
                userJoinedTv.setText(PrometheusUtils.getFormatCharacters(getContext().getString(R.string.user_joined_from), new String[]{date}, false, 0));
            }
            // Shows joinedTv again when the type calls for it, since an earlier call that took one
            // of the first two branches may have hidden it.
            setJoinedTvVisibility(joinedTvType);
        }
    }
}
