/*
 * Shows a horizontal pager of icons in which exactly one item is activated, and shows that item's
 * title in a text view. Every page change reaches onPageSelected, whether it comes from a swipe,
 * an icon tap or setActivatedItem. onPageSelected records the old and new positions, has the
 * adapter swap the two affected icons between their normal and activated images, updates the title
 * and notifies the listener. The adapter and the page listener share mItems and mActivatedPosition
 * with the outer view, and instantiateItem reads both to pick each icon when it builds a page.
 */
package com.obladex.prometheus.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.widgets.MultiViewPager;

import java.util.ArrayList;
import java.util.List;

public class HorizontalSingleActivator extends RelativeLayout {
    /**
     * Index into mItems of the item shown with its activated icon; it is -1 once an empty list has
     * been set.
     */
    private int mActivatedPosition = 0;
    private ItemAdapter mAdapter;
    /**
     * Position that was activated before the latest page change, kept so its icon can be turned
     * back to the normal image.
     */
    private int mLastActivatedPosition = 0;
    /**
     * Starts empty rather than null, so getCount and the first setAdapter in init see zero items.
     */
    private List<? extends ActivatableItem> mItems = new ArrayList<>();
    private MultiViewPager mPager;
    private TextView mTitle;
    /**
     * Tapping an icon selects its page; the page-change callback then does the activation work.
     */
    private OnClickListener mOnIconClickedListener = new OnClickListener()
    {

        public void onClick(View view)
        {
            mPager.setCurrentItem((Integer)view.getTag());
        }
    };
    private OnItemActivatedListener mOnItemActivatedListener;
    /**
     * Field initializers run after the superclass constructor and before init, so this listener
     * already exists when init registers it.
     */
    private ViewPager.OnPageChangeListener mOnPageChangedListener = new ViewPager.OnPageChangeListener()
    {
        public void onPageScrollStateChanged(int state)
        {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        public void onPageSelected(int position)
        {
            // The old position must be saved before it is overwritten; for example, moving from
            // page 2 to page 4 resets icon 2 and activates icon 4.
            mLastActivatedPosition = mActivatedPosition;
            mActivatedPosition = position;
            mAdapter.notifyActivatedStateChanged(mLastActivatedPosition, mActivatedPosition);
            // title is a string resource id, so setText(int) resolves it.
            mTitle.setText(mItems.get(mActivatedPosition).title);

            if (mOnItemActivatedListener != null) mOnItemActivatedListener.onItemActivated(position, mItems.get(position));
        }
    };

    public HorizontalSingleActivator(Context context)
    {
        super(context);
        init(context);
    }

    public HorizontalSingleActivator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
        // init must run first, because obtainAttrs writes into mPager and mTitle, which init looks
        // up.
        obtainAttrs(context, attrs);
    }

