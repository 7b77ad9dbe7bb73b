/*
 * Copies a User's id, name, email, image path and background color through fromUser.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.User;

import lombok.Getter;
import lombok.Setter;

/** A kanban board participant or activity actor, with the user's display fields. */
@Getter
@Setter
public class KanbanParticipantDTO {
	private String id;
	private String fullName;
	private String email;
	private String imgPath;
	private String backgroundColor;

	/** A null user gives null. */
	public static KanbanParticipantDTO fromUser(User user) {
		if (user == null) {
			return null;
		}
		// Only these five display fields are copied; nothing else of the user is exposed.
		KanbanParticipantDTO dto = new KanbanParticipantDTO();
		dto.id = user.getId();
		dto.fullName = user.getFullName();
		dto.email = user.getEmail();
		dto.imgPath = user.getImgPath();
		dto.backgroundColor = user.getBackgroundColor();
		return dto;
	}
}
