/*
 * Holds the configuration of one session: labels, colors, feature flags, dates, references to
 * workflows and ALM settings, and a few values set only at runtime. An instance can be made four
 * ways. The no-argument constructor keeps every default. The BasicDBObject constructor copies only
 * selected keys from a raw driver document. A projection constructor keeps display and audit data
 * and nulls most settings. Beyond plain accessors, nexusFeatureMapping looks up a BacklogMapping
 * in the first ALM configuration, and combineAdditionalFields turns the configured extra fields
 * into a JiraField list and an ItemJiraFieldMap set; equality rests on the id alone.
 */
package com.bradevan.safe.persistence.entity;

import com.mongodb.BasicDBObject;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraField.FIXED;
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
 * Extends BaseEntity, which supplies id, rowStatus, createdOn, createdBy, updatedOn and
 * clientTimeZone as used below. Field initializers run before every constructor body, so any
 * assignment in a constructor replaces the default written at the field.
 */
public class Session extends BaseEntity {

	private static final long serialVersionUID = 3463411353641727135L;
	private static final Logger LOGGER = LoggerFactory.getLogger(Session.class);

	/**
	 * Default ordering value: System.nanoTime is divided by 100000 as a long before boxing, so the
	 * fraction is dropped; for example 987,654,321,000 ns gives 9,876,543.0. nanoTime has an
	 * arbitrary origin per JVM, so defaults made in different runs are not comparable; the
	 * BasicDBObject reader (when the key exists) and the projection constructor replace this
	 * value.
	 */
	private Double sequence = new Double((System.nanoTime() / (long) 100000));
	private String title;
	private String prefix;
	private String prefixColor;
	private String description;
	private String jiraBaseURL;
	/**
	 * Singular and plural labels for parent and child items, teams and sprints start with these
	 * defaults. The BasicDBObject reader overwrites parentItem and childItem with the document's
	 * values, null when a key is absent, and the projection constructor nulls the four item labels
	 * while the team and sprint labels keep their defaults.
	 */
	private String parentItem = "Feature";
	private String childItem = "User story";
	private String parentItems = "Features";
	private String childItems = "User stories";
	private String teamLabel = "Team";
	private String teamsLabel = "Teams";
	private String sprintLabel = "Sprint";
	private String sprintsLabel = "Sprints";
	private String parentItemColor;
	private String childItemColor;
	private String parentItemTextColor;
	private String childItemTextColor;
	private String dependencyPrefix;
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
	@DBRef
	private StateScheme stateScheme;
	/**
	 * Kept as a list, but nexusFeatureMapping reads only element 0, and the BasicDBObject reader
	 * builds a list of at most one entry.
	 */
	@DBRef
	private List<AlmConfigurations> almConfigurations;
	@DBRef
	private TFSAlmConfigurations tfsAlmConfigurations;
	@DBRef
	private ScoreCard scoreCard;
	private Boolean wsjfEnabled = Boolean.FALSE;
	private Boolean wsjfWithMappingEnabled = Boolean.FALSE;
	private Boolean okrEnabled = Boolean.FALSE;
	private Boolean uncommittedObjEnabled = Boolean.TRUE;
	private Boolean wsjfAlmEnabled = Boolean.FALSE;
    private Boolean wsjfKendisEnabled = Boolean.FALSE;
	private String wsjfAlmFieldKey;
	private Boolean setWsjfAlmFieldForAllProjects = Boolean.FALSE;
	private Boolean almEnabled = Boolean.FALSE;
	private Boolean useEnabler = Boolean.FALSE;
	@Transient
	private String almType;

	/**
	 * Both start as "-1"; the projection constructor sets them to null, so readers of these values
	 * can see either form.
	 */
	private String itemLinkStatusDependentOn = "-1", subItemLinkStatusDependentOn = "-1";
	/**
	 * The two ignoreUpdateIfManualResolved flags and dependencyReceiveLimit start TRUE, the other
	 * three FALSE; the projection constructor sets all six to null.
	 */
	private Boolean reOpenDependencyIfItemReOpen = Boolean.FALSE, reOpenDependencyIfSubItemReOpen = Boolean.FALSE,
			ignoreUpdateIfManualResolvedForItem = Boolean.TRUE, ignoreUpdateIfManualResolvedForSubItem = Boolean.TRUE,
			dependencyReceiveLimit = Boolean.TRUE, originIdSynched = Boolean.FALSE;
	private String enablerColor;
	private String sessionType;
	/**
	 * Starts as the code of EnumJiraContainer.SPRINT; the projection constructor sets it to null.
	 */
	private String jiraContainer = EnumJiraContainer.SPRINT.getCode();
	private String activeSessionBoard;
		
	private List<Map<String,Object>> inspectAndAdaptBoards;
	private String inspectAndAdaptSessionDateTime;
	private List<String> cartTypeIds;
	
	@Transient
	private State activeState;
	/**
	 * The projection constructor copies all four dates from its arguments; the BasicDBObject
	 * reader leaves all four null.
	 */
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
	/**
	 * All of these start FALSE except the start and end sprint webhook flags, which start TRUE.
	 * The BasicDBObject reader sets only jiraFlaggedFieldEnabled and kendisFlaggedFieldEnabled
	 * from the document. The projection constructor nulls every flag here except
	 * kendisLinkTypeDisabled, jiraFeatureParentEnabled and bucketEnabled, which keep their
	 * defaults.
	 */
	private Boolean jiraSynapseRTEnabled = Boolean.FALSE, readOnlyWithOutALMProfile = Boolean.FALSE,
			jiraDependencyEnabled = Boolean.FALSE, kendisLinkTypeDisabled=Boolean.FALSE ,jiraFeatureParentEnabled = Boolean.FALSE, areaPathDisabled = Boolean.FALSE,
			flaggedFieldEnabled = Boolean.FALSE, kendisFlaggedFieldEnabled = Boolean.FALSE,
			jiraFlaggedFieldEnabled = Boolean.FALSE, jiraSharedSprintFieldEnabled = Boolean.FALSE,
			startSprintWebhookEnabled = Boolean.TRUE, endSprintWebhookEnabled = Boolean.TRUE,
			bucketEnabled = Boolean.FALSE;

	private Integer syncTimer = 5;

	private Boolean hideMilestonesBar;
	private String milestoneWidgetHeader = "ID";
	/**
	 * Single field mappings that combineAdditionalFields adds to its set and the caller's list
	 * whenever PropertyValidator accepts them.
	 */
	private ItemJiraFieldMap jiraSharedSprintField;
	private ItemJiraFieldMap jiraFlaggedField;
	/**
	 * Starts null; combineAdditionalFields includes the feature and user-story additional fields
	 * only when this is exactly Boolean.TRUE, so null and FALSE both count as off.
	 */
	private Boolean additionalFieldsEnabled;
	/**
	 * When set, takes precedence over the inherited clientTimeZone for date-typed additional
	 * fields in combineAdditionalFields, but it is applied only when clientTimeZone is also
	 * non-null.
	 */
	private String additionalFieldsJiraTimeZone;
	private List<String> additionalFieldsTypesFeature;
	private List<String> additionalFieldsTypesUserStory;

	/**
	 * combineAdditionalFields takes these mappings first and with no enable flag, before the
	 * additional fields.
	 */
	private List<ItemJiraFieldMap> fieldsValuesForColors;

	private List<ItemJiraFieldMap> additionalFieldsValuesFeature;
	private List<ItemJiraFieldMap> additionalFieldsValuesUserStory;

	@Transient
	private List<String> additionalFieldsIdsFeature;
	@Transient
	private List<String> additionalFieldsIdsUserStory;

	private ItemParent itemParent;
	/**
	 * Both start TRUE; the projection constructor sets both to null.
	 */
	private Boolean notifyJiraUsers = Boolean.TRUE, useObjectives = Boolean.TRUE;
	/**
	 * Starts as an empty map; instances built by the projection constructor hold null instead.
	 */
	private HashMap<String, Boolean> jiraButtons = new HashMap<>();
	@Transient
	private List<JiraIssueLinkType> jiraIssueLinkTypes;
	@Transient
	private List<JiraIssueType> jiraIssueTypes;

