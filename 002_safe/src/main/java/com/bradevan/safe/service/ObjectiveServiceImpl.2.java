package com.bradevan.safe.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);
	@Autowired
	private AuditLogRepository auditLogRepository;

	@Autowired
	private ModuleConfigurationRepository objectiveMenuPermissionsRepository;

	@Autowired
	private ModuleConfigurationRepository moduleConfigurationRepository;
	@Override
	public HashMap<ModuleConfiguration, Object> updateMenuPermissionBySessionId(HashMap<String, String> body) throws Exception {
		HashMap<ModuleConfiguration, Object> jsonResponse = new HashMap<ModuleConfiguration, Object>();
		ModuleConfiguration objectiveMenuPermission = new ModuleConfiguration();
		if(PropertyValidator.isValid(body.get("sessionId"))) {
			objectiveMenuPermission.setSessionId(body.get("sessionId"));
		}
		// The empty entity built above only carries the session id for this lookup and is replaced
		// by the stored entity.
		objectiveMenuPermission = moduleConfigurationRepository.findOneBySessionId(objectiveMenuPermission.getSessionId());
		AuditLog auditLogEntry = new AuditLog();
		auditLogEntry.setSessionId(objectiveMenuPermission.getSessionId());
		// Each flag is changed only when its key is present. Boolean.parseBoolean gives true only
		// for "true", ignoring case, and false for any other value.
		if(PropertyValidator.isValid(body.get("isBVAchievementEnabled"))) {
			Boolean bvAchievement = Boolean.parseBoolean(body.get("isBVAchievementEnabled"));
			objectiveMenuPermission.setBVAchievementEnabled(bvAchievement);
			// Every present flag overwrites the event text, so the audit entry names only the last
			// one in this order. If no flag is sent, the entry holds only the session id.
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Objective BV Achievement " + (bvAchievement ? "enabled" : "disabled"));
		}

		if(PropertyValidator.isValid(body.get("isUnCommittedEnabled"))) {
			Boolean uncommitted = Boolean.parseBoolean(body.get("isUnCommittedEnabled"));
			objectiveMenuPermission.setUnCommittedEnabled(uncommitted);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Uncommitted Objectives " + (uncommitted ? "enabled" : "disabled"));
		}

		if(PropertyValidator.isValid(body.get("isStatusEnabled"))) {
			Boolean status = Boolean.parseBoolean(body.get("isStatusEnabled"));
			objectiveMenuPermission.setStatusEnabled(status);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Objective Status " + (status ? "enabled" : "disabled"));
		}

		if(PropertyValidator.isValid(body.get("isProgressEnabled"))) {
			Boolean progress = Boolean.parseBoolean(body.get("isProgressEnabled"));
			objectiveMenuPermission.setProgressEnabled(progress);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Objective Progress " + (progress ? "enabled" : "disabled"));
		}

		if(PropertyValidator.isValid(body.get("isOkrEnabled"))) {
			Boolean okrEnabled = Boolean.parseBoolean(body.get("isOkrEnabled"));
			objectiveMenuPermission.setOkrEnabled(okrEnabled);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Key Results " + (okrEnabled ? "enabled" : "disabled"));
		}

		if(PropertyValidator.isValid(body.get("isOkrBVAchievementEnabled"))) {
			Boolean okrBvAchievement = Boolean.parseBoolean(body.get("isOkrBVAchievementEnabled"));
			objectiveMenuPermission.setOkrBVAchievementEnabled(okrBvAchievement);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Key Results BV Achievement " + (okrBvAchievement ? "enabled" : "disabled"));
		}

		if(PropertyValidator.isValid(body.get("isOkrStatusEnabled"))) {
			Boolean status = Boolean.parseBoolean(body.get("isOkrStatusEnabled"));
			objectiveMenuPermission.setOkrStatusEnabled(status);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Key Results Status " + (status ? "enabled" : "disabled"));
		}

		moduleConfigurationRepository.save(objectiveMenuPermission);
		
		auditLogRepository.save(auditLogEntry);

		// The response is keyed by the saved configuration entity itself.
		jsonResponse.put(objectiveMenuPermission, "success");
		return jsonResponse;
	}

	@Override
	public HashMap<String, Object> updateColumnSettings(HashMap<String, Object> body) throws Exception {
		HashMap<String, Object> jsonResponse = new HashMap<String, Object>();
		String sessionId = (String) body.get("sessionId");
		@SuppressWarnings("unchecked")
		List<String> columnIds = (List<String>) body.get("columnIds");

		if (!PropertyValidator.isValid(sessionId)) {
			jsonResponse.put("status", "error");
			jsonResponse.put("message", "Session ID is required");
			return jsonResponse;
		}
		
		// An empty list passes, and clears all column settings.
		if (columnIds == null || columnIds.size() > 50) { // max 50 columns
			jsonResponse.put("status", "error");
			jsonResponse.put("message", "Invalid column settings");
			return jsonResponse;
		}

		// Ids must be one of the fixed names or "customField-" followed by letters, digits, "_" or
		// "-". The first bad id stops the update before anything is saved.
		for (String colId : columnIds) {
			if (colId == null || !colId.matches("^(bvAchievement|status|progress|timePeriod|responsible|association|bvPlan|bvActual|teams|customField-[a-zA-Z0-9_-]+)$")) {
				jsonResponse.put("status", "error");
				jsonResponse.put("message", "Invalid column ID: " + colId);
				return jsonResponse;
			}
		}
		
		ModuleConfiguration moduleConfig = moduleConfigurationRepository.findOneBySessionId(sessionId);
		if (moduleConfig == null) {
			jsonResponse.put("status", "error");
			jsonResponse.put("message", "Module configuration not found for session");
			return jsonResponse;
		}
		
		moduleConfig.setColumnSettings(columnIds);
		moduleConfigurationRepository.save(moduleConfig);

		AuditLog auditLogEntry = new AuditLog();
		auditLogEntry.setSessionId(sessionId);
		auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
		auditLogEntry.setEventText("Objective column settings updated");
		// The audit entry records the logged-in user's name.
		auditLogEntry.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
		auditLogRepository.save(auditLogEntry);
		
		jsonResponse.put("status", "success");
		jsonResponse.put("columnSettings", columnIds);
		return jsonResponse;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Object> fetchObjectivesForApi(List<Session> sessions, Map<String, Team> teams, Map<String, Container> sprints, Map<String, String[]> params) throws Exception {
		String completionType = null;
		if (PropertyValidator.isValid(params.get("completionType")) && params.get("completionType").length > 0) {
			completionType = params.get("completionType")[0];
		}

		List<Map<String, Object>> groups = new ArrayList<>();
		Map<String, String> map = new HashMap<>();
		map.put("1", EnumKendis.LINKED_ITEM_STATUS.name());
		map.put("2", EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name());
		map.put("3", EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name());
		map.put("4", EnumKendis.TEAM_STORY_STATUS.name());
		map.put("5", EnumKendis.TEAM_STORY_ESTIMATE.name());
		map.put("6", EnumKendis.OBJ_KR_WEIGHTS_FORMULA.name());

		// Only the first session is used. An empty list throws IndexOutOfBoundsException.
		ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository.findOneBySessionId(sessions.get(0).getId());
		List<HashMap<String, Object>> reportData = new ArrayList<>();
		try {
			if (PropertyValidator.isValid(completionType)) {
				// The code is parsed as an integer, so "05" becomes "5" and gives
				// TEAM_STORY_ESTIMATE. A number outside 1 to 6 maps to null, and a non-numeric
				// value is caught below and also becomes null.
				Integer type = new Integer(completionType);
				completionType = map.get(String.valueOf(type));
			}
		} catch (Exception e) {
			completionType = null;
		}

		Boolean isOkrEnabled = false;
		boolean isAchievement = false;

		if (PropertyValidator.isValid(objectiveMenuPermission)) {
			isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
			isAchievement = Boolean.TRUE.equals(objectiveMenuPermission.getBVAchievementEnabled());
		}
		// With no valid completion type and OKRs off, the default is code "2",
		// CHILDREN_LINKED_ITEM_STATUS. If getOkrEnabled() returns null here, the unboxing throws.
		if (!PropertyValidator.isValid(completionType) && !isOkrEnabled) {
			completionType = map.get("2");
		}
		// The OKR weights formula is kept only as null when OKRs are on. With OKRs off it falls
		// back to code "2".
		if (EnumKendis.OBJ_KR_WEIGHTS_FORMULA.name().equals(completionType)) {
			if (isOkrEnabled) {
				completionType = null;
			} else {
				completionType = map.get("2");
			}
		}

		HashMap<String, Double> groupCompletions = new HashMap<>();
		List<Object> groupIds = new ArrayList<Object>();
		try {
			processOKRs(2, reportData, sessions.get(0).getId(), completionType, teams, sprints, groupCompletions, groupIds, objectiveMenuPermission);
			Map<String, Integer> location = new HashMap<>();
			// Groups keep the order in which their first objective appears. location maps each
			// groupId to its index in groups, and the group's title, type and status come from
			// that first objective.
			for (HashMap<String, Object> objective : reportData) {
				String groupId = (String) objective.get("groupId");
				if (location.get(groupId) == null) {
					Map<String,Object> group = new HashMap<String,Object>();
					group.put("id", groupId);
					group.put("title", objective.get("groupName"));
					group.put("type", objective.get("groupType"));
					group.put("status", objective.get("group_status"));

					// Per-group totals are stored under groupId + "_bvPlan" and groupId +
					// "_bvActual". A missing total counts as 0.0.
					Double bv = groupCompletions.get(groupId + "_bvPlan");
					Double actual = groupCompletions.get(groupId + "_bvActual");
					if (bv == null) {
						bv = 0.0;
					}
					if (actual == null) {
						actual = 0.0;
					}

					group.put("bvPlan", bv);
					group.put("bvActual", actual);
					// Achievement is added only when BV achievement is enabled for the session.
					if (isAchievement) {
						group.put("achievement", KendisUtils.getPercentage(actual, bv));
					}
					group.put("completion", groupCompletions.get(groupId));
					group.put("objectives", new ArrayList<>());
					groups.add(group);
					location.put(groupId, groups.size() - 1);
				}
				Integer index = location.get(groupId);
				((List<HashMap<String, Object>>) groups.get(index).get("objectives")).add(objective);
				// The group keys are removed from the same map that was just added to the group,
				// so nested objectives do not repeat them.
				objective.remove("groupId");
				objective.remove("groupName");
				objective.remove("groupType");
				objective.remove("group_status");
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// This call replaces the NON_NULL setting above. NON_EMPTY also leaves out nulls.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

		return mapper.convertValue(groups, List.class);
	}

	@SuppressWarnings("unchecked")
	private List<Map> getObjectiveLinkedItems(BaseItem objective, Map<String,Object> excludedItems, Map<String,Team> teams, Map<String,Container> sprints) {
		List<Map> links = new ArrayList<>();

		if (PropertyValidator.isValid(objective.getLinkedItems())) {
			for (Item item : objective.getLinkedItems()) {
				if (verifyItemsToExclude(item, excludedItems)) {
					Map o = item.toMap(teams, sprints);
					Double sp = Double.valueOf(0.0);
					if (item.getSubItems() != null) {
						for (Item sub : item.getSubItems()) {
							// The "subItems" list from toMap is reused if present, otherwise it is
							// created on the first sub-item.
							List<Map> list = (List<Map>) o.get("subItems");
							if (list == null) {
								list = new ArrayList<>();
								o.put("subItems", list);
							}
							list.add(sub.toMap(teams, sprints));
							// Sub-items without story points add nothing. For example, 3, none and
							// 5 give 8.0.
							if (sub.getStoryPoints() != null) {
								sp += sub.getStoryPoints().doubleValue();
							}
						}
					}
					o.put("storyPoints", sp);
					// Completion is the percentage of the last updated "subDone" over "subTotal".
					o.put("completion",KendisUtils.getPercentage((Double)item.getLastUpdatedValue("subDone"), (Double)item.getLastUpdatedValue("subTotal")));
					links.add(o);
				}
			}
		}

		return links;
	}


	
	private String getObjectiveLinkedItemIds(BaseItem objective, Map<String,Object> excludedItems) {
		List<String> linkedItemIds = new ArrayList<String>();
		String linkedItemIdsString = "";
		
		if (PropertyValidator.isValid(objective.getLinkedItems())) {
			for (Item item : objective.getLinkedItems()) {
				if (verifyItemsToExclude(item, excludedItems)) {
					// The id comes from the Jira key, else the TFS id, else the title. Two items
					// give "K1,K2", and no linked items give "".
					if (PropertyValidator.isValid(item.getJiraKey())) {
						linkedItemIds.add(item.getJiraKey());
					} else if (PropertyValidator.isValid(item.getTfsId())) {
						linkedItemIds.add(item.getTfsId());
					} else {
						linkedItemIds.add(item.getTitle());
					}
				}
			}
			linkedItemIdsString = String.join(",", linkedItemIds);
		}
		return linkedItemIdsString;
	}

	@Override
	public void processOKRs(int exportType, List<HashMap<String, Object>> reportData, String sessionId, String completionCriteria, Map<String, Team> teams, Map<String, Container> sprints,
			HashMap<String, Double> groupCompletions, List<Object> groupIds, ModuleConfiguration objectiveMenuPermission) {
		// This overload passes null as the last argument.
		processOKRs(exportType, reportData, sessionId, completionCriteria, teams, sprints,groupCompletions,groupIds, objectiveMenuPermission, null);
	}
}
