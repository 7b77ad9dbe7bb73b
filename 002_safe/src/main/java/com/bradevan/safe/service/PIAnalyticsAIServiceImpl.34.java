package com.bradevan.safe.service;

import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.dto.DependencyLinkDTO;
import com.bradevan.safe.dto.ObjectiveDataDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.RiskDataDTO;
import com.bradevan.safe.persistence.entity.AIAnalyticsReport;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AIAnalyticsReportRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Builds per-team risk, objective and dependency maps plus a confidence retrospective across PIs.
 * Map keys are fixed string literals, so renaming one changes the output shape.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private AIAnalyticsReportRepository aiAnalyticsReportRepository;

    /**
     * Calculate risk impact for a specific team
     * @param team The team to calculate risk impact for
     * @param stats PIBoardStatsDTO containing all risk data
     * @return List of risk impact items linked to this team (each as a Map)
     */
    private List<Map<String, Object>> calculateTeamRiskImpact(Team team, PIBoardStatsDTO stats) {
        List<Map<String, Object>> teamRisks = new ArrayList<>();
        
        if (stats == null || stats.getRisksData() == null || stats.getRisksData().getRisksList() == null) {
            return teamRisks;
        }
        
        String teamName = team.getTitle();
        String teamId = team.getId();
        
        for (RiskDataDTO risk : stats.getRisksData().getRisksList()) {
            if (risk == null) {
                continue;
            }
            
            // Check if risk affects this team
            boolean isLinkedToTeam = false;
            // A risk counts for the team when any affected entry equals the team's title or its
            // id. The break keeps a risk listed by both from being added twice.
            if (risk.getAffectedTeams() != null) {
                for (String affectedTeam : risk.getAffectedTeams()) {
                    if (teamName != null && teamName.equals(affectedTeam)) {
                        isLinkedToTeam = true;
                        break;
                    } else if (teamId != null && teamId.equals(affectedTeam)) {
                        isLinkedToTeam = true;
                        break;
                    }
                }
            }
            
            if (!isLinkedToTeam) {
                continue;
            }
            
            // Build risk impact map
            Map<String, Object> riskImpact = new HashMap<>();
            riskImpact.put("risk_title", risk.getTitle() != null ? risk.getTitle() : "Untitled Risk");
            riskImpact.put("status", risk.getStatus() != null ? risk.getStatus() : "Unknown");
            
            // Linked items
            String linkedItemsStr = "";
            if (risk.getLinkedItems() != null && !risk.getLinkedItems().isEmpty()) {
                linkedItemsStr = String.join(", ", risk.getLinkedItems());
            }
            // An empty or missing list is shown as "-" rather than an empty string.
            riskImpact.put("linked_items", linkedItemsStr.isEmpty() ? "-" : linkedItemsStr);
            
            // Teams impacted
            String teamsImpactedStr = "";
            if (risk.getAffectedTeams() != null && !risk.getAffectedTeams().isEmpty()) {
                teamsImpactedStr = String.join(", ", risk.getAffectedTeams());
            }
            riskImpact.put("teams_impacted", teamsImpactedStr.isEmpty() ? "-" : teamsImpactedStr);
            
            // What it meant - generate description based on status
            String whatItMeant = generateRiskImpactDescription(risk);
            riskImpact.put("what_it_meant", whatItMeant);
            
            teamRisks.add(riskImpact);
        }
        
        LOGGER.debug("Team {} has {} linked risks", teamName, teamRisks.size());
        return teamRisks;
    }
    
    /**
     * Generate description for what a risk meant based on its status
     * @param risk RiskDataDTO containing risk information
     * @return String description of risk impact
     */
    private String generateRiskImpactDescription(RiskDataDTO risk) {
        if (risk == null) {
            return "Risk impact not available.";
        }
        
        // The status is lowercased and matched by substring. The resolved test runs first, so a
        // status containing both "resolved" and "open" takes the resolved wording.
        String status = risk.getStatus() != null ? risk.getStatus().toLowerCase() : "";
        StringBuilder description = new StringBuilder();
        
        if (status.contains("resolved")) {
            description.append("Resolved successfully. ");
            if (risk.getAffectedTeams() != null && !risk.getAffectedTeams().isEmpty()) {
                // The count is of affected entries as listed, and the singular form is used only
                // for exactly one.
                description.append("Avoided impact on ").append(risk.getAffectedTeams().size());
                description.append(risk.getAffectedTeams().size() == 1 ? " team." : " teams.");
            }
        } else if (status.contains("carried") || status.contains("open")) {
            description.append("Carried forward or still open. ");
            if (risk.getAffectedTeams() != null && !risk.getAffectedTeams().isEmpty()) {
                description.append("Affecting ").append(risk.getAffectedTeams().size());
                description.append(risk.getAffectedTeams().size() == 1 ? " team." : " teams.");
            }
            description.append(" May have contributed to spillover or delayed delivery.");
        } else {
            // This branch echoes the status in its original case, not the lowercased form used for
            // matching.
            description.append("Risk status: ").append(risk.getStatus() != null ? risk.getStatus() : "Unknown");
            if (risk.getAffectedTeams() != null && !risk.getAffectedTeams().isEmpty()) {
                description.append(". Affects ").append(risk.getAffectedTeams().size());
                description.append(risk.getAffectedTeams().size() == 1 ? " team." : " teams.");
            }
        }
        
        return description.toString();
    }

    /**
     * Calculate outcome alignment for a specific team
     * Returns complete team_objectives structure with objectives list and progressing count
     * @param team The team to calculate outcome alignment for
     * @param stats PIBoardStatsDTO containing all objective data
     * @return Map containing objectives_list and progressing_count
     */
    private Map<String, Object> calculateTeamOutcomeAlignment(Team team, PIBoardStatsDTO stats) {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> teamObjectives = new ArrayList<>();
        int progressingCount = 0;
        
        // The empty case returns the same three keys with zero counts, so callers get one shape
        // either way.
        if (stats == null || stats.getObjectivesData() == null || stats.getObjectivesData().getObjectivesList() == null) {
            result.put("objectives_list", teamObjectives);
            result.put("progressing_count", 0);
            result.put("total_count", 0);
            return result;
        }
        
        String teamName = team.getTitle();
        
        for (ObjectiveDataDTO objective : stats.getObjectivesData().getObjectivesList()) {
            if (objective == null) {
                continue;
            }
            
            // Check if objective is linked to this team
            boolean isLinkedToTeam = false;
            if (objective.getTeams() != null) {
                // Objectives are matched by team title only, not by id as risks are.
                isLinkedToTeam = objective.getTeams().contains(teamName);
            }
            
            if (!isLinkedToTeam) {
                continue;
            }
            
            // Build objective alignment map
            Map<String, Object> objectiveAlignment = new HashMap<>();
            objectiveAlignment.put("objective_title", objective.getObjectiveTitle() != null ? 
                    objective.getObjectiveTitle() : "Untitled Objective");
            
            // Map objective status to outcome alignment status
            String status = objective.getStatus() != null ? objective.getStatus() : "unknown";
            double completionPct = objective.getCompletionPct();
            
            String mappedStatus;
            // Branch order decides the status. For example, on_track at 95 gives Progressed; any
            // status at 40, even at_risk, gives Partial; on_track or unknown at 0 gives
            // Progressed; at_risk at 0 or blocked at 100 gives At Risk. Only At Risk leaves
            // progressingCount unchanged.
            if ("on_track".equals(status) && completionPct >= 90.0) {
                mappedStatus = "Progressed";
                progressingCount++;
            } else if (completionPct > 0.0 && completionPct < 90.0) {
                mappedStatus = "Partial";
                progressingCount++; // Partial also counts as progressing
            } else if (!"at_risk".equals(status) && !"blocked".equals(status)) {
                mappedStatus = "Progressed"; // Default unless at risk or blocked
                progressingCount++;
            } else {
                mappedStatus = "At Risk";
            }
            
            objectiveAlignment.put("status", mappedStatus);
            
            // Linked features
            String linkedFeaturesStr = "";
            if (objective.getLinkedFeatures() != null && !objective.getLinkedFeatures().isEmpty()) {
                linkedFeaturesStr = String.join(", ", objective.getLinkedFeatures());
            }
            objectiveAlignment.put("linked_features", linkedFeaturesStr.isEmpty() ? "-" : linkedFeaturesStr);
            
            // What changed - generate based on completion and changes
            String whatChanged = generateObjectiveWhatChanged(objective, completionPct);
            objectiveAlignment.put("what_changed", whatChanged);
            
            // Next PI - generate next steps
            String nextPi = generateObjectiveNextPi(objective, completionPct, mappedStatus);
            objectiveAlignment.put("next_pi", nextPi);
            
            teamObjectives.add(objectiveAlignment);
        }
        
        result.put("objectives_list", teamObjectives);
        result.put("progressing_count", progressingCount);
        // total_count counts only objectives linked to this team, including At Risk ones, so it is
        // at least progressing_count.
        result.put("total_count", teamObjectives.size());
        
        LOGGER.debug("Team {} has {} linked objectives ({} progressing)", 
                teamName, teamObjectives.size(), progressingCount);
        
        return result;
    }
    
    /**
     * Generate description for what changed with an objective
     * @param objective ObjectiveDataDTO containing objective information
     * @param completionPct Objective completion percentage
     * @return String description of what changed
     */
    private String generateObjectiveWhatChanged(ObjectiveDataDTO objective, double completionPct) {
        StringBuilder description = new StringBuilder();
        
        // Thresholds are inclusive at 90 and 50. For example, 95 gives "Delivered most capability;
        // remaining stories are aging.", 100 drops the aging suffix, and 60 with unplanned items
        // gives "Partially delivered; late-added scope diverted capacity."
        if (completionPct >= 90.0) {
            description.append("Delivered most capability");
            if (completionPct < 100.0) {
                description.append("; remaining stories are aging");
            }
        } else if (completionPct >= 50.0) {
            description.append("Partially delivered");
            if (objective.isHasUnplannedItems()) {
                description.append("; late-added scope diverted capacity");
            } else {
                description.append("; some planned work not completed");
            }
        } else if (completionPct > 0.0) {
            description.append("Minimal progress");
            if (objective.getRisksCount() > 0) {
                description.append("; risks impacted delivery");
            } else if (objective.isHasUnplannedItems()) {
                description.append("; scope changes affected progress");
            }
        } else {
            // Zero or negative completion lands here. Risks take precedence over a blocked status
            // in the suffix.
            description.append("No progress made");
            if (objective.getRisksCount() > 0) {
                description.append("; risks blocked delivery");
            } else if ("blocked".equals(objective.getStatus())) {
                description.append("; blocked by dependencies");
            }
        }
        
        description.append(".");
        return description.toString();
    }
    
    /**
     * Generate planned next steps for an objective
     * @param objective ObjectiveDataDTO containing objective information
     * @param completionPct Objective completion percentage
     * @param status Mapped status (Progressed/Partial/At Risk)
     * @return String describing planned next steps
     */
    private String generateObjectiveNextPi(ObjectiveDataDTO objective, double completionPct, String status) {
        // A Progressed objective at 100 or above falls through to the default text.
        if ("Progressed".equals(status) && completionPct < 100.0) {
            return "Finish quick wins (see value acceleration)";
        } else if ("Partial".equals(status)) {
            if (objective.getRisksCount() > 0) {
                return "Address risks and stabilize delivery";
            }
            return "Stabilise + measure outcomes";
        } else if ("At Risk".equals(status)) {
            if (objective.getDependencyStatus() != null && "blocked".equals(objective.getDependencyStatus())) {
                return "Re-plan dependency + slice integration";
            } else if (objective.getRisksCount() > 0) {
                return "Mitigate risks and re-evaluate scope";
            } else {
                return "Re-assess feasibility and scope";
            }
        }
        
        // Default
        return "Continue focus on delivery execution";
    }

    /**
     * Calculate dependency direction for a specific team
     * Returns dependencies where this team is involved as either requester or provider
     * @param team The team to calculate dependencies for
     * @param stats PIBoardStatsDTO containing all dependency network data
     * @return Map containing total_outbound and total_inbound counts
     */
    private Map<String, Object> calculateTeamDependencyDirection(Team team, PIBoardStatsDTO stats) {
        // teamName is dereferenced in the loop below whenever a network is present, so the team is
        // expected to have a title.
        Map<String, Object> result = new HashMap<>();
        
        String teamName = team.getTitle();
        int totalOutboundDeps = 0;  // Dependencies where this team needed something from another team
        int totalInboundDeps = 0;    // Dependencies where this team provided something to another team
        
        List<Map<String, Object>> weUnblockedList = new ArrayList<>();
        List<Map<String, Object>> weDependedOnList = new ArrayList<>();
        
        // As with the other calculators, missing data yields the full key set with zero counts and
        // empty lists.
        if (stats == null || stats.getDependenciesNetworkData() == null || stats.getDependenciesNetworkData().getNetwork() == null) {
            result.put("total_outbound", 0);
            result.put("total_inbound", 0);
            result.put("we_unblocked_list", new ArrayList<>());
            result.put("we_depended_on_list", new ArrayList<>());
            return result;
        }
        
        List<DependencyLinkDTO> network = stats.getDependenciesNetworkData().getNetwork();
        
        for (DependencyLinkDTO dep : network) {
            if (dep == null) {
                continue;
            }
            
            String fromTeam = dep.getFromTeam();
            String toTeam = dep.getToTeam();
            
            // Links missing either end are skipped. A link from a team to itself passes this check
            // but is counted in neither direction below.
            if (fromTeam == null || toTeam == null) {
                continue;
            }
            
            // Inbound dependencies (We unblocked): Other teams depending on THIS team
            // "from team depends on to team"
            if (teamName.equals(toTeam) && !teamName.equals(fromTeam)) {
                totalInboundDeps++;
                
                Map<String, Object> depData = new HashMap<>();
                depData.put("direction", "We unblocked");
                depData.put("team", fromTeam);
                depData.put("status", dep.getStatus() != null ? dep.getStatus() : "Unknown");
                // delivery_impact is always the empty string here.
                depData.put("delivery_impact", "");
                weUnblockedList.add(depData);
            }
            
            // Outbound dependencies (We depended on): This team depending on other teams
            if (teamName.equals(fromTeam) && !teamName.equals(toTeam)) {
                totalOutboundDeps++;
                
                Map<String, Object> depData = new HashMap<>();
                depData.put("direction", "We depended on");
                depData.put("team", toTeam);
                depData.put("status", dep.getStatus() != null ? dep.getStatus() : "Unknown");
                depData.put("delivery_impact", "");
                weDependedOnList.add(depData);
            }
        }
        
        result.put("total_outbound", totalOutboundDeps);
        result.put("total_inbound", totalInboundDeps);
        result.put("we_unblocked_list", weUnblockedList);
        result.put("we_depended_on_list", weDependedOnList);
        
        LOGGER.debug("Team {} dependency direction: {} inbound deps (we unblocked), {} outbound deps (we depended on)", 
                teamName, totalInboundDeps, totalOutboundDeps);
        
        return result;
    }

    /**
     * Generate description for what a story displaced based on story characteristics
     * @param story Item (story) that may have displaced work
     * @param relatedFeature Title of the related feature
     * @param storyPoints Story points of the late-added story
     * @return String description of what it displaced
     */
    private String generateWhatItDisplacedDescription(Item story, String relatedFeature, Double storyPoints) {
        StringBuilder description = new StringBuilder();
        
        // If story points suggest it's a small story, it likely displaced small planned work
        if (storyPoints != null && storyPoints > 0) {
            // The bands are inclusive. For example, 2 points gives low-priority work, 5 gives
            // refactoring or improvements, and 8 gives significant scope. Null, zero or negative
            // points give the generic text.
            if (storyPoints <= 3) {
                description.append("Displaced low-priority work");
            } else if (storyPoints <= 5) {
                description.append("Displaced planned refactoring or improvements");
            } else {
                description.append("Displaced significant planned scope");
            }
        } else {
            description.append("Displaced planned work");
        }
        
        // Add context about the feature if available
        if (relatedFeature != null && !"-".equals(relatedFeature)) {
            description.append(" in ").append(relatedFeature);
        }
        
        description.append(".");
        return description.toString();
    }

    /**
     * Check if an item belongs to a specific team through team-container relationships
     * @param item The item to check
     * @param team The team to check against
     * @return true if item belongs to the team, false otherwise
     */
    private boolean belongsToTeam(Item item, Team team) {
        // Membership is by team id through team-containers whose own id is valid. team.getId() is
        // called on directly, so the team must have an id.
        if (item == null || !PropertyValidator.isValid(item.getTeamContainers())) {
            return false;
        }
        
        // Check if any of the item's team-container relationships point to this team
        for (TeamContainer tc : item.getTeamContainers()) {
            if (tc != null && PropertyValidator.isValid(tc.getId()) && 
                tc.getTeam() != null && team.getId().equals(tc.getTeam().getId())) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Calculate confidence retrospective data
     * @param sessionBoard The SessionBoard to get historical data from
     * @return Map with PI names as keys, each containing "confidence vote" and "delivery" values
     *         Format: { "PI1": { "confidence vote": per_record_1, "delivery": per_value_1 }, ... }
     */
    private Map<String, Map<String, Double>> calculateConfidenceRetrospective(SessionBoard sessionBoard, String tenant) {

        // Get confidence vote percentages (includes current board as "current")
        Map<String, Double> confidenceVotePercentages = getConfidenceVotePercentages(sessionBoard);
        
        // Debug log confidence vote percentages
        StringBuilder logMsg = new StringBuilder("Confidence Vote Percentages - Current: ");
        // The "current" key may be absent, in which case null is logged and used as the vote.
        logMsg.append(confidenceVotePercentages.get("current"));
        for (Map.Entry<String, Double> entry : confidenceVotePercentages.entrySet()) {
            if (!"current".equals(entry.getKey())) {
                logMsg.append(", ").append(entry.getKey()).append(": ").append(entry.getValue());
            }
        }
        LOGGER.debug(logMsg.toString());
        
        // Build result map with PI names as keys
        Map<String, Map<String, Double>> confidenceRetrospective = new LinkedHashMap<>();
        
        // First, add current entry (will be sorted later)
        List<Map<String, Object>> piEntries = new ArrayList<>();;
        // Without a session, the current entry is named "Current PI".
        String currentSessionName = sessionBoard.getSession() != null ? sessionBoard.getSession().getTitle() : "Current PI";
        Double currentVote = confidenceVotePercentages.get("current");
        Date currentCreatedOn = sessionBoard.getCreatedOn();
        
        Map<String, Object> currentEntry = new HashMap<>();
        currentEntry.put("piName", currentSessionName);
        currentEntry.put("vote", currentVote);
        currentEntry.put("createdOn", currentCreatedOn);
        // The current board gets a delivery of 0.0. Only previous boards have a delivery rate read
        // from their report.
        currentEntry.put("delivery", 0.0);
        piEntries.add(currentEntry);
        
        // Fetch previous board entities to get their createdOn dates
        // Query limited number of boards before current createdOn. This will reduce amount of boards loading from DB
        if (currentCreatedOn != null) {
            try {
                Query previousBoardsQuery = new Query();

                // Only root boards (no parentBoard) of the same tenant with a strictly earlier
                // createdOn are considered, newest first and at most 20. A PI whose board falls
                // outside these 20 cannot be matched below.
                previousBoardsQuery.addCriteria(Criteria.where("parentBoard").is(null));
                previousBoardsQuery.addCriteria(Criteria.where("createdOn").lt(currentCreatedOn));
                previousBoardsQuery.addCriteria(Criteria.where("tenant").is(tenant));

                previousBoardsQuery.with(new Sort(Sort.Direction.DESC, "createdOn"));
                previousBoardsQuery.limit(20);
                List<SessionBoard> previousBoards = mongoTemplate.find(previousBoardsQuery, SessionBoard.class);
                
                if (previousBoards != null && !previousBoards.isEmpty()) {

                    List<String> previousBoardIds = previousBoards.stream().map(BaseEntity::getId).collect(Collectors.toList());
                    // Boards are reloaded by id as full entities. The list is not assumed to keep
                    // the createdOn order of the query above, so when two boards share a session
                    // title, the one findByIdIn returns first is the one kept.
                    List<SessionBoard> fullPreviousBoards = sessionBoardRepository.findByIdIn(previousBoardIds);

                    // Create a map of PI name to SessionBoard for quick lookup
                    Map<String, SessionBoard> piNameToBoard = new HashMap<>();
                    Set<String> processedPiNames = new HashSet<>();
                    
                    for (SessionBoard board : fullPreviousBoards) {
                        if (board != null && board.getSession() != null) {
                            String sessionName = board.getSession().getTitle();

                            // Blank titles are skipped, and only the first board seen per title is
                            // kept.
                            if (sessionName != null && !sessionName.trim().isEmpty() && !processedPiNames.contains(sessionName)) {
                                piNameToBoard.put(sessionName, board);
                                processedPiNames.add(sessionName);
                            }
                        }
                    }
                    
                    // Now process confidenceVotePercentages and fetch delivery values by board ID
                    for (Map.Entry<String, Double> entry : confidenceVotePercentages.entrySet()) {
                        // Vote entries with no matching previous board are dropped, so a PI with a
                        // vote but no board among the 20, or with a blank session title, is left
                        // out of the result.
                        if (!"current".equals(entry.getKey())) {

                            String piName = entry.getKey();
                            SessionBoard prevBoard = piNameToBoard.get(piName);
                            
                            if (prevBoard != null) {
                                // Fetch delivery rate from previous board's AI AnalyticsReport
                                Double deliveryValue = getPreviousBoardDeliveryRate(prevBoard.getId());
                                
                                Map<String, Object> piEntry = new HashMap<>();
                                piEntry.put("piName", piName);
                                piEntry.put("vote", entry.getValue());
                                piEntry.put("createdOn", prevBoard.getCreatedOn());
                                piEntry.put("delivery", deliveryValue);
                                piEntries.add(piEntry);
                                LOGGER.debug("Added previous PI {} with delivery: {}", piName, deliveryValue);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // On failure, only the current entry and any previous entries added before the
                // exception remain. The method still returns a map.
                LOGGER.warn("Error fetching previous SessionBoards for createdOn dates: {}", e.getMessage());
            }
        }
        
        // Sort by createdOn in ascending order (earliest first)
        piEntries.sort((e1, e2) -> {
            // Entries without createdOn sort last. List.sort is stable, so entries with equal or
            // missing dates keep their insertion order, which starts with the current board.
            Date d1 = (Date) e1.get("createdOn");
            Date d2 = (Date) e2.get("createdOn");
            if (d1 == null && d2 == null) return 0;
            if (d1 == null) return 1;
            if (d2 == null) return -1;
            return d1.compareTo(d2);
        });
        
        // Build final result map
        for (Map<String, Object> entry : piEntries) {
            Map<String, Double> piData = new HashMap<>();
            Double vote = (Double) entry.get("vote");
            Double delivery = (Double) entry.get("delivery");
            // A missing vote or delivery becomes 0.0, so an absent delivery rate reads the same as
            // a delivery rate of zero.
            piData.put("confidence vote", vote != null ? vote : 0.0);
            piData.put("delivery", delivery != null ? delivery : 0.0);
            String piName = (String) entry.get("piName");
            // The result map is keyed by PI name, and a LinkedHashMap keeps the first insertion
            // position when a key repeats. If an earlier board shares the current board's session
            // title, the current values overwrite that entry but stay in the earlier slot.
            confidenceRetrospective.put(piName, piData);
        }
        
        return confidenceRetrospective;
    }
    
    /**
     * Fetch delivery rate from a previous board's AI AnalyticsReport
     * Retrieves from END_OF_INCREMENT_REPORT, fetches stats snapshot, and gets delivery rate from teamState
     * @param prevBoardId ID of the previous board
     * @return Delivery rate, or null if not available
     */
    private Double getPreviousBoardDeliveryRate(String prevBoardId) {
        try {
            // Get the most recent END_OF_INCREMENT_REPORT for the previous board
            AIAnalyticsReport latestReport = aiAnalyticsReportRepository
                    .findFirstByBoardIdAndReportTypeOrderByCreatedOnDesc(prevBoardId, 
                            AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT.toString());

            // Only the newest END_OF_INCREMENT_REPORT for the board is read. Without a snapshot
            // key, no delivery rate is available.
            if (latestReport == null || latestReport.getStatsSnapshotKey() == null) {
                return null;
            }

            // Fetch stats snapshot
            Map<String, Object> snapshot = retrieveStatsSnapshot(latestReport.getStatsSnapshotKey());

            if (snapshot == null) {
                return null;
            }

            // Extract avg_delivery_rate from teamState
            Object teamState = snapshot.get("teamState");

            // The snapshot must hold teamState as a map. Any other shape gives null rather than an
            // error.
            if (!(teamState instanceof Map)) {
                return null;
            }

            Object deliveryRate = ((Map<?, ?>) teamState).get("avg_delivery_rate");

            if (deliveryRate == null) {
                return null;
            }

            // The value goes through toString, so a stored Integer, Double or numeric String is
            // accepted. A non-numeric value throws, the catch below handles it, and null is
            // returned.
            return Double.valueOf(deliveryRate.toString());

        } catch (Exception e) {
            LOGGER.warn("Error fetching delivery rate for previous board {}: {}", prevBoardId, e.getMessage());
            return null;
        }
    }

    /**
     * Extract valid team-container IDs from an item.
     *
     * @param item             The item to extract team-container IDs from.
     * @param teamContainerMap A map of team-container IDs to TeamContainer objects.
     * @return A list of team-container IDs.
     */
    private List<String> extractTeamContainerIds(Item item, Map<String, TeamContainer> teamContainerMap) {
        List<TeamContainer> teamContainers = (null != item) ? item.getTeamContainers() : null;
        if (!PropertyValidator.isValid(teamContainers)) {
            return new ArrayList<>();
        }
        // Team-containers whose id fails validation are dropped, so the list can be shorter than
        // the item's team-containers.
        return teamContainers.stream().map(BaseEntity::getId)
                .filter(PropertyValidator::isValid).collect(Collectors.toList());
    }

    /**
     * Extract containers from team-container IDs using the provided map.
     *
     * @param teamContainerIds List of team-container IDs.
     * @param teamContainerMap A map of team-container IDs to TeamContainer objects.
     * @return A list of Container objects.
     */
    private List<Container> extractContainers(List<String> teamContainerIds, Map<String, TeamContainer> teamContainerMap) {
        List<Container> containers = new ArrayList<>();

        if (!PropertyValidator.isValid(teamContainerIds)) {
            return containers;
        }

        for (String teamContainerId : teamContainerIds) {
            // Ids not present in the map are skipped. The output follows the order of the ids and
            // keeps duplicates.
            TeamContainer teamContainer = teamContainerMap.get(teamContainerId);
            if (PropertyValidator.isValid(teamContainer)) {
                Container container = teamContainer.getContainer();
                if (PropertyValidator.isValid(container)) {
                    containers.add(container);
                }
            }
        }

        return containers;
    }

    /**
     * Extract TFS issue ID if valid.
     *
     * @param tfsIssue TFSIssue instance or null.
     * @return TFS issue ID if available, otherwise null.
     */
    private String extractTfsId(TFSIssue tfsIssue) {
        if (PropertyValidator.isValid(tfsIssue)) {
            return tfsIssue.getTfsId();
        }
        return null;
    }

    /**
     * Build TFS dependency ID by lexicographically ordering two TFS IDs.
     *
     * @param sourceTfsId The source TFS issue ID.
     * @param targetTfsId The target TFS issue ID.
     * @return Ordered TFS dependency ID string, or null if an ID is invalid or both are equal.
     */
    private String buildTfsDependencyId(String sourceTfsId, String targetTfsId) {
        if (!PropertyValidator.isValid(sourceTfsId) || !PropertyValidator.isValid(targetTfsId)) {
            return null;
        }

        // The smaller id is always placed first, so a link in either direction yields the same
        // key. For example, "B12" and "A7" give "A7-B12". The comparison is by string, not number,
        // so "10" and "9" give "10-9". Equal ids give null.
        int comparison = sourceTfsId.compareTo(targetTfsId);
        if (comparison < 0) {
            return sourceTfsId + "-" + targetTfsId;
        } else if (comparison > 0) {
            return targetTfsId + "-" + sourceTfsId;
        }
        return null;
    }
}
