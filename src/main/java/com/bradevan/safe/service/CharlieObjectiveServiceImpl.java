/*
 * Turns objective-writing requests into calls on the language-model service and persists per-board
 * AI preferences. For generation, each public method follows the same path: flatten the request's
 * business context into a parameter map, pick a model call based on the includeDescriptions flag,
 * read the returned map by key, build a response VO, and only then record the reported token count
 * against the OBJECTIVES module. Each model call family reports failure in its own way: a "-1"
 * sentinel, or a Boolean false under "success". The preference methods resolve the current company
 * from the user context, require its CompanyMeta, and read or write AIPrefrences rows stamped with
 * that meta's id. Failures inside each method's try block come back as failure objects or maps
 * rather than exceptions.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.AIPrefrencesDTO;
import com.bradevan.safe.persistence.entity.AIPrefrences;
import com.bradevan.safe.persistence.entity.AITokenConsumption;
import com.bradevan.safe.persistence.entity.CompanyMeta;
import com.bradevan.safe.persistence.repository.AIPrefrencesRepository;
import com.bradevan.safe.persistence.repository.CompanyMetaRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.BusinessContextVO;
import com.bradevan.safe.vos.CharlieObjectiveDescriptionRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveDescriptionResponseVO;
import com.bradevan.safe.vos.CharlieObjectiveModifyCustomRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveModifyCustomResponseVO;
import com.bradevan.safe.vos.CharlieObjectiveModifyToneRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveResponseVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Spring registers this as a singleton bean. Every request value lives in locals, so concurrent
 * calls share only the injected collaborators below.
 */
@Service
public class CharlieObjectiveServiceImpl implements CharlieObjectiveService {

	private static final Logger LOGGER = LoggerFactory.getLogger(CharlieObjectiveServiceImpl.class);

	/**
	 * Called only after a successful result has been turned into a response, so failed or rejected
	 * model calls never charge tokens.
	 */
	@Autowired
	private AITokensService aiTokensService;

	/**
	 * Preferences are looked up by sessionBoardId when saving or fetching, and by primary id when
	 * updating.
	 */
	@Autowired
	private AIPrefrencesRepository aiPrefrencesRepository;

	/**
	 * Supplies the company's metadata record. Its id is written into every saved preference as the
	 * owner and is checked again on update.
	 */
	@Autowired
	private CompanyMetaRepository companyMetaRepository;

	/**
	 * Every generation call returns a loosely typed Map. The keys read here differ between call
	 * families: "objectives"/"unlinked"/"tokens", "response"/"tokens_used", and
	 * "Objective"/"Description"/"tokens".
	 */
	@Autowired
	private KendisLLMInvokeServiceImpl kendisLLMInvokeServiceImpl;

