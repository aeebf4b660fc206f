package app.floating;

/**
 * Playback events that PlayerHelper reports from an ExoPlayer.
 */
public interface PlayerEventListener {
    void onError();

    void onPrepared();

    void onBuffering();

    void onFirstFrame();
}
