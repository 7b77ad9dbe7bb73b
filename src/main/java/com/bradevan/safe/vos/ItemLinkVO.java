/*
 * Wraps an ItemLink's id, title, status and type.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.utils.PropertyValidator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A link of an item. Two links are equal when id and type match, whatever their titles. */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = { "id", "type" })
public class ItemLinkVO {
	private String id;
	private String title;
	private String status;
	private String type;

	// Only id is set; title, status and type stay null, so this link equals another with the same
	// id and a null type.
	public ItemLinkVO(String id) {
		this.id = id;
	}

	public ItemLinkVO(ItemLink itemLink) {
		// A link rejected by PropertyValidator leaves all four fields null.
		if (PropertyValidator.isValid(itemLink)) {
			this.id = itemLink.getId();
			this.title = itemLink.getTitle();
			this.status = itemLink.getStatus();
			this.type = itemLink.getType();
		}
	}
}
