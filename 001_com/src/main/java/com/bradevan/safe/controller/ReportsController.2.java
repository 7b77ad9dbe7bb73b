package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/reports")
public class ReportsController {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReportsController.class);

  @Autowired
  private PlanService planService;
  @Autowired
  private MongoTemplate mongoTemplate;

  @Autowired
  private ItemRepository itemRepository;

  @Autowired
  private SessionRepository sessionRepository;

  @Autowired
  private SessionBoardRepository sessionBoardRepository;

  @Autowired
  private TeamContainerRepository teamContainerRepository;

  @Autowired
  private ContainerRepository containerRepository;

  @Autowired
  private TFSservice tfSservice;

  @SuppressWarnings("unchecked")
  @RequestMapping(value
      = "/report/meta", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> sessionBoards(@RequestBody Report report) {

    HashMap<String, Object> response = new HashMap<>();
    HashMap<String, Object> filters = report.getFilters();

    if (PropertyValidator.isValid(filters)) {
      String sessionId = (String)filters.get("sessionId");

      if (PropertyValidator.isValid(sessionId)) {
        List<SessionBoard> items = planService.getSessionBoards(sessionId);
        response.put("sessionBoards", items);

        // We also need to send unique sprints which should be selected
        // by the user
        ArrayList<Container> sprints = new ArrayList<>();

        HashMap<String, String> tempSprintMap = new HashMap<>();
        for (SessionBoard sb : items) {
          List<Container> containers = sb.getContainers();
          for (Container container : containers) {
            if (tempSprintMap.get(container.getTitle()) == null) {
              tempSprintMap.put(container.getTitle(), "true");
              sprints.add(container);
            }
          }
        }

        Session session = sessionRepository.findOne(sessionId);
        if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
          AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
          HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
          if (PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))) {
            response.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
            response.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
          } else {
            response.put("tfsLinkTypes", (String) linkTypesResult.get("linkTypes"));
          }
        }

        ArrayList<ObjectId> ids = new ArrayList<>();
        ids.add(new ObjectId(session.getItemWorkFlow().getId()));
        ids.add(new ObjectId(session.getSubItemWorkFlow().getId()));

        Query query = new Query();
        Criteria criteria = new Criteria();
        criteria.orOperator(Criteria.where("sessionId").is(sessionId), Criteria.where("workFlow.$id").in(ids));

        query.addCriteria(criteria);

        List<Status> statuses = mongoTemplate.find(query, Status.class);
        response.put("statuses", statuses);
        response.put("sprints", sprints);

      } else {
        List<String> sbiIDs = (List<String>)filters.get("sessionBoards");
        List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(sbiIDs);

        ArrayList<ObjectId> workflowIds = new ArrayList<>();
        ArrayList<String> sessionIds = new ArrayList<>();

        ArrayList<Container> sprints = new ArrayList<>();

        HashMap<String, String> tempSprintMap = new HashMap<>();
        Session tfsSession = null;
        if (PropertyValidator.isValid(sessionBoards)) {
          for (SessionBoard sb : sessionBoards) {
            Session session = sb.getSession();
            sessionIds.add(session.getId());
            workflowIds.add(new ObjectId(session.getItemWorkFlow().getId()));
            workflowIds.add(new ObjectId(session.getSubItemWorkFlow().getId()));

            List<Container> containers = sb.getContainers();
            for (Container container : containers) {
              if (tempSprintMap.get(container.getTitle()) == null) {
                tempSprintMap.put(container.getTitle(), "true");
                sprints.add(container);
              }
            }

            // IF WE ARE GETTING TFS LINK TYPES THEN GET THEM FROM ANY
            // SESSION: TODO : MAKE IT MORE EFFICIENT AND DEAL WITH
            // EXCEPTION SCENERIOS
            if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
              tfsSession = session;
            }
          }
        }

        if (PropertyValidator.isValid(tfsSession)) {
          AlmAccount almAccount = tfsSession.getTfsAlmConfigurations().getAlmAccount();
          HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
          if (PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))) {
            response.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
            response.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
          } else {
            response.put("tfsLinkTypes", (String) linkTypesResult.get("linkTypes"));
          }
        }

        Query query = new Query();
        Criteria criteria = new Criteria();
        criteria.orOperator(Criteria.where("sessionId").in(sessionIds), Criteria.where("workFlow.$id").in(workflowIds));

        query.addCriteria(criteria);

        List<Status> statuses = mongoTemplate.find(query, Status.class);
        response.put("statuses", statuses);
        response.put("sprints", sprints);

      }
    }

    return new ResponseEntity(response, HttpStatus.OK);

  }

  @RequestMapping(value
      = "/prepareBoardData/{sessionId}", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> prepareBoardDataForReport(@PathVariable String sessionId) {

    // if there is only one session board means there is no data
    // to compare
    List<SessionBoard> sessionBoards = planService.getSessionBoards(sessionId);
    if (sessionBoards.size() <= 1) {
      HashMap<String, Object> response = new HashMap<>();
      return new ResponseEntity(response, HttpStatus.OK);
    }

    // SORT ALL THE SESSION BOARDS BY CREATION DATE
    Collections.sort(sessionBoards, (sb1, sb2) -> {
      return sb1.getCreationDate().compareTo(sb2.getCreationDate());
    });

    Session session = sessionRepository.findOne(sessionId);
    if (PropertyValidator.isValid(session)) {
      LOGGER.debug("REPORT INDEX REQ || SESSION : " + session.getTitle());
      if (session.getOriginIdSynched()) {
        LOGGER.debug("REPORT INDEX REQ || SESSION Alreay Synced");
      } else {
        LOGGER.debug("REPORT INDEX REQ || SESSION No Synced");
      }
    }

    HashMap<String, Item> itemMapByIdOrOrigionId = new HashMap<>();
    HashMap<String, Item> itemMapByJiraKey = new HashMap<>();
    HashMap<String, TeamContainer> teamContainerMap = new HashMap<>();
    HashMap<String, Container> containerMap = new HashMap<>();
    HashMap<String, Boolean> teamContainerMapDuplicateCheck = new HashMap<>();

    ArrayList<Item> bulkSaveItems = new ArrayList<>();
    ArrayList<Container> bulkSaveContainers = new ArrayList<>();
    ArrayList<TeamContainer> bulkSaveTeamContainers = new ArrayList<>();

    for (int sessionBoardIndex = 0; sessionBoardIndex < sessionBoards.size(); sessionBoardIndex++) {
      SessionBoard sessionBoard = sessionBoards.get(sessionBoardIndex);

      LOGGER.debug("REPORT INDEX RES || SESSION BOARD " + sessionBoardIndex);

      // Fix Containers
      LOGGER.debug("REPORT INDEX RES || FIXING CONTAINERS");
      final int sbIndex = sessionBoardIndex;
      List<Container> containers = sessionBoard.getContainers();
      if (PropertyValidator.isValid(containers)) {
        containers.forEach((container) -> {
          // put all and set origin id
          containerMap.put(container.getId(), container);
          // check with duplicate of id if it is not business
          // case
          if (sbIndex > 0 && PropertyValidator.isValid(container.getDuplicateOfId())) {
            Container duplicateC = containerMap.get(container.getDuplicateOfId());
            if (PropertyValidator.isValid(duplicateC)) {
              if (PropertyValidator.isValid(duplicateC.getOriginItemId())) {
                container.setOriginItemId(duplicateC.getOriginItemId());
              } else {
                container.setOriginItemId(duplicateC.getId());
              }

              bulkSaveContainers.add(container);
            }
          }
        });
      }

      // get items for this session board & also calculate
      // origin item id, otherwise search in containers
      List<Item> items = itemRepository.findBySessionBoardsIdIn(sessionBoard.getId());

      LOGGER.debug("REPORT INDEX RES || FIXING CONTAINERS");
      // iterating items of session board
      for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
        Item item = items.get(itemIndex);

        // put item in map
        itemMapByIdOrOrigionId.put(item.getId(), item);

        // if item has jira key then save it in map too
        if (PropertyValidator.isValid(item.getJiraKey())) {
          // jira key must be unique. we dont support
          // dumplicate
          if (!PropertyValidator.isValid(itemMapByJiraKey.get(item.getJiraKey()))) {
            itemMapByJiraKey.put(item.getJiraKey(), item);
          }
        }

        if (itemIndex < 10) {
          LOGGER.debug("REPORT INDEX RES || ITEM " + itemIndex);
          LOGGER.debug("REPORT INDEX RES || ORIG ID : " + item.getOriginItemId());
          LOGGER.debug("REPORT INDEX RES || DUPL ID : " + item.getDuplicateOfId());
        }

        // iterate team containers and also calculate origin
        // id
        List<TeamContainer> teamContainers = item.getTeamContainers();
        if (PropertyValidator.isValid(teamContainers)) {
          teamContainers.forEach((tc) -> {
            teamContainerMap.put(tc.getId(), tc);
            // check with duplicate of id if it is not business
            // case
            if (sbIndex > 0 && PropertyValidator.isValid(tc.getDuplicateOfId())) {
              TeamContainer duplicateTC = teamContainerMap.get(tc.getDuplicateOfId());
              if (PropertyValidator.isValid(duplicateTC)) {
                if (PropertyValidator.isValid(duplicateTC.getOriginItemId())) {
                  tc.setOriginItemId(duplicateTC.getOriginItemId());
                } else {
                  tc.setOriginItemId(duplicateTC.getId());
                }

                if (!PropertyValidator.isValid(teamContainerMapDuplicateCheck.get(tc.getId()))) {
                  teamContainerMapDuplicateCheck.put(tc.getId(), true);
                  bulkSaveTeamContainers.add(tc);
                }
              }
            }
          });
        }

        // check with duplicate of id if it is not business
        // case
        if (sessionBoardIndex > 0) {
          if (PropertyValidator.isValid(item.getDuplicateOfId())) {
            Item duplicateOf = itemMapByIdOrOrigionId.get(item.getDuplicateOfId());
            if (PropertyValidator.isValid(duplicateOf)) {
              if (PropertyValidator.isValid(duplicateOf.getOriginItemId())) {
                item.setOriginItemId(duplicateOf.getOriginItemId());
              } else {
                item.setOriginItemId(duplicateOf.getId());
              }
              bulkSaveItems.add(item);
            }
          } else if (PropertyValidator.isValid(item.getJiraKey())) {
            // check with jira key if there is duplicate key
            Item duplicateOf = itemMapByJiraKey.get(item.getJiraKey());

            if (PropertyValidator.isValid(duplicateOf)) {
              if (PropertyValidator.isValid(duplicateOf.getOriginItemId())) {
                item.setOriginItemId(duplicateOf.getOriginItemId());
              } else {
                item.setOriginItemId(duplicateOf.getId());
              }
              bulkSaveItems.add(item);
            }
          }
        }
      }
    }

    // BULK SAVE ITEMS, CONTAINERS, TEAM CONTAINERS
    LOGGER.debug("REPORT INDEX RES || SAVING ITEMS");
    if (PropertyValidator.isValid(bulkSaveItems)) {
      itemRepository.save(bulkSaveItems);
    }
    LOGGER.debug("REPORT INDEX RES || SAVING CONTAINERS");
    if (PropertyValidator.isValid(bulkSaveContainers)) {
      containerRepository.save(bulkSaveContainers);
    }
    LOGGER.debug("REPORT INDEX RES || SAVING TC");
    if (PropertyValidator.isValid(bulkSaveTeamContainers)) {
      teamContainerRepository.save(bulkSaveTeamContainers);
    }

    session.setOriginIdSynched(true);
    planService.saveSession(session);

    return new ResponseEntity<>(session, HttpStatus.OK);
  }
}
