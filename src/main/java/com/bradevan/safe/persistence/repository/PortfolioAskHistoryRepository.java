/*
 * Spring Data MongoDB repository that keeps one ask-history record per portfolio, summary type and
 * user.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PortfolioAskHistory;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PortfolioAskHistoryRepository extends MongoRepository<PortfolioAskHistory, String> {

	/**
	 * Looks up by portfolio, summary type and user together.
	 */
	public PortfolioAskHistory findByPortfolioIdAndSummaryTypeAndUserId(String portfolioId, String summaryType, String userId);
	
	/**
	 * The derived delete removes every record matching all three values.
	 */
	public void deleteByPortfolioIdAndSummaryTypeAndUserId(String portfolioId, String summaryType, String userId);
}
