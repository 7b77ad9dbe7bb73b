/*
 * Declares create, read, update and delete operations for strategic-theme portfolios, plus a
 * reverse lookup from a theme to the portfolios that contain it.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.ThemesPortfolioRequest;
import com.bradevan.safe.persistence.entity.StrategicThemesPortfolio;

import java.util.List;

/**
 * Every operation declares a checked Exception, so callers must catch or propagate it, even for
 * reads.
 */
public interface ThemesPortfolioService {

	List<StrategicThemesPortfolio> getThemesPortfolios() throws Exception;

	/**
	 * Single reads use a key.
	 */
	StrategicThemesPortfolio getThemesPortfolio(String key) throws Exception;

	StrategicThemesPortfolio createThemesPortfolios(ThemesPortfolioRequest portfolioRequest) throws Exception;

	/**
	 * Updates and deletes use a portfolio id instead of a key.
	 */
	StrategicThemesPortfolio updateThemesPortfolios(String themesPortfolioId, ThemesPortfolioRequest portfolioRequest)
			throws Exception;

	void deleteThemesPortfolios(String themesPortfolioId) throws Exception;

	/**
	 * Reverse lookup by theme id.
	 */
	List<StrategicThemesPortfolio> getPortfoliosContainingTheme(String themeId) throws Exception;

}
