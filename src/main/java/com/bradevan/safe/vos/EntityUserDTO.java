/*
 * Copies a User's id, name, email, image path and background color through fromUser.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.User;

import lombok.Getter;
import lombok.Setter;

/** A participant or contributor of an entity, with the user's display fields. */
@Getter
@Setter
public class EntityUserDTO {
	private String id;
	private String fullName;
	private String email;
	private String imgPath;
	private String backgroundColor;

	/** A null user gives null. */
	public static EntityUserDTO fromUser(User user) {
		if (user == null) {
			return null;
		}
		// Only these five display fields are copied; nothing else of the user is exposed.
		EntityUserDTO dto = new EntityUserDTO();
		dto.id = user.getId();
		dto.fullName = user.getFullName();
		dto.email = user.getEmail();
		dto.imgPath = user.getImgPath();
		dto.backgroundColor = user.getBackgroundColor();
		return dto;
	}
}
