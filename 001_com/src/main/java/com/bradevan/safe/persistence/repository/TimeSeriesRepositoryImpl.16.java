package com.bradevan.safe.persistence.repository;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.api.dto.BacklogGroupItemsInfoDTO;
import com.bradevan.safe.api.dto.RTFetchServiceRequestDTO;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.TimeSeriesUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * Builds per-date roadmap hierarchies of sections and backlog items from time-series data, and
 * computes progress from them.
 */
@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesRepositoryImpl.class);

	private final MongoTemplate mongoTemplate;
	private final StatusRepository statusRepository;
	private final RoadmapSectionRepository roadmapSectionRepository;
	private final BoardRepository boardRepository;
	private final RTItemFetchService itemFetchService;

	/**
	 * Replaced on every getItemsForRoadMapProgress call and read by calculateProgressForRoadMaps,
	 * so it stays null until the former has run on this bean at least once.
	 */
	TimeSeriesUtils timeSeriesUtils;

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getItemsForRoadMapProgress(String interval, Date startDate, Date endDate, List<Date> intervalDates, Date syncDate, String roadMapId, String progressCriteria, String releaseTrainId, 
			List<String> backlogItemsIds, String itemsSelection, String hierachLevel, String requestId, 
			Map<String, Object> filters, String type, String itemType, String groupBy, String groupValueType, String optionType)
			throws Exception {

		LOGGER.info("Going to build roadmap n-th level hierarchy with start date :{} and end date :{}", startDate, endDate);
		Map<String, Object> resultMap = new HashMap<>();
		String boardCollection = "board";
		String backlogItemCollection = "backlogItemTimeSeries";

		Map<String, String> itemKeys = new HashMap<>();
		Map<String, String> itemTitles = new HashMap<>();
		Map<String, String> itemColors = new HashMap<>();
		String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
		timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);