	/**
	 * The context string is passed on as "" when absent, and the feature list and objective count
	 * go through unchanged. The result map's "objectives" entry is either a map of generated
	 * objectives or, on failure, an error message.
	 */
	@Override
	public CharlieObjectiveResponseVO generateObjectives(String traceId, CharlieObjectiveRequestVO request) {
		long serviceStartTime = System.currentTimeMillis();
		// This size call sits outside the try block, so a request with a null features list throws
		// to the caller instead of producing an error response.
		LOGGER.debug("⏱️ Starting objective generation for {} features", request.getFeatures().size());

		try {
			// Convert business context to Map
			long stepStartTime = System.currentTimeMillis();
			// This runs for both branches below, so the same business-context parameters reach
			// either model call.
			Map<String, Object> generationParameters = convertBusinessContextToMap(request.getBusiness_context());
			long stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ Business context conversion completed in {} ms", (stepEndTime - stepStartTime));

			// Check if descriptions should be included
			boolean includeDescriptions = request.getIncludeDescriptions() != null && request.getIncludeDescriptions();

			Map<String, Object> result;
			stepStartTime = System.currentTimeMillis();
			// A null includeDescriptions is treated as false. Only an explicit true selects the
			// combined call, which is expected to add a "descriptions" map to the result.
			if (includeDescriptions) {
				// Generate objectives together with descriptions
				LOGGER.debug("⏱️ Using combined generation (objectives + descriptions) - START");
				// The two calls take identical arguments. The only difference is whether
				// descriptions are generated in the same request.
				result = kendisLLMInvokeServiceImpl.generateObjectivesWithDescriptions(traceId,
						request.getModelId(),
						request.getFeatures(),
						request.getNum_of_objectives(),
						request.getContext() != null ? request.getContext() : "",
						generationParameters);
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ Combined generation (objectives + descriptions) completed in {} ms", (stepEndTime - stepStartTime));
			} else {
				// Generate objectives only
				LOGGER.debug("⏱️ Using separate generation (objectives only) - START");
				result = kendisLLMInvokeServiceImpl.generateObjectives(traceId,
						request.getModelId(),
						request.getFeatures(),
						request.getNum_of_objectives(),
						request.getContext() != null ? request.getContext() : "",
						generationParameters);
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ Separate generation (objectives only) completed in {} ms", (stepEndTime - stepStartTime));
			}

			// An unlinked list holding only "-1" signals an error; the message is in "objectives"
			stepStartTime = System.currentTimeMillis();
			// The cast is unchecked, so a non-list value fails here and is caught below as a
			// generic failure.
			List<String> unlinked = (List<String>) result.get("unlinked");
			// Example: unlinked = ["-1"] with objectives = "model timeout" returns an error
			// response whose message is "model timeout". A list like ["-1", "F7"] has size 2, so
			// it is treated as a normal list of unlinked features.
			if (unlinked != null && unlinked.size() == 1 && "-1".equals(String.valueOf(unlinked.get(0)))) {
				LOGGER.error("Error generating objectives: {}", result.get("objectives"));
				return createErrorResponse(String.valueOf(result.get("objectives")));
			}
			stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ Error checking completed in {} ms", (stepEndTime - stepStartTime));

			// Build response
			stepStartTime = System.currentTimeMillis();
			CharlieObjectiveResponseVO response = new CharlieObjectiveResponseVO();
			response.setSuccess(true);
			// On success, "objectives" is read as a map, so its key count becomes the
			// created-objective count. Example: three keys report 3. A null map reports 0 and
			// leaves the response payload null.
			Map<String, List<String>> objectives = (Map<String, List<String>>) result.get("objectives");
			response.setResponse(objectives);
			response.setNum_of_created_objectives(objectives != null ? objectives.size() : 0);
			// A missing list becomes an empty list, so clients always receive a non-null
			// unlinked_features value on success.
			response.setUnlinked_features(unlinked != null ? unlinked : new ArrayList<>());
			// If "tokens" is missing, the null Integer is unboxed either here or at the
			// token-consumption step. That exception lands in the catch and returns an error
			// response.
			response.setTokens_used((Integer) result.get("tokens"));

			// Include descriptions if requested
			if (includeDescriptions && result.containsKey("descriptions")) {
				Map<String, String> descriptions = (Map<String, String>) result.get("descriptions");
				LOGGER.debug("Descriptions from result: {}", descriptions);
				response.setDescriptions(descriptions);
				LOGGER.debug("Included {} descriptions in response", descriptions != null ? descriptions.size() : 0);
			} else {
				// This warning is logged every time descriptions are not attached, including
				// ordinary objectives-only requests where none were asked for.
				LOGGER.warn("Descriptions not included - includeDescriptions: {}, result contains 'descriptions': {}",
					includeDescriptions, result.containsKey("descriptions"));
			}
			stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ Response building completed in {} ms", (stepEndTime - stepStartTime));

			LOGGER.debug("Objective generation successful. Created {} objectives, used {} tokens",
					response.getNum_of_created_objectives(), response.getTokens_used());

			// Record AI token usage
			stepStartTime = System.currentTimeMillis();
			// Tokens are charged after the response is fully built. If consumeTokens throws, the
			// catch below replaces the completed response with an error response.
			int tokensToConsume = response.getTokens_used();
			AITokenConsumption.Module module = AITokenConsumption.Module.OBJECTIVES;
			aiTokensService.consumeTokens(module, tokensToConsume);
			stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ Token consumption completed in {} ms", (stepEndTime - stepStartTime));

			long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
			LOGGER.debug("⏱️ Total service processing time: {} ms", totalServiceTime);

			return response;

		} catch (Exception e) {
			long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
			LOGGER.error("Error generating objectives. Total service time before error: {} ms", totalServiceTime, e);
			// The caught exception's message is appended to a fixed prefix. A null message shows
			// up as the text "null".
			return createErrorResponse("Failed to generate objectives: " + e.getMessage());
		}
	}

	/**
	 * This generates a description for each objective in objectives_dict, guided by an optional
	 * user instruction. Failure is signalled by a Boolean false under "success" with the text
	 * under "Error", not by the "-1" sentinel used for objectives.
	 */
	@Override
	public CharlieObjectiveDescriptionResponseVO generateObjectiveDescriptions(String traceId, CharlieObjectiveDescriptionRequestVO request) {
		long serviceStartTime = System.currentTimeMillis();
		// This count is null-safe, unlike the features count in generateObjectives, so a null
		// objectives_dict reaches the model call.
		LOGGER.debug("⏱️ Starting objective descriptions generation for {} objectives", 
				request.getObjectives_dict() != null ? request.getObjectives_dict().size() : 0);

		try {
			// Convert business context to Map
			long stepStartTime = System.currentTimeMillis();
			Map<String, Object> generationParameters = convertBusinessContextToMap(request.getBusiness_context());
			long stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ Business context conversion completed in {} ms", (stepEndTime - stepStartTime));

			// Call LLM service
			stepStartTime = System.currentTimeMillis();
			// user_instruction is forwarded even when null. How null is handled is up to the model
			// service.
			Map<String, Object> result = kendisLLMInvokeServiceImpl.generateObjectiveDescriptions(traceId,
					request.getModelId(),
					request.getObjectives_dict(),
					request.getUser_instruction(),
					generationParameters);
			stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ LLM service call (generateObjectiveDescriptions) completed in {} ms", (stepEndTime - stepStartTime));

			// Build response
			stepStartTime = System.currentTimeMillis();
			CharlieObjectiveDescriptionResponseVO responseBody = new CharlieObjectiveDescriptionResponseVO();

			// Check for success field if present
			if (result.containsKey("success") && Boolean.FALSE.equals(result.get("success"))) {
				LOGGER.error("Error generating descriptions: {}", result.get("Error"));
				return createDescriptionErrorResponse(String.valueOf(result.get("Error")));
			}

			responseBody.setSuccess(true);
			// The descriptions map arrives under "response" and the token count under
			// "tokens_used". These key names differ from the ones used by generateObjectives.
			Map<String, String> descriptions = (Map<String, String>) result.get("response");
			responseBody.setResponse(descriptions);
			responseBody.setTokens_used((Integer) result.get("tokens_used"));
			stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ Response building completed in {} ms", (stepEndTime - stepStartTime));

			LOGGER.debug("Description generation successful. generated {} descriptions, used {} tokens",
					descriptions != null ? descriptions.size() : 0, responseBody.getTokens_used());

			// Record AI token usage
			stepStartTime = System.currentTimeMillis();
			// Descriptions are charged to the same OBJECTIVES module as objective generation. A
			// null "tokens_used" fails at this unboxing and is caught below.
			int tokensToConsume = responseBody.getTokens_used();
			AITokenConsumption.Module module = AITokenConsumption.Module.OBJECTIVES;
			aiTokensService.consumeTokens(module, tokensToConsume);
			stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ Token consumption completed in {} ms", (stepEndTime - stepStartTime));

			long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
			LOGGER.debug("⏱️ Total service processing time: {} ms", totalServiceTime);

			return responseBody;

		} catch (Exception e) {
			long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
			LOGGER.error("Error calling Charlie AI API for description generation. Total service time before error: {} ms", totalServiceTime, e);
			// Every exception here is reported with a connection-failure prefix, whatever its
			// actual cause.
			return createDescriptionErrorResponse("Failed to connect to Charlie AI service: " + e.getMessage());
		}
	}

