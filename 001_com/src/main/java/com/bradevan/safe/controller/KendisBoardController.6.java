package com.bradevan.safe.controller;
import com.google.common.collect.Lists;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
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

@org.springframework.web.bind.annotation.RestController
@RequestMapping(value = "/kb")
public class KendisBoardController {

	private static final Logger LOGGER = LoggerFactory.getLogger(KendisBoardController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private RiskRepository riskRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private PiJourneyService piJourneyService;

	protected Item item = null;

	@RequestMapping(value = "/changeState")
	public @ResponseBody ResponseEntity<Object> changeState(@RequestBody SessionBoard requestBoard) {
		HashMap<String, Object> responseJson = new HashMap<>();
		String boardId = requestBoard.getId();
		String stateId = requestBoard.getState().getId();
		SessionBoard savedSessionBoard = null;
		List<SessionBoard> sessionBoards = new ArrayList<>();
		savedSessionBoard = sessionBoardRepository.findOne(boardId);
		SessionBoard newSessionBoard = new SessionBoard();
		// For step less state change
		if (!PropertyValidator.isValid(savedSessionBoard.getState())) {
			savedSessionBoard.setState(new State(stateId));
			sessionBoardRepository.save(savedSessionBoard);
			responseJson.put("sessionBoard", savedSessionBoard);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}

		try {

			List<Team> newTeams = savedSessionBoard.getTeams();
			List<Container> newContainers = savedSessionBoard.getContainers();
			List<ItemLink> newItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionSourceItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionTargetItemLinks = new ArrayList<ItemLink>();
			List<Item> newItems = new ArrayList<Item>();
			List<TeamContainer> newTeamContainers = new ArrayList<TeamContainer>();
			List<String> containerIds = new ArrayList<String>();
			Map<String, String> containerIdsMap = new HashMap<String, String>();
			sessionBoards.add(savedSessionBoard);

			List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);

			for (Item item : items) {
				List<TeamContainer> teamContainers = item.getTeamContainers();
				if (PropertyValidator.isValid(teamContainers)) {
					for (TeamContainer tc : teamContainers) {
						if (PropertyValidator.isValid(tc)) {
							Optional<TeamContainer> duplicateTca = newTeamContainers.stream()
									.filter(x -> tc.getId().equals(x.getId())).findFirst();
							if (!duplicateTca.isPresent()) {
								newTeamContainers.add(tc);
							}
						}
					}
				}

				List<ItemLink> itemLinks = item.getItemLinks();

				List<ItemLink> solutionSourceItemLinks = item.getSolutionSourceItemLinks();
				List<ItemLink> solutionTargetItemLinks = item.getSolutionTargetItemLinks();

				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						newItemLinks.add(itemLink);
					}
				}
				if (PropertyValidator.isValid(solutionSourceItemLinks)) {
					for (ItemLink itemLink : solutionSourceItemLinks) {
						newSolutionSourceItemLinks.add(itemLink);
					}
				}
				if (PropertyValidator.isValid(solutionTargetItemLinks)) {
					for (ItemLink itemLink : solutionTargetItemLinks) {
						newSolutionTargetItemLinks.add(itemLink);
					}
				}
			}

			newContainers.forEach(f -> {
				String newContainerId = ObjectId.get().toString();
				containerIds.add(f.getId());
				containerIdsMap.put(f.getId(), newContainerId);
				f.setDuplicateOfId(f.getId());
				if (!PropertyValidator.isValid(f.getOriginItemId())) {
					f.setOriginItemId(f.getId());
				}
				f.setId(newContainerId);
			});

			// Risks Linked to Board
			RiskRegister riskRegiter = savedSessionBoard.getSession().getRiskRegister();
			if (PropertyValidator.isValid(riskRegiter)) {
				List<Risk> risks = riskRepository.findByRiskRegister(riskRegiter);
				if (PropertyValidator.isValid(risks)) {
					ArrayList<Risk> risksToSave = new ArrayList<Risk>();
					for (Risk risk : risks) {
						if (PropertyValidator.isValid(risk.getBoardSprints())) {
							risk.getBoardSprints().forEach(bs -> {
								String newSprintId = containerIdsMap.get(bs.getSprintId());
								if (PropertyValidator.isValid(newSprintId)) {
									bs.setSprintId(newSprintId);
									risksToSave.add(risk);
								}
							});
						}
					}

					if (PropertyValidator.isValid(risksToSave)) {
						riskRepository.save(risksToSave);
					}
				}

			}

