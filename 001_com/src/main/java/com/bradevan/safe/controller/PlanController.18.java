package com.bradevan.safe.controller;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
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

@RestController
@RequestMapping("/plan")
public class PlanController {

  private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

  @Autowired
  private ItemRepository itemRepository;

  @Autowired
  private ItemLinkRepository itemLinkRepository;

  @Autowired
  private ContainerRepository containerRepository;

  @Autowired
  private RiskRepository riskRepository;

  @Autowired
  private SessionBoardRepository sessionBoardRepository;

  @Autowired
  private TeamSprintVelocityRepository teamSprintVelocityRepository;

  @Autowired
  private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;

  @Autowired
  private TeamContainerRepository teamContainerRepository;

  @Autowired
  private PlanService planService;

  @Autowired
  private PushResponseRepository pushResponseRepository;

  @Autowired
  private CustomRepository<Object> customRepository;

  @Autowired
  private ItemSyncMapperRepository itemSyncMapperRepository;

  @Autowired
  private CustomRepositoryImpl<?> customRepositoryImpl;

  @Autowired
  private ItemJiraDependencyRepository itemJiraDependencyRepository;

  protected Item item = null;

  @ResponseBody
  @RequestMapping(value = "/changeState")
  public ResponseEntity<Object> changeState(@RequestBody String request) {

    Thread stateChangeThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Gson gson = new Gson();
        Type T = new TypeToken<HashMap<String,Object>>(){}.getType();
        HashMap<String,Object> reqbody=gson.fromJson(request, T);
        new HashMap<String, Object>();
        /* request parameters */
        String boardId = (String) reqbody.get("boardId");
        String stateId = (String) reqbody.get("stateId");
        Boolean isFinalState = (Boolean) reqbody.get("isFinalState");
        String metaMap = (String) reqbody.get("metaMap");
        String requestId = (String) reqbody.get("requestId");
        String syncId = (String) reqbody.get("syncId");
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        HashMap<String, String> userstoryIdsMap = new HashMap<String, String>();
        HashMap<String, String> featureIdsMap = new HashMap<String, String>();

        List<ItemLink> newItemLinks = new ArrayList<ItemLink>();
        List<ItemLink> newSolutionSourceItemLinks = new ArrayList<ItemLink>();
        List<ItemLink> newSolutionTargetItemLinks = new ArrayList<ItemLink>();
        List<ItemLink> solutionItemLinks = new ArrayList<ItemLink>();
        List<Item> items = new ArrayList<Item>();
        List<TeamContainer> newTeamContainers = new ArrayList<TeamContainer>();
        List<String> containerIds = new ArrayList<String>();
        Map<String, String> containerIdsMap = new HashMap<String, String>();
        SessionBoard savedSessionBoard = null;
        List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
        savedSessionBoard = sessionBoardRepository.findOne(boardId);

        SessionBoard newSessionBoard = new SessionBoard();
        newSessionBoard.setId(ObjectId.get().toString());

        /* If the board has no state yet */
        if (!(PropertyValidator.isValid(savedSessionBoard.getState()))) {
          /* set the state on the board itself instead of creating a new board */
          savedSessionBoard.setState(new State(stateId));
          sessionBoardRepository.save(savedSessionBoard);

          responseJson.put("sessionBoard", savedSessionBoard);
          JSONObject pushJson = new JSONObject();
          /*Sending the response back to the group*/
          try {
            pushJson.put("newStateId", stateId);
            pushJson.put("newBoardId", savedSessionBoard.getId());
            pushJson.put("metaMap", metaMap);
            pushJson.put("success", true);
          } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));

          }
          KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
          return;
       }
       try {
        /* Locks the Session until State change operation is completed */
           String currentSessionId = savedSessionBoard.getSession().getId();
           customRepositoryImpl.checkIfSessionLocked(currentSessionId, "State Change");
           /*checks if there is already a parent existing for this board
        * Not allowing multiple State changes on the same session*/
          if(PropertyValidator.isValid(savedSessionBoard.getParentBoard())) {
            throw new BradevanJiraException(Integer.parseInt(HttpStatus.IM_USED.toString()), "This State has already been saved.");
          }

          List<Team> newTeams = savedSessionBoard.getTeams();

          List<Container> newContainers = savedSessionBoard.getContainers();
      /* get items from the original session board that is being duplicated */

          sessionBoards.add(savedSessionBoard);

          items = itemRepository.findBySessionBoardsIn(sessionBoards);

          for (Item item : items) {
            List<TeamContainer> teamContainers = item.getTeamContainers();
            if (PropertyValidator.isValid(teamContainers)) {
              for (TeamContainer tc : teamContainers) {
                if (PropertyValidator.isValid(tc)) {
                  Optional<TeamContainer> duplicateTca = newTeamContainers.stream().filter(x -> tc.getId().equals(x.getId())).findFirst();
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

          /* duplicate containers, to be used in the duplicate session */
          newContainers.forEach(f -> {
            String newContainerId = ObjectId.get().toString();
            containerIds.add(f.getId());
            containerIdsMap.put(f.getId(), newContainerId);
            f.setDuplicateOfId(f.getId());
            if (!PropertyValidator.isValid(f.getOriginItemId())) { // adding origin item id
              f.setOriginItemId(f.getId());
            }
            f.setId(newContainerId);
          });
          RiskRegister riskRegiter = savedSessionBoard.getSession().getRiskRegister();
          if (PropertyValidator.isValid(riskRegiter)) {
            List<Risk> risks = riskRepository.findByRiskRegister(riskRegiter);
            if (PropertyValidator.isValid(risks)) {
              ArrayList<Risk> risksToSave = new ArrayList<>();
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
      /* get team containers based on containers , team containers reference containers */
      /* update new team containers later with container ids that are duplicated */

          List<ItemLink> solutionEpicItemsLinks = itemLinkRepository.findBySourceContainerIdInOrTargetContainerIdInAndSolutionIdExists(containerIds, containerIds, true);

          List<TeamContainer> modTeamContainers = new ArrayList<TeamContainer>();

          for (TeamContainer tc : newTeamContainers) {
            if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(tc.getContainer()) && PropertyValidator.isValid(tc.getContainer().getId())) {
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

          /* create duplicated item links */
          List<ItemLink> newItemLinksNotNullList = new ArrayList<ItemLink>();
          List<ItemLink> newSolutionItemLinksNotNullList = new ArrayList<ItemLink>();
          for (ItemLink itemLink : newItemLinks) {
            if (itemLink != null) {
              Optional<TeamContainer> srcTc = modTeamContainers.stream()
                  .filter(x -> itemLink.getSourceTeamContainerId() != null && itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId())).findFirst();

              Optional<TeamContainer> targetTc = modTeamContainers.stream()
                  .filter(x -> itemLink.getTargetTeamContainerId() != null && itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId())).findFirst();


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
                if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
                  if (featureIdsMap.containsKey(itemLink.getSourceItemId())) {
                    itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));
                  } else {
                    String newItemId = ObjectId.get().toString();
                    featureIdsMap.put(itemLink.getSourceItemId(), newItemId);
                    itemLink.setSourceItemId(newItemId);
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
                if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
                  if (featureIdsMap.containsKey(itemLink.getTargetItemId())) {
                    itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
                  } else {
                    String newItemId = ObjectId.get().toString();
                    featureIdsMap.put(itemLink.getTargetItemId(), newItemId);
                    itemLink.setTargetItemId(newItemId);
                  }
                }
              }
              itemLink.setOriginItemId(((itemLink.getOriginItemId() == null) ? itemLink.getId() : itemLink.getOriginItemId()));
              itemLink.setDuplicateOfId(itemLink.getId());
              itemLink.setSessionBoardId(newSessionBoard.getId());
              itemLink.setId(ObjectId.get().toString());
              newItemLinksNotNullList.add(itemLink);
            }
          }

          HashMap<String, ItemLink> solutionLinkMap = new HashMap<>();
          for (ItemLink itemLink: newSolutionSourceItemLinks) {
            if (itemLink != null) {
              if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
                if (featureIdsMap.containsKey(itemLink.getSourceItemId())) {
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
          for (ItemLink _itemLink: newSolutionTargetItemLinks) {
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
                solutionLinkMap.put(itemLink.getId(), itemLink);
              }
            }
          }
          for (ItemLink _itemLink: solutionEpicItemsLinks) {
            ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
            if (itemLink == null) {
              itemLink = _itemLink;
            }
            if (itemLink != null) {
              boolean linkUpdated = false;
              if (PropertyValidator.isValid(itemLink.getSourceContainerId()) && containerIdsMap.containsKey(itemLink.getSourceContainerId())) {
                itemLink.setSourceContainerId(containerIdsMap.get(itemLink.getSourceContainerId()));
                linkUpdated = true;
              }
              if (PropertyValidator.isValid(itemLink.getTargetContainerId()) && containerIdsMap.containsKey(itemLink.getTargetContainerId())) {
                itemLink.setTargetContainerId(containerIdsMap.get(itemLink.getTargetContainerId()));
                linkUpdated = true;
              }
              if(!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId())) && linkUpdated) {
                newSolutionItemLinksNotNullList.add(itemLink);
                solutionLinkMap.put(itemLink.getId(), itemLink);
              }
            }
          }
          solutionLinkMap = null;
          if (Boolean.TRUE.equals(isFinalState)) {
            newSessionBoard.setStatus(SessionBoard.CLOSED);
          } else {
            newSessionBoard.setStatus(SessionBoard.OPEN);
          }
          newSessionBoard.setState(new State(stateId));
          newSessionBoard.setContainers(newContainers);
          newSessionBoard.setTeams(newTeams);
          /* set team sequence */
          newSessionBoard.setTeamSequence(savedSessionBoard.getTeamSequence());
          newSessionBoard.setObjectiveIds(savedSessionBoard.getObjectiveIds());
          newSessionBoard.setObjectivesMap(savedSessionBoard.getObjectivesMap());
          newSessionBoard.setTzEnabled(savedSessionBoard.getTzEnabled());
          newSessionBoard.setTzSite(savedSessionBoard.getTzSite());
          newSessionBoard.setTzStartTime(savedSessionBoard.getTzStartTime());
          newSessionBoard.setTzEndTime(savedSessionBoard.getTzEndTime());
          newSessionBoard.setTzStartTimeDiff(savedSessionBoard.getTzStartTimeDiff());
          newSessionBoard.setTzEndTimeDiff(savedSessionBoard.getTzEndTimeDiff());
          newSessionBoard.setCreationDate(new Date());
          newSessionBoard.setSession(savedSessionBoard.getSession());
          newSessionBoard.setCreatedOn(new Date());
          newSessionBoard.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());

          List<ItemSyncMapper> mappers = null;
          if (Boolean.TRUE.equals(savedSessionBoard.getSession().getAlmEnabled())) {
            mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);
            if (PropertyValidator.isValid(mappers)) {
              for (ItemSyncMapper itemSyncMapper : mappers) {
                itemSyncMapper.setSessionBoard(newSessionBoard);
                Optional<Container> container = newContainers.stream().filter(x -> itemSyncMapper.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
                if (container.isPresent()) {
                  itemSyncMapper.setContainer(container.get());
                }
              }
            }
          }

          List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository.findBySessionBoardId(savedSessionBoard.getId());
          tsvList.forEach(f -> {
            f.setDuplicateOfId(f.getId());
          });
          for (TeamSprintVelocity newTsv: tsvList) {
            Optional<Container> container = newContainers.stream().filter(x -> newTsv.getSprintId().equals(x.getDuplicateOfId())).findFirst();
            if (container.isPresent()) {
              newTsv.setSprintId(container.get().getId());
            }
            newTsv.setId(ObjectId.get().toString());
            newTsv.setSessionBoardId(newSessionBoard.getId());
          }

          List<SessionBoard> newSessionBoardList = new ArrayList<SessionBoard>();
          newSessionBoardList.add(newSessionBoard);

          List<Item> newItems = new ArrayList<Item>();

          for (Item item : items) {

            if (PropertyValidator.isValid(item.getTeamContainers())) {
          /*
           * update team container id's , get the team containers from
           * modTeamContainers , and replace the id 's with the
           * new team containers id
           */
              for (TeamContainer tc : item.getTeamContainers()) {
                for (TeamContainer xtc : modTeamContainers) {
                  if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(xtc)) {
                    if (tc.getId().equals(xtc.getDuplicateOfId())) {
                      tc.setId(xtc.getId());
                    }
                  }
                }
              }
            }
            item.setSessionBoards(newSessionBoardList);
            newItems.add(item);
          }

          List<TeamSprintDependencyLimit> dependencyLimit = TeamSprintDependencyLimitRepository.findBySessionId(savedSessionBoard.getSession().getId());
          if (PropertyValidator.isValid(dependencyLimit)) {
            for (TeamSprintDependencyLimit teamSprintLimit : dependencyLimit) {
              Optional<Container> container = newContainers.stream().filter(x -> (teamSprintLimit != null &&
                  teamSprintLimit.getSprintId() != null && teamSprintLimit.getSprintId().equals(x.getDuplicateOfId()))).findFirst();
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
          for (Item item: newItems) {
            String newItemId = ObjectId.get().toString();
            oldIdsMap.put(item.getId(), newItemId);
            item.setDuplicateOfId(item.getId());
            if (!PropertyValidator.isValid(item.getOriginItemId())) { // adding origin item id
              item.setOriginItemId(item.getId());
            }
            if (Item.USER_STORY.equals(item.getType())) {
              if (userstoryIdsMap.containsKey(item.getId())) {
                oldIdsMap.put(item.getId(), userstoryIdsMap.get(item.getId()));
                item.setId(userstoryIdsMap.get(item.getId()));
              } else {
                oldIdsMap.put(item.getId(), newItemId);
                item.setId(newItemId);
              }
            } else {
              if (featureIdsMap.containsKey(item.getId())) {
                oldIdsMap.put(item.getId(), featureIdsMap.get(item.getId()));
                item.setId(featureIdsMap.get(item.getId()));
              } else {
                oldIdsMap.put(item.getId(), newItemId);
                item.setId(newItemId);
              }
            }
            item.setSuspendActivity(true); //  making item inaccessible for user activity
            itemDuplicateOfMap.put(item.getDuplicateOfId(), item.getId());
          }
          int ind = 0;
          for (Item item: newItems) {
            if (Item.USER_STORY.equals(item.getType())) {
              if (PropertyValidator.isValid(item.getParent()) && itemDuplicateOfMap.containsKey(item.getParent().getId())) {
                item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
                itemsWithParent.add(item);
              }
            }

          /* add jira dependencies */
            if (PropertyValidator.isValid(item.getJiraDependencies())) {
              for (ItemJiraDependency itemJiraDependency: item.getJiraDependencies()) {
                if (PropertyValidator.isValid(itemJiraDependency)) {
                  if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId()) && oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
                    itemJiraDependency.setId(ObjectId.get().toString());
                    itemJiraDependency.setSourceItemId(oldIdsMap.get(itemJiraDependency.getSourceItemId()));
                  }
                  if (PropertyValidator.isValid(itemJiraDependency.getTargetItemId()) && oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
                    itemJiraDependency.setId(ObjectId.get().toString());
                    itemJiraDependency.setTargetItemId(oldIdsMap.get(itemJiraDependency.getTargetItemId()));
                  }
                  itemJiraDependency.setSessionBoardId(newSessionBoard.getId());
                  itemJiraDependencies.add(itemJiraDependency);

                }
              }
            }
          }
          /* copy the objectives to the new board */
          newSessionBoard.copyObjectives(itemDuplicateOfMap);

          /* point the risks' linked items to the duplicated items */
          RiskRegister linkedRiskRegister = savedSessionBoard.getSession().getRiskRegister();
          List<Risk> linkedRisks = null;
          if (PropertyValidator.isValid(linkedRiskRegister) && PropertyValidator.isValid(linkedRiskRegister.getId())) {
            linkedRisks = riskRepository.findAllByRiskRegisterId(linkedRiskRegister.getId());
            for (Risk risk : linkedRisks) {
              List<String> linkedItemIds = risk.getLinkedItemsIds();
              if (PropertyValidator.isValid(linkedItemIds)) {
                for (int i = 0; i < linkedItemIds.size(); i++) {
                  if (linkedItemIds.get(i) != null && itemDuplicateOfMap != null &&
                      itemDuplicateOfMap.get(linkedItemIds.get(i)) != null && risk.getLinkedItemsById() != null &&
                      risk.getLinkedItemsById().get(linkedItemIds.get(i)) != null) {
                    HashMap<String, Object> linkedItemById = (HashMap<String, Object>) risk.getLinkedItemsById().get(linkedItemIds.get(i));
                    risk.getLinkedItemsById().remove(linkedItemIds.get(i));
                    linkedItemIds.set(i, itemDuplicateOfMap.get(linkedItemIds.get(i)));
                    risk.getLinkedItemsById().put(linkedItemIds.get(i), linkedItemById);
                  }
                }
              }
            }
            if (PropertyValidator.isValid(linkedRisks)) {
              List<List<Risk>> subSetsLinkedRisks = Lists.partition(new ArrayList<Risk>(linkedRisks), 100);
              List<Risk> tempLinkedRisks = new ArrayList<Risk>();
              for (List<Risk> subSetLinkedRisks : subSetsLinkedRisks) {
                tempLinkedRisks.addAll(riskRepository.save(subSetLinkedRisks));
                LOGGER.debug(" subSetsLinkedRisks ....  ");
              }
            }
          }


          LOGGER.debug(" Before stateChangeForBaseItems....  ");
          planService.stateChangeForBaseItems(oldIdsMap, currentSessionId);
          LOGGER.debug(" After stateChangeForBaseItems....  ");
          List<Container> savedContainers;
          List<TeamContainer> savedModTeamContainers;
          if(PropertyValidator.isValid(newContainers)){
            savedContainers = containerRepository.save(newContainers);
          }
          if (PropertyValidator.isValid(modTeamContainers)) {
            List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<TeamContainer>(modTeamContainers), 100);
            List<TeamContainer> tempModTeamContainers = new ArrayList<TeamContainer>();
            for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
              tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
              LOGGER.debug(" subSetModTeamContainer....  ");
            }
            savedModTeamContainers = tempModTeamContainers;
          }

          if (PropertyValidator.isValid(newItemLinksNotNullList)) {
            List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<ItemLink>(newItemLinksNotNullList), 100);
            for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
              itemLinkRepository.save(subSetNewItemLinksNotNullList);
              LOGGER.debug(" subSetNewItemLinksNotNullList....  ");
            }
          }

          if (PropertyValidator.isValid(newSolutionItemLinksNotNullList)) {
            List<List<ItemLink>> subSetsNewSolutionSourceItemLinksNotNullList = Lists.partition(new ArrayList<ItemLink>(newSolutionItemLinksNotNullList), 100);
            for (List<ItemLink> subSetNewSolutionSourceItemLinksNotNullList : subSetsNewSolutionSourceItemLinksNotNullList) {
              itemLinkRepository.save(subSetNewSolutionSourceItemLinksNotNullList);
              LOGGER.debug(" subSetNewSolutionSourceItemLinksNotNullList....  ");
            }
          }

          newSessionBoard = sessionBoardRepository.save(newSessionBoard);
          if (PropertyValidator.isValid(mappers)) {
            List<List<ItemSyncMapper>> subSetsMappers = Lists .partition(new ArrayList<ItemSyncMapper>(mappers), 100);
            for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
              itemSyncMapperRepository.save(subSetMappers);
              LOGGER.debug(" subSetMappers....  ");
            }
          }

          if (PropertyValidator.isValid(tsvList)) {
            List<List<TeamSprintVelocity>> subSetsTSVList = Lists.partition(new ArrayList<TeamSprintVelocity>(tsvList), 100);
            for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
              teamSprintVelocityRepository.save(subSetTSVList);
              LOGGER.debug(" subSetTSVList....  ");
            }
          }

          if (PropertyValidator.isValid(itemJiraDependencies)) {
            List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists.partition(new ArrayList<ItemJiraDependency>(itemJiraDependencies), 100);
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
          //set parent ref in child
          customRepository.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
          //lock original session board
          customRepository.lockSessionBoard(savedSessionBoard.getId(), true);
          // save the new board id in parent session reference
          customRepository.updateSessionBoardsParent(boardId, newSessionBoard.getId());
          customRepository.updateActiveSessionBoard(newSessionBoard.getSession().getId(), newSessionBoard.getId());
          newSessionBoard = sessionBoardRepository.save(newSessionBoard);
          customRepositoryImpl.removeSessionLock(currentSessionId);
          /*For multi user message to be sent to other users*/
          JSONObject pushJson = new JSONObject();
          /*Sending the response back to the group*/
          try {
            pushJson.put("type", "Board");
            pushJson.put("newStateId", stateId);
            pushJson.put("newBoardId", newSessionBoard.getId());
            pushJson.put("metaMap", metaMap);
            pushJson.put("success", true);
            PushSender.sendMsg(pushJson.toString());
            responseJson.put("sessionBoardId", newSessionBoard.getId());
            responseJson.put("success", true);
          } catch (JSONException e) {
           LOGGER.error(StringUtils.getTraceString(e));
          }

          KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
      } catch (Exception e) {
        LOGGER.error(StringUtils.getTraceString(e));
        AlmError almerr = new AlmError();
        JSONObject pushJson = new JSONObject();
        if(e instanceof BradevanJiraException) {
          BradevanJiraException vJe = (BradevanJiraException) e;
          //If already locked by other thread/user
          if(HttpStatus.LOCKED.toString().equals(String.valueOf(vJe.getCode()))) {
            almerr.setHttpErrorCode(((BradevanJiraException) e).getCode());
          }
          //If State already saved
          else if(HttpStatus.IM_USED.toString().equals(String.valueOf(vJe.getCode()))) {
            pushJson.put("newBoardId", savedSessionBoard.getParentBoard());
            almerr.setHttpErrorCode(((BradevanJiraException) e).getCode());
            customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
          }
          else {
            almerr.setHttpErrorCode(400);
            customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
          }
        } else {
          customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
        }
        almerr.setAlmErrorMessage(e.getMessage());
        almerr.setDescription(StringUtils.getTraceString(e));
        try {
          pushJson.put("success", false);
          pushJson.put("metaMap", metaMap);
          pushJson.put("error", gson.toJson(almerr));
          KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
        } catch (JSONException je) {
          LOGGER.error(StringUtils.getTraceString(je));
        }
      }

      }
    });
    stateChangeThread.start();
    return new ResponseEntity<>("success", HttpStatus.OK);
  }

}
