/*
 * Gson request body that pairs an app_client_id and an event_chain_id with a list of analytics
 * payload entries and a signature string. It only holds the values; the signature is stored as
 * given, and nothing here computes or checks it.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InsightAnalyticsPushClientBody {

    @SerializedName("app_client_id")
    private String appClientId;
    /**
     * Serialized under payload; it stays null until setPayload is called, and the list reference
     * is stored and returned as it is.
     */
    @SerializedName("payload")
    private List<InsightAnalyticsPayload> insightAnalyticsPayload = null;
    @SerializedName("signature")
    private String signature;
    @SerializedName("event_chain_id")
    private String eventChainId;

    public String getAppClientId() {
        return appClientId;
    }

    public void setAppClientId(String appClientId) {
        this.appClientId = appClientId;
    }

    public List<InsightAnalyticsPayload> getPayload() {
        return insightAnalyticsPayload;
    }

    public void setPayload(List<InsightAnalyticsPayload> insightAnalyticsPayload) {
        this.insightAnalyticsPayload = insightAnalyticsPayload;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getEventChainId() {
        return eventChainId;
    }

    public void setEventChainId(String eventChainId) {
        this.eventChainId = eventChainId;
    }

}
