package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("TFSService")
public class TFSserviceImpl implements TFSservice{

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private AlmErrorRepository almErrorRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private RTItemTfsSyncService itemTfsSyncService;

	@Autowired
	private ScoreCardService scoreCardService;

	/**
	 * Maps one work item JSON onto an Item, creating one if none is passed. Returns "success",
	 * "project" and "item". When the project is found neither by id nor by name, it returns
	 * success false with the team project name and no item.
	 */
	private Map<String, Object> getKendisItemFromTFSItem(Session session, Item item, JSONObject itemObject, JSONObject tfsFields, Map<String, Object> extraFields, Map<String, TFSProject> tfsProjectsMap, Map<String, TFSProject> tfsProjectsMapByName) throws Exception{
		HashMap<String, Object> response = new HashMap<>();
		if(item == null){
			item = new Item();
			item.setId(ObjectId.get().toString());
			item.setSuspendActivity(true);
			item.setSuspendPush(true);
		}
		item.setLastSyncDate(getCurrentUtcTime());
		// Cleared on every sync so values absent from this revision do not linger from an earlier
		// one.
		item.setTfsFieldByKey(new HashMap<>());

		try {
			String rev = itemObject.getString("rev");
			String tfsId = itemObject.getString("id");
			String url = itemObject.getString("url");
			item.setAlmRevision(rev);
			String areaPath = (String) tfsFields .get("System.AreaPath");
			String teamProject = (String) tfsFields .get("System.TeamProject");
			String iterationPath = (String) tfsFields.get("System.IterationPath");
			String title = (String) tfsFields.get("System.Title");
			String state = (String) tfsFields.get("System.State");
			String workItemType = (String) tfsFields.get("System.WorkItemType");

			if(!tfsFields.isNull("System.AssignedTo")){
				Object assignedTo = tfsFields.get("System.AssignedTo");
				Map<String, String> userMap = itemTfsSyncService.getTfsUserMap(assignedTo);
				item.getTfsFieldByKey().put("AssignedTo", userMap);
			}

			if(!tfsFields.isNull("System.CreatedBy")){
				Object assignedTo = tfsFields.get("System.CreatedBy");
				Map<String, String> userMap = itemTfsSyncService.getTfsUserMap(assignedTo);
				item.getTfsFieldByKey().put("CreatedBy", userMap);
			}

			if(!tfsFields.isNull("System.CreatedDate")){
				String createdDate = tfsFields.getString("System.CreatedDate");
				item.getTfsFieldByKey().put("CreatedDate", createdDate);
			}

			if(!tfsFields.isNull("System.ChangedDate")){
				String changedDate = tfsFields.getString("System.ChangedDate");
				item.getTfsFieldByKey().put("ChangedDate", changedDate);
			}

			if(!tfsFields.isNull("System.IterationId")){
			}

			if(!itemObject.isNull("_links")){
				JSONObject links = itemObject.getJSONObject("_links");
				JSONObject linkHTML = links.getJSONObject("html");
				item.setTfsURL(linkHTML.getString("href"));
			}


			// Example: a URL with nine slash-separated parts (scheme, empty, host, organisation,
			// project, "_apis", "wit", "workItems", id) has the project id at index 4. A URL
			// without the organisation part has eight parts, so the id is at index 3.
			String[] urlComponents = url.split("/");
			String projectId = null;


			if((urlComponents.length >= 9)){
				projectId = urlComponents[4];
			}else{
				projectId = urlComponents[3];
			}

			// Errors in project and field mapping are logged here and not rethrown, so status and
			// the core fields below are still set. The early failure return is the only exit from
			// this block.
			try {
				TFSProject tfsProject = null;
				if(tfsProjectsMap.containsKey(projectId)){
					tfsProject = tfsProjectsMap.get(projectId);
					response.put("project", tfsProject);
				}else{
					tfsProject = tfsProjectsMapByName.get(teamProject);

					if(!PropertyValidator.isValid(tfsProject)){
						response.put("success", Boolean.FALSE);
						response.put("project", teamProject);
						return response;
					}
					// Replaces the id taken from the URL with the project's own id, so the status
					// key below is built from a known project.
					projectId = tfsProject.getTfsId();
				}

				if(PropertyValidator.isValid(tfsProject)){
					if(PropertyValidator.isValid(tfsProject.getIconByItemType())){
						String itemTypeIconUrl = tfsProject.getIconByItemType().get(workItemType);
						item.setTfsItemTypeIcon(itemTypeIconUrl);
					}
					else{
						item.setTfsItemTypeIcon(null);
					}
				}

				response.put("project", tfsProject);

				if(PropertyValidator.isValid(tfsProject)){

					if(Item.FEATURE.equals((String) extraFields.get("type"))){
						//for feature

						if(PropertyValidator.isValid(tfsProject.getItemEstimationField())
								&& !tfsFields.isNull(tfsProject.getItemEstimationField())){

							LOGGER.debug("==================================");
							LOGGER.debug("FEATURE_POINT_CHECK");
							LOGGER.debug("Item ID : " + item.getTfsId());
							LOGGER.debug("Field ID : " + tfsProject.getItemEstimationField());
							LOGGER.debug("Field Value : " + String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
							LOGGER.debug("==================================");

							// Going through String.valueOf accepts both numeric and string JSON
							// values. A non-numeric value throws NumberFormatException, which
							// lands in the generic catch and skips the remaining field mapping.
							Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
							if(PropertyValidator.isValid(storyPoint)){
								storyPoint = StringUtils.round(storyPoint, 2);
							}
							item.setStoryPoints(storyPoint);
						}


						if(PropertyValidator.isValid(tfsProject.getItemDueDateField())
								&& !tfsFields.isNull(tfsProject.getItemDueDateField())){
							String dueDateStr = (String) tfsFields.get(tfsProject.getItemDueDateField());
							item.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
						}

						if(PropertyValidator.isValid(tfsProject.getItemStartDateField())
								&& !tfsFields.isNull(tfsProject.getItemStartDateField())){
							String dateStr = (String) tfsFields.get(tfsProject.getItemStartDateField());
							item.setStartDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
						}

						if(PropertyValidator.isValid(tfsProject.getItemEndDateField())
								&& !tfsFields.isNull(tfsProject.getItemEndDateField())){
							String dateStr = (String) tfsFields.get(tfsProject.getItemEndDateField());
							item.setEndDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
						}

						if(PropertyValidator.isValid(tfsProject.getWsjfAlmField())
								&& !tfsFields.isNull(tfsProject.getWsjfAlmField())){
							
							// Only a JSON integer gets past this cast. A decimal or string value
							// throws ClassCastException, which skips the remaining field mapping.
							int tempAlmScore = (int)tfsFields.get(tfsProject.getWsjfAlmField());
							item.setAlmScoreField(Double.valueOf(tempAlmScore));
						
						}

					}else if(Item.USER_STORY.equals((String) extraFields.get("type"))){
						//for US

						if(PropertyValidator.isValid(tfsProject.getSubItemEstimationField())
								&& !tfsFields.isNull(tfsProject.getSubItemEstimationField())){

							LOGGER.debug("==================================");
							LOGGER.debug("STORY_POINT_CHECK");
							LOGGER.debug("Item ID : " + item.getTfsId());
							LOGGER.debug("Field ID : " + tfsProject.getSubItemEstimationField());
							LOGGER.debug("Field Value : " + String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));
							LOGGER.debug("==================================");

							Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));
							if(PropertyValidator.isValid(storyPoint)){
								storyPoint = StringUtils.round(storyPoint, 2);
							}
							item.setStoryPoints(storyPoint);
						}

						if(PropertyValidator.isValid(tfsProject.getSubItemDueDateField())
								&& !tfsFields.isNull(tfsProject.getSubItemDueDateField())){
							String dueDateStr = (String) tfsFields.get(tfsProject.getSubItemDueDateField());
							item.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
						}

						if(PropertyValidator.isValid(tfsProject.getSubItemStartDateField())
								&& !tfsFields.isNull(tfsProject.getSubItemStartDateField())){
							String dateStr = (String) tfsFields.get(tfsProject.getSubItemStartDateField());
							item.setStartDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
						}

						if(PropertyValidator.isValid(tfsProject.getSubItemEndDateField())
								&& !tfsFields.isNull(tfsProject.getSubItemEndDateField())){
							String dateStr = (String) tfsFields.get(tfsProject.getSubItemEndDateField());
							item.setEndDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
						}
					}

					if(PropertyValidator.isValid(tfsProject.getSelectedFields())){
						// Existing entries are matched by referenceName and updated in place.
						// Unmatched ones are appended. A key absent from the JSON leaves the
						// previous value.
						for(HashMap<String, String> field : tfsProject.getSelectedFields()){
							String key = field.get("referenceName");
							String type = field.get("type");
							ItemJiraFieldMap fieldMap = null;
							boolean newField = false;
							if(PropertyValidator.isValid(item.getTfsFieldMap())){
								fieldMap = item.getTfsFieldMap().stream().filter(fm -> fm.getKey().equals(key)).findAny().orElse(null);
							}
							if(fieldMap == null){
								fieldMap = new ItemJiraFieldMap();
								newField = true;
							}

							fieldMap.setKey(key);
							fieldMap.setName(field.get("name"));
							fieldMap.setType(field.get("type"));
							if(tfsFields.has(key)){
								Object value = tfsFields.get(key);


								// Scalar types are stored as their string form. For other types
								// only string values are stored, so object-valued fields keep
								// their previous value.
								if(type.equals("integer")
										|| type.equals("double")
										|| type.equals("boolean")
										|| type.equals("dateTime")){
									String _value = String.valueOf(value);
									fieldMap.setValue(_value);
								}else{
									if(value instanceof String){
										fieldMap.setValue((String) value);
									}
								}
							}

							if(newField){
								if(item.getTfsFieldMap() == null){
									item.setTfsFieldMap(new ArrayList<>());
								}
								item.getTfsFieldMap().add(fieldMap);
							}
						}
					}
				}
			}catch(ClassCastException castException){
				LOGGER.error(StringUtils.getTraceString(castException));
			}catch(Exception exception){
				LOGGER.error(StringUtils.getTraceString(exception));
			}

