package com.bradevan.safe.service;

import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.TFSItemLinkType;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.BacklogItemVO;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private BacklogHierarchyRepository backlogHierarchyRepository;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private CompanyRepository companyRepository;

	@Autowired
	private TFSservice tfsService;

	private static int ORG_VIEW_TRIAL_DAYS = 15;

	@Override
	public Map<String, Object> addParentToItem(String itemId, String parentId, String releaseTrainId) {
		Map<String, Object> result = new HashMap<>();
		
		try {
			// Get the item to be linked and the parent item
			BacklogItem item = backlogItemRepository.findById(itemId);
			BacklogItem parent = backlogItemRepository.findById(parentId);
			if (item == null) {
				result.put("error", true);
				result.put("message", "Item not found");
				return result;
			}
			
			if (parent == null) {
				result.put("error", true);
				result.put("message", "Parent item not found");
				return result;
			}
			
			// Get old parent
			String olderParentId = null;
			if (item.getParentRelationMap() != null 
					&& item.getParentRelationMap().containsKey(releaseTrainId)
					&& ! item.getParentRelationMap().get(releaseTrainId).isEmpty()) {
				olderParentId = item.getParentRelationMap().get(releaseTrainId).get(0).getBacklogItemId().toString();
			}
			BacklogItem olderParent = null;
			if (olderParentId != null) {
				olderParent = backlogItemRepository.findById(olderParentId);
			}
			
			// Initialize parent relation map if needed
			if (item.getParentRelationMap() == null) {
				item.setParentRelationMap(new HashMap<>());
			}
			
			// Initialize child relation map if needed
			
			item.getParentRelationMap().put(releaseTrainId, new ArrayList<>());
			if (parent.getChildRelationMap() == null) {
				parent.setChildRelationMap(new HashMap<>());	
			}
			if (! parent.getChildRelationMap().containsKey(releaseTrainId)) {
				parent.getChildRelationMap().put(releaseTrainId, new ArrayList<>());
			}
			
			if (PropertyValidator.isValid(olderParent)) {
				if (PropertyValidator.isValid(olderParent.getChildRelationMap())
						&& PropertyValidator.isValid(olderParent.getChildRelationMap().get(releaseTrainId))) {
					olderParent.getChildRelationMap().get(releaseTrainId).removeIf( link2 -> {
						if (link2.getBacklogItemId().toString().equals(item.getId())){
							return true;
						}
						return false;
					});	
				}
				backlogItemRepository.save(olderParent);
				result.put("oldParent", olderParent);
				
				// Remove the old relation in the ALM
				if (PropertyValidator.isValid(olderParent.getAlmItemId()) && PropertyValidator.isValid(item.getAlmItemId())) {
					AlmAccount almAccount = almAccountRepository.findById(item.getAlmAccountId());
					if (PropertyValidator.isValid(almAccount) && PropertyValidator.isValid(almAccount.getType())
							&& almAccount.getType().equals("tfs")) {
						tfsService.removeRelationInTFS(item.getAlmItemId(),
							olderParent.getAlmItemId(), almAccount);
					}
				}
			}
		
			// Link the items using the specified method
			item.linkToParent(releaseTrainId, parentId);
			parent.linkToChild(releaseTrainId, itemId);
			
			// Update ALM if valid
			if (PropertyValidator.isValid(parent.getAlmItemId()) && PropertyValidator.isValid(item.getAlmItemId())) {
				AlmAccount almAccount = almAccountRepository.findById(item.getAlmAccountId());
				if (PropertyValidator.isValid(almAccount)) {
					WorkSpace releaseTrain = workSpaceRepository
						.findByIdOrKey(releaseTrainId, releaseTrainId);
					
					BacklogHierarchy backlogHierarchy = backlogHierarchyRepository
						.findOne(releaseTrain.getLinkedAlmHierarchy());
					
					int parentLevel = -1; 
					if (PropertyValidator.isValid(parent.getArtRelationMap())) {
						BaseItemLink  artRelation = parent.getArtRelationMap().get(releaseTrainId);
						if (PropertyValidator.isValid(artRelation)) {
							parentLevel = artRelation.getBacklogLevel();
						}
					}
					int _parentLevel = parentLevel;
					HierarchyLevel hierarchyLevel = backlogHierarchy.getHierarchyLevels().stream()
						.filter( _level -> _level.getLevel().intValue() == _parentLevel)
						.findAny().orElse(null);
					
					if (PropertyValidator.isValid(hierarchyLevel)){
						AlmHierarchyLevelMapping almMapping = hierarchyLevel.getAlmHierarchyLevelMappings().stream()
							.filter(mapping -> mapping.getAlmAccountId().equals(almAccount.getId()))
							.findAny().orElse(null);
						
						if (PropertyValidator.isValid(almAccount.getType()) 
								&& almAccount.getType().equals("tfs")) {
							if (PropertyValidator.isValid(almMapping)
								&& PropertyValidator.isValid(almMapping.getTfsItemLinkTypes())) {
								HashMap<String, Object> fields = new HashMap<>();
								TFSItemLinkType itemLinkType = almMapping.getTfsItemLinkTypes().get(0);
								String relation = itemLinkType.getReferenceName();
								JSONObject relationObj = new JSONObject();
								relationObj.put("rel", relation);
								relationObj.put("url", item.getUrl());
								fields.put("relation", relationObj);
								TFSResponse response = null;
								try {
									response = tfsUtils.updateItemInTFS(parent.getAlmItemId(), fields, almAccount);

									// checking if sync error information exist then will remove it from
									// metadata while updating.
									if (parent.getFields().containsKey("AlmSyncError")) {
										parent.getFields().remove("AlmSyncError");
									}

									if (parent.getFields().containsKey("AlmErrorMesaage")) {
										parent.getFields().remove("AlmErrorMesaage");
									}

									parent.getFields().put("AlmSyncError", false);

								} catch (BradevanJiraException vje) {
									LOGGER.error("Error: ", vje);

									// checking if sync error information exist then will remove it from
									// metadata while updating.
									if (parent.getFields().containsKey("AlmSyncError")) {
										parent.getFields().remove("AlmSyncError");
									}

									if (parent.getFields().containsKey("AlmErrorMesaage")) {
										parent.getFields().remove("AlmErrorMesaage");
									}

									parent.getFields().put("AlmSyncError", true);
									parent.getFields().put("AlmErrorMesaage",vje.getMessage());

								}
							}
						}
					}
				}
			}
			
			// Save both items
			backlogItemRepository.save(item);
			backlogItemRepository.save(parent);
			
			result.put("success", true);
			result.put("item", item);
			result.put("parent", parent);
			
			result.put("message", "Parent added successfully");
			
		} catch (Exception e) {
			LOGGER.error("Error adding parent to item: ", e);
			result.put("error", true);
			result.put("message", "Error occurred while adding parent: " + e.getMessage());
		}
		
		return result;
	}
	

	@Override
	public List<WorkSpace> getCompatibleCollections(String currentReleaseTrainId) {
		try {
			// Get the current release train to find its backlog hierarchy
			WorkSpace currentReleaseTrain = workSpaceRepository
				.findByIdOrKey(currentReleaseTrainId, currentReleaseTrainId);
			
			if (currentReleaseTrain == null) {
				LOGGER.warn("Current release train not found: {}", currentReleaseTrainId);
				return new ArrayList<>();
			}
			
			String linkedAlmHierarchy = currentReleaseTrain.getLinkedAlmHierarchy();
			if (!PropertyValidator.isValid(linkedAlmHierarchy)) {
				LOGGER.warn("Current release train has no linked ALM hierarchy: {}", currentReleaseTrainId);
				return new ArrayList<>();
			}
			
			// Find all collections with the same backlog hierarchy, excluding the current one
			Query query = new Query();
			query.addCriteria(Criteria.where("linkedAlmHierarchy").is(linkedAlmHierarchy));
			query.addCriteria(Criteria.where("id").ne(currentReleaseTrainId));
			query.addCriteria(Criteria.where("key").ne(currentReleaseTrainId));
			
			List<WorkSpace> compatibleCollections = mongoTemplate.find(query, WorkSpace.class);
			LOGGER.info("Found {} compatible collections for release train {}", 
				compatibleCollections.size(), currentReleaseTrainId);
			
			return compatibleCollections;
			
		} catch (Exception e) {
			LOGGER.error("Error getting compatible collections: ", e);
			return new ArrayList<>();
		}
	}
		
	@Override
	public Map<String, Object> addItemToCollection(String itemId, String sourceReleaseTrainId, String targetReleaseTrainId, Boolean addWithHierarchy) {
		Map<String, Object> result = new HashMap<>();
		List<BacklogItem> processedItems = new ArrayList<>();
		
		try {
			// Get the item
			BacklogItem item = backlogItemRepository.findById(itemId);
			if (item == null) {
				result.put("error", true);
				result.put("message", "Item not found");
				return result;
			}
			
			// Get source and target release trains
			WorkSpace sourceReleaseTrain = workSpaceRepository.findByIdOrKey(sourceReleaseTrainId, sourceReleaseTrainId);
			WorkSpace targetReleaseTrain = workSpaceRepository.findByIdOrKey(targetReleaseTrainId, targetReleaseTrainId);
			
			if (sourceReleaseTrain == null) {
				result.put("error", true);
				result.put("message", "Source release train not found");
				return result;
			}
			
			if (targetReleaseTrain == null) {
				result.put("error", true);
				result.put("message", "Target release train not found");
				return result;
			}
			
			// Check if both collections have the same backlog hierarchy
			if (!PropertyValidator.isValid(sourceReleaseTrain.getLinkedAlmHierarchy()) 
				|| !PropertyValidator.isValid(targetReleaseTrain.getLinkedAlmHierarchy())
				|| !sourceReleaseTrain.getLinkedAlmHierarchy().equals(targetReleaseTrain.getLinkedAlmHierarchy())) {
				result.put("error", true);
				result.put("message", "Source and target collections must have the same backlog hierarchy");
				return result;
			}

			// Check that the item's TFS project is loaded in the target collection
			if (PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("tfsProjectId")){
				String tfsProjectId = (String) item.getFields().get("tfsProjectId");
				List<TFSProject> tfsProjects = tfsProjectRepository.findProjectByAlmIdAndLinkedWorkspaceKeysIn(
					item.getAlmAccountId(), targetReleaseTrain.getKey());
				boolean projectFound = false;
				if (PropertyValidator.isValid(tfsProjects)){
					TFSProject matchedProject = tfsProjects.stream().filter(pr -> 
							pr.getTfsId().equals(tfsProjectId))
						.findFirst().orElse(null);
					if (matchedProject != null){
						projectFound = true;
					}
				}
				if (! projectFound){
					result.put("error", true);
					result.put("message", "Tfs Project of item is not loaded in target Collection.");
					return result;

				}
			}
			
			// Prepare list of items to process (main item + hierarchy if requested)
			List<BacklogItem> itemsToProcess = new ArrayList<>();
			itemsToProcess.add(item);
			
			// If addWithHierarchy is true, collect all children recursively
			if (addWithHierarchy != null && addWithHierarchy && 
				item.getChildRelationMap() != null && 
				item.getChildRelationMap().containsKey(sourceReleaseTrainId)) {
				
				List<BaseItemLink> childRelations = item.getChildRelationMap().get(sourceReleaseTrainId);
				if (childRelations != null && !childRelations.isEmpty()) {
					List<String> childIds = childRelations.stream()
						.map(relation -> relation.getBacklogItemId().toString())
						.collect(Collectors.toList());
					
					// Recursively collect all children
					collectItemHierarchy(childIds, sourceReleaseTrainId, itemsToProcess);
				}
			}
			
			// Process all collected items
			for (BacklogItem itemToProcess : itemsToProcess) {
				try {
					// Check if item is already linked to target collection
					if (itemToProcess.getArtRelationMap() != null && 
						itemToProcess.getArtRelationMap().containsKey(targetReleaseTrainId)) {
						// Item is already in target collection, skip
						LOGGER.info("Item {} is already in target collection {}", itemToProcess.getId(), targetReleaseTrainId);
						continue;
					}
					
					// Initialize ART relation map if needed
					if (itemToProcess.getArtRelationMap() == null) {
						itemToProcess.setArtRelationMap(new HashMap<>());
					}

					BaseItemLink sourceRelation = itemToProcess.getArtRelationMap().get(sourceReleaseTrainId);
					
					// Link to target collection at the same backlog level
					itemToProcess.linkToRTE(targetReleaseTrainId, sourceRelation.getBacklogLevel());
					
					// Also link parent relations to target collection
					if (itemToProcess.getParentRelationMap() != null && 
						itemToProcess.getParentRelationMap().containsKey(sourceReleaseTrainId)) {
						
						List<BaseItemLink> parentRelations = itemToProcess.getParentRelationMap().get(sourceReleaseTrainId);
						if (parentRelations != null && !parentRelations.isEmpty()) {
							// Initialize parent relation map for target collection
							if (itemToProcess.getParentRelationMap() == null) {
								itemToProcess.setParentRelationMap(new HashMap<>());
							}
							itemToProcess.getParentRelationMap().put(targetReleaseTrainId, new ArrayList<>());
							
							// Link all parent relations to target collection
							for (BaseItemLink parentRelation : parentRelations) {
								itemToProcess.linkToParent(targetReleaseTrainId, parentRelation.getBacklogItemId().toString());
							}
						}
					}
					
					// Also link child relations to target collection
					if (itemToProcess.getChildRelationMap() != null && 
						itemToProcess.getChildRelationMap().containsKey(sourceReleaseTrainId)) {
						
						List<BaseItemLink> childRelations = itemToProcess.getChildRelationMap().get(sourceReleaseTrainId);
						if (childRelations != null && !childRelations.isEmpty()) {
							// Initialize child relation map for target collection
							if (itemToProcess.getChildRelationMap() == null) {
								itemToProcess.setChildRelationMap(new HashMap<>());
							}
							itemToProcess.getChildRelationMap().put(targetReleaseTrainId, new ArrayList<>());
							
							// Link all child relations to target collection
							for (BaseItemLink childRelation : childRelations) {
								itemToProcess.linkToChild(targetReleaseTrainId, childRelation.getBacklogItemId().toString());
							}
						}
					}
					
					// Add to processed items list
					processedItems.add(itemToProcess);
					
				} catch (Exception e) {
					LOGGER.error("Error processing item {}: ", itemToProcess.getId(), e);
					// Continue with other items
				}
			}
			
			// Save all processed items
			if (!processedItems.isEmpty()) {
				backlogItemRepository.save(processedItems);
			}
			
			result.put("success", true);
			result.put("item", item);
			result.put("processedItems", processedItems);
			result.put("sourceCollection", sourceReleaseTrain);
			result.put("targetCollection", targetReleaseTrain);
			
		} catch (Exception e) {
			LOGGER.error("Error adding item to collection: ", e);
			result.put("error", true);
			result.put("message", "Error occurred while adding item: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Recursively collect all children in the item hierarchy
	 * @param childIds List of child item IDs to process
	 * @param releaseTrainId Source release train ID
	 * @param collectedItems List to add collected items to
	 */
	private void collectItemHierarchy(List<String> childIds, String releaseTrainId, List<BacklogItem> collectedItems) {
		try {
			// Get child items from database
			List<BacklogItem> children = backlogItemRepository.findByIdIn(childIds);
			
			if (PropertyValidator.isValid(children)) {
				ArrayList<String> nextLevelChildIds = new ArrayList<>();
				
				for (BacklogItem child : children) {
					// Add child to collected items
					collectedItems.add(child);
					
					// Check if this child has children of its own
					if (child.getChildRelationMap() != null && 
						child.getChildRelationMap().containsKey(releaseTrainId)) {
						
						List<BaseItemLink> childRelations = child.getChildRelationMap().get(releaseTrainId);
						for (BaseItemLink link : childRelations) {
							nextLevelChildIds.add(link.getBacklogItemId().toString());
						}
					} 
				}
				
				// Recursively collect next level children
				if (PropertyValidator.isValid(nextLevelChildIds)) {
					collectItemHierarchy(nextLevelChildIds, releaseTrainId, collectedItems);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error collecting item hierarc", e);
		}
	}

	@Override
	public boolean saveLinksMeta(String id, Map<String, Object> requestBody) throws Exception {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			
			Query query = new Query(new Criteria().andOperator(
				Criteria.where("key").is(id),
				Criteria.where("tenant").is(tenant)));
			
			Update update = new Update();
			if (requestBody.containsKey("title")) {
				String title = (String)requestBody.get("title");
				update.set("workspaceLinksTitle", title);
			}
			if (requestBody.containsKey("description")) {
				String description = (String)requestBody.get("description");
				update.set("workspaceLinksDescription", description);
			}
			if (update.getUpdateObject().keySet().size() > 0) {
				mongoTemplate.updateFirst(query, update, WorkSpace.class);	
			}
		} catch(Exception ex) {
			LOGGER.error("Unable to update links meta for key: "+id);
			LOGGER.error(StringUtils.getTraceString(ex));
			throw ex;
		}
		return true;
	}

    @Override
    public List<BacklogItemVO> findBacklogItemsByParentId(String artId, List<String> parentIds, String tenant)
            throws Exception {
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("parentRelationMap." + artId + ".backlogItemId").in(KendisUtils.getListAsObjectIds2(parentIds)));
        query.fields().include("id");
        query.fields().include("almAccountId");
        query.fields().include("almItemId");
        query.fields().include("almKey");
        query.fields().include("kendisKey");
        query.fields().include("parentRelationMap");
        return mongoTemplate.find(query, BacklogItemVO.class, KendisUtils.dbName(BacklogItem.class));
    }

	@Override
	public HashMap<String, Object> startOrgTrail() throws Exception {

		HashMap<String, Object> response = new HashMap<>();

		String cid=UserContextUtil.getUserContext().getCurrentCompanyId();
		Company company=companyRepository.findById(cid);

		if (PropertyValidator.isValid(company))
		{
			
			if(PropertyValidator.isValid(company.getArtExpiryDate()))
			{
				Date current = new Date();
				if(company.getArtExpiryDate().getTime()> current.getTime())
				{
					response.put("success", false);
					response.put("error", "Trial already started");
				}
				else
				{
					response.put("success", false);
					response.put("error", "Trial already expired");
				}	
			}
			else if (company.isArtTrialStarted()) {
				response.put("success", false);
				response.put("error", "Trial already expired");
			}
			else 
			{
				Calendar cal=Calendar.getInstance();
				cal.add(Calendar.DATE, ORG_VIEW_TRIAL_DAYS);
				Date futureDate = cal.getTime();
				company.setArtExpiryDate(futureDate);
				company.setArtTrialStarted(true);
				companyRepository.save(company);
				response.put("success", true);
			}
		}
		else {
			response.put("success", false);
			response.put("error", "Company not found");
		}
		

		return response;
	}


}