			List<ItemLink> solutionEpicItemsLinks = itemLinkRepository
					.findBySourceContainerIdInOrTargetContainerIdInAndSolutionIdExists(containerIds, containerIds, true);

			// Update New TeamContainers
			List<TeamContainer> modTeamContainers = new ArrayList<TeamContainer>();
			for (TeamContainer tc : newTeamContainers) {
				if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(tc.getContainer())
						&& PropertyValidator.isValid(tc.getContainer().getId())) {
					for (Container newContainer : newContainers) {
						if (tc.getContainer().getId().equals(newContainer.getDuplicateOfId())) {
							tc.setContainer(newContainer);
						}
					}
					modTeamContainers.add(tc);
				}
			}

			modTeamContainers.forEach(f -> {
				f.setDuplicateOfId(f.getId());
				if (!PropertyValidator.isValid(f.getOriginItemId())) {
					f.setOriginItemId(f.getId());
				}
				f.setId(ObjectId.get().toString());
			});

			HashMap<String, String> userstoryIdsMap = new HashMap<String, String>();
			HashMap<String, String> featureIdsMap = new HashMap<String, String>();

			// Update New Item Links
			List<ItemLink> newItemLinksNotNullList = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionItemLinksNotNullList = new ArrayList<ItemLink>();
			for (ItemLink itemLink : newItemLinks) {
				if (itemLink != null) {

					Optional<TeamContainer> srcTc = modTeamContainers.stream()
							.filter(x -> itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId())).findFirst();

					Optional<TeamContainer> targetTc = modTeamContainers.stream()
							.filter(x -> itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId())).findFirst();

					if (srcTc.isPresent()) {
						itemLink.setSourceTeamContainerId(srcTc.get().getId());
					}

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

					if (targetTc.isPresent()) {
						itemLink.setTargetTeamContainerId(targetTc.get().getId());
					}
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
					itemLink.setOriginItemId(
							itemLink.getOriginItemId() == null ? itemLink.getId() : itemLink.getOriginItemId());
					itemLink.setDuplicateOfId(itemLink.getId());
					itemLink.setId(ObjectId.get().toString());
					itemLink.setSessionBoardId(newSessionBoard.getId());
					newItemLinksNotNullList.add(itemLink);
				}
			}

			HashMap<String, ItemLink> solutionLinkMap = new HashMap<>();

			// Update New Solution Source Item Links
			for (ItemLink itemLink : newSolutionSourceItemLinks) {
				if (itemLink != null) {
					if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
						if (featureIdsMap.containsKey(itemLink.getSourceItemId())) {
							itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));
						} else {
							String newItemId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getSourceItemId(), newItemId);
							itemLink.setSourceItemId(newItemId);
						}
						// id of source is not modified
						solutionLinkMap.put(itemLink.getId(), itemLink);
					}
					newSolutionItemLinksNotNullList.add(itemLink);
				}
			}

			// Update New Solution Target ItemLinks
			for (ItemLink _itemLink : newSolutionTargetItemLinks) {
				ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
				if (itemLink == null) {
					itemLink = _itemLink;
				}
				if (itemLink != null) {
					if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
						if (featureIdsMap.containsKey(itemLink.getTargetItemId())) {
							itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
						} else {
							String newItemId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getTargetItemId(), newItemId);
							itemLink.setTargetItemId(newItemId);
						}
					}
					if (!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId()))) {
						newSolutionItemLinksNotNullList.add(itemLink);
					}
				}
			}

			// Update New Container Links
			for (ItemLink _itemLink : solutionEpicItemsLinks) {
				ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
				if (itemLink == null) {
					itemLink = _itemLink;
				}
				if (itemLink != null) {
					boolean linkUpdated = false;
					if (PropertyValidator.isValid(itemLink.getSourceContainerId())
							&& containerIdsMap.containsKey(itemLink.getSourceContainerId())) {
						itemLink.setSourceContainerId(containerIdsMap.get(itemLink.getSourceContainerId()));
						linkUpdated = true;
					}
					if (PropertyValidator.isValid(itemLink.getTargetContainerId())
							&& containerIdsMap.containsKey(itemLink.getTargetContainerId())) {
						itemLink.setTargetContainerId(containerIdsMap.get(itemLink.getTargetContainerId()));
						linkUpdated = true;

					}
					if (!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId())) && linkUpdated) {
						newSolutionItemLinksNotNullList.add(itemLink);
						solutionLinkMap.put(itemLink.getId(), itemLink);
					}
				}
			}
			solutionLinkMap = null;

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
			newSessionBoard.setCreatedOn(new Date());
			newSessionBoard.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
			newSessionBoard.setId(ObjectId.get().toString());
			List<ItemSyncMapper> mappers = null;
			if (savedSessionBoard.getSession().getAlmEnabled()) {
				mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);
				if (PropertyValidator.isValid(mappers)) {
					for (ItemSyncMapper itemSyncMapper : mappers) {
						itemSyncMapper.setSessionBoard(newSessionBoard);

						Optional<Container> container = newContainers.stream()
								.filter(x -> itemSyncMapper.getContainer().getId().equals(x.getDuplicateOfId()))
								.findFirst();
						if (container.isPresent()) {
							itemSyncMapper.setContainer(container.get());
						}
					}
				}
			}

			List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository
					.findBySessionBoardId(savedSessionBoard.getId());
			tsvList.forEach(f -> f.setDuplicateOfId(f.getId()));
			for (TeamSprintVelocity newTsv : tsvList) {

				Optional<Container> container = newContainers.stream()
						.filter(x -> newTsv.getSprintId().equals(x.getDuplicateOfId())).findFirst();
				if (container.isPresent()) {
					newTsv.setSprintId(container.get().getId());
				}
				newTsv.setId(ObjectId.get().toString());
				newTsv.setSessionBoardId(newSessionBoard.getId());
			}

			// Update New Items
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

			// Team sprint dependency limits: point them to the new sprints
			List<TeamSprintDependencyLimit> dependencyLimit = TeamSprintDependencyLimitRepository
					.findBySessionId(savedSessionBoard.getSession().getId());
			if (PropertyValidator.isValid(dependencyLimit)) {
				for (TeamSprintDependencyLimit teamSprintLimit : dependencyLimit) {

					Optional<Container> container = newContainers.stream()
							.filter(x -> teamSprintLimit.getSprintId().equals(x.getDuplicateOfId())).findFirst();
					if (container.isPresent()) {
						teamSprintLimit.setSprintId(container.get().getId());
					}

				}
				TeamSprintDependencyLimitRepository.save(dependencyLimit);
			}

			List<Item> itemsWithParent = new ArrayList<Item>();

			List<ItemJiraDependency> itemJiraDependencies = new ArrayList<ItemJiraDependency>();

			Map<String, String> oldIdsMap = new HashMap<String, String>();

			Map<String, String> itemDuplicateOfMap = new HashMap<String, String>();
			for (Item item : newItems) {

				String newItemId = ObjectId.get().toString();
				oldIdsMap.put(item.getId(), newItemId);
				item.setDuplicateOfId(item.getId());
				if (!PropertyValidator.isValid(item.getOriginItemId())) {
					item.setOriginItemId(item.getId());
				}

				if (Item.USER_STORY.equals(item.getType())) {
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
				item.setSuspendActivity(true);
				itemDuplicateOfMap.put(item.getDuplicateOfId(), item.getId());
			}

			int ind = 0;

			for (Item item : newItems) {

				if (Item.USER_STORY.equals(item.getType()) && PropertyValidator.isValid(item.getParent())
						&& itemDuplicateOfMap.containsKey(item.getParent().getId())) {
					item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
					itemsWithParent.add(item);
				}

				if (PropertyValidator.isValid(item.getJiraDependencies())) {
					for (ItemJiraDependency itemJiraDependency : item.getJiraDependencies()) {

						if (!PropertyValidator.isValid(itemJiraDependency)) {
							continue;
						}
						itemJiraDependency.setSessionBoardId(newSessionBoard.getId());
						String depId = itemJiraDependency.getId();

						if (depId.equals("604a0b98efca94129bd486b2") || depId.equals("")) {
							depId = "";
						}
						itemJiraDependency.setOriginItemId(itemJiraDependency.getOriginItemId() == null
								? itemJiraDependency.getId() : itemJiraDependency.getOriginItemId());
						itemJiraDependency.setDuplicateOfId(itemJiraDependency.getId());

						if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId())
								&& oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
							itemJiraDependency.setId(ObjectId.get().toString());
							itemJiraDependency.setSourceItemId(oldIdsMap.get(itemJiraDependency.getSourceItemId()));
						}

						if (PropertyValidator.isValid(itemJiraDependency.getTargetItemId())
								&& oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
							itemJiraDependency.setId(ObjectId.get().toString());
							itemJiraDependency.setTargetItemId(oldIdsMap.get(itemJiraDependency.getTargetItemId()));
						}
						itemJiraDependencies.add(itemJiraDependency);
					}
				}

			}

			newSessionBoard.copyObjectives(itemDuplicateOfMap);

			// UPDATE LinkedItemsById MAP OF RISK
			RiskRegister linkedRiskRegister = savedSessionBoard.getSession().getRiskRegister();
			List<Risk> linkedRisks = null;
			if (PropertyValidator.isValid(linkedRiskRegister) && PropertyValidator.isValid(linkedRiskRegister.getId())) {
				linkedRisks = riskRepository.findAllByRiskRegisterId(linkedRiskRegister.getId());
				for (Risk risk : linkedRisks) {
					List<String> linkedItemIds = risk.getLinkedItemsIds();
					if (PropertyValidator.isValid(linkedItemIds)) {
						for (int i = 0; i < linkedItemIds.size(); i++) {
							if (linkedItemIds.get(i) != null && itemDuplicateOfMap != null
									&& itemDuplicateOfMap.get(linkedItemIds.get(i)) != null
									&& risk.getLinkedItemsById() != null
									&& risk.getLinkedItemsById().get(linkedItemIds.get(i)) != null) {
								HashMap<String, Object> linkedItemById = (HashMap<String, Object>) risk
										.getLinkedItemsById().get(linkedItemIds.get(i));
								risk.getLinkedItemsById().remove(linkedItemIds.get(i));
								linkedItemIds.set(i, itemDuplicateOfMap.get(linkedItemIds.get(i)));
								risk.getLinkedItemsById().put(linkedItemIds.get(i), linkedItemById);
							}

						}
					}
				}
			}

			if ((PropertyValidator.isValid(linkedRisks))) {
				List<List<Risk>> subSetsLinkedRisks = Lists.partition(new ArrayList<Risk>(linkedRisks), 100);
				List<Risk> tempLinkedRisks = new ArrayList<Risk>();
				for (List<Risk> subSetLinkedRisks : subSetsLinkedRisks) {
					tempLinkedRisks.addAll(riskRepository.save(subSetLinkedRisks));
					LOGGER.debug(" subSetsLinkedRisks ....  ");

				}
			}

			piJourneyService.changeState(requestBoard, newSessionBoard, containerIdsMap);

			// Saving the Data

			if (PropertyValidator.isValid(newContainers)) {

				newContainers = containerRepository.save(newContainers);
			}
			if (PropertyValidator.isValid(modTeamContainers)) {
				List<List<TeamContainer>> subSetsModTeamContainers = Lists
						.partition(new ArrayList<TeamContainer>(modTeamContainers), 100);
				List<TeamContainer> tempModTeamContainers = new ArrayList<TeamContainer>();
				for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
					tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));

					LOGGER.debug(" subSetModTeamContainer....  ");

				}
				modTeamContainers = tempModTeamContainers;
			}

			if (PropertyValidator.isValid(newItemLinksNotNullList)) {
				List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists
						.partition(new ArrayList<ItemLink>(newItemLinksNotNullList), 100);
				for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
					itemLinkRepository.save(subSetNewItemLinksNotNullList);
					LOGGER.debug(" subSetNewItemLinksNotNullList....  ");

				}
			}

			if (PropertyValidator.isValid(newSolutionItemLinksNotNullList)) {
				List<List<ItemLink>> subSetsNewSolutionSourceItemLinksNotNullList = Lists
						.partition(new ArrayList<ItemLink>(newSolutionItemLinksNotNullList), 100);
				for (List<ItemLink> subSetNewSolutionSourceItemLinksNotNullList : subSetsNewSolutionSourceItemLinksNotNullList) {
					itemLinkRepository.save(subSetNewSolutionSourceItemLinksNotNullList);
					LOGGER.debug(" subSetNewSolutionSourceItemLinksNotNullList....  ");
				}
			}

			newSessionBoard = sessionBoardRepository.save(newSessionBoard);

			if (PropertyValidator.isValid(mappers)) {
				List<List<ItemSyncMapper>> subSetsMappers = Lists.partition(new ArrayList<ItemSyncMapper>(mappers),
						100);
				for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
					itemSyncMapperRepository.save(subSetMappers);
					LOGGER.debug(" subSetMappers....  ");

				}
			}

			if (PropertyValidator.isValid(tsvList)) {
				List<List<TeamSprintVelocity>> subSetsTSVList = Lists
						.partition(new ArrayList<TeamSprintVelocity>(tsvList), 100);
				for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
					teamSprintVelocityRepository.save(subSetTSVList);
					LOGGER.debug(" subSetTSVList....  ");

				}
			}

			if (PropertyValidator.isValid(itemJiraDependencies)) {
				List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists
						.partition(new ArrayList<ItemJiraDependency>(itemJiraDependencies), 100);
				for (List<ItemJiraDependency> subSetItemJiraDependencies : subSetsItemJiraDependencies) {
					itemJiraDependencyRepository.save(subSetItemJiraDependencies);

					LOGGER.debug(" subSetItemJiraDependencies....  ");
				}
			}

			if (PropertyValidator.isValid(newItems)) {
				List<List<Item>> subSetsNewItems = Lists.partition(new ArrayList<Item>(newItems), 100);
				List<Item> tempNewItems = new ArrayList<Item>();
				for (List<Item> subSetNewItems : subSetsNewItems) {
					tempNewItems.addAll(itemRepository.save(subSetNewItems));
					LOGGER.debug(" subSetNewItems....  ");
				}
			}

			if (PropertyValidator.isValid(itemsWithParent)) {
				List<List<Item>> subSetsItemsWithParent = Lists.partition(new ArrayList<Item>(itemsWithParent), 100);
				for (List<Item> subSetItemsWithParent : subSetsItemsWithParent) {
					itemRepository.save(subSetItemsWithParent);
					LOGGER.debug(" subSetItemsWithParent....  ");
				}
			}

			customRepository.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
			// lock the old board
			customRepository.lockSessionBoard(savedSessionBoard.getId(), true);
			// save parent session id
			customRepository.updateSessionBoardsParent(boardId, newSessionBoard.getId());
			// update the sessions with latest/active Sessionboard
			customRepository.updateActiveSessionBoard(newSessionBoard.getSession().getId(), newSessionBoard.getId());

			// make sure to save latest changes
			newSessionBoard = sessionBoardRepository.save(newSessionBoard);

			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("type", "Board");
				pushJson.put("newStateId", stateId);
				pushJson.put("newBoardId", newSessionBoard.getId());
				pushJson.put("metaMap", requestBoard.getMetaMap());
				pushJson.put("push", "Self");
				PushSender.sendMsg(pushJson.toString());
				responseJson.put("sessionBoard", newSessionBoard);
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage(e.getMessage());
			almerr.setHttpErrorCode(400);

			return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
		}

	}

}
