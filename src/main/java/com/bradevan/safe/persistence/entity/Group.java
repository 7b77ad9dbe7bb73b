/*
 * Tenant user group whose membership is a set of user ids rather than references, so adding the
 * same id twice keeps one entry.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Transient;

/**
 * A user group of a tenant. Its members are kept as user ids; externalReference names the group
 * of an outside directory (LDAP, SAML) it stands for.
 */
@Getter
@Setter
public class Group extends BaseEntity {

	private String title;

	private String description;

	private String externalReference;

	private boolean forGuestUsers;

	/** True for a group that comes from LDAP. */
	private boolean ldap;

	/**
	 * A set, so member order is not kept and duplicate ids collapse.
	 */
	private Set<String> users;

	/** LDAP users picked for the group but not yet saved as users: a JSON map keyed by id. */
	private String usersUnsaved;

	/** The work space access roles of the group, filled in for the response only. */
	@Transient
	private List<WorkSpaceAccessRole> accessRoles;

	public Group() {
	}

	/**
	 * Builds a group known only by its id; its other fields stay empty or false.
	 */
	public Group(String id) {
		super(id);
	}
}
