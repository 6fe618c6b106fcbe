/*
 * Shows a paged video tutorial whose page count, fragments, titles and captions depend on a
 * tutorial type passed in the launching intent. onCreate reads the type, builds the pager through
 * initPages, then fills the two text switchers. Each page change in onPageSelected updates the
 * dots, title, caption and start button, and moves playback from the previous page's VideoFragment
 * to the new one. The start button, shown only on the last page, closes the activity.
 */
package com.obladex.prometheus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher.ViewFactory;

import com.obladex.prometheus.enums.ActivityFlowOptions;
import com.obladex.prometheus.enums.TutorialTypeOptions;
import com.obladex.prometheus.longconnection.SpotifyIntegrationHelper;
import com.obladex.prometheus.longconnection.YoIntegrationHelper;
import com.obladex.prometheus.registration.ActivityFlowController;
import com.obladex.prometheus.widgets.DotPagerView;
import com.obladex.prometheus.widgets.SpotifyTutorialFragment;
import com.obladex.prometheus.widgets.VideoFragment;
import com.obladex.prometheus.widgets.YoTutorialFragment;

public class ButtonTutorialActivity extends BaseFragmentActivity {

    private ViewFactory captionVF = new CaptionViewFactory();
    private ViewFactory titleVF = new TitleViewFactory();
    private TextSwitcher title;
    private TextSwitcher smallTitle;
    private Button start;
    /**
     * Index of the page whose video was last resumed; onPageSelected releases it before switching.
     */
    private int lastPlayIndex = 0;
    /**
     * Number of pages, set by initPages to 2, 3 or 0 and returned by the adapter's getCount.
     */
    private int pageSize = 3;
    /**
     * Tutorial type from the intent extra; -1 until onCreate reads it, and also when the extra is
     * absent.
     */
    private int tutorialType = -1;

    private ButtonTutorialPageAdapter buttonTutorialAdapter;

    private static int DEFAULT_ANIMATION_TIME = 1000;

    private ViewPager viewPager;
    private DotPagerView dotPagerView;

    private Animation titleInAnimation;
    private Animation titleOutAnimation;

