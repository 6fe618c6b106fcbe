/*
 * Fills a story card view from one ActivityUIData: a subtitle with start time and duration,
 * display points, a title and event icon chosen by activity type, a footer naming any third-party
 * source, and a numbers row with matching units. renderActivityCard runs these steps in a fixed
 * order. refreshThirdCardView sets isThirdPart and may hide the edit button, and
 * setUnuseWidgetsVisibility then reads isThirdPart to choose two or three number columns. The
 * event icon gets a click listener that toggles the card between a normal look and an alternate
 * look.
 */
package com.obladex.prometheus.story;

import android.content.Context;
import android.view.View;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ActivitySessionTypes;
import com.obladex.prometheus.enums.ActivityTypeOptions;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.story.model.ui.ActivityUIData;
import com.obladex.prometheus.tagging.ActivityTypeInfo;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.MathUtils;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.widgets.AbstractStoryCardView;

import java.math.RoundingMode;
import java.util.Locale;

/**
 * Singleton. isThirdPart and mIsLastItem are shared by every card it renders, so they always
 * reflect the most recent card.
 */
public class ActivityCardMaker {
    /**
     * Created lazily in getDefault. The constructor is private, so this is the only instance.
     */
    private static ActivityCardMaker sDefaultInstance;
    private boolean mIsLastItem;
    private boolean isThirdPart;

    private ActivityCardMaker() {
    }

    public static ActivityCardMaker getDefault() {
        // Locking on the class makes the null check and the creation one step, so concurrent first
        // calls get the same instance.
        synchronized (ActivityCardMaker.class) {
            if (sDefaultInstance == null) {
                sDefaultInstance = new ActivityCardMaker();
            }
            return sDefaultInstance;
        }
    }

    public void renderActivityCard(final Context mContext, final AbstractStoryCardView cardView, ActivityUIData activityUIData, boolean isLastItem) {
        cardView.refresh(R.color.misfitx_red, true, null, true, false, true, isLastItem, false);
        mIsLastItem = isLastItem;
        
        // The subtitle reads as the start time formatted with the session's timezone offset, then
        // the word "for", then the duration.
        cardView.getSubTitleTv().setText(DateUtil.convertTimestampToHourAndMinuteFormat(activityUIData.getStartTime(), activityUIData.getTimezoneOffset()) + " for " + DateUtil.convertSecondsToTimeDisplayFormatWithSec(activityUIData.getDuration()));
        // Only sessions that start after today's start time show the edit button, and older ones
        // hide it. A third-party source later hides it regardless.
        if (activityUIData.getStartTime() > PrometheusUtils.TODAY.startTime){
            cardView.getEditButton().setBackgroundResource(R.drawable.raised_selector);
            cardView.getShadowLayout().setVisibility(View.VISIBLE);
        } else {
            hideEditButtonLayer(cardView);
        }

        // for points
        cardView.getTopRightMainTv().setText(String.valueOf(AlgorithmUtil.convertRealPointToDisplayPoint((int) activityUIData.getPoints())));
        cardView.getTopRightSubTv().setText(mContext.getString(R.string.points));
        cardView.getTriangleIv().setColor(mContext.getResources().getColor(R.color.misfitx_red));
        // The data object is stored as the view tag, so code holding the card can get back to its
        // session.
        cardView.setTag(activityUIData);
        
        refreshUIByActivityType(mContext, activityUIData, activityUIData.getPoints(), cardView, isLastItem);
        refreshThirdCardView(mContext, activityUIData, cardView);
        setUnuseWidgetsVisibility(mContext, cardView, activityUIData);

    }

