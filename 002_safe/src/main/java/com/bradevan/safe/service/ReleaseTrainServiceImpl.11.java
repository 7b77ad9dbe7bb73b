package com.bradevan.safe.service;

import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    @Autowired
    private CustomRepository customRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private RTTfsMetaService tfsMetaService;

    @Autowired
    private RTItemTfsSyncService itemTfsSyncService;

    @Autowired
    private ItemRepository itemRepository;

    @Override
    public Map<String, Object> resyncTfsProject(Map<String, Object> params) throws Exception {
        return tfsMetaService.resyncTfsProject(params);
    }

    @Override
    public Map<String, Object> deleteTfsProject(String projectId, String almId, String metaMap, String syncId,String workspaceKey) throws Exception {
        return tfsMetaService.deleteTfsProject(projectId, almId, metaMap, syncId, workspaceKey);
    }

    @Override
    public Map<String, Object> getTfsProcess(String almAccountId) {
        return tfsMetaService.getTfsProcess(almAccountId);
    }

    @Override
    public Map<String, Object> getTfsProcessWorkItemType(String payload) {
        return tfsMetaService.getTfsProcessWorkItemType(payload);
    }

    @Override
    public List<TFSProject> fetchLinkedTfsProjects(String almId, String releaseTrainKey) {
        return tfsMetaService.fetchLinkedTfsProjects(almId, releaseTrainKey);
    }

    @Override
    public Map<String, Object> getAllTFSFields(String almAccountId) {
        return tfsMetaService.getAllTFSFields(almAccountId);
    }

    @Override
    public Map<String, Object> fetchAndSyncTfsFilters(List<String> tfsIds, TFSFilter tfsFilter, String releaseTrainId, String almId, Map<String, Object> otherParams) {
        return itemTfsSyncService.fetchAndSyncTfsFilters(tfsIds, tfsFilter, releaseTrainId, almId, otherParams);
    }

    @Override
    public Map<String, Object> addExistingTfsItems(Map<String, Object> params) {
        return itemTfsSyncService.addExistingTfsItems(params);
    }

    @Override
    public Map<String, Object> resyncTfsItems(Map<String, Object> params) {
        return itemTfsSyncService.resyncTfsItems(params);
    }

    @Override
    public Map<String, Object> deleteFilters(String filterId, String releaseTrainId, String almId, Map<String, Object> otherParams) {
        return itemTfsSyncService.deleteFilters(filterId,releaseTrainId,almId,otherParams);
    }

    @Override
    public Map<String, Object> getAllReleaseTrainsWithoutPIs() {
        Map<String, Object> result = new HashMap<String, Object>();
        Query query = new Query();
        final SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("rowStatus").is(0));
        query.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)));
        query.fields().include("key").include("title").include("type").include("level");
        List<WorkSpace> releaseTrains = mongoTemplate.find(query, WorkSpace.class);

        final User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        ArrayList<WorkSpace> allowedWorkspaces = new ArrayList<>();
        if(!user.getIsAdmin() && !user.getIsSuperAdmin()) {
            List<WorkSpaceAccessRole> workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
            HashMap<String, Boolean> accessRollMap = new HashMap<>();
            for (WorkSpaceAccessRole role: workSpaceAccessRoles) {
                WorkSpace workspace = role.getWorkSpace();
                if(PropertyValidator.isValid(workspace)) {
                    accessRollMap.put(role.getWorkSpace().getId(), true);
                }
            }
            for(WorkSpace rt: releaseTrains) {
                if(accessRollMap.get(rt.getId()) != null) {
                    allowedWorkspaces.add(rt);
                }
            }
        }
        else {
            allowedWorkspaces.addAll(releaseTrains);
        }
        result.put("releaseTrains", allowedWorkspaces);
        return result;
    }

    @Override
    public WorkFlow createMilestoneWorkFlow() {

        WorkFlow defaultScheme = new WorkFlow();
        defaultScheme.setTitle("Default Milestone Workflow");
        defaultScheme.setDefault(false);
        defaultScheme.setWorkflowType(EnumKendis.MILESTONE.getCode());

        ArrayList<Status> statusList = new ArrayList<>();
        for(int j=0 ; j<3 ;j++){
            if(j==0){
                Status status = new Status();
                status.setCategory("ToDo");
                status.setArchive(false);
                status.setWorkFlow(defaultScheme);
                status.setTitle("Waiting for Acceptance");
                statusList.add(status);
                Status status1 = new Status();
                status1.setCategory("ToDo");
                status1.setArchive(false);
                status1.setWorkFlow(defaultScheme);
                status1.setTitle("Accepted");
                statusList.add(status1);
                Status status2 = new Status();
                status2.setCategory("ToDo");
                status2.setArchive(false);
                status2.setWorkFlow(defaultScheme);
                status2.setTitle("Not Started");
                statusList.add(status2);
            }
            else if(j == 1){
                Status status = new Status();
                status.setCategory("InProgress");
                status.setArchive(false);
                status.setWorkFlow(defaultScheme);
                status.setTitle("Progressing");
                statusList.add(status);
            }
            else{
                Status status = new Status();
                status.setCategory("Done");
                status.setArchive(false);
                status.setWorkFlow(defaultScheme);
                status.setTitle("Done");
                statusList.add(status);
                Status status1 = new Status();
                status1.setCategory("Done");
                status1.setArchive(false);
                status1.setWorkFlow(defaultScheme);
                status1.setTitle("Done with Acceptance");
                statusList.add(status1);
            }
        }
        defaultScheme = workFlowRepository.save(defaultScheme);
        statusRepository.save(statusList);
        return defaultScheme;
    }

    @Override
    public Map<String, Object> getMilestonesLinkedToPiBoard(String boardId) throws Exception {
        Map<String, Object> responseJson = new HashMap<>();

        Query query = new Query();
        query.addCriteria(Criteria.where("boardRelations.sessionId").is(boardId));
        query.addCriteria(Criteria.where("boardRelations.rowStatus").is(0));
        query.addCriteria(new Criteria().orOperator(
                Criteria.where("fields.itemType").is("Milestone"),
                Criteria.where("fields.itemType").is("Phase")
        ));


        List<BacklogItem> linkedMilestones = mongoTemplate.find(query, BacklogItem.class);
        responseJson.put("linkedMilestones",linkedMilestones);

        return responseJson;
    }

    // Fills each link's linkedItemById with session and ALM details of the linked item
    private void populateLinkedItemById(List<BaseItemLink> itemLinks, Session session) {

        List<String> itemIds = itemLinks.stream()
                .filter(link -> PropertyValidator.isValid(link.getItemId()))
                .map(BaseItemLink::getItemId)
                .collect(Collectors.toList());

        if (itemIds.isEmpty()) {
            return;
        }
        List<Item> items = itemRepository.findByIdIn(itemIds);
        Map<String, Map<String, Object>> linkedItemsById = items.stream()
                .collect(Collectors.toMap(
                        BaseEntity::getId,
                        item -> {
                            Map<String, Object> itemDetails = new HashMap<>();
                            itemDetails.put("session_title", session.getTitle());
                            itemDetails.put("externalReferenceURL",item.getExternalReferenceURL());
                            itemDetails.put("session_id", session.getId());
                            itemDetails.put("sessionBoard_id", session.getActiveSessionBoard());

                            if (PropertyValidator.isValid(item.getJiraId())) {
                                itemDetails.put("jiraKey", item.getJiraKey());
                                itemDetails.put("jiraId", item.getJiraId());
                                itemDetails.put("key", item.getJiraKey());

                            } else if (PropertyValidator.isValid(item.getTfsId())) {
                                itemDetails.put("tfsURL", item.getTfsURL());
                                itemDetails.put("tfsId", item.getTfsId());
                                itemDetails.put("key", item.getTfsId());

                            }
                            return itemDetails;
                        }
                ));

        itemLinks.forEach(itemLink -> {
            if (PropertyValidator.isValid(itemLink.getItemId())) {
                itemLink.setLinkedItemById(Collections.singletonMap(
                        itemLink.getItemId(),
                        linkedItemsById.get(itemLink.getItemId())
                ));
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> linkPiItemsWithMilestones(Map<String, Object> requestBody) {
        Map<String, Object> response = new HashMap<>();

        try {
            String milestoneId = (String) KendisUtils.getValue(requestBody, "milestoneId", String.class);
            String releaseTrainId = (String) KendisUtils.getValue(requestBody, "releaseTrainId", String.class);
            String sessionId = (String) KendisUtils.getValue(requestBody, "sessionId", String.class);
            String almType = (String) KendisUtils.getValue(requestBody, "almType", String.class);

            Map<String, Object> selectedItemsMap = KendisUtils.getMapValue(requestBody, "selectedItemsMap", Object.class);

            BacklogItem milestone = backlogItemRepository.findById(milestoneId);
            Session session = sessionRepository.findOne(sessionId);
            if(session == null){
                response.put("error", true);
                response.put("message", "Session is not valid");
                return response;
            }

            if (!PropertyValidator.isValid(milestone)) {
                response.put("error", true);
                response.put("message", "Milestone is not valid");
                return response;
            }

            List<BaseItemLink> existingLinks = milestone.getItemRelations();
            Set<String> existingItemIds = existingLinks.stream()
                    .filter(link -> PropertyValidator.isValid(link.getItemId()))
                    .map(BaseItemLink::getItemId)
                    .collect(Collectors.toSet());

            List<BaseItemLink> newLinks = new ArrayList<>();

            for (String itemId: selectedItemsMap.keySet()) {

                Map<String, Object> itemDetails = KendisUtils.getMapValue(selectedItemsMap, itemId, Object.class);
                String almItemId = (String) KendisUtils.getValue(itemDetails, "almItemId", String.class);

                if(PropertyValidator.isValid(almItemId) && PropertyValidator.isValid(releaseTrainId)){
                    boolean exists = existingLinks.stream()
                            .anyMatch(link -> almItemId.equals(link.getAlmItemId())
                                    && releaseTrainId.equals(link.getReleaseTrainId())
                                    && EnumKendis.BACKLOG_ITEM.getCode().equals(link.getLinkType()));

                    if(!exists){
                        Query query = new Query();
                        query.addCriteria(Criteria.where("almItemId").is(almItemId));
                        query.addCriteria(Criteria.where("artRelationMap."+releaseTrainId).exists(true));
                        query.fields().include("_id").include("almItemId");
                        List<BacklogItem> foundItems = mongoTemplate.find(query, BacklogItem.class, "backlogItem");
                        if(PropertyValidator.isValid(foundItems)){
                            for(BacklogItem currentBacklogItem :foundItems){
                                milestone.linkToBacklogItem(
                                        releaseTrainId,
                                        currentBacklogItem.getId(),
                                        currentBacklogItem.getAlmItemId(),
                                        almType);
                            }
                        }
                    }
                }else if(!PropertyValidator.isValid(almItemId) && PropertyValidator.isValid(releaseTrainId)){
                    Item kendisItem = itemRepository.findById(itemId);
                    if(PropertyValidator.isValid(kendisItem)){
                        String key = kendisItem.getKendisKey();
                        BacklogItem backlogItem = backlogItemRepository.findByKendisKey(key)
                                .orElse(null);

                        if(PropertyValidator.isValid(backlogItem)){
                            Set<String> releaseTrainIds = backlogItem.getArtRelationMap().keySet();
                            boolean exists = existingLinks.stream()
                                    .anyMatch(link -> backlogItem.getId().equals(link.getBaseItemId())
                                            && releaseTrainIds.contains(link.getReleaseTrainId())
                                            && EnumKendis.BACKLOG_ITEM.getCode().equals(link.getLinkType()));

                            if(!exists && PropertyValidator.isValid(kendisItem.getFields()) && kendisItem.getFields().containsKey("artRelationMap")){
                                HashMap<String, Object> artRelationMap = (HashMap<String, Object>) kendisItem.getFields().get("artRelationMap");
                                Set<String> artRelationIds = artRelationMap.keySet();
                                Optional<String> commonReleaseTrain = releaseTrainIds.stream()
                                        .filter(artRelationIds::contains)
                                        .findFirst();

                                if (commonReleaseTrain.isPresent()) {
                                    milestone.linkToBacklogItem(commonReleaseTrain.get(),
                                            backlogItem.getId(),
                                            backlogItem.getAlmItemId(),
                                            almType);
                                }

                            }
                        }
                    }
                }
                if (!existingItemIds.contains(itemId)) {
                    BaseItemLink link = new BaseItemLink();
                    link.setIsSystemLink(true);
                    link.setSessionId(sessionId);
                    link.setItemId(itemId);
                    if (PropertyValidator.isValid(almItemId) && PropertyValidator.isValid(almType)) {
                        link.setAlmItemId(almItemId);
                        link.setAlmType(almType);
                    }
                    link.setLinkType(EnumKendis.PI_BOARD_ITEM.getCode());
                    link.setId(link.getLinkType() + "_" + itemId);

                    newLinks.add(link);
                }
            }

            populateLinkedItemById(newLinks, session);
            milestone.getItemRelations().addAll(newLinks);
            milestone = backlogItemRepository.save(milestone);

            response.put("success", true);
            response.put("milestone", milestone);

        } catch (Exception e) {
            response.put("error", true);
            response.put("message", e.getMessage());
        }

        return response;
    }

}