	/**
	 * Convert BusinessContextVO to the generation parameters Map
	 */
	private Map<String, Object> convertBusinessContextToMap(BusinessContextVO businessContext) {
		// A new map is built per call, so the model service can modify it without affecting other
		// requests.
		Map<String, Object> map = new HashMap<>();

		// A null business context yields an empty map rather than null, so the model calls always
		// receive a parameter map.
		if (businessContext != null) {
			map.put("objective_type", businessContext.getObjective_type());
			map.put("objective_style", businessContext.getObjective_style());
			map.put("industry_domain", businessContext.getIndustry_domain());
			map.put("company_name", businessContext.getCompany_name());
			// The request field pi_description is sent to the model under a different key,
			// "program_board_description". Renaming either side breaks the link.
			map.put("program_board_description", businessContext.getPi_description());
			map.put("region", businessContext.getRegion());
			map.put("target_users", businessContext.getTarget_users());
			map.put("business_focus", businessContext.getBusiness_focus());
			// Null getters still create entries, because HashMap stores null values. The map
			// therefore always holds these nine keys whenever a context is present.
			map.put("tone", businessContext.getTone());
		}

		return map;
	}

	/**
	 * Create error response for failed requests
	 */
	private CharlieObjectiveResponseVO createErrorResponse(String errorMessage) {
		// Only the status, message and counts are set. The response map, descriptions and unlinked
		// list keep whatever defaults the VO has.
		CharlieObjectiveResponseVO errorResponse = new CharlieObjectiveResponseVO();
		errorResponse.setSuccess(false);
		errorResponse.setMessage(errorMessage);
		errorResponse.setNum_of_created_objectives(0);
		errorResponse.setTokens_used(0);
		return errorResponse;
	}

	/**
	 * This returns a fixed, one-element model list with status 200. Nothing in the body throws
	 * despite the throws clause. Arrays.asList gives a fixed-size list, so adding to it later
	 * would fail.
	 */
	@Override
	public ResponseEntity<Object> getModels() throws Exception {
		LOGGER.debug("Returning available models");

		// Hardcoded models list
		Map<String, Object> models = new HashMap<>();
		List<String> modelList = Arrays.asList("openai.gpt-oss-120b-1:0");
		models.put("models", modelList);

		return new ResponseEntity<>(models, HttpStatus.OK);
	}

