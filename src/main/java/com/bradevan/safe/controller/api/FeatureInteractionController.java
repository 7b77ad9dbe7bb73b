/*
 * Serves internal REST endpoints under /private that read dashboard counts, company and user
 * listings, platform and group-adoption analytics, program boards, status thresholds and the
 * feature registry, and that save thresholds, feature groups and features. Each handler first
 * passes the request to isRequestAllowed, which loads the app init config, gets the caller address
 * through getClientIp and matches it against the stored subnet with isIpAllowed, which packs
 * addresses into numbers with toIpv4Long. Only after that check passes does a handler call
 * FeatureInteractionService, which supplies all data. Handlers shape results differently: some
 * wrap the service value under a "data" key and others return it directly. Error bodies range from
 * an "error" key, to "error" plus "errorMessages", to no body at all.
 */
package com.bradevan.safe.controller.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.dto.CompanyDTO;
import com.bradevan.safe.dto.CompanyMetaRequestDTO;
import com.bradevan.safe.dto.DashboardMetaDTO;
import com.bradevan.safe.dto.FeatureGroupDTO;
import com.bradevan.safe.dto.FeatureRegistryGroupDTO;
import com.bradevan.safe.dto.GlobalAnalyticsDTO;
import com.bradevan.safe.dto.GroupAdoptionResponseDTO;
import com.bradevan.safe.dto.ProgramBoardResponseDTO;
import com.bradevan.safe.dto.RegisterFeatureDTO;
import com.bradevan.safe.dto.StatusThresholdsRequestDTO;
import com.bradevan.safe.dto.StatusThresholdsResponseDTO;
import com.bradevan.safe.dto.UserInteractionResponseDTO;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.service.APIService;
import com.bradevan.safe.service.FeatureInteractionService;
import com.bradevan.safe.service.impl.AppInitConfigServiceImpl;
import com.bradevan.safe.utils.PropertyValidator;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every route in this class runs isRequestAllowed before touching the service. A refused caller
 * gets 403 with an "error" key, and no service work is done. Within this class, that subnet check
 * is the only gate applied.
 */
@RequestMapping("/private")
@Api(tags = {"Feature Interactions"})
@RestController
public class FeatureInteractionController {

