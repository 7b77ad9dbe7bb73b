package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.api.dto.RTFetchServiceRequestDTO;
import com.bradevan.safe.service.MilestoneCalculationService;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.RTItemOperationsService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RequestMapping("/releasetrain")
@org.springframework.web.bind.annotation.RestController
public class ReleaseTrainController {
	private final static Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainController.class);
	@Autowired
	private ReleaseTrainService releaseTrainService;
	@Autowired
	private RTItemOperationsService itemOperationsService;
	@Autowired
	private RTItemFetchService itemFetchService;
	@Autowired
	private MilestoneCalculationService milestoneCalculationService;
	private final ConcurrentHashMap<String, Boolean> exportCancelFlag = new ConcurrentHashMap<>();

	@RequestMapping(value = "/backlog-item/relation", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> createBacklogItemRelation(@RequestBody String payload) {
		Map<String, Object> responseJson = null;
		try {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {
			}.getType();
			HashMap<String, Object> requestBody = g.fromJson(payload, T);
			responseJson = this.itemOperationsService.createBacklogItemRelation(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);

		}
	}
	@RequestMapping(value = "/backlog-item/completion", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> calculateMilestoneCompletion(@RequestBody String payload) {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> requestBody = g.fromJson(payload, T);

			ExecutorService executorService = Executors.newSingleThreadExecutor();

			Callable<Void> task = () -> {
				try {
					String syncId = (String) requestBody.get("syncId");
					// Perform the milestone calculation
					Map<String, Object> result = milestoneCalculationService.calculateMilestoneCompletion(requestBody);

					// Notify when the calculation is complete
					onBackgroundTaskCompleted(result, syncId, "CompletionCalculationCompleted");
				} catch (Exception e) {
					LOGGER.error("Error in background task: ", e);
				}
				return null;
			};

			// Submit the task to the executor and return immediately
			executorService.submit(task);
			executorService.shutdown(); // Shutdown the executor after submitting the task

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/backlog-item/remove-relation", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> removeBacklogItemRelation(@RequestBody String payload) {
		Map<String, Object> responseJson = null;
		try {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {
			}.getType();
			HashMap<String, Object> requestBody = g.fromJson(payload, T);
			responseJson = this.itemOperationsService.removeBacklogItemRelation(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);

		}
	}

	@RequestMapping(value = "/backlog-item/fetch-relations", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchBacklogItemRelation(@RequestBody String payload) {
		Map<String, Object> responseJson = null;
		try {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {
			}.getType();
			HashMap<String, Object> requestBody = g.fromJson(payload, T);
			responseJson = this.itemOperationsService.fetchBacklogItemRelation(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);

		}
	}


	/**
	 * Returns Release Train tree heirarchy along with the filters that are used in
	 * right navigation bar of Release Train
	 *
	 * @param requestBody
	 * @return
	 */
	@RequestMapping(value = "/fetch-release-train-hierarchies-and-filters", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getReleaseTrainItemHierarchy(@RequestBody HashMap<String, Object> requestBody) {

		Map<String, Object> responseJson = new HashMap<String, Object>();
		try {
			LOGGER.debug("*****getReleaseTrainItemHierarchy**** -----> START");

			responseJson = releaseTrainService.getReleaseTrainItemHierarchy(requestBody);

			LOGGER.debug("*****getReleaseTrainItemHierarchy**** ----->  END");



		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****getReleaseTrainItemHierarchy**** -----> Exception Occurred. ---------------"+StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Saves or updates default setting of default backlog item columns shown in Backlog module
	 *
	 * @param requestBody
	 * @return
	 */
	@RequestMapping(value = "/save-backlog-item-settings", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveBackLogItemDefaultSettings(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			LOGGER.debug("*****saveBackLogItemColumns**** -----> START");

			responseJson = releaseTrainService.saveBackLogItemDefaultSettings(requestBody);

			LOGGER.debug("*****saveBackLogItemColumns**** ----->  END");

		} catch (Exception e) {
			responseJson.put("Error occurred at server side: ", e);
			LOGGER.error("*****saveBackLogItemColumns**** -----> Exception Occurred. ---------------"+StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Fetches default setting of backlog items columns shown in Backlog module
	 *
	 * @param requestBody
	 * @return
	 */
	@RequestMapping(value = "/fetch-backlog-items-settings", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchBacklogItemsSettings(@RequestBody Map<String, String> requestBody) {
		Map<String, Object> responseJson = new HashMap<String, Object>();
		try {
			LOGGER.debug("*****fetchBacklogItemsColumns**** -----> START");

			responseJson = releaseTrainService.fetchBacklogItemsSettings(requestBody);

			LOGGER.debug("*****fetchBacklogItemsColumns**** ----->  END");

		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****fetchBacklogItemsColumns**** -----> Exception Occurred. ---------------"+StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetch-filters-by-hierarchy-level/{releaseTrainId}/{hierarchyLevel}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> fetchFiltersByHierarchyLevel(@PathVariable("releaseTrainId") String releaseTrainId, @PathVariable("hierarchyLevel") Integer hierarchyLevel) {
		Map<String, Object> responseJson = new HashMap<String, Object>();
		try {
			LOGGER.debug("*****fetchFiltersByHierarchyLevel**** -----> START");

			responseJson = releaseTrainService.fetchFiltersByHierarchyLevel(releaseTrainId, hierarchyLevel);


			LOGGER.debug("*****fetchFiltersByHierarchyLevel**** ----->  END");

		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****fetchFiltersByHierarchyLevel**** -----> Exception Occurred. ---------------"+StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/item-bread-crumbs/{releaseTrainId}/{itemId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getItemBreadCrumbs(@PathVariable("releaseTrainId") String releaseTrainId, @PathVariable("itemId") String itemId) {
		Map<String, Object> responseJson = new HashMap<String, Object>();
		try {
			LOGGER.debug("*****getItemBreadCrumbs**** -----> START");

			responseJson =this.releaseTrainService.getItemBreadCrumbs(releaseTrainId, itemId);

			LOGGER.debug("*****getItemBreadCrumbs**** ----->  END");
		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****getItemBreadCrumbs**** -----> Exception Occurred. ---------------"+StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * GET  /releasetrain/:id/piboards -> get the PI boards of the release train
	 *
	 * response: json
	 */
	@RequestMapping(value = "/{id}/piboards", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getReleaseTrainPiBoards(@PathVariable("id") String id) {

		try {
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getReleaseTrainPiBoards(id);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	/**
	 * GET  /releasetrain/:id/piboards/tree -> get the PI boards of the release train as a tree
	 *
	 * response: json
	 */
	@RequestMapping(value = "/{id}/piboards/tree", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getReleaseTrainPiBoardsTree(@PathVariable("id") String id,@RequestParam(value ="itemId",required = false) String itemId) {

		try {
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getReleaseTrainPiBoardsTree(id,itemId);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	/**
	 * GET  /releasetrain/:id/solutionBoards -> get the Solution Train boards of the release train
	 *
	 * response: json
	 */
	@RequestMapping(value = "/{id}/solutionBoards", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getReleaseSolutionBoards(@PathVariable("id") String id) {

		try {
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getReleaseTrainSolutionBoards(id);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	@RequestMapping(value = "/{id}/solutionBoards/piboards", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getReleaseSolutionBoardsAndPiBoards(@PathVariable("id") String id) {

		try {
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getReleaseSolutionBoardsAndPiBoards(id);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	@RequestMapping(value = "/{key}/solutionBoards/piboards/byKey", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getReleaseSolutionBoardsAndPiBoardsByKey(@PathVariable("key") String key) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getReleaseSolutionBoardsAndPiBoardsByKey(key);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(Collections.singletonMap("error", "Failed to retrieve boards"),
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * POST  /releasetrain/:id/kanban/boards -> get the kanban boards of the release train
	 *
	 * response: json
	 */
	@RequestMapping(value = "/{id}/kanban/boards", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getReleaseTrainKanbanBoards(@PathVariable("id") String id,
																			@RequestBody String request) {

		try {
			Gson g= new Gson();
			Type T = new TypeToken<HashMap<String, Object>>(){}.getType();
			HashMap<String, Object> requestBody = g.fromJson(request, T);
			requestBody.put("id",id);
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getReleaseTrainKanbanBoards(requestBody);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	/**
	 * POST  /releasetrain/status -> all statuses of backlog items for the given ALM account id
	 *
	 * response: json
	 */
	@RequestMapping(value = "/status", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getStatuses(@RequestBody String request) {

		try {
			Gson g= new Gson();
			Type T = new TypeToken<HashMap<String, Object>>(){}.getType();
			HashMap<String, Object> requestBody = g.fromJson(request, T);
			String almAccountId = (String)requestBody.get("almId");
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getAllStatuses(almAccountId);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	/**
	 * POST  /releasetrain/:id/backlog-stream -> get backlog items as a stream
	 * @param request
	 * @param id
	 * @return
	 */
	@PostMapping("/{id}/backlog-stream")
	public ResponseEntity<StreamingResponseBody> streamReleaseTrainBacklogitems(@RequestBody RTFetchServiceRequestDTO request, @PathVariable("id") String id) {
		LOGGER.info("==================== Streaming Started ===================");
		StreamingResponseBody responseBody = null;
		try {
			responseBody = outputStream -> {
				try {
					itemFetchService.streamBacklogItems(outputStream, request, id,1000,1000);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			};
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(responseBody);
	}


	@RequestMapping(value = "/{id}/backlog", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getReleaseTrainBacklogItems(@PathVariable("id") String id, @RequestBody String request) {
		try {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {  }.getType();
			HashMap<String, Object> requestBody = g.fromJson(request, T);
			Map<String, Object> responseJson = null;
			Map<String, Object> teamResponseJson = null;
			Date start = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("             Start at : " + start.getTime());
			LOGGER.info("==================================================");
			requestBody.put("slimParent", Boolean.TRUE);
			responseJson = itemFetchService.getBacklogItemsWithLevel(id, requestBody);
			teamResponseJson = itemFetchService.getTeamsWithLevel(id, requestBody);
			responseJson.put("teamsWithColor", (teamResponseJson.get("teamsWithColor")));
			Date end = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("\t\t\t\tEnd at : " + (end.getTime()-start.getTime()));
			LOGGER.info("==================================================");
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);

	}

	@RequestMapping(value = "/{id}/syncBacklog", method = RequestMethod.POST)
	public ResponseEntity<Object> syncBacklogItems(@PathVariable("id") String id, @RequestBody String requestBody) {
		Gson g = new Gson();
		Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
		HashMap<String, Object> request = g.fromJson(requestBody, T);
		String syncId = (String) request.get("syncId");
		String requestId = (String) request.get("requestId");
		int pageSize = Integer.parseInt((String) request.get("pageSize"));
		int totalCount = Integer.parseInt((String) request.get("totalItems"));
		if (pageSize <= 0) {
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}

		// Process asynchronously
		List<Map<String, Object>> consolidatedResults = new ArrayList<>();
		ExecutorService executorService = Executors.newSingleThreadExecutor(); // Executor service for async tasks

		executorService.submit(() -> {
			try {
				for (long start = 0; start < totalCount; start += pageSize) {
					if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
						if (PropertyValidator.isValid(requestId)) {
							exportCancelFlag.remove(requestId);
						}
						LOGGER.info("Ungrouped export cancelled: " + requestId);
						sendCancellationConfirmation(requestId, syncId, "onBacklogPollingComplete");
						return;
					}
					Map<String, Object> pagedRequest = new HashMap<>(request);
					pagedRequest.put("pageStart", String.valueOf(start));
					pagedRequest.put("pageSize", String.valueOf(pageSize));

					Map<String, Object> partialResult = itemFetchService.getBacklogItemsWithLevel(id, pagedRequest);

					// Send progress update
					int processedCount = (int) Math.min(start + pageSize, totalCount);
					sendProgressUpdate(requestId, id, processedCount, totalCount, partialResult, "onBacklogPollingProgress");

					// Delay between page requests
					Thread.sleep(1000);
				}

				// All pages processed, send final result
				Map<String, Object> finalResult = new HashMap<>();
				finalResult.put("status", "complete");
				finalResult.put("syncId", syncId);
				finalResult.put("releaseTrainId", id);

				// Notify user or callback function with the completed results
				onBackgroundTaskCompleted(finalResult, syncId, "onBacklogPollingComplete");

			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			} finally {
				executorService.shutdown();  // Shutdown executor after task completes
			}
		});

		// Respond immediately with a message indicating the task started
		Map<String, Object> response = new HashMap<>();
		response.put("message", "Backlog sync started");
		response.put("syncId", syncId);
		return ResponseEntity.ok(response);
	}

}
