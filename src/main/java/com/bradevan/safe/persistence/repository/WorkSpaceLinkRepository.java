/*
 * Spring Data MongoDB repository for WorkSpaceLink documents. Spring Data ignores the words
 * between find and By, so the finder is an id-in-list query.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.WorkSpaceLink;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface WorkSpaceLinkRepository
		extends MongoRepository<WorkSpaceLink, String> {

	public List<WorkSpaceLink> findAllWorkspaceLinksByIdIn(List<String> linkIds);
}
