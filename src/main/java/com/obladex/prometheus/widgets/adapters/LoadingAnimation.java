/*
 * Spins a view one full turn around its own center every 800 ms at constant speed, from 360 down
 * to 0 degrees, repeating forever.
 */
package com.obladex.prometheus.widgets.adapters;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class LoadingAnimation extends RotateAnimation {

    public LoadingAnimation() {
        super(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        setInterpolator(new LinearInterpolator());
        setDuration(800);
        setRepeatCount(Animation.INFINITE);
    }
}
