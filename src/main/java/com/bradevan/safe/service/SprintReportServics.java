package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.SessionBoard;

import java.util.ArrayList;
import java.util.Map;

public interface SprintReportServics {
	public AuditLog sprintReportGenration(String sprintId, String boardId,String string, String userId,String message) throws Exception;

	/**
	 * Returns a raw MongoDB DBObject, not an entity, so callers read its fields by name.
	 */
	public DBObject getSprintReport(String sprintId, String boardId);

	public ArrayList<Object> getSprintReportVersion(String sprintId, String boardId);

	public AuditLog sprintReportSelectedVersion(String reportId);
	
	public AuditLog saveSprintReportExtraData(String reportId,Map<String,Object> data);

	public void callSprintReportFunctionWithDelay(String userId, String sessionId,String itemId, String api, String methodName);
	
	/**
	 * Both boards are SessionBoard; the previous board comes before the new one, so swapping them
	 * reverses the change.
	 */
	public void sprintReportHandleStateChange(String boardId, SessionBoard oldBoard, SessionBoard newSprint, Map<String, String> creatorAndEditor) throws Exception;
}
