package com.bradevan.safe.persistence.repository;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.TimeSeriesUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesRepositoryImpl.class);

	private final MongoTemplate mongoTemplate;
	private final StatusRepository statusRepository;
	private final BaseItemRepository baseItemRepository;
	private final TeamRepository teamRepository;
	private final ObjectiveCustomViewRepository objectiveCustomViewRepository;

	TimeSeriesUtils timeSeriesUtils;

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getBacklogItemTimeSeriesWithLevel(String interval, String okrFilter,
			Date startDate, Date endDate, String criteriaCalculation, List<String> groupIds,
			List<Date> intervalDates, boolean isPiView, boolean isOkrEnabled,
			Map<String, Object> excludeItemsData, boolean unCommittedObjectivesEnabled, Date syncDate, String sessionBoardId,
			String sessionId,boolean isArtView) throws Exception {

		LOGGER.info("Going to build objective group n-th level hierarchy with start date :{} and end date :{}", startDate,
				endDate);
		Date start = new Date();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String baseItemCollection = "baseItemTimeSeries";
		String backlogItemCollection = "backlogItemTimeSeries";

		if (isPiView) {
			backlogItemCollection = "itemTimeSeries";
		}

		Map<String, String> itemKeys = new HashMap<String, String>();
		Map<String, String> itemTitles = new HashMap<String, String>();

		try {
			String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
			timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
			Calendar cal = Calendar.getInstance();
			cal.setTime(endDate);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 59);
			endDate = cal.getTime();

			cal.setTime(syncDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			syncDate = cal.getTime();
			
			cal.setTime(startDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			startDate = cal.getTime();

			// Both range queries need whole days: startDate and syncDate are cut to midnight and
			// endDate is moved to 23:59:59 of its day, all in the JVM's default time zone. For
			// example, an endDate of 10:15 still matches events logged at 22:00 that day.
			BasicDBObject query = new BasicDBObject("$and", Arrays.asList(
					new BasicDBObject("itemId", new BasicDBObject("$in", groupIds)),
					new BasicDBObject("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate)),
					new BasicDBObject("meta.tenant", tenant),
					new BasicDBObject("changes.archive", new BasicDBObject("$ne", true)),
					new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));

					// This finds logs from after midnight of the sync day up to just before
					// startDate, so groups whose last change came before the range are still
					// included. The bound is exclusive, so an event exactly at syncDate's midnight
					// is not matched.
					BasicDBObject queryEarliest = new BasicDBObject("$and", Arrays.asList(
							new BasicDBObject("itemId", new BasicDBObject("$in", groupIds)),
							new BasicDBObject("eventTime", new BasicDBObject("$lt", startDate).append("$gt", syncDate)),
							new BasicDBObject("meta.tenant", tenant),
							new BasicDBObject("changes.archive", new BasicDBObject("$ne", true)),
							new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));
			
			List<BaseItem> mappedObjGrps = timeSeriesUtils.fetchBaseItems(queryEarliest, baseItemCollection, false, -1);
			// The list holds the before-range logs first, then the in-range logs.
			mappedObjGrps.addAll(timeSeriesUtils.fetchBaseItems(query, baseItemCollection, true, 1));

			if (mappedObjGrps.isEmpty()) {
				LOGGER.info("No objective group found, returning.");
				resultMap.put("errorCase", true);
				return resultMap;
			}

			LOGGER.info("Objective groups of size: {} found", mappedObjGrps.size());
			Map<Date, Map<String, BaseItem>> datedObjGrpsMap = timeSeriesUtils.mapBaseItemLogsToDates(mappedObjGrps,
					intervalDates, interval);

			Set<String> objectiveIdsList = new HashSet<>();
			Set<String> objectiveGroupIds = new HashSet<>();

			for (BaseItem baseItem : mappedObjGrps) {
				// Child objective ids are gathered from every log, including archived links.
				// Archived links are dropped later, when objectives are attached for each date.
				objectiveIdsList.addAll(baseItem.getBaseItemLinks().stream()
						.filter(l -> EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equalsIgnoreCase(l.getLinkType()))
						.map(BaseItemLink::getBaseItemId).distinct().collect(Collectors.toList()));
				// When an id has several logs, the title from the last log in the list wins.
				// itemKeys keeps this title, while itemTitles may be replaced below by a view or
				// team title.
				itemKeys.put(baseItem.getId(), baseItem.getTitle());
				itemTitles.put(baseItem.getId(), baseItem.getTitle());
				objectiveGroupIds.add(baseItem.getId());
			}
			
			if(isArtView) {
				List<BaseItem> groups = baseItemRepository.findByIdIn(new ArrayList<>(objectiveGroupIds));
				
				// Only groups with a valid linked custom view take part. If several groups link
				// the same view, only the one kept by the merge is retitled.
				Map<String, BaseItem> cvGroupMap = groups.stream()
				        .filter(grp -> PropertyValidator.isValid(grp.getLinkedCustomView()))
				        .collect(Collectors.toMap(BaseItem::getLinkedCustomView, grp -> grp, (existing, duplicate) -> duplicate)); // Keep latest grp

				if (!cvGroupMap.isEmpty()) {
				    List<ObjectiveCustomView> views = objectiveCustomViewRepository.findAllByIdIn(new ArrayList<>(cvGroupMap.keySet()));
				    
				    // Filter valid views and create a Map for quick lookup
				    Map<String, ObjectiveCustomView> viewMap = views.stream()
				        .filter(PropertyValidator::isValid)
				        .collect(Collectors.toMap(BaseEntity::getId, view -> view));

				    // Iterate through the map and update the itemTitles
				    cvGroupMap.forEach((viewId, cvGroup) -> {
				        ObjectiveCustomView linkedView = viewMap.get(viewId);
				        if (linkedView != null) {
				            itemTitles.put(cvGroup.getId(), linkedView.getTitle());
				        }
				    });
				}

			}

			if (isPiView) {
				Set<String> teamIds = new HashSet<>();
				Map<String, String> groupWithTeamMap = new HashMap<>();

				List<BaseItem> objectiveGroups = baseItemRepository.findByIdIn(groupIds);

				// This uses the requested groupIds, not just the groups found in the logs. If a
				// group has several session links, the team of the last one wins.
				for (BaseItem objGroup : objectiveGroups) {
					for (BaseItemLink link : objGroup.getBaseItemLinks()) {
						if (EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
								&& PropertyValidator.isValid(link.getLinkType())) {
							String teamId = link.getTeamId();
							teamIds.add(teamId);
							groupWithTeamMap.put(objGroup.getId(), teamId);
						}
					}
				}

				if (PropertyValidator.isValid(teamIds)) {
					Map<String, Team> teamsMap = new HashMap<>();

					List<Team> allTeams = teamRepository.findByIdIn(new ArrayList<>(teamIds));

					for (Team team : allTeams) {
						teamsMap.put(team.getId(), team);
					}
					
					// Set title for objective groups as the team name
					for (String groupId : itemKeys.keySet()) {
						// A group without a session link maps to a null team and keeps its own
						// title.
						String teamId = groupWithTeamMap.get(groupId);
						Team team = teamsMap.get(teamId);
						if (PropertyValidator.isValid(team)) {
							itemTitles.put(groupId, team.getTitle());
						}
					}
				}
			}

			if (!objectiveIdsList.isEmpty()) {
				
				BasicDBObject objQuery = new BasicDBObject("$and",
						Arrays.asList(new BasicDBObject("itemId", new BasicDBObject("$in", objectiveIdsList)),
								new BasicDBObject("eventTime",
										new BasicDBObject("$gte", startDate).append("$lte", endDate)),
								new BasicDBObject("meta.tenant", tenant),
								new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));

				
				BasicDBObject objQueryEarliest = new BasicDBObject("$and",
						Arrays.asList(new BasicDBObject("itemId", new BasicDBObject("$in", objectiveIdsList)),
								new BasicDBObject("eventTime",
										new BasicDBObject("$lt", startDate).append("$gt", syncDate)),
								new BasicDBObject("meta.tenant", tenant),
								new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));

				List<BaseItem> mappedObjs = timeSeriesUtils.fetchBaseItems(objQueryEarliest, baseItemCollection, false,
						-1);
				mappedObjs.addAll(timeSeriesUtils.fetchBaseItems(objQuery, baseItemCollection, true, 1));

				// Uncommitted objectives are found from the current baseItem documents, not from
				// the logs, and all of their logs are removed. Every objective id must be a valid
				// ObjectId hex string, or the ObjectId constructor throws.
				if (!unCommittedObjectivesEnabled) {
					Set<String> unCommittedObjectives = new HashSet<>();

					DBCollection collection = mongoTemplate.getCollection("baseItem");
					List<ObjectId> objectIds = objectiveIdsList.stream().map(ObjectId::new)
							.collect(Collectors.toList());
					BasicDBObject queryObj = new BasicDBObject("_id", new BasicDBObject("$in", objectIds));
					DBCursor cursor = collection.find(queryObj);

					while (((Cursor) cursor).hasNext()) {
						DBObject dbObject = (DBObject) ((Cursor) cursor).next();
						String type = (String) dbObject.get("type");
						if ("Objective-Uncommitted".equalsIgnoreCase(type)) {
							ObjectId objectiveId = (ObjectId) dbObject.get("_id");
							unCommittedObjectives.add(objectiveId.toString());
						}
					}

					List<BaseItem> filteredObjs = mappedObjs.stream()
							.filter(o -> !unCommittedObjectives.contains(o.getId())).collect(Collectors.toList());

					mappedObjs = filteredObjs;
				}

				// With "current", every log of an objective takes the completion criteria of its
				// log with the latest createdOn. A later change to the criteria therefore applies
				// to every interval.
				if ("current".equalsIgnoreCase(criteriaCalculation)) {
					Map<String, List<BaseItem>> groupedById = mappedObjs.stream()
							.collect(Collectors.groupingBy(BaseEntity::getId));

					for (List<BaseItem> group : groupedById.values()) {
						BaseItem latestItem = group.stream().max(Comparator.comparing(BaseEntity::getCreatedOn))
								.orElse(null);

						if (latestItem != null) {
							String latestCompletionCriteria = latestItem.getCompletionCriteria();

							for (BaseItem item : group) {
								item.setCompletionCriteria(latestCompletionCriteria);
							}
						}
					}
				}

				List<Fields> fields = new ArrayList<>();

				Map<Date, Map<String, BaseItem>> datedObjectivesMap = timeSeriesUtils.fetchObjectivesCompleteData(
						mappedObjs, itemKeys, itemTitles, baseItemCollection, backlogItemCollection, intervalDates, interval,
						criteriaCalculation, tenant, startDate, endDate, isPiView, fields, isOkrEnabled,
						excludeItemsData, syncDate, sessionBoardId, sessionId);

				// Dates missing from either map are skipped. An objective is attached to a group
				// only if the group's link to it is not archived and the objective has an active
				// session or ART link.
				datedObjectivesMap.forEach((key, value) -> {
					if (null == value || null == datedObjGrpsMap.get(key)) {
						return;
					}

					for (BaseItem item : datedObjGrpsMap.get(key).values()) {
						for (BaseItemLink link : item.getBaseItemLinks()) {

							if (EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
									&& !link.isArchive() && PropertyValidator.isValid(link.getBaseItemId())) {

								String baseItemId = link.getBaseItemId();

								if (value.containsKey(baseItemId)) {
									BaseItem objective = value.get(baseItemId);

									for (BaseItemLink objLink : objective.getBaseItemLinks()) {
										if( (EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equalsIgnoreCase(objLink.getLinkType())
											|| EnumKendis.ART_LINK_OBJECTIVE.getCode().equalsIgnoreCase(objLink.getLinkType()) )
											&& !objLink.isArchive()) {
											item.getBaseItemsMap().put(value.get(baseItemId).getId(),
													value.get(baseItemId));
										}
									}

								}
							}
						}
					}
				});
			}

			// On success the map holds these three keys; "errorCase" is set only when no group log
			// is found.
			resultMap.put("datedBaseItemsMap", datedObjGrpsMap);
			resultMap.put("itemKeys", itemKeys);
			resultMap.put("itemTitles", itemTitles);

			Date end = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("\t\tProcessing Time : " + (end.getTime() - start.getTime()));
			LOGGER.info("==================================================");

			return resultMap;

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			throw ex;
		}
	}

	/**
	 * Progress is built per date and then per group, and every group and objective id seen is
	 * collected in allItemIds.
	 */
	@Override
	public Map<String, Object> calculateProgressForOKRs(Map<Date, Map<String, BaseItem>> datedBaseItemMap,
			String okrSelection, String criteria, String criteriaCalculation, String objCompletionCriteria,
			boolean isPiView, boolean isOkrEnabled, Map<String, Object> excludeItemsData) throws Exception {
		LOGGER.info("Going to calculate progress for given hierarchy for each interval");
		Set<String> allItemIds = new HashSet<>();
		Map<String, Object> resultMap = new HashMap<>();

		Map<Date, Map<String, Object>> datedProgressMap = new LinkedHashMap<>();

		for (Map.Entry<Date, Map<String, BaseItem>> baseItem : datedBaseItemMap.entrySet()) {
			Map<String, BaseItem> objGrps = baseItem.getValue();
			Date date = baseItem.getKey();
			Map<String, Object> itemProgressMap = new HashMap<>();

			for (Map.Entry<String, BaseItem> objGrpMapEntry : objGrps.entrySet()) {
				allItemIds.add(objGrpMapEntry.getValue().getId());
				Map<String, BaseItem> objMap = objGrpMapEntry.getValue().getBaseItemsMap();

				Map<String, Object> objProgressMap = new HashMap<>();

				// The team is taken from the first session link that has a team id, or stays ""
				// when there is none.
				String teamId = "";

				for (BaseItemLink link : objGrpMapEntry.getValue().getBaseItemLinks()) {
					if (EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
							&& null != link.getTeamId()) {
						teamId = link.getTeamId();
						break;
					}
				}

				for (Map.Entry<String, BaseItem> objEntry : objMap.entrySet()) {
					BaseItem obj = objEntry.getValue();
					allItemIds.add(obj.getId());
					Map<String, Object> baseItemProgress = calculateObjectiveProgress(obj, allItemIds,
							objCompletionCriteria, isPiView, teamId, excludeItemsData);
					objProgressMap.put(obj.getId(), baseItemProgress);
				}

				double objGrpProgress = 0.0;

				if (!objMap.isEmpty()) {
					// In PI view without the weights formula, the group figure comes from summed
					// done and size counts. Otherwise it is a weighted mean of objective progress.
					if (isPiView && !"OBJ_KR_WEIGHTS_FORMULA".equalsIgnoreCase(objCompletionCriteria))
						objGrpProgress = calculateObjectiveGroupProgress(objProgressMap);
					else {
						double done = 0;
						double total = 0;
						for (Map.Entry<String, BaseItem> objProgress : objMap.entrySet()) {
							String objId = objProgress.getKey();
							// The weight defaults to 1 when the child link has no valid weightage.
							double objWeightage = 1;
							for (BaseItemLink link : objGrpMapEntry.getValue().getBaseItemLinks())
								if (EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
										&& objId.equalsIgnoreCase(link.getBaseItemId())
										&& PropertyValidator.isValid(link.getWeightage()))
									objWeightage = link.getWeightage();

							// If weightage for any objectives is given as 0 by the user, should be ignored
							// from progress calculations
							if (objWeightage > 0) {
								// A NaN progress adds nothing to done but still adds its weight to
								// total, so it counts as 0. For example, objectives at 50 (weight
								// 1) and 80 (weight 3) give (50 + 240) / 4 = 72.5.
								if (!Double.isNaN(objProgress.getValue().getProgress()))
									done += objWeightage * objProgress.getValue().getProgress();
								total += objWeightage;
							}
						}
						// If every weight is 0, this is 0/0 = NaN. Math.round then turns NaN into
						// 0, so the stored value is 0.0.
						objGrpProgress = done / total;
					}
				}

				// This is rounded to one decimal, so 72.46 becomes 72.5. It must be added after
				// calculateObjectiveGroupProgress runs, because that method casts every value in
				// this map to a Map.
				objProgressMap.put("objGrpProgress", Math.round(objGrpProgress * 10) / 10.0);
				itemProgressMap.put(objGrpMapEntry.getKey(), objProgressMap);
			}

			datedProgressMap.put(date, itemProgressMap);
		}

		resultMap.put("allItemIds", allItemIds);
		resultMap.put("datedProgressMap", datedProgressMap);

		return resultMap;
	}

	/**
	 * Each value must be a map whose "objProgressMap" holds Double "totalDone" and "totalSize".
	 * The result is a percentage: 30 done of 40 gives 75.0.
	 */
	@SuppressWarnings("unchecked")
	public double calculateObjectiveGroupProgress(Map<String, Object> objProgressMap) throws Exception {
		double done = 0;
		double total = 0;

		for (Object objProgress : objProgressMap.values()) {
			Map<String, Object> objMap = (Map<String, Object>) objProgress;
			Map<String, Double> objItems = (Map<String, Double>) objMap.get("objProgressMap");
			done += objItems.get("totalDone");
			total += objItems.get("totalSize");
		}
		double objGroupProgress = (done / total) * 100;

		// An empty map or zero totals give 0/0 = NaN, which is returned as 0.
		return Double.isNaN(objGroupProgress) ? 0 : objGroupProgress;
	}

}
