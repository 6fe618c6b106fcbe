/*
 * Builds a vertical card by inflating a shared card shell into itself, filling in an optional
 * title and source, and then appending up to three caller-supplied layouts (main, expandable,
 * footer) to the shell's inner LinearLayout. The Builder drives construction: build() gets the
 * view from newInstance(), lets customInitialize() configure it, and then stores the delegate and
 * tag. A Builder subclass must override newInstance() to return a real card, because build() calls
 * setDelegate on whatever comes back. The delegate interface declares state-change, card-click and
 * button callbacks keyed by an int tag; this class never invokes them.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;

public class AbstractCardView extends LinearLayout {
    protected TextView titleTv;
    protected TextView sourceTv;
    /**
     * A caller-chosen identifier read back through getCustomTag; it is set only together with the
     * delegate in setDelegate.
     */
    protected int tag;
    protected String titleString;
    protected View mainView;
    protected View expandableView;
    protected LinearLayout linearLayout;
    protected AbstractCardDelegate delegate;

    /**
     * A layout id of 0 means no layout; checkAndAddChildView skips inflation for it.
     */
    protected static int DEFAULT_INVISIBLE_LAYOUT_ID = 0;

    public interface AbstractCardDelegate {
        void onStateChanged(AbstractCardView view, boolean stateFlag, int customTag);
        void onCardClick(AbstractCardView view, int customTag);
        void onClickOnPositiveButton(int customTag);
        void onClickOnNegativeButton(int customTag);
    }

    public AbstractCardView(Context context) {
        super(context);
    }

    /**
     * Overload with no footer: it passes 0, which checkAndAddChildView treats as absent.
     */
    protected void init(String title, int textColor, int idMain, int idExpandable) {
        init(title, textColor, idMain, idExpandable, 0);
    }

    /**
     * Passes a null source, so the source text view is hidden.
     */
    protected void init(String title, int textColor, int idMain, int idExpandable, int idFotter) {
        init(title, textColor, null, idMain, idExpandable, idFotter);
    }
    
    /**
     * The order matters: inflateLayout must attach the shell before findViewById can find the
     * title, source and inner layout views, and linearLayout must be set before
     * checkAndAddChildView adds children to it.
     */
    protected void init(String title, int textColor, String source, int idMain, int idExpandable, int idFotter) {
        LayoutInflater vi = inflateLayout();

        // Replaces any layout params already set on the card with wrap-content params centred
        // horizontally.
        LinearLayout.LayoutParams myParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.setLayoutParams(myParams);

        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setBackgroundResource(R.drawable.card_back_ground);
        titleTv = (TextView) findViewById(R.id.card_abstract_title_tv);
        sourceTv = (TextView) findViewById(R.id.card_abstract_source_tv);
        // A null or empty title hides the title view instead of showing blank text; textColor is
        // applied only when a title is shown.
        if(TextUtils.isEmpty(title)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(title);
            titleTv.setTextColor(textColor);
        }
        if(TextUtils.isEmpty(source)) {
            sourceTv.setVisibility(View.GONE);
        } else {
            sourceTv.setText(source);
        }
        linearLayout = (LinearLayout) findViewById(R.id.card_abstract_linear_layout);

        // Example: init(t, c, R.layout.x, 0) inflates x as mainView, leaves expandableView null
        // and adds no footer.
        mainView = checkAndAddChildView(vi, idMain);
        expandableView = checkAndAddChildView(vi, idExpandable);
        // The footer view is added to the layout but is not kept in a field.
        checkAndAddChildView(vi, idFotter);
    }

    /**
     * Inflating with a null root drops the layout_ attributes on the child's root element, so
     * addView gives it default params. Returns null when the id is 0.
     */
    private View checkAndAddChildView(LayoutInflater vi, int idlayout) {
        View targetView = null;
        if(idlayout != 0) {
            targetView = vi.inflate(idlayout, null);
            linearLayout.addView(targetView);
        }
        return targetView;
    }

    /**
     * Besides returning the inflater, this inflates the card shell into this view with
     * attachToRoot true; init reuses the inflater for the child layouts.
     */
    protected LayoutInflater inflateLayout() {
        LayoutInflater vi = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.card_abstract_layout, this, true);
        return vi;
    }

    public void setDelegate(AbstractCardDelegate delegate, int tag) {
        this.delegate = delegate;
        this.tag = tag;
    }

    public int getCustomTag() {
        return this.tag;
    }

    public View getExpandableView() {
        return expandableView;
    }

    public static class Builder {
        protected Context context;
        protected String title;
        protected String source;
        protected int idMainLayout = 0;
        protected int idExpandableLayout = 0;
        protected int idFooterLayout = 0;
        protected AbstractCardDelegate delegate;
        protected int tag;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String s) {
            this.title = s;
            return this;
        }
        public Builder source(String s) {
            this.source = s;
            return this;
        }
        public Builder tag(int tag){
            this.tag = tag;
            return this;
        }

        public Builder idMainLayout(int id) {
            this.idMainLayout = id;
            return this;
        }

        public Builder idExpandableLayout(int id) {
            this.idExpandableLayout = id;
            return this;
        }

        public Builder idFooterLayout(int id) {
            this.idFooterLayout = id;
            return this;
        }

        public Builder delegate(AbstractCardDelegate delegate) {
            this.delegate = delegate;
            return this;
        }

        /**
         * Builds in this order: newInstance supplies the view, customInitialize fills it, and then
         * the delegate and tag are stored on it.
         */
        public AbstractCardView build() {
            AbstractCardView cardView = newInstance();
            customInitialize(cardView);
            cardView.setDelegate(delegate, tag);
            return cardView;
        }

        /**
         * Empty hook where subclasses call init or set content on the new card.
         */
        protected void customInitialize(AbstractCardView cardView) {}

        /**
         * Returns null here; a subclass supplies the concrete card.
         */
        protected AbstractCardView newInstance() {
            return null;
        }
    }
}
