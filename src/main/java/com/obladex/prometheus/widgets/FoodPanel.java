/*
 * Panel that inflates the food calories layout into itself. It writes the breakfast, lunch,
 * dinner, snack and total counts from a FoodCaloriesData into its five text views.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.models.ui.FoodCaloriesData;

public class FoodPanel extends RelativeLayout {

    private TextView breakfastTv;
    private TextView lunchTv;
    private TextView dinnerTv;
    private TextView snackTv;
    private TextView totalCalTv;

    public FoodPanel(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the ids below are found among its children; the
        // lookups must come after the inflate.
        layoutInflater.inflate(R.layout.card_food_panel_layout, this, true);

        this.breakfastTv = (TextView)this.findViewById(R.id.card_food_calories_consume_breakfast_tv);
        this.lunchTv = (TextView)this.findViewById(R.id.card_food_calories_consume_lunch_tv);
        this.dinnerTv = (TextView)this.findViewById(R.id.card_food_calories_consume_dinner_tv);
        this.snackTv = (TextView)this.findViewById(R.id.card_food_calories_consume_snack_tv);
        this.totalCalTv = (TextView)this.findViewById(R.id.card_food_calories_consume_total_tv);
    }

    public void initViewWithFoodData(FoodCaloriesData foodData) {
        // A zero value leaves that field's text as the layout set it instead of writing 0. For
        // example, lunch 0 and dinner 640 update only the dinner field.
        if (foodData.getBreakfast() != 0) {
            this.breakfastTv.setText(String.valueOf(foodData.getBreakfast()));
        }
        if (foodData.getLunch() != 0) {
            this.lunchTv.setText(String.valueOf(foodData.getLunch()));
        }
        if (foodData.getDinner() != 0) {
            this.dinnerTv.setText(String.valueOf(foodData.getDinner()));
        }
        if (foodData.getSnack() != 0) {
            this.snackTv.setText(String.valueOf(foodData.getSnack()));
        }
        if(foodData.getInall() != 0) {
            this.totalCalTv.setText(String.valueOf(foodData.getInall()));
        }
    }
}
