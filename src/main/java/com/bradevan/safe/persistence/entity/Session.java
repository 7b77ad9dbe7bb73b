/*
 * Holds one planning session's configuration as a MongoDB-mapped entity. This includes display
 * labels and colors, Jira or TFS connection settings, workflow and layout references, dependency
 * rules, sync timers and many feature switches. Most state sits in plain fields whose defaults
 * come from initializers. The constructors either keep those defaults, fill a fixed subset from a
 * raw BasicDBObject, or build a trimmed instance that clears many defaults to null. Only
 * nexusFeatureMapping, combineAdditionalFields and syncDates derive anything from the stored
 * settings; the other members are plain getters and setters.
 */
package com.bradevan.safe.persistence.entity;

import com.mongodb.BasicDBObject;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.enums.EnumJiraContainer;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * Fields such as id, rowStatus, createdOn, createdBy and updatedOn are assigned in the
 * constructors below without being declared here, so they are inherited from BaseEntity.
 */
public class Session extends BaseEntity {
	private static final Logger LOGGER = LoggerFactory.getLogger(Session.class);
	private static final long serialVersionUID = 3463411353641727135L;
	
	
	
	public static enum DependencyStatusOption{
		SourceTarget,
		Source,
		Target;
	}

	/**
	 * The long nanoTime value is divided as an integer before boxing, so the fraction is dropped:
	 * 250,000,000 ns gives 2500.0. Every new instance computes its own value. The BasicDBObject
	 * constructor replaces it only when the document has a sequence key, and the minimal
	 * constructor takes its argument instead.
	 */
	private Double sequence = new Double(System.nanoTime() / 100000);
	private String title;
	private String prefix;
	private String prefixColor;
	private String description;
	private String aiDescription;
	private String jiraBaseURL;
	/**
	 * Item labels start as Feature, User story, Features and User stories, and team and sprint
	 * labels as Team, Teams, Sprint and Sprints. The minimal constructor nulls the four item
	 * labels but leaves the team and sprint labels at these defaults.
	 */
	private String parentItem = "Feature";
	private String childItem = "User story";
	private String parentItems = "Features";
	private String childItems = "User stories";
	private String teamLabel = "Team" ;
	private String teamsLabel = "Teams";
	private String sprintLabel = "Sprint";
	private String sprintsLabel = "Sprints";
	private String parentItemColor;
	private String childItemColor;
	private String parentItemTextColor;
	private String childItemTextColor;
	private String dependencyPrefix;
	/**
	 * Declared as the concrete ArrayList type, so the getter and setter take and return ArrayList
	 * rather than any List.
	 */
	private ArrayList<Map<String, String>> itemsAddedFromKanban;
	private Boolean hidePiJourney = true;
	private Boolean isJiraColorsEnabled = Boolean.FALSE;
	private Boolean newSystemLinkTypes = Boolean.FALSE;
	@DBRef
    private WorkFlow itemWorkFlow; 
	@DBRef
    private RiskRegister riskRegister;
	@DBRef
    private List<Questionnaire> confidenceVoteSurvey;
	@DBRef
	private WorkFlow subItemWorkFlow;
	@DBRef
	private WorkFlow dependencyWorkFlow;
	/**
	 * Objective workflows are held as plain id strings, unlike itemWorkFlow, subItemWorkFlow and
	 * dependencyWorkFlow, which are references, so nothing is loaded for them along with the
	 * session.
	 */
	private String objectiveWorkFlowId;
	private String objectiveKrWorkFlowId;
	private String objectiveGroupWorkFlowId;
	@DBRef
	private StateScheme stateScheme;
    @DBRef
    private List<AlmConfigurations> almConfigurations;
    @DBRef
	private TFSAlmConfigurations tfsAlmConfigurations;
    @DBRef
    private ScoreCard scoreCard;
    private Boolean wsjfEnabled = false; 
    private Boolean wsjfWithMappingEnabled = false;
    private Boolean okrEnabled = false;
    private Boolean uncommittedObjEnabled = true;
    /**
     * Read by combineAdditionalFields: when true and a field list is passed, wsjfAlmFieldKey is
     * appended to that list, but it never goes into the returned set.
     */
    private Boolean wsjfAlmEnabled = false;
    private Boolean wsjfKendisEnabled = false;
    private String wsjfAlmFieldKey; 
    private Boolean setWsjfAlmFieldForAllProjects = false;
    private Boolean almEnabled = false;
    private Boolean useEnabler = false;
    @Transient
    private String almType;

    /*Item Dependency Data*/
    private String itemLinkStatusDependentOn = "-1";
    private Boolean reOpenDependencyIfItemReOpen = false;
    private Boolean ignoreUpdateIfManualResolvedForItem = true;
    
    /*Sub Item Dependency Data*/
    private String subItemLinkStatusDependentOn = "-1";
    private Boolean reOpenDependencyIfSubItemReOpen = false;
    private Boolean ignoreUpdateIfManualResolvedForSubItem = true;
    
    private Boolean dependencyReceiveLimit = true;
    private Boolean originIdSynched = false;
    private String enablerColor;
    private String sessionType;
    /**
     * Starts as the code of EnumJiraContainer.SPRINT; the minimal constructor sets it to null.
     */
    private String jiraContainer = EnumJiraContainer.SPRINT.getCode();
    private String activeSessionBoard;
    private List<Map<String, Object>> inspectAndAdaptBoards; 
    private String inspectAndAdaptSessionDateTime;
    private List<String> cartTypeIds;
    @Transient
    private State activeState;
    private Date startDate;
	private Date endDate;
	private Date planningStartDate;
	private Date planningEndDate;
	private String piNumber;
	private Boolean teamFieldEnable = Boolean.FALSE;
	private String teamFieldTeamName;
	private String teamFieldTeamRefrence;
	private String milestoneSchemeId;
	private String phaseSchemeId;
	private List<String> jiraLinkTypes;
	private String jiraFeatureParentLinkType;
    private String jiraFeatureParentIssueType;
	private Set<String> jiraLinkTypesCached;
    private String objectivePrefix;
    @DBRef
    private WorkSpace workSpace;
    
	private String enablerItem = "Enabler";
	private Boolean jiraSynapseRTEnabled = false;
	private Boolean readOnlyWithOutALMProfile = false;
	private Boolean jiraDependencyEnabled = false;
	private Boolean kendisLinkTypeDisabled = false;
	private Boolean jiraFeatureParentEnabled = false;
	private Boolean areaPathDisabled = false;
	private Boolean flaggedFieldEnabled = false;
	private Boolean kendisFlaggedFieldEnabled = false;
	private Boolean jiraFlaggedFieldEnabled = false;
	private Boolean jiraSharedSprintFieldEnabled = false;
	private Boolean startSprintWebhookEnabled = true;
	private Boolean endSprintWebhookEnabled = true;
	private Boolean bucketEnabled = false;
	private Boolean kendisOnlyCreateEnabled = true;
	private Boolean removeEmptyItems = true;
	private Boolean freshenEnabled = true;
	/**
	 * All three stay null unless set explicitly or present in a document read by the BasicDBObject
	 * constructor, which reads each one only when its key exists.
	 */
	private  Integer freshenHeartbeatMin = null;            // Minutes between heartbeats
	private  Integer freshenFullReconcileMin = null;        // Minutes between full reconciles
	private  Integer freshenChildCheckMin = null;           // Minutes between per-child checks
	private Integer syncTimer = 5;
	private Boolean hideMilestonesBar;
	private String milestoneWidgetHeader = "ID";
	/**
	 * These two maps are added to the Jira field requests in combineAdditionalFields whenever
	 * PropertyValidator accepts them. jiraSharedSprintFieldEnabled and jiraFlaggedFieldEnabled are
	 * not consulted there.
	 */
	private ItemJiraFieldMap jiraSharedSprintField;
	private ItemJiraFieldMap jiraFlaggedField;
	
