/*
 * Holds a set of on/off feature switches plus a session id as a persisted entity; apart from its
 * defaults it has no logic, and each flag is read and written only through its own getter and
 * setter.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bradevan.safe.annotations.GenerateLog;

/**
 * Unknown properties in incoming JSON are skipped instead of failing deserialization.
 */
@GenerateLog
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModuleConfiguration extends BaseEntity  {

	private static final long serialVersionUID = -4578611958399555553L;
	private boolean isBVAchievementEnabled;
	private boolean isUnCommittedEnabled;
	private boolean isStatusEnabled;
	/**
	 * Starts true, unlike the other flags, which default to false, so an object built without this
	 * value has it switched on.
	 */
	private boolean isProgressEnabled = true;
	private boolean isOkrEnabled;
	private boolean isOkrBVAchievementEnabled;
	/**
	 * Also defaults to true.
	 */
	private boolean isOkrStatusEnabled = true;
	private String sessionId;



	public boolean getBVAchievementEnabled() {
		return isBVAchievementEnabled;
	}

	public void setBVAchievementEnabled(boolean BVAchievementEnabled) {
		isBVAchievementEnabled = BVAchievementEnabled;
	}

	public boolean getUnCommittedEnabled() {
		return isUnCommittedEnabled;
	}

	public void setUnCommittedEnabled(boolean unCommittedEnabled) {
		isUnCommittedEnabled = unCommittedEnabled;
	}

	public boolean getStatusEnabled() {
		return isStatusEnabled;
	}

	public void setStatusEnabled(boolean statusEnabled) {
		isStatusEnabled = statusEnabled;
	}


	public boolean getOkrEnabled() {
		return isOkrEnabled;
	}

	public void setOkrEnabled(boolean okrEnabled) {
		isOkrEnabled = okrEnabled;
	}

	public boolean getOkrBVAchievementEnabled() {
		return isOkrBVAchievementEnabled;
	}

	public void setOkrBVAchievementEnabled(boolean okrBVAchievementEnabled) {
		isOkrBVAchievementEnabled = okrBVAchievementEnabled;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * This getter and isOkrStatusEnabled use the is prefix, while the other five flags are read
	 * through get methods.
	 */
	public boolean isProgressEnabled() {
		return isProgressEnabled;
	}

	public void setProgressEnabled(boolean isProgressEnabled) {
		this.isProgressEnabled = isProgressEnabled;
	}

	public boolean isOkrStatusEnabled() {
		return isOkrStatusEnabled;
	}

	public void setOkrStatusEnabled(boolean isOkrStatusEnabled) {
		this.isOkrStatusEnabled = isOkrStatusEnabled;
	}
}
