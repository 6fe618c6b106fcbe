/*
 * Shows a horizontal, centred row of up to three blocks, each pairing a value text with a unit
 * text, all inflated from one layout in init. setUnits decides how many blocks are visible and
 * labels their units, with an optional left drawable. Either setValues overload then fills the
 * value texts of the first one to three blocks. The unit and value calls are independent, so
 * callers must keep the array lengths matched to the visible blocks. getBlock3 hands out the third
 * block so callers can change it directly.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.utils.DateUtil;

import org.apache.commons.lang3.StringUtils;

public class EvlariaXStoryNumberCard extends LinearLayout
{
    /**
     * setUnits shows or hides these three containers. In block N, tv_N1 holds the value and tv_N2
     * holds the unit.
     */
    private View block1;
    private View block2;
    private View block3;
    private TextView tv_11;
    private TextView tv_12;
    private TextView tv_21;
    private TextView tv_22;
    private TextView tv_31;
    private TextView tv_32;

    public EvlariaXStoryNumberCard(Context context)
    {
        super(context);
        init(context, null);
    }

    public EvlariaXStoryNumberCard(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.misfitx_story_card_number_layer, this, true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Top and bottom padding come from two different dimensions: the number-card padding
        // above, and the action-button margin reused below.
        int topPadding = getResources().getDimensionPixelSize(R.dimen.story_card_number_padding);
        int bottomPadding = getResources().getDimensionPixelSize(R.dimen.story_card_action_button_margin);
        this.setPadding(0, topPadding, 0, bottomPadding);
        setLayoutParams(params);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        block1 = findViewById(R.id.misfitx_number_card_block_1);
        block2 = findViewById(R.id.misfitx_number_card_block_2);
        block3 = findViewById(R.id.misfitx_number_card_block_3);
        tv_11 = (TextView) findViewById(R.id.misfitx_number_card_text_11);
        tv_12 = (TextView) findViewById(R.id.misfitx_number_card_text_12);
        tv_21 = (TextView) findViewById(R.id.misfitx_number_card_text_21);
        tv_22 = (TextView) findViewById(R.id.misfitx_number_card_text_22);
        tv_31 = (TextView) findViewById(R.id.misfitx_number_card_text_31);
        tv_32 = (TextView) findViewById(R.id.misfitx_number_card_text_32);
    }

    public View getBlock3()
    {
        return block3;
    }

    /**
     * Visibility follows units.length. With 0 all three blocks are hidden, and with 1 to 3 that
     * many blocks show from the left while the rest are hidden. Longer arrays reach the default
     * case and change nothing. units must be non-null because its length is read directly. When
     * resourceIds is non-null it needs at least as many entries as units, since each shown unit
     * text takes resourceIds[i] as its left drawable. A null resourceIds clears those drawables
     * instead.
     */
    public void setUnits(String[] units, int[] resourceIds)
    {
        switch (units.length)
        {
        case 0:
            block1.setVisibility(View.GONE);
            block2.setVisibility(View.GONE);
            block3.setVisibility(View.GONE);
            break;
        case 1:
            block1.setVisibility(View.VISIBLE);
            block2.setVisibility(View.GONE);
            block3.setVisibility(View.GONE);
            tv_12.setText(units[0]);
            if (resourceIds != null)
            {
                tv_12.setCompoundDrawablesWithIntrinsicBounds(resourceIds[0], 0, 0, 0);
            }
            else
            {
                tv_12.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            break;
        // For example, units {"km", "steps"} with null resourceIds shows blocks 1 and 2, sets the
        // two unit labels and removes any left drawable from both.
        case 2:
            block1.setVisibility(View.VISIBLE);
            block2.setVisibility(View.VISIBLE);
            block3.setVisibility(View.GONE);
            tv_12.setText(units[0]);
            tv_22.setText(units[1]);
            if (resourceIds != null)
            {
                tv_12.setCompoundDrawablesWithIntrinsicBounds(resourceIds[0], 0, 0, 0);
                tv_22.setCompoundDrawablesWithIntrinsicBounds(resourceIds[1], 0, 0, 0);
            }
            else
            {
                tv_12.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tv_22.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            break;
        case 3:
            block1.setVisibility(View.VISIBLE);
            block2.setVisibility(View.VISIBLE);
            block3.setVisibility(View.VISIBLE);
            tv_12.setText(units[0]);
            tv_22.setText(units[1]);
            tv_32.setText(units[2]);
            if (resourceIds != null)
            {
                tv_12.setCompoundDrawablesWithIntrinsicBounds(resourceIds[0], 0, 0, 0);
                tv_22.setCompoundDrawablesWithIntrinsicBounds(resourceIds[1], 0, 0, 0);
                tv_32.setCompoundDrawablesWithIntrinsicBounds(resourceIds[2], 0, 0, 0);
            }
            else
            {
                tv_12.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tv_22.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tv_32.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Fills the value texts according to the array length. One or two entries are set as given.
     * Three entries are each passed through DateUtil.converSleepCardFormatString before they are
     * shown. A null array, or any other length, leaves every text unchanged. useRib only matters
     * when the first of three entries is empty.
     */
    public void setValues(String[] values, boolean useRib)
    {
        if (values != null)
        {
            switch (values.length)
            {
            case 1:
                tv_11.setText(values[0]);
                break;
            case 2:
                tv_11.setText(values[0]);
                tv_21.setText(values[1]);
                break;
            case 3:
                if (StringUtils.isNotEmpty(values[0]))
                {
                    CharSequence short1 = DateUtil.converSleepCardFormatString(values[0], true);
                    tv_11.setText(short1);
                }
                else if (!StringUtils.isNotEmpty(values[0]))
                {
                    tv_11.setText(useRib ? "" : "0m");
                }

                // Empty second and third entries have no fallback, so tv_21 and tv_31 keep
                // whatever they showed before.
                if (StringUtils.isNotEmpty(values[1]))
                {
                    CharSequence short2 = DateUtil.converSleepCardFormatString(values[1], true);
                    tv_21.setText(short2);
                }

                if (StringUtils.isNotEmpty(values[2]))
                {
                    CharSequence short3 = DateUtil.converSleepCardFormatString(values[2], true);
                    tv_31.setText(short3);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Puts already-styled text into the first one to three value texts, chosen by array length.
     * Other lengths change nothing, and items must not be null.
     */
    public void setValues(Spannable[] items)
    {
        switch (items.length)
        {
        case 1:
            tv_11.setText(items[0]);
            break;
        case 2:
            tv_11.setText(items[0]);
            tv_21.setText(items[1]);
            break;
        case 3:
            tv_11.setText(items[0]);
            tv_21.setText(items[1]);
            tv_31.setText(items[2]);
            break;
        default:
            break;
        }
    }
}
