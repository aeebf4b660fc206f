/*
 * Gson model for one step: step index, id and title, start and end times, page URL and an error
 * type. Objects come either from Gson through the no-argument constructor or from the five-value
 * constructor, after which setters can fill the rest.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class InsightAnalyticsStepsDetail {
    @SerializedName("error_type")
    private String errorType;
    @SerializedName("event_end_time")
    private Long eventEndTime;
    @SerializedName("event_start_time")
    private Long eventStartTime;
    @SerializedName("page_url")
    private String pageUrl;
    @SerializedName("step_id")
    private String stepId;
    @SerializedName("step_index")
    private Integer stepIndex;
    @SerializedName("step_title")
    private String stepTitle;

    /**
     * Leaves every field null; Gson uses a no-argument constructor when one exists.
     */
    public InsightAnalyticsStepsDetail() {
    }

    /**
     * Boxes the primitive arguments, so these five fields are non-null afterwards while errorType
     * and pageUrl stay null. Both times are long and sit next to each other in the signature, so
     * swapping them still compiles; for example (2, "s1", "Intro", 100L, 250L) sets stepIndex 2,
     * eventStartTime 100 and eventEndTime 250.
     */
    public InsightAnalyticsStepsDetail(int stepIndex, String stepId, String stepTitle, long eventStartTime, long eventEndTime) {
        this.eventEndTime = eventEndTime;
        this.eventStartTime = eventStartTime;
        this.stepId = stepId;
        this.stepIndex = stepIndex;
        this.stepTitle = stepTitle;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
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

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public Integer getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(Integer stepIndex) {
        this.stepIndex = stepIndex;
    }

    public String getStepTitle() {
        return stepTitle;
    }

    public void setStepTitle(String stepTitle) {
        this.stepTitle = stepTitle;
    }

}
