/*
 * Receives one client-sent interaction event. The timestamp stays a string, and details and
 * dataEvent stay untyped Objects, so any JSON shape binds.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.Setter;

/** One interaction event sent by the client; timestamp is ISO-8601. */
@Getter
@Setter
public class UserInteractionLogDto {
	private String user;
	private String actionType;
	private String attribute;
	private String page;
	private Object details;
	private String timestamp;
	private Object dataEvent;
}