	/**
	 * Sets the normal icon on red and installs a new click listener, which replaces any earlier
	 * one. Re-rendering a card therefore starts its toggle from the unclicked state.
	 */
	private void setUpEventImageViewEvent(final Context mContext,
			final AbstractStoryCardView cardView, int finalActivityImgId,
			int finalAlterActivityImgid) {
		
		cardView.getEventIv().setImageResource(finalActivityImgId);
        cardView.getEventIv().setButtonColor(mContext.getResources().getColor(R.color.story_red));    
        cardView.getEventIv().setButtonColorPressed(mContext.getResources().getColor(R.color.story_red));
        
        
        final int finalActivityImgId2 = finalActivityImgId;
        final int finalAlterActivityImgid2 = finalAlterActivityImgid;
        
        cardView.getEventIv().setOnClickListener(new View.OnClickListener() {
			// Each listener instance keeps its own toggle state, so state is tracked per card
			// view.
			private boolean isClicked = false;
			private boolean footerVisible;
			
			@Override
			public void onClick(View v) {
				// Each click toggles between the alternate icon on white (toggle area, triangle
				// and footer hidden) and the normal state. On restore, the footer returns to the
				// visibility this card had before its icon was clicked.
				if (!isClicked) {

					cardView.getEventIv().setImageResource(
							finalAlterActivityImgid2);
					cardView.getEventIv().setButtonColor(
							mContext.getResources().getColor(R.color.white));
					cardView.getEventIv().setButtonColorPressed(
							mContext.getResources().getColor(R.color.white));

					cardView.getToggleLinearLayout().setVisibility(View.GONE);
					cardView.getTriangleIv().setVisibility(View.GONE);
					footerVisible = cardView.getFooterView().getVisibility() == View.VISIBLE;
					cardView.getFooterView().setVisibility(View.GONE);
					isClicked = true;
				} else {
					cardView.getEventIv().setImageResource(finalActivityImgId2);  
			        cardView.getEventIv().setButtonColor(mContext.getResources().getColor(R.color.story_red));    
			        cardView.getEventIv().setButtonColorPressed(mContext.getResources().getColor(R.color.story_red));	
			        
			        cardView.getToggleLinearLayout().setVisibility(View.VISIBLE);
					cardView.getTriangleIv().setVisibility(View.VISIBLE);
					cardView.getFooterView().setVisibility(footerVisible ? View.VISIBLE : View.GONE);
					isClicked = false;
				}
			}
		});
	}
    
    /**
     * Maps a third-party activity name to a black icon by testing localized strings in order and
     * returning the first match. Walking, running and cycling match the exact name or any name
     * containing the third-party category string. Basketball, soccer and swimming need an exact
     * match, and anything else gets the general icon. Example: a name equal to R.string.swimming
     * that contains none of the category strings returns ic_story_swim_black.
     */
    private int checkBlackIconByThirdPartActivityName(String activityName, Context context) {
    	if((activityName.equals(context.getResources().getString(R.string.walking)))||(activityName.contains(context.getResources().getString(R.string.thirdpart_walk_category)))) {
    		return R.drawable.ic_story_walk_black;
    	} else if((activityName.equals(context.getResources().getString(R.string.running)))||(activityName.contains(context.getResources().getString(R.string.thirdpart_run_category)))) {
    		return R.drawable.ic_story_running_black;
    	} else if((activityName.equals(context.getResources().getString(R.string.cycling)))||(activityName.contains(context.getResources().getString(R.string.thirdpart_riding_bike_category)))) {
    		return R.drawable.ic_story_cycle_black;
    	} else if(activityName.equals(context.getResources().getString(R.string.basketball))) {
    		return R.drawable.ic_story_baskeball_black;
    	} else if(activityName.equals(context.getResources().getString(R.string.soccer))) {
    		return R.drawable.ic_story_soccer_black;
    	} else if(activityName.equals(context.getResources().getString(R.string.swimming))) {
    		return R.drawable.ic_story_swim_black;
    	} else {
    		return R.drawable.ic_story_general_black;
    	}
    }

