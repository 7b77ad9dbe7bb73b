package com.bradevan.safe.service;

import com.bradevan.safe.controller.api.dto.ApiV1PagedResponse;
import com.bradevan.safe.controller.api.dto.ApiV1Response;
import com.bradevan.safe.persistence.entity.UserApiKey;

/**
 * Every call takes the caller's UserApiKey first. List calls take page and size and return
 * ApiV1PagedResponse; single lookups return ApiV1Response.
 */
public interface StrategicThemeApiServiceV1 {
    /**
     * Portfolio and theme lists are scoped by appId. Nested lists are scoped by the parent key or
     * id instead.
     */
    ApiV1PagedResponse getStrategicThemePortfolioList(UserApiKey apiKey, String appId, int page, int size);
    ApiV1Response getStrategicThemePortfolioByKeyOrId(UserApiKey apiKey, String portfolioKeyOrId, String include);
    ApiV1PagedResponse getStrategicThemesInPortfolio(UserApiKey apiKey, String portfolioKeyOrId, String include, int page, int size);
    ApiV1PagedResponse getStrategicThemeList(UserApiKey apiKey, String appId, int page, int size);
    ApiV1Response getStrategicThemeByKeyOrId(UserApiKey apiKey, String themeKeyOrId, String include);
    ApiV1PagedResponse getObjectiveGroupsInStrategicTheme(UserApiKey apiKey, String themeKeyOrId, String include, int page, int size);
    ApiV1Response getStrategicThemeProgress(UserApiKey apiKey, String themeKeyOrId);
    ApiV1PagedResponse getObjectivesInGroup(UserApiKey apiKey, String groupKeyOrId, String include, int page, int size);
    ApiV1Response getObjectiveById(UserApiKey apiKey, String objectiveId, String include);
    ApiV1PagedResponse getKeyResultsForObjective(UserApiKey apiKey, String objectiveId, String include, int page, int size);
    ApiV1PagedResponse getChildObjectivesForObjective(UserApiKey apiKey, String objectiveId, String include, int page, int size);
    ApiV1Response getKeyResultById(UserApiKey apiKey, String keyResultId, String include);
    ApiV1PagedResponse getBoardOkrs(UserApiKey apiKey, String boardId, String include, int page, int size);
    ApiV1PagedResponse getBoardObjectiveGroups(UserApiKey apiKey, String boardId, String include, int page, int size);
}