	@Override
	public Map<String, Object> saveObjectivePreferences(AIPrefrencesDTO preferencesDTO) {
		// The DTO is dereferenced before the try, so a null DTO throws to the caller.
		LOGGER.debug("Processing AI objectives preferences save request for sessionBoardId: {}", preferencesDTO.getSessionBoardId());

		try {
			// Get company ID from user context - required
			String companyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
			// If the user context or its current company is missing, the getter chain throws. The
			// catch then returns an error map instead of this specific message.
			if (!PropertyValidator.isValid(companyId)) {
				LOGGER.error("Company ID is missing from user context");
				Map<String, Object> errorResponse = new HashMap<>();
				errorResponse.put("success", false);
				errorResponse.put("message", "Company ID is missing from user context");
				return errorResponse;
			}

			// Get CompanyMeta - required
			CompanyMeta companyMeta = companyMetaRepository.findByCompanyId(companyId);
			// Preferences cannot exist without company metadata, so saving fails until that record
			// exists.
			if (!PropertyValidator.isValid(companyMeta)) {
				LOGGER.error("CompanyMeta not found for companyId: {}", companyId);
				Map<String, Object> errorResponse = new HashMap<>();
				errorResponse.put("success", false);
				errorResponse.put("message", "Company metadata not found. Please save company description first.");
				return errorResponse;
			}

			// Check if preferences already exist for this sessionBoardId
			AIPrefrences existingPreferences = aiPrefrencesRepository.findBySessionBoardId(preferencesDTO.getSessionBoardId());

			AIPrefrences preferences;
			// This works as an upsert keyed by sessionBoardId. Repeated saves for one board update
			// the single row found, rather than creating duplicates.
			if (PropertyValidator.isValid(existingPreferences)) {
				// Update existing preferences
				preferences = existingPreferences;
				LOGGER.debug("Updating existing preferences for sessionBoardId: {}", preferencesDTO.getSessionBoardId());
			} else {
				// Create new preferences
				preferences = new AIPrefrences();
				LOGGER.debug("Creating new preferences for sessionBoardId: {}", preferencesDTO.getSessionBoardId());
			}

			// Map DTO fields to entity
			preferences.setSessionBoardId(preferencesDTO.getSessionBoardId());
			// Ownership is stamped on both the new and the existing path, so an existing row is
			// reassigned to the caller's company meta.
			preferences.setCompanyMetaId(companyMeta.getId());

			// Conditionally set fields only if they are valid
			if (PropertyValidator.isValid(preferencesDTO.getModelId())) {
				// Fields that fail validation are skipped rather than cleared. Example: saving
				// with only modelId set updates modelId and leaves the prompt, type, style and
				// count as they were, or unset on a new row.
				preferences.setModelId(preferencesDTO.getModelId());
			}

			if (PropertyValidator.isValid(preferencesDTO.getObjectivePrompt())) {
				preferences.setObjectivePrompt(preferencesDTO.getObjectivePrompt());
			}

			if (PropertyValidator.isValid(preferencesDTO.getObjectiveType())) {
				preferences.setObjectiveType(preferencesDTO.getObjectiveType());
			}

			if (PropertyValidator.isValid(preferencesDTO.getObjectiveStyle())) {
				preferences.setObjectiveStyle(preferencesDTO.getObjectiveStyle());
			}

			// The numeric count goes through the same validity check as the strings. Which values
			// count as invalid is decided by PropertyValidator.
			if (PropertyValidator.isValid(preferencesDTO.getNumberOfObjectives())) {
				preferences.setNumberOfObjectives(preferencesDTO.getNumberOfObjectives());
			}

			// Save the entity
			AIPrefrences savedPreferences = aiPrefrencesRepository.save(preferences);
			// The id is read from the entity returned by save, because a newly created row gets
			// its id only when persisted.
			LOGGER.debug("Successfully saved AI objectives preferences for sessionBoardId: {} with id: {}",
					preferencesDTO.getSessionBoardId(), savedPreferences.getId());

			// Return success response
			Map<String, Object> responseMap = new HashMap<>();
			responseMap.put("success", true);
			responseMap.put("message", "Preferences saved successfully");
			// Returning the id lets a client call updateObjectivePreferences later, since that
			// method requires it.
			responseMap.put("id", savedPreferences.getId());

			return responseMap;

		} catch (Exception e) {
			LOGGER.error("Error processing AI objectives preferences", e);
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put("success", false);
			errorResponse.put("message", "Error processing preferences: " + e.getMessage());
			return errorResponse;
		}
	}

	/**
	 * Unlike save, this locates the row by primary id and requires it to belong to the caller's
	 * company meta.
	 */
	@Override
	public Map<String, Object> updateObjectivePreferences(AIPrefrencesDTO preferencesDTO) {
		LOGGER.debug("Processing AI objectives preferences update request for sessionBoardId: {}", preferencesDTO.getSessionBoardId());

		try {
			// ID is required for update
			if (!PropertyValidator.isValid(preferencesDTO.getId())) {
				// This check runs before the user context is touched, so a request without an id
				// fails fast with its own message.
				Map<String, Object> errorResponse = new HashMap<>();
				errorResponse.put("success", false);
				errorResponse.put("message", "Preferences ID is required for update");
				return errorResponse;
			}

			// Get company ID from user context - required
			String companyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
			if (!PropertyValidator.isValid(companyId)) {
				LOGGER.error("Company ID is missing from user context");
				Map<String, Object> errorResponse = new HashMap<>();
				errorResponse.put("success", false);
				errorResponse.put("message", "Company ID is missing from user context");
				return errorResponse;
			}

			// Get CompanyMeta - required
			CompanyMeta companyMeta = companyMetaRepository.findByCompanyId(companyId);
			if (!PropertyValidator.isValid(companyMeta)) {
				LOGGER.error("CompanyMeta not found for companyId: {}", companyId);
				Map<String, Object> errorResponse = new HashMap<>();
				errorResponse.put("success", false);
				errorResponse.put("message", "Company metadata not found. Please save company description first.");
				return errorResponse;
			}

			// Load existing AIPrefrences entity owned by the current company
			AIPrefrences preferences = aiPrefrencesRepository.findOne(preferencesDTO.getId());
			// Objects.equals handles a null owner id. A missing row and a row owned by another
			// company meta both return the same "Preferences not found" message.
			if (preferences == null || !Objects.equals(preferences.getCompanyMetaId(), companyMeta.getId())) {
				Map<String, Object> errorResponse = new HashMap<>();
				errorResponse.put("success", false);
				errorResponse.put("message", "Preferences not found");
				return errorResponse;
			}

			// Set id from DTO
			preferences.setId(preferencesDTO.getId());

			// Map DTO fields to entity
			if (PropertyValidator.isValid(preferencesDTO.getSessionBoardId())) {
				// A valid sessionBoardId in the DTO moves these preferences to that board. A blank
				// one keeps the current board.
				preferences.setSessionBoardId(preferencesDTO.getSessionBoardId());
			}
			// The earlier ownership check guarantees this value is already equal, so the row's
			// owner never changes on update.
			preferences.setCompanyMetaId(companyMeta.getId());

			// Conditionally set fields only if they are valid
			if (PropertyValidator.isValid(preferencesDTO.getModelId())) {
				// As in save, only valid DTO fields overwrite stored values. Omitted fields keep
				// their persisted content.
				preferences.setModelId(preferencesDTO.getModelId());
			}

			if (PropertyValidator.isValid(preferencesDTO.getObjectivePrompt())) {
				preferences.setObjectivePrompt(preferencesDTO.getObjectivePrompt());
			}

			if (PropertyValidator.isValid(preferencesDTO.getObjectiveType())) {
				preferences.setObjectiveType(preferencesDTO.getObjectiveType());
			}

			if (PropertyValidator.isValid(preferencesDTO.getObjectiveStyle())) {
				preferences.setObjectiveStyle(preferencesDTO.getObjectiveStyle());
			}

			if (PropertyValidator.isValid(preferencesDTO.getNumberOfObjectives())) {
				preferences.setNumberOfObjectives(preferencesDTO.getNumberOfObjectives());
			}

			// Save the entity
			AIPrefrences updatedPreferences = aiPrefrencesRepository.save(preferences);
			// The log uses the DTO's sessionBoardId, which may be null when the board was left
			// unchanged.
			LOGGER.debug("Successfully updated AI objectives preferences for sessionBoardId: {} with id: {}",
					preferencesDTO.getSessionBoardId(), updatedPreferences.getId());

			// Return success response
			Map<String, Object> responseMap = new HashMap<>();
			responseMap.put("success", true);
			responseMap.put("message", "Preferences updated successfully");
			responseMap.put("id", updatedPreferences.getId());

			return responseMap;

		} catch (Exception e) {
			LOGGER.error("Error updating AI objectives preferences", e);
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put("success", false);
			errorResponse.put("message", "Error updating preferences: " + e.getMessage());
			return errorResponse;
		}
	}

