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
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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

/**
 * REST controller for the PI endpoints under /pi.
 */
@RestController
@RequestMapping("/pi")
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

	/**
	 * Changes the state of a session board synchronously: copies the board
	 * together with its containers, team containers, items, links, sync mappers
	 * and sprint velocities, locks the old board and pushes the result.
	 */
	@RequestMapping("/changeState1")
	public SessionBoard changeState1(@RequestBody SessionBoard requestBoard) {
		String boardId = requestBoard.getId();
		String stateId = requestBoard.getState().getId();
		SessionBoard savedSessionBoard = null;
		List<SessionBoard> sessionBoards = new ArrayList<>();
		// A board that has no state yet only gets the requested state and is saved in place;
		// nothing is copied and no push is sent.
		savedSessionBoard = sessionBoardRepository.findOne(boardId);
		if (!PropertyValidator.isValid(savedSessionBoard.getState())) {
			savedSessionBoard.setState(new State(stateId));
			sessionBoardRepository.save(savedSessionBoard);
			return savedSessionBoard;
		}
		List<Team> newTeams = savedSessionBoard.getTeams();
		List<Container> newContainers = savedSessionBoard.getContainers();
		List<ItemLink> newItemLinks = new ArrayList<>();
		List<Item> newItems = new ArrayList<>();
		List<TeamContainer> newTeamContainers = new ArrayList<>();
		sessionBoards.add(savedSessionBoard);
		List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);
		try {
			for (Item item : items) {
				List<TeamContainer> teamContainers = item.getTeamContainers();
				if (PropertyValidator.isValid(teamContainers)) {
					for (TeamContainer tc : teamContainers) {
						if (PropertyValidator.isValid(tc)) {
							// Several items can share one team container, so containers are
							// collected once by id; otherwise the same container would be copied
							// several times.
							Optional<TeamContainer> duplicateTc = newTeamContainers.stream()
									.filter(x -> tc.getId().equals(x.getId())).findFirst();
							if (!duplicateTc.isPresent())
								newTeamContainers.add(tc);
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
			// Each container copy records the old id in duplicateOfId, keeps the first ancestor in
			// originItemId, and has its id cleared so the save inserts a new document.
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
			String sStackTrace = sw.toString(); // stack trace as a string
			LOGGER.debug(" :: JsonProcessingException .. ".concat(" ").concat(sStackTrace));
		}
		// Containers must be saved before the team containers, because those are matched to the
		// new container ids through duplicateOfId.
		newContainers = containerRepository.save(newContainers);

		List<TeamContainer> modTeamContainers = new ArrayList<>();
		for (TeamContainer tc : newTeamContainers) {
			Optional<Container> container = newContainers.stream()
					.filter(x -> tc.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
			// Every collected team container's container must be one of the board's containers, or
			// get() throws NoSuchElementException.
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
		// Saves run in batches of 100, so 250 team containers go as 100, 100 and 50. The returned
		// copies are kept because they carry the new ids that the links need.
		List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<>(modTeamContainers), 100);
		List<TeamContainer> tempModTeamContainers = new ArrayList<>();
		for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
			tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
			LOGGER.debug(" subSetModTeamContainer.... ".concat(" "));
		}
		modTeamContainers = tempModTeamContainers;
		HashMap<String, String> userstoryIdsMap = new HashMap<>();
		HashMap<String, String> featureIdsMap = new HashMap<>();
		List<ItemLink> newItemLinksNotNullList = new ArrayList<>();
		for (ItemLink itemLink : newItemLinks) {
			if (itemLink != null) {
				// Link endpoints are found by matching the old team container id against the
				// copies' duplicateOfId. An endpoint with no match keeps its old id.
				Optional<TeamContainer> srcTc = modTeamContainers.stream()
						.filter(x -> itemLink.getSourceTeamContainerId() != null
								&& itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId()))
						.findFirst();
				Optional<TeamContainer> targetTc = modTeamContainers.stream()
						.filter(x -> itemLink.getTargetTeamContainerId() != null
								&& itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId()))
						.findFirst();
				if (srcTc.isPresent()) {
					itemLink.setSourceTeamContainerId(srcTc.get().getId());
					if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
						if (userstoryIdsMap.containsKey(itemLink.getSourceUserStoryId())) {
							itemLink.setSourceUserStoryId(userstoryIdsMap.get(itemLink.getSourceUserStoryId()));
						} else {
							// A new story id is handed out the first time an old story id appears
							// in any link, and the map reuses it after that. Every link and the
							// copied item itself then share the same new id.
							String newUserStoryId = ObjectId.get().toString();
							userstoryIdsMap.put(itemLink.getSourceUserStoryId(), newUserStoryId);
							itemLink.setSourceUserStoryId(newUserStoryId);
						}
					}
					if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
						if (featureIdsMap.containsKey(itemLink.getSourceFeatureId())) {
							itemLink.setSourceFeatureId(featureIdsMap.get(itemLink.getSourceFeatureId()));
						} else {
							// Feature ids follow the same rule through their own map, so a story
							// and a feature with the same old id still get separate new ids.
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
				// originItemId is set only when it is empty, so it keeps pointing at the first
				// ancestor across repeated state changes.
				itemLink.setOriginItemId(itemLink.getOriginItemId() == null ? itemLink.getId()
						: itemLink.getOriginItemId());
				itemLink.setDuplicateOfId(itemLink.getId());
				itemLink.setId(null);
				newItemLinksNotNullList.add(itemLink);
			}
		}
		List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<>(newItemLinksNotNullList),
				100);
		for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
			itemLinkRepository.save(subSetNewItemLinksNotNullList);
			LOGGER.debug(" subSetNewItemLinksNotNullList.... ".concat(" "));
		}
		SessionBoard newSessionBoard = new SessionBoard();
		// A final state closes the new board, and any other or unset flag leaves it open.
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
		newSessionBoard = sessionBoardRepository.save(newSessionBoard);

		// Sync mappers are not copied. The existing records are moved to the new board and its
		// container copies and then saved in place.
		if (savedSessionBoard.getSession().getAlmEnabled()) {
			List<ItemSyncMapper> mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);
			if (PropertyValidator.isValid(mappers)) {
				for (ItemSyncMapper itemSyncMapper : mappers) {
					itemSyncMapper.setSessionBoard(newSessionBoard);
					Optional<Container> container = newContainers.stream()
							.filter(x -> itemSyncMapper.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
					if (container.isPresent()) {
						itemSyncMapper.setContainer(container.get());
					}
				}

				List<List<ItemSyncMapper>> subSetsMappers = Lists.partition(new ArrayList<>(mappers), 100);
				for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
					itemSyncMapperRepository.save(subSetMappers);
					LOGGER.debug(" subSetMappers.... ".concat(" "));
				}
			}
		}
		List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository.findBySessionBoardId(savedSessionBoard.getId());
		// A sprint velocity's sprintId holds a container id, so it is re-pointed to the copied
		// container before the velocity is saved as a new document.
		tsvList.forEach(f -> f.setDuplicateOfId(f.getId()));
		for (TeamSprintVelocity newTsv : tsvList) {
			Optional<Container> container = newContainers.stream()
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
			LOGGER.debug(" subSetTSVList.... ".concat(" "));
		}
		List<SessionBoard> newSessionBoardList = new ArrayList<>();
		newSessionBoardList.add(newSessionBoard);

		// Each item's team container references are moved to the copies by matching the old id
		// against duplicateOfId, and the item is then attached only to the new board.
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
		List<ItemJiraDependency> itemJiraDependencies = new ArrayList<>();
		Map<String, String> oldIdsMap = new HashMap<>();
		Map<String, String> itemDuplicateOfMap = new HashMap<>();
		// Items whose old id was already handed out through a link take that id so the links
		// resolve, and all other items get a fresh ObjectId. oldIdsMap records old to new ids for
		// the Jira dependencies.
		newItems.forEach(item -> {
			String newItemId = ObjectId.get().toString();
			oldIdsMap.put(item.getId(), newItemId);
			item.setDuplicateOfId(item.getId());
			if (!PropertyValidator.isValid(item.getOriginItemId())) {
				item.setOriginItemId(item.getId());
			}
			if ("UserStory".equals(item.getType())) {
				if (userstoryIdsMap.containsKey(item.getId())) {
					oldIdsMap.put(item.getId(), userstoryIdsMap.get(item.getId()));
					item.setId(userstoryIdsMap.get(item.getId()));
				} else {
					item.setId(newItemId);
				}
			} else {
				if (featureIdsMap.containsKey(item.getId())) {
					oldIdsMap.put(item.getId(), featureIdsMap.get(item.getId()));
					item.setId(featureIdsMap.get(item.getId()));
				} else {
					item.setId(newItemId);
				}
			}
			// Copies are flagged with suspendActivity.
			item.setSuspendActivity(true);
			if (PropertyValidator.isValid(item.getJiraDependencies())) {
				for (ItemJiraDependency itemJiraDependency : item.getJiraDependencies()) {
					if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId())
							&& oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
						// A dependency gets a new id only when at least one of its ends is
						// remapped; otherwise it is saved again under its existing id.
						itemJiraDependency.setId(null);
						itemJiraDependency.setSourceItemId(oldIdsMap.get(itemJiraDependency.getSourceItemId()));
					}
					if (PropertyValidator.isValid(itemJiraDependency.getTargetItemId())
							&& oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
						itemJiraDependency.setId(null);
						itemJiraDependency.setTargetItemId(oldIdsMap.get(itemJiraDependency.getTargetItemId()));
					}
					itemJiraDependencies.add(itemJiraDependency);
				}
			}
			// itemDuplicateOfMap maps old item ids to new ones, for the parent fix-up and for
			// copyObjectives.
			itemDuplicateOfMap.put(item.getDuplicateOfId(), item.getId());
		});
		if (PropertyValidator.isValid(itemJiraDependencies)) {
			List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists
					.partition(new ArrayList<>(itemJiraDependencies), 100);
			for (List<ItemJiraDependency> subSetItemJiraDependencies : subSetsItemJiraDependencies) {
				itemJiraDependencyRepository.save(subSetItemJiraDependencies);
				LOGGER.debug(" subSetItemJiraDependencies.... ".concat(" "));
			}
		}
		List<List<Item>> subSetsNewItems = Lists.partition(new ArrayList<>(newItems), 100);
		List<Item> tempNewItems = new ArrayList<>();
		for (List<Item> subSetNewItems : subSetsNewItems) {
			tempNewItems.addAll(itemRepository.save(subSetNewItems));
			LOGGER.debug(" subSetNewItems.... ".concat(" "));
		}
		newItems = tempNewItems;

		// A story's parent can only be pointed at the copied feature after the save, so those
		// stories are saved a second time.
		List<Item> itemsWithParent = new ArrayList<>();
		int ind = 0;
		for (Item item : newItems) {
			if (Item.USER_STORY.equals(item.getType()) && PropertyValidator.isValid(item.getParent())) {

				if (itemDuplicateOfMap.containsKey(item.getParent().getId())) {
					item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
					itemsWithParent.add(item);
				}
				LOGGER.debug(" Item.USER_STORY.equals(item.getType()) loop.... ".concat(" ") + ind++);
			}
		}

		List<List<Item>> subSetsItemsWithParent = Lists.partition(new ArrayList<>(itemsWithParent), 100);
		for (List<Item> subSetItemsWithParent : subSetsItemsWithParent) {
			itemRepository.save(subSetItemsWithParent);
			LOGGER.debug(" subSetItemsWithParent.... ".concat(" "));
		}
		newSessionBoard.copyObjectives(itemDuplicateOfMap);

		// The old board is parented to the new one and locked, other boards under the old one are
		// re-parented, and the session's active board is switched. The new board is then saved
		// again with its copied objectives.
		customRepository.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
		customRepository.lockSessionBoard(savedSessionBoard.getId(), true);
		customRepository.updateSessionBoardsParent(boardId, newSessionBoard.getId());
		customRepository.updateActiveSessionBoard(newSessionBoard.getSession().getId(), newSessionBoard.getId());
		newSessionBoard = sessionBoardRepository.save(newSessionBoard);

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

	/**
	 * Changes the state of a session board on a background thread through the
	 * state change service and reports the result through the poll based
	 * response and a push message.
	 */
	@RequestMapping("/changeStateNew")
	@ResponseBody
	public ResponseEntity<Object> changeStateNew(@RequestBody String request) {
		// The work runs on a new thread, and the response is always "success" before any copying
		// happens. The real outcome reaches the caller only through the poll response stored under
		// requestId and, on success, a push message.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Gson gson = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> reqbody = gson.fromJson(request, T.getType());
				// metaMap and requestId must be JSON strings, or the casts throw inside the thread
				// and no response is ever recorded.
				String metaMap = ((String) reqbody.get("metaMap"));
				String requestId = (String) reqbody.get("requestId");
				HashMap<String, Object> responseObject = stateChangeService.changeBoardState(reqbody);
				Boolean sucess = (Boolean) responseObject.get("success");
				String newStateId = (String) responseObject.get("newStateId");
				String newSessionBoard = (String) responseObject.get("newSessionBoard");
				String currentSessionBoard = (String) responseObject.get("currentSessionBoard");

				// The service must return a success entry, because a missing one fails on
				// unboxing.
				if (sucess) {
					JSONObject pushJson = new JSONObject();
					pushJson.put("type", "Board");
					pushJson.put("newStateId", newStateId);
					pushJson.put("newBoardId", newSessionBoard);
					pushJson.put("metaMap", metaMap);
					pushJson.put("success", true);
					try {
						// The poll response and the push are tried separately, so a failure in one
						// does not stop the other.
						KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
					try {
						PushSender.sendMsg(pushJson.toString());
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				} else {
					AlmError almerr = (AlmError) responseObject.get("error");

					JSONObject pushJson = new JSONObject();
					pushJson.put("success", false);
					pushJson.put("metaMap", metaMap);
					if (PropertyValidator.isValid(almerr)) {
						pushJson.put("error", gson.toJson(almerr));
					}
					try {
						KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
					} catch (Exception je) {
						LOGGER.error(StringUtils.getTraceString(je));
					}

				}

			}
		}).start();
		return new ResponseEntity("success", HttpStatus.OK);
	}

}