	private Map<String, IssueType> buckets;

	private List<TeamSetting> teamSettings;

	private String startDateAction;

	/**
	 * Both direction values start as "Successor".
	 */
	private String lineArrowDirection = "Successor";
	private String reverseDependencyDirection="Successor";
	/**
	 * loadOldObjectivesView starts TRUE and loadNewStructureMilestones FALSE; the BasicDBObject
	 * reader overrides the first only when its key is present, and the projection constructor
	 * takes both from its arguments, null included.
	 */
	private Boolean loadOldObjectivesView = Boolean.valueOf(true);
	private Boolean loadNewStructureMilestones = Boolean.valueOf(false);

	private Date lastChangesSyncTime;

	/**
	 * Starts null rather than empty, so callers must check for null before iterating; each State
	 * in it is stored as a reference.
	 */
	@DBRef
	private List<State> autoUpdateEnabledStates = null;

	private HashMap<String, String> ignoreItemsInResync;

	@DBRef
	private FieldsLayout kendisOnlyLayout;

	/**
	 * Primitive boolean, so it can never hold null; Boolean.TRUE is unboxed to true when the
	 * instance is created.
	 */
	private boolean disabledForDashboardListing = Boolean.TRUE;
	
	private boolean autoFillStartEndDate = false;
	private List<String> excludeTfsStatuses;
	private List<String> excludeTfsItemTypes;
	private Boolean resyncRequired = Boolean.FALSE;
	
	/**
	 * Leaves every field at its initializer default; id handling is left to BaseEntity.
	 */
	public Session() {
		super();
	}

	/**
	 * Sets only the id through BaseEntity; all other fields keep their initializer defaults.
	 */
	public Session(String id) {
		super(id);
	}

	/**
	 * Sets id and title; labels, flags and the nanoTime-based sequence keep their defaults.
	 */
	public Session(String id, String title) {
		super(id);
		this.title = title;
	}

	/**
	 * Overrides the singular item labels only; a null argument stores null instead of keeping
	 * "Feature" or "User story", and the plural labels stay at their defaults.
	 */
	public Session(String id, String title, String parentItem, String childItem) {
		super(id);
		this.title = title;
		this.parentItem = parentItem;
		this.childItem = childItem;

	}
			
	/**
	 * Builds a partial Session from a raw driver document without the Spring mapping layer. Only
	 * the keys read below are copied; every other field keeps its initializer default. Keys read
	 * without a guard replace defaults even when absent: getString returns null for a missing
	 * title, parentItem, childItem or jiraBaseURL.
	 */
	public Session(BasicDBObject object) {
		super();
		this.id = DBUtils.getIdFromDBObject(object);

		this.title = object.getString("title");
		this.almEnabled = object.getBoolean("almEnabled");
		this.parentItem = object.getString("parentItem");
		this.childItem = object.getString("childItem");
		this.jiraBaseURL = object.getString("jiraBaseURL");
		// Each containsField guard here and below keeps the field's current value when the key is
		// missing: a null board, BaseEntity's rowStatus, TRUE for loadOldObjectivesView and the
		// nanoTime-based sequence.
		if (object.containsField("activeSessionBoard")) {
			this.activeSessionBoard = object.getString("activeSessionBoard");
		}

		if (object.containsField("rowStatus")) {
			this.rowStatus = object.getInt("rowStatus");
		}

		if (object.containsField("loadOldObjectivesView")) {
			this.loadOldObjectivesView = object.getBoolean("loadOldObjectivesView");
		}
		if (object.containsField("sequence")) {
			this.sequence = object.getDouble("sequence");
		}

		// Both nested configuration documents are converted before either is used; DBUtils decides
		// what counts as empty.
		BasicDBObject almConfigObj = DBUtils.getBasicDBObjectFromDBObject(object.get("almConfigurations"));
		BasicDBObject tfsAlmConfigObj = DBUtils.getBasicDBObjectFromDBObject(object.get("tfsAlmConfigurations"));

		// The ALM branch wins: TFS settings are read only when the ALM object is empty, so this
		// constructor sets at most one of almConfigurations and tfsAlmConfigurations. The
		// converted AlmConfigurations is checked for emptiness again, so a document that converts
		// to an empty object leaves almConfigurations null instead of a one-element list.
		if (!DBUtils.isEmptyObject(almConfigObj)) {
			AlmConfigurations almConfig = new AlmConfigurations(almConfigObj);
			if (!DBUtils.isEmptyObject(almConfig)) {
				this.almConfigurations = new ArrayList<>();
				this.almConfigurations.add(almConfig);
			}
		} else if (!DBUtils.isEmptyObject(tfsAlmConfigObj)) {
			TFSAlmConfigurations tfsAlmConfig = new TFSAlmConfigurations(tfsAlmConfigObj);
			this.tfsAlmConfigurations = tfsAlmConfig;
		}

		// Each flagged-field flag is copied only when DBUtils.isEmptyObject reports the read value
		// as not empty; otherwise the FALSE default stays.
		if (!DBUtils.isEmptyObject(object.getBoolean("jiraFlaggedFieldEnabled"))) {
			this.jiraFlaggedFieldEnabled = object.getBoolean("jiraFlaggedFieldEnabled");
		}
		if (!DBUtils.isEmptyObject(object.getBoolean("kendisFlaggedFieldEnabled"))) {
			this.kendisFlaggedFieldEnabled = object.getBoolean("kendisFlaggedFieldEnabled");
		}

		// The additional-field lists are converted to ItemJiraFieldMap lists only when present;
		// otherwise they stay null and combineAdditionalFields skips them.
		if (!DBUtils.isEmptyObject(object.get("additionalFieldsValuesFeature"))) {
			this.additionalFieldsValuesFeature = DBUtils
					.getListOfItemJiraFieldMapFromDBObject(object.get("additionalFieldsValuesFeature"));
		}

		if (!DBUtils.isEmptyObject(object.get("additionalFieldsValuesUserStory"))) {
			this.additionalFieldsValuesUserStory = DBUtils
					.getListOfItemJiraFieldMapFromDBObject(object.get("additionalFieldsValuesUserStory"));
		}
		
		// The stored value is cast to the driver's DBRef, so a riskRegister entry of another type
		// raises ClassCastException here. When PropertyValidator accepts the reference, only its
		// id is copied, through toString (the 24-character hex form for an ObjectId), into a new
		// RiskRegister; no other field of the referenced document is loaded.
		com.mongodb.DBRef ref = (com.mongodb.DBRef) object.get("riskRegister");
		if (PropertyValidator.isValid(ref)) {
			riskRegister = new RiskRegister();
			riskRegister.setId(ref.getId().toString());
		}
		
		// workSpace gets the same id-only stub treatment, reusing the local ref variable.
		ref = (com.mongodb.DBRef) object.get("workSpace");
		if (PropertyValidator.isValid(ref)) {
			workSpace = new WorkSpace();
			workSpace.setId(ref.getId().toString());

		}

	}