	/**
	 * White counterpart of the black lookup, with three differences: walking matches any name
	 * containing R.string.walking, cycling is tested after basketball and soccer, and running
	 * returns ic_activity_running. Because walking is tested first by containment, a name
	 * containing the walking string gets the walking icon even if it also contains another
	 * category string.
	 */
	private int checkWhiteIconByThirdPartActivityName(String activityName, Context context) {
		if((activityName.contains(context.getResources().getString(R.string.walking)))||(activityName.contains(context.getResources().getString(R.string.thirdpart_walk_category)))) {
			return R.drawable.ic_activity_walking_white;
		} else if((activityName.equals(context.getResources().getString(R.string.running)))||(activityName.contains(context.getResources().getString(R.string.thirdpart_run_category)))) {
			return R.drawable.ic_activity_running;
		} else if(activityName.equals(context.getResources().getString(R.string.basketball))) {
			return R.drawable.ic_activity_basketball_white;
		} else if(activityName.equals(context.getResources().getString(R.string.soccer))) {
			return R.drawable.ic_activity_soccer_white;
		} else if((activityName.equals(context.getResources().getString(R.string.cycling)))||(activityName.contains(context.getResources().getString(R.string.thirdpart_riding_bike_category)))) {
			return R.drawable.ic_activity_cycling_white;
		} else if(activityName.equals(context.getResources().getString(R.string.swimming))) {
			return R.drawable.ic_activity_swimming_white;
		} else {
			return R.drawable.ic_story_general;
		}
	}
    
    
    private void refreshUIByActivityType(Context mContext, ActivityUIData activityUIData, double points, AbstractStoryCardView cardView, boolean isLastItem) {
        //event photo, activity type
        int event_image_alter_res_id = -1;
        int event_image_res_id = -1;
        int displayTitleResId = -1;
        int activityType = activityUIData.getActivityType();

        switch (activityType) {
            case ActivityTypeOptions.UNKNOWN:
            case ActivityTypeOptions.RUNNING:
            case ActivityTypeOptions.WALKING:
                // Points are narrowed to float for the intensity lookup. Levels 1 and 2 give the
                // mild title with walking icons, level 3 gives moderate, and 4 or any other value
                // gives the active title with running icons.
                int intensityLevel = ActivityTypeInfo.getIntensityLevelForActivitySession((float) points);
                switch (intensityLevel) {
                    case 1:
                    case 2:
                        displayTitleResId = R.string.intentity_mild;
                        event_image_res_id = R.drawable.ic_activity_walking_white;
                        event_image_alter_res_id = R.drawable.ic_story_walk_black;
                        break;
                    case 3:
                        displayTitleResId = R.string.intentity_moderate;
                        event_image_res_id = R.drawable.ic_activity_moderate_white;
                        event_image_alter_res_id = R.drawable.ic_story_moderate_black;
                        break;
                    case 4:
                        displayTitleResId = R.string.intentity_active;
                        event_image_res_id = R.drawable.ic_activity_running_white;
                        event_image_alter_res_id = R.drawable.ic_story_running_black;
                        break;
                    default:
                        displayTitleResId = R.string.intentity_active;
                        event_image_res_id = R.drawable.ic_activity_running_white;
                        event_image_alter_res_id = R.drawable.ic_story_running_black;
                }
                break;
            case ActivityTypeOptions.CYCLING:
                displayTitleResId = R.string.cycling;
                event_image_res_id = R.drawable.ic_activity_cycling_white;
                event_image_alter_res_id = R.drawable.ic_story_cycle_black;
                break;
            case ActivityTypeOptions.SWIMMING:
                displayTitleResId = R.string.swimming;
                event_image_res_id = R.drawable.ic_activity_swimming_white;
                event_image_alter_res_id = R.drawable.ic_story_swim_black;
                break;
            case ActivityTypeOptions.TENNIS:
                displayTitleResId = R.string.tennis;
                event_image_res_id = R.drawable.ic_activity_tennis_white;
                event_image_alter_res_id = R.drawable.ic_story_tennis_black;
                break;
            case ActivityTypeOptions.BASKETBALL:
                displayTitleResId = R.string.basketball;
                event_image_res_id = R.drawable.ic_activity_basketball_white;
                event_image_alter_res_id = R.drawable.ic_story_baskeball_black;
                break;

            case ActivityTypeOptions.FOOTBALL:
                displayTitleResId = R.string.soccer;
                event_image_res_id = R.drawable.ic_activity_soccer_white;
                event_image_alter_res_id = R.drawable.ic_story_soccer_black;
                break;
            case ActivityTypeOptions.OTHER:
            	// Icons come from the session's own activity name, and a null name falls back to
            	// the general icons.
            	String thirdPartActivityName = activityUIData.getActivitySession().getActivityName();
            	if(thirdPartActivityName != null) {
            		event_image_res_id = checkWhiteIconByThirdPartActivityName(thirdPartActivityName, mContext);
            		event_image_alter_res_id = checkBlackIconByThirdPartActivityName(activityUIData.getActivitySession().getActivityName(), mContext);
            	} else {
            		event_image_res_id = R.drawable.ic_story_general;
                    event_image_alter_res_id = R.drawable.ic_story_general_black;
            	}
                break;
            // Any type not listed above is shown as soccer.
            default:
                displayTitleResId = R.string.soccer;
                event_image_res_id = R.drawable.ic_activity_soccer_white;
                event_image_alter_res_id = R.drawable.ic_story_soccer_black;
        }

        // OTHER takes its title text from the session name. It sets up the icon here because
        // displayTitleResId is still -1, which the check below would reject.
        if(activityType == ActivityTypeOptions.OTHER){
        	cardView.getTitleTv().setText(activityUIData.getActivitySession().getActivityName());
        	setUpEventImageViewEvent(mContext, cardView, event_image_res_id, event_image_alter_res_id);
        } else {
        	cardView.getTitleTv().setText(displayTitleResId);
        }
        
        // For every listed type except OTHER all three ids are set, so this check passes for them.
        if (displayTitleResId != -1 && event_image_res_id != -1){
            setUpEventImageViewEvent(mContext, cardView, event_image_res_id, event_image_alter_res_id);
        }
    }


