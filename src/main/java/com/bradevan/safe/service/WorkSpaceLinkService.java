/*
 * Declares link operations scoped by group: create, update, delete, move between groups, copy to
 * several groups, and reorder links within a group or groups within a collection. Every method may
 * throw a checked Exception.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.WorkSpaceLinkDTO;

import java.util.List;
import java.util.Map;

public interface WorkSpaceLinkService {

	WorkSpaceLinkDTO createLink(String groupId, WorkSpaceLinkDTO linkDto) throws Exception;

	WorkSpaceLinkDTO updateLink(String linkId, WorkSpaceLinkDTO linkDto) throws Exception;

	boolean deleteLink(String linkId) throws Exception;

	boolean moveLink(String sourceGroup, String destinationGroup, String linkId) throws Exception;

	Map<String, WorkSpaceLinkDTO> copyLinkToMultipleGroups(List<String> groupIds, String linkId) throws Exception;

	/**
	 * The new order is passed as an untyped request-body map, and a string map is returned.
	 */
	Map<String, String> updateSequence(String groupId, Map<String, Object> requestBody) throws Exception;

	Map<String, String> updateGroupSequence(String collectionKey, Map<String, Object> requestBody) throws Exception;
}
