/*
 * Lock record with no BaseEntity parent; its @Id field holds the lock key itself rather than a
 * generated id.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;

/**
 * A cross-node lock on a freshen run: the id is the lock key, held by lockedBy until expiresAt.
 */
@Getter
@Setter
public class FreshenLock {

	@Id
	private String id;

	private String lockedBy;

	private Date lockedAt;

	private Date expiresAt;
}
