package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.DragDropItemView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {

    private final static Logger LOGGER = LoggerFactory.getLogger(PIController.class);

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
    private ItemJiraDependencyRepository itemJiraDependencyRepository;

    @Autowired
    private TFSservice tfSservice;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private ItemLinkTypeRepository itemLinkTypeRepository;

    protected Item item = null;

    @RequestMapping(value = "/saveTfsProjectSettings", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveTfsProjectSettings(@RequestBody HashMap<String, Object> reqbody) {
        String pid = (String) reqbody.get("projectId");
        String itemEstimationField = (String) reqbody.get("itemEstimationField");
        String subItemEstimationField = (String) reqbody.get("subItemEstimationField");
        String itemDueDateField = (String) reqbody.get("itemDueDateField");
        String subItemDueDateField = (String) reqbody.get("subItemDueDateField");
        String  wsjfAlmField = (String) reqbody.get("wsjfAlmField");
        String wsjfAlmFieldForUnplannedFeatures = (String) reqbody.get("wsjfAlmFieldForUnplannedFeatures");
        List<HashMap<String,String>> selectedFields = (List) reqbody.get("selectedFields");
        String itemStartDateField = (String) reqbody.get("itemStartDateField");
        String itemEndDateField = (String) reqbody.get("itemEndDateField");
        String subItemStartDateField = (String) reqbody.get("subItemStartDateField");
        String subItemEndDateField = (String) reqbody.get("subItemEndDateField");

        TFSProject project = tfsProjectRepository.findOne(pid);
        if (reqbody.containsKey("itemEstimationField")) {
            project.setItemEstimationField(itemEstimationField);
        }
        if (reqbody.containsKey("subItemEstimationField")) {
            project.setSubItemEstimationField(subItemEstimationField);
        }
        if (reqbody.containsKey("itemDueDateField")) {
            project.setItemDueDateField(itemDueDateField);
        }
        if (reqbody.containsKey("subItemDueDateField")) {
            project.setSubItemDueDateField(subItemDueDateField);
        }
        if(PropertyValidator.isValid(wsjfAlmField)){
            project.setWsjfAlmField(wsjfAlmField);
        }
        if(PropertyValidator.isValid(wsjfAlmFieldForUnplannedFeatures)){
            project.setWsjfAlmFieldForUnplannedFeatures(wsjfAlmFieldForUnplannedFeatures);

        }if(PropertyValidator.isValid(wsjfAlmField)){
            project.setWsjfAlmField(wsjfAlmField);
        }
        if(PropertyValidator.isValid(wsjfAlmFieldForUnplannedFeatures)){
            project.setWsjfAlmFieldForUnplannedFeatures(wsjfAlmFieldForUnplannedFeatures);
        }
        if(selectedFields!=null) {
            project.setSelectedFields(selectedFields);
        }
        if (reqbody.containsKey("itemStartDateField")) {
            project.setItemStartDateField(itemStartDateField);
        }
        if (reqbody.containsKey("itemEndDateField")) {
            project.setItemEndDateField(itemEndDateField);
        }
        if (reqbody.containsKey("subItemStartDateField")) {
            project.setSubItemStartDateField(subItemStartDateField);
        }
        if (reqbody.containsKey("subItemEndDateField")) {
            project.setSubItemEndDateField(subItemEndDateField);
        }
        TFSProject _project = tfsProjectRepository.save(project);
        return new ResponseEntity<>(_project, HttpStatus.OK);
    }

    private HashMap<String, Object> updateDependencyStatusBasedOnItemStatus(Item updatedItem, Item savedItem, SessionBoard sessionBoard) {
        String key ;

        boolean canReopen;
        if(updatedItem.getType().equals(Item.USER_STORY)) {
            key = sessionBoard.getSession().getSubItemLinkStatusDependentOn();
            canReopen = sessionBoard.getSession().getReOpenDependencyIfSubItemReOpen();
        }else {
            key = sessionBoard.getSession().getItemLinkStatusDependentOn();
            canReopen = sessionBoard.getSession().getReOpenDependencyIfItemReOpen();
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        if(!PropertyValidator.isValid(key) || key.equals("-1")){
            return result;
        }

        boolean resolveDependencies = false;
        boolean openDependencies = false;
        List<Status> statuses;
        statuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
        List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);

        Status openStatus = null;
        Status closeStatus = null;

        for(Status st: statuses){
            if(openStatus == null && st.getCategory().equals("ToDo")){
                openStatus = st;
            }
            if(closeStatus == null && st.getCategory().equals("Done")){
                closeStatus = st;
            }
        }

        if (PropertyValidator.isValid(updatedItem.getStatus())
                && PropertyValidator.isValid(updatedItem.getStatus().getCategory())
                && PropertyValidator.isValid(savedItem.getStatus())
                && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                && updatedItem.getStatus().getCategory().equals("Done")
                && !savedItem.getStatus().getCategory().equals(updatedItem.getStatus().getCategory())) {
            resolveDependencies = true;
        }
        if (canReopen) {
            if (PropertyValidator.isValid(updatedItem.getStatus())
                    && PropertyValidator.isValid(updatedItem.getStatus().getCategory())
                    && PropertyValidator.isValid(savedItem.getStatus())
                    && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                    && savedItem.getStatus().getCategory().equals("Done")
                    && !savedItem.getStatus().getCategory().equals(updatedItem.getStatus().getCategory())) {
                openDependencies = true;
            }
        }

        if (openDependencies || resolveDependencies) {
            List<ItemLink> itemLinks = new ArrayList<ItemLink>();
            List<ItemJiraDependency> itemJiraDependencies = new ArrayList<ItemJiraDependency>();
            itemJiraDependencies = itemJiraDependencyRepository
                    .findBySourceItemIdInOrTargetItemIdIn(updatedItem.getId(), updatedItem.getId());

            //If this is an user story, then update links attached to the user story
            if(Item.USER_STORY.equals(savedItem.getType())){
                itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(savedItem.getId(), savedItem.getId());
            }else{
                List<String> tcIds = new ArrayList<String>();
                if(PropertyValidator.isValid(savedItem.getTeamContainers())){
                    savedItem.getTeamContainers().forEach(tc -> {
                        if (PropertyValidator.isValid(tc)) {
                            tcIds.add(tc.getId());
                        }
                    });
                }
                if(PropertyValidator.isValid(tcIds)) {
                    itemLinks.addAll(itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds));
                }


            }
            List<ItemLink> linksToBeUpdated = new ArrayList<ItemLink>();
            List<ItemJiraDependency> itemJiraDependencyToBeUpdated  = new ArrayList<ItemJiraDependency>();

            if (PropertyValidator.isValid(itemLinks)) {
                for (ItemLink il : itemLinks) {
                    boolean ignoreUpdateIfManualResolved = false;
                    boolean ignoreIfWrongItem = true;

                    //If we are parsing item and its a feature and feature is source or target of the link (link.sourceuserstoryId null),
                    //then check if dependency need to be updated

                    if (Item.FEATURE.equals(savedItem.getType())){
                        //Check if feature is source and dependency is updated based on source or feature is target and dependency is updated based on target, ignore
                        if((key.equals(Session.DependencyStatusOption.Source.toString()) && (PropertyValidator.isValid(il.getSourceUserStoryId())))
                        || key.equals(Session.DependencyStatusOption.Target.toString()) && (PropertyValidator.isValid(il.getTargetUserStoryId()))){
                            continue;
                        }

                        ignoreUpdateIfManualResolved = sessionBoard.getSession().getIgnoreUpdateIfManualResolvedForItem()
                                && il.getIsManuallyResolved();
                    } else{

                        ignoreUpdateIfManualResolved = sessionBoard.getSession().getIgnoreUpdateIfManualResolvedForSubItem()
                                && il.getIsManuallyResolved();
                    }
                    ignoreIfWrongItem = tfSservice.checkDependencyStatusUpdateOnItemStatusUpdate(il, updatedItem.getId(), kendisLinkTypes, key, sessionBoard.getSession());
                    //If link status is manually resolved and update on manual resolve linked item is false, ignore updating link
                    //If we are getting link against wrong item, don't update link
                    if(!ignoreUpdateIfManualResolved && !ignoreIfWrongItem)
                    {
                        if (resolveDependencies) {
                            il.setStatus("Resolved");
                            il.setWfStatus(closeStatus);
                            il.setResolvedOn(new Date());
                            il.setIsManuallyResolved(false);

                        } else {
                            il.setStatus("Open");
                            il.setWfStatus(openStatus);
                            il.setResolvedOn(null);
                            il.setIsManuallyResolved(false);
                        }
                        linksToBeUpdated.add(il);
                    }
                }
                linksToBeUpdated = itemLinkRepository.save(linksToBeUpdated);
            }

            if(PropertyValidator.isValid(itemJiraDependencies)){
                for (ItemJiraDependency jD: itemJiraDependencies) {
                    String linkDirection = "";
                    boolean ignoreIfWrongItem = true;
                    ignoreIfWrongItem = tfSservice.checkDependencyStatusUpdateOnItemStatusUpdate(jD, updatedItem.getId(), kendisLinkTypes, key, sessionBoard.getSession());

                    if(!ignoreIfWrongItem){
                        if(resolveDependencies){
                            jD.setWfStatus(closeStatus);
                        } else {
                            jD.setWfStatus(openStatus);
                        }
                        itemJiraDependencyToBeUpdated.add(jD);
                    }
                }
                itemJiraDependencyRepository.save(itemJiraDependencyToBeUpdated);
            }

            if(PropertyValidator.isValid(linksToBeUpdated)) {
                result.put("itemLinks", linksToBeUpdated);
            }
            if(PropertyValidator.isValid(itemJiraDependencyToBeUpdated)){
                result.put("itemJiraDependencies", itemJiraDependencies);
            }
        }
        return result;
    }

    @RequestMapping(value = "/saveItemScore", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveItemScore (@RequestBody  String payload) {
        Double score = null;
        String sessionBoardId = null;

        ArrayList<Map<String, Object>> sessionBoardMap = new ArrayList<>();
        Gson gson  = new Gson();
        HashMap<String, Object> responseJson = new HashMap<String, Object>();

        try {

            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() { };

           HashMap<String, Object> reqbody = gson.fromJson(payload, T.getType());
            String itemId = (String) reqbody.get("id");
            score = (Double) reqbody.get("score");
            sessionBoardMap = ((ArrayList<Map<String, Object>>) reqbody.get("sessionBoards"));
            sessionBoardId = (String) sessionBoardMap.get(0).get("id");

        SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

        Item item = itemRepository.findById(itemId);

        AlmAccount almAccount = null;
        if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
            almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
        }
        //push the score to TFS in the background when WSJF sync is enabled
        if(PropertyValidator.isValid(almAccount)
                && PropertyValidator.isValid(item.getTfsProject())
                && PropertyValidator.isValid(item.getTfsId())){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (sessionBoard.getSession().getwsjfAlmEnabled()) {
                        tfSservice.updateItemScoreInTFS(item,sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount());
                    }
                }
            }).start();
        }

            responseJson.put("item", DragDropItemView.from(item));
        } catch (final Exception e) {

            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(responseJson ,HttpStatus.OK);
    }
    @RequestMapping(path = "/update/item")
    @ResponseBody
    public ResponseEntity<Object> updateItem(@RequestBody Item oldItem) {
        Gson gson = new Gson();
        try {
            Item existingItem = itemRepository.findOne(oldItem.getId());
            if (!PropertyValidator.isValid(existingItem))
                return null;
            if (PropertyValidator.isValid(oldItem.getMetaMap())) {
                TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() { };
                HashMap<String, Object> meta = gson.fromJson(oldItem.getMetaMap(), T.getType());
                meta.put("boardType", "tfs");
                meta.put("type", existingItem.getType());
                existingItem.setMetaMap(gson.toJson(meta));
            }
            if (PropertyValidator.isValid(oldItem.getTeamContainers())) {
                existingItem.setTeamContainers(oldItem.getTeamContainers());
                if (PropertyValidator.isValid(existingItem.getTeamContainers())
                        && PropertyValidator.isValid(existingItem.getTeamContainers().get(0).getContainer())) {
                    //finding container from container repository so the item is saved with the stored container
                    Container container = containerRepository.findOne(existingItem.getTeamContainers().get(0).getContainer().getId());
                    if (PropertyValidator.isValid(container)) {
                        existingItem.getTeamContainers().get(0).setContainer(container);
                    }
                }
            }
            if (PropertyValidator.isValid(oldItem.getStartDate())) {
                existingItem.setStartDate(oldItem.getStartDate());
            }
            if (PropertyValidator.isValid(oldItem.getEndDate())) {
                existingItem.setEndDate(oldItem.getEndDate());
            }
            ResponseEntity<Object> responseEntity = saveItem(existingItem);
            return responseEntity;
        } catch (Exception e) {
            LOGGER.error("Item json : " + gson.toJson(oldItem));
            LOGGER.error("Inside : count not upadate item --> " + StringUtils.getTraceString(e));
            return null;
        }
    }
}
