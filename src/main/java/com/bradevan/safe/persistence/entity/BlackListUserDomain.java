/*
 * Holds one blocked e-mail domain as a single-field stored document.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * An e-mail domain not allowed to sign up.
 */
@Getter
@Setter
public class BlackListUserDomain extends BaseEntity {

	private String domain;

}
