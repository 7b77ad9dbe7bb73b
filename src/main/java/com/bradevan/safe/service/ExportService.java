/*
 * Declares the export operations that turn session boards, items, dependency rows, logs, roles,
 * agenda days, question answers and team capacity into export results. Callers pass entities or
 * maps they have already loaded, and most methods also take an exportAs, exportType or type
 * argument next to the data. Most results are Strings.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiProgramRole;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.json.JSONArray;
import org.springframework.http.ResponseEntity;

/**
 * Export operations over session boards, reports, logs, roles and capacity data. Most return a
 * String; exportProgramRoles returns an int.
 */
public interface ExportService {
	public String exportBoardData(String boardId, SessionBoard board, int exportAs, String headers);

	/**
	 * Returns a list of Item rather than an export result; exportWsjfDataTFS and
	 * exportActivityLogs take lists of the same type.
	 */
	public List<Item> prepareDataForExport(String boardId, SessionBoard selectedBoard);

	/**
	 * The dependency rows arrive as a JSONArray and any failure is thrown as a checked Exception.
	 */
	public String exportDepsData(JSONArray data, int exportAs, String viewType) throws Exception ;

	/**
	 * Takes the same arguments as exportDepsData and throws a checked Exception in the same way.
	 */
	public String exportDepsDataTFS(JSONArray data, int exportAs, String viewType) throws Exception ;

	/**
	 * The top-level items arrive as maps, while the child items arrive both as a list and keyed by
	 * String in childMap.
	 */
	public String exportReportData(int exportAs, List<HashMap<String, Object>> items,
			List<Item> child, Map<String, HashMap<String, Object>> childMap, Report report);

	public String exportObjectiveData(int exportAs, SessionBoard selectedBoard, HashMap<String, Object> data, List<HashMap<String, String>> columnDefinations);

	public String exportSolutionDepsData(String headers, List<HashMap<String, String>> data, int exportType, String type);

	/**
	 * logData maps each key to a LinkedHashSet of maps, which keeps insertion order; errors and
	 * requestBody are passed in next to it.
	 */
	public String exportLogData(SessionBoard selectedBoard,
			HashMap<String, LinkedHashSet<HashMap<String, ? super Object>>> logData, List<String> errors, HashMap<String, String> requestBody) throws Exception;

	/**
	 * Unlike the other exports, this builds the HTTP response itself.
	 */
	public ResponseEntity<Object> exportChartDetail(String type, HashMap<String, Object> data) throws Exception;

	/**
	 * Although it is declared without public, it is still public, because interface methods are
	 * implicitly public.
	 */
	String exportWsjfDataTFS(List<Item> items, String headers, int exportAs, SessionBoard board);

	public String exportPiAgendaData(List<PiAgendaDay> days, List<String> selectedColumns, String sessionBoardId, List<PiSite> sites);

	/**
	 * Writes into a sheet the caller owns, starting at rowCount, so the caller controls the layout
	 * around these rows.
	 */
	public int exportProgramRoles(List poRoles, HSSFSheet sheet, int rowCount, HSSFCellStyle style);

	/**
	 * auditLog is a raw List, so the compiler does not check the type of its elements.
	 */
	String exportAuditLogs(List auditLog, String boardType, String timeZone);

	/**
	 * activityLogData is a raw List; the teams, containers, issue types and items are passed in so
	 * the records can be exported together with them.
	 */
	String exportActivityLogs(List activityLogData, List<Team> teams, List<Container> containers, List<IssueType> issueTypes, List<Item> items, String timeZone, SessionBoard selectedBoard);

	/**
	 * Also writes into a caller-supplied sheet, starting at startingRow.
	 */
	public String exportTeamRoles(List<PiProgramRole> poRoles, List<Team> teams, HSSFSheet sheet, int startingRow, HSSFCellStyle style);

	public String exportProgramAndTeamRoles(List<PiProgramRole> roles, List<Team> teams, String type, String[] teamSequence);
	
	public String exportQuestionAnswers(List<Team> teams, List<Question> questions, List<Answer> answers, int totalTeams);

	/**
	 * Takes both a list of capacity records and a single PiTeamCapacity, along with a teamId and a
	 * list of headers.
	 */
	public String exportTeamCapacity(SessionBoard selectedBoard, List<PiTeamCapacity> capacityData, PiTeamCapacity teamCapacity, String type, String teamId, List<Team> teamList, List<String> headers);

	/**
	 * groupCompletions maps each key to a Double.
	 */
	public String exportNewObjectiveData(int exportAs, List<HashMap<String, Object>> data, List<HashMap<String, String>> columnDefs, String sessionId, List<Object> groupIds, HashMap<String, Double> groupCompletions);

	/**
	 * currentSessionBoards is a raw Map, so the compiler does not check its key and value types.
	 */
	public String exportSolutionFeatureDepExcel(Map currentSessionBoards);
	
}
