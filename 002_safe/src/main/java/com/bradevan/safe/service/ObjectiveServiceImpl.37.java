package com.bradevan.safe.service;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.StatsExclusion;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TimeSeriesSyncStatus;
import com.bradevan.safe.persistence.entity.TimeSeriesSyncStatusRepository;
import com.bradevan.safe.persistence.projections.BaseItemProjectionBaseItemLinks;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.StatsExclusionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TimeSeriesRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.TimeSeriesUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * 
 * This class represents service layer for all APIs related to objectives
 *
 */

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private ModuleConfigurationRepository objectiveMenuPermissionsRepository;

	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;

	@Autowired
	private StatsExclusionRepository statsExclusionRepository;
	
	@Autowired
	private TimeSeriesRepository timeSeriesRepository;
	
	@Autowired
	private TimeSeriesSyncStatusRepository timeSeriesSyncStatusRepository;


	@Override
	public HashMap<String, Object> calculateObjectiveGroupsCompletionForPiBoard(HashMap<String, Object> requestBody)
			throws Exception {

		HashMap<String, Object> response = new HashMap<String, Object>();
		HashMap<String, Double> completionById = new HashMap<String, Double>();
		List<String> okrLinkedObjectivesIdsMap = new ArrayList<>();
		List<HashMap<String, String>> okrWeightsList = new ArrayList<HashMap<String, String>>();
		List<HashMap<String, String>> groupWeightsList = new ArrayList<HashMap<String, String>>();
		Double completion = 0.0;
		Double objLinkedOkrCompletion = 0.0;
		Double groupCompletion = 0.0;
		Boolean isItemLinked = false;
		Double objCompletion = 0.0;
		Double valueOfX = 1.0;
		String sessionId = (String) requestBody.get("sessionId");
		String completionCriteria = (String) requestBody.get("completionCriteria");
		List<BaseItem> objectiveGroups = getObjectivesList(sessionId);

		List<Object> groupIds = new ArrayList<Object>();
		for (BaseItem group : objectiveGroups) {
			groupIds.add(group.getId());

			if (PropertyValidator.isValid(group.getBaseItemList())) {
				for (BaseItem obj : group.getBaseItemList()) {
					if (PropertyValidator.isValid(obj.getBaseItemList())) {
						for (BaseItem okr : obj.getBaseItemList()) {
							if (PropertyValidator.isValid(okr.getBaseItemLinks())) {
								for (BaseItemLink link : okr.getBaseItemLinks()) {
									if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())) {
										okrLinkedObjectivesIdsMap.add(link.getBaseItemId());
									}
								}
							}
						}
					}
				}
			}
		}

		getOkrProgressCriteriaGroupFields();

		HashMap<String, String> itemIdsMap = new HashMap<>();
		HashMap<String, Object> calculationCounts = null;
		ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository
				.findOneBySessionId(sessionId);
		Boolean isOkrEnabled = false;
		if (PropertyValidator.isValid(objectiveMenuPermission)) {
			isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
		}

		Map<String, Team> objTeamsMap = new HashMap<String, Team>();
		Team objectiveTeam = null;
		List<Team> objectiveTeams;
		if (PropertyValidator.isValid(completionCriteria)
				&& (completionCriteria.equals("TEAM_STORY_STATUS") || completionCriteria.equals("TEAM_STORY_ESTIMATE"))
				|| !PropertyValidator.isValid(completionCriteria)) {
			List<String> teamIds = new ArrayList<String>();

			for (BaseItem group : objectiveGroups) {
				List<BaseItemLink> grpBaseItemLinks = group.getBaseItemLinks();
				if (grpBaseItemLinks.size() > 0 && PropertyValidator.isValid(grpBaseItemLinks.get(0).getTeamId()))
					teamIds.add(grpBaseItemLinks.get(0).getTeamId());
			}
			objectiveTeams = new ArrayList<Team>();

			objectiveTeams = teamRepository.findByIdIn(teamIds);
			for (Team team : objectiveTeams)
				objTeamsMap.put(team.getId(), team);
		}

		StatsExclusion statsExclusion = statsExclusionRepository.findBySessionIdAndViewType(sessionId,
				"Objectives");
		Map<String, Object> excludedItems = null;

		if (PropertyValidator.isValid(statsExclusion)) {
			excludedItems = statsExclusion.getExcludedItems();
		}

		for (BaseItem group : objectiveGroups) {

			if (PropertyValidator.isValid(group.getBaseItemList())) {
				// removing uncommitted data at time of calculation
				if (objectiveMenuPermission.getUnCommittedEnabled() != true) {
					List<BaseItem> objList = group.getBaseItemList();
					Map<String, Boolean> uncommittedObjById = new HashMap<String, Boolean>();
					for (int i = objList.size() - 1; i >= 0; i--) {
						if (objList.get(i).getType().equals("Objective-Uncommitted")) {
							uncommittedObjById.put(objList.get(i).getId(), true);
							objList.remove(i);
						}
					}
					if (!uncommittedObjById.isEmpty()) {
						group.setBaseItemList(objList);
						List<BaseItemLink> links = group.getBaseItemLinks();
						for (int i = links.size() - 1; i >= 0; i--) {
							if (uncommittedObjById.containsKey(links.get(i).getBaseItemId()) == true) {
								links.remove(i);
							}
						}
						group.setBaseItemLinks(links);
					}
				}
				groupWeightsList.clear();
				groupWeightsList = getWeightsListOfObjectiveOrGroup(group, false);
				Double valueOfXForGroup = calculateValueOfSingleX(groupWeightsList);

				calculationCounts = new HashMap<String, Object>();
				groupCompletion = 0.0;
				objectiveTeam = null;
				if (PropertyValidator.isValid(group.getBaseItemLinks().get(0).getTeamId()))
					objectiveTeam = objTeamsMap.get(group.getBaseItemLinks().get(0).getTeamId());
				for (BaseItem _obj : group.getBaseItemList()) {
					HashMap<String, String> groupTempMap = new HashMap<String, String>();
					for (HashMap<String, String> groupWeightMap : groupWeightsList) {
						if (groupWeightMap.get("baseItemId").equals(_obj.getId())) {
							groupTempMap = groupWeightMap;
						}
					}
					okrWeightsList.clear();
					isItemLinked = PropertyValidator.isValid(_obj.getLinkedItems()) ? true : false;
					okrWeightsList = getWeightsListOfObjectiveOrGroup(_obj, isItemLinked);

					completion = 0.0;
					objCompletion = 0.0;
					objLinkedOkrCompletion = 0.0;
					valueOfX = 1.0;
					if (PropertyValidator.isValid(completionCriteria)) {
						HashMap<String, Object> calculationData = calculateCompletion(_obj, false,
								completionCriteria, objectiveTeam, null, null, excludedItems);
						objCompletion = (Double) calculationData.get("completion");
						for (Map.Entry<String, Object> set : calculationData.entrySet()) {
							if (!set.getKey().equals("completion")) {

								Double sum = (Double) calculationCounts.getOrDefault(set.getKey(), 0.0)
										+ (Double) set.getValue();
								calculationCounts.put(set.getKey(), sum);
							}
						}
					} else {
						valueOfX = calculateValueOfSingleX(okrWeightsList);
						HashMap<String, Object> calculationData = calculateCompletion(_obj, false,
								completionCriteria, objectiveTeam, null, null, excludedItems);
						objCompletion = (Double) calculationData.get("completion")
								* (_obj.getLinkedCardWeights() * valueOfX / 100);
					}
					if (PropertyValidator.isValid(_obj.getBaseItemList())) {
						for (BaseItem okr : _obj.getBaseItemList()) {
							HashMap<String, Object> calculationData = calculateCompletion(okr, false, null, null,
									null, null, excludedItems);
							Double okrCompletion = calculateOkrCompletion(okr, false,
									(Double) calculationData.get("completion"), okrWeightsList, excludedItems);

							HashMap<String, String> tempMap = new HashMap<String, String>();
							for (HashMap<String, String> okrWeightMap : okrWeightsList) {
								if (okrWeightMap.get("baseItemId").equals(okr.getId())) {
									tempMap = okrWeightMap;
								}
							}
							if (PropertyValidator.isValid(tempMap)) {
								objLinkedOkrCompletion = objLinkedOkrCompletion + okrCompletion
										* (Double.parseDouble(tempMap.get("weightage")) * valueOfX / 100);
							}
						}
						for (BaseItem okr : _obj.getBaseItemList()) {
							if (!PropertyValidator.isValid(completionCriteria)) {
								completion = objCompletion + objLinkedOkrCompletion;
							} else {
								completion = objCompletion;
							}
							completion = (double) Math.round(completion * 100) / 100;
						}
						completionById.put(_obj.getId(), completion);
					} else {
						completion = objCompletion;
						completion = (double) Math.round(completion * 100) / 100;
						completionById.put(_obj.getId(), completion);
					}
					if (!PropertyValidator.isValid(completionCriteria)) {
						groupCompletion = groupCompletion + completion
								* (Double.parseDouble(groupTempMap.get("weightage")) * valueOfXForGroup / 100);
					}
				}
				if (PropertyValidator.isValid(completionCriteria)) {
					groupCompletion = calculateCompletionOnOldFormulas(calculationCounts, completionCriteria);
				}
				completionById.put(group.getId(), (double) Math.round(groupCompletion * 100) / 100);
			}
		}

		response.put("completionById", completionById);

		return response;
	}

	/**
	 * updates the sequence of BaseItemLink
	 * 
	 * @param requestBody,
	 *            contains baseItemLinkId,sequence
	 * @return Response with updated BaseItemLink
	 * @throws Exception
	 */
	@Override
	public HashMap<String, Object> updateBaseItemLinkSequence(HashMap<String, Object> requestBody) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		String baseItemLinkId = "";

		if (requestBody.containsKey("baseItemLinkId")) {
			baseItemLinkId = (String) requestBody.get("baseItemLinkId");
		}
		Object sequenceObj = requestBody.get("sequence");
		Double sequence = null;
		if (sequenceObj instanceof Long) {
			sequence = ((Long) sequenceObj).doubleValue();
		} else if (sequenceObj instanceof Double) {
			sequence = (Double) sequenceObj;
		} else if (sequenceObj instanceof Integer) {
			sequence = ((Integer) sequenceObj).doubleValue();
		}

		if (PropertyValidator.isValid(baseItemLinkId) && PropertyValidator.isValid(sequence)) {
			BaseItemLink baseItemLink = baseItemLinkRepository.findById(baseItemLinkId);
			if (PropertyValidator.isValid(baseItemLink)) {
				baseItemLink.setSequence(sequence);
				BaseItemLink saved = baseItemLinkRepository.save(baseItemLink);
				response.put("baseItemLink", saved);
			}
		}
		return response;
	}
	
	/**
	 * saves Objectives generated by ai
	 *
	 * @param requestBody,lists of objectives
	 * @return Response with saved objectives
	 * @throws Exception
	 */
	@Override
	public HashMap<String, Object> saveObjectivesByAi(HashMap<String, Object> requestBody) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		HashMap<String, Object> response = new HashMap<String, Object>();
		List<BaseItem> objectives = new ArrayList<>();
		if (requestBody.containsKey("objectives")) {
			objectives = mapper.convertValue(requestBody.get("objectives"), new TypeReference<List<BaseItem>>() {
			});
		}
		if (PropertyValidator.isValid(objectives)) {
			for (BaseItem obj : objectives) {
				if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
					List<BaseItemLink> newImpedimentContainers = baseItemLinkRepository
							.save(obj.getBaseItemLinks());

					obj.setBaseItemLinks(newImpedimentContainers);
				}

				if (obj.getType().toLowerCase().contains(EnumKendis.OBJECTIVE.name().toLowerCase())) {
					obj.setKey(customRepositoryImpl.generateKey(EnumKendis.OBJECTIVE.getCode()));
				}
			}
			List<BaseItem> savedObjectives = baseItemRepository.save(objectives);

			savedObjectives.forEach(obj1 -> fetchLinkedItems(obj1, obj1.getBaseItemLinks()));

			response.put("savedObjectives", savedObjectives);
		}
		return response;
	}
	
	/**
	 * 
	 * This method will return map of calculated completion of okrs to be shown on graph
	 * 
	 * @param requestStr
	 * @return Map<String, Object>
	 * @throws Exception
	 * 
	 */
	@Override
	public Map<String, Object> createDataForOKRsProgress(Map<String,Object> requestStr) throws Exception{

		Map<String, Object> resultMap = new HashMap<String, Object>();

		// extract the given params
		String radioTypeSelection = "";
		String interval = "";
		String okrSelection = "";
		Date startDate = null;
		Date endDate = null;
		String criteriaCalculation = "";
		String completionCriteria = "";
		String objCompletionCriteria = "";
		String sessionBoardId = "";
		String sessionId = "";
		Map<String,Object> excludeItemsData = null;

		List<String> groupIds = new ArrayList<String>();
		boolean isPiView = false;
		boolean isOkrEnabled = false;
		boolean unCommittedObjectivesEnabled = true;
		boolean isArtView = false;
		if(PropertyValidator.isValid(requestStr.get("interval")))
			interval = (String) requestStr.get("interval");

		if (PropertyValidator.isValid(requestStr.get("radioTypeSelection")))
			radioTypeSelection = (String) requestStr.get("radioTypeSelection");

		if (PropertyValidator.isValid(requestStr.get("okrSelection")))
			okrSelection = (String) requestStr.get("okrSelection");

		if(PropertyValidator.isValid(requestStr.get("interval")))
			interval = (String) requestStr.get("interval");

		if(PropertyValidator.isValid(requestStr.get("criteriaCalculation")))
			criteriaCalculation = (String) requestStr.get("criteriaCalculation");

		if(PropertyValidator.isValid(requestStr.get("objCompletionCriteria")))
			objCompletionCriteria = (String) requestStr.get("objCompletionCriteria");

		if(PropertyValidator.isValid(requestStr.get("sessionBoardId")))
			sessionBoardId = (String) requestStr.get("sessionBoardId");

		if(PropertyValidator.isValid(requestStr.get("sessionId")))
			sessionId = (String) requestStr.get("sessionId");

		if(PropertyValidator.isValid(requestStr.get("groupIds")))
			groupIds = (List<String>) requestStr.get("groupIds");

		if(PropertyValidator.isValid(requestStr.get("isPiView")))
			isPiView = (boolean) requestStr.get("isPiView");

		if(PropertyValidator.isValid(requestStr.get("isOkrEnabled")))
			isOkrEnabled = (boolean) requestStr.get("isOkrEnabled");

		if(PropertyValidator.isValid(requestStr.get("isArtView")))
			isArtView = (boolean) requestStr.get("isArtView");

		if(PropertyValidator.isValid(requestStr.get("unCommittedObjectivesEnabled")))
			unCommittedObjectivesEnabled = (boolean) requestStr.get("unCommittedObjectivesEnabled");

		// Extracting the start date and end date
		// Check if the start date is present.
		if (PropertyValidator.isValid(requestStr.get("startDate"))) {

			String dateString = (String) requestStr.get("startDate");
			LocalDate localDate = LocalDate.parse(dateString);

			// Set the start of the day
			LocalDateTime dateTimeAtEndOfPreviousDay = localDate.atTime(LocalTime.MIN);

			// Convert to Date 
			startDate = Date.from(dateTimeAtEndOfPreviousDay.atZone(ZoneId.systemDefault()).toInstant());
		}

		// Check if the end date is present.
		if (PropertyValidator.isValid(requestStr.get("endDate"))) {

			//Retrieve the end date string from the request string
			String dateString = (String) requestStr.get("endDate");

			// Parse the date string to a LocalDate object
			LocalDate localDate = LocalDate.parse(dateString);

			// Set the time part of the date to the end of the day
			LocalDateTime dateTimeAtEndOfCurrentDay = localDate.atTime(LocalTime.MAX);

			// Convert LocalDateTime to Date and assign it to endDate
			endDate = Date.from(dateTimeAtEndOfCurrentDay.atZone(ZoneId.systemDefault()).toInstant());
		}

		// extract the excluded items from the request
		if(PropertyValidator.isValid(requestStr.get("excludeItemsData"))) {
			excludeItemsData = (Map<String, Object>) requestStr.get("excludeItemsData");
		}

		Date today = new Date();

		// Validate the provided start and end dates.
		// Ensure that both dates are valid, and the end date is not before the start date,
		// and the start date is not in the future.
		if (PropertyValidator.isValid(startDate) && PropertyValidator.isValid(endDate)
				&& !endDate.before(startDate) && !startDate.after(today)) {

			// Get the logged-in user's tenant from the user context
			String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();

			// Retrieve the TimeSeriesSyncStatus for base items based on the tenant
			TimeSeriesSyncStatus baseItemSyncStatus = timeSeriesSyncStatusRepository.findByItemTypeAndTenant("baseItem", tenant);

			Date syncDate = null;

			// Check if the sync status for base items is available
			if(null != baseItemSyncStatus) {
				// Retrieve the creation date from the sync status
				syncDate = baseItemSyncStatus.getCreatedOn();

				// Check if the provided start and end dates are within the range of sync status date
				if(startDate.before(syncDate) && endDate.after(syncDate)) {
					// Update the start date to the sync date
					startDate = syncDate;
				}
			}else {
				syncDate = startDate;
			}

			// retrieve all values of dates dividing  into start and end dates based on the interval
			TimeSeriesUtils timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
			List<Date> intervalDates = timeSeriesUtils.divideIntervals(startDate, endDate, interval);
			startDate = intervalDates.get(0);
			endDate = intervalDates.get(intervalDates.size() - 1);

			// will give all baseitems values that are created between the particular period 
			// consists of both error case get and keys and baseitem entity for each day of period
			Map<String, Object> timeSeriesDataMap = timeSeriesRepository.getBacklogItemTimeSeriesWithLevel(interval, okrSelection,
					startDate, endDate, criteriaCalculation, groupIds, intervalDates, isPiView, isOkrEnabled, 
					excludeItemsData, unCommittedObjectivesEnabled,syncDate,sessionBoardId, sessionId,isArtView);

			// retrieve the daywise base item data from the timeSeriesDataMap to calculate the outcome
			Map<Date, Map<String, BaseItem>> itemData = (Map<Date, Map<String, BaseItem>>) timeSeriesDataMap.get("datedBaseItemsMap");

			// check a error case
			if (timeSeriesDataMap.containsKey("errorCase")) {
				boolean errorCase = (boolean) timeSeriesDataMap.get("errorCase");
				if (errorCase) {
					resultMap.put("errorCase", errorCase);
					return resultMap;
				}
			}

			// This method will give progress data of Base Items
			// with static values for OKR progress graph, consisting okr Calculated Values as per criteria
			Map<String, Object> progressMap = timeSeriesRepository.calculateProgressForOKRs(itemData, okrSelection, completionCriteria,
					criteriaCalculation, objCompletionCriteria, isPiView,isOkrEnabled,
					excludeItemsData);

			
			resultMap = timeSeriesRepository.getItemsForOKRProgress(progressMap, interval, intervalDates, radioTypeSelection);

			// retrieve the itemsKeys from the timeSeriesDataMap
			Map<String, String> itemIds = (Map<String, String>) timeSeriesDataMap.get("itemKeys");

			// retrieve the itemsTitles from the timeSeriesDataMap
			Map<String, String> itemTitles = (Map<String, String>) timeSeriesDataMap.get("itemTitles");

			// set error case false to resultMap
			resultMap.put("errorCase", false);

			// set item keys to the resultMap
			resultMap.put("itemIdsMap", itemIds);

			// set item titles to the resultMap
			resultMap.put("itemTitlesMap", itemTitles);

			// set progress data to resultMap
			resultMap.put("progress", progressMap);

			// set intervals to resultMap
			resultMap.put("intervals", interval);

		} else {

			// if error cases satisfied set error boolean to true
			resultMap.put("errorCase", true);
		}
		return resultMap;
	}
	
	
	/**
	 * This method will return map of objective grouId and its linked objectives count
	 * 
	 * @param groupIds
	 * @return HashMap<String, Integer> (GroupId, LinkedObjectivesCount)
	 * 
	 * @throws Exception
	 */
	@Override
	public HashMap<String, Integer> getObjectiveGroupLinkedObjectivesCount(List<String> groupIds) throws Exception {
		HashMap<String, Integer> groupLinkedObjectivesCount = new HashMap<String, Integer>();
		List<BaseItemProjectionBaseItemLinks> objectiveGroups = baseItemRepository.findByIdIn(groupIds, BaseItemProjectionBaseItemLinks.class);
		for(BaseItemProjectionBaseItemLinks group : objectiveGroups) {
			int count = 0;
			if(PropertyValidator.isValid(group.getBaseItemLinks())) {
				for(BaseItemLink obj : group.getBaseItemLinks()) {
					if(PropertyValidator.isValid(obj.getLinkType()) && obj.getLinkType().equals(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode())) {
						if(!obj.isArchive()) {
							count += 1;
						}
					}
				}
			}
			groupLinkedObjectivesCount.put(group.getId(), count);
		}
		return groupLinkedObjectivesCount;
	}
}
