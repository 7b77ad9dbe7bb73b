/*
 * Spring Data MongoDB repository for generated portfolio summaries; most queries sort newest first
 * by generatedAt.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PortfolioSummaryHistory;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PortfolioSummaryHistoryRepository extends MongoRepository<PortfolioSummaryHistory, String> {
	
	public List<PortfolioSummaryHistory> findByPortfolioIdAndSummaryTypeOrderByGeneratedAtDesc(String portfolioId, String summaryType);
	
	public List<PortfolioSummaryHistory> findByPortfolioIdOrderByGeneratedAtDesc(String portfolioId);

	/**
	 * The ids in the list are matched against the document id. The order of the results is not
	 * tied to the order of the list.
	 */
	public List<PortfolioSummaryHistory> findByIdIn(List<String> portfolioViewSummaryIdsList);
	
	/**
	 * findFirst with descending generatedAt returns the latest summary for the portfolio and type,
	 * or null if there is none.
	 */
	public PortfolioSummaryHistory findFirstByPortfolioIdAndSummaryTypeOrderByGeneratedAtDesc(String portfolioId, String summaryType);

}
