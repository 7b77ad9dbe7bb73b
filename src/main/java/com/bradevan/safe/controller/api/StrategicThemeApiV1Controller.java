/*
 * Exposes read-only GET endpoints under /api/v1 for portfolios, strategic themes, objective
 * groups, objectives, key results and board OKRs, each producing JSON. Every handler follows the
 * same path: it resolves the caller's UserApiKey from the request through APIService, normalises
 * the paging inputs when the endpoint pages, then passes the key, the path identifier and the
 * optional fields selector to StrategicThemeApiServiceV1 and wraps the result in a 200 response.
 * No per-request state is kept on the instance. Nothing is caught here, so failures propagate to
 * ApiV1ExceptionHandler, which is scoped to this controller.
 */
package com.bradevan.safe.controller.api;

import com.bradevan.safe.controller.api.dto.ApiV1PagedResponse;
import com.bradevan.safe.controller.api.dto.ApiV1Response;
import com.bradevan.safe.persistence.entity.UserApiKey;
import com.bradevan.safe.service.APIService;
import com.bradevan.safe.service.StrategicThemeApiServiceV1;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read-only REST API Version 1 for Strategic Themes, Portfolios, and OKR hierarchy.
 * The calling user is resolved from the request's API key.
 *
 * <h2>Strategic Theme Endpoints</h2>
 * <ul>
 *   <li>{@code GET /api/v1/strategic-themes} — list strategic themes (paginated)</li>
 *   <li>{@code GET /api/v1/strategic-themes/{id}} — get strategic theme by ID</li>
 *   <li>{@code GET /api/v1/strategic-themes/{id}/objective-groups} — get objective groups in a theme (paginated)</li>
 *   <li>{@code GET /api/v1/strategic-themes/{id}/progress} — get theme progress (overall + per-group)</li>
 * </ul>
 *
 * <h2>Portfolio Endpoints</h2>
 * <ul>
 *   <li>{@code GET /api/v1/portfolio-themes} — list portfolios (paginated)</li>
 *   <li>{@code GET /api/v1/portfolio-themes/{id}} — get portfolio by ID</li>
 *   <li>{@code GET /api/v1/portfolio-themes/{id}/strategic-themes} — get themes in a portfolio (paginated)</li>
 * </ul>
 *
 * <h2>OKR Endpoints</h2>
 * <ul>
 *   <li>{@code GET /api/v1/objective-groups/{id}/objectives} — get objectives in a group (paginated)</li>
 *   <li>{@code GET /api/v1/objectives/{id}} — get objective by ID</li>
 *   <li>{@code GET /api/v1/objectives/{id}/key-results} — get key results for an objective (paginated)</li>
 *   <li>{@code GET /api/v1/objectives/{id}/child-objectives} — get child objectives for an objective (paginated)</li>
 *   <li>{@code GET /api/v1/key-results/{id}} — get key result by ID</li>
 * </ul>
 *
 * <h2>Board OKR Endpoints</h2>
 * <ul>
 *   <li>{@code GET /api/v1/boards/{id}/okrs} — get all OKRs for a board (paginated)</li>
 *   <li>{@code GET /api/v1/boards/{id}/objective-groups} — get objective groups for a board (paginated)</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1")
@Api(tags = "Kendis Strategic Themes & OKR API V1", description = "Version 1 of Kendis Strategic Themes, Portfolios, and OKR REST API")
public class StrategicThemeApiV1Controller {
    
    // Default and maximum page limit
    private static final int DEFAULT_PAGE_LIMIT = 50;
    private static final int MAX_PAGE_LIMIT = 50;

    /**
     * Does all lookups and response shaping. Each endpoint delegates to exactly one of its methods
     * and passes the UserApiKey along, so any scoping of results by caller happens in the service.
     */
    private final StrategicThemeApiServiceV1 strategicThemeApiServiceV1;
    /**
     * Used only to turn the incoming HttpServletRequest into the calling user's UserApiKey.
     */
    private final APIService apiService;

    /**
     * Constructor injection, so both collaborators are final and set once when Spring builds the
     * bean.
     */
    public StrategicThemeApiV1Controller(StrategicThemeApiServiceV1 strategicThemeApiServiceV1,
                                          APIService apiService) {
        this.strategicThemeApiServiceV1 = strategicThemeApiServiceV1;
        this.apiService = apiService;
    }

    // ============================================================================
    // Strategic Theme Portfolio Endpoints
    // ============================================================================

