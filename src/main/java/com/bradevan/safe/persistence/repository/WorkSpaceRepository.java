/*
 * Declares Spring Data MongoDB queries over WorkSpace documents with String ids. Most queries are
 * derived from the method names and a few use explicit @Query filters. Many methods carry a fields
 * projection, so the returned WorkSpace objects hold only the listed fields and all other
 * properties stay unset. Saving such a partial object would write those fields as missing.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.WorkSpace;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface WorkSpaceRepository extends MongoRepository<WorkSpace, String> {
	Long countByTenantAndArchiveFalse(String tenant);
	boolean existsByIdAndArchiveFalse(String id);
	/**
	 * Single-result derived query: if more than one default document exists Spring Data throws,
	 * and if none exists the result is null.
	 */
	WorkSpace findByIsDefaultIsTrue();
	/**
	 * Matches the given level and also documents whose level is null or absent, so unlevelled
	 * workspaces come back whatever level is asked for.
	 */
	List<WorkSpace> findByLevelOrLevelIsNull(Integer level);
	@Query(fields="{ 'title' : 1, 'level' : 1, 'sequence' : 1}")
	List<WorkSpace> findByLevel(Integer level);
	List<WorkSpace> findByLevelIsNull();
	@Query(fields="{'id' : 1, 'title' : 1}")
	List<WorkSpace> findByIdIsNotNull();
	WorkSpace findById(String id);
	WorkSpace findByIdAndTenant(String id, String tenant);
	WorkSpace findByIdOrKey(String id, String key);
	/**
	 * This string is a filter, not a projection: the method name is not parsed, and only documents
	 * with rowStatus equal to 1 are returned, with all their fields.
	 */
	@Query("{'rowStatus' :1}")
	List<WorkSpace> findArchiveWorkSpaces();
	@Query(fields="{'id' : 1, 'title' : 1, 'linkedAlmHierarchy' : 1}")
	List<WorkSpace> findByLinkedAlmAccounts(String linkedAlmAccount);
	@Query(fields="{'id' : 1, 'title' : 1, 'linkedAlmHierarchy' : 1}")
	List<WorkSpace> findByIdInAndLinkedAlmAccounts(Collection<String> ids, String linkedAlmAccount);
	List<WorkSpace> findByIdIn(List<String> ids);
	List<WorkSpace> findByIdInAndTenant(List<String> ids, String tenant);
	@Query(fields="{'id' : 1, 'title' : 1, 'key' : 1}")
	List<WorkSpace> findByIdInAndRowStatus(List<String> ids, int rowStatus);
	@Query(fields = "{'id' : 1, 'title' : 1, 'key' : 1, 'level' : 1, 'sequence' : 1, 'type' : 1, 'modules' : 1}")
	List<WorkSpace> findWorkSpaceByIdIn(List<String> workspaceIds);
	@Query(fields = "{'id' : 1, 'title' : 1, 'level' : 1, 'sequence' : 1}")
	List<WorkSpace> findAllByTypeIdOrderBySequenceAsc(String typeId);
	List<WorkSpace> findByLinkedAlmHierarchy(String linkedAlmHierarchy);
	List<WorkSpace> findByLinkedAlmHierarchyIn(List<String> linkedAlmHierarchyIds);
	WorkSpace findByIsModuleIsTrueAndModuleType(String moduleType);
	List<WorkSpace> findByIsModuleIsFalseOrIsModuleIsNull();
	@Query(fields= "{'id' : 1, 'title' : 1, 'level' : 1, 'sequence' : 1, 'type' : 1, 'modules' : 1, 'rowStatus' :  1}")
	List<WorkSpace> findWorkSpacesByIsModuleIsFalseOrIsModuleIsNull();
	@Query(fields="{'id' : 1, 'title' : 1}")
	List<WorkSpace> findByArchive(boolean archive);
	@Query(fields="{'id' : 1, 'title' : 1,'key': 1}")
	List<WorkSpace> findByTypeId(String typeId);
	@Query(fields="{'id' : 1, 'title' : 1}")
	List<WorkSpace> findByKendisOnlyLayout(FieldsLayout fieldsLayout);
	@Query(fields="{'id' : 1, 'title' : 1, 'key' : 1, 'activeSessionBoard' : 1, 'type':  1}")
	WorkSpace findByKey(String key);
	
	/**
	 * The explicit $or matches the same documents as
	 * findWorkSpacesByIsModuleIsFalseOrIsModuleIsNull, but projects only _id, so each result
	 * carries just its id.
	 */
	@Query(value = "{ $or: [ { 'isModule': false }, { 'isModule': null } ] }", fields = "{ '_id': 1 }")
	List<WorkSpace> findIdsByIsModuleIsFalseOrIsModuleIsNull();
	
	@Query(fields = "{ 'title' : 1, 'archive' : 1 }")
    List<WorkSpace> findByTitleInAndArchiveFalse(Collection<String> titles);
	
	@Query(fields = "{'id' : 1, 'title' : 1, 'key' : 1, 'linkedWorkSpaces' : 1}")
	List<WorkSpace> findByLinkedWorkSpacesContainsAndArchiveFalseAndRowStatus(String workspaceId, int rowStatus);
}
