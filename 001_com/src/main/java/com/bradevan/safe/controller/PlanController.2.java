package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/plan")
@org.springframework.web.bind.annotation.RestController
public class PlanController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private ItemLinkRepository itemLinkRepository;

    @Autowired
    private ContainerRepository containerRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private PlanService planService;

    @Autowired
    private CustomRepository<Object> customRepository;

    @Autowired
    private TFSservice tfSservice;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private AlmErrorRepository almErrorRepository;

    @Autowired
    private UserService userService;

    @Autowired
    private ReleaseTrainService releaseTrainService;

    protected Item savedItem = null;

    protected Item item = null;

    @RequestMapping("/remove-bulk")
    @ResponseBody
    public ResponseEntity<Object> removeItem(@RequestBody Map<String, Object> request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            List<String> ids = (List) request.get("ids");
            List<Item> removed = itemRepository.deleteByIdIn(ids);
            if (PropertyValidator.isValid(removed)) {
                responseJson.put("success", true);
            }
        }
        catch (Exception e) {
            final String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
            responseJson.put("kendisError", e);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    @RequestMapping("/remove/item")
    @ResponseBody
    public ResponseEntity<Object> removeItem(HttpServletRequest servletrequest, @RequestBody Item itemToRemove) {
        List<ItemLink> itemLinks = null;
        User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
        String metaMap = itemToRemove.getMetaMap();
        itemToRemove = itemRepository.findById(itemToRemove.getId());
        if (PropertyValidator.isValid(itemToRemove.getType()) && itemToRemove.getType().equals("Feature")) {
            if (PropertyValidator.isValid(itemToRemove.getTeamContainers())) {
                List<String> tcIds = new ArrayList<>();
                for (TeamContainer tc : itemToRemove.getTeamContainers()) {
                    if (tc != null) {
                        tcIds.add(tc.getId());
                    }
                }
                itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds);
                if (PropertyValidator.isValid(itemLinks)) {
                    KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
                    List<Item> itemsNeedToUpdated = itemRepository.findByItemLinksIn(itemLinks);
                    if (PropertyValidator.isValid(itemsNeedToUpdated)) {
                        for (Item item : itemsNeedToUpdated) {
                            item.getItemLinks().removeAll(itemLinks);
                        }
                        itemRepository.save(itemsNeedToUpdated);
                    }
                }
            }
            
            customRepository.updateAlmErrorFlag(itemToRemove.getId(), false);
            almErrorRepository.deleteByItemId(itemToRemove.getId());
            customRepository.setBulkArchiveUserStoriesByParent(itemToRemove, true);
        } else {
            itemToRemove = (Item) itemRepository.findOne(itemToRemove.getId());
            
            itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(itemToRemove.getId(),
                    itemToRemove.getId());
            if (PropertyValidator.isValid(itemLinks)) {
                List<Item> linkedItems = itemRepository.findByItemLinksIn(itemLinks);
                if (PropertyValidator.isValid(linkedItems)) {
                    for (Item linkedItem : linkedItems) {
                        linkedItem.getItemLinks().removeAll(itemLinks);
                    }
                    itemRepository.save(linkedItems);
                }
            }

            itemToRemove.setErrorInAlmSync(Boolean.FALSE);
            almErrorRepository.deleteByItemId(itemToRemove.getId());
            this.item = itemToRemove;
            this.item.setMetaMap(metaMap);
            LOGGER.debug("removeItem " + this.item);
            if (PropertyValidator.isValid(itemToRemove.getJiraId())) {
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        planService.deleteItemLinkInJira(PlanController.this.item, loggedInUser);
                    }
                }).start();
                
            }
        }
        itemToRemove.setMetaMap(metaMap);
        itemToRemove.setArchive(true);
        
        if (PropertyValidator.isValid(itemToRemove.getKendisId())) {
            this.releaseTrainService.unlinkBacklogItemFromPi(itemToRemove, "delete".equals(servletrequest.getParameter("action")));
        }

        itemRepository.save(itemToRemove);
        if (!itemToRemove.getType().equals("Feature") && PropertyValidator.isValid(itemToRemove.getParent().getId())) {
            List<Item> childItems = itemRepository.findByParentId(itemToRemove.getParent().getId());
            Double totalEstimate = 0.0;
            for (Item childItem : childItems) {
                if (childItem.getStoryPoints() != null) {
                    totalEstimate += childItem.getStoryPoints();
                }
            }
            customRepository.updateItemStoryPoints(itemToRemove.getParent().getId(), totalEstimate);
        }
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", true);
        responseJson.put("item", itemToRemove);
        responseJson.put("itemLinks", itemLinks);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    @RequestMapping(path = "/item-dates")
    @ResponseBody
    public ResponseEntity<Object> applySprintDates(@RequestBody Item sampleIem) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            sampleIem.applySprintDates(sampleIem.getSessionBoards().get(0).getSession(), null, null);
            responseJson.put("item", sampleIem);
    
        } catch (Exception e) {
            LOGGER.error("Inside : count not upadate item --> " + StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    @ResponseBody
    private ResponseEntity<Object> saveWithTeamContainer(Item savedCopy, Item oldItem, @PathVariable("optional") Optional<String> optional, HttpServletRequest request) {
        savedCopy.setMetaMap(oldItem.getMetaMap());
        if (PropertyValidator.isValid(oldItem.getRecoveryItemLinkId())) {
            savedCopy.setRecoveryItemLinkId(oldItem.getRecoveryItemLinkId());
        }
        savedCopy.setJiraFieldMap(oldItem.getJiraFieldMap());
        if (PropertyValidator.isValid(oldItem.getTeamContainers())) {
            savedCopy.setTeamContainers(oldItem.getTeamContainers());
            if (PropertyValidator.isValid(savedCopy.getTeamContainers()) && PropertyValidator.isValid(savedCopy.getTeamContainers().get(0).getContainer())) {
                Container container = containerRepository.findOne(savedCopy.getTeamContainers().get(0).getContainer().getId());
                if (PropertyValidator.isValid(container)) {
                    savedCopy.getTeamContainers().get(0).setContainer(container);
                }
            }
        }
        ResponseEntity<Object> responseItem = saveItems(optional, savedCopy, request);
        HashMap<String, Object> response = (HashMap<String, Object>)responseItem.getBody();
        if (response != null) {
            Item item = (Item)response.get("item");
            if (!Boolean.TRUE.equals(item.getLastUpdatedValue("TC_IN_LINKS"))) {
                this.planService.updateTcInLinksOnChangeCell(item);
            }
        }
        return responseItem;
    }

    @RequestMapping(path = { "/update/item", "/update/item/{optional}" })
    @ResponseBody
    public ResponseEntity<Object> saveItemInline(@PathVariable("optional") Optional<String> optional, @RequestBody Item oldItem, HttpServletRequest request) {
        try {
            Item savedCopy = (Item) this.itemRepository.findOne(oldItem.getId());
            if (!PropertyValidator.isValid(savedCopy)) {
                return null;
            };
            savedCopy.setMetaMap(oldItem.getMetaMap());
            if (oldItem.getJiraKey() != null) {
                savedCopy.setJiraKey(oldItem.getJiraKey());
            }
            if (oldItem.getKendisKey() != null) {
                savedCopy.setKendisKey(oldItem.getKendisKey());
            }
            if (oldItem.getExternalReferenceURL() != null) {
                savedCopy.setExternalReferenceURL(oldItem.getExternalReferenceURL());
            }
            if (PropertyValidator.isValid(oldItem.getTitle())) {
                savedCopy.setTitle(oldItem.getTitle());
            }

            if (PropertyValidator.isValid(oldItem.getStoryPoints())) {
                savedCopy.setStoryPoints(oldItem.getStoryPoints());
            }
            if (PropertyValidator.isValid(oldItem.getStoryPointsValue())) {
                savedCopy.setStoryPointsValue(oldItem.getStoryPointsValue());
            }

            if (PropertyValidator.isValid(oldItem.getStatus())) {
                savedCopy.setStatus(oldItem.getStatus());
            }

            if (PropertyValidator.isValid(oldItem.getStartDate())) {
                savedCopy.setStartDate(oldItem.getStartDate());
            }

            if (PropertyValidator.isValid(oldItem.getStartDate())) {
                savedCopy.setStartDate(oldItem.getStartDate());
            }
            if (PropertyValidator.isValid(oldItem.getEndDate())) {
                savedCopy.setEndDate(oldItem.getEndDate());
            }

            if (PropertyValidator.isValid(oldItem.getDueDate())) {
                savedCopy.setDueDate(oldItem.getDueDate());
            }

            if (PropertyValidator.isValid(oldItem.getFields())) {
                savedCopy.setFields(oldItem.getFields());
            }

            if (Boolean.TRUE.equals(oldItem.getLastUpdatedValue("noStartEndDate"))) {
                savedCopy.setEndDate(oldItem.getEndDate());
                savedCopy.setStartDate(oldItem.getStartDate());
            }
            if (Boolean.TRUE.equals(oldItem.getLastUpdatedValue("noDueDate"))) {
                savedCopy.setDueDate(oldItem.getDueDate());
            }
            return saveWithTeamContainer(savedCopy, oldItem, optional, request);

        } catch (Exception e) {
            Gson gson = new Gson();
            LOGGER.error("Item json : " + gson.toJson(oldItem));
            LOGGER.error("Inside : count not upadate item --> " + StringUtils.getTraceString(e));

            return null;
        }
    }


    @RequestMapping(path = { "/save/story", "/save/story/{optional}" })
    @ResponseBody
    public ResponseEntity<Object> saveUSerStory(@PathVariable("optional") Optional<String> optional, @RequestBody Item oldItem, HttpServletRequest request) {
        try {

            Item savedCopy = (Item) this.itemRepository.findOne(oldItem.getId());

            if (!PropertyValidator.isValid(savedCopy)) {
                return null;
            }

           
            return saveWithTeamContainer(savedCopy, oldItem, optional, request);
            
        } catch (Exception e) {
            Gson gson = new Gson();
            LOGGER.error("Item json : " + gson.toJson(oldItem));
            LOGGER.error("Inside : count not save User Story --> " + StringUtils.getTraceString(e));

            return null;
        }
    }

    @RequestMapping("/save/item")
    @ResponseBody
    public ResponseEntity<Object> saveItems(@PathVariable("optional") Optional<String> optional, @RequestBody Item item1, HttpServletRequest request) {
        List<String> emptyCards;
        AlmAccount almAccount;
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            this.item = item1;
            boolean editMode = false;
            boolean updateInJira = true;
            Status oldStatus = null;
            if (PropertyValidator.isValid(item1.getItemLinks())) {
                List<ItemLink> itemLinks = itemLinkRepository.save(item1.getItemLinks());
                item1.setItemLinks(itemLinks);
            }

            SessionBoard sessionBoard = sessionBoardRepository.findOne(item1.getSessionBoards().get(0).getId());
            if (PropertyValidator.isValid(sessionBoard)) {
                item1.getSessionBoards().set(0, sessionBoard);
            };
            List<TeamContainer> tcOLD = null;
            List<TeamContainer> tcNew = item1.getTeamContainers();
            if ("null".equals(item1.getStoryPointsValue())) {
                item1.setStoryPoints(null);
            }

            if (item1.getId() != null) {
                Item oldItem = (Item) this.itemRepository.findOne(item1.getId());
                savedItem = (Item) this.itemRepository.findOne(item1.getId());
                oldItem.setTitle(item1.getTitle());
                oldItem.setExternalReferenceURL(item1.getExternalReferenceURL());
                if (oldItem.getKendisId() == null) {
                    oldItem.setJiraKey(item1.getJiraKey());
                    oldItem.setKendisKey(item1.getKendisKey());
                }
                oldItem.setStoryPoints(item1.getStoryPoints());
                oldItem.setDueDate(item1.getDueDate());

                oldItem.setIsEnabler(item1.getIsEnabler());
                oldStatus = oldItem.getStatus();
                oldItem.setStatus(item1.getStatus());

                oldItem.setJiraIssueTypeId(item1.getJiraIssueTypeId());
                oldItem.setJiraProjectKey(item1.getJiraProjectKey());
                oldItem.setMetaMap(item1.getMetaMap());
                oldItem.setIssueType(item1.getIssueType());
                oldItem.setErrorInAlmSync(Boolean.FALSE);
                oldItem.setFlagged(item1.getFlagged());
                oldItem.setStartDate(item1.getStartDate());
                oldItem.setEndDate(item1.getEndDate());
                if (PropertyValidator.isValid(item1.getJiraFieldMap())) {
                    oldItem.setJiraFieldMap(item1.getJiraFieldMap());
                } else {
                    oldItem.setJiraFieldMap(null);
                }

                if (PropertyValidator.isValid(item1.getRecoveryItemLinkId())) {
                    if (!PropertyValidator.isValid(oldItem.getItemLinks())) {
                        oldItem.setItemLinks(new ArrayList<ItemLink>());
                    }
                    oldItem.getItemLinks().add(new ItemLink(item1.getRecoveryItemLinkId()));
                }

                if (PropertyValidator.isValid(item1.getFields())) {
                    oldItem.setFields(item1.getFields());
                }

                item1 = oldItem;
              
                editMode = true;

            
            }

            almAccount = null;
            emptyCards = null;

            if (Item.USER_STORY.equals(item1.getType())) {
                Map<String, Boolean> changed = changeStoryTeamContainer(item1, tcOLD, tcNew, optional);
                if (Boolean.TRUE.equals(changed.get("sprint"))) {
                    Date sDate = item1.getStartDate();
                    Date eDate = item1.getEndDate();
                    if (request.getRequestURL().indexOf("/save/story") > -1) {
                        sDate = null;
                        eDate = null;
                    }
                    item1.applySprintDates(sessionBoard.getSession(), sDate, eDate);
                }

                if ((Boolean.TRUE.equals(changed.get("team")) || (!editMode && PropertyValidator.isValid(item1.getTeam())))
                        && PropertyValidator.isValid(tcNew) && PropertyValidator.isValid(tcNew.get(0))) {
                    List<ItemJiraFieldMap> ssp = this.planService.getSharedSprintValue(sessionBoard, tcNew.get(0));
                    if (PropertyValidator.isValid(ssp)) {
                        if (!PropertyValidator.isValid(item1.getJiraFieldMap())) {
                            item1.setJiraFieldMap(new ArrayList<>());
                        }
                        item1.getJiraFieldMap().addAll(ssp);
                        updateInJira = true;
                    }
                }

                if (editMode) {
                    emptyCards = new ArrayList<String>() {
                        {
                            add(item.getParent().getId());
                        }
                    };
                }
            } else if (item1.getId() != null && "nexus".equals(sessionBoard.getSession().getSessionType())) {
                changeFeatureTeamContainer(item1, tcOLD, tcNew);
            }

            if (!editMode && Boolean.TRUE.equals(sessionBoard.getSession().getAlmEnabled())) {
                
                if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations()) && PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations().get(0))) {
                    almAccount = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
                } else if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
                    almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
                }

                if (almAccount != null && almAccount.getIsPrivate()) {
                    item1.setFetchedBy(JiraUtils.getProfileAlmUser(almAccount));
                }
            }

            if (PropertyValidator.isValid(item1.getParent()) && PropertyValidator.isValid(item1.getParent().getId())) {
                List<Item> childItems = itemRepository.findByParentId(item1.getParent().getId());
                Double totalEstimate = 0.0;
                for (Item childItem : childItems) {
                    if (childItem.getStoryPoints() != null) {
                        totalEstimate += childItem.getStoryPoints();
                    }
                }
                customRepository.updateItemStoryPoints(item1.getParent().getId(), totalEstimate);
            }

            item = (Item) this.itemRepository.save(item1);

            if (!PropertyValidator.isValid(almAccount)) {
                if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations()) && PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations().get(0))) {
                    almAccount = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
                } else if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
                    almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
                }
            }
            if (oldStatus != null) {
                if (!PropertyValidator.isValid(item1.getStatus().getCategory())) {
                    Status newStatus = this.statusRepository.findOne(item1.getStatus().getId());
                    item1.setStatus(newStatus);
                }

                this.planService.updateItemLinksStatusBasedOnItemStatus(item1, oldStatus, sessionBoard, UserContextUtil.getUserContext().getCurrentCompanyId());


            }
            if (Boolean.TRUE.equals(sessionBoard.getSession().getAlmEnabled())) {

                
                if (PropertyValidator.isValid(item1.getJiraProjectKey())) {
                    if (!PropertyValidator.isValid(item1.getJiraId()) || item1.isDeletedInJira()) {
                        editMode = false;
                    }

                   

                     String param = request.getParameter("updateInJira");
                    if (PropertyValidator.isValid(param) && !"true".equals(param)) {
                        updateInJira = false;
                    }
                    if (updateInJira) {
                        this.saveItemInJira(sessionBoard, editMode, optional);
                    }
                } else if (PropertyValidator.isValid(item1.getTfsProject())) {
                    this.tfSservice.sendItemToTFS(item, item1, sessionBoard, editMode);
                }
            }
            if (PropertyValidator.isValid(item1.getParent())) {
                responseJson.put("parentItem", item1.getParent());
            }
            if (PropertyValidator.isValid(emptyCards)) {
                this.customRepositoryImpl.removeEmptyCards(emptyCards, true);
            }
            responseJson.put("item", item1);

            this.userService.setOnboardingMeta("Get_Features_from_Jira", Boolean.valueOf(true));

        } catch (Exception e) {
            final String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
            LOGGER.error("/save/item");
            Gson gson = new Gson();
            LOGGER.error("Item1 : " + gson.toJson(item1));
            responseJson.put("kendisError", e);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    } 
}
