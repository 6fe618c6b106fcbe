/*
 * Legend strip that inflates five text views, keeps them in a fixed order, and fills them from a
 * list of labels.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

import java.util.ArrayList;
import java.util.List;

public class GraphLegendView extends RelativeLayout {
    /**
     * Matches the five text views that init collects.
     */
    private static final short NUMBER_OF_LEGENDS = 5;
    ArrayList<TextView> textViews = new ArrayList<TextView>();

    public GraphLegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }



    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.card_legend_layout, this, true);
        // The list order is the fill order: setLegends writes label i to the view at index i.
        textViews.add((TextView)findViewById(R.id.graph_legend_tv_1));
        textViews.add((TextView)findViewById(R.id.graph_legend_tv_2));
        textViews.add((TextView)findViewById(R.id.graph_legend_tv_3));
        textViews.add((TextView)findViewById(R.id.graph_legend_tv_4));
        textViews.add((TextView)findViewById(R.id.graph_legend_tv_5));
    }

    public void setLegends(List<String> legends) {
        // legends are only applied when there are enough of them
        if (legends != null && legends.size() >= NUMBER_OF_LEGENDS) {
            // The first five labels are written, and any beyond five are ignored; a null or
            // shorter list changes nothing.
            for (int i = 0; i < NUMBER_OF_LEGENDS; i++) {
                textViews.get(i).setText(legends.get(i));
            }
        }
        // A redraw is requested whether or not any label changed.
        invalidate();
    }
}
