/*
 * Stores one user's starred flag for one canvas board, keyed by user id and board id.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's settings for one canvas board.
 */
@Getter
@Setter
public class CanvasBoardPreferences extends BaseEntity {

	private String userId;

	private String boardId;

	private Boolean starred;

}
