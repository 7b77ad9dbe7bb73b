/*
 * Persisted holder that pairs a link-types string with an AlmAccount. Because of @DBRef, the
 * account is stored as a reference to its own MongoDB document rather than copied into this one.
 */
package com.bradevan.safe.alm.tfs;

import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BaseEntity;

import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class TFSMeta extends BaseEntity implements Serializable{

	private String linkTypes;

	@DBRef
	private AlmAccount almAccount;

	public String getLinkTypes() {
		return linkTypes;
	}

	public void setLinkTypes(String linkTypes) {
		this.linkTypes = linkTypes;
	}

	public AlmAccount getAlmAccount() {
		return almAccount;
	}

	public void setAlmAccount(AlmAccount almAccount) {
		this.almAccount = almAccount;
	}
}
