/*
 * Records a lock held by a session: when it was taken, the event it was taken for, an optional
 * type code, and the id of the release train, solution board or risk register it concerns.
 * Constructors fill the session, event and time; the target ids are set afterwards through
 * setters.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.enums.EnumKendis;

@GenerateLog
@JsonIgnoreProperties(ignoreUnknown = true)
public class LockedObject extends BaseEntity {

	private static final long serialVersionUID = 5773115534331506434L;
	private String sessionId;
	private String releaseTrainId;
	private String solutionBoardId;
	private String riskRegisterId;
	/**
	 * Boxed, so it may be null when built through the no-argument or id constructors.
	 */
	private Long lockTime;
	private String lockedForEvent;
	private String type;

	public LockedObject() {

	}

	/**
	 * Leaves type and all target ids null.
	 */
	public LockedObject(String sessionId, String currentEvent, Long lockTime) {
		super();
		this.sessionId = sessionId;
		this.lockTime = lockTime;
		this.lockedForEvent = currentEvent;
	}

	public LockedObject(String sessionId, String currentEvent, Long lockTime, String type) {
		super();
		this.sessionId = sessionId;
		this.lockTime = lockTime;
		this.lockedForEvent = currentEvent;
		// Only the exact lowercase text dependency sets type, translated to the DEPENDENCY code;
		// any other value, null included, leaves type null instead of storing the argument.
		if ("dependency".equals(type)) {
			this.type = EnumKendis.DEPENDENCY.getCode();
		}
	}

	/**
	 * Passes the id to the BaseEntity constructor and leaves every other field null.
	 */
	public LockedObject(String id) {
		super(id);
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Long getLockTime() {
		return lockTime;
	}

	public void setLockTime(Long lockTime) {
		this.lockTime = lockTime;
	}

	public String getLockedForEvent() {
		return lockedForEvent;
	}

	public void setLockedForEvent(String lockedForEvent) {
		this.lockedForEvent = lockedForEvent;
	}

	public String getReleaseTrainId() {
		return releaseTrainId;
	}

	public void setReleaseTrainId(String releaseTrainId) {
		this.releaseTrainId = releaseTrainId;
	}

    public String getType()
    {
		return type;
	}

    public void setType(String type)
    {
		this.type = type;
	}

    /**
     * @return the solutionBoardId
     */
    public String getSolutionBoardId()
    {
        return solutionBoardId;
    }

    /**
     * @param solutionBoardId the solutionBoardId to set
     */
    public void setSolutionBoardId(String solutionBoardId)
    {
        this.solutionBoardId = solutionBoardId;
    }

    /**
     * @return the riskRegisterId
     */
    public String getRiskRegisterId()
    {
        return riskRegisterId;
    }

    /**
     * @param riskRegisterId the riskRegisterId to set
     */
    public void setRiskRegisterId(String riskRegisterId)
    {
        this.riskRegisterId = riskRegisterId;
    }
}
