/*
 * Declares the Spring Data MongoDB queries that find and delete WorkSpaceAccessRole documents by
 * workspace, custom view, solution area, user, group, role or strategic themes portfolio.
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

public interface WorkSpaceAccessRoleRepository extends MongoRepository<WorkSpaceAccessRole, String>{

	/**
	 * Each of these three finders leaves out the field it filters on, so that field is unset on
	 * the returned roles.
	 */
	@Query(fields = "{ 'workSpace' : 0 }")
	List<WorkSpaceAccessRole> findByWorkSpace(WorkSpace workSpace);
	
	@Query(fields = "{ 'customView' : 0 }")
	List<WorkSpaceAccessRole> findByCustomView(ObjectiveCustomView customView);
	
	@Query(fields = "{ 'solutionArea' : 0 }")
	List<WorkSpaceAccessRole> findBySolutionArea(SolutionArea solutionArea);
	
	/**
	 * Matches roles held by this user or by any group in the list.
	 */
	List<WorkSpaceAccessRole> findByUserOrGroupIn(User user, List<String> groups);
	
	List<WorkSpaceAccessRole> findByGroup(Group group);
	
	List<WorkSpaceAccessRole> findByUser(User user);
	
	List<WorkSpaceAccessRole> findByUserAndCustomViewIsNull(User user);
	
	List<WorkSpaceAccessRole> findByUserAndWorkSpace(User user, WorkSpace workSpace);
	
	/**
	 * Because this derived delete is declared with a list return, it gives back the removed roles.
	 */
	List<WorkSpaceAccessRole> deleteByUser(User user);
	
	/**
	 * Removes only this user's roles that have no customView and leaves view-specific ones in
	 * place.
	 */
	List<WorkSpaceAccessRole> deleteByUserAndCustomViewIsNull(User user);
	
	void deleteByCustomView(ObjectiveCustomView customView);

	void deleteBySolutionArea(SolutionArea solutionArea);
	
	List<WorkSpaceAccessRole> findByStrategicThemesPortfolioId(String portfolioId);

	void deleteByStrategicThemesPortfolioId(String portfolioId);
	
	/**
	 * Matches roles whose roles field holds any of the given ones.
	 */
	List<WorkSpaceAccessRole> findByRolesIn(List<Role> roles);

	List<WorkSpaceAccessRole> findByUserIn(List<User> users);

	List<WorkSpaceAccessRole> findByGroupIn(List<Group> groups);

	
}
