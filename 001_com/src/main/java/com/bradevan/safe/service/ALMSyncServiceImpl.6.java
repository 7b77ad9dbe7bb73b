package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {

	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private ImportUtil importUtil;
	
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);
	
    /**
     * For items on one board whose stored Jira parent has an epicId, fetches those parent issues
     * (summary, status, issuetype only) and writes each fetched issue into the children's
     * jiraFieldByKey.parent.
     */
    public void updateParentOfParentItems(String boardId, AlmAccount almAccount) {
        Gson gson = new Gson();
        List<Set<String>> subset = new ArrayList<>();
        List<JiraField> fields = new ArrayList<>();
        HashMap<String, Set<ObjectId>> relation = new HashMap<>();
        fields.add(new JiraField(JiraField.FIXED.summary.name(), JiraField.FIXED.summary.name(), JiraField.FIXED.summary.name()));
        fields.add(new JiraField(JiraField.FIXED.status.name(), JiraField.FIXED.status.name(), JiraField.FIXED.status.name()));
        fields.add(new JiraField(JiraField.FIXED.issuetype.name(), JiraField.FIXED.issuetype.name(), JiraField.FIXED.issuetype.name()));

        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(almAccount.getTenant()));
        query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(boardId)));
        query.addCriteria(Criteria.where("jiraFieldByKey.parent.epicId").exists(true));

        // Only these fields are loaded, so the other Item properties are unset on the returned
        // objects and must not be saved back from them.
        query.fields()
                .include("id")
                .include("jiraId")
                .include("jiraKey")
                .include("jiraFieldByKey");

        List<Item> items = mongoTemplate.find(query, Item.class, KendisUtils.dbName(Item.class));
        subset.add(new HashSet<>());
        for (Item item : items) {
            if (item.getJiraFieldByKey() != null) {
                Map<String, Object> parent = (Map<String, Object>) item.getJiraFieldByKey().get(JiraField.FIXED.parent.name());
                if (parent != null) {
                    String parentId = (String) parent.get("epicId");
                    if (PropertyValidator.isValid(parentId)) {
                        // Parent ids are grouped into sets of at most 100, so the single 100-sized
                        // page requested per set covers it; e.g. 230 distinct parents give sets of
                        // 100, 100 and 30.
                        if (subset.get(subset.size() - 1).size() == 100) {
                            subset.add(new HashSet<>());
                        }
                        subset.get(subset.size() - 1).add(parentId);
                        // One parent can have many children; all their ObjectIds are collected so
                        // one updateMulti per parent covers them.
                        if (relation.get(parentId) == null) {
                            relation.put(parentId, new HashSet<>());
                        }
                        relation.get(parentId).add(new ObjectId(item.getId()));
                    }
                }
            }
        }

        {
            for (Set<String> ids : subset) {
                if (ids.size() > 0) {
                    // The stored epicId may be a numeric id or a key, which is why matches are
                    // tried by id and then by key below.
                    String jql = "ID in (" + String.join(",", ids) + ")";
                    int pageSize = 100;
                    int startAt = 0;
                    int totalRecord = 0;
                    boolean isLast = false;
                    Boolean isCloud = almAccount.cloud();
                    JiraSearch2 result = new JiraSearch2();
                    result.setNextPageToken(null);
                    result.setIsLast(isLast);
                    result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), jql, almAccount.getUsername(), almAccount.getPassword(), result.getNextPageToken(), startAt, pageSize, gson, fields, almAccount);
                    // Server/Data Center pages by offset and reports a total; Cloud pages by
                    // nextPageToken and the total is not read.
                    if (!isCloud) {
                        startAt += pageSize;
                        if (result.getTotal() != null) {
                            totalRecord = result.getTotal();
                        }
                    }

                    isLast = result.ended(isCloud, startAt, totalRecord);
                    List<JiraIssue2> issues = result.getIssues();
                    for (JiraIssue2 issue : issues) {
                        Set<ObjectId> itemIds = null;
                        if (relation.get(issue.getId()) != null) {
                            itemIds = relation.get(issue.getId());
                        } else if (relation.get(issue.getKey()) != null) {
                            itemIds = relation.get(issue.getKey());
                        }

                        if (PropertyValidator.isValid(itemIds)) {
                            Update update = new Update();
                            // The update repeats the tenant, board and archive filters of the
                            // read, so only the same scoped items are touched.
                            query = new Query();
                            query.addCriteria(Criteria.where("_id").in(itemIds));
                            query.addCriteria(Criteria.where("archive").is(false));
                            query.addCriteria(Criteria.where("tenant").is(almAccount.getTenant()));
                            query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(boardId)));
                            // Overwrites the whole parent map with the fetched issue, not
                            // individual fields.
                            update.set("jiraFieldByKey.parent", issue.toMap());
                            mongoTemplate.updateMulti(query, update,Item.class);
                        }
                    }
                }
            }
        }
    }

	
	/**
	 * Pages through the filter's parent issues into resyncParams.jiraIssuesParent, gathers link
	 * ids for their children, then runs the child queries into jiraIssuesChild. Returns true once
	 * any non-read-only session-board parent resolves to a parent carrying an epicId.
	 */
	public boolean fetchParentChildJiraData(ResyncParamsVO resyncParams, AlmAccount almAccount, List<BacklogMappingLinks> childLinkMappings, Map<String, Item> existingItemMap) {
		
		// The almAccount argument is replaced here; the caller's value is never used.
		almAccount = resyncParams.almConfigurations.getAlmAccount();
		Map<String,String>jiraIdsMap=null;
		
		Map<String, Boolean> projectKeysMap=new HashMap<>();		
		
		Set<String> projectKeys=new HashSet<>();
		Set<String> parentPids=new HashSet<>();
		
		JiraIssueLinkType epicChildsLinkType=new JiraIssueLinkType("+1","",almAccount.getJiraEpicLinkLabel(),almAccount.getJiraEpicLinkLabel(),almAccount.getJiraEpicLinkLabel(),"UP");
		JiraIssueLinkType synapseRTChildsLinkType=new JiraIssueLinkType("synapseRT","","synapseRT (Parent-Child)","synapseRT","synapseRT","synapseRT");
		synapseRTChildsLinkType.setId("synapseRT");
		
		//reset before applying the session's parent link settings
		resyncParams.uplevel=null;
		// uplevel is set only when the session enables feature parents, holding a single link type
		// taken from the session.
		if(resyncParams.session!=null) {
			if(Boolean.TRUE.equals(resyncParams.session.getJiraFeatureParentEnabled())){
				resyncParams.uplevel=new ArrayList<BacklogMappingLinks>();
				List<JiraIssueLinkType> p1=new ArrayList<JiraIssueLinkType>();
				p1.add(new JiraIssueLinkType());
				p1.get(0).putJiraIssueLinkType(resyncParams.session.getJiraFeatureParentLinkType(),false);
				resyncParams.uplevel.add(new BacklogMappingLinks(p1,null));
			}
		}
		
		boolean byPassChildLink=false;
		boolean updateParentByEpicId=false; 
		boolean anyFilter=false; String filterKey=null;
		// Nexus sessions skip both child link processing and the child fetch phase.
		if(resyncParams.session!=null && "nexus".equals(resyncParams.session.getSessionType())) {
			byPassChildLink=true;
		}
		
			// Child saving is bypassed only when not refreshing, read-only and ignoreChild all
			// hold.
			resyncParams.byPassChildSave=(!resyncParams.isReferesh && resyncParams.isReadOnly && resyncParams.ignoreChild);
		resyncParams.backlogAlmIds=new HashMap<String, String>();
		
		Set<JiraField> parentLinkFields =new HashSet<>();
		
		Set<String> featureChildIds			=new HashSet();
		Set<String> epicIds					=new HashSet();
		Set<String> parentLinkIds			=new HashSet();
	  
		 // Filter ids containing "AddExisting" do not count as a filter, so no filter id is
		 // stamped and no progress is pushed for them.
		 if(PropertyValidator.isValid(resyncParams.filter.getId()) && !resyncParams.filter.getId().contains("AddExisting") ){
		   filterKey = resyncParams.filter.getId();
		   anyFilter=true;      
	     }
		
		Gson gson = new Gson();
		int startAt=0;
		int pageSize=100;
		int totalRecord = 0;
		int itemsSync=0;
		int counted=0;    
		
		resyncParams.backlogParentId=new HashMap<>();
		resyncParams.backlogParentId.put(resyncParams.getBoardId(),new HashMap<>());
		
        boolean useChunks=false;
        String fql=resyncParams.filter.getJql();
      
        String syncingGap=null;
        
        List<String> debug=new ArrayList<String>();
        
        // issueKeys is a list of key lists, one chunk each; counted and startAt then step by one
        // chunk. E.g. 3 chunks give 3 requests with counted 1, 2, 3, ending at ended(false, 3, 3).
        if(PropertyValidator.isValid(resyncParams.filter.getIssueKeys())) {        	
        	pageSize=1; //one chunk of keys per request
        	totalRecord=resyncParams.filter.getIssueKeys().size();
        	useChunks=true;
        }
        if(resyncParams.isSmartSync) {
        	syncingGap=resyncParams.filter.lastUpdate();
        	// An empty last-update value means no time window is applied.
        	if("".equals(syncingGap)) {
        		syncingGap=null;
        	}
        }
        
    	boolean isLast=false;
    	boolean isCloud = almAccount.cloud();
    	String nextPageToken=null;
		do{
			Integer total = 0;
     		JiraSearch2 result = null;
     		if(useChunks ){
     			if(counted<resyncParams.filter.getIssueKeys().size()){
     				List<String> keys=(List<String>) resyncParams.filter.getIssueKeys().get(counted);
     				fql = "key in (" + String.join(",", keys) + ")";
     				if(resyncParams.isSmartSync) {
     					fql=JiraUtils.smartJQL(fql, syncingGap, keys);
     				}    						
     				// Each chunk requests exactly as many issues as it has keys.
     				result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), fql, almAccount.getUsername(), almAccount.getPassword(), nextPageToken,startAt, keys.size(), gson, resyncParams.fields,almAccount);
     				nextPageToken = result.getNextPageToken();
     				counted=counted+pageSize; 
     				startAt += pageSize;
     				if (result.getIssues() != null) {
     					total += result.getIssues().size();
     				}
					// Chunk mode always ends by chunk count, whether or not the account is Cloud.
					isLast = result.ended(false, counted, totalRecord);
     			}
     		}else{
            
     			if(resyncParams.isSmartSync) {
     				fql=JiraUtils.smartJQL(fql, syncingGap,null);
     			}	   						
     			result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), fql, almAccount.getUsername(), almAccount.getPassword(), nextPageToken,startAt, pageSize, gson, resyncParams.fields,almAccount);
     			nextPageToken = result.getNextPageToken();
     			counted=counted+pageSize; 
     			startAt += pageSize;
     			// Only non-Cloud responses supply the total used by ended.
     			if(!isCloud) {
     				if (result.getTotal() != null) {
     					totalRecord=result.getTotal();
     				}
     			}
     			if (result.getIssues() != null) {
     				total += result.getIssues().size();
     			}
				isLast = result.ended(isCloud, startAt, totalRecord);
     		}  
     		
     		if(debug!=null) {
     			debug.add("jql ["+ resyncParams.filter.getId()+"] for parent : " + fql);
     		}
     		
 		    Map<String,String> epicKeyJiraIdMap=new HashMap<>();
  			Map<String,String> parentLinkKeyJiraIdMap=new HashMap<>();
     		
	     		// Warnings naming a 'key' are taken as issues no longer in Jira; the key is the
	     		// text between " '" and "' ", e.g. "x 'ABC-1' y" yields ABC-1.
	     		if(PropertyValidator.isValid(result) && PropertyValidator.isValid(result.getWarningMessages())) {
	     			List<String> deletedJiraItemKeys=new ArrayList<String>();
	    			for(String error:result.getWarningMessages()) {
	    				if(error.indexOf("'key'")>-1) {
	    					String jiraKey=error.substring(error.indexOf(" '")+2,error.indexOf("' "));
	    					// With checkedKeyForDEL present, only keys it maps to true are
	    					// deleted.
	    					if(resyncParams!=null && resyncParams.checkedKeyForDEL!=null)
	    					{
	    						if(!Boolean.TRUE.equals(resyncParams.checkedKeyForDEL.get(jiraKey))) {
	    							continue;
	    						}
	    					}
	    					deletedJiraItemKeys.add(jiraKey);
	    				}
	    			} 
	    			// Deletes only board items that came from Jira and have no parent, and never
	    			// in read-only mode.
	    			if(PropertyValidator.isValid(deletedJiraItemKeys) && !resyncParams.isReadOnly) {
	    				itemRepository.deleteBySessionBoardsInAndJiraKeyInAndJiraIdIsNotNullAndParentIsNull(resyncParams.getBoardId(), deletedJiraItemKeys);
	    			}
	    		}
			
				if(PropertyValidator.isValid(result.getIssues())){
			        itemsSync = counted+result.getIssues().size();
			        List<JiraIssue2> jIssues2 = result.getIssues();
			        for (JiraIssue2 jiraIssue2 : jIssues2) {
			        	if(jiraIdsMap!=null && jiraIdsMap.containsKey(jiraIssue2.getId())) { //Imp: Skipping IDs by filter in case we have received it already
			        		jiraIdsMap.remove(jiraIssue2.getId());
			        		continue;
			        	}	        		
			        		JiraIssue jiraIssue=jiraIssue2.getConvertedJiraIssue();
			        		if(anyFilter) {
			        			jiraIssue.setJiraFilterId(resyncParams.filter.getId());
							}else if(PropertyValidator.isValid(resyncParams.jiraIssueFilterMap) && !resyncParams.jiraIssueFilterMap.isEmpty()) {
								
								// A per-issue filter's feature link mappings replace
								// childLinkMappings, and that replacement stays in effect for
								// later issues and the child phase.
								JiraFilter jfil = resyncParams.jiraIssueFilterMap.get(jiraIssue.getJiraId());
            					if(PropertyValidator.isValid(jfil.getFeatureLinkMappings())){            						
            						childLinkMappings=new ArrayList<BacklogMappingLinks>();
            						childLinkMappings.addAll(jfil.getFeatureLinkMappings());
            					}	
								jiraIssue.setJiraFilterId(jfil.getId());							
							}
			        		jiraIssue.setItemTypeTobeConvertedInto(resyncParams.itemTypeParent);
			          
							String projectKey=jiraIssue.getFields().getProject().getKey();
			        		
			        		if(resyncParams.sessionBoardId!=null) {	        		
			        			if(resyncParams.filter.isEnabler()) {
			        				jiraIssue.setIsEnabler(Boolean.TRUE);
			        			}
			        			jiraIssue.setSessionBoardId(resyncParams.sessionBoardId);
			        			Object parent=resyncParams.findParent(projectKey,null,jiraIssue.getMapFields());
			        			// Once set, the flag stays true for the rest of the run.
			        			if(!resyncParams.isReadOnly && parent!=null && parent instanceof Map && ((Map<String,Object>)parent).get("epicId")!=null) {
			        				updateParentByEpicId=true;
			        			}     
			        		}else if(resyncParams.solutionBoard!=null) {
			        			jiraIssue.setSolutionBoardId(resyncParams.solutionBoard.getId());
			        		}
			        		
			        		if(!byPassChildLink) {
				        		resyncParams.processForChildren(jiraIssue2.getKey(),jiraIssue2.getId(),projectKey,jiraIssue2.issuelinks(),almAccount,epicChildsLinkType,childLinkMappings,
									epicIds, featureChildIds, parentLinkIds, parentLinkFields, projectKeysMap,parentLinkKeyJiraIdMap,epicKeyJiraIdMap,null,importUtil);
			        		}
				        	
				        	projectKeys.add(projectKey);
				        	parentPids.add(projectKey);
				        	resyncParams.jiraIssuesParent.add(jiraIssue);//converted Jira issue kept as parent
			        		
							// Both key and id map to the id, so later lookups resolve either form.
							resyncParams.backlogAlmIds.put(jiraIssue.getKey(),jiraIssue.getId());
			        		resyncParams.backlogAlmIds.put(jiraIssue.getId(),jiraIssue.getId());
				        			
				        	if (resyncParams.parentKeys != null) {
				        		resyncParams.parentKeys.add(jiraIssue.getKey());
				        	}
			        }

					LOGGER.debug(" :: Before Saving JiraIssues.. ");

			}
				
			 // total is this page's issue count; progress is pushed per page and only when a
			 // filter id is set.
			 HashMap<String,Object> progressBar = new HashMap<>();
			 progressBar.put("total", total);
			 progressBar.put("completed", itemsSync);
			 ObjectMapper mapper = new ObjectMapper();
				try{
	        		if(anyFilter) {
	        			KendisUtils.pushProgressUpdates("ResyncProgress", resyncParams.syncId, mapper.writeValueAsString(progressBar), pushResponseRepository, true);
					}
				}catch(JsonProcessingException e){
					String err = printResyncExp(e,gson, resyncParams,almAccount,filterKey);
					LOGGER.debug(" :: JsonProcessingException ..  " + err);
				}
		}while(!isLast);
		
		LinkedList<StringBuilder> jqls = new LinkedList<StringBuilder>();
		if(!resyncParams.byPassChildSave || debug!=null){
    		// For a smart refresh, stored Feature items are loaded with isAlmBacklog on and
    		// isSmartSync off, then both are restored; their Jira ids join epicIds and
    		// parentLinkIds so their children are queried too.
    		if(resyncParams.isSmartSync && resyncParams.isReferesh && existingItemMap!=null){
    			resyncParams.isAlmBacklog=true;
    			resyncParams.isSmartSync=false;
    			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
    			Set<String> parenJiraIds=new HashSet<String>();
    			Map<String, Item> map = findJiraItems(tenant, Item.Type.Feature.name(),resyncParams,parenJiraIds,null);
    			existingItemMap.putAll(map);
    			resyncParams.processForChildren(null,null,"",null,almAccount,epicChildsLinkType,childLinkMappings,
						epicIds, featureChildIds, parentLinkIds, parentLinkFields, projectKeysMap,null,null,null,importUtil);
    			resyncParams. isAlmBacklog=false;
    			resyncParams.isSmartSync=true;
    			epicIds.addAll(parenJiraIds);
    			parentLinkIds.addAll(parenJiraIds);
    		}	
    		// Fills jqls with the child queries built from the collected epic, feature-child and
    		// parent-link ids.
    		resyncParams.setChildQueries(syncingGap, jqls, epicIds, featureChildIds, parentLinkIds, parentLinkFields);
	  		if(debug!=null) {
	  			debug.add("jql ["+ resyncParams.filter.getId()+"] for childern : " + jqls.toString());
	  		}		
		}	
		
		if(!byPassChildLink && !resyncParams.byPassChildSave) {
			Map<String, String> parenChildMap= resyncParams.backlogParentId.get(resyncParams.getBoardId());

			// Every queued query is paged fully, with paging state reset for each.
			while (!jqls.isEmpty()) {
				String jql=jqls.pop().toString();
				if(PropertyValidator.isValid(jql) && !jql.equals("")){
					startAt=0;
					pageSize=100;
					totalRecord=0;
					boolean isLast1=false;
      	    	   	JiraSearch2 result = new JiraSearch2();
					result.setNextPageToken(null);
					result.setIsLast(isLast1);
      	    	   	do{
				 		result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(),jql,almAccount.getUsername(),almAccount.getPassword(),result.getNextPageToken(),startAt,pageSize,gson,resyncParams.fields,almAccount);
				 		if(!isCloud) {
							startAt=startAt+pageSize; 
					 		if(result.getTotal()!=null) {
					 			totalRecord=result.getTotal();					 		
					 		}	
						}
				 		
						isLast1 = result.ended(isCloud, startAt, totalRecord);
				 		     						
				 		if(PropertyValidator.isValid(result.getIssues())){
				            totalRecord=totalRecord+result.getIssues().size();
				            List<JiraIssue2> jIssues2 = result.getIssues();
				            for (JiraIssue2 jiraIssue2 : jIssues2) {
				            	
				            	
				            	// A child without a parent from the link pass takes the first id
				            	// from processForParent and is dropped when none is found; the id
				            	// is cached for later pages.
				            	if(parenChildMap.get(jiraIssue2.getId())==null) {
				            		// it's mandatory to set child's initial parent
				            		List<String> parentIds=resyncParams.processForParent(jiraIssue2.projectKey(),jiraIssue2.getFields(),null,childLinkMappings,null);
  				  					if(PropertyValidator.isValid(parentIds) && PropertyValidator.isValid(parentIds.get(0))){
  				  						parenChildMap.put(jiraIssue2.getId(),parentIds.get(0));  	    						
  				  					}else {
							     		LOGGER.debug(" :: Jira Child skipped without parent ..  : " + jiraIssue2.getKey());
  				  						continue;  	    						
  				  					}
								}
  				  				
  				  				// Runs after the parent is known because the check reads
  				  				// parenChildMap.
  				  				if(!resyncParams.isValidChildInFilter(jiraIssue2, parenChildMap,jiraIssue2.getId())) {
  				  					continue;
  				  				}
  				  				jiraIssue2.setJiraParentId(parenChildMap.get(jiraIssue2.getId()));
  	
				            	// Children are collected only when the caller supplied the lists.
				            	if(resyncParams.jiraIssuesChild!=null){
				            		projectKeys.add(jiraIssue2.projectKey());		            			
				            			JiraIssue jiraIssue=jiraIssue2.getConvertedJiraIssue();			    
				            			jiraIssue.setItemTypeTobeConvertedInto(resyncParams.itemTypeChild);
				            			jiraIssue.setJiraParentId(jiraIssue2.getJiraParentId());	  				  					
				            			if(resyncParams.sessionBoardId!=null) {
				            				jiraIssue.setSessionBoardId(resyncParams.getBoardId());
				            			}
				            			else if(resyncParams.solutionBoard!=null){
				            				jiraIssue.setSolutionBoardId(resyncParams.getBoardId());
				            			}
				            			resyncParams.jiraIssuesChild.add(jiraIssue);
				            	}
				            	if(resyncParams.childKeys!=null){
				            		resyncParams.childKeys.add(jiraIssue2.getKey());
				            	}
				            }
				        }        	    		
      	    	   	}while(!isLast1);
      	    	   	
					}}         	    
		}
		
		// In read-only mode, parent projects missing from projectKeysMap are reported as new
		// projects.
		if(resyncParams.isReadOnly && PropertyValidator.isValid(parentPids)) {
			for (String prjKey:parentPids) {
				if(projectKeysMap.get(prjKey)==null) {
					resyncParams.newProjects.add(prjKey);
				}
			}
		}	
		
		// Debug output is pushed only when a user context exists.
		if(PropertyValidator.isValid(UserContextUtil.getUserContext()) && debug!=null) {
    		debug.add("=============================================================================================================================");
    		KendisUtils.pushProgressUpdates("ResyncDebug", resyncParams.syncId, debug, pushResponseRepository, true);
		}
		
		return updateParentByEpicId;
	}

}
