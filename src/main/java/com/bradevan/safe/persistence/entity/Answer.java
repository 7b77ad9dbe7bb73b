/*
 * Stores one answer to a question, linking the question, user and team by DBRef.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.DBRef;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's (or public participant's) answer to a question.
 */
@Getter
@Setter
public class Answer extends BaseEntity {

	@DBRef
	private Question question;

	private String selectedAnswer;

	/**
	 * Set for signed-in users; anonymous participants are described in publicUser instead.
	 */
	@DBRef
	private User user;

	/**
	 * Details of an anonymous (public link) participant.
	 */
	private Map<String, Object> publicUser;

	@DBRef
	private Team team;

}