	/**
	 * Builds a reduced Session: it copies identity, title, board, the four dates, audit data,
	 * sequence and two display flags from the arguments, then nulls most settings. workSpace must
	 * be non-null because its id and title are read, and the field ends up as a new WorkSpace
	 * holding only those two values. A null or invalid riskRegister leaves the field at its null
	 * default.
	 */
	public Session(String id, String title, String activeSessionBoard, Date startDate, Date endDate,
			Date planningStartDate, Date planningEndDate, WorkSpace workSpace, Date updatedOn, Date createdOn,
			String createdBy, Integer rowStatus, Boolean loadOldObjectivesView, Double sequence,
			Boolean loadNewStructureMilestones, RiskRegister riskRegister) {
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

		// all admin fields nullifying
		this.additionalFieldsEnabled = null;
		// Field initializers have already run, so each null here overrides a default such as TRUE
		// for notifyJiraUsers, "-1" for the link-status fields or the empty jiraButtons map; every
		// field in this block reads null afterwards.
		this.additionalFieldsJiraTimeZone = null;
		this.additionalFieldsTypesFeature = null;
		this.additionalFieldsTypesUserStory = null;
		this.additionalFieldsValuesFeature = null;
		this.additionalFieldsValuesUserStory = null;
		this.almEnabled = null;
		this.areaPathDisabled = null;
		cartTypeIds = null;
		this.parentItem = null;
		this.parentItems = null;
		this.parentItemColor = null;
		this.parentItemTextColor = null;
		this.childItem = null;
		this.childItems = null;
		this.childItemColor = null;
		this.childItemTextColor = null;
		this.clientTimeZone = null;
		this.dependencyPrefix = null;
		this.objectivePrefix = null;
		this.dependencyReceiveLimit = null;
		this.enablerColor = null;
		this.flaggedFieldEnabled = null;
		this.ignoreUpdateIfManualResolvedForItem = null;
		this.ignoreUpdateIfManualResolvedForSubItem = null;
		this.jiraDependencyEnabled = null;
		this.jiraFlaggedFieldEnabled = null;
		this.jiraSharedSprintFieldEnabled = null;
		this.jiraSynapseRTEnabled = null;
		this.endSprintWebhookEnabled = null;
		this.startSprintWebhookEnabled = null;
		this.kendisFlaggedFieldEnabled = null;
		this.loggedUserHasAlm = null;
		this.readOnlyWithOutALMProfile = null;
		this.reOpenDependencyIfItemReOpen = null;
		this.reOpenDependencyIfSubItemReOpen = null;
		this.useObjectives = null;
		this.useEnabler = null;
		this.notifyJiraUsers = null;
		this.enablerItem = null;
		this.teamFieldEnable = null;
		this.jiraContainer = null;
		this.originIdSynched = null;
		this.subItemLinkStatusDependentOn = null;
		this.itemLinkStatusDependentOn = null;
		this.jiraButtons = null;

		// Only the id goes into a new RiskRegister, so the argument object is not shared with this
		// instance.
		if (PropertyValidator.isValid(riskRegister)) {
			this.riskRegister = new RiskRegister();
			this.riskRegister.setId(riskRegister.getId());
		}
	}

	/**
	 * Sets the title, active board, prefix and all singular and plural labels; every other field
	 * keeps its default, and a null argument stores null over the matching default.
	 */
	public Session(String id, String title, String activeSessionBoard, String childItem, String childItems, String parentItem, String parentItems,
			 String prefix, String sprintLabel, String sprintsLabel, String teamLabel, String teamsLabel) {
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
	 * Identity rests only on the id from BaseEntity: two distinct instances with null ids are
	 * never equal even if all other fields match, while two instances with the same id are equal
	 * whatever their settings. Because getClass is compared rather than instanceof, an instance of
	 * a subclass never equals a plain Session.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		Session other = (Session) obj;
		if (this.getId() == null || other.getId() == null) {
			return false;
		} else if (!this.getId().equals(other.getId())) {
			return false;
		}
		return true;
	}

	/**
	 * Searches only the first AlmConfigurations entry. Among its feature filters, the first one
	 * marked nexus whose first feature link mapping carries a feature mapping with a project key
	 * equal to projectKey wins, and that mapping is returned; a filter's later link mappings are
	 * never examined. Example: nexus filters with keys "A" then "B" and projectKey "B" return the
	 * second filter's mapping; with no ALM configuration, no nexus filter or no match the result
	 * is null.
	 */
	public BacklogMapping nexusFeatureMapping(String projectKey) {
		BacklogMapping feaMapping = null;
		if (PropertyValidator.isValid(this.getAlmConfigurations())
				&& PropertyValidator.isValid(this.getAlmConfigurations().get(0))) {
			List<JiraFilter> jiraFilters = this.getAlmConfigurations().get(0).getFeatureFilter();

			if (PropertyValidator.isValid(jiraFilters)) {
				for (JiraFilter jf : jiraFilters) {
					if (jf.getIsNexus() && PropertyValidator.isValid(jf.getFeatureLinkMappings())
							&& PropertyValidator.isValid(jf.getFeatureLinkMappings().get(0))
							&& PropertyValidator.isValid(jf.getFeatureLinkMappings().get(0).getFeatureMapping())) {
						if (jf.getFeatureLinkMappings().get(0).getFeatureMapping().getProjectKey().equals(projectKey)) {
							return jf.getFeatureLinkMappings().get(0).getFeatureMapping();
						}
					}
				}
			}
		}

		// feaMapping is never reassigned, so reaching this line always yields null.
		return feaMapping;
	}