	/**
	 * This fetches by board only. Unlike update, it does not compare the row's owner with the
	 * caller's company.
	 */
	@Override
	public Map<String, Object> getObjectivePreferences(String sessionBoardId) {
		LOGGER.debug("Processing AI objectives preferences fetch request for sessionBoardId: {}", sessionBoardId);

		try {
			// Validate sessionBoardId
			if (!PropertyValidator.isValid(sessionBoardId)) {
				// A blank or null board id is rejected before any repository call.
				Map<String, Object> errorResponse = new HashMap<>();
				errorResponse.put("success", false);
				errorResponse.put("message", "Session board ID is required");
				return errorResponse;
			}

			// Fetch preferences from database
			AIPrefrences preferences = aiPrefrencesRepository.findBySessionBoardId(sessionBoardId);

			// Map entity to DTO - always return object, even if not found
			AIPrefrencesDTO preferencesDTO = new AIPrefrencesDTO();

			// When no row exists, the DTO stays empty but the response still reports success.
			// Callers recognise "not configured yet" by a null id in "data".
			if (preferences != null) {
				preferencesDTO.setSessionBoardId(preferences.getSessionBoardId());
				preferencesDTO.setModelId(preferences.getModelId());
				preferencesDTO.setObjectivePrompt(preferences.getObjectivePrompt());
				preferencesDTO.setObjectiveType(preferences.getObjectiveType());
				preferencesDTO.setObjectiveStyle(preferences.getObjectiveStyle());
				preferencesDTO.setNumberOfObjectives(preferences.getNumberOfObjectives());
				// The id is exposed so the client can pass it back to updateObjectivePreferences.
				preferencesDTO.setId(preferences.getId());
				// Audit fields are copied through unchanged. They are filled in elsewhere, since
				// neither save nor update sets them here.
				preferencesDTO.setCreatedBy(preferences.getCreatedBy());
				preferencesDTO.setCreatedOn(preferences.getCreatedOn());
				preferencesDTO.setUpdatedBy(preferences.getUpdatedBy());
				preferencesDTO.setUpdatedOn(preferences.getUpdatedOn());
				LOGGER.debug("Successfully fetched preferences for sessionBoardId: {}", sessionBoardId);
			}

			// Return success response with whatever was found in DB
			Map<String, Object> responseMap = new HashMap<>();
			responseMap.put("success", true);
			responseMap.put("message", "Preferences fetched successfully");
			responseMap.put("data", preferencesDTO);

			return responseMap;

		} catch (Exception e) {
			LOGGER.error("Error fetching AI objectives preferences", e);
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put("success", false);
			errorResponse.put("message", "Error fetching preferences: " + e.getMessage());
			return errorResponse;
		}
	}

	/**
	 * Create error response for failed description generation
	 */
	private CharlieObjectiveDescriptionResponseVO createDescriptionErrorResponse(String errorMessage) {
		// Description failures carry their text in the error field, whereas objective failures use
		// message. Clients must read the field that matches the call.
		CharlieObjectiveDescriptionResponseVO errorResponse = new CharlieObjectiveDescriptionResponseVO();
		errorResponse.setSuccess(false);
		errorResponse.setError(errorMessage);
		errorResponse.setTokens_used(0);
		return errorResponse;
	}