    // Records subnet refusals, subnet comparison errors and the handler failures whose catch
    // blocks log.
    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureInteractionController.class);

    @Autowired
    private APIService apiService;

    // Receives every data call from the handlers; the controller adds only the subnet gate,
    // parameter extraction and response shaping around it.
    @Autowired
    private FeatureInteractionService featureInteractionService;

    // Supplies the AppInitConfig whose private subnet drives isRequestAllowed; it is injected as
    // the concrete implementation class, not through an interface.
    @Autowired
    private AppInitConfigServiceImpl appInitConfigService;

    /**
     * Validates whether a request is allowed based on the configured private subnet.
     * @param request The HttpServletRequest object containing client's remote address
     * @return true if the request is allowed, false otherwise
     */
    private boolean isRequestAllowed(HttpServletRequest request) {
        // The check fails closed. A missing config, missing subnet or any exception while checking
        // yields false, and every endpoint turns that into a 403.
        try {
            // The config is read again on every request, so a changed subnet applies to the next
            // call.
            AppInitConfig config = appInitConfigService.getAppInitConfig();
    
            // A null subnet is treated like a missing config, so a stored config without a subnet
            // blocks every endpoint until a subnet is set.
            if (config == null || config.getPrivateSubnet() == null) {
                LOGGER.error("AppInitConfig or Subnet configuration is missing.");
                return false;
            }
    
            // The stored value may carry a CIDR prefix such as "/16" or none at all; isIpAllowed
            // handles both forms and trims spaces around the base and the prefix.
            String allowedSubnet = config.getPrivateSubnet();
            String clientIp = getClientIp(request);
    
            if (isIpAllowed(clientIp, allowedSubnet)) {
                return true;
            } else {
                // Each refusal is logged at warn level with both values, so a wrong subnet shows
                // up as a run of these lines.
                LOGGER.warn("Access denied. Client IP: {} does not match Allowed Subnet: {}", clientIp,
                        allowedSubnet);
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("Error validating subnet access", e);
            return false;
        }
    }
    
    /**
     * Extracts the client IP address from the HttpServletRequest.
     * @param request The HttpServletRequest object
     * @return The client's IP address, or an empty string if not found
     */
    private String getClientIp(HttpServletRequest request) {
        // Starting from an empty string means a null request yields "" rather than null.
        String remoteAddr = "";
    
        if (request != null) {
            // This is the address the servlet container reports for the connection; no forwarding
            // header is read by this method.
            remoteAddr = request.getRemoteAddr();
    
            if (remoteAddr == null || "".equals(remoteAddr)) {
                remoteAddr = request.getRemoteAddr();
            }
        }
    
        if (remoteAddr != null && remoteAddr.contains(",")) {
            remoteAddr = remoteAddr.split(",")[0].trim();
        }
        return remoteAddr;
    }
    
    /**
     * Verifies if the client's IP address belongs to the allowed subnet
     * @param clientIp The client's IP address
     * @param allowedSubnet The allowed subnet (e.g. 192.168.1.0/24 or 0.0.0.0/0 for all)
     * @return true if the client IP matches the allowed subnet, false otherwise
     */
    private boolean isIpAllowed(String clientIp, String allowedSubnet) {
        // A null address is refused here, before the allow-all shortcut below is reached.
        if (clientIp == null || allowedSubnet == null)
            return false;
    
        if ("0.0.0.0/0".equals(allowedSubnet)) {
            return true;
        }
    
        try {
            if ("0:0:0:0:0:0:0:1".equals(clientIp)) {
                clientIp = "127.0.0.1";
            }
    
            String[] cidrParts = allowedSubnet.split("/");
            String[] ipParts = clientIp.split("\\.");
            String[] subnetParts = cidrParts[0].trim().split("\\.");
    
            // At least three dot-separated parts are required on both sides, so a three-part value
            // such as "10.1.2" is accepted, and toIpv4Long fills its missing fourth octet with 0.
            if (ipParts.length < 3 || subnetParts.length < 3)
                return false;
    
            // Without an explicit prefix the first three octets must match, as for a /24.
            int prefixLength = cidrParts.length > 1 ? Integer.parseInt(cidrParts[1].trim()) : 24;
            // A prefix outside 0 to 32 refuses access. A non-numeric prefix throws
            // NumberFormatException, which the catch below also turns into a refusal.
            if (prefixLength < 0 || prefixLength > 32)
                return false;
    
            // The shift sets the top prefixLength bits of a 32-bit value: /24 gives 0xFFFFFF00 and
            // /32 gives all 32 bits. For /0, the 32-place shift moves every bit above bit 31, so
            // the AND leaves 0. The long type matters here, because an int shifted by 32 is left
            // unchanged in Java.
            long mask = (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
            return (toIpv4Long(ipParts) & mask) == (toIpv4Long(subnetParts) & mask);
        } catch (Exception e) {
            LOGGER.error("Error comparing IP subnets. Client: {}, Subnet: {}", clientIp, allowedSubnet, e);
            return false;
        }
    }

    // Packs the first four parts of a split dotted address into one unsigned 32-bit value held in
    // a long, most significant octet first; parts beyond the fourth are ignored.
    private long toIpv4Long(String[] parts) {
        long value = 0L;
        for (int i = 0; i < 4; i++) {
            // A missing part counts as 0. A non-numeric part throws NumberFormatException to
            // isIpAllowed, whose catch refuses access.
            int octet = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
            // Rejects values such as "256" or "-1", which parse as integers but are not octets.
            if (octet < 0 || octet > 255)
                throw new IllegalArgumentException("Invalid IPv4 octet: " + octet);
            value = (value << 8) | octet;
        }
        // The result lies between 0 and 4294967295, which a long holds without the negative values
        // an int would give for addresses at or above 128.0.0.0.
        return value;
    }

    // Returns the service's DashboardMetaDTO under "data". The optional startDate and endDate
    // query parameters are bound by Spring as plain strings.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Get Dashboard Meta", notes = "Get counts of total solutionBoard, sessionBoard and collection. Requires API key authentication.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successfully retrieved"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid API key"),
            @ApiResponse(code = 500, message = "Internal server error")
    })
    @ApiImplicitParams({
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key from user profile", paramType = "header", required = true),
        @ApiImplicitParam(name = "startDate", value = "Start date filter (ISO 8601)", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "endDate", value = "End date filter (ISO 8601)", required = false, dataType = "string", paramType = "query")
    })
    @GetMapping(value = "/dashboard-meta", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> getDashboardMeta(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "startDate", required = false) String startDate,
            @RequestParam(value = "endDate", required = false) String endDate) {
        
        // Created before the try so that both the refusal branch and the catch fill the same map.
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            // isRequestAllowed catches its own exceptions, so a failed config lookup ends here as
            // a 403, not in the 500 catch below.
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            // startDate and endDate are forwarded as raw strings. Both may be null when the query
            // omits them.
            DashboardMetaDTO dashboardMeta = featureInteractionService.getDashboardMeta(startDate, endDate);
            responseJson.put("data", dashboardMeta);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            // The body carries only a fixed message; the exception detail goes to the log alone.
            responseJson.put("error", "There are some issues in fetching dashboard meta.");
            LOGGER.error("Error occurred while fetching dashboard meta", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Returns the service's company result map unwrapped on success and a 403 for a refused
    // caller. Any exception, including one thrown while parsing the request, becomes a 500 with a
    // fixed "error" text.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Get Companies", notes = "Get list of companies with pagination. Requires API key authentication.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successfully retrieved"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid API key"),
            @ApiResponse(code = 500, message = "Internal server error")
    })
    @ApiImplicitParams({
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key from user profile", paramType = "header", required = true),
        @ApiImplicitParam(name = "startAt", example = "0", value = "Start index for pagination. By default it is set to '0'", required = false, dataType = "int", paramType = "query"),
        @ApiImplicitParam(name = "pageLimit", example = "50", value = "Page limit. By default it is set to 50 and you can't pass a value higher than 50.", required = false, dataType = "int", paramType = "query"),
        @ApiImplicitParam(name = "status", value = "Filter by status: all, active, at-risk, inactive", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "hostingOptions", value = "Filter by hosting options: Basic Cloud, Premium Cloud, Org Views", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "startDate", value = "Start date filter (ISO 8601)", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "endDate", value = "End date filter (ISO 8601)", required = false, dataType = "string", paramType = "query")
    })
    @GetMapping(value = "/companies", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> getCompanies(
            HttpServletRequest request,
            HttpServletResponse response) {
        
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            // Paging and filter values are read from the raw request by the service, not bound as
            // method parameters. The Swagger params above only describe them.
            CompanyMetaRequestDTO requestDTO = featureInteractionService.parseCompanyRequest(request);
            // Unlike searchCompanies, an IllegalArgumentException here is not singled out and
            // becomes a 500.
            Map<String, Object> result = featureInteractionService.getCompanies(requestDTO);
            // The service map is returned as-is, with no "data" wrapper.
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in fetching companies.");
            LOGGER.error("Error occurred while fetching companies", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Parses the request the same way getCompanies does, then runs the service search. The q term
    // is read from the request by the service; this method does not inspect it.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Search Companies", notes = "Search companies with pagination. Requires API key authentication.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successfully retrieved"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid API key"),
            @ApiResponse(code = 500, message = "Internal server error")
    })
    @ApiImplicitParams({
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key from user profile", paramType = "header", required = true),
        @ApiImplicitParam(name = "q", value = "Search query", required = true, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "startAt", example = "0", value = "Start index for pagination. By default it is set to '0'", required = false, dataType = "int", paramType = "query"),
        @ApiImplicitParam(name = "pageLimit", example = "50", value = "Page limit. By default it is set to 50 and you can't pass a value higher than 50.", required = false, dataType = "int", paramType = "query"),
        @ApiImplicitParam(name = "status", value = "Filter by status: all, active, at-risk, inactive", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "hostingOptions", value = "Filter by hosting options: Basic Cloud, Premium Cloud, Org Views", required = false, dataType = "string", paramType = "query")
    })
    @GetMapping(value = "/companies/search", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> searchCompanies(
            HttpServletRequest request,
            HttpServletResponse response) {
        
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            // Same request parsing as getCompanies, so the same startAt, pageLimit, status and
            // hostingOptions handling applies here.
            CompanyMetaRequestDTO requestDTO = featureInteractionService.parseCompanyRequest(request);
            // The inner try covers only searchCompanies. An IllegalArgumentException from
            // parseCompanyRequest above reaches the outer catch and gives a 500, while one from
            // the search gives a 400.
            try {
                Map<String, Object> result = featureInteractionService.searchCompanies(requestDTO);
                return new ResponseEntity<>(result, HttpStatus.OK);
            } catch (IllegalArgumentException e) {
                // The exception's own message becomes the 400 body under "errorMessages", and this
                // branch writes nothing to the log.
                responseJson.put("errorMessages", e.getMessage());
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in searching companies.");
            LOGGER.error("Error occurred while searching companies", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Looks up one company by the path id and returns one of three outcomes: 200 with the DTO
    // under "data", 404 when the service returns null, or 500 on an exception.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Get Company by ID", notes = "Get a single company by ID. Requires API key authentication.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successfully retrieved"),
            @ApiResponse(code = 404, message = "Company not found"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid API key"),
            @ApiResponse(code = 500, message = "Internal server error")
    })
    @ApiImplicitParams({
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key from user profile", paramType = "header", required = true)
    })
    @GetMapping(value = "/companies/{id}", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> getCompanyById(
            @PathVariable("id") String id,
            HttpServletRequest request,
            HttpServletResponse response) {
        
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            // The id is passed on as the raw path segment; any format check on it is left to the
            // service.
            CompanyDTO company = featureInteractionService.getCompanyById(id);
            
            // A null from the service means the company is absent. The response is then a 404 with
            // an "errorMessages" key.
            if (company == null) {
                responseJson.put("errorMessages", "Company not found with id: " + id);
                return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
            }
            
            responseJson.put("data", company);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in fetching company.");
            // The id is logged alongside the stack trace so a failing lookup can be traced.
            LOGGER.error("Error occurred while fetching company by id: {}", id, e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Builds an optional date window from the query and returns the service's GlobalAnalyticsDTO
    // for it; the window is either fully set or fully absent.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Get Global Analytics Metrics", notes = "Get aggregated platform-wide metrics including company statuses and board counts. Requires API key authentication.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successfully retrieved"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid API key"),
            @ApiResponse(code = 500, message = "Internal server error")
    })
    @ApiImplicitParams({
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key from user profile", paramType = "header", required = true),
        @ApiImplicitParam(name = "dateRange", value = "Optional date range filter in JSON format (e.g. {\"startDate\": \"...\", \"endDate\": \"...\"})", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "startDate", value = "Optional Start Date in ISO 8601 format (e.g. 2022-01-01T00:00:00Z)", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "endDate", value = "Optional End Date in ISO 8601 format (e.g. 2026-01-01T00:00:00Z)", required = false, dataType = "string", paramType = "query")
    })
    @GetMapping(value = "/analytics/global", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> getGlobalAnalytics(HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            // Read from the raw request so the dateRange JSON can override them below.
            String startDateStr = request.getParameter("startDate");
            String endDateStr = request.getParameter("endDate");
            String dateRangeJson = request.getParameter("dateRange");

            // When dateRange holds JSON, its startDate and endDate replace the separate query
            // values, but only for keys present with a non-null value. Unparsable JSON is logged
            // and ignored, so the separate parameters still apply.
            if (dateRangeJson != null && !dateRangeJson.isEmpty()) {
                try {
                    // A new local ObjectMapper is built for each request that sends dateRange, so
                    // no mapper state is shared between requests.
                    ObjectMapper mapper = new ObjectMapper();
                    // The JSON is read into a raw Map. A value that is not a string, such as a
                    // number, fails when assigned to the String variables below, still inside this
                    // try, so it is handled like unparsable JSON.
                    Map<String, String> rangeMap = mapper.readValue(dateRangeJson, Map.class);
                    // For example, dateRange {"startDate":"X"} together with query startDate=W and
                    // endDate=Y leaves start X and end Y: the JSON value wins for its own key, and
                    // the query value stays for the other.
                    if (rangeMap.get("startDate") != null) startDateStr = rangeMap.get("startDate");
                    if (rangeMap.get("endDate") != null) endDateStr = rangeMap.get("endDate");
                } catch (Exception e) {
                    LOGGER.warn("Failed to parse dateRange JSON: {}", dateRangeJson);
                }
            }

            // PropertyValidator checks each string separately. If only one date is given, or
            // either date fails the check, the service is called with two nulls, so a half-open
            // range is never sent.
            Date startDate = null;
            Date endDate = null;
            
            // Dates are applied only when PropertyValidator accepts both. If either is rejected,
            // both stay null, even if one was given.
            if (PropertyValidator.isValid(startDateStr) && PropertyValidator.isValid(endDateStr)) {
                // Instant.parse takes only an ISO-8601 instant such as "2024-11-01T00:00:00Z". A
                // value without an offset throws DateTimeParseException, and the outer catch turns
                // that into a 500, not a 400.
                startDate = Date.from(Instant.parse(startDateStr));
                endDate = Date.from(Instant.parse(endDateStr));
            }
            
            // The service therefore receives either two Date values or two nulls.
            GlobalAnalyticsDTO globalMetrics = featureInteractionService.getGlobalAnalyticsDTO(startDate, endDate);
            // Success returns the DTO itself, not wrapped under "data" as the company endpoints
            // do.
            return new ResponseEntity<>(globalMetrics, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in fetching global analytics.");
            LOGGER.error("Error occurred while fetching global analytics", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Returns the service's UserInteractionResponseDTO directly, with no "data" wrapper; paging
    // and the status and hostingOption filters are handled by the service.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Get Users", notes = "Get list of users with pagination and filters. Requires API key authentication.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successfully retrieved"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid API key"),
            @ApiResponse(code = 500, message = "Internal server error")
    })
    @ApiImplicitParams({
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token}", paramType = "header", required = true),
        @ApiImplicitParam(name = "startAt", example = "0", value = "Start index", required = false, dataType = "int", paramType = "query"),
        @ApiImplicitParam(name = "pageLimit", example = "20", value = "Page limit", required = false, dataType = "int", paramType = "query"),
        @ApiImplicitParam(name = "status", value = "active, non-active", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "hostingOption", value = "Basic Cloud, Premium Cloud, Org Views", required = false, dataType = "string", paramType = "query")
    })
    @GetMapping(value = "/users", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> getUsers(HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        
        try {
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            // The service reads paging and filters from the raw request itself.
            UserInteractionResponseDTO result = featureInteractionService.getUsers(request);
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (Exception e) {
            // This failure is returned without being logged.
            responseJson.put("error", "Error fetching users");
            // Only a fixed "error" text is returned; the exception message is not copied into the
            // body.
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Searches users through the service, which reads the search terms from the request; success
    // returns the DTO unwrapped.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Search Users", notes = "Search users by name, email, or company. Requires API key authentication.")
    @GetMapping(value = "/users/search", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> searchUsers(HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }
            UserInteractionResponseDTO result = featureInteractionService.searchUsers(request);
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (Exception e) {
            // Failures here return a 500 with no body and no log entry.
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Returns one user's detail under "data". The result is typed as Object, so its shape is
    // whatever the service returns.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Get User Details", notes = "Get full analytics for a specific user.")
    @GetMapping(value = "/users/{id}", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> getUserById(@PathVariable("id") String id, HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }
            // The id goes to the service unchanged, as the raw path segment.
            Object userDetail = featureInteractionService.getUserDetail(id);
            if (userDetail == null) {
                // A missing user gives a 404 with an empty body, unlike getCompanyById, which adds
                // "errorMessages".
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }
            responseJson.put("data", userDetail);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            // Failures here return a 500 with no body and no log entry.
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Passes up to four optional date strings to the service and returns its
    // GroupAdoptionResponseDTO unwrapped. Every exception, including any the service raises while
    // reading the dates, is answered here with a 500.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Get Group Adoption Analytics", notes = "Get feature group adoption statistics aggregated from user interaction logs. Requires API key authentication.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successfully retrieved"),
            @ApiResponse(code = 400, message = "Bad Request - Invalid date format"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid API key"),
            @ApiResponse(code = 500, message = "Internal server error")
    })
    @ApiImplicitParams({
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key from user profile", paramType = "header", required = true),
        @ApiImplicitParam(name = "startDate", value = "Start date for current period (ISO 8601 format, e.g., 2024-11-01T00:00:00Z)", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "endDate", value = "End date for current period (ISO 8601 format, e.g., 2024-11-30T23:59:59Z)", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "previousStartDate", value = "Start date for previous period (ISO 8601 format, for trend calculation)", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "previousEndDate", value = "End date for previous period (ISO 8601 format, for trend calculation)", required = false, dataType = "string", paramType = "query")
    })
    @GetMapping(value = "/analytics/group-adoption", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> getGroupAdoption(HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            // The four date strings are passed through unparsed. Format handling and any use of
            // the previous period are left to the service, and absent parameters arrive as null.
            String startDate = request.getParameter("startDate");
            String endDate = request.getParameter("endDate");
            String previousStartDate = request.getParameter("previousStartDate");
            String previousEndDate = request.getParameter("previousEndDate");
            
            GroupAdoptionResponseDTO result = featureInteractionService.getGroupAdoption(startDate, endDate, previousStartDate, previousEndDate);
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (Exception e) {
            // The error body here carries both "error" and "errorMessages", but not the exception
            // text.
            responseJson.put("error", "Internal server error");
            responseJson.put("errorMessages", "Failed to aggregate group adoption data");
            LOGGER.error("Error occurred while fetching group adoption analytics", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Returns one page of a company's program boards. page and size are bound by Spring with
    // defaults 0 and 20, and a non-numeric value fails binding before the method body runs, so
    // neither the subnet check nor the handling below applies to it. size goes to the service
    // unchanged, so any upper limit is applied there.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Get Program Boards for Company", notes = "Get paginated list of program boards for a specific company.")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "X-API-Key", value = "API Key", required = true, dataType = "string", paramType = "header"),
        @ApiImplicitParam(name = "id", value = "Company ID", required = true, dataType = "string", paramType = "path"),
        @ApiImplicitParam(name = "startDate", value = "Start date filter (ISO 8601 format)", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "endDate", value = "End date filter (ISO 8601 format)", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "page", value = "Page number (0-based, default: 0)", required = false, dataType = "int", paramType = "query"),
        @ApiImplicitParam(name = "size", value = "Page size (default: 20, max: 100)", required = false, dataType = "int", paramType = "query")
    })
    @ApiResponses({
        @ApiResponse(code = 200, message = "Successfully retrieved program boards"),
        @ApiResponse(code = 401, message = "Unauthorized - Invalid API key"),
        @ApiResponse(code = 404, message = "Company not found"),
        @ApiResponse(code = 500, message = "Internal server error")
    })
    @GetMapping("/companies/{id}/program-boards")
    public ResponseEntity<Object> getProgramBoards(
            @PathVariable("id") String companyId,
            @RequestParam(value = "startDate", required = false) String startDate,
            @RequestParam(value = "endDate", required = false) String endDate,
            @RequestParam(value = "page", required = false, defaultValue = "0") int page,
            @RequestParam(value = "size", required = false, defaultValue = "20") int size,
            HttpServletRequest request) {

        try {
            // Built inside the try because only the refusal branch uses it; every error path below
            // answers without a body.
            HashMap<String, Object> responseJson = new HashMap<>();
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            // Start and end dates go through as raw strings, null when omitted.
            ProgramBoardResponseDTO response = featureInteractionService.getProgramBoards(companyId, startDate, endDate, page, size);
            return new ResponseEntity<>(response, HttpStatus.OK);

        } catch (Exception e) {
            // The failure is logged before it is classified, so not-found cases also appear at
            // error level with a stack trace.
            LOGGER.error("Error fetching program boards for company: {}", companyId, e);
            // Not-found is recognised only by a case-sensitive "not found" substring in the
            // exception message. Any other failure, including a null message, becomes a 500 with
            // an empty body.
            if (e.getMessage() != null && e.getMessage().contains("not found")) {
                // A service message such as "Company not found: 42" yields 404, while "Company Not
                // Found" does not match and yields 500.
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Returns the service's StatusThresholdsResponseDTO unwrapped. On failure, the 500 body
    // carries both a fixed "error" and an "errorMessages" text.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Get Status Thresholds", notes = "Retrieve current status threshold configuration. Returns default values if no settings exist. Requires API key authentication.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successfully retrieved"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid API key"),
            @ApiResponse(code = 500, message = "Internal server error")
    })
    @ApiImplicitParams({
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key from user profile", paramType = "header", required = true)
    })
    @GetMapping(value = "/settings/status-thresholds", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> getStatusThresholds(HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            StatusThresholdsResponseDTO response = featureInteractionService.getStatusThresholds();
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Error occurred while fetching status thresholds", e);
            responseJson.put("error", "Internal server error");
            // The exception message is included in the response body, so whatever text the service
            // throws reaches the caller.
            responseJson.put("errorMessages", "Failed to fetch status thresholds: " + e.getMessage());
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Saves thresholds from a JSON body marked @Valid. Spring parses and validates the body before
    // this method runs, so a malformed or invalid body is rejected by the framework, even for a
    // caller outside the subnet, and never reaches the catches here.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Update Status Thresholds", notes = "Save or update status threshold configuration. Restricted by Subnet IP.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successfully updated"),
            @ApiResponse(code = 400, message = "Bad Request - Validation failed"),
            @ApiResponse(code = 403, message = "Forbidden - IP address not authorized"),
            @ApiResponse(code = 500, message = "Internal server error")
    })
    @PutMapping(value = "/settings/status-thresholds", produces = "application/json", consumes = "application/json")
    public @ResponseBody ResponseEntity<Object> saveStatusThresholds(
            @RequestBody @Valid StatusThresholdsRequestDTO requestDTO,
            HttpServletRequest httpRequest) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            if (!isRequestAllowed(httpRequest)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            StatusThresholdsResponseDTO response = featureInteractionService.saveStatusThresholds(requestDTO);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (IllegalArgumentException e) {
            // This catch has to come before the general one. It covers IllegalArgumentException
            // thrown by the service's own checks and answers 400 with the message under
            // "errorMessages".
            LOGGER.warn("Validation error while saving status thresholds: {}", e.getMessage());
            responseJson.put("error", "Validation failed");
            responseJson.put("errorMessages", e.getMessage());
            return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error("Error occurred while saving status thresholds", e);
            responseJson.put("error", "Internal server error");
            // The exception message is included in the response body, as in getStatusThresholds.
            responseJson.put("errorMessages", "Failed to save status thresholds: " + e.getMessage());
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Lists all feature groups from the service under "data".
    @ApiOperation(tags = {"Feature Interactions"}, value = "Get Feature Groups", notes = "Retrieve all available feature groups.")
    @GetMapping(value = "/feature-registry/groups", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> getFeatureGroups(HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            List<FeatureGroupDTO> groups = featureInteractionService.getFeatureGroups();
            responseJson.put("data", groups);
            // The list is wrapped under "data". An empty list still returns 200.
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            // The failure is logged with a stack trace, but the caller gets an empty 500.
            LOGGER.error("Error fetching feature groups", e);
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Creates a feature group from the JSON body. The body is not marked @Valid, so all checks on
    // its content happen in the service.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Save Feature Group", notes = "Create a new feature group.")
    @PostMapping(value = "/feature-registry/groups", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> saveFeatureGroup(@RequestBody FeatureGroupDTO groupDTO, HttpServletRequest request) {
        try {
            // Created inside the try; only the refusal branch uses this map.
            HashMap<String, Object> responseJson = new HashMap<>();
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            // Whatever the service returns, even null, is sent with status 201.
            FeatureGroupDTO savedGroup = featureInteractionService.saveFeatureGroup(groupDTO);
            // Creation answers 201 with the saved DTO. saveFeature below answers 200 for both
            // create and update.
            return new ResponseEntity<>(savedGroup, HttpStatus.CREATED);
        } catch (Exception e) {
            // Failures here return a 500 with no body and no log entry.
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Returns registry features grouped by the service, under "data"; the optional q and filter
    // parameters pass through as given.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Get Registered Features", notes = "Retrieve all features grouped by their category for registry management.")
    @GetMapping(value = "/feature-registry/features", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> getRegisteredFeatures(@RequestParam(value = "q", required = false) String query,
                                                                      @RequestParam(value = "filter", required = false) String filter,
                                                                      HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            // Both q and filter may be null. How null narrows the result is decided by the
            // service.
            List<FeatureRegistryGroupDTO> result = featureInteractionService.getFeaturesForRegistry(query, filter);
            // An empty list still answers 200.
            responseJson.put("data", result);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            // Failures here return a 500 with no body and no log entry.
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Creates or updates a registry feature from the JSON body, with no @Valid. The service
    // decides from the DTO whether the call creates or updates.
    @ApiOperation(tags = {"Feature Interactions"}, value = "Save/Update Feature", notes = "Create or update a feature in the registry.")
    @PostMapping(value = "/feature-registry/features", produces = "application/json")
    public @ResponseBody ResponseEntity<Object> saveFeature(@RequestBody RegisterFeatureDTO featureDTO, HttpServletRequest request) {
        try {
            // Only the refusal branch uses this map; success returns the saved DTO and failure
            // returns an empty 500.
            HashMap<String, Object> responseJson = new HashMap<>();
            if (!isRequestAllowed(request)) {
                responseJson.put("error", "Access denied: IP address not authorized.");
                return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
            }

            // The saved DTO returned by the service is sent back, not the request body.
            RegisterFeatureDTO savedFeature = featureInteractionService.saveRegisteredFeature(featureDTO);
            return new ResponseEntity<>(savedFeature, HttpStatus.OK);
        } catch (Exception e) {
            // Failures here return a 500 with no body and no log entry.
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
