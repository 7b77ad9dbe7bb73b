package com.bradevan.safe.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {
    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

    @Autowired
    private SessionRepository sessionRepository;
    @Autowired
    private ItemLinkRepository itemLinkRepository;
    @Autowired
    private AppConfig.MongoConfig mongoConfig;
    @Autowired
    private SessionBoardRepository sessionBoardRepository;
    @Autowired
    private PushResponseRepository pushResponseRepository;
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private IssueTypeRepository issueTypeRepository;
    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;

    protected Item item = null;

    private List<Query> buildItemsQuery(String sessionBoardId,
                                        String tenant,
                                        Map<String, Object> metaPlaceHolder) throws Exception{
        SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

        List<ObjectId> tids = new ArrayList<ObjectId>();
        List<Object> sids = new ArrayList<Object>();
        List<String> tcIds = new ArrayList<String>();
        Map<String, Object> teamMapById = new HashMap<String, Object>();
        Map<String, Object> containerMapById = new HashMap<String, Object>();
        Map<String,Object> tcMap=null;

        List<Container> containers = sessionBoard.getContainers();
        List<Team> teams = sessionBoard.getTeams();

        containers.forEach(container -> {
            containerMapById.put(container.getId(), container);
            if(ObjectId.isValid(container.getId())) {
                sids.add(new ObjectId(container.getId()));
            }else {
                sids.add(container.getId());
            }
        });

        teams.forEach(team -> {
            teamMapById.put(team.getId(), team);
            tids.add(new ObjectId(team.getId()));
        });

        List<Query> queries = new ArrayList<Query>();

        Query query1 = new Query();
        query1.addCriteria(Criteria.where("archive").is(false));
        query1.addCriteria(Criteria.where("tenant").is(tenant));
        query1.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));//session board id
        boolean tcFlag=metaPlaceHolder.containsKey("tcMap");
        if(tcFlag) {
            tcMap=customRepositoryImpl.findTeamContainers(tcIds, tids,sids,teamMapById,containerMapById);
            List<ObjectId> ids =  KendisUtils.getListAsObjectIds(tcIds);
            // items in the board's team containers, or features
        	Criteria inner = new Criteria();
        	inner.orOperator(new Criteria[]{Criteria.where("teamContainers.$id").in(ids),
        								 Criteria.where("type").is(Item.Type.Feature.name())});
        	
        	query1.addCriteria(inner);
            query1.with(new Sort(Sort.Direction.ASC, "sequence"));
            queries.add(query1);
            // user stories outside the board's team containers
            Query query2 = new Query();
            query2.addCriteria(Criteria.where("archive").is(false));
            query2.addCriteria(Criteria.where("tenant").is(tenant));
            query2.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));//session board id
            query2.addCriteria(Criteria.where("teamContainers.$id").nin(ids));
            query2.addCriteria(Criteria.where("type").is(Item.Type.UserStory.name()));
            query2.with(new Sort(Sort.Direction.ASC, "sequence"));
        	queries.add(query2);
        }else {
            query1.with(new Sort(Sort.Direction.ASC, "sequence"));
            queries.add(query1);
        }




        List<IssueType> issueTypes = issueTypeRepository.findAll();
        HashMap<String, IssueType> issueTypeMapById = new HashMap<String, IssueType>();
        issueTypes.forEach(issueType -> {
            issueTypeMapById.put(issueType.getId(), issueType);
        });
        
        ArrayList<Object> allStatuses = new ArrayList<Object>();
        HashMap<String, String> statusMapById = new HashMap<String, String>();

        ArrayList<String> itemLinks = new ArrayList<String>();
        HashMap<String, String> itemLinkMapById = new HashMap<String, String>();

        ArrayList<String> jiraLinks = new ArrayList<String>();
        HashMap<String, String> jiraLinkMapById = new HashMap<String, String>();
        Collection<ItemJiraFieldMap> configFields = this.getItemJiraFieldMap(sessionBoard.getSession());
        
        metaPlaceHolder.put("issueTypeMapById", issueTypeMapById);
        metaPlaceHolder.put("allStatuses", allStatuses);
        metaPlaceHolder.put("statusMapById", statusMapById);
        metaPlaceHolder.put("itemLinks", itemLinks);
        metaPlaceHolder.put("itemLinkMapById", itemLinkMapById);
        metaPlaceHolder.put("jiraLinks", jiraLinks);
        metaPlaceHolder.put("jiraLinkMapById", jiraLinkMapById);
        metaPlaceHolder.put("configFields", configFields);
        
        if (Boolean.TRUE.equals(metaPlaceHolder.get("teamMapById"))) {
            metaPlaceHolder.put("teamMapById", teamMapById);
        }
        if (Boolean.TRUE.equals(metaPlaceHolder.get("containerMapById"))) {
            metaPlaceHolder.put("containerMapById", containerMapById);
        }
        if(tcFlag) {
            metaPlaceHolder.put("tcMap", tcMap);
        }

        metaPlaceHolder.put("preItemsQuery", true);
        
        return queries;
    }


    private void postItemQuery(String tenant,
                               Map<String, Object> metaPlaceHolder) {
        LOGGER.debug("fetching linked db refs of status and links after items query");
        Map<String, ItemLink> _itemLinksMap = new HashMap<String, ItemLink>();
        Map<String, ItemJiraDependency> _jiraLinksMap = new HashMap<String, ItemJiraDependency>();
        Map<String, Status> _statusesMap = new HashMap<String, Status>();

        List<ItemLink> _itemLinks = itemLinkRepository.findByIdIn((List<String>) metaPlaceHolder.get("itemLinks"));
        List<ItemJiraDependency> _jiraLinks = itemJiraDependencyRepository.findByIdIn((List<String>) metaPlaceHolder.get("jiraLinks"));
        
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("_id").in((List<Object>) metaPlaceHolder.get("allStatuses")));
        DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("status").find(query.getQueryObject());
        List<DBObject> _statusesRaw = dbCursorPrefix.toArray();
        dbCursorPrefix.close();
        
        ArrayList<Status> _statuses = new ArrayList<Status>();
        if (PropertyValidator.isValid(_statusesRaw)) {
            _statusesRaw.forEach(vo -> {
            	_statuses.add(new Status(vo));
            });
        }

        if (PropertyValidator.isValid(_itemLinks)) {
            _itemLinks.forEach(item -> {
                _itemLinksMap.put(item.getId(), item);
            });
        }
        if (PropertyValidator.isValid(_jiraLinks)) {
            _jiraLinks.forEach(item -> {
                _jiraLinksMap.put(item.getId(), item);
            });
        }


        if (PropertyValidator.isValid(_statuses)) {
            _statuses.forEach(item -> {
                item.setWorkFlow(null);
                item.setWorkFlowItemType(null);
                _statusesMap.put(item.getId(), item);
            });
        }

        metaPlaceHolder.clear();
        metaPlaceHolder.put("_itemLinksMap", _itemLinksMap);
        metaPlaceHolder.put("_jiraLinksMap", _jiraLinksMap);
        metaPlaceHolder.put("_statusesMap", _statusesMap);
        metaPlaceHolder.put("postItemQuery", true);
    }


    public HashMap<String, Object> getBoardItems1(String sessionBoardId,
            				   					  String sortOpt) {
        try {
            HashMap<String, Object> responseJson = new HashMap<String, Object>();
            Map<String, Object> metaPlaceHolder = new HashMap<String, Object>();
            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

            List<Item> parentItems = null;
            List<Item> _boardItems = null;
            Map<String, ArrayList<Item>> childItemsByParentId = null;

            metaPlaceHolder.put("teamMapById", true);
            metaPlaceHolder.put("containerMapById", true);

            parentItems = new ArrayList<Item>();
            _boardItems = new ArrayList<Item>();
            childItemsByParentId = new HashMap<String, ArrayList<Item>>();

            List<Query> queries = buildItemsQuery(sessionBoardId, tenant, metaPlaceHolder);

            // sort by the given option, or by backlog sequence by default
            DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
            		.getCollection("item").find(queries.get(0).getQueryObject()).sort(BasicDBObject.parse(PropertyValidator.isValid(sortOpt)?sortOpt:"{'backlogSequence':1}"));
            List<DBObject> allItems = dbCursorPrefix.toArray();
            dbCursorPrefix.close();

            if (PropertyValidator.isValid(allItems)) {
                for (DBObject vo : allItems) {
                    Item item = createItemForReport(vo, metaPlaceHolder);
                    
                    _boardItems.add(item);

                    if (item.getType().equals(Item.FEATURE)) {
                        parentItems.add(item);
                        ArrayList<Item> subItems = childItemsByParentId.get(item.getId());
                        if (subItems == null) {
                            subItems = new ArrayList<Item>();
                            childItemsByParentId.put(item.getId(), subItems);
                        }
                        item.setSubItems(subItems);
                    } else if (item.getParent() != null) {
                        ArrayList<Item> subItems = childItemsByParentId.get(item.getParent().getId());
                        if (subItems == null) {
                            subItems = new ArrayList<Item>();
                            childItemsByParentId.put(item.getParent().getId(), subItems);
                        }
                        subItems.add(item);
                    }

                    DBRef userRef = (DBRef) vo.get("fetchedBy");
                    if (userRef != null) {
                        item.setFetchedBy(new User(String.valueOf(userRef.getId())));
                    }

                }
            }

            if (PropertyValidator.isValid(_boardItems)) {
                for (Item item : _boardItems) {
                    processItem(item, tenant, metaPlaceHolder);
                }
            }

            responseJson.put("items", parentItems);

            return responseJson;

        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            return null;
        }

    }

    public HashMap<String, Object> getBoardItems2(String sessionBoardId,
                                                  String sortOpt,
                                                  String planning,
                                                  String pollingId) {

        try {
            HashMap<String, Object> responseJson = new HashMap<String, Object>();
            Map<String, Object> metaPlaceHolder = new HashMap<String, Object>();
            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

            List<List<String>> plannedIDs = new ArrayList<List<String>>();
            List<List<String>> unplannedIDs = new ArrayList<List<String>>();
            Map<String, Item> planned = new HashMap<String, Item>();
            Map<String, Item> unplanned = new HashMap<String, Item>();
            
            metaPlaceHolder.put("tcMap",true);
            List<Query> queries = buildItemsQuery(sessionBoardId, tenant,  metaPlaceHolder);
            Map<String,Object>  tcMap  = (Map<String,Object>) metaPlaceHolder.get("tcMap");
            Map<String,List> itemTCs = new HashMap<>(); 
            boolean isPlanned = false;
            if(PropertyValidator.isValid(planning)){
                if(planning.startsWith("planned")){
                    isPlanned = true;
                    queries.remove(1);
                }  else {
                    queries.remove(0);
                }

            }

            for (int i = 0; i < queries.size(); i++) {
            	// sort by the given option, or by backlog sequence by default
                DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
                		.getCollection("item").find(queries.get(i).getQueryObject()).sort(BasicDBObject.parse(PropertyValidator.isValid(sortOpt)?sortOpt:"{'backlogSequence':1}"));
                List<DBObject> allItems = dbCursorPrefix.toArray();
                dbCursorPrefix.close();

                if (PropertyValidator.isValid(allItems)) {
                    for (DBObject vo : allItems) {
                    	List<DBRef> tcs = (List<DBRef>)vo.get("teamContainers");
                    	vo.put("teamContainers", null);
                        Item item = createItemForReport(vo, metaPlaceHolder);
                        itemTCs.put(item.getId(), parseItemTeamContainers(item.getId(),tcs,tcMap));
                        //if the item is planned, just continue
                        if(PropertyValidator.isValid(itemTCs.get(item.getId())) || isPlanned || Item.Type.Feature.name().equals(item.getType())){
                            planned.put(item.getId(), item);
                            if (plannedIDs.size() == 0 || (pollingId != null && plannedIDs.size() > 0 && plannedIDs.get(plannedIDs.size() - 1).size() % 2 == 0)) {
                                plannedIDs.add(new ArrayList());
                            }
                            plannedIDs.get(plannedIDs.size() - 1).add(item.getId());
                            continue;
                        }
                        unplanned.put(item.getId(), item);
                        if (unplannedIDs.size() == 0 || (pollingId != null && unplannedIDs.size() > 0 && unplannedIDs.get(unplannedIDs.size()-1).size() % 2 == 0)) {
                            unplannedIDs.add(new ArrayList());
                        }
                        unplannedIDs.get(unplannedIDs.size()-1).add(item.getId());
                    }
                }
            }

            responseJson.put("itemTCs", itemTCs);


            if (pollingId != null) {
                pushResponseRepository.save(new PushResponse(pollingId, responseJson,false));

                pushBoardItems(pollingId,tenant,"planned",plannedIDs,planned,metaPlaceHolder);
                pushBoardItems(pollingId,tenant,"unplanned",unplannedIDs, unplanned,metaPlaceHolder);
                HashMap<String,Object> doneJson = new HashMap<String, Object>(){};
                pushResponseRepository.save(new PushResponse(pollingId, doneJson,true));
            } else {

                if(isPlanned) {
                    pushBoardItems(pollingId,tenant,"planned",plannedIDs,planned,metaPlaceHolder);
                    responseJson.put("ids", plannedIDs.size()>0?plannedIDs.get(0):null);
                    responseJson.put("items", planned);
                } else {
                    pushBoardItems(pollingId,tenant,"unplanned",unplannedIDs, unplanned,metaPlaceHolder);
                    responseJson.put("ids", unplannedIDs.size()>0?unplannedIDs.get(0):null);
                    responseJson.put("items", unplanned);
                }
            }

            return responseJson;

        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            return null;
        }

    }

    
    public HashMap<String,Object> getBoardItems3(String polling, HashMap<String,Object> payload) {
    	boolean completed = false;
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            List<String> sids = new ArrayList<>();
            List<WorkSpace> wids = new ArrayList<>();
            List<ObjectId> bids = new ArrayList<>();
            bids.add(new ObjectId((String) payload.get("boardId")));
            sids.add((String)payload.get("sessionId"));
            wids.add(new WorkSpace((String)payload.get("workSpaceId")));
            List<Session> sessions  = sessionRepository.findSessionsByIdInAndWorkSpaceIn(sids,wids);
            Collection<ItemJiraFieldMap> fields = sessions.get(0).combineAdditionalFields(null, null, true, null);
            if(PropertyValidator.isValid(fields)) {
            	Set<String> keys = new HashSet<String>();
            	for(ItemJiraFieldMap field:fields) {
            		keys.add(field.getKey());
            	}
            	payload.put("configFieldKeys", String.join("','", keys));
            }
            Query query = new Query();

            //add parentIds
            if(PropertyValidator.isValid(payload.get("parentIds"))) {
            	query.addCriteria(Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds2((Collection)payload.get("parentIds"))));
            }

            if(PropertyValidator.isValid(payload.get("teamIds"))) {
            	query.addCriteria(Criteria.where("teamContainers.team.$id").in(KendisUtils.getListAsObjectIds2((Collection)payload.get("teamIds"))));
            }

            if(PropertyValidator.isValid(payload.get("containerIds"))) {
            	query.addCriteria(Criteria.where("teamContainers.container.$id").in(KendisUtils.getListAsObjectIds2((Collection)payload.get("containerIds"))));
            }

            if(PropertyValidator.isValid(payload.get("issueTypes"))) {
            	query.addCriteria(Criteria.where("issueType._id").in(KendisUtils.getListAsObjectIds2((Collection)payload.get("issueTypes"))));
            }

            if(PropertyValidator.isValid(payload.get("issueTypesNot"))) {
            	query.addCriteria(Criteria.where("issueType._id").nin(KendisUtils.getListAsObjectIds2((Collection)payload.get("issueTypesNot"))));
            }
            
            if (polling!=null) {

            	List<DBObject> count =  customRepositoryImpl.findItemsByAggregation(null, bids, payload, true, query);
                Integer total = 0;
                if(PropertyValidator.isValid(count)) {
                	total = (Integer)count.get(0).get("total");
                }
                Integer size = 500;
                Integer num = total / size;
                Integer rem = total % size;
                if (rem > 0) {
                    num++;
                }
                for(int i=0;i<num;i++) {
                	Integer start = i*size;
                	query.skip(start);

                	HashMap<String, Object> responsePages = new  HashMap<>();
                	responsePages.put("pageNumber", i+1);
                	responsePages.put("pageCount", num);
                    if((start+size)>total){
                    	completed=true;
                    	responsePages.put("done", completed);
                    	query.limit(total%size);
                    }else {
                    	query.limit(size);
                    }
                    responsePages.put("groups",customRepositoryImpl.findItemsByAggregation(null, bids, payload,false, query));
                    
                    PushResponse pr = new PushResponse();
                    pr.setRequestId(polling);
                    pr.setResponseCompleted(completed);
                    pr.setFileReferenceKey(UUID.randomUUID().toString());
                    
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    MongoSyncUtils.storeData(pr.getFileReferenceKey(),
                    					mapper.writeValueAsString(responsePages), mongoConfig);
                    pr.setContentType("JSON");
                    pushResponseRepository.save(pr);
                }
            }else {
            	responseJson.put("groups",customRepositoryImpl.findItemsByAggregation(null, bids, payload,false, query));
            }

        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            responseJson.put("kendisError", ex);
        }
        
        if ((polling!=null)&&(completed==false)) {
        	PushResponse pr = new PushResponse();
            pr.setRequestId(polling);
            pr.setResponseCompleted(true);
            pr.setFileReferenceKey(UUID.randomUUID().toString());
            responseJson.put("done", true);
            responseJson.put("groups", new ArrayList<>());
            MongoSyncUtils.storeData(pr.getFileReferenceKey(), new Gson().toJson(responseJson), this.mongoConfig);
            pr.setContentType("JSON");
            this.pushResponseRepository.save(pr);
        }
        
        return responseJson;
    }
    

}
