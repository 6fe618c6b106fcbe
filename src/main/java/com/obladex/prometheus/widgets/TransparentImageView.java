/*
 * An ImageView that dims its image whenever it is not selected: full alpha 255 when selected, 102
 * (40% of 255) otherwise. Only setSelected changes the alpha, so the image stays fully opaque
 * until the first call.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TransparentImageView extends ImageView{

  public TransparentImageView(Context context) {
    super(context, null);
  }

  public TransparentImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    if(selected) {
      setImageAlpha(255);
    } else {
      setImageAlpha(102);
    }
  }
}
