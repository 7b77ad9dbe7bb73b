/*
 * Builds the theme-level LLM request: it takes the portfolio payload built for the theme, copies
 * its main fields into a ThemeValueLLMRequest, then adds the theme's time context, lifecycle state
 * and lifecycle directive from ThemePayloadContextBuilder. The theme document is looked up only
 * when the id passes PropertyValidator.isValid; otherwise, or when nothing is found, a null theme
 * is passed to the context builder.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.PortfolioValueLLMRequest;
import com.bradevan.safe.dto.ThemeValueLLMRequest;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.utils.PortfolioValuePayloadBuilder;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.ThemePayloadContextBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Theme-level payload: the portfolio payload built for the theme, with the
 * theme's own time context, lifecycle state and lifecycle directive.
 */
@Component
public class ThemeValuePayloadBuilderImpl implements ThemeValuePayloadBuilder {

    @Autowired
    private PortfolioValuePayloadBuilder portfolioPayloadBuilder;
    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;
    @Autowired
    private ThemePayloadContextBuilder themePayloadContextBuilder;
  

    @Override
    public ThemeValueLLMRequest build(String themeId, String timeframe) {
        // The portfolio payload is built before the theme lookup and whether or not themeId is
        // valid.
        PortfolioValueLLMRequest fromPortfolio = portfolioPayloadBuilder.buildPayloadForTheme(themeId, timeframe);
        // Build theme-specific time context and lifecycle state, if theme is available
        ObjectiveCustomView theme = null;
        if (PropertyValidator.isValid(themeId)) {
            // Queries by a one-element id list; the first match becomes the theme, and a null or
            // empty result leaves it null.
            List<ObjectiveCustomView> list =objectiveCustomViewRepository.findAllByIdIn(Collections.singletonList(themeId));
            theme =list != null && !list.isEmpty() ? list.get(0) : null;
        }
        Map<String, Object> themeTimeContext = themePayloadContextBuilder.buildThemeTimeContext(theme);
        // The state defaults to "active" when the context has no themeLifecycleState key; a key
        // present with a null value becomes the text "null" through String.valueOf.
        String themeLifecycleState = themeTimeContext.containsKey("themeLifecycleState")? String.valueOf(themeTimeContext.get("themeLifecycleState")): "active";
        // The directive depends on the resolved state and the same context map, so it must come
        // after both.
        String themeLifecycleDirective = themePayloadContextBuilder.buildThemeLifecycleDirective(themeLifecycleState, themeTimeContext);

        // The theme fields are set after the copy, so the request ends up with the theme's time
        // context and lifecycle values.
        ThemeValueLLMRequest req = copyToThemeRequest(fromPortfolio);
        req.setTimeContext(themeTimeContext);
        req.setLifecycleState(themeLifecycleState);
        req.setLifecycleDirective(themeLifecycleDirective);
        return req;
    }

    /**
     * Carries over seven fields from the portfolio request; any field not listed here is not
     * passed to the theme request.
     */
    private static ThemeValueLLMRequest copyToThemeRequest(PortfolioValueLLMRequest from) {
        ThemeValueLLMRequest req = new ThemeValueLLMRequest();
        req.setPortfolio(from.getPortfolio());
        req.setBusinessIntent(from.getBusinessIntent());
        req.setStrategicThemes(from.getStrategicThemes());
        req.setObjectives(from.getObjectives());
        req.setRollup(from.getRollup());
        req.setValueRules(from.getValueRules());
        req.setEvidenceRefs(from.getEvidenceRefs());
        return req;
    }
}
