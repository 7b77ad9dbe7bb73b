/*
 * Declares the sprint report contract: generating a report for a session and sprint as an
 * AuditLog, fetching reports and their versions, selecting a version by report id, saving extra
 * data, a delayed generation call, and handling board state changes.
 */
package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.SessionBoard;

import java.util.ArrayList;
import java.util.Map;

public interface SprintReportServics {
	public AuditLog sprintReportGenration(String sessionId, String sprintId,String description, String settings,String userName) throws Exception;

	public DBObject getSprintReport(String sessionId, String sprintId);

	public ArrayList<Object> getSprintReportVersion(String sessionId, String sprintId);

	public AuditLog sprintReportSelectedVersion(String reportId);
	
	public AuditLog saveSprintReportExtraData(String reportId,Map<String,Object> data);

	/**
	 * Unlike sprintReportGenration, this declares no checked exceptions, so implementations must
	 * handle them internally.
	 */
	public void callSprintReportFunctionWithDelay(String sessionId, String sprintId,String description, String settings, String userName);
	
	public void sprintReportHandleStateChange(String sessionId, SessionBoard oldSessionBoard, SessionBoard newSessionBoard, Map<String, String> itemIdsMapOldToNew) throws Exception;
}
