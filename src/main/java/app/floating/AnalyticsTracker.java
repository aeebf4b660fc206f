package app.floating;

import android.content.Context;

import com.google.gson.Gson;

import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody;

import timber.log.Timber;

/**
 * Keeps the local record of each analytics event: one log line with the body as sent.
 */
public class AnalyticsTracker {

    public static void track(Context context, InsightAnalyticsPushClientBody body) {
        Timber.i("Analytics event %s", new Gson().toJson(body));
    }
}
