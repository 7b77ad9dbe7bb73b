/*
 * Spring Data MongoDB repository for WorkSpaceType documents, listed in ascending or descending
 * sequence order or fetched singly.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.WorkSpaceType;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WorkSpaceTypeRepository
		extends MongoRepository<WorkSpaceType, String> {
	public List<WorkSpaceType> findAllByOrderBySequenceAsc();
	public List<WorkSpaceType> findAllByOrderBySequenceDesc();

	/**
	 * Single result matching title or prefix; Spring Data throws if two documents match.
	 */
	public WorkSpaceType findByTitleOrPrefix(String title, String prefixString);

	public WorkSpaceType findById(String workspacetypeid);
}