	/**
	 * Only Boolean.TRUE switches on the two additionalFieldsValues lists in
	 * combineAdditionalFields; null, the initial value, counts as off.
	 */
	private Boolean additionalFieldsEnabled;
	private String additionalFieldsJiraTimeZone;
	private List<String> additionalFieldsTypesFeature;
	private List<String> additionalFieldsTypesUserStory;
	/**
	 * Every entry here is requested by combineAdditionalFields whatever additionalFieldsEnabled
	 * holds.
	 */
	private List<ItemJiraFieldMap> fieldsValuesForColors;
	private List<ItemJiraFieldMap> additionalFieldsValuesFeature;
	private List<ItemJiraFieldMap> additionalFieldsValuesUserStory;
	
	@Transient
	private List<String> additionalFieldsIdsFeature;
	@Transient
	private List<String> additionalFieldsIdsUserStory;
	private ItemParent itemParent;
	private Boolean notifyJiraUsers = Boolean.TRUE;
	private Boolean useObjectives = Boolean.TRUE;
	/**
	 * Starts as an empty map, but the minimal constructor replaces it with null, so code reaching
	 * a session built that way gets null from getJiraButtons.
	 */
	private HashMap<String,Boolean> jiraButtons = new HashMap<>();
	@Transient
	private List<JiraIssueLinkType> jiraIssueLinkTypes;
	@Transient
	private List<JiraIssueType> jiraIssueTypes;
	
	private Map<String, IssueType> buckets;
	private List<TeamSetting> teamSettings;
	private String clientTimeZone;
	private String startDateAction;
	/**
	 * Keyed by a type string. syncDates treats a null map, a missing key or a non-true value all
	 * as false.
	 */
	private Map<String, Boolean> syncStartEndDate;
	private String lineArrowDirection = "Successor";
	private String reverseDependencyDirection = "Successor";
	private Boolean loadOldObjectivesView = true;
	private Boolean loadNewStructureMilestones = false;
	private Date lastChangesSyncTime;
	@DBRef
	private List<State> autoUpdateEnabledStates = null; 
	private HashMap<String, String> ignoreItemsInResync;
	@DBRef
	private FieldsLayout kendisOnlyLayout;
	@DBRef
	private FieldsLayout objectiveLayout;
	@DBRef 
	private FieldsLayout krLayout;
	/**
	 * A primitive boolean initialized from Boolean.TRUE by unboxing, so it starts true and can
	 * never hold null.
	 */
	private boolean disabledForDashboardListing = Boolean.TRUE;
	private boolean autoFillStartEndDate = false;
	private List<String> excludeTfsStatuses;
	private List<String> excludeTfsItemTypes;
	private Boolean resyncRequired = Boolean.FALSE;
	
	private List<Map<String, Object>> parentCardFields;
	private List<Map<String, Object>> childCardFields;
	
	public Session() {
		super();
	}

	public Session(final String id) {
		super(id);
	}
	
	public Session(final String id, final String title) {
		super(id);
		this.title = title;
	}

	/**
	 * Replaces the parentItem and childItem defaults with the arguments. parentItems and
	 * childItems keep their defaults, Features and User stories.
	 */
	public Session(final String id, final String title, final String parentItem, final String childItem) {
		super(id);
		this.title = title;
		this.parentItem = parentItem;
		this.childItem = childItem;
	}

	/**
	 * Builds a partial session straight from a raw MongoDB document, reading only a fixed subset
	 * of keys; everything else keeps its field initializer value. Keys read behind containsField
	 * keep their default when absent. title, almEnabled, parentItem, childItem and jiraBaseURL are
	 * always overwritten by whatever the document yields.
	 */
	public Session(final BasicDBObject object) {
		id = DBUtils.getIdFromDBObject(object);
		title = object.getString("title");
		almEnabled = object.getBoolean("almEnabled");
		parentItem = object.getString("parentItem");
		childItem = object.getString("childItem");
		jiraBaseURL = object.getString("jiraBaseURL");
		if(object.containsField("activeSessionBoard"))
			activeSessionBoard = object.getString("activeSessionBoard");
		if(object.containsField("rowStatus"))
			rowStatus = object.getInt("rowStatus");
		if(object.containsField("loadOldObjectivesView"))
			loadOldObjectivesView = object.getBoolean("loadOldObjectivesView");
		if(object.containsField("sequence"))
			sequence = object.getDouble("sequence");
		// Here almConfigurations is read as a single nested document, which is wrapped into a
		// one-element list below. DBUtils turns both raw values into BasicDBObjects before the
		// emptiness checks.
		final BasicDBObject almConfigObj = DBUtils.getBasicDBObjectFromDBObject(object.get("almConfigurations"));
		final BasicDBObject tfsAlmConfigObj = DBUtils.getBasicDBObjectFromDBObject(object.get("tfsAlmConfigurations"));
		
		// Because of the else-if, the TFS configuration is read only when the Jira-side object is
		// empty, so this constructor sets at most one of almConfigurations and
		// tfsAlmConfigurations. If the Jira-side object is non-empty but the parsed
		// AlmConfigurations is empty, neither is set.
		if(!DBUtils.isEmptyObject(almConfigObj)) {
			final AlmConfigurations almConfig = new AlmConfigurations(almConfigObj);
			if(!DBUtils.isEmptyObject(almConfig)) {
				almConfigurations = new ArrayList<>();
				almConfigurations.add(almConfig);
			}
		}else if(!DBUtils.isEmptyObject(tfsAlmConfigObj)) {
			tfsAlmConfigurations = new TFSAlmConfigurations(tfsAlmConfigObj);
		}
		
		// Each flagged-field flag is taken from the document only when DBUtils.isEmptyObject
		// rejects the value read; otherwise it keeps its initial false.
		if(!DBUtils.isEmptyObject(object.getBoolean("jiraFlaggedFieldEnabled"))) {
			jiraFlaggedFieldEnabled = object.getBoolean("jiraFlaggedFieldEnabled");
		}
		if(!DBUtils.isEmptyObject(object.getBoolean("kendisFlaggedFieldEnabled"))) {
			kendisFlaggedFieldEnabled = object.getBoolean("kendisFlaggedFieldEnabled");
		}
		
		
		// Each freshen key is read only when present, so an absent key leaves freshenEnabled true
		// and the three minute intervals null.
		if(object.containsField("freshenEnabled"))
			freshenEnabled = object.getBoolean("freshenEnabled");
		if(object.containsField("freshenHeartbeatMin"))
			freshenHeartbeatMin = object.getInt("freshenHeartbeatMin");
		if(object.containsField("freshenFullReconcileMin"))
			freshenFullReconcileMin = object.getInt("freshenFullReconcileMin");
		if(object.containsField("freshenChildCheckMin"))
			freshenChildCheckMin = object.getInt("freshenChildCheckMin");
		
		
		
		// Each additional-field list is converted by DBUtils only when the stored value is not
		// empty; otherwise it stays null.
		if(!DBUtils.isEmptyObject(object.get("additionalFieldsValuesFeature")))
			additionalFieldsValuesFeature = DBUtils.getListOfItemJiraFieldMapFromDBObject(object.get("additionalFieldsValuesFeature"));
		
		if(!DBUtils.isEmptyObject(object.get("additionalFieldsValuesUserStory")))
			additionalFieldsValuesUserStory = DBUtils.getListOfItemJiraFieldMapFromDBObject(object.get("additionalFieldsValuesUserStory"));
		// The raw value is cast to the driver's DBRef, so riskRegister must be stored as a
		// reference. Only its id is copied into a fresh RiskRegister; the referenced document
		// itself is not loaded.
		com.mongodb.DBRef ref = (com.mongodb.DBRef)object.get("riskRegister");
		if(PropertyValidator.isValid(ref)){
			riskRegister = new RiskRegister();
			riskRegister.setId(ref.getId().toString());
		}
		// Same id-only stub for workSpace; its title and other fields stay unset.
		ref = (com.mongodb.DBRef)object.get("workSpace");
		if(PropertyValidator.isValid(ref)){
			workSpace = new WorkSpace();
			workSpace.setId(ref.getId().toString());
		}
	}
	