	/**
	 * The user's free-text instruction is sent together with the current objective and its
	 * features. The model result is expected to hold the rewritten text under "Objective" and, in
	 * the combined call, "Description".
	 */
	@Override
	public CharlieObjectiveModifyCustomResponseVO modifyObjectiveWithCustomPrompt(String traceId, CharlieObjectiveModifyCustomRequestVO request) {
		long serviceStartTime = System.currentTimeMillis();
		LOGGER.debug("⏱️ Starting objective modification with custom prompt");

		try {
			// Convert business context to Map
			long stepStartTime = System.currentTimeMillis();
			Map<String, Object> generationParameters = convertBusinessContextToMap(request.getBusiness_context());
			// A null flag means false, the same rule the other modify methods use.
			boolean includeDescriptions = request.getIncludeDescriptions() != null && request.getIncludeDescriptions();
			long stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ Business context conversion completed in {} ms", (stepEndTime - stepStartTime));

			// Call LLM service based on includeDescriptions flag
			stepStartTime = System.currentTimeMillis();
			Map<String, Object> result;
			
			// Null features are replaced with an empty list, so the model call never receives null
			// features.
			if (includeDescriptions) {
				// Use changeObjectiveCustomWithDescription which returns both Objective and Description
				result = kendisLLMInvokeServiceImpl.changeObjectiveCustomWithDescription(traceId,
						request.getObjective(),
						request.getFeatures() != null ? request.getFeatures() : new ArrayList<>(),
						request.getUser_instruction(),
						request.getModelId(),
						generationParameters);
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ LLM service call (changeObjectiveCustomWithDescription) completed in {} ms", (stepEndTime - stepStartTime));
			} else {
				// Use changeObjectiveCustom which returns only Objective
				result = kendisLLMInvokeServiceImpl.changeObjectiveCustom(traceId,
						request.getObjective(),
						request.getFeatures() != null ? request.getFeatures() : new ArrayList<>(),
						request.getUser_instruction(),
						request.getModelId(),
						generationParameters);
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ LLM service call (changeObjectiveCustom) completed in {} ms", (stepEndTime - stepStartTime));
			}

			// Build response
			stepStartTime = System.currentTimeMillis();
			CharlieObjectiveModifyCustomResponseVO response = new CharlieObjectiveModifyCustomResponseVO();

			// Check for success field if present
			if (result.containsKey("success") && Boolean.FALSE.equals(result.get("success"))) {
				// An explicit model failure still reports the tokens the result carries, but does
				// not charge them. getOrDefault gives 0 only when the key is absent; a key present
				// with a null value yields null.
				response.setSuccess(false);
				response.setError(String.valueOf(result.get("Error")));
				response.setTokens_used((Integer) result.getOrDefault("tokens", 0));
				return response;
			}

			// The cast is unchecked. A non-String "Objective" throws ClassCastException and falls
			// to the catch.
			String objective = (String) result.get("Objective");

			// Whitespace-only text counts as no result. Example: "   " trims to empty, so the
			// generic failure response is returned with tokens 0 and nothing is charged.
			if (objective != null && !objective.trim().isEmpty()) {
				response.setSuccess(true);
				response.setObjective(objective);
				
				// Include description if available and requested
				if (includeDescriptions && result.containsKey("Description")) {
					// A description the model returns for an objective-only call is dropped.
					response.setDescription((String) result.get("Description"));
				}
				
				// A present "tokens" entry with a null value becomes null here, and the unboxing
				// at the consumption step then fails into the catch.
				response.setTokens_used((Integer) result.getOrDefault("tokens", 0));
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ Response building completed in {} ms", (stepEndTime - stepStartTime));

				// Record AI token usage
				stepStartTime = System.currentTimeMillis();
				// This is the only place in this method that charges tokens, so the failure and
				// blank-objective branches consume nothing.
				int tokensToConsume = response.getTokens_used();
				AITokenConsumption.Module module = AITokenConsumption.Module.OBJECTIVES;
				aiTokensService.consumeTokens(module, tokensToConsume);
	
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ Token consumption completed in {} ms", (stepEndTime - stepStartTime));

				long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
				LOGGER.debug("⏱️ Total service processing time: {} ms", totalServiceTime);

				return response;
			} else {
				// This fixed message is used when the model call succeeded but produced no usable
				// objective, as distinct from an exception.
				return createModifyCustomErrorResponse("Failed to modify objective");
			}

		} catch (Exception e) {
			long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
			LOGGER.error("Error modifying objective with custom prompt. Total service time before error: {} ms", totalServiceTime, e);
			return createModifyCustomErrorResponse("Failed to modify objective: " + e.getMessage());
		}
	}

	/**
	 * Create error response for failed modify custom requests
	 */
	private CharlieObjectiveModifyCustomResponseVO createModifyCustomErrorResponse(String errorMessage) {
		// Shared by all four modify methods. Failures always report tokens_used 0 and leave the
		// objective and description unset.
		CharlieObjectiveModifyCustomResponseVO errorResponse = new CharlieObjectiveModifyCustomResponseVO();
		errorResponse.setSuccess(false);
		errorResponse.setError(errorMessage);
		errorResponse.setTokens_used(0);
		return errorResponse;
	}

