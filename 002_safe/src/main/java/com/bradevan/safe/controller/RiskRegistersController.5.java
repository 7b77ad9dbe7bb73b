package com.bradevan.safe.controller;
import com.bradevan.safe.dto.PatchRiskSequenceRequest;
import com.bradevan.safe.dto.PatchRiskStatusRequest;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskImpact;
import com.bradevan.safe.persistence.entity.RiskProbability;
import com.bradevan.safe.persistence.entity.RiskStatus;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.RiskImpactRepository;
import com.bradevan.safe.persistence.repository.RiskProbabilityRepository;
import com.bradevan.safe.persistence.repository.RiskStatusRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.Valid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;

@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {

	private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

	@Autowired
	private RiskProbabilityRepository riskProbabilityRepository;

	@Autowired
	private RiskImpactRepository riskImpactRepository;

	@Autowired
	private RiskStatusRepository riskStatusRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@GetMapping(value = "/search-items/{title}/{riskRegisterId}")
	public @ResponseBody ResponseEntity<Object> getItemsByTitleSearch(@PathVariable String title, @PathVariable String riskRegisterId) {

		List<Session> sessions = sessionRepository.findByRiskRegisterId(riskRegisterId);
		List<String> sessionsIds = sessions.stream().map(BaseEntity::getId).collect(Collectors.toList());

		List<SessionBoard> sessionBoards = new ArrayList<>();
		List<SessionBoard> sessionBoardsUnfiltered = sessionBoardRepository.findBySessionIdIn(sessionsIds);
		for (SessionBoard sessionBoard : sessionBoardsUnfiltered) {
			if (sessionBoard.getStatus() != null && !sessionBoard.getStatus().equals("Open") ) {continue;}
			sessionBoards.add(sessionBoard);
		}

		List<String> sessionBoardsIds = sessionBoards.stream().map(BaseEntity::getId).collect(Collectors.toList());

		List<Item> items = itemRepository.findByTitleContainingIgnoreCaseAndSessionBoardsIdIn(title, sessionBoardsIds);
		List<Item> itemsSearchedByJiraKey = itemRepository.findByJiraKeyContainingIgnoreCaseAndSessionBoardsIdIn(title, sessionBoardsIds);

		for(Item item:itemsSearchedByJiraKey) {
			if(!items.contains(item)) items.add(item);
		}

		for (Item item : items) {
			String externalLink = getItemLink(item);
			item.setExternalReferenceURL(externalLink);
		}
		setFeatureStoryPoints(items);

		return new ResponseEntity<>(items, OK);
	}


	@GetMapping(value = "/probabilities")
	public @ResponseBody ResponseEntity<Object> getProbabilityList() {
		List<RiskProbability> probabilities = riskProbabilityRepository.findAll();
		return new ResponseEntity<>(probabilities, OK);
	}

	@GetMapping(value = "/impacts")
	public @ResponseBody ResponseEntity<Object> getImpactList() {
		List<RiskImpact> impacts = riskImpactRepository.findAll();
		return new ResponseEntity<>(impacts, OK);
	}

	@GetMapping(value = "/statuses")
	public @ResponseBody ResponseEntity<Object> getStatusList() {
		List<RiskStatus> statuses = riskStatusRepository.findAll();
		return new ResponseEntity<>(statuses, OK);
	}

	@PatchMapping("/{riskId}/status")
	public @ResponseBody ResponseEntity<Object> patchRiskStatus(@PathVariable String riskId, @RequestBody @Valid PatchRiskStatusRequest body) {
		
		Query loadQ = new Query(where("_id").is(riskId));
		loadQ.fields().include("tenant").include("status");
		Risk risk = mongoTemplate.findOne(loadQ, Risk.class);
		if (!PropertyValidator.isValid(risk)) {
			Map<String, Object> err = new HashMap<>();
			err.put("error", "Risk not found");
			return new ResponseEntity<>(err, NOT_FOUND);
		}
		ResponseEntity<Object> tenantViolation = validateRiskTenantOrFail(risk, riskId, "status");
		if (tenantViolation != null) return tenantViolation;

		
		Status newStatus = resolveRequestedStatus(body);
		if (newStatus == null || 
			(!PropertyValidator.isValid(newStatus.getId()) && !PropertyValidator.isValid(newStatus.getTitle()))) {
			Map<String, Object> err = new HashMap<>();
			err.put("error",
					"Send {status:{id,title,...}} (status object from /save-risk shape) or {statusId,statusTitle}.");
			return new ResponseEntity<>(err, BAD_REQUEST);
		}

		// Keep the existing color, category and item type where the request leaves them out.
		Status existing = risk.getStatus();
		if (existing != null) {
			if (!PropertyValidator.isValid(newStatus.getColor()) && PropertyValidator.isValid(existing.getColor())) {
				newStatus.setColor(existing.getColor());
			}
			if (!PropertyValidator.isValid(newStatus.getCategory()) && PropertyValidator.isValid(existing.getCategory())) {
				newStatus.setCategory(existing.getCategory());
			}
			if (!PropertyValidator.isValid(newStatus.getItemType()) && PropertyValidator.isValid(existing.getItemType())) {
				newStatus.setItemType(existing.getItemType());
			}
		}

		mongoTemplate.updateFirst(new Query(where("_id").is(riskId)),
				new Update().set("status", newStatus), Risk.class);
		risk.setStatus(newStatus);
		return new ResponseEntity<>(risk, OK);
	}

	/**
	 * Accepts either {@code {status:{...}}} or flat
	 * {@code statusId} + {@code statusTitle} shorthand.
	 */
	private Status resolveRequestedStatus(PatchRiskStatusRequest body) {
		if (body == null) return null;
		Status fromObj = body.getStatus();
		if (fromObj != null && (PropertyValidator.isValid(fromObj.getId()) || PropertyValidator.isValid(fromObj.getTitle()))) {
			return fromObj;
		}
		if (PropertyValidator.isValid(body.getStatusId()) || PropertyValidator.isValid(body.getStatusTitle())) {
			Status shorthand = new Status();
			shorthand.setId(body.getStatusId());
			shorthand.setTitle(body.getStatusTitle());
			return shorthand;
		}
		return null;
	}

	// Returns null when the caller's tenant matches the risk's tenant; otherwise 401 without a user context, 404 for another tenant.
	private ResponseEntity<Object> validateRiskTenantOrFail(Risk risk, String riskId, String op) {
		Object principal = null;
		
		if (SecurityContextHolder.getContext() != null && SecurityContextHolder.getContext().getAuthentication() != null) {
			principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		}
		if (!(principal instanceof SecureUser)) {
			Map<String, Object> err = new HashMap<>();
			err.put("error", "Authentication required");
			return new ResponseEntity<>(err, UNAUTHORIZED);
		}
		
		SecureUser su = (SecureUser) principal;
		if (su.getUserContextDTO() == null || su.getUserContextDTO().getContextMap() == null) {
			Map<String, Object> err = new HashMap<>();
			err.put("error", "Authentication required");
			return new ResponseEntity<>(err, UNAUTHORIZED);
		}
		Object tenantObj = su.getUserContextDTO().getContextMap().get("tenant");
		String callerTenant = (tenantObj != null) ? String.valueOf(tenantObj) : null;
		String riskTenant = risk.getTenant();
		if (!PropertyValidator.isValid(callerTenant) || !PropertyValidator.isValid(riskTenant) || !callerTenant.equals(riskTenant)) {
			LOGGER.warn("Cross-tenant risk {} PATCH blocked: caller={} risk.tenant={} riskId={}", op, callerTenant, riskTenant, riskId);
			Map<String, Object> err = new HashMap<>();
			err.put("error", "Risk not found");
			return new ResponseEntity<>(err, NOT_FOUND);
		}
		
		return null;
	}

	@PatchMapping("/{riskId}/sequence")
	public @ResponseBody ResponseEntity<Object> patchRiskSequence(@PathVariable String riskId, @RequestBody @Valid PatchRiskSequenceRequest body) {

		Query loadQ = new Query(where("_id").is(riskId));
		loadQ.fields().include("tenant");
		Risk risk = mongoTemplate.findOne(loadQ, Risk.class);
		if (!PropertyValidator.isValid(risk)) {
			Map<String, Object> err = new HashMap<>();
			err.put("error", "Risk not found");
			return new ResponseEntity<>(err, NOT_FOUND);
		}
		ResponseEntity<Object> tenantViolation = validateRiskTenantOrFail(risk, riskId, "sequence");
		if (tenantViolation != null) return tenantViolation;

		double newSeq = body.getSequence();
		mongoTemplate.updateFirst(new Query(where("_id").is(riskId)),
				new Update().set("sequence", Double.valueOf(newSeq)), Risk.class);
		risk.setSequence(newSeq);
		return new ResponseEntity<>(risk, OK);
	}
}
