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



	/**
	 * Method to update Objective Menu Permission by SessionId
	 */
	@Override
	public HashMap<ModuleConfiguration, Object> updateMenuPermissionBySessionId(HashMap<String, String> body) throws Exception {
		HashMap<ModuleConfiguration, Object> jsonResponse = new HashMap<ModuleConfiguration, Object>();
		ModuleConfiguration objectiveMenuPermission = new ModuleConfiguration();
        if (PropertyValidator.isValid(body.get("sessionId"))) {
            objectiveMenuPermission.setSessionId(body.get("sessionId"));
        }

		// The looked-up record replaces the new instance, so only fields set below are changed on
		// the stored configuration.
		objectiveMenuPermission = moduleConfigurationRepository.findOneBySessionId(objectiveMenuPermission.getSessionId());
		AuditLog auditLogEntry= new AuditLog();
		auditLogEntry.setSessionId(objectiveMenuPermission.getSessionId());

		if(PropertyValidator.isValid(body.get("isBVAchievementEnabled"))){
			// Only "true", in any case, enables; any other non-empty value disables.
			Boolean bvAchievement= Boolean.parseBoolean(body.get("isBVAchievementEnabled"));
			objectiveMenuPermission.setBVAchievementEnabled(bvAchievement);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			// Each flag present overwrites the event text, so when several arrive together the
			// audit entry records only the last one in this order, ending with Key Results Status;
			// with no flag present it is saved with just the session id.
			auditLogEntry.setEventText("Objective BV Achievement "+(bvAchievement? "enabled":"disabled"));
		}
		if(PropertyValidator.isValid(body.get("isUnCommittedEnabled"))){
			Boolean uncommitted= Boolean.parseBoolean(body.get("isUnCommittedEnabled"));
			objectiveMenuPermission.setUnCommittedEnabled(uncommitted);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Uncommitted Objectives "+(uncommitted?"enabled":"disabled"));
		}
		if (PropertyValidator.isValid(body.get("isStatusEnabled"))){
			Boolean status= Boolean.parseBoolean(body.get("isStatusEnabled"));
			objectiveMenuPermission.setStatusEnabled(status);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Objective Status "+(status? "enabled":"disabled"));	
		}
		if(PropertyValidator.isValid(body.get("isProgressEnabled"))){
			Boolean progress= Boolean.parseBoolean(body.get("isProgressEnabled"));
			objectiveMenuPermission.setProgressEnabled(progress);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Objective Progress "+(progress?"enabled":"disabled"));
		}
		if (PropertyValidator.isValid(body.get("isOkrEnabled"))) {
			Boolean okrEnabled = Boolean.parseBoolean(body.get("isOkrEnabled"));
            objectiveMenuPermission.setOkrEnabled(okrEnabled);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Key Results "+(okrEnabled? "enabled":"disabled"));
		}
		if (PropertyValidator.isValid(body.get("isOkrBVAchievementEnabled"))) {
			Boolean okrBvAchievement = Boolean.parseBoolean(body.get("isOkrBVAchievementEnabled"));
            objectiveMenuPermission.setOkrBVAchievementEnabled(okrBvAchievement);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Key Results BV Achievement "+(okrBvAchievement? "enabled":"disabled"));
		}
		if (PropertyValidator.isValid(body.get("isOkrStatusEnabled"))){
			Boolean status= Boolean.parseBoolean(body.get("isOkrStatusEnabled"));
            objectiveMenuPermission.setOkrStatusEnabled(status);
			auditLogEntry.setEventType("OBJECTIVE_SETTINGS_UPDATE");
			auditLogEntry.setEventText("Key Results Status "+(status? "enabled":"disabled"));
		}

		moduleConfigurationRepository.save(objectiveMenuPermission);
		auditLogRepository.save(auditLogEntry);

		// The saved configuration itself is the key, mapped to "success".
		jsonResponse.put(objectiveMenuPermission, "success");
		return jsonResponse;
	}

	@Override
	public List<Object> fetchObjectivesForApi(List<Session> sessions, Map<String, Team> teams,
			Map<String, Container> sprints, Map<String, String[]> params) throws Exception {
		String completionType = null;
		if (PropertyValidator.isValid(params.get("completionType")) && params.get("completionType").length>0) {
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
		// Only the first session is used, so the list must not be empty.
		ModuleConfiguration objectiveMenuPermission= objectiveMenuPermissionsRepository.findOneBySessionId(sessions.get(0).getId());
		List<HashMap<String, Object>> reportData = new ArrayList<>();
		try {
            if (PropertyValidator.isValid(completionType)) {
                // Parsing as a number normalises the code, so "02" maps like "2"; non-numeric
                // input lands in the catch and clears the type, and a number outside 1 to 6 finds
                // no entry and also yields null.
                Integer type = new Integer(completionType);
                completionType = map.get(String.valueOf(type));
            }
		}catch(Exception e) {
			completionType = null;
		}
		Boolean isOkrEnabled = false;
		boolean isAchievement = false;
		if(PropertyValidator.isValid(objectiveMenuPermission)){
            isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
			isAchievement = Boolean.TRUE.equals(objectiveMenuPermission.getBVAchievementEnabled());
		}
		// With no usable type and OKRs off, completion falls back to children linked item status.
		if (!PropertyValidator.isValid(completionType) && !isOkrEnabled) {
			completionType = map.get("2");//"CHILDREN_LINKED_ITEM_STATUS";
		}
		// The weights formula is kept only as a null type when OKRs are on; without OKRs it
		// becomes children linked item status.
		if(EnumKendis.OBJ_KR_WEIGHTS_FORMULA.name().equals(completionType)){
		   if (isOkrEnabled) {
		       completionType = null;
		   }else{
		       completionType = map.get("2");
		   }
		}
		HashMap<String, Double> groupCompletions = new HashMap<>();
		List<Object> groupIds = new ArrayList<>();
		try {
		        processOKRs(2, reportData, sessions.get(0).getId(), completionType, teams, sprints, groupCompletions, groupIds, objectiveMenuPermission);
			// Groups keep the order in which their first objective appears; this map gives each
			// group's index in that list.
			Map<String, Integer> location = new HashMap<>();// group position
			for (HashMap<String, Object> objective : reportData) {
				String groupId = (String) objective.get("groupId");
                if (location.get(groupId) == null) {
                    Map<String, Object> group = new HashMap<>();
                    group.put("id", groupId);
                    group.put("title", objective.get("groupName"));
                    group.put("type", objective.get("groupType"));
					group.put("status", objective.get("group_status"));

						// Plan and actual default to 0.0 when the group has no BV entries, so both
						// keys are always present.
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
						// Achievement is added only when BV achievement is switched on in the
						// configuration.
						if (isAchievement)
							group.put("achievement", KendisUtils.getPercentage(actual, bv));
                    group.put("completion", groupCompletions.get(groupId));
                    group.put("objectives", new ArrayList<>());
                    groups.add(group);
                    location.put(groupId, groups.size() - 1);
                }

                Integer index = location.get(groupId);

                ((List<HashMap<String, Object>>) groups.get(index).get("objectives")).add(objective);

				// deleting values to return only the needed stuff
                objective.remove("groupId");
                objective.remove("groupName");
                objective.remove("groupType");
				objective.remove("group_status");

			}
		}catch (Exception e) {
			// The trace is logged before rethrowing, so the caller still sees the failure.
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}

		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// This setting replaces NON_NULL and also drops nulls, so null and empty values are left
		// out of the converted maps.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		return mapper.convertValue(groups, List.class);

	}

	private List<Map> getObjectiveLinkedItems(BaseItem objective, Map<String, Object> excludedItems,
                                              Map<String, Team> teams, Map<String, Container> sprints) {
		List<Map> links = new ArrayList<>();
		if (PropertyValidator.isValid(objective.getLinkedItems())) {
				for (Item item : objective.getLinkedItems()) {
					// Items for which the exclusion check returns false are left out of the
					// result.
					if (verifyItemsToExclude(item, excludedItems)) {
						Map o = item.toMap(teams, sprints);
						// Story points are the sum over sub-items, skipping null points; an item
						// with no sub-items reports 0.0.
						Double sp = 0.0;

						//adding children to the item
						if(item.getSubItems() != null) {
							for (Item sub : item.getSubItems()) {

								// Reuses a subItems list already in the item's map, otherwise
								// creates one.
								List<Map> list = (List<Map>) o.get("subItems");
								if (list == null) {
									list = new ArrayList<>();
									o.put("subItems", list);
								}

								list.add(sub.toMap(teams, sprints));

								if (sub.getStoryPoints() != null)
									sp += sub.getStoryPoints();

							}
						}

						o.put("storyPoints", sp);

						o.put("completion", KendisUtils.getPercentage((Double)item.getLastUpdatedValue("subDone"), (Double)item.getLastUpdatedValue("subTotal")));
						links.add(o);
					}
				}
		}

		return links;
	}

	/**
	 * getting the linked items ids as a list separated by comma
	 */
	private String getObjectiveLinkedItemIds(BaseItem objective, Map<String, Object> excludedItems) {
		List<String> linkedItemIds = new ArrayList<>();
		// Stays empty when the objective has no linked items.
		String linkedItemIdsString = "";

		if (PropertyValidator.isValid(objective.getLinkedItems())) {
			for (Item item : objective.getLinkedItems()) {
				if (verifyItemsToExclude(item, excludedItems)) {
					// The label falls back from Jira key to TFS id to title, e.g. two items give
					// "A-1,B-2".
					if (PropertyValidator.isValid(item.getJiraKey())) {
						linkedItemIds.add(item.getJiraKey());
					} else if(PropertyValidator.isValid(item.getTfsId())) {
						linkedItemIds.add(item.getTfsId());
					}else{
							linkedItemIds.add(item.getTitle());
					}
				}
			}

			linkedItemIdsString = String.join(",", linkedItemIds);

		}

		return linkedItemIdsString;

	}

}
