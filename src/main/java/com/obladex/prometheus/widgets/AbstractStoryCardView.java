/*
 * A vertical story card that inflates a fixed layout in both constructors and keeps references to
 * its header, icon, titles, right-top texts, separators, a toggled inner layout holding a number
 * card and a swappable graph view, an edit button and a footer. refresh() sets the visibility of
 * these parts in a single call and swaps in the graph through updateGraphLayout. The edit button
 * forwards the view's own tag object to an OnEditRequestedListener when one is set. Most other
 * members are getters and setters; the setters replace only the stored reference, not the view in
 * the hierarchy.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.ShadowLayout;
import com.obladex.prometheus.R;
import com.obladex.prometheus.widgets.EventCircleView.EventCircleView;

public class AbstractStoryCardView extends LinearLayout {
    protected static int DEFAULT_INVISIBLE_LAYOUT_ID = 0;

    protected String titleString;
    protected EventCircleView eventIv;//The left icon
    protected TriangleView triangleIv;// The triangle icon beside eventIv
    protected TextView titleTv;// big xxx story title
    protected TextView subTitleTv;// small sub title
    protected TextView noStoryTv;
    protected View rightTopView;
    protected TextView topRightMainTv;
    protected TextView topRightSubTv;
    protected View headView;
    protected View totalLine;// The vertical seperator between toggled and untoggled
    protected View halfLine;//The vertical seperator between toggled and untoggled
    protected LinearLayout toggleLinearLayout;
    protected EvlariaXStoryNumberCard numberView;
    /**
     * Tracks the graph currently inside toggleLinearLayout, so that updateGraphLayout can remove
     * it before adding a new one.
     */
    protected View graphView;//The view which may be changing by status of the card
    protected EvlariaXStoryFooter footerView;
    protected boolean isClicked;
    /**
     * Never assigned in this class, so getCustomTag returns 0 unless a subclass sets it.
     */
    protected int tag;

    protected ShadowLayout shadowLayout;
    protected Button editButton;
    /**
     * Null until setOnEditRequestedListener is called; the edit click checks it on every click, so
     * it can be set or cleared at any time.
     */
    private OnEditRequestedListener mOnEditRequestedListener;

    public AbstractStoryCardView(Context context) {
        super(context);
        setupViews(context);
    }

    public AbstractStoryCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    /**
     * Runs from both constructors, so every field is resolved before any other method can use it.
     * Each cast assumes the layout declares that id with that view type; a different type throws
     * ClassCastException.
     */
    protected void setupViews(Context context){
    	LayoutInflater vi = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this card, which is why
        // findViewById on this works right after.
        vi.inflate(R.layout.misfitx_story_card_abstract_layout, this, true);
        setOrientation(LinearLayout.VERTICAL);
        eventIv = (EventCircleView) findViewById(R.id.story_card_icon);
        triangleIv = (TriangleView) findViewById(R.id.story_card_triangle_iv);
        titleTv = (TextView) findViewById(R.id.story_card_title_tv);
        subTitleTv = (TextView) findViewById(R.id.story_card_subtitle_tv);
        noStoryTv = (TextView) findViewById(R.id.story_nodata__title_tv);
        rightTopView = findViewById(R.id.story_card_right_top_view);
        topRightMainTv = (TextView) findViewById(R.id.story_card_right_top_main_tv);
        topRightSubTv = (TextView) findViewById(R.id.story_card_right_top_sub_tv);
        headView = findViewById(R.id.story_card_header_view);
        totalLine = findViewById(R.id.story_card_vertiacl_seperator);
        halfLine = findViewById(R.id.story_card_vertiacl_seperator_half);
        toggleLinearLayout = (LinearLayout) findViewById(R.id.story_card_abstract_linear_layout);

        numberView = (EvlariaXStoryNumberCard) findViewById(R.id.story_card_abstract_number_layer);
        editButton = (Button) findViewById(R.id.misfitx_story_card_action_edit);
        shadowLayout = (ShadowLayout)findViewById(R.id.story_card_edit_button_container);
        
        // getTag() here is View.getTag(), the object set with setTag, not the int tag field
        // returned by getCustomTag.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEditRequestedListener != null) {
                mOnEditRequestedListener.onEditRequested(getTag());
              }
            }
        });
        
        footerView = (EvlariaXStoryFooter) findViewById(R.id.story_card_footer);
    }
    
    /**
     * Each show flag maps true to VISIBLE and false to GONE, while rightTopView and both
     * separators are always made visible. hiddenAllWithoutNoDataTv works the other way for
     * noStoryTv: true hides the title and subtitle and shows the no-data text. Example:
     * refresh(bg, false, g, true, false, true, x, false) hides the number card and footer, shows
     * the edit button, header, title and subtitle, and places g in the toggled layout.
     */
    public void refresh(int layer1BackGroundRes, boolean showRankLayer, View graphView, boolean showEditButton, boolean showFooter, boolean shoHeader, boolean showDetailInfo, boolean hiddenAllWithoutNoDataTv){
    	toggleLinearLayout.setBackgroundResource(layer1BackGroundRes);
    	rightTopView.setVisibility(View.VISIBLE);
    	numberView.setVisibility(showRankLayer?View.VISIBLE:View.GONE);
    	updateGraphLayout(graphView);
    	editButton.setVisibility(showEditButton?View.VISIBLE:View.GONE);
    	footerView.setVisibility(showFooter?View.VISIBLE:View.GONE);
    	headView.setVisibility(shoHeader?View.VISIBLE:View.GONE);
    	
    	totalLine.setVisibility(View.VISIBLE);
    	halfLine.setVisibility(View.VISIBLE);
    	titleTv.setVisibility(hiddenAllWithoutNoDataTv?View.GONE:View.VISIBLE);
    	subTitleTv.setVisibility(hiddenAllWithoutNoDataTv?View.GONE:View.VISIBLE);
    	noStoryTv.setVisibility(hiddenAllWithoutNoDataTv?View.VISIBLE:View.GONE);
    }
    

    private void setUpEvents(){
        eventIv.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!isClicked) {
                    // collapse grayed area
                    toggleLinearLayout.setVisibility(View.GONE);
                    triangleIv.setVisibility(View.GONE);
                    isClicked = true;
                } else {
                    // expand grayed area
                    toggleLinearLayout.setVisibility(View.VISIBLE);
                    triangleIv.setVisibility(View.VISIBLE);
                    isClicked = false;
                }

            }
        });
    }

    public EventCircleView getEventIv() {
        return eventIv;
    }

    public void setEventIv(EventCircleView eventIv) {
        this.eventIv = eventIv;
    }

    public TextView getTitleTv() {
        return titleTv;
    }

    public void setTitleTv(TextView titleTv) {
        this.titleTv = titleTv;
    }

    public Button getEditButton() {
		return editButton;
	}

	public void setEditButton(Button editButton) {
		this.editButton = editButton;
	}

	public TextView getSubTitleTv() {
        return subTitleTv;
    }

    public void setSubTitleTv(TextView subTitleTv) {
        this.subTitleTv = subTitleTv;
    }

    public View getRightTopView() {
        return rightTopView;
    }

    public void setRightTopView(View rightTopView) {
        this.rightTopView = rightTopView;
    }

    public TextView getTopRightMainTv() {
        return topRightMainTv;
    }

    public void setTopRightMainTv(TextView topRightMainTv) {
        this.topRightMainTv = topRightMainTv;
    }

    public TextView getTopRightSubTv() {
        return topRightSubTv;
    }

    public void setTopRightSubTv(TextView topRightSubTv) {
        this.topRightSubTv = topRightSubTv;
    }

    public LinearLayout getToggleLinearLayout() {
        return toggleLinearLayout;
    }

    public void setToggleLinearLayout(LinearLayout toggleLinearLayout) {
        this.toggleLinearLayout = toggleLinearLayout;
    }

    public View getGraphView() {
        return graphView;
    }

    /**
     * Only replaces the reference and neither adds nor removes a view, so the next
     * updateGraphLayout removes this view rather than the one actually shown.
     */
    public void setGraphView(View graphView) {
        this.graphView = graphView;
    }

    /**
     * Removes the previous graph and then inserts the new one at index 1, so whatever sits at
     * index 0 stays first. toggleLinearLayout must already have at least one child, or addView
     * throws IndexOutOfBoundsException.
     */
    public void updateGraphLayout(View graphView){
    	if(this.graphView != null){
        	toggleLinearLayout.removeView(this.graphView);
    	}
        // Passing null removes the current graph from the layout but leaves the field pointing at
        // it.
        if(graphView != null){
        	toggleLinearLayout.addView(graphView, 1);//Make number card in the first position
        	this.graphView = graphView;
        }
    }

    public ShadowLayout getShadowLayout() {
        return shadowLayout;
    }

    public void setNumberView(EvlariaXStoryNumberCard numberView) {
        this.numberView = numberView;
    }
    
    public EvlariaXStoryNumberCard getNumberView() {
		return numberView;
	}

	public EvlariaXStoryFooter getFooterView() {
		return footerView;
	}

	public TriangleView getTriangleIv() {
		return triangleIv;
	}

	public void setTriangleIv(TriangleView triangleIv) {
		this.triangleIv = triangleIv;
	}

	public TextView getNoStoryTv() {
		return noStoryTv;
	}

	public int getCustomTag(){
		return tag;
	}
	public void setOnEditRequestedListener(OnEditRequestedListener listener) {
		mOnEditRequestedListener = listener;
	}

	/**
	 * Receives the card's View tag object each time the edit button is clicked.
	 */
	public static interface OnEditRequestedListener {
		public void onEditRequested(Object eventTag);
	}

	public View getTotalLine() {
		return totalLine;
	}

	public View getHalfLine() {
		return halfLine;
	}

	public String getTitleString() {
		return titleString;
	}

	public void setTitleString(String titleString) {
		this.titleString = titleString;
	}
	

}
