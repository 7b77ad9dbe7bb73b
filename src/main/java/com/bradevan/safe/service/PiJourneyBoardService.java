/*
 * Declares board updates for adding a sprint (team capacity) and removing a team (breakout).
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.SessionBoard;

public interface PiJourneyBoardService {

	void updateTeamCapacityOnAddSprint(SessionBoard sessionBoard,
			Container sprint);

	void updateTeamBreakoutOnTeamRemove(String sessionId, String teamId);

}