	/****** Minimal information about the session with only required information */
	public Session(final String id, final String title, final String activeSessionBoard, Date startDate, Date endDate, Date planningStartDate, Date planningEndDate, 
			WorkSpace workSpace, Date updatedOn, Date createdOn, String createdBy, Integer rowStatus, Boolean loadOldObjectivesView, Double sequence, Boolean loadNewStructureMilestones, RiskRegister riskRegister) {
		// The workSpace argument must be non-null, since its id and title are read. The stored
		// WorkSpace is a new instance carrying just those two values, not the argument itself.
		super(id);
		this.title = title;
		this.activeSessionBoard = activeSessionBoard;
		this.startDate = startDate;
		this.endDate = endDate;
		this.planningStartDate = planningStartDate;
		this.planningEndDate = planningEndDate;
		this.workSpace = new WorkSpace(workSpace.getId());
		this.createdOn = createdOn;
		this.createdBy = createdBy;
		this.updatedOn = updatedOn;
		this.rowStatus = rowStatus;
		this.loadOldObjectivesView = loadOldObjectivesView;
		this.sequence = sequence;
		this.loadNewStructureMilestones = loadNewStructureMilestones;
		this.workSpace = new WorkSpace(workSpace.getId(), workSpace.getTitle());
		
		// Field initializers run before this body, so these assignments are what turn the
		// defaults, such as Feature, the sprint container code and the empty jiraButtons map, into
		// null. This includes loggedUserHasAlm, even though it is declared further down. Fields
		// not listed here, such as teamLabel, sprintLabel, hidePiJourney, syncTimer and
		// freshenEnabled, keep their defaults.
		this.additionalFieldsEnabled=null;
		this.additionalFieldsJiraTimeZone=null;
		this.additionalFieldsTypesFeature=null;
		this.additionalFieldsTypesUserStory=null;
		this.additionalFieldsValuesFeature=null;
		this.additionalFieldsValuesUserStory=null;
		this.almEnabled=null;
		this.areaPathDisabled=null;
		this.cartTypeIds=null;
		this.parentItem=null;
		this.parentItems=null;
		this.parentItemColor=null;
		this.parentItemTextColor=null;
		this.childItem=null;
		this.childItems=null;
		this.childItemColor=null;
		this.childItemTextColor=null;
		this.clientTimeZone=null;
		this.dependencyPrefix=null;
		this.objectivePrefix=null;
		this.dependencyReceiveLimit=null;
		this.enablerColor=null;
		this.flaggedFieldEnabled=null;
		this.ignoreUpdateIfManualResolvedForItem=null;
		this.ignoreUpdateIfManualResolvedForSubItem=null;
		this.jiraDependencyEnabled=null;
		this.jiraFlaggedFieldEnabled=null;
		this.jiraSharedSprintFieldEnabled=null;
		this.jiraSynapseRTEnabled=null;
		this.endSprintWebhookEnabled=null;
		this.startSprintWebhookEnabled=null;
		this.kendisFlaggedFieldEnabled=null;
		this.loggedUserHasAlm=null;
		this.readOnlyWithOutALMProfile=null;
		this.reOpenDependencyIfItemReOpen=null;
		this.reOpenDependencyIfSubItemReOpen=null;
		this.useObjectives=null;
		this.useEnabler=null;
		this.notifyJiraUsers=null;
		this.enablerItem=null;
		this.teamFieldEnable=null;
		this.jiraContainer=null;
		this.originIdSynched=null;
		this.subItemLinkStatusDependentOn=null;
		this.itemLinkStatusDependentOn=null;
		this.jiraButtons=null;
		// When the argument passes PropertyValidator, only its id is kept, in a new RiskRegister;
		// otherwise riskRegister stays null.
		if(PropertyValidator.isValid(riskRegister)) {
			this.riskRegister = new RiskRegister();
			this.riskRegister.setId(riskRegister.getId());
		}
	}
	
	/**
	 * Sets only the display strings. Every other field keeps its initializer default, including
	 * the non-null Boolean switches, the empty jiraButtons map and the time-based sequence.
	 */
	public Session(String id, String title, String activeSessionBoard, String childItem, String childItems, String parentItem,
			String parentItems, String prefix, String sprintLabel, String sprintsLabel, String teamLabel,
			String teamsLabel) {
		super(id);
		this.title = title;
		this.activeSessionBoard = activeSessionBoard;
		this.childItem = childItem;
		this.childItems = childItems;
		this.parentItem = parentItem;
		this.parentItems = parentItems;
		this.prefix = prefix;
		this.sprintLabel = sprintLabel;
		this.sprintsLabel = sprintsLabel;
		this.teamLabel = teamLabel;
		this.teamsLabel = teamsLabel;
	}

	@Transient
	public Boolean loggedUserHasAlm = false;

	/**
	 * Ids decide equality. If either id is null, two distinct Session instances are not equal.
	 * getClass is compared, so a subclass instance never equals a plain Session.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Session other = (Session) obj;
		if (getId() == null || other.getId() == null || !getId().equals(other.getId()))
			return false;
		return true;
	}

	/**
	 * Looks only at index 0 of almConfigurations and, for each feature filter there, at index 0 of
	 * its featureLinkMappings. It returns the first Nexus filter's feature mapping whose project
	 * key equals projectKey, or null when there is no configuration, no filter or no match. A null
	 * projectKey matches nothing, because equals(null) is false.
	 */
	public BacklogMapping nexusFeatureMapping(final String projectKey) {
		BacklogMapping feaMapping = null;
		if(PropertyValidator.isValid(getAlmConfigurations()) && PropertyValidator.isValid(getAlmConfigurations().get(0))) {
			final List<JiraFilter> jiraFilters = getAlmConfigurations().get(0).getFeatureFilter();
			if(PropertyValidator.isValid(jiraFilters))
				for (final JiraFilter jf : jiraFilters)
					if(jf.getIsNexus() && PropertyValidator.isValid(jf.getFeatureLinkMappings())
							&& PropertyValidator.isValid(jf.getFeatureLinkMappings().get(0))
								&& PropertyValidator.isValid(jf.getFeatureLinkMappings().get(0).getFeatureMapping())
									&& jf.getFeatureLinkMappings().get(0).getFeatureMapping().getProjectKey()
										.equals(projectKey)) {
						// The loop stops at the first hit. Example: filters A (not Nexus), B
						// (Nexus, key PRJ) and C (Nexus, key PRJ) with projectKey PRJ return B's
						// mapping and never reach C.
						feaMapping = jf.getFeatureLinkMappings().get(0).getFeatureMapping();
						break;
					}
		}
		return feaMapping;
	}
	
