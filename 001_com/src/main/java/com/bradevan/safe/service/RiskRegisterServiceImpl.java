/*
 * Manages risk registers and bulk or inline edits to their risks. It lists a workspace's registers
 * with per-user favorite flags and an archive filter, and it saves registers while keeping their
 * stored index, watchers and scales. It links registers to workspaces, solution boards or
 * collections, and maps each register id to the boards and collections that hold it. Bulk edits
 * check a lock, apply the requested fields in memory, save in chunks and report progress as push
 * responses under the request id. Risks with a TFS id are then sent to TFS on a separate thread
 * that the caller does not wait for.
 */
package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskMatrix;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskImpactRepository;
import com.bradevan.safe.persistence.repository.RiskMatrixRepository;
import com.bradevan.safe.persistence.repository.RiskProbabilityRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("unchecked")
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
	
	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;
	
	@Autowired
	private RiskRepository riskRepository;
	
	@Autowired
	private ConversationRepository conversationRepository;


	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private TFSRiskService tfsRiskService;

	/**
	 * The same string is passed as both id and key for the workspace lookup. When the workspace or
	 * its register list is invalid, the result is an empty map with no "registers" key. The
	 * archive argument is unboxed, so it must not be null.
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
					// A register is a favorite of the current user when that user's id appears
					// anywhere in its favoriteOfUsers list.
					int index = register.getFavoriteOfUsers().indexOf(loggedInUser.getId());
					if (index > -1) {
						// The flag is set only on the loaded objects that are returned, and this
						// method does not persist it.
						register.setFavoriteOfCurrentUser(true);
					} else {
						register.setFavoriteOfCurrentUser(false);
					}
				} else {
					register.setFavoriteOfCurrentUser(false);
				}
				// Keeps a register only when its archive flag equals the argument: true returns
				// archived registers and false returns active ones.
				if ((archive && register.isArchive()) || (!archive && !register.isArchive())) {
					registers.add(register);
				}
			}
			result.put("registers", registers);

		}

		return result;
	}

	/**
	 * The input must carry a riskMatrix and a status with ids. Both are reloaded after the save,
	 * so the returned register holds the full matrix and status documents rather than the id-only
	 * references.
	 */
	@Override
	public RiskRegister saveRiskRegister(RiskRegister riskRegister) throws Exception {
		RiskRegister updatedRiskRegister = null;
		// for an existing register keep the saved risk index, watchers, probabilities and impacts
		if (riskRegister.getId() != null) {
		    // Reading the stored copy before overwriting means a client cannot change the risk
		    // index, watchers or scales through this call.
		    RiskRegister savedRiskRegister = riskRegisterRepository.findOne(riskRegister.getId());
		    Integer lastSavedRiskNumber     = savedRiskRegister.getLastRiskIndex(); 
		   
			riskRegister.setLastRiskIndex(lastSavedRiskNumber);
			
			riskRegister.setWatcherList(savedRiskRegister.getWatcherList());
			riskRegister.setProbabilityList(savedRiskRegister.getProbabilityList());
			riskRegister.setImpactList(savedRiskRegister.getImpactList());
		} 
		
		// This still sees the caller's id, so only a register that has no id yet gets every stored
		// probability and impact as its starting scales.
		if (riskRegister.getId() == null) {
			riskRegister.setProbabilityList(riskProbabilityRepository.findAll());
			riskRegister.setImpactList(riskImpactRepository.findAll());

		}
		updatedRiskRegister = riskRegisterRepository.save(riskRegister);
		RiskMatrix riskMatrix = riskMatrixRepository.findOne(riskRegister.getRiskMatrix().getId());
		updatedRiskRegister.setRiskMatrix(riskMatrix);
		updatedRiskRegister.setStatus(statusRepository.findOne(riskRegister.getStatus().getId()));
		// filling owner's name from the user name in created by,
		// or in updated by when created by is not set
		String userName = updatedRiskRegister.getCreatedBy();
		if (userName == null) {
			userName = updatedRiskRegister.getUpdatedBy();
		}
		// If no user has that user name, ownerName keeps whatever value the save returned.
		User owner = userRepository.findByUserName(userName);
		if (owner != null) {
			updatedRiskRegister.setOwnerName(owner.getFullName());
		}
		return updatedRiskRegister;
	}

	/**
	 * Appends the register as given, whether or not it is already in the workspace's list. The
	 * result is empty when no workspace matches the id or key.
	 */
	@Override
	public Map<String, Object> linkWithOrg(String id, RiskRegister riskRegister) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(id, id);
		if (PropertyValidator.isValid(workSpace)) {
			if (!PropertyValidator.isValid(workSpace.getRiskRegisters())) {
				workSpace.setRiskRegisters(new ArrayList<RiskRegister>());
			}
			workSpace.getRiskRegisters().add(riskRegister);
			workSpace = workSpaceRepository.save(workSpace);
			result.put("workSpace", workSpace);
		}
		return result;
	}

	/**
	 * Expects the keys "ids", "riskRegisterId" and "type" in param. A type of "sol" updates
	 * solution boards and "org" updates collections, compared ignoring case. Any other type
	 * updates nothing, and param is returned unchanged either way.
	 */
	@Override
	public Map<String, Object> linkGlobalRegister(Map param) throws Exception {
		List<String> ids     = (List<String>)param.get("ids");
		String registerId    = (String)param.get("riskRegisterId");
		RiskRegister riskRegister = riskRegisterRepository.findOne(registerId);
		String type               = (String)param.get("type");
		// Each id must be a valid hexadecimal ObjectId string, or the ObjectId constructor throws
		// before any update runs.
		List<ObjectId> ObjectIds = ids.stream().map(id -> new ObjectId(id)).collect(Collectors.toList());
	    if(type.equalsIgnoreCase("sol")) {
	    	customRepositoryImpl.updateRiskRegisterForSolutionBoards(ObjectIds, riskRegister);
	    }else if(type.equalsIgnoreCase("org")) {
	    	customRepositoryImpl.updateRiskRegisterForCollections(ObjectIds, riskRegister);
	    }
		return param;
	}

	@Override
	public void saveBulkRisks(Map map) throws Exception 
	{
		Map fieldsMap        = (Map)map.get("fieldsMap");
		String requestId     = (String)map.get("requestId");
		String sessionId     = (String)map.get("sessionId");
	    String riskRegisterId = (String)map.get("riskRegisterId");
	    String solutionBoardId = (String)map.get("solutionBoardId");
	    ArrayList riskIds = (ArrayList)map.get("ids");
		// Only one lock is checked, picked in the order session, risk register, solution board.
		// The finally block uses the same order, so the matching lock is the one removed.
		if (PropertyValidator.isValid(sessionId)) {
			customRepositoryImpl.checkIfSessionLocked(sessionId, "Bulk save risk");
		} else if (PropertyValidator.isValid(riskRegisterId)) {
			customRepositoryImpl.checkIfRiskRegisterLocked(riskRegisterId, "Bulk save risk", EnumKendis.RISK.getCode());
		} else if (PropertyValidator.isValid(solutionBoardId)) {
			customRepositoryImpl.checkIfSolutionBoardLocked(solutionBoardId, "Bulk save risk", EnumKendis.RISK.getCode());
		}
		// The try begins after the lock check, so if that check throws, none of the remove calls
		// in the finally block runs.
		try {
	    List<Risk> risksToUpdate = new ArrayList<Risk>();
		
	    
	    if(PropertyValidator.isValid(riskIds)) {
	    	risksToUpdate = riskRepository.findByIdIn(riskIds);
	    	// This only changes the risks in memory, and they are stored chunk by chunk below. Any
	    	// TFS thread it starts may run before or during those saves.
	    	updateRiskObjects(risksToUpdate, fieldsMap);
	    }
	    // Example: 12 risks give the ranges [0,5), [5,10) and [10,12). That is three saves and
	    // three progress pushes reporting 5, 5 and 2 updated risks.
	    int chunkSize = 5; 
	    if(PropertyValidator.isValid(risksToUpdate)) {
	    	 for (int i = 0; i < risksToUpdate.size(); i += chunkSize) {
	             int end = Math.min(i + chunkSize, risksToUpdate.size());
	             List<Risk> chunk = risksToUpdate.subList(i, end);
	             // The chunk is replaced with what the repository returned, so the pushed JSON
	             // reflects the stored risks.
	             chunk = riskRepository.save(chunk);
			  	JSONObject pushJson = new JSONObject();
			  	pushJson.put("risks", chunk);
			  	pushJson.put("updated", chunk.size());
			  	pushJson.put("metaMap", true);
			  	if(PropertyValidator.isValid(requestId)) {
			  		// A false flag marks an intermediate progress message. The final message below
			  		// is saved with true.
			  		pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), false));
			  	}
			  	  }
	    }
	    
	  	// The completion message is sent even when no ids were given or none matched.
	  	JSONObject pushJson = new JSONObject();
	  	pushJson.put("completed", true);
	  	pushJson.put("metaMap", true);
	  	if(PropertyValidator.isValid(requestId)) {
	  		pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
	  	}
		} finally {
	  	
	  	if (PropertyValidator.isValid(sessionId)) {
			customRepositoryImpl.removeSessionLock(sessionId);
		} else if (PropertyValidator.isValid(riskRegisterId)) {
			customRepositoryImpl.removeRiskRegisterLock(riskRegisterId, EnumKendis.RISK.getCode());
		} else if (PropertyValidator.isValid(solutionBoardId)) {
			customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.RISK.getCode());
		}
		}
	}
	
	/**
	 * For each risk, only the fields present as keys in fieldsMap are applied. Status and
	 * responsible are replaced by new objects built from the given id, with status also copying
	 * its category and title. After all edits, risks carrying a TFS id are sent to TFS together on
	 * a new thread.
	 */
	public void updateRiskObjects(List<Risk> risks, Map fieldsMap) throws Exception {
		
		for(Risk risk : risks) {
		        
				if(fieldsMap.containsKey("status")) {
		        	Map statusMap    = (Map)fieldsMap.get("status");
		        	Status status = new Status((String)statusMap.get("id"));
		        	status.setCategory((String)statusMap.get("category"));
		        	status.setTitle((String)statusMap.get("title"));
		        	risk.setStatus(status);
		        }
		        if(fieldsMap.containsKey("responsible")) {
		        	Map respMap    = (Map)fieldsMap.get("responsible");
		        	// A null or empty responsible map clears the risk's responsible user instead
		        	// of leaving it unchanged.
		        	if(PropertyValidator.isValid(respMap) && !respMap.isEmpty()) {
			        	User resp = new User((String)respMap.get("id"));
			        	risk.setResponsible(resp);
		        	}else{
			        	risk.setResponsible(null);
		        	}
		        }
		        if(fieldsMap.containsKey("targetDate")) {
		        	// The 'Z' is quoted, so it is matched as a literal character and the time is
		        	// read in the JVM's default time zone. An unparseable value is logged and the
		        	// previous date is kept.
		        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					try {
						Date due = sdf.parse((String)fieldsMap.get("targetDate"));
						risk.setResolutionDate(due);
					} catch (ParseException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
		        }
		        if(fieldsMap.containsKey("raisedOn")) {
		        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					try {
						Date raisedOn = sdf.parse((String)fieldsMap.get("raisedOn"));
						risk.setRaisedDate(raisedOn);
					} catch (ParseException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
		        }
		        // to add comments
		        if(fieldsMap.containsKey("comment")) {
		        	// Every risk in the batch gets its own conversation with the same text,
		        	// written by the logged-in user. Each one is saved right away, before the
		        	// risks themselves are saved.
		        	String text = (String)fieldsMap.get("comment");
		        	Conversation conv = new Conversation();
		        	conv.setText(text);
		        	User convoUser = new User(UserContextUtil.getUserContext().getLoggedInUser().getId());
		        	conv.setUser(convoUser);
		        	conv.setRisk(risk);
		        	conv = conversationRepository.save(conv);
		        	risk.setConversationCount(risk.getConversationCount() + 1);
		        	}



		        // Links are only added, never removed. The list is created and attached to the
		        // risk first, so the merge below writes into the risk's own list.
		        if (fieldsMap.containsKey("linkedSessions")) {
		            List<Map> existingLinkedSessions = risk.getLinkedPiBoards();
		            if (existingLinkedSessions == null) {
		                existingLinkedSessions = new ArrayList<>();
		                risk.setLinkedPiBoards(existingLinkedSessions);
		            }
		            mergeListsWithoutDuplicates(existingLinkedSessions, (List<Map>) fieldsMap.get("linkedSessions"));
		        }

		        
		        // Handling linkedSolutionBoards
		        if (fieldsMap.containsKey("linkedSolutionBoards")) {
		            List<Map> existingLinkedSolutionBoards = risk.getLinkedSolutionBoards();
		            if (existingLinkedSolutionBoards == null) {
		                existingLinkedSolutionBoards = new ArrayList<>();
		                risk.setLinkedSolutionBoards(existingLinkedSolutionBoards);
		            }
		            mergeListsWithoutDuplicates(existingLinkedSolutionBoards, (List<Map>) fieldsMap.get("linkedSolutionBoards"));
		        }

		        
		        // Handling linkedOrgCollections
		        if (fieldsMap.containsKey("linkedOrgCollections")) {
		            List<Map> existingLinkedOrgCollections = risk.getLinkedOrgCollections();
		            if (existingLinkedOrgCollections == null) {
		                existingLinkedOrgCollections = new ArrayList<>();
		                risk.setLinkedOrgCollections(existingLinkedOrgCollections);
		            }
		            mergeListsWithoutDuplicates(existingLinkedOrgCollections, (List<Map>) fieldsMap.get("linkedOrgCollections"));
		        }

		        
		        
		}

		// Only risks whose TFS attributes carry a TFS id are synchronised.
		ArrayList<Risk> tfsRisks = new ArrayList<Risk>();
		for(Risk risk : risks) {
			if (PropertyValidator.isValid(risk.getTfsAttributes())
					&& PropertyValidator.isValid(risk.getTfsAttributes().getTfsId())) 
			{
				tfsRisks.add(risk);
			}
		}
		
		if(PropertyValidator.isValid(tfsRisks)) {
			// The register of the first TFS risk is used for the whole batch.
			RiskRegister riskRegister = tfsRisks.get(0).getRiskRegister();
			// The call runs on its own thread. Any exception is only logged, and the caller
			// returns without waiting for the sync to finish.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, Object> parameters = new HashMap<String, Object>();
						tfsRiskService.saveMultipleRiskOnTFS(tfsRisks, riskRegister, parameters);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}).start();
		}
		
	
	}
	/**
	 * Matches items on their "id" entries, so every item already in existing must have a non-null
	 * id. Added items join existing at once, so repeats within newItems are dropped too. Example:
	 * existing ids [a, b] merged with [b, c, c] become [a, b, c].
	 */
	private void mergeListsWithoutDuplicates(List<Map> existing, List<Map> newItems) {
        if (newItems != null) {
            for (Map newItem : newItems) {
                boolean exists = existing.stream().anyMatch(existingItem -> 
                    existingItem.get("id").equals(newItem.get("id")));
                if (!exists) {
                    existing.add(newItem);
                }
            }
        }
    }


	/**
	 * The repository writes the inline change first. The risk is then read back, so the TFS sync
	 * sees the stored state.
	 */
	@Override
	public void saveInlineRisk(Map map) throws Exception {
		
		customRepositoryImpl.inlineSaveRisk(map);
		String riskId = (String)map.get("riskId");
		Risk risk    = riskRepository.findOne(riskId);
		if(PropertyValidator.isValid(risk))
		 {
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			// metaMap is a JSON string. Only its requestId, if present, is passed on to the TFS
			// call.
			if(PropertyValidator.isValid(risk.getMetaMap())) {
				String metaMap = risk.getMetaMap();
				Gson g = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
				HashMap<String, Object> metaMapJSON = g.fromJson(metaMap, T.getType());
				if(metaMapJSON.containsKey("requestId")) {
					String requestId = (String) metaMapJSON.get("requestId");
					parameters.put("requestId", requestId);
				}
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// This is checked inside the thread: the sync runs only when the register has
					// a configId and the risk has a TFS id.
					if (PropertyValidator.isValid(risk.getRiskRegister())
							&& PropertyValidator.isValid(risk.getRiskRegister().getConfigId())
							 && risk.getTfsAttributes() != null
							&& risk.getTfsAttributes().getTfsId() != null) {
						try {
							parameters.put("update", true);
							tfsRiskService.saveRiskOnTFS(risk, risk.getRiskRegister(), parameters);
						} catch (Exception e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}
				}
			}).start();
		}	
		}

	/**
	 * Delegates directly to the custom repository.
	 */
	@Override
	public void updateRiskRegisterLastUpdatedOnSavingRisk(String riskRegisterId, Date date) {
		customRepositoryImpl.updateRiskRegisterLastUpdatedOnSavingRisk(riskRegisterId, date);
	}
	
	/**
	 * A blank id or name returns success false without touching the database. The name is trimmed
	 * both for the update and in the response.
	 */
	@Override
	public Map<String, Object> updateRiskRegisterTitle(String riskRegisterId, String registerName) throws Exception {
	    Map<String, Object> result = new HashMap<>();
	    
	    try {
	        
	        if (riskRegisterId == null || riskRegisterId.trim().isEmpty()) {
	            result.put("success", false);
	            result.put("message", "Risk Register ID cannot be empty");
	            return result;
	        }
	        
	        if (registerName == null || registerName.trim().isEmpty()) {
	            result.put("success", false);
	            result.put("message", "Register name cannot be empty");
	            return result;
	        }
	        
	        
	        boolean updateSuccess = customRepositoryImpl.updateRiskRegisterTitle(riskRegisterId, registerName.trim());
	        
	        if (updateSuccess) {		 		        	
	        	result.put("success", true);
	            result.put("message", "Risk register title updated successfully");
	            result.put("updatedName", registerName.trim());
	        } else {
	            
	            result.put("success", false);
	            result.put("message", "Risk Register not found or no changes were made");
	        }
	        
	        return result;
	        
	    } catch (Exception e) {
	        
	        // The result map is filled but the exception is rethrown, so the caller gets the
	        // exception instead of this map.
	        LOGGER.error("Error in updateRiskRegisterTitle service method", e);
	        result.put("success", false);
	        result.put("message", "Database error: " + e.getMessage());
	       
	        throw e; 
	    }
	}
	
	/**
	 * Builds {"collections": registerId to a list of {id, title}, "solution": registerId to a list
	 * of {id, title, name}}. Example: a board B linked to registers R1 and R2 gives solution {R1:
	 * [B], R2: [B]}.
	 */
	@Override
	public Map getLinkedCollectionsAndSolutionBoards() {
		
		 Map response = new HashMap();
		 try {
			 	Map collectionsMap  = new HashMap();
			 	Map solutionMap     = new HashMap();
			 	List<SolutionBoard> solutionBoards = customRepositoryImpl.fetchSolutionBoardWithLinkedRiskRegisters();
			 	if(PropertyValidator.isValid(solutionBoards)) {
			 		for(SolutionBoard solutionBoard : solutionBoards) {
			 			if(PropertyValidator.isValid(solutionBoard.getRiskRegisters())) {
				 			for(RiskRegister riskRegister : solutionBoard.getRiskRegisters()) {
				 				String riskRegisterId = riskRegister.getId();
				 				Map<String,Object> solutionInfo    = new HashMap<String, Object>();
				 				solutionInfo.put("id", solutionBoard.getId());
				 				solutionInfo.put("title", solutionBoard.getTitle());
				 				solutionInfo.put("name", solutionBoard.getTitle());
				 				if(!solutionMap.containsKey(riskRegisterId)) {
				 					solutionMap.put(riskRegisterId, new ArrayList());
				 				}
				 				((List)solutionMap.get(riskRegisterId)).add(solutionInfo);
				 			}
			 			}
			 		}
			 	}
			 	List<WorkSpace> collections =   customRepositoryImpl.fetchCollectionListWithLinkedRiskRegisters();
			 	if(PropertyValidator.isValid(collections)) {
			 		// Workspaces with a null type are dropped before grouping, so they never
			 		// appear under any register.
			 		collections.removeIf(obj-> obj.getType() == null);
			 		for(WorkSpace collection : collections) {
			 			if(PropertyValidator.isValid(collection.getRiskRegisters())) {
				 			for(RiskRegister riskRegister : collection.getRiskRegisters()) {
				 				String riskRegisterId = riskRegister.getId();
				 				Map<String,Object> collectionInfo    = new HashMap<String, Object>();
				 				collectionInfo.put("id", collection.getId());
				 				collectionInfo.put("title", collection.getTitle());
				 				if(!collectionsMap.containsKey(riskRegisterId)) {
				 					collectionsMap.put(riskRegisterId, new ArrayList());
				 				}
				 				((List)collectionsMap.get(riskRegisterId)).add(collectionInfo);
				 			}
			 			}
			 		}
			 	}
			 	response.put("collections", collectionsMap);
			 	response.put("solution", solutionMap);
		 }catch(Exception e) {
			 LOGGER.error("Error in Fetching linked collection and sol boards", e);
		 }
		 return response;
			 	
}

}
