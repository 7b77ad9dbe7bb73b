/*
 * Stores one ALM sync notice for a board item, keeping both the item id and a DBRef to the Item.
 */
package com.bradevan.safe.persistence.entity;

import org.springframework.data.mongodb.core.mapping.DBRef;

import lombok.Getter;
import lombok.Setter;

/**
 * A notice from an ALM sync about an item of a board.
 */
@Getter
@Setter
public class AlmInfo extends BaseEntity {

	private Integer type;

	private String description;

	private String sessionBoardId;

	private String itemId;

	@DBRef
	private Item item;

}