	/**
	 * Collects configured extra fields in a fixed order: color fields, feature and user-story
	 * additional fields (only when additionalFieldsEnabled is TRUE), the flagged field, the shared
	 * sprint field, the wsjf ALM key, six fixed fields, the sprint field and score-card mappings.
	 * With a non-null fields list, each entry is appended as a JiraField built with its key for
	 * all three arguments, so the caller's list changes and may gain duplicates. When retAsSet is
	 * true, the mappings also go into the returned set. With retAsSet false and fields null, the
	 * set comes back empty.
	 */
	public Set<ItemJiraFieldMap> combineAdditionalFields(List<JiraField> fields, JiraField sprintField,
			boolean retAsSet,AlmAccount almAccount) {
		Set<ItemJiraFieldMap> extraFields = new HashSet<ItemJiraFieldMap>();

		// Color mappings are always taken when present; their keys reach the field list even when
		// retAsSet is false.
		if (PropertyValidator.isValid(fieldsValuesForColors)) {
			for (ItemJiraFieldMap o : fieldsValuesForColors) {
				if (retAsSet) {
					extraFields.add(o);
				}
				if (fields != null) {
					JiraField field = new JiraField(o.getKey(), o.getKey(), o.getKey());

					fields.add(field);
				}
			}
		}

		if (Boolean.TRUE.equals(this.additionalFieldsEnabled)) {
			if (PropertyValidator.isValid(this.additionalFieldsValuesFeature)) {
				for (ItemJiraFieldMap o : this.additionalFieldsValuesFeature) {
					// A mapping whose jiraType contains "date" in any letter case, such as
					// "datetime", gets a client time zone, but only when the inherited
					// clientTimeZone is set; additionalFieldsJiraTimeZone wins when non-null. The
					// time zone is written into the stored ItemJiraFieldMap objects themselves, so
					// it stays on this Session's lists after the call.
					if (this.clientTimeZone != null && o.getJiraType().toLowerCase().indexOf("date") > -1) {
						if (this.additionalFieldsJiraTimeZone != null) {
							o.setClientTimeZone(this.additionalFieldsJiraTimeZone);
						} else {
							o.setClientTimeZone(this.clientTimeZone);
						}
					}

					if (retAsSet) {
						extraFields.add(o);
					}
					if (fields != null) {
						JiraField field = new JiraField(o.getKey(), o.getKey(), o.getKey());
						fields.add(field);
					}
				}
			}

			// User-story additional fields follow the same time-zone rule and feed the same two
			// outputs as the feature fields above.
			if (PropertyValidator.isValid(this.additionalFieldsValuesUserStory)) {
				for (ItemJiraFieldMap o : this.additionalFieldsValuesUserStory) {
					if (this.clientTimeZone != null && o.getJiraType().toLowerCase().indexOf("date") > -1) {
						if (this.additionalFieldsJiraTimeZone != null) {
							o.setClientTimeZone(this.additionalFieldsJiraTimeZone);
						} else {
							o.setClientTimeZone(this.clientTimeZone);
						}
					}

					if (retAsSet) {
						extraFields.add(o);
					}
					if (fields != null) {
						JiraField field = new JiraField(o.getKey(), o.getKey(), o.getKey());
						fields.add(field);
					}
				}
			}
		}

		// The flagged and shared-sprint mappings are included whenever PropertyValidator accepts
		// them; their Enabled flags are not checked here.
		if (PropertyValidator.isValid(this.jiraFlaggedField)) {
			if (retAsSet) {
				extraFields.add(jiraFlaggedField);
			}
			if (fields != null) {
				JiraField field = new JiraField(this.jiraFlaggedField.getKey(), this.jiraFlaggedField.getKey(),
						this.jiraFlaggedField.getKey());
				fields.add(field);
			}
		}

		if (PropertyValidator.isValid(this.jiraSharedSprintField)) {
			if (retAsSet) {
				extraFields.add(jiraSharedSprintField);
			}

			if (fields != null) {
				JiraField field = new JiraField(this.jiraSharedSprintField.getKey(), this.jiraSharedSprintField.getKey(),
						this.jiraSharedSprintField.getKey());
				fields.add(field);
			}

		}
		// The wsjf ALM key goes only into the field list, never into the returned set.
		if (this.wsjfAlmEnabled && fields != null) {
			fields.add(new JiraField(this.wsjfAlmFieldKey, this.wsjfAlmFieldKey, this.wsjfAlmFieldKey));
		}

		// With retAsSet true the set always gains six fixed fields, typed JSONObject for reporter,
		// assignee, issuetype and parent and string for updated and created, plus the sprint field
		// by its Jira id typed JSONArray. Example: one color field, one date-typed feature field,
		// additional fields enabled, no flagged, shared sprint or score-card fields, a sprint
		// field and both outputs wanted gives 2 + 6 + 1 = 9 set entries (fewer if ItemJiraFieldMap
		// equality merges some) and 9 new JiraFields in the list.
		if (retAsSet) {
			extraFields.add(new ItemJiraFieldMap(FIXED.reporter.name(), null, "JSONObject"));
			extraFields.add(new ItemJiraFieldMap(FIXED.assignee.name(), null, "JSONObject"));
			extraFields.add(new ItemJiraFieldMap(FIXED.issuetype.name(), null, "JSONObject"));
			extraFields.add(new ItemJiraFieldMap(FIXED.updated.name(), null, "string"));
			extraFields.add(new ItemJiraFieldMap(FIXED.created.name(), null, "string"));
			extraFields.add(new ItemJiraFieldMap(FIXED.parent.name(), null, "JSONObject"));
			if (sprintField != null) {
				extraFields.add(new ItemJiraFieldMap(sprintField.getJiraId(), null, "JSONArray"));
			}
		}
		// The same six fixed fields are appended to the list independent of retAsSet, and the
		// sprint field is added as the given JiraField object itself rather than one rebuilt from
		// its key.
		if (fields != null) {
			fields.add(new JiraField(FIXED.reporter.name(), FIXED.reporter.name(), FIXED.reporter.name()));
			fields.add(new JiraField(FIXED.assignee.name(), FIXED.assignee.name(), FIXED.assignee.name()));
			fields.add(new JiraField(FIXED.issuetype.name(), FIXED.issuetype.name(), FIXED.issuetype.name()));
			fields.add(new JiraField(FIXED.updated.name(), FIXED.updated.name(), FIXED.updated.name()));
			fields.add(new JiraField(FIXED.created.name(), FIXED.created.name(), FIXED.created.name()));
			fields.add(new JiraField(FIXED.parent.name(), FIXED.parent.name(), FIXED.parent.name()));
			if (sprintField != null) {
				fields.add(sprintField);
			}
		}

		// Score-card mappings are taken only when a field list is supplied; in that case each
		// mapped field id also goes into the returned set, typed string, even when retAsSet is
		// false.
		if (fields != null && this.scoreCard != null && this.scoreCard.getMappings() != null) {
			for (FieldMapping fm : this.scoreCard.getMappings()) {
				extraFields.add(new ItemJiraFieldMap(fm.getMappedToFieldId(), null, "string"));
				fields.add(new JiraField(fm.getMappedToFieldId(), fm.getMappedToFieldId(), fm.getMappedToFieldId()));
			}
		}

		// The set is new on each call, but some of its elements are this Session's own mapping
		// objects, so changing them changes the Session.
		return extraFields;
	}

	/**
	 * Starts TRUE; projection instances hold whatever was passed, null included.
	 */
	public Boolean getLoadOldObjectivesView() {
		return this.loadOldObjectivesView;
	}

	public void setLoadOldObjectivesView(Boolean loadOldObjectivesView) {
		this.loadOldObjectivesView = loadOldObjectivesView;
	}

	public Boolean getLoadNewStructureMilestones() {
		return this.loadNewStructureMilestones;
	}

	public void setLoadNewStructureMilestones(Boolean loadNewStructureMilestones) {
		this.loadNewStructureMilestones = loadNewStructureMilestones;
	}

	/**
	 * Returns the live list that combineAdditionalFields iterates, so edits made through it show
	 * up in later calls.
	 */
	public List<ItemJiraFieldMap> getFieldsValuesForColors() {
		return fieldsValuesForColors;
	}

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
	 * Instances from the BasicDBObject reader or the projection constructor hold a RiskRegister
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

	/**
	 * @return the stateScheme
	 */
	public StateScheme getStateScheme() {
		return stateScheme;
	}

	/**
	 * @param stateScheme the stateScheme to set
	 */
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
	 * Returns the stored value or, on new instances, the nanoTime-based default.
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

	/**
	 * @return the jiraBaseURL
	 */
	public String getJiraBaseURL() {
		return jiraBaseURL;
	}

	/**
	 * @param jiraBaseURL the jiraBaseURL to set
	 */
	public void setJiraBaseURL(String jiraBaseURL) {
		this.jiraBaseURL = jiraBaseURL;
	}

	/**
	 * Null on projection instances, and on instances from the BasicDBObject reader whose document
	 * lacks parentItem.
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
	 * nexusFeatureMapping reads only index 0 of this list.
	 */
	public List<AlmConfigurations> getAlmConfigurations() {
		return almConfigurations;
	}

	public void setAlmConfigurations(List<AlmConfigurations> almConfigurations) {
		this.almConfigurations = almConfigurations;
	}

	/**
	 * Starts FALSE; null on projection instances.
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

	/**
	 * @return the jiraContainer
	 */
	public String getJiraContainer() {
		// Starts as EnumJiraContainer.SPRINT's code; null on projection instances.
		return jiraContainer;
	}

	/**
	 * @param jiraContainer the jiraContainer to set
	 */
	public void setJiraContainer(String jiraContainer) {
		this.jiraContainer = jiraContainer;
	}

	/**
	 * @return the workSpace
	 */
	public WorkSpace getWorkSpace() {
		// From the BasicDBObject reader this is an id-only stub; from the projection constructor
		// it carries id and title only.
		return workSpace;
	}

	/**
	 * @param workSpace the workSpace to set
	 */
	public void setWorkSpace(WorkSpace workSpace) {
		this.workSpace = workSpace;
	}

	/**
	 * @return the loggedUserHasAlm
	 */
	public Boolean getLoggedUserHasAlm() {
		// Returns the public transient flag; false by default, null on projection instances.
		return loggedUserHasAlm;
	}

	/**
	 * @param loggedUserHasAlm the loggedUserHasAlm to set
	 */
	public void setLoggedUserHasAlm(Boolean loggedUserHasAlm) {
		this.loggedUserHasAlm = loggedUserHasAlm;
	}

	/**
	 * @return the enablerColor
	 */
	public String getEnablerColor() {
		return enablerColor;
	}

	/**
	 * @param enablerColor the enablerColor to set
	 */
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

	/**
	 * @return the notifyJiraUsers
	 */
	public Boolean getNotifyJiraUsers() {
		return notifyJiraUsers;
	}

	/**
	 * @param getNotifyJiraUsers the notifyJiraUsers to set
	 */
	public void setNotifyJiraUsers(Boolean getNotifyJiraUsers) {
		this.notifyJiraUsers = getNotifyJiraUsers;
	}

	/**
	 * @return the useObjectives
	 */
	public Boolean getUseObjectives() {
		return useObjectives;
	}

	/**
	 * @param useObjectives the useObjectives to set
	 */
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