    @TargetApi(21)
    public HorizontalSingleActivator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
        obtainAttrs(context, attrs);
    }

    public HorizontalSingleActivator(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
        obtainAttrs(context, attrs);
    }

    private void init(Context context)
    {
        // Inflates straight into this view, so the pager and the title become its children and
        // findViewById below finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_horizontal_single_activator, this);

        mPager = ((MultiViewPager)findViewById(R.id.pager));
        mPager.setOnPageChangeListener(mOnPageChangedListener);

        mTitle = ((TextView)findViewById(R.id.title));
        mAdapter = new ItemAdapter();
        // Installed here with the empty starting list; setActivatableItems installs it again to
        // rebuild the pages.
        mPager.setAdapter(mAdapter);
    }

    /**
     * Only the attribute constructors call this; the one-argument constructor keeps the layout's
     * own sizes. Each attribute falls back to a dimension or style default.
     */
    private void obtainAttrs(Context context, AttributeSet attrs)
    {
        Resources resources = context.getResources();
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HorizontalSingleActivator);
        int itemWidth = array.getDimensionPixelSize(R.styleable.HorizontalSingleActivator_itemWidth, resources.getDimensionPixelSize(R.dimen.horizontal_single_activator_itemWidth));
        mPager.setPageWidth(itemWidth);

        int itemHeight = array.getDimensionPixelSize(R.styleable.HorizontalSingleActivator_itemHeight, resources.getDimensionPixelSize(R.dimen.horizontal_single_activator_itemHeight));
        // Only the pager's height is overridden; its layout params already exist because it was
        // inflated into this layout.
        mPager.getLayoutParams().height = itemHeight;

        int titleGap = array.getDimensionPixelSize(R.styleable.HorizontalSingleActivator_titleGap, resources.getDimensionPixelSize(R.dimen.horizontal_single_activator_titleGap));
        ((RelativeLayout.LayoutParams)mTitle.getLayoutParams()).topMargin = titleGap;

        int titleAppearance = array.getResourceId(R.styleable.HorizontalSingleActivator_titleAppearance, R.style.HorizontalSingleActivatorTitle);
        mTitle.setTextAppearance(context, titleAppearance);
        array.recycle();
    }

    public void enableSwipe(boolean enabled)
    {
        mPager.enableSwipe(enabled);
    }

    public int getActivatableItemsCount()
    {
        return mAdapter.getCount();
    }

    public void setActivatableItems(List<? extends ActivatableItem> items)
    {
        mItems = items;

        // setAdapter below puts the pager back on page 0, so the activated position follows it.
        // An empty list gives -1.
        mActivatedPosition = mItems.size() > 0 ? 0 : -1;

        // Setting the adapter again drops the current pages and has instantiateItem rebuild them
        // from the new list and the new activated position.
        mPager.setAdapter(mAdapter);

        // Skipped for an empty list, where mActivatedPosition is -1 and get would fail.
        if (mAdapter.getCount() > 0) mTitle.setText(mItems.get(mActivatedPosition).title);
    }

    public void setActivatedItem(int position)
    {
        // Goes through the pager so that onPageSelected does the icon, title and listener updates,
        // just as it does for a swipe.
        mPager.setCurrentItem(position);
    }

    public void setOnItemActivatedListener(OnItemActivatedListener listener)
    {
        mOnItemActivatedListener = listener;
    }

    private class ItemAdapter extends PagerAdapter {
        /**
         * Views are cached by position and reused across destroy and instantiate; nothing here
         * ever clears the cache.
         */
        private SparseArray<HorizontalSingleActivator.ItemView> mItemViews = new SparseArray<>();

        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only detaches the view; it stays in mItemViews for reuse.
            container.removeView((View)object);
        }

        public int getCount()
        {
            if (mItems == null) return 0;

            return mItems.size();
        }

        public Object instantiateItem(ViewGroup container, int position)
        {
            HorizontalSingleActivator.ItemView itemView = mItemViews.get(position);

            if (itemView == null)
            {
                itemView = new HorizontalSingleActivator.ItemView(getContext());
                mItemViews.put(position, itemView);
            }

            HorizontalSingleActivator.ActivatableItem item = mItems.get(position);
            int activated = 0;

            // Only the activated position gets activatedIcon; for example, with mActivatedPosition
            // 1, page 1 shows its activated image and pages 0 and 2 show their normal ones.
            if (mActivatedPosition == position)
            {
                activated = 1;
            }

            ImageView iconView = itemView.getIconView();

            int iconRes;

            if (activated != 0)
            {
                iconRes = item.activatedIcon;
            }
            else
            {
                iconRes = item.icon;
            }

            iconView.setImageResource(iconRes);
            iconView.setOnClickListener(mOnIconClickedListener);
            // The tag tells the shared click listener which page to select.
            iconView.setTag(position);
            container.addView(itemView);

            return itemView;
        }

        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the view itself as the page key, so the match is by
            // identity.
            if (view == object) return true;

            return false;
        }

        /**
         * Updates only the cached views for the two positions instead of reloading the pager; a
         * position with no cached view is skipped and gets the right icon when instantiateItem
         * builds it.
         */
        void notifyActivatedStateChanged(int lastPosition, int newPosition)
        {
            HorizontalSingleActivator.ItemView lastView = mItemViews.get(lastPosition);
            // The size check skips a cached view whose position lies past the end of the current
            // list.
            if ((lastView != null) && (lastPosition < mItems.size()))
            {
                HorizontalSingleActivator.ActivatableItem lastItem = mItems.get(lastPosition);
                lastView.getIconView().setImageResource(lastItem.icon);
            }
            HorizontalSingleActivator.ItemView newView = mItemViews.get(newPosition);
            if (newView != null)
            {
                HorizontalSingleActivator.ActivatableItem newItem = mItems.get(newPosition);
                newView.getIconView().setImageResource(newItem.activatedIcon);
            }
        }

    }

    /**
     * Holds resource ids: two drawables for the normal and activated states, and a string for the
     * title.
     */
    public static class ActivatableItem
    {
        public int activatedIcon;
        public int icon;
        public int title;

        public ActivatableItem(int icon, int activatedIcon, int title)
        {
            this.icon = icon;
            this.activatedIcon = activatedIcon;
            this.title = title;
        }
    }

    /**
     * Page view that fills whatever size the pager offers and centres a single icon.
     */
    public class ItemView extends FrameLayout
    {
        private ImageView mIconView;

        public ItemView(Context context)
        {
            super(context);
            mIconView = new ImageView(getContext());
            mIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            mIconView.setLayoutParams(params);
            addView(mIconView);
        }

        public ImageView getIconView()
        {
            return this.mIconView;
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Takes the full size of both specs whatever their mode, so each page is exactly the
            // size the pager gives it.
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
            // The icon may be at most as wide as the item.
            mIconView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.AT_MOST), heightMeasureSpec);
        }
    }

    public static interface OnItemActivatedListener
    {
        /**
         * Called after each page change with the new position and its item, once the icons and
         * title are already updated.
         */
        public void onItemActivated(int position, HorizontalSingleActivator.ActivatableItem item);
    }
}
