/*
 * Stores one failed ALM call: the HTTP code, messages, endpoint, request and error JSON, and the
 * board and item involved. The addInfo methods fill the endpoint and user from a URL or connection
 * plus an ALM account.
 */
package com.bradevan.safe.persistence.entity;

import org.springframework.data.mongodb.core.mapping.DBRef;

import com.bradevan.safe.alm.jira.bo.JiraConnect;

import lombok.Getter;
import lombok.Setter;

/**
 * An error returned by an ALM (Jira/TFS) call, with the request that caused it.
 */
@Getter
@Setter
public class AlmError extends BaseEntity {

	/**
	 * "Jira", "TFS", "Profile"...
	 */
	private String type;

	private Integer httpErrorCode;

	private String almErrorMessage;

	private String description;

	private String reason;

	private String endPoint;

	private String actualLocation;

	private String userName;

	private String requestJson;

	private String errorJson;

	private Boolean isTaggedUserAlm;

	private String sessionBoardId;

	private String itemId;

	/**
	 * Stored as a DBRef to the Item document, next to the plain itemId.
	 */
	@DBRef
	private Item item;

	/**
	 * Records the called URL and the account user.
	 */
	public void addInfo(String url, String userName, AlmAccount almAccount) {
		this.endPoint = url;
		this.userName = userName;
		// Falls back to the account's username only when none was passed. For example,
		// addInfo(url, null, account with username "u1") stores "u1".
		if (this.userName == null && almAccount != null) {
			this.userName = almAccount.getUsername();
		}
	}

	public void addInfo(JiraConnect connect, AlmAccount almAccount) {
		// Takes the URL from the connection and the username from the account, each null when its
		// source is null. Because the passed username already comes from the account, userName
		// ends up as that account username or null.
		addInfo(connect != null ? connect.getUrl() : null, almAccount != null ? almAccount.getUsername() : null, almAccount);
	}

}
