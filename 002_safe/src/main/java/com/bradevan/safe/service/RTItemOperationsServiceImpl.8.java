package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Lane;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.LaneRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.UserContextUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl  implements RTItemOperationsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RTItemOperationsServiceImpl.class);

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    @Autowired
    private BoardRepository boardRepository;

    @Autowired
    private TFSservice tfsService;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;

    @Autowired
    private LaneRepository laneRepository;

    @Override
    public Map<String, Object> moveKanbanItem(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String newLaneId = (String) params.get("newLaneId");
        Boolean applyLane = false;
        if(params.containsKey("applyLane")) {
            applyLane = (Boolean) params.get("applyLane");
        }

        String metaMap = (String)params.get("metaMap");
        String itemId = (String) params.get("itemId");
        String boardId = (String) params.get("boardId");
        Double sequence = (Double) params.get("sequence");
        String statusId = (String) params.get("status");
        String sessionId = (String) params.get("session");
        String releaseTrainId = (String) params.get("releaseTrainId");
        String almAccountId = (String) params.get("almAccountId");
        String groupType = (String) params.get("groupType") ;
        String groupId = (String) params.get("groupId");
        if(groupType!=null && groupType.equals("assignee") && groupId==null) {
            groupId="";
        }

        String oldGroupId = (String) params.get("oldGroupId");
        String errorMessage = (String) params.get("errorMessage");
        String errorType = (String) params.get("errorType");

        String areaPath = null;
        if(params.containsKey("areaPath")){
            areaPath = (String) params.get("areaPath");
        }

        String iterationPath = null;
        if(params.containsKey("iterationPath")){
            iterationPath = (String) params.get("iterationPath");
        }

        List<Map<String,String>> customValues = (List<Map<String,String>>) params.get("customValues");

        BacklogItem backlogItem = backlogItemRepository.findById(itemId);
        List<BaseItemLink> baseItemLinks = backlogItem.getRelations();
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> T =  new TypeToken<HashMap<String, Object>>() {};
        AlmAccount almAccount = null;

        if(PropertyValidator.isValid(backlogItem.getAlmAccountId()) && PropertyValidator.isValid(almAccountId)) {
            almAccount = almAccountRepository.findOne(almAccountId);
        }

        //error handling
        if(PropertyValidator.isValid(errorMessage)) {
            backlogItem.setShowError(true);
            AlmError almError = new AlmError();
            almError.setItemId(backlogItem.getId());
            almError.setDescription(errorMessage);
            almError.setType(errorType);
            if(PropertyValidator.isValid(almAccount)) {
                almError.setUserName(almAccount.getUsername());
            }
            if(!PropertyValidator.isValid(backlogItem.getAlmErrors()))
                backlogItem.setAlmErrors(new ArrayList());

            backlogItem.getAlmErrors().add(almError);
        } else {
            backlogItem.setShowError(false);
        }


        backlogItem = backlogItemRepository.save(backlogItem);


        boolean updateStatusOnAlm = false;
        //Verification and validation for fields
        if(PropertyValidator.isValid(customValues)) {
            updateStatusOnAlm = true;
        }
        if (PropertyValidator.isValid(areaPath)) {
            backlogItem.getFields().put("tfsAreaPath",areaPath);
            backlogItemRepository.save(backlogItem);
            updateStatusOnAlm = true;
        }
        if (PropertyValidator.isValid(iterationPath)) {
            backlogItem.getFields().put("tfsIterationPath", iterationPath);
            backlogItemRepository.save(backlogItem);
            updateStatusOnAlm = true;
        }
        if(PropertyValidator.isValid(groupType)) {
            if(groupType.equals("status") && PropertyValidator.isValid(groupId)){
                backlogItem.setStatus(new Status(groupId));
                updateStatusOnAlm = true;
            } else if(groupType.equals("parent")) {
                if(PropertyValidator.isValid(oldGroupId)) {
                    BacklogItem oldParentItem = backlogItemRepository.findById(oldGroupId);
                    backlogItem.removeParentLink(releaseTrainId, oldGroupId);
                    if(PropertyValidator.isValid(oldParentItem)) {
                        oldParentItem.removeChildLink(releaseTrainId, itemId);
                        backlogItemRepository.save(oldParentItem);
                    }
                }

                if(PropertyValidator.isValid(groupId)){
                    BacklogItem newParentItem = backlogItemRepository.findById(groupId);
                    backlogItem.linkToParent(releaseTrainId, groupId);

                    if(PropertyValidator.isValid(newParentItem)) {
                        newParentItem.linkToParent(releaseTrainId,itemId);
                        backlogItemRepository.save(newParentItem);
                    }
                }
            } else if(groupType.equals("batches") && PropertyValidator.isValid(groupId)) {
                backlogItem.linkToBatch(releaseTrainId, groupId);
                BaseItem baseItem = baseItemRepository.findById(groupId);

                if(PropertyValidator.isValid(baseItem)) {
                    BaseItemLink baseItemLink = new BaseItemLink();
                    baseItemLink.setBaseItemId(backlogItem.getId());
                    baseItemLink.setReleaseTrainId(releaseTrainId);
                    baseItemLink.setLinkType( "backLogItem");
                    baseItemLink = baseItemLinkRepository.save(baseItemLink);
                    if(!PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
                        baseItem.setBaseItemLinks(new ArrayList());
                    }
                    baseItem.getBaseItemLinks().add(baseItemLink);
                    baseItemRepository.save(baseItem);
                }
            } else if(groupType.equals("milestones") && PropertyValidator.isValid(groupId)) {
                backlogItem.linkToMilestone(releaseTrainId, groupId);
                BacklogItem milestone = backlogItemRepository.findById(groupId);
                if(PropertyValidator.isValid(milestone)) {
                    String almType = "";
                    if(PropertyValidator.isValid(almAccount)) {
                        almType = almAccount.getType();
                    }
                    milestone.linkToBacklogItem(releaseTrainId, backlogItem.getId(), backlogItem.getAlmItemId(), almType);
                    backlogItemRepository.save(milestone);
                }
            } else if(groupType.equals("assignee")) {
                if(PropertyValidator.isValid(almAccount)) {
                    if(almAccount.getType().equals("tfs")) {
                        Map<String, Object> assignee = (Map) params.get("groupData");
                        backlogItem.getFields().put("AssignedTo", assignee);
                        if(customValues==null) {
                            customValues = new ArrayList<Map<String,String>>();
                        }
                        Map<String,String> customField = new HashMap<String,String>();
                        customField.put("customField","System.AssignedTo");
                        customField.put("customValue",groupId);
                        customValues.add(customField);
                    }  else if(almAccount.getType().equals("jira")) {
                        String assigneeString = (String) params.get("groupData");
                        HashMap<String, Object> assignee = gson.fromJson(assigneeString, T.getType());
                        backlogItem.getFields().put("assignee", assignee);
                    }
                    backlogItemRepository.save(backlogItem);
                    updateStatusOnAlm = true;
                }
            } else if(groupType.equals("area-path") && PropertyValidator.isValid(groupId)) {
                if(PropertyValidator.isValid(backlogItem.getAlmAccountId()) && PropertyValidator.isValid(almAccount)) {
                    if(almAccount.getType().equals("tfs")) {
                        backlogItem.getFields().put("tfsAreaPath", groupId);
                        backlogItemRepository.save(backlogItem);
                        updateStatusOnAlm = true;
                    }
                }
            } else if(groupType.equals("iteration-path") && PropertyValidator.isValid(groupId)) {
                if(PropertyValidator.isValid(backlogItem.getAlmAccountId()) && PropertyValidator.isValid(almAccount)) {
                    if(almAccount.getType().equals("tfs")) {
                        backlogItem.getFields().put("tfsIterationPath", groupId);
                        backlogItemRepository.save(backlogItem);
                        updateStatusOnAlm = true;
                    }
                }
            }
        }


        BaseItemLink oldLaneLink = null;
        for (BaseItemLink baseItemLink : baseItemLinks) {
            if(baseItemLink.getLinkType().equals("KANBAN") && baseItemLink.getKanbanId().equals(boardId)) {
                oldLaneLink = baseItemLink;
            }
        }

        WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);

        Board board=boardRepository.findOne(boardId);
        if(!board.getPlannedItems().contains(itemId)) {
            board.getPlannedItems().add(itemId);
            boardRepository.save(board);
        }

        //keep track of the item's sequence on this board
        if(sequence != null) {
            BaseItemLink sequenceLink = null;
            for (BaseItemLink baseItemLink : baseItemLinks) {
                if(baseItemLink.getLinkType().equals("KANBAN_SEQUENCE") && baseItemLink.getKanbanId().equals(boardId)) {
                    sequenceLink = baseItemLink;
                }
            }

            if(sequenceLink == null) {
                sequenceLink = new BaseItemLink();
                sequenceLink.setKanbanId(boardId);
                sequenceLink.setReleaseTrainId(releaseTrainId);
                sequenceLink.setLinkType("KANBAN_SEQUENCE");

                if(!PropertyValidator.isValid(backlogItem.getRelations())) {
                    backlogItem.setRelations(new ArrayList<>());
                }
                backlogItem.getRelations().add(sequenceLink);
            }
            sequenceLink.setSequence(sequence);
        }

        boolean removedFromPrviousLane = false;
        if(PropertyValidator.isValid(statusId) || PropertyValidator.isValid(sessionId)){

            if(oldLaneLink != null) {
                removedFromPrviousLane = true;
                removeKanbanLaneFromItem(backlogItem, oldLaneLink.getLaneId());
            }

            if(PropertyValidator.isValid(statusId)){
                Status updatedStatus = new Status(statusId);
                backlogItem.setStatus(updatedStatus);
                updateStatusOnAlm = true;
            }

            if(PropertyValidator.isValid(sessionId)) {
                Session session = sessionRepository.findById(sessionId);
                if(PropertyValidator.isValid(session)){
                    BaseItemLink sessionLink = null;

                    if(PropertyValidator.isValid(backlogItem.getBoardRelations())) {

                        List<BaseItemLink> links = backlogItem.getBoardRelations();

                        if(PropertyValidator.isValid(links)) {
                            for(BaseItemLink link : links) {
                                if(releaseTrainId.equals(link.getReleaseTrainId()) && session.getId().equals(link.getSessionId())) {
                                    sessionLink = link;
                                    break;
                                }
                            }
                        }
                    }

                    if(sessionLink == null) {
                        backlogItem.linkToBoard(releaseTrainId, session.getActiveSessionBoard(),session.getId());
                    }

					if(PropertyValidator.isValid(releaseTrain.getLinkedAlmAccounts())) {
                        almAccount = releaseTrain.getLinkedAlmAccounts().get(0);
                    }

					if(PropertyValidator.isValid(backlogItem.getAlmItemId()) && almAccount != null && almAccount.getType()!=null){

                        List<Item> items = null;
                        boolean isTFS = "tfs".equals(almAccount.getType());
                        boolean isJIRA = "jira".equals(almAccount.getType());
                        if(isTFS) {
                            items = itemRepository.findBySessionBoardsIdInAndTfsId(session.getActiveSessionBoard(), backlogItem.getAlmItemId());
                        } else if(isJIRA){
                            List<String> jids = new ArrayList<>();
                            jids.add(backlogItem.getAlmItemId());
                            items = itemRepository.findBySessionBoardsIdInAndJiraIdIn(session.getActiveSessionBoard(), jids);
                        }


                        if(!PropertyValidator.isValid(items)) {
                            addBacklogItemOnPiBoard(backlogItem, session, releaseTrain, board, almAccount);
                        }
                    }

                    //an item without an ALM id is added to the PI boards as well
                    if(backlogItem.getAlmItemId()==null ) {
                        saveKendisOnlyToPIboards(backlogItem, releaseTrainId, new ArrayList<String>(), new ArrayList<String>());
                    }


                } else {
                    AlmError almError = new AlmError();
                    almError.setItemId(backlogItem.getId());
                    almError.setDescription("Failed to Assign the Mapped Board or Lane");
                    almError.setReason("Board is not Deleted");
                    almError.setType("KANBAN_MAPPING");
                    if(!PropertyValidator.isValid(backlogItem.getAlmErrors()))
                        backlogItem.setAlmErrors(new ArrayList());

                    backlogItem.getAlmErrors().add(almError);
                    backlogItem.setShowError(true);

                }
            }
        }

        Lane newLane = null;

        if(PropertyValidator.isValid(newLaneId)) {

            if(applyLane) {
                if(oldLaneLink == null ) {
                    oldLaneLink = new BaseItemLink();
                    oldLaneLink.setKanbanId(boardId);
                    oldLaneLink.setItemId(itemId);
                    oldLaneLink.setLaneId(newLaneId);
                    oldLaneLink.setReleaseTrainId(releaseTrainId);
                    oldLaneLink.setLinkType("KANBAN");

                    if(!PropertyValidator.isValid(backlogItem.getRelations())) {
                        backlogItem.setRelations(new ArrayList<>());
                    }
                    backlogItem.getRelations().add(oldLaneLink);
                } else if(removedFromPrviousLane){
                    backlogItem.getRelations().add(oldLaneLink);
                }

                oldLaneLink.setItemId(itemId);
                oldLaneLink.setLaneId(newLaneId);

            }

            newLane = laneRepository.findOne(newLaneId);
            if(PropertyValidator.isValid(newLane) && PropertyValidator.isValid(newLane.getOtherKanbanMappings())) {
                ArrayList<BacklogItem> backlogItemsToSave = new ArrayList<>();
                for(Map<String, String> map :newLane.getOtherKanbanMappings()){

                    String _releaseTrainId = (String) map.get("releaseTrainId");
                    String _newLaneId = (String) map.get("laneId");
                    String _boardId = (String) map.get("boardId");

                    if(!releaseTrainId.equals(_releaseTrainId) && backlogItem.getArtRelationMap().get(_releaseTrainId) == null) {
                        List<BacklogItem> items = new ArrayList<>();
                        items.add(backlogItem);
                        addItemFromCollectionToCollection(items, releaseTrainId, _releaseTrainId,false, backlogItemsToSave);
                    }

                    Board _board=boardRepository.findOne(_boardId);
                    if(_board.getLinkedBacklogItems()==null) {
                        _board.setLinkedBacklogItems(new ArrayList<>());
                    }
                    int index = _board.getLinkedBacklogItems().indexOf(backlogItem.getId());
                    if(index==-1) {
                        //add this id to linked items for this board
                        _board.getLinkedBacklogItems().add(backlogItem.getId());
                        boardRepository.save(_board);
                    }


                    if(!_newLaneId.equals("-1")) {
                        BaseItemLink _oldLaneLink = null;
                        List<BaseItemLink> _baseItemLinks = backlogItem.getRelations();
                        for (BaseItemLink baseItemLink : _baseItemLinks) {
                            if(baseItemLink.getLinkType().equals("KANBAN") && baseItemLink.getKanbanId().equals(_boardId)) {
                                _oldLaneLink = baseItemLink;
                            }
                        }

                        if(_oldLaneLink == null ) {
                            _oldLaneLink = new BaseItemLink();
                            _oldLaneLink.setKanbanId(_boardId);
                            _oldLaneLink.setItemId(backlogItem.getId());
                            _oldLaneLink.setLaneId(_newLaneId);
                            _oldLaneLink.setReleaseTrainId(_releaseTrainId);
                            _oldLaneLink.setLinkType("KANBAN");

                            if(!PropertyValidator.isValid(backlogItem.getRelations())) {
                                backlogItem.setRelations(new ArrayList<>());
                            }
                            backlogItem.getRelations().add(_oldLaneLink);
                        }

                        _oldLaneLink.setItemId(backlogItem.getId());
                        _oldLaneLink.setLaneId(_newLaneId);

                    }

                }
                if(PropertyValidator.isValid(backlogItemsToSave)) {
                    backlogItemRepository.save(backlogItemsToSave);
                }
            }
        }

        backlogItem = backlogItemRepository.save(backlogItem);
        result.put("item",backlogItem);

        //push real time changes
        if(PropertyValidator.isValid(newLane) && PropertyValidator.isValid(newLane.getOtherKanbanMappings())) {
            for(Map<String, String> map :newLane.getOtherKanbanMappings()){
                Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
                JSONObject pushJson = new JSONObject();
                HashMap<String, Object> pushData = new HashMap<>();

                LOGGER.debug("========PUSH FROM KANBAN=========");
                LOGGER.debug("ITEM ID : "+backlogItem.getId());
                //send a new BacklogItem() instead
                BacklogItem newItemWithIdOnly = new BacklogItem();
                newItemWithIdOnly.setId(backlogItem.getId());
                pushData.put("item", newItemWithIdOnly);
                pushData.put("laneMapping", map);



                String itemStr = gsonExclusive.toJson(pushData);
                pushJson.put("data", itemStr);
                String metaMapStr = metaMap;
                pushJson.put("metaMap", metaMapStr);
                String pushContent = pushJson.toString();
                LOGGER.debug("PUSH CONTENT SIZE : "+pushContent.length());
                LOGGER.debug("PUSH CONTENT : "+pushContent);
                PushSender.sendMsg(pushContent);

            }

        }
        //END PUSH RT CHANES


        if(updateStatusOnAlm  && PropertyValidator.isValid(backlogItem.getAlmAccountId()) && PropertyValidator.isValid(almAccountId)) {
            almAccount = almAccountRepository.findOne(almAccountId);
            final BacklogItem finalItem = backlogItem;
            if(almAccount.getType().equals("tfs")) {
                HashMap<String, Object> itemMap = new HashMap<>();
                final HashMap<String, Object> _params = new HashMap<>();
                _params.put("almAccount", almAccount);
                _params.put("releaseTrainId", releaseTrainId);
                _params.put("update",true);

                if(PropertyValidator.isValid(customValues)) {
                    ArrayList<Map> tfsFields = new ArrayList<Map>();
                    for (Map<String,String> customField : customValues) {
                        HashMap<String,String> tfsField = new HashMap<String,String>();
                        tfsField.put("key",customField.get("customField"));
                        tfsField.put("value",customField.get("customValue"));
                        tfsFields.add(tfsField);
                    }
                    itemMap.put("tfsFields", tfsFields);
                }


                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        tfsService.saveBacklogItemInTFS(finalItem, itemMap, null, _params);
                    }
                }).start();
            }else {
                final HashMap<String, Object>  _metaMap =  gson.fromJson(metaMap, T.getType());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
                        saveInJira(releaseTrainId, finalItem, _metaMap, almAccount, UserContextUtil.getUserContext().getLoggedInUser());
                    }
                }).start();

            }
        }
        return result;
    }
}
