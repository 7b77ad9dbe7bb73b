/*
 * Reports the result of one freshen run for a board. It holds counts of items checked, updated and
 * ignored, the keys of new arrivals, and the run time. It also carries nullable timing, change,
 * remaining and error fields. Being Serializable, it can be written out with Java serialization as
 * well as returned to callers.
 */
package com.bradevan.safe.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FreshenSummaryDTO implements Serializable {
    /**
     * The fixed value keeps the stream id stable, so changes to the class that stay compatible
     * still read back earlier serialized instances.
     */
    private static final long serialVersionUID = 1L;

    private String status;
    private String boardId;
    /**
     * Primitive counters read 0 when never set, so an unset count looks the same as a run that
     * touched nothing.
     */
    private int checked;
    private int updated;
    /**
     * Starts empty, so the getter returns a usable list until the setter replaces it with another
     * reference, which may be null.
     */
    private List<String> newArrivalKeys = new ArrayList<>();
    private int ignored;
    private long durationMs;
    private Long lastFreshenAt; // time of last freshen
    private Long nextEligibleInMs; // milliseconds until next eligibility window
    /**
     * The boxed fields from here down stay null until set, which lets a caller tell a missing
     * value apart from 0.
     */
    private Integer changeCount;
    private String errorMessage;
    private Integer remaining;

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getBoardId() { return boardId; }
    public void setBoardId(String boardId) { this.boardId = boardId; }
    public int getChecked() { return checked; }
    public void setChecked(int checked) { this.checked = checked; }
    public int getUpdated() { return updated; }
    public void setUpdated(int updated) { this.updated = updated; }
    public List<String> getNewArrivalKeys() { return newArrivalKeys; }
    public void setNewArrivalKeys(List<String> newArrivalKeys) { this.newArrivalKeys = newArrivalKeys; }
    public int getIgnored() { return ignored; }
    public void setIgnored(int ignored) { this.ignored = ignored; }
    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }
    public Long getLastFreshenAt() { return lastFreshenAt; }
    public void setLastFreshenAt(Long lastFreshenAt) { this.lastFreshenAt = lastFreshenAt; }
    public Long getNextEligibleInMs() { return nextEligibleInMs; }
    public void setNextEligibleInMs(Long nextEligibleInMs) { this.nextEligibleInMs = nextEligibleInMs; }
    public Integer getChangeCount() { return changeCount; }
    public void setChangeCount(Integer changeCount) { this.changeCount = changeCount; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public Integer getRemaining() { return remaining; }
    public void setRemaining(Integer remaining) { this.remaining = remaining; }
}
