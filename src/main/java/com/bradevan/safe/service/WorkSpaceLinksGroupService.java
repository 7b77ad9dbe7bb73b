/*
 * Declares the group-management contract: groups can be created, listed per collection, edited,
 * removed, shared and duplicated. Listing returns groups bucketed under string keys, and every
 * operation may throw a checked Exception.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.WorkSpaceLinksGroupDTO;

import java.util.List;
import java.util.Map;

public interface WorkSpaceLinksGroupService {
    
    /**
     * Creates a new group
     */
    WorkSpaceLinksGroupDTO createGroup(WorkSpaceLinksGroupDTO groupData) throws Exception;
    
    /**
     * Gets all groups for a collection
     */
    Map<String, List<WorkSpaceLinksGroupDTO>> getGroupsByCollectionId(String collectionId) throws Exception;
    
    /**
     * Updates group data
     */
    WorkSpaceLinksGroupDTO updateGroup(WorkSpaceLinksGroupDTO groupData) throws Exception;
    
    /**
     * Deletes an existing group
     */
    boolean deleteGroup(String groupId) throws Exception;

    /**
     * shareData is a raw Map, so its keys and value types are left to the implementation.
     */
    WorkSpaceLinksGroupDTO shareGroup(String groupId, Map shareData) throws Exception;

    WorkSpaceLinksGroupDTO duplicateGroup(String groupId, WorkSpaceLinksGroupDTO groupData) throws Exception;

}
