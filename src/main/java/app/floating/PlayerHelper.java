/*
 * Wraps ExoPlayer setup. createPlayer builds a player and binds it to a PlayerView. preparePlayer
 * loads a URI as a progressive stream, starts playback once ready and maps the player's callbacks
 * onto a PlayerEventListener.
 */
package app.floating;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import timber.log.Timber;

/**
 * Creates ExoPlayers on PlayerViews and prepares them with a video URI, reporting buffering,
 * readiness, the first rendered frame and errors to a PlayerEventListener.
 */
public class PlayerHelper {

    public static final PlayerHelper instance = new PlayerHelper();

    public SimpleExoPlayer createPlayer(Context context, PlayerView playerView) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();
        playerView.setPlayer(player);
        return player;
    }

    /**
     * Loads the URI as a progressive stream and starts playing as soon as it is ready.
     */
    public void preparePlayer(Uri uri, Context context, SimpleExoPlayer player, PlayerEventListener listener) {
        // A new listener is added on each call and never removed, so preparing the same player
        // twice reports every event twice.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Only buffering and ready are reported; idle and ended pass silently. Ready is
                // reported again after every rebuffer.
                if (state == Player.STATE_BUFFERING) {
                    listener.onBuffering();
                } else if (state == Player.STATE_READY) {
                    listener.onPrepared();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Timber.e("Video not played from %s: %s", uri, error.getMessage());
                listener.onError();
            }

            @Override
            public void onRenderedFirstFrame() {
                listener.onFirstFrame();
            }
        });
        // DefaultDataSourceFactory serves network URIs as well as local file and content URIs.
        player.setMediaSource(new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context))
                .createMediaSource(MediaItem.fromUri(uri)));
        // Set before prepare, so playback begins by itself when the state reaches ready.
        player.setPlayWhenReady(true);
        player.prepare();
    }
}