	/**
	 * @return the jiraLinkTypes
	 */
	public List<String> getJiraLinkTypes() {
		return jiraLinkTypes;
	}

	/**
	 * @param jiraLinkTypes the jiraLinkTypes to set
	 */
	public void setJiraLinkTypes(List<String> jiraLinkTypes) {
		this.jiraLinkTypes = jiraLinkTypes;
	}

	/**
	 * @return the jiraFeatureParentEnabled
	 */
	public Boolean getJiraFeatureParentEnabled() {
		return jiraFeatureParentEnabled;
	}

	/**
	 * @param jiraFeatureParentEnabled the jiraFeatureParentEnabled to set
	 */
	public void setJiraFeatureParentEnabled(Boolean jiraFeatureParentEnabled) {
		this.jiraFeatureParentEnabled = jiraFeatureParentEnabled;
	}

	/**
	 * @return the jiraFeatureParentLinkType
	 */
	public String getJiraFeatureParentLinkType() {
		return jiraFeatureParentLinkType;
	}

	/**
	 * @param jiraFeatureParentLinkType the jiraFeatureParentLinkType to set
	 */
	public void setJiraFeatureParentLinkType(String jiraFeatureParentLinkType) {
		this.jiraFeatureParentLinkType = jiraFeatureParentLinkType;
	}

	/**
	 * @return the jiraFeatureParentIssueType
	 */
	public String getJiraFeatureParentIssueType() {
		return jiraFeatureParentIssueType;
	}

	/**
	 * @param jiraFeatureParentIssueType the jiraFeatureParentIssueType to set
	 */
	public void setJiraFeatureParentIssueType(String jiraFeatureParentIssueType) {
		this.jiraFeatureParentIssueType = jiraFeatureParentIssueType;
	}

	/**
	 * @return the jiraButtons
	 */
	public HashMap<String, Boolean> getJiraButtons() {
		// Returns the live map, not a copy, so entries put by callers change this Session; null on
		// projection instances.
		return jiraButtons;
	}

	/**
	 * @param jiraButtons the jiraButtons to set
	 */
	public void setJiraButtons(HashMap<String, Boolean> jiraButtons) {
		this.jiraButtons = jiraButtons;
	}

	/**
	 * @return the originIdSynched
	 */
	public Boolean getOriginIdSynched() {
		return originIdSynched;
	}

	/**
	 * @param originIdSynched the originIdSynched to set
	 */
	public void setOriginIdSynched(Boolean originIdSynched) {
		this.originIdSynched = originIdSynched;
	}

	/**
	 * @return the flaggedFieldEnabled
	 */
	public Boolean getFlaggedFieldEnabled() {
		return flaggedFieldEnabled;
	}

	/**
	 * @param flaggedFieldEnabled the flaggedFieldEnabled to set
	 */
	public void setFlaggedFieldEnabled(Boolean flaggedFieldEnabled) {
		this.flaggedFieldEnabled = flaggedFieldEnabled;
	}

	/**
	 * @return the kendisFlaggedFieldEnabled
	 */
	public Boolean getKendisFlaggedFieldEnabled() {
		return kendisFlaggedFieldEnabled;
	}

	/**
	 * @param kendisFlaggedFieldEnabled the kendisFlaggedFieldEnabled to set
	 */
	public void setKendisFlaggedFieldEnabled(Boolean kendisFlaggedFieldEnabled) {
		this.kendisFlaggedFieldEnabled = kendisFlaggedFieldEnabled;
	}

	/**
	 * @return the jiraFlaggedFieldEnabled
	 */
	public Boolean getJiraFlaggedFieldEnabled() {
		return jiraFlaggedFieldEnabled;
	}

	/**
	 * @param jiraFlaggedFieldEnabled the jiraFlaggedFieldEnabled to set
	 */
	public void setJiraFlaggedFieldEnabled(Boolean jiraFlaggedFieldEnabled) {
		this.jiraFlaggedFieldEnabled = jiraFlaggedFieldEnabled;
	}

	/**
	 * @return the jiraFlaggedField
	 */
	public ItemJiraFieldMap getJiraFlaggedField() {
		// combineAdditionalFields includes this mapping whenever it is valid, whatever
		// getJiraFlaggedFieldEnabled returns.
		return jiraFlaggedField;
	}

	/**
	 * @param jiraFlaggedField the jiraFlaggedField to set
	 */
	public void setJiraFlaggedField(ItemJiraFieldMap jiraFlaggedField) {
		this.jiraFlaggedField = jiraFlaggedField;
	}

	/**
	 * @return the jiraDependencyEnabled
	 */
	public Boolean getJiraDependencyEnabled() {
		return jiraDependencyEnabled;
	}

	/**
	 * @param jiraDependencyEnabled the jiraDependencyEnabled to set
	 */
	public void setJiraDependencyEnabled(Boolean jiraDependencyEnabled) {
		this.jiraDependencyEnabled = jiraDependencyEnabled;
	}

	/**
	 * @return the jiraLinkTypesCached
	 */
	public Set<String> getJiraLinkTypesCached() {
		return jiraLinkTypesCached;
	}

	/**
	 * @param jiraLinkTypesCached the jiraLinkTypesCached to set
	 */
	public void setJiraLinkTypesCached(Set<String> jiraLinkTypesCached) {
		this.jiraLinkTypesCached = jiraLinkTypesCached;
	}

	/**
	 * @return the planningStartDate
	 */
	public Date getPlanningStartDate() {
		return planningStartDate;
	}

	/**
	 * @param planningStartDate the planningStartDate to set
	 */
	public void setPlanningStartDate(Date planningStartDate) {
		this.planningStartDate = planningStartDate;
	}

	/**
	 * @return the planningEndDate
	 */
	public Date getPlanningEndDate() {
		return planningEndDate;
	}

	/**
	 * @param planningEndDate the planningEndDate to set
	 */
	public void setPlanningEndDate(Date planningEndDate) {
		this.planningEndDate = planningEndDate;
	}

	/**
	 * @return the itemParent
	 */
	public ItemParent getItemParent() {
		return itemParent;
	}

	/**
	 * @param itemParent the itemParent to set
	 */
	public void setItemParent(ItemParent itemParent) {
		this.itemParent = itemParent;
	}

	/**
	 * @return the jiraIssueLinkTypes
	 */
	public List<JiraIssueLinkType> getJiraIssueLinkTypes() {
		return jiraIssueLinkTypes;
	}

	/**
	 * @param jiraIssueLinkTypes the jiraIssueLinkTypes to set
	 */
	public void setJiraIssueLinkTypes(List<JiraIssueLinkType> jiraIssueLinkTypes) {
		this.jiraIssueLinkTypes = jiraIssueLinkTypes;
	}

	/**
	 * @return the jiraIssueTypes
	 */
	public List<JiraIssueType> getJiraIssueTypes() {
		return jiraIssueTypes;
	}

	/**
	 * @param jiraIssueTypes the jiraIssueTypes to set
	 */
	public void setJiraIssueTypes(List<JiraIssueType> jiraIssueTypes) {
		this.jiraIssueTypes = jiraIssueTypes;
	}

	/**
	 * @return the tfsAlmConfigurations
	 */
	public TFSAlmConfigurations getTfsAlmConfigurations() {
		// The BasicDBObject reader fills this only when the document has no non-empty ALM
		// configuration object.
		return tfsAlmConfigurations;
	}

	/**
	 * @param tfsAlmConfigurations the tfsAlmConfigurations to set
	 */
	public void setTfsAlmConfigurations(TFSAlmConfigurations tfsAlmConfigurations) {
		this.tfsAlmConfigurations = tfsAlmConfigurations;
	}

	/**
	 * @return the jiraSynapseRTEnabled
	 */
	public Boolean getJiraSynapseRTEnabled() {
		return jiraSynapseRTEnabled;
	}

	/**
	 * @param jiraSynapseRTEnabled the jiraSynapseRTEnabled to set
	 */
	public void setJiraSynapseRTEnabled(Boolean jiraSynapseRTEnabled) {
		this.jiraSynapseRTEnabled = jiraSynapseRTEnabled;
	}

