/*
 * Embedded record of one past password value and the date it was set, with no id of its own.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A former password (hashed) of a user and when it was set.
 */
@Getter
@Setter
public class PasswordHistory {

	private String password;

	private Date date;

	public PasswordHistory() {
	}

	public PasswordHistory(String password, Date date) {
		this.password = password;
		this.date = date;
	}
}
