/*
 * Pairs a food item with the timezone offset it is shown in. Both can be replaced after
 * construction through the m-prefixed accessors.
 */
package com.obladex.prometheus.story.model.ui;

import com.obladex.prometheus.story.model.FoodItem;

public class FoodUIData {

    private FoodItem mFoodItem;
    private int mTimezoneOffset;

    /**
     * The item is stored as given, including null, and nothing here reads into it.
     */
    public FoodUIData(FoodItem item, int timezoneOffset) {
        mFoodItem = item;
        mTimezoneOffset = timezoneOffset;
    }

    public FoodItem getmFoodItem() {
        return mFoodItem;
    }

    public int getmTimezoneOffset() {
        return mTimezoneOffset;
    }

    public void setmFoodItem(FoodItem mFoodItem) {
        this.mFoodItem = mFoodItem;
    }

    public void setmTimezoneOffset(int mTimezoneOffset) {
        this.mTimezoneOffset = mTimezoneOffset;
    }

}