	/**
	 * Gathers every Jira field this session's settings require. When retAsSet is true they go as
	 * ItemJiraFieldMap entries into the returned set; when the caller's fields list is non-null
	 * they are also appended to it as JiraField entries. The list is changed in place and can
	 * receive the same key more than once; whether the set collapses repeats depends on
	 * ItemJiraFieldMap equality. Sources are handled in this order: color fields, additional
	 * fields, flagged and shared-sprint fields, the WSJF key, the fixed system fields, the sprint
	 * field and score-card mappings.
	 */
	public Set<ItemJiraFieldMap> combineAdditionalFields(List<JiraField> fields, JiraField sprintField, boolean retAsSet, AlmAccount almAccount){
		final Set<ItemJiraFieldMap>  extraFields = new HashSet<>();
		if(PropertyValidator.isValid(fieldsValuesForColors))
			for (final ItemJiraFieldMap o : fieldsValuesForColors) {
				if(retAsSet)
					extraFields.add(o);
					// This check sits outside the retAsSet branch, so each color field is appended
					// to the list even when no set is wanted.
					if(fields!=null) {
						JiraField field = new JiraField(o.getKey(), o.getKey(), o.getKey());
						fields.add(field);
					}
			}
			// Runs once, after the color loop. Feature fields are handled before user-story
			// fields, and both only when additionalFieldsEnabled is exactly TRUE.
			if(Boolean.TRUE.equals(additionalFieldsEnabled)) {
				if(PropertyValidator.isValid(additionalFieldsValuesFeature))
					for (final ItemJiraFieldMap o : additionalFieldsValuesFeature) {
						// A field counts as a date when its jiraType contains "date" in any letter
						// case: "DateTime" lowercases to "datetime" and matches. Its zone is set
						// only when clientTimeZone is non-null, and then to
						// additionalFieldsJiraTimeZone if that is set, else to clientTimeZone. For
						// example, clientTimeZone "UTC" with no Jira zone gives "UTC". The stored
						// entry itself is changed, so the zone stays on this session's list after
						// the call.
						if(clientTimeZone!=null && o.getJiraType().toLowerCase().indexOf("date")>-1) {
							if(additionalFieldsJiraTimeZone!=null)
								o.setClientTimeZone(additionalFieldsJiraTimeZone);
							else
								o.setClientTimeZone(clientTimeZone);
						}
						if(retAsSet)
						extraFields.add(o);
						if(fields!=null) {
							JiraField field = new JiraField(o.getKey(), o.getKey(), o.getKey());
							fields.add(field);
						}
					}
				if(PropertyValidator.isValid(additionalFieldsValuesUserStory))
					for (final ItemJiraFieldMap o : additionalFieldsValuesUserStory) {
						// Same date and time-zone rule as for the feature fields above.
						if(clientTimeZone!=null && o.getJiraType().toLowerCase().indexOf("date")>-1) {
							if(additionalFieldsJiraTimeZone!=null)
								o.setClientTimeZone(additionalFieldsJiraTimeZone);
							else
								o.setClientTimeZone(clientTimeZone);
						}
						if(retAsSet)
						extraFields.add(o);
						if(fields!=null)
							fields.add(new JiraField(o.getKey(), o.getKey(), o.getKey()));
					}
			}
			
			// Only PropertyValidator gates this; jiraFlaggedFieldEnabled is not checked.
			if(PropertyValidator.isValid(jiraFlaggedField)) {
				if(retAsSet)
					extraFields.add(jiraFlaggedField);
				if(fields!=null)
					fields.add(new JiraField(jiraFlaggedField.getKey(), jiraFlaggedField.getKey(), jiraFlaggedField.getKey()));
			}
			if(PropertyValidator.isValid(jiraSharedSprintField)) {
				if(retAsSet)
					extraFields.add(jiraSharedSprintField);
				if(fields!=null)
					fields.add(new JiraField(jiraSharedSprintField.getKey(), jiraSharedSprintField.getKey(), jiraSharedSprintField.getKey()));
			}
			// The WSJF key goes to the list only, never into the returned set.
			if(wsjfAlmEnabled && fields!=null) {
				fields.add(new JiraField(wsjfAlmFieldKey, wsjfAlmFieldKey, wsjfAlmFieldKey));
			}
			
			

			// When a set is wanted, six fixed system fields are always included. reporter,
			// assignee, issuetype and parent are typed JSONObject, and updated and created are
			// typed string. A given sprint field is keyed by its Jira id and typed JSONArray.
			if(retAsSet) {
				extraFields.add(new ItemJiraFieldMap(JiraField.FIXED.reporter.name(), null, "JSONObject"));
				extraFields.add(new ItemJiraFieldMap(JiraField.FIXED.assignee.name(), null, "JSONObject"));
				extraFields.add(new ItemJiraFieldMap(JiraField.FIXED.issuetype.name(), null, "JSONObject"));
				extraFields.add(new ItemJiraFieldMap(JiraField.FIXED.updated.name(), null, "string"));
				extraFields.add(new ItemJiraFieldMap(JiraField.FIXED.created.name(), null, "string"));
				extraFields.add(new ItemJiraFieldMap(JiraField.FIXED.parent.name(), null, "JSONObject"));
				if(sprintField!=null)
					extraFields.add(new ItemJiraFieldMap(sprintField.getJiraId(), null, "JSONArray"));
			}
			// The list gets the same six names, each passed as all three JiraField constructor
			// arguments, and then the caller's sprintField object itself rather than a new one.
			if(fields!=null) {
				fields.add(new JiraField(JiraField.FIXED.reporter.name(), JiraField.FIXED.reporter.name(), JiraField.FIXED.reporter.name()));
				fields.add(new JiraField(JiraField.FIXED.assignee.name(), JiraField.FIXED.assignee.name(), JiraField.FIXED.assignee.name()));
				fields.add(new JiraField(JiraField.FIXED.issuetype.name(), JiraField.FIXED.issuetype.name(), JiraField.FIXED.issuetype.name()));
				fields.add(new JiraField(JiraField.FIXED.updated.name(), JiraField.FIXED.updated.name(), JiraField.FIXED.updated.name()));
				fields.add(new JiraField(JiraField.FIXED.created.name(), JiraField.FIXED.created.name(), JiraField.FIXED.created.name()));
				fields.add(new JiraField(JiraField.FIXED.parent.name(), JiraField.FIXED.parent.name(), JiraField.FIXED.parent.name()));
				if(sprintField!=null)
					fields.add(sprintField);
			}
			
			// Score-card mappings are added only when a field list is passed, and their entries,
			// typed string, go into the set even when retAsSet is false. Example: retAsSet false,
			// fields non-null and two mappings returns a set holding just those two entries.
			if(fields!=null && scoreCard!=null && scoreCard.getMappings()!=null) {
				for(FieldMapping fm:scoreCard.getMappings()) {
					extraFields.add(new ItemJiraFieldMap(fm.getMappedToFieldId(), null, "string"));
					fields.add(new JiraField(fm.getMappedToFieldId(), fm.getMappedToFieldId(), fm.getMappedToFieldId()));
				}
			}
			
			
		
		// With retAsSet false and no score-card mappings the returned set is empty, and the
		// appended list is the only output.
		return extraFields;
	}


	/**
	 * Example: with the map {Feature: true, Story: null}, syncDates("Feature") is true, while
	 * syncDates("Story") and syncDates("Epic") are false. A null map gives false for every type.
	 */
	public boolean syncDates(String type) {
		return syncStartEndDate!=null && Boolean.TRUE.equals(syncStartEndDate.get(type));
	}
	

	/**
	 * Starts true. The BasicDBObject constructor replaces it only when the key exists, and the
	 * minimal constructor stores its argument as given, null included.
	 */
	public Boolean getLoadOldObjectivesView() {
		return loadOldObjectivesView;
	}
	public void setLoadOldObjectivesView(Boolean loadOldObjectivesView) {
		this.loadOldObjectivesView = loadOldObjectivesView;
	}
	
	/**
	 * Starts false; only the minimal constructor and this setter change it.
	 */
	public Boolean getLoadNewStructureMilestones() {
		return loadNewStructureMilestones;
	}

	public void setLoadNewStructureMilestones(Boolean loadNewStructureMilestones) {
		this.loadNewStructureMilestones = loadNewStructureMilestones;
	}
	
	/**
	 * @return the fieldsValuesForColors
	 */
	public List<ItemJiraFieldMap> getFieldsValuesForColors() {
		return fieldsValuesForColors;
	}

	/**
	 * @param fieldsValuesForColors the fieldsValuesForColors to set
	 */
	public void setFieldsValuesForColors(List<ItemJiraFieldMap> fieldsValuesForColors) {
		this.fieldsValuesForColors = fieldsValuesForColors;
	}

	public List<String> getCartTypeIds() {
		return cartTypeIds;
	}

	public void setCartTypeIds(List<String> cartTypeIds) {
		this.cartTypeIds = cartTypeIds;
	}

	public List<Map<String, Object>> getInspectAndAdaptBoards() {
		return inspectAndAdaptBoards;
	}

	public void setInspectAndAdaptBoards(List<Map<String, Object>> inspectAndAdaptBoards) {
		this.inspectAndAdaptBoards = inspectAndAdaptBoards;
	}

	public String getInspectAndAdaptSessionDateTime() {
		return inspectAndAdaptSessionDateTime;
	}

	public void setInspectAndAdaptSessionDateTime(String inspectAndAdaptSessionDateTime) {
		this.inspectAndAdaptSessionDateTime = inspectAndAdaptSessionDateTime;
	}

	/**
	 * After either the BasicDBObject constructor or the minimal constructor this is a stub
	 * carrying only an id.
	 */
	public RiskRegister getRiskRegister() {
		return riskRegister;
	}
	
	public List<Questionnaire> getConfidenceVoteSurvey() {
		return confidenceVoteSurvey;
	}

	public void setConfidenceVoteSurvey(List<Questionnaire> confidenceVoteSurvey) {
		this.confidenceVoteSurvey = confidenceVoteSurvey;
	}

	public void setRiskRegister(RiskRegister riskRegister) {
		this.riskRegister = riskRegister;
	}

	public WorkFlow getItemWorkFlow() {
		return itemWorkFlow;
	}

