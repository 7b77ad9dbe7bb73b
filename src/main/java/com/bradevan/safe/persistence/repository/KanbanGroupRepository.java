/*
 * Spring Data MongoDB repository for kanban groups that share one tenant; its queries are derived
 * from the method names.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.KanbanGroup;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface KanbanGroupRepository extends MongoRepository<KanbanGroup, String> {
	
	public KanbanGroup findByIdAndTenant(String id, String tenant);
	
	/**
	 * Returns every group of the tenant in ascending kanbanGroupSortOrder, the order in which the
	 * groups are laid out.
	 */
	public List<KanbanGroup> findByTenantOrderByKanbanGroupSortOrderAsc(String tenant);
  
}