	/**
	 * This follows the same flow as the custom-prompt variant but sends no user instruction. The
	 * tone to apply presumably comes from the business context's "tone" entry in the parameter
	 * map.
	 */
	@Override
	public CharlieObjectiveModifyCustomResponseVO modifyObjectiveWithTone(String traceId, CharlieObjectiveModifyToneRequestVO request) {
		long serviceStartTime = System.currentTimeMillis();
		LOGGER.debug("⏱️ Starting objective tone modification");

		try {
			// Convert business context to Map
			long stepStartTime = System.currentTimeMillis();
			Map<String, Object> generationParameters = convertBusinessContextToMap(request.getBusiness_context());
			boolean includeDescriptions = request.getIncludeDescriptions() != null && request.getIncludeDescriptions();
			long stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ Business context conversion completed in {} ms", (stepEndTime - stepStartTime));

			// Call LLM service based on includeDescriptions flag
			stepStartTime = System.currentTimeMillis();
			Map<String, Object> result;
			
			// Both branches receive features, with a null list replaced by an empty one, plus the
			// model id and parameters.
			if (includeDescriptions) {
				// Use changeObjectiveToneWithDescription which returns both Objective and Description
				result = kendisLLMInvokeServiceImpl.changeObjectiveToneWithDescription(traceId,
						request.getObjective(),
						request.getFeatures() != null ? request.getFeatures() : new ArrayList<>(),
						request.getModelId(),
						generationParameters);
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ LLM service call (changeObjectiveToneWithDescription) completed in {} ms", (stepEndTime - stepStartTime));
			} else {
				// Use changeObjectiveTone which returns only Objective
				result = kendisLLMInvokeServiceImpl.changeObjectiveTone(traceId,
						request.getObjective(),
						request.getFeatures() != null ? request.getFeatures() : new ArrayList<>(),
						request.getModelId(),
						generationParameters);
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ LLM service call (changeObjectiveTone) completed in {} ms", (stepEndTime - stepStartTime));
			}

			// Build response
			stepStartTime = System.currentTimeMillis();
			CharlieObjectiveModifyCustomResponseVO response = new CharlieObjectiveModifyCustomResponseVO();

			// Check for success field if present
			if (result.containsKey("success") && Boolean.FALSE.equals(result.get("success"))) {
				response.setSuccess(false);
				// The error and token handling matches the custom-prompt method: tokens are
				// reported from the result but never charged on this path.
				response.setError(String.valueOf(result.get("Error")));
				response.setTokens_used((Integer) result.getOrDefault("tokens", 0));
				return response;
			}

			String objective = (String) result.get("Objective");

			// A blank rewritten objective leads to the tone-specific failure message below rather
			// than a success with empty text.
			if (objective != null && !objective.trim().isEmpty()) {
				response.setSuccess(true);
				response.setObjective(objective);
				
				// Include description if available and requested
				if (includeDescriptions && result.containsKey("Description")) {
					response.setDescription((String) result.get("Description"));
				}
				
				response.setTokens_used((Integer) result.getOrDefault("tokens", 0));
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ Response building completed in {} ms", (stepEndTime - stepStartTime));

				// Record AI token usage
				stepStartTime = System.currentTimeMillis();
				int tokensToConsume = response.getTokens_used();
				AITokenConsumption.Module module = AITokenConsumption.Module.OBJECTIVES;
				aiTokensService.consumeTokens(module, tokensToConsume);
	
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ Token consumption completed in {} ms", (stepEndTime - stepStartTime));

				long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
				LOGGER.debug("⏱️ Total service processing time: {} ms", totalServiceTime);

				return response;
			} else {
				return createModifyCustomErrorResponse("Failed to modify objective tone");
			}

		} catch (Exception e) {
			long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
			LOGGER.error("Error modifying objective tone. Total service time before error: {} ms", totalServiceTime, e);
			return createModifyCustomErrorResponse("Failed to modify objective tone: " + e.getMessage());
		}
	}

	/**
	 * This takes the same request type as the tone method and follows the same result handling.
	 * Only the model calls and the messages differ.
	 */
	@Override
	public CharlieObjectiveModifyCustomResponseVO rewriteObjectiveForClarity(String traceId, CharlieObjectiveModifyToneRequestVO request) {
		long serviceStartTime = System.currentTimeMillis();
		LOGGER.debug("⏱️ Starting objective rewrite for clarity");

		try {
			// Convert business context to Map
			long stepStartTime = System.currentTimeMillis();
			Map<String, Object> generationParameters = convertBusinessContextToMap(request.getBusiness_context());
			boolean includeDescriptions = request.getIncludeDescriptions() != null && request.getIncludeDescriptions();
			long stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ Business context conversion completed in {} ms", (stepEndTime - stepStartTime));

			// Call LLM service based on includeDescriptions flag
			stepStartTime = System.currentTimeMillis();
			Map<String, Object> result;
			
			// The request's objective and features, with null features replaced by an empty list,
			// go to the rewrite call.
			if (includeDescriptions) {
				// Use rewriteObjectiveWithDescription which returns both Objective and Description
				result = kendisLLMInvokeServiceImpl.rewriteObjectiveWithDescription(traceId,
						request.getObjective(),
						request.getFeatures() != null ? request.getFeatures() : new ArrayList<>(),
						request.getModelId(),
						generationParameters);
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ LLM service call (rewriteObjectiveWithDescription) completed in {} ms", (stepEndTime - stepStartTime));
			} else {
				// Use rewriteObjective which returns only Objective
				result = kendisLLMInvokeServiceImpl.rewriteObjective(traceId,
						request.getObjective(),
						request.getFeatures() != null ? request.getFeatures() : new ArrayList<>(),
						request.getModelId(),
						generationParameters);
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ LLM service call (rewriteObjective) completed in {} ms", (stepEndTime - stepStartTime));
			}

			// Build response
			stepStartTime = System.currentTimeMillis();
			CharlieObjectiveModifyCustomResponseVO response = new CharlieObjectiveModifyCustomResponseVO();

			// Check for success field if present
			if (result.containsKey("success") && Boolean.FALSE.equals(result.get("success"))) {
				response.setSuccess(false);
				response.setError(String.valueOf(result.get("Error")));
				response.setTokens_used((Integer) result.getOrDefault("tokens", 0));
				return response;
			}

			String objective = (String) result.get("Objective");

			// A missing or blank rewrite returns the generic rewrite failure without charging
			// tokens.
			if (objective != null && !objective.trim().isEmpty()) {
				response.setSuccess(true);
				response.setObjective(objective);
				
				// Include description if available and requested
				if (includeDescriptions && result.containsKey("Description")) {
					response.setDescription((String) result.get("Description"));
				}
				
				response.setTokens_used((Integer) result.getOrDefault("tokens", 0));
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ Response building completed in {} ms", (stepEndTime - stepStartTime));

				// Record AI token usage
				stepStartTime = System.currentTimeMillis();
				int tokensToConsume = response.getTokens_used();
				AITokenConsumption.Module module = AITokenConsumption.Module.OBJECTIVES;
				aiTokensService.consumeTokens(module, tokensToConsume);
	
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ Token consumption completed in {} ms", (stepEndTime - stepStartTime));

				long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
				LOGGER.debug("⏱️ Total service processing time: {} ms", totalServiceTime);

				return response;
			} else {
				return createModifyCustomErrorResponse("Failed to rewrite objective");
			}

		} catch (Exception e) {
			long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
			LOGGER.error("Error rewriting objective. Total service time before error: {} ms", totalServiceTime, e);
			return createModifyCustomErrorResponse("Failed to rewrite objective: " + e.getMessage());
		}
	}

