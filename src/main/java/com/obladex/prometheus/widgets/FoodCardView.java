/*
 * Card that shows a day's calories per meal. The Builder fills in a fixed title, accent colour,
 * source label and main layout. refreshWithTimelineItems replaces the card's main view content
 * with a fresh FoodPanel built from the data.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.view.ViewGroup;

import com.obladex.prometheus.R;
import com.obladex.prometheus.models.ui.FoodCaloriesData;

public class FoodCardView extends TogglableCardView {

    private Context mContext;

    public FoodCardView(Context context) {
        super(context);
        mContext = context;
    }

    public void refreshWithTimelineItems(FoodCaloriesData foodData) {
        ViewGroup rootView = (ViewGroup)mainView;
        // Old content is cleared first, so repeated refreshes replace the panel instead of
        // stacking new ones.
        rootView.removeAllViews();

        FoodPanel foodPanel = new FoodPanel(mContext);
        foodPanel.initViewWithFoodData(foodData);
        rootView.addView(foodPanel);
    }

    public static class Builder extends AbstractCardView.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected FoodCardView newInstance() {
            return new FoodCardView(context);
        }

        @Override
        public AbstractCardView build() {
            AbstractCardView card = newInstance();
            int accentColour = context.getResources().getColor(R.color.activity_accent_color);
            title = context.getString(R.string.food_uppercase);
            source = context.getString(R.string.myfitnesspal);
            idMainLayout = R.layout.card_food_panel_layout;
            // Both the expandable and the footer layout ids are passed as 0, which matches the
            // overrides below that drop those settings.
            card.init(title, accentColour, source, idMainLayout, 0, 0);
            // No delegate is set; only the builder's tag is passed on.
            card.setDelegate(null, tag);
            return card;
        }

        @Override
        public AbstractCardView.Builder idExpandableLayout(int idExpandableLayout) {
            // we don't support expandable layout
            return this;
        }

        @Override
        public AbstractCardView.Builder idFooterLayout(int idFooterLayout) {
            // we don't support footer
            return this;
        }
    }
}
