/*
 * Spring Data MongoDB repository for WorkSpace documents, with lookups by level, type, key, module
 * flag, linked ALM accounts or hierarchy, and row status. Many finders carry a fields projection,
 * so the WorkSpace objects they return hold only id, title and a few other listed fields.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.WorkSpace;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface WorkSpaceRepository extends MongoRepository<WorkSpace, String> {
	public Long countByTenantAndArchiveFalse(String tenant);
	/**
	 * True only when a workspace with that id exists and its archive flag is false, so an archived
	 * parent counts as absent.
	 */
	public boolean existsByIdAndArchiveFalse(String parentId);

	public WorkSpace findByIsDefaultIsTrue();

	/**
	 * Returns workspaces at the given level or with no level at all; findByLevelIsNull below
	 * returns only the latter.
	 */
	public List<WorkSpace> findByLevelOrLevelIsNull(Integer level);
	
	@Query(fields = "{ 'title' : 1, 'level' : 1, 'sequence' : 1}")
	public List<WorkSpace> findByLevel(Integer level);

	public List<WorkSpace> findByLevelIsNull();
	
	/**
	 * Every stored document has an _id, so this returns all workspaces, trimmed to id and title.
	 */
	@Query(fields = "{'id' : 1, 'title' : 1}")
	public List<WorkSpace> findByIdIsNotNull();

	public WorkSpace findById(String id);
	
	/**
	 * Matches on id or on key; Spring Data throws if more than one document matches instead of
	 * choosing one.
	 */
	public WorkSpace findByIdOrKey(String id, String key);

	/**
	 * The query string replaces the name-derived filter and returns workspaces whose rowStatus
	 * equals 1.
	 */
	@Query("{'rowStatus' :1}")
	public List<WorkSpace> findArchiveWorkSpaces();

	@Query(fields = "{'id' : 1, 'title' : 1, 'linkedAlmHierarchy' : 1}")
	public List<WorkSpace> findByLinkedAlmAccounts(String linkedElm);
	
	@Query(fields = "{'id' : 1, 'title' : 1, 'linkedAlmHierarchy' : 1}")
	public List<WorkSpace> findByIdInAndLinkedAlmAccounts(Collection<String> ids, String linkedElm);

	public List<WorkSpace> findByIdIn(List<String> linkedWorkspaceIds);

	@Query(fields = "{'id' : 1, 'title' : 1, 'key' : 1}")
	public List<WorkSpace> findByIdInAndRowStatus(List<String> linkedWorkspaceIds, int rowstatus);

	@Query(fields = "{'id' : 1, 'title' : 1, 'key' : 1, 'level' : 1, 'sequence' : 1, 'type' : 1, 'modules' : 1}")
	public List<WorkSpace> findWorkSpaceByIdIn(List<String> ids);

	/**
	 * Results are ordered by sequence, lowest first.
	 */
	@Query(fields = "{'id' : 1, 'title' : 1, 'level' : 1, 'sequence' : 1}")
	public List<WorkSpace> findAllByTypeIdOrderBySequenceAsc(String spaceTypeId);
	public List<WorkSpace> findByLinkedAlmHierarchy(String linkedAlmHierarchy);

	public List<WorkSpace> findByLinkedAlmHierarchyIn(List<String> list);
	
	public WorkSpace findByIsModuleIsTrueAndModuleType(String module);
	
	@Query(fields = "{'id' : 1, 'title' : 1, 'level' : 1, 'sequence' : 1, 'type' : 1, 'modules' : 1, 'rowStatus' :  1}")
	public List<WorkSpace> findWorkSpacesByIsModuleIsFalseOrIsModuleIsNull();

	public List<WorkSpace> findByIsModuleIsFalseOrIsModuleIsNull();

	@Query(fields = "{'id' : 1, 'title' : 1}")
	public List<WorkSpace> findByArchive(boolean archive);

	@Query(fields = "{'id' : 1, 'title' : 1,'key': 1}")
	public List<WorkSpace> findByTypeId(String workSpcaceType);

	@Query(fields = "{'id' : 1, 'title' : 1}")
	public List<WorkSpace> findByKendisOnlyLayout(FieldsLayout layout);

	@Query(fields = "{'id' : 1, 'title' : 1, 'key' : 1, 'activeSessionBoard' : 1}")
	public WorkSpace findByKey(String string);
}
