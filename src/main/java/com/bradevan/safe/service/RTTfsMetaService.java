package com.bradevan.safe.service;

import com.bradevan.safe.alm.tfs.TFSProject;

import java.util.List;
import java.util.Map;

/**
 * Manages TFS project metadata, such as linking and process lookups, for backlogs and workspaces.
 */
public interface RTTfsMetaService {
    /**
     * Returns a String rather than a list of projects.
     */
    String loadTfsProjects(String workSpaceObjectId);
    Map<String, Object> linkTfsProject(String backlogId, String tfsId, String userId, String orgName, String organizationTfsId);

    Map<String, Object> resyncTfsProject(Map<String, Object> params) throws Exception;

    /**
     * Takes the same five string ids as linkTfsProject, but only this method declares Exception.
     */
    Map<String, Object> deleteTfsProject(String backlogId, String tfsId, String userId, String orgName, String organizationTfsId) throws Exception;

    Map<String, Object> getTfsProcess(String accountTfsId);

    Map<String, Object> getTfsProcessWorkItemType(String workspaceId);
    List<TFSProject> fetchLinkedTfsProjects(String id, String linkType);

    Map<String, Object> getAllTFSFields(String tfsId);
}
