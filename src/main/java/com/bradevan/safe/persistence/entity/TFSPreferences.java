/*
 * Stores one key/value preference scoped to a session, a tfsProjectId and an almId.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TFSPreferences extends BaseEntity {

	private String tfsProjectId;

	private String almId;

	private String sessionId;

	private String key;

	private String value;
}
