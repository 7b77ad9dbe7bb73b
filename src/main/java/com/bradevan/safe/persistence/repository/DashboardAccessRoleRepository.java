/*
 * Finds dashboard access roles by dashboard, user or group, and deletes a user's roles.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.DashboardAccessRole;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.User;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface DashboardAccessRoleRepository extends MongoRepository<DashboardAccessRole, String>{

	List<DashboardAccessRole> findByDashboardId(String dashboardId);
	/**
	 * Matches roles for the given user, or roles whose group is in the string list. findByGroupIn
	 * takes Group entities instead.
	 */
	List<DashboardAccessRole> findByUserOrGroupIn(User user, List<String> groups);
	List<DashboardAccessRole> findByGroup(Group group);
	List<DashboardAccessRole> findByUser(User user);
	/**
	 * Derived delete that removes every role of the user and returns the removed documents.
	 */
	List<DashboardAccessRole> deleteByUser(User user);
	List<DashboardAccessRole> findByUserIn(List<User> users);
	List<DashboardAccessRole> findByGroupIn(List<Group> groups);
}
