package com.bradevan.safe.service;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.WebhookActivityUtil;
import com.bradevan.safe.vos.WebhookVO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

	@Autowired
	private ExportUtil exportUtil;

	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	private RTItemTfsSyncService rtItemTfsSyncService;

	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);


	/**
	 * Copies the work item payload onto kendisItem in place and returns that same instance. Errors
	 * are logged and swallowed, so the caller always gets the item back, possibly only partly
	 * updated. Most fields are written only when their reference name has a non-null entry in
	 * fieldsChangesMap.
	 */
	private Item getKendisItemFromTFSItem(Item kendisItem, JSONObject itemObject, JSONObject tfsFields,
			Map<String, Object> extraFields, Map<String, TFSProject> tfsProjectsMap, Map<String, TFSProject> tfsProjectsMapByName,
			HashMap<String,String> fieldsChangesMap){

		String tfsId = itemObject.getString("id");
		try{

			if(kendisItem.getTfsFieldMap() == null) {
				kendisItem.setTfsFieldMap(new ArrayList<ItemJiraFieldMap>());
			}
			String url = itemObject.getString("url");

			String areaPathField = "System.AreaPath";
			String teamProjectField = "System.TeamProject";
			String iterationPathField = "System.IterationPath";

			String titleField = "System.Title";
			String stateField = "System.State";
			String workItemTypeField = "System.WorkItemType";

			String areaPath = (String) tfsFields.get(areaPathField);
			String teamProject = (String) tfsFields.get(teamProjectField);
			String iterationPath = (String) tfsFields.get(iterationPathField);
			String title = (String) tfsFields.get(titleField);
			String state = (String) tfsFields.get(stateField);
			String workItemType = (String) tfsFields.get(workItemTypeField);

			String urlComponents[] = url.split("/");

			String projectId = null;
			// Splitting on '/' yields "https:", "" and the host first. A URL with a collection
			// segment before the project has 9 or more parts and the project at index 4. A shorter
			// URL has it at index 3.
			if(urlComponents.length >= 9){
				projectId = urlComponents[4];
			}else{
				projectId = urlComponents[3];
			}

			try {
				TFSProject tfsProject =  null;
				try {
					// Falls back to looking the project up by team project name. If that also
					// misses, getTfsId throws, the error is logged, tfsProject stays null and
					// projectId keeps the URL segment.
					if(tfsProjectsMap.containsKey(projectId)) {
						tfsProject =  tfsProjectsMap.get(projectId);
					} else {
						tfsProject = tfsProjectsMapByName.get(teamProject);
						projectId = tfsProject.getTfsId();
					}
				}catch (Exception ex){
					LOGGER.error("tfsId : "+tfsId+" : "+ StringUtils.getTraceString(ex));
					LOGGER.debug("Item Project [" + teamProject + "] doesn't not exist in kendis");
				}

				if(PropertyValidator.isValid(tfsProject)) {
					WebhookActivityUtil.getInstance().logActivity("TFS project found from project mapping using given project ID.");
					// The extraFields type picks the Feature or User Story field set. Other types
					// skip estimation and date mapping but still get the selected fields below.
					if(Item.FEATURE.equals((String)extraFields.get("type"))) {
						WebhookActivityUtil.getInstance().logActivity("Item type matched as Feature.");
						// handle mapping for estimation , startdate, enddate , due date
						if(PropertyValidator.isValid(tfsProject.getItemEstimationField()) && !tfsFields.isNull(tfsProject.getItemEstimationField())
								&& fieldsChangesMap.get(tfsProject.getItemEstimationField()) != null) {
							WebhookActivityUtil.getInstance().logActivity("Item estimation field matched from tfs project, setting story points in kendis item.");
							// String.valueOf lets both numeric and string JSON values parse. The
							// value is rounded to two places, so 3.14159 becomes 3.14.
							Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
							if(PropertyValidator.isValid(storyPoint)) {
								storyPoint = StringUtils.round(storyPoint, 2);
							}
							kendisItem.setStoryPoints(storyPoint);
						}
						else if(PropertyValidator.isValid(tfsProject.getItemEstimationField())) {
							WebhookActivityUtil.getInstance().putTfsErrorLookup("storyPoints",
								tfsProject.getItemEstimationField()+" not found in fields map from tfs webhook, please verify field mapping for project." );
						}
						// due date
						if(PropertyValidator.isValid(tfsProject.getItemDueDateField()) && !tfsFields.isNull(tfsProject.getItemDueDateField())
								&& fieldsChangesMap.get(tfsProject.getItemDueDateField()) != null){
							WebhookActivityUtil.getInstance().logActivity("Item due date field matched from tfs project, setting due date in kendis item.");
							String dueDateStr = (String) tfsFields.get(tfsProject.getItemDueDateField());
							// Dates are parsed with the fixed pattern yyyy-MM-dd.
							kendisItem.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
						}
						else if(PropertyValidator.isValid(tfsProject.getItemDueDateField())) {
							WebhookActivityUtil.getInstance().putTfsErrorLookup("dueDate",
								 tfsProject.getItemDueDateField()+" not found in fields map from tfs webhook, please verify field mapping for project." );
						}
						//start Date
						if(PropertyValidator.isValid(tfsProject.getItemStartDateField()) && !tfsFields.isNull(tfsProject.getItemStartDateField())
								&& fieldsChangesMap.get(tfsProject.getItemStartDateField()) != null) {
							WebhookActivityUtil.getInstance().logActivity("Item start date field matched from tfs project, setting start date in kendis item.");
							String startDateStr = (String) tfsFields.get( tfsProject.getItemStartDateField());
							kendisItem.setStartDate(PropertyValidator.parseDate(startDateStr, "yyyy-MM-dd"));
						}
						else if(PropertyValidator.isValid(tfsProject.getItemStartDateField())) {
							WebhookActivityUtil.getInstance().putTfsErrorLookup("startDate",
							  tfsProject.getItemStartDateField()+" not found in fields map from tfs webhook, please verify field mapping for project." );
						}
						//end date
						if(PropertyValidator.isValid(tfsProject.getItemEndDateField()) && !tfsFields.isNull(tfsProject.getItemEndDateField())
								&& fieldsChangesMap.get(tfsProject.getItemEndDateField()) != null) {
							WebhookActivityUtil.getInstance().logActivity("Item end date field matched from tfs project, setting end date in kendis item.");
							String endDateStr = (String) tfsFields.get( tfsProject.getItemEndDateField());
							kendisItem.setEndDate(PropertyValidator.parseDate(endDateStr, "yyyy-MM-dd"));
						}
						else if(PropertyValidator.isValid(tfsProject.getItemEndDateField())) {
							WebhookActivityUtil.getInstance().putTfsErrorLookup("endDate",
							 tfsProject.getItemEndDateField()+" not found in fields map from tfs webhook, please verify field mapping for project." );
						}

					}
					else if(Item.USER_STORY.equals((String)extraFields.get("type"))) {
						WebhookActivityUtil.getInstance().logActivity("Item type matched as User Story.");
						// handle mapping for estimation , startdate, enddate , due date
						if(PropertyValidator.isValid(tfsProject.getSubItemEstimationField()) && !tfsFields.isNull(tfsProject.getSubItemEstimationField())
								&& fieldsChangesMap.get(tfsProject.getSubItemEstimationField()) != null) {
							WebhookActivityUtil.getInstance().logActivity("Sub item estimation field matched from tfs project, setting story points in kendis item.");
							Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));

							if(PropertyValidator.isValid(storyPoint)) {
								storyPoint = StringUtils.round(storyPoint, 2);
							}
							kendisItem.setStoryPoints(storyPoint);
						}
						else if(PropertyValidator.isValid(tfsProject.getSubItemEstimationField())) {
							WebhookActivityUtil.getInstance().putTfsErrorLookup("subStoryPoints",
								tfsProject.getSubItemEstimationField()+" not found in fields map from tfs webhook, please verify field mapping for project." );
						}
						// due date
						if(PropertyValidator.isValid(tfsProject.getSubItemDueDateField()) && !tfsFields.isNull(tfsProject.getSubItemDueDateField())
								&& fieldsChangesMap.get(tfsProject.getSubItemDueDateField()) != null){
							WebhookActivityUtil.getInstance().logActivity("Sub item due date field matched from tfs project, setting due date in kendis item.");
							String dueDateStr = (String) tfsFields.get(tfsProject.getSubItemDueDateField());
							kendisItem.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
						}
						else if(PropertyValidator.isValid(tfsProject.getSubItemDueDateField())) {
							WebhookActivityUtil.getInstance().putTfsErrorLookup("subDueDate",
							tfsProject.getSubItemDueDateField()+" not found in fields map from tfs webhook, please verify field mapping for project." );
						}
						//start Date
						if(PropertyValidator.isValid(tfsProject.getSubItemStartDateField()) && !tfsFields.isNull(tfsProject.getSubItemStartDateField())
								&& fieldsChangesMap.get(tfsProject.getSubItemStartDateField()) != null) {
							WebhookActivityUtil.getInstance().logActivity("Sub item start date field matched from tfs project, setting start date in kendis item.");
							String startDateStr = (String) tfsFields.get( tfsProject.getSubItemStartDateField());
							kendisItem.setStartDate(PropertyValidator.parseDate(startDateStr, "yyyy-MM-dd"));
						}
						else if(PropertyValidator.isValid(tfsProject.getSubItemStartDateField())) {
							WebhookActivityUtil.getInstance().putTfsErrorLookup("subStartDate",
							  tfsProject.getSubItemStartDateField()+" not found in fields map from tfs webhook, please verify field mapping for project." );
						}
						//end date
						if(PropertyValidator.isValid(tfsProject.getSubItemEndDateField()) && !tfsFields.isNull(tfsProject.getSubItemEndDateField())
								&& fieldsChangesMap.get(tfsProject.getSubItemEndDateField()) != null) {
							WebhookActivityUtil.getInstance().logActivity("Sub item end date field matched from tfs project, setting end date in kendis item.");
							String endDateStr = (String) tfsFields.get( tfsProject.getSubItemEndDateField());
							kendisItem.setEndDate(PropertyValidator.parseDate(endDateStr, "yyyy-MM-dd"));
						}
						else if(PropertyValidator.isValid(tfsProject.getSubItemEndDateField())) {
							WebhookActivityUtil.getInstance().putTfsErrorLookup("subEndDate",
							tfsProject.getSubItemEndDateField()+" not found in fields map from tfs webhook, please verify field mapping for project." );
						}
					}

					if(PropertyValidator.isValid(tfsProject.getSelectedFields())) {
						// Only selected fields that appear in fieldsChangesMap are touched. An
						// existing entry with the same key is updated in place rather than added
						// again, so keys stay unique in the list.
						for(HashMap<String,String> field : tfsProject.getSelectedFields()) {
							String key = field.get("referenceName");
							String type = field.get("type");
							if(fieldsChangesMap.get(key) != null) {
								ItemJiraFieldMap fieldMap = null;
								boolean newField = false;
								if(PropertyValidator.isValid(kendisItem.getTfsFieldMap())) {
									fieldMap = kendisItem.getTfsFieldMap().stream()
											.filter(fm -> fm.getKey().equals(key))
											.findAny()
											.orElse(null);
								}
								if(fieldMap == null) {
									fieldMap = new ItemJiraFieldMap();
									newField = true;
								}
								fieldMap.setKey(key);
								fieldMap.setName(field.get("name"));
								fieldMap.setType(field.get("type"));
								// A key reported as changed but absent from the payload still
								// refreshes name and type while keeping the old value.
								if(tfsFields.has(key)) {
									Object value = tfsFields.get(key);
									// These types are stored as their string form. Any other type
									// is stored only when the JSON value is a String, so objects
									// and arrays leave the value unchanged.
									if(type.equals("integer") || type.equals("double") || type.equals("boolean") || type.equals("dateTime")) {
										String _value = String.valueOf(value);
										fieldMap.setValue(_value);
									}
									else if(value instanceof String){
										fieldMap.setValue((String)value);
									}

								}
								if(newField) {
									if(kendisItem.getTfsFieldMap() == null) {
										kendisItem.setTfsFieldMap(new ArrayList<ItemJiraFieldMap>());
									}
									kendisItem.getTfsFieldMap().add(fieldMap);
								}
							}
						}
					}

				}else {
					WebhookActivityUtil.getInstance().addOneTfsCausedBy("No TFS project found from project mapping using given project ID.");
				}
			}catch (Exception ex){
				LOGGER.error("tfsId : "+tfsId+" : "+ StringUtils.getTraceString(ex));
				LOGGER.error(StringUtils.getTraceString(ex));
			}

			if(fieldsChangesMap.get(stateField) != null) {
				// The key is a plain concatenation with no separator, for example "s1" + "Proj" +
				// "Bug" + "Active" gives "s1ProjBugActive". A key with no matching status sets the
				// status to null.
				String statusKey = (String) extraFields.get("sessionId") + teamProject + workItemType + state;
				kendisItem.setStatus( ( (HashMap<String,Status>)extraFields.get("statusMap") ).get(statusKey));
			}
			// Identity fields are always overwritten, whether or not they appear in
			// fieldsChangesMap.
			kendisItem.setTfsId(tfsId);
			if(fieldsChangesMap.get(titleField) != null) {
				kendisItem.setTitle(title);
			}
			kendisItem.setTfsItemType(workItemType);
			kendisItem.setTfsProject(teamProject);
			kendisItem.setTfsProjectId(projectId);
			kendisItem.setTfsApiURL(url);
			if(fieldsChangesMap.get(areaPathField) != null) {
				kendisItem.setTfsAreaPath(areaPath);
			}
			if(fieldsChangesMap.get(iterationPathField) != null) {
				kendisItem.setTfsIterationPath(iterationPath);
			}
			if(kendisItem.getTfsFieldByKey() == null){
				kendisItem.setTfsFieldByKey(new HashMap<String, Object>());
			}
			// AssignedTo and CreatedBy are refreshed whenever present, without checking
			// fieldsChangesMap. The two dates below require both.
			if(!tfsFields.isNull("System.AssignedTo")){
				Object assignedTo = tfsFields.get("System.AssignedTo");
				Map<String,String> userMap = rtItemTfsSyncService.getTfsUserMap(assignedTo);
				kendisItem.getTfsFieldByKey().put("AssignedTo",userMap);
			}
			if(!tfsFields.isNull("System.CreatedBy")){
				Object assignedTo = tfsFields.get("System.CreatedBy");
				Map<String,String> userMap = rtItemTfsSyncService.getTfsUserMap(assignedTo);
				kendisItem.getTfsFieldByKey().put("CreatedBy",userMap);
			}
			if(!tfsFields.isNull("System.CreatedDate") && fieldsChangesMap.get("System.CreatedDate") != null){
				kendisItem.getTfsFieldByKey().put("CreatedDate",tfsFields.get("System.CreatedDate"));
			}
			if(!tfsFields.isNull("System.ChangedDate") && fieldsChangesMap.get("System.ChangedDate") != null){
				kendisItem.getTfsFieldByKey().put("ChangedDate",tfsFields.get("System.ChangedDate"));
			}

		}catch (JSONException e){
			LOGGER.error("tfsId : "+tfsId+" : "+ StringUtils.getTraceString(e));
		} catch (Exception e) {
			LOGGER.error("tfsId : "+tfsId+" : "+StringUtils.getTraceString(e));
		}

		return kendisItem;
	}
	
	/**
	 * Given "Display Name <unique>", returns the trimmed display name. Input without exactly one
	 * '<' is returned unchanged, and null returns null.
	 */
	private String getUserNameFromAdoWebhookUserInfo(String userInfo) {
		if(userInfo == null) {
			return null;
		}
		String[] userInfoParts = userInfo.split("<");
		if(userInfoParts.length == 2) {
			String displayName = userInfoParts[0];
			displayName = displayName.trim();
			String uniqueName = userInfoParts[1];
			uniqueName = uniqueName.replace(">", "");
			return displayName;
		}
		return userInfo;
	}

	/**
	 * Returns null unless bucketing is enabled on the session.
	 */
	private String getBucketItemTypeForTfsItem(Item item, Session session) {
		if(item == null || session == null) {
			return null;
		}

		if(Boolean.TRUE.equals(session.getBucketEnabled())) {
			return getItemTypeIdForTfsWebhook(session, item.getTfsItemType());
		}

		return null;
	}

	/**
	 * Returns the first bucket key, in the map's iteration order, that has an ALM type name ending
	 * with the item's type. Returns null when nothing matches.
	 */
	private String getItemTypeIdForTfsWebhook(Session session, String tfsItemType) {
		if(PropertyValidator.isValid(session.getBuckets())) {
			Set<String> keys = session.getBuckets().keySet();
			for (String key : keys) {
				IssueType issueType = session.getBuckets().get(key);
				List<Map<String, String>> _types = issueType.getAlmTypes();
				if (PropertyValidator.isValid(_types)) {
					for (Map<String, String> o : _types) {
						String type = (String)o.get("name");
						if (type != null && type.endsWith(tfsItemType)) {
							return key;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only the session's active board is searched. Without one, an empty list is returned and the
	 * repository is not queried.
	 */
	private List<Item> findBucketItems(Session session, String itemTypeId, String tenant) {
		if(session == null || itemTypeId == null) {
			return new ArrayList<>();
		}

		List<String> sessionBoardsIds = new ArrayList<>();
		if (PropertyValidator.isValid(session.getActiveSessionBoard())) {
			sessionBoardsIds.add(session.getActiveSessionBoard());
		}

		if(sessionBoardsIds.isEmpty()) {
			return new ArrayList<>();
		}

		List<Item> allItems = itemRepository.findByIssueTypeIdInAndSessionBoardsInAndTenantAndArchive(
			Arrays.asList(itemTypeId),
			sessionBoardsIds,
			tenant,
			false
		);

		// Only top-level items with no parent count as bucket items.
		List<Item> bucketItems = new ArrayList<>();
		for(Item item : allItems) {
			if(item.getParent() == null) {
				bucketItems.add(item);
			}
		}

		return bucketItems;
	}

	/**
	 * Picks a bucket item for an item that lost its parent. Returns null when bucketing is off, no
	 * bucket type matches, or no bucket item exists. almAccount must be non-null because its
	 * tenant is read.
	 */
	private Item handleBucketAssignmentOnParentRemoval(Item item, Session session, AlmAccount almAccount) {
		if(item == null || session == null) {
			return null;
		}

		if(Boolean.TRUE.equals(session.getBucketEnabled())) {
			String bucketItemTypeId = getBucketItemTypeForTfsItem(item, session);
			if(bucketItemTypeId == null) {
				return null;
			}

			List<Item> bucketItems = findBucketItems(session, bucketItemTypeId, almAccount.getTenant());

			if(bucketItems.isEmpty()) {
				LOGGER.debug("[Bucket] No bucket items found for type: " + bucketItemTypeId + " for item: " + item.getTfsId());
				return null;
			}

			// The first item in repository order is used when several buckets match.
			Item bucketItem = bucketItems.get(0);
			LOGGER.debug("[Bucket] Assigned item " + item.getTfsId() + " to bucket item " + bucketItem.getId() +
					" of type " + bucketItemTypeId);
			return bucketItem;
		}
		return null;
	}

	@Override
	public String createWebhook(AlmAccount almAccount){
		WebhookVO webhookVO = new WebhookVO();
		List<String> list = new ArrayList<>();
		webhookVO.setName("Kendis Webhook with Account " + almAccount.getName());
		webhookVO.setUrl("http://dev.tracker-app.example/webhook/" + almAccount.getId());
		list.add("jira:issue_created");
		list.add("jira:issue_updated");
		list.add("jira:issue_deleted");

		list.add("issuelink_created");
		list.add("issuelink_deleted");

		list.add("sprint_started");
		list.add("sprint_closed");
		webhookVO.setEvents(list);
		webhookVO.setExcludeIssueDetails(true);
		String result = null;
		try {
			result = exportUtil.createWebhookInJira(webhookVO, almAccount);
		}catch (Exception e){
			// retry with only the issue events
			list = new ArrayList<>();
			list.add("jira:issue_created");
			list.add("jira:issue_updated");
			list.add("jira:issue_deleted");
			webhookVO.setEvents(list);
			webhookVO.setExcludeIssueDetails(true);
			result = exportUtil.createWebhookInJira(webhookVO, almAccount);
		}
		if(PropertyValidator.isValid(result)) {
			return result;
		}
		return null;
	}

}
