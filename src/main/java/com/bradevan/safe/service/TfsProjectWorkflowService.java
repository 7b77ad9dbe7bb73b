package com.bradevan.safe.service;

import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.WorkFlow;

/**
 * Updates or creates the workflow for a TFS project and a marker type.
 */
public interface TfsProjectWorkflowService {

   WorkFlow updateWorkflowForProject(TFSProject project, String markerType) throws Exception;
   WorkFlow createWorkflowForProject(TFSProject project, String markerType) throws Exception;
}
