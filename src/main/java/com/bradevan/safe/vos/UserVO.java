/*
 * Copies a User's identity and display fields, and holds isActive and ALM credentials for callers
 * to set.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Identity and display fields of a user. */
@Getter
@Setter
@NoArgsConstructor
public class UserVO {
	private String id;
	private String userName;
	private String firstName;
	private String lastName;
	private String fullName;
	private String email;
	private String picturePath;
	private String backgroundColor;
	private String imgPath;
	private User.UserType userType;
	private Boolean isActive;
	private List<AlmAccUser> almCredentials;

	/** A rejected user leaves every field null. */
	public UserVO(User user) {
		// PropertyValidator decides whether the user is used; the fields come straight from its
		// getters.
		if (PropertyValidator.isValid(user)) {
			this.id = user.getId();
			this.userName = user.getUserName();
			this.firstName = user.getFirstName();
			this.lastName = user.getLastName();
			this.fullName = user.getFullName();
			this.email = user.getEmail();
			this.picturePath = user.getPicturePath();
			this.backgroundColor = user.getBackgroundColor();
			this.imgPath = user.getImgPath();
			// isActive and almCredentials are never set here; they stay null until a setter fills
			// them.
			this.userType = user.getUserType();
		}
	}
}