//		Setting sync date and start date to the start of the day, end date to the end of the day
		Calendar cal = Calendar.getInstance();
		
		// The end date moves to the last second of its day so the whole day counts, while sync and
		// start dates drop to midnight. Calendar.getInstance uses the default time zone, so the
		// day boundaries follow the server's zone.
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
		
		// Fetching given roadmap
		Board fetchedRoadmap = boardRepository.findByIdOrKeyOrderByNameAsc(roadMapId, "");

		// Without a matching roadmap the result holds only errorCase=true.
		if (PropertyValidator.isValid(fetchedRoadmap)) {

			itemKeys.put(fetchedRoadmap.getId(), fetchedRoadmap.getKey());
			itemTitles.put(fetchedRoadmap.getId(), fetchedRoadmap.getName());

			// ===============================================================================//
			// Find group ids
			HashMap<String, Object> fetchBacklogItemsParams = new HashMap<>();
			fetchBacklogItemsParams.put("hierachLevel", hierachLevel);
			fetchBacklogItemsParams.put("requestId", requestId);
			fetchBacklogItemsParams.put("filter", filters);
			fetchBacklogItemsParams.put("groupBy", groupBy);
			fetchBacklogItemsParams.put("requestId", requestId);
			fetchBacklogItemsParams.put("boardId", roadMapId);

			// The number type is sent only when groupValueType is "number", ignoring case.
			if ("number".equalsIgnoreCase(groupValueType))
				fetchBacklogItemsParams.put("type", "number");

			Map<String, Object> getBacklogItemsIdsWithLevelResponse = itemFetchService.getBacklogItemsWithLevel(releaseTrainId, fetchBacklogItemsParams);
			Map<String, String> groupWithTitleMap = new HashMap<>();
			Set<Object> groupIds = new HashSet<>();
			Map<Object, BacklogGroupItemsInfoDTO> backlogGroupItemsInfo = new HashMap<>();

			if (PropertyValidator.isValid(getBacklogItemsIdsWithLevelResponse)) {
				Map<String, Object> result = (Map<String, Object>) getBacklogItemsIdsWithLevelResponse.get("result");

				if (PropertyValidator.isValid(result)) {

					ArrayList<BasicDBList> items = (ArrayList<BasicDBList>) result.get("items");

					if (PropertyValidator.isValid(items)) {
						
	
						// Each group's _id.id may be a string, a document, a number, a boolean or
						// a list. Every typed branch also requires a positive count.
						for (Object group : items) {
							DBObject dbObject = (DBObject) group;
							BacklogGroupItemsInfoDTO backlogGroupItemsInfoDTO = new BacklogGroupItemsInfoDTO();

							// The cast unboxes, so count must be stored as an Integer; a Long or
							// Double throws ClassCastException.
							int count = (int) dbObject.get("count");
							DBObject objId = (DBObject) dbObject.get("_id");
							String groupId = "";

							if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof String && count > 0) {
								String id = (String) objId.get("id");
								groupIds.add(id);
								groupWithTitleMap.put(id, id);
								groupId = id;
								
								
							} else if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof BasicDBObject && count > 0) {
								BasicDBObject item = (BasicDBObject) objId.get("id");

								// displayName wins over value when both are present.
								if (item.containsKey("displayName")) {
									String displayName = (String) item.get("displayName");
									groupWithTitleMap.put(displayName, displayName);
									groupIds.add(displayName);
									groupId = displayName;
									
									
								} else if(item.containsKey("value")) {
									String value = (String) item.get("value");
									groupWithTitleMap.put(value, value);
									groupIds.add(value);
									groupId = value;
									
									
								}

							} 
							else if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof Double && count > 0) {
								// groupIds keeps the typed Double, Integer or Boolean value, while
								// the title map uses its toString form (3.0 becomes "3.0", true
								// becomes "true"). The grouping loop further down converts the
								// typed key back the same way so it matches the section id.
								String value = ((Double) objId.get("id")).toString();
								groupWithTitleMap.put(value, value);
								groupIds.add((Double) objId.get("id"));
								groupId = value;
							}else if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof Integer && count > 0) {
								String value = ((Integer) objId.get("id")).toString();
								groupWithTitleMap.put(value, value);
								groupIds.add((Integer) objId.get("id"));
								groupId = value;
							} else if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof Boolean && count > 0) {
								String value = ((Boolean) objId.get("id")).toString();
								groupWithTitleMap.put(value, value);
								groupIds.add((Boolean) objId.get("id"));
								groupId = value;
							}
							else if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof BasicDBList && count > 0) {
								BasicDBList itemList = (BasicDBList) objId.get("id");

								// Each element of a list-valued id becomes its own group, but
								// groupId ends as the last element, so the DTO entry below is
								// keyed only by that one.
								for (Object obj : itemList) {
									
									if (obj instanceof String) {
										String value = (String) obj;
										groupWithTitleMap.put(value, value);
										groupIds.add(value);
										groupId = value;
										
									} else if (obj instanceof BasicDBObject) {
										BasicDBObject basicDBObject = (BasicDBObject) obj;
										String value = "";
										if(basicDBObject.containsKey("name")) {
											value = (String) basicDBObject.get("name");
										}else if(basicDBObject.containsKey("value")) {
											value = (String) basicDBObject.get("value");
										}
										
										groupWithTitleMap.put(value, value);
										groupIds.add(value);
										groupId = value;
									}
								}
							}else {
								// Groups with a zero count or no usable id fall here under the
								// literal "null", which later becomes the "No Group" section.
								groupIds.add("null");
								groupId = "null";
							}
							List<String> multiGroupIds = (List<String>) dbObject.get("multiIds");
							if(PropertyValidator.isValid(multiGroupIds)) {
								ArrayList<String> multiGroup = new ArrayList<>();
								for(String multi : multiGroupIds) {
									multiGroup.add(multi);
								}
								
								// The "null" placeholder is passed on as a real null, so the group
								// list holds a missing value rather than the text.
								if("null".equalsIgnoreCase(groupId)) {
									multiGroup.add(null);
								}else {
									multiGroup.add(groupId);
								}
								backlogGroupItemsInfoDTO.setGroupIds(multiGroup);	
							}
							
							List<String> excludeGroupIds = (List<String>) dbObject.get("excludeGroupIds");
							if(PropertyValidator.isValid(excludeGroupIds)) {
								ArrayList<String> excludeGroups = new ArrayList<>();
								for(String exclude : excludeGroupIds) {
									excludeGroups.add(exclude);
								}
								backlogGroupItemsInfoDTO.setExcludeGroupIds(excludeGroups);
							}
							
							// A later group resolving to the same id replaces the earlier entry.
							backlogGroupItemsInfo.put(groupId,backlogGroupItemsInfoDTO);

						}
					}
				}
			}

			// ===============================================================================//

			RTFetchServiceRequestDTO rTFetchServiceRequestDTO = new RTFetchServiceRequestDTO();
			rTFetchServiceRequestDTO.setBoardId(roadMapId);
			rTFetchServiceRequestDTO.setFilter(filters);
			rTFetchServiceRequestDTO.setGroupBy(groupBy);
			// Built from a HashSet, so group order is unspecified.
			rTFetchServiceRequestDTO.setGroupIds(new ArrayList<Object>(groupIds));
			rTFetchServiceRequestDTO.setGroupType(groupBy);
			rTFetchServiceRequestDTO.setGroupValueType(groupValueType);
			// hierachLevel must be a decimal integer or this throws NumberFormatException.
			rTFetchServiceRequestDTO.setHierachLevel(Integer.valueOf(hierachLevel));
			rTFetchServiceRequestDTO.setReleaseTrainId(releaseTrainId);
			rTFetchServiceRequestDTO.setRequestId(requestId);
			rTFetchServiceRequestDTO.setOptionType(optionType);
			rTFetchServiceRequestDTO.setBacklogGroupItemsInfo(backlogGroupItemsInfo);
			
			Map<Object, List<String>> groupedBacklogItemsMap = new HashMap<>();

			for (Object groupId : groupIds) {
				// Fetch group items

				fetchBacklogItemsParams.put("groupId", groupId);
				Map<String, Object> params = itemFetchService.prepareParams(rTFetchServiceRequestDTO, groupId);
				Map<String, Object> fetchedItems = itemFetchService.fetchGroupItems(rTFetchServiceRequestDTO, groupId, params);

				if (PropertyValidator.isValid(fetchedItems)) {

					Map<String, Object> itemsResultMap = (Map<String, Object>) fetchedItems.get("result");

					if (PropertyValidator.isValid(itemsResultMap)) {
						List<BasicDBObject> groupItems = (List<BasicDBObject>) itemsResultMap.get("items");

						for (DBObject groupItem : groupItems) {
							String itemId = null;
							if (groupItem.containsField("id")) {
								itemId = (String) groupItem.get("id");
							} else if (groupItem.containsField("_id")) {

								itemId = (String) groupItem.get("_id");
							}

							// Appends to the caller's list, so that list must be mutable. The
							// contains check keeps ids unique at linear cost per item. An item
							// with neither id nor _id adds null.
							if (!backlogItemsIds.contains(itemId))
								backlogItemsIds.add(itemId);

							// An item fetched for several groups is listed under each, and so can
							// show in several sections.
							groupedBacklogItemsMap.computeIfAbsent(groupId, l -> new ArrayList<>()).add(itemId);

						}
					}
				}
			}

			// Getting groups Info
			if ("Section".equalsIgnoreCase(groupBy)) {
				// Grouping by Section looks up section info by the roadmap id instead of by the
				// fetched group ids.
				groupIds = new HashSet<>();
				groupIds.add(roadMapId);
			} 
			

			Map<String, String> sectionsInfo = EnumRoadMapGroupHunting.fetchGroupBy(groupBy).returnRoadmapSectionInfo(new ArrayList<>(groupIds), mongoTemplate);

			// When the lookup finds nothing, each group id doubles as its own title.
			if (!PropertyValidator.isValid(sectionsInfo)) {
				sectionsInfo = groupWithTitleMap;
			}

			// Converting roadMap section information to RoadmapSection object
			List<RoadmapSection> roadmapSections = new ArrayList<>();

			for (Entry<String, String> sectionEntry : sectionsInfo.entrySet()) {
				RoadmapSection roadmapSection = new RoadmapSection();
				roadmapSection.setParentRoadmapId(roadMapId);
				roadmapSection.setName(sectionEntry.getValue());
				roadmapSection.setId(sectionEntry.getKey());
				// Sections are stamped with the midnight-truncated sync date.
				roadmapSection.setCreatedOn(syncDate);

				roadmapSections.add(roadmapSection);

				itemTitles.put(roadmapSection.getId(), roadmapSection.getName());
				// Sections store their name under itemKeys too, unlike the roadmap entry, which
				// stores its key.
				itemKeys.put(roadmapSection.getId(), roadmapSection.getName());

			}

			// The "null" group is added on its own, since the title map never holds it.
			if (groupIds.contains("null")) {

				RoadmapSection roadmapSection = new RoadmapSection();
				roadmapSection.setParentRoadmapId(roadMapId);
				roadmapSection.setName("No Group");
				roadmapSection.setId("null");
				roadmapSection.setCreatedOn(syncDate);

				roadmapSections.add(roadmapSection);

				itemTitles.put(roadmapSection.getId(), roadmapSection.getName());
				itemKeys.put(roadmapSection.getId(), roadmapSection.getName());

			}

			// Colors are loaded only when groupBy is the text "null". The default section's color
			// goes under "null" so it matches the No Group section.
			if ("null".equalsIgnoreCase(groupBy)) {
				List<RoadmapSection> fetchedRoadmapSections = roadmapSectionRepository.findByParentRoadmapId(roadMapId);
				if (PropertyValidator.isValid(fetchedRoadmapSections)) {

					for (RoadmapSection roadmapSection : fetchedRoadmapSections) {
						if (PropertyValidator.isValid(roadmapSection.getDefaultSection())
								&& roadmapSection.getDefaultSection()) {
							itemColors.put("null", roadmapSection.getColor());
						} else {
							itemColors.put(roadmapSection.getId(), roadmapSection.getColor());
						}
					}
				}
			}

			Map<Date, Map<String, Board>> datedRoadmapsMap = null;
			Map<Date, Map<String, RoadmapSection>> datedRoadmapSectionsMap = null;
			Map<Date, Map<String, BacklogItem>> datedBacklogItemsMap = null;

			List<Board> mappedRoadmaps = new ArrayList<>();
			mappedRoadmaps.add(fetchedRoadmap);
			
			 // Mapping	
			
			datedRoadmapsMap  = timeSeriesUtils.mapBoardLogsToDates(mappedRoadmaps, intervalDates, interval);
			datedRoadmapSectionsMap  = timeSeriesUtils.mapRoadMapSectionsToDates(roadmapSections, intervalDates, interval);

			datedBacklogItemsMap = timeSeriesUtils.fetchRoadmapLinkedBacklogItems(backlogItemsIds, tenant, startDate,
					endDate, syncDate, intervalDates, interval, releaseTrainId);

			if (null != datedBacklogItemsMap && null != datedRoadmapSectionsMap && PropertyValidator.isValid(sectionsInfo)) {

				for (Entry<Date, Map<String, BacklogItem>> datedBacklogItemsMapEntry : datedBacklogItemsMap.entrySet()) {
					Map<String, BacklogItem> value = datedBacklogItemsMapEntry.getValue();
					Date key = datedBacklogItemsMapEntry.getKey();

					if (null != value && null != datedBacklogItemsMap.get(key)) {

						for (BacklogItem item : datedBacklogItemsMap.get(key).values()) {

							boolean archive = item.isArchive();
							Map<String, Object> fields = item.getFields();

							Map<String, RoadmapSection> roadMapSectionsEntry = datedRoadmapSectionsMap.get(key);

							// Archived items are never attached to a section.
							if (!archive) {

								for (Entry<Object, List<String>> groupEntry : groupedBacklogItemsMap.entrySet()) {
									Object groupIdObj = groupEntry.getKey();
									String groupId = "";
									// Mirrors the string forms used for section ids, so the typed
									// group key can be matched against them.
									if (groupIdObj instanceof String)
										groupId = (String) groupIdObj;
									else if (groupIdObj instanceof Double)
										groupId = ((Double) groupIdObj).toString();

									else if (groupIdObj instanceof Integer)
										groupId = ((Integer) groupIdObj).toString();
									
									else if (groupIdObj instanceof Boolean)
										groupId = ((Boolean) groupIdObj).toString();
								
									

									List<String> groupItems = groupEntry.getValue();

									if (groupItems.contains(item.getId())) {

										// Planned needs both StartDate and EndDate, and unplanned
										// needs neither. An item with only one of the two dates
										// lands in no section under either selection. Only "all"
										// ignores the dates.
										if ("planned".equalsIgnoreCase(itemsSelection)) {

											if (PropertyValidator.isValid(fields)
													&& PropertyValidator.isValid(fields.get("StartDate"))
													&& PropertyValidator.isValid(fields.get("EndDate"))) {

												// Items whose group has no section on this date are
												// only logged and left out for that date.
												if (roadMapSectionsEntry.containsKey(groupId)) {

													roadMapSectionsEntry.get(groupId).getBacklogItemMap()
															.computeIfAbsent(item.getId(), l -> new ArrayList<>())
															.add(item);

												} else {
													LOGGER.debug("No group found against groupId :{}", groupId);
												}
											}

										} else if ("unplanned".equalsIgnoreCase(itemsSelection)) {

											if (!PropertyValidator.isValid(fields)
													|| (PropertyValidator.isValid(fields)
															&& !(PropertyValidator.isValid(fields.get("StartDate"))
																	|| PropertyValidator.isValid(fields.get("EndDate"))))) {

												if (roadMapSectionsEntry.containsKey(groupId)) {

													roadMapSectionsEntry.get(groupId).getBacklogItemMap()
															.computeIfAbsent(item.getId(), l -> new ArrayList<>())
															.add(item);

												} else {
													LOGGER.debug("No group found against groupId :{}", groupId);
												}
											}

										} else if ("all".equalsIgnoreCase(itemsSelection)) {

											if (roadMapSectionsEntry.containsKey(groupId)) {

												roadMapSectionsEntry.get(groupId).getBacklogItemMap()
														.computeIfAbsent(item.getId(), l -> new ArrayList<>()).add(item);

											} else {
												LOGGER.debug("No group found against groupId :{}", groupId);
											}

										}
									}
								}

							}
						}
					}
				}
			}

			// Only sections holding at least one item are attached to their parent roadmap for
			// that date. Empty sections are left out of the result.
			if (null != datedRoadmapsMap && null != datedRoadmapSectionsMap) {
				for (Entry<Date, Map<String, Board>> datedRoadMapEntry : datedRoadmapsMap.entrySet()) {

					Map<String, Board> value = datedRoadMapEntry.getValue();
					Date key = datedRoadMapEntry.getKey();
					if (null != value && null != datedRoadmapSectionsMap.get(key)) {
						for (RoadmapSection roadmapSection : datedRoadmapSectionsMap.get(key).values()) {
							String parentRoadMapId = roadmapSection.getParentRoadmapId();

							if (value.containsKey(parentRoadMapId) && roadmapSection.getBacklogItemMap().size() > 0) {
								value.get(parentRoadMapId).getRoadmapSectionMap().put(roadmapSection.getId(),
										roadmapSection);
							}

						}
					}

				}

			}
			// Despite the key name, this holds the dated roadmaps, each carrying its filled
			// sections.
			resultMap.put("datedBaseItemsMap", datedRoadmapsMap);
			resultMap.put("itemKeys", itemKeys);
			resultMap.put("itemTitles", itemTitles);
			resultMap.put("itemColors", itemColors);

			return resultMap;

		} else {
			LOGGER.info("No roadmap found, returning.");
			resultMap.put("errorCase", true);
			return resultMap;
		}
	}// getItemsForRoadMapProgress()
	

	/**
	 * Calculating percentage wise progress for given sample dates of interval
	 * 
	 * @param datedRoadmapsMap
	 * @param progressCriteria
	 * @param intervalDates
	 * @return
	 * @throws Exception
	 */

	@Override
	public Map<String, Object> calculateProgressForRoadMaps(Map<Date, Map<String, Board>> datedRoadmapsMap,
			String progressCriteria, List<Date> intervalDates, String roadMapId, Set<String> attachedReleaseTrains) throws Exception {
		LOGGER.info("Going to calculate progress for given hierarchy for each interval");

		Map<String, Object> resultMap = new HashMap<>();

		Map<Date, Map<String, Object>> datedProgressMap = new LinkedHashMap<>();

		// Iterates in intervalDates order, and LinkedHashMap keeps that order in the result. Each
		// date must have an entry in datedRoadmapsMap.
		for (Date date : intervalDates) {

			Map<String, Board> roadmaps = datedRoadmapsMap.get(date);
			Map<String, Object> roadmapProgressMap = new LinkedHashMap<>();

			// The progress map is replaced, not merged, so with several boards on one date only
			// the last one's progress is kept. A date with no boards yields an empty map.
			for (Entry<String, Board> roadmapEntry : roadmaps.entrySet()) {

				if (null != roadmaps && !roadmaps.isEmpty())
					roadmapProgressMap = timeSeriesUtils.calculateRoadmapProgress(roadmapEntry.getValue(), progressCriteria, attachedReleaseTrains);

			}
			datedProgressMap.put(date, roadmapProgressMap);
		}

		resultMap.put("datedProgressMap", datedProgressMap);
		return resultMap;
	}// calculateProgressForRoadMaps()

}// TimeSeriesRepositoryImpl
