package com.bradevan.safe.service;
import com.bradevan.safe.dto.BVSummaryDTO;
import com.bradevan.safe.dto.ObjectiveDataDTO;
import com.bradevan.safe.dto.ObjectivesDataDTO;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.StatsExclusion;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.StatsExclusionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

	@Autowired
	private StatsExclusionRepository statsExclusionRepository;

	@Autowired
	private ModuleConfigurationRepository moduleConfigurationRepository;

	@Autowired
	private TeamRepository teamRepository;

	/**
	 * Merge capability summaries into capability outcomes data
	 */
	private List<Map<String, Object>> mergeCapabilitySummaries(
			List<Map<String, Object>> capabilityOutcomesData,
			List<Map<String, Object>> aiCapabilityOutcomes) throws Exception {
		
		// Null or empty capability data is returned as given, so null stays null.
		if (capabilityOutcomesData == null || capabilityOutcomesData.isEmpty()) {
			return capabilityOutcomesData;
		}
		
		if (aiCapabilityOutcomes == null || aiCapabilityOutcomes.isEmpty()) {
			LOGGER.debug("No AI capability outcomes to merge");
			return capabilityOutcomesData;
		}
		
		// Create lookup maps for AI capability data by capability_id and capability_title
		java.util.Map<String, Map<String, Object>> aiCapabilityById = new java.util.HashMap<>();
		java.util.Map<String, Map<String, Object>> aiCapabilityByTitle = new java.util.HashMap<>();
		
		// Both maps use plain put, so when several AI entries share an id or a title, the last one
		// wins.
		for (Map<String, Object> aiCap : aiCapabilityOutcomes) {
			Object capabilityId = aiCap.get("capability_id");
			if (capabilityId != null) {
				aiCapabilityById.put(capabilityId.toString(), aiCap);
			}
			
			Object capabilityTitle = aiCap.get("capability_title");
			if (capabilityTitle != null) {
				aiCapabilityByTitle.put(capabilityTitle.toString(), aiCap);
			}
		}
		
		// Match and merge summaries
		int matchedCount = 0;
		for (Map<String, Object> capability : capabilityOutcomesData) {
			String capabilityId = capability.get("capability_id") != null 
					? capability.get("capability_id").toString() : null;
			String capabilityTitle = capability.get("capability_title") != null 
					? capability.get("capability_title").toString() : null;
			
			Map<String, Object> aiCap = null;
			
			// Try to match by capability_id first
			if (capabilityId != null && aiCapabilityById.containsKey(capabilityId)) {
				aiCap = aiCapabilityById.get(capabilityId);
				LOGGER.debug("Matched AI data for capability ID: {}", capabilityId);
			}
			// Fallback to capability_title matching
			else if (capabilityTitle != null && aiCapabilityByTitle.containsKey(capabilityTitle)) {
				aiCap = aiCapabilityByTitle.get(capabilityTitle);
				LOGGER.debug("Matched AI data for capability title: {}", capabilityTitle);
			}
			
			if (aiCap != null) {
				matchedCount++;
				
				// Merge summary field when it is present and not empty
				Object aiSummary = aiCap.get("summary");
				// An empty or missing AI summary leaves any existing summary untouched. The input
				// maps are modified in place, and the same list is returned.
				if (aiSummary != null && !aiSummary.toString().isEmpty()) {
					capability.put("summary", aiSummary.toString());
				}
				
				// Merge status as ai_status when it is present and not empty
				Object aiStatus = aiCap.get("status");
				if (aiStatus != null && !aiStatus.toString().isEmpty()) {
					capability.put("ai_status", aiStatus.toString());
				}
			} else {
				LOGGER.debug("No AI data found for capability: {} (ID: {})", capabilityTitle, capabilityId);
			}
		}
		
		LOGGER.debug("Merged {} AI summaries/statuses into {} capabilities", matchedCount, capabilityOutcomesData.size());
		return capabilityOutcomesData;
	}

	/**
	 * Merge value acceleration insights into value acceleration capability data
	 */
	private List<Map<String, Object>> mergeValueAccelerationInsights(
			List<Map<String, Object>> valueAccelerationCapability,
			List<Map<String, Object>> aiValueAcceleration) {
		
		if (valueAccelerationCapability == null || valueAccelerationCapability.isEmpty()) {
			return valueAccelerationCapability;
		}
		
		if (aiValueAcceleration == null || aiValueAcceleration.isEmpty()) {
			LOGGER.debug("No AI insights provided for value acceleration");
			return valueAccelerationCapability;
		}
		
		// Create lookup maps for AI insights by capability_id and capability_title
		java.util.Map<String, String> aiInsightsById = new java.util.HashMap<>();
		java.util.Map<String, String> aiInsightsByTitle = new java.util.HashMap<>();
		
		for (Map<String, Object> aiCap : aiValueAcceleration) {
			// Get insight text; entries without one are skipped
			String insight = null;
			if (aiCap.get("insight") != null) {
				insight = aiCap.get("insight").toString();
			}
			
			// Entries with no insight text are never indexed. This keeps them from overwriting an
			// earlier valid insight for the same id or title.
			if (insight != null && !insight.isEmpty()) {
				String capabilityId = aiCap.get("capability_id") != null 
						? aiCap.get("capability_id").toString() : null;
				String capabilityTitle = aiCap.get("capability_title") != null 
						? aiCap.get("capability_title").toString() : null;
				
				if (capabilityId != null && !capabilityId.isEmpty()) {
					aiInsightsById.put(capabilityId, insight);
				}
				if (capabilityTitle != null && !capabilityTitle.isEmpty()) {
					aiInsightsByTitle.put(capabilityTitle, insight);
				}
			}
		}
		
		// Match and merge insights
		int matchedCount = 0;
		for (Map<String, Object> capability : valueAccelerationCapability) {
			String capabilityId = capability.get("capability_id") != null 
					? capability.get("capability_id").toString() : null;
			String capabilityTitle = capability.get("capability_title") != null 
					? capability.get("capability_title").toString() : null;
			
			String insight = null;
			
			// Try to match by capability_id first
			if (capabilityId != null && aiInsightsById.containsKey(capabilityId)) {
				insight = aiInsightsById.get(capabilityId);
				matchedCount++;
				LOGGER.debug("Matched insight for value acceleration capability ID: {}", capabilityId);
			}
			// Fallback to capability_title matching
			else if (capabilityTitle != null && aiInsightsByTitle.containsKey(capabilityTitle)) {
				insight = aiInsightsByTitle.get(capabilityTitle);
				matchedCount++;
				LOGGER.debug("Matched insight for value acceleration capability title: {}", capabilityTitle);
			}
			
			// Merge the insight only when one was found
			if (insight != null && !insight.isEmpty()) {
				capability.put("insight", insight);
			} else {
				LOGGER.debug("No insight found for value acceleration capability: {} (ID: {})", capabilityTitle, capabilityId);
			}
		}
		
		LOGGER.debug("Merged {} AI insights into {} value acceleration capabilities", matchedCount, valueAccelerationCapability.size());
		return valueAccelerationCapability;
	}
	
	/**
	 * Format start and end dates as "dd MMM \u2013 dd MMM"
	 */
	private String formatDateRange(String startStr, String endStr) throws Exception {
		// If either date is null the result is an empty string. The other date is ignored.
		if (startStr == null || endStr == null) {
			return "";
		}
		
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM");
			
			Date start = inputFormat.parse(startStr);
			Date end = inputFormat.parse(endStr);
			
			// Month names follow the default locale, and the year is dropped from both ends.
			return outputFormat.format(start) + " \u2013 " + outputFormat.format(end);
		} catch (Exception e) {
			// If parsing fails, return as-is
			return startStr + " \u2013 " + endStr;
		}
	}
	
	/**
	 * Extract team insights from AI data structure
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> extractTeamInsights(Map<String, Object> aiData) throws Exception {
		if (aiData == null || aiData.isEmpty()) {
			return null;
		}
		
		Object teamInsightsObj = aiData.get("team_insights");
		// A team_insights value that is not a Map is treated as missing.
		if (teamInsightsObj instanceof Map) {
			return (Map<String, Object>) teamInsightsObj;
		}
		
		return null;
	}
	
	/**
	 * Format a key and value as one HTML line
	 */
	private String formatValue(String label, Object value) throws Exception {
		// A null value is shown as the literal text "null" in a lighter colour. Both label and
		// value are HTML-escaped.
		if (value == null) {
			return "<span style=\"color: #666;\">" + escapeHtml(label) + "</span>: <span style=\"color: #999;\">null</span><br/>\n";
		}
		String valueStr = value.toString();
		return "<span style=\"color: #666;\">" + escapeHtml(label) + "</span>: <span style=\"color: #333;\">" + escapeHtml(valueStr) + "</span><br/>\n";
	}
	
	/**
	 * Process objectives list and calculate Business Value metrics
	 * Handles team assignments, Business Value calculations, dependency status, and risk counting
	 */
	private ObjectivesDataDTO processObjectives(
			java.util.Map<String, BaseItem> objectivesMap,
			java.util.Map<String, List<BaseItem>> objectiveGroupMap,
			java.util.Map<String, java.util.Set<String>> itemWithObjectivesMap,
			List<ItemLink> itemLinks,
			List<ItemJiraDependency> filteredJiraDependencies,
			List<Risk> risks,
			java.util.Map<String, TeamContainer> teamContainerMap,
			java.util.Map<String, Item> allItemsMap,
			String sessionId) throws Exception {
		
		ObjectivesDataDTO objectivesData = new ObjectivesDataDTO();
		List<ObjectiveDataDTO> objectivesList = new ArrayList<>();
		
		// Null or empty input yields a zeroed DTO. The team objective counters are left unset
		// here.
		if (objectivesMap == null || objectivesMap.isEmpty()) {
			objectivesData.setTotal(0);
			objectivesData.setByStatus(new HashMap<>());
			objectivesData.setBvSummary(new BVSummaryDTO());
			objectivesData.setObjectivesList(new ArrayList<>());
			return objectivesData;
		}
		
		// Any failure discards all partial results and returns the same empty shape as an empty
		// input.
		try {
			// Step 1: Fetch exclusions
			StatsExclusion statsExclusion = statsExclusionRepository.findBySessionIdAndViewType(sessionId, "Objectives");
			java.util.Map<String, Object> excludedItems = null;
			// Without an exclusion record, excludedItems stays null and is passed as null to the
			// completion calculation.
			if (PropertyValidator.isValid(statsExclusion)) {
				excludedItems = statsExclusion.getExcludedItems();
			}
			
			// Step 2: Get objective menu permission
			ModuleConfiguration objectiveMenuPermission = moduleConfigurationRepository.findOneBySessionId(sessionId);
			boolean isOkrEnabled = false;
			if (PropertyValidator.isValid(objectiveMenuPermission)) {
				isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
			}
			
			// Step 3: Fetch teams for objectives
			java.util.Map<String, Team> teamsMap = new HashMap<>();
			java.util.Set<String> teamIds = new java.util.HashSet<>();
			
			// Collect team IDs from objective groups
			for (List<BaseItem> objectiveGroups : objectiveGroupMap.values()) {
				if (PropertyValidator.isValid(objectiveGroups)) {
					for (BaseItem objectiveGroup : objectiveGroups) {
						if (PropertyValidator.isValid(objectiveGroup.getBaseItemLinks())) {
							for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
								if (PropertyValidator.isValid(link.getTeamId())) {
									teamIds.add(link.getTeamId());
								}
							}
						}
					}
				}
			}
			
			if (!teamIds.isEmpty()) {
				List<Team> objectiveTeams = teamRepository.findByIdIn(new ArrayList<>(teamIds));
				for (Team team : objectiveTeams) {
					teamsMap.put(team.getId(), team);
				}
			}
			
			// Step 4: Precompute item-to-links mapping for dependency analysis
			java.util.Map<String, List<ItemLink>> itemDependenciesMap = new HashMap<>();
			// The link is filed under both endpoints, so a lookup from either side finds it. Each
			// endpoint prefers the user story id, then the feature id, then the item id.
			for (ItemLink link : itemLinks) {
				String sourceItemId = link.getSourceUserStoryId() != null ? link.getSourceUserStoryId() :
					(link.getSourceFeatureId() != null ? link.getSourceFeatureId() : link.getSourceItemId());
				String targetItemId = link.getTargetUserStoryId() != null ? link.getTargetUserStoryId() :
					(link.getTargetFeatureId() != null ? link.getTargetFeatureId() : link.getTargetItemId());
				
				if (PropertyValidator.isValid(sourceItemId)) {
					itemDependenciesMap.computeIfAbsent(sourceItemId, k -> new ArrayList<>()).add(link);
				}
				if (PropertyValidator.isValid(targetItemId)) {
					itemDependenciesMap.computeIfAbsent(targetItemId, k -> new ArrayList<>()).add(link);
				}
			}
			
			// Step 5: Precompute risk-to-item mapping for risk count calculation
			java.util.Map<String, java.util.Set<String>> riskToItemIdsMap = new HashMap<>();
			for (Risk risk : risks) {
				if (PropertyValidator.isValid(risk.getLinkedItemsIds())) {
					// Each risk is stored by its id with its linked item ids copied into a set for
					// fast membership checks. Risks with no linked items are left out.
					Set<String> itemIds = new java.util.HashSet<>(risk.getLinkedItemsIds());
					riskToItemIdsMap.put(risk.getId(), itemIds);
				}
			}
			
			// Step 6: Process each objective
			int totalTeamObjectives = 0;
			int teamObjectivesAchieved = 0;
			
			for (BaseItem objective : objectivesMap.values()) {
				
				// Only process objectives
				if (!objective.getType().startsWith("Objective")) {
					continue;
				}
				
				ObjectiveDataDTO objData = new ObjectiveDataDTO();
				objData.setObjectiveId(objective.getId());
				objData.setObjectiveKey(objective.getKey());
				objData.setObjectiveTitle(objective.getTitle());
				// A missing BV plan or actual is treated as 0.0.
				objData.setBvPlan(objective.getBvPlan() != null ? objective.getBvPlan().doubleValue() : 0.0);
				objData.setBvActual(objective.getBvActual() != null ? objective.getBvActual().doubleValue() : 0.0);
				
				// Teams
				List<BaseItem> objectiveGroups = objectiveGroupMap.get(objective.getId());
				List<String> teamNames = getObjectiveTeams(objectiveGroups, objective.getLinkedItems(), teamContainerMap, teamsMap);
				objData.setTeams(teamNames);
				
				// Group names
				List<String> groupNamesList = new ArrayList<>();
				if (objectiveGroups != null && !objectiveGroups.isEmpty()) {
					for (BaseItem group : objectiveGroups) {
						if (group != null && group.getTitle() != null && !group.getTitle().isEmpty()) {
							groupNamesList.add(group.getTitle());
						}
					}
				}
				objData.setGroupNames(groupNamesList);
				
				// Business Value Calculation (planned & actual)
				List<Item> linkedItems = objective.getLinkedItems();
				double plannedValue = 0.0;
				double actualValue = 0.0;
				
				// Planned value is the sum of story points of all sub-items of the linked items.
				// Actual value sums only sub-items whose status category is "Done". For sub-items
				// of 3, 5 (Done) and 2.5 points, planned is 10.5 and actual is 5.0. The story
				// points of the linked items themselves are not counted.
				if (linkedItems != null) {
					for (Item item : linkedItems) {
						if (item.getSubItems() != null) {
							for (Item subItem : item.getSubItems()) {
								if (subItem != null && subItem.getStoryPoints() != null) {
									double sp = subItem.getStoryPoints().doubleValue();
									plannedValue += sp;
									if (subItem.getStatus() != null && 
										"Done".equals(subItem.getStatus().getCategory())) {
										actualValue += sp;
									}
								}
							}
						}
					}
				}
				
				// Values are rounded to two decimals, so 10.456 becomes 10.46.
				objData.setPlannedValue(Math.round(plannedValue * 100.0) / 100.0);
				objData.setActualValue(Math.round(actualValue * 100.0) / 100.0);
				
				// This counts every linked item whatever its type. The linkedFeatures list below
				// holds only titled items of type Feature, so the two can differ.
				int linkedFeaturesCount = countLinkedFeatures(linkedItems);
				objData.setLinkedFeaturesCount(linkedFeaturesCount);
				
				// Linked features names
				List<String> linkedFeatureNames = new ArrayList<>();
				if (linkedItems != null) {
					for (Item item : linkedItems) {
						if (item != null && Item.Type.Feature.name().equals(item.getType())) {
							String featureTitle = item.getTitle();
							if (featureTitle != null && !featureTitle.isEmpty()) {
								linkedFeatureNames.add(featureTitle);
							}
						}
					}
				}
				objData.setLinkedFeatures(linkedFeatureNames);
				
				// Check for unplanned items
				boolean hasUnplannedItems = hasUnplannedItems(linkedItems);
				objData.setHasUnplannedItems(hasUnplannedItems);
				
				// Completion Percentage
				double completionPct = calculateObjectiveCompletion(objective, isOkrEnabled, excludedItems, teamsMap);
				objData.setCompletionPct(Math.round(completionPct * 100.0) / 100.0);
				
				// Team objectives achievement
				if (teamNames != null && !teamNames.isEmpty()) {
					totalTeamObjectives++;
					if (completionPct >= 100) {
						teamObjectivesAchieved++;
					}
				}
				
				// BV Delivered
				double bvDelivered = objData.getBvActual() * (completionPct / 100.0);
				objData.setBvDelivered(Math.round(bvDelivered * 100.0) / 100.0);
				
				// BV Achievement Percentage
				double bvAchievementPct = 0.0;
				// A plan of zero or less gives 0 instead of dividing by it. The result is rounded
				// to one decimal: actual 7 against plan 8 gives 87.5.
				if (objData.getBvPlan() > 0) {
					bvAchievementPct = (objData.getBvActual() / objData.getBvPlan()) * 100.0;
				}
				objData.setBvAchievementPct(Math.round(bvAchievementPct * 10.0) / 10.0);
				
				// Dependency Status
				String dependencyStatus = analyzeObjectiveDependencies(objective, linkedItems, itemDependenciesMap, filteredJiraDependencies, allItemsMap);
				objData.setDependencyStatus(dependencyStatus);
				
				// Risks count
				int risksCount = countObjectiveRisks(objective, linkedItems, riskToItemIdsMap);
				objData.setRisksCount(risksCount);
				
				// Classify status
				String status = classifyObjectiveStatus(completionPct, dependencyStatus, risksCount, objData.getLinkedFeaturesCount());
				objData.setStatus(status);
				
				objectivesList.add(objData);
			}
			
			// Calculate Business Value summary
			BVSummaryDTO bvSummary = calculateBVSummary(objectivesList);
			objectivesData.setBvSummary(bvSummary);
			
			// Count by status
			java.util.Map<String, Integer> byStatus = new HashMap<>();
			int onTrack = 0, atRisk = 0, blocked = 0;
			for (ObjectiveDataDTO objData : objectivesList) {
				// Statuses other than the three listed are not counted in any bucket.
				switch (objData.getStatus()) {
					case "on_track":
						onTrack++;
						break;
					case "at_risk":
						atRisk++;
						break;
					case "blocked":
						blocked++;
						break;
				}
			}
			byStatus.put("on_track", onTrack);
			byStatus.put("at_risk", atRisk);
			objectivesData.setByStatus(byStatus);
			objectivesData.setTotal(objectivesList.size());
			objectivesData.setObjectivesList(objectivesList);
			
			// Team objectives achievement
			objectivesData.setTotalTeamObjectives(totalTeamObjectives);
			objectivesData.setTeamObjectivesAchieved(teamObjectivesAchieved);
			
			LOGGER.debug("Processed {} objectives: {} on track, {} at risk, {} blocked, {} team objectives ({} achieved)", 
					objectivesList.size(), onTrack, atRisk, blocked, totalTeamObjectives, teamObjectivesAchieved);
			
		} catch (Exception e) {
			LOGGER.error("Error processing objectives: {}", StringUtils.getTraceString(e));
			objectivesData.setTotal(0);
			objectivesData.setByStatus(new HashMap<>());
			objectivesData.setBvSummary(new BVSummaryDTO());
			objectivesData.setObjectivesList(new ArrayList<>());
		}
		
		return objectivesData;
	}
	
	/**
	 * Get teams associated with an objective
	 */
	private List<String> getObjectiveTeams(List<BaseItem> objectiveGroups, List<Item> linkedItems, 
			java.util.Map<String, TeamContainer> teamContainerMap, java.util.Map<String, Team> teamsMap) throws Exception {
		// The list keeps the order in which teams are first seen, and the set drops repeated
		// titles.
		List<String> teamNames = new ArrayList<>();
		Set<String> uniqueTeamNames = new java.util.HashSet<>();
		
		// Get teams from objective groups
		if (PropertyValidator.isValid(objectiveGroups)) {
			for (BaseItem objectiveGroup : objectiveGroups) {
				if (PropertyValidator.isValid(objectiveGroup.getBaseItemLinks())) {
					for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
						if (PropertyValidator.isValid(link.getTeamId()) && teamsMap.containsKey(link.getTeamId())) {
							String teamName = teamsMap.get(link.getTeamId()).getTitle();
							if (!uniqueTeamNames.contains(teamName)) {
								uniqueTeamNames.add(teamName);
								teamNames.add(teamName);
							}
						}
					}
				}
			}
		}
		
		// If no teams from objective groups, use the most common team among linked items
		if (teamNames.isEmpty() && PropertyValidator.isValid(linkedItems)) {
			java.util.Map<String, Integer> teamCounts = new HashMap<>();
			for (Item item : linkedItems) {
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					for (TeamContainer tc : item.getTeamContainers()) {
						if (tc.getTeam() != null) {
							String teamName = tc.getTeam().getTitle();
							teamCounts.merge(teamName, 1, Integer::sum);
						}
					}
				}
			}
			if (!teamCounts.isEmpty()) {
				String mostCommonTeam = teamCounts.entrySet().stream()
					.max(java.util.Map.Entry.comparingByValue())
					.map(java.util.Map.Entry::getKey)
					.orElse(null);
				if (mostCommonTeam != null) {
					teamNames.add(mostCommonTeam);
				}
			}
		}
		
		return teamNames;
	}
	
	/**
	 * Count linked features for an objective
	 */
	private int countLinkedFeatures(List<Item> linkedItems) throws Exception {
		if (linkedItems == null) {
			return 0;
		}
		// Every entry counts, including null ones.
		return linkedItems.size();
	}
	
	/**
	 * Generate HTML for analytics error
	 */
	private String generateErrorHtml(String errorMessage) throws Exception {
		// The message is escaped because it is inserted into HTML markup.
		return "<div class=\"ai-analytics-error\">" +
			   "<div class=\"error-icon\">\u26a0</div>" +
			   "<h3>Analysis Error</h3>" +
			   "<p>" + escapeHtml(errorMessage) + "</p>" +
			   "<p>Please try again or contact support if the issue persists.</p>" +
			   "</div>";
	}
	
	/**
	 * Escape HTML special characters
	 */
	private String escapeHtml(String text) throws Exception {
		if (text == null) {
			return "";
		}
		// Ampersands must be replaced first. Otherwise the "&" inside entities added by later
		// replacements would be escaped again, turning "<" into "&amp;lt;".
		return text.replace("&", "&amp;")
				   .replace("<", "&lt;")
				   .replace(">", "&gt;")
				   .replace("\"", "&quot;")
				   .replace("'", "&#39;");
	}
}
