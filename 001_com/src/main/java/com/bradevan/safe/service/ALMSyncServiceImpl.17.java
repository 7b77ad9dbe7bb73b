package com.bradevan.safe.service;
import com.google.common.collect.Lists;
import com.bradevan.exception.BradevanJiraException;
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
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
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
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

// Service that syncs ALM data when a session board changes state. A state change
// duplicates the board, its containers, items, links, risks and sync records, then saves
// them and updates the session lock and active board references.
@Component(value="ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService
{

	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Autowired
	private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;
	
	@Autowired
	private ContainerRepository containerRepository;
	
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	
	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;
	
	@Autowired
	private TeamContainerRepository teamContainerRepository;
	
	@Autowired
	private ItemLinkRepository itemLinkRepository;
	
	@Autowired
	private RiskRepository riskRepository;
	
	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;  


	@Autowired
	private PlanService planService;
	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	
	
	/**
	 * Copies the board and everything attached to it under new ids, saves the copy and makes it
	 * the session's active board. Every path returns null, so callers learn of the new board only
	 * from the push message.
	 */
	public SessionBoard changeState(SessionBoard requestBoard) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>(); 
		/******************************************************************************************
		
		Limitations
		
		1. This approach reads data from a board and after making changes to a copy inserts a new copy of the data as a new board,
		so all the data manipulation on the board object or dependent items must happen on the base board. 
		
		2. Any changes made to the items while this method has not yet completed will be localized to the older board
		and not the newer board.
		
		******************************************************************************************/
		
		String boardId = requestBoard.getId();
		// Only the id, state and metaMap come from the request. Everything else is read from the
		// stored board.
		String stateId = requestBoard.getState().getId();
		SessionBoard savedSessionBoard = null;
		List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
		// If no board has this id, the first dereference inside the try throws, the catch logs it,
		// and nothing is saved.
		savedSessionBoard = sessionBoardRepository.findOne(boardId);
		SessionBoard newSessionBoard = new SessionBoard();
		// Drawn up front so links, velocities and dependencies can carry the new board id before
		// the board is saved.
		newSessionBoard.setId(ObjectId.get().toString());

		try {
			
			String currentSessionId = savedSessionBoard.getSession().getId();
			List<Team> newTeams = savedSessionBoard.getTeams();
			List<Container> newContainers = savedSessionBoard.getContainers();
			
			List<ItemLink> newItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionSourceItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionTargetItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionItemLinks = new ArrayList<ItemLink>();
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
							// Several items can share a team container. Without this dedupe by id,
							// the same one would get a new id twice.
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

				if(PropertyValidator.isValid(itemLinks)) {
					for(ItemLink itemLink: itemLinks) {
						newItemLinks.add(itemLink);
					}
				}

				if(PropertyValidator.isValid(solutionSourceItemLinks)) {
					for(ItemLink itemLink: solutionSourceItemLinks) {
						newSolutionSourceItemLinks.add(itemLink);
					}
				}

				if(PropertyValidator.isValid(solutionTargetItemLinks)) {
					for(ItemLink itemLink: solutionTargetItemLinks) {
						newSolutionTargetItemLinks.add(itemLink);
					}
				}
			}
			// Containers are mutated in place, so the stored board's objects become the copy.
			// duplicateOfId keeps the old id for later matching. originItemId is set only on the
			// first copy, so chains keep the first ancestor. containerIds holds the old ids for
			// the link query below.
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
			// Risk sprint references move from old to new container ids. A risk is queued once for
			// each sprint remapped, so it can appear more than once.
			RiskRegister riskRegiter = savedSessionBoard.getSession().getRiskRegister();
			
			if(PropertyValidator.isValid(riskRegiter)) {
				List<Risk> risks = riskRepository.findByRiskRegister(riskRegiter);
				if(PropertyValidator.isValid(risks)) {
					ArrayList<Risk>risksToSave = new ArrayList<Risk>();
					for(Risk risk: risks) {
						if(PropertyValidator.isValid(risk.getBoardSprints())) {
						risk.getBoardSprints().forEach(bs->{
							String newSprintId = containerIdsMap.get(bs.getSprintId());
							if(PropertyValidator.isValid(newSprintId)) {
							bs.setSprintId(newSprintId);
							risksToSave.add(risk);
							}
							});	
						}}
					if(PropertyValidator.isValid(risksToSave))
						riskRepository.save(risksToSave);
				}				
		}			
			// Queried with the pre-copy container ids, which stored links still reference.
			List<ItemLink> solutionEpicItemsLinks = itemLinkRepository.findBySourceContainerIdInOrTargetContainerIdInAndSolutionIdExists(containerIds, containerIds, true);
			List<TeamContainer> modTeamContainers = new ArrayList<TeamContainer>();
			// Team containers whose container or container id is missing are left out of the copy.
			// The rest point at the new container whose duplicateOfId equals their old container
			// id.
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

			// New ids are assigned only after container matching, because links below match team
			// containers by duplicateOfId.
			modTeamContainers.forEach(f -> {
				f.setDuplicateOfId(f.getId());
				if (!PropertyValidator.isValid(f.getOriginItemId())) {
					f.setOriginItemId(f.getId());
				}
				f.setId(ObjectId.get().toString());
			});
			
			// Old item id to new id, reserved lazily while links are rewired. Items later take
			// these ids, so a link and its item agree: if a link's source user story "A" gets new
			// id "N", item "A" is saved as "N".
			HashMap<String, String> userstoryIdsMap = new HashMap<String, String>();
			HashMap<String, String> featureIdsMap = new HashMap<String, String>();

			List<ItemLink> newItemLinksNotNullList = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionItemLinksNotNullList = new ArrayList<ItemLink>();
			for(ItemLink itemLink : newItemLinks) {

				// A link's item ids are remapped only on a side whose team container was copied.
				// Every non-null link gets a new id and the new board id.
				if(itemLink != null) {
					Optional<TeamContainer> srcTc = modTeamContainers.stream()
							.filter(x -> (itemLink.getSourceTeamContainerId()!=null && itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId()))).findFirst();

					Optional<TeamContainer> targetTc = modTeamContainers.stream()
							.filter(x -> (itemLink.getTargetTeamContainerId()!=null && itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId()))).findFirst();

					// Update item link
					if(srcTc.isPresent() ) {
						itemLink.setSourceTeamContainerId(srcTc.get().getId());
						if(PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
							if(userstoryIdsMap.containsKey(itemLink.getSourceUserStoryId())) {
								itemLink.setSourceUserStoryId(userstoryIdsMap.get(itemLink.getSourceUserStoryId()));
							} else {
								String newUserStoryId = ObjectId.get().toString();
								userstoryIdsMap.put(itemLink.getSourceUserStoryId(), newUserStoryId);
								itemLink.setSourceUserStoryId(newUserStoryId);
							}
						}
						
						if(PropertyValidator.isValid(itemLink.getSourceItemId())) {
							if(featureIdsMap.containsKey(itemLink.getSourceItemId())) {
								itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));
							} else {
								String newItemId = ObjectId.get().toString();
								featureIdsMap.put(itemLink.getSourceItemId(), newItemId);
								itemLink.setSourceItemId(newItemId);
							}
						}
					} 
					if(targetTc.isPresent()) {
						itemLink.setTargetTeamContainerId(targetTc.get().getId());
						if(PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
							if(userstoryIdsMap.containsKey(itemLink.getTargetUserStoryId())) {
								itemLink.setTargetUserStoryId(userstoryIdsMap.get(itemLink.getTargetUserStoryId()));
							} else {
								String newUserStoryId = ObjectId.get().toString();
								userstoryIdsMap.put(itemLink.getTargetUserStoryId(), newUserStoryId);
								itemLink.setTargetUserStoryId(newUserStoryId);
							}
						}
						
						if(PropertyValidator.isValid(itemLink.getTargetItemId())) {
							if(featureIdsMap.containsKey(itemLink.getTargetItemId())) {
								itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
							} else {
								String newItemId = ObjectId.get().toString();
								featureIdsMap.put(itemLink.getTargetItemId(), newItemId);
								itemLink.setTargetItemId(newItemId);
							}
						}
					}
					// Keeps the first ancestor's id across repeated copies.
					itemLink.setOriginItemId(itemLink.getOriginItemId() == null ? itemLink.getId() : itemLink.getOriginItemId());
					itemLink.setDuplicateOfId(itemLink.getId());
					itemLink.setSessionBoardId(newSessionBoard.getId());
					itemLink.setId(ObjectId.get().toString());
					
					newItemLinksNotNullList.add(itemLink);
				}
			}

			// Keyed by link id. Solution links keep their ids through these passes, so a link seen
			// in the source, target and epic passes is one object, remapped on each side and added
			// to the save list once.
			HashMap<String, ItemLink> solutionLinkMap = new HashMap<String, ItemLink>();
			for(ItemLink itemLink : newSolutionSourceItemLinks) {
				if(itemLink != null) {
					if(PropertyValidator.isValid(itemLink.getSourceItemId())) {
						if(featureIdsMap.containsKey(itemLink.getSourceItemId())) {
							itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));
						} else {
							String newItemId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getSourceItemId(), newItemId);
							itemLink.setSourceItemId(newItemId);
						}
						solutionLinkMap.put(itemLink.getId(), itemLink);
					}
					newSolutionItemLinksNotNullList.add(itemLink);
				}
			}

			for(ItemLink _itemLink : newSolutionTargetItemLinks) {
				// Reuse the instance already remapped in the source pass so both remaps land on
				// the same object.
				ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
				if(itemLink == null) itemLink = _itemLink;
				if(itemLink != null) {
					if(PropertyValidator.isValid(itemLink.getTargetItemId())) {
						if(featureIdsMap.containsKey(itemLink.getTargetItemId())) {
							itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
						} else {
							String newItemId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getTargetItemId(), newItemId);
							itemLink.setTargetItemId(newItemId);
						}
					}

					if(!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId())) ) {
						newSolutionItemLinksNotNullList.add(itemLink);
						solutionLinkMap.put(itemLink.getId(), itemLink);
					}
				}
			}

			// Epic links are added only if one of their container ids moved to a new container.
			// Solution links are saved under their existing ids, not as copies.
			for(ItemLink _itemLink : solutionEpicItemsLinks) {
				ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
				if(itemLink == null) itemLink = _itemLink;
				
				if(itemLink != null) {
					boolean linkUpdated = false;
					if(PropertyValidator.isValid(itemLink.getSourceContainerId())) {
						if(containerIdsMap.containsKey(itemLink.getSourceContainerId())) {
							itemLink.setSourceContainerId(containerIdsMap.get(itemLink.getSourceContainerId()));
							linkUpdated = true;
						} 
					}

					if(PropertyValidator.isValid(itemLink.getTargetContainerId())) {
						if(containerIdsMap.containsKey(itemLink.getTargetContainerId())) {
							itemLink.setTargetContainerId(containerIdsMap.get(itemLink.getTargetContainerId()));
							linkUpdated = true;
						}

					}
					
					if(!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId())) && linkUpdated) {
						newSolutionItemLinksNotNullList.add(itemLink);
						solutionLinkMap.put(itemLink.getId(), itemLink);
					}
				}
			}
			
			solutionLinkMap = null;
			
			// A null isFinal counts as not final, so the board stays OPEN.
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
			// Requires a logged-in user in the current context, or the catch below handles the
			// exception.
			newSessionBoard.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
			
			
			List<ItemSyncMapper> mappers = null;
			// Boolean.TRUE.equals treats a null flag as disabled. Mappers keep their ids and are
			// moved onto the new board; each must have a container.
			if (Boolean.TRUE.equals(savedSessionBoard.getSession().getAlmEnabled())) {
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
			
			// duplicateOfId is set before the id is replaced. Sprint ids move to the matching new
			// container.
			List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository.findBySessionBoardId(savedSessionBoard.getId());
			tsvList.forEach(f -> {
				f.setDuplicateOfId(f.getId());
			});
			for (TeamSprintVelocity newTsv : tsvList) {
				Optional<Container> container = newContainers.stream()
						.filter(x -> newTsv.getSprintId().equals(x.getDuplicateOfId()))
						.findFirst();
				if (container.isPresent()) {
					newTsv.setSprintId(container.get().getId());
				}
				newTsv.setId(ObjectId.get().toString());
				newTsv.setSessionBoardId(newSessionBoard.getId());
			}
			
			List<SessionBoard> newSessionBoardList = new ArrayList<SessionBoard>();
			newSessionBoardList.add(newSessionBoard);


			// Team containers collected above are the same objects that got new ids at the earlier
			// reassignment, so they already match. This loop catches other instances carrying the
			// same old id, which the dedupe by id skipped.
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
				// Each item now belongs to the new board alone.
				item.setSessionBoards(newSessionBoardList);
				newItems.add(item);
			}
			
			// Limits are found by session, not board, and saved under their existing ids. Limits
			// whose sprint was not copied keep the old sprint id.
			List<TeamSprintDependencyLimit> dependencyLimit = TeamSprintDependencyLimitRepository.findBySessionId(savedSessionBoard.getSession().getId());
			if(PropertyValidator.isValid(dependencyLimit)){
				for (TeamSprintDependencyLimit teamSprintLimit : dependencyLimit) {
					Optional<Container> container = newContainers.stream()
							.filter(x ->  teamSprintLimit!=null && teamSprintLimit.getSprintId()!=null && teamSprintLimit.getSprintId().equals(x.getDuplicateOfId()))
							.findFirst();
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
			// A new id is drawn on every pass but used only when no link reserved one. User
			// stories look in the user story map, all other types in the feature map. oldIdsMap
			// and itemDuplicateOfMap both end up as old id to final new id.
			for (Item item : newItems) {
				String newItemId = ObjectId.get().toString();
				oldIdsMap.put(item.getId(), newItemId);
				item.setDuplicateOfId(item.getId());
				if (!PropertyValidator.isValid(item.getOriginItemId())) {
					item.setOriginItemId(item.getId());
				}
				if (Item.USER_STORY.equals(item.getType())) {
					if(userstoryIdsMap.containsKey(item.getId())) {
						oldIdsMap.put(item.getId(), userstoryIdsMap.get(item.getId()));
						item.setId(userstoryIdsMap.get(item.getId()));
					} else {
						oldIdsMap.put(item.getId(), newItemId);
						item.setId(newItemId);
					}
				} else {
					if(featureIdsMap.containsKey(item.getId())) {
						oldIdsMap.put(item.getId(), featureIdsMap.get(item.getId()));
						item.setId(featureIdsMap.get(item.getId()));
					} else {
						oldIdsMap.put(item.getId(), newItemId);
						item.setId(newItemId);
					}
				}
				
				item.setSuspendActivity(true);
				itemDuplicateOfMap.put(item.getDuplicateOfId(), item.getId());
			}
			int ind=0;
			for (Item item : newItems) {
				// Only user stories whose parent was also copied are reparented, to a stub holding
				// just the new parent id.
				if (Item.USER_STORY.equals(item.getType()) && PropertyValidator.isValid(item.getParent()) && itemDuplicateOfMap.containsKey(item.getParent().getId())) {
					item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
					itemsWithParent.add(item);
				}
				if (PropertyValidator.isValid(item.getJiraDependencies())) {
					// A dependency gets a new id only when one of its ends was remapped; otherwise
					// it keeps its id. Every one is moved to the new board.
					for (ItemJiraDependency itemJiraDependency : item.getJiraDependencies()) {
						if (PropertyValidator.isValid(itemJiraDependency)) {
							if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId()) && oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
								itemJiraDependency.setId(ObjectId.get().toString());
								itemJiraDependency.setSourceItemId(
										oldIdsMap.get(itemJiraDependency.getSourceItemId()));
							}
							if (PropertyValidator.isValid(itemJiraDependency.getTargetItemId()) && oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
								itemJiraDependency.setId(ObjectId.get().toString());
								itemJiraDependency.setTargetItemId(
										oldIdsMap.get(itemJiraDependency.getTargetItemId()));
							}
							itemJiraDependency.setSessionBoardId(newSessionBoard.getId());
							itemJiraDependencies.add(itemJiraDependency);
						}
					}
				}
			}

			// Objective references move to the new item ids.
			newSessionBoard.copyObjectives(itemDuplicateOfMap);
			///////  Risk update handler
			//Updating itemlinks of risk
			RiskRegister linkedRiskRegister = savedSessionBoard.getSession().getRiskRegister();
			List<Risk> linkedRisks = null;
			if(PropertyValidator.isValid(linkedRiskRegister) && PropertyValidator.isValid(linkedRiskRegister.getId()))
			{
				linkedRisks = riskRepository.findAllByRiskRegisterId(linkedRiskRegister.getId());
				///Updating linked items for risks
				for(Risk risk : linkedRisks)
				{
					// Each renamed id also moves its entry in linkedItemsById to the new key. The
					// value must be a HashMap for the cast.
					List<String> linkedItemIds = risk.getLinkedItemsIds();
							if (PropertyValidator.isValid(linkedItemIds)) {
									for (int i = 0; i < linkedItemIds.size(); i++) {
										if(linkedItemIds.get(i) != null  && itemDuplicateOfMap != null
									   && itemDuplicateOfMap.get(linkedItemIds.get(i))!=null && risk.getLinkedItemsById()!=null 
									   && risk.getLinkedItemsById().get(linkedItemIds.get(i))!=null)
										{
											HashMap<String , Object> linkedItemById =  (HashMap<String, Object>) risk.getLinkedItemsById().get(linkedItemIds.get(i));
											risk.getLinkedItemsById().remove(linkedItemIds.get(i));
											linkedItemIds.set(i, itemDuplicateOfMap.get(linkedItemIds.get(i)));
											risk.getLinkedItemsById().put(linkedItemIds.get(i), linkedItemById);
										}
									}
							}
				}

				//Saving linked items for risks
				if(PropertyValidator.isValid(linkedRisks))
				{
					// Saved in batches of 100. Lists.partition returns views, so each batch comes
					// from a copied list.
					List<List<Risk>> subSetsLinkedRisks = Lists.partition(new ArrayList<>(linkedRisks), 100);
					List<Risk> tempLinkedRisks = new ArrayList<>();
					for (List<Risk> subSetLinkedRisks : subSetsLinkedRisks) {
						tempLinkedRisks.addAll(riskRepository.save(subSetLinkedRisks));
						LOGGER.debug(" subSetsLinkedRisks ....  ");
					}
				}
				
			}

			LOGGER.debug(" Before stateChangeForBaseItems....  ");
			// Receives the old-to-new item id map before anything from the copy is saved.
			planService.stateChangeForBaseItems(oldIdsMap, currentSessionId);
			LOGGER.debug(" After stateChangeForBaseItems....  ");

			
			// Containers, team containers and links are saved before the board that refers to
			// them.
			if(PropertyValidator.isValid(newContainers)) {
				newContainers = containerRepository.save(newContainers);
			}
			
			if(PropertyValidator.isValid(modTeamContainers)) {
				List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<>(modTeamContainers), 100);
				List<TeamContainer> tempModTeamContainers = new ArrayList<>();
				for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
					tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
					LOGGER.debug(" subSetModTeamContainer....  ");
				}
				modTeamContainers=tempModTeamContainers;
			}
			
			if(PropertyValidator.isValid(newItemLinksNotNullList)) {
				List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<>(newItemLinksNotNullList), 100);
				for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
					itemLinkRepository.save(subSetNewItemLinksNotNullList);
					LOGGER.debug(" subSetNewItemLinksNotNullList....  ");
				}
			}
			
			if(PropertyValidator.isValid(newSolutionItemLinksNotNullList)) {
				List<List<ItemLink>> subSetsNewSolutionSourceItemLinksNotNullList = Lists.partition(new ArrayList<>(newSolutionItemLinksNotNullList), 100);
				for (List<ItemLink> subSetNewSolutionSourceItemLinksNotNullList : subSetsNewSolutionSourceItemLinksNotNullList) {
					itemLinkRepository.save(subSetNewSolutionSourceItemLinksNotNullList);
					LOGGER.debug(" subSetNewSolutionSourceItemLinksNotNullList....  ");
				}
			}


			// The board is saved before the sync mappers that reference it.
			newSessionBoard = sessionBoardRepository.save(newSessionBoard);

			if(PropertyValidator.isValid(mappers)) {
				List<List<ItemSyncMapper>> subSetsMappers = Lists.partition(new ArrayList<>(mappers), 100);
				for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
					itemSyncMapperRepository.save(subSetMappers);
					LOGGER.debug(" subSetMappers....  ");
				}
			}
			
			if(PropertyValidator.isValid(tsvList)) {
				List<List<TeamSprintVelocity>> subSetsTSVList = Lists.partition(new ArrayList<>(tsvList), 100);
				for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
					teamSprintVelocityRepository.save(subSetTSVList);
					LOGGER.debug(" subSetTSVList....  ");
				}
			}
			
			if(PropertyValidator.isValid(itemJiraDependencies)) {
				List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists.partition(new ArrayList<>(itemJiraDependencies), 100);
				for (List<ItemJiraDependency> subSetItemJiraDependencies : subSetsItemJiraDependencies) {
					itemJiraDependencyRepository.save(subSetItemJiraDependencies);
					LOGGER.debug(" subSetItemJiraDependencies....  ");
				}
			}
			if(PropertyValidator.isValid(newItems)) {
				List<List<Item>> subSetsNewItems = Lists.partition (new ArrayList<>(newItems), 100);
				List<Item> tempNewItems=new ArrayList<>();
				for (List<Item> subSetNewItems : subSetsNewItems) {
					tempNewItems.addAll(itemRepository.save(subSetNewItems));
					LOGGER.debug(" subSetNewItems....  ");
				}
			}
			if(PropertyValidator.isValid(itemsWithParent)) {
				List<List<Item>> subSetsItemsWithParent = Lists.partition (new ArrayList<>(itemsWithParent), 100);
				for (List<Item> subSetItemsWithParent : subSetsItemsWithParent) {
					itemRepository.save(subSetItemsWithParent);
					LOGGER.debug(" subSetItemsWithParent....  ");
				}
			}
			// Link the old board to the new one, lock it and make the new board active
			customRepositoryImpl.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
			customRepositoryImpl.lockSessionBoard(savedSessionBoard.getId(), true);
			customRepositoryImpl.updateSessionBoardsParent(boardId, newSessionBoard.getId());
			customRepositoryImpl.updateActiveSessionBoard(newSessionBoard.getSession().getId(),
					newSessionBoard.getId());

			// Saved a second time after the parent and active-board updates.
			newSessionBoard = sessionBoardRepository.save(newSessionBoard);
			
			// Reached only on success. The catch below does not remove the session lock.
			customRepositoryImpl.removeSessionLock(currentSessionId);
			
			// A JSONException here is only logged, because the new board is already saved.
			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("type", "Board");
				pushJson.put("newStateId", stateId);
				pushJson.put("newBoardId", newSessionBoard.getId());
				pushJson.put("metaMap", requestBoard.getMetaMap());
				
				PushSender.sendMsg(pushJson.toString());
				responseJson.put("sessionBoard", newSessionBoard);
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			return null;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			if (e instanceof BradevanJiraException) {
				BradevanJiraException vJe = (BradevanJiraException) e;
				// A locked-status error returns after one log entry, without the error record
				// built below.
				if (HttpStatus.LOCKED.toString().equals(String.valueOf(vJe.getCode()))) {
					return null;
				}
			}
			LOGGER.error(StringUtils.getTraceString(e));
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage(StringUtils.getTraceString(e));
			almerr.setHttpErrorCode(400);
		}
		return null;
	}

}
