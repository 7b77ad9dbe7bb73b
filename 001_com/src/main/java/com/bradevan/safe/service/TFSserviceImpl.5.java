package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

	@Autowired
	private TFSUtils tfsUtils;
	
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	/**
	 * Log lines from this class appear under the ALMSyncServiceImpl logger name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);
	
	@Override
	public void compareBoardFeatures(String sessionBoardId, String syncId) {
		
		SessionBoard board = sessionBoardRepository.findOne(sessionBoardId);
		Session session = board.getSession();
		if(PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
			TFSAlmConfigurations configuration = session.getTfsAlmConfigurations();
			List<TFSFilter> filters = configuration.getFeatureFilters();
			AlmAccount almAccount = configuration.getAlmAccount();
			
			int notificationCounter = 0;
			
			if(PropertyValidator.isValid(filters)) {
				
				ArrayList<HashMap<String, Object>> responseArray = new ArrayList<>();
				
				for (TFSFilter filter: filters) {
					
					
					List<JSONObject> tfsItems = new ArrayList<>();
					// A fresh copy per filter, so swapping in a tagged user's credentials for one
					// filter never changes the session account or the next filter's request.
					AlmAccount tempALMAccount = new AlmAccount();
					tempALMAccount.setId(almAccount.getId());
					tempALMAccount.setUrl(almAccount.getUrl());
					tempALMAccount.setUsername(almAccount.getUsername());
					tempALMAccount.setPassword(almAccount.getPassword());
					tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
					tempALMAccount.setSecretKey(almAccount.getSecretKey());
					tempALMAccount.setClientId(almAccount.getClientId());
					tempALMAccount.setIsTaggedUser(false);
					tempALMAccount.setAdminAlmAcc(almAccount.getAdminAlmAcc());
					tempALMAccount.setOAuthTokenOwnerUserId(almAccount.getOAuthTokenOwnerUserId());
					// Either way the copy ends up flagged as a tagged user. A found tagged account
					// only replaces the credentials and token owner and clears the admin flag.
					AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(filter.getFilterFetchedBy(), almAccount);
					if (PropertyValidator.isValid(taggedAlmAccount)) {
						tempALMAccount.setUsername(taggedAlmAccount.getUsername());
						tempALMAccount.setPassword(taggedAlmAccount.getPassword());
						tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
						tempALMAccount.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
						tempALMAccount.setIsTaggedUser(true);
						tempALMAccount.setAdminAlmAcc(false);
					} else {
						tempALMAccount.setIsTaggedUser(true);
					}
					
					try {
						
						String tfsItemIdsStr;
						
						if (PropertyValidator.isValid(filter.getIsWiql()) && filter.getIsWiql()) {
		            		String wiql = filter.getQueryJSON();
		            		// Double quotes become single quotes because the WIQL is wrapped in a
		            		// hand-built {query:"..."} string, where a double quote would end the
		            		// literal. Example: [System.State] = "Active" is sent as
		            		// [System.State] = 'Active'.
		            		wiql = wiql.replace("\"", "'");
		            		String queryStr = "{query:\"" + wiql + "\"}";
		            		
		            		TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, tempALMAccount, false);
		        			tfsItemIdsStr = tfsResponse.getContent();
		            	} else {
		            		String filterId = filter.getTfsId();
		                    tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(tfsUtils.encodeValue(filter.getTfsProjectId()), filterId, tempALMAccount);
		            	}
		            	
		                LOGGER.debug("==================== RETURN FROM FILTER DETAILS");
		                // A body that is not JSON, or lacks queryType, throws JSONException and
		                // skips this filter.
		                JSONObject jsonObject=new JSONObject(tfsItemIdsStr);
		                LOGGER.debug("==================== RESPONSE PARSED : " + jsonObject.length());
		                
		        		String queryType = jsonObject.getString("queryType");
		        		List<String> relations = new ArrayList<String>();
		        		
		        		// A "flat" result lists items under workItems. Any other queryType is read
		        		// from workItemRelations.
		        		if (queryType.equals("flat")) {
		        			JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
		        			for (int i = 0; i < workItemsArray.length(); i++) {		
		        				JSONObject wiObject = (JSONObject) workItemsArray.getJSONObject(i);
		        				String itemId = wiObject.getString("id");
		        				String itemURL = wiObject.getString("url");
		        				JSONObject workItemObject = new JSONObject();
		        				workItemObject.put("id", itemId);
		        				workItemObject.put("url", itemURL);
		        				tfsItems.add(workItemObject);
		        			}
		        		} else {
		        			JSONArray workItemsArray = new JSONArray();
		        			JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
		        			
		        			List<String> subItemIds = new ArrayList<>();
		        			for (int i = 0; i < workItemsRelationsArray.length(); i++) {		
		        				JSONObject wirObject = (JSONObject) workItemsRelationsArray.getJSONObject(i);
		        				JSONObject sourceObject = null;
		        				JSONObject targetObject = null;
		        				String relation = null;
		        				
		        				// Only relation entries with a null source are taken, so a
		        				// non-flat result contributes its top-level items. Linked entries
		        				// that carry a source are not offered.
		        				if (wirObject.isNull("source") && !wirObject.isNull("target")) {
		        					targetObject = wirObject.getJSONObject("target");
		        				}
		        				
		        				if (!wirObject.isNull("rel")) {
		        					relation = wirObject.getString("rel");
		        				}
		        				
		        				if (PropertyValidator.isValid(targetObject)) {
		        					JSONObject workItemObject = new JSONObject();
		        					String itemId = targetObject.getString("id");
		        					String itemURL = targetObject.getString("url");
		        					workItemObject.put("id", itemId);
		        					workItemObject.put("url", itemURL);
		        					workItemsArray.put(workItemObject);
		        					tfsItems.add(workItemObject);
		        				}
		        				
		        				if (PropertyValidator.isValid(targetObject)) {
		               				String itemId = targetObject.getString("id");
		            				subItemIds.add(itemId); //collect child ids
		        				}
		        				
		        				if (PropertyValidator.isValid(relation)) {
		        					relations.add(relation);
		        				}
		        			}
		        		}
		        		
		        		LOGGER.debug("==================== FILTER DATA PROCESSING COMPLETED");
		        		
		        		// Read once per filter, so each filter compares against the board as
		        		// stored at that point.
		        		List<Item> existingItems = itemRepository.findBySessionBoardsIdInAndTypeAndTfsIdIsNotNull(sessionBoardId,Item.FEATURE);
		        		
		        		LOGGER.debug("==================== BOARD FEATURE FETCHED : " + existingItems.size());
		        		
		        		HashMap<String, String> itemMap = new HashMap<String, String>();
		        		HashMap<String, String> deleteItemMap = new HashMap<String, String>();
		        		ArrayList<JSONObject> itemsToDelete = new ArrayList<>();
		        		// itemMap holds every board feature, so nothing already on the board is
		        		// offered again. Only features whose tfsFilter equals this filter's tfsId
		        		// become delete candidates.
		        		existingItems.forEach(item -> {
		        			itemMap.put(item.getTfsId(), item.getTfsId());
		        			if (PropertyValidator.isValid(item.getTfsFilter()) && item.getTfsFilter().equals(filter.getTfsId())) {
		        				JSONObject workItemObject = new JSONObject();
		        				workItemObject.put("id", item.getTfsId());
		        				workItemObject.put("title", item.getTitle());
		        				workItemObject.put("url", item.getTfsURL());						
		        				if (PropertyValidator.isValid(item.getStatus())) {
		        					workItemObject.put("status", item.getStatus().getTitle());
		        				}
		        				workItemObject.put("icon", item.getTfsItemTypeIcon());
		        				itemsToDelete.add(workItemObject);
		        			}
		        		});
		        		
		        		// Every fetched id goes into deleteItemMap before any removal, so the
		        		// delete pass below sees the full query result. Ids already on the board
		        		// as features, under any filter, are dropped, and i-- keeps the index on
		        		// the element that slid into the removed slot. Example: fetched 1, 2, 3
		        		// with 2 on the board leaves 1 and 3 to add.
		        		for(int i = 0; i < tfsItems.size(); i++) {
		        			JSONObject workItemObject = tfsItems.get(i);
		        			deleteItemMap.put((String) workItemObject.get("id"), (String) workItemObject.get("id"));
		        			if(itemMap.get(workItemObject.get("id")) != null) {
		        				tfsItems.remove(i);
		        				i--;
		        			}
		        		}
		        		
		        		// Keeps only this filter's board features whose id the query no longer
		        		// returns. Example: board features 2 and 4 tagged with this filter and
		        		// fetched 1, 2, 3 leave only 4 to delete.
		        		for(int i = 0; i < itemsToDelete.size(); i++) {
		        			JSONObject workItemObject = itemsToDelete.get(i);
		        			if(deleteItemMap.get(workItemObject.get("id")) != null) {
		        				itemsToDelete.remove(i);
		        				i--;
		        			}
		        		}
		        		
		        		LOGGER.debug("==================== BOARD FEATURES COMPARED");
		        		LOGGER.debug("==================== ITEMS ADDDED : " + tfsItems.size());
		        		LOGGER.debug("==================== ITEMS DELETED : " + itemsToDelete.size());
		        		
		        		// The counter saved on the board counts additions only, summed over
		        		// filters that succeeded. It is saved even when every filter fails, as 0.
		        		notificationCounter += tfsItems.size();
			            
			            HashMap<String, Object> response = new HashMap<String, Object>();
			            response.put("filter", filter);
			            response.put("itemsToAdd", tfsItems);
			            response.put("itemsToDelete", itemsToDelete);
			            
			            responseArray.add(response);
				
					} catch (BradevanJiraException e) {
						LOGGER.error(StringUtils.getTraceString(e));
						HashMap<String, Object> response = new HashMap<String, Object>();
			            response.put("filter", filter);
			            response.put("error", e);
			            responseArray.add(response);
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
					
				}
				
				board.setNoticationCounter(notificationCounter);
				sessionBoardRepository.save(board);
			
	            Gson gson = new Gson();
	            HashMap<String, Object> pushData = new HashMap<>();
	            pushData.put("changes", responseArray);

	            String itemStr = gson.toJson(pushData);
	            pushProgressUpdates("CompareFeature", syncId, itemStr, false);
			} else {
	            // With no filters an empty object is still pushed, so the client gets a
	            // CompareFeature update. A session without a TFS configuration pushes nothing.
	            Gson gson = new Gson();
	            HashMap<String, Object> pushData = new HashMap<>();
	
	            String itemStr = gson.toJson(pushData);
	            pushProgressUpdates("CompareFeature", syncId, itemStr, false);
			}
		}
	}
	
	/**
	 * An explicit wiql argument takes precedence over the filter's own query or saved query id.
	 * Returns the ids in response order, or null when the response cannot be parsed. A
	 * BradevanJiraException is logged and rethrown.
	 */
	private List<String> getTfsItemsFromFilter(String wiql, TFSFilter tfsFilter, AlmAccount almAccount) {
		try {

			List<String> tfsIds = new ArrayList<String>();
			String tfsItemIdsStr;
			if (wiql != null) {
				wiql = wiql.replace("\"", "'");
				String queryStr = "{query:\"" + wiql + "\"}";
				
				TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, almAccount, true);
    			tfsItemIdsStr = tfsResponse.getContent();
			} else if (PropertyValidator.isValid(tfsFilter.getIsWiql()) && tfsFilter.getIsWiql()) {
        		wiql = tfsFilter.getQueryJSON();
        		wiql = wiql.replace("\"", "'");
        		String queryStr = "{query:\"" + wiql + "\"}";
        		
        		TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, almAccount, false);
    			tfsItemIdsStr = tfsResponse.getContent();
        	} else {
        		String filterId = tfsFilter.getTfsId();
                tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(tfsUtils.encodeValue(tfsFilter.getTfsProjectId()), filterId, almAccount);
        	}
        	
            try {

            	JSONObject jsonObject=new JSONObject(tfsItemIdsStr);
        		String queryType = jsonObject.getString("queryType");
        		List<String> relations = new ArrayList<String>();
        		
        		if (queryType.equals("flat")) {
        			JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
        			for (int i = 0; i < workItemsArray.length(); i++) {		
        				JSONObject wiObject = (JSONObject) workItemsArray.getJSONObject(i);
        				String itemId = wiObject.getString("id");
        				tfsIds.add(itemId);
        			}
        		} else {
        			JSONArray workItemsArray = new JSONArray();
        			JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
        			
        			List<String> subItemIds = new ArrayList<>();
        			for (int i = 0; i < workItemsRelationsArray.length(); i++) {		
        				JSONObject wirObject = (JSONObject) workItemsRelationsArray.getJSONObject(i);
        				JSONObject sourceObject = null;
        				JSONObject targetObject = null;
        				String relation = null;
        				
        				if (wirObject.isNull("source") && !wirObject.isNull("target")) {
        					targetObject = wirObject.getJSONObject("target");
        				}
        				
        				if (!wirObject.isNull("rel")) {
        					relation = wirObject.getString("rel");
        				}
        				
        				if (PropertyValidator.isValid(targetObject)) {
        					JSONObject workItemObject = new JSONObject();
        					String itemId = targetObject.getString("id");
        					String itemURL = targetObject.getString("url");
        					tfsIds.add(itemId);
        					workItemObject.put("id", itemId);
        					workItemObject.put("url", itemURL);
        					workItemsArray.put(workItemObject);
        				}
        				
        				if (PropertyValidator.isValid(targetObject)) {
               				String itemId = targetObject.getString("id");
            				subItemIds.add(itemId); //collect child ids
        				}
        				
        				if (PropertyValidator.isValid(relation)) {
        					relations.add(relation);
        				}
        			}
        		}
        		return tfsIds;
    		} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
				return null;
			}
		} catch (BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}
	
	/**
	 * Builds WIQL selecting those of the given ids changed between lastSyncDate and now, both ends
	 * inclusive. Example: ids 12 and 15 give "[System.Id] IN (12,15)".
	 */
	private String createUpdatedItemsQuery(List<String> ids, Date lastSyncDate) {
		Date lastSyncDateUTC = lastSyncDate;
		Date currentDateUTC = new Date();

		// No time zone is set, so both dates are formatted in the JVM default time zone and the
		// text carries no zone.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String lastSyncDateStr = dateFormat.format(lastSyncDateUTC);
		String currentDateStr = dateFormat.format(currentDateUTC);
		
		String tfsItemIdsStr = String.join(",", ids);
		String updateQuery = "SELECT";
		updateQuery += "\n [System.Id]";
		updateQuery += "\n FROM workitems";
		updateQuery += "\n WHERE";
		updateQuery += "\n [System.Id] IN (" + tfsItemIdsStr + ")";
		updateQuery += "\n AND [System.ChangedDate] >= '" + lastSyncDateStr + "'";
		updateQuery += "\n AND [System.ChangedDate] <= '" + currentDateStr + "'";
		
		return updateQuery;
	}
	
	
	/**
	 * Compares an item's stored links, its tfsRelations plus its Jira dependencies, with the
	 * relations just fetched, keyed as "rel:id". Returns null when nothing changed. Otherwise it
	 * returns the added and removed parent, child and dependency links, plus "final", the fetched
	 * links of any recognized kind.
	 */
	private HashMap<String, Object> isRelationChanged(Item item, JSONArray relationsArray, List<String> childRelations, List<String> depRelations, String parentRelation, boolean ignoreSyncTime) {
		
		HashMap<String, Object> existingLinkMap = new HashMap<>();
		if (item.getTfsRelations() != null) {
			for (Map<String, String> rel : item.getTfsRelations()) {
				String _rel = rel.get("rel");
				String _id = rel.get("id");
				String key = _rel + ":" + _id;
				// With ignoreSyncTime, stored parent and dependency links are left out of the
				// comparison, so they are never reported removed, and an incoming link of those
				// kinds counts as new.
				if (ignoreSyncTime && ((parentRelation != null && _rel.equals(parentRelation)) || (depRelations != null && depRelations.contains(_rel)))) continue;
				existingLinkMap.put(key, rel);
			}
		}
		
		if (PropertyValidator.isValid(item.getJiraDependencies())) {
			for (ItemJiraDependency jDep : item.getJiraDependencies()) {
				if (PropertyValidator.isValid(jDep)) {
					String _rel = jDep.getTfsLinkType();
					String _id = jDep.getTargetTFSItem().getTfsId();
					String key = _rel + ":" + _id;
					HashMap<String, String> rel = new HashMap<>();
					rel.put("rel", _rel);
					rel.put("id", _id);
					existingLinkMap.put(key, rel);
				}
			}
		}
		
		ArrayList<Map<String, String>> finalRelations = new ArrayList<Map<String, String>>();
		ArrayList<Map<String, String>> newParent = new ArrayList<>();
		ArrayList<Map<String, String>> newChildren = new ArrayList<>();
		ArrayList<Map<String, String>> newDeps = new ArrayList<>();
		ArrayList<Map<String, String>> removedParent = new ArrayList<>();
		ArrayList<Map<String, String>> removedChildren = new ArrayList<>();
		ArrayList<Map<String, String>> removedDeps = new ArrayList<>();
		boolean changed = false;
		
		if (relationsArray != null) {
			for (int i = 0; i < relationsArray.length(); i++) {
				
				JSONObject relationObject = relationsArray.getJSONObject(i);
				
				String rel = relationObject.getString("rel");
				String relURL = relationObject.getString("url");
				// The linked item's id is the last path segment of its URL. Example: rel R with
				// url .../workItems/42 gives key "R:42", the same shape as the stored keys above.
				String itemId = relURL.substring(relURL.lastIndexOf("/") + 1);
				String key = rel + ":" + itemId;
				
				boolean isValidParent = false;
				boolean isValidChild = false;
				boolean isValidDep = false;
				
				if(childRelations != null && childRelations.contains(rel)) isValidChild = true;
				if(depRelations != null && depRelations.contains(rel)) isValidDep = true;
				if(parentRelation != null && parentRelation.equals(rel)) isValidParent = true;
				
				if (isValidParent || isValidChild || isValidDep) {
					finalRelations.add(relationToMap(rel, itemId, relURL));
				}
				
				if (existingLinkMap.get(key) == null) {
					if (isValidParent) {
						changed = true;
						newParent.add(relationToMap(rel, itemId, relURL));
					} else if (isValidChild) {
						changed = true;
						newChildren.add(relationToMap(rel, itemId, relURL));
					} else if (isValidDep) {
						changed = true;
						newDeps.add(relationToMap(rel, itemId, relURL));
					}		
				} else if (isValidDep && existingLinkMap.containsKey(key)) {
					existingLinkMap.remove(key);
				}
			}
		}
	
		// Whatever is left in the map counts as removed. A rel in the child list or equal to the
		// parent relation is filed there, and any other rel is filed as a dependency.
		if (!existingLinkMap.isEmpty()) {
			for (String key : existingLinkMap.keySet()) {
				Map<String, String> relation = (Map<String, String>) existingLinkMap.get(key);
				changed = true;
				String rel = relation.get("rel");
				boolean isDepedency = true;
				if(childRelations != null && childRelations.contains(rel)) {
					isDepedency = false;
					removedChildren.add(relation);
				}
				if(parentRelation != null && parentRelation.equals(rel)) {
					isDepedency = false;
					removedParent.add(relation);
				}
				if (isDepedency) removedDeps.add(relation);
			}
		}
		
		if (changed) {
			HashMap<String, Object> result = new HashMap<>();
			result.put("newParent", newParent);
			result.put("removedParent", removedParent);
			result.put("newChildren", newChildren);
			result.put("removedChildren", removedChildren);
			result.put("newDeps", newDeps);
			result.put("removedDeps", removedDeps);
			result.put("final", finalRelations);			
			return result;
		} else {
			return null;
		}
	}
}
