package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.RTItemOperationsService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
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

/**
 * REST endpoints for release-train backlog items and for Jira and TFS links. Long-running calls
 * start a thread and return an empty 200 at once. Their outcome arrives later as a push event
 * tagged with the request's syncId.
 */
@RequestMapping("/releasetrain")
@RestController
public class ReleaseTrainController {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ReleaseTrainController.class);

	@Autowired
	private ReleaseTrainService releaseTrainService;

	@Autowired
	private RTItemOperationsService itemOperationsService;

	@Autowired
	private RTItemFetchService itemFetchService;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	/*
	 * backlog search method
	 */

	@RequestMapping(value = "/backlog/search", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> backlogSearch(@RequestBody String payload) {
		// Any exception, including malformed JSON, returns 400 with a null body.
		try {
			Gson g = new Gson();
			// The anonymous subclass keeps the generic type so Gson can build a HashMap<String,
			// Object>. Gson reads JSON numbers into that map as Double. Fields cast to String
			// below must therefore be sent as JSON strings, or a ClassCastException is thrown.
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload,
					T.getType());

			Map<String, Object> responseJson = null;

			responseJson = itemFetchService.searchBacklogItems(requestBody);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/*
	 * save backlog item method
	 */

	@RequestMapping(value = "/item/save", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveBacklogItem(@RequestBody String payload) {
		// Any exception, including malformed JSON, returns 400 with a null body.
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload,
					T.getType());

			Map<String, Object> responseJson = null;

			responseJson = itemOperationsService.saveItem(requestBody);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/item/alm-sync", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> almSyncBacklogItem(
			@RequestBody String payload) {

		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload,
					T.getType());

			Map<String, Object> responseJson = itemOperationsService
					.almSyncItem(requestBody);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			HashMap<String, Object> err = new HashMap<String, Object>();
			err.put("success", false);
			// Unlike the other endpoints, the error body carries the exception message alongside
			// success=false.
			err.put("error", e.getMessage());
			return new ResponseEntity<Object>(err, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/item/description/live", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchLiveItemDescription(
			@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> out = new HashMap<String, Object>();
		try {
			// Spring binds the body directly. A null body or a missing itemId passes null to the
			// service, and a non-string itemId fails the cast and returns 400.
			String itemId = requestBody == null ? null : (String) requestBody.get("itemId");
			Map<String, Object> result = itemOperationsService.fetchLiveItemDescription(itemId);
			return new ResponseEntity<Object>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			out.put("success", false);
			out.put("error", "Failed to fetch live description");
			return new ResponseEntity<Object>(out, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/milestone/bulkArchive", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> archiveMilestones(
			@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		// This runs on the request thread, so the completion event is pushed before the empty
		// response is returned.
		String syncId = (String) requestBody.get("syncId");
		Map<String, Object> result = itemOperationsService
				.archieveMilestone(requestBody);
		onBackgroundTaskCompleted(result, syncId, "ArchiveItemsCompleted");

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/item/bulkArchieve", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> archieveBacklogItems(
			@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		new Thread(new Runnable() {
			@Override
			public void run() {
				String syncId = (String) requestBody.get("syncId");
				// This thread has no catch, so an exception from the service ends it before
				// ArchiveItemsCompleted is sent.
				Map<String, Object> result = itemOperationsService
						.archieveBacklogItems(requestBody);
				onBackgroundTaskCompleted(result, syncId,
						"ArchiveItemsCompleted");
			}
		}).start();

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/item/delete", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteBacklogItems(
			@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Service errors become a failure result, so the client always receives
				// DeleteItemCompleted. The exception object itself is placed under "error" and is
				// serialized with the rest of the map.
				String syncId = (String) requestBody.get("syncId");
				try {
					Map<String, Object> result = itemOperationsService
							.deleteItem(requestBody);
					onBackgroundTaskCompleted(result, syncId,
							"DeleteItemCompleted");
				} catch (Exception error) {
					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("success", false);
					result.put("error", error);
					onBackgroundTaskCompleted(result, syncId,
							"DeleteItemCompleted");
				}
			}
		}).start();

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/*
	 * Jira methods
	 */

	@RequestMapping(value = "/save-jira-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveJiraFilter(
			@RequestBody final ResyncParamsVO param) {
		try {
			Gson gson = new Gson();
			// filterStr is parsed into filter before saving, so the save and the fetch both see
			// the parsed filter.
			param.filter = gson.fromJson(param.filterStr, JiraFilter.class);

			Map<String, Object> responseJson = null;

			releaseTrainService.saveJiraFilter(param);

			// The fetch starts only after saveJiraFilter returns without error. The response is
			// sent without waiting for it, and its body is null.
			new Thread(new Runnable() {
				@Override
				public void run() {
					releaseTrainService.fetchJiraItems(param);
				}
			}).start();

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/*
	 * TFS Projects
	 */

	@RequestMapping(value = "/load-tfs-projects/{almId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> loadTfsProjects(
			@PathVariable("almId") final String almId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		String tfsProjects;
		try {
			tfsProjects = releaseTrainService.loadTfsProjects(almId);
			responseJson.put("tfsProjects", tfsProjects);
			responseJson.put("success", true);

		} catch (final BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
			responseJson.put("almError", e);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/link-tfs-project", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> linkTfsProjects(@RequestBody String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		// Values are read into final locals before the thread starts so the Runnable can capture
		// them. A wrong type fails here, on the request thread.
		final String tfsProjectId = (String) requestBody.get("tfsProjectId");
		final String metaMap = (String) requestBody.get("metaMap");
		final String syncId = (String) requestBody.get("syncId");
		final String almId = (String) requestBody.get("almId");
		final String releaseTrainKey = (String) requestBody
				.get("releaseTrainKey");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> result = releaseTrainService
						.linkTfsProject(tfsProjectId, almId, metaMap, syncId,
								releaseTrainKey);
				onBackgroundTaskCompleted(result, syncId,
						"LinkTFSProjectCompleted");
			}
		}).start();
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/resync-tfs-project", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> resyncTfsProjects(
			@RequestBody final String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());
		final String syncId = (String) requestBody.get("syncId");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> result = releaseTrainService
							.resyncTfsProject(requestBody);
					onBackgroundTaskCompleted(result, syncId,
							"ResyncTFSProjectCompleted");
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/delete-tfs-project", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteTfsProjects(
			@RequestBody final String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());
		final String tfsProjectId = (String) requestBody.get("tfsProjectId");
		final String metaMap = (String) requestBody.get("metaMap");
		final String syncId = (String) requestBody.get("syncId");
		final String almId = (String) requestBody.get("almId");
		final String workspaceKey = (String) requestBody.get("workspaceKey");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> result = releaseTrainService
							.deleteTfsProject(tfsProjectId, almId, metaMap,
									syncId, workspaceKey);
					onBackgroundTaskCompleted(result, syncId,
							"DeleteTFSProjectCompleted");
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/*
	 * enable local project settings
	 */

	@RequestMapping(value = "/enableLocalProjectSettings", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> enableLocalProjectSettings(
			@RequestBody String payload) {
		// Any exception, including malformed JSON, returns 400 with a null body.
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload,
					T.getType());

			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService
					.enableLocalProjectSettings(requestBody);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/*
	 * delete filter method
	 */

	@RequestMapping(value = "/delete-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteFilter(@RequestBody String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		String almId = (String) requestBody.get("almId");
		String metaMap = (String) requestBody.get("metaMap");
		String filterId = (String) requestBody.get("filterId");
		String syncId = (String) requestBody.get("syncId");
		String releaseTrainId = (String) requestBody.get("releaseTrainId");
		try {
			// The last argument is always null here. Failures still answer 200, with
			// success=false.
			Map<String, Object> result = releaseTrainService.deleteFilters(
					filterId, releaseTrainId, almId, null);
			return new ResponseEntity<Object>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/*
	 * fetch and save TFS filter
	 */

	@RequestMapping(value = "/fetch-save-tfs-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchSaveTfsFilter(
			@RequestBody final String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		// backlogLevel is read as a string and handed to the service only through otherParams.
		final String itemIdsStr = (String) requestBody.get("itemIds");
		final String almId = (String) requestBody.get("almId");
		final String metaMap = (String) requestBody.get("metaMap");
		final String filterJson = (String) requestBody.get("filter");
		final String syncId = (String) requestBody.get("syncId");
		final String releaseTrainId = (String) requestBody.get("releaseTrainId");
		final String backlogLevelStr = (String) requestBody
				.get("backlogLevel");

		new Thread(new Runnable() {
			@Override
			public void run() {
				ObjectMapper mapper = new ObjectMapper();
				TFSFilter filter = null;
				// Any parse error leaves filter null. isValid then fails, so nothing is synced and
				// no FetchTfsFilterCompleted event is pushed.
				try {
					filter = mapper.readValue(filterJson, TFSFilter.class);
				} catch (JsonParseException e) {
				} catch (JsonMappingException e) {
				} catch (IOException e) {
				}

				if (PropertyValidator.isValid(filter)) {
					HashMap<String, Object> otherParams = new HashMap<>();
					otherParams.put("backlogLevel", backlogLevelStr);
					// itemIds is one comma-separated string, and whitespace around the commas is
					// dropped. For example, "12, 34 ,56" becomes ["12", "34", "56"].
					releaseTrainService.fetchAndSyncTfsFilters(
							Arrays.asList(itemIdsStr.split("\\s*,\\s*")),
							filter, releaseTrainId, almId, otherParams);
					Map<String, Object> emptyMap = new HashMap<>();
					// The event carries an empty map, so the client learns only that the fetch
					// finished, not what it returned.
					onBackgroundTaskCompleted(emptyMap, syncId,
							"FetchTfsFilterCompleted");
				}

			}
		}).start();

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/*
	 * resync tfs items
	 */

	@RequestMapping(value = "/resync-tfs-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> resyncTfsItems(@RequestBody String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		new Thread(new Runnable() {
			@Override
			public void run() {
				String syncId = (String) requestBody.get("syncId");
				// This thread has no catch, so an exception from the service ends it before
				// ResyncTfsItemsCompleted is sent.
				Map<String, Object> result = releaseTrainService
						.resyncTfsItems(requestBody);
				onBackgroundTaskCompleted(result, syncId,
						"ResyncTfsItemsCompleted");
			}
		}).start();
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/add-existing-tfs-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> addExistingTfsItems(
			@RequestBody final String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		// "sync" flag set in the request
		if (Boolean.TRUE.equals(requestBody.get("sync"))) {
			// process immediately in the same request
			try {
				Map<String, Object> result = releaseTrainService
						.addExistingTfsItems(requestBody);
				String syncId = (String) requestBody.get("syncId");
				// The synchronous path both returns the result and pushes the completion event, so
				// a client listening on syncId is notified either way.
				onBackgroundTaskCompleted(result, syncId,
						"AddExistingTfsItemsCompleted");
				return new ResponseEntity<Object>(result, HttpStatus.OK);
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				responseJson.put("success", false);
				responseJson.put("error", e.getMessage());
				// A failure on the synchronous path answers 500 with the exception message, and no
				// completion event is pushed.
				return new ResponseEntity<Object>(responseJson,
						HttpStatus.INTERNAL_SERVER_ERROR);
			}
		} else {
			// process within separate thread in the background
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, Object> result = releaseTrainService
							.addExistingTfsItems(requestBody);
					String syncId = (String) requestBody.get("syncId");
					onBackgroundTaskCompleted(result, syncId,
							"AddExistingTfsItemsCompleted");
				}
			}).start();
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
	}

	/**
	 * Sends the completion event for a task. A syncId of the form "abc#42" is split into syncId
	 * "abc" and requestId "42". Without a '#', the event goes out at once through PushSender. With
	 * one, it is stored as a PushResponse under the requestId. Only JSON errors are caught and
	 * logged; any other exception reaches the caller.
	 */
	private void onBackgroundTaskCompleted(Map<String, Object> result,
			String syncId, String event) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String content = mapper.writeValueAsString(result);
			String requestId = null;
			// isValid is checked before contains so that a null syncId never reaches contains.
			// With "a#b#c", only "a" and "b" are used.
			if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
				String[] syncIdArray = syncId.split("#");
				syncId = syncIdArray[0];
				requestId = syncIdArray[1];
			}

			JSONObject pushJson = new JSONObject();
			pushJson = new JSONObject();
			pushJson.put("type", "Auto");
			pushJson.put("push", "Self");
			pushJson.put("done", true);
			// The result map is put in as a JSON string, not a nested object, so receivers must
			// parse requestParam a second time. The same holds for metaMap below.
			pushJson.put("requestParam", content);
			JSONObject metaMapJson = new JSONObject();
			metaMapJson.put("event", event);
			// String.valueOf turns a null syncId into the text "null", so the event still carries
			// a syncId field.
			metaMapJson.put("syncId", String.valueOf(syncId));
			pushJson.put("metaMap", metaMapJson.toString());

			String pushJsonStr = pushJson.toString();

			if (!PropertyValidator.isValid(requestId)) {
				PushSender.sendMsg(pushJsonStr);
			} else {
				pushResponseRepository.save(new PushResponse(requestId,
						pushJsonStr, Boolean.valueOf(true)));
			}
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonProcessingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	@RequestMapping(value = "/getAlmAccounts", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getAlmAccounts() {
		// Any exception returns 400 with a null body.
		try {
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getAlmAccounts();

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

}
