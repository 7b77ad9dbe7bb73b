/*
 * Holds account security settings as a serializable value: lockout after failed tries, password
 * history, forced periodic password change, mandatory MFA, an expiry timestamp and two session
 * timeouts. It has only fields, constructors and accessors, so how each value is enforced depends
 * on the callers.
 */
package com.bradevan.safe.persistence.entity;

import java.io.Serializable;
import java.util.Date;

public class SecurityPolicy implements Serializable{

	private boolean enableTresPass;
	/**
	 * Both int settings start at -1 when the no-argument constructor is used, rather than at 0.
	 */
	private int tressPassTries=-1;
	/**
	 * Password history is on by default, unlike the other boolean switches, which start false.
	 */
	private boolean enablePasswordHistory=Boolean.TRUE;
	private boolean enableForcePasswordChange;
	private int passwordChangeDuration=-1;
	private boolean forceMfaForAllUsers;
	private Date expirySetOn;
	/**
	 * Boxed Integers, so both timeouts stay null until set and have no default.
	 */
	private Integer sessionInactivityTimeout ;
	private Integer sessionMaxAge;

	public SecurityPolicy() {}
	
	/**
	 * Leaves forceMfaForAllUsers false and expirySetOn and both session timeouts null; only the
	 * five given settings are assigned.
	 */
	public SecurityPolicy(boolean enableTresPass, int tressPassTries, boolean enablePasswordHistory,
			boolean enableForcePasswordChange, int passwordChangeDuration) {
		super();
		this.enableTresPass = enableTresPass;
		this.tressPassTries = tressPassTries;
		this.enablePasswordHistory = enablePasswordHistory;
		this.enableForcePasswordChange = enableForcePasswordChange;
		this.passwordChangeDuration = passwordChangeDuration;
	}
	
	public boolean isEnableTresPass() {
		return enableTresPass;
	}
	public void setEnableTresPass(boolean enableTresPass) {
		this.enableTresPass = enableTresPass;
	}
	public int getTressPassTries() {
		return tressPassTries;
	}
	public void setTressPassTries(int tressPassTries) {
		this.tressPassTries = tressPassTries;
	}
	public boolean isEnablePasswordHistory() {
		return enablePasswordHistory;
	}
	public void setEnablePasswordHistory(boolean enablePasswordHistory) {
		this.enablePasswordHistory = enablePasswordHistory;
	}
	public boolean isEnableForcePasswordChange() {
		return enableForcePasswordChange;
	}
	public void setEnableForcePasswordChange(boolean enableForcePasswordChange) {
		this.enableForcePasswordChange = enableForcePasswordChange;
	}
	public int getPasswordChangeDuration() {
		return passwordChangeDuration;
	}
	public void setPasswordChangeDuration(int passwordChangeDuration) {
		this.passwordChangeDuration = passwordChangeDuration;
	}

	public boolean isForceMfaForAllUsers() {
		return forceMfaForAllUsers;
	}

	public void setForceMfaForAllUsers(boolean forceMfaForAllUsers) {
		this.forceMfaForAllUsers = forceMfaForAllUsers;
	}

	public Date getExpirySetOn() {
		return expirySetOn;
	}

	/**
	 * Stores the given Date object as it is, so changes the caller makes to that object later also
	 * show up here.
	 */
	public void setExpirySetOn(Date expirySetOn) {
		this.expirySetOn = expirySetOn;
	}

	public Integer getSessionInactivityTimeout() {
		return sessionInactivityTimeout;
	}

	public void setSessionInactivityTimeout(Integer sessionInactivityTimeout) {
		this.sessionInactivityTimeout = sessionInactivityTimeout;
	}

	public Integer getSessionMaxAge() {
		return sessionMaxAge;
	}

	public void setSessionMaxAge(Integer sessionMaxAge) {
		this.sessionMaxAge = sessionMaxAge;
	}
}
