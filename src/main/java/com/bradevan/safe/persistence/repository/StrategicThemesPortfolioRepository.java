/*
 * Spring Data MongoDB repository for StrategicThemesPortfolio documents, with derived lookups by
 * key, by key and tenant, or by id and tenant.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.StrategicThemesPortfolio;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface StrategicThemesPortfolioRepository extends MongoRepository<StrategicThemesPortfolio, String> {

	@Override
	public List<StrategicThemesPortfolio> findAll();

	public StrategicThemesPortfolio findByKey(String key);

	public StrategicThemesPortfolio findByKeyAndTenant(String key, String tenant);

	public StrategicThemesPortfolio findByIdAndTenant(String id, String tenant);

	/**
	 * Matches portfolios whose linkedCustomViews collection holds the given id.
	 */
	public List<StrategicThemesPortfolio> findByLinkedCustomViewsContaining(String customViewId);
}
