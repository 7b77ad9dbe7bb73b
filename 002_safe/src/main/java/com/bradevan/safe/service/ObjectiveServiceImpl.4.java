package com.bradevan.safe.service;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldEntity;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is a Service class for the Objective View.
 */
@Service
@SuppressWarnings("unchecked")
public class ObjectiveServiceImpl implements ObjectiveService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);
	
	@Autowired
	private ItemTypeRepository itemTypeRepository;
	
	@Autowired
	private BaseItemRepository baseItemRepository;
	
	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;
	
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private TeamRepository teamRepository;
	
	@Autowired
	private AuditLogRepository auditLogRepository;
	
	@Autowired
	private ModuleConfigurationRepository objectiveMenuPermissionsRepository;
	
	@Autowired
	private ExportService exportService;
	
	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	@Override
	public HashMap<String, Object> exportReport(HashMap<String, Object> requestBody) throws Exception {
		List<HashMap<String, Object>> reportData = new ArrayList<>();
		String sessionId = (String)requestBody.get("sessionId");
		String completionCriteria = (String) requestBody.get("completionCriteria");
		HashMap<String, Double> groupCompletions = new HashMap<>();
		List<Object> groupIds = new ArrayList<>();
	
		ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository.findOneBySessionId(sessionId);
		Boolean isOkrEnabled = false;
		
		if(PropertyValidator.isValid(objectiveMenuPermission)) {
			isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
		}
		String type = (String) requestBody.get("type");
		// "json" maps to 2 and "xls" to 1. Anything else, including a missing type, maps to 0.
		int exportType = -1;
		
		if(("json").equals(type)) {
			exportType = 2;
		} else if(("xls").equals(type)) {
			exportType = 1;
		} else {
			exportType = 0;
		}
		
		Session exportSession = sessionRepository.findOne(sessionId);
		// Without a session there is no layout, so no custom field columns are added.
		FieldsLayout exportObjectiveLayout = exportSession != null ? exportSession.getObjectiveLayout() : null;
		// reportData, groupCompletions and groupIds start empty and are not touched again before
		// the export, so their content comes from this call.
		processOKRs(exportType, reportData,sessionId,completionCriteria, null,null,groupCompletions,groupIds, 
		objectiveMenuPermission, exportObjectiveLayout);
		// Columns go in this order: the fixed objective columns, then the key result columns when
		// OKR is enabled, then one column per layout field. isShow is the string "true" or
		// "false"; groupId, groupType and sequence are hidden.
		List<HashMap<String, String>> columnsList = new ArrayList<HashMap<String, String>>() {
			{
				add(new HashMap<String, String>() {
					{
						put("key", "objectiveId");
						put("value", "Objective Id");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "objectiveName");
						put("value", "Objective Title");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "objectiveStatus");
						put("value", "Objective Status");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "objectiveDescription");
						put("value", "Objective Description");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "completion");
						put("value", "Completion %");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "bvPlan");
						put("value", "BV Plan");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "bvActual");
						put("value", "BV Actual");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "objectiveType");
						put("value", "Objective Type");
						put("isShow", String.valueOf(true));
					}
				});
				
				add(new HashMap<String, String>() {
					{
						put("key", "groupId");
						put("value", "Group ID");
						put("isShow", String.valueOf(false));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "linkedItems");
						put("value", "Linked Items");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "groupType");
						put("value", "Group Type");
						put("isShow", String.valueOf(false));
					}
				});
			}
		};
		
		if(isOkrEnabled) {
			List<HashMap<String, String>> okrColumnsList = new ArrayList<HashMap<String, String>>() {
				{
					add(new HashMap<String, String>() {
						{
							put("key", "keyResultId");
							put("value", "Key Result Id");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "keyResult");
							put("value", "Key Result");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "okrStatus");
							put("value", "KR Status");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "okrDescription");
							put("value", "KR Description");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "okrBvPlanned");
							put("value", "KR BV Planned");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "okrBvActual");
							put("value", "KR BV Actual");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "keyResultLinkCardsId");
							put("value", "Key Result Link Cards Id");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "progress");
							put("value", "Progress %");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "targetValue");
							put("value", "Target Value");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "sequence");
							put("value", "Sequence");
							put("isShow", String.valueOf(false));
						}
					});
				}
			};
			columnsList.addAll(okrColumnsList);
		}
		if (exportObjectiveLayout != null && exportObjectiveLayout.getFields() != null) {
			for (FieldEntity fe : exportObjectiveLayout.getFields()) {
				if (fe != null && fe.getField() != null) {
					final String cfId = fe.getField().getId();
					// A field with id "f1" and no title becomes column key "customField-f1" with
					// header "f1".
					final String cfTitle = fe.getField().getTitle() != null ? fe.getField().getTitle() : cfId;
					columnsList.add(new HashMap<String, String>() {
						{
							put("key", "customField-" + cfId);
							put("value", cfTitle);
							put("isShow", "true");
						}
					});
				}
			}
		}
		String filePath = exportService.exportNewObjectiveData(exportType, reportData, columnsList, sessionId, groupIds, groupCompletions);
		// Month abbreviations follow the JVM default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
		// Only exportType 1 gets ".xls"; every other type is named ".csv".
		String format = ".csv";
		if(exportType == 1) {
			format = ".xls";
		}
		String downloadName = AlmUtils.cleanText("Obj_" + formatter.format(new Date())) + format;
		HashMap<String, Object> data = new HashMap<String, Object>();
		// URLEncoder turns spaces into '+' and other reserved characters into %XX, so callers must
		// decode both values.
		data.put("srcPath",URLEncoder.encode(filePath, "UTF-8"));
		data.put("name", URLEncoder.encode(downloadName, "UTF-8"));
		
		return data;
	}

	// Returns true when the item is not excluded by the given exclusion settings.
	private Boolean verifyItemsToExclude(Item item, Map<String, Object> excludeItemsData) {
		try {
			if (PropertyValidator.isValid(item)) {
				if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
						&& !item.getStatus().getCategory().equals("Misc")) {
					if (!PropertyValidator.isValid(excludeItemsData)) {
						return true;
					} else {
						ArrayList<HashMap<String, String>> featurePlan = (ArrayList<HashMap<String, String>>) excludeItemsData.get("featurePlan");
						// A featurePlan with exactly two entries excludes every item, stories
						// included, because it is checked before the type.
						if (PropertyValidator.isValid(featurePlan) && featurePlan.size() == 2) {
							return false;
						}
						if (PropertyValidator.isValid(item) && item.getType().equals("Feature")) {
							HashMap<String, String> featuresIssueType = (HashMap<String, String>) excludeItemsData.get("featuresIssueType");
							ArrayList<Map<String, String>> cardTypes = (ArrayList<Map<String, String>>) excludeItemsData.get("cardType");
							int cardTypeIndex = -1;
							int cardTypeFeatureIndex = -1;
							if (PropertyValidator.isValid(cardTypes)) {
								for (int i = 0; i < cardTypes.size(); i++) {
									Map<String, String> cardType = cardTypes.get(i);
									// A card type titled "Feature" only sets the feature index, so
									// an issue type with that title never counts as listed.
									if (cardType.get("title").equals("Feature")) {
										cardTypeFeatureIndex = i;
									} else if (PropertyValidator.isValid(item.getIssueType())) {
										if (cardType.get("title").equals(item.getIssueType().getTitle())) {
											cardTypeIndex = i;
										}
									}
								}
							}
							HashMap<String, String> statusExclusionMap = (HashMap<String, String>) excludeItemsData.get("featuresStatus");
							Boolean statusExclusion = (PropertyValidator.isValid(statusExclusionMap) && PropertyValidator.isValid(statusExclusionMap.get(item.getStatus().getTitle())));
							// A feature stays only if all three hold. First, its Jira or TFS type
							// has no entry in featuresIssueType; items with neither id always pass
							// this. Second, its status title has no entry in featuresStatus.
							// Third, its issue type is not listed in cardType or is archived, or
							// it has no issue type and "Feature" is not listed.
							if ((!PropertyValidator.isValid(item.getJiraIssueTypeId()) && !PropertyValidator.isValid(item.getTfsItemType())
									|| !PropertyValidator.isValid(excludeItemsData.get("featuresIssueType"))
									|| PropertyValidator.isValid(item.getJiraIssueTypeId()) && !PropertyValidator.isValid(featuresIssueType.get(item.getJiraIssueTypeId().toString()))
									|| PropertyValidator.isValid(item.getTfsItemType()) && !PropertyValidator.isValid(featuresIssueType.get(item.getTfsItemType().toString())))
									&& (!PropertyValidator.isValid(excludeItemsData.get("featuresStatus")) || !statusExclusion)
									&& (PropertyValidator.isValid(item.getIssueType()) && cardTypeIndex == -1
									|| PropertyValidator.isValid(item.getIssueType()) && item.getIssueType().isArchive()
									|| !PropertyValidator.isValid(item.getIssueType()) && cardTypeFeatureIndex == -1)) {
								return true;
							}
						} else if (PropertyValidator.isValid(item) && item.getType().equals("UserStory")) {
							ArrayList<HashMap<String, String>> storyPlan = (ArrayList<HashMap<String, String>>) excludeItemsData.get("storyPlan");
							if (PropertyValidator.isValid(storyPlan)) {
								if (storyPlan.size() == 2) {
									return false;
								} else {
									Boolean isItemPlanned = false;
									int indexOfPlannedStroy = -1;
									// A story counts as planned when any team container has both a
									// team and a container; the first match is enough.
									if (PropertyValidator.isValid(item.getTeamContainers())) {
										for (int i = 0; i < item.getTeamContainers().size(); i++) {
											TeamContainer tc = item.getTeamContainers().get(i);
											if (PropertyValidator.isValid(tc.getTeam()) && PropertyValidator.isValid(tc.getContainer())) {
												indexOfPlannedStroy = i;
												break;
											}
										}
									}
									isItemPlanned = indexOfPlannedStroy > -1 ? true : false;
									int indexOfUnplannedStroyExclusion = -1;
									int indexOfPlannedStroyExclusion = -1;
									for (int i = 0; i < storyPlan.size(); i++) {
										HashMap<String, String> exclusionStoryEntry = storyPlan.get(i);
										if (PropertyValidator.isValid(exclusionStoryEntry.get("id"))) {
											if (exclusionStoryEntry.get("id").equals("unplanned")) {
												indexOfUnplannedStroyExclusion = i;
											} else if (exclusionStoryEntry.get("id").equals("planned")) {
												indexOfPlannedStroyExclusion = i;
											}
										}
									}
									// Plan exclusion runs before the issue type and status checks,
									// so an excluded plan state wins over them.
									if (indexOfUnplannedStroyExclusion > -1 && !isItemPlanned) {
										return false;
									} else if (indexOfPlannedStroyExclusion > -1 && isItemPlanned) {
										return false;
									}
								}
							}
							HashMap<String, String> storyIssueType = (HashMap<String, String>) excludeItemsData.get("storyIssueType");
							HashMap<String, String> statusExclusionMap = (HashMap<String, String>) excludeItemsData.get("storyStatus");
							Boolean statusExclusion = (PropertyValidator.isValid(statusExclusionMap) && PropertyValidator.isValid(statusExclusionMap.get(item.getStatus().getTitle())));
							if ((!PropertyValidator.isValid(item.getJiraIssueTypeId()) && !PropertyValidator.isValid(item.getTfsItemType())
									|| !PropertyValidator.isValid(excludeItemsData.get("storyIssueType"))
									|| PropertyValidator.isValid(item.getJiraIssueTypeId()) && !PropertyValidator.isValid(storyIssueType.get(item.getJiraIssueTypeId().toString()))
									|| PropertyValidator.isValid(item.getTfsItemType()) && !PropertyValidator.isValid(storyIssueType.get(item.getTfsItemType().toString())))
									&& (!PropertyValidator.isValid(excludeItemsData.get("storyStatus")) || !statusExclusion)) {
								return true;
							}
						}
					}
				} 
			} 
		} catch (Exception e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			return true;
		}
		// Reached for types other than Feature and UserStory, and for items that fail their
		// checks.
		return false;
	}

	@Override
	@Transactional
	public BaseItem createObjectiveGroup(BaseItem baseItem) throws Exception {
		HashMap<String, Object> pushJson = new HashMap<>();
		HashMap<String, Object> pushMeta = new HashMap<>();
		AuditLog auditLogEntry = new AuditLog();
		Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
		ObjectMapper mapper = new ObjectMapper();
		TypeToken<HashMap<String, Object>> mapType = new TypeToken<HashMap<String, Object>>() {
		};
		    
		// metaMap must carry sessionId and teamId. Without them pushMeta lacks the keys, and the
		// toString calls throw before anything is saved.
		if (PropertyValidator.isValid(baseItem.getMetaMap())) {
		     pushMeta = gson.fromJson(baseItem.getMetaMap(), (Type) mapType.getType());
		}
		
		String sessionId = pushMeta.get("sessionId").toString();
		String viewId = null;
		if (pushMeta.containsKey("viewId")) {
			viewId = (String)pushMeta.get("viewId");
		}
		String collectionId = (String) pushMeta.getOrDefault("collectionId", null);
		
		// The group item type is created on first use and reused after that.
		ItemType itemType = itemTypeRepository.findByTitle(EnumKendis.GROUP_OBJECTIVE.getCode());
		if(itemType == null) {
			ItemType newItemType = new ItemType();
			newItemType.setTitle(EnumKendis.GROUP_OBJECTIVE.getCode());
			itemType = itemTypeRepository.save(newItemType);
		}
		baseItem.setItemType(itemType);
		String teamId = pushMeta.get("teamId").toString();
		BaseItem objectiveGroup = null;
		// Gson reads JSON numbers in a map of Object as Double, so a numeric teamId of 0 arrives
		// as "0.0". Both spellings mean the group has no team, and it is always created as a
		// custom objective.
		if (teamId.equals("0") || teamId.equals("0.0")) {
			// Links with no link type default to the session link type before saving; links that
			// already have one keep it.
			for (BaseItemLink baseItemLink : baseItem.getBaseItemLinks()) {
				if (PropertyValidator.isValid(baseItemLink) && !PropertyValidator.isValid(baseItemLink.getLinkType())) {
					baseItemLink.setLinkType(EnumKendis.SESSION_LINK_OBJECTIVE.getCode());
				}
			}
			baseItemLinkRepository.save(baseItem.getBaseItemLinks());
			objectiveGroup = baseItemRepository.save(baseItem);
			
			auditLogEntry.setEventType("CUSTOM_OBJECTIVE_ADD");
			auditLogEntry.setEventText("Custom Objective " + baseItem.getTitle() + " added");
			auditLogEntry.setSessionId(sessionId);
			auditLogRepository.save(auditLogEntry);
		} else {
			// There is at most one group per session, team and type. When a link already exists,
			// the incoming baseItem is not saved, no audit entry is written, and the stored group
			// is returned instead. get(0) throws if the lookup returns nothing.
			BaseItemLink groupLink = baseItemLinkRepository.findBySessionIdAndTeamIdAndType(sessionId,teamId, baseItem.getType());
			
			if(!PropertyValidator.isValid(groupLink)) {
				for (BaseItemLink baseItemLink : baseItem.getBaseItemLinks()) {
					if (PropertyValidator.isValid(baseItemLink) && !PropertyValidator.isValid(baseItemLink.getLinkType())) {
						baseItemLink.setLinkType(EnumKendis.SESSION_LINK_OBJECTIVE.getCode());
					}
				}
				baseItemLinkRepository.save(baseItem.getBaseItemLinks());
				objectiveGroup = baseItemRepository.save(baseItem);
				
				Team team = teamRepository.findOne(teamId);
				
				// No audit entry is written when the team id matches no team, but the group is
				// saved anyway.
				if(PropertyValidator.isValid(team)) {
					auditLogEntry.setEventType("OBJECTIVE_TEAM_GROUP_ADD");
					auditLogEntry.setEventText("Objective for Team " + team.getTitle() + " added");
					auditLogEntry.setSessionId(sessionId);
					auditLogRepository.save(auditLogEntry);
				}
				
			} else {
				List<BaseItemLink> baseItemLinks = new ArrayList<>();
				baseItemLinks.add(groupLink);
				List<BaseItem> objGroupList = fetchObjectives(false, sessionId, true, baseItemLinks, null,
						false, null, null);
				objectiveGroup = objGroupList.get(0);
			}
		}
		
		// This also runs for a reused existing group, so each call adds another pair of links
		// between the group and the view.
		if (PropertyValidator.isValid(viewId)) {
			ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(viewId);
			if(PropertyValidator.isValid(customView)) {
				ArrayList<BaseItemLink> itemLinks = new ArrayList<>();
				BaseItemLink link = null;
				if(customView.getBaseItemLinks() == null) {
					customView.setBaseItemLinks(new ArrayList<BaseItemLink>());
				}
				// The link pair runs both ways: the view gets an "objective-group" link to the
				// group, and the group gets a "custom-view" link to the view. Each link has a new
				// ObjectId and weight 1.0. Both links are saved first, then the group and the
				// view.
				link = new BaseItemLink();
				link.setId(ObjectId.get().toString());
				link.setType("objective-group");
				link.setBaseItemId(objectiveGroup.getId());
				link.setWeightage(1.0);
				itemLinks.add(link);
				customView.getBaseItemLinks().add(link);
				
				if(objectiveGroup.getBaseItemLinks() == null) {
					objectiveGroup.setBaseItemLinks(new ArrayList<BaseItemLink>());
				}
				link = new BaseItemLink();
				link.setId(ObjectId.get().toString());
				link.setType("custom-view");
				link.setBaseItemId(customView.getId());
				link.setWeightage(1.0);
				itemLinks.add(link);
				objectiveGroup.getBaseItemLinks().add(link);
				
				if (PropertyValidator.isValid(collectionId)) {
					if (!PropertyValidator.isValid(customView.getLinkedCollections())) {
						customView.setLinkedCollections(new ArrayList<String>());
					}
					// The collection id is added only once; repeated calls leave the list
					// unchanged.
					if (!customView.getLinkedCollections().contains(collectionId)) {
						customView.getLinkedCollections().add(collectionId);
					}
				}
				
				baseItemLinkRepository.save(itemLinks);
				baseItemRepository.save(objectiveGroup);
				objectiveCustomViewRepository.save(customView);
			}
		}
		
		// pushMeta always holds sessionId at this point, so the push always carries metaMap with
		// the NEW_OBJECTIVES event added.
		if (!pushMeta.isEmpty()) {
			 pushMeta.put("event", EnumKendis.NEW_OBJECTIVES.getCode());
			 pushJson.put("metaMap", gson.toJson(pushMeta));
		}
		
		pushJson.put("push", "Self");
		pushJson.put("action", "createObjectiveGroup");
		// The message body is written by Jackson, so the Gson exclusion strategy shapes only
		// metaMap and the parsed input, not this object.
		pushJson.put("data", objectiveGroup);
		
		// The push is sent before the method returns, and so inside the transaction. A
		// serialization failure is logged and does not stop the group from being returned.
		try {
			PushSender.sendMsg(mapper.writeValueAsString(pushJson));
		}catch (JsonProcessingException e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
		}
		return objectiveGroup;
	}
}
