package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.service.RTItemOperationsService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints of the release train controller that handle ALM account linking,
 * hierarchy management, TFS and Jira field and project handling, Jira item
 * synchronisation, and the search and attachment of Kendis items and parents.
 */
@RequestMapping(value = "/releasetrain")
@RestController
public class ReleaseTrainController {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainController.class);

	@Autowired
	private ReleaseTrainService releaseTrainService;

	@Autowired
	private RTItemOperationsService itemOperationsService;

	@RequestMapping(value = "/link/almAccount", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> linkAlmAccount(@RequestBody String request) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.linkAlmAccount(request);

			AlmAccount almAccount = (AlmAccount) responseJson.get("linkAlmAccount");
			if (PropertyValidator.isValid(almAccount)) {
				// here we have found jira project againest jira account.
				if (almAccount.getType().equalsIgnoreCase("Jira")) {
					responseJson.put("linkedJiraProjects", releaseTrainService.fetchLinkedJiraProjects(almAccount));
				} else {
					// here we fetch the linked tfs projects of the alm account for this release train.
					responseJson.put("linkedTfsProjects", releaseTrainService
							.fetchLinkedTfsProjects(almAccount.getId(), (String) responseJson.get("releaseTrainKey")));
				}
			}

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/save/alm-hierarchy", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveALMHierarchy(@RequestBody BacklogHierarchy backlogHierarchy) {
		try {
			Map<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("backlogHierarchy", releaseTrainService.saveALMHierarchy(backlogHierarchy));

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/fetch/hierarchies", method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getHierarchies() {
		try {
			Map<String, Object> responseJson = new HashMap<String, Object>();
			List<BacklogHierarchy> backlogHierarchyList = releaseTrainService.getBacklogHierarchies();
			responseJson = releaseTrainService.createHierarchyMeta(backlogHierarchyList);
			responseJson.put("list", backlogHierarchyList);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/can-delete-level", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> checkLevelDeletion(@RequestBody String payload) {
		try {
			Map<String, Object> responseJson = null;
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, (Type) T.getType());

			responseJson = releaseTrainService.checkLevelDeletion(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/get/tfsProcess/{id}", method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getTfsProcess(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getTfsProcess(id);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/get/tfsProcess/workItemTypes", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> getTfsProcessWorkItemTypes(@RequestBody String requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getTfsProcessWorkItemType(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/get/tfsFields/{id}", method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getTfsFields(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getAllTFSFields(id);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/save/tfsField/{id}/{releaseTrainId}", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveTfsField(@PathVariable("id") String id, @PathVariable("releaseTrainId") String releaseTrainId, @RequestBody HashMap<String, Object> requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.saveTfsFields(id, releaseTrainId, requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/get/jiraFields/{id}", method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getJiraFields(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getAllJiraFields(id);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/save/jiraFields/{almId}/{releaseTrainId}", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveJiraFields(@PathVariable("almId") String id, @PathVariable("releaseTrainId") String releaseTrainId, @RequestBody HashMap<String, Object> requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.savejiraFields(id, releaseTrainId, requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/save/jiraProject", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveJiraProjects(@RequestBody String requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.saveJiraProject(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/remove/jiraProject", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> removeJiraProjects(@RequestBody String requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.removeJiraProject(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}


	@RequestMapping(value = "/resync-jira-items", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> resyncJiraItems(@RequestBody ResyncParamsVO param) {
		try {
			Map<String, Object> responseJson = null;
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
	
	@RequestMapping(value = "/get/jira-meta", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> getJiraMeta(@RequestBody String requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getJiraMeta(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/link-jira-projects/{id}", method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getLinkedJiraProjects(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("linkedJiraProjects", releaseTrainService.fetchLinkedJiraProjects(new AlmAccount(id)));
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/add-existing-jira-items", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> AddExistingJiraItems(@RequestBody ResyncParamsVO param, @RequestParam("boardId") String boardId) {
		try {
			String parentId = null;
			Map<String, Object> responseJson = null;
			boolean isFetch = true;
			if (PropertyValidator.isValid(param.itemIds)) {
				responseJson = releaseTrainService.searchExistingBackLogJiraItems(param.itemIds, param.almConfigurations.getAlmAccount().getId(), param.releaseTrainId);
				isFetch = (Boolean) responseJson.get("success");
			}

			if (PropertyValidator.isValid(param.items)) {
				parentId = param.items.get(0).getId();
				param.items.get(0).setId(null);
			}

			boolean exists = "AlreadyExist".equals(responseJson.get("reason"));

			if (isFetch || exists) {
				List<BacklogItem> alreadyExist = null;
				Map<String, String> oldParentIdByChildId = new HashMap<>();
				if (exists && parentId != null && ObjectId.isValid(parentId) && PropertyValidator.isValid(responseJson.get("items"))) {
					alreadyExist = (List<BacklogItem>) responseJson.get("items");
					for (BacklogItem it : alreadyExist) {
						// Step 1: primary source — existing stored parent relation
						if (it.getParentRelationMap() != null && PropertyValidator.isValid((Collection) it.getParentRelationMap().get(param.releaseTrainId))
								&& ((BaseItemLink) ((List) it.getParentRelationMap().get(param.releaseTrainId)).get(0)).getBacklogItemId() != null) {
							String oldPid = String.valueOf(((BaseItemLink) ((List) it.getParentRelationMap().get(param.releaseTrainId)).get(0)).getBacklogItemId());
							if (!oldPid.equals(parentId)) {
								oldParentIdByChildId.put(it.getId(), oldPid);
							}
						}
						// Step 2: fallback — use the client-supplied old parent id
						if (!oldParentIdByChildId.containsKey(it.getId()) && param.oldParentIdByChildId != null) {
							String suppliedOldPid = param.oldParentIdByChildId.get(it.getId());
							if (PropertyValidator.isValid(suppliedOldPid) && ObjectId.isValid(suppliedOldPid)
									&& !suppliedOldPid.equals(parentId)) {
								oldParentIdByChildId.put(it.getId(), suppliedOldPid);
							}
						}
					}
					releaseTrainService.updateParentChildExistingItems(param.releaseTrainId, parentId, alreadyExist);
				}

				responseJson.put("success", true);
				itemOperationsService.linkMultipleInJira(param);

				if (alreadyExist != null && !oldParentIdByChildId.isEmpty()) {
					itemOperationsService.removeOldParentLinksInJira(param, alreadyExist, oldParentIdByChildId);
				}
				Collection<BacklogItem> backlogItems = releaseTrainService.fetchJiraItems(param);
				if(PropertyValidator.isValid(boardId))
					releaseTrainService.linkJiraBacklogItemsToBoard(boardId, param.releaseTrainId, backlogItems, param.itemIds, param.almConfigurations.getAlmAccount().getId());
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	// Search for Kendis-only items in a release train (excludes ALM items)
	@RequestMapping(value = "/search/kendis-items", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> searchKendisItems(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String searchQuery = (String) requestBody.get("searchQuery");
			String releaseTrainId = (String) requestBody.get("releaseTrainId");
			Integer hierarchyLevel = (Integer) requestBody.get("hierarchyLevel");
			String excludeParentId = (String) requestBody.get("excludeParentId");

			// Validate required parameters
			if (!PropertyValidator.isValid(searchQuery) || searchQuery.trim().isEmpty()) {
				responseJson.put("success", false);
				responseJson.put("message", "Search query is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			List<BacklogItem> items = releaseTrainService.searchKendisOnlyItems(searchQuery, releaseTrainId, hierarchyLevel, excludeParentId);

			responseJson.put("success", true);
			responseJson.put("items", items);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error searching Kendis items: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while searching items");
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	// Add existing Kendis-only items to the release train
	@RequestMapping(value = "/add-existing-kendis-items", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> addExistingKendisItems(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String itemIds = (String) requestBody.get("itemIds");
			String releaseTrainId = (String) requestBody.get("releaseTrainId");
			String parentId = null;
			String boardId = (String) requestBody.get("boardId");
			Integer backlogLevel = (Integer) requestBody.get("backlogLevel");
			if (requestBody.containsKey("parent")) {
				Map<String, Object> parent = (Map<String, Object>) requestBody.get("parent");
				if (parent != null) {
					parentId = (String) parent.get("id");
				}
			}

			// Validate required parameters
			if (!PropertyValidator.isValid(itemIds)) {
				responseJson.put("success", false);
				responseJson.put("message", "Item IDs are required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			// Call service to add existing items
			Map<String, Object> result = releaseTrainService.addExistingKendisItems(itemIds, releaseTrainId, parentId, boardId, backlogLevel);

			responseJson.put("success", true);
			responseJson.put("items", result.get("items"));
			responseJson.put("message", "Items added successfully");

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error adding existing Kendis items: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while adding items");
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	// Search for potential parent items based on hierarchical level
	@RequestMapping(value = "/search/potential-parents", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> searchPotentialParents(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String searchQuery = (String) requestBody.get("searchQuery");
			String releaseTrainId = (String) requestBody.get("releaseTrainId");
			Integer hierarchyLevel = (Integer) requestBody.get("hierarchyLevel");
			String excludeItemId = (String) requestBody.get("excludeItemId");

			// Validate required parameters
			if (!PropertyValidator.isValid(searchQuery) || searchQuery.trim().isEmpty()) {
				responseJson.put("success", false);
				responseJson.put("message", "Search query is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			// Call service to search for potential parents
			List<BacklogItem> items = releaseTrainService.searchPotentialParents(searchQuery, releaseTrainId, hierarchyLevel, excludeItemId);

			responseJson.put("success", true);
			responseJson.put("items", items);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error searching potential parents: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while searching potential parents");
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	// Add a parent to an existing item inside the release train tree
	@RequestMapping(value = "/add-parent-to-item", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> addParentToItem(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String itemId = (String) requestBody.get("itemId");
			String parentId = (String) requestBody.get("parentId");
			String releaseTrainId = (String) requestBody.get("releaseTrainId");

			// Validate required parameters
			if (!PropertyValidator.isValid(itemId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Item ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (!PropertyValidator.isValid(parentId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Parent ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			// Call service to add parent to item
			Map<String, Object> result = releaseTrainService.addParentToItem(itemId, parentId, releaseTrainId);

			responseJson.put("success", true);
			responseJson.put("item", result.get("item"));
			responseJson.put("parent", result.get("parent"));
			responseJson.put("message", "Parent added successfully");

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error adding parent to item: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while adding parent");
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
