/*
 * A BaseEntity that carries one String field, inviteJson, read and written only through a plain
 * getter and setter.
 */
package com.bradevan.safe.persistence.entity;

public class Invitation extends BaseEntity {

	public Invitation(String tenant, String name) {
		super();
	}

	public Invitation() {
	}

	private String inviteJson;

	public String getInviteJson() {
		return inviteJson;
	}

	public void setInviteJson(String inviteJson) {
		this.inviteJson = inviteJson;
	}

}
