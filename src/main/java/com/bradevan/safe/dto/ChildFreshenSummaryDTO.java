/*
 * Collects the outcome for one feature: a status, the feature's key and id, and lists of imported
 * keys and keys already on the board. It also holds a featureUpdated flag with diff lines, timing
 * values, a change count, a remaining count and an error message. Every field is filled and read
 * through plain accessors, and the class computes nothing. Implementing Serializable lets the
 * summary go through Java object serialization.
 */
package com.bradevan.safe.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChildFreshenSummaryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String status;
    private String featureKey;
    private String featureId;

    /**
     * This list and the other two start empty, so a fresh object's getters return a non-null list
     * that callers can add to directly.
     */
    private List<String> importedKeys = new ArrayList<>();

    private List<String> alreadyOnBoardKeys = new ArrayList<>();

    private boolean featureUpdated;

    private List<String> featureDiffs = new ArrayList<>();

    /**
     * This field and the other boxed Long and Integer fields may be null, unlike durationMs, which
     * is a primitive long and reads 0 when unset.
     */
    private Long lastChildCheck;
    private Long nextEligibleInMs;      // ms remaining

    private long durationMs;

    private Integer changeCount;

    private String errorMessage;

    private Integer remaining;


    public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public String getFeatureKey() {
		return featureKey;
	}


	public void setFeatureKey(String featureKey) {
		this.featureKey = featureKey;
	}


	public String getFeatureId() {
		return featureId;
	}


	public void setFeatureId(String featureId) {
		this.featureId = featureId;
	}


	/**
	 * Returns the stored list itself rather than a copy, so changes made through the getter alter
	 * this object.
	 */
	public List<String> getImportedKeys() {
		return importedKeys;
	}


	/**
	 * Stores the given reference as is, so passing null replaces the empty default and the getter
	 * then returns null.
	 */
	public void setImportedKeys(List<String> importedKeys) {
		this.importedKeys = importedKeys;
	}


	public List<String> getAlreadyOnBoardKeys() {
		return alreadyOnBoardKeys;
	}


	public void setAlreadyOnBoardKeys(List<String> alreadyOnBoardKeys) {
		this.alreadyOnBoardKeys = alreadyOnBoardKeys;
	}


	public boolean isFeatureUpdated() {
		return featureUpdated;
	}


	public void setFeatureUpdated(boolean featureUpdated) {
		this.featureUpdated = featureUpdated;
	}


	public List<String> getFeatureDiffs() {
		return featureDiffs;
	}


	public void setFeatureDiffs(List<String> featureDiffs) {
		this.featureDiffs = featureDiffs;
	}


	public Long getLastChildCheck() {
		return lastChildCheck;
	}


	public void setLastChildCheck(Long lastChildCheck) {
		this.lastChildCheck = lastChildCheck;
	}


	public Long getNextEligibleInMs() {
		return nextEligibleInMs;
	}


	public void setNextEligibleInMs(Long nextEligibleInMs) {
		this.nextEligibleInMs = nextEligibleInMs;
	}


	public long getDurationMs() {
		return durationMs;
	}


	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}


	public Integer getChangeCount() {
		return changeCount;
	}


	public void setChangeCount(Integer changeCount) {
		this.changeCount = changeCount;
	}


	public String getErrorMessage() {
		return errorMessage;
	}


	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}


	public Integer getRemaining() {
		return remaining;
	}


	public void setRemaining(Integer remaining) {
		this.remaining = remaining;
	}
    
    
}
