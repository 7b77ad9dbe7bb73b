/*
 * Holds per-module on/off switches for display features, a session id and a list of column
 * settings. Jackson ignores unknown JSON properties instead of failing. Because the fields are
 * private, JSON property names come from the accessors; for example, isProgressEnabled() and
 * setProgressEnabled give progressEnabled.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bradevan.safe.annotations.GenerateLog;

import java.util.List;

@GenerateLog
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModuleConfiguration extends BaseEntity {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -4578611958399555553L;

	private boolean isBVAchievementEnabled;

	private boolean isUnCommittedEnabled;

	private boolean isStatusEnabled;
	
	/**
	 * Starts true, unlike most flags here, which start false.
	 */
	private boolean isProgressEnabled = true;

	private boolean isOkrEnabled;

	private boolean isOkrBVAchievementEnabled;

	/**
	 * Also starts true, so a new configuration has this on unless it is set to false.
	 */
	private boolean isOkrStatusEnabled = true;

	private String sessionId;

	/**
	 * Has no initial list, so this is null until it is set.
	 */
	private List<String> columnSettings;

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

	public List<String> getColumnSettings() {
		return columnSettings;
	}

	public void setColumnSettings(List<String> columnSettings) {
		this.columnSettings = columnSettings;
	}
}
