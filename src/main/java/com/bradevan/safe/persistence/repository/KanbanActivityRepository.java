/*
 * Spring Data MongoDB repository that reads the activity feed of a kanban board; every query is
 * derived from its method name, filters on board id and tenant, and returns activities newest
 * first.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.KanbanActivity;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface KanbanActivityRepository extends MongoRepository<KanbanActivity, String> {

	/**
	 * The Pageable caps how many activities one call returns. The overload below takes no Pageable
	 * and returns every matching activity.
	 */
	public List<KanbanActivity> findByKanbanBoardIdAndTenantOrderByKanbanEventTimeDesc(String kanbanBoardId, String tenant, Pageable pageable);
	
	public List<KanbanActivity> findByKanbanBoardIdAndTenantOrderByKanbanEventTimeDesc(String kanbanBoardId, String tenant);
	
	/**
	 * Results are newest first within the date range.
	 */
	public List<KanbanActivity> findByKanbanBoardIdAndTenantAndKanbanEventTimeBetweenOrderByKanbanEventTimeDesc(String kanbanBoardId, String tenant, Date startDate, Date endDate, Pageable pageable);
	
}
