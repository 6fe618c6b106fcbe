/*
 * Runs a swipeable tutorial whose pages depend on the device type: the flash type gets three video
 * fragment pages, and any other type gets two image pages. Both pagers follow the same page-change
 * flow. It moves the dot indicator, fades in the title and caption for the page, and shows the
 * start button only on the last page. Titles and captions come from resource id arrays the device
 * manager returns for the device type. The start button closes the screen when it was opened from
 * the device profile, and otherwise goes on to the home screen.
 */
package com.obladex.prometheus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher.ViewFactory;

import com.obladex.prometheus.enums.ActivityFlowOptions;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.services.DeviceManager;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.widgets.DotPagerView;
import com.obladex.prometheus.widgets.FlashTutorialFragment;
import com.obladex.prometheus.widgets.VideoFragment;

import java.lang.ref.WeakReference;

public class TutorialActivity extends BaseFragmentActivity {

    private ViewPager viewPager;
    private TextSwitcher title;
    private TextSwitcher smallTitle;
    /** True if tutorial is called from device profile view. **/
    private boolean isFromDeviceProfileView;
    /** The start button. **/
    private Button start;
    
    /**
     * Page count read by both adapters and the dot view; initPageSize sets it to 3 for the flash
     * type and 2 for others.
     */
    private int pageSize = 3;
    
    private ViewFactory titleVF = new TitleViewFactory();
    private ViewFactory captionVF = new CaptionViewFactory();

    private DeviceManager deviceManager;
    private int currentDeviceType;

    private FlashTutorialPageAdapter adapter;    
    private ShineTutorialPageAdapter shineTutorialAdapter;
    /**
     * Page whose video fragment was last resumed, so the flash pager can release it when another
     * page is selected.
     */
    private int lastPlayIndex = 0;

    private DotPagerView dotPagerView;
    private Animation titleOutAnimation;
    private Animation titleInAnimation;
    /**
     * Fade-out lasts 1000 / 2 = 500 ms; fade-in lasts 500 * 0.8 = 400 ms after the int cast.
     */
    private static int DEFAULT_ANIMATION_TIME = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        deviceManager = DeviceManager.getDefault();
        currentDeviceType = deviceManager.getCurrentDevice();
        this.viewPager = (ViewPager) findViewById(R.id.tutorial_vp);
        this.dotPagerView = (DotPagerView) findViewById(R.id.tutorial_dots);
        this.title = (TextSwitcher) findViewById(R.id.tutorial_pane_title);
        this.smallTitle = (TextSwitcher) findViewById(R.id.tutorial_pane_caption);

        isFromDeviceProfileView = getIntent().getBooleanExtra(
                "DEVICE_PROFILE_SETTINGS", false);

        if (isFromDeviceProfileView) {
            // The device type comes from the intent, default 1, only when opened from the device
            // profile; otherwise the device manager's current device is used.
            currentDeviceType = getIntent().getIntExtra("DEVICE_TYPE",
                    1);
        }

