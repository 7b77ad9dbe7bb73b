/*
 * Declares operations for fetching dependencies, images, users, statuses and comments, editing a
 * dependency and saving comments. Every method may throw any Exception, and most take or return
 * loose string-keyed maps.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Status;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;

public interface AzureDevOpsExtensionService {
	
	
	public Map<String,Object> fetchDependencies(String adoId,Map<String,Object> reqBody) throws Exception;
	public Map<String,Object> fetchJiraDependencies(String adoId,Map<String,Object> reqBody) throws Exception;
	public Map<String,Object> fetchImages(Map<String,Object> request) throws Exception;
	public ResponseEntity<Object> editADODependency(Map<String,Object> request) throws Exception;
	public Map<String,Object> searchUsers(Map<String, Object> reqBody) throws Exception;
	public List<Status> fetchStatusList(String workSpaceId) throws Exception;
	/**
	 * Saving comments and editing a dependency return a ResponseEntity rather than a map, so the
	 * implementation sets the HTTP status itself.
	 */
	public ResponseEntity<Object> saveComments(String id,List<Conversation> commentDetails) throws Exception;
	public Map<String,Object> fetchComments(String workSpaceId,String azureId) throws Exception;

}
