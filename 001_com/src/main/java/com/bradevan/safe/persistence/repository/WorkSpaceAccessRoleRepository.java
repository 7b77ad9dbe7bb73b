/*
 * Spring Data MongoDB repository for WorkSpaceAccessRole documents, queried by their user, group,
 * roles, workSpace, customView and solutionArea fields. Derived deletes remove records by user,
 * custom view or solution area.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.SolutionArea;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface WorkSpaceAccessRoleRepository extends MongoRepository<WorkSpaceAccessRole, String> {
	/**
	 * The projection drops the workSpace field, so the returned roles have it unset even though
	 * each one matches the given workspace; the two finders below do the same for their own field.
	 */
	@Query(fields = "{ 'workSpace' : 0 }")
	List<WorkSpaceAccessRole> findByWorkSpace(WorkSpace workSpace);

	@Query(fields = "{ 'customView' : 0 }")
	List<WorkSpaceAccessRole> findByCustomView(ObjectiveCustomView customView);

	@Query(fields = "{ 'solutionArea' : 0 }")
	List<WorkSpaceAccessRole> findBySolutionArea(SolutionArea solutionArea);

	/**
	 * Matches roles whose user equals the given user or whose group is in ids, so roles held in
	 * either way come back in one call.
	 */
	List<WorkSpaceAccessRole> findByUserOrGroupIn(User user, List<String> ids);

	List<WorkSpaceAccessRole> findByGroup(Group group);

	List<WorkSpaceAccessRole> findByUser(User user);

	List<WorkSpaceAccessRole> findByUserAndCustomViewIsNull(User user);

	List<WorkSpaceAccessRole> findByUserAndWorkSpace(User user, WorkSpace workSpace);

	/**
	 * A derived delete that returns the removed documents. The variant below removes only records
	 * with no customView and leaves the rest.
	 */
	List<WorkSpaceAccessRole> deleteByUser(User user);

	List<WorkSpaceAccessRole> deleteByUserAndCustomViewIsNull(User user);

	void deleteByCustomView(ObjectiveCustomView customView);

	void deleteBySolutionArea(SolutionArea solutionArea);

	List<WorkSpaceAccessRole> findByRolesIn(List<Role> isAdmin);

	List<WorkSpaceAccessRole> findByUserIn(List<User> allUsers);

	List<WorkSpaceAccessRole> findByGroupIn(List<Group> allGroups);

}
