/*
 * Holds one remember-me token: username, series, token value and last-used date.
 * PersistentTokenRepositoryImpl fills and reads these fields.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored remember-me login token.
 */
@Getter
@Setter
public class Token extends BaseEntity {

	private String username;

	private String series;

	private String tokenValue;

	private Date date;
}
