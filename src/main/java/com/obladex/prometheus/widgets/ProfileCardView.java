/*
 * Shows one social profile as a card: name, handle, avatar, an optional cover background and three
 * numeric stats under titles. setupViews binds the child views and gives all three stat views one
 * shared resize listener, so a font change in one is copied to the other two and the numbers line
 * up along the bottom. setValues fills the card from a SocialProfile and Statistics. For the
 * "missfit" and "misterfit" handles it shows community averages and records labelled for today or
 * yesterday, and for any other handle it shows the profile's own streak, personal best and goals
 * hit. The Builder sets the today/yesterday flag before the card is initialised.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obladex.prometheus.R;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.social.models.SocialProfile;
import com.obladex.prometheus.social.models.Statistics;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ProfileCardView extends TogglableCardView {

	private TextView nameTv;

	private TextView handleTv;

	private ShineNetworkImageView avatar;

	private SocialJoinedDateTextView joinedDateTv;

	private AutoResizeTextView bestStreakTv;

	private AutoResizeTextView personalBestTv;

	private AutoResizeTextView totalGoalsHitTv;

	private TextView bestStreakTitleTv;

	private TextView personalBestTitleTv;

	private TextView totalGoalsHitTitleTv;

    private TextView profileDescriptionTv;

	private ProgressBar progressBar;

	/**
	 * Set only from the Builder in customInitialize, and read by setValues to pick today's or
	 * yesterday's figures for the two average handles; reloadWithHandle takes its own parameter of
	 * the same name instead.
	 */
	private boolean isTodayView;

	private View profileLayout;

    // When font size changes for one stat, the others are changed too.
    private AutoResizeTextView.OnTextResizeListener statFontSizeChangedListener = new AutoResizeTextView.OnTextResizeListener() {

        @Override
        public void onTextResize(TextView textView, float oldSize, float newSize) {
            // A callback that reports no real change returns here, so nothing is pushed to the
            // other views.
            if (PrometheusUtils.isFloatEqual(oldSize, newSize)) {
                return;
            }
            changeAllStatFontSize(textView, newSize);
        }

    };

    public ProfileCardView(Context context) {
		super(context);
	}

    /**
     * Copies newSize (in pixels) to the two stat views that did not fire the callback, matched by
     * view id. Views already at that size are skipped, so no setTextSize call is made when nothing
     * would change. Every view, including the one that fired, is then aligned to its parent's
     * bottom with bottom gravity, so numbers of equal size share a bottom edge. The cast needs
     * each stat view's layout params to be RelativeLayout.LayoutParams, or a ClassCastException is
     * thrown.
     */
    private void changeAllStatFontSize(TextView originalView, float newSize) {
        if (originalView.getId() != bestStreakTv.getId() && !PrometheusUtils.isFloatEqual(newSize, bestStreakTv.getTextSize())) {
            bestStreakTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bestStreakTv.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bestStreakTv.setLayoutParams(layoutParams);
        bestStreakTv.setGravity(Gravity.BOTTOM);

        if (originalView.getId() != personalBestTv.getId() && !PrometheusUtils.isFloatEqual(newSize, personalBestTv.getTextSize())) {
            personalBestTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        }
        layoutParams = (RelativeLayout.LayoutParams) personalBestTv.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        personalBestTv.setGravity(Gravity.BOTTOM);
        personalBestTv.setLayoutParams(layoutParams);

        if (originalView.getId() != totalGoalsHitTv.getId() && !PrometheusUtils.isFloatEqual(newSize, totalGoalsHitTv.getTextSize())) {
            totalGoalsHitTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        }
        layoutParams = (RelativeLayout.LayoutParams) totalGoalsHitTv.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        totalGoalsHitTv.setGravity(Gravity.BOTTOM);
        totalGoalsHitTv.setLayoutParams(layoutParams);
    }

	/**
	 * True only for the exact, case-sensitive handles "missfit" or "misterfit"; a null handle
	 * gives false because equals is called on the literal.
	 */
	private static boolean isAverageUser(String handle) {
		if ("missfit".equals(handle) || "misterfit".equals(handle)) {
			return true;
		}
		return false;
	}
	private static boolean isMisterfit(String handle){
		if("misterfit".equals(handle)){
			return true;
		}

		return false;
	}

    /**
     * Only relabels titles and the description for the two average handles, and does nothing for
     * any other handle, so earlier labels remain. Unlike setValues, it does not uppercase the
     * yesterday titles.
     */
    public void reloadWithHandle(String handle, boolean isTodayView) {
        if (isAverageUser(handle)) {
            boolean isMisterFit = isMisterfit(handle);
            bestStreakTitleTv.setText(getResources().getString(R.string.todays_average));
            personalBestTitleTv.setText(getResources().getString(R.string.todays_record));
            totalGoalsHitTitleTv.setText(getResources().getString(R.string.this_weeks_record));
            profileDescriptionTv.setVisibility(View.VISIBLE);
            if(isMisterFit) {
                profileDescriptionTv.setText(R.string.misterfit_beating_message);
            } else {
                profileDescriptionTv.setText(R.string.missfit_beating_message);
            }
            if (!isTodayView) {
                bestStreakTitleTv.setText(getResources().getString(R.string.yesterdays_average));
                personalBestTitleTv.setText(getResources().getString(R.string.yesterdays_record));
            }
        }
    }

	/**
	 * The profile must be non-null, because getHandle is called on it first. The avatar loads from
	 * its URL through the disk-cache ImageLoader.
	 */
	public void setValues(SocialProfile profile, Statistics statistics) {
        String handle = profile.getHandle();
		nameTv.setText(profile.getName());
		handleTv.setText(handle);
		ImageLoader imageLoader = EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImageLoader();

        avatar.setImageUrl(profile.getAvatar(), imageLoader);

		boolean isAverageUser = isAverageUser(handle);
		boolean isEarlyUser = profile.isEarlyUser();


		// A null statistics object is replaced with a freshly built one, so the getters below
		// still return values instead of throwing.
		if(statistics==null){
			statistics = new Statistics();
		}

		int bestStreak = 0;
		int personalBest = 0;
		int totalGoalsHit = 0;

		// For example, with handle "misterfit" and isTodayView false, the card shows yesterday's
		// average and record under uppercased titles (default locale), the misterfit description,
		// and the week record as the third stat.
		if (isAverageUser) {
			boolean isMisterFit = isMisterfit(handle);
			bestStreakTitleTv.setText(getResources().getString(R.string.todays_average));
			personalBestTitleTv.setText(getResources().getString(R.string.todays_record));
			totalGoalsHitTitleTv.setText(getResources().getString(R.string.this_weeks_record));
			profileDescriptionTv.setVisibility(View.VISIBLE);
			if(isMisterFit) {
				profileDescriptionTv.setText(R.string.misterfit_beating_message);
			} else {
				profileDescriptionTv.setText(R.string.missfit_beating_message);
			}
			if (isTodayView) {
                bestStreak = statistics.getDisplayedTodayAverage();
                personalBest = statistics.getDisplayedTodayRecord();
			} else {
				bestStreak = statistics.getDisplayedYesterdayAverage();
				personalBest = statistics.getDisplayedYesterdayRecord();
				bestStreakTitleTv.setText(getResources().getString(R.string.yesterdays_average).toUpperCase(Locale.getDefault()));
				personalBestTitleTv.setText(getResources().getString(R.string.yesterdays_record).toUpperCase(Locale.getDefault()));
			}
			totalGoalsHit = statistics.getDisplayedWeekRecord();
		} else {
			bestStreak = statistics.getBestStreak();
			personalBest = statistics.getDisplayedPersonalBestRecord();
			totalGoalsHit = statistics.getTotalGoalsHit();
		}

		bestStreakTv.setText(String.valueOf(bestStreak));
		personalBestTv.setText(String.valueOf(personalBest));
		totalGoalsHitTv.setText(String.valueOf(totalGoalsHit));

		// The cover loads asynchronously. Errors are ignored, leaving the current background in
		// place.
		if (profile!=null && StringUtils.isNotBlank(profile.getCover())) {
			EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImage(profile.getCover(), new ImageLoader.ImageListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					Bitmap bitmap = response.getBitmap();
					// onResponse can run with no bitmap yet, for example an immediate callback
					// before the image is fetched; only a real bitmap replaces the background.
					if (bitmap != null) {
						profileLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
					}

				}
			});
		}
	}

	/**
	 * Binds every child view by id. It must run before setValues, changeAllStatFontSize or
	 * showLoadingView, since each of them dereferences these fields.
	 */
	@Override
	protected void setupViews() {
		profileLayout = findViewById(R.id.profile_main_basic_info_box);
		nameTv = (TextView) findViewById(R.id.profile_main_full_name_tv);
		handleTv = (TextView) findViewById(R.id.profile_main_handle_tv);
		joinedDateTv = (SocialJoinedDateTextView) findViewById(R.id.profile_main_joined_date_tv);
		avatar = (ShineNetworkImageView) findViewById(R.id.profile_main_avatar_niv);
		avatar.setDefaultImageResId(R.drawable.ic_avatar_default);
        bestStreakTv = (AutoResizeTextView) findViewById(R.id.profile_stat_best_streak_tv);
        personalBestTv = (AutoResizeTextView) findViewById(R.id.profile_stat_personal_best_tv);
		totalGoalsHitTv = (AutoResizeTextView) findViewById(R.id.profile_stat_total_goals_hit_tv);
        bestStreakTv.setOnResizeListener(statFontSizeChangedListener);
        personalBestTv.setOnResizeListener(statFontSizeChangedListener);
        totalGoalsHitTv.setOnResizeListener(statFontSizeChangedListener);
		bestStreakTitleTv = (TextView) findViewById(R.id.profile_stat_best_streak_title_tv);
		personalBestTitleTv = (TextView) findViewById(R.id.profile_stat_personal_best_title_tv);
		totalGoalsHitTitleTv = (TextView) findViewById(R.id.profile_stat_total_goals_hit_title_tv);
		profileDescriptionTv = (TextView) findViewById(R.id.profile_description);
		progressBar = (ProgressBar) findViewById(R.id.progress_small);
	}
	/**
	 * true shows the small progress bar; false removes it from the layout entirely (GONE, not
	 * INVISIBLE).
	 */
	public void showLoadingView(boolean isLoading){
		if(isLoading){
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds ProfileCardView instances. The today/yesterday flag defaults to true (today).
	 */
	public static class Builder extends TogglableCardView.Builder {

		private boolean isTodayView = true;

		public Builder(Context context) {
			super(context);
		}

		/**
		 * Copies the flag onto the new card before the base initialisation runs.
		 */
		@Override
		protected void customInitialize(AbstractCardView cardView) {
			((ProfileCardView) cardView).isTodayView = isTodayView;
			super.customInitialize(cardView);
		}

		public Builder isTodayView(boolean isTodayView) {
			this.isTodayView = isTodayView;
			return this;
		}

		@Override
		protected AbstractCardView newInstance() {
			return new ProfileCardView(context);
		}

	}

}
