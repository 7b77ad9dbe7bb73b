package com.bradevan.safe.service;

import com.bradevan.safe.dto.ThemeValueLLMRequest;

/**
 * Builds the theme-level payload for the LLM.
 */
public interface ThemeValuePayloadBuilder {

    /**
     * Build the theme-level payload for the LLM.
     *
     * @param themeId   objective_custom_view _id
     * @param timeframe timeframe to build the payload for
     * @return ThemeValueLLMRequest with portfolio, strategicThemes, objectives, rollup, etc.
     */
    ThemeValueLLMRequest build(String themeId, String timeframe);
}
