/*
 * Derived MongoDB queries over scrum-of-scrums records, looked up by session, by end and lock
 * dates, or by the workflow they reference. The three workflow lookups project down to id and
 * severityWorkFlow only.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ScrumOfScrums;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ScrumOfScrumsRepository extends MongoRepository<ScrumOfScrums, String> {

	public ArrayList<ScrumOfScrums> findBySessionId(String sessionId);

	/**
	 * Here endedOn tests whether the field is present, not a date: true returns the session's
	 * records that have an endedOn value, newest end first.
	 */
	public List<ScrumOfScrums> findBySessionIdAndEndedOnExistsOrderByEndedOnDesc(String sessionId, Boolean endedOn);

	/**
	 * Passing null for a date matches records where that field is null or absent, following
	 * MongoDB's null matching, so null for both finds a record that was never ended or locked.
	 */
	public ScrumOfScrums findBySessionIdAndEndedOnAndLockedOn(String sessionId, Date endedOn, Date lockedOn);

	public List<ScrumOfScrums> findBySessionIdInAndEndedOn(List<String> sessionId, Date endedOn);

	/**
	 * Returns only id and severityWorkFlow, even though the match is made on the impediment
	 * workflow id.
	 */
	@Query(fields="{ 'id' : 1, severityWorkFlow : 1}")
	public ScrumOfScrums findOneByImpedimentWorkFlowId(String impedimentWorkFlowId);
	
	@Query(fields="{ 'id' : 1, severityWorkFlow : 1}")
	public ScrumOfScrums findOneByActionPointWorkFlowId(String actionPointWorkFlowId);
	
	@Query(fields="{ 'id' : 1, severityWorkFlow : 1}")
	public ScrumOfScrums findOneBySeverityWorkFlowId(String severityWorkFlowId);

	/**
	 * Single-result lookup by session; more than one matching record raises an error instead of
	 * returning one.
	 */
	public ScrumOfScrums findScrumOfScrumBySessionId(String sessionId);

	/**
	 * Get the first SoS of a session that duplicates the given original SoS
	 * @param sessionId
	 * @param originalIsid
	 */
	public ScrumOfScrums findFirstBySessionIdAndDuplicateOfId(String sessionId, String originalIsid);
}
