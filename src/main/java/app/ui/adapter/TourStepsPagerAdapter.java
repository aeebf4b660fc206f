/*
 * Builds one pager page per tour step. A step whose step_type is video gets a PlayerVideoFragment
 * playing step_video_url with urlSuffix appended, and any other step gets an ImageStepFragment
 * holding the step. The step list is held by reference, so a caller can change it and call
 * notifyDataSetChanged to rebuild all pages.
 */
package app.ui.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import app.ui.showme.ImageStepFragment;
import org.zenvenix.player.feature.details.fragment.PlayerVideoFragment;
import org.zenvenix.player.restapi.model.TourSteps;

public class TourStepsPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<TourSteps> steps;
    private String urlSuffix;

    public TourStepsPagerAdapter(FragmentManager fragmentManager, Context context, List<TourSteps> steps, String suffix) {
        super(fragmentManager);
        this.context = context;
        this.steps = steps;
        this.urlSuffix = suffix;
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE makes the pager discard and rebuild every page on
        // notifyDataSetChanged, so pages always match the current list. A discarded page is
        // removed, not kept by position, so getItem builds its replacement.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        TourSteps step = steps.get(position);
        // Throws NullPointerException if step_type is null. The match is exact and case-sensitive,
        // so Video builds an image page.
        if(step.step_type.equals("video")) {
            PlayerVideoFragment playerVideoFragment = new PlayerVideoFragment();
            // No tour object is passed here. If step_video_url is null, Java's string
            // concatenation yields the text null followed by the suffix.
            playerVideoFragment.setTourData(context, null, step.step_video_url+urlSuffix);
            fragment = playerVideoFragment;
        } else {
            ImageStepFragment imageStepFragment = new ImageStepFragment();
            imageStepFragment.setTourStep(step);
            fragment = imageStepFragment;
        }
        return fragment;
    }
}
