package com.bradevan.safe.service;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.StrategicThemePriority;
import com.bradevan.safe.persistence.entity.StrategicThemesType;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.StrategicThemePriorityRepository;
import com.bradevan.safe.persistence.repository.StrategicThemesTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private StrategicThemesTypeRepository strategicThemesTypeRepository;

	@Autowired
	private StrategicThemePriorityRepository strategicThemePriorityRepository;

	@Override
	public HashMap<String, Object> getDefaultCustomViewWorkFlow() throws Exception {
		List<WorkFlow> customViewWorkFlows = workFlowRepository.findAllByWorkflowType(EnumKendis.STRATEGIC_THEME.getCode());
		if (!PropertyValidator.isValid(customViewWorkFlows)) {
			customViewWorkFlows.add(createDefaultCustomViewWorkflow());
		}

		List<StrategicThemesType> themesTypes = strategicThemesTypeRepository.findAll();
		if (!PropertyValidator.isValid(themesTypes)) {
			themesTypes.addAll(createDefaultCustomViewTypes());
		}
		// At most one default type is expected. If none is flagged, a "Not Specified" default is
		// created so the response always carries one.
		Optional<StrategicThemesType> defaultType = themesTypes.stream()
				.filter(StrategicThemesType::getDefault)
				.findFirst();
		if (!defaultType.isPresent()) {
			StrategicThemesType newDefaultType = new StrategicThemesType();
			newDefaultType.setTitle("Not Specified");
			newDefaultType.setDefault(true);
			// The saved instance is kept because it holds the values assigned on persist, such as
			// the id.
			newDefaultType = strategicThemesTypeRepository.save(newDefaultType);
			themesTypes.add(newDefaultType);
		}

		List<StrategicThemePriority> themePriorities = strategicThemePriorityRepository.findAll();
		if (!PropertyValidator.isValid(themePriorities)) {
			themePriorities.addAll(createDefaultCustomViewPriorities());
		}
		// Only the first workflow of the strategic theme type is used, for both its statuses and
		// the response.
		List<Status> customViewStatuses = statusRepository.findByWorkFlow(customViewWorkFlows.get(0));
		HashMap<String, Object> response = new HashMap<String, Object>();
		// Types and priorities are sorted by sequence before they are returned. Stored order is
		// not relied on.
		themesTypes.sort(Comparator.comparing(StrategicThemesType::getSequence));
		themePriorities.sort(Comparator.comparing(StrategicThemePriority::getSequence));
		response.put("statuses", customViewStatuses);
		response.put("workflow", customViewWorkFlows.get(0));
		response.put("themeTypes", themesTypes);
		response.put("themePriorities", themePriorities);
		response.put("success", true);
		return response;
	}

	@Override
	public List<StrategicThemePriority> createDefaultCustomViewPriorities() throws Exception {
		// Priorities are created in this order, from "Critical" down to "Optional", and saved in
		// one batch call.
		List<StrategicThemePriority> themePriorities = Arrays.asList(
				createStrategicThemePriority("Critical"),
				createStrategicThemePriority("High"),
				createStrategicThemePriority("Medium"),
				createStrategicThemePriority("Low"),
				createStrategicThemePriority("Optional")
		);
		return strategicThemePriorityRepository.save(themePriorities);
	}

	private StrategicThemePriority createStrategicThemePriority(String title) {
		StrategicThemePriority priority = new StrategicThemePriority();
		priority.setTitle(title);
		return priority;
	}

	@Override
	public List<StrategicThemesType> createDefaultCustomViewTypes() throws Exception {
		// Only "Not Specified" is flagged as default, which keeps the single-default rule in
		// getDefaultCustomViewWorkFlow.
		List<StrategicThemesType> themesTypes = Arrays.asList(
				createStrategicThemeType("Not Specified", true),
				createStrategicThemeType("Growth & Expansion", false),
				createStrategicThemeType("Operational Efficiency", false),
				createStrategicThemeType("Customer Experience & Engagement", false),
				createStrategicThemeType("Technology & Innovation", false),
				createStrategicThemeType("Regulatory & Compliance", false),
				createStrategicThemeType("Sustainability & Social Impact", false)
		);
		return strategicThemesTypeRepository.save(themesTypes);
	}

	private StrategicThemesType createStrategicThemeType(String title, boolean isDefault) {
		StrategicThemesType type = new StrategicThemesType();
		type.setTitle(title);
		type.setDefault(isDefault);
		return type;
	}

	/**
	 * Strategic theme workflows enable the legacy theme flag, while the portfolio workflow
	 * disables it.
	 */
	public WorkFlow createDefaultCustomViewWorkflow() throws Exception {
		WorkFlow defaultScheme = new WorkFlow();

		defaultScheme.setTitle("Default Strategic Theme Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(EnumKendis.STRATEGIC_THEME.getCode());
		defaultScheme.setLegacyThemeEnabled(true);

		// The workflow is saved before the statuses are built, so each status references the
		// persisted workflow.
		defaultScheme = workFlowRepository.save(defaultScheme);

		List<Status> statuses = Arrays.asList(
				createStatus("ToDo", "Draft", defaultScheme),
				createStatus("ToDo", "Proposed", defaultScheme),
				createStatus("ToDo", "On Hold", defaultScheme),
				createStatus("InProgress", "In Progress", defaultScheme),
				createStatus("InProgress", "At Risk", defaultScheme),
				createStatus("Done", "Completed", defaultScheme),
				createStatus("Done", "Archived", defaultScheme)
		);

		statusRepository.save(statuses);
		return defaultScheme;
	}

	private Status createStatus(String category, String title, WorkFlow defaultScheme) {
		Status status = new Status();
		status.setCategory(category);
		status.setTitle(title);
		status.setArchive(false);
		status.setWorkFlow(defaultScheme);
		return status;
	}

	@Override
	public HashMap<String, Object> getDefaultPortfolioWorkFlow() throws Exception {
		List<WorkFlow> portfolioWorkFlows = workFlowRepository.findAllByWorkflowType(EnumKendis.PORTFOLIO.getCode());
		if (!PropertyValidator.isValid(portfolioWorkFlows)) {
			// The repository result is replaced with a new list holding only the freshly created
			// workflow.
			portfolioWorkFlows = new ArrayList<WorkFlow>();
			portfolioWorkFlows.add(createDefaultPortfolioWorkflow());
		}

		List<Status> portfolioStatuses = statusRepository.findByWorkFlow(portfolioWorkFlows.get(0));
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("statuses", portfolioStatuses);
		response.put("workflow", portfolioWorkFlows.get(0));
		response.put("success", true);
		return response;
	}

	public WorkFlow createDefaultPortfolioWorkflow() throws Exception {
		WorkFlow defaultScheme = new WorkFlow();

		defaultScheme.setTitle("Default Portfolio Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(EnumKendis.PORTFOLIO.getCode());
		defaultScheme.setLegacyThemeEnabled(false);

		defaultScheme = workFlowRepository.save(defaultScheme);

		List<Status> statuses = Arrays.asList(
				createStatus("ToDo", "Planning", defaultScheme),
				createStatus("ToDo", "Draft", defaultScheme),
				createStatus("InProgress", "Active", defaultScheme),
				createStatus("InProgress", "At Risk", defaultScheme),
				createStatus("Done", "Completed", defaultScheme),
				createStatus("Done", "Archived", defaultScheme)
		);

		statusRepository.save(statuses);
		return defaultScheme;
	}

	/**
	 * Returns every BaseItemLink document whose baseItemId equals the given id. The empty list is
	 * replaced by the query result.
	 */
	public List<BaseItemLink> findByBaseItemId(String objectiveId) {
		List<BaseItemLink> baseItemLinks = new ArrayList<BaseItemLink>();
		Query query = new Query();
		query.addCriteria(Criteria.where("baseItemId").is(objectiveId));
		baseItemLinks = mongoTemplate.find(query, BaseItemLink.class);
		return baseItemLinks;
	}

	@Override
	public List<BaseItem> updateObjectiveGroupsByIds(HashMap<String, String> requestBody) {
		HashMap<String, Object> pushJson = new HashMap<String, Object>();
		HashMap<String, Object> pushMeta = new HashMap<String, Object>();
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// The same PushInclusionStrategy filters fields in both directions, parsing metaMap and
		// writing it back.
		Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
				.addDeserializationExclusionStrategy(new PushInclusionStrategy())
				.create();
		ObjectMapper mapper = new ObjectMapper();
		// The anonymous subclass captures the generic map type, so Gson can build a
		// HashMap<String, Object> from the JSON.
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		String fromGroupId = requestBody.get("fromId");
		String toGroupId = requestBody.get("toId");
		String objId = requestBody.get("objectiveId");
		String metaMap = requestBody.get("metaMap");
		// metaMap is optional. Without it pushMeta stays empty and no metaMap is added to the
		// push.
		if (PropertyValidator.isValid(metaMap)) {
			pushMeta = gson.fromJson(metaMap, T.getType());
		}
		List<BaseItem> updatedGroups = new ArrayList<BaseItem>();
		BaseItem fromGroup = baseItemRepository.findOne(fromGroupId);
		BaseItem toGroup = baseItemRepository.findOne(toGroupId);
		BaseItemLink movedObj = new BaseItemLink();
		if (PropertyValidator.isValid(fromGroup)) {
			// The loop does not break, so if several links match the objective id, the last one is
			// moved.
			for (BaseItemLink baseItemLink : fromGroup.getBaseItemLinks()) {
				if (PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getBaseItemId())
						&& baseItemLink.getBaseItemId().equals(objId)) {
					movedObj = baseItemLink;
				}
			}
		}
		fromGroup.getBaseItemLinks().remove(movedObj);
		toGroup.getBaseItemLinks().add(movedObj);
		baseItemRepository.save(fromGroup);
		baseItemRepository.save(toGroup);
		List<String> groupIds = new ArrayList<String>();
		groupIds.add(fromGroupId);
		groupIds.add(toGroupId);
		// The two groups are reloaded after saving, so the caller gets the stored state rather
		// than the in-memory objects.
		updatedGroups = baseItemRepository.findByIdIn(groupIds);
		dataMap.put("fromGroup", fromGroup);
		dataMap.put("toGroup", toGroup);
		dataMap.put("movedObjId", objId);

		if (!pushMeta.isEmpty()) {
			// Any "event" value sent in metaMap is overwritten with the NEW_OBJECTIVES code.
			pushMeta.put("event", EnumKendis.NEW_OBJECTIVES.getCode());
			pushJson.put("metaMap", gson.toJson(pushMeta));
		}
		// The push message carries the saved groups and the moved objective id under "data".
		pushJson.put("push", "Self");
		pushJson.put("action", "updateObjectiveGroups");
		pushJson.put("data", dataMap);
		// If serialization fails, the error is only logged. The push is skipped, but the saved
		// groups are still returned.
		try {
			PushSender.sendMsg(mapper.writeValueAsString(pushJson));
		} catch (JsonProcessingException e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
		}
		return updatedGroups;
	}

	@Override
	public List<BaseItem> getObjectivesList(String sessionId) {
		List<BaseItem> objectiveGroupList = fetchObjectives(false, sessionId, true, null, null,false, null, null);
		return objectiveGroupList;
	}

}
