package com.bradevan.safe.service;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraField.FIXED;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.ScoreParam;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoardWsjFAlmConfiguration;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.JiraIssueRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {


	@Autowired
	private ImportUtil importUtil;



	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	@Autowired
	private JiraFieldRepository jiraFieldRepository;


	@Autowired
	private ScoreCardRepository scoreCardRepository;


	@Autowired
	private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;

	@Autowired
	private JiraIssueRepository jiraIssueRepository;


	@Autowired
	private UserRepository userRepository;

	/**
	 * This Will get metadata for item fields (story point, sprint and date fields)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<String, Object> getMetaForItemFields(ResyncParamsVO resyncParams, AlmAccount almAccount) {
		Map<String, Object> fields = new HashMap<>();
		JiraField storyPointField = almAccount.getStoryPointField();
		JiraField dueDateField = almAccount.getDueDateField();
		JiraField startDateField = almAccount.getStartDateField();
		JiraField endDateField = almAccount.getEndDateField();
		// get the story point fields.
		if (!PropertyValidator.isValid(storyPointField)) {
			storyPointField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId("Story Points", almAccount.getId());
		}
		if (!PropertyValidator.isValid(dueDateField)) {
			dueDateField = jiraFieldRepository.findByJiraIdIgnoreCaseAndAlmAccountId("duedate", almAccount.getId());
		}
		if (!PropertyValidator.isValid(startDateField)) {
			startDateField = jiraFieldRepository.findByJiraIdIgnoreCaseAndAlmAccountId("startDate", almAccount.getId());
		}
		if (!PropertyValidator.isValid(endDateField)) {
			endDateField = jiraFieldRepository.findByJiraIdIgnoreCaseAndAlmAccountId("endDate", almAccount.getId());
		}


		fields.put("jiraFilterId", resyncParams.filter.getId());
		fields.put("sessionBoardId", resyncParams.sessionBoardId);
		fields.put("Sprint", resyncParams.sprintField);
		fields.put("Story Points", storyPointField);
		fields.put("duedate", dueDateField);
		fields.put("startDate", startDateField);
		fields.put("endDate", endDateField);
		if (PropertyValidator.isValid(almAccount.getNextGenStoryPointField())) {
			// Maps each Jira project key to its project style. A key that appears more than once
			// keeps the last style read.
			List<JiraProjectIssueTypes> jiraProjectIssueTypes = jiraProjectIssueTypesRepository.findProjectStyleByAlmAccountId(almAccount.getId());
			Map<String, String> jiraProjectStylesByKey = new HashMap<>();
			if(PropertyValidator.isValid(jiraProjectIssueTypes)) {
				jiraProjectIssueTypes.forEach(issueType -> {
					jiraProjectStylesByKey.put(issueType.getJiraProjectKey(), issueType.getStyle());
				});
			} 

			fields.put("jiraProjectStylesByKey", jiraProjectStylesByKey);
			fields.put("NG Story Points", almAccount.getNextGenStoryPointField());	
		}

		return fields;
	}

	/**
	 * This method will setup all meta info for further resync process.
	 */
	@Override
	public void setupMetaForResync(ResyncParamsVO resyncParams, AlmAccount almAccount) {
		// check if user filter mapping already present, then resolve the fetch by
		// filter creator's alm user.
		if (PropertyValidator.isValid(resyncParams.userMapping)) {
			// now we will resolve this with provided key.
			resyncParams.keyText=resyncParams.userMapping.get(resyncParams.filter.getId()); //first check if filter id is present as a key
			// The user mapping is searched in a fixed order: first the filter id itself, then "0_"
			// plus the id of the user who fetched the filter, and only when that user or id is
			// null the catch-all key "0_0". A hit at an earlier step hides any later key.
			if (resyncParams.keyText == null){
				if(resyncParams.filter.getFilterFetchedBy() != null && resyncParams.filter.getFilterFetchedBy().getId() != null) {
					resyncParams.keyText=resyncParams.userMapping.get("0_"+resyncParams.filter.getFilterFetchedBy().getId());//next check for filter fetched by only id 
				}
				else {
					resyncParams.keyText=resyncParams.userMapping.get("0_0");//else check is there any value for every filter with null user id
				}
			}

			// A mapped value of "0" keeps the account passed in. Any other value swaps in that
			// user's tagged ALM account, if one exists.
			if(resyncParams.keyText != null && !"0".equals(resyncParams.keyText)) {
				User user = userRepository.findOne(resyncParams.keyText);
				AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(user, almAccount);
				if (PropertyValidator.isValid(taggedAlmAccount)) {
					almAccount = taggedAlmAccount;
					// Only the user-mapping branch marks the account as selected on resync. The
					// fetched-by fallback below swaps the account without this flag.
					almAccount.setIsSelectedOnResync(true);
				}
			}
		} else if (PropertyValidator.isValid(resyncParams.filter.getFilterFetchedBy())) {
			AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(resyncParams.filter.getFilterFetchedBy(), almAccount);
			if (PropertyValidator.isValid(taggedAlmAccount)) {
				almAccount = taggedAlmAccount;
			}
		}

		// This must run after the account is resolved, so the configurations carry the account
		// used for the fetch.
		resyncParams.almConfigurations.setAlmAccount(almAccount);

		// Filters whose id contains "AddExisting", or that have no id, keep their stored issues
		// here. For them, deletion happens only for issues whose own id or parent id is a key of
		// jiraIssueFilterMap.
		if (PropertyValidator.isValid(resyncParams.filter.getId())
				&& !resyncParams.filter.getId().contains("AddExisting") ) {
			jiraIssueRepository.deleteBySessionBoardIdAndJiraFilterId(resyncParams.getBoardId(), resyncParams.filter.getId());
			// if its custom filter not required to fetch from jira.
			if (!Boolean.TRUE.equals(resyncParams.filter.getCustom()) && resyncParams.validateFilter ) {
				JiraFilter jiraFilterLatest = importUtil.retrieveFilterByJiraId(resyncParams.filter.getId(), almAccount.getUsername(), almAccount.getPassword(), almAccount);

				//If jql present then only update the existing one
				if (PropertyValidator.isValid(jiraFilterLatest) && PropertyValidator.isValid(jiraFilterLatest.getJql())) {
					resyncParams.filter.setJql(jiraFilterLatest.getJql());
				}
			}
		} else if (PropertyValidator.isValid(resyncParams.jiraIssueFilterMap) && !resyncParams.jiraIssueFilterMap.isEmpty()) {
			jiraIssueRepository.deleteBySessionBoardIdAndJiraIdInOrJiraParentIdIn(resyncParams.getBoardId(), resyncParams.jiraIssueFilterMap.keySet(),resyncParams.jiraIssueFilterMap.keySet());
		}

		// The field list is rebuilt on every call. The account's story point field is added
		// without the validity check the other fields get.
		resyncParams.fields = new ArrayList<>();
		resyncParams.fields.add(almAccount.getStoryPointField());
		if (PropertyValidator.isValid(almAccount.getNextGenStoryPointField())) {
			resyncParams.fields.add(almAccount.getNextGenStoryPointField());
		}
		if(PropertyValidator.isValid(almAccount.getStartDateField())) resyncParams.fields.add(almAccount.getStartDateField());
		if(PropertyValidator.isValid(almAccount.getEndDateField())) resyncParams.fields.add(almAccount.getEndDateField());
		if(PropertyValidator.isValid(almAccount.getDueDateField())) resyncParams.fields.add(almAccount.getDueDateField());
		JiraField field1,field2,field3,field4,field5;
		// The sprint, epic and team fields are found by their schema custom type for this account.
		// A type that is not present is skipped by the checks below.
		resyncParams.sprintField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-sprint", almAccount.getId());
		resyncParams.epicLinkField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-epic-link", almAccount.getId());
		field1 = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-epic-label", almAccount.getId());
		field2 = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-epic-color", almAccount.getId());
		field3 = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:jsw-issue-color", almAccount.getId());
		field4 = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.atlassian.teams:rm-teams-custom-field-team", almAccount.getId());
		field5 = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.atlassian.jpo:jpo-custom-field-parent", almAccount.getId());
		if (PropertyValidator.isValid(resyncParams. epicLinkField)) {
			resyncParams.fields.add(resyncParams.epicLinkField);
		}
		if (PropertyValidator.isValid(resyncParams.sprintField)) {
			resyncParams.fields.add(resyncParams.sprintField);

		}
		if (PropertyValidator.isValid(field1)) {
			resyncParams.fields.add(field1);
		}
		if (PropertyValidator.isValid(field2)) {
			resyncParams.fields.add(field2);
		}
		if (PropertyValidator.isValid(field3)) {
			resyncParams.fields.add(field3);
		}
		if (PropertyValidator.isValid(field4)) {
			resyncParams.fields.add(field4);
		}
		if (PropertyValidator.isValid(field5)) {
			resyncParams.fields.add(field5);
		}


		// collect the additional jira fields required by each session.
		resyncParams.extraFields = new HashSet<>();
		// A null session list differs from an empty one. Empty uses a default Session for extra
		// fields. Null adds the fixed fields straight to the field list and leaves extraFields
		// empty.
		if (resyncParams.sessions != null) {

			if (resyncParams.sessions.size() > 0) {
				for (Session session : resyncParams.sessions) {
					// set all required jira field for each session.
					resyncParams.extraFields.addAll(session.combineAdditionalFields(resyncParams.fields, null, true, null));
					if (PropertyValidator.isValid(resyncParams.sprintField)) {
						// The sprint field is requested as a JSONArray once for each session.
						// Duplicates collapse only as far as the set's equality allows.
						resyncParams.extraFields.add(new ItemJiraFieldMap(resyncParams.sprintField.getJiraId(), null, "JSONArray"));
					}
				}
			} else {
				// no session available, use the default session fields.
				resyncParams.extraFields.addAll(new Session().combineAdditionalFields(resyncParams.fields, null, true, null));
				if (PropertyValidator.isValid(resyncParams.sprintField)) {
					resyncParams.extraFields.add(new ItemJiraFieldMap(resyncParams.sprintField.getJiraId(), null, "JSONArray"));
				}
			}
		} else {
			// no sessions given, fetch the fixed fields
			resyncParams.fields.add(new JiraField(FIXED.reporter.name(), FIXED.reporter.name(), FIXED.reporter.name()));
			resyncParams.fields.add(new JiraField(FIXED.assignee.name(), FIXED.assignee.name(), FIXED.assignee.name()));
			resyncParams.fields.add(new JiraField(FIXED.issuetype.name(), FIXED.issuetype.name(), FIXED.issuetype.name()));
			resyncParams.fields.add(new JiraField(FIXED.parent.name(), FIXED.parent.name(), FIXED.parent.name()));
			resyncParams.fields.add(new JiraField(FIXED.summary.name(), FIXED.summary.name(), FIXED.summary.name()));;
			resyncParams.fields.add(new JiraField(FIXED.project.name(), FIXED.project.name(), FIXED.project.name()));
			resyncParams.fields.add(new JiraField(FIXED.status.name(), FIXED.status.name(), FIXED.status.name()));
			resyncParams.fields.add(new JiraField(FIXED.issuelinks.name(), FIXED.issuelinks.name(), FIXED.issuelinks.name()));
			resyncParams.fields.add(new JiraField(FIXED.fixVersions.name(), FIXED.fixVersions.name(), FIXED.fixVersions.name()));

		}

		

		// Stays null when there are no team mappings, so the addAll below is skipped. Each mapping
		// key becomes a field whose id, name and key are all that key.
		Set<JiraField> extraFields=null;
		if(PropertyValidator.isValid(resyncParams.almConfigurations.getTeamMappings())) {
			extraFields=new HashSet<>();
			JiraField jiraField;
			for(BacklogMapping bm:resyncParams.almConfigurations.getTeamMappings()) {
				if(PropertyValidator.isValid(bm.getJiraFieldMap())) {
					for(ItemJiraFieldMap ijf:bm.getJiraFieldMap()) {
						jiraField= new JiraField(ijf.getKey(), ijf.getKey(), ijf.getKey());
						extraFields.add(jiraField);
					}
				}
			}
		}
		if(PropertyValidator.isValid(extraFields)) resyncParams.fields.addAll(extraFields);
		
		
		if (PropertyValidator.isValid(resyncParams.solutionBoard) && PropertyValidator.isValid(resyncParams.solutionBoard.getSolutionBoardWsjFAlmConfiguration())) {
			for(SolutionBoardWsjFAlmConfiguration score:resyncParams.solutionBoard.getSolutionBoardWsjFAlmConfiguration()) {
				// Each WSJF configuration requests both its ALM field and its field for unplanned
				// features.
				resyncParams.fields.add(new JiraField(score.getAlmField(), score.getAlmField(), score.getAlmField()));
				resyncParams.fields.add(new JiraField(score.getAlmFieldForUnplannedFeatures(), score.getAlmFieldForUnplannedFeatures(), score.getAlmFieldForUnplannedFeatures()));
			}	
		}
		// updated and created are requested on every path, whatever sessions or mappings exist.
		resyncParams.fields.add(new JiraField(FIXED.updated.name(), FIXED.updated.name(), FIXED.updated.name()));
		resyncParams.fields.add(new JiraField(FIXED.created.name(), FIXED.created.name(), FIXED.created.name()));



		// During a live item sync the existing parent and child issue collections are kept.
		// Otherwise they start empty.
		if (!resyncParams.liveItemSync) {
			resyncParams.jiraIssuesParent = new ArrayList<>();
			resyncParams.jiraIssuesChild = new HashSet<>();
		}

	}



	/**
	 * Deprecated, does nothing.
	 */
	@SuppressWarnings("unused")
	@Deprecated
	private void adjustSubItemTCs(Item subItem, Item parentItem, AlmConfigurations almConfigurations, List<ItemSyncMapper> syncMappers, JiraIssue jiraIssue, Map<String, Object> configFields) {
	}

	@Override
	public void createScoreCard(Session session, Session savedSession) {

		// create scorecard based on Type, right now only WSJF.
		if (Boolean.TRUE.equals(session.getWsjfEnabled())) {
			// An existing score card for the saved session is reused as is. A new one is built
			// only when none is stored.
			ScoreCard savedScoreCard = scoreCardRepository.findBySessionId(savedSession.getId());
			if (!PropertyValidator.isValid(savedScoreCard)) {

				HashMap<String, ScoreParam> params = new HashMap<>();
				ScoreParam param1 = new ScoreParam();
				param1.setKey("param1");
				param1.setName("User-Business Value"); 
				param1.setAbbreviation("UBV");
				// allowedList holds "" followed by 1..20, so 21 entries. The same list instance is
				// shared by params 1 to 3.
				ArrayList<Object> allowedList = new ArrayList<>();
				ArrayList<Object> allowedListForJobSize = new ArrayList<>();
				allowedList.add("");
				for(int i = 1; i <= 20; i++){
					allowedList.add(i);
				}
				param1.setAllowedValues(allowedList);
				param1.setMax(20);
				param1.setMin(1);
				param1.setDefaultValue(0);
				param1.setDisplayType("DropDown");
				param1.setDataType("Integer");
				
				ScoreParam param2 = new ScoreParam();
				param2.setKey("param2");
				param2.setName("Time Criticality");
				param2.setAbbreviation("TC");
				param2.setMax(20);
				param2.setMin(1); 
				param2.setAllowedValues(allowedList);
				param2.setDefaultValue(0);
				param2.setDataType("Integer");
				param2.setDisplayType("DropDown");

				ScoreParam param3 = new ScoreParam();
				param3.setKey("param3");
				param3.setName("Risk Reduction(RR)/Opportunity Enablement(OE)");
				param3.setAbbreviation("RR/OE"); 
				param3.setMax(20);
				param3.setMin(1);
				param3.setAllowedValues(allowedList);
				param3.setDefaultValue(0);
				param3.setDisplayType("DropDown");
				param3.setDataType("Integer");

				ScoreParam param4 = new ScoreParam();
				
				// Job size allows "" followed by 1..99, so 100 entries.
				allowedListForJobSize.add("");
				if("param4" != null){
					for(int i = 1; i <= 99; i++){
						allowedListForJobSize.add(i);
					}
				}
				param4.setKey("param4");
				param4.setName("Job Size");
				param4.setAbbreviation("Job Size");
				param4.setMax(99);
				param4.setMin(1);
				param4.setAllowedValues(allowedListForJobSize);
				param4.setDefaultValue(0);
				param4.setDisplayType("TextField");
				param4.setDataType("Integer");

				params.put("param1", param1);
				params.put("param2", param2);
				params.put("param3", param3);
				params.put("param4", param4);
				savedScoreCard = new ScoreCard();
				// For example, a session titled "PI 5" gives the title "WSJF_PI 5".
				savedScoreCard.setTitle(ScoreCard.Type.WSJF.toString() + "_" + savedSession.getTitle());
				savedScoreCard.setType(ScoreCard.Type.WSJF.toString());
				savedScoreCard.setSessionId(savedSession.getId());
				savedScoreCard.setCustom(false);
				savedScoreCard.setParams(params);
				savedScoreCard.setMaxCriteriaCardLimit(20);
				savedScoreCard.setFormula("abc");//Dummy
				scoreCardRepository.save(savedScoreCard);
			}
			savedSession.setScoreCard(savedScoreCard);

		} else {
			// Turning WSJF off only detaches the score card from the saved session, and only when
			// the incoming session had one. The stored score card is left in place.
			if (PropertyValidator.isValid(session.getScoreCard()))
				savedSession.setScoreCard(null);
		}
	}
	@Override
	public void saveMappings(Session session, List<FieldMapping> fieldMappings) {
		// Does nothing when the session or mappings are null, when WSJF is off, or when no score
		// card is stored for the session.
		if (session == null || fieldMappings == null)
			return;
		if (Boolean.TRUE.equals(session.getWsjfEnabled())) {
			ScoreCard savedScoreCard = scoreCardRepository.findBySessionId(session.getId());
			if (PropertyValidator.isValid(savedScoreCard)) {
				savedScoreCard.setMappings(fieldMappings);
				scoreCardRepository.save(savedScoreCard);
			}
		}
	}

	@Override
	public List<TeamSprintDependencyLimit> getTeamSprintDependencies(SessionBoard sessionBoard) {
		// if no limits are stored yet, create one per team and sprint without a limit value
		List<TeamSprintDependencyLimit> dependencyLimit=null;
		// Rows are created only when none are stored for the session: one per team and container,
		// with no limit set. For example, 3 teams and 4 containers give 12 rows.
		dependencyLimit = TeamSprintDependencyLimitRepository.findBySessionId(sessionBoard.getSession().getId());
		if(!PropertyValidator.isValid(dependencyLimit)){
			for(Team team: sessionBoard.getTeams()){
				for(Container container: sessionBoard.getContainers()){
					TeamSprintDependencyLimit teamSprintLimit= new TeamSprintDependencyLimit();
					teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
					teamSprintLimit.setSprintId(container.getId());
					teamSprintLimit.setTeamId(team.getId());
					dependencyLimit.add(teamSprintLimit);
				}
			}
			TeamSprintDependencyLimitRepository.save(dependencyLimit);
		}
		return dependencyLimit;
	}
	
	@Override
	public List<TeamSprintDependencyLimit> getTeamSprintDependencies(String sessionId) {
		List<TeamSprintDependencyLimit> dependencyLimit=null;
		dependencyLimit = TeamSprintDependencyLimitRepository.findBySessionId(sessionId);
		return dependencyLimit;
	}
	
	@Override
	public void updateTeamSprintDependencyOnAddTeam(SessionBoard sessionBoard, Team savedTeam) {
		ArrayList<TeamSprintDependencyLimit> dependencyLimit=new ArrayList<TeamSprintDependencyLimit>();
		// The limit is copied from the single row findOneBySessionId returns, which treats the
		// limit as one value for the whole session. With no stored row the new rows have no limit.
		TeamSprintDependencyLimit oldDependencyLimit = TeamSprintDependencyLimitRepository.findOneBySessionId(sessionBoard.getSession().getId());
		
		// Adds one row per container for the new team. Rows for existing teams are not touched.
		for(Container container: sessionBoard.getContainers()){
			TeamSprintDependencyLimit teamSprintLimit= new TeamSprintDependencyLimit();
			teamSprintLimit.setSprintId(container.getId());
			teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
			teamSprintLimit.setTeamId(savedTeam.getId());
			if(oldDependencyLimit != null) {				
				teamSprintLimit.setLimit(oldDependencyLimit.getLimit());
			}
			dependencyLimit.add(teamSprintLimit);
		}
		TeamSprintDependencyLimitRepository.save(dependencyLimit);
	}
	
	@Override
	public void updateTeamSprintDependencyOnAddContainer(SessionBoard sessionBoard, Container savedContainer) {
		ArrayList<TeamSprintDependencyLimit> dependencyLimit=new ArrayList<TeamSprintDependencyLimit>();
		// Same limit rule as when a team is added.
		TeamSprintDependencyLimit oldDependencyLimit = TeamSprintDependencyLimitRepository.findOneBySessionId(sessionBoard.getSession().getId());
		
		// Adds one row per team for the new container.
		for(Team team: sessionBoard.getTeams()){
			TeamSprintDependencyLimit teamSprintLimit= new TeamSprintDependencyLimit();
			teamSprintLimit.setSprintId(savedContainer.getId());
			teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
			teamSprintLimit.setTeamId(team.getId());
			if(oldDependencyLimit != null) {
				teamSprintLimit.setLimit(oldDependencyLimit.getLimit());
			}
			dependencyLimit.add(teamSprintLimit);
		}
		TeamSprintDependencyLimitRepository.save(dependencyLimit);
	}


}
