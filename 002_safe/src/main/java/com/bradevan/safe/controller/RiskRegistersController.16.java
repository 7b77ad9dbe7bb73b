package com.bradevan.safe.controller;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.dto.RiskImportDTO;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskMatrixCoordinate;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.service.RiskRegisterService;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {
	private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private RiskRegisterService riskRegisterService;

	/**
	 * Returns null, not an empty map, when the id list fails validation, so callers must handle
	 * both null and an empty result. Only non-archived boards of the given tenant are kept, keyed
	 * by the string form of their id.
	 */
	private Map<String, SessionBoard> findSessionBoardsByActiveSessionBoardsIn(List<ObjectId> activeSessionBoardIds, String tenant) {
		if (!PropertyValidator.isValid(activeSessionBoardIds)) {
			return null;
		}

		HashMap<String, SessionBoard> sessionBoardData = new HashMap<>();

		// Aggregation Start
		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", activeSessionBoardIds)).append("archive", false).append("tenant", tenant));
		// Teams and containers are stored as references, so each lookup joins on the referenced
		// "$id" rather than on an embedded document.
		BasicDBObject teamsLookup = DBUtils.createLookup("team", "teams.$id", "_id", "teams");
		BasicDBObject containersLookup = DBUtils.createLookup("container", "containers.$id", "_id", "containers");
		// Containers come back whole, but teams carry only the listed fields. Any Team built below
		// has every other field unset.
		BasicDBObject projectionStage = new BasicDBObject("$project", new BasicDBObject()
				.append("_id", 1)
				.append("containers", 1)
				.append("teams._id", 1)
				.append("teams.title", 1)
				.append("teams.label", 1)
				.append("teams.color", 1)
				.append("teams.boardId", 1)
				.append("teams.projectId", 1)
				.append("teams.issueTypeId", 1));

		List<DBObject> pipeline = Arrays.asList(matchStage, teamsLookup, containersLookup, projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
		// allowDiskUse lets the lookup stages spill to disk instead of failing when they outgrow
		// the in-memory limit.
		final AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		// The cursor is closed by try-with-resources even when reading a document fails.
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (dbCursor.hasNext()) {
				BasicDBObject object = (BasicDBObject) dbCursor.next();

				SessionBoard sessionBoard = new SessionBoard();
				List<Team> teams = new LinkedList<>();
				List<Container> containers = new LinkedList<>();

				String id = DBUtils.getIdFromDBObject(object);

				// Populating Teams
				if (PropertyValidator.isValid(object.get("teams"))) {
					List<BasicDBObject> teamsObj = (List<BasicDBObject>) object.get("teams");
					teamsObj.forEach(teamObj -> {
						Team team = new Team(teamObj);
						teams.add(team);
					});
				}

				// Populating containers
				if (PropertyValidator.isValid(object.get("containers"))) {
					List<BasicDBObject> containersObj = (List<BasicDBObject>) object.get("containers");
					containersObj.forEach(containerObj -> {
						Container container = new Container(containerObj);
						containers.add(container);
					});
				}

				sessionBoard.setId(id);
				sessionBoard.setTeams(teams);
				sessionBoard.setContainers(containers);

				// Each board is keyed by the same id string that is set on it.
				sessionBoardData.put(id, sessionBoard);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return sessionBoardData;
	}


	/**
	 * A null old risk means a new risk. Its key is the register key and the risk number joined by
	 * a dash, so "RR" and 12 give "RR-12". For a modified risk, key is null and only changed
	 * fields are added. An "old" entry is added only when the previous value was set.
	 */
	private HashMap<String, Object> getEmailContent(Risk newRisk, Risk oldRisk) {
		HashMap<String, Object> objEmailContent = new HashMap<>();

		// In case of new risks
		if (!PropertyValidator.isValid(oldRisk)) {
			String key = newRisk.getRiskRegister().getRegisterKey() + "-" + newRisk.getRiskNumber();

			String title = newRisk.getRiskTitle();

			objEmailContent.put("key", key);
			objEmailContent.put("isNew", true);
			objEmailContent.put("title", title);

			if (PropertyValidator.isValid(newRisk.getProbability())) {
				objEmailContent.put("probability", newRisk.getProbability().getTitle());
			}

			if (PropertyValidator.isValid(newRisk.getImpact())) {
				objEmailContent.put("impact", newRisk.getImpact().getTitle());
			}

			if (PropertyValidator.isValid(newRisk.getRaisedDate())) {
				objEmailContent.put("raisedOn", newRisk.getRaisedDate());
			}

			if (PropertyValidator.isValid(newRisk.getResolutionDate())) {
				objEmailContent.put("targetResolutionDate", newRisk.getResolutionDate());
			}

			if (PropertyValidator.isValid(newRisk.getResponsible())) {
				objEmailContent.put("responsible", newRisk.getResponsible().getFullName());
			}

			if (PropertyValidator.isValid(newRisk.getStatus())) {
				objEmailContent.put("status", newRisk.getStatus().getTitle());
			}

			if (PropertyValidator.isValid(newRisk.getRiskDesc())) {
				objEmailContent.put("description", newRisk.getRiskDesc());
			}

			if (PropertyValidator.isValid(newRisk.getMitigationActions())) {
				objEmailContent.put("mitigationActions", newRisk.getMitigationActions());
			}
		} else { // In case of modified risks
			objEmailContent.put("key", null);

			if (!Objects.equals(newRisk.getRiskTitle(), oldRisk.getRiskTitle())) {
				objEmailContent.put("title", newRisk.getRiskTitle());
				objEmailContent.put("oldTitle", oldRisk.getRiskTitle());
			}

			// Probability and impact are compared by title, not by object equality. A change to
			// none is reported as "Unselected".
			if (!RiskMatrixCoordinate.areTitlesEqual(newRisk.getProbability(), oldRisk.getProbability())) {
				if (PropertyValidator.isValid(newRisk.getProbability())) {
					objEmailContent.put("probability", newRisk.getProbability().getTitle());
				} else {
					objEmailContent.put("probability", "Unselected");
				}

				if (PropertyValidator.isValid(oldRisk.getProbability())) {
					objEmailContent.put("oldProbability", oldRisk.getProbability().getTitle());
				}
			}

			if (!RiskMatrixCoordinate.areTitlesEqual(newRisk.getImpact(), oldRisk.getImpact())) {
				if (PropertyValidator.isValid(newRisk.getImpact())) {
					objEmailContent.put("impact", newRisk.getImpact().getTitle());
				} else {
					objEmailContent.put("impact", "Unselected");
				}

				if (PropertyValidator.isValid(oldRisk.getImpact())) {
					objEmailContent.put("oldImpact", oldRisk.getImpact().getTitle());
				}
			}

			if (!Objects.equals(newRisk.getRaisedDate(), oldRisk.getRaisedDate())) {
				objEmailContent.put("raisedOn", newRisk.getRaisedDate());

				if (PropertyValidator.isValid(oldRisk.getRaisedDate())) {
					objEmailContent.put("oldRaisedOn", oldRisk.getRaisedDate());
				}
			}

			if (!Objects.equals(newRisk.getResolutionDate(), oldRisk.getResolutionDate())) {
				objEmailContent.put("targetResolutionDate", newRisk.getResolutionDate());

				if (PropertyValidator.isValid(oldRisk.getResolutionDate())) {
					objEmailContent.put("oldTargetResolutionDate", oldRisk.getResolutionDate());
				}
			}

			// A responsible person who is removed is reported as "Unassigned", while the other
			// fields put a null new value as is.
			if (!Objects.equals(newRisk.getResponsible(), oldRisk.getResponsible())) {
				if (PropertyValidator.isValid(newRisk.getResponsible())) {
					objEmailContent.put("responsible", newRisk.getResponsible().getFullName());
				} else {
					objEmailContent.put("responsible", "Unassigned");
				}

				if (PropertyValidator.isValid(oldRisk.getResponsible())) {
					objEmailContent.put("oldResponsible", oldRisk.getResponsible().getFullName());
				}
			}

			if (!Objects.equals(newRisk.getStatus(), oldRisk.getStatus())) {
				objEmailContent.put("status", newRisk.getStatus().getTitle());

				if (PropertyValidator.isValid(oldRisk.getStatus())) {
					objEmailContent.put("oldStatus", oldRisk.getStatus().getTitle());
				}
			}

			if (!Objects.equals(newRisk.getRiskDesc(), oldRisk.getRiskDesc())) {
				objEmailContent.put("description", newRisk.getRiskDesc());

				if (PropertyValidator.isValid(oldRisk.getRiskDesc())) {
					objEmailContent.put("oldDescription", oldRisk.getRiskDesc());
				}
			}

			if (!Objects.equals(newRisk.getMitigationActions(), oldRisk.getMitigationActions())) {
				objEmailContent.put("mitigationActions", newRisk.getMitigationActions());

				if (PropertyValidator.isValid(oldRisk.getMitigationActions())) {
					objEmailContent.put("oldMitigationActions", oldRisk.getMitigationActions());
				}
			}
		}

		return objEmailContent;
	}

	/**
	 * On success, "success" is added to the map the service returns. If the service throws, the
	 * body holds only the failure flag.
	 */
	@RequestMapping(value = "/get-org-registers/{id}/{archive}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getOrgRiskRegisters(
			@PathVariable("id") String id,
			@PathVariable("archive") Boolean archive) {

		Map<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = riskRegisterService.getLinkedWithOrgRegisters(id, archive);
			responseJson.put("success", true);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			responseJson.put("success", false);
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Locks are released only on failure. A BradevanJiraException frees only the solution board
	 * lock. Any other exception frees exactly one lock, checked in the order session, then risk
	 * register, then solution board.
	 */
	@RequestMapping(value = "/save-bulk/risks", method = RequestMethod.POST)
	public @ResponseBody
	ResponseEntity<Object> saveBulkRisks(@RequestBody Map map) {
		Map<String, Object> result = new HashMap<>();
		try {
			riskRegisterService.saveBulkRisks(map);
			result.put("message", "success");
		} catch (BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());
			String solutionBoardId = (String) map.get("solutionBoardId");
			customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.RISK.getCode());
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());
			// remove lock
			String sessionId = (String) map.get("sessionId");
			String riskRegisterId = (String) map.get("riskRegisterId");
			String solutionBoardId = (String) map.get("solutionBoardId");
			if (PropertyValidator.isValid(sessionId)) {
				customRepositoryImpl.removeSessionLock(sessionId);
			} else if (PropertyValidator.isValid(riskRegisterId)) {
				customRepositoryImpl.removeRiskRegisterLock(riskRegisterId, EnumKendis.RISK.getCode());
			} else if (PropertyValidator.isValid(solutionBoardId)) {
				customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.RISK.getCode());
			}
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	/**
	 * A failed save answers 400 with an empty body and no message.
	 */
	@RequestMapping(value = "/inline-save/risk", method = RequestMethod.POST)
	public @ResponseBody
	ResponseEntity<Object> inlineSaveRisk(@RequestBody Map map) {
		Map<String, Object> result = new HashMap<>();
		try {
			riskRegisterService.saveInlineRisk(map);
			result.put("message", "success");
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/link/org/{id}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> linkWithOrg(
			@PathVariable("id") String id,
			@RequestBody RiskRegister riskRegister) {

		Map<String, Object> result = new HashMap<>();
		try {
			riskRegisterService.linkWithOrg(id, riskRegister);
			result.put("success", true);
			return new ResponseEntity<>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("success", false);
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Returns at once with a requestId, and the import carries on in a separate thread that the
	 * request does not wait for. Progress and failures for that run are found through PushResponse
	 * records keyed by the same requestId. A null DTO, a missing register id, or null or empty
	 * rows get a 400 before any thread starts.
	 */
	@RequestMapping(value = "/import", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> importRisks(@RequestBody RiskImportDTO importDTO) {
		Map<String, Object> result = new HashMap<>();
		String requestId = UUID.randomUUID().toString();
		
		try {
			if (importDTO == null || importDTO.getRiskRegisterId() == null || importDTO.getRows() == null || importDTO.getRows().isEmpty()) {
				result.put("success", false);
				result.put("message", "Invalid import data");
				return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
			}
			
			// Final variables for use in inner class
			final String finalRequestId = requestId;
			final String finalRiskRegisterId = importDTO.getRiskRegisterId();
			final List<Map<String, Object>> finalRows = importDTO.getRows();
			
			// Run import in background thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						riskRegisterService.importRisks(finalRiskRegisterId, finalRows, finalRequestId);
					} catch (Exception e) {
						LOGGER.error("Error in background risk import: " + StringUtils.getTraceString(e));
						// Send error response
						JSONObject errorJson = new JSONObject();
						errorJson.put("error", true);
						errorJson.put("message", e.getMessage());
						errorJson.put("completed", true);
						errorJson.put("metaMap", true);
						pushResponseRepository.save(new PushResponse(finalRequestId, errorJson.toString(), true));
					}
				}
			}).start();
			
			result.put("success", true);
			result.put("requestId", requestId);
			result.put("totalRows", finalRows.size());
			result.put("message", "Risk import started");
			return new ResponseEntity<>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("success", false);
			result.put("message", e.getMessage());
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The name is trimmed before saving. A missing name, or a result without a "success" flag,
	 * throws and is answered with status 500 instead of 400.
	 */
	@RequestMapping(value = "/update-title", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> updateRiskRegisterTitle(@RequestBody Map<String, Object> request) {
		try {
			String riskRegisterId = (String) request.get("id");
			String registerName = (String) request.get("registerName");

			Map<String, Object> result = riskRegisterService.updateRiskRegisterTitle(riskRegisterId, registerName.trim());

			if ((Boolean) result.get("success")) {
				return ResponseEntity.ok(result);
			} else {
				return ResponseEntity.badRequest().body(result);
			}

		} catch (Exception e) {
			LOGGER.error("Error updating risk register title: {}", StringUtils.getTraceString(e));
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put("success", false);
			errorResponse.put("message", "Internal server error: " + e.getMessage());
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
		}
	}


	/**
	 * Lists the fields whose saved value differs from the original text values. An empty list
	 * comes back when there is nothing to compare against. Probability and impact are compared by
	 * title.
	 */
	private List<Map<String, String>> buildAiModifications(Map<String, String> original, Risk savedRisk) {
		List<Map<String, String>> modifications = new ArrayList<>();
		if (original == null || original.isEmpty() || savedRisk == null) {
			return modifications;
		}
		addModificationIfChanged(modifications, "riskTitle",
				original.get("riskTitle"), savedRisk.getRiskTitle(), false);
		addModificationIfChanged(modifications, "riskDesc",
				original.get("riskDesc"), savedRisk.getRiskDesc(), true);
		addModificationIfChanged(modifications, "mitigationActions",
				original.get("mitigationActions"), savedRisk.getMitigationActions(), true);
		String savedProbability = savedRisk.getProbability() != null
				? savedRisk.getProbability().getTitle() : null;
		addModificationIfChanged(modifications, "probability",
				original.get("probability"), savedProbability, false);
		String savedImpact = savedRisk.getImpact() != null
				? savedRisk.getImpact().getTitle() : null;
		addModificationIfChanged(modifications, "impact",
				original.get("impact"), savedImpact, false);
		return modifications;
	}

	/**
	 * Null counts as the empty string. HTML fields are compared after normalising and plain fields
	 * after trimming, but the entry records the untrimmed values. For example, " Title " against
	 * "Title" adds nothing.
	 */
	private void addModificationIfChanged(List<Map<String, String>> modifications, String field,
			String originalValue, String savedValue, boolean isHtml) {
		String orig = originalValue == null ? "" : originalValue;
		String saved = savedValue == null ? "" : savedValue;
		String origNorm = isHtml ? normalizeHtmlForCompare(orig) : orig.trim();
		String savedNorm = isHtml ? normalizeHtmlForCompare(saved) : saved.trim();
		if (!origNorm.equals(savedNorm)) {
			Map<String, String> entry = new HashMap<>();
			entry.put("field", field);
			entry.put("original", orig);
			entry.put("saved", saved);
			modifications.add(entry);
		}
	}

	/**
	 * Reduces markup to comparable text, so "<p>A&amp;B</p><p>C</p>" becomes "A&B C".
	 */
	private String normalizeHtmlForCompare(String html) {
		if (html == null || html.isEmpty()) {
			return "";
		}
		// Replace <br> tags with newline
		String text = html.replaceAll("(?i)<br\\s*/?>", "\n");
		// Replace </p> with newline
		text = text.replaceAll("(?i)</p\\s*>", "\n");
		// Replace </li> with newline
		text = text.replaceAll("(?i)</li\\s*>", "\n");
		// Strip all remaining HTML tags
		text = text.replaceAll("<[^>]+>", "");
		// Decode common HTML entities
		text = text.replace("&nbsp;", " ");
		// Entities are decoded only after tags are stripped, so escaped markup such as &lt;b&gt;
		// survives as literal text.
		text = text.replace("&amp;", "&");
		text = text.replace("&lt;", "<");
		text = text.replace("&gt;", ">");
		text = text.replace("&quot;", "\"");
		text = text.replace("&#39;", "'");
		// Collapse whitespace and trim
		text = text.replaceAll("\\s+", " ").trim();
		return text;
	}
}
