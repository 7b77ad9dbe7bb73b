/*
 * Stores the messages exchanged for one user, portfolio and summary type, each message a map of
 * string fields.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's question-and-answer thread with the AI about one summary of a portfolio.
 */
@Getter
@Setter
public class PortfolioAskHistory extends BaseEntity {

	private String portfolioId;

	private String summaryType;

	private String userId;

	private List<Map<String, String>> messages;
}
