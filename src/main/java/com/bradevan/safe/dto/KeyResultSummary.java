/*
 * Holds the short form of one key result: an id, title, status, completion criteria and progress.
 * Jackson leaves null fields out of the JSON it writes, so unset values are omitted rather than
 * sent as null.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Lightweight DTO for Key Result summaries
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class KeyResultSummary {

    private String krId;
    private String title;
    private String status;
    private String completionCriteria;
    /**
     * A boxed Double, so an unset progress is left out of the JSON rather than written as 0.0. Its
     * range is not enforced here.
     */
    private Double progressPercent;

    public String getKrId() {
        return krId;
    }

    public void setKrId(String krId) {
        this.krId = krId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCompletionCriteria() {
        return completionCriteria;
    }

    public void setCompletionCriteria(String completionCriteria) {
        this.completionCriteria = completionCriteria;
    }

    public Double getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(Double progressPercent) {
        this.progressPercent = progressPercent;
    }
}
