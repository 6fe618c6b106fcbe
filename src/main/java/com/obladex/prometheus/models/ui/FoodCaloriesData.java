/*
 * Calorie counts for breakfast, lunch, dinner and snack plus an overall total, all starting at
 * zero.
 */
package com.obladex.prometheus.models.ui;

public class FoodCaloriesData {
    private int breakfast;
    private int dinner;
    /**
     * Stored on its own and never computed from the four meal fields.
     */
    private int inall;
    private int lunch;
    private int snack;

    public FoodCaloriesData() {
        this.breakfast = 0;
        this.lunch = 0;
        this.dinner = 0;
        this.snack = 0;
        this.inall = 0;
    }

    /**
     * Arguments come in meal order with the total last, which differs from the field order.
     */
    public FoodCaloriesData(int breakfast, int lunch, int dinner, int snack, int inall) {
        this.breakfast = breakfast;
        this.lunch = lunch;
        this.dinner = dinner;
        this.snack = snack;
        this.inall = inall;
    }

    public int getBreakfast() {
        return this.breakfast;
    }

    public int getDinner() {
        return this.dinner;
    }

    public int getInall() {
        return this.inall;
    }

    public int getLunch() {
        return this.lunch;
    }

    public int getSnack() {
        return this.snack;
    }

    /**
     * Checks only the total, so a non-zero meal with a zero total still counts as having no data.
     */
    public boolean noData() {
        if (this.inall == 0) {
            return true;
        }
        return false;
    }

    public void setBreakfast(int breakfast) {
        this.breakfast = breakfast;
    }

    public void setDinner(int dinner) {
        this.dinner = dinner;
    }

    public void setInall(int inall) {
        this.inall = inall;
    }

    public void setLunch(int lunch) {
        this.lunch = lunch;
    }

    public void setSnack(int snack) {
        this.snack = snack;
    }
}
