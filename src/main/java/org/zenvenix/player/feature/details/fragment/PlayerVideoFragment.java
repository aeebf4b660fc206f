/*
 * Plays one video URL in an ExoPlayer view and reports how long it was watched. setTourData
 * supplies the post and URL and has to run before the view is created, because onCreateView picks
 * between a no-network view, a no-URL view and the player from them. PlayerHelper builds and
 * prepares the player, and its event callbacks drive the spinner. A watch span starts when the
 * player is first shown or the fragment becomes visible again, and ends when it is hidden or
 * destroyed while visible. Each span becomes one analytics body that goes both to AnalyticsTracker
 * and to the push-event endpoint.
 */
package org.zenvenix.player.feature.details.fragment;

import app.api.ApiRepository;
import app.constants.AppConstants;
import app.floating.AnalyticsBodyBuilder;
import app.floating.AnalyticsTracker;
import app.floating.AndroidUtils;
import app.floating.PlayerEventListener;
import app.floating.PlayerHelper;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.zenvenix.player.R;
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody;
import org.zenvenix.player.restapi.model.PushClientApiResponse;
import org.zenvenix.player.restapi.model.TourPostTour;
import org.zenvenix.player.util.AppSessionManager;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PlayerVideoFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    public Context context;

    //Player Related Part
    private SimpleExoPlayer player;
    /**
     * "no_url" means no URL has been supplied; onCreateView compares against this exact string.
     */
    private String videoUrl = "no_url";
    public String videoTitle;
    public int selectedIndex = -1;

    public MediaController mediaController;


    /**
     * Epoch milliseconds; a start of 0 means no span has begun, and saveWatchTime then sends
     * nothing.
     */
    public long watchStartTime = 0, watchEndTime = 0;
    private AppSessionManager sessionManager;
    private ApiRepository apiRepository;
    private Activity hostActivity;
    /**
     * While this is null, saveWatchTime sends no event, so reporting depends on setTourData having
     * been called.
     */
    private TourPostTour tourPost;

    public static PlayerVideoFragment newInstance() {
        return new PlayerVideoFragment();
    }

    /**
     * Creates or rebinds the player before stamping the start, so the span begins at the moment
     * the player is first displayed.
     */
    private void showPlayer(View view) {
        playerView.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);

        initPlayer();

        watchStartTime = System.currentTimeMillis();
    }

    private void showNoDataView() {
        playerView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Only the post and URL are stored; the context argument is not kept.
     */
    public void setTourData(Context context, TourPostTour post, String videoUrl) {
        this.tourPost = post;
        this.videoUrl = videoUrl;
    }

    private PlayerView playerView;
    private TextView titleView;
    private ProgressBar progressBar;
    private ConstraintLayout noDataLayout;
    private ImageView exitButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ipsdk_fragment_video_sample, container, false);

        // hostActivity is the same object as context; it is passed to the analytics body builder.
        context = getActivity();
        hostActivity = (Activity) context;

        sessionManager = new AppSessionManager(context);
        apiRepository = ApiRepository.getInstance(context);

        playerView = view.findViewById(R.id.videoFullScreenPlayer);
        // Previous and next controls are hidden because the player is only given a single URI.
        view.findViewById(R.id.exo_prev).setVisibility(View.GONE);
        view.findViewById(R.id.exo_next).setVisibility(View.GONE);
        noDataLayout = view.findViewById(R.id.view_no_data);
        progressBar = view.findViewById(R.id.spinnerVideoDetails);

        exitButton = view.findViewById(R.id.imageViewExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        // Network wins over the URL check: offline shows only the no-data view. A "no_url" value
        // hides the spinner and leaves both the no-data view and the player visible. Otherwise the
        // spinner stays up until a player event hides it.
        if (!AndroidUtils.isNetworkAvailable(context)) {
            showNoDataView();
            progressBar.setVisibility(View.GONE);
        } else if (videoUrl.equals("no_url")) {
            progressBar.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.VISIBLE);
        } else {
            showPlayer(view);
        }


        return view;
    }

    /**
     * Does nothing before the player exists; the player and its position are kept, so playback can
     * resume from the same point.
     */
    public void pauseVideo() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseVideo();
    }

    private void initPlayer() {
        // The null guard reuses an existing player, bound to the current view, instead of creating
        // and preparing a second one.
        if (player == null) {
            player = PlayerHelper.instance.createPlayer(context, playerView);

            // Buffering shows the spinner; error, prepared and first frame hide it, and the first
            // frame also marks the video as ready.
            PlayerHelper.instance.preparePlayer(Uri.parse(videoUrl), context, player, new PlayerEventListener() {
                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onPrepared() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onBuffering() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFirstFrame() {
                    progressBar.setVisibility(View.GONE);
                    videoReady = true;
                }
            });
        } else {
            playerView.setPlayer(player);
        }
    }

    /**
     * Nulling the field after release means a later initPlayer would build and prepare a new
     * player instead of binding a released one.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void pausePlaybackState() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Set to true only by the first-frame callback.
     */
    private boolean videoReady = false;

    /**
     * Hiding the fragment pauses playback and reports watch time. Showing it again starts a new
     * span, so each report covers only the time since the fragment was last shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            visibleToUser = true;
            // The start is reset only when a player exists; with no player, the earlier value (0
            // if the player was never shown) stays, and saveWatchTime skips a zero start.
            if (player != null) watchStartTime = System.currentTimeMillis();

            if (videoReady) {

            }
        } else {
            visibleToUser = false;
            pauseVideo();

            // Example: shown at 10,000 ms and hidden at 25,000 ms reports the span 10,000–25,000;
            // shown again at 40,000 ms, the next report starts at 40,000.
            saveWatchTime();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When hidden, the span was already reported by setUserVisibleHint, so only a visible
        // fragment reports on destroy; if the hint was never set, nothing is sent.
        if (visibleToUser) {
            saveWatchTime();
        }

        releasePlayer();
    }


    /**
     * Changed only by setUserVisibleHint and read by onDestroy.
     */
    public boolean visibleToUser = false;

    private void saveWatchTime() {
        if (tourPost != null) {
            watchEndTime = System.currentTimeMillis();

            // The end time was just set, so in practice this check only requires that a span was
            // started.
            if (watchStartTime != 0 && watchEndTime != 0) {
                sendPlayEvent(watchStartTime, watchEndTime);
            }
        }
    }

    private void sendPlayEvent(long start_time, long end_time) {
        // Event type "video", the tour id as a string, the application id, the span and the event
        // name "mi_showme_play"; the same body is recorded locally and pushed to the server.
        InsightAnalyticsPushClientBody insightAnalyticsPushClientBody = AnalyticsBodyBuilder.getInstance().buildPushBody(sessionManager, hostActivity,"video", String.valueOf(tourPost.tour_id), tourPost.application_id, start_time, end_time, "mi_showme_play");
        AnalyticsTracker.track(context, insightAnalyticsPushClientBody);
        pushAnalytics(insightAnalyticsPushClientBody);
    }

    private void pushAnalytics(InsightAnalyticsPushClientBody body) {
        // The request runs on a new thread and its result is delivered on the main thread;
        // onSuccess reads the message only when the status is "success".
        apiRepository
                .pushEvent(AppConstants.pushEventUrl, body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<PushClientApiResponse>() {
                    @Override
                    public void onSuccess(PushClientApiResponse response) {
                        if (response.getStatus().equals("success")) {
                            String message = response.getData().getMessage();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
    }

}
