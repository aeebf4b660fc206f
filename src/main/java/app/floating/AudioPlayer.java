/*
 * Keeps one shared MediaPlayer slot. play releases the current player, then prepares a new one for
 * the URL asynchronously and starts it when ready; stop and playback errors release it.
 */
package app.floating;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import timber.log.Timber;

/**
 * Plays one audio URL at a time with MediaPlayer. play stops whatever is playing first.
 */
public class AudioPlayer {

    private static AudioPlayer instance;
    private MediaPlayer mediaPlayer;

    public static synchronized AudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void play(String url) {
        stop();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(url);
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnErrorListener((mp, what, extra) -> {
                Timber.e("Audio error %d/%d for %s", what, extra, url);
                // Stops only when the failing player is still the current one, so a late error
                // from a replaced player cannot release its successor.
                if (mediaPlayer == mp) stop();
                // Returning true marks the error handled, so MediaPlayer does not go on to call a
                // completion listener.
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            Timber.e("Audio not played from %s: %s", url, e.getMessage());
            stop();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            player.reset();
            player.release();
        }
    }
}
