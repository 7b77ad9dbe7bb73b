/*
 * Serves risk registers and their risks: linking registers to workspaces and solution boards,
 * saving registers, bulk and inline risk edits, and an import that turns rows of named cells into
 * risks. The import runs as a pipeline. It validates the register and matrix, then gathers every
 * email, status and item key from all rows and resolves them with a few batch queries into a
 * dependencies object. It then builds, numbers and saves risks in batches of ten while writing
 * progress records under the request id, and afterwards links items, sets app URLs and raises the
 * register's last risk index. Pushes to Jira or TFS run on threads started per risk or per edit,
 * so callers return before the ALM work ends, and errors in those threads are logged or recorded
 * on the risk rather than thrown to the caller.
 */
package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraStatus;
import com.bradevan.safe.alm.jira.bo.JiraTransition;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.dto.RiskImportDataExtractDTO;
import com.bradevan.safe.dto.RiskImportDependenciesDTO;
import com.bradevan.safe.dto.RiskImportResultDTO;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.JiraAttributes;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskLevel;
import com.bradevan.safe.persistence.entity.RiskMatrix;
import com.bradevan.safe.persistence.entity.RiskMatrixCoordinate;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAttributes;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.ConfigAndMappingRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskImpactRepository;
import com.bradevan.safe.persistence.repository.RiskMatrixRepository;
import com.bradevan.safe.persistence.repository.RiskProbabilityRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * Registered as the bean named RiskRegisterService; all collaborators are field-injected, and the
 * background threads started below use these same injected instances.
 */
@Component("RiskRegisterService")
public class RiskRegisterServiceImpl implements RiskRegisterService {

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private RiskRegisterRepository riskRegisterRepository;
	
	@Autowired
	private RiskProbabilityRepository riskProbabilityRepository;

	@Autowired
	private RiskImpactRepository riskImpactRepository;
	
	@Autowired
	private StatusRepository statusRepository;
	
	@Autowired
	private RiskMatrixRepository riskMatrixRepository;
	
	/**
	 * Supplies the lock checks and releases used by saveBulkRisks, along with the hand-written
	 * queries and updates called throughout this class.
	 */
	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;
	
	@Autowired
	private RiskRepository riskRepository;
	
