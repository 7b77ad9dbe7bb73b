package com.bradevan.safe.service;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.dto.BottleneckTeamDTO;
import com.bradevan.safe.dto.DependenciesNetworkDataDTO;
import com.bradevan.safe.dto.DependencyLinkDTO;
import com.bradevan.safe.dto.TeamsHealthDataDTO;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Derives PI analytics from items, teams, risks and dependency links: per-team health scores and
 * labels, concern texts, and a cross-team dependency network with bottleneck teams.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

	// ==================== HELPER METHODS ====================

	/**
	 * Get primary team ID for an item based on max sequence logic
	 */
	private String getItemPrimaryTeamId(Item item, Map<String, TeamContainer> teamContainerMap) throws Exception{
		if (!PropertyValidator.isValid(item.getTeamContainers())) {
			return null;
		}

		// Find the team container with the maximum sequence
		TeamContainer primaryTeamContainer = null;
		// Double.MIN_VALUE is the smallest positive double, not the most negative, so a sequence
		// of zero or below never wins here and such items go to the fallback below.
		double maxSequence = Double.MIN_VALUE;

		for (TeamContainer tc : item.getTeamContainers()) {
			if (tc == null) continue;
			String teamContainerId = tc.getId();
			if (!PropertyValidator.isValid(teamContainerId)) continue;

			// Get the full TeamContainer from map to get sequence
			TeamContainer fullTeamContainer = teamContainerMap.get(teamContainerId);
			if (fullTeamContainer == null || fullTeamContainer.getContainer() == null) {
				continue;
			}

			Double sequence = fullTeamContainer.getContainer().getSequence();
			// The comparison is strict, so when two containers share the top sequence the first
			// one in list order is kept.
			if (sequence != null && sequence > maxSequence) {
				maxSequence = sequence;
				primaryTeamContainer = fullTeamContainer;
			}
		}

		// If no sequence found, use the first team container that has a team
		if (primaryTeamContainer == null) {
			// The fallback takes the first container, in list order, that resolves in the map and
			// has a team. Sequence plays no part here.
			for (TeamContainer tc : item.getTeamContainers()) {
				if (tc == null) continue;
				String teamContainerId = tc.getId();
				if (!PropertyValidator.isValid(teamContainerId)) continue;

				TeamContainer fullTeamContainer = teamContainerMap.get(teamContainerId);
				if (fullTeamContainer != null && fullTeamContainer.getTeam() != null) {
					return fullTeamContainer.getTeam().getId();
				}
			}
		} else if (primaryTeamContainer.getTeam() != null) {
			return primaryTeamContainer.getTeam().getId();
		}

		return null;
	}

	/**
	 * Build team risks map
	 */
	private Map<String, Integer> buildTeamRisksMap(List<Risk> risks, Map<String, Item> allItemsMap,
			Map<String, List<Item>> teamItemsMap) throws Exception{
		Map<String, Integer> teamRisksMap = new HashMap<>();

		if (risks == null || risks.isEmpty()) {
			return teamRisksMap;
		}

		// Build item-to-team mapping
		Map<String, String> itemToTeamMap = new HashMap<>();
		for (Map.Entry<String, List<Item>> entry : teamItemsMap.entrySet()) {
			for (Item item : entry.getValue()) {
				// An item listed under several teams keeps whichever team the map iteration
				// reaches last, so each item counts toward one team only.
				itemToTeamMap.put(item.getId(), entry.getKey());
			}
		}

		// Count risks per team based on linked items
		for (Risk risk : risks) {
			if (PropertyValidator.isValid(risk.getLinkedItemsIds())) {
				// A set, so a risk linked to several items of the same team adds 1 to that team,
				// not one per item.
				Set<String> affectedTeams = new HashSet<>();

				// Get teams affected by this risk through linked items
				for (String itemId : risk.getLinkedItemsIds()) {
					String teamId = itemToTeamMap.get(itemId);
					if (PropertyValidator.isValid(teamId)) {
						affectedTeams.add(teamId);
					}
				}

				// Increment risk count for each affected team
				for (String teamId : affectedTeams) {
					teamRisksMap.merge(teamId, 1, Integer::sum);
				}
			}
		}

		return teamRisksMap;
	}

	/**
	 * Calculate team health score using plannedCompletionPct as primary indicator
	 */
	private double calculateTeamHealthScore(double plannedCompletionPct, double unplannedOpenPoints,
			double plannedTotalPoints, double loadPercentage, int dependenciesOutCount) throws Exception{
		// The deductions add up to at most 40+30+20+10 = 100, so the score stays in 0..100. For
		// example, 45% completion (-25), 30 unplanned of 100 planned points (ratio 0.3, -15), 90%
		// load (-10) and 4 outbound dependencies (-5) give 45.
		double score = 100.0;

		// Planned completion percentage (0-100%) - PRIMARY INDICATOR (highest weight)
		// Lower completion = lower score = worse health
		if (plannedCompletionPct < 30.0) {
			score -= 40.0; // Critical: less than 30% completion
		} else if (plannedCompletionPct < 50.0) {
			score -= 25.0; // Warning: less than 50% completion
		} else if (plannedCompletionPct < 70.0) {
			score -= 15.0; // Concern: less than 70% completion
		}
		// Higher completion (>70%) = healthier = no deduction

		// Unplanned open points ratio - higher = worse
		double unplannedRatio = plannedTotalPoints > 0 ? (unplannedOpenPoints / plannedTotalPoints) : 0;
		if (unplannedRatio > 0.5) {
			score -= 30.0; // Very high unplanned work - score -30
		} else if (unplannedRatio > 0.25) {
			score -= 15.0; // High unplanned work - score -15
		}

		// Loading percentage (>100% = overloaded)
		if (loadPercentage > 100.0) {
			score -= 20.0; // Overloaded
		} else if (loadPercentage > 85.0) {
			score -= 10.0; // Slightly overloaded
		}

		// Outbound dependencies (risk of blocking others)
		if (dependenciesOutCount > 5) {
			score -= 10.0;
		} else if (dependenciesOutCount > 3) {
			score -= 5.0;
		}

		return Math.max(0.0, score); // Never go below 0
	}

	/**
	 * Determine health indicator based on health score
	 */
	private String determineHealthIndicator(double healthScore) throws Exception{
		// Both bounds are inclusive: 70.0 is HIGH and 50.0 is MEDIUM. The score of 45 above maps
		// to LOW.
		if (healthScore >= 70.0) {
			return "HIGH";
		} else if (healthScore >= 50.0) {
			return "MEDIUM";
		} else {
			return "LOW";
		}
	}

	/**
	 * Generate top concerns based on team health metrics
	 */
	private List<String> generateTopConcerns(TeamsHealthDataDTO teamHealth) throws Exception{
		List<String> concerns = new ArrayList<>();

		// Completion rate concerns (primary indicator)
		if (teamHealth.getPlannedCompletionPct() < 30.0) {
			concerns.add("Low completion rate: " + teamHealth.getPlannedCompletionPct() + "%");
		}

		// Overload concerns
		if (teamHealth.getLoadPercentage() > 100) {
			concerns.add("Over-committed: " + teamHealth.getLoadPercentage() + "% load");
		} else if (teamHealth.getLoadPercentage() > 85) {
			concerns.add("High load: " + teamHealth.getLoadPercentage() + "%");
		}

		// Dependency concerns
		if (teamHealth.getDependenciesOutCount() > 3) {
			concerns.add(teamHealth.getDependenciesOutCount() + " outbound dependencies (bottleneck)");
		}

		if (teamHealth.getDependenciesInCount() > 5) {
			concerns.add(teamHealth.getDependenciesInCount() + " inbound dependencies blocking progress");
		}

		// Risks
		if (teamHealth.getRisksCount() > 0) {
			concerns.add(teamHealth.getRisksCount() + " risk(s) affecting team");
		}

		// Unplanned work
		if (teamHealth.getUnplannedOpenPoints() > 0) {
			// This is the same ratio as in the score but in percent, so the 25% limit matches the
			// 0.25 step there.
			double unplannedRatio = teamHealth.getPlannedTotalPoints() > 0
					? (teamHealth.getUnplannedOpenPoints() / teamHealth.getPlannedTotalPoints() * 100)
					: 0;
			if (unplannedRatio > 25) {
				concerns.add("High unplanned work: " + Math.round(unplannedRatio) + "%");
			}
		}

		// Always a non-null list. A team with no concerns gets an empty one.
		return concerns.isEmpty() ? new ArrayList<>() : concerns;
	}

	/**
	 * Process dependency network data
	 * Builds network from ItemLinks and ItemJiraDependencies
	 */
	private DependenciesNetworkDataDTO processDependencyNetwork(
			List<ItemLink> itemLinks,
			List<ItemJiraDependency> filteredJiraDependencies,
			Map<String, Item> allItemsMap,
			Map<String, TeamContainer> teamContainerMap,
			List<Team> teams) throws Exception{
		DependenciesNetworkDataDTO networkData = new DependenciesNetworkDataDTO();
		List<DependencyLinkDTO> network = new ArrayList<>();
		Map<String, Integer> byStatus = new HashMap<>();
		// These four keys are seeded so they always appear, even at zero. Any other status title
		// met later is added as a new key.
		byStatus.put("Done", 0);
		byStatus.put("In Progress", 0);
		byStatus.put("Blocked", 0);
		byStatus.put("Open", 0);
		// Keyed by team title, not id, because DependencyLinkDTO carries titles. Teams sharing a
		// title therefore share one count.
		Map<String, Integer> teamOutboundCounts = new HashMap<>();

		// Build teamsMap for quick lookup
		Map<String, Team> teamsMap = new HashMap<>();
		if (PropertyValidator.isValid(teams)) {
			for (Team team : teams) {
				if (team != null && PropertyValidator.isValid(team.getId())) {
					teamsMap.put(team.getId(), team);
				}
			}
		}

		// Any exception clears all four result fields. The seeded status keys are then absent, not
		// zero.
		try {
			// ==================== PROCESS ITEM LINKS ====================
			for (ItemLink link : itemLinks) {
				// Only null moves on to the next id. A non-null but invalid user story or feature
				// id stops the chain, and the link is then skipped below.
				String sourceItemId = link.getSourceUserStoryId() != null
						? link.getSourceUserStoryId()
						: link.getSourceFeatureId() != null
							? link.getSourceFeatureId()
							: link.getSourceItemId();

				String targetItemId = link.getTargetUserStoryId() != null
						? link.getTargetUserStoryId()
						: link.getTargetFeatureId() != null
							? link.getTargetFeatureId()
							: link.getTargetItemId();

				if (!PropertyValidator.isValid(sourceItemId) || !PropertyValidator.isValid(targetItemId)) {
					continue;
				}

				Item sourceItem = allItemsMap.get(sourceItemId);
				Item targetItem = allItemsMap.get(targetItemId);

				if (sourceItem == null || targetItem == null) {
					continue;
				}

				DependencyLinkDTO depLink = buildDependencyLinkDTO(
						sourceItem, targetItem, link, null,
						teamContainerMap, allItemsMap, teamsMap);
				// A null result means a team could not be resolved or both ends are in the same
				// team. Such links count toward neither the total nor the status or outbound
				// tallies.
				if (depLink != null) {
					network.add(depLink);

					// Update status count
					String status = depLink.getStatus();
					byStatus.merge(status, 1, Integer::sum);

					// Update team outbound count
					if (PropertyValidator.isValid(depLink.getFromTeam())) {
						teamOutboundCounts.merge(depLink.getFromTeam(), 1, Integer::sum);
					}
				}
			}

			// ==================== PROCESS JIRA DEPENDENCIES ====================
			for (ItemJiraDependency dep : filteredJiraDependencies) {
				// Only process if we can find both source and target items
				Item sourceItem = null;
				Item targetItem = null;

				// Try to get source item
				if (PropertyValidator.isValid(dep.getSourceItemId())) {
					sourceItem = allItemsMap.get(dep.getSourceItemId());
				}

				// Try to get target item (prefer targetItemId, fallback to targetJiraIssue.key)
				if (PropertyValidator.isValid(dep.getTargetItemId())) {
					targetItem = allItemsMap.get(dep.getTargetItemId());
				} else if (PropertyValidator.isValid(dep.getTargetJiraIssue())) {
					// Extract target item key from JiraIssue
					JiraIssue jiraIssue = dep.getTargetJiraIssue();
					String key = jiraIssue.getKey();
					if (PropertyValidator.isValid(key)) {
						targetItem = allItemsMap.get(key);
					}
				}

				if (sourceItem == null || targetItem == null) {
					continue;
				}

				DependencyLinkDTO depLink = buildDependencyLinkDTO(
						sourceItem, targetItem, null, dep,
						teamContainerMap, allItemsMap, teamsMap);
				if (depLink != null) {
					network.add(depLink);

					// Update status count
					String status = depLink.getStatus();
					byStatus.merge(status, 1, Integer::sum);

					// Update team outbound count
					if (PropertyValidator.isValid(depLink.getFromTeam())) {
						teamOutboundCounts.merge(depLink.getFromTeam(), 1, Integer::sum);
					}
				}
			}

			// ==================== IDENTIFY BOTTLENECK TEAMS ====================
			// Teams with > 3 outbound dependencies
			List<BottleneckTeamDTO> bottleneckTeams = new ArrayList<>();

			for (Team team : teams) {
				if (team == null) continue;

				// Match by team title since teamOutboundCounts uses team titles as keys
				int outboundCount = teamOutboundCounts.getOrDefault(team.getTitle(), 0);

				// Only include teams with > 3 outbound dependencies
				if (outboundCount > 3) {
					BottleneckTeamDTO bottleneck = new BottleneckTeamDTO();
					bottleneck.setTeam(team.getTitle());
					bottleneck.setOutboundCount(outboundCount);
					bottleneckTeams.add(bottleneck);
				}
			}

			// Set network data fields
			networkData.setTotalCount(network.size());
			networkData.setByStatus(byStatus);
			networkData.setBottleneckTeams(bottleneckTeams);
			networkData.setNetwork(network);

			LOGGER.debug("Processed dependency network: {} dependencies, {} bottlenecks",
					network.size(), bottleneckTeams.size());

		} catch (Exception e) {
			LOGGER.error("Error processing dependency network: {}", StringUtils.getTraceString(e));
			networkData.setTotalCount(0);
			networkData.setByStatus(new HashMap<>());
			networkData.setBottleneckTeams(new ArrayList<>());
			networkData.setNetwork(new ArrayList<>());
		}

		return networkData;
	}

	/**
	 * Build a DependencyLinkDTO from source and target items
	 * Handles both item links and Jira dependencies
	 */
	private DependencyLinkDTO buildDependencyLinkDTO(
			Item sourceItem,
			Item targetItem,
			ItemLink itemLink,
			ItemJiraDependency jiraDep,
			Map<String, TeamContainer> teamContainerMap,
			Map<String, Item> allItemsMap,
			Map<String, Team> teamsMap) throws Exception{
		DependencyLinkDTO depLink = new DependencyLinkDTO();

		// Get the primary team of each item
		String fromTeamId = getItemPrimaryTeamId(sourceItem, teamContainerMap);
		String toTeamId = getItemPrimaryTeamId(targetItem, teamContainerMap);

		// Skip if a team is unknown or both items are in the same team
		if (fromTeamId == null || toTeamId == null || fromTeamId.equals(toTeamId)) {
			return null;
		}

		// Get team titles from teamsMap
		String fromTeam = null;
		String toTeam = null;

		// A team missing from teamsMap, or one with an invalid title, leaves that side's team as
		// null while the link itself is still returned.
		if (teamsMap != null) {
			Team fromTeamObj = teamsMap.get(fromTeamId);
			Team toTeamObj = teamsMap.get(toTeamId);

			if (fromTeamObj != null && PropertyValidator.isValid(fromTeamObj.getTitle())) {
				fromTeam = fromTeamObj.getTitle();
			}

			if (toTeamObj != null && PropertyValidator.isValid(toTeamObj.getTitle())) {
				toTeam = toTeamObj.getTitle();
			}
		}

		// Set teams
		depLink.setFromTeam(fromTeam);
		depLink.setToTeam(toTeam);

		// Set features - use tfsId if available, otherwise fallback to other identifiers
		String fromFeature = getItemKey(sourceItem);
		String toFeature = getItemKey(targetItem);

		depLink.setFromFeature(fromFeature);
		depLink.setToFeature(toFeature);

		// Set link type and status based on link source
		String status = "";
		String linkType = "depends on";

		// An item link with an invalid type falls through. For item links jiraDep is null, so the
		// result keeps type "depends on" and an empty status.
		if (itemLink != null && PropertyValidator.isValid(itemLink.getType())) {
			// From ItemLink
			linkType = itemLink.getType();
			status = itemLink.getWfStatus() != null
					? itemLink.getWfStatus().getTitle()
					: "Open";
		} else if (jiraDep != null) {
			// From ItemJiraDependency
			JiraIssueLinkType jiraLinkType = jiraDep.getLinkType();
			status = jiraDep.getWfStatus() != null ? jiraDep.getWfStatus().getTitle() : "Open";

			// A present link-type object takes priority: name, then inward, then outward.
			// tfsLinkType is used only when the object is absent.
			if (jiraLinkType != null) {
				// Use name, or inward, or outward as link type
				if (PropertyValidator.isValid(jiraLinkType.getName())) {
					linkType = jiraLinkType.getName();
				} else if (PropertyValidator.isValid(jiraLinkType.getInward())) {
					linkType = jiraLinkType.getInward();
				} else if (PropertyValidator.isValid(jiraLinkType.getOutward())) {
					linkType = jiraLinkType.getOutward();
				}
			} else if (PropertyValidator.isValid(jiraDep.getTfsLinkType())) {
				linkType = jiraDep.getTfsLinkType();
			}
		}

		depLink.setLinkType(linkType);
		depLink.setStatus(status);

		return depLink;
	}

	/**
	 * Get item key - use tfsId if available, otherwise fallback to other identifiers
	 */
	private String getItemKey(Item item) throws Exception{
		if (PropertyValidator.isValid(item.getTfsId())) {
			return item.getTfsId();
		} else if (PropertyValidator.isValid(item.getJiraId())) {
			return item.getJiraKey();
		} else if (PropertyValidator.isValid(item.getKendisKey())) {
			return item.getKendisKey();
		} else if (PropertyValidator.isValid(item.getJiraKey())) {
			return item.getJiraKey();
		} else {
			// When none of the external keys is valid, the internal id is the last fallback, so a
			// value is returned whenever the item has an id.
			return item.getId();
		}
	}

	/**
	 * Get risk key from risk and risk register
	 */
	private String getRiskKey(Risk risk, RiskRegister reg) {
		// Only null is checked for the TFS id, so an empty TFS id is returned as is.
		if (PropertyValidator.isValid(risk.getTfsAttributes()) && risk.getTfsAttributes().getTfsId() != null) {
			return risk.getTfsAttributes().getTfsId();
		}
		if (PropertyValidator.isValid(reg.getRegisterKey()) && PropertyValidator.isValid(risk.getRiskNumber())) {
			// For example, register key "RR" and risk number 7 give "RR-7".
			return reg.getRegisterKey() + "-" + risk.getRiskNumber();
		}
		return risk.getId();
	}

	/**
	 * Get dependency status from Item
	 */
	private String getDependencyStatusFromItem(Item item) throws Exception{
		if (item.getStatus() != null) {
			String category = item.getStatus().getCategory();
			if ("Done".equals(category)) {
				return "Done";
			} else if ("InProgress".equals(category)) {
				return "In Progress";
			}
			// Any category other than Done or InProgress, including null, counts as Blocked. Only
			// an item with no status at all is Open. These labels match the keys seeded in
			// byStatus.
			return "Blocked";
		}
		return "Open";
	}

}
