package com.bradevan.safe.controller;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSMeta;
import com.bradevan.safe.dto.ChildFreshenSummaryDTO;
import com.bradevan.safe.dto.FreshenSummaryDTO;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.AzureOAuthToken;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.service.JiraChildFreshenService;
import com.bradevan.safe.service.JiraSmartFreshenService;
import com.bradevan.safe.service.TfsChildFreshenService;
import com.bradevan.safe.service.TfsSmartFreshenService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.DragDropItemView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/pi")
public class PIController {
	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private JiraSmartFreshenService jiraSmartFreshenService;

	@Autowired
	private TfsSmartFreshenService tfsSmartFreshenService;
	
	@Autowired
	private TfsChildFreshenService tfsChildFreshenService;
	
	@Autowired
	private JiraChildFreshenService jiraChildFreshenService;
	
	@Autowired
	private TeamContainerRepository teamContainerRepository;
	
	@Autowired
	private TFSUtils tfsUtils;
	protected Item item = null;
	
	@RequestMapping("/boardAlmCredentials/{id}")	
    @ResponseBody
    public ResponseEntity<Object> getBoardAlmCredentials(@PathVariable("id") String id) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);
		
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		
		responseJson.put("success", true);
		AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
		
		
		AlmAccUser almAccUser = tfsUtils.getUserAlmCredntials(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getId(), loggedInUser);
		if (PropertyValidator.isValid(almAccUser)) {
			String tfsUsername = almAccUser.getAlmUsername();
			String tfsPassword = almAccUser.getAlmPassword();
			AzureOAuthToken azureOAuthToken = almAccUser.getAzureOAuthToken();
			if (PropertyValidator.isValid(azureOAuthToken) && tfsUtils.isInValidToken(azureOAuthToken)) {
				try {
					azureOAuthToken = tfsUtils.refreshAlmToken(azureOAuthToken, almAccount.getId());
					tfsUtils.updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(), null);
				} catch (BradevanJiraException e) {
					LOGGER.error(e.toString());
				}
			}
			TFSResponse authResponse = tfsUtils.authenticate(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getUrl(), almAccUser.getAlmUsername(), almAccUser.getAlmPassword(), azureOAuthToken);
			
			if (PropertyValidator.isValid(authResponse) && PropertyValidator.isValid(authResponse.getStatusCode())
				&& !authResponse.getStatusCode().equals(200)) {
				AlmError almErr = new AlmError();
				almErr.setRequestJson(authResponse.getContent());
				almErr.setEndPoint(authResponse.getUrl());
				almErr.setIsTaggedUserAlm(true);
				almErr.setUserName(loggedInUser.getFullName());
				almErr.setHttpErrorCode(authResponse.getStatusCode());
				almErr.setErrorJson(authResponse.getContent());
				almErr.setReason(authResponse.getReason());
			
				responseJson.put("success", false);
			    responseJson.put("tfsProfileUserError", new BradevanJiraException(authResponse.getStatusCode(), authResponse.getReason(), almErr));
			    responseJson.put("alm", almAccount);
			}
		}

		AzureOAuthToken azureOAuthToken = almAccount.getAzureOAuthToken();
		if (PropertyValidator.isValid(azureOAuthToken) && tfsUtils.isInValidToken(azureOAuthToken)) {
			try {
				azureOAuthToken = tfsUtils.refreshAlmToken(azureOAuthToken, almAccount.getId());
				tfsUtils.updateAlmAccount(azureOAuthToken, almAccount.getId());
			} catch (BradevanJiraException e) {
				LOGGER.error("Error occurred while refreshing Alm Token", e); 
			}
		}
		
		TFSResponse authResponse = tfsUtils.authenticate(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getUrl(), almAccount.getUsername(), almAccount.getPassword(), azureOAuthToken);
		if (PropertyValidator.isValid(authResponse)&& PropertyValidator.isValid(authResponse.getStatusCode())
				&& !authResponse.getStatusCode().equals(200)) {
			AlmError almErr = new AlmError();
			almErr.setRequestJson(authResponse.getContent());
			almErr.setEndPoint(authResponse.getUrl());
			almErr.setIsTaggedUserAlm(false);
			almErr.setUserName(loggedInUser.getFullName());
			almErr.setHttpErrorCode(authResponse.getStatusCode());
			almErr.setErrorJson(authResponse.getContent());
			almErr.setReason(authResponse.getReason());
			responseJson.put("success", false);
            responseJson.put("tfsALMError", new BradevanJiraException(authResponse.getStatusCode(), authResponse.getReason(), almErr));
            responseJson.put("alm", almAccount);
        }
        
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
	
	@RequestMapping(value="/dependencyTeamContainers", method=RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getDependencyTeamContainers(@RequestBody HashMap<String, Object> payload) {
		String sessionBoardId = (String) payload.get("sessionBoardId");
		String tcIdsString = (String) payload.get("tcIds");
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if(PropertyValidator.isValid(tcIdsString)) {
			String[] tcIds = tcIdsString.split(",");
			List<String> tcIdList = Arrays.asList(tcIds);
			List<TeamContainer> teamContainers = teamContainerRepository.findByIdIn(tcIdList);
			List<Item> items = itemRepository.findByTypeAndTeamContainersIn(Item.FEATURE, teamContainers);
			responseJson.put("teamContainers", teamContainers);
			responseJson.put("items", DragDropItemView.fromAll(items));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping("/boardTfsLinkTypes/{id}")	
    @ResponseBody
    public ResponseEntity<Object> getBoardTfsLinkTypes(@PathVariable("id") String id) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);
		AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
		Object tfsLinkTypesStr = tfsUtils.getRelationShipTypes(almAccount);
		if (tfsLinkTypesStr instanceof String) {
			TFSMeta tfsMeta = new TFSMeta();
			tfsMeta.setLinkTypes((String)tfsLinkTypesStr);
			if(PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				tfsMeta.setAlmAccount(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount());
			}
			responseJson.put("tfsMeta", tfsMeta);
		} else {
			BradevanJiraException vjException =  (BradevanJiraException)tfsLinkTypesStr;
			if(!(PropertyValidator.isValid(vjException.getCode()) && vjException.getCode().equals(200))) {
				responseJson.put("tfsALMErrorCode", vjException.getCode());
				responseJson.put("tfsALMErrorMessage", vjException.getAlmError());
			}
		}
	   return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
	
	@RequestMapping("/items/{id}")	
    @ResponseBody
    public  ResponseEntity<Object>  getBoardItemsCall(@PathVariable("id") String id,HttpServletRequest request) {
		try{
			HashMap<String, Object> responseJson = getBoardItems1(id, request.getParameter("sortOpt"));
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			 
		 }catch(Exception e){
			 return new ResponseEntity<Object>(new HashMap<String, Object>(), HttpStatus.BAD_REQUEST);
		 }
	}

	/**
	 * Smart Freshen endpoint.
	 *
	 * Reconciles the board's Items against the ALM tracker (TFS or JIRA) through the
	 * matching freshen service.
	 *
	 * Returns a {@link FreshenSummaryDTO} describing what happened. The endpoint never
	 * throws to the caller; failures are reported via the {@code status} field
	 * ({@code "not-found"} or {@code "error"}) with HTTP 200.
	 *
	 * <p><b>Tenant gate</b> &mdash; the board is only freshened when its tenant matches
	 * the caller's tenant from the Spring Security context; otherwise the response has
	 * {@code status="not-found"}, the same as for a missing board.
	 *
	 * @param boardId           Mongo id of the SessionBoard to freshen.
	 * @param force             Forces the freshen; only honoured for admins.
	 * @param minIntervalMsOverride  Optional override of the per-call min-interval; only
	 *                          honoured for admins and clamped into range.
	 * @param fullReconcileMsOverride Optional override of the per-call full-reconcile
	 *                          window; only honoured for admins and clamped into range.
	 */
	@RequestMapping(value = "/freshen/{boardId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<FreshenSummaryDTO> freshenBoardCall(
			@PathVariable("boardId") String boardId,
			@RequestParam(value = "force", required = false, defaultValue = "false") boolean force,
			@RequestParam(value = "minIntervalMs", required = false) Long minIntervalMsOverride,
			@RequestParam(value = "fullReconcileMs", required = false) Long fullReconcileMsOverride,
			HttpServletRequest request) {
		LOGGER.debug("[SmartFreshen] HTTP hit /pi/freshen/{} force={} minIntervalMs={} fullReconcileMs={}",
			boardId, force, minIntervalMsOverride, fullReconcileMsOverride);
		try {
			// Overrides only apply for admins of the current company.
			boolean isAdmin = isAdminRequest(request);
			boolean effectiveForce = force && isAdmin;
			Long effectiveMinInterval = clampFreshenOverride(minIntervalMsOverride, isAdmin);
			Long effectiveFullReconcile = clampFreshenOverride(fullReconcileMsOverride, isAdmin);

			// Tenant gate using UserContextUtil, then the same not-found shape.
			SessionBoard board = loadBoardForCurrentTenant(boardId);
			if (board == null) {
				FreshenSummaryDTO notFound = new FreshenSummaryDTO();
				notFound.setBoardId(boardId);
				notFound.setStatus("not-found");
				return new ResponseEntity<FreshenSummaryDTO>(notFound, HttpStatus.OK);
			}
			// Branch on ALM kind.
			boolean isTfs = (board.getSession() != null)
				&& (board.getSession().getTfsAlmConfigurations() != null);
			FreshenSummaryDTO summary = isTfs
				? tfsSmartFreshenService.freshenBoard(boardId, effectiveForce, effectiveMinInterval, effectiveFullReconcile)
				: jiraSmartFreshenService.freshenBoard(boardId, effectiveForce, effectiveMinInterval, effectiveFullReconcile);
			LOGGER.debug("[SmartFreshen] HTTP result /pi/freshen/{} -> alm={} status={} checked={} updated={} durationMs={}",
				boardId, isTfs ? "tfs" : "jira", summary.getStatus(), summary.getChecked(), summary.getUpdated(), summary.getDurationMs());
			return new ResponseEntity<FreshenSummaryDTO>(summary, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.warn("freshenBoardCall: failed for {}: {}", boardId, e.getMessage(), e);
			FreshenSummaryDTO err = new FreshenSummaryDTO();
			err.setBoardId(boardId);
			err.setStatus("error");
			// HTTP 200 with a structured error body.
			return new ResponseEntity<FreshenSummaryDTO>(err, HttpStatus.OK);
		}
	}

	/**
	 * Feature-scoped child freshen endpoint.
	 *
	 * <p>Given a board, the Feature's key and the caller's currently-known child keys,
	 * returns a {@link ChildFreshenSummaryDTO} produced by the matching child freshen
	 * service.
	 *
	 * <p><b>Tenant gate</b>: identical to {@link #freshenBoardCall} &mdash; refuses with
	 * {@code not-found} (HTTP 200 + structured body) on a missing board or a tenant
	 * mismatch.
	 *
	 * <p><b>ALM scope</b>: dispatches to {@link TfsChildFreshenService} when the
	 * board's session has TFS configured, otherwise to the JIRA service.
	 *
	 * @param boardId     Mongo id of the SessionBoard whose ALM owns the Feature.
	 * @param featureKey  Key of the Feature.
	 * @param force       Passed on to the child freshen service.
	 * @param minIntervalMsOverride Per-call override of the min-interval; only honoured
	 *                    for admins and clamped into range.
	 * @param payload     JSON body holding {@code knownChildJiraKeys}.
	 */
	@RequestMapping(value = "/{boardId}/feature/{featureKey}/check-children", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<ChildFreshenSummaryDTO> checkFeatureChildrenCall(
			@PathVariable("boardId") String boardId,
			@PathVariable("featureKey") String featureKey,
			@RequestParam(value = "force", required = false, defaultValue = "false") boolean force,
			@RequestParam(value = "minIntervalMs", required = false) Long minIntervalMsOverride,
			@RequestBody(required = false) HashMap<String, Object> payload,
			HttpServletRequest request) {
		LOGGER.debug("[ChildFreshen] HTTP hit /pi/{}/feature/{}/check-children force={} minIntervalMs={}",
			boardId, featureKey, force, minIntervalMsOverride);
		try {
			// Admin-only min-interval override.
			boolean isAdmin = isAdminRequest(request);
			Long effectiveMinInterval = clampFreshenOverride(minIntervalMsOverride, isAdmin);

			// Sanitize the caller's known-child-keys payload — non-String / blank
			// entries silently dropped so a malformed body cannot crash the engine.
			List<String> knownChildKeys = sanitizeKnownChildKeys(
				payload == null ? null : payload.get("knownChildJiraKeys"));

			SessionBoard board = loadBoardForCurrentTenant(boardId);
			if (board == null) {
				ChildFreshenSummaryDTO notFound = new ChildFreshenSummaryDTO();
				notFound.setFeatureKey(featureKey);
				notFound.setStatus("not-found");
				return new ResponseEntity<ChildFreshenSummaryDTO>(notFound, HttpStatus.OK);
			}
			// Dispatch by ALM kind.
			boolean isTfs = (board.getSession() != null)
				&& (board.getSession().getTfsAlmConfigurations() != null);
			ChildFreshenSummaryDTO summary = isTfs
				? tfsChildFreshenService.checkFeatureChildren(boardId, featureKey, knownChildKeys, force, effectiveMinInterval)
				: jiraChildFreshenService.checkFeatureChildren(boardId, featureKey, knownChildKeys, force, effectiveMinInterval);
			LOGGER.debug("[ChildFreshen] HTTP result boardId={} featureKey={} alm={} status={} imported={} durationMs={}",
				boardId, featureKey, isTfs ? "tfs" : "jira", summary.getStatus(),
				summary.getImportedKeys() == null ? 0 : summary.getImportedKeys().size(),
				summary.getDurationMs());
			return new ResponseEntity<ChildFreshenSummaryDTO>(summary, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.warn("checkFeatureChildrenCall: failed for {}/{}: {}", boardId, featureKey, e.getMessage(), e);
			ChildFreshenSummaryDTO err = new ChildFreshenSummaryDTO();
			err.setFeatureKey(featureKey);
			err.setStatus("error");
			return new ResponseEntity<ChildFreshenSummaryDTO>(err, HttpStatus.OK);
		}
	}

	/**
	 * Keeps only the non-blank String entries of a caller-supplied
	 * {@code knownChildJiraKeys} list, capped at 5 000 entries. Truncation is
	 * logged at WARN.
	 */
	private List<String> sanitizeKnownChildKeys(Object raw) {
		if (!(raw instanceof List)) return Collections.emptyList();
		List<?> rawList = (List<?>) raw;
		List<String> keys = new ArrayList<String>(Math.min(rawList.size(), 5000));
		for (Object o : rawList) {
			if (keys.size() >= 5000) {
				LOGGER.warn("sanitizeKnownChildKeys: list truncated at {} entries (got {})",
					5000, rawList.size());
				break;
			}
			if (o instanceof String && PropertyValidator.isValid((String) o)) {
				keys.add((String) o);
			}
		}
		return keys;
	}

	/**
	 * Drop a {@code minIntervalMs} / {@code fullReconcileMs} override when the caller
	 * isn't permitted to bypass the default throttle, OR clamp it into a sane range
	 * for the caller that <em>is</em> (10 s minimum, 24 h maximum).
	 */
	private Long clampFreshenOverride(Long override, boolean adminAllowed) {
		if (override == null) return null;
		if (!adminAllowed) return null;
		long v = override.longValue();
		if (v < 10_000L) v = 10_000L;
		if (v > 86_400_000L) v = 86_400_000L;
		return Long.valueOf(v);
	}

	/**
	 * Best-effort current-tenant lookup. Returns {@code null} when no user context
	 * or current company is available, or when the lookup fails.
	 */
	private String currentUserTenant() {
		try {
			SecureUser secureUser = UserContextUtil.getUserContext();
			if (secureUser == null) return null;
			Company c = secureUser.getCurrentCompany();
			return c == null ? null : c.getTenant();
		} catch (Exception ignore) {
			return null;
		}
	}

	/**
	 * Tenant-isolated board loader. Returns {@code null} for any of:
	 * <ul>
	 *   <li>missing / invalid {@code boardId}</li>
	 *   <li>missing tenant in the caller's security context</li>
	 *   <li>board lookup failing or board not found in Mongo</li>
	 *   <li>board's tenant does not match caller's tenant</li>
	 * </ul>
	 *
	 * <p>The freshen endpoints answer all of these cases with {@code status="not-found"}.
	 */
	private SessionBoard loadBoardForCurrentTenant(String boardId) {
		if (!PropertyValidator.isValid(boardId)) return null;
		String currentTenant = currentUserTenant();
		if (!PropertyValidator.isValid(currentTenant)) {
			LOGGER.warn("loadBoardForCurrentTenant: no tenant in security context for boardId={}", boardId);
			return null;
		}
		SessionBoard board;
		try {
			board = sessionBoardRepository.findOne(boardId);
		} catch (Exception lookupEx) {
			LOGGER.warn("loadBoardForCurrentTenant: lookup failed for boardId={}: {}", boardId, lookupEx.getMessage());
			return null;
		}
		if (board == null) return null;
		if (!currentTenant.equals(board.getTenant())) {
			LOGGER.warn("loadBoardForCurrentTenant: tenant mismatch on boardId={} — refusing access "
				+ "(board belongs to a different tenant)", boardId);
			return null;
		}
		return board;
	}

	/**
	 * Returns true only when the caller is admin of the current company.
	 *
	 * <p>The decision rests on the Spring Security user context alone; the
	 * {@code request} parameter is not read.
	 */
	private boolean isAdminRequest(HttpServletRequest request) {
		try {
			SecureUser u = UserContextUtil.getUserContext();
			if (u == null) return false;
			User loggedInUser = u.getLoggedInUser();
			String currentCompanyId = u.getCurrentCompanyId();
			if (loggedInUser == null || !PropertyValidator.isValid(currentCompanyId) || loggedInUser.getUserCompanies() == null) {
				return false;
			}
			for (UserCompany uc : loggedInUser.getUserCompanies()) {
				if (uc != null && uc.getCompany() != null && currentCompanyId.equals(uc.getCompany().getId())) {
					return Boolean.TRUE.equals(uc.getIsAdmin());
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	@RequestMapping(value="/{type}items", method=RequestMethod.POST)	
    @ResponseBody
    public  ResponseEntity<Object>  loadBoardItemsCall(@PathVariable("type") String type, @RequestBody HashMap<String, Object> payload) {
		
		String polling = (String) payload.get("polling");
		
		if (PropertyValidator.isValid(type) && type.indexOf("planned") > -1) {
			
			if(PropertyValidator.isValid(polling)) {
				
				Thread thread = new Thread(new Runnable() {
					
			        // run() method contains the code that is executed by the thread.
			        public void run() {
			            getBoardItems2((String) payload.get("boardId"), null, type, polling);
			        }
			    });
				thread.start(); //Now the heavy getBoardItems2() will be executed in a separate thread and thereby the user don't get blocked.
				
				return new ResponseEntity<Object>(new HashMap<String, Object>(), HttpStatus.OK);
			} else {
				return new ResponseEntity<Object>(getBoardItems2((String) payload.get("boardId"), null, type, polling), HttpStatus.OK);
			}
			
		} else {
			
			if(PropertyValidator.isValid(polling)) {
				
				Thread thread = new Thread(new Runnable() {
					
			        // run() method contains the code that is executed by the thread.
			        public void run() {
			        	getBoardItems3(polling, payload);
			        }
			    });
				thread.start(); //Now the heavy getBoardItems3() will be executed in a separate thread and thereby the user don't get blocked.
				
				return new ResponseEntity<Object>(new HashMap<String, Object>(), HttpStatus.OK);
			} else {
				return new ResponseEntity<Object>(getBoardItems3(polling, payload), HttpStatus.OK);
			}
		}
	}
	
	public  HashMap<String, Object> getBoardItems(String sessionBoardId) {
		List<SessionBoard> sessionBoards = new ArrayList<>();
		SessionBoard board = new SessionBoard(sessionBoardId);
		sessionBoards.add(board);
		List<Item> bos = itemRepository.findBySessionBoardsInOrderBySequence(sessionBoards);
		List<Item> boardItems =  new ArrayList<Item>();

		Map<String, Item> parentItems = new HashMap<String, Item>();
		Map<String, List<Item>> childItemsByParentId = new HashMap<String, List<Item>>();
		
		if(PropertyValidator.isValid(bos)){
			for(Item it:bos){
				Item item = transform(it);
		    	if (PropertyValidator.isValid(item.getParent())) {
		    		
		    		if (!childItemsByParentId.containsKey(item.getParent().getId())) {
		    			childItemsByParentId.put(item.getParent().getId(), new ArrayList<Item>());
		    		}
		    		childItemsByParentId.get(item.getParent().getId()).add(item);
		    		
		    		continue;
		    	}
		    	item.setSubItems(new ArrayList<Item>());
		    	parentItems.put(item.getId(), item);
		    	boardItems.add(item);
		    }
		}
		
		for (String parentId : childItemsByParentId.keySet()) {
			if (parentItems.containsKey(parentId)) {
				parentItems.get(parentId).getSubItems().addAll(childItemsByParentId.get(parentId));
			}
		}
	   
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("items",  boardItems);
	    return responseJson;
	}
	
	
}
