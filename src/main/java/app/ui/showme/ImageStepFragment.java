/*
 * Shows one slideshow step from a TourSteps kept in the fragment's arguments. The title goes
 * straight into a text view, and the screen image is fetched with the session user's CDN signature
 * added to its URL.
 */
package app.ui.showme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import org.zenvenix.player.R;
import org.zenvenix.player.restapi.model.TourSteps;
import org.zenvenix.player.restapi.model.User;
import org.zenvenix.player.util.AppSessionManager;

import app.floating.ImageLoader;

/**
 * One slideshow page: the step's screen image, loaded with the user's CDN signature appended, and
 * the step title.
 */
public class ImageStepFragment extends Fragment {

    private static final String stepKey = "tour_step";

    /**
     * Call before the fragment is attached; keeping the step in the arguments lets it survive
     * recreation.
     */
    public void setTourStep(TourSteps step) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(stepKey, step);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ipsdk_image_step_fragment, container, false);
        // Without a step, only the empty layout is shown.
        TourSteps step = getArguments() == null ? null : (TourSteps) getArguments().getSerializable(stepKey);
        if (step != null) {
            AppCompatTextView titleView = view.findViewById(R.id.tv_image_step_title);
            titleView.setText(step.step_title);
            if (step.screen_url != null) {
                User user = new AppSessionManager(requireContext()).getUser();
                // With no user or no signature, the URL is used unchanged. Otherwise the signature
                // is appended as is, with no separator added.
                String signature = user == null || user.getCdnSignature() == null ? "" : user.getCdnSignature();
                AppCompatImageView imageView = view.findViewById(R.id.iv_image_step);
                ImageLoader.load(requireContext(), step.screen_url + signature, imageView, R.drawable.ipsdk_broken_video_image);
            }
        }
        return view;
    }
}
