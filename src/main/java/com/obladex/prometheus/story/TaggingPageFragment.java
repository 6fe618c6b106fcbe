/*
 * One page of a pager of activity tags, showing an icon and a name for a single activity type code
 * passed through the arguments. The code picks from three parallel lookups: a selected icon, an
 * unselected icon and a name string. The page starts with the unselected icon, and onPageSelected
 * swaps the icon and shows or hides the name. On detach the page clears the support Fragment's
 * child fragment manager through reflection.
 */
package com.obladex.prometheus.story;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obladex.prometheus.R;

import java.lang.reflect.Field;

public class TaggingPageFragment extends Fragment {
    private static final String TAG = "TaggingPageFragment";

    private int activityType;

    /**
     * Codes 1, 2, 3, 5, 6, 7 and 100 have their own icons; every other code, including 0 and 4,
     * falls back to walking.
     */
    private int getSelectTaggingImage(int activityType) {
        switch (activityType) {
            case 1:
                return R.drawable.shine_tagging_running;
            case 2:
                return R.drawable.shine_tagging_cycling;
            case 3:
                return R.drawable.shine_tagging_swimming;
            case 100:
                return R.drawable.shine_tagging_sleep;
            case 5:
                return R.drawable.shine_tagging_tennis;
            case 6:
                return R.drawable.shine_tagging_basketball;
            case 7:
                return R.drawable.shine_tagging_soccer;
            default:
                return R.drawable.shine_tagging_walking;
        }
    }

    /**
     * Uses the same code table as getSelectTaggingImage, so the two must be changed together.
     */
    private int getUnSelectTaggingImage(int activityType) {
        switch (activityType) {
            case 1:
                return R.drawable.shine_tagging_running_unselect;
            case 2:
                return R.drawable.shine_tagging_cycling_unselect;
            case 3:
                return R.drawable.shine_tagging_swimming_unselect;
            case 100:
                return R.drawable.shine_tagging_sleep_unselect;
            case 5:
                return R.drawable.shine_tagging_tennis_unselect;
            case 6:
                return R.drawable.shine_tagging_basketball_unselect;
            case 7:
                return R.drawable.shine_tagging_soccer_unselect;
            default:
                return R.drawable.shine_tagging_walking_unselect;
        }
    }

    /**
     * Unlike the icon lookups, walking is matched only by 0 and there is no fallback: an unlisted
     * code such as 4 returns 0 rather than a string id.
     */
    private int getTaggingNameId(int activityType) {
        switch (activityType) {
            case 1:
                return R.string.running;
            case 2:
                return R.string.cycling;
            case 3:
                return R.string.swimming;
            case 0:
                return R.string.walking;
            case 100:
                return R.string.sleep;
            case 5:
                return R.string.tennis;
            case 6:
                return R.string.basketball;
            case 7:
                return R.string.soccer;
        }
        return 0;
    }

    public static TaggingPageFragment newInstance(int activityType) {
        TaggingPageFragment fragment = new TaggingPageFragment();
        Bundle args = new Bundle();
        args.putInt("activityType", activityType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt yields 0 when the key is absent, which the icon and name lookups treat as
        // walking.
        activityType = getArguments().getInt("activityType");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "create tagging fragment " + this.activityType);
        View rootView = inflater.inflate(R.layout.activity_tagging_fragment_page, container, false);
        TextView name = (TextView)rootView.findViewById(R.id.tagging_name);
        ImageView icoImg = (ImageView) rootView.findViewById(R.id.tagging_icon);
        // The icon is set as the view's background, and onPageSelected replaces it the same way.
        icoImg.setBackgroundResource(getUnSelectTaggingImage(this.activityType));
        name.setText(getTaggingNameId(this.activityType));

        return  rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        Log.d(TAG, "onDetach");
        // Clear the support library's child fragment manager so it is not reused after detaching
        try
        {
            // The field is looked up by its declared name on the support Fragment class; if it is
            // absent or cannot be set, the checked exception is rethrown unchecked and the detach
            // fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs the page's view to exist, since getView() is used without a check. Selected shows the
     * name and the selected icon; unselected hides the name with INVISIBLE, so it keeps its space,
     * and restores the unselected icon.
     */
    public void onPageSelected(boolean isSelected) {
        if(isSelected) {
            View tagingView = getView().findViewById(R.id.tagging_name);
            if (tagingView != null) {
                tagingView.setVisibility(View.VISIBLE);
            }
            View iconView = getView().findViewById(R.id.tagging_icon);
            iconView.setBackgroundResource(getSelectTaggingImage(this.activityType));
        } else {
            View tagingView = getView().findViewById(R.id.tagging_name);
            tagingView.setVisibility(View.INVISIBLE);
            View iconView = getView().findViewById(R.id.tagging_icon);
            iconView.setBackgroundResource(getUnSelectTaggingImage(this.activityType));
        }
    }
}
