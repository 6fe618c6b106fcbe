/*
 * Supplies string items to an action-bar spinner, choosing the closed-view layout by spinnerType
 * and one shared drop-down layout for all types. Both views put the item string for the position
 * into the text1 view of the layout. The items list can be replaced with setmItems or emptied with
 * clear. The context must be an Activity, since the layout inflater is taken from it.
 */
package com.obladex.prometheus.story;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obladex.prometheus.R;

import java.util.ArrayList;

public class HomeSpinnerAdapter extends BaseAdapter{

    /**
     * These select the layouts. HOME_DETAIL_TYPE shares the home action-bar and drop-down
     * layouts.
     */
    public static final int HOME_TYPE_SPINNER = 0;
    public static final int HOME_DETAIL_TYPE = 1;
    public static final int SOCIAL_TYPE_SPINNER = 2;

    private Context context;
    /**
     * Replaced by the constructor's list, held by reference, so clear empties the caller's list
     * too.
     */
    private ArrayList<String> mItems = new ArrayList<String>();
    private int spinnerType;

    public HomeSpinnerAdapter(Context context, int spinnerType, ArrayList<String> items) {
        this.context = context;
        this.spinnerType = spinnerType;
        this.mItems = items;
    }

    /**
     * Supplies the label for the closed spinner view in getView.
     */
    private String getTag(int i) {
        String s = mItems.get(i);
        if (i >= 0 && i < mItems.size()) {
            return s;
        }
        else {
            return "";
        }
    }
    
    /**
     * Same lookup as getTag, used for the drop-down row label.
     */
    private String getTitle(int position) {
        String s = mItems.get(position);
        if (position >= 0 && position < mItems.size()) {
            return s;
        }
        else {
            return "";
        }
    }    

    /**
     * Does not notify observers; callers refresh the spinner themselves.
     */
    public void clear() {
        mItems.clear();
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int i) {
        return mItems.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout is chosen only when inflating; recycled views keep theirs and just get new
        // text.
        View view = convertView;
        if (view == null) {

            switch (spinnerType) {
                // HOME_DETAIL_TYPE falls through to the home action-bar layout.
                case HOME_DETAIL_TYPE:
                case HOME_TYPE_SPINNER:
                    view = ((Activity)context).getLayoutInflater().inflate(R.layout.home_spinner_item_actionbar, parent, false);
                    break;
                case SOCIAL_TYPE_SPINNER:
                    view = ((Activity)context).getLayoutInflater().inflate(R.layout.social_spinner_item_actionbar, parent, false);
                    break;
                default:
                    break;
            }

        }
        // The layout is expected to hold a text view with the platform id text1.
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        text.setText(this.getTag(position));
        return view;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // An unknown spinnerType falls to default and leaves view null.
            switch (spinnerType) {
                case HOME_DETAIL_TYPE:
                case HOME_TYPE_SPINNER:
                case SOCIAL_TYPE_SPINNER:
                    view = ((Activity)context).getLayoutInflater().inflate(R.layout.home_spinner_item_dropdown, parent, false);
                    break;
                default:
                    break;
            }
        }
        // The title is set on every call, so recycled views show the current item.
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        if (text != null) {
            text.setText(this.getTitle(position));
        }
        return view;
    }

    public void setmItems(ArrayList<String> items) {
        this.mItems = items;
    }

}
