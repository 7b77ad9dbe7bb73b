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
	public String exportBoardData(String title, SessionBoard board, int sessionId, String sessionName);

	public List<Item> prepareDataForExport(String title, SessionBoard selectedBoard);

	/**
	 * The dependency rows arrive as a JSONArray and any failure is thrown as a checked Exception.
	 */
	public String exportDepsData(JSONArray data, int sessionId, String sessionName) throws Exception ;

	public String exportDepsDataTFS(JSONArray data, int sessionId, String sessionName) throws Exception ;

	public String exportReportData(int sessionId, List<HashMap<String, Object>> boards,
			List<Item> solutions, Map<String, HashMap<String, Object>> benefitList, Report report);

	public String exportObjectiveData(int sessionId, SessionBoard selectedBoard, HashMap<String, Object> data, List<HashMap<String, String>> columnDefinations);

	public String exportSolutionDepsData(String sessionName, List<HashMap<String, String>> data, int sessionId, String type);

	public String exportLogData(SessionBoard selectedBoard,
			HashMap<String, LinkedHashSet<HashMap<String, ? super Object>>> logData, List<String> columnHeaders, HashMap<String, String> boardInfo) throws Exception;

	/**
	 * Unlike the other exports, this builds the HTTP response itself.
	 */
	public ResponseEntity<Object> exportChartDetail(String currentTab, HashMap<String, Object> data) throws Exception;

	String exportWsjfDataTFS(List<Item> solutions, String title, int sessionId, SessionBoard board);

	public String exportPiAgendaData(List<PiAgendaDay> days, List<String> hours, String sessionName, List<PiSite> sites);

	/**
	 * Writes into a sheet the caller owns, starting at rowCount, so the caller controls the layout
	 * around these rows.
	 */
	public int exportProgramRoles(List poRoles, HSSFSheet sheet, int rowCount, HSSFCellStyle style);

	String exportAuditLogs(List auditLog, String sessionName, String title);

	String exportActivityLogs(List auditLog, List<Team> teams, List<Container> containers, List<IssueType> issueTypes, List<Item> objectives, String sessionName, SessionBoard selectedBoard);

	/**
	 * Also writes into a caller-supplied sheet, starting at startingRow.
	 */
	public String exportTeamRoles(List<PiProgramRole> poRoles, List<Team> teams, HSSFSheet sheet, int startingRow, HSSFCellStyle style);

	public String exportProgramAndTeamRoles(List<PiProgramRole> roles, List<Team> teams, String sessionName, String[] labels);
	
	public String exportQuestionAnswers(List<Team> teams, List<Question> questions, List<Answer> answers, int sessionId);

	public String exportTeamCapacity(SessionBoard selectedBoard, List<PiTeamCapacity> capacityData, PiTeamCapacity capacitySummary, String title, String sessionName, List<Team> teamList, List<String> headers);

	/**
	 * Story point totals are passed in per key rather than computed from the objectives list.
	 */
	public String exportNewObjectiveData(int sessionId, List<HashMap<String, Object>> boards, List<HashMap<String, String>> columnDefs, String sessionName, List<Object> objectives, HashMap<String, Double> totalStoryPoints);

	public String exportSolutionFeatureDepExcel(Map currentSessionBoards);
	
}
