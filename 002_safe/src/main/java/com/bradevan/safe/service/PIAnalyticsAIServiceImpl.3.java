package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.SprintStatsDTO;
import com.bradevan.safe.dto.TeamStatsDTO;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);
	
	@Autowired
	private AzureDevOpsExtensionService azureDevOpsExtensionService;
	
	/**
	 * Optional service for fetching prompts from MongoDB.
	 * When available, prompts are fetched from MongoDB instead of being built in code.
	 */
	@Autowired
	private PromptTemplateService promptTemplateService;
	
	/**
	 * Build map of all items for quick lookup
	 * 
	 * @param items List of items
	 * @param tenant Tenant name
	 * @param teamContainerIds Team container IDs
	 * @param sessionBoardIds Session board IDs
	 * @return Map of item key/ID to Item
	 */
	private Map<String, Item> getAllItemsMap(List<Item> items, String tenant, 
			Set<String> teamContainerIds, Set<String> sessionBoardIds) throws Exception {
		long stepStartTime = System.currentTimeMillis();
		
		long streamStartTime = System.currentTimeMillis();
		// Ids that fail either check are dropped without notice, so those items are never queried.
		// If none survive, the $in list is empty, MongoDB matches no documents and the returned
		// map is empty.
		List<ObjectId> itemIds = items.stream()
			.map(BaseEntity::getId)
			.filter(id -> PropertyValidator.isValid(id) && ObjectId.isValid(id))
			.map(ObjectId::new)
			.collect(Collectors.toList());
		LOGGER.debug("Converted {} items to ObjectIds in {}ms", itemIds.size(), System.currentTimeMillis() - streamStartTime);
		
		BasicDBObject dependencyWhere = new BasicDBObject();
		dependencyWhere.append("_id", new BasicDBObject("$in", itemIds));
		// The tenant condition sits alongside the id list, so an id stored under another tenant is
		// not returned.
		dependencyWhere.append("tenant", tenant);
		
		LOGGER.debug("Building aggregation pipeline for {} item IDs", itemIds.size());
		long pipelineStartTime = System.currentTimeMillis();
		List<DBObject> dependencyPipe = azureDevOpsExtensionService.buildItemAggregationPipeline(dependencyWhere);
		LOGGER.debug("Aggregation pipeline built in {}ms ({} stages)", 
			System.currentTimeMillis() - pipelineStartTime, dependencyPipe.size());
		
		long aggregationStartTime = System.currentTimeMillis();
		List<Item> allItemsAggregate = azureDevOpsExtensionService.executeItemAggregation(dependencyPipe, 
			teamContainerIds, sessionBoardIds);
		// teamContainerIds and sessionBoardIds are dereferenced here for their sizes, so callers
		// must pass non-null sets.
		LOGGER.debug("Item aggregation executed in {}ms (found {} items, {} team containers, {} session boards)", 
			System.currentTimeMillis() - aggregationStartTime, 
			allItemsAggregate.size(), 
			teamContainerIds.size(), 
			sessionBoardIds.size());
		
		long mapStartTime = System.currentTimeMillis();
		// Each aggregated item is stored under its id and, when the key from getItemKey is valid,
		// also under that key, so one map serves lookups by either. The entry count can therefore
		// reach twice the item count. If one item's key equals another item's id, whichever put
		// runs later replaces the earlier entry.
		Map<String, Item> allItemsMap = new HashMap<>();
		for (Item item : allItemsAggregate) {
			String key = getItemKey(item);
			if (PropertyValidator.isValid(key)) {
				allItemsMap.put(key, item);
			}
			allItemsMap.put(item.getId(), item);
		}
		LOGGER.debug("Item map built in {}ms ({} entries)", 
			System.currentTimeMillis() - mapStartTime, allItemsMap.size());
		
		LOGGER.debug("Step [Build Item Aggregation and Map]: {}ms ({} aggregated items)", 
			System.currentTimeMillis() - stepStartTime, allItemsAggregate.size());
		return allItemsMap;
	}
	
	/**
	 * Every objective of the source item becomes dependent on every objective of the target item.
	 * For example, 2 source and 3 target objectives give up to 6 links. Each link is recorded
	 * twice: by objective id in objectiveWithObjectiveDependenciesMap and by objective key in
	 * objToObjDependenciesKeysMap.
	 */
	private void populateObjectiveToObjectiveDependencies(Map<String, Set<String>> itemWithObjectivesMap,
			Item sourceItem, Item targetItem, Map<String, BaseItem> objectivesMap,
			Map<String, Set<String>> objectiveWithObjectiveDependenciesMap,
			Map<String, Set<String>> objToObjDependenciesKeysMap) throws Exception {
		Set<String> sourceObjectiveIds = itemWithObjectivesMap.get(sourceItem.getId());
		Set<String> targetObjectiveIds = itemWithObjectivesMap.get(targetItem.getId());
		
		// Nothing is recorded unless isValid accepts both objective sets.
		if (PropertyValidator.isValid(sourceObjectiveIds) && PropertyValidator.isValid(targetObjectiveIds)) {
			for (String sourceObjectiveId : sourceObjectiveIds) {
				BaseItem sourceObjective = objectivesMap.get(sourceObjectiveId);
				if (PropertyValidator.isValid(sourceObjective)) {
					for (String targetObjectiveId : targetObjectiveIds) {
						// An objective shared by both items is not linked to itself. The match
						// ignores case, so ids that differ only in case also count as the same
						// objective.
						if (sourceObjectiveId.equalsIgnoreCase(targetObjectiveId)) {
							continue;
						}
						BaseItem targetObjective = objectivesMap.get(targetObjectiveId);
						// A link is added only when both ids resolve in objectivesMap. An id
						// missing there is skipped without error.
						if (PropertyValidator.isValid(targetObjective)) {
							// The getOrDefault-then-put pattern creates the set on first use and
							// reuses it afterwards. Duplicate links collapse because the values
							// are sets.
							Set<String> objectiveDependencies = objectiveWithObjectiveDependenciesMap.getOrDefault(sourceObjectiveId, new HashSet<>());
							objectiveDependencies.add(targetObjectiveId);
							objectiveWithObjectiveDependenciesMap.put(sourceObjectiveId, objectiveDependencies);
							
							Set<String> objDepKeys = objToObjDependenciesKeysMap.getOrDefault(sourceObjective.getKey(), new HashSet<>());
							objDepKeys.add(targetObjective.getKey());
							// Keys are not checked for uniqueness. Two objectives sharing a key
							// merge their dependencies under one entry.
							objToObjDependenciesKeysMap.put(sourceObjective.getKey(), objDepKeys);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Helper method to get status category from item
	 */
	private String getStatusCategory(Item item) throws Exception {
		if (item.getStatus() != null && item.getStatus().getCategory() != null) {
			return item.getStatus().getCategory();
		}
		return "ToDo"; // Default
	}
	
	/**
	 * Builds the analysis prompt for the PI Planning Report.
	 * Fetches the prompt from MongoDB, or builds it in code as a fallback.
	 * 
	 * @param stats PIBoardStatsDTO containing statistics
	 * @param templateFormat The template format
	 * @return The prompt string
	 */
	private String buildAnalysisPrompt(PIBoardStatsDTO stats, String templateFormat) throws Exception {
		// First try MongoDB if service is available
		String templatePrompt = null;
		// The try also covers extractPlaceholders, so a failure while building placeholders falls
		// back in the same way as a failed fetch.
		try {
			if (promptTemplateService != null) {
				Map<String, String> placeholders = extractPlaceholders(stats);
				templatePrompt = promptTemplateService.getPIPlanningReportPrompt(placeholders, templateFormat);
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to fetch PI Planning Report prompt from MongoDB, using fallback: {}", e.getMessage());
		}
		
		// Use the prompt from MongoDB if available
		if (templatePrompt != null && !templatePrompt.isEmpty()) {
			LOGGER.debug("Using PI Planning Report prompt from MongoDB");
			return templatePrompt;
		} else {
			// Fallback to hardcoded prompt
			LOGGER.warn("Using fallback prompt building for PI Planning Report");
			// The rules and example output come before the board statistics. The closing
			// instruction is appended last so that it follows the data.
			StringBuilder prompt = new StringBuilder();
			appendPromptHeader(prompt);
			appendJsonSchema(prompt, templateFormat);
			appendExecutiveSummaryRules(prompt);
			appendOutputRules(prompt);
			appendLanguageRules(prompt);
			appendExampleOutput(prompt);
			appendBoardStatistics(prompt, stats);
			prompt.append("Please analyze the above data and provide your JSON response following the schema exactly.");
			return prompt.toString();
		}
	}
	
	/**
	 * Builds the End of PI Report prompt.
	 * Fetches prompt from MongoDB or falls back to hardcoded prompt.
	 * 
	 * @param stats PIBoardStatsDTO containing statistics
	 * @param templateFormat The template format
	 * @return The End of PI prompt string
	 */
	private String buildEndOfPiReportPrompt(PIBoardStatsDTO stats, String templateFormat) throws Exception {
		LOGGER.debug("========== BUILD END OF PI REPORT PROMPT ==========");
		LOGGER.debug("Template Format: {}", templateFormat);
		LOGGER.debug("PromptTemplateService available: {}", promptTemplateService != null);
		
		// First try MongoDB if service is available
		String templatePrompt = null;
		try {
			if (promptTemplateService != null) {
				LOGGER.debug("Extracting placeholders from stats...");
				Map<String, String> placeholders = extractPlaceholders(stats);
				LOGGER.debug("Extracted {} placeholders", placeholders.size());
				
				// Use the method for end of increment report
				LOGGER.debug("Fetching End of Increment Report prompt from PromptTemplateService...");
				templatePrompt = promptTemplateService.getEndOfIncrementReportPrompt(placeholders, templateFormat);
				
				if (templatePrompt != null) {
					LOGGER.debug("✅ End of Increment Report prompt fetched successfully - length: {} characters", 
							templatePrompt.length());
				} else {
					LOGGER.warn("❌ PromptTemplateService returned NULL for End of Increment Report prompt");
				}
			} else {
				LOGGER.error("❌ PromptTemplateService is NULL - cannot fetch End of PI prompt from MongoDB");
			}
		} catch (Exception e) {
			// Unlike the PI Planning path, this logs at error with the full stack trace.
			LOGGER.error("❌ Failed to fetch End of Increment Report prompt from MongoDB: {}", e.getMessage(), e);
		}
		
		// Use the prompt from MongoDB if available
		if (templatePrompt != null && !templatePrompt.isEmpty()) {
			LOGGER.debug("✅ Using End of Increment Report prompt from MongoDB");
			// Math.min keeps substring within bounds for prompts shorter than 500 characters.
			LOGGER.debug("Prompt preview (first 500 chars): {}", 
					templatePrompt.substring(0, Math.min(500, templatePrompt.length())));
			return templatePrompt;
		} else {
			// Fallback to hardcoded prompt
			LOGGER.warn("========== END OF PI REPORT PROMPT NOT AVAILABLE IN MONGODB ==========");
			LOGGER.warn("Using Java fallback to build End of PI Report prompt");
			LOGGER.warn("For better results, add the prompt to MongoDB collection 'aIAnalysisPrompt'");
			LOGGER.warn("====================================================================");
			// The fallback takes no templateFormat, so the same prompt is built whatever format
			// was requested.
			return buildEndOfPiFallbackPrompt(stats);
		}
	}
	
	/**
	 * Fallback for buildEndOfPiReportPrompt — uses hardcoded Java prompt.
	 */
	private String buildEndOfPiFallbackPrompt(PIBoardStatsDTO stats) throws Exception {
		// Board data sections come first, then generation guidance, then the JSON schema. The
		// final instruction closes the prompt so that it is the last thing before the response.
		StringBuilder prompt = new StringBuilder();
		
		// 1. Header and role definition
		appendEndOfPiPromptHeader(prompt);
		
		// 2. Output rules
		appendEndOfPiOutputRules(prompt);
		
		// 3. Board context information
		appendEndOfPiBoardInfo(prompt, stats);
		
		// 4. Delivery metrics (consolidated)
		appendEndOfPiDeliveryStatistics(prompt, stats);
		
		// 5. Sprint data (consolidated)
		appendEndOfPiSprintVelocityData(prompt, stats);
		
		// 6. Team performance
		appendEndOfPiTeamPerformance(prompt, stats);
		
		// 7. Team State Summary
		appendEndOfPiTeamStateSummary(prompt, stats);
		
		// 8. Scope data
		appendEndOfPiScopeData(prompt, stats);
		
		// 9. Capability data
		appendEndOfPiCapabilityData(prompt, stats);
		
		// 10. Escalations
		appendEndOfPiEscalationsData(prompt, stats);
		
		// 11. Impediments
		appendEndOfPiImpedimentsData(prompt, stats);
		
		// 12. Value & Acceleration
		appendEndOfPiValueAccelerationData(prompt, stats);
		
		// 13. Inter-team friction
		appendEndOfPiFrictionData(prompt, stats);
		
		// 14. PI Carryforward
		appendEndOfPiCarryforwardData(prompt, stats);
		
		// 15. Aggregated value data
		appendEndOfPiValueData(prompt, stats);
		
		// 16. Confidence voting data
		appendEndOfPiConfidenceData(prompt, stats);
		
		// 17. Milestone data
		appendEndOfPiMilestoneData(prompt, stats);
		
		// 18. Generation rules
		appendEndOfPiGenerationRules(prompt);
		
		// 19. Executive summary guidance
		appendEndOfPiExecutiveSummaryGuidance(prompt);
		
		// 20. Team summary guidance
		appendEndOfPiTeamSummaryGuidance(prompt);
		
		// 21. Directives guidance
		appendEndOfPiDirectivesGuidance(prompt);
		
		// 22. Signal thresholds
		appendEndOfPiSignalThresholds(prompt);
		
		// 23. JSON schema
		appendEndOfPiJsonSchema(prompt);
		
		// 24. Final instruction
		prompt.append("---\n\n");
		prompt.append("Generate the End of PI Delivery Intelligence Report now. Output ONLY the JSON object — start with { and end with }.\n");
		prompt.append("Write like an intelligence briefing. Lead with outcomes. Be specific. Be opinionated. Use HTML <strong> and <em> for emphasis.\n");
		prompt.append("Cross-reference sections: if a team under-delivered AND had unresolved dependencies, connect the insight in both team_performance and friction_analysis.\n");
		// This repeats the DATA QUALITY rule on featuresDone exceeding totalFeatures.
		prompt.append("If data seems contradictory (e.g. featuresDone > totalFeatures), use the larger as the denominator and note the discrepancy.\n");
		
		return prompt.toString();
	}
	
	/**
	 * Header and role setup for the End of PI prompt
	 */
	private void appendEndOfPiPromptHeader(StringBuilder prompt) throws Exception {
		prompt.append("You are a Delivery Intelligence Analyst creating an executive-grade End of Increment Report.\n\n");
		prompt.append("DESIGN PHILOSOPHY:\n");	
		prompt.append("- Executives skim, they don't read. Lead with outcomes, not artifacts.\n");
		prompt.append("- Connect the dots — causality chains: what happened -> why -> what it means -> what to do.\n");
		prompt.append("- Every section answers \"so what?\" — never state a metric without interpreting it.\n");
		prompt.append("- Bold key facts. Keep sentences to 15-20 words max.\n");
		prompt.append("- Be forward-looking: focus on what to do next, not just what happened.\n");
		prompt.append("- Use present tense for delivered capabilities (\"Enterprise customers can now...\").\n");
		prompt.append("- Distinguish execution failure from external blockers — be fair to teams.\n");
		prompt.append("- Cross-reference: if a team under-delivered AND had blocked dependencies, connect the insight in both places.\n\n");
		prompt.append("---\n\n");
	}
	
	/**
	 * Output and data quality rules for the End of PI prompt
	 */
	private void appendEndOfPiOutputRules(StringBuilder prompt) throws Exception {
		prompt.append("OUTPUT CONTRACT:\n");
		prompt.append("• Output JSON only — start with { and end with }. No markdown, no code blocks, no commentary.\n");
		prompt.append("• Do NOT include reasoning, thinking process, or introductory text.\n");
		prompt.append("• Use exact IDs and names from data (case-sensitive). Never hallucinate values.\n");
		prompt.append("• NEVER fabricate monetary values ($, revenue, cost savings, ROI), time estimates, or business metrics not explicitly present in the provided data. If the data does not contain a number, do not invent one.\n");
		prompt.append("• TERMINOLOGY: 'stories' = count of story work items (e.g., '3 stories remaining'). 'story points' or 'SP' = effort measurement (e.g., '5 SP remaining'). NEVER say 'X stories' when you mean 'X story points'. These are different metrics — confusing them is a critical error.\n");
		prompt.append("• If data is missing, use \"Data not available\". Be specific: \"3 teams\" not \"several\".\n");
		prompt.append("• Include ALL required fields in the schema.\n");
		prompt.append("• Put each narrative field in exactly ONE JSON key. Never split long HTML across extra keys such as executive_summary_continued, executive_summary_continued_2, or executive_summary_continued2 — the product only reads the canonical field and section headings would be lost.\n");
		prompt.append("• Use HTML <strong> and <em> for emphasis (not markdown). Keep INDIVIDUAL sentences to 15-20 words max — this is a per-sentence cap, NOT a paragraph cap. Paragraphs in executive_summary and team_summary must still contain 5+ sentences each; see EXECUTIVE SUMMARY GENERATION for per-section length minimums.\n");
		prompt.append("• Write like an intelligence briefing: lead with impact, use present tense for delivered capabilities.\n");
		prompt.append("• Be opinionated with concrete business language. NO: \"leveraging synergies\", \"driving value\", \"holistic approach\".\n\n");
		prompt.append("DATA QUALITY:\n");
		prompt.append("• If featuresDone > totalFeatures, use the larger number as denominator and note discrepancy.\n");
		prompt.append("• If scopeStartFeatures = 0, state that PI planning baseline data is unavailable.\n");
		prompt.append("• If capability or team data is empty, return empty arrays [] for those fields.\n");
		prompt.append("• When percentages seem contradictory, prefer capability-level data over aggregated board-level data.\n\n");
	}
	
	/**
	 * Board context information
	 */
	private void appendEndOfPiBoardInfo(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
		prompt.append("## PI Completion Summary\n\n");
		// Missing title or dates are shown as "-" so the line is still written.
		prompt.append("- **PI Name**: ").append(stats.getBoardTitle() != null ? stats.getBoardTitle() : "-").append("\n");
		prompt.append("- **Start Date**: ").append(stats.getStartDate() != null ? stats.getStartDate() : "-").append("\n");
		prompt.append("- **End Date**: ").append(stats.getEndDate() != null ? stats.getEndDate() : "-").append("\n");
		prompt.append("- **Total Teams**: ").append(stats.getTotalTeams()).append("\n");
		prompt.append("- **Total Sprints**: ").append(stats.getTotalSprints()).append("\n\n");
	}
	
	/**
	 * Consolidated delivery statistics (features + stories + velocity in one block)
	 */
	private void appendEndOfPiDeliveryStatistics(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
		prompt.append("## Delivery Statistics\n\n");
		
		// Features
		prompt.append("- **Features**: ").append(stats.getTotalFeatures());
		prompt.append(" (Done: ").append(stats.getFeaturesDone());
		prompt.append(", In Progress: ").append(stats.getFeaturesInProgress());
		prompt.append(", To Do: ").append(stats.getFeaturesToDo()).append(")\n");
		// %.1f rounds half up to one decimal, for example 66.66 becomes "66.7". It uses the
		// default locale, so some locales print a comma as the decimal separator.
		prompt.append("- **Feature Completion**: ").append(String.format("%.1f", stats.getFeatureCompletionPercentage())).append("%\n");
		
		// Stories
		prompt.append("- **Stories**: ").append(stats.getTotalStories());
		prompt.append(" (Done: ").append(stats.getStoriesDone());
		prompt.append(", In Progress: ").append(stats.getStoriesInProgress());
		prompt.append(", To Do: ").append(stats.getStoriesToDo()).append(")\n");
		
		// Story Points / Capacity
		prompt.append("- **Story Points**: ").append(String.format("%.1f", stats.getTotalStoryPoints())).append(" SP");
		prompt.append(" (Done: ").append(String.format("%.1f", stats.getStoryPointsDone())).append(" SP)\n");
		prompt.append("- **Capacity**: ").append(String.format("%.1f", stats.getTotalCapacity())).append(" SP\n");
		prompt.append("- **Load (committed)**: ").append(String.format("%.1f", stats.getTotalCommittedLoad())).append(" SP\n");
		prompt.append("- **Capacity Utilization**: ").append(String.format("%.1f", stats.getCapacityUtilization())).append("%\n");
		prompt.append("- **Average Velocity**: ").append(String.format("%.1f", stats.getAverageVelocity())).append(" SP/sprint\n");
		prompt.append("- **Teams Over Capacity**: ").append(stats.getTeamsOverCapacity());
		prompt.append(" of ").append(stats.getTotalTeams()).append("\n");
		prompt.append("- **Teams At Sustainable Capacity**: ").append(stats.getTeamsAtSustainableCapacity()).append("\n");
		
		// The line is left out when the value is 0 or less. A real 0% is therefore not shown at
		// all.
		if (stats.getOriginalPlannedScopeDeliveredPct() > 0) {
			prompt.append("- **Original Planned Scope Delivered**: ")
				  .append(String.format("%.1f", stats.getOriginalPlannedScopeDeliveredPct()))
				  .append("%\n");
		}
		prompt.append("\n");
	}
	
	/**
	 * Sprint velocity data as a compact table
	 */
	private void appendEndOfPiSprintVelocityData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
		// With no sprint stats the whole section, heading included, is left out. The team section
		// instead prints a placeholder line.
		if (stats.getSprintStats() == null || stats.getSprintStats().isEmpty()) {
			return;
		}
		
		prompt.append("## Sprint Velocity Data\n\n");
		prompt.append("| Sprint | Features (Done/Total) | Stories (Done/Total) | SP Done | Capacity | Load |\n");
		prompt.append("|--------|----------------------|---------------------|---------|----------|------|\n");
		
		for (SprintStatsDTO sprint : stats.getSprintStats()) {
			String name = sprint.getSprintTitle() != null ? sprint.getSprintTitle() : "Sprint";
			// The IP suffix marks an innovation-and-planning sprint in the table name.
			if (sprint.isIPSprint()) {
				name += " (IP)";
			}
			prompt.append("| ").append(name);
			prompt.append(" | ").append(sprint.getFeaturesDone()).append("/").append(sprint.getFeatures());
			prompt.append(" | ").append(sprint.getStoriesDone()).append("/").append(sprint.getStories());
			// %.0f rounds to a whole number half up, for example 7.5 SP prints as "8".
			prompt.append(" | ").append(String.format("%.0f", sprint.getStoryPointsDone()));
			prompt.append(" | ").append(String.format("%.0f", sprint.getCapacity()));
			prompt.append(" | ").append(String.format("%.0f", sprint.getLoad()));
			prompt.append(" |\n");
		}
		prompt.append("\n");
	}
	
	/**
	 * Team performance data
	 */
	private void appendEndOfPiTeamPerformance(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
		prompt.append("## Team Performance Data\n\n");
		
		if (stats.getTeamStats() == null || stats.getTeamStats().isEmpty()) {
			prompt.append("No detailed team performance data available.\n");
			prompt.append("\n");
			return;
		}
		
		prompt.append("| Team | Capacity | Load | Load% | Features (Done/Total) | SP (Done/Total) | Completion% |\n");
		prompt.append("|------|----------|------|-------|----------------------|-----------------|-------------|\n");
		
		for (TeamStatsDTO team : stats.getTeamStats()) {
			String name = team.getTeamName() != null ? team.getTeamName() : "Unknown";
			// A capacity of 0 or less gives 0% instead of dividing by zero, which would give
			// Infinity or NaN. For example, load 45 with capacity 40 gives 112.5, printed as
			// "113%".
			double loadPct = team.getCapacity() > 0 ? (team.getLoad() / team.getCapacity() * 100) : 0;
			
			prompt.append("| ").append(name);
			prompt.append(" | ").append(String.format("%.0f", team.getCapacity()));
			prompt.append(" | ").append(String.format("%.0f", team.getLoad()));
			// %% writes a literal percent sign after the rounded value.
			prompt.append(" | ").append(String.format("%.0f%%", loadPct));
			prompt.append(" | ").append(team.getFeaturesDone()).append("/").append(team.getFeatures());
			prompt.append(" | ").append(String.format("%.0f/%.0f", team.getStoryPointsDone(), team.getStoryPoints()));
			// The completion percentage is printed as supplied, rounded to a whole number and not
			// recomputed from the done and total columns.
			prompt.append(" | ").append(String.format("%.0f%%", team.getCompletionPercentage()));
			prompt.append(" |\n");
		}
		prompt.append("\n");
	}
}
