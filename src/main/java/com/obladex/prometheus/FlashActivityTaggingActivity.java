/*
 * Shows a grid of five sport tiles and returns the tapped sport's tagging type code to the calling
 * activity. buildTaggingTypeList supplies icon and text resources in a fixed order, and
 * FlashTaggingAdapter renders each pair into a grid cell. The item click listener converts the
 * clicked position with getTaggingTypeByPos, puts the code in the TAGGING_TYPE extra and finishes
 * with RESULT_OK. The list order and the position-to-code switch must change together.
 */
package com.obladex.prometheus;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FlashActivityTaggingActivity extends BaseFragmentActivity {

    private GridView taggingGridView;
    
    /**
     * Icon and text resource ids for one tile.
     */
    private class TaggingType {
        public int taggingIconResId;
        public int taggingTextResId;
        
        public TaggingType(int iconResId, int textResId) {
            taggingIconResId = iconResId;
            taggingTextResId = textResId;
        }
    }
    
    /**
     * Child views of a grid cell, kept as the cell's tag so a recycled cell does not repeat the
     * lookups.
     */
    public class ViewHolder {
        public ImageView taggingIcon;
        public TextView taggingText;
    }
    
    /**
     * Adapts the tagging list to the grid; each item id is simply its position.
     */
    public class FlashTaggingAdapter extends BaseAdapter {

        private List<TaggingType> taggingTypeList;
        private Context context;
        
        public FlashTaggingAdapter(Context context, List<TaggingType> taggingTypes) {
            taggingTypeList = taggingTypes;
            this.context = context;
        }
        
        @Override
        public int getCount() {
            return taggingTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            return taggingTypeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = new ViewHolder();
            
            // A new cell is inflated only when no recycled view is given; otherwise the holder
            // stored in its tag is used. The views are rebound either way, since a recycled cell
            // may have shown another sport.
            if (convertView == null) {

                convertView = LayoutInflater.from(context).inflate(R.layout.flash_tagging_grid_item, null);
                holder.taggingIcon = (ImageView) convertView.findViewById(R.id.tagging_type_iv);
                holder.taggingText = (TextView) convertView.findViewById(R.id.tagging_type_tv);
                
                convertView.setTag(holder);
                
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            TaggingType tt = taggingTypeList.get(position);
            holder.taggingIcon.setImageResource(tt.taggingIconResId);
            holder.taggingText.setText(tt.taggingTextResId);
            
            return convertView;
        }
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_flash_tagging);
        
        setActionBar();
        
        init();
    }

    /**
     * The order sets the grid positions: soccer 0, swimming 1, basketball 2, cycling 3, tennis 4.
     */
    private List<TaggingType> buildTaggingTypeList() {
        
        List<TaggingType> taggingTypeList = new ArrayList<FlashActivityTaggingActivity.TaggingType>();
        
        taggingTypeList.add(new TaggingType(R.drawable.ic_flash_soccer, R.string.soccer));
        taggingTypeList.add(new TaggingType(R.drawable.ic_flash_swimming, R.string.swimming));
        taggingTypeList.add(new TaggingType(R.drawable.ic_flash_basketball, R.string.basketball));
        taggingTypeList.add(new TaggingType(R.drawable.ic_flash_cycling, R.string.cycling));
        taggingTypeList.add(new TaggingType(R.drawable.ic_flash_tennis, R.string.tennis));
        
        return taggingTypeList;
    }
    
    /**
     * Maps a grid position to a type code. For the same sports these codes agree with
     * EditSessionActivity.convertTaggingType: soccer 7, swimming 3, basketball 6, cycling 2,
     * tennis 5. A position outside the switch keeps the initial 0.
     */
    private int getTaggingTypeByPos(int pos) {
        int taggingType = 0;
        
        switch (pos) {
        case 0:
            taggingType = 7;
            break;
        case 1:
            taggingType = 3;
            break;
        case 2:
            taggingType = 6;
            break;
        case 3:
            taggingType = 2;
            break;
        case 4:
            taggingType = 5;
            break;
        case 5:
            taggingType = 0;
            break;
        case 6:
            taggingType = 1;
            break;
        }
        
        return taggingType;
    }
    
    private void init() {
        taggingGridView = (GridView) findViewById(R.id.tagging_grid_view);
        
        taggingGridView.setAdapter(new FlashTaggingAdapter(this, buildTaggingTypeList()));
        
        taggingGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The caller reads the code from the TAGGING_TYPE int extra; finishing at once
                // means a single tap both chooses the sport and closes the screen.
                Intent intent = new Intent();
                intent.putExtra("TAGGING_TYPE", getTaggingTypeByPos(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            
        });
    }
    
    /**
     * Enables the up affordance and shows the press_and_hold string as the title.
     */
    private void setActionBar() {
        
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setTitle(R.string.press_and_hold);

    }
    
}
