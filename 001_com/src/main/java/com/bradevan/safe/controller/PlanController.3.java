package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.ScoreCardService;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Plan-related request handlers and helpers for team/container assignment,
 * score saving and Jira/TFS syncing.
 */
@RequestMapping("/plan")
@org.springframework.web.bind.annotation.RestController
public class PlanController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private PlanService planService;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private LocalMailSender mailSender;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private ScoreCardService scoreCardService;

	protected Item savedItem = null;
	protected Item item = null;

	/**
	 * Changes Story Team Container
	 * 
	 * @param currentItem
	 * @param tcOLD
	 * @param tcNEW
	 * @param optional
	 * @return flags telling whether the sprint and the team changed
	 */
	private Map<String, Boolean> changeStoryTeamContainer(Item currentItem, List<TeamContainer> tcOLD, List<TeamContainer> tcNEW,
			Optional<String> optional) {

		Map<String, Boolean> changed = new HashMap<>();

		// Assume both changed until shown otherwise
		changed.put("sprint", true);
		changed.put("team", true);

		boolean isNoTeam = false;

		if (PropertyValidator.isValid(tcNEW)) {

			// Reload the parent
			Item parent = itemRepository.findById(currentItem.getParent().getId());

			// Assign Team and Container to item if item contains valid
			// TeamContainers
			if (PropertyValidator.isValid(currentItem.getTeamContainers()) && PropertyValidator.isValid(currentItem.getTeamContainers().get(0))) {
				currentItem.setContainer(currentItem.getTeamContainers().get(0).getContainer());
				currentItem.setTeam(currentItem.getTeamContainers().get(0).getTeam());
			}

			currentItem.setParent(parent);
			tcOLD = parent.getTeamContainers();

			if (PropertyValidator.isValid(tcNEW)) {

				Team team = tcNEW.get(0).getTeam();
				Container container = tcNEW.get(0).getContainer();

				if (container.equals(currentItem.getContainer())) {
					changed.put("sprint", false);
				}

				if (team.equals(currentItem.getTeam())) {
					changed.put("team", false);
				}

				if (PropertyValidator.isValid(team) && PropertyValidator.isValid(container)) {

					int found = -1;

					if (team.getId().equals("-1")) {
						isNoTeam = true;
					} else {
						boolean addNewTc = false;
						if (PropertyValidator.isValid(tcOLD)) {
							for (int i = 0; i < tcOLD.size(); i++) {
								if (team.getId().equals(tcOLD.get(i).getTeam().getId()) && container.getId().equals(tcOLD.get(i).getContainer().getId())) {
									found = i;
									break;
								}
							}

							currentItem.setTeamContainers(new ArrayList<TeamContainer>());
							if (found > -1) {
								currentItem.getTeamContainers().add(tcOLD.get(found));
							} else {
								addNewTc = true;
							}
						} else {
							addNewTc = true;
							currentItem.setTeamContainers(new ArrayList<TeamContainer>());
						}

						// Create a new team container and attach it to the
						// parent and the item
						if (addNewTc) {

							TeamContainer teamContainer = new TeamContainer();
							teamContainer.setContainer(container);
							teamContainer.setTeam(team);

							if (optional.isPresent() && PropertyValidator.isValid(optional.get()) && "tcsequence".equals(optional.get())) {
								teamContainer.setSequence(tcNEW.get(0).getSequence());
							}

							teamContainer.setIsActive(true);

							teamContainer = teamContainerRepository.save(teamContainer);

							if (tcOLD == null) {
								tcOLD = new ArrayList<TeamContainer>();
							}

							tcOLD.add(teamContainer);
							currentItem.getParent().setTeamContainers(tcOLD);
							itemRepository.save(parent);

							currentItem.getTeamContainers().add(teamContainer);

						} else {

							if (optional.isPresent() && PropertyValidator.isValid(optional.get()) && found > -1 && "tcsequence".equals(optional.get())) {

								TeamContainer teamContainer = teamContainerRepository.findOne(tcOLD.get(found).getId());
								teamContainer.setSequence(tcNEW.get(0).getSequence());
								teamContainer = teamContainerRepository.save(teamContainer);

							}
						}

					}
				} else {
					isNoTeam = true;
				}
			}
		} else {
			isNoTeam = true;
		}

		if (isNoTeam) {
			currentItem.setTeamContainers(null);
		}

		// Update team containers in links
		planService.updateTcInLinksOnChangeCell(currentItem);
		currentItem.putLastUpdatedValue("TC_IN_LINKS", true);

		return changed;
	}

	/**
	 * Changes Feature Team Container
	 * 
	 * @param currentItem
	 * @param oldTeamContainers
	 * @param tcNEW
	 */
	private void changeFeatureTeamContainer(Item currentItem, List<TeamContainer> oldTeamContainers, List<TeamContainer> tcNEW) {

		boolean isNoTeam = false;

		if (PropertyValidator.isValid(Boolean.valueOf(PropertyValidator.isValid(tcNEW)))) {

			Team team = tcNEW.get(0).getTeam();
			Container container = tcNEW.get(0).getContainer();

			if (PropertyValidator.isValid(team) && PropertyValidator.isValid(container)) {
				if (team.getId().equals("-1")) {
					isNoTeam = true;
				} else {

					currentItem.setTeamContainers(new ArrayList<TeamContainer>());

					TeamContainer teamContainer = new TeamContainer();
					teamContainer.setContainer(container);
					teamContainer.setTeam(team);
					teamContainer.setIsActive(true);

					teamContainer = teamContainerRepository.save(teamContainer);
					currentItem.getTeamContainers().add(teamContainer);
				}
			} else {
				isNoTeam = true;
			}
		} else {
			isNoTeam = true;
		}

		if (isNoTeam) {
			currentItem.setTeamContainers(null);
		}

	}

	/**
	 * Updates and saves item attributes in jira if some attributes has been
	 * modified in plan.
	 * 
	 * @param sessionBoard
	 * @param editMode
	 * @param optional
	 */
	private void saveItemInJira(SessionBoard sessionBoard, boolean editMode, @PathVariable("optional") Optional<String> optional) {
		// Call saveItemInJira method from planService
		planService.saveItemInJira(savedItem, item, sessionBoard, editMode, optional);
	}

	/**
	 * Saves Item score in TFS
	 * 
	 * @param board
	 * @param item
	 */
	private void saveItemScoreInTfs(SessionBoard board, Item item) {

		try {
			AlmAccount almAccount = board.getSession().getTfsAlmConfigurations().getAlmAccount();

			HashMap<String, Object> fields = new HashMap<>(scoreCardService.getScoreCardOnlyItemTfsFieldMap(board.getSession().getScoreCard().getMappings(), item));

			new Thread(() -> tfsUtils.updateItemInTFS(item.getTfsId(), fields, almAccount)).start();

		} catch (Exception ex) {

			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	/**
	 * @param sessionBoard
	 * @param editMode
	 * @param item
	 */
	private void saveItemScoreInJira(SessionBoard sessionBoard, boolean editMode, Item item) {

		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

		if (PropertyValidator.isValid(sessionBoard.getSession().getWsjfEnabled()) && Item.FEATURE.equals(item.getType()) && editMode) {
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						planService.editFeatureScoreInJira(item, sessionBoard, true, loggedInUser);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}

				}

			}).start();
		}

	}

	@RequestMapping("/sendmail")
	public void sendMail() {

		Map<String, Object> kv = new HashMap<>();
		kv.put("var1", "its variable1 input");
		kv.put("var2", "its variable1 input");

		mailSender.sendMail("recipient@mail.example", "string t", "template2", kv, true);
	}

	public void sampleTest() {
		almSyncService.generarteSampleBoards();
	}

	/**
	 * Reset the Calculated Score
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/reset/score", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> resetWsjfScore(@RequestBody Map<String, Object> request) {

		String itemID = (String) request.get("featureId");

		String syncId = (String) request.get("syncId");

		Item savedItem = itemRepository.findById(itemID);

		if (PropertyValidator.isValid(savedItem) && PropertyValidator.isValid(savedItem.getScoreParams())) {
			Map<String, Object> params = savedItem.getScoreParams();

			for (Map.Entry<String, Object> entry : params.entrySet()) {
				entry.setValue("");
			}

			savedItem.setScoreParams(params);

			savedItem.setScore(null);

			// Persist the item
			itemRepository.save(savedItem);
		}

		if (PropertyValidator.isValid(savedItem.getSessionBoards())) {
			HashMap<String, Object> pushJson = new HashMap<>();

			// calculated score for that item
			pushJson.put("item", "{\"id\":\"" + savedItem.getId() + "\",\"score\":\"" + savedItem.getScore() + "\"}");
			pushJson.put("metaMap",
					"{\"event\":\"ScoreChange\",\"syncId\": \"" + syncId + "\",\"boardId\": \"" + savedItem.getSessionBoards().get(0).getId() + "\"}");
			pushJson.put("type", savedItem.getType());
			pushJson.put("scoreParams", savedItem.getScoreParams());

			ObjectMapper mapper = new ObjectMapper();
			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}
		}

		// Construct response map
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("scoreParams", savedItem.getScoreParams());
		responseJson.put("score", savedItem.getScore());

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Save Score Parameters
	 * 
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/save/score", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveScore(@RequestBody String data) throws Exception {
		Gson gson = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestMap = gson.fromJson(data, T.getType());

		String itemID = (String) requestMap.get("itemID");
		Double score = (Double) requestMap.get("score");
		String syncId = (String) requestMap.get("syncId");
		String boardType = (String) requestMap.get("boardType");

		String scoreCardId = null;
		Boolean wsjfWithMappingEnabled = null;
		ScoreCard scoreCard = null;

		if (requestMap.containsKey("scoreCardId")) {
			scoreCardId = (String) requestMap.get("scoreCardId");
			scoreCard = scoreCardService.findById(scoreCardId);
		}

		if (requestMap.containsKey("wsjfWithMappingEnabled")) {
			wsjfWithMappingEnabled = (Boolean) requestMap.get("wsjfWithMappingEnabled");
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>) requestMap.get("scoreParams");

		// get row item
		Item savedItem = itemRepository.findById(itemID);
		// Update score params
		savedItem.setScoreParams(params);

		// Update the score of the item
		savedItem.setScore(score);

		// Persist the item
		itemRepository.save(savedItem);

		// Update the Score of the Item in Jira or TFS Board
		if (wsjfWithMappingEnabled != null && scoreCard != null && wsjfWithMappingEnabled) {

			// Jira Board
			if (boardType != null && boardType.equals("jira")) {
				scoreCardService.saveMappedFieldsToCustomFieldsLocally(savedItem, scoreCard, true);

				if (PropertyValidator.isValid(savedItem.getSessionBoards())) {
					saveItemScoreInJira(savedItem.getSessionBoards().get(0), true, savedItem);
				}

			} // TFS Board
			else {
				scoreCardService.saveMappedFieldsToCustomFieldsLocally(savedItem, scoreCard, false);

				if (PropertyValidator.isValid(savedItem.getSessionBoards())) {
					saveItemScoreInTfs(savedItem.getSessionBoards().get(0), savedItem);
				}
			}

		}

		// Construct response map
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("scoreParams", savedItem.getScoreParams());
		responseJson.put("score", score);

		// Push the score change
		if (PropertyValidator.isValid(savedItem.getSessionBoards())) {
			HashMap<String, Object> pushJson = new HashMap<>();

			// calculated score for that item
			pushJson.put("item", "{\"id\":\"" + savedItem.getId() + "\",\"score\":\"" + savedItem.getScore() + "\"}");
			pushJson.put("metaMap",
					"{\"event\":\"ScoreChange\",\"syncId\": \"" + syncId + "\",\"boardId\": \"" + savedItem.getSessionBoards().get(0).getId() + "\"}");
			pushJson.put("type", savedItem.getType());
			pushJson.put("scoreParams", savedItem.getScoreParams());

			ObjectMapper mapper = new ObjectMapper();
			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Update Jira Items Score.
	 * 
	 * @param data
	 * @return
	 */
	@RequestMapping(value = "/updateJiraItemsScore", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateScore(@RequestBody String data) {
		Gson gson = new Gson();
		TypeToken<List<HashMap<String, Object>>> T = new TypeToken<List<HashMap<String, Object>>>() {
		};
		List<HashMap<String, Object>> requestMap = gson.fromJson(data, T.getType());

		ArrayList<String> idsList = new ArrayList<>();
		HashMap<String, Object> itemsMapByScore = new HashMap<>();
		for (int i = 0; i < requestMap.size(); i++) {
			String id = (String) requestMap.get(i).get("itemID");
			Double score = (Double) requestMap.get(i).get("score");
			idsList.add(id);
			itemsMapByScore.put(id, score);

		}

		// find items by jira id
		ArrayList<Item> savedItems = itemRepository.findByJiraIdIn(idsList);
		savedItems.forEach(item -> {
			item.setAlmScoreField((Double) itemsMapByScore.get(item.getJiraId()));
		});

		itemRepository.save(savedItems);

		// Construct response map
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("items", itemsMapByScore);

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Save item sequence and meta map.
	 * 
	 * @param item
	 * @return ResponseEntity
	 */
	@RequestMapping("/save/sequence")
	@ResponseBody
	public ResponseEntity<Object> saveSeqeunce(@RequestBody Item item) {

		Item savedItem = itemRepository.findOne(item.getId());
		savedItem.setSequence(item.getSequence());
		savedItem.setMetaMap(item.getMetaMap());

		itemRepository.save(savedItem);

		// Setup response data
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("id", savedItem.getId());
		responseJson.put("sequence", savedItem.getSequence());
		responseJson.put("backlogSequence", savedItem.getBacklogSequence());
		responseJson.put("success", true);

		// Send response
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Get all stories by feature id
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping("/getFeatureStories/{id}")
	@ResponseBody
	public ResponseEntity<?> findStoriesByParentId(@PathVariable("id") String id) {
		List<Item> stories = itemRepository.findStoriesByParentId(id);
		return ResponseEntity.ok(stories);
	}

	/**
	 * Obtaining and filling item's Jira project references
	 * 
	 * @param almAccountId
	 * @param projectKey
	 * @param response
	 */
	private void fetchItemJiraProject(String almAccountId, String projectKey, HashMap<String, Object> response) {

		JiraProjectIssueTypes jpType = null;

		if (PropertyValidator.isValid(projectKey)) {
			jpType = jiraProjectIssueTypesRepository.findByAlmAccountIdAndJiraProjectKey(almAccountId, projectKey);

			if (jpType != null) {
				jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
			}
		}

		response.put("jiraProject", jpType);
	}
}
