/*
 * Manages groups of workspace links: create, update, delete, list, share and duplicate, using
 * repositories for storage and a mapper to build the returned DTOs. Order is kept in each group's
 * sequence map, which maps a workspace id to a LexoRank string. setSequenceForNewGroup places a
 * group after the highest existing rank, and listing sorts by that map. Sharing and duplication
 * reuse the same helper, so a group holds one rank per workspace it appears in. Every public
 * method catches its own exceptions, logs them, and returns an empty DTO, an empty or partial map,
 * or true.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.WorkSpaceLinksGroupDTO;
import com.bradevan.safe.enums.EnumWorkSpaceLinksGroupType;
import com.bradevan.safe.mapper.WorkSpaceLinksGroupMapper;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceLink;
import com.bradevan.safe.persistence.entity.WorkSpaceLinksGroup;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceLinkRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceLinksGroupRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.LexoRankUtil;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WorkSpaceLinksGroupServiceImpl  implements WorkSpaceLinksGroupService
{

	private final WorkSpaceLinksGroupRepository workSpaceLinksGroupRepository;
	
	
	private final WorkSpaceRepository workSpaceRepository;
	
	private final WorkSpaceLinkRepository workSpaceLinkRepository;
	
	private final UserRepository userRepository;
	
	private final WorkSpaceLinksGroupMapper workSpaceLinksGroupMapper;
	
	/**
	 * Receives every collaborator through the constructor, so the five final fields are set once
	 * and never change for the life of the service.
	 */
	public WorkSpaceLinksGroupServiceImpl(WorkSpaceLinksGroupRepository workSpaceLinksGroupRepository, WorkSpaceRepository workSpaceRepository, WorkSpaceLinkRepository workSpaceLinkRepository, UserRepository userRepository, WorkSpaceLinksGroupMapper workSpaceLinksGroupMapper) 
	{
		this.workSpaceLinksGroupRepository = workSpaceLinksGroupRepository;
        this.workSpaceRepository = workSpaceRepository;
        this.workSpaceLinkRepository = workSpaceLinkRepository;
        this.userRepository = userRepository;
        this.workSpaceLinksGroupMapper = workSpaceLinksGroupMapper;
    }
	
	private static final Logger LOGGER = LoggerFactory.getLogger(WorkSpaceLinksGroupServiceImpl.class);

	/**
	 * Creates a new WorkSpace Links Group and assigns LexoRank sequences based on group type.
	 *
	 * Business Logic:
	 * 1. Extract group details from the request payload
	 * 2. Set creator to current logged-in user
	 * 3. Assign visual color based on type (personal=green, shared=blue)
	 * 4. Calculate and assign LexoRank sequence for proper ordering
	 *    - Different existing groups are considered for personal vs shared groups
	 * 5. Persist to database
	 *
	 * @param workSpaceLinksGroupDTO - Group DTO containing creation details
	 * @return WorkSpaceLinksGroupDTO - Created group with all fields populated, or an empty DTO on error
	 */
	@Override
	public WorkSpaceLinksGroupDTO createGroup(WorkSpaceLinksGroupDTO workSpaceLinksGroupDTO) throws Exception
	{
		// Starts as an empty DTO so that any exception caught below still returns a non-null
		// object, only with no fields filled.
		WorkSpaceLinksGroupDTO workSpaceLinksGroupDTOResponse = new WorkSpaceLinksGroupDTO();
		try
		{
			// Create entity to persist
			WorkSpaceLinksGroup workSpaceLinksGroup = new WorkSpaceLinksGroup();
			String groupTitle = workSpaceLinksGroupDTO.getTitle();
			String description = workSpaceLinksGroupDTO.getDescription();
			String originWorkSpace = workSpaceLinksGroupDTO.getOriginWorkSpace();
			EnumWorkSpaceLinksGroupType type = workSpaceLinksGroupDTO.getType();

			// Set creator to current user
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			// Reads the user from the request's user context before any validation, so a missing
			// context throws here and nothing is saved.
			workSpaceLinksGroup.setCreator(loggedInUser.getId());

			if(PropertyValidator.isValid(groupTitle)) {
				workSpaceLinksGroup.setTitle(groupTitle);
			}
			if(PropertyValidator.isValid(description)) {
				workSpaceLinksGroup.setDescription(description);
			}
			if(PropertyValidator.isValid(originWorkSpace)) {
				// The workspace must exist. If the lookup yields null, getKey throws, the catch
				// logs it and the caller gets the empty DTO.
				WorkSpace workSpace = workSpaceRepository.findByKey(originWorkSpace);
				// Stores the key read back from the loaded workspace rather than the raw payload
				// string.
				workSpaceLinksGroup.setOriginWorkSpace(workSpace.getKey());
			}
			if(PropertyValidator.isValid(type)) {
				workSpaceLinksGroup.setType(type);
			}

			// Assign default color based on group type (visual distinction)
			if("personal".equals(type.toString().toLowerCase())) {
				workSpaceLinksGroup.setGroupColor("#EFF6E9"); // Light green for personal
			} else {
				workSpaceLinksGroup.setGroupColor("#E5F2FB"); // Light blue for shared
			}

			// Set proper sequence using LEXO rank for positioning
			setSequenceForNewGroup(workSpaceLinksGroup, originWorkSpace, type.toString().toLowerCase());

			// The instance returned by save is the one mapped, so the DTO reflects the stored
			// state, including any generated id.
			workSpaceLinksGroup = workSpaceLinksGroupRepository.save(workSpaceLinksGroup);
			workSpaceLinksGroupDTOResponse = workSpaceLinksGroupMapper.toDTOWithLinksAndCreator(workSpaceLinksGroup);
		} catch (Exception ex){
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return workSpaceLinksGroupDTOResponse;
	}

	/**
	 * Updates an existing WorkSpace Links Group's title, description, and type.
	 * Also updates the group's color if type is changed.
	 *
	 * @param workSpaceLinksGroupDTO - Group DTO with fields to update
	 * @return WorkSpaceLinksGroupDTO - Updated group with all fields, or an empty DTO on error
	 */
	@Override
	public WorkSpaceLinksGroupDTO updateGroup(WorkSpaceLinksGroupDTO workSpaceLinksGroupDTO) throws Exception
	{
		 String groupID = workSpaceLinksGroupDTO.getId();
		 String groupTitle = workSpaceLinksGroupDTO.getTitle();
		 String description = workSpaceLinksGroupDTO.getDescription();
		 EnumWorkSpaceLinksGroupType type = workSpaceLinksGroupDTO.getType();
		 WorkSpaceLinksGroupDTO workSpaceLinksGroupDTOResponse = new WorkSpaceLinksGroupDTO();
		 try {
			WorkSpaceLinksGroup workSpaceLinksGroup = new WorkSpaceLinksGroup();
			//Fetch the Workspace Links Group by ID
			workSpaceLinksGroup = workSpaceLinksGroupRepository.findOne(groupID); 
			
			if(PropertyValidator.isValid(groupTitle)) {
				workSpaceLinksGroup.setTitle(groupTitle);
			}
			if(PropertyValidator.isValid(description)) {
				workSpaceLinksGroup.setDescription(description);
			}
			// Only an explicit type recolors the group. Its rank is not recomputed, so a type
			// change keeps the rank entries it already had.
			if(PropertyValidator.isValid(type)) {
				workSpaceLinksGroup.setType(type);
				if("personal".equals(type.toString().toLowerCase())) {
					workSpaceLinksGroup.setGroupColor("#EFF6E9"); // Light green for personal
				}
				else {
					workSpaceLinksGroup.setGroupColor("#E5F2FB"); // Light blue for Shared
				}
			}
			
			workSpaceLinksGroup = workSpaceLinksGroupRepository.save(workSpaceLinksGroup);
			workSpaceLinksGroupDTOResponse = workSpaceLinksGroupMapper.toDTOWithLinksAndCreator(workSpaceLinksGroup);	    	
		} catch (Exception ex){
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return workSpaceLinksGroupDTOResponse;
	}

	/**
	 * Deletes a WorkSpace Links Group from the database.
	 *
	 * @param groupID - ID of group to delete
	 * @return boolean - always true; errors are only logged
	 */
	@Override
	public boolean deleteGroup(String groupID) throws Exception
	{
		try
		{
			// Only the group itself is removed. Sequence entries on links that are keyed by this
			// group's id are not touched here.
			WorkSpaceLinksGroup workSpaceLinksGroup = workSpaceLinksGroupRepository.findOne(groupID);
			workSpaceLinksGroupRepository.delete(workSpaceLinksGroup);
		} catch(Exception ex)
		{
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		// The result does not tell callers whether the delete succeeded.
		return true;
	}

	/**
	 * Retrieves all groups in a workspace, separated into personal and shared.
	 *
	 * Business Logic:
	 * 1. Read the current company's tenant from user context
	 * 2. Extract current user's ID from user context
	 * 3. Look up the workspace by key (collectionId is the collection key)
	 * 4. Retrieve personal groups where creator = user.id and type = PERSONAL
	 * 5. Retrieve shared groups of the workspace
	 * 6. Sort both lists by their LexoRank sequence for the workspace
	 * 7. Build result map with "personal" and "shared" keys
	 *
	 * @param collectionId - Key of the collection
	 * @return Map<String, List<WorkSpaceLinksGroupDTO>> - Keys: "personal" and "shared", Values: lists of groups
	 */
	@Override
	public Map<String,List<WorkSpaceLinksGroupDTO>> getGroupsByCollectionId(String collectionId) throws Exception
    {
		// If an exception is thrown before the puts below, the caller gets this map with neither
		// "personal" nor "shared" present.
		Map<String, List<WorkSpaceLinksGroupDTO>>  response = new HashMap<String,List<WorkSpaceLinksGroupDTO>>();
		
		try {
			// Extract user context for personalized queries
			UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			// Note: collectionId is a collection key
			WorkSpace workSpace = workSpaceRepository.findByKey(collectionId);
			if(workSpace != null) {
				// Query 1: Get PERSONAL groups created by current user
				List<WorkSpaceLinksGroup> personalGroups = workSpaceLinksGroupRepository.findByOriginWorkSpaceAndTypeAndCreator(workSpace.getKey(), EnumWorkSpaceLinksGroupType.PERSONAL, loggedInUser.getId());
			    
				// Sort personal groups by lexo rank order
				personalGroups.sort((group1, group2) -> {
				    String seq1 = getGroupSequenceForSorting(group1, workSpace.getId());
				    String seq2 = getGroupSequenceForSorting(group2, workSpace.getId());
				    return LexoRankUtil.compareLexoRanks(seq1, seq2);
				});
			 // Query 2: Get SHARED groups of the workspace
				List<WorkSpaceLinksGroup> sharedGroups = workSpaceLinksGroupRepository.findWorkspaceLinksSharedGroups(workSpace.getKey(), EnumWorkSpaceLinksGroupType.SHARED, workSpace.getId(), EnumWorkSpaceLinksGroupType.PERSONAL);
				// Sort shared groups by lexo rank order
				sharedGroups.sort((group1, group2) -> {
				    String seq1 = getGroupSequenceForSorting(group1, workSpace.getId());
				    String seq2 = getGroupSequenceForSorting(group2, workSpace.getId());
				    return LexoRankUtil.compareLexoRanks(seq1, seq2);
				});

			// Convert entities to DTOs
			List<WorkSpaceLinksGroupDTO> personalGroupsDTO = workSpaceLinksGroupMapper.toDTOList(personalGroups);
			List<WorkSpaceLinksGroupDTO> sharedGroupsDTO = workSpaceLinksGroupMapper.toDTOList(sharedGroups);

			response.put("personal", personalGroupsDTO);
			response.put("shared", sharedGroupsDTO);
			} else {
				// An unknown key still returns both entries, each an empty list, so callers can
				// read both keys without checking.
				response.put("personal", Collections.emptyList());
				response.put("shared", Collections.emptyList());
			}
		} catch(Exception ex){
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	        return response;
    }

	/**
	 * Sets the collections a group is shared with.
	 *
	 * Business Logic:
	 * 1. Retrieve the group from database
	 * 2. Collect incoming collection IDs into a set (avoids duplicates)
	 * 3. Remove sequences of collections no longer shared
	 * 4. Convert the set back to a list and update the group
	 * 5. Set sequence map for each newly shared collection
	 * 6. Persist and return updated group
	 *
	 * @param groupId - ID of the group to share
	 * @param bodyParams - Map containing "collections" key with list of collectionIds
	 * @return WorkSpaceLinksGroupDTO - Updated group with shared collections, or an empty DTO on error
	 */
	@Override
	public WorkSpaceLinksGroupDTO shareGroup(String groupId, Map bodyParams) throws Exception {
		WorkSpaceLinksGroupDTO workSpaceLinksGroupDTOResponse = new WorkSpaceLinksGroupDTO();
			try {
				WorkSpaceLinksGroup workSpaceLinksGroup = new WorkSpaceLinksGroup();
				// Retrieve the group from database
				workSpaceLinksGroup = workSpaceLinksGroupRepository.findOne(groupId);
				// Collapses repeated ids. For example, ["c1","c1","c2"] becomes two entries, in
				// HashSet order rather than request order.
				Set<String> workSpaceGroupsSet = new HashSet<>();

				// Extract incoming collection IDs from request body
				List<String> newCollectionIds = (List<String>) bodyParams.getOrDefault("collections", new ArrayList<>());

				// Use Set to prevent duplicate entries
				workSpaceGroupsSet.addAll(newCollectionIds);

				// Cleanup sequences from removed collections
				cleanupRemovedCollectionSequences(workSpaceLinksGroup, newCollectionIds);
				// Replaces the shared list wholesale, so collections missing from the request are
				// dropped.
				workSpaceLinksGroup.setSharedCollections(new ArrayList<>(workSpaceGroupsSet));

				// Set proper sequences for newly added shared collections
				setSequenceForSharedCollections(workSpaceLinksGroup, newCollectionIds);
				workSpaceLinksGroup = workSpaceLinksGroupRepository.save(workSpaceLinksGroup);

				workSpaceLinksGroupDTOResponse = workSpaceLinksGroupMapper.toDTOWithLinksAndCreator(workSpaceLinksGroup);
			} catch (Exception ex) {
				LOGGER.error(StringUtils.getTraceString(ex));
			}
			return workSpaceLinksGroupDTOResponse;
	}

	/**
	 * Creates a duplicate of an existing group with all its links.
	 * The duplicated group is placed in the target workspace.
	 *
	 * Business Logic:
	 * 1. Create new group entity
	 * 2. Set creator to current user and target workspace
	 * 3. Copy links, type and description from source group
	 * 4. Override title, description, and type from payload (description is cleared if not provided)
	 * 5. Set appropriate color based on type
	 * 6. Calculate and set new LexoRank sequence in target workspace
	 * 7. Persist the new group
	 * 8. Copy all link positions by duplicating sequence map entries
	 *
	 * Why copy positions?
	 * When links are added to a group, there's a mapping:
	 *   sequence = {groupId: "lexorank_value"}
	 *
	 * When we duplicate the group with new ID:
	 *   sequence = {newGroupId: "lexorank_value"}
	 *
	 * This ensures the duplicated group displays in the same order as original.
	 *
	 * @param groupId - ID of group to duplicate
	 * @param workSpaceLinksGroupDTO - Duplicate payload with target workspace and optional overrides
	 * @return WorkSpaceLinksGroupDTO - Duplicated group with all fields, or an empty DTO on error
	 */
	@Override
	public WorkSpaceLinksGroupDTO duplicateGroup(String groupId, WorkSpaceLinksGroupDTO workSpaceLinksGroupDTO) throws Exception {
		// Stays empty on any failure, including a missing source group or a workspace key that
		// does not resolve.
		WorkSpaceLinksGroupDTO workSpaceLinksGroupDTOResponse = new WorkSpaceLinksGroupDTO();
		String originWorkSpace = workSpaceLinksGroupDTO.getOriginWorkSpace();
		String groupTitle = workSpaceLinksGroupDTO.getTitle();
		String description = workSpaceLinksGroupDTO.getDescription(); 
		EnumWorkSpaceLinksGroupType type = workSpaceLinksGroupDTO.getType();
		try {
			// Create new entity for duplicated group
			WorkSpaceLinksGroup workSpaceLinksGroup = new WorkSpaceLinksGroup();
			// Set destination workspace and creator
			if(PropertyValidator.isValid(originWorkSpace)) {
				WorkSpace workSpace = workSpaceRepository.findByKey(originWorkSpace);
				workSpaceLinksGroup.setOriginWorkSpace(workSpace.getKey());
				User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
				workSpaceLinksGroup.setCreator(loggedInUser.getId());
			}
			// Copy fields from source group
			WorkSpaceLinksGroup sourceGroup = workSpaceLinksGroupRepository.findOne(groupId);
			// The duplicate points at the same link ids. No link entity is created, so both groups
			// share the links.
			workSpaceLinksGroup.setLinks(sourceGroup.getLinks());
			workSpaceLinksGroup.setType(sourceGroup.getType());
			// This copied description is always replaced below: by the payload value if it is
			// valid, otherwise by an empty string. The title is never copied, so a payload without
			// a title leaves it unset.
			workSpaceLinksGroup.setDescription(sourceGroup.getDescription());
			
			// Override with payload values if provided
			if(PropertyValidator.isValid(groupTitle)) {
				workSpaceLinksGroup.setTitle(groupTitle);
			}
			if(PropertyValidator.isValid(description)) {
				workSpaceLinksGroup.setDescription(description);
			} else {
				workSpaceLinksGroup.setDescription("");
			}
			// The color is set only from an explicit payload type. A duplicate that keeps the
			// source type gets no group color here.
			if(PropertyValidator.isValid(type)) {
				workSpaceLinksGroup.setType(type);
				if("personal".equals(type.toString().toLowerCase())) {
					workSpaceLinksGroup.setGroupColor("#EFF6E9"); // Light green for personal
				}
				else {
					workSpaceLinksGroup.setGroupColor("#E5F2FB"); // Light blue for Shared 
				}
			}
			// Calculate proper position using LexoRank in target workspace
			setSequenceForNewGroup(workSpaceLinksGroup,originWorkSpace ,workSpaceLinksGroup.getType().toString().toLowerCase());
			workSpaceLinksGroup = workSpaceLinksGroupRepository.save(workSpaceLinksGroup);

			// Copy all link positions from original group to duplicated group
			setSequenceForDuplicatedGroupLinks(workSpaceLinksGroup, groupId);
			workSpaceLinksGroupDTOResponse = workSpaceLinksGroupMapper.toDTOWithLinksAndCreator(workSpaceLinksGroup);	  	
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return workSpaceLinksGroupDTOResponse;
	}

	/**
	 * Helper method to extract group sequence for sorting.
	 * Returns the LexoRank value for a specific sequence key.
	 *
	 * @param group - The group to extract sequence from
	 * @param sequenceKey - Key in sequence map (workspace ID)
	 * @return String - LexoRank value, or default "aaa" if not found
	 */
	private String getGroupSequenceForSorting(WorkSpaceLinksGroup group, String sequenceKey) {
		// Never returns null, so the comparator always has two strings to pass to
		// compareLexoRanks.
		if (group == null || group.getSequence() == null) {
			return "aaa"; 
		}
		String sequence = group.getSequence().get(sequenceKey);
		return sequence != null ? sequence : "aaa";
	}

	/**
	 * Helper method to copy all link sequences from original group to duplicated group.
	 * For each link that has a sequence for the original group, adds the new group's ID
	 * with the same sequence value.
	 *
	 * This maintains the same order of links in the duplicated group.
	 *
	 * @param newGroup - The newly created duplicated group
	 * @param originalGroupId - ID of the original group being duplicated
	 */
	private void setSequenceForDuplicatedGroupLinks(WorkSpaceLinksGroup newGroup, String originalGroupId) {
	        // Find all links of the duplicated group
	        List<WorkSpaceLink> links = workSpaceLinkRepository.findAllWorkspaceLinksByIdIn(newGroup.getLinks());
	        
	        // Copy each link's position to the new group
	        links.forEach(link -> {
	            // Links without an entry for the original group get no entry for the copy, so
	            // their place in the duplicate is left undefined.
	            if (link.getSequence() != null && link.getSequence().containsKey(originalGroupId)) {
	                String existingSequence = link.getSequence().get(originalGroupId);
	                // Add new group ID with same sequence as original group
	                link.getSequence().put(newGroup.getId(), existingSequence);
	                workSpaceLinkRepository.save(link);
	            }
	        });
	    }

	 /**
	  * Calculates and sets the LexoRank sequence for a new group.
	  *
	  * Business Logic:
	  * 1. Determine sequence key (ID of the workspace with the given key)
	  * 2. Get current user for filtering personal groups
	  * 3. Query existing groups based on type:
	  *    - Shared: All shared groups in the collection
	  *    - Personal: Only user's personal groups
	  * 4. Find the highest LexoRank value among existing groups
	  * 5. Generate new LexoRank that comes after the highest
	  * 6. Set the new rank in the group's sequence map
	  *
	  * Why track max rank?
	  * New groups should appear at the end of the list by default.
	  * LexoRank allows generating a rank between/after any two values.
	  *
	  * @param workSpaceLinksGroup - Group to set sequence for
	  * @param originWorkSpace - Workspace key for sequence
	  * @param type - Group type ("personal" or "shared")
	  */
	        private void setSequenceForNewGroup(WorkSpaceLinksGroup workSpaceLinksGroup, String originWorkSpace, String type) {
	            try {
	                // Determine the key for sequence map: the workspace id
	                String sequenceKey = null;
	                // If the key is invalid or not found, sequenceKey stays null and the rank is
	                // computed and stored under a null key.
	                if (PropertyValidator.isValid(originWorkSpace)) {
	                	WorkSpace ws = workSpaceRepository.findByKey(originWorkSpace);
						if (ws != null) {
							sequenceKey = ws.getId();
						}
	                }
	                String finalSequenceKey = sequenceKey;
	                
	                // Get current user context
	                UserContextUtil.getUserContext().getCurrentCompany().getTenant();
	                User currentUser = UserContextUtil.getUserContext().getLoggedInUser();
	                
	                List<WorkSpaceLinksGroup> existingGroups = new ArrayList<>();
	                
	                // The shared query needs a valid origin. A "shared" call without one falls
	                // through to the personal query, together with every other type value.
	                if ("shared".equals(type) && PropertyValidator.isValid(originWorkSpace)) {
	                    // For shared groups: find all shared groups in this workspace
	                    existingGroups = workSpaceLinksGroupRepository.findWorkspaceLinksSharedGroups(originWorkSpace, EnumWorkSpaceLinksGroupType.SHARED, sequenceKey, EnumWorkSpaceLinksGroupType.PERSONAL);
	                } else {
	                    // For personal groups: find all personal groups in this workspace created by current user
	                    existingGroups = workSpaceLinksGroupRepository.findByOriginWorkSpaceAndTypeAndCreator(originWorkSpace, EnumWorkSpaceLinksGroupType.PERSONAL, currentUser.getId());
	                }
	                
	                // Find the max LexoRank value among existing groups
	                String maxLexoRank = null;
	                // Only groups with an entry under this workspace id compete. For example,
	                // ranks "b", "d" and "c" make "d" the maximum, and groups without an entry are
	                // ignored.
	                for (WorkSpaceLinksGroup group : existingGroups) {
	                    if (group.getSequence() != null && group.getSequence().containsKey(finalSequenceKey)) {
	                        String groupLexoRank = getGroupSequence(group, finalSequenceKey);
	                        if (groupLexoRank != null && (maxLexoRank == null || LexoRankUtil.compareLexoRanks(groupLexoRank, maxLexoRank) > 0)) {
	                            maxLexoRank = groupLexoRank;
	                        }
	                    }
	                }
	                
	                // Generate new LexoRank that comes after the max
	                String newLexoRank;
	                // With no ranked group, the rank is whatever generateLexoRankBetween gives for
	                // "a" and "z". Otherwise it falls between the current maximum and "z", so the
	                // group goes last.
	                if (maxLexoRank == null) {
	                    // No existing groups, start from beginning
	                    newLexoRank = LexoRankUtil.generateLexoRankBetween("a", "z");
	                } else {
	                    // Place new group after the max
	                    newLexoRank = LexoRankUtil.generateLexoRankBetween(maxLexoRank, "z");
	                }
	                
	                // Set the new LexoRank in sequence map
	                Map<String, String> sequenceMap = workSpaceLinksGroup.getSequence();
	                // Reuses the existing map so ranks for other workspaces survive. This lets
	                // shareGroup call this method once per collection and build up one entry each.
	                if (sequenceMap == null) {
	                    sequenceMap = new HashMap<>();
	                }
	                sequenceMap.put(finalSequenceKey, newLexoRank);
	                workSpaceLinksGroup.setSequence(sequenceMap);
	                
	            } catch (Exception e) {
	                LOGGER.error("Error setting sequence for new group: " + StringUtils.getTraceString(e));
	            }
	    }
	    
	        /**
	         * Helper method to extract group sequence for a specific collection.
	         * Handles both String and Double value types.
	         *
	         * @param group - Group to extract sequence from
	         * @param collectionId - Key in sequence map
	         * @return String - LexoRank value or null if not found
	         */
	        private String getGroupSequence(WorkSpaceLinksGroup group, String collectionId) {
	            if (group != null && group.getSequence() != null) {
	                Object value = group.getSequence().get(collectionId);
	                // Reads the value as Object so that non-string values in the map are handled.
	                // For example, a stored 1.5 becomes "1.5". Any other type returns null and is
	                // left out of the maximum scan.
	                if (value instanceof String) {
	                    return (String) value;
	                } else if (value instanceof Double) {
	                    return value.toString();
	                }
	            }
	            return null;
	        }
		    
		    
		    /**
		     * Cleans up sequence entries for collections that have been removed from sharing list.
		     * Keeps only the currently shared collections and the origin workspace id
		     * (or the origin workspace key if the id lookup failed).
		     *
		     * Example:
		     *   Before: sequence = {
		     *     "ws123456": "abc",       (origin id - keep)
		     *     "ws_col_1": "abd",       (shared - keep)
		     *     "ws_col_2": "abe"        (removed - delete)
		     *   }
		     *   After removing ws_col_2: sequence = {
		     *     "ws123456": "abc",
		     *     "ws_col_1": "abd"
		     *   }
		     *
		     * @param group - Group to cleanup sequences for
		     * @param newCollectionIds - List of currently shared collections
		     */
		    private void cleanupRemovedCollectionSequences(WorkSpaceLinksGroup group, List<String> newCollectionIds) {
		        try {
		            // A group with no ranks has nothing to prune, so the new collection list is
		            // ignored here.
		            if (group.getSequence() == null || group.getSequence().isEmpty()) {
		                return;
		            }
		            
		            // Get origin workspace ID from origin workspace key
		            String originWorkSpaceId = null;
		            if (group.getOriginWorkSpace() != null) {
			            WorkSpace ws = workSpaceRepository.findByKey(group.getOriginWorkSpace());
			            if (ws != null) {
			                originWorkSpaceId = ws.getId();
			            }
		            }
		            
		            // Build set of sequences to keep
		            Set<String> sequencesToKeep = new HashSet<>(newCollectionIds);
		            if (originWorkSpaceId != null) {
		                sequencesToKeep.add(originWorkSpaceId);
		            } else if (group.getOriginWorkSpace() != null) {
		                // Fallback: keep origin workspace key if ID lookup failed
		                sequencesToKeep.add(group.getOriginWorkSpace());
		            }
		            
		            // Remove old collection sequences for collections not in newCollectionIds
		            Map<String, String> sequenceMap = group.getSequence();
		            List<String> keysToRemove = new ArrayList<>();
		            
		            // Keys are collected first and removed in a second loop, because removing from
		            // the map while iterating its keySet would throw
		            // ConcurrentModificationException.
		            for (String key : sequenceMap.keySet()) {
		                // Keep only: origin workspace id (or key) and shared collections
		                if (!sequencesToKeep.contains(key)) {
		                    keysToRemove.add(key);
		                }
		            }
		            
		            for (String keyToRemove : keysToRemove) {
		                sequenceMap.remove(keyToRemove);
		            }
		            
		        } catch (Exception e) {
		            LOGGER.error("Error cleaning up removed collection sequences: " + StringUtils.getTraceString(e));
		        }
		    }
		    
		    /**
		     * Assigns LexoRank sequences to newly shared collections.
		     * Skips collections that already have sequences (not new).
		     *
		     * @param group - Group to set sequences for
		     * @param newCollectionIds - List of collections group is being shared to
		     */
		    private void setSequenceForSharedCollections(WorkSpaceLinksGroup group, List<String> newCollectionIds) {
		        try {
		            // A null or empty list assigns no ranks. Cleanup has already reduced the map
		            // to the origin entry.
		            if (newCollectionIds == null || newCollectionIds.isEmpty()) {
		                return;
		            }
		            
		            if (group.getSequence() == null) {
		                group.setSequence(new HashMap<>());
		            }
		            
		            // For each newly added collection, set proper LexoRank sequence
		            for (String collectionId : newCollectionIds) {
		                // Skip if sequence already exists (preserve current positioning)
		                if (group.getSequence().containsKey(collectionId)) {
		                    continue;
		                }
		                
		                // Set new LexoRank sequence in the collection
		                WorkSpace workSpace = workSpaceRepository.findById(collectionId);
		                setSequenceForNewGroup(group, workSpace.getKey(), "shared");
		            }
		            
		        } catch (Exception e) {
		            LOGGER.error("Error setting sequence for shared collections: " + StringUtils.getTraceString(e));
		        }
		    }
	}
