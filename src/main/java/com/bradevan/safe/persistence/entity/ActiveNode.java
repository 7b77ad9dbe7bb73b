/*
 * Stores a server node's id and host address, with its creation and last-update times held as
 * primitive longs.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A running server node and its last heartbeat (wall-clock time in nanoseconds).
 */
@Getter
@Setter
public class ActiveNode extends BaseEntity {

	private String nodeId;

	private String hostAddress;

	private long createdAt;

	private long updatedAt;

	public ActiveNode() {
	}

	/**
	 * Sets every own field. The tenant is still filled from the constructing thread's security
	 * context by BaseEntity's field initializer.
	 */
	public ActiveNode(String nodeId, String hostAddress, long createdAt, long updatedAt) {
		this.nodeId = nodeId;
		this.hostAddress = hostAddress;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
	}

}
