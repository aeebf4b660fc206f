package app.floating;

import android.content.Context;

import java.util.Collections;
import java.util.UUID;

import org.zenvenix.player.restapi.model.InsightAnalyticsMiscellaneous;
import org.zenvenix.player.restapi.model.InsightAnalyticsPayload;
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody;
import org.zenvenix.player.restapi.model.User;
import org.zenvenix.player.util.AppSessionManager;

/**
 * Builds the analytics push bodies: the stored analytics client id, a new event chain id and one
 * payload entry with the event type, organization, application, user, guide and event times.
 */
public class AnalyticsBodyBuilder {

    private static AnalyticsBodyBuilder instance;

    public static synchronized AnalyticsBodyBuilder getInstance() {
        if (instance == null) {
            instance = new AnalyticsBodyBuilder();
        }
        return instance;
    }

    /**
     * A play event: type is the media kind (for example "video", "ppt" or "inline") and eventType
     * the action (for example "mi_showme_play"). Times are epoch milliseconds.
     */
    public InsightAnalyticsPushClientBody buildPushBody(AppSessionManager sessionManager, Context context, String type,
                                                        String tourId, String applicationId,
                                                        long startTime, long endTime, String eventType) {
        InsightAnalyticsMiscellaneous miscellaneous = new InsightAnalyticsMiscellaneous();
        miscellaneous.setType(type);
        miscellaneous.setGuideId(tourId);
        miscellaneous.setEventStartTime(startTime);
        miscellaneous.setEventEndTime(endTime);
        return build(sessionManager, eventType, applicationId, miscellaneous);
    }

    /**
     * An event with no guide, such as "mi_logout", in the stored application at this moment.
     */
    public InsightAnalyticsPushClientBody buildBody(AppSessionManager sessionManager, Context context, String eventType) {
        long now = System.currentTimeMillis();
        InsightAnalyticsMiscellaneous miscellaneous = new InsightAnalyticsMiscellaneous();
        miscellaneous.setEventStartTime(now);
        miscellaneous.setEventEndTime(now);
        return build(sessionManager, eventType, sessionManager.getApplicationId(), miscellaneous);
    }

    private InsightAnalyticsPushClientBody build(AppSessionManager sessionManager, String eventType, String applicationId,
                                                 InsightAnalyticsMiscellaneous miscellaneous) {
        User user = sessionManager.getUser();
        InsightAnalyticsPayload payload = new InsightAnalyticsPayload();
        payload.setEventType(eventType);
        payload.setApplicationId(applicationId);
        if (user != null) {
            payload.setOrganizationId(user.getOrganizationId());
            miscellaneous.setUniqueUserId(user.getUserId());
        }
        payload.setMiscellaneous(miscellaneous);

        InsightAnalyticsPushClientBody body = new InsightAnalyticsPushClientBody();
        body.setAppClientId(sessionManager.getAppClientId());
        body.setEventChainId(UUID.randomUUID().toString());
        body.setPayload(Collections.singletonList(payload));
        return body;
    }
}