	public void setItemWorkFlow(WorkFlow workFlow) {
		this.itemWorkFlow = workFlow;
	}

	public StateScheme getStateScheme() {
		return stateScheme;
	}

	public void setStateScheme(StateScheme stateScheme) {
		this.stateScheme = stateScheme;
	}

	public WorkFlow getSubItemWorkFlow() {
		return subItemWorkFlow;
	}

	public void setSubItemWorkFlow(WorkFlow subItemWorkFlow) {
		this.subItemWorkFlow = subItemWorkFlow;
	}

	/**
	 * Defaults to the time-based value computed at construction, unless a constructor or this
	 * setter replaces it.
	 */
	public Double getSequence() {
		return sequence;
	}

	public void setSequence(Double sequence) {
		this.sequence = sequence;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getAiDescription() {
		return aiDescription;
	}

	public void setAiDescription(String aiDescription) {
		this.aiDescription = aiDescription;
	}

	public String getJiraBaseURL() {
		return jiraBaseURL;
	}

	public void setJiraBaseURL(String jiraBaseURL) {
		this.jiraBaseURL = jiraBaseURL;
	}

	/**
	 * Defaults to Feature. It is null after the minimal constructor, and the BasicDBObject
	 * constructor overwrites it with the stored value without checking for the key.
	 */
	public String getParentItem() {
		return parentItem;
	}

	public String getParentItems() {
		return parentItems;
	}

	public void setParentItem(String parentItem) {
		this.parentItem = parentItem;
	}

	public void setParentItems(String parentItems) {
		this.parentItems = parentItems;
	}


	
	public String getChildItem() {
		return childItem;
	}

	public String getChildItems() {
		return childItems;
	}
	
	public void setChildItem(String childItem) {
		this.childItem = childItem;
	}

	public void setChildItems(String childItems) {
		this.childItems = childItems;
	}
	




	/**
	 * nexusFeatureMapping reads only the first element. The BasicDBObject constructor builds a
	 * list of at most one entry.
	 */
	public List<AlmConfigurations> getAlmConfigurations() {
		return almConfigurations;
	}

	public void setAlmConfigurations(List<AlmConfigurations> almConfigurations) {
		this.almConfigurations = almConfigurations;
	}

	/**
	 * Although initialized false, this returns null after the minimal constructor, so callers
	 * unboxing it must allow for that.
	 */
	public Boolean getAlmEnabled() {
		return almEnabled;
	}

	public void setAlmEnabled(Boolean almEnabled) {
		this.almEnabled = almEnabled;
	}

	public Boolean getUseEnabler() {
		return useEnabler;
	}

	public void setUseEnabler(Boolean useEnabler) {
		this.useEnabler = useEnabler;
	}

	public String getJiraContainer() {
		return jiraContainer;
	}

	public void setJiraContainer(String jiraContainer) {
		this.jiraContainer = jiraContainer;
	}

	/**
	 * After the BasicDBObject constructor this holds only an id; after the minimal constructor it
	 * holds an id and a title.
	 */
	public WorkSpace getWorkSpace() {
		return workSpace;
	}

	public void setWorkSpace(WorkSpace workSpace) {
		this.workSpace = workSpace;
	}

	public Boolean getLoggedUserHasAlm() {
		return loggedUserHasAlm;
	}

	public void setLoggedUserHasAlm(Boolean loggedUserHasAlm) {
		this.loggedUserHasAlm = loggedUserHasAlm;
	}

	public String getEnablerColor() {
		return enablerColor;
	}

	public void setEnablerColor(String enablerColor) {
		this.enablerColor = enablerColor;
	}

	public String getActiveSessionBoard() {
		return activeSessionBoard;
	}

	public void setActiveSessionBoard(String activeSessionBoard) {
		this.activeSessionBoard = activeSessionBoard;
	}

	public String getEnablerItem() {
		return enablerItem;
	}

	public void setEnablerItem(String enablerItem) {
		this.enablerItem = enablerItem;
	}

	public String getSessionType() {
		return sessionType;
	}

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}

	public Boolean getNotifyJiraUsers() {
		return notifyJiraUsers;
	}

	public void setNotifyJiraUsers(Boolean notifyJiraUsers) {
		this.notifyJiraUsers = notifyJiraUsers;
	}

	public Boolean getUseObjectives() {
		return useObjectives;
	}

