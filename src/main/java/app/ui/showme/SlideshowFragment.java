/*
 * Shows a tour's steps as pages in a ViewPager, with a step title, a one-based step counter, back
 * and next arrows and an optional toolbar, and plays audio for image steps. The factory methods
 * store their inputs in static fields, and onCreateView reads those fields to build the pager
 * adapter and jump to the start page. A page-change listener keeps currentPosition and the arrow
 * visibility in step with swipes. When the fragment becomes visible it starts a timer and the step
 * audio. When it is hidden or destroyed it stops the audio, pauses the current page and reports
 * the elapsed time through AnalyticsTracker and a server push.
 */
package app.ui.showme;

import app.floating.AnalyticsBodyBuilder;
import app.floating.AnalyticsTracker;
import app.floating.AudioPlayer;
import app.api.ApiRepository;
import app.constants.AppConstants;
import app.ui.adapter.TourStepsPagerAdapter;

import app.ui.base.BaseFragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.Serializable;
import java.util.List;

import org.zenvenix.player.R;
import org.zenvenix.player.feature.details.fragment.PlayerVideoFragment;
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody;
import org.zenvenix.player.restapi.model.PushClientApiResponse;
import org.zenvenix.player.restapi.model.TourSteps;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.player.util.CommonUtil;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SlideshowFragment extends BaseFragment {
    /**
     * These fields are static, so every instance shares them. Each newInstance or
     * newInstanceForGuide call overwrites them, and a fragment reads whatever the most recent
     * factory call set. newInstance also keeps the steps and the audio URL suffix in the
     * arguments, from which a fragment recreated after a process restart reads them back.
     */
    private static List<TourSteps> tourSteps;
    /**
     * Appended to each step's step_audio value to form the URL handed to AudioPlayer.
     */
    private static String urlSuffix;
    private static String guideId;
    /**
     * Index of the page the arrows move from; the page-change listener rewrites it on every scroll
     * and selection.
     */
    private static int currentPosition;
    /**
     * Decides both whether the toolbar is shown and whether onCreateView starts audio on its own.
     */
    private static String toolbarTitle;
    private AppCompatTextView stepTitleView;
    private AppCompatTextView stepCountView;
    private AppCompatImageView backButton;
    private AppCompatImageView nextButton;
    private AppSessionManager sessionManager;
    private ApiRepository apiClient;
    private Context context;
    /**
     * Set when the fragment becomes visible; a value of 0 means it was never shown, and
     * recordViewTime then sends nothing.
     */
    public long viewStartTime = 0;
    public long viewEndTime = 0;
    private Activity activity;
    /**
     * Lets onDestroy tell whether a view session is still open and needs its time recorded.
     */
    public boolean isVisibleToUser = false;
    private AudioPlayer audioPlayer;
    private ViewPager viewPager;
    private Toolbar toolbar;
    public TourStepsPagerAdapter pagerAdapter;

    /**
     * The steps list must be a Serializable implementation such as ArrayList, or the cast below
     * throws ClassCastException.
     */
    public static SlideshowFragment newInstance(List<TourSteps> steps, String suffix, int position, String title) {
        tourSteps = steps;
        urlSuffix = suffix;
        currentPosition = position;
        toolbarTitle = title;
        SlideshowFragment fragment = new SlideshowFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("tour_steps", (Serializable) steps);
        arguments.putString("audio_base_url", suffix);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only guideId changes here and no arguments are set, so the fragment shows whatever steps,
     * suffix and title the last newInstance call left in the static fields.
     */
    public static SlideshowFragment newInstanceForGuide(String id) {
        guideId = id;
        return new SlideshowFragment();
    }

    /**
     * A null or empty title hides the toolbar, but the icon, text and back handler are still set,
     * so they are ready if it is shown later.
     */
    private void setupToolbar() {
        // Hide the toolbar when there is no title
        if (toolbarTitle == null || toolbarTitle.isEmpty()) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ipsdk_ic_back_arrow));
        AppCompatTextView toolbarTitleView = toolbar.findViewById(R.id.tv_toolbar_title);
        toolbarTitleView.setText(toolbarTitle);

        toolbar.setNavigationOnClickListener(v -> navigateBack());
    }

    /**
     * Needs the fragment to be attached, because getActivity() is dereferenced directly.
     */
    private void navigateBack() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Tags the event with the first step's tour_id and application_id, so tourSteps must hold at
     * least one step. The event is recorded locally first and then sent to the server.
     */
    private void trackPlayTime(long startTime, long endTime) {
        InsightAnalyticsPushClientBody insightAnalyticsPushClientBody = AnalyticsBodyBuilder.getInstance()
                .buildPushBody(sessionManager, activity, "ppt",
                        tourSteps.get(0).tour_id,
                        tourSteps.get(0).application_id,
                        startTime, endTime, "mi_showme_play");
        AnalyticsTracker.track(context, insightAnalyticsPushClientBody);
        postAnalytics(insightAnalyticsPushClientBody);
    }

    /**
     * Runs the request on a new thread and handles the result on the main thread; a failed push is
     * silently dropped.
     */
    private void postAnalytics(InsightAnalyticsPushClientBody insightAnalyticsPushClientBody) {
        apiClient.pushEvent(AppConstants.pushEventUrl, insightAnalyticsPushClientBody)
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<PushClientApiResponse>() {
                    @Override
                    public void onSuccess(PushClientApiResponse value) {
                        if (value.getStatus().equals("success")) {
                            if (CommonUtil.DEBUG) {
                                String msg = value.getData().getMessage();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable error) {

                    }
                });
    }

    private void loadScreen(int position) {
        if (tourSteps != null && tourSteps.size() > 0) {
            String url = tourSteps.get(position).screen_url;
        }
    }

    /**
     * Shows the count one-based, so index 2 of a 5-step tour reads "3/5". A step whose title is
     * null leaves the previous text in place.
     */
    private void updateStepText(int position) {
        if (tourSteps != null && tourSteps.size() > 0 && tourSteps.get(position).step_title != null) {
            stepTitleView.setText(tourSteps.get(position).step_title);
            stepCountView.setText((position + 1) + "/" + tourSteps.size());
        }
    }

    /**
     * Both arrows move relative to currentPosition, and the page-change listener then updates it
     * to the new page.
     */
    private void setupNavigationButtons() {
        backButton.setOnClickListener(v -> {
            if (currentPosition > 0) {
                viewPager.setCurrentItem(currentPosition - 1);
            }
        });
        nextButton.setOnClickListener(v -> {
            if (currentPosition > -1) {
                viewPager.setCurrentItem(currentPosition + 1);
            }
        });
    }

    /**
     * Hides back on the first page and next on the last; with 4 steps, index 3 hides next, and a
     * single-step tour hides both arrows.
     */
    private void updateNavigationButtons() {
        if (currentPosition == 0) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
        if (currentPosition == tourSteps.size() - 1) {
            nextButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ipsdk_fragment_slideshow_sample, container, false);
        context = getActivity();
        activity = getActivity();
        sessionManager = new AppSessionManager(getActivity());
        apiClient = ApiRepository.getInstance(context);
        // Static fields are reset when the process restarts, so the steps and suffix are read back
        // from the arguments only when the list is missing.
        if (tourSteps == null && getArguments() != null) {
            tourSteps = (List<TourSteps>) getArguments().getSerializable("tour_steps");
            urlSuffix = getArguments().getString("audio_base_url");
        }

        viewPager = view.findViewById(R.id.imageViewPager);
        stepTitleView = view.findViewById(R.id.step_title);
        toolbar = view.findViewById(R.id.toolbar);
        RecyclerView horizontalRecyclerView = view.findViewById(R.id.horizontal_recycler_view);

        stepCountView = view.findViewById(R.id.step_current_count);
        backButton = view.findViewById(R.id.iv_stepDetail_backPage);
        nextButton = view.findViewById(R.id.iv_stepDetail_NextPage);

        pagerAdapter = new TourStepsPagerAdapter(getChildFragmentManager(), getActivity(), tourSteps, urlSuffix);
        // Setting the offscreen limit to the step count keeps every step page alive while swiping,
        // instead of letting the pager destroy and rebuild distant pages.
        viewPager.setOffscreenPageLimit(tourSteps.size());
        viewPager.setAdapter(pagerAdapter);

        setupToolbar();

        updateStepText(0);
        setupNavigationButtons();
        loadScreen(0);

        // This jump happens before the page-change listener is registered, so it does not run the
        // listener's text and arrow updates.
        viewPager.setCurrentItem(currentPosition);

        // playStepAudio needs audioPlayer to be non-null, so it must be assigned before the call
        // below.
        audioPlayer = AudioPlayer.getInstance(context); // Initialize AudioPlayer

        // Start playback only when a toolbar title is set
        if (toolbarTitle != null && !toolbarTitle.isEmpty()) {
            playStepAudio();
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Fires repeatedly while a drag is in progress, with position being the page on the
            // left edge, so the text and arrows follow the swipe.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Handle scroll event

                updateStepText(position);
                loadScreen(position);
                currentPosition = position;
                updateNavigationButtons();
            }

            // Gives the page the swipe settled on, which fixes currentPosition once a fling ends.
            @Override
            public void onPageSelected(int position) {
// Handle page selection
                currentPosition = position;
                updateNavigationButtons();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        horizontalRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        return view;
    }

    /**
     * Called when this fragment becomes or stops being the visible page inside its parent.
     * Becoming visible opens a timed session and starts audio, and becoming hidden closes the
     * session.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = false;

        if (isVisibleToUser) {
            this.isVisibleToUser = true;
            viewStartTime = System.currentTimeMillis();
            playStepAudio();

        } else {
            // Stop audio
            if (audioPlayer != null) {
                audioPlayer.stop();
            }

            // Pause video or normal player
            if (pagerAdapter != null && viewPager != null && tourSteps.size() > 0) {
                // Gets the fragment for the page on screen from the adapter, so that a playing
                // video or image step can be paused.
                Fragment existingFragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());

                if (existingFragment instanceof PlayerVideoFragment) {
                    ((PlayerVideoFragment) existingFragment).pauseVideo();
                } else if (existingFragment instanceof ImageStepFragment) {
                    ((ImageStepFragment) existingFragment).onPause();
                }
            }

            // Clears the flag before reporting, so onDestroy does not record the same session a
            // second time.
            this.isVisibleToUser = false;
            recordViewTime();
        }
    }

    /**
     * Plays the step audio for the current tour step.
     */
    public void playStepAudio() {
        // Only image steps get audio; video steps are left to their own player. The URL is the
        // current step's step_audio followed by urlSuffix.
        if (pagerAdapter != null && viewPager != null && tourSteps.size() > 0) { // Ensure there are steps
            Fragment existingFragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
            if (existingFragment instanceof ImageStepFragment) {
                if (audioPlayer != null && viewPager != null && tourSteps != null && tourSteps.size() > 0) { // Check viewPager is not null and has steps
                    String audioUrl = tourSteps.get(viewPager.getCurrentItem()).step_audio + urlSuffix;
                    audioPlayer.play(audioUrl);
                }
            }
        }
    }

    /**
     * Closes an open session here, because a fragment destroyed while visible never receives
     * setUserVisibleHint(false).
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        if (isVisibleToUser) {
            recordViewTime();
        }
    }

    /**
     * viewStartTime is not reset after a report, so each report measures from the most recent time
     * the fragment became visible.
     */
    private void recordViewTime() {
        viewEndTime = System.currentTimeMillis();
        if (viewStartTime != 0 && viewEndTime != 0) {
            trackPlayTime(viewStartTime, viewEndTime);
        }
    }
}
