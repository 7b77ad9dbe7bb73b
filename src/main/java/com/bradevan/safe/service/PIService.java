/*
 * Declares board operations on links, conversations, items, team descriptions and sprint
 * baselines. Some methods return a ResponseEntity carrying a status and body, others a map or an
 * ObjectId list. All may throw any exception.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.http.ResponseEntity;

public interface PIService {

	Map<String, Object> saveLinks(String postData) throws Exception;

	ResponseEntity<Object> saveTfsLink(ItemJiraDependency linkData) throws Exception;

	/**
	 * These two overloads differ only by the release train id. Java picks one by argument count,
	 * so a null release train id still selects this three-argument form.
	 */
	ResponseEntity<Object> saveConversationByItemLink(String parentId, String releaseTrainId, List<Conversation> conversations) throws Exception;

	ResponseEntity<Object> saveConversationByItemLink(String parentId, List<Conversation> conversations) throws Exception;

	Map<String, Object> getStateItems(String sessionBoardId) throws Exception;

	/**
	 * Item ids come in as strings, while getArchivedIssueTypes below returns ObjectIds.
	 */
	Map<String, Object> getItems(List<String> itemIds, String boardId, boolean removedLogs) throws Exception;

	List<ObjectId> getArchivedIssueTypes() throws Exception;

	/**
	 * The parameter is a concrete HashMap, so a caller holding another Map type must copy it into
	 * one first.
	 */
	ResponseEntity<Object> saveTeamLocalDescription(HashMap<String, Object> payload) throws Exception;

	ResponseEntity<Object> getTeamLocalDescriptions(String sessionBoardId) throws Exception;

	ResponseEntity<Object> getTeamLocalDescription(String sessionBoardId, String teamId) throws Exception;

	Map<String, Object> getSprintBaselines(String sessionBoardId) throws Exception;

}
