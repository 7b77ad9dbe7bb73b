/*
 * Pairs a session id with a Double sequence number; unlike the entities around it, it does not
 * extend BaseEntity.
 */
package com.bradevan.safe.persistence.entity;

public class ResponseSequence {
	
	String sessionId;
	Double sequence;
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public Double getSequence() {
		return sequence;
	}
	public void setSequence(Double sequence) {
		this.sequence = sequence;
	}

}
