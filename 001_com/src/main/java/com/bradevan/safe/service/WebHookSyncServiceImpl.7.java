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
import java.util.Iterator;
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

/**
 * Spring bean named "WebHookSyncService"; every public method runs inside a transaction.
 */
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

	// Handles an issue-update webhook: syncs shared sprint and flagged fields, walks the
	// change log, routes date, sprint and status changes, and saves the item along with
	// its feature's story points.
	private boolean handleUpdateEvent(Item item, Item savedItem, JiraWebhookPayload jWebHookPayload,
			Map<String, Object> almFields, AlmAccount almAccount, List<Session> sessions,
			Map<String, AlmConfigurations> almConfigs, ResyncParamsVO syncUtil, Boolean updateParent) {

		jWebHookPayload.logActivity("62. Inside Issue Update Handler item:" + item.getJiraKey());

		boolean deleteParentTC = false;
		boolean saved = false;
		TeamContainer oldTC = new TeamContainer();
		TeamContainer newTC = new TeamContainer();

		JiraField duedateField = (JiraField) almFields.get("duedate");
		JiraField planStartField = (JiraField) almFields.get("startDate");
		JiraField planEndField = (JiraField) almFields.get("endDate");
		JiraField sprintField = (JiraField) almFields.get("Sprint");
		JiraField storyPointField = (JiraField) almFields.get("Story Points");

		// An invalid item is left untouched and the method returns false.
		if (PropertyValidator.isValid(item)) {

			JiraIssue2 jIssue = jWebHookPayload.getIssue();
			item.setSource(1);
			// All per-session settings come from the first session board; an item without session
			// boards throws here, and the exception is not caught in this method.
			Session itemSession = item.getSessionBoards().get(0).getSession();
			AlmConfigurations almConfigurations = getConfigById(itemSession, almConfigs);

			ItemJiraFieldMap sessionFlaggedField = itemSession.getJiraFlaggedField();

			// setting up shared sprint field
			ItemJiraFieldMap sharedSprintField = null;
			boolean isSharedSprintUpdated = false;

			try {
				if (itemSession.getJiraSharedSprintFieldEnabled()) {
					List<String> sharedSprintMismatches = new ArrayList<>();

					jWebHookPayload.logActivity("Shared sprint is enabled for item session");
					jWebHookPayload.logActivity("63. Found Shared Sprint flag true");

					sharedSprintField = itemSession.getJiraSharedSprintField();
					WebhookActivityUtil.getInstance().setSharedSprintField(sharedSprintField);
					// Enabling the shared sprint replaces the whole field map, so values from
					// earlier syncs are dropped and only the entry built below (and any flagged
					// entry added later) remain.
					item.setJiraFieldMap(new ArrayList<>());

					// Any exception in this block, including a null type or a failed cast, is
					// written to the payload's error log and processing continues with the change
					// log.
					if (sharedSprintField.getType().equals("JSONObject")) {
						JSONObject obj = null;
						jWebHookPayload.logActivity("Shared sprint type matched with JSONObject.");

						try {
							if (PropertyValidator.isValid(jIssue.getFields().get(sharedSprintField.getKey()))) {
								jWebHookPayload
										.logActivity("Shared sprint field key matched with issue fields from webhook payload.");
								obj = new JSONObject((Map<String, Object>) jIssue.getFields()
										.get(sharedSprintField.getKey()));
							} else {
								sharedSprintMismatches
										.add("Could not match shared sprint field with any fields from webhook payload.");
								sharedSprintMismatches.add("Shared sprint field set is: " + sharedSprintField.getKey());
								obj = null;
							}
							jWebHookPayload.logActivity("64. Shared Sprint Field is JSONObject");
						} catch (Exception e) {
							LOGGER.error("Error ::   : " + StringUtils.getTraceString(e));
						}
						try {
							if (obj != null && obj.has("id")) {
								
								// The id is always stored as a string, so a numeric id 42 becomes
								// {"id":"42"}.
								String value = String.valueOf(obj.get("id"));
								JSONObject jsonValue = new JSONObject();
								
								jsonValue.put("id", value);
								
								ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(),
										jsonValue.toString(), sharedSprintField.getType());
								
								if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
									item.setJiraFieldMap(new ArrayList<>());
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

						// Getting issue fields array by using the shared sprint field key
						if ("labels".equals(sharedSprintField.getJiraType())) {
							jWebHookPayload.logActivity("Jira type from shared sprint field matched with labels.");

							List<String> fieldArray = (ArrayList<String>) jIssue.getFields()
									.get(sharedSprintField.getKey());
							if (PropertyValidator.isValid(fieldArray)) {
								Gson gson = new Gson();
								ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(),
										gson.toJson(fieldArray), sharedSprintField.getType());
								if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
									item.setJiraFieldMap(new ArrayList<>());
								}
								item.getJiraFieldMap().add(itemField);
								isSharedSprintUpdated = true;

							} else {
								sharedSprintMismatches.add(
										"Could not get create field array from issue in webhook payload by using key from shared sprint field.");
								sharedSprintMismatches.add("Shared sprint field set is: " + sharedSprintField.getKey());
								sharedSprintMismatches.add(
										"Shared sprint field jira type is: " + sharedSprintField.getJiraType());
							}
						} else {
							jWebHookPayload.logActivity("Jira type from shared sprint field did not match with labels.");

							// Map elements are reduced to their id and string elements are kept as
							// they are: [{"id":"5","name":"x"},"7"] becomes [{"id":"5"},"7"].
							List<Map<String, Object>> fieldArray = (ArrayList<Map<String, Object>>) jIssue.getFields()
									.get(sharedSprintField.getKey());

							List<Object> jobjects = new ArrayList();
							if (PropertyValidator.isValid(fieldArray)) {

								for (Object fieldValue : fieldArray) {
									if (fieldValue instanceof Map) {
										String value = (String) ((Map<String, Object>) fieldValue).get("id");
										Map<String, Object> jobj = new HashMap<>();
										jobj.put("id", value);
										jobjects.add(jobj);
									} else if (fieldValue instanceof String) {
										jobjects.add(String.valueOf(fieldValue));
									}
								}
								if (PropertyValidator.isValid(jobjects)) {
									Gson gson = new Gson();
									ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(),
											gson.toJson(jobjects), sharedSprintField.getType());
									if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
										item.setJiraFieldMap(new ArrayList<>());
									}
									item.getJiraFieldMap().add(itemField);
									// Only this branch copies the shared sprint field's flagged
									// setting onto the item.
									item.setFlagged(sharedSprintField.getIsFlagged());
									isSharedSprintUpdated = true;

								} else {
									sharedSprintMismatches.add(
											"Field array does not have any attribute of type string or map.");
								}

							} else {
								sharedSprintMismatches.add(
										"Could not get create field array from issue in webhook payload by using key from shared sprint field.");
								sharedSprintMismatches.add("Shared sprint field set is: " + sharedSprintField.getKey());
								sharedSprintMismatches.add(
										"Shared sprint field jira type is: " + sharedSprintField.getJiraType());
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

						// When the issue value is missing or not a string, an entry with a null
						// value is still added and counts as updated.
						ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), obj,
								sharedSprintField.getType());
						if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
							item.setJiraFieldMap(new ArrayList<>());
						}
						item.getJiraFieldMap().add(itemField);
						isSharedSprintUpdated = true;
					} else if (sharedSprintField.getType().equals("Double")) {
						jWebHookPayload.logActivity("65. Shared Sprint Field is Double");


						Double obj = null;

						try {
							obj = (Double) jIssue.getFields().get(sharedSprintField.getKey());
						} catch (Exception e) {
							LOGGER.error("Error ::   : " + StringUtils.getTraceString(e));
						}

						// A missing number is stored as an empty string rather than null.
						String value = "";
						if (PropertyValidator.isValid(obj)) {
							value = String.valueOf(obj);
						}
						ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), value,
								sharedSprintField.getType());
						if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
							item.setJiraFieldMap(new ArrayList<>());
						}
						item.getJiraFieldMap().add(itemField);
						isSharedSprintUpdated = true;
					}

					// Mismatch details are only logged when no branch produced an entry; an
					// unrecognized type logs an empty detail list.
					if (!isSharedSprintUpdated) {
						jWebHookPayload.logActivity("ERROR : Shared sprint field type received is: ["
								+ sharedSprintField.getType() + "] " + String.join(",\t", sharedSprintMismatches));
					}
				}

				if (PropertyValidator.isValid(itemSession.getWsjfEnabled())
						&& jIssue.getFields().containsKey(itemSession.getwsjfAlmFieldKey())) {
					// The score is cast straight to Double; any other value type throws and is
					// caught by the handler below.
					item.setAlmScoreField((Double) jIssue.getFields().get(itemSession.getwsjfAlmFieldKey()));
				}
			} catch (Exception exp) {
				jWebHookPayload.logError("Exception ::   : " + StringUtils.getTraceString(exp));
			}

			jWebHookPayload.logActivity("66. Shared Sprint Flag : " + isSharedSprintUpdated);

			if (jWebHookPayload.getChangelog() != null
					&& PropertyValidator.isValid(jWebHookPayload.getChangelog().getItems())) {

				List<JiraItem> changeLogs = jWebHookPayload.getChangelog().getItems();

				jWebHookPayload.logActivity("VERIFYING_CHANGE_LOG_IN_WEBHOOK");

				if (PropertyValidator.isValid(changeLogs)) {

					jWebHookPayload.logActivity("PROCESSING_CHANGE_LOG_IN_WEBHOOK");

					for (Iterator<JiraItem> iterator = changeLogs.iterator(); iterator.hasNext();) {

						JiraItem changeLogItem = iterator.next();

						if (PropertyValidator.isValid(changeLogItem)) {
							// This flag is always true in the code shown, so the
							// targetDependenciesMeta update runs for every non-null change-log
							// entry.
							boolean targetDependenciesMeta = true;
							// The extra fields and custom values are rebuilt for every change-log
							// entry, not once per event, so each entry sees the same issue field
							// values.
							Set<ItemJiraFieldMap> extraFields = itemSession.combineAdditionalFields(null, sprintField,
									true, null);

							if (PropertyValidator.isValid(itemSession.getJiraFlaggedField())) {
								extraFields.add(itemSession.getJiraFlaggedField());
							}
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

							if (Boolean.TRUE.equals(itemSession.getJiraFeatureParentEnabled())) {
								item.putFeatureParent(
										getParentOfParentItems(jIssue, itemSession, almAccount, jWebHookPayload, syncUtil));
							}

							// The branches are exclusive and checked in this order, so a
							// change-log entry whose field matches an earlier test (summary, the
							// flagged key, fixVersions, a date field) never reaches the status or
							// sprint branches.
							if ("summary".equalsIgnoreCase(changeLogItem.getFieldId())
									|| "summary".equalsIgnoreCase(changeLogItem.getField())) {

								this.updateItemByProperty(changeLogItem.getField(), jWebHookPayload, item, duedateField,
										planStartField, planEndField, sessions, almAccount);

								targetDependenciesMeta = true;
							} else if (PropertyValidator.isValid(sessionFlaggedField)
									&& (sessionFlaggedField.getKey().equals(changeLogItem.getFieldId())
											|| sessionFlaggedField.getKey().equals(changeLogItem.getField()))) {
								ItemJiraFieldMap itemFlaggedField = new ItemJiraFieldMap();
								if (PropertyValidator.isValid(changeLogItem.getFieldId())) {
									itemFlaggedField.setKey(changeLogItem.getFieldId());
								} else {
									itemFlaggedField.setKey(changeLogItem.getField());
								}
								itemFlaggedField.setType("JSONArray");
								itemFlaggedField.setIsFlagged(true);
								if (PropertyValidator.isValid(changeLogItem.getTo())) {
									// Jira sends the flag as a bracketed list, so the first and
									// last characters are cut before splitting: "[10019, 10020]"
									// becomes ids "10019" and "10020", stored as
									// [{"id":"10019"},{"id":"10020"}].
									String[] changes = changeLogItem.getTo().toString()
											.substring(1, changeLogItem.getTo().toString().length() - 1).split(",");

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

								// Only the first existing entry with the same key receives the new
								// value; the item is marked flagged whenever a value is present.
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
									// With no field map yet, the flagged entry becomes the only
									// entry, even when its value is null.
									List<ItemJiraFieldMap> fieldMaps = new ArrayList();
									fieldMaps.add(itemFlaggedField);
									item.setJiraFieldMap(fieldMaps);

									if (PropertyValidator.isValid(itemFlaggedField.getValue())) {
										item.setFlagged(true);
									} else {
										item.setFlagged(false);
									}
								}
							} else if ("fixVersions".equalsIgnoreCase(changeLogItem.getField())
									|| "fixVersions".equalsIgnoreCase(changeLogItem.getFieldId())) {
								// fix version changes need no field update of their own
							} else if (PropertyValidator.isValid(duedateField)
									&& PropertyValidator.isValid(duedateField.getJiraId())
									&& (duedateField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId())
											|| duedateField.getJiraId().equalsIgnoreCase(changeLogItem.getField())
											|| (PropertyValidator.isValid(duedateField.getName())
													&& PropertyValidator.isValid(changeLogItem.getField())
													&& duedateField.getName().equals(changeLogItem.getField())))) {
								this.updateItemByProperty("duedate", jWebHookPayload, item, duedateField,
										planStartField, planEndField, sessions, almAccount);
							} else if (PropertyValidator.isValid(planStartField)
									&& PropertyValidator.isValid(planStartField.getJiraId())
									&& (planStartField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId())
											|| planStartField.getJiraId().equalsIgnoreCase(changeLogItem.getField())
											|| (PropertyValidator.isValid(planStartField.getName())
													&& PropertyValidator.isValid(changeLogItem.getField())
													&& planStartField.getName().equals(changeLogItem.getField())))) {
								this.updateItemByProperty("startDate", jWebHookPayload, item, duedateField,
										planStartField, planEndField, sessions, almAccount);
							} else if (PropertyValidator.isValid(planEndField)
									&& PropertyValidator.isValid(planEndField.getJiraId())
									&& (planEndField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId())
											|| planEndField.getJiraId().equalsIgnoreCase(changeLogItem.getField())
											|| (PropertyValidator.isValid(planEndField.getName())
													&& PropertyValidator.isValid(changeLogItem.getField())
													&& planEndField.getName().equals(changeLogItem.getField())))) {
								this.updateItemByProperty("endDate", jWebHookPayload, item, duedateField,
										planStartField, planEndField, sessions, almAccount);
							} else if ("status".equalsIgnoreCase(changeLogItem.getFieldId())
									|| "status".equalsIgnoreCase(changeLogItem.getField())) {
								// The field id is preferred and the field name is used when the id
								// is absent.
								this.updateItemByProperty(changeLogItem.getFieldId() == null ? changeLogItem.getField()
										: changeLogItem.getFieldId(), jWebHookPayload, item, duedateField,
										planStartField, planEndField, sessions, almAccount);
								targetDependenciesMeta = true;

							} else if ("Sprint".equalsIgnoreCase(changeLogItem.getField())
									|| (sprintField != null && sprintField.getJiraId() != null
											&& sprintField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId()))
									|| (PropertyValidator.isValid(sharedSprintField)
											&& (sharedSprintField.getKey().equals(changeLogItem.getField())
													|| sharedSprintField.getKey().equals(changeLogItem.getFieldId())))
									|| isSharedSprintUpdated) {
								jWebHookPayload.logActivity("70. Sprint update found");

								// The queue is created lazily because the payload may arrive
								// without one.
								if (jWebHookPayload.newItems == null) {
									jWebHookPayload.newItems = new ArrayMap<>();
								}
								if (jWebHookPayload.newItems.get(jIssue.getId()) == null) {
									jWebHookPayload.newItems.put(jIssue.getId(), new ArrayList<Item>());
								}
								// newItems is keyed both by issue id and by the literal "parents",
								// so the two kinds of entries share one map.
								jWebHookPayload.newItems.get(jIssue.getId()).add(item);
								if (item.getParent() != null) {
									if (jWebHookPayload.newItems.get("parents") == null) {
										jWebHookPayload.newItems.put("parents", new ArrayList<Item>());
									}
									jWebHookPayload.newItems.get("parents").add(new Item(item.getParent().getId()));
								}
							}

							if (targetDependenciesMeta) {
								this.updateItemByProperty("targetDependenciesMeta",
										jWebHookPayload, item, duedateField, planStartField, planEndField, sessions,
										almAccount);
							}

						}

					}

				}

			}
			boolean skipFeatureUpdateInJira = false;
			// Taking the latest estimates from JIRA instead of old
			if (PropertyValidator.isValid(storyPointField)) {
				jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_STORY_POINT_FIELD");
				// get estimate from incoming event
				Double incomingSpoints = (Double) jIssue.getFields().get(storyPointField.getJiraId());

				if (!item.getType().equals("Feature")) {

					// The comparison must run before the incoming value overwrites the item's
					// story points; an unchanged estimate skips the parent roll-up below.
					if (PropertyValidator.isValid(item.getStoryPoints())
							&& item.getStoryPoints().equals(incomingSpoints)) {
						skipFeatureUpdateInJira = true;
					} else if (PropertyValidator.isValid(item.getSubItemEstimate())
							&& item.getSubItemEstimate().equals(incomingSpoints)) {
						skipFeatureUpdateInJira = true;
					}
				}
				if (PropertyValidator.isValid(incomingSpoints)) {
					jWebHookPayload.logActivity("SETTING_INCOMING_STORY_POINTS_IN_ITEM");
					// handled null estimates
					incomingSpoints = StringUtils.round(incomingSpoints, 2);
					item.setStoryPoints(incomingSpoints);
				}
			}

			// The source is set again right before saving so the stored item is marked as coming
			// from this sync.
			item.setSource(1);
			savedItem = itemRepository.save(item);
			saved = true;
			jWebHookPayload.logActivity("ITEM_SAVED_SUCCESSFULLY");

			if (deleteParentTC) {
				this.deleteParentTeamContainer(jWebHookPayload, item.getParent(), oldTC, almAccount);
			}

			// Only user stories refresh their team-container links after an update.
			if (savedItem.getType().equals(Item.Type.UserStory.name())) {
				planService.updateTcInLinksOnChangeCell(savedItem);
			}
			// Pushed after the save so the client receives the stored state.
			pushWebhook(jWebHookPayload.cid,
					AlmErrorUtils.buildAlmPushJson(savedItem, savedItem.getSessionBoards().get(0).getId(),
							"Update", null, false, true));

			if (PropertyValidator.isValid(storyPointField)) {
				if (!skipFeatureUpdateInJira && !item.getType().equals("Feature")
						&& item.getParent() != null && PropertyValidator.isValid(item.getParent().getId())) {
					// The parent's total is recomputed from its non-archived children in the same
					// tenant, with null estimates counted as zero: children with 3, null and 5
					// give 8.
					List<Item> childItems = itemRepository.findByParentAndTenantAndArchive(savedItem.getParent(),
							savedItem.getTenant(), false);
					Double totalEstimate = 0d;
					for (Item childItem : childItems) {
						if (childItem.getStoryPoints() != null) {
							totalEstimate += childItem.getStoryPoints();
						}
					}
					try {
						// A failed update is only logged; saved stays true because the item itself
						// was already saved.
						customRepository.updateItemStoryPoints(savedItem.getParent().getId(), totalEstimate);
						saved = true;
						pushWebhook(jWebHookPayload.cid,
								AlmErrorUtils.buildAlmPushJson(item.getParent(),
										savedItem.getSessionBoards().get(0).getId(), "Update", null,
										false, true));
					} catch (Exception er) {
						LOGGER.error("FAILED: to update story points in db for feature in ALM from Webhook ", er);
					}

					
					// The parent's in-memory sub-item estimate is set even when the database
					// update failed.
					savedItem.getParent().setSubItemEstimate(totalEstimate);
					updateParent = false;
				}

			}
		}
		// True only once the item has been saved.
		return saved;
	}

}
