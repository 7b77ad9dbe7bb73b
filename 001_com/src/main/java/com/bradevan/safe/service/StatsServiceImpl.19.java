package com.bradevan.safe.service;
import com.mongodb.DBObject;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {
	private final static Logger LOGGER = LoggerFactory
			.getLogger(StatsServiceImpl.class);

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private RiskRegisterRepository riskRegisterRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private RiskRepository riskRepository;

	/**
	 * Walks the current and previous story lists together by index, up to the longer length. Each
	 * story is filed under its parent feature, in its team's current or previous state, keyed by
	 * its _id. For example, with 3 current and 5 previous stories the loop runs 5 times, and the
	 * current branch runs only for i = 0..2.
	 */
	@SuppressWarnings("unchecked")
	private void calculationForTeamsStoriesByStateOfBoard(
			ArrayList<Object> storiesDetailsCurrentState,
			ArrayList<Object> storiesDetailsPreviousState,
			HashMap<String, Object> teamItemById) {

		try {
			int size = 0;
			if (storiesDetailsPreviousState.size() > storiesDetailsCurrentState
					.size()) {
				size = storiesDetailsPreviousState.size();
			} else {
				size = storiesDetailsCurrentState.size();
			}

			for (int i = 0; i < size; i++) {
				if (i < storiesDetailsCurrentState.size()) { // current State
					HashMap<String, Object> currentStory = (HashMap<String, Object>) storiesDetailsCurrentState
							.get(i);
					HashMap<String, Object> getTeamMap = (HashMap<String, Object>) currentStory
							.get("itemTeamData");
					if (getTeamMap != null && getTeamMap.size() > 0) {
						// Only the first entry of itemTeamData picks the team. With several teams
						// in a HashMap, the chosen one follows hash order, not insertion order.
						Map.Entry<String, Object> entry = getTeamMap
								.entrySet().iterator().next();
						String key = entry.getKey();
						@SuppressWarnings("unchecked")
						HashMap<String, Object> getStates = (HashMap<String, Object>) teamItemById
								.get(key);
						if (getStates != null) {
							HashMap<String, Object> currentState = (HashMap<String, Object>) getStates
									.get("currentState");
							// getStates must hold a non-null "currentState" map. A missing one
							// throws, and the outer catch then skips every remaining story in both
							// lists.
							if (!currentState.isEmpty()
									&& PropertyValidator.isValid(currentStory
											.get("parent"))) {
								HashMap<String, Object> getfeature = (HashMap<String, Object>) currentState
										.get(String.valueOf(currentStory
												.get("parent")));
								if (getfeature != null) {
									HashMap<String, Object> getStoryArray = (HashMap<String, Object>) getfeature
											.get("stories");
									// Putting by _id replaces an earlier entry, so a story listed
									// twice appears once.
									getStoryArray.put(String
											.valueOf(currentStory.get("_id")),
											currentStory);
								}
							}
						}
					}
				}

				if (i < storiesDetailsPreviousState.size()) { // Previous State
					HashMap<String, Object> priviousStory = (HashMap<String, Object>) storiesDetailsPreviousState
							.get(i);
					HashMap<String, Object> getTeamMap = (HashMap<String, Object>) priviousStory
							.get("itemTeamData");
					if (getTeamMap != null && getTeamMap.size() > 0) {
						Map.Entry<String, Object> entry = getTeamMap
								.entrySet().iterator().next();
						String key = entry.getKey();
						@SuppressWarnings("unchecked")
						HashMap<String, Object> getStates = (HashMap<String, Object>) teamItemById
								.get(key);
						if (getStates != null) {
							// The key spelling "priviousState" must match the key used where
							// teamItemById is built.
							HashMap<String, Object> priviousState = (HashMap<String, Object>) getStates
									.get("priviousState");
							if (!priviousState.isEmpty()
									&& PropertyValidator.isValid(priviousStory
											.get("parent"))) {
								HashMap<String, Object> getfeature = (HashMap<String, Object>) priviousState
										.get(String.valueOf(priviousStory
												.get("parent")));
								if (getfeature != null) {
									HashMap<String, Object> getStoryArray = (HashMap<String, Object>) getfeature
											.get("stories");
									getStoryArray.put(String
											.valueOf(priviousStory.get("_id")),
											priviousStory);
								}
							}
						}
					}
				}
			}
		}

		catch (Exception e) {
			// Stories filed before a failure stay filed.
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	/**
	 * Builds one flat detail map for a raw item and registers it in two places: a copy in
	 * stateItemMapById, and the live map in updateFeatureData[team id][stateName]. An item without
	 * a team/sprint entry returns an empty map. On an exception, whatever was filled so far is
	 * returned.
	 */
	private HashMap<String, Object> calculationForTeamsDataByStateOfBoard(
			String stateName, Status status, DBObject rawItem,
			HashMap<String, Object> updateFeatureData,
			HashMap<String, Object> itemTeamAndSprintData, Team team,
			HashMap<String, Object> stateItemMapById) {

		HashMap<String, Object> itemDetailInState = new HashMap<String, Object>();
		try {
			if (itemTeamAndSprintData.get(String.valueOf(rawItem.get("_id"))) != null) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintData
						.get(String.valueOf(rawItem.get("_id")));
				if (itemTeamAndSprintMap.get("teams") != null) {
					itemDetailInState.put("itemTeamData",
							itemTeamAndSprintMap.get("teams"));
				}
				if (itemTeamAndSprintMap.get("sprints") != null) {
					itemDetailInState.put("itemSprintData",
							itemTeamAndSprintMap.get("sprints"));
				}

				// The first field present decides key and keyType. The order is jiraId, tfsId,
				// kendisKey, jiraKey. With none present, key and keyLink are stored as null.
				String featureKey = null;
				String featureKeyLink = null;
				if (rawItem.get("jiraId") != null) {
					featureKey = (String) rawItem.get("jiraKey");
					itemDetailInState.put("keyType", "jiraKey");
				} else if (rawItem.get("tfsId") != null) {
					featureKey = (String) rawItem.get("tfsId");
					featureKeyLink = (String) rawItem.get("tfsURL");
					itemDetailInState.put("keyType", "tfsId");
				} else if (rawItem.get("kendisKey") != null) {
					featureKey = (String) rawItem.get("kendisKey");
					featureKeyLink = (String) rawItem.get("externalReferenceURL");
					itemDetailInState.put("keyType", "kendisKey");
				} else if (rawItem.get("jiraKey") != null) {
					featureKey = (String) rawItem.get("jiraKey");
					featureKeyLink = (String) rawItem.get("externalReferenceURL");
					itemDetailInState.put("keyType", "kendisKey");
				}
				itemDetailInState.put("key", featureKey);
				itemDetailInState.put("keyLink", featureKeyLink);
				itemDetailInState.put("Details", rawItem.get("title"));
				itemDetailInState.put("id", String.valueOf(rawItem.get("_id")));
				itemDetailInState.put("type",
						String.valueOf(rawItem.get("type")));
				if (PropertyValidator.isValid(rawItem.get("backlogSequence"))) {
					itemDetailInState.put("backlogSequence",
							rawItem.get("backlogSequence"));
				}
				if (PropertyValidator.isValid(rawItem.get("sequence"))) {
					itemDetailInState.put("sequence", rawItem.get("sequence"));
				}

				itemDetailInState.put("tfsId", rawItem.get("tfsId"));
				itemDetailInState.put("tfsURL", rawItem.get("tfsURL"));
				itemDetailInState.put("tfsApiURL", rawItem.get("tfsApiURL"));
				itemDetailInState
						.put("tfsProjectId", rawItem.get("tfsProjectId"));
				itemDetailInState.put("tfsProject", rawItem.get("tfsProject"));
				itemDetailInState
						.put("tfsItemType", rawItem.get("tfsItemType"));
				itemDetailInState.put("tfsItemTypeIcon",
						rawItem.get("tfsItemTypeIcon"));
				itemDetailInState.put("tfsFilter", rawItem.get("tfsFilter"));
				itemDetailInState.put("tfsAreaPath", rawItem.get("tfsAreaPath"));
				itemDetailInState.put("tfsIterationPath",
						rawItem.get("tfsIterationPath"));
				itemDetailInState.put("jiraKey", rawItem.get("jiraKey"));
				itemDetailInState.put("jiraId", rawItem.get("jiraId"));

				itemDetailInState.put("jiraFilter", rawItem.get("jiraFilter"));
				itemDetailInState.put("jiraProjectKey",
						rawItem.get("jiraProjectKey"));
				itemDetailInState.put("jiraIssueTypeId",
						rawItem.get("jiraIssueTypeId"));

				if (status != null) {
					if (PropertyValidator.isValid(status.getTitle())) {
						itemDetailInState.put("Status", status.getTitle());
					} else {
						itemDetailInState.put("Status", "N/A");
					}
					itemDetailInState.put("Category", status.getCategory());
				}

				// The id used for stateItemMapById prefers originItemId, then _id, then
				// duplicateOfId. All copies of one origin share one slot, and the last one
				// processed replaces the earlier ones.
				if (rawItem.get("originItemId") != null) {
					itemDetailInState.put("originItemId",
							String.valueOf(rawItem.get("originItemId")));
					stateItemMapById.put(
							String.valueOf(rawItem.get("originItemId")),
							new HashMap<String, Object>(itemDetailInState));
				} else if (rawItem.get("_id") != null) {
					itemDetailInState.put("_id",
							String.valueOf(rawItem.get("_id")));
					stateItemMapById.put(String.valueOf(rawItem.get("_id")),
							new HashMap<String, Object>(itemDetailInState));
				} else if (rawItem.get("duplicateOfId") != null) {
					itemDetailInState.put("duplicateOfId",
							String.valueOf(rawItem.get("duplicateOfId")));
					stateItemMapById.put(
							String.valueOf(rawItem.get("duplicateOfId")),
							new HashMap<String, Object>(itemDetailInState));
				}

				// This is added after the copies above are taken. Only the map placed in
				// updateFeatureData gets a "stories" entry; the stateItemMapById entries have
				// none.
				itemDetailInState.put("stories",
						new HashMap<String, Object>());

				// updateFeatureData must already hold a map for team.getId() with a map under
				// stateName. If either is missing, the exception is logged and the item is not
				// added.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> getTeamForCurrentState = (HashMap<String, Object>) updateFeatureData
						.get(team.getId());

				@SuppressWarnings("unchecked")
				HashMap<String, Object> currentStateData = (HashMap<String, Object>) getTeamForCurrentState
						.get(stateName);

				// The first item seen with a given _id keeps its slot. Later calls for the same
				// _id still refresh stateItemMapById but leave this entry alone.
				if (currentStateData.get(String.valueOf(rawItem.get("_id"))) == null) {
					currentStateData.put(String.valueOf(rawItem.get("_id")),
							itemDetailInState);
				}
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return itemDetailInState;
	}

	/**
	 * Adds the risk id to a set for each of the risk's board teams. Because it is a set, repeated
	 * calls for the same risk keep the id once.
	 */
	public void calculateRiskByOpenStatusCurrentSprint(Risk risk,
			HashMap<String, Object> riskOpenCurrentSPMapById)
	{
		for (BoardTeam riskTeam : risk.getBoardTeams())
		{
			Set<String> teamData = new HashSet<>();
		
			if (!riskOpenCurrentSPMapById
						.isEmpty())
			{
				teamData = (Set<String> )riskOpenCurrentSPMapById.get(riskTeam.getTeamId());
			}
			// When PropertyValidator rejects the stored value, a new set is started for the team.
			if (!PropertyValidator.isValid(teamData))
			{
				teamData = new HashSet<>();
			}
			teamData.add(risk.getId());
			riskOpenCurrentSPMapById.put(riskTeam.getTeamId(),
					teamData);
		
		}
	}
	
	/**
	 * A sprint counts as previous only when it ends strictly before the current one starts; one
	 * ending at that exact instant does not. Every map value must be a Container with an end date.
	 */
	public List<String> getPreviousSprintIds(HashMap<String, Object> boardContainersMap,Container currentSprint)
	{
		List<String> previousSprintsIds = new ArrayList<>();
		for (Map.Entry<String, Object> conatiner : boardContainersMap
				.entrySet()) {
			Container sprint = (Container) conatiner.getValue();
			if (sprint.getEndDate().before(currentSprint.getStartDate())) {
				previousSprintsIds.add(conatiner.getKey());
			}
		}
		return previousSprintsIds;
	}
	
	/**
	 * Returns true only for an open or in-progress risk that either resolves strictly before the
	 * current sprint starts or is linked to a sprint that ended before it. Each such risk id is
	 * also recorded per team in risksFromPreviousSprint.
	 */
	public Boolean calculateRiskByOpenStatus(Risk risk,
			Container currentSprint, HashMap<String, Object> boardContainersMap,
			HashMap<String, Object> risksFromPreviousSprint) {

		List<String> previousSprintsIds = new ArrayList<>();
		previousSprintsIds = getPreviousSprintIds(boardContainersMap,currentSprint);
		int flag = 0;
		if (EnumStatusCategory.OPEN.getCode().equals(
				risk.getStatus().getCategory())
				||EnumStatusCategory.INPROGRESS.getCode().equals(
						risk.getStatus().getCategory())
				) {
			// When a resolution date exists but is not before the start, the linked sprints are
			// still checked.
			if (risk.getResolutionDate() !=null && risk.getResolutionDate().before(
					currentSprint.getStartDate())) 
			{
				flag = 1;
			}else {

				if (risk.getBoardSprints()!=null)
				{
					for (BoardSprints sprint : risk.getBoardSprints())
					{
						if (previousSprintsIds.contains(sprint.getSprintId()))
						{
							flag = 1;
						}
					}
				}
			}
				
		}

		if (flag > 0) {
			for (BoardTeam riskTeam : risk.getBoardTeams()) {
				Set<String> teamData = new HashSet<>();
				if (!risksFromPreviousSprint.isEmpty()
						&& risksFromPreviousSprint.get(riskTeam.getTeamId()) != null) {
					// Values already in risksFromPreviousSprint must be HashSets. Nothing in this
					// method catches a wrong type.
					teamData = (HashSet<String>) risksFromPreviousSprint.get(riskTeam
							.getTeamId());
				}
				teamData.add(risk.getId());
				risksFromPreviousSprint.put(riskTeam.getTeamId(),
						teamData);
			}
		}
		return flag == 1;
	}

	public void calculateRiskByOpenStatusAndTeamSprint(Risk risk,
			SessionBoard board,
			HashMap<String, Object> openRiskMapByTeamId,
			HashMap<String, Object> boardTeamsMapById) {

		try {
			// Only teams present on the board, in the board's session, with an open or in-progress
			// risk are considered. Errors are logged and swallowed.
			for (BoardTeam riskTeam : risk.getBoardTeams()) {
				Team tempTeam = (Team) boardTeamsMapById.get(riskTeam
						.getTeamId());
				if (tempTeam != null
						&& riskTeam.getSessionId().equals(
								board.getSession().getId())
						&& (EnumStatusCategory.OPEN.getCode().equals(
								risk.getStatus().getCategory()) || EnumStatusCategory.INPROGRESS
								.getCode().equals(
										risk.getStatus().getCategory()))) {

					HashMap<String, Object> teamData = new HashMap<String, Object>();
					if (!openRiskMapByTeamId.isEmpty()) {
						teamData = (HashMap<String, Object>) openRiskMapByTeamId
								.get(riskTeam.getId());
					}
					if (teamData == null || teamData.isEmpty()) {
						teamData = new HashMap<String, Object>();
						teamData.put("openRisks", new ArrayList<String>());
						openRiskMapByTeamId.put(riskTeam.getTeamId(), teamData);
					}
					List<String> tempRiskIds = (List<String>) teamData
							.get("openRisks");
					tempRiskIds.add(risk.getId());
					openRiskMapByTeamId.put(riskTeam.getTeamId(),
							tempRiskIds);

				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

	}
	
	/**
	 * Expects "riskRegisterId" and "sprintId" in the request. The response keys are put only after
	 * every risk is processed, so any exception inside the loop returns an empty map.
	 */
	@Override
	public HashMap<String, Object> getRiskStatsBySprintAndTeam(
			HashMap<String, Object> requestStr) 
	{
		HashMap<String, Object> response = new HashMap<>();
		HashMap<String, Object> programLevelResponse = new HashMap<>();
		HashMap<String, Object> openRiskMapByTeamId = new HashMap<String, Object>();
		HashMap<String, Object> previousSPRiskMapByTeamId = new HashMap<String, Object>();
		HashMap<String, Object> dueRisksInSprintMapByTeamId = new HashMap<String, Object>();
		HashMap<String, Object> riskOpenForActiveSprintByTeam = new HashMap<String, Object>();
		String sprintId ="";
		String riskRegisterId="";
		RiskRegister riskRegister = new RiskRegister();
		try
		{
			List<String> risksDueInCurrentNextsprint = new ArrayList<String>();
			List<String> risksOpenPreviousSprint = new ArrayList<String>();
			List<String> riskClosedInCurrentSprint = new ArrayList<String>();
			Container currentSprint=null;
			List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
			
			if (PropertyValidator.isValid(requestStr))
			{
				riskRegisterId = (String)requestStr.get("riskRegisterId");
				sprintId = (String)requestStr.get("sprintId");
				riskRegister = riskRegisterRepository.findOne(riskRegisterId);
			}
			
			currentSprint = containerRepository
					.findOne(sprintId);
			if (PropertyValidator.isValid(currentSprint))
			{
				sessionBoards = sessionBoardRepository
						.findByContainersId(currentSprint.getId());
			}
			List<Risk> riskList = riskRepository.findByRiskRegister(riskRegister);
			HashMap<String,Object> containerMapById = new HashMap<>();
			HashMap<String, Object> teamMapById = new HashMap<String, Object>();
			
			// Containers and teams come only from the first board that holds the sprint.
			if (PropertyValidator.isValid(sessionBoards))
			{
				for (Container container :sessionBoards.get(0).getContainers())
				{
					containerMapById.put(container.getId(), container);
				}
				for (Team team :sessionBoards.get(0).getTeams())
				{
					teamMapById.put(team.getId(), team);
				}
				
				for (Risk risk :riskList){
					LOGGER.debug("risk resoulation date"+risk.getResolutionDate());
					LOGGER.debug("currentSprint"+risk.getResolutionDate());

					if ( EnumStatusCategory.OPEN.getCode().equals(
							risk.getStatus().getCategory()) 
							|| EnumStatusCategory.INPROGRESS.getCode().equals(
									risk.getStatus().getCategory()))
					{
						// The window is inclusive on both ends: start <= date <= end. For a sprint
						// running day 1 to day 14, a resolution on day 14 counts and day 15 does
						// not.
						if (risk.getResolutionDate() != null && currentSprint != null && (risk.getResolutionDate().after(currentSprint.getStartDate())
								||risk.getResolutionDate().equals(currentSprint.getStartDate())) 
								&& (risk.getResolutionDate().before(currentSprint.getEndDate())
										||risk.getResolutionDate().equals(currentSprint.getEndDate()))){
							
							risksDueInCurrentNextsprint.add(risk.getId());
							calculateRiskByOpenStatusCurrentSprint(
									risk,
									riskOpenForActiveSprintByTeam);
							
						}else if (PropertyValidator.isValid(risk.getBoardSprints())&& risk.getBoardSprints().size() > 0)
						{
							for (BoardSprints sprint :risk.getBoardSprints())
							{
								if (sprint.getSprintId().equals( currentSprint.getId()))
								{
									risksDueInCurrentNextsprint.add(risk.getId());
									calculateRiskByOpenStatusCurrentSprint(
											risk,
											riskOpenForActiveSprintByTeam);
								}
							}
							
						}
					}
				// This runs for every risk, including done ones, which always return false.
				if (calculateRiskByOpenStatus(
							risk, currentSprint,containerMapById,previousSPRiskMapByTeamId)) {
						risksOpenPreviousSprint.add(risk.getId());
					}
					
				
					// The per-team due list takes any risk resolving in the window, whatever its
					// status. risksDueInCurrentNextsprint takes only open or in-progress ones.
					if (risk.getResolutionDate() != null && (risk.getResolutionDate().after(currentSprint.getStartDate())
							|| risk.getResolutionDate().equals(currentSprint.getStartDate())) 
							&& (risk.getResolutionDate().before(currentSprint.getEndDate())
									||risk.getResolutionDate().equals(currentSprint.getEndDate()))){
					
					for(BoardTeam riskTeam :risk.getBoardTeams())
					{
						Team tempTeam = (Team) teamMapById.get(riskTeam.getTeamId());
						// Only teams on the first board whose session matches that board's session
						// are counted.
						if(tempTeam != null && riskTeam.getSessionId().equals(
								sessionBoards.get(0).getSession().getId()) ){
							List<String> dueRisks = null;
							if (dueRisksInSprintMapByTeamId.get(
									riskTeam.getTeamId()) != null)
							{
								dueRisks = (List<String>)dueRisksInSprintMapByTeamId.get(
										riskTeam.getTeamId());
							}
							
							if (PropertyValidator.isValid(dueRisks))
							{
								dueRisks.add(risk.getId());
								dueRisksInSprintMapByTeamId.put(riskTeam.getTeamId(), dueRisks);
							}else
							{	
								dueRisks = new ArrayList<>();
								dueRisks.add(risk.getId());
								dueRisksInSprintMapByTeamId.put(riskTeam.getTeamId(), dueRisks);
							}
								
						}
					}
						
				}
					// Closed in the sprint means category DONE and updatedOn inside the same
					// inclusive window.
					if (risk!=null && EnumStatusCategory.DONE.getCode().equals(
									risk.getStatus().getCategory())
											&& risk.getUpdatedOn() !=null && (risk.getUpdatedOn().after(currentSprint.getStartDate())
													||risk.getUpdatedOn().equals(currentSprint.getStartDate())) 
													&& (risk.getUpdatedOn().before(currentSprint.getEndDate())
															||risk.getUpdatedOn().equals(currentSprint.getEndDate()))
								)
								{
									riskClosedInCurrentSprint.add(
										risk.getId()
											);
							}
				}
				
			}
			
			programLevelResponse.put(
					"risksDueInCurrentNextsprint", 
					risksDueInCurrentNextsprint);
			
			// This list holds risks left open from earlier sprints; no severity is checked.
			programLevelResponse.put(
					"riskHighSeverityOpen", 
					risksOpenPreviousSprint);
			
			programLevelResponse.put(
					"risksClosedDuringCurrentSprint", 
					riskClosedInCurrentSprint);
			
			response.put("OpenRisksTeamLevel", openRiskMapByTeamId);
			response.put("OpenRisksFromPreviousSprint", previousSPRiskMapByTeamId);
			response.put("RiskAnalyticsProgramLevel", programLevelResponse);
			response.put("DueRisksInSprintMapByTeamId", dueRisksInSprintMapByTeamId);
			response.put("riskOpenForActiveSprintByTeam", riskOpenForActiveSprintByTeam);
		}
		catch (Exception ex)
		{
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return response;
	}
	
}