	/**
	 * @return the itemLinkStatusDependentOn
	 */
	public String getItemLinkStatusDependentOn() {
		return itemLinkStatusDependentOn;
	}

	/**
	 * @param itemLinkStatusDependentOn the itemLinkStatusDependentOn to set
	 */
	public void setItemLinkStatusDependentOn(String itemLinkStatusDependentOn) {
		this.itemLinkStatusDependentOn = itemLinkStatusDependentOn;
	}

	public Boolean getReOpenDependencyIfItemReOpen() {
		return reOpenDependencyIfItemReOpen;
	}

	public void setReOpenDependencyIfItemReOpen(Boolean reOpenDependencyIfItemReOpen) {
		this.reOpenDependencyIfItemReOpen = reOpenDependencyIfItemReOpen;
	}

	/**
	 * @return the ignoreUpdateIfManualResolvedForItem
	 */
	public Boolean getIgnoreUpdateIfManualResolvedForItem() {
		return ignoreUpdateIfManualResolvedForItem;
	}

	/**
	 * @param ignoreUpdateIfMannualResolvedForItem the
	 *                                             ignoreUpdateIfManualResolvedForItem
	 *                                             to set
	 */
	public void setIgnoreUpdateIfManualResolvedForItem(Boolean ignoreUpdateIfMannualResolvedForItem) {
		this.ignoreUpdateIfManualResolvedForItem = ignoreUpdateIfMannualResolvedForItem;
	}

	/**
	 * @return the subItemLinkStatusDependentOn
	 */
	public String getSubItemLinkStatusDependentOn() {
		return subItemLinkStatusDependentOn;
	}

	/**
	 * @param subItemLinkStatusDependentOn the subItemLinkStatusDependentOn to set
	 */
	public void setSubItemLinkStatusDependentOn(String subItemLinkStatusDependentOn) {
		this.subItemLinkStatusDependentOn = subItemLinkStatusDependentOn;
	}

	/**
	 * @return the reOpenDependencyIfSubItemReOpen
	 */
	public Boolean getReOpenDependencyIfSubItemReOpen() {
		return reOpenDependencyIfSubItemReOpen;
	}

	/**
	 * @param reOpenDependencyIfSubItemReOpen the reOpenDependencyIfSubItemReOpen to
	 *                                        set
	 */
	public void setReOpenDependencyIfSubItemReOpen(Boolean reOpenDependencyIfSubItemReOpen) {
		this.reOpenDependencyIfSubItemReOpen = reOpenDependencyIfSubItemReOpen;
	}

	/**
	 * @return the ignoreUpdateIfManualResolvedForSubItem
	 */
	public Boolean getIgnoreUpdateIfManualResolvedForSubItem() {
		return ignoreUpdateIfManualResolvedForSubItem;
	}

	/**
	 * @param ignoreUpdateIfMannualResolvedForSubItem the
	 *                                                ignoreUpdateIfManualResolvedForSubItem
	 *                                                to set
	 */
	public void setIgnoreUpdateIfManualResolvedForSubItem(Boolean ignoreUpdateIfMannualResolvedForSubItem) {
		this.ignoreUpdateIfManualResolvedForSubItem = ignoreUpdateIfMannualResolvedForSubItem;
	}

	/**
	 * @return the jiraSharedSprintFieldEnabled
	 */
	public Boolean getJiraSharedSprintFieldEnabled() {
		return jiraSharedSprintFieldEnabled;
	}

	/**
	 * @param jiraSharedSprintFieldEnabled the jiraSharedSprintFieldEnabled to set
	 */
	public void setJiraSharedSprintFieldEnabled(Boolean jiraSharedSprintFieldEnabled) {
		this.jiraSharedSprintFieldEnabled = jiraSharedSprintFieldEnabled;
	}

	/**
	 * @return the jiraSharedSprintField
	 */
	public ItemJiraFieldMap getJiraSharedSprintField() {
		return jiraSharedSprintField;
	}

	/**
	 * @param jiraSharedSprintField the jiraSharedSprintField to set
	 */
	public void setJiraSharedSprintField(ItemJiraFieldMap jiraSharedSprintField) {
		this.jiraSharedSprintField = jiraSharedSprintField;
	}

	/**
	 * @return the startSprintWebhookEnabled
	 */
	public Boolean getStartSprintWebhookEnabled() {
		return startSprintWebhookEnabled;
	}

	/**
	 * @param startSprintWebhookEnabled the startSprintWebhookEnabled to set
	 */
	public void setStartSprintWebhookEnabled(Boolean startSprintWebhookEnabled) {
		this.startSprintWebhookEnabled = startSprintWebhookEnabled;
	}

	/**
	 * @return the endSprintWebhookEnabled
	 */
	public Boolean getEndSprintWebhookEnabled() {
		return endSprintWebhookEnabled;
	}

	/**
	 * @param endSprintWebhookEnabled the endSprintWebhookEnabled to set
	 */
	public void setEndSprintWebhookEnabled(Boolean endSprintWebhookEnabled) {
		this.endSprintWebhookEnabled = endSprintWebhookEnabled;
	}

	/**
	 * @return the bucketEnabled
	 */
	public Boolean getBucketEnabled() {
		return bucketEnabled;
	}

	/**
	 * @param bucketEnabled the bucketEnabled to set
	 */
	public void setBucketEnabled(Boolean bucketEnabled) {
		this.bucketEnabled = bucketEnabled;
	}

	/**
	 * @return the parentItemColor
	 */
	public String getParentItemColor() {
		return parentItemColor;
	}

	/**
	 * @param parentItemColor the parentItemColor to set
	 */
	public void setParentItemColor(String parentItemColor) {
		this.parentItemColor = parentItemColor;
	}

	/**
	 * @return the childItemColor
	 */
	public String getChildItemColor() {
		return childItemColor;
	}

	/**
	 * @param childItemColor the childItemColor to set
	 */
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

	/**
	 * @return the additionalFieldsEnabled
	 */
	public Boolean getAdditionalFieldsEnabled() {
		return additionalFieldsEnabled;
	}

	/**
	 * @param additionalFieldsEnabled the additionalFieldsEnabled to set
	 */
	public void setAdditionalFieldsEnabled(Boolean additionalFieldsEnabled) {
		this.additionalFieldsEnabled = additionalFieldsEnabled;
	}

	/**
	 * @return the additionalFieldsJiraTimeZone
	 */
	public String getAdditionalFieldsJiraTimeZone() {
		return additionalFieldsJiraTimeZone;
	}

	/**
	 * @param additionalFieldsJiraTimeZone the additionalFieldsJiraTimeZone to set
	 */
	public void setAdditionalFieldsJiraTimeZone(String additionalFieldsJiraTimeZone) {
		this.additionalFieldsJiraTimeZone = additionalFieldsJiraTimeZone;
	}

	/**
	 * @return the additionalFieldsTypesFeature
	 */
	public List<String> getAdditionalFieldsTypesFeature() {
		return additionalFieldsTypesFeature;
	}

	/**
	 * @param additionalFieldsTypesFeature the additionalFieldsTypesFeature to set
	 */
	public void setAdditionalFieldsTypesFeature(List<String> additionalFieldsTypesFeature) {
		this.additionalFieldsTypesFeature = additionalFieldsTypesFeature;
	}

	/**
	 * @return the additionalFieldsTypesUserStory
	 */
	public List<String> getAdditionalFieldsTypesUserStory() {
		return additionalFieldsTypesUserStory;
	}

	/**
	 * @param additionalFieldsTypesUserStory the additionalFieldsTypesUserStory to
	 *                                       set
	 */
	public void setAdditionalFieldsTypesUserStory(List<String> additionalFieldsTypesUserStory) {
		this.additionalFieldsTypesUserStory = additionalFieldsTypesUserStory;
	}

