/*
 * Fills a shared AbstractStoryCardView with one food entry: meal title, local time, calorie
 * number, a footer naming the partner app the entry came from, and a button that collapses and
 * expands the card's details. renderFoodCard is the entry point; it resets the card, writes each
 * field and then calls the footer and click-listener helpers. The unit and value helpers build
 * matching three-slot arrays for the card's number view, with only the middle slot used. One
 * lazily created instance is shared by all callers through getDefault.
 */
package com.obladex.prometheus.story;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.story.model.FoodItem;
import com.obladex.prometheus.story.model.ui.FoodUIData;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.MathUtils;
import com.obladex.prometheus.widgets.AbstractStoryCardView;

import java.math.RoundingMode;

public class FoodStoryCardMaker {


    /**
     * Flag from the most recent renderFoodCard call, overwritten on every render.
     */
    private boolean mIsLastItem;

    private FoodStoryCardMaker() {
    }

    private static FoodStoryCardMaker sDefaultInstance;

    /**
     * Creates the single instance under the class lock, so concurrent first calls cannot create
     * two instances.
     */
    public static FoodStoryCardMaker getDefault() {
        synchronized (FoodStoryCardMaker.class) {
            if (sDefaultInstance == null) {
                sDefaultInstance = new FoodStoryCardMaker();
            }
        }
        return sDefaultInstance;
    }
    /**
     * Only the middle slot holds the calories label, matching the value array from
     * wrapActivityCardNumberValues.
     */
    private String[] getFootCardUnits(Context context) {
        String[] units = new String[3];
        units[0] = "";
        units[1] = context.getResources().getString(R.string.calories);
        units[2] = "";
        return units;
    }
    private String[] wrapActivityCardNumberValues(double energyValue) {
        String[] footvaluesValues = new String[3];

        footvaluesValues[0] = "";
        // Asks roundStr for zero decimals with RoundingMode.DOWN, which drops the fraction toward
        // zero, so 349.9 calories shows as 349.
        footvaluesValues[1] = MathUtils.roundStr(energyValue,
                0, RoundingMode.DOWN);
        footvaluesValues[2] = "";
        return footvaluesValues;
    }
    // Shows the footer with the partner app the food entry came from
    private void refreshThirdCardView(Context mContext, FoodItem mFoodItem, AbstractStoryCardView cardView) {

        // Source 0 hides the footer, and 1000, 1001 and 1003 show their icon and name; any other
        // code leaves the footer as it was before this render.
        switch (mFoodItem.getSource()) {
            case 0:
                cardView.getFooterView().setVisibility(View.GONE);
                break;
            case 1000:
                cardView.getFooterView().setValues(R.drawable.ic_activities_myfitnesspal,
                        mContext.getResources().getString(R.string.myfitnesspal));
                cardView.getFooterView().setVisibility(View.VISIBLE);
                break;
            case 1001:
                cardView.getFooterView().setValues(R.drawable.ic_activities_runkeeper,
                        mContext.getResources().getString(R.string.run_keeper));
                cardView.getFooterView().setVisibility(View.VISIBLE);
                break;
            case 1003:
                cardView.getFooterView().setValues(R.drawable.ic_activities_mapmyfitness,
                        mContext.getResources().getString(R.string.map_my_fitness));
                cardView.getFooterView().setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
    private void setUpImageEvent(final Context mContext,final AbstractStoryCardView cardView)
    {
        // Each render installs a new listener with its own saved footer state, replacing the
        // card's previous listener.
        cardView.getEventIv().setOnClickListener(new View.OnClickListener() {
            // Footer visibility saved when the card collapses, so expanding restores it; a card
            // whose footer was GONE, for example source 0, stays without a footer after expanding.
            private int mFooterVisibility = View.VISIBLE;
            @Override
            public void onClick(View v) {

                // Visible details mean the card is expanded, so this click collapses it: black
                // icon on a white button, and details, triangle and footer hidden.
                if (cardView.getToggleLinearLayout().getVisibility() == View.VISIBLE) {
                    cardView.getEventIv().setImageResource(R.drawable.ic_menu_story_food_black);
                    cardView.getEventIv().setButtonColor(mContext.getResources().getColor(R.color.white));
                    cardView.getEventIv().setButtonColorPressed(mContext.getResources().getColor(R.color.white));
                    cardView.getToggleLinearLayout().setVisibility(View.GONE);
                    cardView.getTriangleIv().setVisibility(View.GONE);
                    mFooterVisibility = cardView.getFooterView().getVisibility();
                    cardView.getFooterView().setVisibility(View.GONE);
                }
                else
                {

                    // Expanding restores the white icon on a green button and the footer
                    // visibility saved at collapse.
                    cardView.getEventIv().setImageResource(R.drawable.ic_menu_story_food_white);
                    cardView.getEventIv().setButtonColor(mContext.getResources().getColor(R.color.misfitx_green));
                    cardView.getEventIv().setButtonColorPressed(mContext.getResources().getColor(R.color.misfitx_green));
                    cardView.getToggleLinearLayout().setVisibility(View.VISIBLE);
                    cardView.getTriangleIv().setVisibility(View.VISIBLE);
                    cardView.getFooterView().setVisibility(mFooterVisibility);
                }


            }
        });

    }
    public void renderFoodCard(Context mContext, AbstractStoryCardView cardView,FoodUIData mFoodUIData,boolean mIsLastItem) {
        cardView.refresh(R.color.misfitx_green, true, null, true, false, true,
                mIsLastItem, false);
        this.mIsLastItem=mIsLastItem;

        FoodItem mFoodItem=mFoodUIData.getmFoodItem();
        int mTimezoneOffset= mFoodUIData.getmTimezoneOffset();
        // The card always starts expanded, which matches the white icon set below and the state
        // the click listener expects on its first click.
        cardView.getToggleLinearLayout().setVisibility(View.VISIBLE);

        cardView.getTitleTv().setText(String.format(mContext.getResources().getString(R.string.foodcard_title), mFoodItem.getMealName()));
        cardView.getTitleTv().setTextColor(mContext.getResources().getColor(R.color.black));
        // The subtitle shows hours and minutes of the entry's timestamp, shifted by the entry's
        // timezone offset.
        cardView.getSubTitleTv().setText(
                DateUtil.convertTimestampToHourAndMinuteFormat(mFoodItem.getTimestamp()
                        , mTimezoneOffset));
        cardView.getEditButton().setVisibility(View.GONE);
        cardView.getShadowLayout().setVisibility(View.GONE);

        cardView.getNumberView().setUnits(getFootCardUnits(mContext), null);
        // The energy value is rounded down to a whole number before display.
        cardView.getNumberView().setValues(
                wrapActivityCardNumberValues(mFoodItem.getEnergeyConsumed()), true);
        cardView.getTopRightMainTv().setVisibility(View.GONE);
        cardView.getTopRightSubTv().setVisibility(View.GONE);
        cardView.getTriangleIv().setColor(mContext.getResources().getColor(R.color.misfitx_green));
        cardView.getNoStoryTv().setVisibility(View.GONE);

        cardView.getHalfLine().setVisibility(View.GONE);
        cardView.getTotalLine().setVisibility(View.VISIBLE);

        cardView.getEventIv().setIsSetImageOffset(true);
        cardView.getEventIv().setImageResource(R.drawable.ic_menu_story_food_white);
        cardView.getEventIv().setButtonColor(mContext.getResources().getColor(R.color.misfitx_green));
        cardView.getEventIv().setButtonColorPressed(mContext.getResources().getColor(R.color.misfitx_green));
        refreshThirdCardView(mContext, mFoodItem, cardView);
        setUpImageEvent(mContext, cardView);
    }
}
