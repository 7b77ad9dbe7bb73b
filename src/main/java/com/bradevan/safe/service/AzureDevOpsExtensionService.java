/*
 * Declares the operations a service offers for an Azure DevOps extension, covering dependencies,
 * images, users, statuses, comments, item aggregation and team containers. Seven of the eleven
 * methods take or return loosely typed String-to-Object maps. Every method declares a checked
 * Exception, so callers must handle or propagate it.
 */
package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.ResponseEntity;

public interface AzureDevOpsExtensionService {

    Map<String, Object> fetchDependencies(String companyPrefix, Map<String, Object> workItemData) throws Exception;

    Map<String, Object> fetchJiraDependencies(String companyPrefix, Map<String, Object> workItemData) throws Exception;

    Map<String, Object> fetchImages(Map<String, Object> contextData) throws Exception;

    /**
     * Returns a ResponseEntity, so the implementation chooses the HTTP status and body. The caller
     * only passes them on.
     */
    ResponseEntity<Object> editADODependency(Map<String, Object> postData) throws Exception ;

    Map<String, Object> searchUsers(Map<String, Object> contextData) throws Exception;

    List<Status> fetchStatusList(String sessionId) throws Exception;

    ResponseEntity<Object> saveComments(String dependencyId,List<Conversation> conversation)throws Exception;

    Map<String, Object> fetchComments(String dependencyId,String linkOrigin)throws Exception;

    /**
     * The ids arrive as two separate sets, teamContainerIds and sessionBoardIds, alongside a prebuilt
     * pipeline. The returned items come from running that pipeline.
     */
    List<Item> executeItemAggregation(List<DBObject> aggregationPipeline,Set<String> teamContainerIds,Set<String> sessionBoardIds)throws Exception;

    /**
     * Its List<DBObject> result has the same type as the aggregationPipeline parameter of
     * executeItemAggregation, so the two calls can be chained: build the pipeline from a query,
     * then run it.
     */
    List<DBObject> buildItemAggregationPipeline(BasicDBObject pipeLineQuery)throws Exception;

    Map<String, TeamContainer> fetchTeamContainersWithNestedObjects(Set<String> teamContainerIds,String tenant)throws Exception;
}