	@Autowired
	private ConversationRepository conversationRepository;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);
	
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	/**
	 * Performs the TFS pushes and TFS link creation, both for bulk and inline edits and for the
	 * import threads.
	 */
	@Autowired
	private TFSRiskService tfsRiskService;
	
	@Autowired
	private ConfigAndMappingRepository configAndMappingRepository;
	
	@Autowired
	private PlanService planService;
	
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	private WatcherRepository watcherRepository;
	
	@Autowired
	private TFSProjectRepository tfsProjectRepository;
	
	/**
	 * Used directly for the raw item query in batchFetchLinkedItems, where a field projection and
	 * matches on DBRef $id paths are built by hand.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;
	
	/**
	 * Passed to MongoSyncUtils when a Jira project's issue types are stored in GridFS instead of
	 * inline.
	 */
	@Autowired
	private AppConfig.MongoConfig mongoConfig;
	
	@Autowired
	private AlmErrorRepository almErrorRepository;
	
	/**
	 * Performs the Jira REST writes made here: issue create and update, status transitions and
	 * issue links.
	 */
	@Autowired
	private ExportUtil exportUtil;
	
	/**
	 * Supplies the Jira reads used by updateJiraStatus: fetching an issue and listing its
	 * transitions.
	 */
	@Autowired
	private ALMSyncService almSyncService;
	
	
	/**
	 * Looks up the workspace by id or key, trying the same string for both, and returns its
	 * registers under "registers". Only archived registers are kept when archive is true, and only
	 * live ones otherwise. The archive flag is unboxed, so it must not be null. When the workspace
	 * or its register list is missing, the map comes back empty, with no "registers" key.
	 */
	@Override
	public Map<String, Object> getLinkedWithOrgRegisters(String id, Boolean archive) throws Exception {
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(id, id);
		Map<String, Object> result = new HashMap<String, Object>();
		List<RiskRegister> registers = new ArrayList<RiskRegister>();
		if (PropertyValidator.isValid(workSpace) && PropertyValidator.isValid(workSpace.getRiskRegisters())) {
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();

			for (RiskRegister register : workSpace.getRiskRegisters()) {
				if (PropertyValidator.isValid(register.getFavoriteOfUsers())) {
					// Marks each register as a favourite of the caller when the caller's id is in
					// favoriteOfUsers. The flag is set on the workspace's register objects before
					// filtering, so every returned register carries it.
					int index = register.getFavoriteOfUsers().indexOf(loggedInUser.getId());
					if (index > -1)
						register.setFavoriteOfCurrentUser(true);
					else
						register.setFavoriteOfCurrentUser(false);
				} else {
					register.setFavoriteOfCurrentUser(false);
				}

				// Equivalent to archive == register.isArchive(): archive=false keeps only
				// registers whose archive flag is false.
				if ((archive && register.isArchive()) || (!archive && !register.isArchive()))
					registers.add(register);
			}
			result.put("registers", registers);

		}

		return result;
	}
	
	/**
	 * Saves a register and returns it with its risk matrix, status and owner name filled in. For
	 * an existing id the stored copy must exist, because its fields are read without a null check.
	 */
	@Override
	public RiskRegister saveRiskRegister(RiskRegister riskRegister) throws Exception {
		RiskRegister updatedRiskRegister = null;
		if(riskRegister.getId()!=null) {
			RiskRegister savedRiskRegister = riskRegisterRepository.findOne(riskRegister.getId());
			// lastRiskIndex, the watchers and the probability and impact lists are always taken
			// from the stored register, so whatever the request carries for them is discarded;
			// imports number new risks on from this same lastRiskIndex.
			Integer lastSavedRiskNumber = savedRiskRegister.getLastRiskIndex();
			riskRegister.setLastRiskIndex(lastSavedRiskNumber);
			riskRegister.setWatcherList(savedRiskRegister.getWatcherList());
			riskRegister.setProbabilityList(savedRiskRegister.getProbabilityList());
			riskRegister.setImpactList(savedRiskRegister.getImpactList());
		}
		// A new register starts with every probability and impact record as its lists.
		if(riskRegister.getId()==null) {
			riskRegister.setProbabilityList(riskProbabilityRepository.findAll());
			riskRegister.setImpactList(riskImpactRepository.findAll());
		}
		updatedRiskRegister = riskRegisterRepository.save(riskRegister);
		// The matrix and status are reloaded by id after saving so the caller gets full objects;
		// both must be set on the incoming register, or their ids cannot be read.
		RiskMatrix riskMatrix = riskMatrixRepository.findOne(riskRegister.getRiskMatrix().getId());
		updatedRiskRegister.setRiskMatrix(riskMatrix);
		updatedRiskRegister.setStatus(statusRepository.findOne(riskRegister.getStatus().getId()));
		// The owner name comes from the creator, falling back to the last updater; when no user
		// matches, it is left unset.
		String userName = updatedRiskRegister.getCreatedBy();
		if (userName == null)
			userName = updatedRiskRegister.getUpdatedBy();
		User owner = userRepository.findByUserName(userName);
		if (owner != null)
			updatedRiskRegister.setOwnerName(owner.getFullName());
		return updatedRiskRegister;
	}
	
	/**
	 * Appends the register to the workspace's list, creating the list first if it is missing, and
	 * returns the saved workspace under "workSpace". An unknown id yields an empty map.
	 */
	@Override
	public Map<String, Object> linkWithOrg(String id, RiskRegister riskRegister) throws Exception{
		Map<String, Object> result = new HashMap<String, Object>();
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(id, id);
		if (PropertyValidator.isValid(workSpace)) {
			if (!PropertyValidator.isValid(workSpace.getRiskRegisters()))
				workSpace.setRiskRegisters(new ArrayList<>());
			workSpace.getRiskRegisters().add(riskRegister);
			workSpace = workSpaceRepository.save(workSpace);
			result.put("workSpace", workSpace);
		}
		return result;
	}

	/**
	 * Attaches one register to many solution boards (type "sol") or collections (type "org"),
	 * matching the type case-insensitively; any other type does nothing. Every id must be a valid
	 * ObjectId hex string, because the ObjectId constructor throws otherwise. The parameter map is
	 * returned as it came in.
	 */
	@Override
	public Map<String, Object> linkGlobalRegister(Map param) throws Exception {
		List<String> ids = (List<String>) param.get("ids");
		String registerId = (String)param.get("riskRegisterId");
		RiskRegister riskRegister = riskRegisterRepository.findOne(registerId);
		String type = (String)param.get("type");
		List<ObjectId> ObjectIds = ids.stream().map(id -> new ObjectId(id)).collect(Collectors.toList());
		if(type.equalsIgnoreCase("sol"))
			customRepositoryImpl.updateRiskRegisterForSolutionBoards(ObjectIds, riskRegister);
		else if(type.equalsIgnoreCase("org"))
			customRepositoryImpl.updateRiskRegisterForCollections(ObjectIds, riskRegister);
		return param;
	}
	
	
	/**
	 * Applies one set of field changes to many risks, then saves and reports them in chunks. The
	 * lock is chosen by the first present id among session, risk register and solution board. The
	 * finally block releases the lock for the same id in the same order, so the lock taken and the
	 * lock released always match.
	 */
	@Override
	public void saveBulkRisks(Map map) throws Exception {
		
		Map fieldsMap 			= (Map) map.get("fieldsMap");
		String requestId 		= (String) map.get("requestId");
		String sessionId 		= (String)map.get("sessionId");
		String riskRegisterId 	= (String)map.get("riskRegisterId");
		String solutionBoardId 	= (String)map.get("solutionBoardId");
		ArrayList riskIds 		= (ArrayList)map.get("ids");
		
		
		// The lock check runs before the try, so if it throws, the finally block does not run and
		// this call releases no lock.
		if(PropertyValidator.isValid(sessionId))
			customRepositoryImpl.checkIfSessionLocked(sessionId, "Bulk save risk");
		else if(PropertyValidator.isValid(riskRegisterId))
			customRepositoryImpl.checkIfRiskRegisterLocked(riskRegisterId, "Bulk save risk", EnumKendis.RISK.getCode());
		else if(PropertyValidator.isValid(solutionBoardId))
			customRepositoryImpl.checkIfSolutionBoardLocked(solutionBoardId, "Bulk save risk", EnumKendis.RISK.getCode());
		
		try {
		List<Risk> risksToUpdate	= new ArrayList<Risk>(); 
		if(PropertyValidator.isValid(riskIds)) {
			risksToUpdate = riskRepository.findByIdIn(riskIds);
			updateRiskObjects(risksToUpdate, fieldsMap);			
		}
		// Risks are saved and reported five at a time: 12 risks give chunks at positions 0-4, 5-9
		// and 10-11. Each chunk is written as a non-final PushResponse that carries its own
		// updated count.
		int chunkSize = 5;
		// sending risks in batches
		if(PropertyValidator.isValid(risksToUpdate)) {
			for (int i = 0; i < risksToUpdate.size(); i += chunkSize) {
				int end = Math.min(i + chunkSize, risksToUpdate.size());
				// Reassigning chunk to the list returned by save makes the pushed JSON carry what
				// the repository returned, rather than the sublist view of risksToUpdate.
				List<Risk> chunk = risksToUpdate.subList(i, end);
				
				chunk = riskRepository.save(chunk);
	    		JSONObject pushJson	= new JSONObject();
				pushJson.put("risks", chunk);
				pushJson.put("updated", chunk.size());
				pushJson.put("metaMap", true);
				if(PropertyValidator.isValid(requestId))
					pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), false));
	    	}
		} 
		
		// A last record with the final flag set tells whoever reads requestId that the batch is
		// done. Without a requestId, no progress records are written at all.
		JSONObject pushJson	= new JSONObject();
		pushJson.put("completed", true);
		pushJson.put("metaMap", true);
		if(PropertyValidator.isValid(requestId))
			pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
		
		} finally {
		if(PropertyValidator.isValid(sessionId))
			customRepositoryImpl.removeSessionLock(sessionId);
		else if(PropertyValidator.isValid(riskRegisterId))
			customRepositoryImpl.removeRiskRegisterLock(riskRegisterId, EnumKendis.RISK.getCode());
		else if(PropertyValidator.isValid(solutionBoardId))
			customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.RISK.getCode());
		}
		
	}

	/**
	 * Copies each key present in fieldsMap onto every risk in memory. Saving is left to the
	 * caller, except for comment conversations, which are saved here, one per risk. Risks that
	 * already carry a TFS id are then pushed to TFS together on a new thread, and the register of
	 * the first such risk is used for all of them.
	 */
	public void updateRiskObjects(List<Risk> risks, Map fieldsMap ) throws Exception {
		// checking which values are available in fieldsMap and setting respective ones in each risk
		for (Risk risk : risks) {
			if (fieldsMap.containsKey("status")) {
				Map statusMap = (Map) fieldsMap.get("status");
				// The status is built from the map's id, category and title rather than loaded, so
				// it holds only those three values.
				Status status = new Status((String) statusMap.get("id"));
				status.setCategory((String) statusMap.get("category"));
				status.setTitle((String) statusMap.get("title"));
				risk.setStatus(status);
			}
			
			if (fieldsMap.containsKey("responsible")) {
				Map respMap = (Map) fieldsMap.get("responsible");
				// An empty or missing responsible map clears the responsible user; a non-empty one
				// sets a user that holds only the id.
				if(PropertyValidator.isValid(respMap) && !respMap.isEmpty()) {
					User resp = new User((String) respMap.get("id"));
					risk.setResponsible(resp);
				} else {
					risk.setResponsible(null);
				}
			}

			if (fieldsMap.containsKey("targetDate")) {
				// The pattern quotes Z, so it is matched as a literal and the time is read in the
				// JVM's default zone. A value that does not fit is logged and leaves that date
				// unchanged; raisedOn below is handled the same way.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				try {
					Date due = sdf.parse((String) fieldsMap.get("targetDate"));
					risk.setResolutionDate(due);
				} catch (ParseException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			
			
			if (fieldsMap.containsKey("raisedOn")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				try {
					Date raisedOn = sdf.parse((String) fieldsMap.get("raisedOn"));
					risk.setRaisedDate(raisedOn);
				} catch (ParseException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}

			// A comment becomes one saved Conversation per risk, authored by the current user, and
			// raises that risk's conversation count by one.
			if (fieldsMap.containsKey("comment")) {
				String text = (String) fieldsMap.get("comment");
				Conversation conv = new Conversation();
				conv.setText(text);
				User convoUser = new User(UserContextUtil.getUserContext().getLoggedInUser().getId());
				conv.setUser(convoUser);
				conv.setRisk(risk);
				conv = conversationRepository.save(conv);
				
				risk.setConversationCount(risk.getConversationCount()+1);
			}

			// Linked sessions, solution boards and collections are merged into the existing lists
			// by id rather than replacing them, so a bulk edit can only add links.
			if (fieldsMap.containsKey("linkedSessions")) {
				List<Map> existingLinkedSessions = risk.getLinkedPiBoards();
				if (existingLinkedSessions == null) {
					existingLinkedSessions = new ArrayList<>();
					risk.setLinkedPiBoards(existingLinkedSessions);
				}
				mergeListsWithoutDuplicates(existingLinkedSessions, (List<Map>) fieldsMap.get("linkedSessions"));
			}
			if (fieldsMap.containsKey("linkedSolutionBoards")) {
				List<Map> existingLinkedSolutionBoards = risk.getLinkedSolutionBoards();
				if (existingLinkedSolutionBoards == null) {
					existingLinkedSolutionBoards = new ArrayList<>();
					risk.setLinkedSolutionBoards(existingLinkedSolutionBoards);
				}
				mergeListsWithoutDuplicates(existingLinkedSolutionBoards,
						(List<Map>) fieldsMap.get("linkedSolutionBoards"));
			}
			if (fieldsMap.containsKey("linkedOrgCollections")) {
				List<Map> existingLinkedOrgCollections = risk.getLinkedOrgCollections();
				if (existingLinkedOrgCollections == null) {
					existingLinkedOrgCollections = new ArrayList<>();
					risk.setLinkedOrgCollections(existingLinkedOrgCollections);
				}
				mergeListsWithoutDuplicates(existingLinkedOrgCollections,
						(List<Map>) fieldsMap.get("linkedOrgCollections"));
			}
		}
		
		// Only risks that already have a TFS id are pushed, and the push starts after all field
		// changes so it sends the updated values.
		ArrayList<Risk> tfsRisks = new ArrayList<>();
		for(Risk risk : risks) {
			if(PropertyValidator.isValid(risk.getTfsAttributes()) && PropertyValidator.isValid(risk.getTfsAttributes().getTfsId())) {
				tfsRisks.add(risk);
			}
			
		}
		if(PropertyValidator.isValid(tfsRisks)) {
			RiskRegister riskRegister = tfsRisks.get(0).getRiskRegister();
			// The thread is not joined, so saveBulkRisks may save and report the risks before or
			// while the TFS push runs; failures there are only logged.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						HashMap<String, Object> parameters = new HashMap<>();
						tfsRiskService.saveMultipleRiskOnTFS(tfsRisks, riskRegister, parameters);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
				
			}).start();
		}
	
		
	}

	/**
	 * Adds each new map whose "id" is not already in existing, comparing with equals. Because
	 * existing grows during the loop, repeats inside newItems are dropped as well: existing
	 * [{id:a}] with new [{id:a},{id:b},{id:b}] becomes [{id:a},{id:b}]. A null newItems leaves
	 * existing as it was.
	 */
	private void mergeListsWithoutDuplicates(List<Map> existing, List<Map> newItems) {
		if (newItems != null) {
			for (Map newItem : newItems) {
				boolean exists = existing.stream()
						.anyMatch(existingItem -> existingItem.get("id").equals(newItem.get("id")));
				if (!exists) {
					existing.add(newItem);
				}
			}
		}
	}
	
	/**
	 * Persists the inline edit through the custom repository, then reloads the risk. If the risk
	 * is found, it is pushed on a new thread: to TFS when its register has a config id and the
	 * risk has a TFS id, and to Jira when the risk also has a Jira id and a metaMap was sent. The
	 * logged-in user is read here, on the request thread, and captured for the Jira push.
	 */
	@Override
	public void saveInlineRisk(Map map) throws Exception {
		
		customRepositoryImpl.inlineSaveRisk(map);
		
		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
		
		String riskId 		= (String)map.get("riskId");
		
		final Risk risk					= riskRepository.findOne(riskId);
		if(PropertyValidator.isValid(risk)) {
			HashMap<String, Object> metaMapJSON = null;
			final HashMap<String, Object> parameters = new HashMap<>();
			// metaMap arrives as a JSON string and is decoded into a map with Gson; when it is
			// absent, the Jira push is skipped.
			if(PropertyValidator.isValid(map.get("metaMap"))) {
				String metaMap 	= (String)map.get("metaMap");
				Gson g = new Gson();
			    
			    TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			    metaMapJSON = g.fromJson(metaMap, T.getType());
			}       
			Map<String, Object> metaMap = metaMapJSON;
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(PropertyValidator.isValid(risk.getRiskRegister())) {
						if(PropertyValidator.isValid(risk.getRiskRegister().getConfigId()) && risk.getTfsAttributes() != null && risk.getTfsAttributes().getTfsId() != null) {
							try {
								// The TFS push runs first and any exception from it is logged, so
								// the Jira push below still runs.
								parameters.put("update", true);
								 tfsRiskService.saveRiskOnTFS(risk, risk.getRiskRegister(), parameters);
							} catch (Exception e) {
								LOGGER.error(StringUtils.getTraceString(e));
							}
						}
						if (metaMap != null && PropertyValidator.isValid(risk.getRiskRegister().getConfigId()) && risk.getJiraAttributes() != null && risk.getJiraAttributes().getJiraId() != null) {
							ConfigAndMapping config = configAndMappingRepository.findOne(risk.getRiskRegister().getConfigId());
							planService.saveRiskInJira(risk, metaMap, config, loggedInUser);
						}
					}				
				}			
			}).start();
		}
	}
	
	@Override
	public void updateRiskRegisterLastUpdatedOnSavingRisk(String riskRegisterId, Date lastUpdated) {
		customRepositoryImpl.updateRiskRegisterLastUpdatedOnSavingRisk(riskRegisterId, lastUpdated);
	}

	/**
	 * Returns a failure map for a blank id or name without touching the database. Otherwise it
	 * trims the name before writing it and reports whether the repository updated a record. A
	 * database exception is logged and rethrown, so in that case the caller gets the exception
	 * rather than the map.
	 */
	@Override
	public Map<String, Object> updateRiskRegisterTitle(String riskRegisterId, String registerName) throws Exception {
		Map<String, Object> result = new HashMap<>();
		try {
			if(riskRegisterId == null || riskRegisterId.trim().isEmpty()) {
				result.put("success", false);
				result.put("message", "Risk Register ID cannot be empty");
				return result;
			}
			if(registerName == null || registerName.trim().isEmpty()) {
				result.put("success", false);
				result.put("message", "Register name cannot be empty");
				return result;
			}
			boolean updateSuccess = customRepositoryImpl.updateRiskRegisterTitle(riskRegisterId, registerName.trim());
			if(updateSuccess) {
				result.put("success", true);
				result.put("message", "Risk register title updated successfully");
				result.put("updatedName", registerName.trim());
			} else {
				result.put("success", false);
				result.put("message", "Risk Register not found or no changes were made");
			}
		} catch (Exception e) {
			LOGGER.error("Error in updateRiskRegisterTitle service method", e);
			result.put("success", false);
			result.put("message", "Database error: " + e.getMessage());
			throw e;
		}
	
		return result;
	}

	/**
	 * Builds two indexes keyed by risk register id. "solution" lists {id, title, name} for each
	 * solution board that links the register, and "collections" lists {id, title} for each
	 * collection. A register linked from two boards gets two entries in its list. Any exception is
	 * logged and leaves both keys out of the response, since both are put only after both loops
	 * finish.
	 */
	@Override
	public Map getLinkedCollectionsAndSolutionBoards() {
		Map response = new HashMap();
		try {
			// Maps of risk register ID to linked collections / solution boards
			Map collectionsMap = new HashMap();
			Map solutionMap = new HashMap();
			
			// Process solution boards
			List<SolutionBoard> solutionBoards = customRepositoryImpl.fetchSolutionBoardWithLinkedRiskRegisters();
			
			if(PropertyValidator.isValid(solutionBoards)) {
				for(SolutionBoard solutionBoard : solutionBoards) {
					if(PropertyValidator.isValid(solutionBoard.getRiskRegisters())) {
						for(RiskRegister riskRegister : solutionBoard.getRiskRegisters()) {
							String riskRegisterId = riskRegister.getId();
							
							// Create solution info object
							Map<String, Object> solutionInfo = new HashMap<>();
							solutionInfo.put("id", solutionBoard.getId());
							solutionInfo.put("title", solutionBoard.getTitle());
							solutionInfo.put("name", solutionBoard.getTitle());
							
							// Risk register ID to solution board info
							if (!solutionMap.containsKey(riskRegisterId)) {
								solutionMap.put(riskRegisterId, new ArrayList<>());
							}
							
							((List) solutionMap.get(riskRegisterId)).add(solutionInfo);
						}
					}
				}
			}
			
			// Process collections
			List<WorkSpace> collections = customRepositoryImpl.fetchCollectionListWithLinkedRiskRegisters();
			if(PropertyValidator.isValid(collections)) {
				// Collections with no type are dropped before indexing.
				collections.removeIf(obj -> obj.getType() == null);
				
				for(WorkSpace collection : collections) {
					if(PropertyValidator.isValid(collection.getRiskRegisters())) {
						for(RiskRegister riskRegister : collection.getRiskRegisters()) {
							String riskRegisterId = riskRegister.getId();
							
							// Create collection info object
							Map<String, Object> collectionInfo = new HashMap<>();
							collectionInfo.put("id", collection.getId());
							collectionInfo.put("title", collection.getTitle());
							
							// Risk register ID to collection info
							if (!collectionsMap.containsKey(riskRegisterId)) {
								collectionsMap.put(riskRegisterId, new ArrayList<>());
							}
							
							((List) collectionsMap.get(riskRegisterId)).add(collectionInfo);
						}
					}
				}
			}
			
			response.put("collections", collectionsMap);
			response.put("solution", solutionMap);
			
		} catch(Exception e) {
			LOGGER.error("Error in Fetching linked collection and sol boards", e);
		}
		
		return response;
	}
	
	/**
	 * Runs the import pipeline in a fixed order. Item linking needs the saved risk ids from step
	 * 4, and the app URLs and last risk index in step 6 need the numbers assigned there. An
	 * exception at any step is logged and rethrown. Risks saved in earlier batches stay saved,
	 * since nothing is rolled back.
	 */
	@Override
	public void importRisks(String riskRegisterId, List<Map<String, Object>> rows, String requestId) throws Exception {
		try {
	
		// Step 1: Validate inputs and fetch risk register
		validateImportInputs(riskRegisterId, rows);
		RiskRegister riskRegister = fetchAndValidateRiskRegister(riskRegisterId);
		RiskMatrix riskMatrix = riskRegister.getRiskMatrix();
		validateRiskMatrix(riskMatrix);

		// Step 2: Extract all data from rows
		RiskImportDataExtractDTO extract = extractDataFromRows(rows);

		// Step 3: Batch fetch all dependencies
		RiskImportDependenciesDTO deps = batchFetchDependencies(extract, riskMatrix, riskRegister);

		// Step 4: Process and save risks
		RiskImportResultDTO result = processAndSaveRisks(rows, riskRegister, riskMatrix, deps, requestId);

		// Step 5: Batch link items to risks
		batchLinkItemsToRisks(result.getRisksWithLinkedItems(), requestId);

		// Step 6: Perform final batch updates
		performFinalBatchUpdates(riskRegisterId, riskRegister, result.getRisksToUpdateAppUrl(), result.getCurrentRiskNumber());

		// Step 7: Send final completion progress update
		sendFinalCompletionUpdate(requestId, result.getProcessedCount(), 
				result.getSavedCount(), rows.size());
		
		//8. Updating last updated
		updateRiskRegisterLastUpdatedOnSavingRisk(riskRegisterId, new Date());

	} catch (Exception e) {
		LOGGER.error("=== Risk Import Failed === Error: {}", StringUtils.getTraceString(e));
		throw e;
	}
}

	/**
	 * Requires a register id and at least one row. A list whose rows are all null passes here and
	 * simply imports nothing.
	 */
	private void validateImportInputs(String riskRegisterId, List<Map<String, Object>> rows) throws Exception {
	if (!PropertyValidator.isValid(riskRegisterId)) {
		throw new Exception("Risk Register ID is required");
	}
	if (rows == null || rows.isEmpty()) {
		throw new Exception("No rows to import");
	}
}

	private RiskRegister fetchAndValidateRiskRegister(String riskRegisterId) throws Exception {
	RiskRegister riskRegister = riskRegisterRepository.readOneById(riskRegisterId);
	if (riskRegister == null) {
		throw new Exception("Risk Register not found: " + riskRegisterId);
	}
	return riskRegister;
}

	/**
	 * The matrix must have at least one risk level, because the default choice of probability and
	 * impact starts from the lowest level.
	 */
	private void validateRiskMatrix(RiskMatrix riskMatrix) throws Exception {
	if (riskMatrix == null || riskMatrix.getRiskLevelList() == null || riskMatrix.getRiskLevelList().isEmpty()) {
		throw new Exception("Risk Matrix not configured for this register");
	}
}

	/**
	 * Walks every row once to collect the distinct values that need lookups, so users, statuses
	 * and items can each be fetched with one query instead of one per row; null rows are skipped.
	 */
	private RiskImportDataExtractDTO extractDataFromRows(List<Map<String, Object>> rows) throws Exception {
	RiskImportDataExtractDTO extract = new RiskImportDataExtractDTO();
	
	for (Map<String, Object> row : rows) {
		if (row == null) continue;
		
		extractUserEmailsFromRow(row, extract.getAllUserEmails());
		extractStatusFromRow(row, extract.getAllStatusTitles());
		extractLinkedItemKeysFromRow(row, extract.getAllLinkedItemKeys());
	}
	
	return extract;
}

	/**
	 * Only values that contain "@" are collected, trimmed and lowercased. Other values never reach
	 * the user lookup, so rows carrying them end up with no responsible user.
	 */
	private void extractUserEmailsFromRow(Map<String, Object> row, Set<String> allUserEmails) throws Exception {
	Object responsible = row.get("Responsible");
	if (responsible != null) {
		String email = String.valueOf(responsible).trim();
		if (!email.isEmpty() && email.contains("@")) {
			allUserEmails.add(email.toLowerCase());
		}
	}
}

	private void extractStatusFromRow(Map<String, Object> row, Set<String> allStatusTitles) throws Exception {
	Object status = row.get("Status");
	if (status != null) {
		String statusTitle = String.valueOf(status).trim();
		if (!statusTitle.isEmpty()) {
			allStatusTitles.add(statusTitle);
		}
	}
}

	/**
	 * The cell is split on commas plus any following whitespace, so "K-1, K-2,K-3" yields three
	 * keys; empty pieces, such as one left by a trailing comma, are dropped.
	 */
	private void extractLinkedItemKeysFromRow(Map<String, Object> row, Set<String> allLinkedItemKeys) throws Exception {
	Object linkedItems = row.get("Linked Items");
	if (linkedItems != null) {
		String linkedItemsStr = String.valueOf(linkedItems).trim();
		if (!linkedItemsStr.isEmpty()) {
			String[] keys = linkedItemsStr.split(",\\s*");
			for (String key : keys) {
				String trimmedKey = key.trim();
				if (!trimmedKey.isEmpty()) {
					allLinkedItemKeys.add(trimmedKey);
				}
			}
		}
	}
}

	/**
	 * Fills the dependencies object that createRiskFromRow reads for every row. It holds users by
	 * lowercase email, the statuses, the matrix's probabilities and impacts, risk levels by
	 * lowercase title, linked items by key, and the logged-in user, who becomes each imported
	 * risk's watcher.
	 */
	private RiskImportDependenciesDTO batchFetchDependencies(RiskImportDataExtractDTO extract, RiskMatrix riskMatrix, 
			RiskRegister riskRegister) throws Exception {
	RiskImportDependenciesDTO deps = new RiskImportDependenciesDTO();
	
	// Batch fetch users
	deps.setUsersByEmail(batchFetchUsers(extract.getAllUserEmails()));
	
	// Batch fetch statuses
	batchFetchStatuses(riskRegister, deps);
	
	// Set probabilities and impacts
	deps.setProbabilities(riskMatrix.getProbabilities());
	deps.setImpacts(riskMatrix.getImpacts());
	
	// Build risk levels map
	deps.setRiskLevelsByTitle(buildRiskLevelsMap(riskMatrix));
	
	// Batch fetch items
	deps.setLinkedItemsByKey(batchFetchLinkedItems(extract.getAllLinkedItemKeys(), riskRegister));
	
	// Set logged in user
	deps.setLoggedInUser(UserContextUtil.getUserContext().getLoggedInUser());
	
	return deps;
}

	/**
	 * Map keys are lowercased to match the lowercased cell values used in
	 * findResponsibleUserFromRow; users without an email are left out.
	 */
	private Map<String, User> batchFetchUsers(Set<String> allUserEmails) throws Exception {
	Map<String, User> usersByEmail = new HashMap<>();
	if (allUserEmails.isEmpty()) {
		return usersByEmail;
	}
	List<User> users = userRepository.findBasicInfoByEmailIn(new ArrayList<>(allUserEmails));
	for (User user : users) {
		if (user.getEmail() != null) {
			usersByEmail.put(user.getEmail().toLowerCase(), user);
		}
	}
	return usersByEmail;
}

	/**
	 * Gathers candidate statuses from three sources: the register's workflow, sorted by its status
	 * sequence; the TFS project and risk item type in the register's ALM config; and the Jira
	 * projects of that config. From these it builds the title map used to match the Status cell, a
	 * Jira status cache keyed by project, issue type and status id, and the lists used for default
	 * selection.
	 */
	private void batchFetchStatuses(RiskRegister riskRegister, RiskImportDependenciesDTO deps) throws Exception {
	WorkFlow workFlow = riskRegister.getWorkflow();
	List<Status> kendisStatuses = new ArrayList<>();
	List<Status> tfsStatuses = new ArrayList<>();
	List<Status> jiraStatuses = new ArrayList<>();
	Map<String, Status> statusesByTitle = new HashMap<>();
	
	// Fetch Kendis statuses
	if (PropertyValidator.isValid(workFlow)) {
		kendisStatuses = statusRepository.findByWorkFlow(workFlow);
		if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
			kendisStatuses = KendisUtils.sortStatuses(kendisStatuses, workFlow.getStatusSequence());
		}
	}
	
	// Fetch TFS and Jira statuses
	if (PropertyValidator.isValid(riskRegister.getConfigId())) {
		ConfigAndMapping config = configAndMappingRepository.readOneById(riskRegister.getConfigId());
		if (PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getAlmAccount())) {
			String almId = config.getAlmAccount().getId();
			
			// Fetch TFS statuses
			if (PropertyValidator.isValid(config.getTfsProjectTfsId()) && 
				PropertyValidator.isValid(config.getRiskItemTypeName())) {
				tfsStatuses = statusRepository.findByTfsProjectIdAndAlmIdAndItemType(
					config.getTfsProjectTfsId(), almId, config.getRiskItemTypeName());
			}
			
			// Fetch Jira statuses
			if (PropertyValidator.isValid(config.getJiraProjects()) && !config.getJiraProjects().isEmpty()) {
				Set<String> jiraProjectKeys = new HashSet<>();
				for (Map<String, String> project : config.getJiraProjects()) {
					if (project != null && project.get("key") != null) {
						jiraProjectKeys.add(project.get("key"));
					}
				}
				if (!jiraProjectKeys.isEmpty()) {
					jiraStatuses = statusRepository.findByJiraProjKeyInAndAlmId(jiraProjectKeys, almId);
				}
			}
		}
	}
	
	// Build statuses map
	boolean isLinkedToJira = !jiraStatuses.isEmpty();
	
	// Add non-Jira statuses only if not linked to Jira
	if (!isLinkedToJira) {
		// Once any Jira status exists, this block is skipped, so a Status cell can only match Jira
		// titles. Workflow titles use a plain put, so when two statuses share a lowercase title
		// the later one in sequence order wins; TFS statuses only fill titles not already taken.
		for (Status status : kendisStatuses) {
			if (status.getTitle() != null) {
				String titleLower = status.getTitle().trim().toLowerCase();
				statusesByTitle.put(titleLower, status);
			}
		}
		
		for (Status status : tfsStatuses) {
			if (status.getTitle() != null) {
				String titleLower = status.getTitle().trim().toLowerCase();
				if (!statusesByTitle.containsKey(titleLower)) {
					statusesByTitle.put(titleLower, status);
				}
			}
		}
	}
	
	// Add Jira statuses whose titles are not taken yet
	List<String> jiraStatusTitlesAdded = new ArrayList<>();
	List<String> jiraStatusTitlesSkipped = new ArrayList<>();
	// Among Jira statuses, the first one met for each lowercase title wins; for example, "To Do"
	// from two projects maps to the first project's status.
	for (Status status : jiraStatuses) {
		if (status.getTitle() != null) {
			String titleLower = status.getTitle().trim().toLowerCase();
			if (!statusesByTitle.containsKey(titleLower)) {
				statusesByTitle.put(titleLower, status);
				jiraStatusTitlesAdded.add(status.getTitle());
			} else {
				jiraStatusTitlesSkipped.add(status.getTitle() + " (duplicate key: " + titleLower + ")");
			}
		}
	}
	
	// Cache Jira status lookups
	Map<String, Status> jiraStatusCache = new HashMap<>();
	int cachedCount = 0;
	if (jiraStatuses != null) {
		for (Status status : jiraStatuses) {
			if (PropertyValidator.isValid(status.getJiraProjKey()) && 
				PropertyValidator.isValid(status.getJiraIssueTypeId()) && 
				PropertyValidator.isValid(status.getJiraStatusId())) {
				// For example, project "ABC", issue type id "1" and status id "2" give "ABC_1_2",
				// the same form saveRiskInJiraBatch builds from a Jira response, so it can find
				// the status without a query.
				String cacheKey = status.getJiraProjKey() + "_" + status.getJiraIssueTypeId() + 
								  "_" + status.getJiraStatusId();
				jiraStatusCache.put(cacheKey, status);
				cachedCount++;
			}
		}
	}
	deps.setJiraStatusCache(jiraStatusCache);
	
	deps.setStatusesByTitle(statusesByTitle);
	// sortedStatuses is always the workflow list, even when it is empty and Jira or TFS statuses
	// exist. setStatus returns without setting a status when this list is empty.
	deps.setSortedStatuses(kendisStatuses);
	deps.setTfsStatuses(tfsStatuses);
}

	/**
	 * Keys are trimmed, lowercased titles; a level with the same key as an earlier one replaces
	 * it.
	 */
	private Map<String, RiskLevel> buildRiskLevelsMap(RiskMatrix riskMatrix) throws Exception {
	Map<String, RiskLevel> riskLevelsByTitle = new HashMap<>();
	for (RiskLevel level : riskMatrix.getRiskLevelList()) {
		if (level.getTitle() != null) {
			riskLevelsByTitle.put(level.getTitle().trim().toLowerCase(), level);
		}
	}
	return riskLevelsByTitle;
}

	/**
	 * Batch fetches linked items based on the risk register's associated session boards and solution boards
	 * Uses a single query with a minimal projection
	 */
	private Map<String, Item> batchFetchLinkedItems(Set<String> allLinkedItemKeys, RiskRegister riskRegister) throws Exception {
	// Returns items reachable through this register's boards, indexed under several keys: the raw
	// ObjectId string and the uppercased Jira key, TFS id and Kendis key. Only items on a session
	// board or solution board linked to the register are found, so a key in the sheet for an item
	// elsewhere resolves to nothing.
	Map<String, Item> linkedItemsByKey = new HashMap<>();
	if (allLinkedItemKeys == null || allLinkedItemKeys.isEmpty()) {
		return linkedItemsByKey;
	}
	
	// Early validation: check if risk register has any linked boards
	// Reference MongoDB collection structure: item.sessionBoards is an array of references
	List<ObjectId> sessionBoardIds = getLinkedSessionBoardIds(riskRegister);
	List<ObjectId> solutionBoardIds = getLinkedSolutionBoardIds(riskRegister);
	
	// If no boards are linked, skip query entirely
	if (sessionBoardIds.isEmpty() && solutionBoardIds.isEmpty()) {
		LOGGER.warn("No linked session boards or solution boards found for risk register: {}. No items can be linked.", 
				 riskRegister.getId());
		return linkedItemsByKey;
	}
	
	// Convert Set to List for MongoDB query
	List<String> keyList = new ArrayList<>(allLinkedItemKeys);
	
	DBCursor cursor = null;
	try {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		
		// Separate IDs into ObjectIds and string keys (Jira/TFS/Kendis keys)
		List<String> objectIds = new ArrayList<>();
		List<String> stringKeys = new ArrayList<>();
		
		// A key that is a valid ObjectId is matched only against _id. Every other key is
		// uppercased and tried against jiraKey, tfsId and kendisKey, so "abc-12" is searched as
		// "ABC-12".
		for (String key : keyList) {
			if (ObjectId.isValid(key)) {
				objectIds.add(key);
			} else {
				stringKeys.add(key.toUpperCase());
			}
		}
		
		// The final filter is (any key match) AND (on one of the boards) AND tenant AND not
		// archived. andConditions always holds the tenant clause, so the $and is always set.
		BasicDBObject queryObject = new BasicDBObject();
		List<BasicDBObject> andConditions = new ArrayList<>();
		
		// Build OR conditions for different key types
		List<BasicDBObject> keyOrConditions = new ArrayList<>();
		
		if (!stringKeys.isEmpty()) {
			keyOrConditions.add(new BasicDBObject("jiraKey", new BasicDBObject("$in", stringKeys)));
			keyOrConditions.add(new BasicDBObject("tfsId", new BasicDBObject("$in", stringKeys)));
			keyOrConditions.add(new BasicDBObject("kendisKey", new BasicDBObject("$in", stringKeys)));
		}
		
		if (!objectIds.isEmpty()) {
			List<ObjectId> objectIdList = new ArrayList<>();
			for (String id : objectIds) {
				objectIdList.add(new ObjectId(id));
			}
			keyOrConditions.add(new BasicDBObject("_id", new BasicDBObject("$in", objectIdList)));
		}
		
		if (!keyOrConditions.isEmpty()) {
			andConditions.add(new BasicDBObject("$or", keyOrConditions));
		}
		
		// Build OR conditions for session boards and solution boards
		List<BasicDBObject> boardOrConditions = new ArrayList<>();
		
		if (!sessionBoardIds.isEmpty()) {
			// Match items where sessionBoards.$id is in the list of session board IDs
			boardOrConditions.add(new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", sessionBoardIds)));
		}
		
		if (!solutionBoardIds.isEmpty()) {
			// Match items where solutionBoard.$id is in the list of solution board IDs
			boardOrConditions.add(new BasicDBObject("solutionBoard.$id", new BasicDBObject("$in", solutionBoardIds)));
		}
		
		// Add board conditions to AND conditions
		if (!boardOrConditions.isEmpty()) {
			andConditions.add(new BasicDBObject("$or", boardOrConditions));
		}
		
		andConditions.add(new BasicDBObject("tenant", tenant));
		andConditions.add(new BasicDBObject("archive", new BasicDBObject("$ne", true)));
		
		if (!andConditions.isEmpty()) {
			queryObject.put("$and", andConditions);
		}
		
		// Fetch only the fields needed for linking
		BasicDBObject projection = new BasicDBObject();
		projection.put("_id", 1);
		projection.put("jiraKey", 1);
		projection.put("tfsId", 1);
		projection.put("tfsURL", 1);
		projection.put("kendisKey", 1);
		
		// The cursor is closed in the finally block on success and failure alike.
		cursor = mongoTemplate.getCollection("item").find(queryObject, projection);
		
		int foundCount = 0;
		while (cursor.hasNext()) {
			DBObject raw = cursor.next();
			
			// Only the projected fields are copied into a fresh Item, which is all setLinkedItems
			// needs to turn keys into ids.
			Item item = new Item();
			
			if (raw.get("_id") != null) {
				item.setId(raw.get("_id").toString());
			}
			if (raw.get("jiraKey") != null) {
				item.setJiraKey(raw.get("jiraKey").toString());
			}
			if (raw.get("tfsId") != null) {
				item.setTfsId(raw.get("tfsId").toString());
			}
			if (raw.get("tfsURL") != null) {
				item.setTfsURL(raw.get("tfsURL").toString());
			}
			if (raw.get("kendisKey") != null) {
				item.setKendisKey(raw.get("kendisKey").toString());
			}
			
			// Add to map using both ID and key for lookup
			if (item.getId() != null) {
				// One item may sit under up to four keys. setLinkedItems tries the uppercased cell
				// key first and the key as written second.
				linkedItemsByKey.put(item.getId(), item);
			}
			if (item.getJiraKey() != null) {
				linkedItemsByKey.put(item.getJiraKey().trim().toUpperCase(), item);
			}
			if (item.getTfsId() != null) {
				linkedItemsByKey.put(item.getTfsId().trim().toUpperCase(), item);
			}
			if (item.getKendisKey() != null) {
				linkedItemsByKey.put(item.getKendisKey().trim().toUpperCase(), item);
			}
			foundCount++;
		}
		
	} catch (Exception e) {
		LOGGER.error("Error batch fetching linked items: {}", StringUtils.getTraceString(e));
		throw e;
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	
	return linkedItemsByKey;
}

	/**
	 * Gets the active session board IDs linked to the risk register
	 * Uses riskRegister's linkedSessions (IDs) and their activeSessionBoard
	 */
	private List<ObjectId> getLinkedSessionBoardIds(RiskRegister riskRegister) throws Exception {
	// Uses the register's own linkedSessions when present and otherwise queries sessions that
	// reference the register. Each session contributes its active session board id; ids that are
	// not valid ObjectIds are logged and skipped.
	List<ObjectId> sessionBoardIds = new ArrayList<>();
	
	if (riskRegister == null || riskRegister.getId() == null) {
		return sessionBoardIds;
	}
	
	try {
		// Get linked sessions from risk register
		List<Session> linkedSessions = riskRegister.getLinkedSessions();
		
		// If linkedSessions is empty, fall back to querying sessions by risk register
		if (!PropertyValidator.isValid(linkedSessions)) {
			linkedSessions = customRepositoryImpl.findSessionsByRiskRegisterId(riskRegister.getId());
		}
		
		if (!PropertyValidator.isValid(linkedSessions)) {
			return sessionBoardIds;
		}
		
		// Extract activeSessionBoard IDs from those sessions
		for (Session session : linkedSessions) {
			if (session != null && session.getActiveSessionBoard() != null && 
				!session.getActiveSessionBoard().trim().isEmpty()) {
				try {
					ObjectId sessionBoardId = new ObjectId(session.getActiveSessionBoard());
					sessionBoardIds.add(sessionBoardId);
				} catch (IllegalArgumentException e) {
					LOGGER.warn("Invalid activeSessionBoard ID for session {}: {}", session.getId(), session.getActiveSessionBoard());
				}
			}
		}
		
	} catch (Exception e) {
		LOGGER.error("Error fetching linked session boards for risk register {}: {}", 
				 riskRegister.getId(), StringUtils.getTraceString(e));
		throw e;
	}
	
	return sessionBoardIds;
}

	/**
	 * Gets the solution board IDs linked to the risk register
	 */
	private List<ObjectId> getLinkedSolutionBoardIds(RiskRegister riskRegister) throws Exception {
	// Queries boards that reference the register on every call, since this method reads no list
	// from the register itself. Invalid ids are logged and skipped.
	List<ObjectId> solutionBoardIds = new ArrayList<>();
	
	if (riskRegister == null || riskRegister.getId() == null) {
		return solutionBoardIds;
	}
	
	try {
		// Query solution boards directly using CustomRepositoryImpl
		List<SolutionBoard> linkedSolutionBoards = customRepositoryImpl.findSolutionBoardsByRiskRegisterId(riskRegister.getId());
		
		if (!PropertyValidator.isValid(linkedSolutionBoards)) {
			return solutionBoardIds;
		}
		
		// Extract solution board IDs
		for (SolutionBoard solutionBoard : linkedSolutionBoards) {
			if (solutionBoard != null && solutionBoard.getId() != null) {
				try {
					ObjectId solutionBoardId = new ObjectId(solutionBoard.getId());
					solutionBoardIds.add(solutionBoardId);
				} catch (IllegalArgumentException e) {
					LOGGER.warn("Invalid solution board ID: {}", solutionBoard.getId());
				}
			}
		}
		
	} catch (Exception e) {
		LOGGER.error("Error fetching linked solution boards for risk register {}: {}", 
				 riskRegister.getId(), StringUtils.getTraceString(e));
		throw e;
	}
	
	return solutionBoardIds;
}

	/**
	 * Turns rows into risks, numbering them on from the register's last risk index and saving them
	 * in batches of ten. Rows that are null or have a blank Risk Title are skipped but still count
	 * in totalRows, so progress is measured against the full sheet: 20 rows with 5 blank titles
	 * end at 15/20, or 75%. Each saved risk gets a progress record and is queued for its app URL
	 * and item linking. When the register has an ALM config, each saved risk is also pushed on its
	 * own thread.
	 */
	private RiskImportResultDTO processAndSaveRisks(List<Map<String, Object>> rows, RiskRegister riskRegister, 
			RiskMatrix riskMatrix, RiskImportDependenciesDTO deps, String requestId) throws Exception {
	RiskImportResultDTO result = new RiskImportResultDTO();
	int totalRows = rows.size();
	Integer currentRiskNumber = riskRegister.getLastRiskIndex();
	if (currentRiskNumber == null) {
		currentRiskNumber = 0;
	}
	result.setCurrentRiskNumber(currentRiskNumber);
	
	// Pre-fetch config and ALM-related data only if ALM sync is needed
	ConfigAndMapping almConfig = null;
	TFSProject tfsProject = null;
	Map<String, List<Map<String, Object>>> jiraIssueTypesByProject = new HashMap<>();
	
	// ALM data used by every push is loaded once here: for an account whose type is not "jira",
	// the TFS project; for Jira, the parsed issue types of every configured project, keyed by
	// project key.
	if (PropertyValidator.isValid(riskRegister.getConfigId())) {
		almConfig = configAndMappingRepository.readOneById(riskRegister.getConfigId());
		if (PropertyValidator.isValid(almConfig) && PropertyValidator.isValid(almConfig.getAlmAccount())) {
			// Determine ALM type and fetch only needed data
			if (!"jira".equals(almConfig.getAlmAccount().getType())) {
				// TFS: fetch TFS project once
				if (PropertyValidator.isValid(almConfig.getTfsProjectId())) {
					tfsProject = tfsProjectRepository.readOneById(almConfig.getTfsProjectId());
				}
			} else {
				// Jira: batch fetch all project issue types
				if (PropertyValidator.isValid(almConfig.getJiraProjects()) && !almConfig.getJiraProjects().isEmpty()) {
					String almAccountId = almConfig.getAlmAccount().getId();
					List<String> projectKeys = new ArrayList<>();
					for (Map<String, String> project : almConfig.getJiraProjects()) {
						if (project != null && project.get("key") != null) {
							projectKeys.add(project.get("key"));
						}
					}
					
					if (!projectKeys.isEmpty()) {
						List<JiraProjectIssueTypes> projectIssueTypesList = jiraProjectIssueTypesRepository
								.findByAlmAccountIdAndJiraProjectKeyIn(almAccountId, projectKeys);
						
						// Pre-parse JSON for all projects (cache parsed JSON)
						for (JiraProjectIssueTypes pit : projectIssueTypesList) {
							if (pit != null && pit.getJiraProjectKey() != null) {
								List<Map<String, Object>> issueTypesList = parseJiraIssueTypes(pit);
								if (issueTypesList != null && !issueTypesList.isEmpty()) {
									jiraIssueTypesByProject.put(pit.getJiraProjectKey(), issueTypesList);
								}
							}
						}
					}
				}
			}
		}
	}
	
	// Batch collections for database operations
	List<Risk> risksToBatchSave = new ArrayList<>();
	List<Watcher> watchersToBatchSave = new ArrayList<>();
	Map<Integer, Integer> watcherIndexToRiskIndex = new HashMap<>(); // Maps watcher index to risk index
	List<PushResponse> progressUpdatesToBatchSave = new ArrayList<>();
	
	// With batchSize 10 and 23 valid rows, saves happen after the 10th and 20th risks and at the
	// row of the last valid risk.
	int batchSize = 10; // Batch save every 10 risks
	
	// Index of the last row that yields a risk, so the final partial batch is saved
	int lastValidRowIndex = -1;
	// Scanning backwards for the last row with a title lets the loop flush the final partial batch
	// exactly there. If trailing rows are blank, such as rows 23 and 24 of 25, the flush happens
	// at row 22.
	for (int k = rows.size() - 1; k >= 0; k--) {
		Map<String, Object> lastRow = rows.get(k);
		if (lastRow != null && lastRow.get("Risk Title") != null
				&& !String.valueOf(lastRow.get("Risk Title")).trim().isEmpty()) {
			lastValidRowIndex = k;
			break;
		}
	}
	
	for (int i = 0; i < rows.size(); i++) {
		Map<String, Object> row = rows.get(i);
		if (row == null) {
			continue;
		}
		
		// Validate risk title
		Object titleObj = row.get("Risk Title");
		if (titleObj == null || String.valueOf(titleObj).trim().isEmpty()) {
			continue;
		}
		
		// Create risk from row
		Risk risk = createRiskFromRow(row, riskRegister, riskMatrix, deps);
		
		// Set risk number
		result.setCurrentRiskNumber(result.getCurrentRiskNumber() + 1);
		// Numbers run on from the last index: with lastRiskIndex 7, three valid rows get 8, 9 and
		// 10, and 10 is carried in the result to update the register.
		risk.setRiskNumber(result.getCurrentRiskNumber());
		
		// Prepare watcher for batch save
		if (risk.getWatcherList() != null && !risk.getWatcherList().isEmpty()) {
			// The single watcher is taken off the risk and queued, and its position in
			// watchersToBatchSave is recorded against the risk's position in the current batch.
			// Both lists can then be saved in one call each, with the saved watcher put back on
			// the right risk.
			Watcher watcher = risk.getWatcherList().get(0);
			watchersToBatchSave.add(watcher);
			// Store mapping of watcher index to risk index
			watcherIndexToRiskIndex.put(watchersToBatchSave.size() - 1, risksToBatchSave.size());
			// Clear watcher list from risk - will be set after batch save
			risk.setWatcherList(new ArrayList<>());
		}
		
		risksToBatchSave.add(risk);
		
		// Batch save when batch size is reached or at the last risk
		if (risksToBatchSave.size() >= batchSize || i == lastValidRowIndex) {
			// Save watchers first if any
			if (!watchersToBatchSave.isEmpty()) {
				// Watchers are saved before risks, so each risk stores the saved watcher, with its
				// id, in its watcher list.
				List<Watcher> savedWatchers = watcherRepository.save(watchersToBatchSave);
				// Set saved watchers back to corresponding risks using index mapping
				for (Map.Entry<Integer, Integer> entry : watcherIndexToRiskIndex.entrySet()) {
					int watcherIndex = entry.getKey();
					int riskIndex = entry.getValue();
					// Both position maps are cleared after every flush, so the indexes always
					// refer to the current batch.
					if (watcherIndex < savedWatchers.size() && riskIndex < risksToBatchSave.size()) {
						List<Watcher> watcherList = new ArrayList<>();
						watcherList.add(savedWatchers.get(watcherIndex));
						risksToBatchSave.get(riskIndex).setWatcherList(watcherList);
					}
				}
				watchersToBatchSave.clear();
				watcherIndexToRiskIndex.clear();
			}
			
			// Batch save all risks
			List<Risk> savedRisks = riskRepository.save(risksToBatchSave);
			
			// Process saved risks for progress updates and ALM sync
			for (int j = 0; j < savedRisks.size(); j++) {
				Risk savedRisk = savedRisks.get(j);
				// processed and saved always advance together here, since only rows that produced
				// a risk reach this loop.
				result.setProcessedCount(result.getProcessedCount() + 1);
				result.setSavedCount(result.getSavedCount() + 1);
				
				// Calculate and prepare progress update
				int progress = calculateProgress(result.getProcessedCount(), totalRows);
				// progress = round(processed * 100 / total); the 7th saved risk of 9 rows gives
				// 78.
				JSONObject pushJson = new JSONObject();
				pushJson.put("risks", Arrays.asList(savedRisk));
				pushJson.put("updated", 1);
				pushJson.put("processed", result.getProcessedCount());
				pushJson.put("total", totalRows);
				pushJson.put("saved", result.getSavedCount());
				pushJson.put("progress", progress);
				pushJson.put("progressText", result.getProcessedCount() + "/" + totalRows);
				pushJson.put("completed", false);
				pushJson.put("metaMap", true);
				if (PropertyValidator.isValid(requestId)) {
					progressUpdatesToBatchSave.add(new PushResponse(requestId, pushJson.toString(), false));
				}
				
				// Collect saved risks that need appUrl update
				if (savedRisk.getId() != null) {
					// Only risks with an id are queued for their app URL and item linking. The
					// linked item ids are copied into a new list for the later linking step.
					result.getRisksToUpdateAppUrl().add(savedRisk);
					// Collect linked items for batch processing (store risk ID and item IDs)
					if (savedRisk.getLinkedItemsIds() != null && !savedRisk.getLinkedItemsIds().isEmpty()) {
						result.getRisksWithLinkedItems().put(savedRisk.getId(), new ArrayList<>(savedRisk.getLinkedItemsIds()));
					}
				}
				
				// Handle ALM sync asynchronously (using pre-fetched config)
				if (savedRisk.isSendToAlm() && PropertyValidator.isValid(riskRegister.getConfigId()) && almConfig != null) {
					// Each qualifying risk gets its own push thread, so one batch can start ten
					// pushes at once; the Jira save locks on the shared AlmAccount while it works.
					pushRiskToAlmBatch(savedRisk, riskRegister, deps.getLoggedInUser(), 
							almConfig, tfsProject, deps.getTfsStatuses(), jiraIssueTypesByProject, 
							deps.getJiraStatusCache());
				}
			}
			
			// Batch save all progress updates
			if (!progressUpdatesToBatchSave.isEmpty()) {
				batchSaveProgressUpdates(progressUpdatesToBatchSave);
				progressUpdatesToBatchSave.clear();
			}
			
			// Clearing after the flush starts the next batch of ten from an empty list.
			risksToBatchSave.clear();
		}
	}
	
	return result;
}

	/**
	 * Builds an unsaved risk from one row using only the pre-fetched lookups, so no query runs per
	 * row. A register with an ALM config marks every imported risk for sending. A date cell that
	 * no format can parse throws here and stops the whole import.
	 */
	private Risk createRiskFromRow(Map<String, Object> row, RiskRegister riskRegister, 
			RiskMatrix riskMatrix, RiskImportDependenciesDTO deps) throws Exception {
	Risk risk = new Risk();
	risk.setRiskRegister(riskRegister);
	risk.setConversationCount(0);
	
	if (PropertyValidator.isValid(riskRegister.getConfigId())) {
		risk.setSendToAlm(true);
	}
	
	// Set basic fields
	setBasicRiskFields(risk, row);
	
	// Set probability and impact
	setProbabilityAndImpact(risk, row, riskMatrix, deps);
	
	// Set status
	setStatus(risk, row, riskRegister, deps);
	
	// Set responsible
	setResponsible(risk, row, deps.getUsersByEmail());
	
	// Set dates
	setRaisedDate(risk, row);
	setResolutionDate(risk, row);
	
	// Set linked items
	setLinkedItems(risk, row, deps.getLinkedItemsByKey());
	
	// Set watcher (will be saved in batch with other watchers)
	if (deps.getLoggedInUser() != null) {
		// The watcher is the importing user and is not saved here; processAndSaveRisks saves it
		// with the rest of its batch.
		Watcher watcher = new Watcher();
		watcher.setType("risk");
		watcher.setUser(deps.getLoggedInUser());
		List<Watcher> watcherList = new ArrayList<>();
		watcherList.add(watcher);
		risk.setWatcherList(watcherList);
	}
	
	return risk;
}

	/**
	 * The title is trimmed. The description and mitigation pass through
	 * cleanAndValidateHtmlDescription, which returns null for markup with no content.
	 */
	private void setBasicRiskFields(Risk risk, Map<String, Object> row) throws Exception {
	Object titleObj = row.get("Risk Title");
	if (titleObj != null) {
		risk.setRiskTitle(String.valueOf(titleObj).trim());
	}
	
	Object descObj = row.get("Risk Description");
	if (descObj != null) {
		String description = String.valueOf(descObj);
		risk.setRiskDesc(cleanAndValidateHtmlDescription(description));
	}
	
	Object mitigationObj = row.get("Mitigation Actions");
	if (mitigationObj != null) {
		String mitigation = String.valueOf(mitigationObj);
		risk.setMitigationActions(cleanAndValidateHtmlDescription(mitigation));
	}
}
	/**
	 * Batch version of saveRiskInJira that accepts jiraStatusCache
	 * Uses pre-cached Jira status lookups
	 */
	public Risk saveRiskInJiraBatch(Risk risk, final Map<String, Object> metaMap, final ConfigAndMapping config, final User loggedInUser, Map<String, Status> jiraStatusCache) {
	// Creates the Jira issue when the item in metaMap's jiraJson has no Jira id, and updates it
	// otherwise. It then moves the issue to the risk's status and copies the resulting Jira state
	// back onto the risk. The risk is saved when updateJiraStatus returned an issue or when a Jira
	// error is recorded. Any exception other than BradevanJiraException is only logged, and the
	// risk is then returned unsaved.
	boolean updated = false;
	Gson gson = new Gson();
	Item item = gson.fromJson((String) metaMap.get("jiraJson"), Item.class);
	String jiraId = null;
	String jiraKey = null;
	String jiraUrl = null;
    BradevanJiraException error = null;
    final AlmAccount alm = config.getAlmAccount();
	// getJiraLoginForApi writes credentials into this AlmAccount object, and the batch import
	// hands the same config to every push thread. The lock keeps one thread's credentials in place
	// until its Jira calls finish.
	synchronized (alm) {
		try {
		Map<String, Object> jiraJson = new HashMap<>();
		Risk parent = null;
		jiraId = item.getJiraId();
		jiraKey = item.getJiraKey();
		
		boolean editMode = PropertyValidator.isValid(jiraId) ? true : false;
		boolean createLink = false;
		// get Jira login to use in API request.
		this.getJiraLoginForApi(alm, loggedInUser);
		jiraJson.put("AlmAccountId", alm.getId());
		
		// Configuring Jira link.
		JiraIssueLinkType linkType = item.getLinkType();
		if (PropertyValidator.isValid(linkType) && PropertyValidator.isValid(parent)) {
			if ("+1".equals(linkType.getJiraId())) {
				jiraJson.put(alm.getJiraEpicLinkClause(), parent.getJiraAttributes().getJiraKey());
			} else if (PropertyValidator.isValid(linkType.getJiraId()) && linkType.getJiraId().indexOf("parent") > -1) {
				// Native parent field
				jiraJson.put(item.getLinkType().getJiraId(), parent.getJiraAttributes().getJiraKey());
			} else if (PropertyValidator.isValid(linkType.getJiraId()) && linkType.getJiraId().indexOf("customfield_") > -1) {
				// when field type is other than epic-link
				jiraJson.put(linkType.getJiraId(), parent.getJiraAttributes().getJiraKey());
			} else {
				// Any other link type is created as an issue link after saving.
				createLink = true;
			}
		}

		if (editMode) {
			
			jiraJson.put("almAccount", alm);
			
			// The field update is sent first; the status change is a separate transition step in
			// updateJiraStatus.
			String response = exportUtil.updateIssueInJira(jiraId, alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), jiraJson, item.getJiraFieldMap(), false);
			Status statusForTransition = risk.getStatus();
			if (statusForTransition == null)
				LOGGER.warn("Risk status is null, cannot perform Jira status transition for risk {}", risk.getId());
			
			// updateJiraStatus reads the issue back and transitions it if needed. A failed
			// transition is stored as the returned issue's error rather than thrown.
			JiraIssue issue = this.updateJiraStatus(jiraId, statusForTransition, alm);
			if (issue != null) {

				// Put the current Jira status into the FIXED fields, as they are not
				// updated on transition of status.
				JiraStatus jiraStatus = issue.getFields().getStatus();

				JiraIssue2 copy = new JiraIssue2(issue);
				// After a transition, the status read from the issue is the new one, so fillRisk
				// copies the current Jira status onto the risk.
				copy.getFields().put(JiraField.FIXED.status.name(), gson.fromJson(gson.toJson(jiraStatus), Map.class));

				// Use cached status if available, otherwise fetch from DB
				Status status = null;
				// The cache from batchFetchStatuses answers lookups by the
				// project_issuetype_status key; parseStatus is the fallback for statuses not in
				// it.
				if (jiraStatusCache != null) {
					String cacheKey = issue.getFields().getProject().getKey() + "_" + issue.getFields().getIssuetype().getId() + "_" + jiraStatus.getId();
					status = jiraStatusCache.get(cacheKey);
				}
				if (status == null) {
					status = jiraStatus.parseStatus(issue.getFields().getProject().getKey(), issue.getFields().getIssuetype().getId(), alm, loggedInUser, statusRepository);
				}

				// fillRisk may return a different risk object, so its result is reassigned before
				// the status is set on it.
				risk = copy.fillRisk(UserContextUtil.getUserContext().getCurrentCompanyId(), risk, config, alm, loggedInUser);
				if (status != null)
					risk.setStatus(status);
				
				updated = true;
				
				// if unable to publish links.
				if (createLink) {
					// When direction is IN, just flip the issue keys.
					if ("IN".equals(linkType.getDirection()))
						exportUtil.createJiraIssueLink(parent.getJiraAttributes().getJiraId(), jiraId, item.getLinkType().getId(), alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm);
					else if(PropertyValidator.isValid(item.getLinkType().getJiraId()) && item.getLinkType().getJiraId().contains("customfield_"))
						//no link creation needed, do nothing
						;
					else
						exportUtil.createJiraIssueLink(jiraId, parent.getJiraAttributes().getJiraId(), item.getLinkType().getId(), alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm);

				}
				
				// A transition error kept on the issue is carried to the error handling after the
				// lock, so the risk is flagged even though the field update itself worked.
				error = issue.getError();
			}
			
		} else {
			jiraJson.put("almAccount", alm);
			if (PropertyValidator.isValid(item.getJiraProjectKey()))
				jiraJson.put("project", item.getJiraProjectKey());
			if (PropertyValidator.isValid(item.getJiraIssueTypeId()))
				jiraJson.put("issuetype", item.getJiraIssueTypeId());
			// Fields listed in jiraJsonText hold HTML text, the risk description and mitigation,
			// and are converted to Jira markup before the issue is created. Each is located with
			// indexOf on an ItemJiraFieldMap built from the field id.
			if (PropertyValidator.isValid(metaMap.get("jiraJsonText")) && item.getJiraFieldMap() != null) {
				TypeToken<Set<String>> T = new TypeToken<Set<String>>() {
				};
				Set<String> texts = gson.fromJson((String) metaMap.get("jiraJsonText"), T.getType());
				for (String fid : texts) {
					int index = item.getJiraFieldMap().indexOf(new ItemJiraFieldMap(fid, fid, fid));
					if (index > -1) {
						// porting Html text into JIRA markup
						item.getJiraFieldMap().get(index)
								.setValue(JiraUtils.convertHtmlJiraMarkup(item.getJiraFieldMap().get(index).getValue()));
					}
				}

			}

			String response = exportUtil.createJiraIssue(alm.getUrl(), alm.getUsernameForApi(),
					alm.getPasswordForApi(),  jiraJson, item.getJiraFieldMap());
			// A created issue's id, key and self link come from the response. Holding them in
			// locals lets the catch block below record them on the risk if a later step fails.
			if (PropertyValidator.isValid(response)) {
				try {
					JSONObject responseObj = new JSONObject(response);
					jiraId = responseObj.getString("id");
					jiraKey = responseObj.getString("key");
					jiraUrl = responseObj.getString("self");
					
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					throw e;
				}

			}

			Status statusForTransition = risk.getStatus();
			if (statusForTransition == null)
				LOGGER.warn("Risk status is null, cannot perform Jira status transition for risk {}", risk.getId());
			
			JiraIssue issue = this.updateJiraStatus(jiraId, statusForTransition, alm);

			if (issue != null) {
				JiraStatus jiraStatus = issue.getFields().getStatus();
				JiraIssue2 copy = new JiraIssue2(issue);

				copy.getFields().put(JiraField.FIXED.status.name(), gson.fromJson(gson.toJson(jiraStatus), Map.class));

				// Use cached status if available, otherwise fetch from DB
				Status status = null;
				if (jiraStatusCache != null) {
					String cacheKey = issue.getFields().getProject().getKey() + "_" + issue.getFields().getIssuetype().getId() + "_" + jiraStatus.getId();
					status = jiraStatusCache.get(cacheKey);
				}
				if (status == null) {
					status = jiraStatus.parseStatus(issue.getFields().getProject().getKey(), issue.getFields().getIssuetype().getId(), alm, loggedInUser, statusRepository);
				}

				risk = copy.fillRisk(UserContextUtil.getUserContext().getCurrentCompanyId(), risk, config, alm, loggedInUser);
				if (status != null)
					risk.setStatus(status);
				updated = true;

				// if unable to publish links.
				if (createLink) {
					// When direction is IN, just flip the issue keys.
					if ("IN".equals(linkType.getDirection()))
						exportUtil.createJiraIssueLink(parent.getJiraAttributes().getJiraId(), jiraId, item.getLinkType().getId(), alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm);
					else if(PropertyValidator.isValid(item.getLinkType().getJiraId()) && item.getLinkType().getJiraId().contains("customfield_"))
						//no link creation needed, do nothing
						;
					else
						exportUtil.createJiraIssueLink(jiraId, parent.getJiraAttributes().getJiraId(), item.getLinkType().getId(), alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm);

				}
				
				error = issue.getError();
			}
		}

	} catch (BradevanJiraException e) {
		error = e;
		// return what was parsed as a response.
		if (jiraId != null) {
			// jiraId is known here only when the issue exists in Jira, so the risk keeps its Jira
			// identity even though the follow-up transition or read failed.
			if (risk.getJiraAttributes() == null)
				risk.setJiraAttributes(new JiraAttributes());

			risk.getJiraAttributes().setJiraId(jiraId);
			risk.getJiraAttributes().setJiraKey(jiraKey);
			// Having project id as blank; as Jira does not return back id
			risk.getJiraAttributes().setJiraProjectId("");
			risk.getJiraAttributes().setJiraProjectKey(item.getJiraProjectKey());
			
			risk.getJiraAttributes().setJiraIssueTypeId(item.getJiraIssueTypeId());
			
			risk.setAlmId(alm.getId());
			
			//setting URL
			if(jiraUrl != null) {
				// The browse link is the part of self before "/rest", followed by "/browse/" and
				// the key.
				risk.getJiraAttributes().setUrl(jiraUrl.split("/rest")[0] + "/browse/" + jiraKey);
			}
			
			List<ItemJiraFieldMap> jiraFields = item.getJiraFieldMap();
			if (jiraFields != null) {

				if (risk.getFields() == null)
					risk.setFields(new HashMap<>());

				for (ItemJiraFieldMap field : jiraFields) {
					try {
						// Each field value is parsed as JSON; a value that is not valid JSON is
						// logged and left out of the risk's fields.
						risk.getFields().put(field.getKey(), gson.fromJson(field.getValue(), Object.class));
					} catch (Exception e2) {
						// Some values are not valid JSON.
						LOGGER.error("Error parsing Jira field value for field {}: {}", field.getKey(), StringUtils.getTraceString(e2));
					}
				}
			}
		}

		// Setting updated here means the risk, with whatever Jira identity was recovered, is saved
		// along with the error below.
		updated = true;
		LOGGER.error("Jira Batch Error: {}", StringUtils.getTraceString(e));
	} catch (Exception e2) {
		LOGGER.error("Jira Batch Exception: {}", StringUtils.getTraceString(e2));
	}
	}

	// Clear previous error message, if any.
	risk.setErrorInAlmSync(false);
	// Resetting the error flag and message before setting them again means a push that succeeds
	// clears an error left by an earlier one.
	risk.setAlmErrorMessage(null);
	if (error != null) {
		AlmError almError = error.getAlmError();
		if (almError != null) {
			// The AlmError gets a fresh id and an itemId of riskId + "_AlmErrorId_" + that id, and
			// the risk stores this itemId as its error message. Errors without an AlmError store
			// their plain message instead.
			almError.setId(String.valueOf(ObjectId.get()));
			almError.setDescription(error.getMessage());
			almError.setCreatedBy(loggedInUser.getUserName());
			almError.setItemId(risk.getId() + "_AlmErrorId_" + almError.getId());
			almErrorRepository.save(almError);
			
			risk.setAlmErrorMessage(almError.getItemId());
		} else
			risk.setAlmErrorMessage(error.getMessage());

		risk.setErrorInAlmSync(true);
		updated = true;
	}

	if (updated){
		return riskRepository.save(risk);
	}
	
	return risk;
}

	/**
	 * Sets probability and impact from the row's titles when both cells are filled, falling back
	 * to the lowest value for a title that matches nothing. Otherwise it picks a pair for the
	 * matrix's lowest risk level. A row with only one of the two cells is treated as if it had
	 * neither.
	 */
	private void setProbabilityAndImpact(Risk risk, Map<String, Object> row, RiskMatrix riskMatrix, 
			RiskImportDependenciesDTO deps) throws Exception {
	// Check if probability and impact are provided in the row
	Object probabilityObj = row.get("Probability");
	Object impactObj = row.get("Impact");
	boolean hasProbability = (probabilityObj != null && !String.valueOf(probabilityObj).trim().isEmpty());
	boolean hasImpact = (impactObj != null && !String.valueOf(impactObj).trim().isEmpty());
	
	// If both are provided, use them; otherwise select lowest risk level
	if (hasProbability && hasImpact) {
		// Use provided probability and impact to calculate risk level
		String probTitle = String.valueOf(probabilityObj).trim();
		String impactTitle = String.valueOf(impactObj).trim();
		
		RiskMatrixCoordinate matchedProbability = findCoordinateByTitle(probTitle, deps.getProbabilities());
		RiskMatrixCoordinate matchedImpact = findCoordinateByTitle(impactTitle, deps.getImpacts());
		
		// If no match found for probability or impact, select lowest value as default
		if (matchedProbability == null && !deps.getProbabilities().isEmpty()) {
			// For example, Probability "High" with an Impact title that matches nothing, and
			// impacts valued 1 to 5, keeps High and takes the impact valued 1.
			matchedProbability = findLowestCoordinate(deps.getProbabilities());
		}
		if (matchedImpact == null && !deps.getImpacts().isEmpty()) {
			matchedImpact = findLowestCoordinate(deps.getImpacts());
		}
		
		// Set probability and impact if found
		if (matchedProbability != null) {
			risk.setProbability(matchedProbability);
		}
		if (matchedImpact != null) {
			risk.setImpact(matchedImpact);
		}
		
		// Calculate risk level based on probability * impact only when both are present
		if (matchedProbability != null && matchedImpact != null) {
			// Returning here keeps the lowest-level defaults below from overwriting the matched
			// values.
			calculateRiskLevelFromProbabilityImpact(risk, riskMatrix, deps);
			return;
		}
		// If matching fails, fall through to default logic below
	}
	
	// If not both provided, or matching failed, select probability and impact based on lowest risk level
	RiskLevel lowestRiskLevel = null;
	// The lowest risk level is the one with the smallest non-null lowerLimit. Levels without a
	// limit are ignored, and if no level has one, no defaults are set.
	Integer minLowerLimit = Integer.MAX_VALUE;
	List<RiskLevel> riskLevelList = riskMatrix.getRiskLevelList();
	if (riskLevelList != null && !riskLevelList.isEmpty()) {
		for (RiskLevel level : riskLevelList) {
			Integer lowerLimit = level.getLowerLimit();
			if (lowerLimit != null && lowerLimit.intValue() < minLowerLimit) {
				minLowerLimit = lowerLimit;
				lowestRiskLevel = level;
			}
		}
	}
	
	if (lowestRiskLevel != null && !deps.getProbabilities().isEmpty() && !deps.getImpacts().isEmpty()) {
		// Find probability and impact that produce a value >= lowest risk level's lowerLimit
		Integer targetLowerLimit = lowestRiskLevel.getLowerLimit();
		if (targetLowerLimit != null) {
			// The chosen pair only has to reach the lowest level's lower limit; with values 1 to 5
			// on both axes and a limit of 1, it yields 3 and 3.
			RiskMatrixCoordinate[] selected = findProbabilityImpactForRiskLevel(
				targetLowerLimit, deps.getProbabilities(), deps.getImpacts());
			if (selected[0] != null) {
				risk.setProbability(selected[0]);
			} else if (!deps.getProbabilities().isEmpty()) {
				// Fallback: select lowest probability if specific selection failed
				risk.setProbability(findLowestCoordinate(deps.getProbabilities()));
			}
			if (selected[1] != null) {
				risk.setImpact(selected[1]);
			} else if (!deps.getImpacts().isEmpty()) {
				// Fallback: select lowest impact if specific selection failed
				risk.setImpact(findLowestCoordinate(deps.getImpacts()));
			}
		}
	}
}
	/**
	 * Returns the coordinate with the smallest non-null value, starting from the first: for values
	 * [3, null, 1, 2] it returns the one valued 1. If the first has a null value, the first
	 * non-null one replaces it.
	 */
	private RiskMatrixCoordinate findLowestCoordinate(List<RiskMatrixCoordinate> coordinates) throws Exception {
		if (coordinates == null || coordinates.isEmpty()) {
			return null;
		}
		RiskMatrixCoordinate lowest = coordinates.get(0);
		for (RiskMatrixCoordinate coord : coordinates) {
			if (coord.getValue() != null && (lowest.getValue() == null || coord.getValue().intValue() < lowest.getValue().intValue())) {
				lowest = coord;
			}
		}
		return lowest;
	}
	/**
	 * Multiplies the two values and scans the levels from the highest lowerLimit down for the
	 * first limit the product reaches. With limits 1, 5 and 12, 3×4=12 picks the 12 level and
	 * 2×4=8 picks the 5 level. It returns early when either coordinate or its value is missing, or
	 * when the matrix has no levels.
	 */
	private void calculateRiskLevelFromProbabilityImpact(Risk risk, RiskMatrix riskMatrix, RiskImportDependenciesDTO deps) throws Exception {
		if (risk.getProbability() == null || risk.getImpact() == null) {
			return;
		}
		Integer probValue = risk.getProbability().getValue();
		Integer impactValue = risk.getImpact().getValue();
		if (probValue == null || impactValue == null) {
			return;
		}
		
		// Calculate risk value = probability * impact
		int levelValue = probValue.intValue() * impactValue.intValue();
		
		// Find the risk level that matches this value by its lowerLimit
		List<RiskLevel> riskLevelList = riskMatrix.getRiskLevelList();
		if (riskLevelList == null || riskLevelList.isEmpty()) {
			return;
		}
		
		// Sort risk levels by lowerLimit in descending order to find the highest matching level
		List<RiskLevel> sortedLevels = new ArrayList<>(riskLevelList);
		// Sorting a copy leaves the matrix's own level order unchanged; a missing limit sorts as 0
		// but is still skipped by the match below.
		sortedLevels.sort((a, b) -> {
			Integer aLimit = a.getLowerLimit() != null ? a.getLowerLimit() : 0;
			Integer bLimit = b.getLowerLimit() != null ? b.getLowerLimit() : 0;
			return bLimit.compareTo(aLimit); // Descending order
		});
		
		RiskLevel calculatedRiskLevel = null;
		for (RiskLevel level : sortedLevels) {
			Integer lowerLimit = level.getLowerLimit();
			// A value matches if it's >= lowerLimit (and we've checked the highest first)
			if (lowerLimit != null && levelValue >= lowerLimit.intValue()) {
				calculatedRiskLevel = level;
				break;
			}
		}
		
	}
	/**
	 * Finds probability and impact that produce a value >= the target lower limit
	 * Tries middle-range values first
	 */
	private RiskMatrixCoordinate[] findProbabilityImpactForRiskLevel(Integer targetLowerLimit, 
			List<RiskMatrixCoordinate> probabilities, List<RiskMatrixCoordinate> impacts) throws Exception {
		// With five probabilities and five impacts, the first pass starts at index 2 of each and
		// walks upward, so for values 1 to 5 in order and a limit of 1 it returns 3 and 3. Only if
		// no pair in that upper part reaches the limit does the second pass scan every pair from
		// the start and take the first that does. Both slots stay null when no pair reaches it,
		// and the caller then uses the lowest values.
		RiskMatrixCoordinate[] result = new RiskMatrixCoordinate[2]; // [0] = probability, [1] = impact
		
		// Start from the middle of each list
		int midProbIndex = probabilities.size() / 2;
		int midImpactIndex = impacts.size() / 2;
		
		// Try middle values first
		boolean found = false;
		// found stops both loops at the first qualifying pair.
		for (int pIdx = midProbIndex; pIdx < probabilities.size() && !found; pIdx++) {
			for (int iIdx = midImpactIndex; iIdx < impacts.size() && !found; iIdx++) {
				RiskMatrixCoordinate prob = probabilities.get(pIdx);
				RiskMatrixCoordinate impact = impacts.get(iIdx);
				
				if (prob.getValue() != null && impact.getValue() != null) {
					int product = prob.getValue().intValue() * impact.getValue().intValue();
					if (product >= targetLowerLimit.intValue()) {
						result[0] = prob;
						result[1] = impact;
						found = true;
					}
				}
			}
		}
		
		// If middle values didn't work, search all combinations
		if (!found) {
			for (RiskMatrixCoordinate prob : probabilities) {
				for (RiskMatrixCoordinate impact : impacts) {
					if (prob.getValue() != null && impact.getValue() != null) {
						int product = prob.getValue().intValue() * impact.getValue().intValue();
						if (product >= targetLowerLimit.intValue()) {
							result[0] = prob;
							result[1] = impact;
							return result;
						}
					}
				}
			}
		}
		
		return result;
	}
	/**
	 * Compares each coordinate's trimmed title case-insensitively with the already trimmed cell;
	 * the first match in list order wins.
	 */
	private RiskMatrixCoordinate findCoordinateByTitle(String title, List<RiskMatrixCoordinate> coordinates) throws Exception {
		for (RiskMatrixCoordinate coord : coordinates) {
			if (coord.getTitle() != null && coord.getTitle().trim().equalsIgnoreCase(title)) {
				return coord;
			}
		}
		return null;
	}
	/**
	 * Matches the Status cell against the lowercase title map. If nothing matches, a register
	 * whose map holds Jira statuses defaults to a Jira status titled "To Do", or to none if there
	 * is no such status; any other register defaults to the first workflow status by sequence.
	 * With no workflow statuses, the method returns at once and the risk gets no status.
	 */
	private void setStatus(Risk risk, Map<String, Object> row, RiskRegister riskRegister, RiskImportDependenciesDTO deps) throws Exception {
	// Get statuses from dependencies - use map for finding, sorted list for default selection
	Map<String, Status> statusesByTitle = deps.getStatusesByTitle();
	List<Status> sortedStatuses = deps.getSortedStatuses();
	List<Status> tfsStatuses = deps.getTfsStatuses();
	
	// Check if we have any statuses available
	if (statusesByTitle == null || statusesByTitle.isEmpty() || 
		sortedStatuses == null || sortedStatuses.isEmpty()) {
		return;
	}
	
	Status targetStatus = null;
	Object statusObj = row.get("Status");
	if (statusObj != null && !String.valueOf(statusObj).trim().isEmpty()) {
		String originalStatusInput = String.valueOf(statusObj).trim();
		String statusTitle = originalStatusInput.toLowerCase();
		
		// First, check if name matches any of the status names from statusesByTitle
		targetStatus = statusesByTitle.get(statusTitle);
	}
	
	// If status was not found, just select the default status according to the logic
	if (targetStatus == null) {
		// Check if this is a Jira-linked configuration
		boolean hasJiraStatuses = false;
		// The title map holds only Jira entries when Jira statuses were found, so one entry with a
		// Jira project key is enough to tell.
		for (Status status : statusesByTitle.values()) {
			if (status != null && PropertyValidator.isValid(status.getJiraProjKey())) {
				hasJiraStatuses = true;
				break;
			}
		}
		
		if (hasJiraStatuses) {
			// For Jira: find status with title "To Do"
			Status jiraToDoStatus = null;
			for (Status status : statusesByTitle.values()) {
				if (status != null && status.getTitle() != null && 
					"to do".equals(status.getTitle().trim().toLowerCase()) &&
					PropertyValidator.isValid(status.getJiraProjKey())) {
					jiraToDoStatus = status;
					break;
				}
			}
			
			if (jiraToDoStatus != null) {
				targetStatus = jiraToDoStatus;
			}
		} else if (sortedStatuses != null && !sortedStatuses.isEmpty()) {
			// For non-Jira: Since sortedStatuses is already sorted by sequence, get the first status (lowest sequence)
			targetStatus = sortedStatuses.get(0);
		} else if (PropertyValidator.isValid(riskRegister.getConfigId()) && 
				   tfsStatuses != null && !tfsStatuses.isEmpty()) {
			// For TFS: Get the first status
			targetStatus = tfsStatuses.get(0);
		} else {
			LOGGER.error("No statuses available for default selection - Kendis: {}, TFS: {}", 
					sortedStatuses != null ? sortedStatuses.size() : 0, 
					tfsStatuses != null ? tfsStatuses.size() : 0);
		}
	}
	

	risk.setStatus(targetStatus);
}
	
	/**
	 * An email not found among the users leaves responsible unset rather than clearing it.
	 */
	private void setResponsible(Risk risk, Map<String, Object> row, Map<String, User> usersByEmail) throws Exception {
	User responsibleUser = findResponsibleUserFromRow(row, usersByEmail);
	if (responsibleUser != null) {
		risk.setResponsible(responsibleUser);
	}
}

	/**
	 * Finds responsible user from the Responsible cell of the row
	 * @param row The row data containing Responsible cell
	 * @param usersByEmail Map of users by email (lowercase)
	 * @return User if found, null otherwise
	 */
	private User findResponsibleUserFromRow(Map<String, Object> row, Map<String, User> usersByEmail) throws Exception {
	Object responsibleObj = row.get("Responsible");
	if (responsibleObj == null) {
		return null;
	}
	
	String email = String.valueOf(responsibleObj).trim();
	if (email.isEmpty()) {
		return null;
	}
	
	// Find user by email (case-insensitive)
	String emailLower = email.toLowerCase();
	// Values without "@" were never queried, so they always end here as null.
	User user = usersByEmail.get(emailLower);
	if (user != null) {
		return user;
	}
	
	return null;
}

	private void setRaisedDate(Risk risk, Map<String, Object> row) throws Exception {
	Object raisedOnObj = row.get("Raised On");
	if (raisedOnObj != null && !String.valueOf(raisedOnObj).trim().isEmpty()) {
		String raisedDateStr = String.valueOf(raisedOnObj).trim();
		// A cell that is present but cannot be parsed throws from parseDate; only blank cells are
		// skipped quietly.
		Date raisedDate = parseDate(raisedDateStr);
		if (raisedDate != null) {
			risk.setRaisedDate(raisedDate);
		}
	}
}

	private void setResolutionDate(Risk risk, Map<String, Object> row) throws Exception {
	Object resolutionDateObj = row.get("Target Resolution Date");
	if (resolutionDateObj != null && !String.valueOf(resolutionDateObj).trim().isEmpty()) {
		String resolutionDateStr = String.valueOf(resolutionDateObj).trim();
		Date resolutionDate = parseDate(resolutionDateStr);
		if (resolutionDate != null) {
			risk.setResolutionDate(resolutionDate);
		}
	}
}

	/**
	 * Parses date string with multiple format support
	 * Tries various date formats to handle different input formats
	 * @param dateStr Date string to parse
	 * @return Parsed Date object
	 * @throws Exception If date parsing fails
	 */
	private Date parseDate(String dateStr) throws Exception {
	// Formats are tried in order with strict parsing. Day-first comes before month-first, so a
	// slash value whose first two numbers are both 12 or less reads day-first. One whose second
	// number is above 12, such as 01/15/yyyy, fails day-first and reads month-first.
	// DateFormat.parse(String) accepts a leading match and ignores trailing text, so an ISO
	// datetime is taken by the first pattern and keeps only its date.
	if (dateStr == null || dateStr.trim().isEmpty()) {
		return null;
	}
	
	// List of date formats to try (in order of preference)
	SimpleDateFormat[] formats = {
		new SimpleDateFormat("yyyy-MM-dd"),                    // ISO date: 2025-01-15
		new SimpleDateFormat("dd/MM/yyyy"),                    // European: 15/01/2025
		new SimpleDateFormat("MM/dd/yyyy"),                    // US: 01/15/2025
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),  // ISO datetime
		new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy")   // Date.toString() format
	};
	
	Exception lastException = null;
	for (SimpleDateFormat format : formats) {
		try {
			// Strict parsing, so e.g. a US date is not rolled over by the European format
			format.setLenient(false);
			return format.parse(dateStr.trim());
		} catch (Exception e) {
			lastException = e;
		}
	}
	
	// If all formats fail, throw exception with details
	if (lastException != null)
		throw new Exception("Unable to parse date: " + dateStr + ". Last error: " + lastException.getMessage());
	
	return null;
}

	/**
	 * Sets linked items for the risk based on "Linked Items" column
	 * @param risk Risk object to set linked items on
	 * @param row Row data containing "Linked Items" column
	 * @param linkedItemsByKey Map of items by key (id/jiraKey/tfsId/kendisKey)
	 * @throws Exception If setting linked items fails
	 */
	private void setLinkedItems(Risk risk, Map<String, Object> row, Map<String, Item> linkedItemsByKey) throws Exception {
	// Looks up each key uppercased first, which covers Jira, TFS and Kendis keys, and then, for
	// ObjectId strings, as written, since ids sit in the map unchanged. Keys that match nothing
	// are dropped silently, and when none match, the risk's linked item list is not set.
	Object linkedItemsObj = row.get("Linked Items");
	if (linkedItemsObj == null || String.valueOf(linkedItemsObj).trim().isEmpty()) {
		return;
	}
	
	String linkedItemsStr = String.valueOf(linkedItemsObj).trim();
	// Split by comma and clean up
	String[] keys = linkedItemsStr.split(",\\s*");
	List<String> linkedItemIds = new ArrayList<>();
	
	for (String key : keys) {
		String trimmedKey = key.trim();
		if (trimmedKey.isEmpty()) {
			continue;
		}
		
		// Try to find item by key (case-insensitive)
		Item item = linkedItemsByKey.get(trimmedKey.toUpperCase());
		if (item == null) {
			// Try by ID if key lookup failed
			if (ObjectId.isValid(trimmedKey)) {
				item = linkedItemsByKey.get(trimmedKey);
			}
		}
		
		if (item != null && item.getId() != null) {
			linkedItemIds.add(item.getId());
		}
	}
	
	// Set linked items IDs
	if (!linkedItemIds.isEmpty()) {
		risk.setLinkedItemsIds(linkedItemIds);
	}
}

	private Risk saveRiskAndSendProgress(Risk risk, User loggedInUser, String requestId, 
			int processedCount, int totalRows, int savedCount) throws Exception {
	// Save the first watcher and keep only the saved one on the risk
	if (risk.getWatcherList() != null && !risk.getWatcherList().isEmpty()) {
		Watcher watcher = risk.getWatcherList().get(0);
		watcher = watcherRepository.save(watcher);
		List<Watcher> watcherList = new ArrayList<>();
		watcherList.add(watcher);
		risk.setWatcherList(watcherList);
	}
	
	Risk savedRisk = riskRepository.save(risk);
	
	// Calculate and send progress after each save
	int progress = calculateProgress(processedCount, totalRows);
	sendProgressUpdate(requestId, savedRisk, processedCount, totalRows, savedCount + 1, progress, false);
	
	return savedRisk;
}

	/**
	 * Rounds to the nearest percent: 7 of 9 is 77.8, which gives 78. A total of 0 gives 0 instead
	 * of dividing by zero.
	 */
	private int calculateProgress(int processed, int total) throws Exception {
	if (total > 0) {
		return (int) Math.round((processed * 100.0) / total);
	}
	return 0;
}

	private void sendProgressUpdate(String requestId, Risk savedRisk, int processed, int total, 
			int saved, int progress, boolean completed) throws Exception {
	JSONObject pushJson	= new JSONObject();
	pushJson.put("risks", Arrays.asList(savedRisk));
	pushJson.put("updated", 1);
	pushJson.put("processed", processed);
	pushJson.put("total", total);
	pushJson.put("saved", saved);
	pushJson.put("progress", progress);
	pushJson.put("progressText", processed + "/" + total);
	pushJson.put("completed", completed);
	pushJson.put("metaMap", true);
	if(PropertyValidator.isValid(requestId))
		pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), completed));
}
	
	/**
	 * Batch saves progress updates to reduce database calls
	 */
	private void batchSaveProgressUpdates(List<PushResponse> progressUpdates) throws Exception {
	// Writes the whole batch's progress records in one save call. A failure is logged and
	// rethrown, which stops the import after that batch's risks were already saved.
	if (progressUpdates == null || progressUpdates.isEmpty()) {
		return;
	}
	try {
		
		// Save all updates in one call
		pushResponseRepository.save(progressUpdates);
		
		
	} catch (Exception e) {
		LOGGER.error("Error batch saving progress updates: {}", StringUtils.getTraceString(e));
		throw e;
	}
}
	
	/**
	 * Sets each saved risk's app URL now that ids exist and saves them together, then raises the
	 * register's last risk index. The register is read again before writing and the index only
	 * ever grows: if the import ended at 10 but another save already moved it to 12, it stays 12.
	 */
	private void performFinalBatchUpdates(String riskRegisterId, RiskRegister riskRegister, 
			List<Risk> risksToUpdateAppUrl, int currentRiskNumber) throws Exception {
	if (!risksToUpdateAppUrl.isEmpty()) {
		
		// Use "/riskregister#/r?id={riskRegisterId}&rid={riskId}" for all risk registers
		for (Risk riskToUpdate : risksToUpdateAppUrl) {
			if (riskToUpdate.getId() != null) {
				riskToUpdate.setAppUrl("/riskregister#/r?id=" + riskRegisterId + "&rid=" + riskToUpdate.getId());
			}
		}
		riskRepository.save(risksToUpdateAppUrl);
	}
	
	// Only update if the number has changed
	if (currentRiskNumber > (riskRegister.getLastRiskIndex() != null ? riskRegister.getLastRiskIndex() : 0)) {
		// Fetch latest version to avoid conflicts
		RiskRegister latestRiskRegister = riskRegisterRepository.findOne(riskRegisterId);
		if (latestRiskRegister != null) {
			// Raise the last risk index if the imported numbers go beyond it
			Integer existingLastIndex = latestRiskRegister.getLastRiskIndex();
			if (existingLastIndex == null || currentRiskNumber > existingLastIndex) {
				latestRiskRegister.setLastRiskIndex(currentRiskNumber);
				riskRegisterRepository.save(latestRiskRegister);
			}
		}
	}
}
	
	/**
	 * Cleans and validates HTML description to ensure it's valid HTML
	 * Removes HTML comments and empty elements
	 * @param html Input HTML string
	 * @return Cleaned and validated HTML string
	 * @throws Exception If HTML processing fails
	 */
	private String cleanAndValidateHtmlDescription(String html) throws Exception {
	// Blank input, and markup that cleans down to nothing, both return null, so such cells leave
	// the field unset.
	if (html == null || html.trim().isEmpty()) {
		return null;
	}
	
	// Parse HTML using Jsoup to ensure it's valid and clean
	Document doc = Jsoup.parseBodyFragment(html);
	
	// Set output settings to preserve HTML structure
	doc.outputSettings().prettyPrint(false);
	
	// Remove HTML comments, only processing elements that have child nodes
	for (Element element : doc.getAllElements()) {
		if (element.childNodeSize() == 0) {
			continue;
		}
		
		// Remove comment nodes - create a copy of the list to avoid concurrent modification
		List<Node> nodes = new ArrayList<>(element.childNodes());
		for (Node node : nodes) {
			if (node instanceof Comment) {
				node.remove();
			}
		}
	}
	
	// Single pass to remove empty tags using CSS selector
	Elements emptyElements = doc.select("p, div, span, li, ul, ol, b, strong, i, em, h1, h2, h3, h4, h5, h6, a");
	// Removal runs once, in document order, so an outer tag whose only child is empty survives: in
	// <div><span></span></div> the div still has the span as a child when it is checked, so only
	// the span goes. hasText ignores whitespace, so <p> </p> is removed, while <p><br></p> stays
	// because br is a child element.
	for (Element el : emptyElements) {
		if (!el.hasText() && el.children().isEmpty()) {
			el.remove();
		}
	}
	
	// Get cleaned HTML from body
	String cleaned = doc.body().html().trim();
	
	// If result is empty after cleaning, return null
	return cleaned.isEmpty() ? null : cleaned;
}

	/**
	 * Loads every linked item and every risk in two queries. For each risk it records the items'
	 * Jira ids when the risk already has a Jira id, saves the risk, and starts a thread to create
	 * the links in the ALM tools. A failure on one risk is logged and the rest continue; if none
	 * of the item ids resolve, nothing is done at all.
	 */
	private void batchLinkItemsToRisks(Map<String, List<String>> risksWithLinkedItems, String requestId) throws Exception {
	if (risksWithLinkedItems == null || risksWithLinkedItems.isEmpty()) {
		return;
	}
	
	// Batch fetch all items first (needed for linking)
	Map<String, Item> itemsById = batchFetchItems(risksWithLinkedItems);
	
	if (itemsById.isEmpty()) {
		return;
	}
	
	// Batch fetch all risks
	Map<String, Risk> risksById = batchFetchRisks(risksWithLinkedItems.keySet());
	
	int risksProcessed = 0;
	
	for (Map.Entry<String, List<String>> entry : risksWithLinkedItems.entrySet()) {
		String riskId = entry.getKey();
		List<String> itemIds = entry.getValue();
		
		if (itemIds == null || itemIds.isEmpty()) {
			continue;
		}
		
		try {
			// Get risk from batch-fetched map
			Risk risk = risksById.get(riskId);
			if (risk == null) {
				LOGGER.warn("batchLinkItemsToRisks: Risk {} not found in batch-fetched risks", riskId);
				continue;
			}
			
			// Get items for this risk
			List<Item> itemsToLink = new ArrayList<>();
			for (String itemId : itemIds) {
				Item item = itemsById.get(itemId);
				if (item != null) {
					itemsToLink.add(item);
				}
			}
			
			if (itemsToLink.isEmpty()) {
				continue;
			}
			
			// If the risk already has a Jira ID, record the items' Jira IDs on it
			if (risk.getJiraAttributes() != null && risk.getJiraAttributes().getJiraId() != null) {
				// The risk was just read from the database, so a Jira id that a push thread
				// already stored is seen here.
				for (Item item : itemsToLink) {
					if (PropertyValidator.isValid(item.getJiraId())) {
						risk.linkJiraId(item.getJiraId());
					}
				}
			}
			
			// Save synchronously, then create the ALM links in the background
			riskRepository.save(risk);
			startBackgroundAlmSync(risk, itemsToLink);
			risksProcessed++;
			
		} catch (Exception e) {
			// Log error but continue processing other risks
			LOGGER.error("Error linking items to risk {}: {}", riskId, StringUtils.getTraceString(e));
		}
	}
}
	/**
	 * Item ids from all risks go into one set, so an item linked from several risks is fetched
	 * once.
	 */
	private Map<String, Item> batchFetchItems(Map<String, List<String>> risksWithLinkedItems) throws Exception {
	// Collect all unique item IDs from all risks
	Set<String> allItemIds = new HashSet<>();
	for (List<String> itemIds : risksWithLinkedItems.values()) {
		if (itemIds != null) {
			allItemIds.addAll(itemIds);
		}
	}
	
	if (allItemIds.isEmpty()) {
		return new HashMap<>();
	}
	
	// Batch fetch all items
	List<Item> allItems = itemRepository.findByIdIn(new ArrayList<>(allItemIds));
	
	// Create map for quick lookup
	Map<String, Item> itemsById = new HashMap<>();
	for (Item item : allItems) {
		if (item != null && item.getId() != null) {
			itemsById.put(item.getId(), item);
		}
	}
	return itemsById;
}

	/**
	 * Batch fetches risks by their IDs
	 */
	private Map<String, Risk> batchFetchRisks(Set<String> riskIds) throws Exception {
	// Batch fetch all risks
	List<Risk> allRisks = riskRepository.findByIdIn(new ArrayList<>(riskIds));
	
	// Create map for quick lookup
	Map<String, Risk> risksById = new HashMap<>();
	for (Risk risk : allRisks) {
		if (risk != null && risk.getId() != null) {
			risksById.put(risk.getId(), risk);
		}
	}	
	return risksById;
}

	/**
	 * Returns at once. The thread polls the risk every 2 seconds, up to 10 times (about 20
	 * seconds), waiting for a push thread to store a Jira id; with an id it creates Jira links.
	 * TFS links are attempted in every case once the risk is found, and success clears the risk's
	 * ALM error flags.
	 */
	private void startBackgroundAlmSync(Risk finalRisk, List<Item> finalItems) throws Exception {
	// Start background thread for ALM operations
	// This ensures the method returns quickly after database save
	new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// Wait until the risk has a Jira ID, for at most maxRetries attempts
				Risk refreshedRisk = null;
				boolean hasJiraId = false;
				int retryCount = 0;
				int maxRetries = 10;
				
				while (retryCount < maxRetries && !hasJiraId) {
					Thread.sleep(2000); // Wait for 2 seconds before checking again
					retryCount++;
					
					refreshedRisk = riskRepository.findOne(finalRisk.getId());
					if (refreshedRisk != null && refreshedRisk.getJiraAttributes() != null && 
					    PropertyValidator.isValid(refreshedRisk.getJiraAttributes().getJiraId())) {
						hasJiraId = true;
						break;
					}
				}
				
				// refreshedRisk is null only if the last read found nothing, so a risk deleted
				// during the wait stops the sync.
				if (refreshedRisk == null) {
					LOGGER.error("batchLinkItemsToRisks: Risk {} not found after all retry attempts", finalRisk.getId());
					return;
				}
				
				// Create Jira links only if the risk has a Jira ID
				if (hasJiraId) {
					createJiraLinks(refreshedRisk, finalItems);
				}
				// Create TFS links
				tfsRiskService.createLinksOnTFS(refreshedRisk, finalItems, null);
				
				// Clear any previous ALM sync errors after successful sync
				refreshedRisk.setErrorInAlmSync(false);
				refreshedRisk.setAlmErrorMessage(null);
				riskRepository.save(refreshedRisk);
				
			} catch (BradevanJiraException e) {
				LOGGER.error("Error creating ALM links for risk {}: {}", finalRisk.getId(), StringUtils.getTraceString(e));
				
				// The risk is read again before it is flagged, so the flag is written onto its
				// latest stored state.
				Risk errorRisk = riskRepository.findOne(finalRisk.getId());
				if (errorRisk != null) {
					errorRisk.setErrorInAlmSync(true);
					errorRisk.setAlmErrorMessage(e.getMessage());
					riskRepository.save(errorRisk);
				}
			} catch (Exception e) {
				LOGGER.error("Error in background thread for linking items to risk {}: {}", finalRisk.getId(), StringUtils.getTraceString(e));
			}
		}
	}).start();
}

	/**
	 * Links the risk to each item that has a Jira id. It uses the first link type configured for
	 * the register or, when none is, a built-in link type with OUT direction. Epic link, parent
	 * and custom field types are set as a field on the item that points at the risk's key; any
	 * other type becomes an issue link. Errors for one item are logged and the rest continue.
	 */
	private void createJiraLinks(Risk refreshedRisk, List<Item> finalItems) throws Exception {
	// Get config for risk register
	RiskRegister riskRegister = refreshedRisk.getRiskRegister();
	if (riskRegister == null || !PropertyValidator.isValid(riskRegister.getConfigId())) {
		LOGGER.warn("batchLinkItemsToRisks: Risk {} does not have a Jira ID after {} retry attempts, skipping Jira link creation", 
			 refreshedRisk.getId(), 10);
		return;
	}
	
		ConfigAndMapping config = configAndMappingRepository.readOneById(riskRegister.getConfigId());
		if (config == null || config.getAlmAccount() == null) {
			return;
		}
		
		AlmAccount almAccount = config.getAlmAccount();
		// The caller's credentials are written into the config's AlmAccount on the next step,
		// before the Jira calls below read them.
		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
		
		// Get Jira login for API
		almAccount = getJiraLoginForApi(almAccount, loggedInUser);
		
		// Use the first Jira link type configured
		JiraIssueLinkType linkType = null;
		if (PropertyValidator.isValid(config.getJiraLinkTypes()) && !config.getJiraLinkTypes().isEmpty()) {
			linkType = config.getJiraLinkTypes().get(0);
		}
		
		if (linkType == null) {
			// Fallback link type when none is configured
			linkType = new JiraIssueLinkType();
			linkType.setJiraId("10000");
			linkType.setId("10000");
			linkType.setDirection("OUT");
		}
		
		// Get Jira ID from refreshed risk (already fetched)
		String riskJiraId = refreshedRisk.getJiraAttributes().getJiraId();
		String riskJiraKey = refreshedRisk.getJiraAttributes().getJiraKey();
		
		
		for (Item item : finalItems) {
			if (PropertyValidator.isValid(item.getJiraId())) {
				try {
					// extracted for link creation
					String linkTypeId = linkType.getJiraId();
					
					// An empty Jira id on the link type falls back to its plain id.
					if (linkTypeId == null || linkTypeId.isEmpty()) {
						linkTypeId = linkType.getId();
					}
					String riskKey = riskJiraKey;
					String itemJiraId = item.getJiraId();
					String itemProjectKey = item.getJiraProjectKey();
					String itemIssueTypeId = item.getJiraIssueTypeId();
					
					if ("+1".equals(linkTypeId)) {
							// Epic Link: set the epic link field on the item, pointing to the risk
							Map<String, Object> updateJson = new HashMap<>();
							updateJson.put(almAccount.getJiraEpicLinkClause(), riskKey);
							updateJson.put("AlmAccountId", almAccount.getId());
							updateJson.put("almAccount", almAccount);
							updateJson.put("project", itemProjectKey);
							updateJson.put("projectKey", itemProjectKey);
							updateJson.put("issuetype", itemIssueTypeId);
							updateJson.put("notifyUsers", false);
							
							exportUtil.updateIssueInJira(
								itemJiraId,
								almAccount.getUrl(), 
								almAccount.getUsernameForApi(),
								almAccount.getPasswordForApi(),
								updateJson,
								null,
								false
							);
						}
					// Check if this is a native parent field (for Next-Gen projects)
					else if (PropertyValidator.isValid(linkTypeId) && linkTypeId.indexOf("parent") > -1) {
						// Native parent field: Set the 'parent' field on the child (item) issue, pointing to the parent (risk)
						Map<String, Object> nextGenJson = new HashMap<>();
						nextGenJson.put("parent", riskKey);
						nextGenJson.put("AlmAccountId", almAccount.getId());
						nextGenJson.put("almAccount", almAccount);
						nextGenJson.put("project", itemProjectKey);
						nextGenJson.put("projectKey", itemProjectKey);
						nextGenJson.put("issuetype", itemIssueTypeId);
						nextGenJson.put("notifyUsers", false);
						
						exportUtil.updateIssueInJira(
								itemJiraId,
							almAccount.getUrl(),
								almAccount.getUsernameForApi(),
								almAccount.getPasswordForApi(),
								nextGenJson,
							null,
							true
							);
					} 
					// Check if this is a custom field link (for custom epic link or custom parent fields)
					else if (PropertyValidator.isValid(linkTypeId) && linkTypeId.startsWith("customfield_")) {
						// Custom epic link or parent field: Set the custom field on the item, pointing to the risk (parent)
						Map<String, Object> updateJson = new HashMap<>();
						updateJson.put(linkTypeId, riskKey); // Point item's custom field to risk
						updateJson.put("AlmAccountId", almAccount.getId());
						updateJson.put("almAccount", almAccount);
						updateJson.put("project", itemProjectKey);
						updateJson.put("projectKey", itemProjectKey);
						updateJson.put("issuetype", itemIssueTypeId);
						updateJson.put("notifyUsers", false);
						
						exportUtil.updateIssueInJira(
								itemJiraId,
							almAccount.getUrl(),
								almAccount.getUsernameForApi(),
								almAccount.getPasswordForApi(),
								updateJson,
							null,
							false
							);
					}
					// Create an issue link, choosing its direction from the link type
					else {
						String linkName = linkType.getName();
						String linkInward = linkType.getInward();
						String linkOutward = linkType.getOutward();
						String linkDirection = linkType.getDirection();

						// Direction rules are checked in order. IN direction, or "blocked by" in
						// the name or the inward text, makes the item the source and the risk the
						// target. An outward text with "blocks" but not "blocked", and every other
						// case, make the risk the source. For example, a link named "Blocks" with
						// inward "is blocked by" and direction OUT still goes from item to risk.
						boolean directionIsInward = "IN".equals(linkDirection);
						
						// Check for "Blocked by" in link name or inward text
						boolean isBlockedByLink = false;
						if (linkName != null) {
							String linkNameLower = linkName.toLowerCase();
							if (linkNameLower.contains("blocked by") || linkNameLower.contains("is blocked by")) {
								isBlockedByLink = true;
							}
						}
						boolean isInwardBlocked = false;
						if (linkInward != null) {
							String inwardLower = linkInward.toLowerCase();
							if (inwardLower.contains("blocked by") || inwardLower.contains("is blocked by")) {
								isInwardBlocked = true;
							}
						}
						
						// Check for "blocks" in outward
						boolean isOutwardBlocks = false;
						if (linkOutward != null) {
							String outwardLower = linkOutward.toLowerCase();
							if (outwardLower.contains("blocks") && !outwardLower.contains("blocked")) {
								isOutwardBlocks = true;
							}
						}
						
						String sourceJiraId;
						String targetJiraId;
						
						// IN direction or "blocked by" semantics: item -> risk
						// Otherwise: risk -> item
						if (directionIsInward) {
							sourceJiraId = item.getJiraId();
							targetJiraId = riskJiraId;
						} else if (isBlockedByLink || isInwardBlocked) {
							sourceJiraId = item.getJiraId();
							targetJiraId = riskJiraId;
						} else if (isOutwardBlocks) {
							sourceJiraId = riskJiraId;
							targetJiraId = item.getJiraId();
						} else {
							// Default: OUT direction (risk -> item)
							sourceJiraId = riskJiraId;
							targetJiraId = item.getJiraId();
						}
						
						exportUtil.createJiraIssueLink(
							sourceJiraId,
							targetJiraId,
							linkTypeId,
							almAccount.getUrl(),
							almAccount.getUsernameForApi(),
							almAccount.getPasswordForApi(),
							almAccount
						);
					}
				} catch (Exception linkEx) {
					LOGGER.error("Error creating Jira link for risk {} (jiraId: {}) -> item {} (jiraId: {}): {}", refreshedRisk.getId(), riskJiraId, item.getId(), item.getJiraId(), StringUtils.getTraceString(linkEx));
				}
			} else {
				LOGGER.warn("Skipping Jira link creation for item {} - item does not have a Jira ID", item.getId());
			}
		}
	}
	
	/**
	 * Batch version of pushRiskToAlm that uses pre-fetched data
	 * Reuses pre-fetched config and status cache
	 */
	private void pushRiskToAlmBatch(Risk savedRisk, RiskRegister riskRegister, User loggedInUser,
			ConfigAndMapping almConfig, TFSProject tfsProject, List<Status> tfsStatuses,
			Map<String, List<Map<String, Object>>> jiraIssueTypesByProject, Map<String, Status> jiraStatusCache) throws Exception {
	// Run push in background
		new Thread(() -> {
		// The thread chooses Jira when the account type is exactly "jira" and TFS otherwise; any
		// exception from either path is recorded on the risk by handleAlmSyncError.
		try {
			if (almConfig == null || !PropertyValidator.isValid(almConfig.getAlmAccount())) {
				return;
			}
			
			AlmAccount almAccount = almConfig.getAlmAccount();
			boolean isJira = "jira".equals(almAccount.getType());
			
			if (isJira) {
				// Push to Jira - use batch version with cached status
				processJiraPush(savedRisk, loggedInUser, almConfig, almAccount, jiraIssueTypesByProject, jiraStatusCache);
			} else {
				// Push to TFS
				processTfsPush(savedRisk, riskRegister, almConfig, tfsProject, tfsStatuses);
			}
			
		} catch (Exception e) {
			handleAlmSyncError(savedRisk, e);
		}
	}).start();
}
	/**
	 * Pushes one saved risk to Jira while keeping the status chosen at import. It notes that
	 * status and lets correctJiraStatusIfNeeded swap it for the same Jira status under the issue
	 * type being used. It then saves through saveRiskInJiraBatch, and if Jira left the risk on
	 * another status, for example when no transition was allowed, it puts the noted status back
	 * and saves again. A risk without a status is read again first, in case one was stored since.
	 */
	private void processJiraPush(Risk savedRisk, User loggedInUser, ConfigAndMapping almConfig,
			AlmAccount almAccount, Map<String, List<Map<String, Object>>> jiraIssueTypesByProject, 
			Map<String, Status> jiraStatusCache) throws Exception {
	// Reload risk if it has no status, and remember the status to keep after the push
	Risk riskForPush = savedRisk;
	Status originalStatusBeforePush = null;
	if (savedRisk.getStatus() != null) {
		originalStatusBeforePush = savedRisk.getStatus();
	} else {
		riskForPush = riskRepository.findOne(savedRisk.getId());
		if (riskForPush != null && riskForPush.getStatus() != null) {
			originalStatusBeforePush = riskForPush.getStatus();
		}
	}
	Risk riskToPass = riskForPush != null ? riskForPush : savedRisk;
	
	// constructJiraMetaMap returns null when the config names no Jira project, and then nothing is
	// pushed.
	Map<String, Object> metaMap = constructJiraMetaMap(riskToPass, almConfig, jiraIssueTypesByProject);
	
	// Save risk in Jira if metaMap is valid
	if (metaMap != null && metaMap.get("jiraJson") != null) {
		// Before pushing, ensure the status being pushed is for the selected issue type
		if (riskForPush != null && riskForPush.getStatus() != null && originalStatusBeforePush != null) {
			originalStatusBeforePush = correctJiraStatusIfNeeded(riskForPush, riskForPush.getStatus(), metaMap, almAccount, savedRisk.getId());
		}
		
		// Use batch version with cached status
		Risk updatedRisk = this.saveRiskInJiraBatch(riskToPass, metaMap, almConfig, loggedInUser, jiraStatusCache);
		
		// If the status changed after pushing to Jira (due to transition workflow),
		// restore the original status that was intended
		if (originalStatusBeforePush != null && updatedRisk != null) {
			Status statusAfterPush = updatedRisk.getStatus();
			if (statusAfterPush == null || !originalStatusBeforePush.getId().equals(statusAfterPush.getId())) {
				updatedRisk.setStatus(originalStatusBeforePush);
				riskRepository.save(updatedRisk);
			}
		}
	}
}
	/**
	 * The status lookup is keyed by project and issue type, so a status picked for one issue type
	 * may not match the type the push will use. When the jiraJson item names a different issue
	 * type, this looks up the status with the same project, Jira status id, tenant and ALM account
	 * under that type, not archived. If found, it is saved on the risk and returned; otherwise the
	 * current status is returned unchanged.
	 */
	private Status correctJiraStatusIfNeeded(Risk riskForPush, Status currentStatus, Map<String, Object> metaMap, 
			AlmAccount almAccount, String riskId) throws Exception {
	if (!PropertyValidator.isValid(currentStatus.getJiraStatusId()) || !PropertyValidator.isValid(currentStatus.getJiraProjKey())) {
		return currentStatus;
	}
	
	String selectedIssueTypeId = null;
	try {
		Gson gson = new Gson();
		String jiraJsonStr = (String) metaMap.get("jiraJson");
		if (jiraJsonStr != null) {
			Item item = gson.fromJson(jiraJsonStr, Item.class);
			if (item != null && PropertyValidator.isValid(item.getJiraIssueTypeId())) {
				selectedIssueTypeId = item.getJiraIssueTypeId();
			}
		}
	} catch (Exception parseEx) {
		LOGGER.error("Error parsing jiraJson to get issue type ID for risk {}: {}", riskId, StringUtils.getTraceString(parseEx));
	}
	
	if (PropertyValidator.isValid(selectedIssueTypeId) && !selectedIssueTypeId.equals(currentStatus.getJiraIssueTypeId())) {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Status correctStatus = statusRepository.findByJiraProjKeyAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndAlmId(
			currentStatus.getJiraProjKey(), selectedIssueTypeId, currentStatus.getJiraStatusId(), tenant, false, almAccount.getId());
		if (correctStatus != null) {
			riskForPush.setStatus(correctStatus);
			riskRepository.save(riskForPush);
			return correctStatus;
		}
	}
	
	return currentStatus;
}
	/**
	 * Pushes a newly saved risk to TFS. When its status is not one of the TFS statuses, the risk
	 * is first saved with the first TFS status so the work item is created with a TFS state.
	 * Afterwards handleTfsKendisStatusUpdate restores the original status and sends it as an
	 * update. The risk is read again after the push so later steps see the TFS attributes the
	 * service stored.
	 */
	private void processTfsPush(Risk savedRisk, RiskRegister riskRegister, ConfigAndMapping almConfig,
			TFSProject tfsProject, List<Status> tfsStatuses) throws Exception {
	// For TFS: check if default status is set because it's a Kendis status
	// In this case, reload the risk with the default status before pushing to TFS
	Risk riskToPush = savedRisk;
	Status originalStatus = savedRisk.getStatus();
	Status defaultTfsStatus = null;
	boolean isKendisStatus = false;
	if (originalStatus != null && tfsStatuses != null && !tfsStatuses.isEmpty()) {
		boolean isTfsStatus = tfsStatuses.stream().anyMatch(tfsStatus -> 
			tfsStatus.getId().equals(originalStatus.getId()));
		if (!isTfsStatus) {
				// Original status is Kendis status that was set as default
			isKendisStatus = true; // Mark as Kendis status so we can update TFS after push
			defaultTfsStatus = tfsStatuses.get(0); // Get the same default TFS status
			// Reload risk and set the default TFS status before pushing to TFS
			riskToPush = riskRepository.findOne(savedRisk.getId());
			if (riskToPush != null) {
				riskToPush.setStatus(defaultTfsStatus);
				riskRepository.save(riskToPush);
			}
			}
		}
		
		HashMap<String, Object> parameters = new HashMap<>();
		parameters.put("update", false);
		
		// Use the risk with corrected status
		tfsRiskService.saveRiskOnTFS(riskToPush != null ? riskToPush : savedRisk, riskRegister, parameters);
		
		// Reload the risk to get the updated TFS attributes
		Risk updatedRisk = riskRepository.findOne(savedRisk.getId());
		if (updatedRisk != null) {
			// Preserve TFS attributes and set item type icon
			if (updatedRisk.getTfsAttributes() == null) {
				updatedRisk.setTfsAttributes(new TFSAttributes());
			}
			
			// If original status was Kendis status that was set as default, update TFS with the correct Kendis status
			updatedRisk = handleTfsKendisStatusUpdate(updatedRisk, originalStatus, isKendisStatus, riskRegister, savedRisk.getId());
			
			// Set TFS item type icon
			setTfsItemTypeIcon(updatedRisk, almConfig, tfsProject, savedRisk.getId());
		}
	}
	
	/**
	 * Acts only when a substitute TFS status was used, the push produced a TFS id and no sync
	 * error was flagged; otherwise the risk is returned as given. A failed follow-up update is
	 * only logged, and the risk is read again so the caller sees what the TFS service stored.
	 */
	private Risk handleTfsKendisStatusUpdate(Risk updatedRisk, Status originalStatus, boolean isKendisStatus, 
			RiskRegister riskRegister, String savedRiskId) throws Exception {
		// If original status was Kendis status that was set as default, update TFS with the correct Kendis status
		if (isKendisStatus && originalStatus != null && updatedRisk.getTfsAttributes() != null 
				&& PropertyValidator.isValid(updatedRisk.getTfsAttributes().getTfsId())
				&& (updatedRisk.getErrorInAlmSync() == null || !updatedRisk.getErrorInAlmSync())) {
			// Update risk status to the Kendis status that was set
			updatedRisk.setStatus(originalStatus);
			riskRepository.save(updatedRisk);
			
			// Update TFS with the correct Kendis status
			HashMap<String, Object> updateParams = new HashMap<>();
			updateParams.put("update", true);
			try {
				tfsRiskService.saveRiskOnTFS(updatedRisk, riskRegister, updateParams);
			} catch (Exception updateEx) {
				LOGGER.error("Error updating risk {} status to Kendis status '{}' in TFS: {}", updatedRisk.getId(), originalStatus.getTitle(), StringUtils.getTraceString(updateEx));
			}
			
			// Return updated risk (already saved in DB)
			return riskRepository.findOne(savedRiskId);
		}
		return updatedRisk;
	}
	
	/**
	 * Copies the icon the TFS project lists for the config's risk item type name onto the risk. A
	 * missing type, project or icon leaves it unset, and errors are only logged.
	 */
	private void setTfsItemTypeIcon(Risk updatedRisk, ConfigAndMapping almConfig, TFSProject tfsProject, String savedRiskId) {
		try {
			String workItemType = almConfig.getRiskItemTypeName();
			if (PropertyValidator.isValid(workItemType) && tfsProject != null && 
					PropertyValidator.isValid(tfsProject.getIconByItemType()) &&
					tfsProject.getIconByItemType().containsKey(workItemType)) {
				updatedRisk.getTfsAttributes().setTfsItemTypeIcon(tfsProject.getIconByItemType().get(workItemType));
				riskRepository.save(updatedRisk);
			}
		} catch (Exception iconEx) {
			LOGGER.error("Error setting TFS item type icon for risk {}: {}", savedRiskId, StringUtils.getTraceString(iconEx));
		}
	}
	
	/**
	 * Flags the risk object the thread started with and saves it; a failure of that save is only
	 * logged.
	 */
	private void handleAlmSyncError(Risk savedRisk, Exception e) {
		LOGGER.error("Error pushing risk {} to ALM: {}", savedRisk.getId(), StringUtils.getTraceString(e));
		// Set error flags on risk
		savedRisk.setErrorInAlmSync(true);
		savedRisk.setAlmErrorMessage(e.getMessage());
		try {
			riskRepository.save(savedRisk);
		} catch (Exception saveEx) {
			LOGGER.error("Error saving ALM error flags on risk {}: {}", savedRisk.getId(), StringUtils.getTraceString(saveEx));
		}
	}

	/**
	 * Constructs a metaMap for Jira push operation from a Risk
	 * Maps risk fields to Jira fields based on ConfigAndMapping mappings
	 * 
	 * The metaMap structure:
	 * - "jiraJson": JSON string containing the Item object with:
	 *   - jiraProjectKey: Project key from config
	 *   - jiraIssueTypeId: Issue type ID from config
	 *   - jiraFieldMap: List of ItemJiraFieldMap with Jira field mappings
	 * - "jiraJsonText": JSON list of text field IDs, if any
	 * 
	 * @param risk The Risk object to push
	 * @param config ConfigAndMapping containing field mappings and project configuration
	 * @param jiraIssueTypesByProject Pre-fetched map of Jira issue types by project key
	 * @return metaMap map ready for saveRiskInJiraBatch, or null if config/project is missing
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> constructJiraMetaMap(Risk risk, ConfigAndMapping config,
			Map<String, List<Map<String, Object>>> jiraIssueTypesByProject) throws Exception {
		// Only the first configured Jira project is used, even when several are listed.
		String jiraProjectKey = extractFirstJiraProjectKey(config);
		if (jiraProjectKey == null) {
			return null;
		}
		
		Item item = new Item();
		item.setJiraProjectKey(jiraProjectKey);
		
		String selectedIssueTypeId = selectJiraIssueTypeFromPreFetched(config, jiraProjectKey, jiraIssueTypesByProject);
		if (selectedIssueTypeId != null) {
			item.setJiraIssueTypeId(selectedIssueTypeId);
		}
		
		List<ItemJiraFieldMap> jiraFieldMap = new ArrayList<>();
		Set<String> jiraJsonTextFields = new HashSet<>();
		Gson gson = new Gson();
		
		// The title always becomes summary, which is why processStandardRiskFields skips any
		// mapping to summary or status; status is set through the transition instead.
		if (PropertyValidator.isValid(risk.getRiskTitle())) {
			jiraFieldMap.add(new ItemJiraFieldMap("summary", risk.getRiskTitle(), "String"));
		}
		
		processStandardRiskFields(risk, config, gson, jiraFieldMap, jiraJsonTextFields);
		processCustomRiskFields(risk, config, gson, jiraFieldMap);
		
		item.setJiraFieldMap(jiraFieldMap);
		
		return buildFinalMetaMap(item, jiraJsonTextFields, gson);
	}
	
	private String extractFirstJiraProjectKey(ConfigAndMapping config) throws Exception {
		if (!PropertyValidator.isValid(config.getJiraProjects()) || config.getJiraProjects().isEmpty()) {
			return null;
		}
		
		Map<String, String> firstProject = config.getJiraProjects().get(0);
		if (firstProject == null || firstProject.get("key") == null) {
			return null;
		}
		
		return firstProject.get("key");
	}
	
	private void processStandardRiskFields(Risk risk, ConfigAndMapping config, Gson gson, 
			List<ItemJiraFieldMap> jiraFieldMap, Set<String> jiraJsonTextFields) throws Exception {
		// For each mapping, reads the risk field named by "id", the Jira field from "value" and
		// the type from "jiraType", then adds the formatted value. Text fields (description and
		// mitigation, under either alias) are sent even when empty. Their Jira ids are listed in
		// jiraJsonText, which the create path of saveRiskInJiraBatch converts from HTML to Jira
		// markup.
		if (!PropertyValidator.isValid(config.getRiskFieldsMappings())) {
			return;
		}
		
		for (Map<String, Object> fieldMapping : config.getRiskFieldsMappings()) {
			String riskFieldId = (String) fieldMapping.get("id");
			Object jiraFieldValue = fieldMapping.get("value");
			Object jiraTypeObj = fieldMapping.get("jiraType");
			
			if (riskFieldId == null || jiraFieldValue == null) {
				continue;
			}
			
			String jiraType = extractJiraType(jiraTypeObj);
			String jiraFieldId = extractJiraFieldId(jiraFieldValue);
			
			if (jiraFieldId == null || jiraFieldId.trim().isEmpty() || "summary".equals(jiraFieldId) || "status".equals(jiraFieldId)) {
				continue;
			}
			
			Object fieldValue = getRiskFieldValue(risk, riskFieldId);
			boolean isTextField = "riskDesc".equals(riskFieldId) || "description".equals(riskFieldId) || 
								 "mitigationActions".equals(riskFieldId) || "mitigationAction".equals(riskFieldId);
			
			if (fieldValue == null && !isTextField) {
				continue;
			}
			
			String fieldType = determineFieldType(jiraType, jiraFieldId);
			String formattedValue = formatFieldValueForJira(fieldValue != null ? fieldValue : "", riskFieldId, fieldType, gson);
			
			if (formattedValue != null) {
				jiraFieldMap.add(new ItemJiraFieldMap(jiraFieldId, formattedValue, fieldType));
				
				if (isTextField) {
					jiraJsonTextFields.add(jiraFieldId);
				}
			}
		}
	}
	
	/**
	 * Accepts either a map with a "type" entry or a plain value; a map without "type" gives null,
	 * which determineFieldType treats as no type.
	 */
	private String extractJiraType(Object jiraTypeObj) throws Exception {
		if (jiraTypeObj instanceof Map) {
			Map<?, ?> typeMap = (Map<?, ?>) jiraTypeObj;
			Object type = typeMap.get("type");
			return type != null ? String.valueOf(type) : null;
		}
		return jiraTypeObj != null ? String.valueOf(jiraTypeObj) : null;
	}
	
	/**
	 * A map is read from "id", then "value", then its first value in iteration order:
	 * {"name":"Due","value":"duedate"} gives "duedate". Any other object is turned into its string
	 * form.
	 */
	private String extractJiraFieldId(Object jiraFieldValue) throws Exception {
		if (jiraFieldValue instanceof String) {
			return (String) jiraFieldValue;
		}
		
		if (jiraFieldValue instanceof Map) {
			Map<?, ?> jiraObj = (Map<?, ?>) jiraFieldValue;
			Object id = jiraObj.get("id");
			if (id == null) {
				id = jiraObj.get("value");
			}
			if (id == null && !jiraObj.isEmpty()) {
				id = jiraObj.values().iterator().next();
			}
			return id != null ? String.valueOf(id) : null;
		}
		
		return String.valueOf(jiraFieldValue);
	}
	
	private void processCustomRiskFields(Risk risk, ConfigAndMapping config, Gson gson, 
			List<ItemJiraFieldMap> jiraFieldMap) throws Exception {
		// Custom mappings read values from the risk's fields map under the mapping's own id, which
		// is also sent as the Jira field id; null or blank values are skipped.
		if (!PropertyValidator.isValid(config.getRiskCsutomFieldsMappings()) || risk.getFields() == null) {
			return;
		}
		
		for (Map<String, Object> customFieldMapping : config.getRiskCsutomFieldsMappings()) {
			String customFieldId = (String) customFieldMapping.get("id");
			String jiraType = (String) customFieldMapping.get("jiraType");
			
			if (customFieldId == null) {
				continue;
			}
			
			Object customFieldValue = risk.getFields().get(customFieldId);
			if (customFieldValue == null) {
				continue;
			}
			
			String fieldType = determineFieldType(jiraType, customFieldId);
			String formattedValue = formatFieldValueForJira(customFieldValue, customFieldId, fieldType, gson);
			
			if (formattedValue != null) {
				jiraFieldMap.add(new ItemJiraFieldMap(customFieldId, formattedValue, fieldType));
			}
		}
	}
	
	private Map<String, Object> buildFinalMetaMap(Item item, Set<String> jiraJsonTextFields, Gson gson) throws Exception {
		Map<String, Object> metaMap = new HashMap<>();
		// jiraJson is the whole Item serialized, the form that saveRiskInJiraBatch and
		// correctJiraStatusIfNeeded read back with Gson; jiraJsonText is added only when there are
		// text fields.
		metaMap.put("jiraJson", gson.toJson(item));
		
		if (!jiraJsonTextFields.isEmpty()) {
			metaMap.put("jiraJsonText", gson.toJson(jiraJsonTextFields));
		}
		
		return metaMap;
	}
	
	private Object getRiskFieldValue(Risk risk, String riskFieldId) throws Exception {
		if (riskFieldId == null) {
			return null;
		}
		// Several ids are aliases for one risk property, such as "title" and "riskTitle". priority
		// and any unknown id are read from the risk's fields map, so a custom field id works here
		// too.
		switch (riskFieldId) {
			case "riskTitle":
			case "title":
				return risk.getRiskTitle();
			case "riskDesc":
			case "description":
				return risk.getRiskDesc();
			case "mitigationActions":
			case "mitigationAction":
				return risk.getMitigationActions();
			case "raisedDate":
				return risk.getRaisedDate();
			case "resolutionDate":
			case "targetResolutionDate":
				return risk.getResolutionDate();
			case "status":
				return risk.getStatus();
			case "priority":
				if (risk.getFields() != null && risk.getFields().containsKey("priority")) {
					return risk.getFields().get("priority");
				}
				return null;
			case "responsible":
				return risk.getResponsible();
			case "impact":
				return risk.getImpact();
			case "probability":
				return risk.getProbability();
			default:
				if (risk.getFields() != null && risk.getFields().containsKey(riskFieldId)) {
					return risk.getFields().get(riskFieldId);
				}
				return null;
		}
	}
	
	/**
	 * Maps a declared Jira type to one of JSONObject, String, Double, Integer or Boolean; dates
	 * become String because formatFieldValueForJira writes them as yyyy-MM-dd text. A missing or
	 * unrecognized type falls back to the field id: priority, status and custom fields whose id
	 * contains "priority" are JSONObject, and all others are String, so (null, "duedate") gives
	 * String.
	 */
	private String determineFieldType(String jiraType, String jiraFieldId) {
		if (jiraType != null && !jiraType.trim().isEmpty()) {
			if (jiraType.equalsIgnoreCase("status") || jiraType.equalsIgnoreCase("priority")) {
				return "JSONObject";
			} else if (jiraType.equalsIgnoreCase("JSONObject") || jiraType.equalsIgnoreCase("object")) {
				return "JSONObject";
			} else if (jiraType.equalsIgnoreCase("String") || jiraType.equalsIgnoreCase("string")) {
				return "String";
			} else if (jiraType.equalsIgnoreCase("date") || jiraType.equalsIgnoreCase("Date")) {
				return "String";
			} else if (jiraType.equalsIgnoreCase("Double") || jiraType.equalsIgnoreCase("double")) {
				return "Double";
			} else if (jiraType.equalsIgnoreCase("Integer") || jiraType.equalsIgnoreCase("integer")) {
				return "Integer";
			} else if (jiraType.equalsIgnoreCase("Boolean") || jiraType.equalsIgnoreCase("boolean")) {
				return "Boolean";
			}
		}
		
		if (jiraFieldId != null && (jiraFieldId.equals("priority") || jiraFieldId.equals("status") || 
				(jiraFieldId.startsWith("customfield_") && jiraFieldId.contains("priority")))) {
			return "JSONObject";
		}
		
		return "String";
	}
	
	/**
	 * Returns the string stored in ItemJiraFieldMap, or null to leave the field out.
	 */
	private String formatFieldValueForJira(Object fieldValue, String riskFieldId, String fieldType, Gson gson) throws Exception {
		// Blank values are dropped, except text fields, which become "" and are still sent.
		if (fieldValue == null || (fieldValue instanceof String && ((String) fieldValue).trim().isEmpty())) {
			boolean isTextField = "riskDesc".equals(riskFieldId) || "description".equals(riskFieldId) ||
								 "mitigationActions".equals(riskFieldId) || "mitigationAction".equals(riskFieldId);
			return isTextField ? "" : null;
		}
		
		if ("JSONObject".equals(fieldType)) {
			if (fieldValue instanceof Map) {
				return gson.toJson(fieldValue);
			} else if (fieldValue instanceof Status) {
				// A status is sent as {"id": jiraStatusId}; a status without a Jira id drops the
				// field.
				Status status = (Status) fieldValue;
				Map<String, String> statusJson = new HashMap<>();
				if (PropertyValidator.isValid(status.getJiraStatusId())) {
					statusJson.put("id", status.getJiraStatusId());
					return gson.toJson(statusJson);
				}
				return null;
			} else if (fieldValue instanceof RiskMatrixCoordinate) {
				// For matrix coordinates, the private id field is read by reflection to send
				// {"id": ...}; if that fails or the id is null, the whole coordinate is
				// serialized.
				Map<String, Object> coordMap = new HashMap<>();
				try {
					Field idField = fieldValue.getClass().getDeclaredField("id");
					idField.setAccessible(true);
					Object idValue = idField.get(fieldValue);
					if (idValue != null) {
						coordMap.put("id", String.valueOf(idValue));
						return gson.toJson(coordMap);
					}
				} catch (Exception ex) {
				}
				return gson.toJson(fieldValue);
			} else {
				return gson.toJson(fieldValue);
			}
		}
		
		// Dates are formatted as yyyy-MM-dd in the JVM's default zone.
		if (fieldValue instanceof Date) {
			Date date = (Date) fieldValue;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return sdf.format(date);
		}
		
		if ("String".equals(fieldType) || "string".equals(fieldType)) {
			return String.valueOf(fieldValue);
		}
		
		if ("Double".equals(fieldType) || "Integer".equals(fieldType)) {
			return String.valueOf(fieldValue);
		}
		
		if ("Boolean".equals(fieldType)) {
			return String.valueOf(fieldValue);
		}
		
		return String.valueOf(fieldValue);
	}
	
	/**
	 * Selects Jira issue type from pre-fetched project issue types data
	 * Uses pre-fetched data instead of querying DB for each risk
	 */
	private String selectJiraIssueTypeFromPreFetched(ConfigAndMapping config, String projectKey,
			Map<String, List<Map<String, Object>>> jiraIssueTypesByProject) throws Exception {
		// Picks the issue type from the cached list for the project. It keeps the types whose
		// lowercase name is in the config's allowed names, or all types if none are given. It
		// prefers the config's risk item type id if that type was kept, and otherwise takes the
		// first kept type. For example, allowed ["Risk"], types Story(1) and Risk(2), and risk
		// item type 5 give "2".
		if (config == null || projectKey == null) {
			return null;
		}
		
		// Get pre-fetched issue types list for this project
		List<Map<String, Object>> issueTypesList = jiraIssueTypesByProject.get(projectKey);
		if (issueTypesList == null || issueTypesList.isEmpty()) {
			return null;
		}
		
		// Filter by allowed types if specified
		List<Map<String, Object>> allowedIssueTypes = new ArrayList<>();
		Set<String> allowedTypeNames = new HashSet<>();
		
		if (PropertyValidator.isValid(config.getJiraTypes()) && !config.getJiraTypes().isEmpty()) {
			// Build set of allowed type names (normalized)
			for (String typeName : config.getJiraTypes()) {
				if (typeName != null) {
					allowedTypeNames.add(typeName.trim().toLowerCase());
				}
			}
			
			// Filter issue types by allowed names
			for (Map<String, Object> issueType : issueTypesList) {
				Object nameObj = issueType.get("name");
				if (nameObj != null) {
					String issueTypeName = nameObj.toString().trim().toLowerCase();
					if (allowedTypeNames.contains(issueTypeName)) {
						allowedIssueTypes.add(issueType);
					}
				}
			}
		} else {
			// If no allowed types specified, use all types
			allowedIssueTypes = issueTypesList;
		}
		
		if (allowedIssueTypes.isEmpty()) {
			return null;
		}
		
		// Try to use riskItemType from config if available
		if (PropertyValidator.isValid(config.getRiskItemType())) {
			String riskItemTypeId = config.getRiskItemType();
			// Verify that the riskItemType is in the allowed list
			for (Map<String, Object> issueType : allowedIssueTypes) {
				Object idObj = issueType.get("id");
				if (idObj != null && idObj.toString().equals(riskItemTypeId)) {
					return riskItemTypeId;
				}
			}
		}
		
		// If riskItemType not found or not allowed, return the first allowed type
		Object firstTypeId = allowedIssueTypes.get(0).get("id");
		return firstTypeId != null ? firstTypeId.toString() : null;
	}
	
	/**
	 * Parses Jira issue types from JiraProjectIssueTypes entity
	 * Handles both issueTypes (JSON string) and issueTypesReference (GridFS)
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> parseJiraIssueTypes(JiraProjectIssueTypes projectIssueTypes) throws Exception {
		// Reads the JSON inline when present, else from GridFS. A read or parse failure is logged
		// and returns null; processAndSaveRisks then leaves that project out, so its risks are
		// pushed with no issue type.
		String issueTypesJson = null;
		
		// First try direct issueTypes field
		if (PropertyValidator.isValid(projectIssueTypes.getIssueTypes())) {
			issueTypesJson = projectIssueTypes.getIssueTypes();
		}
		// Otherwise read from the GridFS reference
		else if (PropertyValidator.isValid(projectIssueTypes.getIssueTypesReference())) {
			try {
				issueTypesJson = MongoSyncUtils.retrieveData(projectIssueTypes.getIssueTypesReference(), mongoConfig);
			} catch (Exception e) {
				LOGGER.error("Error retrieving issue types from GridFS for project {}: {}", 
						projectIssueTypes.getJiraProjectKey(), StringUtils.getTraceString(e));
			}
		}
		
		if (issueTypesJson == null || issueTypesJson.trim().isEmpty()) {
			return null;
		}
		
		try {
			Gson gson = new Gson();
			
			TypeToken<List<Map<String, Object>>> token = new TypeToken<List<Map<String, Object>>>() {};
			
			List<Map<String, Object>> issueTypesList = gson.fromJson(issueTypesJson, token.getType());
			return issueTypesList;
		} catch (Exception e) {
			LOGGER.error("Error parsing Jira issue types JSON: {}", StringUtils.getTraceString(e));
			return null;
		}
	}
	
	/**
	 * Sends final completion progress update
	 */
	private void sendFinalCompletionUpdate(String requestId, int processedCount, int savedCount, int totalRows) throws Exception {
		// Written last, with the final flag set. processed and saved are equal at this point, and
		// progress can end below 100 when rows were skipped.
		int finalProgress = calculateProgress(processedCount, totalRows);
		JSONObject finalPushJson = new JSONObject();
		finalPushJson.put("completed", true);
		finalPushJson.put("processed", processedCount);
		finalPushJson.put("saved", savedCount);
		finalPushJson.put("total", totalRows);
		finalPushJson.put("progress", finalProgress);
		finalPushJson.put("progressText", processedCount + "/" + totalRows);
		finalPushJson.put("metaMap", true);
		if(PropertyValidator.isValid(requestId))
			pushResponseRepository.save(new PushResponse(requestId, finalPushJson.toString(), true));
	}
	
	private AlmAccount getJiraLoginForApi(SessionBoard sessionBoard, User loggedInUser) {
		AlmConfigurations almConfig =  sessionBoard.getSession().getAlmConfigurations().get(0);
		AlmAccount alm = almConfig.getAlmAccount();
		return getJiraLoginForApi(alm, loggedInUser);
	}
	
	/**
	 * Writes the API credentials for this user into the AlmAccount and returns the same object. A
	 * user with stored credentials for this account supplies either an OAuth token, leaving
	 * username and password empty, or a username and password with their PAT flag, and is marked a
	 * tagged user. Anyone else falls back to the account's own login and is marked as using the
	 * admin account.
	 */
	private AlmAccount getJiraLoginForApi(AlmAccount alm, User loggedInUser) {
		AlmAccUser almAccUser =  getUserAlmCredntials(alm.getId(), loggedInUser);
		// Clearing first means credentials left on this shared object by an earlier caller never
		// carry over to this one.
		alm.setUsernameForApi("");
		alm.setPasswordForApi("");
		if(PropertyValidator.isValid(almAccUser)) {
			if(PropertyValidator.isValid(almAccUser.getJiraOauthToken())){
				alm.setJiraOauthToken(almAccUser.getJiraOauthToken());
				alm.setAdminAlmAcc(false);
			}
			else {
				alm.setJiraOauthToken(null);
				alm.setUsernameForApi(almAccUser.getAlmUsername());
				alm.setPasswordForApi(almAccUser.getAlmPassword());
				alm.setIsPatOnProfile(almAccUser.getIsPatOn());
			}	
			alm.setIsTaggedUser(true);
		} else {
			alm.setUsernameForApi(alm.getUsername());
			alm.setPasswordForApi(alm.getPassword());
			alm.setAdminAlmAcc(true);
		}
		// The token owner is always the caller, whichever branch applied.
		alm.setOAuthTokenOwnerUserId(loggedInUser.getId());
		return alm;
	}
	
	/**
	 * Returns the first of the user's stored credentials whose account id equals almAccountId, or
	 * null if there is none.
	 */
	public AlmAccUser getUserAlmCredntials( String almAccountId, User user) {
		if(PropertyValidator.isValid(user.getAlmCredentials())) {
			for(AlmAccUser userCreds: user.getAlmCredentials()) {
				if(almAccountId.equals(userCreds.getAlmAccId())) {
					return userCreds;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads the issue and, when the wanted Jira status id differs from the current one, looks for
	 * a transition whose target is that status and performs it. A failed or missing transition is
	 * recorded as the issue's error, not thrown; only a failed read is rethrown. A null status, or
	 * one without a Jira id, leaves the issue unchanged.
	 */
	public JiraIssue updateJiraStatus(final String jiraId, final Status jiraStatus, final AlmAccount alm) throws Exception {
		JiraIssue issue = null;
		boolean applySelectedStatus = false;
		try {
			issue = almSyncService.retrieveJiraIssueById(jiraId, alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm);
			if (jiraStatus != null && jiraStatus.getJiraStatusId() != null && PropertyValidator.isValid(issue) && PropertyValidator.isValid(issue.getFields().getStatus()) && !issue.getFields().getStatus().getId().equals(jiraStatus.getJiraStatusId())) {
				applySelectedStatus = true;
			}

		} catch (BradevanJiraException e) {
			LOGGER.error("update Jira Status --> Failed to reterieve jira issue. AFTER CREATE|UPDATE");
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
		
		if (applySelectedStatus) {
			
			JiraTransition transition = null;
			
			if(PropertyValidator.isValid(jiraId)){
				List<JiraTransition> transitions = almSyncService.retrieveTransitionsByIssueId(jiraId, alm, alm.getUsernameForApi(), alm.getPasswordForApi());
			
				if (PropertyValidator.isValid(transitions)) {
					for(JiraTransition trans : transitions) {
						// Only a transition whose target status id equals the wanted one is taken.
						if(trans.getTo().getId().equals(jiraStatus.getJiraStatusId())) {
							transition = trans;
							break;
						}
					}
				}	
			}
			
			if (transition != null) {
				try {
					String response = exportUtil.doTransitionInJira(transition.getId(), jiraId, alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm, false);
					// The in-memory issue takes the transition's target status, so callers see the
					// new status without reading the issue again.
					issue.getFields().setStatus(transition.getTo());
					LOGGER.info("update Jira Status --> postTransitionToJira response from ALM::" + response);
				} catch (BradevanJiraException e) {
					LOGGER.error("update Jira Status --> Failed to postTransitionToJira ");
					LOGGER.error(StringUtils.getTraceString(e));
					issue.setError(e);
				}
			} else {
				issue.setError(new BradevanJiraException(0, "Transition to selected Status is not possible In Jira. Please select status according to workflow in Jira.", new AlmError()));
			}
		}
		
		return issue;
	}


}
