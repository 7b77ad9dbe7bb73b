package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.service.LangfuseService;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Bridge for the portal's feedback UI:
 *
 * <ul>
 *   <li>Implicit signals — a trace whose saved AI value the user kept ({@code user_saved}) or
 *       edited ({@code modified_save}) before persisting.</li>
 *   <li>Explicit signals — thumbs up/down on a suggestion trace ({@code thumbs_up} / {@code thumbs_down}).</li>
 * </ul>
 *
 * The score is handed to {@link LangfuseService} asynchronously.
 */
@RestController
@RequestMapping("/langfuse")
public class LangfuseScoreController {

	private static final Logger LOGGER = LoggerFactory.getLogger(LangfuseScoreController.class);

	/** Trace ids: 36 characters of hex digits and dashes (UUID form). */
	private static final Pattern TRACE_ID_PATTERN = Pattern.compile("^[0-9a-fA-F\\-]{36}$");

	/** Allowed score names. */
	private static final Set<String> ALLOWED_SCORE_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"user_saved", "modified_save",
			"thumbs_up", "thumbs_down")));

	@Autowired
	private LangfuseService langfuseService;

	/**
	 * Submit a Langfuse score for a trace.
	 * Body: { "traceId": "...", "name": "user_saved", "value": 1, "comment": "...", "metadata": { ... } }
	 */
	@PostMapping("/score")
	public ResponseEntity<Map<String, Object>> createScore(@RequestBody Map<String, Object> request) {
		// One map carries every outcome, with success set either alone or together with an error
		// text.
		Map<String, Object> response = new HashMap<>();

		try {
			// These casts expect strings, so a non-string traceId, name or comment throws
			// ClassCastException and ends in the generic 500 branch. Metadata that is not a map is
			// dropped to null rather than rejected.
			String traceId = (String) request.get("traceId");
			String name = (String) request.get("name");
			Object valueObj = request.get("value");
			String comment = (String) request.get("comment");
			@SuppressWarnings("unchecked")
			Map<String, Object> extraMetadata = (request.get("metadata") instanceof Map)
					? (Map<String, Object>) request.get("metadata") : null;

			// This must run before the pattern check, which would throw on a null traceId.
			if (traceId == null || name == null || valueObj == null) {
				response.put("success", false);
				response.put("error", "traceId, name and value are required");
				return ResponseEntity.badRequest().body(response);
			}

			// Only length and character set are checked, so any 36-character mix of hex digits and
			// dashes passes.
			if (!TRACE_ID_PATTERN.matcher(traceId).matches()) {
				response.put("success", false);
				response.put("error", "Invalid traceId format");
				return ResponseEntity.badRequest().body(response);
			}

			if (!ALLOWED_SCORE_NAMES.contains(name)) {
				response.put("success", false);
				response.put("error", "Invalid score name");
				return ResponseEntity.badRequest().body(response);
			}

			// Parse and validate value (finite number). A stray non-numeric value is a client error, not a 500.
			Double value;
			// A JSON number 1 becomes 1.0 and the string "0.5" parses to 0.5. A boolean true fails
			// parsing and yields a 400.
			try {
				value = (valueObj instanceof Number)
						? ((Number) valueObj).doubleValue()
						: Double.parseDouble(valueObj.toString());
			} catch (NumberFormatException nfe) {
				response.put("success", false);
				response.put("error", "value must be a valid number");
				return ResponseEntity.badRequest().body(response);
			}
			// parseDouble accepts "NaN" and "Infinity", so these need their own rejection.
			if (Double.isNaN(value) || Double.isInfinite(value)) {
				response.put("success", false);
				response.put("error", "Score value must be a finite number");
				return ResponseEntity.badRequest().body(response);
			}

			// Resolve caller identity best-effort for logging — never fail the request over this.
			String userId = null;
			String companyId = null;
			// userId and companyId feed only the debug log below and are not passed to the
			// service.
			try {
				SecureUser secureUser = UserContextUtil.getUserContext();
				if (secureUser != null) {
					User user = secureUser.getLoggedInUser();
					if (user != null) {
						userId = user.getUserName();
					}
					if (secureUser.getCurrentCompany() != null) {
						companyId = secureUser.getCurrentCompany().getId();
					}
				}
			} catch (Exception attrEx) {
				LOGGER.debug("Could not resolve user context for Langfuse score: {}",
						StringUtils.getTraceString(attrEx));
			}

			LOGGER.debug("Langfuse score: traceId={} name={} userId={} companyId={}",
					traceId, name, userId, companyId);

			// success only means the score was handed off; its delivery outcome is not known when
			// the response is sent.
			langfuseService.createScoreAsync(traceId, name, value, comment, extraMetadata);

			response.put("success", true);
			return ResponseEntity.ok(response);

		} catch (IllegalArgumentException e) {
			LOGGER.warn("Invalid Langfuse score request: {}", StringUtils.getTraceString(e));
			response.put("success", false);
			response.put("error", "Invalid score request");
			return ResponseEntity.badRequest().body(response);
		} catch (Exception e) {
			LOGGER.error("Error creating Langfuse score: {}", StringUtils.getTraceString(e));
			response.put("success", false);
			response.put("error", "Internal server error");
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
		}
	}
}
