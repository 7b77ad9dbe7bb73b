package com.bradevan.safe.controller;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.service.StateChangeService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/pi")
@RestController
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private StateChangeService stateChangeService;

	protected Item item = null;

	@RequestMapping(value = "/changeState1")
	public SessionBoard changeState1(@RequestBody SessionBoard requestBoard) {
		String boardId = requestBoard.getId();
		String stateId = requestBoard.getState().getId();
		SessionBoard savedSessionBoard = null;
		List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();

		savedSessionBoard = (SessionBoard) sessionBoardRepository.findOne(boardId);

		// A board without a state only gets the new state, no copy is made
		if (!PropertyValidator.isValid(savedSessionBoard.getState())) {
			savedSessionBoard.setState(new State(stateId));
			sessionBoardRepository.save(savedSessionBoard);
			return savedSessionBoard;
		}

		List<Team> newTeams = savedSessionBoard.getTeams();
		List<Container> newContainers = savedSessionBoard.getContainers();
		List<ItemLink> newItemLinks = new ArrayList<ItemLink>();
		List<Item> newItems = new ArrayList<Item>();
		List<TeamContainer> newTeamContainers = new ArrayList<TeamContainer>();
		sessionBoards.add(savedSessionBoard);
		
		List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);

		try {
			for (Item item : items) {
				List<TeamContainer> teamContainers = item.getTeamContainers();
				if (PropertyValidator.isValid(teamContainers)) {
					for (TeamContainer tc : teamContainers) {
						if (PropertyValidator.isValid(tc)) {
							java.util.Optional<TeamContainer> duplicateTc = newTeamContainers.stream()
									.filter(x -> tc.getId().equals(x.getId())).findFirst();
							if (!duplicateTc.isPresent()) {
								newTeamContainers.add(tc);
							}
						}
					}
				}

				List<ItemLink> itemLinks = item.getItemLinks();
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						newItemLinks.add(itemLink);
					}
				}
			}
			newContainers.forEach(f -> {
				f.setDuplicateOfId(f.getId());
				if (!PropertyValidator.isValid(f.getOriginItemId())) {
					f.setOriginItemId(f.getId());
				}
				f.setId(null);
			});
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString();
			LOGGER.debug(" :: JsonProcessingException .. " + " " + sStackTrace);
		}
		newContainers = containerRepository.save(newContainers);
		List<TeamContainer> modTeamContainers = new ArrayList<TeamContainer>();
		for (TeamContainer tc : newTeamContainers) {
			java.util.Optional<Container> container = newContainers.stream()
					.filter(x -> tc.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
			tc.setContainer(container.get());
			modTeamContainers.add(tc);
		}
		
		modTeamContainers.forEach(f -> {
			f.setDuplicateOfId(f.getId());
			if (!PropertyValidator.isValid(f.getOriginItemId())) {
				f.setOriginItemId(f.getId());
			}
			f.setId(null);
		});
		
		List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<>(modTeamContainers), 100);
		List<TeamContainer> tempModTeamContainers = new ArrayList<>();
		for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
			tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
			LOGGER.debug(" subSetModTeamContainer.... " + " ");
		}
		modTeamContainers = tempModTeamContainers;

		HashMap<String, String> userstoryIdsMap = new HashMap<String, String>();
		HashMap<String, String> featureIdsMap = new HashMap<String, String>();

		List<ItemLink> newItemLinksNotNullList = new ArrayList<>();

		for (ItemLink itemLink : newItemLinks) {
			if (itemLink == null) {

			} else {
				java.util.Optional<TeamContainer> srcTc = modTeamContainers.stream()
						.filter(x -> itemLink.getSourceTeamContainerId() != null
								&& itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId()))
						.findFirst();
				java.util.Optional<TeamContainer> targetTc = modTeamContainers.stream()
						.filter(x -> itemLink.getTargetTeamContainerId() != null
								&& itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId()))
						.findFirst();
				if (srcTc.isPresent()) {
					itemLink.setSourceTeamContainerId(srcTc.get().getId());
					if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
						if (userstoryIdsMap.containsKey(itemLink.getSourceUserStoryId())) {
							itemLink.setSourceUserStoryId(userstoryIdsMap.get(itemLink.getSourceUserStoryId()));
						} else {
							String newUserStoryId = ObjectId.get().toString();
							userstoryIdsMap.put(itemLink.getSourceUserStoryId(), newUserStoryId);
							itemLink.setSourceUserStoryId(newUserStoryId);
						}
					}
					if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
						if (featureIdsMap.containsKey(itemLink.getSourceFeatureId())) {
							itemLink.setSourceFeatureId(featureIdsMap.get(itemLink.getSourceFeatureId()));
						} else {
							String newFeatureId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getSourceFeatureId(), newFeatureId);
							itemLink.setSourceFeatureId(newFeatureId);
						}
					}
				}
				if (targetTc.isPresent()) {
					itemLink.setTargetTeamContainerId(targetTc.get().getId());
					if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
						if (userstoryIdsMap.containsKey(itemLink.getTargetUserStoryId())) {
							itemLink.setTargetUserStoryId(userstoryIdsMap.get(itemLink.getTargetUserStoryId()));
						} else {
							String newUserStoryId = ObjectId.get().toString();
							userstoryIdsMap.put(itemLink.getTargetUserStoryId(), newUserStoryId);
							itemLink.setTargetUserStoryId(newUserStoryId);
						}
					}
					if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
						if (featureIdsMap.containsKey(itemLink.getTargetFeatureId())) {
							itemLink.setTargetFeatureId(featureIdsMap.get(itemLink.getTargetFeatureId()));
						} else {
							String newFeatureId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getTargetFeatureId(), newFeatureId);
							itemLink.setTargetFeatureId(newFeatureId);
						}
					}
				}
				itemLink.setOriginItemId(itemLink.getOriginItemId() == null ?
						itemLink.getId() : itemLink.getOriginItemId());
				itemLink.setDuplicateOfId(itemLink.getId());
				itemLink.setId(null);
				newItemLinksNotNullList.add(itemLink);

			}
		}

		List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<>(newItemLinksNotNullList), 100);
		for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
			itemLinkRepository.save(subSetNewItemLinksNotNullList);
			LOGGER.debug(" subSetNewItemLinksNotNullList.... " + " ");
		}

		SessionBoard newSessionBoard = new SessionBoard();
		if (PropertyValidator.isValid(requestBoard.getState().getIsFinal()) && requestBoard.getState().getIsFinal()) {
			newSessionBoard.setStatus(SessionBoard.CLOSED);
		} else {
			newSessionBoard.setStatus(SessionBoard.OPEN);
		}
		newSessionBoard.setState(new State(stateId));
		newSessionBoard.setContainers(newContainers);
		newSessionBoard.setTeams(newTeams);
		newSessionBoard.setTeamSequence(savedSessionBoard.getTeamSequence());
		newSessionBoard.setObjectiveIds(savedSessionBoard.getObjectiveIds());
		newSessionBoard.setObjectivesMap(savedSessionBoard.getObjectivesMap());
		newSessionBoard.setCreationDate(new Date());
		newSessionBoard.setSession(savedSessionBoard.getSession());
		newSessionBoard = (SessionBoard) sessionBoardRepository.save(newSessionBoard);
		if (savedSessionBoard.getSession().getAlmEnabled()) {
			List<ItemSyncMapper> mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);

			if (PropertyValidator.isValid(mappers)) {
				for (ItemSyncMapper itemSyncMapper : mappers) {
					itemSyncMapper.setSessionBoard(newSessionBoard);
					java.util.Optional<Container> container = newContainers.stream()
							.filter(x -> itemSyncMapper.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
					if (container.isPresent()) {
						itemSyncMapper.setContainer(container.get());
					}
				}
				List<List<ItemSyncMapper>> subSetsMappers = Lists.partition(new ArrayList<>(mappers), 100);
				for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
					itemSyncMapperRepository.save(subSetMappers);
					LOGGER.debug(" subSetMappers.... " + " ");
				}
			}
		}

		List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository
				.findBySessionBoardId(savedSessionBoard.getId());
		tsvList.forEach(f -> f.setDuplicateOfId(f.getId()));
		for (TeamSprintVelocity newTsv : tsvList) {
			java.util.Optional<Container> container = newContainers.stream()
					.filter(x -> newTsv.getSprintId().equals(x.getDuplicateOfId())).findFirst();
			if (container.isPresent()) {
				newTsv.setSprintId(container.get().getId());
			}
			newTsv.setId(null);
			newTsv.setSessionBoardId(newSessionBoard.getId());
		}
		
		List<List<TeamSprintVelocity>> subSetsTSVList = Lists.partition(new ArrayList<>(tsvList), 100);
		for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
			teamSprintVelocityRepository.save(subSetTSVList);
			LOGGER.debug(" subSetTSVList.... " + " ");
		}

		// Store Items
		List<SessionBoard> newSessionBoardList = new ArrayList<SessionBoard>();
		newSessionBoardList.add(newSessionBoard);
		for (Item item : items) {
			if (PropertyValidator.isValid(item.getTeamContainers())) {
				for (TeamContainer tc : item.getTeamContainers()) {
					for (TeamContainer xtc : modTeamContainers) {
						if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(xtc)
								&& tc.getId().equals(xtc.getDuplicateOfId())) {
							tc.setId(xtc.getId());
						}
					}

				}
			}
			item.setSessionBoards(newSessionBoardList);
			newItems.add(item);
		}
		List<ItemJiraDependency> itemJiraDependencies = new ArrayList<ItemJiraDependency>();
		Map<String, String> oldIdsMap = new HashMap<String, String>();
		Map<String, String> itemDuplicateOfMap = new HashMap<String, String>();
		newItems.forEach(item -> {
			String newItemId = ObjectId.get().toString();
			oldIdsMap.put(item.getId(), newItemId);
			item.setDuplicateOfId(item.getId());
			if (!PropertyValidator.isValid(item.getOriginItemId())) {
				item.setOriginItemId(item.getId());
			}
			if ("UserStory".equals(item.getType())) {
				if (userstoryIdsMap.containsKey(item.getId())) {
					oldIdsMap.put(item.getId(),userstoryIdsMap.get(item.getId()));
					item.setId(userstoryIdsMap.get(item.getId()));
				} else {
					item.setId(newItemId);
				}
			} else {
				if (featureIdsMap.containsKey(item.getId())) {
					oldIdsMap.put(item.getId(),featureIdsMap.get(item.getId()));
					item.setId(featureIdsMap.get(item.getId()));
				} else {
					item.setId(newItemId);
				}
			}
			item.setSuspendActivity(true);
			if (PropertyValidator.isValid(item.getJiraDependencies())) {
				for (ItemJiraDependency itemJiraDependency : item.getJiraDependencies()) {
					if ((PropertyValidator.isValid(itemJiraDependency.getSourceItemId())) && (oldIdsMap.containsKey(itemJiraDependency.getSourceItemId()))) {
						itemJiraDependency.setId(null);
						itemJiraDependency.setSourceItemId(oldIdsMap.get(itemJiraDependency.getSourceItemId()));
					}
					if ((PropertyValidator.isValid(itemJiraDependency.getTargetItemId())) && (oldIdsMap.containsKey(itemJiraDependency.getTargetItemId()))) {
						itemJiraDependency.setId(null);
						itemJiraDependency.setTargetItemId(oldIdsMap.get(itemJiraDependency.getTargetItemId()));
					}
					itemJiraDependencies.add(itemJiraDependency);
				}
			}
			itemDuplicateOfMap.put(item.getDuplicateOfId(), item.getId());
		});
		
		if (PropertyValidator.isValid(itemJiraDependencies)) {
			List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists.partition(new ArrayList<>(itemJiraDependencies), 100);
			for (List<ItemJiraDependency> subSetItemJiraDependencies : subSetsItemJiraDependencies) {
				itemJiraDependencyRepository.save(subSetItemJiraDependencies);
				LOGGER.debug(" subSetItemJiraDependencies.... " + " ");
			}
		}

		List<List<Item>> subSetsNewItems = Lists.partition(new ArrayList<>(newItems), 100);
		List<Item> tempNewItems = new ArrayList<>();
		for (List<Item> subSetNewItems : subSetsNewItems) {
			tempNewItems.addAll(itemRepository.save(subSetNewItems));
			LOGGER.debug(" subSetNewItems.... " + " ");
		}
		newItems = tempNewItems;

		List<Item> itemsWithParent = new ArrayList<Item>();
		int ind = 0;
		for (Item item : newItems) {
			if (Item.USER_STORY.equals(item.getType()) && PropertyValidator.isValid(item.getParent())) {
				if (itemDuplicateOfMap.containsKey(item.getParent().getId())) {
					item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
					itemsWithParent.add(item);
				}
				LOGGER.debug(" Item.USER_STORY.equals(item.getType()) loop.... " + " " + ind++);

			}
		}
		
		List<List<Item>> subSetsItemsWithParent = Lists.partition(new ArrayList<>(itemsWithParent), 100);
		for (List<Item> subSetItemsWithParent : subSetsItemsWithParent) {
			itemRepository.save(subSetItemsWithParent);
			LOGGER.debug(" subSetItemsWithParent.... " + " ");
		}


		newSessionBoard.copyObjectives(itemDuplicateOfMap);
		customRepository.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
		customRepository.lockSessionBoard(savedSessionBoard.getId(), true);
		customRepository.updateSessionBoardsParent(boardId, newSessionBoard.getId());
		customRepository.updateActiveSessionBoard(newSessionBoard.getSession().getId(), newSessionBoard.getId());
		newSessionBoard = (SessionBoard) sessionBoardRepository.save(newSessionBoard);

		JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("type", "Board");
			pushJson.put("newStateId", stateId);
			pushJson.put("newBoardId", newSessionBoard.getId());
			pushJson.put("metaMap", requestBoard.getMetaMap());
			PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return newSessionBoard;
	}
	

	@RequestMapping(value = "/changeStateNew")
	@ResponseBody
	public ResponseEntity<Object> changeStateNew(@RequestBody String request) {

		Runnable r = new Runnable() {
			public void run() {

				Gson gson = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> reqbody = gson.fromJson(request, T.getType());
				String metaMap = (String) reqbody.get("metaMap");
				String requestId = (String) reqbody.get("requestId");

				HashMap<String, Object> responseObject = stateChangeService.changeBoardState(reqbody);

				Boolean sucess = (Boolean) responseObject.get("success");
				String newStateId = (String) responseObject.get("newStateId");
				String newSessionBoard = (String) responseObject.get("newSessionBoard");
				String currentSessionBoard = (String) responseObject.get("currentSessionBoard");
				if (sucess) {

					JSONObject pushJson = new JSONObject();
					try {
						pushJson.put("type", "Board");
						pushJson.put("newStateId", newStateId);
						pushJson.put("newBoardId", newSessionBoard);
						pushJson.put("metaMap", metaMap);
						pushJson.put("success", true);
						PushSender.sendMsg(pushJson.toString());
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}

					KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
				} else {

					AlmError almerr = (AlmError) responseObject.get("error");

					JSONObject pushJson = new JSONObject();
					try {
						pushJson.put("success", false);
						pushJson.put("metaMap", metaMap);
						if (PropertyValidator.isValid(almerr)) {
							pushJson.put("error", gson.toJson(almerr));
						}
						KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
					} catch (JSONException je) {
						LOGGER.error(StringUtils.getTraceString(je));
					}
				}

			}
		};

		Thread th = new Thread(r);
		th.start();

		return new ResponseEntity("success", HttpStatus.OK);
	}
}
