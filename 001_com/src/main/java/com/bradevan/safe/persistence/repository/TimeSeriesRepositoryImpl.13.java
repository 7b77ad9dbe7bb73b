package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {
	private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesRepositoryImpl.class);

	public Map<String, Object> calculateObjectiveProgress(BaseItem obj, Set<String> allItemIds,
			String objCompletionCriteria, boolean isPiView, String teamId, Map<String, Object> excludeItemsData)
			throws Exception {
		LOGGER.debug("Calculating progress for objective with key: {} and id: {} ", obj.getKey(), obj.getId());
		Map<String, Double> KRWeightageMap = new HashMap<String, Double>();
		Map<String, Double> objWeightageMap = new HashMap<String, Double>();
		Map<String, Object> objProgress = new HashMap<String, Object>();
		Map<String, Object> KRProgressMap = new HashMap<String, Object>();
		Map<String, Object> objLinkedObjs = new HashMap<String, Object>();
		String criteria;
		// In PI view the caller's criteria applies unless it is OBJ_KR_WEIGHTS_FORMULA; otherwise
		// the objective's own criteria is used.
		if(isPiView && !"OBJ_KR_WEIGHTS_FORMULA".equalsIgnoreCase(objCompletionCriteria)) {
			criteria = objCompletionCriteria;
		}else {
			criteria = obj.getCompletionCriteria();
		}
		double linkedItemsProgress = 0.0;
		double totalWeightage = 0.0;
		int linkedItemsCount =0;
		Double linkedItemsWeightage = 0.0;
		if (!obj.getBacklogItemsMap().isEmpty()) {
			Set<String> attachedReleaseTrains = new HashSet<>();
			for (BaseItemLink link : obj.getBaseItemLinks()) {
				// isPiView is overwritten per link, so the last session or backlog link in list
				// order decides the view passed to the calculations below.
				if (EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())) {
					isPiView = true;
				}
				if (EnumKendis.BACKLOG_ITEM.getCode().equalsIgnoreCase(link.getLinkType())) {
					isPiView = false;
				}

				if (EnumKendis.BACKLOG_ITEM.getCode().equalsIgnoreCase(link.getLinkType())) {
					if (PropertyValidator.isValid(link.getReleaseTrainId())) {
						attachedReleaseTrains.add(link.getReleaseTrainId());
					}else {
						LOGGER.debug("ReleaseTrainId missing for item with key: {} and id: {} and createdOn :{}",obj.getKey(),obj.getId(),obj.getCreatedOn());
					}
				}
			}
			Map<String, Double> objProgressMap = calculateBacklogItemsProgress(obj.getBacklogItemsMap(), criteria,
					teamId, isPiView, attachedReleaseTrains);
			 linkedItemsProgress = objProgressMap.get("linkedItemsProgress");
			linkedItemsWeightage = obj.getLinkedCardWeights();
			linkedItemsCount = obj.getBacklogItemsMap().size();
			
			objProgress.put("objProgressMap", objProgressMap);
			totalWeightage += obj.getLinkedCardWeights();
		} else {
			// With no backlog items, linkedItemsProgress stays 0.0, so items add nothing to the
			// total.
			Map<String, Double> objProgressMap = new HashMap<String, Double>();
			objProgressMap.put("totalDone", 0.0);
			objProgressMap.put("totalSize", 0.0);
			objProgress.put("objProgressMap", objProgressMap);
		}
		if (!obj.getBaseItemsMap().isEmpty()) {
			 // Key results get the caller's criteria rather than the one chosen above.
			 KRProgressMap = calculateKeyResultProgress(obj.getBaseItemsMap(), allItemIds, objCompletionCriteria,
					isPiView, teamId, excludeItemsData);
			Map<String, Object> KRProgresses = new HashMap<>();
			KRProgresses.putAll(KRProgressMap);
			objProgress.put("linkedKRsProgress", KRProgresses);

			List<BaseItemLink> links = obj.getBaseItemLinks();
			for (String itemId : KRProgressMap.keySet()) {
				// The weight comes from the first link whose base item id matches, ignoring case,
				// and is 0.0 when none does. Such a key result is still listed but adds nothing.
				Double weightage = links.stream().filter(l -> itemId.equalsIgnoreCase(l.getBaseItemId()))
						.map(BaseItemLink::getWeightage).findFirst().orElse(0.0);
				totalWeightage += weightage;
				KRWeightageMap.put(itemId, weightage);
				// This grows the caller's set; the ids later become the series keys in
				// getItemsForOKRProgress.
				allItemIds.add(itemId);
			}
		}
		if (!obj.getObjectivesMap().isEmpty()) {
			for (BaseItem linkedObj : obj.getObjectivesMap().values()) {
				allItemIds.add(linkedObj.getId());
				List<BaseItemLink> links = obj.getBaseItemLinks();
				Double weightage = links.stream()
						.filter(l -> linkedObj.getId().equalsIgnoreCase(l.getBaseItemId()))
						.map(BaseItemLink::getWeightage).findFirst().orElse(0.0);
				// Recurses into each child objective, which sets its own progress and fills the
				// same id set.
				Map<String, Object> linkedObjProgress = calculateObjectiveProgress(linkedObj, allItemIds,
						objCompletionCriteria, isPiView, teamId, excludeItemsData);
				objLinkedObjs.put(linkedObj.getId(), linkedObjProgress);
				totalWeightage += weightage;
				objWeightageMap.put(linkedObj.getId(), weightage);
			}
			objProgress.put("linkedObjsProgress", objLinkedObjs);
		}
		if (0.0 != linkedItemsProgress) {
			// Stored only when nonzero, rounded to one decimal, so 42.37 becomes 42.4.
			objProgress.put("linkedItemsProgress", Math.round(linkedItemsProgress * 10.0) / 10.0);
		}
		// Each part is weighted by its own share of all weights. Items at 60 with card weight 2
		// and one key result at 30 with weight 1 give (60*2 + 30*1) / 3 = 50.
		double totalProgress = (linkedItemsProgress * linkedItemsWeightage) / totalWeightage;
		if (!KRWeightageMap.isEmpty()) {
			for(Map.Entry<String, Double> krWeightage  : KRWeightageMap.entrySet()) {
				String id = krWeightage.getKey();
				Double weightage = krWeightage.getValue();
				Map<String, Object> progressMap = (Map<String, Object>) KRProgressMap.get(id);
				Double progress = (Double) progressMap.get("progress");

				totalProgress += (progress * weightage) / totalWeightage;
			}
		}
		if (!objWeightageMap.isEmpty()) {
			for(Map.Entry<String, Double> objWeightage : objWeightageMap.entrySet()) {
				 String id = objWeightage.getKey();
				Double weightage = objWeightage.getValue();
				Map<String, Object> progressMap = (Map<String, Object>) objLinkedObjs.get(id);
				Double progress = (Double) progressMap.get("progress");
				totalProgress += (progress * weightage) / totalWeightage;
			}
		}
		// The map holds the rounded value, while the objective keeps the unrounded total.
		objProgress.put("progress", Math.round(totalProgress * 10.0) / 10.0);
		objProgress.put("linkedItemsCount", linkedItemsCount);
		obj.setProgress(totalProgress);

		return objProgress;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, Object> getItemsForOKRProgress(Map<String, Object> progressMap, String interval,
			List<Date> intervalDates, String radioTypeSelection) throws Exception {
		Map<String, Object> result = new HashMap<>();

		Map<Date, Map<String, Object>> datedProgressMap = (Map<Date, Map<String, Object>>) progressMap
				.get("datedProgressMap");
		// Index i in every series follows this key order, which is the same order returned as
		// intervalDates.
		List<Date> dates = new ArrayList<>(datedProgressMap.keySet());
		Set<String> allItemIds = (Set<String>) progressMap.get("allItemIds");
		Map<String, List<Double>> series = new HashMap<>();

		for (String itemId : allItemIds) {
		    // Each tracked id starts with 0.0 for every date, so dates without data stay at zero.
		    series.put(itemId, new ArrayList<>(Collections.nCopies(dates.size(), 0.0)));
		}

		for (int i = 0; i < dates.size(); i++) {
		    Date date = dates.get(i);
		    LOGGER.debug("Calculating progress for date: {}", date);
		    Map<String, Object> dailyProgress = datedProgressMap.get(date);

		    if (null != dailyProgress && !dailyProgress.isEmpty()) {
		        for (Map.Entry<String, Object> objGrpsProgress : dailyProgress.entrySet()) {
		            Map<String, Object> objGrpEntry = (Map<String, Object>) objGrpsProgress.getValue();
		            double objGrpProgressValue = (Double) objGrpEntry.get("objGrpProgress");
		            // Group progress is recorded only for group keys that are also tracked ids.
		            if (series.containsKey(objGrpsProgress.getKey())) {
		                series.get(objGrpsProgress.getKey()).set(i, objGrpProgressValue);
		            }
		            for (String itemId : allItemIds) {
		                if (objGrpEntry.containsKey(itemId)) {
		                    Map<String, Object> objEntry = (Map<String, Object>) objGrpEntry.get(itemId);
		                    // Handle linkedKRsProgress
		                    if (objEntry.containsKey("linkedKRsProgress")) {
		                        Map<String, Object> linkedKRsProgress = (Map<String, Object>) objEntry.get("linkedKRsProgress");
		                        for (Map.Entry<String, Object> linkedKR : linkedKRsProgress.entrySet()) {
		                            Map<String, Object> krData = (Map<String, Object>) linkedKR.getValue();
		                            // Record progress of objectives linked to the key result, if present
		                            if (krData.containsKey("KRLinkedObjs")) {
		                                Map<String, Object> KRLinkedObjs = (Map<String, Object>) krData.get("KRLinkedObjs");
		                                for (Map.Entry<String, Object> KRLinkedObj : KRLinkedObjs.entrySet()) {
		                                    Map<String, Object> objData = (Map<String, Object>) KRLinkedObj.getValue();
		                                    double progress = 0.0;
		                                    // A missing or invalid progress is recorded as 0.0.
		                                    if (PropertyValidator.isValid(objData.get("progress"))) {
		                                        progress = (Double) objData.get("progress");
		                                    }
		                                    if (series.containsKey(KRLinkedObj.getKey())) {
		                                        series.get(KRLinkedObj.getKey()).set(i, progress);
		                                    }
		                                }
		                            }
		                            
		                        }
		                    }

		                    // Handle linkedObjsProgress
		                    if (objEntry.containsKey("linkedObjsProgress")) {
		                        fetchLinkedObjSeries(objEntry, i, series);

		                    }
		                    // Always add progress for current item
		                    double objProgress = (Double) objEntry.get("progress");
		                    series.get(itemId).set(i, objProgress);
		                }
		            }
		        }
		    }
		}

		result.put("series", series);
		result.put("intervalDates", datedProgressMap.keySet());
		return result;
	}
	 /**
	  * Walks nested linkedObjsProgress maps to any depth, writing each tracked objective's
	  * progress at date index i.
	  */
	 @SuppressWarnings({ "unchecked", "rawtypes" })
	 private void fetchLinkedObjSeries(Map<String, Object> objEntry,
				int i, Map<String, List<Double>> series) throws Exception {
		 
		Map<String, Object> linkedObjsProgress = (Map<String, Object>) objEntry.get("linkedObjsProgress");
			for (Map.Entry<String, Object> linkedObj : linkedObjsProgress.entrySet()) {
				Map<String, Object> objData = (Map<String, Object>) linkedObj.getValue();
				double progress = 0.0;
				if (PropertyValidator.isValid(objData.get("progress"))) {
					progress = (Double) objData.get("progress");
				}
				if (series.containsKey(linkedObj.getKey())) {
					series.get(linkedObj.getKey()).set(i, progress);
				}
				if (objData.containsKey("linkedObjsProgress")) {
					fetchLinkedObjSeries(objData, i, series);
				}
			}
		
	}   

}
