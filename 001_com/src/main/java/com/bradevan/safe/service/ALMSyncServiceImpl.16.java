package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StateSchemeRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.DateUtils;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.MappedFieldVO;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.supercsv.prefs.CsvPreference;

@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {

	@Autowired
	ImportService importService;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private StateSchemeRepository stateSchemeRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private TeamRepository teamRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	/**
	 * Builds one sample board with four teams and four sprints, imports sample items and
	 * objectives into it, then moves it to the second state by sequence.
	 */
	@Override
	public void generarteSampleBoards() {
		try {

			LOGGER.debug("Sample Boards Creation Start");

			List<WorkFlow> workFlows = new ArrayList<WorkFlow>();
			HashMap<String, State> stateHashMap = new HashMap<String, State>();
			List<Team> teams = new ArrayList<Team>();
			HashMap<String, Container> continers = new HashMap<String, Container>();

			HashMap<String, Object> objectives = new HashMap<String, Object>();

			WorkFlow itemWorkFlow = null;
			WorkFlow riskWorkFlow = null;
			WorkFlow dependencyWorkFlow = null;

			workFlows = workFlowRepository.findAll();

			State draftState = null;
			draftState = stateRepository.findByTitle("Draft");
			List<State> states = stateRepository.findAllByOrderBySequenceAsc();

			StateScheme stateScheme = stateSchemeRepository.findByIsDefaultIsTrue();
			WorkSpace defaultWorkSpace = workSpaceRepository.findByIsDefaultIsTrue();

			SessionBoard sessionBoard = new SessionBoard();
			Session session = new Session();

			List<Team> newTeams = new ArrayList<Team>();
			List<Container> newContainers = new ArrayList<Container>();

			// If several workflows share a type, the last one in the list wins; a type with no
			// match stays null and is set on the session as null.
			for (WorkFlow wf : workFlows) {
				if (WorkFlow.WorkFlowType.General.toString().equals(wf.getWorkflowType())) {
					itemWorkFlow = wf;
				}
				if (WorkFlow.WorkFlowType.Risk.toString().equals(wf.getWorkflowType())) {
					riskWorkFlow = wf;
				}
				if (WorkFlow.WorkFlowType.Dependency.toString().equals(wf.getWorkflowType())) {
					dependencyWorkFlow = wf;
				}
			}

			session.setTitle("Sample Board ");

			session.setItemWorkFlow(itemWorkFlow);
			session.setSubItemWorkFlow(itemWorkFlow);
			session.setDependencyWorkFlow(dependencyWorkFlow);

			session.setCreatedOn(new Date());
			session.setUpdatedOn(new Date());
			session.setStateScheme(stateScheme);
			session.setHidePiJourney(false);

			session.setNewSystemLinkTypes(true);
			session.setDependencyPrefix("DEP");
			session.setParentItemColor("#ffffff");
			session.setChildItemColor("#ffffff");
			session.setParentItemTextColor("#000000");
			session.setChildItemTextColor("#000000");
			session.setOriginIdSynched(true);
			session.setSessionType("SafePI");
			session.setWorkSpace(defaultWorkSpace);

			newTeams.add(new Team(null, "Team Mercury", "#e87e04", "MRC", null, null));
			newTeams.add(new Team(null, "Team Venus", "#446cb3", "VEN", null, null));
			newTeams.add(new Team(null, "Team Mars", "#019875", "MARS", null, null));
			newTeams.add(new Team(null, "Third Parties", "#f85359", "3P", null, null));

			// four consecutive 15-day sprints, the first one starting 16 days ago
			int sprintDays = -16;
			newContainers.add(new Container("Sprint 1", "S1", DateUtils.addDays(new Date(), sprintDays), DateUtils.addDays(new Date(), sprintDays + 14), false));
			// Worked days relative to now: Sprint 1 runs -16..-2, Sprint 2 -1..13, Sprint 3 14..28
			// and Sprint 4 29..43, each end being start plus 14.
			sprintDays = sprintDays + 15;
			newContainers.add(new Container("Sprint 2", "S2", DateUtils.addDays(new Date(), sprintDays), DateUtils.addDays(new Date(), sprintDays + 14), false));
			sprintDays = sprintDays + 15;
			newContainers.add(new Container("Sprint 3", "S3", DateUtils.addDays(new Date(), sprintDays), DateUtils.addDays(new Date(), sprintDays + 14), false));
			sprintDays = sprintDays + 15;
			newContainers.add(new Container("Sprint 4", "S4", DateUtils.addDays(new Date(), sprintDays), DateUtils.addDays(new Date(), sprintDays + 14), false));

			// Teams and containers are saved first so they carry ids before the team sequence and
			// the board reference them.
			newTeams = teamRepository.save(newTeams);
			newContainers = containerRepository.save(newContainers);

			// The team sequence keeps the order in which the teams were added.
			String[] teamSequence = new String[newTeams.size()];
			for (int i = 0; i < newTeams.size(); i++) {
				teamSequence[i] = newTeams.get(i).getId();
			}

			sessionBoard.setTeamSequence(teamSequence);
			// The board id is made here, before any save, so the session can name it as its active
			// board.
			sessionBoard.setId(ObjectId.get().toString());
			sessionBoard.setStatus(SessionBoard.OPEN);
			sessionBoard.setState(draftState);
			sessionBoard.setTeams(newTeams);
			sessionBoard.setContainers(newContainers);
			sessionBoard.setSession(session);
			sessionBoard.setCreationDate(new Date());
			sessionBoard.setCreatedOn(new Date());
			sessionBoard.setObjectiveIds(null);
			sessionBoard.setObjectivesMap(null);

			// Order matters: the session is saved first and the saved instance is put back on the
			// board before the board itself is saved.
			session.setActiveSessionBoard(sessionBoard.getId());
			session.setWorkSpace(defaultWorkSpace);
			session = (Session) sessionRepository.save(session);
			sessionBoard.setSession(session);
			sessionBoard = (SessionBoard) sessionBoardRepository.save(sessionBoard);
			// The import runs while the board is still in the Draft state looked up by title.
			importSampleData(sessionBoard);
			// Index 1 is the second state by ascending sequence, so at least two states must
			// exist.
			sessionBoard.setState(states.get(1));
			sessionBoard = this.changeState(sessionBoard);
			LOGGER.debug("Sample Boards Creation End");
		}catch(Exception ex) {
			LOGGER.debug("Error While Creating Sample Boards");
			LOGGER.debug(StringUtils.getTraceString(ex));			
		}
	}
	
	/**
	 * Keys are objective field names and values are the column labels.
	 */
	public HashMap<String, String> getObjectiveHeaderKeys() {
		
		HashMap<String, String> headerKeys = new HashMap<String, String>();
		headerKeys.put("objectiveGroupName","Objective Group Name");
		headerKeys.put("title","Title");
		headerKeys.put("objectiveType","Objective Type");
		headerKeys.put("bvPlan","BV Plan");
		headerKeys.put("bvActual","BV Actual");
		headerKeys.put("linkedItems","Linked Items");
		
		return headerKeys;
	}
	
	/**
	 * Keys are item field names, with a type prefix for features and stories, and values are the
	 * column labels.
	 */
	public HashMap<String, String> getItemHeaderKeys(){
		
		HashMap<String, String> headerKeys = new HashMap<String, String>();
		headerKeys.put("Feature_kendisKey","Feature Key");
		headerKeys.put("Feature_externalReferenceURL","Feature Link");
		headerKeys.put("Feature_title","Feature Summary");
		headerKeys.put("Feature_status","Feature Status");
		headerKeys.put("Feature_dueDate","Feature Due Date");
		headerKeys.put("UserStory_kendisKey","Story Key");
		headerKeys.put("UserStory_externalReferenceURL","Story Link");
		headerKeys.put("UserStory_title","Story Summary");
		headerKeys.put("UserStory_status","Story Status");
		headerKeys.put("UserStory_storyPoints","Story Points");
		headerKeys.put("team","Team Name");
		headerKeys.put("continer","Sprint Name");
		
		return headerKeys;
	}
	
	public void importSampleData(SessionBoard sessionBoard) {

		HashMap<String,Object> param = new HashMap<String, Object>();
		// Uses a 12-hour clock with an AM/PM marker, for example "hh:mm aa".
		String dateFormat = "dd MMM yyyy hh:mm aa";
	    param.put("dateFormat",dateFormat);
	    param.put("importType","servicenow");
	    param.put("csvType","STANDARD_PREFERENCE");
	    param.put("filePath","D:\\temp\\sampleboard1.csv");
	    param.put("sessionBoardId", sessionBoard.getId());
	    param.put("isDefaultData", true);
	    org.supercsv.prefs.CsvPreference csvPref = CsvPreference.STANDARD_PREFERENCE;
		HashMap<String, String> headerKeys = this.getItemHeaderKeys();
		// Built from the same map as the keys, so both lookups below return the same label.
		HashMap<String, String> headerValues = this.getItemHeaderKeys();
		ArrayList<MappedFieldVO> mapFieldsList = new ArrayList<MappedFieldVO>();
		// HashMap iteration order is unspecified, so the mapped field list has no fixed order.
		Set<String> keys = headerKeys.keySet();
		for (String key : keys) {
			MappedFieldVO fieldVO = new MappedFieldVO(headerKeys.get(key), headerValues.get(key), true, key);
			// The match is case-insensitive, so "Feature_dueDate" gets the date format; no
			// objective key contains "date".
			if(key.toLowerCase().indexOf("date")>-1) {
				fieldVO.setDateFormate(dateFormat);
			}
			mapFieldsList.add(fieldVO);
		}
		
		importService.executeImport(param, sessionBoard, mapFieldsList, csvPref);
		
		headerKeys = this.getObjectiveHeaderKeys();
		headerValues = this.getObjectiveHeaderKeys();
		mapFieldsList = new ArrayList<MappedFieldVO>();
		keys = headerKeys.keySet();
		for (String key : keys) {
			MappedFieldVO fieldVO = new MappedFieldVO(headerKeys.get(key), headerValues.get(key), true, key);
			if(key.toLowerCase().indexOf("date")>-1) {
				fieldVO.setDateFormate(dateFormat);
			}
			mapFieldsList.add(fieldVO);
		}
		// The param map is reused: only the file path and import type change, while the date
		// format, CSV type, board id and default-data flag carry over.
		param.put("filePath","D:\\temp\\objectives1.csv");
	    param.put("importType","objectives");

		importService.executeImport(param, sessionBoard, mapFieldsList, csvPref);
		
	}
	
}