	/**
	 * @return the additionalFieldsValuesFeature
	 */
	public List<ItemJiraFieldMap> getAdditionalFieldsValuesFeature() {
		// combineAdditionalFields may set a client time zone on elements of this list, so after
		// that call the elements can differ from what was read from storage.
		return additionalFieldsValuesFeature;
	}

	/**
	 * @param additionalFieldsValuesFeature the additionalFieldsValuesFeature to set
	 */
	public void setAdditionalFieldsValuesFeature(List<ItemJiraFieldMap> additionalFieldsValuesFeature) {
		this.additionalFieldsValuesFeature = additionalFieldsValuesFeature;
	}

	/**
	 * @return the additionalFieldsValuesUserStory
	 */
	public List<ItemJiraFieldMap> getAdditionalFieldsValuesUserStory() {
		return additionalFieldsValuesUserStory;
	}

	/**
	 * @param additionalFieldsValuesUserStory the additionalFieldsValuesUserStory to
	 *                                        set
	 */
	public void setAdditionalFieldsValuesUserStory(List<ItemJiraFieldMap> additionalFieldsValuesUserStory) {
		this.additionalFieldsValuesUserStory = additionalFieldsValuesUserStory;
	}

	/**
	 * @return the additionalFieldsIdsFeature
	 */
	public List<String> getAdditionalFieldsIdsFeature() {
		return additionalFieldsIdsFeature;
	}

	/**
	 * @param additionalFieldsIdsFeature the additionalFieldsIdsFeature to set
	 */
	public void setAdditionalFieldsIdsFeature(List<String> additionalFieldsIdsFeature) {
		this.additionalFieldsIdsFeature = additionalFieldsIdsFeature;
	}

	/**
	 * @return the additionalFieldsIdsUserStory
	 */
	public List<String> getAdditionalFieldsIdsUserStory() {
		return additionalFieldsIdsUserStory;
	}

	/**
	 * @param additionalFieldsIdsUserStory the additionalFieldsIdsUserStory to set
	 */
	public void setAdditionalFieldsIdsUserStory(List<String> additionalFieldsIdsUserStory) {
		this.additionalFieldsIdsUserStory = additionalFieldsIdsUserStory;
	}

	/**
	 * @return the parentItemTextColor
	 */
	public String getParentItemTextColor() {
		return parentItemTextColor;
	}

	/**
	 * @param parentItemTextColor the parentItemTextColor to set
	 */
	public void setParentItemTextColor(String parentItemTextColor) {
		this.parentItemTextColor = parentItemTextColor;
	}

	/**
	 * @return the childItemTextColor
	 */
	public String getChildItemTextColor() {
		return childItemTextColor;
	}

	/**
	 * @param childItemTextColor the childItemTextColor to set
	 */
	public void setChildItemTextColor(String childItemTextColor) {
		this.childItemTextColor = childItemTextColor;
	}

	/**
	 * @return the areaPathDisabled
	 */
	public Boolean getAreaPathDisabled() {
		return areaPathDisabled;
	}

	/**
	 * @param areaPathDisabled the areaPathDisabled to set
	 */
	public void setAreaPathDisabled(Boolean areaPathDisabled) {
		this.areaPathDisabled = areaPathDisabled;
	}

	public WorkFlow getDependencyWorkFlow() {
		return dependencyWorkFlow;
	}

	public void setDependencyWorkFlow(WorkFlow dependencyWorkFlow) {
		this.dependencyWorkFlow = dependencyWorkFlow;
	}

	public State getActiveState() {
		return activeState;
	}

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

	/**
	 * @return the readOnlyWithOutALMProfile
	 */
	public Boolean getReadOnlyWithOutALMProfile() {
		return readOnlyWithOutALMProfile;
	}

	/**
	 * @param readOnlyWithOutALMProfile the readOnlyWithOutALMProfile to set
	 */
	public void setReadOnlyWithOutALMProfile(Boolean readOnlyWithOutALMProfile) {
		this.readOnlyWithOutALMProfile = readOnlyWithOutALMProfile;
	}

	/**
	 * @return the teamSettings
	 */
	public List<TeamSetting> getTeamSettings() {
		return teamSettings;
	}

	/**
	 * @param teamSettings the teamSettings to set
	 */
	public void setTeamSettings(List<TeamSetting> teamSettings) {
		this.teamSettings = teamSettings;
	}

	/**
	 * @return the dependencyPrefix
	 */
	public String getDependencyPrefix() {
		return dependencyPrefix;
	}

	/**
	 * @param dependencyPrefix the dependencyPrefix to set
	 */
	public void setDependencyPrefix(String dependencyPrefix) {
		this.dependencyPrefix = dependencyPrefix;
	}

	/**
	 * @return the objectivePrefix
	 */
	public String getObjectivePrefix() {
		return objectivePrefix;
	}

	/**
	 * @param objectivePrefix the objectivePrefix to set
	 */
	public void setObjectivePrefix(String objectivePrefix) {
		this.objectivePrefix = objectivePrefix;
	}

	/**
	 * @return the hidePiJourney
	 */
	public Boolean getHidePiJourney() {
		return hidePiJourney;
	}

	/**
	 * @param hidePiJourney the hidePiJourney to set
	 */
	public void setHidePiJourney(Boolean hidePiJourney) {
		this.hidePiJourney = hidePiJourney;
	}

	/**
	 * @return the scoreCard
	 */
	public ScoreCard getScoreCard() {
		// combineAdditionalFields reads this score card's mappings and adds each mapped field id
		// to its outputs.
		return scoreCard;
	}

	/**
	 * @param scoreCard the scoreCard to set
	 */
	public void setScoreCard(ScoreCard scoreCard) {
		this.scoreCard = scoreCard;
	}

	/**
	 * @return the wsjfEnabled
	 */
	public Boolean getWsjfEnabled() {
		return wsjfEnabled;
	}

	/**
	 * @param wsjfEnabled the wsjfEnabled to set
	 */
	public void setWsjfEnabled(Boolean wsjfEnabled) {
		this.wsjfEnabled = wsjfEnabled;
	}

	/**
	 * @return the okrEnabled
	 */
	public Boolean getOkrEnabled() {
		return okrEnabled;
	}

	/**
	 * @param okrEnabled the okrEnabled to set
	 */
	public void setOkrEnabled(Boolean okrEnabled) {
		this.okrEnabled = okrEnabled;
	}

	/**
	 * @return the uncommittedObjEnabled
	 */
	public Boolean getUncommittedObjEnabled() {
		return uncommittedObjEnabled;
	}

	/**
	 * @param uncommittedObjEnabled the uncommittedObjEnabled to set
	 */
	public void setUncommittedObjEnabled(Boolean uncommittedObjEnabled) {
		this.uncommittedObjEnabled = uncommittedObjEnabled;
	}

	/**
	 * @return the almType
	 */
	public String getAlmType() {
		return almType;
	}

	/**
	 * @param almType the almType to set
	 */
	public void setAlmType(String almType) {
		this.almType = almType;
	}

	/**
	 * @return the wsjfAlmEnabled
	 */
	public Boolean getwsjfAlmEnabled() {
		// combineAdditionalFields reads this flag to decide whether wsjfAlmFieldKey joins the
		// field list; starts FALSE.
		return wsjfAlmEnabled;
	}

	/**
	 * @param wsjfAlmEnabled the wsjfAlmEnabled to set
	 */
	public void setwsjfAlmEnabled(Boolean wsjfAlmEnabled) {
		this.wsjfAlmEnabled = wsjfAlmEnabled;
	}

	/**
	 * @return the wsjfKendisEnabled
	 */
	public Boolean getWsjfKendisEnabled() {
		return wsjfKendisEnabled;
	}

	/**
	 * @param wsjfKendisEnabled the wsjfKendisEnabled to set
	 */
	public void setWsjfKendisEnabled(Boolean wsjfKendisEnabled) {
		this.wsjfKendisEnabled = wsjfKendisEnabled;
	}
	
	/**
	 * @return the wsjfAlmFieldKey
	 */
	public String getwsjfAlmFieldKey() {
		// The key combineAdditionalFields appends to the field list when getwsjfAlmEnabled is
		// true.
		return wsjfAlmFieldKey;
	}

