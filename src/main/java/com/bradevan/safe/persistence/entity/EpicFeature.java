/*
 * Records one link between an epic and a feature, keeping each side's id and key together with the
 * session, solution board and alm filter ids the link belongs to. Every property is a plain String
 * with a getter and setter and no checks, so any of them may be null.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.GenerateLog;

@GenerateLog
public class EpicFeature extends BaseEntity{
	
	/**
	 * The id and key for each side are set independently; nothing keeps them consistent with each
	 * other.
	 */
	private String epicId;
	private String featureId;
	private String epicKey;
	private String featureKey;
	private String sessionId;
	private String solutionBoardId;
	private String almFilterId;	
	
	public String getEpicId() {
		return epicId;
	}
	public void setEpicId(String epicId) {
		this.epicId = epicId;
	}
	public String getFeatureId() {
		return featureId;
	}
	public void setFeatureId(String featureId) {
		this.featureId = featureId;
	}
	public String getEpicKey() {
		return epicKey;
	}
	public void setEpicKey(String epicKey) {
		this.epicKey = epicKey;
	}
	public String getFeatureKey() {
		return featureKey;
	}
	public void setFeatureKey(String featureKey) {
		this.featureKey = featureKey;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getSolutionBoardId() {
		return solutionBoardId;
	}
	public void setSolutionBoardId(String solutionBoardId) {
		this.solutionBoardId = solutionBoardId;
	}
	public String getAlmFilterId() {
		return almFilterId;
	}
	public void setAlmFilterId(String almFilterId) {
		this.almFilterId = almFilterId;
	}
	
	

}
