package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.SolutionService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/plan")
public class PlanController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);
	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository accessRoleRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private JiraFieldRepository jiraFieldRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private EpicFeaturesRepository epicFeaturesRepository;

	@Autowired
	private SolutionService solutionService;

	@Autowired
	private TFSUtils tfsUtils;
	
	@Autowired
	private CustomFieldService customFieldService;
	
	// find all details of an item by its id
	@RequestMapping(value = "/getItemById/{id}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<?> findItemByItemId(@PathVariable("id") String id,
			@org.springframework.web.bind.annotation.RequestBody String requestBody) {

		HashMap<String, Object> response = new HashMap<>();

		List<HashMap<String, Object>> dependencyValues = new ArrayList<HashMap<String, Object>>();
		List<Item> children = null;
		List<Item> childrenOfChildren = null;

		Map<String, Double> points = new HashMap<>();

		Item item = itemRepository.findById(id);

		Gson gson;
		String solutionBoardId = null;

		try {

			gson = new Gson();

			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};

			HashMap<String, Object> requestMap = gson.fromJson(requestBody, (Type) T.getType());
			String sessionJSON = (String) requestMap.get("session");
			solutionBoardId = (String) requestMap.get("solutionBoardId");

			Session session = gson.fromJson(sessionJSON, Session.class);
			String almAccountId = null;

			if (PropertyValidator.isValid(session.getAlmConfigurations())
					&& PropertyValidator.isValid(session.getAlmConfigurations().get(0))
					&& PropertyValidator.isValid(item.getJiraId())) {

				Collection<ItemJiraFieldMap> configFields = new ArrayList<ItemJiraFieldMap>();
				almAccountId = ((AlmConfigurations) session.getAlmConfigurations().get(0)).getAlmAccount().getId();

				JiraField sprint = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId(
						"com.pyxis.greenhopper.jira:gh-sprint", almAccountId);

				configFields.add(new ItemJiraFieldMap(JiraField.FIXED.reporter.name(), null, "JSONObject"));
				configFields.add(new ItemJiraFieldMap(JiraField.FIXED.assignee.name(), null, "JSONObject"));
				configFields.add(new ItemJiraFieldMap(JiraField.FIXED.updated.name(), null, "string"));
				configFields.add(new ItemJiraFieldMap(JiraField.FIXED.created.name(), null, "string"));

				if (PropertyValidator.isValid(sprint)) {

					configFields.add(new ItemJiraFieldMap(sprint.getJiraId(), null, "JSONArray"));
				}

				if (PropertyValidator.isValid(session.getJiraFlaggedField())) {

					configFields.add(session.getJiraFlaggedField());
				}

				fetchItemJiraProject(almAccountId, item.getJiraProjectKey(), response);

				if (PropertyValidator.isValid(session.getAdditionalFieldsValuesFeature())
						|| PropertyValidator.isValid(session.getAdditionalFieldsValuesUserStory())) {

					Collection<ItemJiraFieldMap> tmp = null;
					if (Item.Type.Feature.name().equals(item.getType())) {
						tmp = session.getAdditionalFieldsValuesFeature();
					}

					if (Item.Type.UserStory.name().equals(item.getType())) {
						tmp = session.getAdditionalFieldsValuesUserStory();
					}

					if (PropertyValidator.isValid(tmp)) {

						for (ItemJiraFieldMap field : tmp) {

							field.setClientTimeZone(session.getClientTimeZone());
							configFields.add(field);
						}
					}
				}

				item.putCustomeValuesAsText(item.getJiraFieldByKey(), configFields, null);
			}

			if (PropertyValidator.isValid(session.getTfsAlmConfigurations())
					&& PropertyValidator.isValid(session.getTfsAlmConfigurations().getAlmAccount())
					&& PropertyValidator.isValid(item.getTfsId())) {

				almAccountId = session.getTfsAlmConfigurations().getAlmAccount().getId();
			}

			Map<String, Item> itemMap = new HashMap<>();

			putSessionBoardItemLinks(item, itemMap, dependencyValues);

			ArrayList<String> keys = new ArrayList<String>();
			boolean isJira = false;
			if (PropertyValidator.isValid(item.getJiraKey())) {
				isJira = true;
				keys.add(item.getJiraKey());
			} else if (PropertyValidator.isValid(item.getTfsId())) {
				keys.add(item.getTfsId());
			}

			if (!PropertyValidator.isValid(item.getJiraId()) && !PropertyValidator.isValid(item.getTfsId()) &&
					PropertyValidator.isValid(session.getKendisOnlyLayout())) {
				response.put("kendisFields", customFieldService.getKendisCustomFieldsFromLayout(EnumKendis.KENDIS_ONLY_CARD.getCode(), session.getKendisOnlyLayout()));
			}
			
			if (PropertyValidator.isValid(item.getSolutionBoard())) {

				List<Session> sessions = sessionRepository.findByIdIn((List) item.getSolutionBoard().getPiSessions());

				item.getSolutionBoard().setPiSessionBoards(new ArrayList<SessionBoard>());

				for (Session s : sessions) {

					item.getSolutionBoard().getPiSessionBoards().add(new SessionBoard(s.getActiveSessionBoard()));
				}

				if (Item.Type.Epic.name().equals(item.getType())) {

					children = solutionService.fetchChild(keys, item.getSolutionBoard(), true);

					childrenOfChildren = itemRepository.findStoriesByParentIn(children);

					if (PropertyValidator.isValid(childrenOfChildren)) {

						for (Item c : childrenOfChildren) {

							if (c.getParent() != null && c.getParent().getId() != null && c.getStoryPoints() != null) {

								if (points.get(c.getParent().getId()) == null) {
									points.put(c.getParent().getId(), 0d);
								}

								points.put(c.getParent().getId(), c.getStoryPoints() + points.get(c.getParent().getId()));
							}
						}
					}
				}
			}

			String parentEpicSolutionBoardId = solutionBoardId;
			if (PropertyValidator.isValid(parentEpicSolutionBoardId)) {
				List<EpicFeature> epicFeatures = epicFeaturesRepository
						.findByFeatureKeyInAndSolutionBoardIdOrderByCreatedOnDescUpdatedOnDesc(keys,
								parentEpicSolutionBoardId);
				if (PropertyValidator.isValid(epicFeatures)) {

					keys = new ArrayList<String>();
					keys.add(epicFeatures.get(0).getEpicKey());

					List<Item> parent = null;

					if (isJira) {
						parent = itemRepository.findByJiraKeyInAndSolutionBoard(keys,
								new SolutionBoard(parentEpicSolutionBoardId));
					} else {

						parent = itemRepository.findByTfsIdInAndSolutionBoard(keys,
								new SolutionBoard(parentEpicSolutionBoardId));
					}

					if (PropertyValidator.isValid(parent)) {

						item.setParent(parent.get(0));
					}
				}
				putSolutionBoardItemLinks(item, itemMap, dependencyValues, children, points);
			}

			if (Item.Type.Feature.name().equals(item.getType())) {
				children = itemRepository.findStoriesByParentId(id);
			}

			if (PropertyValidator.isValid(solutionBoardId) && PropertyValidator.isValid(almAccountId)) {

				AlmAccount almAccount = almAccountRepository.findById(almAccountId);

				// fetching all possible link types of the ALM so that the user can choose while
				// adding a link
				if (item.getJiraId() != null) {
					response.put("jiraLinksTypes", almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false));
				} else if (item.getTfsId() != null) {
					response.put("tfsLinksTypes", tfsUtils.getRelationShipTypes(almAccount));
				}
			}

			List<String> restrictions = KendisUtils.getRestrictions(workSpaceRepository, accessRoleRepository,
					session != null && session.getWorkSpace() != null ? session.getWorkSpace().getId() : null);

			if (Item.Type.Feature.name().equals(item.getType())) {
				response.put("editable", KendisUtils.isActionAllowed("edit-item", restrictions));
			} else {
				response.put("editable", KendisUtils.isActionAllowed("edit-subitem", restrictions));
			}

		} catch (Exception e) {

			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			response.put("kendisError", err);
		}

		response.put("item", item);
		response.put("dependencies", dependencyValues);
		response.put("children", children);
		response.put("solutionBoardId", solutionBoardId);

		return new ResponseEntity<HashMap<String, Object>>(response, HttpStatus.OK);
	}
	
	// find the dependencies of an item by its id
		@RequestMapping("/getItems/{id}/{isTFS}")
		public @ResponseBody ResponseEntity<?> getItemBySourceAndTargetId123(@PathVariable("id") String id,
				@PathVariable("isTFS") boolean isTFS) {

			List<HashMap<String, Object>> dependencyValues = new ArrayList<HashMap<String, Object>>();
			Item item = itemRepository.findById(id);

			if (PropertyValidator.isValid(item)) {

				Map<String, Item> itemMap = new HashMap<>();

				putSessionBoardItemLinks(item, itemMap, dependencyValues);

				putSolutionBoardItemLinks(item, itemMap, dependencyValues, null, new HashMap<>());

			}

			return ResponseEntity.ok(dependencyValues);
		}
		
		// find the links that target the given team containers and stories
		@RequestMapping("/target-links")
		public @ResponseBody ResponseEntity<?> findTargetItemLinks(
				@RequestBody Map<String, Object> request) {

			Map<String, String> featureIdByTcIdBy = (Map<String, String>) request.get("tcIdByfeatureId");
			Map<String, String> storyIdByTcIdBy = (Map<String, String>) request.get("tcIdByStoryId");

			HashMap<String, Object> response = new HashMap<>();

			try {
				response.put("featuresTargets",
						itemLinkRepository.findByTargetTeamContainerIdInAndTargetUserStoryIdExists(
								featureIdByTcIdBy.values(), false));
				response.put("storiesTargets",
						itemLinkRepository.findByTargetTeamContainerIdInAndTargetUserStoryIdIn(storyIdByTcIdBy.values(),
								storyIdByTcIdBy.keySet()));

			} catch (Exception e) {
				String err = StringUtils.getTraceString(e);
				LOGGER.error(err);
				response.put("kendisError", err);
			}

			return new ResponseEntity<HashMap<String, Object>>(response, HttpStatus.OK);
		}
		private void putSessionBoardItemLinks(Item item, Map<String, Item> itemMap,
				List<HashMap<String, Object>> dependencyValues) {

			List<String> ids = new ArrayList<String>();
			ids.add(item.getId());

			boolean isTFS = item.getTfsId() != null;

			List<TeamContainer> itemTeamContainers = item.getTeamContainers();
			List<ItemLink> sourceItemLinks = item.getItemLinks();

			List<String> teamContainerIds = new ArrayList<String>();
			if (PropertyValidator.isValid(itemTeamContainers)) {

				for (TeamContainer tc : itemTeamContainers) {
					teamContainerIds.add(tc.getId());
				}
			}

			// All the links having this item as target.
			List<ItemLink> targetItemLinks = null;

			// A feature is targeted by links to its team containers without a target story,
			// any other item by links naming it as the target story
			if (item.getType().equals(Item.Type.Feature.name())) {
				targetItemLinks = itemLinkRepository.findByTargetTeamContainerIdInAndTargetUserStoryIdExists(
						teamContainerIds, false);
			} else {
				targetItemLinks = itemLinkRepository.findByTargetTeamContainerIdInAndTargetUserStoryIdIn(
						teamContainerIds, ids);
			}

			// All the items that act as target for any of the links of this item.
			List<String> targetTCIds = new ArrayList<String>();
			List<String> targetItemIds = new ArrayList<String>();

			if (PropertyValidator.isValid(sourceItemLinks)) {
				for (ItemLink sourceItemLink : sourceItemLinks) {
					if (PropertyValidator.isValid(sourceItemLink.getTargetUserStoryId()))
						targetItemIds.add(sourceItemLink.getTargetUserStoryId());
					else if (PropertyValidator.isValid(sourceItemLink.getTargetTeamContainerId()))
						targetTCIds.add(sourceItemLink.getTargetTeamContainerId());
				}
			}

			List<Item> targetItems = itemRepository.findByTeamContainersIdIn(targetTCIds);
			targetItems.addAll(itemRepository.findByIdIn(targetItemIds));

			// All items that have this item as its target
			List<String> sourceTCIds = new ArrayList<String>();
			List<String> sourceItemIds = new ArrayList<String>();

			for (ItemLink targetItemLink : targetItemLinks) {
				if (PropertyValidator.isValid(targetItemLink.getSourceUserStoryId()))
					sourceItemIds.add(targetItemLink.getSourceUserStoryId());
				else
					sourceTCIds.add(targetItemLink.getSourceTeamContainerId());
			}

			List<Item> sourceItems = itemRepository.findByTeamContainersIdIn(sourceTCIds);
			sourceItems.addAll(itemRepository.findByIdIn(sourceItemIds));

			// Looking for ALM links now.
			List<String> almTargetItemIds = new ArrayList<String>();
			HashMap<String, Object> targetItemMapById = new HashMap<String, Object>();

			if (PropertyValidator.isValid(item.getJiraDependencies()) && item.getType().equals("UserStory")) {

				for (ItemJiraDependency jD : item.getJiraDependencies()) {
					
					if (PropertyValidator.isValid(jD.getTargetItemId())) {
						almTargetItemIds.add(jD.getTargetItemId());
					}
				}
				if (PropertyValidator.isValid(almTargetItemIds)) {

					List<Item> targetJiraItems = itemRepository.findByIdInAndType(almTargetItemIds, "UserStory");

					for (Item targetItem : targetJiraItems) {

						targetItemMapById.put(targetItem.getId(), targetItem);
					}

					for (ItemJiraDependency jD : item.getJiraDependencies()) {

						if (PropertyValidator.isValid(jD.getTargetItemId())
								&& PropertyValidator.isValid(targetItemMapById.get(jD.getTargetItemId()))) {
							
							Item targetItem = (Item) targetItemMapById.get(jD.getTargetItemId());
							
							if (PropertyValidator.isValid(targetItem)
									&& PropertyValidator.isValid(targetItem.getTeamContainers())
									&& targetItem.getTeamContainers().size() > 0) {
								if (jD.getIsTFS()) {

									String[] type = jD.getTfsLinkType().split("-"); // To get the direction of dependency
									List<String> typeList = Arrays.asList(type);
									if (typeList.size() > 1 && typeList.get(1).equals("Forward")) {
										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item,
												targetItem, jD, jD.getTfsLinkType());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", true);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);
									} else {

										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(
												targetItem, item, jD, jD.getTfsLinkType());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", true);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);

									}

								} else {

									if (jD.getDirection().equals("OUT")) {
										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item,
												targetItem, jD, jD.getLinkType().getJiraId() + "-" + jD.getDirection());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", true);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);
									} else if (jD.getDirection().equals("IN")) {
										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(
												targetItem, item, jD, jD.getLinkType().getJiraId() + "-" + jD.getDirection());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", true);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);
									}

								}
							}
						
						}
					}
				}
			}

			// For links where this item is source
			HashMap<String, Boolean> used = new HashMap<String, Boolean>();
			for (Item item2 : targetItems) {

				itemMap.put(item2.getId(), item2);

				if (PropertyValidator.isValid(sourceItemLinks)) {
					for (ItemLink sourceItemLink : sourceItemLinks) {

						if (used.containsKey(sourceItemLink.getId()))
							continue;

						List<TeamContainer> tcs = item2.getTeamContainers();

						if (PropertyValidator.isValid(tcs)) {
							for (TeamContainer tc : tcs) {

								// A feature matches only team container links without a target story
								if (item2.getType().equals(Item.Type.Feature.name())) {

									if (tc.getId().equals(sourceItemLink.getTargetTeamContainerId())
											&& !PropertyValidator.isValid(sourceItemLink.getTargetUserStoryId())) {

										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item,
												item2, sourceItemLink, sourceItemLink.getType());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", false);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);

										used.put(sourceItemLink.getId(), true);

										break;
									}

								} else {

									if (tc.getId().equals(sourceItemLink.getTargetTeamContainerId())
											&& item2.getId().equals(sourceItemLink.getTargetUserStoryId())) {

										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item,
												item2, sourceItemLink, sourceItemLink.getType());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", false);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);

										used.put(sourceItemLink.getId(), true);

										break;
									}
								}
							}
						}
					}
				}
			}

			// For links where this item is target
			used = new HashMap<String, Boolean>();
			for (Item item2 : sourceItems) {

				itemMap.put(item2.getId(), item2);

				for (ItemLink targetItemLink : targetItemLinks) {

					if (used.containsKey(targetItemLink.getId()))
						continue;

					List<TeamContainer> tcs = item2.getTeamContainers();

					if (PropertyValidator.isValid(tcs)) {
						for (TeamContainer tc : tcs) {

							// A feature matches only team container links without a source story
							if (item2.getType().equals(Item.Type.Feature.name())) {

								if (tc.getId().equals(targetItemLink.getSourceTeamContainerId())
										&& !PropertyValidator.isValid(targetItemLink.getSourceUserStoryId())) {

									HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item2, item,
											targetItemLink, targetItemLink.getType());

									dep.put("boardType", "sessionBoard");
									dep.put("isALM", false);

									if (!dependencyValues.contains(dep))
										dependencyValues.add(dep);

									used.put(targetItemLink.getId(), true);

									break;
								}

							} else {

								if (tc.getId().equals(targetItemLink.getSourceTeamContainerId())
										&& item2.getId().equals(targetItemLink.getSourceUserStoryId())) {

									HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item2, item,
											targetItemLink, targetItemLink.getType());

									dep.put("boardType", "sessionBoard");
									dep.put("isALM", false);

									if (!dependencyValues.contains(dep))
										dependencyValues.add(dep);

									used.put(targetItemLink.getId(), true);

									break;
								}
							}
						}
					}
				}
			}
		}
}
