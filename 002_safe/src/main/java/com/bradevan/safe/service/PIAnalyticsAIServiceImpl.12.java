package com.bradevan.safe.service;
import com.bradevan.safe.dto.ImpedimentDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.thymeleaf.context.Context;

/**
 * PI Analytics AI Service Implementation
 *
 * @see PIAnalyticsAIService
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    /**
     * Populates the Thymeleaf context with data for the End of PI Summary report.
     *
     * Maps data from the AI output, the board statistics and the team state
     * to the context variables used by the End of PI Report template.
     *
     * Purpose:
     * - Extract AI-generated content (narratives, summaries, details)
     * - Extract and format statistics (scope, value, pressure, escalations)
     * - Build team performance data (from AI team narratives + team state)
     * - Prepare capability outcomes (with AI summaries + team state data)
     *
     * @param context Thymeleaf context to be populated
     * @param stats Program board statistics (delivery, features, etc.)
     * @param aiData AI-generated report data (narratives, summaries, team data)
     * @param companyId Company/organization ID
     * @param boardTitle Program board title
     * @param dateStr Formatted date string
     * @throws Exception if processing fails
     */
    private void populateEndOfPiReportContext(Context context, PIBoardStatsDTO stats,
            Map<String, Object> aiData, String companyId, String boardTitle, String dateStr) throws Exception {

        LOGGER.debug("========== POPULATING END OF PI REPORT CONTEXT ==========");
        LOGGER.debug("AI Data present: {}", aiData != null);
        if (aiData != null) {
            applyEndOfPiSplitFieldNormalization(aiData);
            LOGGER.debug("AI Data keys: {}", aiData.keySet());
            LOGGER.debug("AI Data size: {} fields", aiData.size());
        }

        // ===== SECTION 1: AI-GENERATED NARRATIVES & SUMMARIES =====
        if (aiData != null) {
            // Executive-level summaries
            Object executiveHeadline = aiData.get("executive_headline");
            Object executiveSummary = aiData.get("executive_summary");
            Object scopeSummary = extractSummaryFromSignal(aiData, "scope_summary", "scope_signal");
            Object valueSummary = extractSummaryFromSignal(aiData, "value_summary", "value_signal");
            Object pressureSummary = extractSummaryFromSignal(aiData, "pressure_summary", "pressure_signal");
            Object escalationsSummary = extractSummaryFromSignal(aiData, "escalations_summary", "escalations_signal");
            Object confidenceCalibrationSummary = aiData.get("confidence_calibration_summary");
            Object teamHeadline = aiData.get("team_headline");
            Object teamSummary = aiData.get("team_summary");

            LOGGER.debug("AI Field - executive_headline: {}",
                executiveHeadline != null ? "PRESENT (" + executiveHeadline.toString().substring(0, Math.min(50, executiveHeadline.toString().length())) + "...)" : "NULL");
            LOGGER.debug("AI Field - executive_summary: {}",
                executiveSummary != null ? "PRESENT (length: " + executiveSummary.toString().length() + ")" : "NULL");
            LOGGER.debug("AI Field - scope_summary/scope_signal: {}",
                scopeSummary != null ? "PRESENT (type: " + scopeSummary.getClass().getSimpleName() + ")" : "NULL");
            LOGGER.debug("AI Field - value_summary/value_signal: {}",
                valueSummary != null ? "PRESENT (type: " + valueSummary.getClass().getSimpleName() + ")" : "NULL");
            LOGGER.debug("AI Field - pressure_summary/pressure_signal: {}",
                pressureSummary != null ? "PRESENT (type: " + pressureSummary.getClass().getSimpleName() + ")" : "NULL");
            LOGGER.debug("AI Field - escalations_summary/escalations_signal: {}",
                escalationsSummary != null ? "PRESENT (type: " + escalationsSummary.getClass().getSimpleName() + ")" : "NULL");
            LOGGER.debug("AI Field - confidence_calibration_summary: {}",
                confidenceCalibrationSummary != null ? "PRESENT (length: " + confidenceCalibrationSummary.toString().length() + ")" : "NULL");
            LOGGER.debug("AI Field - team_headline: {}",
                teamHeadline != null ? "PRESENT (" + teamHeadline.toString().substring(0, Math.min(50, teamHeadline.toString().length())) + "...)" : "NULL");
            LOGGER.debug("AI Field - team_summary: {}",
                teamSummary != null ? "PRESENT (length: " + teamSummary.toString().length() + ")" : "NULL");

            // Set executive summary variables for end-of-PI exec context
            context.setVariable("aiExecutiveHeadline", executiveHeadline);
            context.setVariable("aiExecutiveSummary", executiveSummary);
            context.setVariable("aiScopeSummary", scopeSummary);
            context.setVariable("aiValueSummary", valueSummary != null ? formatStatusLabelsInHtml(valueSummary.toString()) : null);
            context.setVariable("aiPressureSummary", pressureSummary);
            context.setVariable("aiEscalationsSummary", escalationsSummary);
            context.setVariable("aiConfidenceCalibrationSummary", confidenceCalibrationSummary != null ? confidenceCalibrationSummary.toString() : "");

            // Team headline with fallback extraction from team_summary
            // If AI failed to generate team_headline, extract first sentence from team_summary
            String resolvedTeamHeadline = null;
            if (teamHeadline != null && !teamHeadline.toString().trim().isEmpty()) {
                resolvedTeamHeadline = teamHeadline.toString().trim();
            } else if (teamSummary != null && !teamSummary.toString().trim().isEmpty()) {
                // Strip HTML tags from team_summary before extracting headline
                String plainTeamSummary = stripHtmlTags(teamSummary.toString());
                if (plainTeamSummary != null && !plainTeamSummary.isEmpty()) {
                    int sentenceEnd = plainTeamSummary.indexOf(". ");
                    if (sentenceEnd > 0) {
                        resolvedTeamHeadline = plainTeamSummary.substring(0, sentenceEnd + 1).trim();
                    } else {
                        // No sentence boundary found - use first 120 characters as headline
                        resolvedTeamHeadline = plainTeamSummary.length() > 120 ? plainTeamSummary.substring(0, 120).trim() + "..." : plainTeamSummary;
                    }
                }
            }
            context.setVariable("aiTeamHeadline", resolvedTeamHeadline != null ? resolvedTeamHeadline : "");
            context.setVariable("aiTeamSummary", teamSummary != null ? teamSummary.toString() : "");

            // AI-generated details lists
            // Keep underlying values empty when absent so templates can make a single layout-safe render decision.
            Object scopeDetailsList = aiData.get("scope_details_list");
            context.setVariable("aiScopeDetailsList",
                scopeDetailsList instanceof List ? scopeDetailsList : new java.util.ArrayList<>());

            Object valueDetailsList = aiData.get("value_details_list");
            // Status labels are formatted into HTML here, at render time.
            List<?> rawValueDetails = valueDetailsList instanceof List ? (List<?>) valueDetailsList : new java.util.ArrayList<>();
            List<String> formattedValueDetails = new java.util.ArrayList<>(rawValueDetails.size());
            for (Object item : rawValueDetails) {
                formattedValueDetails.add(formatStatusLabelsInHtml(item != null ? item.toString() : ""));
            }
            context.setVariable("aiValueDetailsList", formattedValueDetails);

            Object pressureDetailsList = aiData.get("pressure_details_list");
            context.setVariable("aiPressureDetailsList",
                pressureDetailsList instanceof List ? pressureDetailsList : new java.util.ArrayList<>());

            Object escalationsDetailsList = aiData.get("escalations_details_list");
            context.setVariable("aiEscalationsDetailsList",
                escalationsDetailsList instanceof List ? escalationsDetailsList : new java.util.ArrayList<>());

            // Value Acceleration narrative (capabilities at 80-99% completion)
            Object vaHeadline = aiData.get("value_acceleration_headline");
            context.setVariable("aiValueAccelerationHeadline", vaHeadline != null ? vaHeadline.toString() : "");

            Object vaIntro = aiData.get("value_acceleration_intro");
            context.setVariable("aiValueAccelerationIntro", vaIntro != null ? vaIntro.toString() : "");

            // Capacity Causality (cross-dimensional causal chains)
            Object capacityCausality = aiData.get("capacity_causality");
            context.setVariable("aiCapacityCausality", capacityCausality != null ? capacityCausality.toString() : "");

            // Carry-forward Analysis
            Object carryforwardAnalysis = aiData.get("carryforward_analysis");
            context.setVariable("aiCarryforwardAnalysis", carryforwardAnalysis != null ? carryforwardAnalysis.toString() : "");

            // Validate directives array before setting
            // If AI failed to generate valid directives, fallback to synthesizing from next_pi_focus
            Object directives = aiData.get("directives");
            boolean directivesIsValid = false;
            if (directives instanceof List && !((List<?>) directives).isEmpty()) {
                List<Map<String, Object>> validDirectives = normalizeDirectivesList((List<?>) directives);
                if (!validDirectives.isEmpty()) {
                    context.setVariable("aiDirectives", validDirectives);
                    directivesIsValid = true;
                    LOGGER.debug("AI Field - directives: PRESENT ({} items)", validDirectives.size());
                }
            }

            // If directives are missing or invalid, synthesize directives from next_pi_focus
            if (!directivesIsValid) {
                Object nextPiFocus = aiData != null ? aiData.get("next_pi_focus") : null;
                List<Map<String, Object>> synthesized = synthesizeDirectivesFromNextPiFocus(nextPiFocus != null ? nextPiFocus.toString() : null);
                context.setVariable("aiDirectives", synthesized);
                LOGGER.debug("AI Field - directives: {} (from next_pi_focus fallback)",
                    synthesized.isEmpty() ? "EMPTY" : "SYNTHESIZED " + synthesized.size() + " items");
            }

            // Strategic Themes
            Object strategicThemes = aiData.get("strategic_themes");
            if (strategicThemes instanceof List) {
                context.setVariable("aiStrategicThemes", strategicThemes);
                LOGGER.debug("AI Field - strategic_themes: PRESENT ({} items)", ((List<?>) strategicThemes).size());
            } else {
                context.setVariable("aiStrategicThemes", new java.util.ArrayList<>());
            }

            // Correlation Summary from friction_analysis
            // Represents operational friction across dependencies, risks, and impediments
            Object frictionAnalysis = aiData.get("friction_analysis");
            if (frictionAnalysis instanceof Map) {
                Map<String, Object> frictionMap = (Map<String, Object>) frictionAnalysis;
                Object correlationSummary = frictionMap.get("correlation_summary");
                context.setVariable("aiCorrelationSummary", correlationSummary != null ? correlationSummary.toString() : "");
            }
        } else {
            LOGGER.warn("AI Data is NULL - no AI-generated content will be available in report");
        }

        // ===== SECTION 2: SCOPE STATISTICS =====
        // Find what was planned at PI start vs what got delivered
        int scopeDeliveredCount = stats.getDeliveredFeatures();
        int scopePlannedCount = stats.getScopeStartFeatures() > 0 ? stats.getScopeStartFeatures() : stats.getTotalFeatures();

        context.setVariable("scopePlanned", stats.getScopeStartFeatures());
        context.setVariable("scopeDelivered", scopeDeliveredCount);
        context.setVariable("scopeMissed", Math.max(0, stats.getScopeEndFeatures() - scopeDeliveredCount));
        context.setVariable("scopeFinal", stats.getScopeEndFeatures());

        // Scope at Start (comprehensive starting scope: features, stories, capabilities, points)
        context.setVariable("scopeStartFeatures", stats.getScopeStartFeatures());
        context.setVariable("scopeStartStories", stats.getScopeStartStories());
        context.setVariable("scopeStartStoryPoints", stats.getScopeStartStoryPoints());
        context.setVariable("scopeStartCapabilities", stats.getScopeStartCapabilities());

        // Scope Evolution Table - Comprehensive detailed view
        // Shows Start, End, Added, Removed across Features, Stories, and Capabilities
        context.setVariable("scopeEndFeatures", stats.getScopeEndFeatures());
        context.setVariable("scopeEndStories", stats.getScopeEndStories());
        context.setVariable("scopeEndStoryPoints", stats.getScopeEndStoryPoints());
        context.setVariable("scopeEndCapabilities", stats.getScopeEndCapabilities());

        context.setVariable("scopeFeaturesAdded", stats.getFeaturesAdded());
        context.setVariable("scopeStoriesAdded", stats.getStoriesAdded());
        context.setVariable("scopeStoryPointsAdded", stats.getStoryPointsAdded());

        context.setVariable("scopeFeaturesRemoved", stats.getFeaturesRemoved());

        // ===== SECTION 3: VALUE DELIVERY DATA =====
        // Extract delivery percentage from valueData
        // Priority: 1) value_percentage from valueData, 2) Calculate from totalFeatures/doneFeatures, 3) Default to 0
        double valuePercentage = 0.0;
        Map<String, Object> valueData = stats.getValueData();
        if (valueData != null && valueData.containsKey("value_percentage")) {
            Object valuePctObj = valueData.get("value_percentage");
            if (valuePctObj instanceof Number) {
                valuePercentage = ((Number) valuePctObj).doubleValue();
            }
        }
        if (valuePercentage == 0.0 && stats.getTotalFeatures() > 0) {
            // No usable value percentage - calculate directly from features
            valuePercentage = (stats.getFeaturesDone() * 100.0) / stats.getTotalFeatures();
        }

        context.setVariable("valueDeliveredPct", Math.round(valuePercentage));
        // Calculate overall delivery rate (from features)
        double overallDeliveryRate = valuePercentage;
        context.setVariable("overallDeliveryRate", Math.round(overallDeliveryRate));

        // ===== SECTION 4: PRESSURE & ESCALATIONS DATA =====
        // Note: pressurePct may be overridden by Team State pressure_pct below
        int unplannedWork = stats.getUnplannedFeatures();
        double pressurePct = (unplannedWork > 0) ? (unplannedWork * 100.0) / stats.getTotalFeatures() : 0.0;
        context.setVariable("pressurePct", Math.round(pressurePct));

        // Escalations count - sum of unclosed risks and open program impediments
        int openRisks = 0;
        if (PropertyValidator.isValid(stats.getRisksData())) {
            openRisks = stats.getRisksData().getOpenRiskCount();
        }
        int openImpediments = 0;
        if (PropertyValidator.isValid(stats.getImpedimentData())) {
            openImpediments = stats.getImpedimentData().getOpenProgramImpediments();
        }
        int escalationsCount = openRisks + openImpediments;
        context.setVariable("escalationsCount", escalationsCount);

        // Determine escalation status and color based on count
        // Green (Clear): risks+impediments <= 4
        // Yellow/Amber (Watchlist): risks+impediments between 5-10
        // Red (Escalate): risks+impediments > 10
        String escalationStatus;
        String escalationColor;

        if (escalationsCount <= 4) {
            escalationStatus = "Clear";
            escalationColor = "green";
        } else if (escalationsCount <= 10) {
            escalationStatus = "Watchlist";
            escalationColor = "amber";
        } else {
            escalationStatus = "Escalate";
            escalationColor = "red";
        }

        context.setVariable("escalationStatus", escalationStatus);
        context.setVariable("escalationColor", escalationColor);

        // Generate escalations context string with individual counts
        StringBuilder escalationsContextBuilder = new StringBuilder();
        if (openRisks > 0 && openImpediments > 0) {
            // Both risks and impediments exist - show both separately
            escalationsContextBuilder.append(openRisks).append(" Unclosed Risk");
            if (openRisks != 1) {
                escalationsContextBuilder.append("s");
            }
            escalationsContextBuilder.append(", ").append(openImpediments).append(" Open Program Impediment");
            if (openImpediments != 1) {
                escalationsContextBuilder.append("s");
            }
        } else if (openRisks > 0) {
            // Only risks exist
            escalationsContextBuilder.append(openRisks).append(" Unclosed Risk");
            if (openRisks != 1) {
                escalationsContextBuilder.append("s");
            }
        } else if (openImpediments > 0) {
            // Only impediments exist
            escalationsContextBuilder.append(openImpediments).append(" Open Program Impediment");
            if (openImpediments != 1) {
                escalationsContextBuilder.append("s");
            }
        } else {
            // No escalations
            escalationsContextBuilder.append("No Escalations");
        }
        context.setVariable("escalationsContext", escalationsContextBuilder.toString());

        // Dependencies data for template
        int depsResolved = stats.getResolvedDependencies();
        int depsTotal = stats.getTotalDependencies();
        int depsUnresolved = depsTotal - depsResolved;
        context.setVariable("dependenciesResolved", depsResolved);
        context.setVariable("dependenciesUnresolved", depsUnresolved);
        context.setVariable("dependenciesTotal", depsTotal);
        context.setVariable("dependenciesSummary", depsResolved + " of " + depsTotal + " dependencies resolved");

        // Risks data for template
        context.setVariable("risksTotal", stats.getTotalRisks());
        context.setVariable("risksResolved", stats.getResolvedRisks());
        context.setVariable("risksSummary", stats.getResolvedRisks() + " of " + stats.getTotalRisks() + " risks resolved");

        // Risks by Level
        if (stats.getRisksData() != null && stats.getRisksData().getByLevel() != null) {
            context.setVariable("risksByLevel", stats.getRisksData().getByLevel());
        } else {
            Map<String, Integer> emptyByLevel = new java.util.HashMap<>();
            emptyByLevel.put("high", 0);
            emptyByLevel.put("medium", 0);
            emptyByLevel.put("low", 0);
            context.setVariable("risksByLevel", emptyByLevel);
        }

        // Missed items data for template
        int totalMissed = Math.max(0, scopePlannedCount - scopeDeliveredCount);
        Map<String, Object> missedItems = new java.util.HashMap<>();
        missedItems.put("features_count", stats.getCarriedFeatures());
        missedItems.put("stories_count", stats.getCarriedStories());
        missedItems.put("deferred_count", stats.getDeferredFeaturesCount());
        missedItems.put("removed_count", stats.getFeaturesRemoved());
        missedItems.put("carried_count", stats.getCarriedFeatures());
        missedItems.put("summary", stats.getCarriedFeatures() + " features not completed");
        context.setVariable("missedItems", missedItems);

        // ===== COMPREHENSIVE CARRY-FORWARD BREAKDOWN =====
        Map<String, Object> carryforwardData = computeCarryforwardBreakdown(
            stats, scopeDeliveredCount, scopePlannedCount);
        context.setVariable("carryforwardTotal", carryforwardData.get("total"));
        context.setVariable("carryforwardNearComplete", carryforwardData.get("near_complete"));
        context.setVariable("carryforwardPlannedNotCompleted", carryforwardData.get("planned_not_completed"));
        context.setVariable("carryforwardNotStarted", carryforwardData.get("not_started"));
        context.setVariable("carryforwardDescoped", carryforwardData.get("descoped"));
        context.setVariable("carryforwardPctOfScope", carryforwardData.get("pct_of_scope"));

        // ===== OPERATIONAL IMPEDIMENTS SUMMARY (AI-GENERATED) =====
        Object operationalImpedimentsSummary = null;
        if (aiData != null) {
            operationalImpedimentsSummary = aiData.get("operational_impediments_summary");
            LOGGER.debug("AI Field - operational_impediments_summary: {}",
                operationalImpedimentsSummary != null ? "PRESENT (length: " + operationalImpedimentsSummary.toString().length() + ")" : "NULL");
            if (operationalImpedimentsSummary != null) {
                context.setVariable("operationalImpedimentsSummary", operationalImpedimentsSummary.toString());
            }
        }

        // Extract distributed summaries from friction_analysis object
        Object frictionNarrative = null;
        String dependenciesSummary = null;
        String risksSummary = null;
        String missedItemsSummary = null;

        if (aiData != null) {
            Object frictionAnalysis = aiData.get("friction_analysis");
            if (frictionAnalysis instanceof Map) {
                Map<String, Object> frictionMap = (Map<String, Object>) frictionAnalysis;
                frictionNarrative = frictionMap.get("narrative");
                dependenciesSummary = frictionMap.get("dependencies_summary") != null
                    ? frictionMap.get("dependencies_summary").toString() : null;
                risksSummary = frictionMap.get("risks_summary") != null
                    ? frictionMap.get("risks_summary").toString() : null;
                missedItemsSummary = frictionMap.get("missed_items_summary") != null
                    ? frictionMap.get("missed_items_summary").toString() : null;

                LOGGER.debug("AI Field - friction_analysis: PRESENT (extracted narrative and summaries from object)");
            } else if (frictionAnalysis != null) {
                frictionNarrative = frictionAnalysis;
                LOGGER.debug("AI Field - friction_analysis: PRESENT (direct value, length: {})", frictionNarrative.toString().length());
            } else {
                LOGGER.debug("AI Field - friction_analysis: NULL");
            }

            // Always set frictionNarrative, even if null (template will handle it)
            context.setVariable("frictionNarrative", frictionNarrative);

            // AI summaries override the computed defaults when present
            if (dependenciesSummary != null && !dependenciesSummary.isEmpty()) {
                context.setVariable("dependenciesSummary", dependenciesSummary);
            }
            if (risksSummary != null && !risksSummary.isEmpty()) {
                context.setVariable("risksSummary", risksSummary);
            }
            if (missedItemsSummary != null && !missedItemsSummary.isEmpty()) {
                missedItems.put("summary", missedItemsSummary);
                context.setVariable("missedItems", missedItems);
            }
            context.setVariable("missedItemsSummary", missedItemsSummary);
        }

        // ===== SECTION 5: CAPABILITY OUTCOMES =====
        List<Map<String, Object>> capabilityOutcomesData = stats.getCapabilityOutcomesData();
        if (capabilityOutcomesData == null) {
            capabilityOutcomesData = new java.util.ArrayList<>();
        }

        // Track if capability outcomes were fully built from LLM theme groups ("new" only).
        boolean builtFromLLMGrouping = false;
        List<Map<String, Object>> featureThemeGroupsForScope = null;

        // Log whether LLM grouping is required so capability outcomes get populated
        if (stats.isCapabilityOutcomesRequireLLMGrouping()) {
            LOGGER.debug("[Capability Outcomes] Stats require LLM grouping (ungrouped features={})",
                stats.getUngroupedFeatureDataList() != null ? stats.getUngroupedFeatureDataList().size() : 0);
        }

        // When ungrouped features were sent to LLM, use LLM feature_theme_groups.
        // If capability cards already exist, append LLM theme groups so we don't overwrite existing data.
        if (aiData != null && aiData.containsKey("feature_theme_groups")
            && stats.getUngroupedFeatureDataList() != null && !stats.getUngroupedFeatureDataList().isEmpty()) {
            Object ftgObj = aiData.get("feature_theme_groups");
            if (!(ftgObj instanceof List)) {
                LOGGER.warn("[Capability Outcomes] feature_theme_groups present but invalid: type={}, expected List. Ungrouped features will not appear.",
                    ftgObj != null ? ftgObj.getClass().getSimpleName() : "null");
            } else {
                List<Map<String, Object>> featureThemeGroups = (List<Map<String, Object>>) ftgObj;
                if (featureThemeGroups.isEmpty()) {
                    LOGGER.warn("[Capability Outcomes] feature_theme_groups is an empty list; ungrouped features will not appear. Expected non-empty array when ungrouped features were sent.");
                } else {
                    featureThemeGroupsForScope = featureThemeGroups;
                    // Guard: if LLM theme groups are already in capabilityOutcomesData (e.g. re-render
                    // scenario where the card was saved), do NOT append again — avoid double-appending
                    // the same group cards on every re-render.
                    boolean llmGroupsAlreadyPresent = capabilityOutcomesData.stream().anyMatch(c -> {
                        Object cid = c.get("capability_id");
                        return cid != null && cid.toString().startsWith("llm-group-");
                    });
                    if (llmGroupsAlreadyPresent) {
                        LOGGER.debug("[Capability Outcomes] LLM theme groups already present in "
                            + "capabilityOutcomesData — skipping duplicate append");
                    } else {
                        List<Map<String, Object>> llmGroupedCards = buildCapabilityOutcomesFromFeatureThemeGroups(
                            stats, featureThemeGroups);
                        boolean hasExistingCapabilities = !capabilityOutcomesData.isEmpty();
                        if (hasExistingCapabilities) {
                            capabilityOutcomesData.addAll(llmGroupedCards);
                            LOGGER.debug("[Capability Outcomes] Appended {} LLM theme groups to {} existing capability cards",
                                llmGroupedCards.size(), capabilityOutcomesData.size() - llmGroupedCards.size());
                        } else {
                            capabilityOutcomesData = llmGroupedCards;
                            stats.setCapabilityOutcomesGroupedByDescription(true);
                            LOGGER.debug("[Capability Outcomes] Using LLM feature_theme_groups: {} theme groups -> {} capability cards",
                                featureThemeGroups.size(), capabilityOutcomesData.size());
                        }
                        stats.setCapabilityOutcomesData(capabilityOutcomesData);
                        builtFromLLMGrouping = !hasExistingCapabilities;
                    }
                }
            }
        } else if (stats.isCapabilityOutcomesRequireLLMGrouping()) {
            boolean hasKey = aiData != null && aiData.containsKey("feature_theme_groups");
            boolean hasExistingCaps = capabilityOutcomesData != null && !capabilityOutcomesData.isEmpty();
            LOGGER.warn("[Capability Outcomes] LLM did not return feature_theme_groups (key present={}). " +
                "Ungrouped features will not appear{}. AI response top-level keys: {}",
                hasKey,
                hasExistingCaps ? " (existing capabilities preserved)" : " and capability outcomes will be empty",
                aiData != null ? aiData.keySet() : "null");
        }

        // Only enrich capability_outcomes AI summaries when we are NOT in the "new" case.
        if (!builtFromLLMGrouping) {
            // Enrich capability outcomes with AI-generated summaries
            if (aiData != null && aiData.containsKey("capability_outcomes")) {
                Object capabilityOutcomesObj = aiData.get("capability_outcomes");
                if (capabilityOutcomesObj instanceof List) {
                    List<Map<String, Object>> aiCapabilityOutcomes = (List<Map<String, Object>>) capabilityOutcomesObj;
                    LOGGER.debug("AI Field - capability_outcomes: PRESENT ({} capabilities)", aiCapabilityOutcomes.size());

                    capabilityOutcomesData = mergeCapabilitySummaries(capabilityOutcomesData, aiCapabilityOutcomes);
                } else {
                    LOGGER.warn("AI Field - capability_outcomes: NOT A LIST - type: {}",
                        capabilityOutcomesObj != null ? capabilityOutcomesObj.getClass().getSimpleName() : "null");
                }
            } else if (!stats.isCapabilityOutcomesRequireLLMGrouping()) {
                LOGGER.warn("AI Field - capability_outcomes: NOT FOUND - summaries will not be available");
            }
        }

        // Ensure all fields exist with safe defaults
        for (Map<String, Object> cap : capabilityOutcomesData) {
            if (!cap.containsKey("summary")) {
                cap.put("summary", "");
            }
            if (!cap.containsKey("ai_status")) {
                cap.put("ai_status", "");
            }
            // Ensure capability_title exists even if missing from feature theme group or capability-outcome data
            if (!cap.containsKey("capability_title")) {
                cap.put("capability_title", "Untitled Capability");
            }
            // Ensure numeric and metadata fields are safe for template rendering
            if (!cap.containsKey("completion")) {
                cap.put("completion", 0);
            }
            if (!cap.containsKey("featuresCount")) {
                cap.put("featuresCount", 0);
            }
            if (!cap.containsKey("storiesCount")) {
                cap.put("storiesCount", 0);
            }
        }

        context.setVariable("capabilityOutcomesData", capabilityOutcomesData);
        // True when capability cards were built from LLM feature description grouping
        context.setVariable("capabilityOutcomesGroupedByDescription", stats.isCapabilityOutcomesGroupedByDescription());
        LOGGER.debug("Capability Outcomes Data: {} capabilities (with summaries merged)", capabilityOutcomesData.size());

        // Set scope-evolution capability counts for template
        // Scope End: Total capabilities at PI completion (final state)
        // Scope Start: Linked capabilities at PI start + LLM theme groups holding features ungrouped at planning
        if (!capabilityOutcomesData.isEmpty()) {
            int totalCapabilities = capabilityOutcomesData.size();
            context.setVariable("scopeEndCapabilities", totalCapabilities);
            stats.setScopeEndCapabilities(totalCapabilities);
            LOGGER.debug("[Scope Evolution] scopeEndCapabilities={} (final capability outcomes)", totalCapabilities);
        }

        int scopeStartCapabilitiesDisplay = stats.getScopeStartCapabilities();
        LOGGER.debug("[Scope Evolution] scopeStartCapabilities from stats={}, featureThemeGroupsForScope={}, planningUngroupedFeatureIdsForLlm={}",
            scopeStartCapabilitiesDisplay,
            featureThemeGroupsForScope != null ? featureThemeGroupsForScope.size() + " groups" : "null",
            stats.getPlanningUngroupedFeatureIdsForLlm() != null ? stats.getPlanningUngroupedFeatureIdsForLlm() : "null");
        // Add LLM theme groups that existed at PI start
        if (featureThemeGroupsForScope != null && !featureThemeGroupsForScope.isEmpty()
            && stats.getPlanningUngroupedFeatureIdsForLlm() != null && !stats.getPlanningUngroupedFeatureIdsForLlm().isEmpty()) {
            int llmThemesAtPlanningStart = countLlmThemeGroupsAtPlanningStart(featureThemeGroupsForScope, stats.getPlanningUngroupedFeatureIdsForLlm());
            scopeStartCapabilitiesDisplay += llmThemesAtPlanningStart;
            LOGGER.debug("[Scope Evolution] scopeStartCapabilitiesDisplay={} (linked at planning={} + llmThemesAtPlanningStart={})",
                scopeStartCapabilitiesDisplay, stats.getScopeStartCapabilities(), llmThemesAtPlanningStart);
        } else {
            LOGGER.debug("[Scope Evolution] LLM theme group addition SKIPPED \u2014 featureThemeGroupsForScope={}, planningUngroupedIds empty={}",
                featureThemeGroupsForScope != null,
                stats.getPlanningUngroupedFeatureIdsForLlm() == null || stats.getPlanningUngroupedFeatureIdsForLlm().isEmpty());
        }
        LOGGER.debug("[Scope Evolution] FINAL scopeStartCapabilities={}", scopeStartCapabilitiesDisplay);
        context.setVariable("scopeStartCapabilities", scopeStartCapabilitiesDisplay);

        // ===== SECTION 6B: VALUE ACCELERATION =====
        // Capabilities at 80-99% completion, with programmatic insights where AI didn't provide them
        List<Map<String, Object>> valueAccelerationCapability = generateValueAccelerationCapability(capabilityOutcomesData);

        // Extract AI-generated value acceleration insights from AI data
        List<Map<String, Object>> aiValueAccelerationList = null;
        if (aiData != null && aiData.containsKey("value_acceleration")) {
            Object valueAccelerationObj = aiData.get("value_acceleration");
            if (valueAccelerationObj instanceof List) {
                aiValueAccelerationList = (List<Map<String, Object>>) valueAccelerationObj;
                LOGGER.debug("AI Field - value_acceleration: PRESENT ({} capabilities)", aiValueAccelerationList.size());
            } else {
                LOGGER.warn("AI Field - value_acceleration: NOT A LIST - type: {}",
                    valueAccelerationObj != null ? valueAccelerationObj.getClass().getSimpleName() : "null");
            }
        } else {
            LOGGER.warn("AI Field - value_acceleration: NOT FOUND - insights will not be available");
        }

        // Merge programmatic insights (for capabilities without AI insights) with AI-generated ones
        valueAccelerationCapability = mergeValueAccelerationInsights(valueAccelerationCapability, aiValueAccelerationList);

        // Store the final processed version on the stats
        stats.setValueAccelerationCapability(valueAccelerationCapability);

        context.setVariable("valueAcceleration", valueAccelerationCapability);
        LOGGER.debug("Value Acceleration Data: {} capabilities (completion 80-99%)", valueAccelerationCapability.size());

        // ===== COMPUTE VALUE ACCELERATION HEADLINE FROM ACTUAL CAPABILITY DATA =====
        // Override the AI-generated headline with values computed
        // from the actual capabilities rendered in the value acceleration table.
        if (!valueAccelerationCapability.isEmpty()) {
            int totalStories = 0;
            double totalPoints = 0;
            for (Map<String, Object> vaCap : valueAccelerationCapability) {
                Object osObj = vaCap.get("openStoriesCount");
                totalStories += (osObj instanceof Number) ? ((Number) osObj).intValue() : 0;
                Object opObj = vaCap.get("openStoryPoints");
                totalPoints += (opObj instanceof Number) ? ((Number) opObj).doubleValue() : 0;
            }
            String computedHeadline = totalStories + " stories. "
                + String.format("%.0f", totalPoints) + " points remaining across "
                + valueAccelerationCapability.size() + " capabilities.";
            context.setVariable("aiValueAccelerationHeadline", computedHeadline);
            LOGGER.debug("[Value Acceleration] Overriding AI headline with computed values: {}", computedHeadline);

            // Build intro from the actual near-complete capabilities
            StringBuilder computedIntro = new StringBuilder();
            computedIntro.append(valueAccelerationCapability.size())
                .append(valueAccelerationCapability.size() == 1 ? " capability is" : " capabilities are")
                .append(" near completion (80\u201399%). Prioritizing ")
                .append(valueAccelerationCapability.size() == 1 ? "it" : "them")
                .append(" before new work would unlock additional business value quickly.");
            context.setVariable("aiValueAccelerationIntro", computedIntro.toString());
            LOGGER.debug("[Value Acceleration] Overriding AI intro with computed text");
        }

        // ===== SECTION 7: TEAM PERFORMANCE =====
        // Build team performance list with status and details
        List<Map<String, Object>> teamsData = buildEndOfPiTeamsData(stats, aiData);

        context.setVariable("aiTeams", teamsData);

        // Calculate status counts for template - Use Team State program_metrics if available, otherwise count locally
        Map<String, Integer> statusCounts = new java.util.HashMap<>();
        int avgSpillover = 0;

        if (stats.getTeamState() != null) {
            // Use program_metrics from Team State
            Object programMetricsObj = stats.getTeamState().get("program_metrics");
            if (programMetricsObj instanceof Map) {
                Map<String, Object> programMetrics = (Map<String, Object>) programMetricsObj;
                statusCounts.put("exceeded", programMetrics.get("exceeded_count") != null ? ((Number) programMetrics.get("exceeded_count")).intValue() : 0);
                statusCounts.put("delivered", programMetrics.get("delivered_count") != null ? ((Number) programMetrics.get("delivered_count")).intValue() : 0);
                statusCounts.put("partial", programMetrics.get("partial_count") != null ? ((Number) programMetrics.get("partial_count")).intValue() : 0);
                statusCounts.put("under_delivered", programMetrics.get("under_delivered_count") != null ? ((Number) programMetrics.get("under_delivered_count")).intValue() : 0);
                LOGGER.debug("Program Metrics from Team State: exceeded={}, delivered={}, partial={}, under_delivered={}",
                    statusCounts.get("exceeded"), statusCounts.get("delivered"), statusCounts.get("partial"), statusCounts.get("under_delivered"));
            }

            // Get average spillover from Team State
            Object avgSpilloverObj = stats.getTeamState().get("avg_spillover");
            if (avgSpilloverObj != null) {
                avgSpillover = ((Number) avgSpilloverObj).intValue();
                LOGGER.debug("Average Spillover from Team State: {}%", avgSpillover);
            }

            // Total unplanned absorbed from Team State
            Object totalUnplannedObj = stats.getTeamState().get("total_unplanned_absorbed");
            if (totalUnplannedObj != null) {
                double totalUnplanned = ((Number) totalUnplannedObj).doubleValue();
                context.setVariable("totalUnplannedAbsorbed", Math.round(totalUnplanned));
                LOGGER.debug("Total Unplanned Absorbed from Team State: {}", Math.round(totalUnplanned));
            }

            // Overwrite overall delivery rate from Team State
            Object avgDeliveryRateObj = stats.getTeamState().get("avg_delivery_rate");
            if (avgDeliveryRateObj != null) {
                int teamAvgDeliveryRate = ((Number) avgDeliveryRateObj).intValue();
                context.setVariable("overallDeliveryRate", teamAvgDeliveryRate);
                LOGGER.debug("Overall Delivery Rate from Team State: {}%", teamAvgDeliveryRate);
            }

            // Pressure (unplanned percentage) from Team State if calculated
            Object pressurePctObj = stats.getTeamState().get("pressure_pct");
            if (pressurePctObj != null) {
                int teamPressurePct = ((Number) pressurePctObj).intValue();
                context.setVariable("pressurePct", teamPressurePct);
                LOGGER.debug("Pressure from Team State: {}% (unplanned/committed story points)", teamPressurePct);
            }
        } else {
            // Fallback: Count from teamsData if Team State is not available
            statusCounts.put("exceeded", 0);
            statusCounts.put("delivered", 0);
            statusCounts.put("partial", 0);
            statusCounts.put("under_delivered", 0);

            for (Map<String, Object> team : teamsData) {
                String status = (String) team.get("status");
                if (status != null && statusCounts.containsKey(status)) {
                    statusCounts.put(status, statusCounts.get(status) + 1);
                }
            }

            // Calculate average spillover from team performance data
            if (!teamsData.isEmpty()) {
                double totalSpillover = 0;
                for (Map<String, Object> team : teamsData) {
                    Object spilloverObj = team.get("spillover_pct");
                    if (spilloverObj != null) {
                        long spillover = (spilloverObj instanceof Number) ? ((Number) spilloverObj).longValue() : 0;
                        totalSpillover += spillover;
                    }
                }
                avgSpillover = (int) Math.round(totalSpillover / teamsData.size());
            }
        }

        context.setVariable("statusCounts", statusCounts);
        context.setVariable("avgSpilloverPct", avgSpillover);

        // Program Objectives metrics - with proper null checking
        int teamObjectivesTotal = 0;
        int teamObjectivesAchieved = 0;
        if (stats.getObjectivesData() != null) {
            teamObjectivesTotal = stats.getObjectivesData().getTotalTeamObjectives();
            teamObjectivesAchieved = stats.getObjectivesData().getTeamObjectivesAchieved();
        }
        context.setVariable("teamObjectivesTotal", teamObjectivesTotal);
        context.setVariable("teamObjectivesAchieved", teamObjectivesAchieved);

        // ===== CONFIDENCE RETROSPECTIVE FOR "BUILD TRUST TOGETHER" =====
        // Add confidenceRetrospective data (current PI + historical PIs) for the Delivery Confidence vs Actual Delivery view
        Map<String, Map<String, Double>> confidenceRetrospective = stats.getConfidenceRetrospective();
        if (confidenceRetrospective != null) {
            double actualDelivery = valuePercentage; // Use the valuePercentage variable from earlier calculation
            // But override with team state avgDeliveryRate if available
            if (stats.getTeamState() != null) {
                Object avgDeliveryRateObj = stats.getTeamState().get("avg_delivery_rate");
                if (avgDeliveryRateObj != null) {
                    actualDelivery = ((Number) avgDeliveryRateObj).doubleValue();
                }
            }

            // Extract or create current PI data from confidenceRetrospective
            Map<String, Double> currentPiData = confidenceRetrospective.get(boardTitle);
            if (currentPiData == null) {
                currentPiData = new java.util.HashMap<>();
                // Missing current PI entry: default "confidence vote" to 0.0
                currentPiData.put("confidence vote", 0.0);
                confidenceRetrospective.put(boardTitle, currentPiData);
            }

            // Ensure current PI has 'delivery' metric set to actual delivery percentage
            currentPiData.put("delivery", actualDelivery);

            // Set confidenceRetrospective in context for template fallback
            context.setVariable("confidenceRetrospective", confidenceRetrospective);
            LOGGER.debug("Added confidenceRetrospective to template context with {} PIs", confidenceRetrospective.size());

            // Also set currentPiData for filtering historical PIs
            context.setVariable("currentPiData", currentPiData);
            LOGGER.debug("Added currentPiData to template context - confidence vote: {}, delivery: {}",
                currentPiData.get("confidence vote"), currentPiData.get("delivery"));

            // ===== Structured format =====
            Map<String, Object> confidenceRetrospectiveStructured = new java.util.HashMap<>();
            
            // Current PI
            double currentDelivery = actualDelivery;
            Map<String, Object> currentPiStructured = new java.util.HashMap<>();
            if (currentPiData != null) {
                currentPiStructured.put("pi_name", boardTitle);
                Double currentVote = currentPiData.get("confidence vote");
                currentPiStructured.put("confidence_vote", currentVote != null ? currentVote.intValue() : null);
                currentPiStructured.put("actual_delivery", (int) Math.round(currentDelivery));
            } else {
                currentPiStructured.put("pi_name", boardTitle);
                currentPiStructured.put("confidence_vote", null);
                currentPiStructured.put("actual_delivery", (int) Math.round(currentDelivery));
            }
            confidenceRetrospectiveStructured.put("current_pi", currentPiStructured);
            
            // Historical PIs
            List<Map<String, Object>> historicalPIs = new java.util.ArrayList<>();
            for (Map.Entry<String, Map<String, Double>> entry : confidenceRetrospective.entrySet()) {
                String piName = entry.getKey();
                if (!piName.equals(boardTitle)) { // Skip current PI
                    Map<String, Double> piData = entry.getValue();
                    Map<String, Object> historicalPi = new java.util.HashMap<>();
                    historicalPi.put("pi_name", piName);
                    Double vote = piData.get("confidence vote");
                    historicalPi.put("confidence_vote", vote != null ? vote.intValue() : null);
                    historicalPi.put("actual_delivery", (int) Math.round(actualDelivery)); // Historical delivery not stored, use current delivery as fallback
                    historicalPIs.add(historicalPi);
                }
            }
            confidenceRetrospectiveStructured.put("historical", historicalPIs);
            
            // Calculate gaps (actual delivery - confidence vote)
            double currentGap = 0.0;
            if (currentPiStructured.get("confidence_vote") != null) {
                Integer currentVote = (Integer) currentPiStructured.get("confidence_vote");
                Integer currentDeliveryInt = (Integer) currentPiStructured.get("actual_delivery");
                if (currentVote != null && currentDeliveryInt != null) {
                    currentGap = currentDeliveryInt - currentVote;
                }
            }
            
            double averageGap = 0.0;
            if (!historicalPIs.isEmpty()) {
                double totalGap = 0.0;
                int gapCount = 0;
                for (Map<String, Object> historicalPi : historicalPIs) {
                    Integer vote = (Integer) historicalPi.get("confidence_vote");
                    Integer delivery = (Integer) historicalPi.get("actual_delivery");
                    if (vote != null && delivery != null) {
                        totalGap += (delivery - vote);
                        gapCount++;
                    }
                }
                if (gapCount > 0) {
                    averageGap = totalGap / gapCount;
                }
            }
            confidenceRetrospectiveStructured.put("average_gap", Math.round(averageGap * 100.0) / 100.0);
            confidenceRetrospectiveStructured.put("current_gap", Math.round(currentGap * 100.0) / 100.0);
            
            context.setVariable("confidenceRetrospectiveStructured", confidenceRetrospectiveStructured);
            LOGGER.debug("Added confidenceRetrospectiveStructured to template context - current_pi: {}, historical: {} PIs, average_gap: {}, current_gap: {}", 
                currentPiStructured.get("pi_name"), historicalPIs.size(), averageGap, currentGap);
        } else {
            // Fallback: Set empty map so template can handle gracefully
            context.setVariable("confidenceRetrospective", new java.util.LinkedHashMap<>());
            context.setVariable("currentPiData", null);
            context.setVariable("confidenceRetrospectiveStructured", new java.util.HashMap<>());
            LOGGER.debug("confidenceRetrospective is null, setting empty map");
        }

        // ===== PROGRAM SUMMARY FROM LESSONS LEARNED =====
        if (aiData != null && aiData.containsKey("lessons_learned")) {
            List<String> bullets = new java.util.ArrayList<>();
            Object lessonsLearned = aiData.get("lessons_learned");
            if (lessonsLearned instanceof List) {
                List<?> rawList = (List<?>) lessonsLearned;
                for (Object item : rawList) {
                    if (item instanceof Map) {
                        Map<String, Object> lessonMap = (Map<String, Object>) item;
                        // Format as single bullet statement: "lesson" - "impact"
                        StringBuilder bullet = new StringBuilder();

                        // Bold the lesson text
                        Object lesson = lessonMap.get("lesson");
                        if (lesson != null) {
                            bullet.append("<strong>").append(lesson).append("</strong>");
                        }

                        Object impact = lessonMap.get("impact");
                        if (impact != null && !impact.toString().isEmpty()) {
                            bullet.append(" &mdash; ").append(impact);
                        }

                        // Add recommendation if present
                        Object recommendation = lessonMap.get("recommendation");
                        if (recommendation != null && !recommendation.toString().isEmpty()) {
                            bullet.append("<br/><em>Recommendation: ").append(recommendation).append("</em>");
                        }

                        if (bullet.length() > 0) {
                            bullets.add(bullet.toString());
                        }
                    } else if (item != null) {
                        bullets.add(item.toString());
                    }
                }
                LOGGER.debug("AI Field - lessons_learned: PRESENT ({} bullets)", bullets.size());
            } else {
                LOGGER.warn("AI Field - lessons_learned: PRESENT but not a List (type: {})",
                    lessonsLearned != null ? lessonsLearned.getClass().getSimpleName() : "null");
            }
            context.setVariable("programSummaryBullets", bullets);
        } else {
            LOGGER.warn("AI Field - lessons_learned: NOT FOUND - setting empty list");
            context.setVariable("programSummaryBullets", new java.util.ArrayList<>());
        }

        // ===== NEXT PI FOCUS =====
        Object nextPiFocus = null;
        if (aiData != null) {
            nextPiFocus = aiData.get("next_pi_focus");
            LOGGER.debug("AI Field - next_pi_focus: {}",
                nextPiFocus != null ? "PRESENT (length: " + nextPiFocus.toString().length() + ")" : "NULL");
            context.setVariable("nextPiFocus", nextPiFocus);
        }

        // Impediment Data
        if (stats.getImpedimentData() != null) {
            ImpedimentDTO impedimentData = stats.getImpedimentData();
            context.setVariable("impedimentsRaised", impedimentData.getTotalRaisedImpediment());
            context.setVariable("impedimentsResolved", impedimentData.getResolvedImpediment());
            context.setVariable("impedimentsOpen", impedimentData.getOpenImpediments());
            context.setVariable("impedimentsOpenProgram", impedimentData.getOpenProgramImpediments());
            context.setVariable("impedimentsAvgDays", impedimentData.getAvgDaysForResolution());

            // Calculate resolution rate
            double resolutionRate = 0.0;
            if (impedimentData.getTotalRaisedImpediment() > 0) {
                resolutionRate = (impedimentData.getResolvedImpediment() * 100.0) / impedimentData.getTotalRaisedImpediment();
            }
            context.setVariable("impedimentsResolutionRate", Math.round(resolutionRate));

            // Set open impediments list
            context.setVariable("openImpedimentsList", impedimentData.getOpenImpedimentsList() != null ? impedimentData.getOpenImpedimentsList() : new java.util.ArrayList<>());
        } else {
            context.setVariable("impedimentsRaised", 0);
            context.setVariable("impedimentsResolved", 0);
            context.setVariable("impedimentsOpen", 0);
            context.setVariable("impedimentsOpenProgram", 0);
            context.setVariable("impedimentsAvgDays", 0.0);
            context.setVariable("impedimentsResolutionRate", 0);
            context.setVariable("openImpedimentsList", new java.util.ArrayList<>());
        }

        LOGGER.debug("========== END OF PI REPORT CONTEXT POPULATION COMPLETE ==========");
        LOGGER.debug("Summary - AI fields populated: {}", aiData != null ? aiData.size() : 0);
    }

}
