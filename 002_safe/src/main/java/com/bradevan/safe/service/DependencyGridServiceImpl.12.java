package com.bradevan.safe.service;

import com.bradevan.safe.alm.jira.bo.JiraIssueFields;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionAlmSettings;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DependencyGridServiceImpl.class);

	// Metadata cache - stores derived ALM data (persisted across requests)
	// Keys include:
	//   - tfsLinkType
	private Map<String, Object> metadataCache = new ConcurrentHashMap<>();
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	
	@Autowired
	private StatusRepository statusRepository;
	

	@Override
	public Map<String, Object> fetchSessionDependencyById(String id) throws Exception {
		// Create response map
		Map<String, Object> result = new HashMap<>();
		
		try {
			// Validate input
			if(!PropertyValidator.isValid(id)) {
				result.put("success", false);
				result.put("message", "Dependency ID is required");
				return result;
			}
			
			// Fetch dependency from MongoDB
			ItemJiraDependency dependency = itemJiraDependencyRepository.findById(id);
			
			if(!PropertyValidator.isValid(dependency)) {
				result.put("success", false);
				result.put("message", "Dependency not found");
				return result;
			}
			
			// Add session board ID
			String sessionBoardId = dependency.getSessionBoardId();
			if(PropertyValidator.isValid(sessionBoardId)) {
				result.put("sessionBoardId", sessionBoardId);
			}
			
			// Add solution ID if exists
			String solutionId = dependency.getSolutionId();
			if(PropertyValidator.isValid(solutionId)) {
				result.put("solutionId", solutionId);
			}
			
			// Calculate tfsIds and jiraIds sets and fetch item details in bulk
			Set<String> tfsIds = new HashSet<>();
			Set<String> jiraIds = new HashSet<>();
			
			if(PropertyValidator.isValid(dependency.getSourceTFSItem()) && 
					PropertyValidator.isValid(dependency.getSourceTFSItem().getTfsId())) {
				tfsIds.add(dependency.getSourceTFSItem().getTfsId());
			}
			if(PropertyValidator.isValid(dependency.getTargetTFSItem()) && 
					PropertyValidator.isValid(dependency.getTargetTFSItem().getTfsId())) {
				tfsIds.add(dependency.getTargetTFSItem().getTfsId());
			}
			if(PropertyValidator.isValid(dependency.getTargetJiraIssue())) {
				jiraIds.add(dependency.getTargetJiraIssue().getJiraId());
				jiraIds.add(dependency.getTargetJiraIssue().getJiraParentId());
			}

			// Query Items collection for jiraIds and tfsIds and build map keyed by tfsId/jiraId
			Map<String, Map<String, Object>> itemsMap = new HashMap<>();
			if(!tfsIds.isEmpty() || !jiraIds.isEmpty()) {
				// Get tenant from current user
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				
				Query query = new Query();
				query.addCriteria(Criteria.where("tenant").is(tenant));
				
				// Only filter by sessionBoards if sessionBoardId is provided
				if(PropertyValidator.isValid(sessionBoardId)) {
					query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
				}
				// Only filter by solutionBoard if solutionId is provided
				if(PropertyValidator.isValid(solutionId)) {
					query.addCriteria(Criteria.where("solutionBoard.$id").is(new ObjectId(solutionId)));
				}
				
				// Add tfsId/jiraId filters if present
				List<Criteria> orCriteria = new ArrayList<>();
				if(!tfsIds.isEmpty()) {
					orCriteria.add(Criteria.where("tfsId").in(tfsIds));
				}
				if(!jiraIds.isEmpty()) {
					orCriteria.add(Criteria.where("jiraId").in(jiraIds));
				}
				if(!orCriteria.isEmpty()) {
					query.addCriteria(new Criteria().orOperator(orCriteria.toArray(new Criteria[0])));
				}
				
				// Include only required fields for payload optimization
				query.fields().include("id");
				query.fields().include("title");
				query.fields().include("tfsId");
				query.fields().include("jiraId");
				query.fields().include("jiraKey");
				query.fields().include("tfsURL");
				query.fields().include("jiraURL");
				query.fields().include("externalReferenceURL");
				
				List<Item> items = mongoTemplate.find(query, Item.class);
				for(Item item : items) {
					Map<String, Object> itemData = new HashMap<>();
					String key = item.getTfsId() != null ? item.getTfsId() : item.getJiraId();
					itemData.put("id", item.getId());
					itemData.put("title", item.getTitle());
					itemData.put("almItemId", key);
					itemData.put("jiraKey", item.getJiraKey());
					itemData.put("tfsURL", item.getTfsURL());
					itemData.put("jiraURL", item.getJiraURL());
					itemData.put("externalReferenceURL", item.getExternalReferenceURL());
					if(PropertyValidator.isValid(key)) {
						itemsMap.put(key, itemData);
					}
				}
			}
			
			// Add link
			result.put("id", dependency.getId());
			result.put("link", dependency);
			
			// Determine and add sItem
			String sourceKey = null;
			if(PropertyValidator.isValid(dependency.getSourceTFSItem())) {
				sourceKey = dependency.getSourceTFSItem().getTfsId();
			} else if(PropertyValidator.isValid(dependency.getTargetJiraIssue())) {
				sourceKey = dependency.getTargetJiraIssue().getJiraParentId();
			}
			result.put("sItem", sourceKey != null ? itemsMap.get(sourceKey) : null);
			
			// Determine and add tItem
			String targetKey = null;
			Object tItemValue = null;
			if(PropertyValidator.isValid(dependency.getTargetTFSItem())) {
				targetKey = dependency.getTargetTFSItem().getTfsId();
				tItemValue = targetKey != null ? itemsMap.get(targetKey) : null;
			} else if(PropertyValidator.isValid(dependency.getTargetJiraIssue())) {
				targetKey = dependency.getTargetJiraIssue().getJiraId();
				// Try to get from itemsMap first
				Map<String, Object> targetFromMap = targetKey != null ? itemsMap.get(targetKey) : null;
				if(PropertyValidator.isValid(targetFromMap)) {
					tItemValue = targetFromMap;
				} else {
					// Build target Item from targetJiraIssue fields
					Item targetItem = new Item();
					targetItem.setJiraKey(dependency.getTargetJiraIssue().getKey());
					// Set title from fields.summary
					JiraIssueFields fields = dependency.getTargetJiraIssue().getFields();
					if(fields != null) {
						targetItem.setTitle(fields.getSummary());
					}
					// Compute jiraURL by transforming self link
					String jiraSelf = dependency.getTargetJiraIssue().getSelf();
					targetItem.setJiraURL(buildJiraBrowseUrlFromSelf(jiraSelf, dependency.getTargetJiraIssue().getKey()));
					tItemValue = targetItem;
				}
			}
			result.put("tItem", tItemValue);
			
		} catch(Exception e) {
			LOGGER.error("Error fetching dependency by ID: " + id, e);
			result.put("success", false);
			result.put("message", "Error fetching dependency: " + e.getMessage());
		}
		
		return result;
	}
	
	@Override
	public Map<String, Object> fetchSessionDependencyPopupMeta(Map<String, Object> linkData) throws Exception {
		// Create response map
		Map<String, Object> result = new HashMap<>();
		
		// Derive sessionBoardId and solutionBoardId from linkData
		String sessionBoardId = "";
		String solutionBoardId = "";
		
		// Dependency object from link
		Object linkObj = linkData.get("link");
		
		ItemJiraDependency jD = null;
		if(linkObj instanceof ItemJiraDependency) {
			jD = (ItemJiraDependency) linkObj;
		}
		
		if(PropertyValidator.isValid(jD)) {
			sessionBoardId = jD.getSessionBoardId();
			solutionBoardId = jD.getSolutionId();
		} else {
			// If link is not available, fall back to sItem -> sessionBoardId
			@SuppressWarnings("unchecked")
			Map<String, Object> sItem = (Map<String, Object> ) linkData.get("sItem");
			if(PropertyValidator.isValid(sItem)) {
				sessionBoardId = (String) sItem.get("sessionBoardId");
				solutionBoardId = (String) sItem.get("solutionBoardId");
			}
		}
		
		// If sessionBoardId is missing, try to handle solution-only flow
		if(!PropertyValidator.isValid(sessionBoardId)) {
			if(PropertyValidator.isValid(solutionBoardId)) {
				return fetchSolutionDependencyPopupMeta(linkData, solutionBoardId);
			}
			return result;
		}
		result.put("sessionBoardId", sessionBoardId);
		// Get tenant from current user
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		
		// Fetch session from MongoDB efficiently - only get the fields needed here
		Query sessionQuery = new Query();
		sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
		sessionQuery.addCriteria(Criteria.where("activeSessionBoard").is(sessionBoardId));
		sessionQuery.addCriteria(Criteria.where("archive").is(false));
		
		// Include only required fields to reduce payload
		sessionQuery.fields().include("dependencyWorkFlow").include("tfsAlmConfigurations").include("almConfigurations").include("jiraLinkTypes").include("jiraDependencyEnabled");
		
		Session session = mongoTemplate.findOne(sessionQuery, Session.class);
		
		if(PropertyValidator.isValid(session) && !Boolean.TRUE.equals(session.getJiraDependencyEnabled())) {
			result.put("success", false);
			result.put("message", "Please enable your ALM Dependencies");
			return result;
		}
		
		if(PropertyValidator.isValid(session)) {
			WorkFlow dependencyWorkflow = session.getDependencyWorkFlow();
			// Ensure statuses list is sorted and present via repository lookup
			if(PropertyValidator.isValid(dependencyWorkflow)) {
				// Fetch statuses from repository
				List<Status> dependencyStatuses = statusRepository.findByWorkFlow(dependencyWorkflow);
				
				// Prepare arrays for sorting
				List<Status> sortedStatuses = new ArrayList<>();
				Map<String, Status> sortedStatusesMap = new HashMap<>();
				
				if(PropertyValidator.isValid(dependencyWorkflow.getStatusSequence())) {
					// Get status sequence format like id1, id2, id3
					String[] sortedStatusIds = dependencyWorkflow.getStatusSequence().split(",");
					
					// Map the statuses by their ID for easy lookup
					for(Status status : dependencyStatuses) {
						sortedStatusesMap.put(status.getId(), status);
					}
					
					// Add statuses in the sequence order
					for(String statusId : sortedStatusIds) {
						Status status = sortedStatusesMap.get(statusId);
						
						if(status != null) {
							sortedStatuses.add(status);
						}
					}
					
					dependencyWorkflow.setStatuses(sortedStatuses);
				} else {
					// If no sequence, just use the statuses as is
					dependencyWorkflow.setStatuses(dependencyStatuses);
				}
					
				// Response map
					result.put("dependencyWorkflow", dependencyWorkflow);
			}

			// Build tfsLinkTypes in given format:
			// "tfsLinkTypes": [ { "referenceName": <link.id>, "name": <link.name> }, ... ]
			AlmAccount almAccount = null;

			List<Map<String, Object>> tfsLinkTypes = new ArrayList<>();
			// Preferred: tfsAlmConfigurations -> almAccount
			if(PropertyValidator.isValid(session.getTfsAlmConfigurations()) &&
				PropertyValidator.isValid(session.getTfsAlmConfigurations().getAlmAccount())) {
				almAccount = session.getTfsAlmConfigurations().getAlmAccount();
				Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
				if(PropertyValidator.isValid(session.getJiraLinkTypes()) && PropertyValidator.isValid(tfsLinkTypeMap)) {
					for(String link : session.getJiraLinkTypes()) {
						Map<String, Object> linkType = new HashMap<>();
						linkType.put("referenceName", link);
						linkType.put("name", tfsLinkTypeMap.get(link));
						tfsLinkTypes.add(linkType);
					}
				}
			} else if(PropertyValidator.isValid(session.getAlmConfigurations()) && !session.getAlmConfigurations().isEmpty() &&
				PropertyValidator.isValid(((AlmConfigurations) session.getAlmConfigurations().get(0)).getAlmAccount())) {
				// Fallback: almConfigurations -> first item -> almAccount
				almAccount = ((AlmConfigurations) session.getAlmConfigurations().get(0)).getAlmAccount();
				Map<String, String> jiraLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
				List<Map<String, Object>> jiraLinkTypes = new ArrayList<>();
				if(PropertyValidator.isValid(session.getJiraLinkTypes()) && PropertyValidator.isValid(jiraLinkTypeMap)) {
					for(String link : session.getJiraLinkTypes ()) {
						Map<String, Object> linkType = new HashMap<>();
						linkType.put("referenceName", link);
						if(PropertyValidator.isValid(jiraLinkTypeMap.get(link))) {
							linkType.put("name", jiraLinkTypeMap.get(link));
						} else {
							// Extract the parent part from link like 'LNKT-18811' and check for its reference name
							String[] linkParts = link.split("-");
							if(linkParts.length > 0 && PropertyValidator.isValid(jiraLinkTypeMap.get(linkParts[0]))) {
								linkType.put("name", jiraLinkTypeMap.get(linkParts[0]));
							}
						}
						jiraLinkTypes.add(linkType);
					}
				}
				result.put("jiraLinkTypes", jiraLinkTypes);
			}
			
			// Response keys
			result.put("almAccount", almAccount);
			result.put("tfsLinkTypes", tfsLinkTypes);
		}
		
		return result;
	}
	
	private Map<String, Object> fetchSolutionDependencyPopupMeta(Map<String, Object> linkData, String solutionBoardId) {
		Map<String, Object> result = new HashMap<String, Object>();
		if(!PropertyValidator.isValid(solutionBoardId)) {
			return result;
		}
		result.put("solutionBoardId", solutionBoardId);
		// tenant
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		
		// Fetch solutionBoard from MongoDB - only get dependencyWorkFlow and solutionAlmSettings fields
		Query solutionBoardQuery = new Query();
		solutionBoardQuery.addCriteria(Criteria.where("_id").is(new ObjectId(solutionBoardId)));
		solutionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
		solutionBoardQuery.addCriteria(Criteria.where("archive").is(false));
		solutionBoardQuery.fields().include("dependencyWorkFlow").include("solutionAlmSettings");
		
		SolutionBoard solutionBoard = mongoTemplate.findOne(solutionBoardQuery, SolutionBoard.class);
		if(PropertyValidator.isValid(solutionBoard)) {
			WorkFlow dependencyWorkflow = solutionBoard.getDependencyWorkFlow();
			// Ensure statuses list is sorted and present via repository lookup
			if(PropertyValidator.isValid(dependencyWorkflow)) {
				// Fetch statuses from repository
				List<Status> dependencyStatuses = statusRepository.findByWorkFlow(dependencyWorkflow);
				// Prepare arrays for sorting
				List<Status> sortedStatuses = new ArrayList<>();
				Map<String, Status> sortedStatusesMap = new HashMap<>();
				
				if(PropertyValidator.isValid(dependencyWorkflow.getStatusSequence())) {
					// Get status sequence format like id1, id2, id3
					String[] sortedStatusIds = dependencyWorkflow.getStatusSequence().split(",");
					
					// Map the statuses by their ID for easy lookup
					for(Status status : dependencyStatuses) {
						sortedStatusesMap.put(status.getId(), status);
					}
					
					// Add statuses in the sequence order
					for(String statusId : sortedStatusIds) {
						Status status = sortedStatusesMap.get(statusId);
						if(status != null) {
							sortedStatuses.add(status);
						}
					}
					dependencyWorkflow.setStatuses(sortedStatuses);
				} else {
					// If no sequence, just use the statuses as is
					dependencyWorkflow.setStatuses(dependencyStatuses);
				}
					// Response map
				result.put("dependencyWorkflow", dependencyWorkflow);
			}
			
			AlmAccount almAccount = null;
			// Build link types based on almAccount.type from SolutionAlmSettings
			List<Map<String, Object>> tfsLinkTypes = new ArrayList<>();
			List<Map<String, Object>> jiraLinkTypes = new ArrayList<>();
			ArrayList<SolutionAlmSettings> solutionAlmSettings = solutionBoard.getSolutionAlmSettings();
			if(PropertyValidator.isValid(solutionAlmSettings) && !solutionAlmSettings.isEmpty()) {
				SolutionAlmSettings almSettings = solutionAlmSettings.get(0);
				String almAccountId = almSettings.getAlmAccountId();
				List<String> linkTypes = almSettings.getLinkTypes();
				if(PropertyValidator.isValid(almAccountId)) {
					// Fetch AlmAccount by ID
					Query almAccountQuery = new Query();
					almAccountQuery.addCriteria(Criteria.where("_id").is(new ObjectId(almAccountId)));
					almAccountQuery.addCriteria(Criteria.where("tenant").is(tenant));
					almAccount = mongoTemplate.findOne(almAccountQuery, AlmAccount.class);
					if(PropertyValidator.isValid(almAccount)) {
						String almType = almAccount.getType();
						if("tfs".equalsIgnoreCase(almType)) {
							Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
							if(PropertyValidator.isValid(linkTypes) && PropertyValidator.isValid(tfsLinkTypeMap)) {
								for(String link : linkTypes) {
									Map<String, Object> linkType = new HashMap<>();
									linkType.put("referenceName", link);
									linkType.put("name", tfsLinkTypeMap.get(link));
									tfsLinkTypes.add(linkType);
								}
							}
							result.put("tfsLinkTypes", tfsLinkTypes);

							if(!PropertyValidator.isValid(tfsLinkTypes)) {
								result.put("success", false);
								result.put("message", "Please enable your ALM Dependencies");
							}
						} else {
							// Assume JIRA when type not 'tfs'
							Map<String, String> jiraLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");

							if(PropertyValidator.isValid(linkTypes) && PropertyValidator.isValid(jiraLinkTypeMap)) {
								for(String link : linkTypes) {
									Map<String, Object> linkType = new HashMap<>();
									linkType.put("referenceName", link);
									if(PropertyValidator.isValid(jiraLinkTypeMap.get(link))) {
										linkType.put("name", jiraLinkTypeMap.get(link));
									} else {
										String[] linkParts = link.split("-");
										if(linkParts.length > 0 && PropertyValidator.isValid(jiraLinkTypeMap.get(linkParts[0]))) {
											linkType.put("name", jiraLinkTypeMap.get(linkParts[0]));
										}
									}
									jiraLinkTypes.add(linkType);
								}
							}
							result.put("jiraLinkTypes", jiraLinkTypes);

							if(!PropertyValidator.isValid(jiraLinkTypes)) {
								result.put("success", false);
								result.put("message", "Please enable your ALM Dependencies");
							}
						}
					}
				}
			}
			result.put("almAccount", almAccount);
		}
		
		return result;
	}

	private String buildCacheKeyFromCollectionIds(List<String> selectedCollectionIds) {
		if (selectedCollectionIds == null || selectedCollectionIds.isEmpty()) {
			return "";
		}
		List<String> collectionIds = new ArrayList<>();
		for (String id : selectedCollectionIds) {
			if (PropertyValidator.isValid(id)) {
				collectionIds.add(id);
			}
		}
		collectionIds.sort(String::compareTo);
		return String.join(",", collectionIds);
	}

}
