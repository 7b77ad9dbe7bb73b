/*
 * Turns the theme request from ThemeValuePayloadBuilder into a ThemePayloadResult: the whole
 * request converted to a generic map by Jackson, plus a ThemeRollup copied from the portfolio
 * rollup and the portfolio's id. The map is the LLM payload, while the rollup and id come out as
 * typed fields for service logic.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.dto.PortfolioRollup;
import com.bradevan.safe.dto.ThemePayloadResult;
import com.bradevan.safe.dto.ThemeRollup;
import com.bradevan.safe.dto.ThemeValueLLMRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Theme-level payload builder: converts the ThemeValueLLMRequest into a map,
 * plus the theme rollup and portfolio id.
 */
@Component
public class ThemePayloadBuilderImpl implements ThemePayloadBuilder {

    /**
     * One shared mapper serves all calls; Jackson's ObjectMapper is thread-safe once configured,
     * and this one is never reconfigured.
     */
    private static final ObjectMapper OM = new ObjectMapper();

    @Autowired
    private ThemeValuePayloadBuilder themeValuePayloadBuilder;

    @Override
    public ThemePayloadResult build(String themeId, String timeframe) {
        ThemeValueLLMRequest req = themeValuePayloadBuilder.build(themeId, timeframe);
        ThemePayloadResult result = new ThemePayloadResult();
        // If Jackson cannot convert the request, the payload becomes an empty map instead of
        // failing the build, and rollup and portfolio id are still filled in.
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> payloadMap = OM.convertValue(req, Map.class);
            result.setPayload(payloadMap);
        } catch (Exception e) {
            result.setPayload(new HashMap<>());
        }
        result.setRollup(toThemeRollup(req.getRollup()));
        // The portfolio id is null when the request carries no portfolio.
        result.setPortfolioId(req.getPortfolio() != null ? req.getPortfolio().getId() : null);
        return result;
    }

    /**
     * Copies the rollup field by field; a null rollup gives null, and a missing blocker list
     * becomes an empty list so readers of topBlockers need no null check.
     */
    private static ThemeRollup toThemeRollup(PortfolioRollup pr) {
        if (pr == null) return null;
        ThemeRollup r = new ThemeRollup();
        r.setOverallValueCompletion(pr.getOverallValueCompletion());
        r.setObjectivesDeliveredCount(pr.getObjectivesDeliveredCount());
        r.setObjectivesEmergingCount(pr.getObjectivesEmergingCount());
        r.setObjectivesNotYetCount(pr.getObjectivesNotYetCount());
        r.setTopBlockers(pr.getTopBlockers() != null ? pr.getTopBlockers() : new ArrayList<>());
        r.setGeneratedAt(pr.getGeneratedAt());
        return r;
    }
}
