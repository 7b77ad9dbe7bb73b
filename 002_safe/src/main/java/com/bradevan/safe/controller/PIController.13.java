package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.enums.EnumRTModules;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.DragDropItemView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {
    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private ReleaseTrainService releaseTrainService;

    @Autowired
    private CustomRepository<Object> customRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private AlmErrorRepository almErrorRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private TFSservice tfSservice;


    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private WorkFlowItemTypeRepository workFlowItemTypeRepository;

    @Autowired
    private UserService userService;


    protected Item savedItem = null;
    protected Item item = null;

    @RequestMapping(value = "/saveItem", method = RequestMethod.POST)
    public
    @ResponseBody
    ResponseEntity<Object> saveItem(
            @RequestBody Item item) {
        boolean editMode = false;
        boolean isNewItem = true;
        if(PropertyValidator.isValid(item.getId())) {
            editMode = true;
            isNewItem = false;
        }

        SessionBoard sessionBoard = sessionBoardRepository.findOne(item.getSessionBoards().get(0).getId());
        AlmAccount almAccount = null;
        if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
            almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
        }

        ArrayList<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
        sessionBoards.add(sessionBoard);

        if(PropertyValidator.isValid(almAccount) && !editMode) {
            if (PropertyValidator.isValid(item.getTfsProject())) {
                item.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
            }
        }

        item.setSessionBoards(sessionBoards);

        HashMap<String, Object> responseJson = new HashMap<>();

        if(PropertyValidator.isValid(item.getId())) {
            Item dbItem = itemRepository.findById(item.getId());
            item.setKendisId(dbItem.getKendisId());
            if(dbItem.getKendisId() != null) {
                item.setKendisKey(dbItem.getKendisKey());
            }
            item.setSolutionSourceItemLinks(dbItem.getSolutionSourceItemLinks());
            item.setSolutionTargetItemLinks(dbItem.getSolutionTargetItemLinks());

            HashMap<String, Object> updatedLinksMap = updateDependencyStatusBasedOnItemStatus(item, dbItem, sessionBoard);
            List<ItemLink> itemsLinks = (List<ItemLink>)updatedLinksMap.get("itemLinks");
            List<ItemJiraDependency> itemJiraDependencies = (List<ItemJiraDependency>)updatedLinksMap.get("itemJiraDependencies");
            if(PropertyValidator.isValid(itemsLinks)
                    || PropertyValidator.isValid(itemJiraDependencies)) {
                String metaData = item.getMetaMap();
                if(PropertyValidator.isValid(metaData)) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        if(PropertyValidator.isValid(itemsLinks)) {
                            String linksJson = mapper.writeValueAsString(itemsLinks);
                            if (linksJson != null) {
                                metaData = metaData.substring(0, metaData.length() - 1) + ",\"updatedLinks\":" + linksJson + "}";
                            }
                        }

                        if(PropertyValidator.isValid(itemJiraDependencies)) {
                            for (ItemJiraDependency jD : itemJiraDependencies) {

                                if (!PropertyValidator.isValid(jD.getJiraDependencyId())
                                        && PropertyValidator.isValid(jD.getSourceItemId())
                                        && PropertyValidator.isValid(jD.getTargetItemId())) {
                                    String[] type = jD.getTfsLinkType().split("-");
                                    List<String> typeList = Arrays.asList(type);
                                    if (typeList.size() > 1) {
                                        if (typeList.get(1).equals("Reverse")) {
                                            jD.setJiraDependencyId(jD.getTargetTFSItem().getTfsId() + "-" + jD.getSourceTFSItem().getTfsId());
                                        } else {
                                            jD.setJiraDependencyId(jD.getSourceTFSItem().getTfsId() + "-" + jD.getTargetTFSItem().getTfsId());
                                        }
                                    }
                                }
                            }
                            String linksJson = mapper.writeValueAsString(itemJiraDependencies);
                            if (linksJson != null) {
                                metaData = metaData.substring(0, metaData.length() - 1) + ",\"updatedItemJiraDependencies\":" + linksJson + "}";
                            }
                        }

                        item.setMetaMap(metaData);
                    }catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                }
                responseJson.put("updatedLinks", itemsLinks);
                responseJson.put("updatedItemJiraDependencies", itemJiraDependencies);
            }
        }
        if(Item.Type.UserStory.name().equals(item.getType()) && item.getStartDate() == null && item.getEndDate() == null) {
            item.applySprintDates(sessionBoard.getSession(), null, null);
        }
        boolean sendToAlm = false;
        if(item.getSendToAlm() != null) {
             sendToAlm = item.getSendToAlm();
        }

        if(PropertyValidator.isValid(almAccount) && sendToAlm == true) {
            if (PropertyValidator.isValid(item.getTfsProject())) {
                item.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
            }
        }

        savedItem = itemRepository.save(item);
        savedItem.setSessionBoards(sessionBoards);

        if(savedItem != null && Item.Type.UserStory.name().equals(savedItem.getType())) {

            Item parentItem = null;

            if(savedItem != null
                    && PropertyValidator.isValid(savedItem.getParent())
                    && PropertyValidator.isValid(savedItem.getParent().getId())) {
                parentItem = itemRepository.findOne(savedItem.getParent().getId());
            }

            if (PropertyValidator.isValid(almAccount)
                    && savedItem != null && PropertyValidator.isValid(savedItem.getTfsLinkTypes())
                    && PropertyValidator.isValid(parentItem) && PropertyValidator.isValid(parentItem.getTfsLinkTypes())) {
                if (parentItem.getTfsLinkTypes().indexOf(savedItem.getTfsLinkTypes().get(0)) == -1) {
                    parentItem.getTfsLinkTypes().add(savedItem.getTfsLinkTypes().get(0));
                    savedItem.setParent(itemRepository.save(parentItem));
                }
            }
        }


        boolean sendCallToAlm = false;
        boolean newToAlm = false;
        if(isNewItem) {
            newToAlm = true;
            sendCallToAlm = true;
        }else if(PropertyValidator.isValid(item.getTfsId())){
            sendCallToAlm = true;
        }else if(sendToAlm == true) {
            newToAlm = true;
            sendCallToAlm = true;
        }

        if (PropertyValidator.isValid(almAccount)
                && PropertyValidator.isValid(item.getTfsProject())
             && sendCallToAlm) {
            tfSservice.saveItemInTFS(savedItem, sessionBoard, sendToAlm, newToAlm);
            savedItem = null;
            responseJson.put("waitForTFSResponse", true);
        }
        userService.setOnboardingMeta("Get_Features_from_Jira", true);
        responseJson.put("item", DragDropItemView.forSave(item));
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    private boolean skipTimeSeriesEntryForAddExistingItem(Item item, AlmAccount almAccount) {
        if (!PropertyValidator.isValid(item.getId())) {
            if (PropertyValidator.isValid(almAccount) && PropertyValidator.isValid(item.getTfsProject())) {
                return true;
            }
        }
        return false;
    }


    @RequestMapping(value = "/deleteItem", method = RequestMethod.POST)
    public
    @ResponseBody
    ResponseEntity<Object> deleteItem(HttpServletRequest request,
            @RequestBody Item itemToRemove) {
        String metaMap = itemToRemove.getMetaMap();
        if(PropertyValidator.isValid(itemToRemove.getType()) && itemToRemove.getType().equals("Feature")) {
            customRepository.updateAlmErrorFlag(itemToRemove.getId(), false);
            almErrorRepository.deleteByItemId(itemToRemove.getId());
            SessionBoard board = sessionBoardRepository.findById(itemToRemove.getSessionBoards().get(0).getId());
            itemToRemove.getSessionBoards().set(0, board);
            customRepository.setBulkArchiveUserStoriesByParent(itemToRemove, true);
        }else{
            itemToRemove = itemRepository.findById(itemToRemove.getId());
            itemToRemove.setErrorInAlmSync(Boolean.FALSE);
            almErrorRepository.deleteByItemId(itemToRemove.getId());

            item = itemToRemove;
            item.setMetaMap(metaMap);
            if(PropertyValidator.isValid(itemToRemove.getTfsId())) {
                final AlmAccount almAccount = itemToRemove.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getAlmAccount();
                final String itemTFSId = itemToRemove.getTfsId();
                final String itemParentTFSId = itemToRemove.getParent().getTfsId();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tfSservice.removeRelationInTFS(itemTFSId, itemParentTFSId, almAccount);
                        } catch (Exception e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                        }
                    }
                }).start();
            }else{
                updateJiraOnUnlink(itemToRemove);
            }
        }
        itemToRemove.setMetaMap(metaMap);
        itemToRemove.setArchive(true);
        if(PropertyValidator.isValid(itemToRemove.getKendisId())) {
            releaseTrainService.unlinkBacklogItemFromPi(itemToRemove, "delete".equals(request.getParameter("action")));
        }
        itemRepository.save(itemToRemove);


        if(!itemToRemove.getType().equals("Feature") && PropertyValidator.isValid(itemToRemove.getParent().getId())) {
            List<Item> childItems = itemRepository.findByParentId(itemToRemove.getParent().getId());
            Double totalEstimate = 0.0;
            for (Item childItem: childItems) {
                totalEstimate = totalEstimate + childItem.getStoryPoints();
            }
            customRepository.updateItemStoryPoints(itemToRemove.getParent().getId(), totalEstimate);
        }

        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", true);
        responseJson.put("item", itemToRemove);
        customRepositoryImpl.deleteItems(null, itemToRemove.getId());
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }


    @RequestMapping("/copyBoardMeta/{sessionBoardId}")
    public @ResponseBody
    ResponseEntity<Object> getCopyBoardMeta(@PathVariable String sessionBoardId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        List<TFSProject> tfsProjects = new ArrayList<>();
        if(PropertyValidator.isValid(sessionBoardId)) {
            SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
            responseJson.put("sessionBoard", sessionBoard);

            tfsProjects =  tfsProjectRepository.findBySessionId(sessionBoard.getSession().getId());
            if(PropertyValidator.isValid(tfsProjects)) {
                for (int i = 0; i < tfsProjects.size(); i++) {
                    TFSProject project = tfsProjects.get(i);

                    List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
                    project.setItemTypes(itemTypes);

                    WorkFlow workflow = workFlowRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
                    project.setWorkFlow(workflow);

                    List<Status> statuses = statusRepository.findByWorkFlow(workflow);
                    workflow.setStatuses(statuses);
                }
            }


            //get workSpaces
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

            Set<WorkSpace> workSpaces = new HashSet<>();
            Set<WorkSpace> activeWorkSpaces = new HashSet<>();

            List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
            if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())){
                workSpaces = Sets.newHashSet(workSpaceRepository.findWorkSpacesByIsModuleIsFalseOrIsModuleIsNull());

                for (WorkSpace workSpace : workSpaces) {
                    Boolean showWorkspace = false;
                    if (PropertyValidator.isValid(workSpace.getType()) && PropertyValidator
                            .isValid(workSpace.getModules())) {
                        for (HashMap map : workSpace.getModules()) {
                            final String id = (String) map.get("id");
                            if (id.equalsIgnoreCase(EnumRTModules.ART_BOARDS.getCode())) {
                                showWorkspace = true;
                            }
                        }
                    } else {
                        showWorkspace = true;
                    }
                    if (showWorkspace) {
                        WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
                        accessRole.setWorkSpace(workSpace);
                        accessRole.setUser(new User(user.getId()));
                        workSpaceAccessRoles.add(accessRole);
                        activeWorkSpaces.add(workSpace);
                    }
                }
            }else {

                Query query = new Query();
                List<ObjectId> groupIds = user.getGroups().stream().filter(s -> ObjectId.isValid(s))
                        .map(ObjectId::new).collect(Collectors.toList());
                String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

                Criteria criteria = new Criteria();
                criteria.orOperator(
                        Criteria.where("user.$id").is(new ObjectId(user.getId())),
                        Criteria.where("group.$id").in(groupIds));
                query.addCriteria(criteria);

                query.addCriteria(Criteria.where("tenant").is(tenant));
                DBCursor dbCursorPrefix = null;
                try {
                    dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("workSpaceAccessRole")
                            .find(query.getQueryObject());
                    dbCursorPrefix.toArray();
                } finally {
                    if (dbCursorPrefix != null) {
                        dbCursorPrefix.close();
                    }
                }
                if (PropertyValidator.isValid(dbCursorPrefix)) {
                    List<DBObject> accessRoles = dbCursorPrefix.toArray();

                    if (PropertyValidator.isValid(accessRoles)) {
                        List<String> workSpaceIds = new ArrayList<>();
                        for (DBObject workSpaceAccessRole : accessRoles) {
                            DBRef workSpaceRef = (DBRef) workSpaceAccessRole.get("workSpace");

                            if (PropertyValidator.isValid(workSpaceRef) && PropertyValidator.isValid(workSpaceRef.getId())) {
                                workSpaceIds.add(String.valueOf(workSpaceRef.getId()));
                            }
                        }

                        if (!workSpaceIds.isEmpty()) {
                            workSpaces = Sets.newHashSet(workSpaceRepository.findWorkSpaceByIdIn(workSpaceIds));
                            //addWorkSpaces in list for Viewer/User
                            if (PropertyValidator.isValid(workSpaces)) {

                                for (WorkSpace workSpace : workSpaces) {
                                    Boolean showWorkspace = false;
                                    if (PropertyValidator.isValid(workSpace.getType()) && PropertyValidator
                                            .isValid(workSpace.getModules())) {
                                        for (HashMap map : workSpace.getModules()) {
                                            final String id = (String) map.get("id");
                                            if (EnumRTModules.ART_BOARDS.getCode().equalsIgnoreCase(id)) {
                                                showWorkspace = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        showWorkspace = true;
                                    }
                                    if (showWorkspace) {
                                        activeWorkSpaces.add(workSpace);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            responseJson.put("workSpaces", activeWorkSpaces);
        }
        responseJson.put("tfsProjects", tfsProjects);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }


    @RequestMapping(value = "/tfsnestedqueries", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> getTFSNestedQueries(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String almId = (String) payload.get("almId");
            String projectId = (String) payload.get("pid");
            String url = (String) payload.get("url");

            AlmAccount almAccount = almAccountRepository.findOne(almId);

            responseJson.put("queries", tfsUtils.getNestedQueries(url.substring(url.indexOf(projectId)), almAccount));
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("error", vJe.getAlmError());
            return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/tfsqueries/{almId}/{pid}")
    public @ResponseBody
    ResponseEntity<Object> getTFSQueries(@PathVariable String almId, @PathVariable String pid){
        HashMap<String, Object> responseJson = new HashMap<>();

        try {
            AlmAccount almAccount = almAccountRepository.findOne(almId);

            responseJson.put("success", true);
            responseJson.put("queries", tfsUtils.getProjectQueries(pid, "all", "2", almAccount));
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("almError", vJe);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/tfsqueriesWithFilter/{almId}/{pid}/{filter}")
    public @ResponseBody
    ResponseEntity<Object> getTFSQueriesWithFilter(@PathVariable String almId,@PathVariable String pid,@PathVariable String filter){
        HashMap<String, Object> responseJson = new HashMap<>();

        try {
            AlmAccount almAccount = almAccountRepository.findOne(almId);

            responseJson.put("success", true);
            responseJson.put("queries", tfsUtils.getProjectQueriesWithFilter(pid, filter,"all", "2", almAccount));
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("almError", vJe);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

}
