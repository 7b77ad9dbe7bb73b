package com.bradevan.safe.change.stream.model;

/**
 * Plain holder for a register's name, key and status. All three start as null, and the setters do
 * no checks.
 */
public class RiskRegisterMirror extends BaseEntityMirror {

	private String registerName;
	private StatusMirror status;
	private String registerKey;
	
	/**
	 * @return the registerName
	 */
	public String getRegisterName() {
		return registerName;
	}
	/**
	 * @param registerName the registerName to set
	 */
	public void setRegisterName(String registerName) {
		this.registerName = registerName;
	}
	/**
	 * @return the status
	 */
	public StatusMirror getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(StatusMirror status) {
		this.status = status;
	}
	/**
	 * @return the registerKey
	 */
	public String getRegisterKey() {
		return registerKey;
	}
	/**
	 * @param registerKey the registerKey to set
	 */
	public void setRegisterKey(String registerKey) {
		this.registerKey = registerKey;
	}
}