    /**
     * Creates the adapter and page-change listener; reached only through initPages for a known
     * type, after onCreate has found viewPager, dotPagerView, the switchers and start.
     */
    private void buildButtonTutorial() {
    	buttonTutorialAdapter = new ButtonTutorialPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(buttonTutorialAdapter);
        // Every page (three at most) stays attached, so the fragment manager lists them in page order.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                dotPagerView.setSelectedDot(position);
                title.setText(getShowTitles(position));
                smallTitle.setText(getShowCaption(position));
                // Only the last page (index 2 of 3 for Spotify, 1 of 2 for Yo) hides the dots and
                // shows the start button; INVISIBLE elsewhere keeps the button's layout space.
                if (position == (pageSize - 1)) {
                    dotPagerView.setVisibility(View.GONE);
                    start.setVisibility(View.VISIBLE);
                } else {
                    dotPagerView.setVisibility(View.VISIBLE);
                    start.setVisibility(View.INVISIBLE);
                }

                // stop the video of the previously shown page before playing the new one
                if (position != lastPlayIndex) {
                    VideoFragment userPaneFragment = (VideoFragment) getSupportFragmentManager()
                            .getFragments().get(lastPlayIndex);
                    userPaneFragment.release();
                }

                // If position equals lastPlayIndex nothing is released and that page is just
                // resumed; the cast requires every pager fragment to be a VideoFragment.
                VideoFragment userPaneFragment = (VideoFragment) getSupportFragmentManager()
                        .getFragments().get(position);
                userPaneFragment.resume();

                // Recorded so the next selection knows which video to release.
                lastPlayIndex = position;
            }

        });
    }

    /**
     * Takes caption resource ids and a command-type string from the helper matching tutorialType,
     * then builds the caption for the given page.
     */
    private Spanned getShowCaption(int position) {
    	String commandType = "";
    	int[] tutorialCaptionIDs = new int[3];
    	switch(tutorialType) {
    	case TutorialTypeOptions.TUTORIAL_YO:
    		YoIntegrationHelper yoHelper = YoIntegrationHelper.getInstance();
    		tutorialCaptionIDs = yoHelper.getTutorialCaptionIds();
    		commandType = getString(yoHelper.getCommandTypeStringId());
    		break;
    	case TutorialTypeOptions.TUTORIAL_SPOTIFY:
    		SpotifyIntegrationHelper spotifyHelper = SpotifyIntegrationHelper.getInstance();
    		tutorialCaptionIDs = spotifyHelper.getTutorialCaptionIds();
    		commandType = getString(spotifyHelper.getCommandTypeStringId());
    		break;
    	default:
    	    break;
    	}

        // Pages 0 and 1 substitute commandType into their caption with String.format before HTML
        // parsing; page 2 uses its caption unformatted.
        switch (position) {
            case 0:
                return Html.fromHtml(String.format(getString(tutorialCaptionIDs[0]), commandType));
            case 1:
                return Html.fromHtml(String.format(getString(tutorialCaptionIDs[1]), commandType));
            case 2:
                // An id of 0 in slot 2 yields an empty Spanned instead of a resource lookup.
                if (tutorialCaptionIDs[2] == 0) {
                    return Html.fromHtml("");
                }
                return Html.fromHtml(getString(tutorialCaptionIDs[2]));
            default:
                // Positions past 2 return null, unlike getShowTitles, which returns an empty
                // string.
                return null;
        }
    }
    
    /**
     * Same helper lookup as getShowCaption but for title ids, returned as plain strings without
     * formatting.
     */
    private String getShowTitles(int position) {
    	int[] tutorialTitileIDs = new int[3];
    	switch(tutorialType) {
    	case TutorialTypeOptions.TUTORIAL_YO:
    		YoIntegrationHelper yoHelper = YoIntegrationHelper.getInstance();
    		tutorialTitileIDs = yoHelper.getTutorialTitileIds();
    		break;
    	case TutorialTypeOptions.TUTORIAL_SPOTIFY:
    		SpotifyIntegrationHelper spotifyHelper = SpotifyIntegrationHelper.getInstance();
    		tutorialTitileIDs = spotifyHelper.getTutorialTitileIds();
    		break;
    	default:
    	    break;
    	}

        switch (position) {
            case 0:
                return getString(tutorialTitileIDs[0]);
            case 1:
                return getString(tutorialTitileIDs[1]);
            case 2:
                return getString(tutorialTitileIDs[2]);
            default:
                return "";
        }
    }

    protected void navToHomeScreen() {
    	ActivityFlowController.sharedController().showScreen(this, ActivityFlowOptions.HOME_SCREEN_ACTIVITY,
    			true, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_button_tutorial);

        viewPager = (ViewPager) findViewById(R.id.base_tutorial_vp);
        dotPagerView = (DotPagerView) findViewById(R.id.tutorial_dots);
        title = (TextSwitcher) findViewById(R.id.tutorial_pane_title);
        smallTitle = (TextSwitcher) findViewById(R.id.tutorial_pane_caption);
        start = (Button) findViewById(R.id.tutorial_start_button);
        start.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        start.setVisibility(View.INVISIBLE);

        titleInAnimation = new AlphaAnimation(0, 1);
        titleInAnimation.setInterpolator(new AccelerateInterpolator());
        // Fade-in runs 400 ms ((1000 / 2) * 0.8) against a 500 ms fade-out, so the incoming text
        // is fully shown before the outgoing text has faded.
        titleInAnimation.setDuration((int) ((DEFAULT_ANIMATION_TIME / 2) * 0.8f));

        titleOutAnimation = new AlphaAnimation(1, 0);
        titleOutAnimation.setInterpolator(new AccelerateInterpolator());
        titleOutAnimation.setDuration(DEFAULT_ANIMATION_TIME / 2);
        
        // A missing extra leaves -1, which initPages treats as unknown: zero pages, no adapter and
        // no initial text.
        tutorialType = getIntent().getIntExtra("TUTORIAL_TYPE", -1);
        
        // Must run before initTextSwitcher, which reads pageSize and tutorialType to choose the
        // first title and caption.
        initPages(tutorialType);
        
        initTextSwitcher();

        // After recreation only the pager position is restored, from pager_pane_num with 0 as
        // default; the dots are created only on a fresh start.
        if (savedInstanceState != null) {
            int pos = savedInstanceState.getInt("pager_pane_num", 0);
            viewPager.setCurrentItem(pos);
        } else {
            dotPagerView.create(pageSize);
            dotPagerView.setSelectedDot(0);
        }
    }
    
    private void initTextSwitcher() {
    	// Each TextSwitcher calls its factory to inflate its child views, so the factories must be
    	// set before any setText.
    	title.setFactory(titleVF);
        smallTitle.setFactory(captionVF);

        title.setInAnimation(titleInAnimation);
        title.setOutAnimation(titleOutAnimation);

        smallTitle.setInAnimation(titleInAnimation);
        smallTitle.setOutAnimation(titleOutAnimation);

        // With zero pages there is no title or caption to look up, so the switchers stay empty.
        if (pageSize > 0) {
            title.setText(getShowTitles(0));
            smallTitle.setText(getShowCaption(0));
        }
    }
    
    /**
     * Yo tutorials get two pages and Spotify three; only those two types attach an adapter.
     */
    public void initPages(int tutorialType) {
    	switch(tutorialType) {
    	case TutorialTypeOptions.TUTORIAL_YO:
    		pageSize = 2;
            buildButtonTutorial();
    		break;
    	case TutorialTypeOptions.TUTORIAL_SPOTIFY:
    		pageSize = 3;
            buildButtonTutorial();
    		break;
    	default:
    		pageSize = 0;
    		break;
    	}
    }

    public class ButtonTutorialPageAdapter extends FragmentPagerAdapter {
        public ButtonTutorialPageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this for each position it has not yet created; any type other
         * than Yo gets a Spotify fragment, and the page index travels in the position argument.
         */
        public Fragment getItem(int position) {
            Fragment fragment;
        	if(tutorialType == TutorialTypeOptions.TUTORIAL_YO)
        		fragment = new YoTutorialFragment();
        	else
        		fragment = new SpotifyTutorialFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("position", position);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            return pageSize;
        }
    }

    private class TitleViewFactory implements ViewFactory {
        public View makeView() {
            // A null parent drops the layout root's layout_ attributes; the switcher gives the
            // view its own layout params when adding it.
            return LayoutInflater.from(ButtonTutorialActivity.this).inflate(
                    R.layout.tutorial_pane_title_textview, null);
        }
    }

    private class CaptionViewFactory implements ViewFactory {
        public View makeView() {
            // Same as the title factory but with the caption layout, used for smallTitle.
            return LayoutInflater.from(ButtonTutorialActivity.this).inflate(
                    R.layout.tutorial_pane_caption_textview, null);
        }
    }
}
