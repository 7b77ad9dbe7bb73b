/*
 * Specializes ItemLog to keep only the session board's id: setSessionBoard copies the board's id,
 * or null for a null board, and getSessionBoard always returns null, so callers must use
 * getSessionBoardId.
 */
package com.bradevan.safe.persistence.entity;

public class EntityUpdateHistory extends ItemLog {

    private String sessionBoardId;

    @Override
    public SessionBoard getSessionBoard() {
        return null;
    }

    public String getSessionBoardId() {
        return sessionBoardId;
    }

    public void setSessionBoardId(String sessionBoardId) {
        this.sessionBoardId = sessionBoardId;
    }

    @Override
    public void setSessionBoard(SessionBoard sessionBoard) {
        sessionBoardId = sessionBoard != null ? sessionBoard.getId() : null;
    }

}
