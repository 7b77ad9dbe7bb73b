/*
 * Declares a lookup of session boards by a list of ObjectIds and a tenant id; callers must handle
 * the checked Exception it declares.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.SessionBoard;

import java.util.List;

import org.bson.types.ObjectId;

public interface StatsServiceDAO {
	List<SessionBoard> findSessionBoardsByIdIn(List<ObjectId> sessionBoardIds, String tenantId) throws Exception;
}
