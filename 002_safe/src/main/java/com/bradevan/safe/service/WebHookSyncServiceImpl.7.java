package com.bradevan.safe.service;
import com.google.api.client.util.ArrayMap;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraItem;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.WebhookActivityUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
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
	private PlanService planService;

	@Autowired
	private CustomRepository<Object> customRepository;
  
	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private Gson gson;

	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

	/**
	 * Applies a Jira issue-update webhook to an existing item and saves it. Returns true only when
	 * the item was saved; an invalid item is left untouched and false is returned.
	 */
	private boolean handleUpdateEvent(Item item, Item savedItem, JiraWebhookPayload jWebHookPayload, Map<String, Object> almFields, 
			AlmAccount almAccount, List<Session> sessions, Map<String, AlmConfigurations> almConfigs, ResyncParamsVO syncUtil, Boolean updateParent) {
		jWebHookPayload.logActivity("62. Inside Issue Update Handler item:" + item.getJiraKey());
		boolean deleteParentTC = false;
		boolean saved = false;
		TeamContainer oldTC = new TeamContainer();
		TeamContainer newTC = new TeamContainer();

		// Any of these lookups may be null; each use below checks for that first.
		JiraField dueDateField = (JiraField) almFields.get("duedate");
		JiraField startDateField = (JiraField) almFields.get("startDate");
		JiraField endDateField = (JiraField) almFields.get("endDate");
		JiraField sprintField = (JiraField) almFields.get("Sprint");
		JiraField storyPointField = (JiraField) almFields.get("Story Points");
		
		if (PropertyValidator.isValid(item)) {

			JiraIssue2 jIssue = jWebHookPayload.getIssue();
			
			item.setSource(1);

			// Uses the session of the first session board only, so the item must have at least one
			// board.
			Session itemSession = (Session) ((SessionBoard) item.getSessionBoards().get(0)).getSession();
			AlmConfigurations almConfigurations = getConfigById(itemSession, almConfigs);

			ItemJiraFieldMap sessionFlaggedField = itemSession.getJiraFlaggedField();

			/* CHECK FOR SHARED SPRINT FIELD IN CHANGELOG */
			ItemJiraFieldMap sharedSprintField = null;

			/* Updating SharedSprint Field */
			boolean isSharedSprintUpdated = false;
			// One try covers both the shared sprint copy and the WSJF score, so an exception in
			// the shared sprint part also skips the score update.
			try {
				if (itemSession.getJiraSharedSprintFieldEnabled()) {
					List<String> sharedSprintMismatches = new ArrayList<>();
					jWebHookPayload.logActivity("Shared sprint is enabled for item session");
					jWebHookPayload.logActivity("63. Found Shared Sprint flag true");

					sharedSprintField = itemSession.getJiraSharedSprintField();
					WebhookActivityUtil.getInstance().setSharedSprintField(sharedSprintField);
					// Replaces the item's field map with an empty list, so only values added from
					// here on are kept.
					item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
					if (sharedSprintField.getType().equals("JSONObject")) {
						JSONObject obj = null;
						jWebHookPayload.logActivity("Shared sprint type matched with JSONObject.");
						try {
							if (PropertyValidator.isValid(jIssue.getFields().get(sharedSprintField.getKey()))) {
								jWebHookPayload.logActivity("Shared sprint field key matched with issue fields from webhook payload.");

								// Only "id" is kept from the payload object, as a string. For
								// example {"id": 42, "name": "S1"} is stored as {"id":"42"}.
								obj = new JSONObject((Map) jIssue.getFields().get(sharedSprintField.getKey()));
							} else {
								sharedSprintMismatches.add("Could not match shared sprint field with any fields from webhook payload.");
								sharedSprintMismatches.add("Shared sprint field set is: "+ sharedSprintField.getKey());
								obj = null;
							}
							jWebHookPayload.logActivity("64. Shared Sprint Field is JSONObject");
						} catch (Exception e) {
							LOGGER.error("Error ::   : " + StringUtils.getTraceString(e));							
						}
						try {
							if (obj != null && obj.has("id")) {
								String value = String.valueOf(obj.get("id"));
								JSONObject jsonValue = new JSONObject();
								jsonValue.put("id", value);
								ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), jsonValue.toString(), sharedSprintField.getType());
								if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
									item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
								}
								item.getJiraFieldMap().add(itemField);
								isSharedSprintUpdated = true;
								jWebHookPayload.logActivity("64.1. Shared Sprint Field is JSONObject id settled");
							}
						} catch (JSONException e) {
							LOGGER.error("Error ::   : " + StringUtils.getTraceString(e));
						}
					} else if (sharedSprintField.getType().equals("JSONArray")) {
						jWebHookPayload.logActivity("65. Shared Sprint Field is JSONArray");
						if ("labels".equals(sharedSprintField.getJiraType())) {
							jWebHookPayload.logActivity("Jira type from shared sprint field matched with labels.");
							// Labels are stored as a JSON array of strings, for example ["a","b"].
							List<String> fieldArray = (ArrayList) jIssue.getFields().get(sharedSprintField.getKey());
							if (PropertyValidator.isValid(fieldArray)) {
								Gson gson = new Gson();
								ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), gson.toJson(fieldArray), sharedSprintField.getType());
								if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
									item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
								}
								item.getJiraFieldMap().add(itemField);
								isSharedSprintUpdated = true;
							} else {
								sharedSprintMismatches.add("Could not get create field array from issue in webhook payload by using key from shared sprint field.");
								sharedSprintMismatches.add("Shared sprint field set is: "+ sharedSprintField.getKey());
								sharedSprintMismatches.add("Shared sprint field jira type is: "+ sharedSprintField.getJiraType());
								
							}
						} else {
							jWebHookPayload.logActivity("Jira type from shared sprint field did not match with labels.");
							List<Map<String, Object>> fieldArray = (ArrayList) jIssue.getFields().get(sharedSprintField.getKey());
							List<Object> jobjects = new ArrayList<>();
							if (PropertyValidator.isValid(fieldArray)) {
								// Map elements are reduced to {"id": ...} and strings are kept as
								// they are; other element types are dropped. If nothing is left, a
								// mismatch is recorded.
								for (Object fieldValue : fieldArray) {
									if (fieldValue instanceof Map) {
										String value = ((Map<String, String>) fieldValue).get("id");
										Map jobj = new HashMap();
										jobj.put("id", value);
										jobjects.add(jobj);
									} else if (fieldValue instanceof String) {
										jobjects.add(String.valueOf(fieldValue));
									}
								}
								if (PropertyValidator.isValid(jobjects)) {
									Gson gson = new Gson();
									ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), gson.toJson(jobjects), sharedSprintField.getType());
									if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
										item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
									}
									item.getJiraFieldMap().add(itemField);
									// Only this branch copies the flagged state from the shared
									// sprint field.
									item.setFlagged(sharedSprintField.getIsFlagged());
									isSharedSprintUpdated = true;
								}else {
									sharedSprintMismatches.add("Field array does not have any attribute of type string or map.");
								}
							}else {
								sharedSprintMismatches.add("Could not get create field array from issue in webhook payload by using key from shared sprint field.");
								sharedSprintMismatches.add("Shared sprint field set is: "+ sharedSprintField.getKey());
								sharedSprintMismatches.add("Shared sprint field jira type is: "+ sharedSprintField.getJiraType());
							}
						}
					} else if (sharedSprintField.getType().equals("String")) {
						jWebHookPayload.logActivity("65. Shared Sprint Field is String");
						String obj = null;
						try {
							if (jIssue.getFields().get(sharedSprintField.getKey()) instanceof String) {
								obj = (String) jIssue.getFields().get(sharedSprintField.getKey());
							}
						} catch (Exception e) {
							LOGGER.error("Error ::   : " + StringUtils.getTraceString(e));
						}
						// An entry is added even when the payload value is not a String; its value
						// is then null.
						ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), obj, sharedSprintField.getType());
						if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
							item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
						}
						item.getJiraFieldMap().add(itemField);
						isSharedSprintUpdated = true;
					}else if (sharedSprintField.getType().equals("Double")) {
						jWebHookPayload.logActivity("65. Shared Sprint Field is Double");
						Double obj = null;
						try {
								// A value that is not a Double makes this cast throw. The
								// exception is logged here and the stored value stays "".
								obj = (Double) jIssue.getFields().get(sharedSprintField.getKey());
						} catch (Exception e) {
							LOGGER.error("Error ::   : " + StringUtils.getTraceString(e));
						}	
						String value = "";
						if (PropertyValidator.isValid(obj)) {
							value = String.valueOf(obj);
						}					
						ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), value, sharedSprintField.getType());
						if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
							item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
						}
						item.getJiraFieldMap().add(itemField);
						isSharedSprintUpdated = true;
					}
					// Reached only when nothing was stored. An unrecognised type adds no mismatch
					// text, so the log shows just the type.
					if(!isSharedSprintUpdated) {
						jWebHookPayload.logActivity("ERROR : Shared sprint field type received is: ["+sharedSprintField.getType()+"] "+String.join(",\t", sharedSprintMismatches));
					}
				}
				// The WSJF value is cast to Double; any other type throws into the outer catch.
				if (PropertyValidator.isValid(itemSession.getWsjfEnabled()) && jIssue.getFields().containsKey(itemSession.getwsjfAlmFieldKey())) {
					item.setAlmScoreField((Double) jIssue.getFields().get(itemSession.getwsjfAlmFieldKey()));
				}
			} catch (Exception exp) {
				jWebHookPayload.logError("Exception ::   : " + StringUtils.getTraceString(exp));
			}
			jWebHookPayload.logActivity("66. Shared Sprint Flag : " + isSharedSprintUpdated);
			// Changelog handling needs at least one item. Without it the item is still saved below
			// with the payload-derived field values.
			if ((jWebHookPayload.getChangelog() != null) && (PropertyValidator.isValid(jWebHookPayload.getChangelog().getItems()))) {

				List<JiraItem> changeLogs = jWebHookPayload.getChangelog().getItems();

				jWebHookPayload.logActivity("VERIFYING_CHANGE_LOG_IN_WEBHOOK");
				if (PropertyValidator.isValid(changeLogs)) {

					boolean syncSprint = true;
					boolean syncStartEndWithSprint = true;

					jWebHookPayload.logActivity("PROCESSING_CHANGE_LOG_IN_WEBHOOK");
					for (JiraItem changeLogItem : changeLogs) {
						if (PropertyValidator.isValid(changeLogItem)) {

							boolean targetDependenciesMeta = true;
							// Rebuilt for each changelog entry: the sprint field, the flagged
							// field and every team-mapping field are re-read from the issue
							// fields.
							Set<ItemJiraFieldMap> extraFields = itemSession.combineAdditionalFields(null,
									(JiraField) sprintField, true, null);
							if (PropertyValidator.isValid(itemSession.getJiraFlaggedField())) {
								extraFields.add(itemSession.getJiraFlaggedField());
							}

							/* Custom Teams Fields */
							if (PropertyValidator.isValid(almConfigurations.getTeamMappings())) {
								for (BacklogMapping bm : almConfigurations.getTeamMappings()) {
									if (PropertyValidator.isValid(bm.getJiraFieldMap())) {
										for (ItemJiraFieldMap ijf : bm.getJiraFieldMap()) {
											extraFields.add(ijf);
										}
									}
								}
							}

							item.putCustomeFieldValues(jIssue.getFields(), extraFields, true);
							/* Feature Parent */
							if (Boolean.TRUE.equals(itemSession.getJiraFeatureParentEnabled())) {
								item.putFeatureParent(getParentOfParentItems(jIssue, itemSession, almAccount, jWebHookPayload, syncUtil));
							}

							// A change is matched on either the field id or the field name,
							// ignoring case.
							if (("summary".equalsIgnoreCase(changeLogItem.getFieldId()))
									|| ("summary".equalsIgnoreCase(changeLogItem.getField()))) {
								updateItemByProperty(changeLogItem.getField(), jWebHookPayload, item, dueDateField,
										startDateField, endDateField, sessions, almAccount);
								targetDependenciesMeta = true;
							} else if (PropertyValidator.isValid(sessionFlaggedField)
									&& ((sessionFlaggedField.getKey().equals(changeLogItem.getFieldId())) || (sessionFlaggedField.getKey().equals(changeLogItem.getField())))) {
									ItemJiraFieldMap itemFlaggedField = new ItemJiraFieldMap();
									if (PropertyValidator.isValid(changeLogItem.getFieldId())) {
										itemFlaggedField.setKey(changeLogItem.getFieldId());
									} else {
										itemFlaggedField.setKey(changeLogItem.getField());
									}
									itemFlaggedField.setType("JSONArray");
									itemFlaggedField.setIsFlagged(true);
									if (PropertyValidator.isValid(changeLogItem.getTo())) {
										// Expects a bracketed list in "to". For example "[10001,
										// 10002]" has its first and last characters stripped and
										// is split on commas, giving
										// [{"id":"10001"},{"id":"10002"}].
										String[] changes = changeLogItem.getTo().toString()
												.substring(1,changeLogItem.getTo().toString().length() - 1).split(",");
										JSONArray valueArray = new JSONArray();
										for (String id : changes) {
											try {
												JSONObject value = new JSONObject();
												if (PropertyValidator.isValid(id)) {
													value.put("id", id.trim());
													valueArray.put(value);
												}
											} catch (JSONException e) {
												LOGGER.warn("JSONException in getJsonObject.", e);
											}
										}
										itemFlaggedField.setValue(valueArray.toString());
									} else {
										itemFlaggedField.setValue(null);
									}
	
									// With an existing field map, only the first entry with the
									// same key gets the new value. When no entry has that key,
									// nothing is added, but the item is still marked flagged.
									if (PropertyValidator.isValid(item.getJiraFieldMap())) {
										if (PropertyValidator.isValid(itemFlaggedField.getValue())) {
											for (ItemJiraFieldMap fieldMap : item.getJiraFieldMap()) {
												if (fieldMap.getKey().equals(itemFlaggedField.getKey())) {
													fieldMap.setValue(itemFlaggedField.getValue());
													break;
												}
											}
											item.setFlagged(true);
										} else {
											item.getJiraFieldMap().remove(itemFlaggedField);
											item.setFlagged(false);
										}
									} else {
										List<ItemJiraFieldMap> fieldMaps = new ArrayList<ItemJiraFieldMap>();
										fieldMaps.add(itemFlaggedField);
										item.setJiraFieldMap(fieldMaps);
										if (PropertyValidator.isValid(itemFlaggedField.getValue())) {
											item.setFlagged(true);
										} else {
											item.setFlagged(false);
										}
									}
							} else if (!("fixVersions".equalsIgnoreCase(changeLogItem.getField()))
									&& !("fixVersions".equalsIgnoreCase(changeLogItem.getFieldId()))) {
								// A date field matches by Jira id (ignoring case) against the
								// field id or name, or by exact display name. Only the first
								// matching date field is applied.
								if (PropertyValidator.isValid(dueDateField) && PropertyValidator.isValid(dueDateField.getJiraId())
										&& ((dueDateField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId()))
												|| (dueDateField.getJiraId().equalsIgnoreCase(changeLogItem.getField()))
												|| (PropertyValidator.isValid(dueDateField.getName())
														&& PropertyValidator.isValid(changeLogItem.getField())
														&& (dueDateField.getName().equals(changeLogItem.getField()))))) {
									updateItemByProperty("duedate", jWebHookPayload, item, dueDateField, startDateField,
											endDateField, sessions, almAccount);
								} else if (PropertyValidator.isValid(startDateField)
										&& PropertyValidator.isValid(startDateField.getJiraId())
										&& ((startDateField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId()))
												|| (startDateField.getJiraId().equalsIgnoreCase(changeLogItem.getField()))
												|| (PropertyValidator.isValid(startDateField.getName())
														&& PropertyValidator.isValid(changeLogItem.getField())
														&& (startDateField.getName().equals(changeLogItem.getField()))))) {
									// Start and end dates are taken only when the session syncs
									// dates for this item type.
									if (itemSession.syncDates(item.getType())) {
										updateItemByProperty("startDate", jWebHookPayload, item, dueDateField, startDateField,
												endDateField, sessions, almAccount);
										syncStartEndWithSprint = true;
									}
								} else if (PropertyValidator.isValid(endDateField)
										&& PropertyValidator.isValid(endDateField.getJiraId())
										&& ((endDateField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId()))
												|| (endDateField.getJiraId().equalsIgnoreCase(changeLogItem.getField()))
												|| (PropertyValidator.isValid(endDateField.getName())
														&& PropertyValidator.isValid(changeLogItem.getField())
														&& (endDateField.getName().equals(changeLogItem.getField()))))) {
									if (itemSession.syncDates(item.getType())) {
										updateItemByProperty("endDate", jWebHookPayload, item, dueDateField, startDateField,
												endDateField, sessions, almAccount);
										syncStartEndWithSprint = true;
									}
								} else if (("status".equalsIgnoreCase(changeLogItem.getFieldId()))
										|| ("status".equalsIgnoreCase(changeLogItem.getField()))) {
									// Uses the field id when present, otherwise the field name.
									updateItemByProperty(
											changeLogItem.getFieldId() == null ? changeLogItem.getField()
													: changeLogItem.getFieldId(),
											jWebHookPayload, item, dueDateField, startDateField, endDateField, sessions,
											almAccount);
									targetDependenciesMeta = true;
								}

							}

							/* Checking if we need a sprint update */
							if ("Sprint".equalsIgnoreCase(changeLogItem.getField())
									|| (sprintField != null && sprintField.getJiraId() != null
											&& sprintField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId()))
									|| (PropertyValidator.isValid(sharedSprintField)
											&& (sharedSprintField.getKey().equals(changeLogItem.getField())
													|| sharedSprintField.getKey().equals(changeLogItem.getFieldId())))
									|| isSharedSprintUpdated) {
								jWebHookPayload.logActivity("70. Sprint update found");
								syncSprint = true;
							}

							if (targetDependenciesMeta)
								updateItemByProperty("targetDependenciesMeta", jWebHookPayload, item, dueDateField,
										startDateField, endDateField, sessions, almAccount);
						}
					}

					// Only user stories are queued for sprint sync; newItems is created on first
					// use.
					if (Item.Type.UserStory.name().equals(item.getType())) {
						if (syncSprint) {
							if (jWebHookPayload.newItems == null) {
								jWebHookPayload.newItems = new ArrayMap<>();
							}
							markNewItem(jIssue.getId(), jWebHookPayload, item);
							if (item.getParent() != null) {
								if (jWebHookPayload.newItems.get("parents") == null) {
									jWebHookPayload.newItems.put("parents", new ArrayList<Item>());
								}
								// The parent is queued as an Item carrying only its id.
								jWebHookPayload.newItems.get("parents").add(new Item(item.getParent().getId()));
							}
						} else if (syncStartEndWithSprint) {
							if (!itemSession.syncDates(Item.Type.UserStory.name())) {
								resolveSprintDBDates(item);
								item.applySprintDates(itemSession, null, null);
							}
						}
					}

				}
			}

			boolean skipFeatureUpdateInJira = false;
			// The comparisons use the item's stored values before the incoming points overwrite
			// them. A match means the parent total does not need recomputing below.
			if (PropertyValidator.isValid(storyPointField)) {
				jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_STORY_POINT_FIELD");
				// The story point value must be a Double; any other type makes this cast throw out
				// of the method.
				Double incomingSpoints = (Double) jIssue.getFields().get(storyPointField.getJiraId());
				if (!item.getType().equals("Feature")) {	
					if(PropertyValidator.isValid(item.getStoryPoints()) && item.getStoryPoints().equals(incomingSpoints)) {
						skipFeatureUpdateInJira=true;
					}else if(PropertyValidator.isValid(item.getSubItemEstimate()) && item.getSubItemEstimate().equals(incomingSpoints)) {
						skipFeatureUpdateInJira=true;
					}
				}

				if (PropertyValidator.isValid(incomingSpoints)) {
					jWebHookPayload.logActivity("SETTING_INCOMING_STORY_POINTS_IN_ITEM");
					// Passed through StringUtils.round with 2 before it is stored.
					incomingSpoints = StringUtils.round(incomingSpoints, 2);
					item.setStoryPoints(incomingSpoints);
				}
			}
			// Source is set again because the updates above run on the same item before this save.
			item.setSource(1);
			savedItem = itemRepository.save(item);
			saved = true;
			jWebHookPayload.logActivity("ITEM_SAVED_SUCCESSFULLY");
			
			if (deleteParentTC) {
				deleteParentTeamContainer(jWebHookPayload, item.getParent(), oldTC, almAccount);
			}

			if (savedItem.getType().equals(Item.Type.UserStory.name())) {
				planService.updateTcInLinksOnChangeCell(savedItem);
			}
			// The push uses the id of the first session board, like the session lookup above.
			pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(savedItem, savedItem.getSessionBoards().get(0).getId(), "Update", null, false, true));
			
			/* updateParentItem changes if a user story sp updated from webhook */
			if (PropertyValidator.isValid(storyPointField) && !skipFeatureUpdateInJira && !(item.getType().equals("Feature")) && item.getParent() != null && PropertyValidator.isValid(item.getParent().getId())) {
				List<Item> childItems = itemRepository.findByParentAndTenantAndArchive(savedItem.getParent(), savedItem.getTenant() ,false);
				Double totalEstimate = 0d;
				// Sums story points of the parent's non-archived children. Each child needs a
				// non-null value, since the Double is unboxed. For example children with 3, 5 and
				// 2.5 give the parent 10.5.
				for (Item childItem : childItems) {
					totalEstimate = totalEstimate + childItem.getStoryPoints();
				}
				// A failed DB update is only logged. The in-memory parent estimate below is set
				// either way.
				try {
					customRepository.updateItemStoryPoints(savedItem.getParent().getId(), totalEstimate);
					saved = true;
					pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(item.getParent(), savedItem.getSessionBoards().get(0).getId(), "Update", null, false, true));
				} catch (Exception er) {
					LOGGER.error("FAILED: to update story points in db for feature in ALM from Webhook " , er);
				}
				savedItem.getParent().setSubItemEstimate(totalEstimate);
				updateParent = false;
			}
		}
		return saved;
	}
	
}