        this.start = (Button) findViewById(R.id.tutorial_start_button);
        this.start.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFromDeviceProfileView) {
                    finish();
                } else {
                    navToHomeScreen();
                }
            }
        });
        // Kept hidden until the last page is selected.
        this.start.setVisibility(View.INVISIBLE);

        titleInAnimation = new AlphaAnimation(0.0f, 1.0f);
        titleInAnimation.setInterpolator(new AccelerateInterpolator());
        titleInAnimation
                .setDuration((int) (DEFAULT_ANIMATION_TIME / 2 * 0.8f));

        titleOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        titleOutAnimation.setInterpolator(new AccelerateInterpolator());
        titleOutAnimation.setDuration(DEFAULT_ANIMATION_TIME / 2);

        // initPageSize must run before an adapter is attached, since getCount returns pageSize.
        initPageSize();
        if (currentDeviceType == EvlariaDeviceOptions.EVLARIA_FLASH) {
            this.adapter = new FlashTutorialPageAdapter(
                    getSupportFragmentManager());
            this.viewPager.setAdapter(this.adapter);
            this.viewPager.setOnPageChangeListener(new OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    dotPagerView.setSelectedDot(position);
                    title.setText(getShowTitles(position));
                    smallTitle.setText(getShowCaption(position));
                    // The start button appears only on the last page, e.g. position 2 when
                    // pageSize is 3.
                    if (position == adapter.getCount() - 1) {
                        start.setVisibility(View.VISIBLE);
                    } else {
                        start.setVisibility(View.INVISIBLE);
                    }
                    // The video on the page being left is released and the selected page's video
                    // is resumed; fragments are looked up by their index in the fragment manager's
                    // list, which is taken to match the page position.
                    if (position != lastPlayIndex) {
                        ((VideoFragment) getSupportFragmentManager()
                                .getFragments().get(lastPlayIndex)).release();
                    }
                    ((VideoFragment) getSupportFragmentManager().getFragments()
                            .get(position)).resume();

                    lastPlayIndex = position;
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        } else {

            shineTutorialAdapter = new ShineTutorialPageAdapter();
            this.viewPager.setAdapter(shineTutorialAdapter);
            this.viewPager.setOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    dotPagerView.setSelectedDot(position);
                    title.setText(getShowTitles(position));
                    smallTitle.setText(getShowCaption(position));
                    if (position == shineTutorialAdapter.getCount() - 1) {
                        start.setVisibility(View.VISIBLE);
                    } else {
                        start.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        // setFactory is called before setText inside initTextSwitcher, because a TextSwitcher
        // needs its factory to create its two child views before text can be set.
        initTextSwitcher();

        if (savedInstanceState != null) { // Restoring from saved state.
            // On restore the pager jumps to the saved page number; the dot view is created and
            // reset to the first dot only on a fresh start.
            int paneNum = savedInstanceState
                    .getInt("pager_pane_num", 0);
            this.viewPager.setCurrentItem(paneNum);
        } else {
            dotPagerView.create(pageSize);
            dotPagerView.setSelectedDot(0);
        }
    }

    public void initPageSize() {
        if (currentDeviceType == EvlariaDeviceOptions.EVLARIA_FLASH) {
            pageSize = 3;
        } else {
            pageSize = 2;
        }
    }

    private void initTextSwitcher() {
        this.title.setFactory(titleVF);
        this.smallTitle.setFactory(captionVF);

        this.title.setInAnimation(titleInAnimation);
        this.title.setOutAnimation(titleOutAnimation);

        this.smallTitle.setInAnimation(titleInAnimation);
        this.smallTitle.setOutAnimation(titleOutAnimation);

        this.title.setText(getShowTitles(0));
        this.smallTitle.setText(getShowCaption(0));
    }

    /**
     * Positions 0 to 2 map to the matching entry of the device's title array, and any other
     * position gives an empty string.
     */
    private String getShowTitles(int position) {
        int[] titles = deviceManager
                .getTutorialScreenTitleIds(currentDeviceType);
        switch (position) {
        case 0:
            return getString(titles[0]);
        case 1:
            return getString(titles[1]);
        case 2:
            return getString(titles[2]);
        }
        return "";
    }

    private Spanned getShowCaption(int position) {
        int[] showCaptions = deviceManager
                .getTutorialScreenCaptionIdsByDeviceType(currentDeviceType);
        switch (position) {
        case 0:
            return Html.fromHtml(getString(showCaptions[0]));
        case 1:
            return Html.fromHtml(getString(showCaptions[1]));
        case 2:
            // A zero id in the third caption slot means that page has no caption, so empty HTML is
            // returned; positions beyond 2 return null.
            if (0 == showCaptions[2]) {
                return Html.fromHtml("");
            } else {
                return Html.fromHtml(getString(showCaptions[2]));
            }
        }
        return null;
    }

    public class FlashTutorialPageAdapter extends FragmentPagerAdapter {

        public FlashTutorialPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new FlashTutorialFragment that reads its position from the "position"
            // argument. FragmentPagerAdapter calls getItem only when no fragment exists yet for
            // that position, so the event is logged once per page creation.
            Fragment fragment = new FlashTutorialFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            postFlurryEventOnPosition(position);
            return fragment;
        }
        
        /**
         * Logs one analytics event through UserEventManager for each of positions 0 to 2; other
         * positions log nothing.
         */
        private void postFlurryEventOnPosition(int position) {
            switch (position) {
            case 0:
                UserEventManager.sharedInstance().logEvent("m_evlaria_signup_tutorial_clock");
                break;
            case 1:
                UserEventManager.sharedInstance().logEvent("m_evlaria_signup_tutorial_tagin");
                break;
            case 2:
                UserEventManager.sharedInstance().logEvent("m_evlaria_signup_tutorial_tagout");
                break;
            }
        }

        @Override
        public int getCount() {
            return pageSize;
        }

    }

    /**
     * ViewSwitcher calls makeView twice, once for each child, so each switcher gets two inflated
     * title or caption views to fade between.
     */
    private class TitleViewFactory implements ViewFactory {

        @Override
        public View makeView() {
            return LayoutInflater.from(TutorialActivity.this).inflate(
                    R.layout.tutorial_pane_title_textview, null);
        }
    }

    private class CaptionViewFactory implements ViewFactory {

        @Override
        public View makeView() {
            return LayoutInflater.from(TutorialActivity.this).inflate(
                    R.layout.tutorial_pane_caption_textview, null);
        }

    }

    public class ShineTutorialPageAdapter extends PagerAdapter {
        /**
         * Bitmaps are cached per position through weak references, so they can be collected when
         * no image view holds them and are decoded again on the next instantiateItem.
         */
        private SparseArray<WeakReference<Bitmap>> bitmapCache = new SparseArray<WeakReference<Bitmap>>(
                pageSize);

        @Override
        public int getCount() {
            return pageSize;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the LinearLayout itself, so identity comparison matches a view
            // to its page.
            if (view == (LinearLayout) object) {
                return true;
            }
            return false;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout layout = new LinearLayout(container.getContext());

            ImageView ivTutorialPic = new ImageView(container.getContext());
            // The layout was just created and has no parameters, so this branch builds them: full
            // width, wrap height, bottom gravity, and a bottom margin from a dimension resource.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout
                    .getLayoutParams();
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;
                lp.bottomMargin = getResources().getDimensionPixelSize(
                        R.dimen.tutorial_pic_margin_bottom);
            }
            ivTutorialPic.setLayoutParams(lp);
            ivTutorialPic.setScaleType(ScaleType.FIT_CENTER);
            WeakReference<Bitmap> bitmapRef = bitmapCache.get(position);
            if (bitmapRef != null && bitmapRef.get() != null) {
                ivTutorialPic.setImageBitmap(bitmapRef.get());
            } else {
                // On a cache miss the image is decoded; a null result, for any position other than
                // 0 or 1, leaves the image empty and caches nothing.
                Bitmap bitmap = loadBitmap(position);
                if (bitmap != null) {
                    ivTutorialPic.setImageBitmap(bitmap);
                    bitmapCache.put(position, new WeakReference<Bitmap>(bitmap));
                }
            }
            layout.addView(ivTutorialPic);

            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the layout that instantiateItem added; its bitmap stays reachable only
            // through the weak cache entry.
            container.removeView((View) object);
        }
    }

    /**
     * Decodes one drawable each for positions 0 and 1 and returns null for any other position.
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bitmap = null;
        switch (position) {
        case 0:
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.img_tut_progress_and_clock);
            break;
        case 1:
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.img_tut_activity_tagging_shine);
            break;
        }
        return bitmap;
    }

    protected void navToHomeScreen() {
        // Hands navigation to ActivityFlowController with the home screen option, a true flag and
        // no extra data.
        ActivityFlowController.sharedController().showScreen(this,
                ActivityFlowOptions.HOME_SCREEN_ACTIVITY, true, null);
    }

}
