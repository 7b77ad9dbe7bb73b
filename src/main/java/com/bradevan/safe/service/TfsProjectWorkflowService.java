package com.bradevan.safe.service;

import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.WorkFlow;

/**
 * Updates or creates the workflow for a TFS project under an ALM id.
 */
public interface TfsProjectWorkflowService {

   WorkFlow updateWorkflowForProject(TFSProject tfsProject, String almId) throws Exception;
   WorkFlow createWorkflowForProject(TFSProject tfsProject, String almId) throws Exception;
}
