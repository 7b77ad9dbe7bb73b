/*
 * Makes a light copy of a SessionBoard entity. The constructor copies the id, archive flag and
 * tenant, and adds a session that holds only its id when PropertyValidator.isValid accepts the
 * board's session.
 */
package com.bradevan.safe.change.stream.model;

import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.utils.PropertyValidator;

public class SessionBoardMirror extends BaseEntityMirror {
	
	private SessionMirror session;
	
	public SessionBoardMirror() {
		
	}
	
	public SessionBoardMirror(SessionBoard sessionBoard) {
		this.id = sessionBoard.getId();
		this.archive = sessionBoard.isArchive();
		this.tenant = sessionBoard.getTenant();
		if(PropertyValidator.isValid(sessionBoard.getSession())) {
			// If the board's session is rejected, session stays null and callers must allow for
			// that.
			this.session = new SessionMirror();
			this.session.setId(sessionBoard.getSession().getId());
		}
	}

	/**
	 * @return the session
	 */
	public SessionMirror getSession() {
		return session;
	}

	/**
	 * @param session the session to set
	 */
	public void setSession(SessionMirror session) {
		this.session = session;
	}
	

}
