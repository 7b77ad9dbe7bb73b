package com.bradevan.safe.service;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.dto.BVSummaryDTO;
import com.bradevan.safe.dto.ObjectiveDataDTO;
import com.bradevan.safe.dto.RiskDataDTO;
import com.bradevan.safe.dto.RisksDataDTO;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);


	@Autowired
	private ObjectiveService objectiveService;
	
	
	/**
	 * Calculates completion percentage for an objective's items
	 * @throws Exception 
	 */
	private double calculateObjectiveCompletion(BaseItem objective,
		boolean isOKRsEnabled, Map<String, Object> mapOfIsoniZeed2EpicsThatCanbeNormalZeed,
		Map<String, Team> allTeamsMap)  throws Exception{
		try {
			
			String objCompCriteria = objective.getCompletionCriteria();
			// The OKR check comes first: with OKRs enabled, a missing criterion stays null instead
			// of taking the CHILDREN_LINKED_ITEM_STATUS default.
			if (!PropertyValidator.isValid(objCompCriteria) && isOKRsEnabled)
				objCompCriteria = null;
			else if (!PropertyValidator.isValid(objCompCriteria))
				objCompCriteria = EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name();

			// Find team from the first link whose team is known, otherwise none
			Team team = null;
			if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
				for (BaseItemLink link : objective.getBaseItemLinks()) {
					// Only the first link with a valid team id found in allTeamsMap is used; later
					// links are ignored, and the team stays null if none match.
					if (PropertyValidator.isValid(link.getTeamId()) && allTeamsMap.containsKey(link.getTeamId())) {
						team = allTeamsMap.get(link.getTeamId());
						break;
					}
				}
			}

			Map<String, Object> completionData = objectiveService.calculateCompletion(objective, false, objCompCriteria, team, allTeamsMap, null,
				mapOfIsoniZeed2EpicsThatCanbeNormalZeed);
			// A missing "completion" entry gives 0.0. A value that is not a Double throws here and
			// is caught, which also gives 0.0.
			Double completion = (Double) completionData.get("completion");
			return completion != null ? completion : 0.0;
		} catch (Exception e) {
			// Any failure is logged with the objective id and reported as 0% complete rather than
			// thrown.
			LOGGER.error("Error calculating completion for objective {}: {}", objective.getId(), StringUtils.getTraceString(e));
			return 0.0;
		}
	}

	
	/**
	 * Analyzes native and JIRA dependencies of an objective's linked items
	 */
	private String analyzeObjectiveDependencies(BaseItem objective, List<Item> dependentItems, Map<String, List<ItemLink>> objectiveDependencies, List<ItemJiraDependency> filteredJiraDependencies, Map<String, Item> allItemsMap) throws Exception {
		boolean hasAnyDependency = false;
		boolean hasAnyBlocked = false;
		
		if (dependentItems == null) {
			return "";
		}
		
		// Check native dependencies
		for (Item linkedItem : dependentItems) {
			List<ItemLink> dependencies = objectiveDependencies.get(linkedItem.getId());
			if (dependencies != null && !dependencies.isEmpty()) {
				hasAnyDependency = true;
				for (ItemLink dependency : dependencies) {
					String status = getDependencyStatus(dependency, allItemsMap);
					// Only a target whose category is "In Progress" makes the result at_risk;
					// targets that are Done, Blocked or Unknown leave it resolved.
					if ("In Progress".equals(status)) {
						hasAnyBlocked = true;
					}
				}
			}
		}
		
		// Check JIRA dependencies
		for (ItemJiraDependency dep : filteredJiraDependencies) {
			// A Jira dependency counts when either its source or its target is one of the
			// objective's items.
			if (dependentItems.stream().anyMatch(item -> 
				item.getId().equals(dep.getSourceItemId()) || item.getId().equals(dep.getTargetItemId()))) {
				hasAnyDependency = true;
				String status = getJiraDependencyStatus(dep, allItemsMap);
				if ("In Progress".equals(status)) {
					hasAnyBlocked = true;
				}
			}
		}
		
		// Return at_risk or resolved based on blocked status
		if (!hasAnyDependency) {
			return "";
		} else if (hasAnyBlocked) {
			return "at_risk";
		} else {
			return "resolved";
		}
	}
	
	/**
	 * Gets dependency status using status category from Item
	 */
	private String getDependencyStatus(com.bradevan.safe.persistence.entity.ItemLink dependency, Map<String, Item> allItemsMap) throws Exception {
		if (dependency.getTargetItemId() != null) {
			Item targetItem = allItemsMap.get(dependency.getTargetItemId());
			if (targetItem != null && targetItem.getStatus() != null) {
				String statusCategory = targetItem.getStatus().getCategory();
				// Map status categories to dependency statuses
				if ("Done".equals(statusCategory)) {
					return "Done";
				} else if ("In Progress".equals(statusCategory)) {
					return "In Progress";
				} else {
					return "Blocked";
				}
			}
		}
		return "Unknown";
	}
	
	/**
	 * Gets JIRA dependency status
	 */
	private String getJiraDependencyStatus(ItemJiraDependency dep, Map<String, Item> allItemsMap) throws Exception {
		Item targetItem = null;
		// The target item id wins when present; the Jira key is looked up in the same map only
		// when there is no item id.
		if (PropertyValidator.isValid(dep.getTargetItemId())) {
			targetItem = allItemsMap.get(dep.getTargetItemId());
		} else if (PropertyValidator.isValid(dep.getTargetJiraIssue())) {
			JiraIssue targetJiraIssue = dep.getTargetJiraIssue();
			String jiraKey = targetJiraIssue.getKey();
			if (PropertyValidator.isValid(jiraKey)) {
				targetItem = allItemsMap.get(jiraKey);
			}
		}
		
		if (targetItem != null && targetItem.getStatus() != null) {
			String statusCategory = targetItem.getStatus().getCategory();
			// Map status categories to dependency statuses
			if ("Done".equals(statusCategory)) {
				return "Done";
			} else if ("In Progress".equals(statusCategory)) {
				return "In Progress";
			} else {
				return "Blocked";
			}
		}
		return "Unknown";
	}
	
	/**
	 * Counts risks linked to any of an objective's linked items
	 */
	private int countObjectiveRisks(BaseItem objective, List<Item> linkedItems, Map<String, Set<String>> riskToItemIdsMap) throws Exception {
		if (linkedItems == null || riskToItemIdsMap.isEmpty()) {
			return 0;
		}
		
		// Find risks that are associated with any of these linked items
		Set<String> objectiveRiskIds = new HashSet<>();
		
		// Get all item IDs from linked items
		Set<String> linkedItemIds = linkedItems.stream()
			.map(BaseEntity::getId)
			.filter(PropertyValidator::isValid)
			.collect(Collectors.toSet());
		
		// Check each risk to see if it's linked to any of the linked items using pre-built map
		for (Map.Entry<String, Set<String>> entry : riskToItemIdsMap.entrySet()) {
			String riskId = entry.getKey();
			Set<String> riskLinkedItemIds = entry.getValue();
			
			// Check if this risk is linked to any of the linked items
			boolean riskLinkedToObjective = false;
			for (String itemId : linkedItemIds) {
				if (riskLinkedItemIds.contains(itemId)) {
					riskLinkedToObjective = true;
					break;
				}
			}

			if (riskLinkedToObjective) {
				objectiveRiskIds.add(riskId);
			}
		}
		
		return objectiveRiskIds.size();
	}

	
	/**
	 * Classifies objective status; only an objective without linked features is at risk
	 */
	private String classifyObjectiveStatus(double completion, String dependencyStatus, int risksCount, int linkedFeaturesCount) throws Exception {
		// Check if objective has no linked features
		if (linkedFeaturesCount == 0)
			return "at_risk";
		return "on_track";
	}
	
	/**
	 * Calculates business value summary
	 */
	private BVSummaryDTO calculateBVSummary(List<ObjectiveDataDTO> objectives) throws Exception {
		BVSummaryDTO summary = new BVSummaryDTO();
		
		double totalPlanned = 0.0;
		double totalActual = 0.0;
		double totalDelivered = 0.0;
		double atRisk = 0.0;
		
		for (ObjectiveDataDTO objDTO : objectives) {
			totalPlanned += objDTO.getBvPlan();
			totalActual += objDTO.getBvActual();
			totalDelivered += objDTO.getBvDelivered();
			
			// Only objectives with blocked OR at_risk status
			if ("blocked".equals(objDTO.getStatus()) || "at_risk".equals(objDTO.getStatus())) {
				atRisk += objDTO.getBvActual();
			}
		}
		
		// Totals are rounded to two decimals and percentages to one, for example 12.3456 becomes
		// 12.35.
		summary.setTotalPlanned(Math.round(totalPlanned * 100.0) / 100.0);
		summary.setTotalActual(Math.round(totalActual * 100.0) / 100.0);
		summary.setTotalDelivered(Math.round(totalDelivered * 100.0) / 100.0);
		summary.setBvAtRisk(Math.round(atRisk * 100.0) / 100.0);
		
		// Calculate achievement percentage
		if (totalPlanned > 0) {
			// Percentages use the unrounded totals. For example, planned 30 and actual 20 give
			// 66.666..., stored as 66.7.
			double achievementPct = (totalActual / totalPlanned) * 100.0;
			summary.setAchievementPct(Math.round(achievementPct * 10.0) / 10.0);
		} else {
			summary.setAchievementPct(0.0);
		}
		
		// Calculate delivery percentage
		if (totalPlanned > 0) {
			double deliveryPct = (totalDelivered / totalPlanned) * 100.0;
			summary.setDeliveryPct(Math.round(deliveryPct * 10.0) / 10.0);
		} else {
			summary.setDeliveryPct(0.0);
		}
		
		return summary;
	}
	
	/**
	 * Processes risks and calculates risk metrics including level classification and mitigation status.
	 */
	private RisksDataDTO processRisks(List<Risk> risks, Map<String, Item> allItemsMap, RiskRegister registry) throws Exception {
		RisksDataDTO result = new RisksDataDTO();
		List<RiskDataDTO> riskDataList = new ArrayList<>();
		
		// A null or empty list returns zero counts and empty maps without entering the loop.
		if (risks == null || risks.isEmpty()) {
			result.setTotal(0);
			result.setByLevel(new HashMap<>());
			result.setByMitigation(new HashMap<>());
			result.setRisksList(new ArrayList<>());
			result.setTotalLinkedItems(0);
			return result;
		}
		
		try {
			// Every level and mitigation key is seeded with 0 so the increments below always find
			// a count.
			Map<String, Integer> byLevel = new HashMap<>();
			byLevel.put("high", 0);
			byLevel.put("medium", 0);
			byLevel.put("low", 0);
			
			Map<String, Integer> openByLevel = new HashMap<>();
			openByLevel.put("high", 0);
			openByLevel.put("medium", 0);
			openByLevel.put("low", 0);
			
			Map<String, Integer> resolvedByLevel = new HashMap<>();
			resolvedByLevel.put("high", 0);
			resolvedByLevel.put("medium", 0);
			resolvedByLevel.put("low", 0);
			
			Map<String, Integer> byMitigation = new HashMap<>();
			byMitigation.put("mitigated", 0);
			byMitigation.put("unmitigated", 0);
			
			Set<String> uniqueLinkedItems = new HashSet<>();
			int riskCount = 0;
			int resolvedRiskCount = 0;
			
			for (Risk risk : risks) {
				RiskDataDTO riskData = new RiskDataDTO();
				riskData.setRiskId(risk.getId());
				riskData.setKey(getRiskKey(risk, registry));
				riskData.setTitle(risk.getRiskTitle() != null ? risk.getRiskTitle() : "Untitled Risk");
				// Basic risk information
				riskData.setStatus(risk.getStatus() != null ? risk.getStatus().getTitle() : null);
				
				// Classify risk level from its score
				int riskScore = calculateRiskScore(risk);
				riskData.setRiskScore(riskScore);
				String riskLevel = classifyRiskLevel(riskScore);
				riskData.setLevel(riskLevel);
				// Levels are keyed in lower case, so classifyRiskLevel must return high, medium or
				// low in any case. Any other level finds no count, the unboxing throws, and the
				// catch below replaces the whole result with zeroed values.
				byLevel.put(riskLevel.toLowerCase(), byLevel.get(riskLevel.toLowerCase()) + 1);
				
				// Track open vs resolved risks and by level for each
				String riskLevelKey = riskLevel.toLowerCase();
				// A risk with no status or no status category is counted as neither open nor
				// resolved, so open plus resolved can be less than the total.
				if (risk.getStatus() != null && risk.getStatus().getCategory() != null) {
					if ("Done".equals(risk.getStatus().getCategory())) {
						resolvedRiskCount++;
						resolvedByLevel.put(riskLevelKey, resolvedByLevel.get(riskLevelKey) + 1);
					} else {
						// All other statuses are considered open (Open, In Progress, etc.)
						riskCount++;
						openByLevel.put(riskLevelKey, openByLevel.get(riskLevelKey) + 1);
					}
				}
				
				// Check if risk has mitigation actions
				boolean hasMitigation = hasMitigationActions(risk);
				riskData.setHasMitigation(hasMitigation);
				if (hasMitigation) {
					byMitigation.put("mitigated", byMitigation.get("mitigated") + 1);
				} else {
					byMitigation.put("unmitigated", byMitigation.get("unmitigated") + 1);
				}
				
				// Extract linked items
				Collection<String> linkedItems = extractLinkedItems(risk, allItemsMap);
				riskData.setLinkedItems(linkedItems);
				// A set, so an item linked to several risks counts once in totalLinkedItems.
				uniqueLinkedItems.addAll(linkedItems);
				
				// Extract affected teams
				extractAffectedTeams(risk, allItemsMap, riskData);
				
				// Extract Area (the single affected team, "Multiple teams", or "-" if none)
				String area = "-";
				Collection<String> affectedTeamsCollection = riskData.getAffectedTeams();
				// The affected teams are copied into a list so the single team can be read by
				// index.
				List<String> affectedTeams = affectedTeamsCollection != null ? new ArrayList<>(affectedTeamsCollection) : new ArrayList<>();
				if (affectedTeams != null && !affectedTeams.isEmpty()) {
					if (affectedTeams.size() == 1) {
						area = affectedTeams.get(0);
					} else {
						area = "Multiple teams";
					}
				}
				riskData.setArea(area);
				
				// Build planning impact description
				String planningImpact = buildPlanningImpactDescription(risk, riskLevel, affectedTeams);
				riskData.setPlanningImpact(planningImpact);
				
				riskDataList.add(riskData);
			}
			
			// Build result
			result.setTotal(riskDataList.size());
			result.setByLevel(byLevel);
			result.setByMitigation(byMitigation);
			result.setRisksList(riskDataList);
			result.setTotalLinkedItems(uniqueLinkedItems.size());
			result.setOpenRiskCount(riskCount);
			result.setResolvedRiskCount(resolvedRiskCount);
			result.setOpenByLevel(openByLevel);
			result.setResolvedByLevel(resolvedByLevel);
			
			LOGGER.debug("Processed {} risks: {} high, {} medium, {} low, {} mitigated, {} unmitigated, {} open, {} resolved", 
				riskDataList.size(), byLevel.get("high"), byLevel.get("medium"), byLevel.get("low"),
				byMitigation.get("mitigated"), byMitigation.get("unmitigated"), riskCount, resolvedRiskCount);
				
		} catch (Exception e) {
			// On failure, everything gathered so far is discarded and the counts are reset to
			// zero.
			LOGGER.error("Error processing risks: {}", StringUtils.getTraceString(e));
			result.setTotal(0);
			result.setByLevel(new HashMap<>());
			result.setByMitigation(new HashMap<>());
			result.setRisksList(new ArrayList<>());
			result.setTotalLinkedItems(0);
			result.setOpenRiskCount(0);
			result.setResolvedRiskCount(0);
		}
		
		return result;
	}
	
	
}
