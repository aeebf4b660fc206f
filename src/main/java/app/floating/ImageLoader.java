/*
 * Loads a remote image into an ImageView. Each load runs a blocking HTTP download and decode on
 * its own new thread, then hands the bitmap to the view and an optional callback on the main
 * thread. Any failure (a non-200 status, undecodable data or a network error) is logged and
 * replaced by the placeholder resource when one is given.
 */
package app.floating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Downloads an image on a new thread and shows it in an ImageView on the main thread. When the
 * download or decoding fails, the placeholder (if one is given) is shown instead.
 */
public class ImageLoader {

    /**
     * Applies to both connecting and reading, so one download can wait up to 15 s for each.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public interface ImageLoadCallback {
        void onImageLoaded(Bitmap bitmap);
    }

    public static void load(Context context, String url, ImageView imageView, int placeholderRes) {
        load(url, imageView, placeholderRes, null);
    }

    public static void load(Context context, String url, ImageView imageView, ImageLoadCallback callback) {
        // Placeholder 0 means none: on failure the view keeps whatever it showed before.
        load(url, imageView, 0, callback);
    }

    private static void load(final String url, final ImageView imageView, final int placeholderRes, final ImageLoadCallback callback) {
        Single.fromCallable(() -> download(url))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                        if (callback != null) {
                            callback.onImageLoaded(bitmap);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        Timber.e("Image not loaded from %s: %s", url, error.getMessage());
                        if (placeholderRes != 0) {
                            imageView.setImageResource(placeholderRes);
                        }
                    }
                });
    }

    private static Bitmap download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // getResponseCode makes the request. Any code other than 200 fails, so a 404 becomes
            // IOException "HTTP 404" and the placeholder is shown.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream input = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                // decodeStream returns null, rather than throwing, for data that is not a
                // decodable image.
                if (bitmap == null) {
                    throw new IOException("Not an image");
                }
                return bitmap;
            }
        } finally {
            // Runs on success and on every failure path, after the stream has been closed.
            connection.disconnect();
        }
    }
}
