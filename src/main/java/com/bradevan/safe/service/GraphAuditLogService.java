/*
 * Declares saving, paging and pruning of audit log entries for graph boards, tagged with an action
 * type.
 */
package com.bradevan.safe.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface GraphAuditLogService {

	/**
	 * GraphAuditLogServiceImpl stores these names through toString in the log's "event" field.
	 */
	public static enum LogActionType {
		Created, Updated, Deleted
	}


	HashMap<String, Object> saveAuditLog (HashMap<String, Object> requestParams, LogActionType actionType);

	List<Map> getAuditLog(HashMap<String, Object> requestParams);

	Map removeItemFromAuditLog(HashMap<String, String> requestParams);
}
