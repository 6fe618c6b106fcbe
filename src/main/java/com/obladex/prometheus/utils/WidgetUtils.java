package com.obladex.prometheus.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

/**
 * Small helpers for views that several screens share.
 */
public class WidgetUtils {

    /**
     * Scrolls to the top at once, without animation.
     */
    public static void moveScrollViewToTop(ScrollView scrollView) {
        if (scrollView == null) {
            return;
        }
        scrollView.scrollTo(scrollView.getScrollX(), 0);
    }

    /**
     * Hides the soft keyboard opened for view, typically the EditText that was being edited.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