	/**
	 * @param wsjfAlmFieldKey the wsjfAlmFieldKey to set
	 */
	public void setwsjfAlmFieldKey(String wsjfAlmFieldKey) {
		this.wsjfAlmFieldKey = wsjfAlmFieldKey;
	}

	/**
	 * @return the setWsjfAlmFieldForAllProjects
	 */
	public Boolean getSetWsjfAlmFieldForAllProjects() {
		return setWsjfAlmFieldForAllProjects;
	}

	/**
	 * @param setWsjfAlmFieldForAllProjects the setWsjfAlmFieldForAllProjects to set
	 */
	public void setSetWsjfAlmFieldForAllProjects(Boolean setWsjfAlmFieldForAllProjects) {
		this.setWsjfAlmFieldForAllProjects = setWsjfAlmFieldForAllProjects;
	}

	public String getStartDateAction() {
		return startDateAction;
	}

	public void setStartDateAction(String startDateAction) {
		this.startDateAction = startDateAction;
	}

	/**
	 * @return the teamLabel
	 */
	public String getTeamLabel() {
		return teamLabel;
	}

	/**
	 * @param teamLabel the teamLabel to set
	 */
	public void setTeamLabel(String teamLabel) {
		this.teamLabel = teamLabel;
	}

	/**
	 * @return the teamsLabel
	 */
	public String getTeamsLabel() {
		return teamsLabel;
	}

	/**
	 * @param teamsLabel the teamsLabel to set
	 */
	public void setTeamsLabel(String teamsLabel) {
		this.teamsLabel = teamsLabel;
	}

	/**
	 * @return the sprintLabel
	 */
	public String getSprintLabel() {
		return sprintLabel;
	}

	/**
	 * @param sprintLabel the sprintLabel to set
	 */
	public void setSprintLabel(String sprintLabel) {
		this.sprintLabel = sprintLabel;
	}

	/**
	 * @return the sprintsLabel
	 */
	public String getSprintsLabel() {
		return sprintsLabel;
	}

	/**
	 * @param sprintsLabel the sprintsLabel to set
	 */
	public void setSprintsLabel(String sprintsLabel) {
		this.sprintsLabel = sprintsLabel;
	}

	public String getMilestoneSchemeId() {
		return milestoneSchemeId;
	}

	public void setMilestoneSchemeId(String milestoneSchemeId) {
		this.milestoneSchemeId = milestoneSchemeId;
	}

	/**
	 * @return the lineArrowDirection
	 */
	public String getLineArrowDirection() {
		return lineArrowDirection;
	}

	/**
	 * @param lineArrowDirection the lineArrowDirection to set
	 */
	public void setLineArrowDirection(String lineArrowDirection) {
		this.lineArrowDirection = lineArrowDirection;
	}

	/**
	 * @return the newSystemLinkTypes
	 */
	public Boolean getNewSystemLinkTypes() {
		return newSystemLinkTypes;
	}

	/**
	 * @param newSystemLinkTypes the newSystemLinkTypes to set
	 */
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

	/**
	 * Null unless set, since the field starts null rather than as an empty list.
	 */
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

	/**
	 * @return the prefixColor
	 */
	public String getPrefixColor() {
		return prefixColor;
	}

	/**
	 * @param prefixColor the prefixColor to set
	 */
	public void setPrefixColor(String prefixColor) {
		this.prefixColor = prefixColor;
	}

	/**
	 * @return the itemsAddedFromKanban
	 */
	public ArrayList<Map<String, String>> getItemsAddedFromKanban() {
		return itemsAddedFromKanban;
	}

	/**
	 * @param itemsAddedFromKanban the itemsAddedFromKanban to set
	 */
	public void setItemsAddedFromKanban(ArrayList<Map<String, String>> itemsAddedFromKanban) {
		this.itemsAddedFromKanban = itemsAddedFromKanban;
	}

	/**
	 * @return the lastChangesSyncTime
	 */
	public Date getLastChangesSyncTime() {
		return lastChangesSyncTime;
	}

	/**
	 * @param lastChangesSyncTime the lastChangesSyncTime to set
	 */
	public void setLastChangesSyncTime(Date lastChangesSyncTime) {
		this.lastChangesSyncTime = lastChangesSyncTime;
	}

	public Boolean getWsjfWithMappingEnabled() {
		return wsjfWithMappingEnabled;
	}

	public void setWsjfWithMappingEnabled(Boolean wsjfWithMappingEnabled) {
		this.wsjfWithMappingEnabled = wsjfWithMappingEnabled;
	}

	/**
	 * @return the ignoreItemsInResync
	 */
	public HashMap<String, String> getIgnoreItemsInResync() {
		return ignoreItemsInResync;
	}

	/**
	 * @param ignoreItemsInResync the ignoreItemsInResync to set
	 */
	public void setIgnoreItemsInResync(HashMap<String, String> ignoreItemsInResync) {
		this.ignoreItemsInResync = ignoreItemsInResync;
	}

	/**
	 * @return the kendisOnlyLayout
	 */
	public FieldsLayout getKendisOnlyLayout() {
		return kendisOnlyLayout;
	}

	/**
	 * @param kendisOnlyLayout the kendisOnlyLayout to set
	 */
	public void setKendisOnlyLayout(FieldsLayout kendisOnlyLayout) {
		this.kendisOnlyLayout = kendisOnlyLayout;
	}

	/**
	 * @return the disabledForDashboardListing
	 */
	public boolean isDisabledForDashboardListing() {
		return disabledForDashboardListing;
	}

	/**
	 * @param disabledForDashboardListing the disabledForDashboardListing to set
	 */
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

	/**
	 * @return the reverseDependencyDirection
	 */
	public String getReverseDependencyDirection() {
		// Starts as "Successor", the same default as lineArrowDirection.
		return reverseDependencyDirection;
	}

	/**
	 * @param reverseDependencyDirection the reverseDependencyDirection to set
	 */
	public void setReverseDependencyDirection(String reverseDependencyDirection) {
		this.reverseDependencyDirection = reverseDependencyDirection;
	}

    /**
	 * @return the kendisLinkTypeDisabled
	 */
	public Boolean getKendisLinkTypeDisabled() {
		return kendisLinkTypeDisabled;
	}

	/**
	 * @param kendisLinkTypeDisabled the kendisLinkTypeDisabled to set
	 */
	public void setKendisLinkTypeDisabled(Boolean kendisLinkTypeDisabled) {
		this.kendisLinkTypeDisabled = kendisLinkTypeDisabled;
	}

	/**
	 * Starts at 5; as an Integer it can also be set to null.
	 */
	public Integer getSyncTimer() {
		return syncTimer;
	}

	public void setSyncTimer(Integer syncTimer) {
		this.syncTimer = syncTimer;
	}

	/**
	 * @return the autoFillStartEndDate
	 */
	public boolean isAutoFillStartEndDate() {
		// Primitive, so it never returns null; false by default.
		return autoFillStartEndDate;
	}

	/**
	 * @param autoFillStartEndDate the autoFillStartEndDate to set
	 */
	public void setAutoFillStartEndDate(boolean autoFillStartEndDate) {
		this.autoFillStartEndDate = autoFillStartEndDate;
	}

	/**
	 * @return the excludeTfsStatuses
	 */
	public List<String> getExcludeTfsStatuses() {
		return excludeTfsStatuses;
	}

	/**
	 * @param excludeTfsStatuses the excludeTfsStatuses to set
	 */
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
	 * Starts FALSE; no method in this class reads or changes it apart from these accessors.
	 */
	public Boolean getResyncRequired() {
		return resyncRequired;
	}

	public void setResyncRequired(Boolean resyncRequired) {
		this.resyncRequired = resyncRequired;
	}
	
	/**
	 * Nested enum with three constants in declaration order, so SourceTarget has ordinal 0, Source
	 * 1 and Target 2.
	 */
	public enum DependencyStatusOption {
		SourceTarget, Source, Target;
	}
}
