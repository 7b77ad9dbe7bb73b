package com.bradevan.safe.service;

import com.bradevan.safe.dto.ThemePayloadResult;

/**
 * Single entry point for building the theme-level payload sent to the LLM.
 * Returns a map + rollup + portfolioId.
 */
public interface ThemePayloadBuilder {

    /**
     * Build the theme-level payload for the LLM.
     *
     * @param themeId   objective_custom_view _id
     * @param timeframe timeframe to build the payload for
     * @return map + rollup + portfolioId for LLM request and service logic
     */
    ThemePayloadResult build(String themeId, String timeframe);
}
