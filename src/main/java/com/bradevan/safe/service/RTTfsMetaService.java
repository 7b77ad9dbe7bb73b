/*
 * Declares TFS project metadata operations: loading, linking, resyncing and deleting projects, and
 * reading processes, work item types and fields for an ALM account. Most results come back as
 * String-keyed maps. loadTfsProjects returns a String, and fetchLinkedTfsProjects returns
 * TFSProject objects.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.alm.tfs.TFSProject;

import java.util.List;
import java.util.Map;

public interface RTTfsMetaService {
    String loadTfsProjects(String almId);
    /**
     * metaMap is passed as a String.
     */
    Map<String, Object> linkTfsProject(String projectId, String almId, String metaMap, String syncId, String releaseTrainKey);

    Map<String, Object> resyncTfsProject(Map<String, Object> params) throws Exception;

    Map<String, Object> deleteTfsProject(String projectId, String almId, String metaMap, String syncId, String workspaceKey) throws Exception;

    Map<String, Object> getTfsProcess(String almAccountId);

    Map<String, Object> getTfsProcessWorkItemType(String payload);
    List<TFSProject> fetchLinkedTfsProjects(String almId, String releaseTrainKey);

    Map<String, Object> getAllTFSFields(String almAccountId);
}
