/*
 * Plain holder of a socket message: a check-in id, the acting user, the message type and the list
 * of users editing.
 */
package com.bradevan.safe.vos;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/** Message of the check-in editing socket: who edits which check-in, and its lock status. */
@Getter
@Setter
public class CheckInMessageVO {
	private String checkInId;
	private String userName;
	private CheckInMessageType messageType;
	/**
	 * status is a plain String; CheckInStatusType names two values, but nothing here enforces
	 * them.
	 */
	private String status;
	private Set<String> userList;

	public enum CheckInMessageType {
		EDITING, SAVED, CANCEL
	}

	public enum CheckInStatusType {
		EDITABLE, READONLY
	}
}
