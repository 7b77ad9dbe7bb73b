/*
 * Records a socket session id with the company and board it belongs to and its creation time.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SocketConnection extends BaseEntity {

	private String sessionId;

	private String companyId;

	private String boardId;

	private Date createdAt;
}
