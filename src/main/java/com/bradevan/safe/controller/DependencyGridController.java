/*
 * Exposes the dependency-grid HTTP endpoints. Each handler pulls fields out of the JSON body or
 * path, casts them to the types the services expect, and passes them to DependencyGridService, or
 * to DependencyStatsService for the stats endpoint. It then wraps the service result in a
 * ResponseEntity. No state is shared between requests apart from the two injected services. Every
 * handler catches any Exception, logs its stack trace and answers HTTP 400, and most failure
 * bodies carry a success flag of false plus a message.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.dto.DependencyExplorerRequestDTO;
import com.bradevan.safe.dto.DependencyExplorerResponseDTO;
import com.bradevan.safe.persistence.entity.DependencyExplorerFilter;
import com.bradevan.safe.service.DependencyGridService;
import com.bradevan.safe.service.DependencyStatsService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dependency-grid")
public class DependencyGridController {

	/**
	 * Used only to log the full stack trace of exceptions caught by the handlers below.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DependencyGridController.class);

	/**
	 * Handles every lookup, save and delete in this controller except the stats calculation.
	 */
	@Autowired
	private DependencyGridService dependencyService;

	/**
	 * Used only by the /stats endpoint.
	 */
	@Autowired
	private DependencyStatsService dependencyStatsService;

	/**
	 * Returns the service's filter map with a success flag added, so the client gets the filter
	 * data and the flag in one object.
	 */
	@RequestMapping(value = "/fetch-filters", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getInitialFilterData() {
		// Starts as an empty map so the catch block still has a map to flag when the service
		// throws before the assignment below; the client then receives only success false.
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = dependencyService.getInitialFilterData();
			// The flag is written into the map the service returned, so that map must be mutable.
			responseJson.put("success", true);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The body is bound straight to the request DTO, so paging and filter fields arrive typed
	 * rather than as a raw map.
	 */
	@RequestMapping(value = "/grid-items-data", method = RequestMethod.POST)
	public ResponseEntity<DependencyExplorerResponseDTO> getItemsForGrid(
			@RequestBody DependencyExplorerRequestDTO request) {

		try {
			DependencyExplorerResponseDTO response = dependencyService.getItemsWithDependencies(request);

			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			// On failure the client still gets a well-formed grid page, with empty data and
			// lastRow 0, rather than an empty body, so a paging grid shows no rows instead of
			// failing to parse.
			DependencyExplorerResponseDTO errorResponse = new DependencyExplorerResponseDTO();
			errorResponse.setData(Collections.emptyList());
			errorResponse.setLastRow(0);

			return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/item-dependencies", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> getItemDependencies(@RequestBody Map<String, Object> request) {
		try {
			// Each value is cast from the raw JSON map; a value of the wrong JSON type raises
			// ClassCastException, which ends in the 400 below.
			String boardId = (String) request.get("boardId");
			@SuppressWarnings("unchecked")
			List<String> piSessions = (List<String>) request.get("piSessions");
			String almAccountId = (String) request.get("almAccountId");
			@SuppressWarnings("unchecked")
			List<String> itemIds = (List<String>) request.get("itemId");

			// A missing or empty id list is rejected before any service call, with a message
			// explaining why.
			if (itemIds == null || itemIds.isEmpty()) {
				Map<String, Object> errorResponse = new HashMap<>();
				errorResponse.put("success", false);
				errorResponse.put("message", "itemId is required");
				return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
			}

			Map<String, Object> response;

			// An account id that PropertyValidator accepts selects the backlog lookup, which
			// receives the whole id list. Otherwise only the first id is used, scoped by board and
			// PI sessions. For example, itemId ["A","B"] with no account id looks up "A" alone.
			if (PropertyValidator.isValid(almAccountId)) {
				response = dependencyService.getIBacklogItemDependenciesForTree(itemIds, almAccountId);
			} else {
				String itemId = itemIds.get(0);
				response = dependencyService.getItemDependenciesForTree(itemId, boardId, piSessions);
			}

			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			// Unlike the filter endpoints, a failure here returns 400 with no body at all.
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The whole request map is handed to the service unchanged, so it decides which keys matter.
	 */
	@RequestMapping(value = "/get-filters-meta", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> getFiltersMeta(@RequestBody Map<String, Object> request) {
		try {
			Map<String, Object> response = dependencyService.getFiltersMeta(request);

			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Six entries are read from the body, with "selectedIds" passed on as selectedObj. Absent keys
	 * become null and go to the stats service as null.
	 */
	@RequestMapping(value = "/stats", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> getDependencyStats(@RequestBody Map<String, Object> request) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> selectedObj = (Map<String, Object>) request.get("selectedIds");
			String contextType = (String) request.get("contextType");
			@SuppressWarnings("unchecked")
			Map<String, Object> visibleWidgets = (Map<String, Object>) request.get("visibleWidgets");
			@SuppressWarnings("unchecked")
			Map<String, Object> filters = (Map<String, Object>) request.get("filters");
			@SuppressWarnings("unchecked")
			Map<String, Object> targetFilters = (Map<String, Object>) request.get("targetFilters");
			@SuppressWarnings("unchecked")
			Map<String, String> chartFields = (Map<String, String>) request.get("chartFields");

			Map<String, Object> response = dependencyStatsService.calculateDependencyStats(selectedObj, contextType, visibleWidgets,
					filters, targetFilters, chartFields);

			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * On success the saved filter, as returned by the service, is placed under "filter". On
	 * failure the exception message is returned to the client.
	 */
	@RequestMapping(value = "/save-filters", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> saveFilters(@RequestBody Map<String, Object> payload) {
		Map<String, Object> response = new HashMap<>();
		try {
			response.put("filter", dependencyService.saveDependencyExplorerFilter(payload));
			response.put("success", true);
			return ResponseEntity.ok(response);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			response.put("success", false);
			response.put("message", ex.getMessage());
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/saved-filters", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> getSavedFilters(@RequestBody Map<String, Object> request) {
		Map<String, Object> response = new HashMap<>();
		try {
			// A JSON true/false maps to Boolean here; a missing key gives null, which is passed to
			// the service as is.
			Boolean isGlobal = (Boolean) request.get("isGlobal");
			String contextId = (String) request.get("contextId");
			String contextType = (String) request.get("contextType");
			List<DependencyExplorerFilter> filters = dependencyService.findDependencyExplorerFilters(isGlobal, contextId,
					contextType);
			response.put("success", true);
			response.put("data", filters);
			return ResponseEntity.ok(response);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			response.put("success", false);
			response.put("message", ex.getMessage());
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Deletes by the "id" entry of the body and reports only the success flag.
	 */
	@RequestMapping(value = "/delete-filter", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> deleteFilter(@RequestBody Map<String, Object> payload) {
		Map<String, Object> response = new HashMap<>();
		try {
			String id = (String) payload.get("id");
			dependencyService.deleteDependencyExplorerFilter(id);
			response.put("success", true);
			return ResponseEntity.ok(response);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			response.put("success", false);
			response.put("message", ex.getMessage());
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * A missing collection still answers HTTP 200 with success false, so clients must check the
	 * flag rather than the status code.
	 */
	@RequestMapping(value = "/collection/{collectionId}", method = RequestMethod.GET)
	public ResponseEntity<Map<String, Object>> getCollectionById(@PathVariable String collectionId) {
		Map<String, Object> response = new HashMap<>();
		try {
			Map<String, Object> collection = dependencyService.getCollectionById(collectionId);
			if (collection != null) {
				response.put("success", true);
				response.put("collection", collection);
			} else {
				response.put("success", false);
				response.put("message", "Collection not found");
			}
			return ResponseEntity.ok(response);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			response.put("success", false);
			response.put("message", ex.getMessage());
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The mode depends only on whether the key "selectedCollectionIds" is present, even if its
	 * value is null or empty. In collection mode the link is loaded by id and its meta built from
	 * the selected collections. In session mode the meta is built from the session link alone.
	 */
	@RequestMapping(value = "/fetch-dependency/{id}", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> fetchDependency(@PathVariable String id,
			@RequestBody Map<String, Object> requestBody) {
		Map<String, Object> response = new HashMap<>();
		try {
			List<String> selectedCollectionIds = null;
			Map<String, Object> linkData = new HashMap<>();
			Map<String, Object> meta = new HashMap<>();

			if (requestBody != null && requestBody.containsKey("selectedCollectionIds")) {
				// Collection mode
				@SuppressWarnings("unchecked")
				List<String> tempIds = (List<String>) requestBody.get("selectedCollectionIds");
				selectedCollectionIds = tempIds;
				linkData = dependencyService.fetchCollectionDependencyById(id);
				meta = dependencyService.fetchCollectionDependencyPopupMeta(selectedCollectionIds, linkData);
			} else {
				// Session mode
				linkData = dependencyService.fetchSessionDependencyById(id);
				meta = dependencyService.fetchSessionDependencyPopupMeta(linkData);
			}
			// The fetched link is nested inside meta under "linkData", so the client receives both
			// under the single "meta" key.
			meta.put("linkData", linkData);
			if (meta != null) {
				response.put("success", true);
				response.put("meta", meta);
			} else {
				response.put("success", false);
				response.put("message", "Dependency not found");
			}
			return ResponseEntity.ok(response);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			response.put("success", false);
			response.put("message", ex.getMessage());
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Fetches several links at once. "contextTypeForStats" chooses the store: any casing of
	 * "collection" reads collection links, and every other value reads session links.
	 */
	@RequestMapping(value = "/fetch-dependencies", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> fetchDependencies(@RequestBody Map<String, Object> request) {
		Map<String, Object> response = new HashMap<>();
		try {
			@SuppressWarnings("unchecked")
			List<String> dependencyIds = (List<String>) request.get("dependencyIds");
			String contextType = (String) request.get("contextTypeForStats");
			// The id list is checked before the context type, so an empty request gets a clear
			// message instead of reaching the lookup.
			if (dependencyIds == null || dependencyIds.isEmpty()) {
				response.put("success", false);
				response.put("message", "dependencyIds is required");
				return ResponseEntity.badRequest().body(response);
			}
			List<Map<String, Object>> linkDataList;
			if (contextType.equalsIgnoreCase("collection")) {
				linkDataList = dependencyService.fetchCollectionDependenciesByIds(dependencyIds);
			} else {
				linkDataList = dependencyService.fetchSessionDependenciesByIds(dependencyIds);
			}
			response.put("success", true);
			response.put("linkDataList", linkDataList);
			return ResponseEntity.ok(response);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			response.put("success", false);
			response.put("message", ex.getMessage());
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Unlike fetchDependency, collection mode here needs a non-empty list. A present but empty
	 * list falls through to session mode, which builds meta from the "linkData" map sent in the
	 * body.
	 */
	@RequestMapping(value = "/fetch-dependency/meta", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> fetchDependencyMeta(
			@RequestBody Map<String, Object> requestBody) {
		Map<String, Object> response = new HashMap<>();
		try {
			List<String> selectedCollectionIds = null;
			Map<String, Object> meta = null;

			if (requestBody != null && requestBody.containsKey("selectedCollectionIds")) {
				// Collection mode
				@SuppressWarnings("unchecked")
				List<String> tempIds = (List<String>) requestBody.get("selectedCollectionIds");
				selectedCollectionIds = tempIds;
			}

			if (selectedCollectionIds != null && !selectedCollectionIds.isEmpty()) {
				// No link data is available in this mode, so the service receives null for it.
				meta = dependencyService.fetchCollectionDependencyPopupMeta(selectedCollectionIds, null);
				if (meta != null && !Boolean.FALSE.equals(meta.get("success"))) {
					// A collection meta without link types is reported as a failure
					Object tfsLinkTypes = meta.get("tfsLinkTypes");
					// Both a null and an empty list count as missing link types; a non-list value
					// is left alone.
					if (tfsLinkTypes == null || (tfsLinkTypes instanceof List && ((List<?>) tfsLinkTypes).isEmpty())) {
						meta.put("success", false);
						meta.put("message", "No TFS link types available");
					}
				}
			} else {
				meta = dependencyService.fetchSessionDependencyPopupMeta((Map<String, Object>) requestBody.get("linkData"));
			}

			// Three outcomes, all HTTP 200. Meta without an explicit false flag, including one
			// with no flag at all, counts as success. An explicit false relays the service's own
			// message. Null meta gets a generic message.
			if (meta != null && !Boolean.FALSE.equals(meta.get("success"))) {
				response.put("success", true);
				response.put("meta", meta);
			} else if (meta != null && Boolean.FALSE.equals(meta.get("success"))) {
				response.put("success", false);
				response.put("message", meta.get("message"));
			} else {
				response.put("success", false);
				response.put("message", "Failed to fetch dependency meta");
			}
			return ResponseEntity.ok(response);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			response.put("success", false);
			response.put("message", ex.getMessage());
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The search result map is returned unchanged, without an added success flag. Only failures
	 * get one, along with the exception message.
	 */
	@RequestMapping(value = "/targets/search", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> searchItemTargets(@RequestBody Map<String, Object> payload) {
        try {
            Map<String, Object> responseJson = dependencyService.searchItemTargets(payload);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * The service's result map is returned as is; any exception becomes a 400 carrying its
     * message.
     */
    @RequestMapping(value = "/create-dependencies", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> createSessionDependencies(@RequestBody Map<String, Object> payload) {
        try {
            Map<String, Object> response = dependencyService.createSessionDependencies(payload);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
        }
    }
}
