/*
 * Spring Data MongoDB repository for ItemLog documents, read per session board or per item,
 * ordered by creation or event time.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.SessionBoard;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ItemLogRepository extends MongoRepository<ItemLog, String> {
	/**
	 * The projection leaves sessionBoard out of each returned log, so callers get it unset.
	 */
	@Query(fields = "{ 'sessionBoard' : 0}")
	List<ItemLog> findBySessionBoard(SessionBoard sessionBoard);
	
	/**
	 * Pageable with a List return yields just the requested slice, newest first, e.g. page 0 of
	 * size 20 gives the 20 latest logs.
	 */
	@Query(fields = "{ 'sessionBoard' : 0}")
	List<ItemLog> findBySessionBoardOrderByCreatedOnDesc(SessionBoard sessionBoard, Pageable  pageable);
	List<ItemLog> findByItemIdAndItemTypeOrderByCreatedOnAsc(String id, String itemType);
	List<ItemLog> findByItemIdAndItemTypeOrderByCreatedOnDesc(String id, String itemType);
	/**
	 * Logs for one board and item type in event-time order, oldest first.
	 */
	List<ItemLog> findBySessionBoardAndItemTypeOrderByEventTimeAsc(SessionBoard sessionBoard, String itemType);
	List<ItemLog> findBySessionBoardAndItemTypeAndEventTypeOrderByEventTimeAsc(SessionBoard sessionBoard, String itemType,
			String eventType);
	List<ItemLog> findByIdIn(List<String> ids);
}
