/*
 * A ListView whose height is measured with AT_MOST and a very large bound, so it reports the
 * height of all its rows instead of a scrollable window.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewAdjustScrollView extends ListView
{
  public ListViewAdjustScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public ListViewAdjustScrollView(Context context) {
	    super(context);
  }
  public ListViewAdjustScrollView(Context context, AttributeSet attrs, int defStyle){
	    super(context, attrs, defStyle);
  }
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
      // Let the list grow to the full height of its content
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
