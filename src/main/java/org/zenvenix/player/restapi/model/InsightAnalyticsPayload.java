package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the push body's payload list: the event type (for example "mi_showme_play"), the
 * organization and application it happened in, and the event's details (tour, user, start and end
 * times) in miscellaneous. A field never set stays null and default Gson leaves its key out.
 */
public class InsightAnalyticsPayload {
    @SerializedName("event_type")
    private String eventType;
    @SerializedName("organization_id")
    private String organizationId;
    @SerializedName("application_id")
    private String applicationId;
    @SerializedName("miscellaneous")
    private InsightAnalyticsMiscellaneous miscellaneous;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public InsightAnalyticsMiscellaneous getMiscellaneous() {
        return miscellaneous;
    }

    public void setMiscellaneous(InsightAnalyticsMiscellaneous miscellaneous) {
        this.miscellaneous = miscellaneous;
    }
}