			// No separator between parts, e.g. "p1" + "Bug" + "Active" gives "p1BugActive". It
			// must match the way statusMap keys are built. If the key is missing, the status is
			// set to null.
			String statusKey = projectId + workItemType + state;
			if(PropertyValidator.isValid(extraFields.get("statusMap"))){
				@SuppressWarnings("unchecked")
				HashMap<String, Status> statusMap = (HashMap<String, Status>)extraFields.get("statusMap");
				item.setStatus(statusMap.get(statusKey));
			}

			// Reached even when the mapping above failed. A JSONException on rev, id or url skips
			// these setters, yet the method still returns success true.
			item.setTfsId(tfsId);
			item.setTitle(title);
			item.setTfsItemType(workItemType);
			item.setTfsProject(teamProject);  
			item.setTfsProjectId(projectId);
			item.setTfsApiURL(url);

			item.setTfsAreaPath(areaPath);
			item.setTfsIterationPath(iterationPath);

		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		// Runs after tfsFieldByKey has been filled, because the scorecard update reads the mapped
		// fields from it.
		if(session != null && session.getScoreCard() != null && session.getScoreCard().getMappings() != null
				&& itemObject.keySet().contains("fields")){
			scoreCardService.putScoreCardFieldsInItemFromJson(session.getScoreCard().getMappings(), item, (JSONObject)itemObject.get("fields"));

			scoreCardService.updateScorecardFieldsAccordingToMappedFields(session, item, item.getTfsFieldByKey());
		}