	public void setUseObjectives(Boolean useObjectives) {
		this.useObjectives = useObjectives;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getPiNumber() {
		return piNumber;
	}

	public void setPiNumber(String piNumber) {
		this.piNumber = piNumber;
	}

	public List<String> getJiraLinkTypes() {
		return jiraLinkTypes;
	}

	public void setJiraLinkTypes(List<String> jiraLinkTypes) {
		this.jiraLinkTypes = jiraLinkTypes;
	}

	public Boolean getJiraFeatureParentEnabled() {
		return jiraFeatureParentEnabled;
	}

	public void setJiraFeatureParentEnabled(Boolean jiraFeatureParentEnabled) {
		this.jiraFeatureParentEnabled = jiraFeatureParentEnabled;
	}

	public String getJiraFeatureParentLinkType() {
		return jiraFeatureParentLinkType;
	}

	public void setJiraFeatureParentLinkType(String jiraFeatureParentLinkType) {
		this.jiraFeatureParentLinkType = jiraFeatureParentLinkType;
	}

	public String getJiraFeatureParentIssueType() {
		return jiraFeatureParentIssueType;
	}

	public void setJiraFeatureParentIssueType(String jiraFeatureParentIssueType) {
		this.jiraFeatureParentIssueType = jiraFeatureParentIssueType;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it change this session. It is null
	 * after the minimal constructor.
	 */
	public HashMap<String,Boolean> getJiraButtons() {
		return jiraButtons;
	}

	public void setJiraButtons(HashMap<String,Boolean> jiraButtons) {
		this.jiraButtons = jiraButtons;
	}

	public Boolean getOriginIdSynched() {
		return originIdSynched;
	}

	public void setOriginIdSynched(Boolean originIdSynched) {
		this.originIdSynched = originIdSynched;
	}

	public Boolean getFlaggedFieldEnabled() {
		return flaggedFieldEnabled;
	}

	public void setFlaggedFieldEnabled(Boolean flaggedFieldEnabled) {
		this.flaggedFieldEnabled = flaggedFieldEnabled;
	}

	public Boolean getKendisFlaggedFieldEnabled() {
		return kendisFlaggedFieldEnabled;
	}

	public void setKendisFlaggedFieldEnabled(Boolean kendisFlaggedFieldEnabled) {
		this.kendisFlaggedFieldEnabled = kendisFlaggedFieldEnabled;
	}

	public Boolean getJiraFlaggedFieldEnabled() {
		return jiraFlaggedFieldEnabled;
	}

	public void setJiraFlaggedFieldEnabled(Boolean jiraFlaggedFieldEnabled) {
		this.jiraFlaggedFieldEnabled = jiraFlaggedFieldEnabled;
	}

	/**
	 * combineAdditionalFields reads this field for both the set and the list whenever
	 * PropertyValidator accepts it.
	 */
	public ItemJiraFieldMap getJiraFlaggedField() {
		return jiraFlaggedField;
	}

	public void setJiraFlaggedField(ItemJiraFieldMap jiraFlaggedField) {
		this.jiraFlaggedField = jiraFlaggedField;
	}

	public Boolean getJiraDependencyEnabled() {
		return jiraDependencyEnabled;
	}

	public void setJiraDependencyEnabled(Boolean jiraDependencyEnabled) {
		this.jiraDependencyEnabled = jiraDependencyEnabled;
	}

	public Set<String> getJiraLinkTypesCached() {
		return jiraLinkTypesCached;
	}

	public void setJiraLinkTypesCached(Set<String> jiraLinkTypesCached) {
		this.jiraLinkTypesCached = jiraLinkTypesCached;
	}

	public Date getPlanningStartDate() {
		return planningStartDate;
	}

	public void setPlanningStartDate(Date planningStartDate) {
		this.planningStartDate = planningStartDate;
	}

	public Date getPlanningEndDate() {
		return planningEndDate;
	}

	public void setPlanningEndDate(Date planningEndDate) {
		this.planningEndDate = planningEndDate;
	}

	public ItemParent getItemParent() {
		return itemParent;
	}

	public void setItemParent(ItemParent itemParent) {
		this.itemParent = itemParent;
	}

	public List<JiraIssueLinkType> getJiraIssueLinkTypes() {
		return jiraIssueLinkTypes;
	}

	public void setJiraIssueLinkTypes(List<JiraIssueLinkType> jiraIssueLinkTypes) {
		this.jiraIssueLinkTypes = jiraIssueLinkTypes;
	}

	
	public List<JiraIssueType> getJiraIssueTypes() {
		return jiraIssueTypes;
	}

	public void setJiraIssueTypes(List<JiraIssueType> jiraIssueTypes) {
		this.jiraIssueTypes = jiraIssueTypes;
	}

	/**
	 * The BasicDBObject constructor fills this only when the stored Jira-side configuration is
	 * empty.
	 */
	public TFSAlmConfigurations getTfsAlmConfigurations() {
		return tfsAlmConfigurations;
	}

	public void setTfsAlmConfigurations(TFSAlmConfigurations tfsAlmConfigurations) {
		this.tfsAlmConfigurations = tfsAlmConfigurations;
	}

	public Boolean getJiraSynapseRTEnabled() {
		return jiraSynapseRTEnabled;
	}

	public void setJiraSynapseRTEnabled(Boolean jiraSynapseRTEnabled) {
		this.jiraSynapseRTEnabled = jiraSynapseRTEnabled;
	}

	/**
	 * Starts as the string "-1", and the minimal constructor sets it to null.
	 */
	public String getItemLinkStatusDependentOn() {
		return itemLinkStatusDependentOn;
	}

	public void setItemLinkStatusDependentOn(String itemLinkStatusDependentOn) {
		this.itemLinkStatusDependentOn = itemLinkStatusDependentOn;
	}

	public Boolean getReOpenDependencyIfItemReOpen() {
		return reOpenDependencyIfItemReOpen;
	}

	public void setReOpenDependencyIfItemReOpen(Boolean reOpenDependencyIfItemReOpen) {
		this.reOpenDependencyIfItemReOpen = reOpenDependencyIfItemReOpen;
	}

	public Boolean getIgnoreUpdateIfManualResolvedForItem() {
		return ignoreUpdateIfManualResolvedForItem;
	}

	public void setIgnoreUpdateIfManualResolvedForItem(Boolean ignoreUpdateIfMannualResolvedForItem) {
		this.ignoreUpdateIfManualResolvedForItem = ignoreUpdateIfMannualResolvedForItem;
	}

	public String getSubItemLinkStatusDependentOn() {
		return subItemLinkStatusDependentOn;
	}

	public void setSubItemLinkStatusDependentOn(String subItemLinkStatusDependentOn) {
		this.subItemLinkStatusDependentOn = subItemLinkStatusDependentOn;
	}

	public Boolean getReOpenDependencyIfSubItemReOpen() {
		return reOpenDependencyIfSubItemReOpen;
	}

	public void setReOpenDependencyIfSubItemReOpen(Boolean reOpenDependencyIfSubItemReOpen) {
		this.reOpenDependencyIfSubItemReOpen = reOpenDependencyIfSubItemReOpen;
	}

	public Boolean getIgnoreUpdateIfManualResolvedForSubItem() {
		return ignoreUpdateIfManualResolvedForSubItem;
	}

	public void setIgnoreUpdateIfManualResolvedForSubItem(Boolean ignoreUpdateIfMannualResolvedForSubItem) {
		this.ignoreUpdateIfManualResolvedForSubItem = ignoreUpdateIfMannualResolvedForSubItem;
	}

	public Boolean getJiraSharedSprintFieldEnabled() {
		return jiraSharedSprintFieldEnabled;
	}

	public void setJiraSharedSprintFieldEnabled(Boolean jiraSharedSprintFieldEnabled) {
		this.jiraSharedSprintFieldEnabled = jiraSharedSprintFieldEnabled;
	}

	public ItemJiraFieldMap getJiraSharedSprintField() {
		return jiraSharedSprintField;
	}

	public void setJiraSharedSprintField(ItemJiraFieldMap jiraSharedSprintField) {
		this.jiraSharedSprintField = jiraSharedSprintField;
	}

	public Boolean getStartSprintWebhookEnabled() {
		return startSprintWebhookEnabled;
	}

	public void setStartSprintWebhookEnabled(Boolean startSprintWebhookEnabled) {
		this.startSprintWebhookEnabled = startSprintWebhookEnabled;
	}

	public Boolean getEndSprintWebhookEnabled() {
		return endSprintWebhookEnabled;
	}

	public void setEndSprintWebhookEnabled(Boolean endSprintWebhookEnabled) {
		this.endSprintWebhookEnabled = endSprintWebhookEnabled;
	}

	public Boolean getBucketEnabled() {
		return bucketEnabled;
	}

	public void setBucketEnabled(Boolean bucketEnabled) {
		this.bucketEnabled = bucketEnabled;
	}

	public Boolean getKendisOnlyCreateEnabled() {
		return kendisOnlyCreateEnabled;
	}

	public void setKendisOnlyCreateEnabled(Boolean kendisOnlyCreateEnabled) {
		this.kendisOnlyCreateEnabled = kendisOnlyCreateEnabled;
	}

	public Boolean getRemoveEmptyItems() {
		return removeEmptyItems;
	}

	public void setRemoveEmptyItems(Boolean removeEmptyItems) {
		this.removeEmptyItems = removeEmptyItems;
	}

	public Boolean getFreshenEnabled() {
		return freshenEnabled;
	}

	public void setFreshenEnabled(Boolean freshenEnabled) {
		this.freshenEnabled = freshenEnabled;
	}

	/**
	 * Null means no interval has been set; none of the freshen getters supplies a fallback.
	 */
	public Integer getFreshenHeartbeatMin() {
		return freshenHeartbeatMin;
	}

	public void setFreshenHeartbeatMin(Integer freshenHeartbeatMin) {
		this.freshenHeartbeatMin = freshenHeartbeatMin;
	}

	public Integer getFreshenFullReconcileMin() {
		return freshenFullReconcileMin;
	}

	public void setFreshenFullReconcileMin(Integer freshenFullReconcileMin) {
		this.freshenFullReconcileMin = freshenFullReconcileMin;
	}

	public Integer getFreshenChildCheckMin() {
		return freshenChildCheckMin;
	}

	public void setFreshenChildCheckMin(Integer freshenChildCheckMin) {
		this.freshenChildCheckMin = freshenChildCheckMin;
	}

	public String getParentItemColor() {
		return parentItemColor;
	}

	public void setParentItemColor(String parentItemColor) {
		this.parentItemColor = parentItemColor;
	}

	public String getChildItemColor() {
		return childItemColor;
	}

	public void setChildItemColor(String childItemColor) {
		this.childItemColor = childItemColor;
	}

	public Boolean getTeamFieldEnable() {
		return teamFieldEnable;
	}

	public void setTeamFieldEnable(Boolean teamFieldEnable) {
		this.teamFieldEnable = teamFieldEnable;
	}

	public String getTeamFieldTeamName() {
		return teamFieldTeamName;
	}

	public void setTeamFieldTeamName(String teamFieldTeamName) {
		this.teamFieldTeamName = teamFieldTeamName;
	}

	public String getTeamFieldTeamRefrence() {
		return teamFieldTeamRefrence;
	}

	public void setTeamFieldTeamRefrence(String teamFieldTeamRefrence) {
		this.teamFieldTeamRefrence = teamFieldTeamRefrence;
	}

	
	public Boolean getAdditionalFieldsEnabled() {
		return additionalFieldsEnabled;
	}

	/**
	 * combineAdditionalFields treats anything but Boolean.TRUE, including null, as disabled.
	 */
	public void setAdditionalFieldsEnabled(Boolean additionalFieldsEnabled) {
		this.additionalFieldsEnabled = additionalFieldsEnabled;
	}

	public String getAdditionalFieldsJiraTimeZone() {
		return additionalFieldsJiraTimeZone;
	}

	/**
	 * Takes precedence over clientTimeZone for date fields in combineAdditionalFields, but it is
	 * applied only when clientTimeZone is also non-null.
	 */
	public void setAdditionalFieldsJiraTimeZone(String additionalFieldsJiraTimeZone) {
		this.additionalFieldsJiraTimeZone = additionalFieldsJiraTimeZone;
	}

	public List<String> getAdditionalFieldsTypesFeature() {
		return additionalFieldsTypesFeature;
	}

	public void setAdditionalFieldsTypesFeature(List<String> additionalFieldsTypesFeature) {
		this.additionalFieldsTypesFeature = additionalFieldsTypesFeature;
	}

	public List<String> getAdditionalFieldsTypesUserStory() {
		return additionalFieldsTypesUserStory;
	}

	public void setAdditionalFieldsTypesUserStory(List<String> additionalFieldsTypesUserStory) {
		this.additionalFieldsTypesUserStory = additionalFieldsTypesUserStory;
	}

	public List<ItemJiraFieldMap> getAdditionalFieldsValuesFeature() {
		return additionalFieldsValuesFeature;
	}

	public void setAdditionalFieldsValuesFeature(List<ItemJiraFieldMap> additionalFieldsValuesFeature) {
		this.additionalFieldsValuesFeature = additionalFieldsValuesFeature;
	}

	public List<ItemJiraFieldMap> getAdditionalFieldsValuesUserStory() {
		return additionalFieldsValuesUserStory;
	}

	public void setAdditionalFieldsValuesUserStory(List<ItemJiraFieldMap> additionalFieldsValuesUserStory) {
		this.additionalFieldsValuesUserStory = additionalFieldsValuesUserStory;
	}

	public List<String> getAdditionalFieldsIdsFeature() {
		return additionalFieldsIdsFeature;
	}

	public void setAdditionalFieldsIdsFeature(List<String> additionalFieldsIdsFeature) {
		this.additionalFieldsIdsFeature = additionalFieldsIdsFeature;
	}

	public List<String> getAdditionalFieldsIdsUserStory() {
		return additionalFieldsIdsUserStory;
	}

	public void setAdditionalFieldsIdsUserStory(List<String> additionalFieldsIdsUserStory) {
		this.additionalFieldsIdsUserStory = additionalFieldsIdsUserStory;
	}

	public String getParentItemTextColor() {
		return parentItemTextColor;
	}

	public void setParentItemTextColor(String parentItemTextColor) {
		this.parentItemTextColor = parentItemTextColor;
	}

	public String getChildItemTextColor() {
		return childItemTextColor;
	}

	public void setChildItemTextColor(String childItemTextColor) {
		this.childItemTextColor = childItemTextColor;
	}

	public Boolean getAreaPathDisabled() {
		return areaPathDisabled;
	}

	public void setAreaPathDisabled(Boolean areaPathDisabled) {
		this.areaPathDisabled = areaPathDisabled;
	}

	/**
	 * @return the dependencyWorkFlow
	 */
	public WorkFlow getDependencyWorkFlow() {
		return dependencyWorkFlow;
	}

	/**
	 * @param dependencyWorkFlow the dependencyWorkFlow to set
	 */
	public void setDependencyWorkFlow(WorkFlow dependencyWorkFlow) {
		this.dependencyWorkFlow = dependencyWorkFlow;
	}

	/**
	 * @return the activeState
	 */
	public State getActiveState() {
		return activeState;
	}

	/**
	 * @param activeState the activeState to set
	 */
	public void setActiveState(State activeState) {
		this.activeState = activeState;
	}

	/**
	 * @return the dependencyReceiveLimit
	 */
	public Boolean getDependencyReceiveLimit() {
		return dependencyReceiveLimit;
	}

	/**
	 * @param dependencyReceiveLimit the dependencyReceiveLimit to set
	 */
	public void setDependencyReceiveLimit(Boolean dependencyReceiveLimit) {
		this.dependencyReceiveLimit = dependencyReceiveLimit;
	}

	public Boolean getReadOnlyWithOutALMProfile() {
		return readOnlyWithOutALMProfile;
	}

	public void setReadOnlyWithOutALMProfile(Boolean readOnlyWithOutALMProfile) {
		this.readOnlyWithOutALMProfile = readOnlyWithOutALMProfile;
	}

	public List<TeamSetting> getTeamSettings() {
		return teamSettings;
	}

	public void setTeamSettings(List<TeamSetting> teamSettings) {
		this.teamSettings = teamSettings;
	}

	public String getClientTimeZone() {
		return clientTimeZone;
	}

	/**
	 * A non-null value here is what enables the time-zone step for date fields in
	 * combineAdditionalFields; null skips it entirely.
	 */
	public void setClientTimeZone(String clientTimeZone) {
		this.clientTimeZone = clientTimeZone;
	}

	public String getDependencyPrefix() {
		return dependencyPrefix;
	}

	public void setDependencyPrefix(String dependencyPrefix) {
		this.dependencyPrefix = dependencyPrefix;
	}

	

	public String getObjectivePrefix() {
		return objectivePrefix;
	}

	public void setObjectivePrefix(String objectivePrefix) {
		this.objectivePrefix = objectivePrefix;
	}



	public Boolean getHidePiJourney() {
		return hidePiJourney;
	}

	public void setHidePiJourney(Boolean hidePiJourney) {
		this.hidePiJourney = hidePiJourney;
	}

	public ScoreCard getScoreCard() {
		return scoreCard;
	}

	/**
	 * The score card's mappings add string-typed fields in combineAdditionalFields, but only when
	 * that call receives a field list.
	 */
	public void setScoreCard(ScoreCard scoreCard) {
		this.scoreCard = scoreCard;
	}

	public Boolean getWsjfEnabled() {
		return wsjfEnabled;
	}

	public void setWsjfEnabled(Boolean wsjfEnabled) {
		this.wsjfEnabled = wsjfEnabled;
	}

	public Boolean getOkrEnabled() {
		return okrEnabled;
	}

	public void setOkrEnabled(Boolean okrEnabled) {
		this.okrEnabled = okrEnabled;
	}

	public Boolean getUncommittedObjEnabled() {
		return uncommittedObjEnabled;
	}

	public void setUncommittedObjEnabled(Boolean uncommittedObjEnabled) {
		this.uncommittedObjEnabled = uncommittedObjEnabled;
	}

	public String getAlmType() {
		return almType;
	}

	public void setAlmType(String almType) {
		this.almType = almType;
	}

	public Boolean getwsjfAlmEnabled() {
		return wsjfAlmEnabled;
	}

	/**
	 * When true, combineAdditionalFields appends wsjfAlmFieldKey to the field list, but only when
	 * a list is passed.
	 */
	public void setwsjfAlmEnabled(Boolean wsjfAlmEnabled) {
		this.wsjfAlmEnabled = wsjfAlmEnabled;
	}

	public Boolean getWsjfKendisEnabled() {
		return wsjfKendisEnabled;
	}

	public void setWsjfKendisEnabled(Boolean wsjfKendisEnabled) {
		this.wsjfKendisEnabled = wsjfKendisEnabled;
	}

	public String getwsjfAlmFieldKey() {
		return wsjfAlmFieldKey;
	}

	public void setwsjfAlmFieldKey(String wsjfAlmFieldKey) {
		this.wsjfAlmFieldKey = wsjfAlmFieldKey;
	}

	public Boolean getSetWsjfAlmFieldForAllProjects() {
		return setWsjfAlmFieldForAllProjects;
	}

	public void setSetWsjfAlmFieldForAllProjects(Boolean setWsjfAlmFieldForAllProjects) {
		this.setWsjfAlmFieldForAllProjects = setWsjfAlmFieldForAllProjects;
	}

	public String getStartDateAction() {
		return startDateAction;
	}

	public void setStartDateAction(String startDateAction) {
		this.startDateAction = startDateAction;
	}

	public Map<String, Boolean> getSyncStartEndDate() {
		return syncStartEndDate;
	}

	/**
	 * syncDates reads this map; only a Boolean.TRUE entry for a type makes it return true.
	 */
	public void setSyncStartEndDate(Map<String, Boolean> syncStartEndDate) {
		this.syncStartEndDate = syncStartEndDate;
	}

	public String getTeamLabel() {
		return teamLabel;
	}

	public void setTeamLabel(String teamLabel) {
		this.teamLabel = teamLabel;
	}

	public String getTeamsLabel() {
		return teamsLabel;
	}

	public void setTeamsLabel(String teamsLabel) {
		this.teamsLabel = teamsLabel;
	}

	public String getSprintLabel() {
		return sprintLabel;
	}

	public void setSprintLabel(String sprintLabel) {
		this.sprintLabel = sprintLabel;
	}

	public String getSprintsLabel() {
		return sprintsLabel;
	}

	public void setSprintsLabel(String sprintsLabel) {
		this.sprintsLabel = sprintsLabel;
	}

	public String getMilestoneSchemeId() {
		return milestoneSchemeId;
	}

	public void setMilestoneSchemeId(String milestoneSchemeId) {
		this.milestoneSchemeId = milestoneSchemeId;
	}

	public String getLineArrowDirection() {
		return lineArrowDirection;
	}

	public void setLineArrowDirection(String lineArrowDirection) {
		this.lineArrowDirection = lineArrowDirection;
	}

	public Boolean getNewSystemLinkTypes() {
		return newSystemLinkTypes;
	}

	public void setNewSystemLinkTypes(Boolean newSystemLinkTypes) {
		this.newSystemLinkTypes = newSystemLinkTypes;
	}

	public String getPhaseSchemeId() {
		return phaseSchemeId;
	}

	public void setPhaseSchemeId(String phaseSchemeId) {
		this.phaseSchemeId = phaseSchemeId;
	}

	public Boolean getIsJiraColorsEnabled() {
		return isJiraColorsEnabled;
	}

	public void setIsJiraColorsEnabled(Boolean isJiraColorsEnabled) {
		this.isJiraColorsEnabled = isJiraColorsEnabled;
	}

	public List<State> getAutoUpdateEnabledStates() {
		return autoUpdateEnabledStates;
	}

	public void setAutoUpdateEnabledStates(List<State> autoUpdateEnabledStates) {
		this.autoUpdateEnabledStates = autoUpdateEnabledStates;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefixColor() {
		return prefixColor;
	}

	public void setPrefixColor(String prefixColor) {
		this.prefixColor = prefixColor;
	}

	public ArrayList<Map<String, String>> getItemsAddedFromKanban() {
		return itemsAddedFromKanban;
	}

	public void setItemsAddedFromKanban(ArrayList<Map<String, String>> itemsAddedFromKanban) {
		this.itemsAddedFromKanban = itemsAddedFromKanban;
	}

	public Date getLastChangesSyncTime() {
		return lastChangesSyncTime;
	}

	public void setLastChangesSyncTime(Date lastChangesSyncTime) {
		this.lastChangesSyncTime = lastChangesSyncTime;
	}

	public Boolean getWsjfWithMappingEnabled() {
		return wsjfWithMappingEnabled;
	}

	public void setWsjfWithMappingEnabled(Boolean wsjfWithMappingEnabled) {
		this.wsjfWithMappingEnabled = wsjfWithMappingEnabled;
	}

	public HashMap<String, String> getIgnoreItemsInResync() {
		return ignoreItemsInResync;
	}

	public void setIgnoreItemsInResync(HashMap<String, String> ignoreItemsInResync) {
		this.ignoreItemsInResync = ignoreItemsInResync;
	}

	public FieldsLayout getKendisOnlyLayout() {
		return kendisOnlyLayout;
	}

	public void setKendisOnlyLayout(FieldsLayout kendisOnlyLayout) {
		this.kendisOnlyLayout = kendisOnlyLayout;
	}

	public FieldsLayout getObjectiveLayout() {
		return objectiveLayout;
	}

	public void setObjectiveLayout(FieldsLayout objectiveLayout) {
		this.objectiveLayout = objectiveLayout;
	}

	public FieldsLayout getKrLayout() {
		return krLayout;
	}

	public void setKrLayout(FieldsLayout krLayout) {
		this.krLayout = krLayout;
	}

	/**
	 * A primitive boolean, so this never returns null; it starts true.
	 */
	public boolean isDisabledForDashboardListing() {
		return disabledForDashboardListing;
	}

	public void setDisabledForDashboardListing(boolean disabledForDashboardListing) {
		this.disabledForDashboardListing = disabledForDashboardListing;
	}

	public Boolean getHideMilestonesBar() {
		return hideMilestonesBar;
	}

	public void setHideMilestonesBar(Boolean hideMilestonesBar) {
		this.hideMilestonesBar = hideMilestonesBar;
	}

	public String getMilestoneWidgetHeader() {
		return milestoneWidgetHeader;
	}

	public void setMilestoneWidgetHeader(String milestoneWidgetHeader) {
		this.milestoneWidgetHeader = milestoneWidgetHeader;
	}

	public Map<String, IssueType> getBuckets() {
		return buckets;
	}

	public void setBuckets(Map<String, IssueType> buckets) {
		this.buckets = buckets;
	}

	public String getReverseDependencyDirection() {
		return reverseDependencyDirection;
	}

	public void setReverseDependencyDirection(String reverseDependencyDirection) {
		this.reverseDependencyDirection = reverseDependencyDirection;
	}

	public Boolean getKendisLinkTypeDisabled() {
		return kendisLinkTypeDisabled;
	}

	public void setKendisLinkTypeDisabled(Boolean kendisLinkTypeDisabled) {
		this.kendisLinkTypeDisabled = kendisLinkTypeDisabled;
	}

	/**
	 * Starts at 5 and keeps that value through the minimal constructor, which does not clear it.
	 */
	public Integer getSyncTimer() {
		return syncTimer;
	}

	public void setSyncTimer(Integer syncTimer) {
		this.syncTimer = syncTimer;
	}

	/**
	 * A primitive boolean starting false, so it cannot be null.
	 */
	public boolean isAutoFillStartEndDate() {
		return autoFillStartEndDate;
	}

	public void setAutoFillStartEndDate(boolean autoFillStartEndDate) {
		this.autoFillStartEndDate = autoFillStartEndDate;
	}

	public List<String> getExcludeTfsStatuses() {
		return excludeTfsStatuses;
	}

	public void setExcludeTfsStatuses(List<String> excludeTfsStatuses) {
		this.excludeTfsStatuses = excludeTfsStatuses;
	}

	public List<String> getExcludeTfsItemTypes() {
		return excludeTfsItemTypes;
	}

	public void setExcludeTfsItemTypes(List<String> excludeTfsItemTypes) {
		this.excludeTfsItemTypes = excludeTfsItemTypes;
	}

	/**
	 * Starts as Boolean.FALSE; no constructor here changes it.
	 */
	public Boolean getResyncRequired() {
		return resyncRequired;
	}

	public void setResyncRequired(Boolean resyncRequired) {
		this.resyncRequired = resyncRequired;
	}

	
	

	/**
	 * Only an id string is stored here, with no reference, so loading the workflow is left to the
	 * caller.
	 */
	public String getObjectiveWorkFlowId() {
		return objectiveWorkFlowId;
	}

	public void setObjectiveWorkFlowId(String objectiveWorkFlowId) {
		this.objectiveWorkFlowId = objectiveWorkFlowId;
	}

	public String getObjectiveKrWorkFlowId() {
		return objectiveKrWorkFlowId;
	}

	public void setObjectiveKrWorkFlowId(String objectiveKrWorkFlowId) {
		this.objectiveKrWorkFlowId = objectiveKrWorkFlowId;
	}

	public String getObjectiveGroupWorkFlowId() {
		return objectiveGroupWorkFlowId;
	}

	public void setObjectiveGroupWorkFlowId(String objectiveGroupWorkFlowId) {
		this.objectiveGroupWorkFlowId = objectiveGroupWorkFlowId;
	}

	public List<Map<String, Object>> getParentCardFields() {
		return parentCardFields;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show through
	 * getParentCardFields.
	 */
	public void setParentCardFields(List<Map<String, Object>> fields) {
		this.parentCardFields = fields;
	}

	public List<Map<String, Object>> getChildCardFields() {
		return childCardFields;
	}

	/**
	 * Stores the given list by reference, the same way setParentCardFields does.
	 */
	public void setChildCardFields(List<Map<String, Object>> fields) {
		this.childCardFields = fields;
	}

}
