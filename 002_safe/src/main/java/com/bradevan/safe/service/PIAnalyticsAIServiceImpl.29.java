package com.bradevan.safe.service;
import com.bradevan.safe.dto.CapacityHealthDTO;
import com.bradevan.safe.dto.CompletionPredictionDTO;
import com.bradevan.safe.dto.DependenciesNetworkDataDTO;
import com.bradevan.safe.dto.DependencyHealthDTO;
import com.bradevan.safe.dto.HealthScoreBreakdownDTO;
import com.bradevan.safe.dto.PlanningHealthScoreDataDTO;
import com.bradevan.safe.dto.RiskDataDTO;
import com.bradevan.safe.dto.RiskHealthDTO;
import com.bradevan.safe.dto.RisksDataDTO;
import com.bradevan.safe.dto.SprintOneReadinessDTO;
import com.bradevan.safe.dto.SprintVelocityDTO;
import com.bradevan.safe.dto.TeamVelocityDataDTO;
import com.bradevan.safe.dto.TeamsHealthDataDTO;
import com.bradevan.safe.dto.VelocityProjectionsDataDTO;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.utils.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    @Autowired
    private TeamSprintVelocityRepository teamSprintVelocityRepository;

    /**
     * Processes Planning Health Score from teams, risks, and dependencies.
     * 
     * <p>Separates score logic into discrete layers:</p>
     * <ol>
     *   <li>Base score: 10.0</li>
     *   <li>Capacity deductions via ratio-based thresholds</li>
     *   <li>Risk severity deductions</li>
     *   <li>Dependency deductions</li>
     *   <li>Sprint 1 readiness deductions</li>
     * </ol>
     */
    private PlanningHealthScoreDataDTO processPlanningHealthScore(
        SessionBoard sessionBoard,
        List<TeamsHealthDataDTO> teamsHealthData,
        RisksDataDTO risksData,
        DependenciesNetworkDataDTO dependenciesNetworkData,
        List<Risk> risks,
        Map<String, Item> allItemsMap) throws Exception {
        
        PlanningHealthScoreDataDTO healthScoreData = new PlanningHealthScoreDataDTO();
        HealthScoreBreakdownDTO breakdown = new HealthScoreBreakdownDTO();
        // Each layer adds exactly one line, so the rationale always holds four entries in the
        // order capacity, risk, dependency, sprint 1.
        List<String> rationale = new ArrayList<>();
        
        // ========== CONFIGURATION THRESHOLDS ==========
        final double BASE_SCORE = 10.0;
        double score = BASE_SCORE;

        // Capacity thresholds (ratio-based, relative to team count)
        final double CAPACITY_CRITICAL_THRESHOLD = 0.30; // over 30% of teams over-committed
        final double CAPACITY_WARNING_THRESHOLD = 0.15; // 15-30% of teams over-committed
        final double CAPACITY_MINOR_THRESHOLD = 0.05; // 5-15% of teams over-committed

        // Risk thresholds (ratio-based, relative to HIGH risks)
        final double RISK_CRITICAL_THRESHOLD = 0.50; // over 50% HIGH risks unmitigated
        final double RISK_WARNING_THRESHOLD = 0.20; // 20-50% HIGH risks unmitigated

        // Dependency thresholds (ratio-based, relative to team count)
        final double DEPENDENCY_CRITICAL_THRESHOLD = 0.25; // over 25% of teams are bottlenecks
        final double DEPENDENCY_WARNING_THRESHOLD = 0.15; // 15-25% of teams are bottlenecks
        final double DEPENDENCY_MINOR_THRESHOLD = 0.05; // 5-15% of teams are bottlenecks
        
        // Sprint 1 thresholds (absolute counts - but these are already specific to sprint 1)
        final int SPRINT_1_CRITICAL_THRESHOLD = 5; // 6+ HIGH/MEDIUM risks in sprint 1
        final int SPRINT_1_WARNING_THRESHOLD = 2; // 3-5 HIGH/MEDIUM risks in sprint 1
        
        // ========== LAYER 1: CAPACITY HEALTH (Ratio-Based) ==========
        CapacityHealthDTO capacityHealth = new CapacityHealthDTO();
        
        int totalTeams = (teamsHealthData != null && !teamsHealthData.isEmpty()) ? teamsHealthData.size() : 0;
        int overCommittedCount = 0;

        if (teamsHealthData != null && !teamsHealthData.isEmpty()) {
            for (TeamsHealthDataDTO team : teamsHealthData) {
                // A load of exactly 85.0 is not counted as over-committed.
                if (team.getLoadPercentage() > 85.0) {
                    overCommittedCount++;
                }
            }
        }

        double overCommittedRatio = totalTeams > 0 ? (double) overCommittedCount / totalTeams : 0.0;

        double capacityDeduction = 0.0;

        // All comparisons are strict, so a ratio equal to a threshold falls to the milder band.
        // For example, 3 of 10 teams gives exactly 0.30 and a deduction of 1.5, not 3.0.
        if (overCommittedRatio > CAPACITY_CRITICAL_THRESHOLD) {
            capacityDeduction = 3.0;
            rationale.add(String.format("CRITICAL: %d/%d teams (%.0f%%) severely over-committed", 
                overCommittedCount, totalTeams, overCommittedRatio * 100));
        } else if (overCommittedRatio > CAPACITY_WARNING_THRESHOLD) {
            capacityDeduction = 1.5;
            rationale.add(String.format("WARNING: %d/%d teams (%.0f%%) over-committed", 
                overCommittedCount, totalTeams, overCommittedRatio * 100));
        } else if (overCommittedRatio > CAPACITY_MINOR_THRESHOLD) {
            capacityDeduction = 0.5;
            rationale.add(String.format("Minor: %d/%d teams over-committed (acceptable)", 
                overCommittedCount, totalTeams));
        } else {
            rationale.add(String.format("✓ Capacity healthy: only %d/%d over-committed", 
                overCommittedCount, totalTeams));
        }

        capacityHealth.setDeduction(capacityDeduction);
        capacityHealth.setOverCommittedCount(overCommittedCount);
        capacityHealth.setTotalTeams(totalTeams);
        // The ratio is rounded to three decimals for display, for example 1/3 becomes 0.333. The
        // deduction above used the unrounded value.
        capacityHealth.setRatio(Math.round(overCommittedRatio * 1000) / 1000.0);

        breakdown.setCapacityHealth(capacityHealth);
        score -= capacityDeduction;
        
        // ========== LAYER 2: RISK HEALTH (Percentage-Based) ==========
        RiskHealthDTO riskHealth = new RiskHealthDTO();
        
        int totalRisks = risksData != null ? risksData.getTotal() : 0;
        int highTotal = 0;
        int highUnmitigatedCount = 0;
        
        if (risksData != null && risksData.getRisksList() != null) {
            for (RiskDataDTO risk : risksData.getRisksList()) {
                // The match on "High" is exact and case-sensitive. totalRisks comes from
                // getTotal() and is not recounted from the list.
                if ("High".equals(risk.getLevel())) {
                    highTotal++;
                    if (!risk.isHasMitigation()) {
                        highUnmitigatedCount++;
                    }
                }
            }
        }
        
        double riskDeduction = 0.0;
        
        if (highTotal > 0) {
            double highUnmitigatedRatio = (double) highUnmitigatedCount / highTotal;
            
            if (highUnmitigatedRatio > RISK_CRITICAL_THRESHOLD) {
                riskDeduction = 3.0;
                rationale.add(String.format("CRITICAL: %d/%d HIGH risks (%.0f%%) unmitigated", 
                    highUnmitigatedCount, highTotal, highUnmitigatedRatio * 100));
            } else if (highUnmitigatedRatio > RISK_WARNING_THRESHOLD) {
                riskDeduction = 1.5;
                rationale.add(String.format("WARNING: %d/%d HIGH risks (%.0f%%) unmitigated", 
                    highUnmitigatedCount, highTotal, highUnmitigatedRatio * 100));
            } else if (highUnmitigatedRatio > 0.0) {
                riskDeduction = 0.5;
                rationale.add(String.format("Minor: %d/%d HIGH risks unmitigated (acceptable)", 
                    highUnmitigatedCount, highTotal));
            } else {
                rationale.add(String.format("✓ All %d HIGH risks mitigated", highTotal));
            }
        } else {
            rationale.add("✓ No HIGH level risks");
        }
        
        riskHealth.setDeduction(riskDeduction);
        riskHealth.setHighUnmitigatedCount(highUnmitigatedCount);
        riskHealth.setHighTotal(highTotal);
        riskHealth.setTotalRisks(totalRisks);
        
        breakdown.setRiskHealth(riskHealth);
        score -= riskDeduction;
        
        // ========== LAYER 3: DEPENDENCY HEALTH (Ratio-Based) ==========
        DependencyHealthDTO dependencyHealth = new DependencyHealthDTO();

        // Extract bottleneck count from dependencies data
        int bottleneckCount = 0;
        if (dependenciesNetworkData != null && dependenciesNetworkData.getBottleneckTeams() != null) {
            bottleneckCount = dependenciesNetworkData.getBottleneckTeams().size();
        }

        // Bottlenecks are divided by the count from teamsHealthData. With no team health data the
        // ratio is 0 and no deduction applies, however many bottleneck teams exist. The ratio can
        // also exceed 1.
        double bottleneckRatio = totalTeams > 0 ? (double) bottleneckCount / totalTeams : 0.0;

        double depDeduction = 0.0;

        if (bottleneckRatio > DEPENDENCY_CRITICAL_THRESHOLD) {
            depDeduction = 2.5;
            rationale.add(String.format("CRITICAL: %d/%d teams (%.0f%%) are bottlenecks", 
                bottleneckCount, totalTeams, bottleneckRatio * 100));
        } else if (bottleneckRatio > DEPENDENCY_WARNING_THRESHOLD) {
            depDeduction = 1.2;
            rationale.add(String.format("WARNING: %d/%d teams (%.0f%%) are bottlenecks", 
                bottleneckCount, totalTeams, bottleneckRatio * 100));
        } else if (bottleneckRatio > DEPENDENCY_MINOR_THRESHOLD) {
            depDeduction = 0.4;
            rationale.add(String.format("Minor: %d/%d teams are bottlenecks (acceptable)", 
                bottleneckCount, totalTeams));
        } else {
            rationale.add(String.format("✓ Dependency healthy: only %d/%d bottleneck teams", 
                bottleneckCount, totalTeams));
        }

        dependencyHealth.setDeduction(depDeduction);
        dependencyHealth.setBottleneckCount(bottleneckCount);
        dependencyHealth.setTotalTeams(totalTeams);
        dependencyHealth.setRatio(Math.round(bottleneckRatio * 1000) / 1000.0);

        breakdown.setDependencyHealth(dependencyHealth);
        score -= depDeduction;
        
        // ========== LAYER 4: SPRINT 1 READINESS ==========
        SprintOneReadinessDTO sprint1Readiness = new SprintOneReadinessDTO();
        
        int sprint1RisksCount = 0;
        Container sprint1 = null;
        
        if (sessionBoard != null && sessionBoard.getContainers() != null) {
            for (Container container : sessionBoard.getContainers()) {
                if (container == null) continue;
                // The earliest sequence wins, and on a tie the first one found is kept. A
                // container whose sequence is null can never be replaced once chosen, and can
                // never replace one that is already chosen. With null sequences present, the
                // result therefore depends on list order.
                if (sprint1 == null || (container.getSequence() != null && sprint1.getSequence() != null 
                    && container.getSequence() < sprint1.getSequence())) {
                    sprint1 = container;
                }
            }
        }
        
        if (sprint1 != null && risks != null) {
            String sprint1Id = sprint1.getId();
            for (Risk risk : risks) {
                if (risk == null) continue;

                boolean isSprint1Risk = false;
                if (risk.getBoardSprints() != null) {
                    for (BoardSprints boardSprint : risk.getBoardSprints()) {
                        if (boardSprint == null) continue;
                        if (sprint1Id.equals(boardSprint.getSprintId())) {
                            isSprint1Risk = true;
                            break;
                        }
                    }
                }
                
                if (isSprint1Risk) {
                    // Sprint 1 risks are leveled from the Risk entities through calculateRiskScore
                    // and classifyRiskLevel, not from the levels in risksData. Each risk counts
                    // once, however many of its sprint links point at sprint 1.
                    int riskScore = calculateRiskScore(risk);
                    String level = classifyRiskLevel(riskScore);
                    if ("High".equals(level) || "Medium".equals(level)) {
                        sprint1RisksCount++;
                    }
                }
            }
        }
        
        double sprint1Deduction = 0.0;
        
        // More than 5 costs 1.5, and 3 to 5 costs 0.75. Two or fewer costs nothing.
        if (sprint1RisksCount > SPRINT_1_CRITICAL_THRESHOLD) {
            sprint1Deduction = 1.5;
            rationale.add(String.format("CRITICAL: %d HIGH/MEDIUM risks in Sprint 1", sprint1RisksCount));
        } else if (sprint1RisksCount > SPRINT_1_WARNING_THRESHOLD) {
            sprint1Deduction = 0.75;
            rationale.add(String.format("WARNING: %d HIGH/MEDIUM risks in Sprint 1", sprint1RisksCount));
        } else {
            rationale.add(String.format("✓ Sprint 1 manageable: %d HIGH/MEDIUM risks", sprint1RisksCount));
        }
        
        sprint1Readiness.setDeduction(sprint1Deduction);
        sprint1Readiness.setSprintOneRisks(sprint1RisksCount);
        
        breakdown.setSprintOneReadiness(sprint1Readiness);
        score -= sprint1Deduction;
        
        // ========== FINAL SCORE CALCULATION ==========
        double finalScore = Math.max(0.0, Math.min(10.0, score));
        // The deductions can total at most 3 + 3 + 2.5 + 1.5 = 10, so the clamped score stays
        // within 0 to 10. It is then rounded to one decimal.
        healthScoreData.setScore(Math.round(finalScore * 10.0) / 10.0);
        
        // Confidence level
        String confidence;
        // Confidence is graded on the unrounded score, so a score of 7.96 is shown as 8.0 but
        // still gets "Medium".
        if (finalScore >= 8.0) {
            confidence = "High";
        } else if (finalScore >= 6.0) {
            confidence = "Medium";
        } else {
            confidence = "Low";
        }
        healthScoreData.setConfidence(confidence);
        healthScoreData.setBreakdown(breakdown);
        healthScoreData.setRationale(rationale);
        
        LOGGER.debug("Calculated Planning Health Score: {} (confidence: {})", finalScore, confidence);
        return healthScoreData;
    }

    /**
     * Processes velocity projections including completion trajectory.
     */
    private VelocityProjectionsDataDTO processVelocityProjections(
        SessionBoard sessionBoard,
        List<Item> items,
        Map<String, Item> allItemsMap) throws Exception {

        VelocityProjectionsDataDTO velocityData = new VelocityProjectionsDataDTO();
        List<TeamVelocityDataDTO> teamsVelocityList = new ArrayList<>();

        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
            // this is a shared service bean. The single now below keeps every status check on the
            // same instant.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Get current date
            Date now = new Date();

            // Get all sprints (Containers)
            List<Container> sprints = sessionBoard.getContainers();

            // Handle empty sprint list gracefully
            if (sprints == null || sprints.isEmpty()) {
                // This early return leaves the completion prediction unset, like the error
                // fallback below.
                velocityData.setTeamsVelocity(new ArrayList<>());
                velocityData.setAverageHistoricalVelocity(0.0);
                velocityData.setCurrentVelocity(0.0);
                velocityData.setProjectedVelocity(0.0);
                return velocityData;
            }

            // Sort sprints by sequence with null safety
            sprints.sort((s1, s2) -> {
                Double seq1 = s1.getSequence() != null ? s1.getSequence().doubleValue() : Double.MAX_VALUE;
                Double seq2 = s2.getSequence() != null ? s2.getSequence().doubleValue() : Double.MAX_VALUE;
                return seq1.compareTo(seq2);
            });

            // Fetch velocity data for all teams
            List<TeamSprintVelocity> allTeamVelocities = teamSprintVelocityRepository
                .findBySessionBoardId(sessionBoard.getId());

            // Group velocities by team ID
            Map<String, List<TeamSprintVelocity>> velocitiesByTeam = new HashMap<>();
            for (TeamSprintVelocity tsv : allTeamVelocities) {
                // Velocity records without a team id are dropped and appear under no team.
                if (tsv.getTeamId() != null) {
                    velocitiesByTeam.computeIfAbsent(tsv.getTeamId(), k -> new ArrayList<>()).add(tsv);
                }
            }

            // Get teams from session board with null safety
            List<Team> teams = sessionBoard.getTeams();
            if (teams == null) {
                teams = new ArrayList<>();
            }

            // Aggregation variables
            double totalHistoricalVelocity = 0;
            int historicalSprintCount = 0;
            double totalCurrentVelocity = 0;
            int currentSprintCount = 0;

            // Process each team
            for (Team team : teams) {
                if (team == null) continue;

                TeamVelocityDataDTO teamVelocity = new TeamVelocityDataDTO();
                teamVelocity.setTeamId(team.getId());
                teamVelocity.setTeamName(team.getTitle());

                List<TeamSprintVelocity> teamVelocities = velocitiesByTeam.getOrDefault(
                    team.getId(), new ArrayList<>());

                List<SprintVelocityDTO> historicalSprints = new ArrayList<>();
                Container currentSprint = null;

                // Find current sprint
                for (Container sprint : sprints) {
                    // Both bounds are strict, so a sprint is not current at the exact instant it
                    // starts or ends. The result is the same for every team, because it depends
                    // only on the dates.
                    if (sprint.getStartDate() != null && sprint.getEndDate() != null &&
                        now.after(sprint.getStartDate()) && now.before(sprint.getEndDate())) {
                        currentSprint = sprint;
                        break;
                    }
                }

                double teamHistoricalTotal = 0;
                int teamHistoricalCount = 0;
                double currentSprintVelocityDTO = 0;

                // Process each sprint for this team
                for (Container sprint : sprints) {
                    if (sprint == null) continue;

                    TeamSprintVelocity tsv = null;
                    // Only the first record for a sprint id is used, and any duplicates are
                    // ignored.
                    for (TeamSprintVelocity v : teamVelocities) {
                        if (sprint.getId().equals(v.getSprintId())) {
                            tsv = v;
                            break;
                        }
                    }

                    double sprintVelocity = (tsv != null && tsv.getVelocity() != null)
                        ? tsv.getVelocity().doubleValue() : 0.0;

                    SprintVelocityDTO sprintVel = new SprintVelocityDTO();
                    sprintVel.setSprintId(sprint.getId());
                    // "Sprint" is used only for the per-sprint entry. The current sprint title set
                    // above may stay null.
                    sprintVel.setSprintTitle(sprint.getTitle() != null ? sprint.getTitle() : "Sprint");
                    sprintVel.setVelocity(sprintVelocity);

                    if (sprint.getStartDate() != null) {
                        sprintVel.setStartDate(sdf.format(sprint.getStartDate()));
                    }
                    if (sprint.getEndDate() != null) {
                        sprintVel.setEndDate(sdf.format(sprint.getEndDate()));
                    }

                    // Determine status with null safety
                    String status;
                    // A sprint that has not ended and has no start date is marked "planned".
                    if (sprint.getEndDate() != null && now.after(sprint.getEndDate())) {
                        status = "completed";
                        // Only ended sprints with a positive velocity count toward the averages,
                        // so a missing or zero record does not pull them down. For example,
                        // velocities 20, 0 and 30 average to 25.
                        if (sprintVelocity > 0) {
                            teamHistoricalTotal += sprintVelocity;
                            teamHistoricalCount++;
                            totalHistoricalVelocity += sprintVelocity;
                            historicalSprintCount++;
                        }
                    } else if (sprint.getStartDate() != null && sprint.getEndDate() != null &&
                               now.after(sprint.getStartDate()) && now.before(sprint.getEndDate())) {
                        status = "in_progress";
                        // If several sprints contain now, the last one's velocity wins here, but
                        // each of them adds to the board-wide current total. The current sprint id
                        // and title come only from the first such sprint.
                        currentSprintVelocityDTO = sprintVelocity;
                        if (sprint.getId().equals(currentSprint != null ? currentSprint.getId() : null)) {
                            teamVelocity.setCurrentSprintId(sprint.getId());
                            teamVelocity.setCurrentSprintTitle(sprint.getTitle());
                        }
                        totalCurrentVelocity += sprintVelocity;
                        currentSprintCount++;
                    } else {
                        // Sprints that have not started keep their velocity in the per-sprint
                        // list, but they add to no average.
                        status = "planned";
                    }
                    sprintVel.setStatus(status);
                    historicalSprints.add(sprintVel);
                }

                // Calculate team-specific averages
                double teamHistoricalAvg = teamHistoricalCount > 0 ? teamHistoricalTotal / teamHistoricalCount : 0.0;
                teamVelocity.setHistoricalAverageVelocity(Math.round(teamHistoricalAvg * 10.0) / 10.0);
                teamVelocity.setCurrentSprintVelocity(Math.round(currentSprintVelocityDTO * 10.0) / 10.0);

                // The projection falls back from the historical average, to the current sprint, to
                // 0.
                double projected = (teamHistoricalAvg > 0) ? teamHistoricalAvg :
                    (currentSprintVelocityDTO > 0 ? currentSprintVelocityDTO : 0.0);
                teamVelocity.setProjectedVelocity(Math.round(projected * 10.0) / 10.0);
                teamVelocity.setHistoricalSprints(historicalSprints);

                // Teams with no velocity records still get an entry, with every sprint at 0.
                teamsVelocityList.add(teamVelocity);
            }

            // Calculate overall metrics
            double avgHistorical = historicalSprintCount > 0 ? totalHistoricalVelocity / historicalSprintCount : 0.0;
            double avgCurrent = currentSprintCount > 0 ? totalCurrentVelocity / currentSprintCount : 0.0;
            // This takes the historical average over every counted sprint record across all teams,
            // not the mean of team averages. Team A with 10 and 20 and team B with 30 gives 60/3 =
            // 20, not (15 + 30)/2 = 22.5.
            double projected = avgHistorical > 0 ? avgHistorical : (avgCurrent > 0 ? avgCurrent : 0.0);

            velocityData.setAverageHistoricalVelocity(Math.round(avgHistorical * 10.0) / 10.0);
            velocityData.setCurrentVelocity(Math.round(avgCurrent * 10.0) / 10.0);
            velocityData.setProjectedVelocity(Math.round(projected * 10.0) / 10.0);
            velocityData.setTeamsVelocity(teamsVelocityList);

            // Calculate completion prediction
            CompletionPredictionDTO completionPrediction =
                calculateCompletionPredictionDTO(sessionBoard, items, projected, avgHistorical);
            velocityData.setCompletionPrediction(completionPrediction);

            LOGGER.debug("Processed velocity projections: historical={}, current={}, projected={}",
                avgHistorical, avgCurrent, projected);

        } catch (Exception e) {
            // On any failure the result carries zeros, an empty team list and no completion
            // prediction, instead of propagating the exception.
            LOGGER.error("Error processing velocity projections: {}", StringUtils.getTraceString(e));
            velocityData.setTeamsVelocity(new ArrayList<>());
            velocityData.setAverageHistoricalVelocity(0.0);
            velocityData.setCurrentVelocity(0.0);
            velocityData.setProjectedVelocity(0.0);
        }

        return velocityData;
    }
}