		response.put("success", Boolean.TRUE);
		response.put("item", item);
		return response;
	}


	/**
	 * Fetches the child with relations expanded and removes the first relation whose URL ends in
	 * parentItemId. The index sent refers to the relation order in that fetch. With no matching
	 * relation, nothing is sent.
	 */
	@Override
	public void removeRelationInTFS(String childItemId, String parentItemId, AlmAccount almAccount) throws Exception{
		String resultStr = tfsUtils.getItem(childItemId, "$expand=relations", almAccount);
		if(PropertyValidator.isValid(resultStr)){

			try {
				JSONObject itemObject = new JSONObject(resultStr);
				JSONArray relationsArray = itemObject.getJSONArray("relations");
				Integer relationIndexToBeRemoved = null;
				for(int i = 0; i < relationsArray.length(); i++){
					JSONObject relationObject = relationsArray.getJSONObject(i);
					relationObject.getString("rel");
					String relURL = relationObject.getString("url");
					String itemTFSId = relURL.substring(relURL.lastIndexOf("/") + 1);
					if(itemTFSId.equals(parentItemId)){
						relationIndexToBeRemoved = i;
						break;
					}
				}

				if(PropertyValidator.isValid(relationIndexToBeRemoved)){
					HashMap<String, Object> fields = new HashMap<>();
					fields.put("removeRelation", relationIndexToBeRemoved);
					tfsUtils.updateItemInTFS(childItemId, fields, almAccount);
				}
			} catch (JSONException ex) {
				LOGGER.error(StringUtils.getTraceString(ex));
			}
		}

	}

	/**
	 * On a 200 or 201 response, records the link as two dependencies, one per direction, saves
	 * both items and pushes both to clients. Both items need at least one session board, and the
	 * first board is used. Always returns null.
	 */
	@Override
	public Item addRelationLinkInTFS(Item actionItem,
			AlmAccount almAccount, HashMap<String, Object> fields,
			Item targetItem, ItemLink itemLink) {
		try{
			TFSResponse response = tfsUtils.updateItemInTFS(actionItem.getTfsId(), fields, almAccount);
			// Any other status code leaves the items and the link unchanged.
			if(response.getStatusCode() == 200 || response.getStatusCode() == 201){
				ItemJiraDependency tfsDependency = new ItemJiraDependency();
				tfsDependency.setIsTFS(true);
				tfsDependency.setSourceItemId(actionItem.getId());
				tfsDependency.setTargetItemId(targetItem.getId());

				String sourceItemStatus = null, targetItemStatus = null;
				if(PropertyValidator.isValid(actionItem.getStatus())){
					sourceItemStatus = actionItem.getStatus().getTitle();
				}
				if(PropertyValidator.isValid(targetItem.getStatus())){
					targetItemStatus = targetItem.getStatus().getTitle();
				}

				TFSIssue tfsSourceIssue = new TFSIssue(actionItem.getTfsId(), actionItem.getTitle(), sourceItemStatus, actionItem.getTfsURL(), actionItem.getTfsApiURL());
				TFSIssue tfsTargetIssue = new TFSIssue(targetItem.getTfsId(), targetItem.getTitle(), targetItemStatus,  targetItem.getTfsURL(), targetItem.getTfsApiURL());

				tfsDependency.setSourceTFSItem(tfsSourceIssue);
				tfsDependency.setTargetTFSItem(tfsTargetIssue);
				tfsDependency.setTfsLinkType(itemLink.getType());
				// The forward and reverse dependencies share this id, e.g. "101-205" for source
				// 101 and target 205.
				tfsDependency.setJiraDependencyId(actionItem.getTfsId() + "-" + targetItem.getTfsId());
				tfsDependency.setSessionBoardId(actionItem.getSessionBoards().get(0).getId());

				tfsDependency = itemJiraDependencyRepository.save(tfsDependency);
				if(!PropertyValidator.isValid(actionItem.getJiraDependencies())){
					actionItem.setJiraDependencies(new ArrayList<>());
				}
				actionItem.getJiraDependencies().add(tfsDependency);
				Item updateItem = itemRepository.save(actionItem);

				itemLink.setSyncTfs(true);
				itemLink.setAlmLinkId(actionItem.getTfsId() + "-" + targetItem.getTfsId());
				customRepository.updateItemLinkOnAlmLinking(itemLink, "TFS");

				ItemJiraDependency reverseDependency = new ItemJiraDependency();
				reverseDependency.setIsTFS(true);
				reverseDependency.setSourceItemId(targetItem.getId());
				reverseDependency.setTargetItemId(actionItem.getId());
				reverseDependency.setSourceTFSItem(tfsTargetIssue);
				reverseDependency.setTargetTFSItem(tfsSourceIssue);
				reverseDependency.setJiraDependencyId(actionItem.getTfsId() + "-" + targetItem.getTfsId());
				reverseDependency.setSessionBoardId(actionItem.getSessionBoards().get(0).getId());

				String linkType = itemLink.getType();
				// Example: "X-Forward" becomes "X-Reverse" on the reverse record, and the opposite
				// for "X-Reverse". A type without exactly one hyphen is copied as it is.
				String[] parts = linkType.split("-");

				if(PropertyValidator.isValid(parts) && parts.length == 2){
					String _linkType = parts[0] + "-";
					if(parts[1].equals("Forward")){
						_linkType += "Reverse";
					}else if(parts[1].equals("Reverse")){
						_linkType += "Forward";
					}
					reverseDependency.setTfsLinkType(_linkType);
				}else{
					reverseDependency.setTfsLinkType(linkType);
				}
				reverseDependency = itemJiraDependencyRepository.save(reverseDependency);

				if(!PropertyValidator.isValid(targetItem.getJiraDependencies())){
					targetItem.setJiraDependencies(new ArrayList<>());
				}
				targetItem.getJiraDependencies().add(reverseDependency);
				Item updateTargetItem = itemRepository.save(targetItem);

				JSONObject pushJson = new JSONObject();
				try {
					pushJson.put("isTFS", true);
					Gson gsonExclusive = new GsonBuilder()
							.addSerializationExclusionStrategy(new PushInclusionStrategy())
							.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
					String itemStr = gsonExclusive.toJson(updateItem);
					pushJson.put("data", itemStr);
					// Hand-built JSON string. Ids containing quotes would break it.
					pushJson.put("metaMap", "{\"event\":\"TFSDependency\", \"boardId\":\""+updateItem.getSessionBoards().get(0).getId()+"\",\"itemLinkId\":\""+itemLink.getId()+"\",\"jiraId\":\""+itemLink.getAlmLinkId()+"\"}");
					PushSender.sendMsg(pushJson.toString());

					//push for target item
					itemStr = gsonExclusive.toJson(updateTargetItem);
					// Reuses pushJson, overwriting data and metaMap. The target push therefore
					// carries no itemLinkId or jiraId.
					pushJson.put("data", itemStr);
					pushJson.put("metaMap", "{\"event\":\"TFSDependency\", \"boardId\":\""+updateTargetItem.getSessionBoards().get(0).getId()+"\"}");
					PushSender.sendMsg(pushJson.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}


			}
		}catch(BradevanJiraException vje){
			// Reloads the stored item so that only the error flag, the message and the caller's
			// metaMap are written over it. The fields sent to the ALM are not persisted.
			Item freshItem = itemRepository.findById(actionItem.getId());
			freshItem.setMetaMap(actionItem.getMetaMap());
			LOGGER.warn("Failed to save TFS issue.");
			Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
			//push failure msg for failed item
			freshItem.setErrorInAlmSync(true);
			freshItem.setAlmErrorMessage(vje.getMessage());
			itemRepository.save(freshItem);

			// Requires an authenticated SecureUser in the security context. Without one, this
			// throws out of the catch block.
			SecureUser secureUser = ((SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal());
			final User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			LOGGER.error("Updating TFS item :: FAILED.. error message saved in item.", vje);
			almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(freshItem, freshItem.getSessionBoards().get(0).getId(), loggedInUser, vje, false));
			PushSender.sendMsg(AlmErrorUtils.buildAlmPushJsonForTFS(freshItem, freshItem.getSessionBoards().get(0).getId(),"AlmError", null, null, null, null, null, gsonExclusive, vje.getMessage()));
		}

		return null;
	}



}