	/**
	 * Set invisible and visible widgets depending on whether the activity comes from a third party.
	 * 
	 * @param mContext
	 *            the Context.
	 * @param cardView
	 *            the card view UI data.
	 * @param activityUIData
	 *            the activity UI data.
	 */
    private void setUnuseWidgetsVisibility(Context mContext,
    		AbstractStoryCardView cardView, ActivityUIData activityUIData) {
    	
    	// Third-party cards hide the top-right area and its label and show two number columns
    	// instead of three. Units and values must stay in the same order (miles, calories, steps)
    	// so that each value sits under its unit.
    	cardView.getRightTopView().setVisibility(isThirdPart? View.GONE : View.VISIBLE);
    	cardView.getTopRightSubTv().setVisibility(isThirdPart? View.GONE : View.VISIBLE);
    	cardView.getNumberView().setUnits(getActivityCardUnits(mContext, isThirdPart), null);
    	cardView.getNumberView().setValues(wrapActivityCardNumberValues(
    			activityUIData.getDistance(), activityUIData.getCalories(),
    			activityUIData.getSteps(), isThirdPart), false);
    	
	}
    

	/**
	 * Wrap activity card UI data about "miles, calories, steps" as String[]. 
	 * 
	 * @param currentDistainceMile
	 * 				the current activity distance. 
	 * @param currentCaloriesKcal
	 * 				the current activity calories.
	 * @param currentSteps
	 * 				the current activity steps.
	 * @param isThirdPart
	 *            true means current activity has been completed by third part,
	 *            otherwise for Evlaria.
	 * @return the String[] Value.
	 */
	private String[] wrapActivityCardNumberValues(double currentDistainceMile,
			double currentCaloriesKcal, int currentSteps, boolean isThirdPart) {
		
		// Locale.US keeps '.' as the decimal separator on any device locale. %.1f rounds half up,
		// so 2.46 miles becomes "2.5" and 0.04 becomes "0.0".
		String distanceRound = String.format(Locale.US, "%.1f", currentDistainceMile);
		if (!isThirdPart) {
			// Calories are formatted with scale 0 and RoundingMode.DOWN, and steps are shown as
			// the raw integer.
			return new String[] { distanceRound,
					MathUtils.roundStr(currentCaloriesKcal, 0, RoundingMode.DOWN), Integer.toString(currentSteps)};
		} else {
			// Third-party sessions drop the steps column, which matches the two units from
			// getActivityCardUnits.
			return new String[] { distanceRound,
	        MathUtils.roundStr(currentCaloriesKcal, 0, RoundingMode.DOWN) };
		}
	}

    /**
     * Labels follow the same order as wrapActivityCardNumberValues and must be built with the same
     * isThirdPart value passed there.
     */
    private String[] getActivityCardUnits(Context mContext, boolean isThirdPart) {
    	if (!isThirdPart) {
    		return new String[] { mContext.getResources().getString(R.string.miles), mContext.getResources().getString(R.string.calories), mContext.getResources().getString(R.string.steps) };
    	} else {
    		return new String[] { mContext.getResources().getString(R.string.miles), mContext.getResources().getString(R.string.calories) };
    	}
    }
    
    private void refreshThirdCardView(final Context mContext, ActivityUIData activityUIData, final AbstractStoryCardView cardView) {
    	// Source 0 hides the footer and clears the flag. Each of the three named sources shows its
    	// logo and name in the footer and sets the flag. Any other source changes neither the
    	// footer nor isThirdPart.
    	int source = activityUIData.getActivitySession().getSource();
    	switch (source) {
		case 0:
			cardView.getFooterView().setVisibility(View.GONE);
			isThirdPart = false;
			break;
		case ActivitySessionTypes.MYFITNESSPAL:
	    	cardView.getFooterView().setValues(R.drawable.ic_activities_myfitnesspal, mContext.getResources().getString(R.string.myfitnesspal));  
	    	cardView.getFooterView().setVisibility(View.VISIBLE); 
	    	isThirdPart = true;
			break;
		case ActivitySessionTypes.RUNKEEPER:
			cardView.getFooterView().setValues(R.drawable.ic_activities_runkeeper, mContext.getResources().getString(R.string.run_keeper));  
	    	cardView.getFooterView().setVisibility(View.VISIBLE); 
	    	isThirdPart = true;
			break;
	    case ActivitySessionTypes.MAPMYFITNESS:
	    	cardView.getFooterView().setValues(R.drawable.ic_activities_mapmyfitness, mContext.getResources().getString(R.string.map_my_fitness));  
	    	cardView.getFooterView().setVisibility(View.VISIBLE); 
	    	isThirdPart = true;
			break;
		default:
			break;
		}
    	
    	// Third-party cards never offer editing, which overrides the start-time rule in
    	// renderActivityCard.
    	if(isThirdPart) {
    		hideEditButtonLayer(cardView);
    	}
    	
    }
    
	/**
	 * Hides both the edit button and its shadow layout.
	 */
	private void hideEditButtonLayer(final AbstractStoryCardView cardView) {
		cardView.getEditButton().setVisibility(View.GONE);
		cardView.getShadowLayout().setVisibility(View.GONE);
	}

}
