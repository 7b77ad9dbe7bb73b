/*
 * Declares the version-1 API reads over a strategic-theme hierarchy: portfolios hold themes,
 * themes hold objective groups, groups hold objectives, and objectives hold key results and child
 * objectives, with boards listing their own OKRs and objective groups.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.controller.api.dto.ApiV1PagedResponse;
import com.bradevan.safe.controller.api.dto.ApiV1Response;
import com.bradevan.safe.persistence.entity.UserApiKey;

/**
 * Every call takes the caller's UserApiKey first. List calls take startAt and pageLimit and return
 * ApiV1PagedResponse; single lookups return ApiV1Response.
 */
public interface StrategicThemeApiServiceV1 {
    /**
     * Portfolio and theme lists take no parent. Nested lists are scoped by the parent key or id
     * instead.
     */
    ApiV1PagedResponse getStrategicThemePortfolioList(UserApiKey userApiKey, String fields, int startAt, int pageLimit);
    /**
     * The key-or-id arguments take either identifier form in one String, so one lookup serves
     * both.
     */
    ApiV1Response getStrategicThemePortfolioByKeyOrId(UserApiKey userApiKey, String keyOrId, String fields);
    ApiV1PagedResponse getStrategicThemesInPortfolio(UserApiKey userApiKey, String portfolioKeyOrId, String fields, int startAt, int pageLimit);
    ApiV1PagedResponse getStrategicThemeList(UserApiKey userApiKey, String fields, int startAt, int pageLimit);
    ApiV1Response getStrategicThemeByKeyOrId(UserApiKey userApiKey, String keyOrId, String fields);
    ApiV1PagedResponse getObjectiveGroupsInStrategicTheme(UserApiKey userApiKey, String themeKeyOrId, String fields, int startAt, int pageLimit);
    /**
     * The only method here without a fields parameter, so callers cannot narrow what it returns.
     */
    ApiV1Response getStrategicThemeProgress(UserApiKey userApiKey, String themeKeyOrId);
    /**
     * Groups are addressed by groupId alone, not by key or id like themes and portfolios.
     */
    ApiV1PagedResponse getObjectivesInGroup(UserApiKey userApiKey, String groupId, String fields, int startAt, int pageLimit);
    ApiV1Response getObjectiveById(UserApiKey userApiKey, String objectiveIdOrKey, String fields);
    /**
     * This call and the next both list from an objective and take the same identifier as
     * getObjectiveById.
     */
    ApiV1PagedResponse getKeyResultsForObjective(UserApiKey userApiKey, String objectiveIdOrKey, String fields, int startAt, int pageLimit);
    ApiV1PagedResponse getChildObjectivesForObjective(UserApiKey userApiKey, String objectiveIdOrKey, String fields, int startAt, int pageLimit);
    ApiV1Response getKeyResultById(UserApiKey userApiKey, String krIdOrKey, String fields);
    /**
     * Board-scoped lists take a plain boardId rather than a key-or-id.
     */
    ApiV1PagedResponse getBoardOkrs(UserApiKey userApiKey, String boardId, String fields, int startAt, int pageLimit);
    ApiV1PagedResponse getBoardObjectiveGroups(UserApiKey userApiKey, String boardId, String fields, int startAt, int pageLimit);
}
