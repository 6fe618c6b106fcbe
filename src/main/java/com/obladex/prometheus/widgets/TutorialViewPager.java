/*
 * A ViewPager whose gesture interception can be switched off, defaulting to on. While it is off,
 * onInterceptTouchEvent always returns false, so the pager never takes a touch stream away from
 * its child pages.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TutorialViewPager extends ViewPager{

  private boolean willIntercept = true;

  public TutorialViewPager(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if(willIntercept){
      return super.onInterceptTouchEvent(event);
    }
    return false;
  }

  public void setTouchIntercept(boolean willIntercept) {
    this.willIntercept = willIntercept;
  }

}
