/*
 * Builds a flat view of an EntityUpdate with fromEntity; the contributors are resolved to users
 * outside this class.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.EntityUpdate;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** An update posted on an entity, with its contributors resolved to users. */
@Getter
@Setter
public class EntityUpdateDTO {
	private String id;
	private String ownerType;
	private String ownerId;
	private String title;
	private String body;
	private String sourceType;
	private Date createdOn;
	private List<EntityUserDTO> contributors;

	/** A null update gives null; the contributors are stored as given. */
	public static EntityUpdateDTO fromEntity(EntityUpdate update, List<EntityUserDTO> contributors) {
		if (update == null) {
			return null;
		}
		// Fields are set directly, not through setters, because the factory lives in the class.
		EntityUpdateDTO dto = new EntityUpdateDTO();
		dto.id = update.getId();
		dto.ownerType = update.getOwnerType();
		dto.ownerId = update.getOwnerId();
		dto.title = update.getTitle();
		dto.body = update.getBody();
		dto.sourceType = update.getSourceType();
		dto.createdOn = update.getCreatedOn();
		// The given list is kept as the same reference; a null list stays null.
		dto.contributors = contributors;
		return dto;
	}
}