	/**
	 * This uses the shared request type and the same result-handling rules for grammar correction.
	 */
	@Override
	public CharlieObjectiveModifyCustomResponseVO fixObjectiveGrammar(String traceId, CharlieObjectiveModifyToneRequestVO request) {
		long serviceStartTime = System.currentTimeMillis();
		LOGGER.debug("⏱️ Starting objective grammar correction");

		try {
			// Convert business context to Map
			long stepStartTime = System.currentTimeMillis();
			Map<String, Object> generationParameters = convertBusinessContextToMap(request.getBusiness_context());
			boolean includeDescriptions = request.getIncludeDescriptions() != null && request.getIncludeDescriptions();
			long stepEndTime = System.currentTimeMillis();
			LOGGER.debug("⏱️ Business context conversion completed in {} ms", (stepEndTime - stepStartTime));

			// Call LLM service based on includeDescriptions flag
			stepStartTime = System.currentTimeMillis();
			Map<String, Object> result;
			
			// Only the combined call receives the feature list. The objective-only grammar call
			// gets just the objective, model id and parameters, so request features have no effect
			// there.
			if (includeDescriptions) {
				// Use correctObjectiveGrammarWithDescription which returns both Objective and Description
				result = kendisLLMInvokeServiceImpl.correctObjectiveGrammarWithDescription(traceId,
						request.getObjective(),
						request.getFeatures() != null ? request.getFeatures() : new ArrayList<>(),
						request.getModelId(),
						generationParameters);
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ LLM service call (correctObjectiveGrammarWithDescription) completed in {} ms", (stepEndTime - stepStartTime));
			} else {
				// Use correctObjectiveGrammar which returns only Objective
				result = kendisLLMInvokeServiceImpl.correctObjectiveGrammar(traceId,
						request.getObjective(),
						request.getModelId(),
						generationParameters);
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ LLM service call (correctObjectiveGrammar) completed in {} ms", (stepEndTime - stepStartTime));
			}

			// Build response
			stepStartTime = System.currentTimeMillis();
			CharlieObjectiveModifyCustomResponseVO response = new CharlieObjectiveModifyCustomResponseVO();

			// Check for success field if present
			if (result.containsKey("success") && Boolean.FALSE.equals(result.get("success"))) {
				response.setSuccess(false);
				response.setError(String.valueOf(result.get("Error")));
				response.setTokens_used((Integer) result.getOrDefault("tokens", 0));
				return response;
			}

			String objective = (String) result.get("Objective");

			// A non-blank corrected objective is required for success; otherwise the
			// grammar-specific failure is returned.
			if (objective != null && !objective.trim().isEmpty()) {
				response.setSuccess(true);
				response.setObjective(objective);
				
				// Include description if available and requested
				if (includeDescriptions && result.containsKey("Description")) {
					response.setDescription((String) result.get("Description"));
				}
				
				response.setTokens_used((Integer) result.getOrDefault("tokens", 0));
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ Response building completed in {} ms", (stepEndTime - stepStartTime));

				// Record AI token usage
				stepStartTime = System.currentTimeMillis();
				int tokensToConsume = response.getTokens_used();
				AITokenConsumption.Module module = AITokenConsumption.Module.OBJECTIVES;
				aiTokensService.consumeTokens(module, tokensToConsume);
	
				stepEndTime = System.currentTimeMillis();
				LOGGER.debug("⏱️ Token consumption completed in {} ms", (stepEndTime - stepStartTime));

				long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
				LOGGER.debug("⏱️ Total service processing time: {} ms", totalServiceTime);

				return response;
			} else {
				// This failure path returns tokens_used 0 even if the model reported usage,
				// because the shared error builder always sets zero.
				return createModifyCustomErrorResponse("Failed to fix objective grammar");
			}

		} catch (Exception e) {
			long totalServiceTime = System.currentTimeMillis() - serviceStartTime;
			LOGGER.error("Error fixing objective grammar. Total service time before error: {} ms", totalServiceTime, e);
			return createModifyCustomErrorResponse("Failed to fix objective grammar: " + e.getMessage());
		}
	}
}
