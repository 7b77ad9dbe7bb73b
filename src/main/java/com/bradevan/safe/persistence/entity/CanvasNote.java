/*
 * Stores the content of one canvas board, found by boardId, in its description text.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * The content (model JSON) of a canvas board.
 */
@Getter
@Setter
public class CanvasNote extends BaseEntity {

	private String boardId;

	private String description;

}
