/*
 * Grid view that measures itself tall enough for all its rows instead of the height its parent
 * offers.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewAdjustScrollView extends GridView {

  public GridViewAdjustScrollView(Context context) {
    super(context);
  }

  public GridViewAdjustScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GridViewAdjustScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // AT_MOST with a very large bound lets the grid take all the height its rows need. Shifting
    // right by 2 keeps the value within the size bits of a measure spec, whose top two bits hold
    // the mode.
    int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, expandSpec);
  }
}
