/*
 * Spring Data MongoDB repository for WorkSpaceLinksGroup documents, found by a contained link, by
 * id list, by origin workspace with type and creator, or by the origin-or-shared query below.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.enums.EnumWorkSpaceLinksGroupType;
import com.bradevan.safe.persistence.entity.WorkSpaceLinksGroup;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface WorkSpaceLinksGroupRepository
		extends MongoRepository<WorkSpaceLinksGroup, String> {

	/**
	 * Matches groups whose links array contains linkId.
	 */
	@Query("{ 'links': { $in: [?0] } }")
	List<WorkSpaceLinksGroup> findWorkSpaceLinksGroupByLinks(String linkId);

	List<WorkSpaceLinksGroup> findWorkSpaceLinksGroupByIdIn(List<String> ids);

	List<WorkSpaceLinksGroup> findByOriginWorkSpaceAndTypeAndCreator(String originWorkSpace,
			EnumWorkSpaceLinksGroupType type, String creator);

	/**
	 * ?0 is an origin workspace id, ?1 and ?3 are group types, and ?2 is a shared collection id. A
	 * group matches when its origin is ?0 with type ?1, or when sharedCollections holds ?2 with
	 * type ?1 or ?3. Example: for types A and B with ?2 "w2", a type-B group shared with w2 is
	 * returned.
	 */
	@Query("{$or:["
			+ "  { $and:[ { 'originWorkSpace': ?0 }, { 'type': ?1 } ] }, "
			+ " { $and:[ { 'sharedCollections': ?2 }, { 'type': ?1 } ] }, "
			+ " { $and:[ { 'sharedCollections': ?2 }, { 'type': ?3 } ] } "
			+ "]}")
	List<WorkSpaceLinksGroup> findWorkspaceLinksSharedGroups(String id,
			EnumWorkSpaceLinksGroupType workingCollection, String id2,
			EnumWorkSpaceLinksGroupType sharedCollection);

}
