package com.bradevan.safe.persistence.repository;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.Counters;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemLogMap;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Severity;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.service.ReleaseTrainServiceImpl;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component(value="customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository{

	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private ItemLogRepository itemLogRepository;
	
	@Autowired
	private ItemLogMapRepository itemLogMapRepository;
	
	private static final Logger 	LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);
	
	@Autowired private CountersRepository countersRepository;
	@Autowired private WorkFlowRepository workFlowRepository;
	@Autowired private StatusRepository statusRepository;
	@Autowired private SeverityRepository severityRepository;
	@Autowired private ReleaseTrainServiceImpl  releaseTrainService;

	/**
	 * The logs are written on a new thread, so the caller returns before they are saved. The board
	 * is taken from the first item's first session board, so every item is treated as belonging to
	 * that board.
	 */
	public void saveLogsForDeletedItems(List<Item> items){
		
		Thread t = new Thread(() ->
		{
			if(PropertyValidator.isValid(items)){
				Set<String> itemIds = new HashSet<>();
				SessionBoard board = null;
				List<ItemLog> logs = new ArrayList<>();
            	List<ItemLogMap> logMaps = new ArrayList<>();
            	Map<String, HashMap<String, ? super Object>> removedItems = new HashMap<>();
				for(Item item: items){
					if(board == null) 
						board = item.getSessionBoards().get(0);
					
					HashMap<String, Object> itm = new HashMap<>();
            		itm.put("id", item.getId());
            		itm.put("title", item.getTitle());
            		itm.put("jiraKey", item.getJiraKey());
            		itm.put("jiraId", item.getJiraId());
            		itm.put("tfsId", item.getTfsId());
            		itm.put("kendisKey", item.getKendisKey());
					
            		// Items are keyed by id, so a duplicate id keeps only the last entry.
            		removedItems.put((String)itm.get("id"), itm);
				}
            	
            	
            	KendisUtils.createLogsForDelete(removedItems, board, logs, logMaps, itemIds);
            	// Logs are saved and the release train is synced only when at least one log map
            	// was produced.
            	if(logMaps.size() > 0){
    				itemLogRepository.save(logs);
    				itemLogMapRepository.save(logMaps);
    				releaseTrainService.syncWithBoards(board.getTenant(), board, itemIds);	//sync with release train
            	}
			}
		} );
		t.start();
	}
	
	@Override
	public void updateJiraNotifySetting(String sessionId, Boolean notifyJiraUsers) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(sessionId));
		Update update = new Update();
		update.set("notifyJiraUsers", notifyJiraUsers);
		mongoTemplate.updateMulti(query, update, Session.class);
		
	}
	@Override
	public void updateAlmErrorFlag(String itemId, boolean almErrorFlag) {
		Query query = new Query();
		// itemId must be a 24-character hex string, or the ObjectId constructor throws
		// IllegalArgumentException.
		query.addCriteria(Criteria.where("id").is(new ObjectId(itemId)));
		Update update = new Update();
		update.set("errorInAlmSync", almErrorFlag);
		mongoTemplate.updateMulti(query, update, Item.class);
		
	}
	
	@Override
	public void setJiraIssueConvertedToItem(List ids, boolean converted){
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(ids));
		
		Update update = new Update();
		update.set("convertedToItem", converted);
		mongoTemplate.updateMulti(query, update, JiraIssue.class);
		
	}
	

	@Override
	public List<WorkFlow> findAllByTfsProjectIsNullAndWorkflowTypeNullOrGiven(String workFlowType) {
		Query query = new Query();
		// Matches workflows without a tfsProject whose type is the given one or unset. A null
		// argument matches only untyped workflows.
		Criteria crt = new Criteria().andOperator(Criteria.where("tfsProject").is(null),new Criteria().orOperator(Criteria.where("workflowType").is(workFlowType),Criteria.where("workflowType").is(null)));
	    query.addCriteria(crt);
	    List<WorkFlow> workflows = mongoTemplate.find(query, WorkFlow.class);
	    return workflows;
	}
	
	@Override
	public void updateJiraDependencyStatusOnItemStatus(Map statusMap,Map linkStatusMap,String sessionBoardId){
		
		Set<String> openLinks = (Set) statusMap.get("Open");
		Set<String> resolveLinks = (Set)statusMap.get("Resolved");
		
		Iterator<String> i = openLinks.iterator();
		Iterator<String> j = resolveLinks.iterator();
		
		List<Pair<Query, Update>> queries = new ArrayList<>();
        // In UNORDERED mode the server may apply the updates in any order. An id present in both
        // sets can therefore end with either status.
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, ItemJiraDependency.class);
        while(i.hasNext()){
        	
        	Query query = new Query();
    		Criteria crt = new Criteria().andOperator(Criteria.where("jiraDependencyId").is(i.next()),Criteria.where("sessionBoardId").is(sessionBoardId));
    	    query.addCriteria(crt);
        	
    		Update update = new Update();
    		update.set("wfStatus", linkStatusMap.get("ToDo"));
    		
    		queries.add(Pair.of(query, update));
        }
        while(j.hasNext()){
        	
        	Query query = new Query();
    		Criteria crt = new Criteria().andOperator(Criteria.where("jiraDependencyId").is(j.next()),Criteria.where("sessionBoardId").is(sessionBoardId));
    	    query.addCriteria(crt);
        	
    		Update update = new Update();
    		update.set("wfStatus", linkStatusMap.get("Done"));
    		
    		queries.add(Pair.of(query, update));
        }
		// The driver rejects a bulk write with no operations, so execute runs only when something
		// was queued.
		if(queries.size()>0){
    		bulkOps.updateMulti(queries);
    		bulkOps.execute();
    	}
	}
	
	
	@Override
	public void updateMultipleItemLinkOnAlmLinking(List links){
		List<ItemLink> ItemLinks = links;
		List<Pair<Query, Update>> queries = new ArrayList<>();
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, ItemLink.class);
        for(int i=0; i < ItemLinks.size(); i++){
        	Query query = new Query();
    		query.addCriteria(Criteria.where("id").is(ItemLinks.get(i).getId()));
    		
    		Update update = new Update();
    		update.set("almLinkId", ItemLinks.get(i).getAlmLinkId());
    		queries.add(Pair.of(query, update));
        }
        if(PropertyValidator.isValid(queries)){
        	bulkOps.updateMulti(queries);
    		bulkOps.execute();
        }
	}

	@Override
	public void updateItemLinkOnAlmLinking(ItemLink link, String linktype) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(link.getId()));
		
		Update update = new Update();
		update.set("almLinkId", link.getAlmLinkId());
		// syncTfs is written only for TFS links. Other link types update almLinkId alone.
		if("TFS".equals(linktype)){
			update.set("syncTfs",link.getSyncTfs());
		}
		mongoTemplate.updateMulti(query, update, ItemLink.class);
		
	}

	@Override
	public void deleteItemLink(ItemLink link) {
		
		Query query =  new Query();
		
		List<Boolean> archive = new ArrayList<>();	        
        
		archive.add(true);
		archive.add(false);
		query.addCriteria(Criteria.where("_id").is(new ObjectId(link.getId())));
        // Matching archive against true and false covers archived and active links alike.
        // Documents with no archive field are still excluded.
        query.addCriteria(Criteria.where("archive").in(archive));
        
        mongoTemplate.remove(query, ItemLink.class);
		
	}

	@Override
	public ItemLink getItemLink(String id) {
		
		Query query =  new Query();
		
		List<Boolean> archive = new ArrayList<>();	        
        
		archive.add(true);
		archive.add(false);
		query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        query.addCriteria(Criteria.where("archive").in(archive));
        return (ItemLink) mongoTemplate.findById(id, ItemLink.class);
        
	}

	@Override
	public List<ItemLink> getItemLink(List id) {
		Query query =  new Query();
		
		List<Boolean> archive = new ArrayList<>();	        
        
		archive.add(true);
		archive.add(false);
		query.addCriteria(Criteria.where("_id").in(id));
        // Same archive filter as deleteItemLink: links are returned whether archived or not, but
        // not when the field is missing.
        query.addCriteria(Criteria.where("archive").in(archive));
        
        return  mongoTemplate.find(query, ItemLink.class);
	}

	@Override
	public List<ItemJiraDependency> getJiraDependencyBySourceAndTargetId(String sourceId, String targetId) {
		
		Query query = new Query();
		Criteria crt = new Criteria().orOperator(new Criteria().andOperator(Criteria.where("sourceTFSItem.tfsId").is(sourceId),Criteria.where("targetTFSItem.tfsId").is(targetId)),new Criteria().andOperator(Criteria.where("sourceTFSItem.tfsId").is(targetId),Criteria.where("targetTFSItem.tfsId").is(sourceId)));
	    query.addCriteria(crt);
	    List<ItemJiraDependency> jiraDep = mongoTemplate.find(query, ItemJiraDependency.class);
	    return jiraDep;   
		
	}

	@Override
	public List<CanvasBoard> getKendisSystemTemplates(Boolean value) {
		Query query = new Query();
		query.addCriteria(Criteria.where("isSystem").is(value));
		List<CanvasBoard> boards = mongoTemplate.find(query, CanvasBoard.class);
		return boards;
	}
	
	/**
	 * Atomically adds interval to seq and returns the new value. With no upsert, a missing counter
	 * yields null, and the first call saves initVal instead. With both arguments null, one counter
	 * returns 1, 2, 3 and so on; with initVal 100 and interval 10 it returns 100, 110, 120.
	 */
	@Override
	public String getNextSeq(String identified, Integer initVal, Integer interval) {
		
		if(initVal == null)
			initVal = 1;
		if(interval == null)
			interval = 1;
		
		Query query = new Query(Criteria.where("_id").is(identified));
	    Update update = new Update().inc("seq", interval);
	    FindAndModifyOptions options = new FindAndModifyOptions().returnNew(true);
	    Counters savedCounter = null;
		savedCounter = mongoTemplate.findAndModify(query, update, options, Counters.class);
		if(!PropertyValidator.isValid(savedCounter)) {
			savedCounter = new Counters();
			savedCounter.setId(identified);
			savedCounter.setSeq(initVal);
			savedCounter = countersRepository.save(savedCounter);
		}

		return String.valueOf(savedCounter.getSeq());
	}
	
	
	/**
	 * The sequence is kept per company and type under the id "companyId:type", so each type
	 * numbers its keys separately within a company. The company comes from the current user
	 * context, which must be set on this thread.
	 */
	@Override
	public String generateKey(String type) {	
		String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
		int key = Integer.valueOf(getNextSeq(companyId + ":" + type, null, null));
		//workflow, only sequence is to be appended
		if(WorkFlow.WorkFlowType.ActionPoint.name().equals(type))
			return "AP-"+key;
		else if(WorkFlow.WorkFlowType.Impediment.name().equals(type))
			return "IMP-"+key;
		else if(WorkFlow.WorkFlowType.Objective.name().equals(type))
			return "OBJ-"+key;
		else if(EnumBaseItemTypes.BATCH_GROUP.getName().equals(type))
			return "BG-"+key;
			
		//board, upper case letters of the type + sequence should be appended
        StringBuilder initial = new StringBuilder();
        for(int i = 0; i < type.length(); i++)
        {
            if(Character.isUpperCase(type.charAt(i)))
            {
            	initial.append(type.charAt(i));
            }
        }
        return initial.append("-").append(key).toString();
		
	}
	
	/**
	 * Generates the next key for the given type and company
	 * 
	 * @param type
	 * @param companyId
	 * @return key
	 */
	public String generateKey(String type, String companyId) {	
		int key = Integer.valueOf(getNextSeq(companyId + ":" + type, null, null));
		//workflow, only sequence is to be appended
		if(WorkFlow.WorkFlowType.ActionPoint.name().equals(type))
			return "AP-"+key;
		else if(WorkFlow.WorkFlowType.Impediment.name().equals(type))
			return "IMP-"+key;
		else if(WorkFlow.WorkFlowType.Objective.name().equals(type))
			return "OBJ-"+key;
		else if(EnumBaseItemTypes.BATCH_GROUP.getName().equals(type))
			return "BG-"+key;
			
		//board, upper case letters of the type + sequence should be appended
        StringBuilder initial = new StringBuilder();
        for(int i = 0; i < type.length(); i++)
        {
            if(Character.isUpperCase(type.charAt(i)))
            {
            	initial.append(type.charAt(i));
            }
        }
        return initial.append("-").append(key).toString();
		
	}
	
	
	/**
	 * This will generate kendis logs in background thread based on Items and sessionBoardId
	 * 
	 * @param sessionBoardId
	 * @param parent
	 * @param children
	 * @param removedItems
	 * @param tenant
	 */
	public void bulkLogs(String sessionBoardId, Collection<com.bradevan.safe.persistence.entity.Item> parent, List<com.bradevan.safe.persistence.entity.Item> children, Map<String, HashMap<String, ? super Object>> removedItems, String tenant){
		
		Thread t = new Thread(() ->
		{
			try{
				Set<String> itemIds = new HashSet<>();
				List<ItemLog> logs = new ArrayList<>();
				List<ItemLogMap> logMaps = new ArrayList<>();
				
				// Only _id, state and session are loaded, so other board fields stay null in the
				// log and sync calls. No board matching both id and tenant leads to a
				// NullPointerException, which is caught and logged below.
				Query query = new Query();
				query.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
				query.addCriteria(Criteria.where("tenant").is(tenant));
				query.fields().include("_id");
				query.fields().include("state");
				query.fields().include("session");
				SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
			
				if(parent != null && parent.size() > 0)
					KendisUtils.createLogs(parent, sessionBoard.getState(), logs, logMaps, itemIds);
				if(children != null && children.size() > 0)
					KendisUtils.createLogs(children, sessionBoard.getState(), logs, logMaps, itemIds);
			
				if(removedItems != null && removedItems.size() > 0)
					KendisUtils.createLogsForDelete(removedItems, sessionBoard, logs, logMaps, itemIds);
				
				
				if(logs.size() > 0){
					itemLogRepository.save(logs);
					itemLogMapRepository.save(logMaps);
				}
				// The sync runs whenever item ids were collected, even if no log was produced.
				if(itemIds.size() > 0)
					releaseTrainService.syncWithBoards(tenant, sessionBoard, itemIds);	//sync with release train
				
			}catch(Exception e){
				LOGGER.error(StringUtils.getTraceString(e));
			}
		});
		t.start();
	}

	/**
	 * This will generate kendis logs in background thread based on Items and sessionBoardId
	 * 
	 * @param sessionBoardId
	 * @param parent
	 * @param children
	 * @param removedItems
	 * @param tenant
	 */
	public void bulkLogs2(String sessionBoardId, List<com.bradevan.safe.persistence.entity.Item> parent, List<com.bradevan.safe.persistence.entity.Item> children, List<com.bradevan.safe.persistence.entity.Item> removedItems, String tenant){
		
		Thread t = new Thread(() ->
		{
			try{
				Set<String> itemIds = new HashSet<>();
				List<ItemLog> logs = new ArrayList<>();
				List<ItemLogMap> logMaps = new ArrayList<>();
				
				Query query = new Query();
				query.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
				query.addCriteria(Criteria.where("tenant").is(tenant));
				query.fields().include("_id");
				query.fields().include("state");
				query.fields().include("session");
				SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
			
				if(parent != null && parent.size() > 0)
					KendisUtils.createLogs(parent, sessionBoard.getState(), logs, logMaps, itemIds);
				if(children != null && children.size() > 0)
					KendisUtils.createLogs(children, sessionBoard.getState(), logs, logMaps, itemIds);
			
				if(removedItems != null && removedItems.size() > 0)
					KendisUtils.createLogsForDelete(removedItems, sessionBoard, logs, logMaps, itemIds);
				
				
				// Unlike bulkLogs, the release train sync here runs only when logs were written.
				if(logs.size() > 0){
					itemLogRepository.save(logs);
					itemLogMapRepository.save(logMaps);
					releaseTrainService.syncWithBoards(tenant, sessionBoard, itemIds);	//sync with release train
				}
			}catch(Exception e){
				LOGGER.error(StringUtils.getTraceString(e));
			}
		});
		t.start();
	}
	
	/**
	 * This will generate Backlog Item logs in background thread based on Items
	 * 
	 * @param items
	 * @param tenant
	 */
	public void bulkLogs(Collection<BacklogItem> items, String tenant){
		Thread t = new Thread(() ->
		{
			try{
				List<ItemLog> logs = new ArrayList<>();
				KendisUtils.createLogs(items, logs);
			
				if(logs.size() > 0){
					itemLogRepository.save(logs);
				}
			}catch(Exception e){
				LOGGER.error(StringUtils.getTraceString(e));
			}
		});
		t.start();
	}
	
	/** Creates default workflows 
	 * @param workFlowTitle
	 * @param workFlowType
	 * 
	 * @return workFlow
	 */
	@Override
	public WorkFlow createDefaultWorkflow(String workFlowTitle, String workFlowType){
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle(workFlowTitle);
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(workFlowType);
		// The workflow is saved first so the statuses or severities below point at the stored
		// instance.
		defaultScheme = workFlowRepository.save(defaultScheme);
		
		// A null workFlowType throws here, after the workflow has already been saved.
		if(workFlowType.equals(WorkFlow.WorkFlowType.Severity.name())){
			List<Severity> severities = KendisUtils.getDeaultSeverities();
			for (Severity severity : severities) {
				severity.setWorkFlow(defaultScheme);
			}
			severityRepository.save(severities);
		}else{
			List<Status> statusList = new ArrayList<>();
			for(int j=0;j<2;j++){
				if(j==0){
					for(int i=0;i<3;i++){
						Status status=new Status();
						status.setCategory("ToDo");
						status.setArchive(false);
						status.setWorkFlow(defaultScheme);
						if(i==0)
							status.setTitle("Waiting for Acceptance");
						else if(i==1)
							status.setTitle("Accepted");
						else
							status.setTitle("Not Started");
						statusList.add(status);
					}
				}
				else if(j==1){
					for(int i=0;i<2;i++){
						Status status=new Status();
						status.setCategory("Done");
						status.setArchive(false);
						status.setWorkFlow(defaultScheme);
						if(i==0)
							status.setTitle("Done");
						else if(i==1)
							status.setTitle("Done with Acceptance");
						statusList.add(status);
					}
				}
			}
			statusRepository.save(statusList);
		}
		return defaultScheme;
	}
	
	
	public Query buildQuerySprints(boolean isSpillOver) throws Exception{
		Date now = new Date();
		long dateInMillis = now.getTime();
		
		String property = "";
		if(isSpillOver)
			property = "endTime";
		else
			property = "startTime";
		
		Query query = new Query();
		// Selects sprints whose end time (spill-over) or start time falls in the next five
		// minutes, [now, now + 300000 ms), compared as epoch milliseconds.
		Criteria criteria = new Criteria().orOperator(Criteria.where(property).gte(dateInMillis).andOperator(Criteria.where(property).lt(dateInMillis + (1000 * 60 * 5))));
		query.addCriteria(criteria);
		// Only _id and tenant are returned to callers of this query.
		query.fields().include("_id");
		query.fields().include("tenant");
		return query;
	}
}