    @ApiOperation(
        tags = "Strategic Theme Portfolios",
        value = "Get list of strategic theme portfolios",
        notes = "Retrieve a paginated list of strategic theme portfolios with optional field selection. " +
                "Default page limit is 50 with a maximum of 50 items per page."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved portfolios", response = ApiV1PagedResponse.class),
            @ApiResponse(code = 400, message = "Invalid request parameters"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid or missing API key"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/portfolio-themes", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1PagedResponse> listStrategicThemePortfolios(
            HttpServletRequest request,
            @RequestParam(name = "fields", required = false) String fields,
            @RequestParam(name = "startAt", defaultValue = "0") int startAt,
            @RequestParam(name = "pageLimit", defaultValue = "50") int pageLimitParam) {

        // The caller is resolved before the paging values are normalised, so a request whose key
        // cannot be resolved never reaches the service, whatever its paging values are.
        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        // Normalises the raw page size before it goes to the service. For example, 0 or -5 becomes
        // 50, 120 becomes 50 and 20 stays 20. A non-integer value fails Spring's type conversion
        // before this body runs.
        int pageLimit = validatePageLimit(pageLimitParam);
        // The parameter is reassigned in place, so from here on startAt is never negative; for
        // example, -3 becomes 0. There is no upper bound, so an offset past the end is passed
        // through unchanged.
        startAt = validateStartAt(startAt);

        // fields may be null when the query parameter is absent. It is passed on untouched, and
        // the service decides what a null or unknown selector returns.
        ApiV1PagedResponse response = strategicThemeApiServiceV1.getStrategicThemePortfolioList(
                userApiKey, fields, startAt, pageLimit);
        // The status is always 200 on this path. Any other status comes only from an exception
        // mapped by ApiV1ExceptionHandler.
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Single-item lookup, so no paging is applied. keyOrId is passed as given and the service
     * decides whether it is an ID or a key.
     */
    @ApiOperation(
        tags = "Strategic Theme Portfolios",
        value = "Get strategic theme portfolio by ID or key",
        notes = "Retrieve detailed information about a specific strategic theme portfolio using its ID or key."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved portfolio", response = ApiV1Response.class),
            @ApiResponse(code = 404, message = "Portfolio not found"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/portfolio-themes/{keyOrId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1Response> getStrategicThemePortfolio(
            HttpServletRequest request,
            @ApiParam(name = "keyOrId", value = "Portfolio ID or key", required = true)
            @PathVariable(name = "keyOrId") String keyOrId,
            @RequestParam(name = "fields", required = false) String fields) {

        // The user is resolved first, just as in the paged endpoints, even though this endpoint
        // has no paging inputs.
        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        // The service must either return a response or throw. This method only wraps the result,
        // so a not-found case becomes a 404 only if the service throws an exception that the
        // advice maps to that status.
        ApiV1Response response = strategicThemeApiServiceV1.getStrategicThemePortfolioByKeyOrId(
                userApiKey, keyOrId, fields);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Pages over the strategic themes inside one portfolio. The portfolio is identified by keyOrId
     * and the paging values are normalised exactly as in the list endpoint.
     */
    @ApiOperation(
        tags = "Strategic Theme Portfolios",
        value = "Get strategic themes in a portfolio",
        notes = "Retrieve the strategic themes linked to a specific portfolio."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved themes", response = ApiV1PagedResponse.class),
            @ApiResponse(code = 404, message = "Portfolio not found"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/portfolio-themes/{keyOrId}/strategic-themes", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1PagedResponse> getStrategicThemesInPortfolio(
            HttpServletRequest request,
            @ApiParam(name = "keyOrId", value = "Portfolio ID or key", required = true)
            @PathVariable(name = "keyOrId") String keyOrId,
            @RequestParam(name = "fields", required = false) String fields,
            @RequestParam(name = "startAt", defaultValue = "0") int startAt,
            @RequestParam(name = "pageLimit", defaultValue = "50") int pageLimitParam) {

        // Same order as the other paged endpoints: identify the caller, then clamp pageLimit into
        // 1..50, then raise a negative startAt to 0.
        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        int pageLimit = validatePageLimit(pageLimitParam);
        startAt = validateStartAt(startAt);

        // Passes the portfolio identifier together with the already normalised paging values, so
        // the service never sees a page size above 50 or a negative offset from this endpoint.
        ApiV1PagedResponse response = strategicThemeApiServiceV1.getStrategicThemesInPortfolio(
                userApiKey, keyOrId, fields, startAt, pageLimit);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    // ============================================================================
    // Strategic Theme Endpoints
    // ============================================================================

    @ApiOperation(
        tags = "Strategic Themes",
        value = "Get list of strategic themes",
        notes = "Retrieve a paginated list of all strategic themes (custom views) with optional field selection."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved themes", response = ApiV1PagedResponse.class),
            @ApiResponse(code = 400, message = "Invalid request parameters"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid or missing API key"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/strategic-themes", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1PagedResponse> listStrategicThemes(
            HttpServletRequest request,
            @RequestParam(name = "fields", required = false) String fields,
            @RequestParam(name = "startAt", defaultValue = "0") int startAt,
            @RequestParam(name = "pageLimit", defaultValue = "50") int pageLimitParam) {

        // Lists all strategic themes for the caller and follows the same resolve, normalise and
        // delegate sequence as the portfolio list.
        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        int pageLimit = validatePageLimit(pageLimitParam);
        startAt = validateStartAt(startAt);

        // With default parameters the service receives startAt=0 and pageLimit=50, which is the
        // first page of up to 50 themes.
        ApiV1PagedResponse response = strategicThemeApiServiceV1.getStrategicThemeList(
                userApiKey, fields, startAt, pageLimit);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Single-theme lookup by ID or key, with optional field selection and no paging.
     */
    @ApiOperation(
        tags = "Strategic Themes",
        value = "Get strategic theme by ID or key",
        notes = "Retrieve detailed information about a specific strategic theme using its ID or key."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved theme", response = ApiV1Response.class),
            @ApiResponse(code = 404, message = "Theme not found"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/strategic-themes/{keyOrId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1Response> getStrategicTheme(
            HttpServletRequest request,
            @ApiParam(name = "keyOrId", value = "Theme ID or key", required = true)
            @PathVariable(name = "keyOrId") String keyOrId,
            @RequestParam(name = "fields", required = false) String fields) {

        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        // The service returns the theme itself; this method adds nothing beyond the 200 wrapper.
        ApiV1Response response = strategicThemeApiServiceV1.getStrategicThemeByKeyOrId(
                userApiKey, keyOrId, fields);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Pages over the objective groups linked to one theme. The theme is given by keyOrId, and
     * paging values are normalised before the call.
     */
    @ApiOperation(
        tags = "Strategic Themes",
        value = "Get objective groups in a strategic theme",
        notes = "Retrieve the objective groups linked to a specific strategic theme."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved objective groups", response = ApiV1PagedResponse.class),
            @ApiResponse(code = 404, message = "Theme not found"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/strategic-themes/{keyOrId}/objective-groups", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1PagedResponse> getObjectiveGroupsInTheme(
            HttpServletRequest request,
            @ApiParam(name = "keyOrId", value = "Theme ID or key", required = true)
            @PathVariable(name = "keyOrId") String keyOrId,
            @RequestParam(name = "fields", required = false) String fields,
            @RequestParam(name = "startAt", defaultValue = "0") int startAt,
            @RequestParam(name = "pageLimit", defaultValue = "50") int pageLimitParam) {

        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        int pageLimit = validatePageLimit(pageLimitParam);
        startAt = validateStartAt(startAt);

        // The service receives the theme identifier and the clamped paging values; for example,
        // pageLimit=75 arrives as 50.
        ApiV1PagedResponse response = strategicThemeApiServiceV1.getObjectiveGroupsInStrategicTheme(
                userApiKey, keyOrId, fields, startAt, pageLimit);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Unlike the other single-item endpoints, this one takes no fields parameter, so the progress
     * payload shape is fixed by the service.
     */
    @ApiOperation(
        tags = "Strategic Themes",
        value = "Get strategic theme progress",
        notes = "Retrieve progress data for a specific strategic theme, including overall theme progress " +
                "and per-group progress."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved progress", response = ApiV1Response.class),
            @ApiResponse(code = 404, message = "Theme not found"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/strategic-themes/{keyOrId}/progress", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1Response> getStrategicThemeProgress(
            HttpServletRequest request,
            @ApiParam(name = "keyOrId", value = "Theme ID or key", required = true)
            @PathVariable(name = "keyOrId") String keyOrId) {

        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        // Only the caller and the theme identifier go to the service; there is no selector or
        // paging.
        ApiV1Response response = strategicThemeApiServiceV1.getStrategicThemeProgress(userApiKey, keyOrId);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    // ============================================================================
    // Objective Group / Objective / Key Result Endpoints
    // ============================================================================

    @ApiOperation(
        tags = "Objectives & Key Results",
        value = "Get objectives in an objective group",
        notes = "Retrieve a paginated list of objectives within a specific objective group."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved objectives", response = ApiV1PagedResponse.class),
            @ApiResponse(code = 404, message = "Objective group not found"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/objective-groups/{groupId}/objectives", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1PagedResponse> getObjectivesInGroup(
            HttpServletRequest request,
            @ApiParam(name = "groupId", value = "Objective group ID", required = true)
            @PathVariable(name = "groupId") String groupId,
            @RequestParam(name = "fields", required = false) String fields,
            @RequestParam(name = "startAt", defaultValue = "0") int startAt,
            @RequestParam(name = "pageLimit", defaultValue = "50") int pageLimitParam) {

        // groupId is a plain ID here, not a key-or-ID value, and it is forwarded without any
        // parsing.
        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        int pageLimit = validatePageLimit(pageLimitParam);
        startAt = validateStartAt(startAt);

        // Objectives are paged within the group using the normalised startAt and pageLimit.
        ApiV1PagedResponse response = strategicThemeApiServiceV1.getObjectivesInGroup(
                userApiKey, groupId, fields, startAt, pageLimit);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Accepts either an ID or a key such as OBJ-329. The string is forwarded unchanged, so telling
     * the two forms apart is left to the service.
     */
    @ApiOperation(
        tags = "Objectives & Key Results",
        value = "Get objective by ID or key",
        notes = "Retrieve detailed information about a specific objective using its ID or key (e.g. OBJ-329)."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved objective", response = ApiV1Response.class),
            @ApiResponse(code = 404, message = "Objective not found"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/objectives/{keyOrId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1Response> getObjective(
            HttpServletRequest request,
            @ApiParam(name = "keyOrId", value = "Objective ID or key (e.g. OBJ-329)", required = true)
            @PathVariable(name = "keyOrId") String keyOrId,
            @RequestParam(name = "fields", required = false) String fields) {

        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        // Although the service method is named getObjectiveById, it receives the raw keyOrId
        // value.
        ApiV1Response response = strategicThemeApiServiceV1.getObjectiveById(userApiKey, keyOrId, fields);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Pages over the key results of one objective, given by ID or key, with the same paging
     * normalisation as the other list endpoints.
     */
    @ApiOperation(
        tags = "Objectives & Key Results",
        value = "Get key results for an objective",
        notes = "Retrieve a paginated list of key results linked to a specific objective."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved key results", response = ApiV1PagedResponse.class),
            @ApiResponse(code = 404, message = "Objective not found"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/objectives/{keyOrId}/key-results", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1PagedResponse> getKeyResultsForObjective(
            HttpServletRequest request,
            @ApiParam(name = "keyOrId", value = "Objective ID or key (e.g. OBJ-329)", required = true)
            @PathVariable(name = "keyOrId") String keyOrId,
            @RequestParam(name = "fields", required = false) String fields,
            @RequestParam(name = "startAt", defaultValue = "0") int startAt,
            @RequestParam(name = "pageLimit", defaultValue = "50") int pageLimitParam) {

        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        int pageLimit = validatePageLimit(pageLimitParam);
        startAt = validateStartAt(startAt);

        // The objective identifier and the clamped paging values go to the service, which is
        // responsible for resolving the objective before listing its key results.
        ApiV1PagedResponse response = strategicThemeApiServiceV1.getKeyResultsForObjective(
                userApiKey, keyOrId, fields, startAt, pageLimit);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Returns only nested child objectives of the parent. Key results come from the separate
     * key-results endpoint, so a client that needs both must call the two endpoints.
     */
    @ApiOperation(
        tags = "Objectives & Key Results",
        value = "Get child objectives for an objective",
        notes = "Retrieve a paginated list of nested child Objectives directly under a parent Objective. " +
                "Mirrors the XLS export's child-objective rows. Does NOT include Key Results — use " +
                "/objectives/{keyOrId}/key-results for those."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved child objectives", response = ApiV1PagedResponse.class),
            @ApiResponse(code = 404, message = "Parent objective not found"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/objectives/{keyOrId}/child-objectives", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1PagedResponse> getChildObjectivesForObjective(
            HttpServletRequest request,
            @ApiParam(name = "keyOrId", value = "Objective ID or key (e.g. OBJ-329)", required = true)
            @PathVariable(name = "keyOrId") String keyOrId,
            @RequestParam(name = "fields", required = false) String fields,
            @RequestParam(name = "startAt", defaultValue = "0") int startAt,
            @RequestParam(name = "pageLimit", defaultValue = "50") int pageLimitParam) {

        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        int pageLimit = validatePageLimit(pageLimitParam);
        startAt = validateStartAt(startAt);

        // Child objectives are paged independently of key results, so startAt and pageLimit here
        // count only child objectives.
        ApiV1PagedResponse response = strategicThemeApiServiceV1.getChildObjectivesForObjective(
                userApiKey, keyOrId, fields, startAt, pageLimit);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Accepts an ID or a key such as KR-141 and forwards the string unchanged to the service.
     */
    @ApiOperation(
        tags = "Objectives & Key Results",
        value = "Get key result by ID or key",
        notes = "Retrieve detailed information about a specific key result using its ID or key (e.g. KR-141)."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved key result", response = ApiV1Response.class),
            @ApiResponse(code = 404, message = "Key result not found"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/key-results/{keyOrId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1Response> getKeyResult(
            HttpServletRequest request,
            @ApiParam(name = "keyOrId", value = "Key Result ID or key (e.g. KR-141)", required = true)
            @PathVariable(name = "keyOrId") String keyOrId,
            @RequestParam(name = "fields", required = false) String fields) {

        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        // As with objectives, the service method named ById receives the raw keyOrId value.
        ApiV1Response response = strategicThemeApiServiceV1.getKeyResultById(userApiKey, keyOrId, fields);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    // ============================================================================
    // Board OKR Endpoints
    // ============================================================================

    @ApiOperation(
        tags = "Board OKRs",
        value = "Get all OKRs for a board",
        notes = "Retrieve all objectives and key results associated with a specific board (PI board, solution train, etc.)."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved OKRs", response = ApiV1PagedResponse.class),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/boards/{boardId}/okrs", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1PagedResponse> getBoardOkrs(
            HttpServletRequest request,
            @ApiParam(name = "boardId", value = "Board (Session) ID", required = true)
            @PathVariable(name = "boardId") String boardId,
            @RequestParam(name = "fields", required = false) String fields,
            @RequestParam(name = "startAt", defaultValue = "0") int startAt,
            @RequestParam(name = "pageLimit", defaultValue = "50") int pageLimitParam) {

        // boardId is taken as a plain ID with no key form. Paging is normalised as elsewhere
        // before the board lookup.
        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        int pageLimit = validatePageLimit(pageLimitParam);
        startAt = validateStartAt(startAt);

        // A single page may mix objectives and key results for the board, and pageLimit caps the
        // total count of items returned.
        ApiV1PagedResponse response = strategicThemeApiServiceV1.getBoardOkrs(
                userApiKey, boardId, fields, startAt, pageLimit);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @ApiOperation(
        tags = "Board OKRs",
        value = "Get objective groups for a board",
        notes = "Retrieve objective groups associated with a specific board."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved objective groups", response = ApiV1PagedResponse.class),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @RequestMapping(method = RequestMethod.GET, path = "/boards/{boardId}/objective-groups", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ApiV1PagedResponse> getBoardObjectiveGroups(
            HttpServletRequest request,
            @ApiParam(name = "boardId", value = "Board (Session) ID", required = true)
            @PathVariable(name = "boardId") String boardId,
            @RequestParam(name = "fields", required = false) String fields,
            @RequestParam(name = "startAt", defaultValue = "0") int startAt,
            @RequestParam(name = "pageLimit", defaultValue = "50") int pageLimitParam) {

        // Same resolve-then-normalise order as the other board endpoint. Only the service call
        // differs.
        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        int pageLimit = validatePageLimit(pageLimitParam);
        startAt = validateStartAt(startAt);

        // Objective groups for the board are paged with the normalised values; for example,
        // startAt=-1 and pageLimit=0 arrive as 0 and 50.
        ApiV1PagedResponse response = strategicThemeApiServiceV1.getBoardObjectiveGroups(
                userApiKey, boardId, fields, startAt, pageLimit);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    // ============================================================================
    // Helper Methods
    // ============================================================================

    private int validateStartAt(int startAt) {
        // Any negative offset becomes 0 and every other value passes through, so this can never
        // fail or overflow.
        return startAt < 0 ? 0 : startAt;
    }

    /**
     * Maps any int into the range 1..MAX_PAGE_LIMIT.
     */
    private int validatePageLimit(int pageLimit) {
        // Zero and negative values do not mean "no items"; they fall back to the default page size
        // instead.
        if (pageLimit <= 0) {
            return DEFAULT_PAGE_LIMIT;
        }
        // Caps large requests at the maximum. Positive values at or below it are kept, so 1 stays
        // 1 and 50 stays 50.
        return Math.min(pageLimit, MAX_PAGE_LIMIT);
    }
}
