/*
 * Wraps a session board for embedding in an item view, either as a bare id or, from a SessionBoard
 * entity, as its id, its session converted to a SessionVO and its objectives map.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.Objective;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.HashMap;

public class ItemSessionBoardVO {
	
	private String id;
	private SessionVO session;
	private HashMap<String, Objective> objectivesMap;
	

	/**
	 * Id-only form; session and objectivesMap stay null.
	 */
	public ItemSessionBoardVO(String id) {
		this.id = id;
	}
	
	public ItemSessionBoardVO(SessionBoard sessionBoard) {
		// When the board is rejected all fields stay null; otherwise the session is wrapped
		// without its own validity check.
		if (PropertyValidator.isValid(sessionBoard)) {
			this.id = sessionBoard.getId();
			this.session = new SessionVO(sessionBoard.getSession());
			this.objectivesMap = sessionBoard.getObjectivesMap();
		}
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public SessionVO getSession() {
		return session;
	}
	public void setSession(SessionVO session) {
		this.session = session;
	}
	public HashMap<String, Objective> getObjectivesMap() {
		return objectivesMap;
	}
	public void setObjectivesMap(HashMap<String, Objective> objectivesMap) {
		this.objectivesMap = objectivesMap;
	}

}
