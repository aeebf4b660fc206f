/*
 * Gson model for one analytics record: start and end times, guide and play-instance identifiers,
 * user fields, trigger source, URL and optional search details, plus a list of per-step details.
 * Every field is a boxed type or String, so keys absent from incoming JSON stay null. Under Gson's
 * default settings, null fields are left out when the record is serialized. Getters and setters
 * only store and return values, and the JSON key of each field comes from its annotation, not from
 * the accessor name.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InsightAnalyticsMiscellaneous {
    @SerializedName("display_name")
    private String displayName;
    /**
     * Kept as Long rather than long so that an unset time stays null instead of becoming 0.
     */
    @SerializedName("event_end_time")
    private Long eventEndTime;
    @SerializedName("event_start_time")
    private Long eventStartTime;
    /**
     * guide_complete and guide_open are Integer, not boolean, so they go into the JSON as numbers,
     * and null means not set.
     */
    @SerializedName("guide_complete")
    private Integer guideComplete;
    @SerializedName("guide_id")
    private String guideId;
    @SerializedName("guide_open")
    private Integer guideOpen;
    /**
     * As a Boolean wrapper this has three states, null, true and false, and only the non-null ones
     * reach the JSON by default.
     */
    @SerializedName("is_new_user")
    private Boolean isNewUser;
    @SerializedName("play_instance_id")
    private String playInstanceId;
    /**
     * Serialized under steps_details even though the accessors are named getStepsDetails and
     * setStepsDetails; the explicit null matches the default and means there is no list until one
     * is set.
     */
    @SerializedName("steps_details")
    private List<InsightAnalyticsStepsDetail> insightAnalyticsStepsDetails = null;
    @SerializedName("trigger_source")
    private String triggerSource;
    @SerializedName("unique_user_id")
    private String uniqueUserId;
    @SerializedName("url")
    private String url;
    @SerializedName("source")
    private String source;
    @SerializedName("type")
    private String type;
    /**
     * The three search fields are independent of the guide fields, and nothing here requires them
     * to be set together.
     */
    @SerializedName("search_keyword")
    private String searchKeyword;
    @SerializedName("results_returned")
    private Integer resultsReturned;
    @SerializedName("search_result_clicked")
    private Boolean searchResultClicked;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getEventEndTime() {
        return eventEndTime;
    }

    public void setEventEndTime(Long eventEndTime) {
        this.eventEndTime = eventEndTime;
    }

    public Long getEventStartTime() {
        return eventStartTime;
    }

    public void setEventStartTime(Long eventStartTime) {
        this.eventStartTime = eventStartTime;
    }

    public Integer getGuideComplete() {
        return guideComplete;
    }

    public void setGuideComplete(Integer guideComplete) {
        this.guideComplete = guideComplete;
    }

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }

    public Integer getGuideOpen() {
        return guideOpen;
    }

    public void setGuideOpen(Integer guideOpen) {
        this.guideOpen = guideOpen;
    }

    /**
     * Named getIsNewUser rather than isNewUser; the accessor name has no effect on the is_new_user
     * key.
     */
    public Boolean getIsNewUser() {
        return isNewUser;
    }

    public void setIsNewUser(Boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    public String getPlayInstanceId() {
        return playInstanceId;
    }

    public void setPlayInstanceId(String playInstanceId) {
        this.playInstanceId = playInstanceId;
    }

    /**
     * Returns the stored list itself, so changes the caller makes through it show up in this
     * record.
     */
    public List<InsightAnalyticsStepsDetail> getStepsDetails() {
        return insightAnalyticsStepsDetails;
    }

    /**
     * Keeps the given reference rather than copying it, so later edits to the caller's list reach
     * this record too.
     */
    public void setStepsDetails(List<InsightAnalyticsStepsDetail> insightAnalyticsStepsDetails) {
        this.insightAnalyticsStepsDetails = insightAnalyticsStepsDetails;
    }

    public String getTriggerSource() {
        return triggerSource;
    }

    public void setTriggerSource(String triggerSource) {
        this.triggerSource = triggerSource;
    }

    public String getUniqueUserId() {
        return uniqueUserId;
    }

    public void setUniqueUserId(String uniqueUserId) {
        this.uniqueUserId = uniqueUserId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    public Integer getResultsReturned() {
        return resultsReturned;
    }

    public void setResultsReturned(Integer resultsReturned) {
        this.resultsReturned = resultsReturned;
    }

    public Boolean getSearchResultClicked() {
        return searchResultClicked;
    }

    public void setSearchResultClicked(Boolean searchResultClicked) {
        this.searchResultClicked = searchResultClicked;
    }

}
