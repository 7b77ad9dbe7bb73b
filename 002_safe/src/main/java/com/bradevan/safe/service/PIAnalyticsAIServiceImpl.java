package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.persistence.entity.AIAnalyticsReport;
import com.bradevan.safe.persistence.entity.AIReportJob;
import com.bradevan.safe.persistence.entity.AITokenConsumption;
import com.bradevan.safe.persistence.entity.ThirdPartyAppConfig;
import com.bradevan.safe.persistence.repository.AIAnalyticsReportRepository;
import com.bradevan.safe.persistence.repository.AIReportJobRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.PIBoardStatsRepository;
import com.bradevan.safe.persistence.repository.ScrumOfScrumsRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatsExclusionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	private final ObjectMapper objectMapper = new ObjectMapper();	
	
	@Autowired
	private ObjectiveService objectiveService;
	
	@Autowired
	private ItemLinkRepository itemLinkRepository;
	
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private AzureDevOpsExtensionService azureDevOpsExtensionService;
	
	@Autowired
	private LangfuseService langfuseService;
	
	@Autowired
	private StatsExclusionRepository statsExclusionRepository;
	
	@Autowired
	private ModuleConfigurationRepository moduleConfigurationRepository;
	
	@Autowired
	private TeamRepository teamRepository;
	
	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;
	
	@Autowired
	private TemplateEngine templateEngine;	

	@Autowired
	private PIBoardStatsRepository piBoardStatsRepository;
	
	@Autowired
	private AIAnalyticsReportRepository aiAnalyticsReportRepository;
	
	@Autowired
	private AITokensService aiTokensService;
	
	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;
	
	@Autowired
	private BedrockLLMService bedrockLLMService;

	@Autowired
	private AIReportJobRepository aiReportJobRepository;
	
	@Autowired
	private ConfidenceVoteSurveyService confidenceVoteSurveyService;
	
	@Autowired
	private AppConfig.MongoConfig mongoConfig;
	
	@Autowired
	private PromptTemplateService promptTemplateService;
	
	@Autowired
	private ScrumOfScrumsRepository scrumOfScrumsRepository;
	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;
	@Autowired
	private BaseItemRepository baseItemRepository;

	private static final int END_OF_PI_JSON_PARSE_MAX_ATTEMPTS = 3;
	private static final String END_OF_PI_JSON_PARSE_USER_MESSAGE = "The report could not be generated. Please try again.";

	/**
	 * Private unchecked type that lets an End of PI JSON parse failure get past the generic catch
	 * below, which would otherwise turn it into error HTML. Only this class can create it, and the
	 * catch that handles it rethrows it to the caller.
	 */
	private static final class AiReportJsonParseException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		AiReportJsonParseException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Reads only the first document of thirdPartyAppConfig, because the filter is empty. Returns
	 * null when the collection is empty or that document fails PropertyValidator.
	 */
	private Map<String, Object> getAwsBedrockConfig() throws Exception {
		BasicDBObject filter = new BasicDBObject();
		DBCollection collection = mongoTemplate.getCollection("thirdPartyAppConfig");
		DBCursor querys = collection.find(filter);
		if (querys.hasNext()) {
			DBObject obj = querys.next();
			ThirdPartyAppConfig thirdPartyAppConfig = (ThirdPartyAppConfig) mongoTemplate.getConverter().read(ThirdPartyAppConfig.class, obj);
			if (PropertyValidator.isValid(thirdPartyAppConfig)) {
				return thirdPartyAppConfig.getBedRockConfig();
			}
		}
		return null;
	}
	
	/**
	 * Get the Bedrock model ID from configuration
	 */
	private String getBedrockModelId() throws Exception {
		Map<String, Object> config = getAwsBedrockConfig();
		// Null when the config or its modelId is missing. The value is cast, so it must be stored
		// as a string.
		if (PropertyValidator.isValid(config) && PropertyValidator.isValid(config.get("modelId"))) {
			return (String) config.get("modelId");
		}
		return null;
	}
	
	/**
	 * Parse the report type string to enum, with robust handling of variations.
	 * Handles: null, empty string, "PI_PLANNING-REPORT", "PI_PLANNING_REPORT", 
	 * "END_OF_PI_REPORT", etc.
	 */
	private AIAnalyticsReport.ReportType parseReportType(String reportTypeStr) {
		// Null or blank input defaults to PI planning. Unrecognized values also default, with a
		// warning, so this method never throws. For example, " end-of-pi " normalizes to
		// "END_OF_PI" and maps to END_OF_INCREMENT_REPORT.
		if (reportTypeStr == null || reportTypeStr.trim().isEmpty()) {
			return AIAnalyticsReport.ReportType.PI_PLANNING_REPORT;
		}
		
		// Normalize: trim, uppercase, and replace hyphens with underscores
		String normalized = reportTypeStr.trim().toUpperCase().replace("-", "_");
		
		// Handle common variations
		if (normalized.equals("END_OF_INCREMENT") || normalized.equals("END_OF_INCREMENT_REPORT") ||
			normalized.equals("END_OF_PI") || normalized.equals("END_OF_PI_REPORT")) {
			return AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT;
		}
		if (normalized.equals("PI_PLANNING") || normalized.equals("PI_PLANNING_REPORT")) {
			return AIAnalyticsReport.ReportType.PI_PLANNING_REPORT;
		}
		
		// Try to match enum directly
		try {
			return AIAnalyticsReport.ReportType.valueOf(normalized);
		} catch (IllegalArgumentException e) {
			// Default to PI_PLANNING_REPORT if unrecognized
			LOGGER.warn("Unrecognized report type '{}', defaulting to PI_PLANNING_REPORT", reportTypeStr);
			return AIAnalyticsReport.ReportType.PI_PLANNING_REPORT;
		}
	}
	
	/**
	 * Generate AI analysis from calculated PI stats
	 * 
	 * @param stats PI statistics data
	 * @param templateFormat Template format to use (default: "executive")
	 * @param reportType Type of report to generate (PI_PLANNING_REPORT or END_OF_INCREMENT_REPORT)
	 */
	private String generateAIAnalysisFromStats(PIBoardStatsDTO stats, String templateFormat, AIAnalyticsReport.ReportType reportType) throws Exception {
		// Passes no job, so the trace id is not persisted anywhere.
		return generateAIAnalysisFromStats(stats, templateFormat, reportType, null);
	}

	/**
	 * Overload that also persists the Langfuse traceId on {@code jobToTrace} as soon as the
	 * trace is created.
	 */
	private String generateAIAnalysisFromStats(PIBoardStatsDTO stats, String templateFormat,
			AIAnalyticsReport.ReportType reportType, AIReportJob jobToTrace) throws Exception {
		LOGGER.debug("========== GENERATE AI ANALYSIS FROM STATS - START ==========");
		LOGGER.debug("Report Type: {}", reportType);
		LOGGER.debug("Template Format: {}", templateFormat);
		LOGGER.debug("Board ID: {}", stats != null ? stats.getBoardId() : "NULL");
		LOGGER.debug("Board Title: {}", stats != null ? stats.getBoardTitle() : "NULL");
		
		// Declared outside the try so both catch blocks can attach an error span. It stays null if
		// the failure happens before the trace is created, and then no error span is logged.
		String traceId = null;
		try {
			String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
			LOGGER.debug("User: {}", userId);
			
			// Create Langfuse trace for observability
			Map<String, Object> traceMetadata = new HashMap<>();
			traceMetadata.put("boardId", stats.getBoardId());
			traceMetadata.put("boardName", stats.getBoardTitle());
			traceMetadata.put("piStartDate", stats.getStartDate());
			traceMetadata.put("piEndDate", stats.getEndDate());
			// A null report type is recorded as PI_PLANNING_REPORT, matching the prompt and
			// trace-name branches, which treat anything other than END_OF_INCREMENT_REPORT as PI
			// planning.
			traceMetadata.put("reportType", reportType != null ? reportType.name() : "PI_PLANNING_REPORT");
			
			String traceName = (reportType == AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT) 
					? "End of PI Report AI Analysis" 
					: "PI Planning Report AI Analysis";
			
			traceId = langfuseService.createTrace(traceName, userId, traceMetadata);
			LOGGER.debug("Langfuse trace created: {}", traceId);
			// The trace id is stored on the job right after the trace exists, so the job points to
			// it even if later steps fail. A failed save is only logged and does not stop the
			// report.
			if (jobToTrace != null && traceId != null) {
				jobToTrace.setAiTraceId(traceId);
				try {
					aiReportJobRepository.save(jobToTrace);
				} catch (Exception persistEx) {
					LOGGER.warn("Failed to persist aiTraceId on AIReportJob: {}", persistEx.getMessage());
				}
			}
			
			String prompt;
			LOGGER.debug("Building AI prompt...");
			long promptStartTime = System.currentTimeMillis();
			
			// Build prompt based on report type
			if (reportType == AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT) {
				LOGGER.debug("Building END OF PI REPORT prompt");
				prompt = buildEndOfPiReportPrompt(stats, templateFormat);
			} else {
				LOGGER.debug("Building PI PLANNING REPORT prompt");
				prompt = buildAnalysisPrompt(stats, templateFormat);
			}
			
			long promptEndTime = System.currentTimeMillis();
			LOGGER.debug("Prompt built successfully - length: {} characters, time: {}ms", prompt.length(), (promptEndTime - promptStartTime));

			// Log prompt building span
			Map<String, Object> promptSpanMetadata = new HashMap<>();
			promptSpanMetadata.put("promptLength", prompt.length());
			langfuseService.logSpan(traceId, "Build Prompt", promptStartTime, promptEndTime, promptSpanMetadata);

			LOGGER.debug("Calling Bedrock LLM...");
			long llmStartTime = System.currentTimeMillis();
			// Call Bedrock LLM service with Langfuse tracking
			String aiResponse = callBedrockLLMWithTracking(prompt, traceId, reportType);
			long llmEndTime = System.currentTimeMillis();

			// An empty or null response returns error HTML at once, with no retry and nothing
			// saved.
			if (aiResponse == null || aiResponse.isEmpty()) {
				LOGGER.error("AI service returned empty response!");
				return generateErrorHtml("AI service returned empty response");
			}

			// Only End of PI responses go through the JSON parse retries. PI planning responses
			// continue unchecked.
			if (reportType == AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT) {
				aiResponse = ensureEndOfPiAiResponseParsableWithRetries(aiResponse, prompt, traceId);
			}
			
			LOGGER.debug("AI Response received - length: {} characters, time: {}ms", aiResponse.length(), (llmEndTime - llmStartTime));
			// Math.min keeps substring in range for responses shorter than 1000 characters.
			LOGGER.debug("AI Response preview (first 1000 chars): {}", aiResponse.substring(0, Math.min(1000, aiResponse.length())));

			LOGGER.debug("Formatting AI response as HTML...");
			long formatStartTime = System.currentTimeMillis();
			// Convert to HTML format using specified template
			String htmlResponse = formatAsHtml(aiResponse, stats, templateFormat != null ? templateFormat : "executive", reportType);
			long formatEndTime = System.currentTimeMillis();
			LOGGER.debug("HTML formatted successfully - length: {} characters, time: {}ms", htmlResponse.length(), (formatEndTime - formatStartTime));

			// Log HTML formatting span
			Map<String, Object> formatSpanMetadata = new HashMap<>();
			formatSpanMetadata.put("responseLength", htmlResponse.length());
			langfuseService.logSpan(traceId, "Format HTML", formatStartTime, formatEndTime, formatSpanMetadata);

			// Parse the JSON version of the response for storage
			Map<String, Object> aiData = parseAIResponse(aiResponse, reportType);

			if (reportType == AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT) {
				applyEndOfPiSplitFieldNormalization(aiData);
			}

			// Generate a memory summary from the AI response for future predictions
			String memorySummary = null;
			// The memory summary is optional. If it fails, the stats are still saved with a null
			// summary.
			try {
				LOGGER.debug("Generating memory summary for report...");
				long memStartTime = System.currentTimeMillis();
				memorySummary = generateReportMemorySummary(aiResponse, stats, reportType);
				long memEndTime = System.currentTimeMillis();
				LOGGER.debug("Memory summary generated - length: {} chars, time: {}ms",
						memorySummary != null ? memorySummary.length() : 0, (memEndTime - memStartTime));

				// Log memory summary generation span
				if (traceId != null) {
					Map<String, Object> memSpanMetadata = new HashMap<>();
					memSpanMetadata.put("summaryLength", memorySummary != null ? memorySummary.length() : 0);
					langfuseService.logSpan(traceId, "Generate Memory Summary", memStartTime, memEndTime, memSpanMetadata);
				}
			} catch (Exception memEx) {
				LOGGER.warn("Failed to generate memory summary, continuing without it: {}", memEx.getMessage());
			}

			// This is reached only on the success path, so the stats are saved only when a report
			// was produced.
			savePIBoardStats(stats, aiData, reportType, memorySummary);
			
			return htmlResponse;

		} catch (AiReportJsonParseException e) {
			LOGGER.error("End of PI AI response could not be parsed as JSON: {}", StringUtils.getTraceString(e));
			if (traceId != null) {
				Map<String, Object> errorMetadata = new HashMap<>();
				errorMetadata.put("error", e.getMessage());
				errorMetadata.put("errorType", e.getClass().getSimpleName());
				langfuseService.logSpan(traceId, "Error", System.currentTimeMillis(),
						System.currentTimeMillis(), errorMetadata);
			}
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error in AI analysis from stats: {}", StringUtils.getTraceString(e));

			// Log error span
			if (traceId != null) {
				Map<String, Object> errorMetadata = new HashMap<>();
				errorMetadata.put("error", e.getMessage());
				errorMetadata.put("errorType", e.getClass().getSimpleName());
				langfuseService.logSpan(traceId, "Error", System.currentTimeMillis(),
						System.currentTimeMillis(), errorMetadata);
			}

			return generateErrorHtml("Error processing AI analysis");
		}
	}
	
	/**
	 * Generate a concise memory summary of the PI report using the AI model.
	 * This summary captures key patterns, outcomes, and metrics for future predictions.
	 * 
	 * @param aiResponse The full AI report JSON response
	 * @param stats The PI stats used for the report
	 * @param reportType Type of report (PI Planning or End of PI)
	 * @return A concise text summary for memory storage, or null if none could be generated
	 */
	private String generateReportMemorySummary(String aiResponse, PIBoardStatsDTO stats, 
			AIAnalyticsReport.ReportType reportType) {
		// Never throws. Any failure is logged, and the method returns null so report generation
		// can continue.
		try {
			// May be null. It is passed to invokeModel unchanged.
			String bedrockModelId = getBedrockModelId();
			
			StringBuilder prompt = new StringBuilder();
			prompt.append("You are creating a structured memory record from a PI report. ");
			prompt.append("This record will be stored for long-term organizational learning and used to generate future predictions.\n\n");
			prompt.append("REPORT TYPE: ").append(reportType != null ? reportType.getReportName() : "PI Planning Report").append("\n");
			prompt.append("BOARD: ").append(stats.getBoardTitle()).append("\n");
			prompt.append("PI DATES: ").append(stats.getStartDate()).append(" to ").append(stats.getEndDate()).append("\n");
			prompt.append("TEAMS: ").append(stats.getTotalTeams()).append("\n");
			// Percentages are rounded to whole numbers, for example 66.6 becomes 67.
			prompt.append("FEATURES: ").append(stats.getTotalFeatures()).append(" (").append(Math.round(stats.getFeatureCompletionPercentage())).append("% done)\n");
			prompt.append("STORIES: ").append(stats.getTotalStories()).append(" (").append(Math.round(stats.getStoryCompletionPercentage())).append("% done)\n\n");
			prompt.append("Below is the full AI report JSON. Create a CONCISE structured memory summary covering:\n\n");
			prompt.append("1. OVERALL OUTCOME: One sentence - was this PI successful, partial, or missed? Include feature/story completion %.\n");
			prompt.append("2. TEAM PERFORMANCE: For each team, one line: team name | delivery rating (strong/adequate/weak) | key stat.\n");
			prompt.append("3. CAPACITY PATTERNS: Total planned vs actual, overloaded teams, underutilized teams.\n");
			prompt.append("4. RISK PATTERNS: How many risks materialized? Which risk categories were most impactful?\n");
			prompt.append("5. DEPENDENCY HEALTH: Total dependencies, blocked %, resolved %, cross-team bottlenecks.\n");
			prompt.append("6. SPRINT EXECUTION: Which sprints were on-time? Any consistent pattern of overdue sprints?\n");
			prompt.append("7. OBJECTIVE ACHIEVEMENT: Business value delivered vs planned per objective.\n");
			prompt.append("8. KEY SIGNALS FOR PREDICTION: 2-3 patterns that would help predict future PI outcomes.\n\n");
			prompt.append("FORMAT: Plain text, compact, no markdown. Use pipe separators for tabular data. ");
			prompt.append("Keep the total under 2000 characters. Be factual - numbers and percentages, not prose.\n\n");
			prompt.append("REPORT DATA:\n");
			
			// Truncate the AI response if it's extremely long to avoid exceeding context window
			String reportData = aiResponse;
			// Caps the embedded report at 30000 characters plus a 16-character marker. A
			// 45000-character response adds 30016 characters. A null response is appended by
			// StringBuilder as the text "null".
			if (reportData != null && reportData.length() > 30000) {
				reportData = reportData.substring(0, 30000) + "\n... [truncated]";
			}
			prompt.append(reportData);
			
			// Build the request body
			Map<String, Object> requestBody = new HashMap<>();
			List<Map<String, String>> messages = new ArrayList<>();
			
			Map<String, String> systemMessage = new HashMap<>();
			systemMessage.put("role", "system");
			systemMessage.put("content", "You produce concise, data-rich memory records for organizational intelligence. Output plain text only - no JSON, no markdown. Be factual and numerical.");
			messages.add(systemMessage);
			
			Map<String, String> userMessage = new HashMap<>();
			userMessage.put("role", "user");
			userMessage.put("content", prompt.toString());
			messages.add(userMessage);
			
			// The request uses the chat format with system and user messages. The parsing below
			// expects choices[0].message.content and usage.total_tokens in the reply.
			requestBody.put("messages", messages);
			requestBody.put("max_tokens", 1500);
			requestBody.put("temperature", 0.3);
			
			String jsonBody = objectMapper.writeValueAsString(requestBody);
			
			// Call Bedrock
			String responseBody = bedrockLLMService.invokeModel(bedrockModelId, jsonBody);
			
			if (responseBody == null || responseBody.isEmpty()) {
				LOGGER.warn("Empty response from LLM for memory summary");
				return null;
			}
			
			// Parse response
			Map<String, Object> responseMap = objectMapper.readValue(responseBody, Map.class);
			
			// Each missing level of the reply returns null with a warning instead of throwing.
			if (!responseMap.containsKey("choices")) {
				LOGGER.warn("Unexpected response format for memory summary");
				return null;
			}
			
			List<Map<String, Object>> choices = (List<Map<String, Object>>) responseMap.get("choices");
			if (choices == null || choices.isEmpty()) {
				LOGGER.warn("Unexpected response format for memory summary");
				return null;
			}
			
			Map<String, Object> message = (Map<String, Object>) choices.get(0).get("message");
			if (message == null || !message.containsKey("content")) {
				LOGGER.warn("Unexpected response format for memory summary");
				return null;
			}
			
			// Returned as is, so an empty string is passed through as the summary.
			String content = (String) message.get("content");
			
			// Track tokens
			if (responseMap.containsKey("usage")) {
				Map<String, Object> usage = (Map<String, Object>) responseMap.get("usage");
				if (usage != null) {
					Object totalTokens = usage.get("total_tokens");
					// Tokens are counted only when Jackson deserialized total_tokens as an
					// Integer. Values too large for int arrive as another type and are not
					// counted. Counting happens only after content was found, and a null report
					// type is charged to PI planning.
					if (totalTokens instanceof Integer) {
						AITokenConsumption.Module module = (reportType == AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT)
								? AITokenConsumption.Module.END_OF_INCREMENT_REPORT
								: AITokenConsumption.Module.PI_PLANNING_REPORT;
						aiTokensService.consumeTokens(module, (Integer) totalTokens);
					}
				}
			}
			
			return content;
			
		} catch (Exception e) {
			LOGGER.error("Error generating report memory summary: {}", e.getMessage());
			return null;
		}
	}

}
