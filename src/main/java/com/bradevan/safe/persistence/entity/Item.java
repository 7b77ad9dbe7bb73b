/*
 * Holds one planning-board work item, either a Feature, an Epic or a UserStory by its type string,
 * together with its Jira and TFS identifiers and field values, and turns it into the shapes other
 * code needs. The constructors build an item either by copying another item, with nested status,
 * parent and team containers cut down to ids and display fields, or from raw MongoDB DBObject
 * documents whose related objects the caller has already loaded. fillFromJira and
 * putCustomeFieldValues write Jira issue data into the item. simplifyCustomValues then reads
 * jiraFieldByKey back, either to fill jiraFieldTextByKey with display text or to test the item
 * against filters. valueByKey turns a column key into display text and is the base of
 * toSimpleObject and both toMap methods. Transient fields are not stored by Spring Data MongoDB,
 * and DBRef fields are stored as references.
 */
package com.bradevan.safe.persistence.entity;

import static com.bradevan.safe.utils.PropertyValidator.isValid;
import static com.bradevan.safe.utils.PropertyValidator.parseDate;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.google.gson.Gson;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssueFields;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.annotations.GenerateFieldlog;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ItemLinkVO;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * Instances serve both as the stored document and as a carrier for request state. The Transient
 * fields below live only in memory and come back at their defaults when an item is read again.
 */
@GenerateLog
public class Item extends BaseEntity {

	private static final Logger LOGGER = LoggerFactory.getLogger(Item.class);	
	
	/**
	 * The constant names equal the USER_STORY, FEATURE and EPIC strings below, and the type field
	 * holds these names as plain strings; toMap(teams, sprints) compares type with
	 * Type.UserStory.name().
	 */
	public static enum Type {Epic, Feature, UserStory};
	public static enum Actions {teamContainer, itemLink, itemLinks, itemLinkRemoved};

	@PushField
	@GenerateFieldlog
	private String title;
	@PushField
	@GenerateFieldlog
	private String description;
	@PushField
	@GenerateFieldlog
	private String type;
	/**
	 * Starts at 0.0 for a new item, but the DBObject constructors, fillFromJira and copyWithoutTC
	 * assign whatever they read or pass, which can be null.
	 */
	@PushField
	@GenerateFieldlog
	private Double storyPoints = 0.0;
	@Transient
	private String storyPointsValue;
	@PushField
	@GenerateFieldlog
	private Date dueDate; /* Target Date */
	
	private Date lastSyncDate;
	
	/**
	 * Defaults from the JVM's monotonic nanosecond clock scaled down by integer division, so an
	 * Item created later in the same JVM gets an equal or larger value; fillFromJira replaces it
	 * for unsaved items and the DBObject constructors replace it with the stored value.
	 */
	@PushField
	private Double sequence = new Double(System.nanoTime() / 100000L);
	@PushField
	private Double backlogSequence = new Double(System.nanoTime() / 100000L);
	@PushField
	private Double subItemEstimate = 0.0;
	@PushField
	private JiraIssueLinkType linkType;
	@PushField
	private List<JiraIssueLinkType> linkTypes;
	@PushField
	private Map<String, List<JiraIssueLinkType>> linkTypesByKey;
	
	@PushField
	private List<String> tfsLinkTypes;
	/**
	 * Type names compared against the type field; valueByKey uses USER_STORY to choose the
	 * aggregate branches and FEATURE to tell "Parent" from "Child".
	 */
	@PushField
	public static String USER_STORY = "UserStory";
	@PushField
	public static String FEATURE = "Feature";
	@PushField
	public static String EPIC = "Epic";
	/**
	 * Stored as a lazy reference; the copy constructors and getParent replace it with a new Status
	 * that holds only id, title, color and category.
	 */
	@PushField
	@GenerateFieldlog
	@DBRef(lazy = true)
	private Status status;	
	/**
	 * Copies carry only an id-only parent, plus its flag, or its Jira id and issue type in the
	 * report copy, so reading other parent fields from a copied item gives nulls.
	 */
	@PushField
	@DBRef(lazy = true)
	private Item parent;
	@PushField
	private String externalReferenceURL;
	@PushField
	private String jiraId;
	@PushField
	@GenerateFieldlog
	private String tfsId;	
	@PushField
	@GenerateFieldlog
	private String tfsURL;
	@PushField
	private String tfsApiURL;	
	@PushField
	@GenerateFieldlog
	private String tfsProjectId;
	@PushField
	@GenerateFieldlog
	private String tfsProject;
	@PushField
	@GenerateFieldlog
	private String tfsItemType;
	
	@PushField
	@GenerateFieldlog
	private String tfsItemTypeIcon;
	
	@PushField
	private String tfsFilter;	
	@PushField
	private String tfsAreaPath;
	
	@PushField
	private String tfsIterationPath;
	
	@PushField
	private String almId;
	@PushField
	@GenerateFieldlog
	private String kendisKey;
	@PushField
	@GenerateFieldlog
	private String kendisId;
	@PushField
	@GenerateFieldlog
	private String jiraKey;
	@PushField
	private String jiraFilter;
	@PushField
	private Set<String> taggedFilters;
	@PushField
	private String jiraProjectKey;
	@PushField
	private String jiraIssueTypeId;
	@PushField
	private JiraIssueType jiraIssueType;
	@PushField
	@GenerateFieldlog
	private String jiraURL;
	private HashMap<String, Object> mapJiraFields;	

	/**
	 * getItemLinks drops one null entry from this list each time it is read, and the copy
	 * constructors filter out entries that fail isValid.
	 */
	@PushField
	@DBRef(lazy = true)
	private List<ItemLink> itemLinks;	
	
	@PushField
	@DBRef(lazy = true)
	private ArrayList<ItemLink> solutionSourceItemLinks;
	
	@PushField
	@DBRef(lazy = true)
	private ArrayList<ItemLink> solutionTargetItemLinks;
	
	@PushField
	@DBRef(lazy=true)
	private List<ItemJiraDependency>jiraDependencies;
	@PushField
	@DBRef(lazy=true)
	private List<ItemJiraDependency>solutionAlmDependencies;
	
	@PushField
	@DBRef(lazy=true)
	private List<SessionBoard> sessionBoards;

	@DBRef(lazy=true)
	private SolutionBoard solutionBoard;


	/**
	 * The only reference list loaded eagerly. Entry 0 is treated as the item's main team and
	 * sprint by applySprintDates, storySprintChanged, storyTeamChanged, isNewMappingAppliedOnItem
	 * and toMap for user stories.
	 */
	@PushField
	@GenerateFieldlog
	@DBRef(lazy = false)
	private List<TeamContainer> teamContainers;
	
	@Transient
	private HashMap<String, Object> jiraItemJson;
	
	@Transient
	private List<ItemLinkVO> itemLinksVO = null;
	
	@Transient
	private Map<String, Object> states = new HashMap<>();
	
	/**
	 * The DBObject constructors and the long constructor replace this FALSE default only when the
	 * incoming value passes isValid.
	 */
	@PushField
	private Boolean isEnabler = FALSE;
	@PushField
	private Boolean errorInAlmSync = FALSE;
	@PushField
	private Boolean almWarning = FALSE;
	@PushField
	private String almErrorMessage;
	
	private String compositeJiraKey;

	/** Board, parent and Jira id of the item, unique among items (see genCompositeJiraId). */
	private String compositeJiraId;

	/** When the children of this feature were last searched in Jira. */
	private Date lastChildCheck;

	private String generatedId;

	private String nextStateId;

	@Transient
	private boolean suspendActivity;

	@Transient
	private boolean suspendPush;
	private boolean deletedInJira = FALSE;
	private String oldJiraKey;
	@Transient
	private String webHookActivityBy;
	@PushField
	@GenerateFieldlog
	@DBRef
	private IssueType issueType;
	/**
	 * When set, valueByKey shows these keys joined by ", " as the issue type, in place of
	 * issueType.
	 */
	@Transient	
	private HashMap<String,Boolean> issueTypes;
	
	private Long webhookSequence;
	/**
	 * Normalised Jira custom-field entries rebuilt by putCustomeFieldValues, each holding a field
	 * key, a text or JSON value and a type.
	 */
	private List<ItemJiraFieldMap> jiraFieldMap;
	/**
	 * Raw Jira values by field key, written by putCustomeFieldValues and putFeatureParent and read
	 * by simplifyCustomValues.
	 */
	private Map<String, Object> jiraFieldByKey;
	/**
	 * Display text per field key, filled by simplifyCustomValues when it runs without filters and
	 * read by valueByKey before fields. The first DBObject constructor also reads it from the
	 * document even though it is Transient.
	 */
	@Transient
	private Map<String, String> jiraFieldTextByKey;
	
	@PushField
	private Map<String, Object> tfsFieldByKey;
	
	@PushField
	private List<ItemJiraFieldMap> tfsFieldMap;	
	
	private List<Map<String,String>> tfsRelations;
	
	@Transient
	private boolean syncStoryPoints = TRUE;
	@Transient
	private boolean syncDueDate = TRUE;
	@PushField
	@GenerateFieldlog
	private Boolean flagged = FALSE;
	private Double phoenixSequence;
	@Transient
	private TeamContainer phoenixTC;
	@Transient
	private boolean multipleExistence;
	@Transient
    public String parentKey;
	/**
	 * Transient team and sprint that storyTeamChanged and storySprintChanged compare with the
	 * first team container.
	 */
	@Transient
	private Team team;
	@Transient
	private Container container;
	private List<Risk> linkedRisks;
	@DBRef
	private User fetchedBy;
	
	/*
	 * item start and end dates
	 * */
	@PushField
	@GenerateFieldlog
	private Date startDate;
	@PushField
	@GenerateFieldlog
	private Date endDate;
	
	@Transient
    private Object oldState;
	
	@PushField
	@GenerateFieldlog
	private Double score;
	@PushField
	@GenerateFieldlog
	private Double almScoreField;
	@PushField
	@GenerateFieldlog
	private Map<String,Object> scoreParams; 
	
	private List<String> childItems;
	
	@Transient
	private List<Item> subItems;
	
	@Transient
    private String recoveryItemLinkId;
	
	private String almRevision;
	
	private Date almUpdatedOn;

	@GenerateFieldlog
	@DBRef
	private List<BaseItemLink> baseItemLinks;	
	
	/**
	 * Open map of extra values: assignKey writes externalKey and externalLink into it, and
	 * valueByKey renders its entries according to their value type.
	 */
	@PushField
	private Map<String,Object> fields;
	
	@GenerateFieldlog
	private Boolean starred;
	@PushField
	@DBRef
	private ItemType itemType;
	private Boolean notifyWatchers = TRUE;
	
	private Long jiraWebhookTimeStamp;

	@Transient
	private Boolean syncWithART;
	@Transient
	private Boolean isAlmLinked;
	@Transient 
	private Boolean sendToAlm;
	
	@Transient
	private List<BaseItem> batches = new ArrayList<>();
	
	public Item() {
	}
	
	public Item(String id) {
		super(id);
	}
	
	/**
	 * Copies another item without its heavy reference graph. Scalars and the TFS lists and maps
	 * are shared by reference. Status, parent and team containers are rebuilt as new objects that
	 * carry only ids and display fields. Link lists become new lists that hold the same ItemLink
	 * objects, with invalid entries dropped.
	 */
	public Item (Item item) {
		super(item.id);
		this.title = item.title;
		this.tfsId = item.tfsId;
		this.tfsApiURL = item.tfsApiURL;
		this.tfsURL = item.tfsURL;
		this.tfsItemType = item.tfsItemType;
		this.tfsItemTypeIcon = item.tfsItemTypeIcon;
		this.tfsProject = item.tfsProject;
		this.tfsProjectId = item.tfsProjectId;
		this.tfsLinkTypes = item.tfsLinkTypes;
		this.tfsFilter = item.tfsFilter;
		this.tfsFieldMap = item.tfsFieldMap;
		this.tfsAreaPath = item.tfsAreaPath;
		this.tfsIterationPath = item.tfsIterationPath;
		this.tfsFieldByKey = item.tfsFieldByKey;
		this.setOriginItemId(item.getOriginItemId());
		this.kendisKey=item.kendisKey;
		this.description = item.description;
		this.type = item.type;
		this.storyPoints = item.storyPoints;
		this.dueDate = item.dueDate;
		this.startDate = item.startDate;
		this.endDate = item.endDate;
		this.sequence = item.sequence;
		this.score = item.score;
		this.almScoreField = item.almScoreField;
		this.scoreParams = item.scoreParams;
		this.backlogSequence = item.backlogSequence;
		if (isValid(item.status))
			this.status = new Status(item.status.getId(), item.status.getTitle(), item.status.getColor(), item.status.getCategory());
		// The parent becomes an id-only Item plus its flag, so the copy does not pull in the
		// parent's own graph.
		if ( isValid( item.parent ) ) {
			this.parent = new Item(item.parent.getId());
			this.parent.setFlagged(item.parent.getFlagged());
		}
		// Link types go into a new list without invalid entries; the JiraIssueLinkType objects
		// themselves are shared.
		if (isValid(item.linkTypes)) {
			this.linkTypes=new ArrayList<JiraIssueLinkType>();
			for (JiraIssueLinkType linkType : item.linkTypes) {
				if (isValid(linkType)) {
					this.linkTypes.add(linkType);
				}
			}
		}
		this.subItemEstimate=item.subItemEstimate;
		this.jiraId = item.jiraId;
		this.jiraKey = item.jiraKey;
		this.jiraFilter = item.jiraFilter;
		this.flagged = item.flagged;
		// A new list, so adding to or removing from this copy's links leaves the source's list
		// unchanged; entries that fail isValid are dropped.
		if ( isValid( item.itemLinks ) ) {
			this.itemLinks = new ArrayList<ItemLink>();
			for(ItemLink itemLink: item.itemLinks) {
				if(isValid(itemLink)) {
					this.itemLinks.add(itemLink);
				}
			}
		}
		// Dependencies are the source's own list, assigned through its getter, so a change made
		// through either item shows in both.
		if(isValid(item.jiraDependencies)) {
			this.jiraDependencies = item.getJiraDependencies();
		}
		this.jiraIssueTypeId = item.jiraIssueTypeId;
		this.errorInAlmSync = item.errorInAlmSync;
		this.almWarning = item.almWarning;
		this.almErrorMessage = item.almErrorMessage;
		this.externalReferenceURL = item.externalReferenceURL;
		// create copy of teamContainers
		if (isValid(item.teamContainers)) {
			this.teamContainers = new ArrayList<>();
			item.teamContainers.forEach(tc -> {
				// A team container is copied only when it, its team and its container all have
				// ids; other entries are left out, so the copy can hold fewer containers than the
				// source.
				if (isValid(tc) && isValid(tc.getId()) && isValid(tc.getTeam()) && isValid(tc.getTeam().getId()) && isValid(tc.getContainer()) && isValid(tc.getContainer().getId())) {
					// Team and Container are rebuilt from id, title, color or sequence, origin
					// item id and duplicate-of id; their other fields stay at their constructor
					// defaults.
					TeamContainer ntc = new TeamContainer(tc.getId(), 
							new Team(tc.getTeam().getId(), tc.getTeam().getTitle(), tc.getTeam().getColor(), tc.getTeam().getOriginItemId(),tc.getTeam().getDuplicateOfId()),
							new Container(tc.getContainer().getId(), tc.getContainer().getTitle(), tc.getContainer().getSequence(), tc.getContainer().getOriginItemId(),tc.getContainer().getDuplicateOfId()),
							tc.getSequence(), tc.getOriginItemId(), tc.getDuplicateOfId());
					this.teamContainers.add(ntc);
				}
			});
		}
		if (isValid(this.isEnabler)) {
			this.isEnabler = item.isEnabler;
		}
		if (isValid(item.issueType)) {
			this.issueType = item.issueType;
		}
		this.deletedInJira =item.deletedInJira;
	}
	
	/**
	 * Copy for report views. Besides the fields of the plain copy it keeps the audit fields, the
	 * parent's Jira id and issue type, team colors and labels, and a trimmed copy of each session
	 * board. isReport decides whether each session's item-type, flag, ALM and dependency-prefix
	 * settings are carried along. Unlike the plain copy, it leaves almErrorMessage unset.
	 */
	public Item(Item item, Boolean isReport) {
		super(item.id);
		this.title = item.title;
		this.description = item.description;
		this.type = item.type;
		this.storyPoints = item.storyPoints;
		this.dueDate = item.dueDate;
		this.startDate = item.startDate;
		this.endDate = item.endDate;
		this.sequence = item.sequence;
		this.backlogSequence = item.backlogSequence;
		this.flagged = item.flagged;
		this.tfsId = item.tfsId;
		this.tfsApiURL = item.tfsApiURL;
		this.tfsURL = item.tfsURL;
		this.tfsItemType = item.tfsItemType;
		this.tfsItemTypeIcon = item.tfsItemTypeIcon;
		this.tfsProject = item.tfsProject;
		this.tfsProjectId = item.tfsProjectId;
		this.tfsLinkTypes = item.tfsLinkTypes;
		this.tfsFilter = item.tfsFilter;
		this.tfsFieldMap = item.tfsFieldMap;
		this.tfsAreaPath = item.tfsAreaPath;
		this.tfsIterationPath = item.tfsIterationPath;
		this.setOriginItemId(item.getOriginItemId());
		if (isValid(item.status))
			this.status = new Status(item.status.getId(), item.status.getTitle(), item.status.getColor(), item.status.getCategory());
		// The parent stays id-only apart from its Jira id and issue type, where the plain copy
		// keeps the parent's flag instead.
		if ( isValid( item.parent ) ) {
			this.parent = new Item(item.parent.getId());
			this.parent.setJiraId(item.parent.getJiraId());
			this.parent.setIssueType(item.parent.getIssueType());
		}
		this.subItemEstimate=item.subItemEstimate;
		this.jiraId = item.jiraId;
		this.jiraKey = item.jiraKey;
		this.jiraFilter = item.jiraFilter;
		this.itemLinks = item.itemLinks;
		
		if ( isValid( item.itemLinks ) ) {
			this.itemLinks = new ArrayList<ItemLink>();
			for(ItemLink itemLink: item.itemLinks) {
				if(isValid(itemLink)) {
					this.itemLinks.add(itemLink);
				}
			}
		}
		// Unlike the plain copy, dependencies go into a new list with invalid entries dropped, so
		// the two items don't share one list.
		if(isValid(item.jiraDependencies)) {
			this.jiraDependencies = new ArrayList<ItemJiraDependency>();
			for(ItemJiraDependency dependency: item.jiraDependencies) {
				if(isValid(dependency))
				this.jiraDependencies.add(dependency);
			}
		}
		this.jiraIssueTypeId = item.jiraIssueTypeId;
		this.errorInAlmSync = item.errorInAlmSync;
		this.almWarning = item.almWarning;
		this.externalReferenceURL = item.externalReferenceURL;
		// create copy of teamContainers
		if (isValid(item.teamContainers)) {
			this.teamContainers = new ArrayList<>();
			item.teamContainers.forEach(tc -> {
				if (isValid(tc) && isValid(tc.getId()) && isValid(tc.getTeam()) && isValid(tc.getTeam().getId()) && isValid(tc.getContainer()) && isValid(tc.getContainer().getId())) {
					TeamContainer ntc = new TeamContainer(tc.getId(), 
							new Team(tc.getTeam().getId(), tc.getTeam().getTitle(), tc.getTeam().getColor(), tc.getTeam().getOriginItemId(),tc.getTeam().getDuplicateOfId()),
							new Container(tc.getContainer().getId(), tc.getContainer().getTitle(), tc.getContainer().getSequence(), tc.getContainer().getOriginItemId(),tc.getContainer().getDuplicateOfId()),
							tc.getSequence(), tc.getOriginItemId(), tc.getDuplicateOfId());
					// Labels are not constructor arguments, so they are set here by setter,
					// together with the team color.
					ntc.getTeam().setColor(tc.getTeam().getColor());
					ntc.getTeam().setLabel(tc.getTeam().getLabel());
					ntc.getContainer().setLabel(tc.getContainer().getLabel());
					this.teamContainers.add(ntc);
				}
			});
		}
		if (isValid(this.isEnabler)) {
			this.isEnabler = item.isEnabler;
		}
		if (isValid(item.issueType)) {
			this.issueType = item.issueType;
		}
		this.deletedInJira =item.deletedInJira;
		// Each board becomes a new SessionBoard with the same id and a new Session holding only id
		// and title. Every board must have a session, because getSession() is dereferenced without
		// a check.
		if(isValid(item.sessionBoards)) {
			sessionBoards = new ArrayList<>();
			for (SessionBoard sb:item.sessionBoards) {
				SessionBoard sbCopy = new SessionBoard(sb.id);
				Session s = new Session();
				s.setId(sb.getSession().getId());
				s.setTitle(sb.getSession().getTitle());
				// Only report copies get the parent and child item types, which valueByKey uses
				// for the issueType column, along with the flag settings, ALM configuration and
				// dependency prefix.
				if(isReport) {
					s.setParentItem(sb.getSession().getParentItem());
					s.setChildItem(sb.getSession().getChildItem());
					s.setJiraFlaggedFieldEnabled(sb.getSession().getJiraFlaggedFieldEnabled());
					s.setKendisFlaggedFieldEnabled(sb.getSession().getKendisFlaggedFieldEnabled());
					s.setAlmEnabled(sb.getSession().getAlmEnabled());
					s.setAlmConfigurations(sb.getSession().getAlmConfigurations());
					s.setDependencyPrefix(sb.getSession().getDependencyPrefix());
				}
				sbCopy.setSession(s);
				sessionBoards.add(sbCopy);
			}
		}
		// Only this constructor copies the audit fields; the plain copy leaves them unset.
		this.createdBy = item.createdBy;
		this.createdOn = item.createdOn;
		this.updatedBy = item.updatedBy;
		this.updatedOn = item.updatedOn;
	}
	
	/**
	 * Builds an item from a raw MongoDB document when the caller has already resolved the
	 * referenced documents. Status, issue type, parent, link lists, team containers and link types
	 * are stored as given, not copied. Each scalar is cast straight from the document, so a stored
	 * value of another type throws ClassCastException. A missing key assigns null, which
	 * overwrites defaults such as storyPoints 0.0.
	 */
	public Item (DBObject itemVo, Status status, IssueType issueType, Item parent, ArrayList<ItemLink> ssItemLinks, ArrayList<ItemLink> stItemLinks, ArrayList<ItemJiraDependency> almLinks, ArrayList<ItemJiraDependency> almSolLinks, ArrayList<TeamContainer> teamContainers, ArrayList<JiraIssueLinkType> jiraLinkTypes) {
		// String.valueOf turns an ObjectId into its hex text and a missing _id into the text
		// "null".
		super(String.valueOf(itemVo.get("_id"))); 
		this.kendisKey =(String)itemVo.get("kendisKey");
		this.title = (String)itemVo.get("title");
		this.description = (String)itemVo.get("description");
		this.type = (String)itemVo.get("type");
		this.storyPoints = (Double)itemVo.get("storyPoints");
		this.dueDate = (Date)itemVo.get("dueDate");
		this.startDate = (Date)itemVo.get("startDate");
		this.endDate = (Date)itemVo.get("endDate");
		this.sequence = (Double)itemVo.get("sequence");
		this.backlogSequence = (Double)itemVo.get("backlogSequence");
		this.flagged = (Boolean)itemVo.get("flagged");
		this.setOriginItemId((String)itemVo.get("originItemId"));
		this.setDuplicateOfId((String)itemVo.get("duplicateOfId"));
		this.status = status;
		this.parent = parent;
		this.almId = (String) itemVo.get("almId"); 
		this.tfsId = (String) itemVo.get("tfsId");
		this.tfsApiURL = (String) itemVo.get("tfsApiURL");
		this.tfsURL = (String) itemVo.get("tfsURL");
		this.jiraURL = (String) itemVo.get("jiraURL");
		this.tfsItemType = (String) itemVo.get("tfsItemType");
		this.tfsItemTypeIcon = (String) itemVo.get("tfsItemTypeIcon");
		this.tfsProject = (String) itemVo.get("tfsProject");
		this.tfsProjectId = (String) itemVo.get("tfsProjectId");
		this.tfsFilter = (String) itemVo.get("tfsFilter");
		this.tfsAreaPath = (String) itemVo.get("tfsAreaPath");
		this.tfsIterationPath = (String) itemVo.get("tfsIterationPath");
		// Each stored link type is turned into text with toString; a list that fails isValid
		// leaves tfsLinkTypes null.
		BasicDBList _tfsLinkTypes = (BasicDBList)itemVo.get("tfsLinkTypes");
		if (isValid(_tfsLinkTypes)) {
			List<String> tfsLinkTypes = new ArrayList<>();
			for (Object value : _tfsLinkTypes){
				tfsLinkTypes.add(value.toString());
			}
			this.tfsLinkTypes = tfsLinkTypes;
		}		
		// Each element that passes isValid must be a DBObject and is wrapped as an
		// ItemJiraFieldMap; the order of the stored list is kept.
		if (itemVo.get("tfsFieldMap") != null){
			BasicDBList _tfsFieldMap = (BasicDBList) itemVo.get("tfsFieldMap");
			ArrayList<ItemJiraFieldMap> tfsFieldMap = new ArrayList<>();
			for (int i = 0; i < _tfsFieldMap.size(); i++){
				if (isValid(_tfsFieldMap.get(i))){
					DBObject obj = (DBObject) _tfsFieldMap.get(i);
					tfsFieldMap.add(new ItemJiraFieldMap(obj));
				}
			}
			this.tfsFieldMap = tfsFieldMap;
		}
		// The nested document itself becomes the map, with no copy, so writes through
		// tfsFieldByKey go into this DBObject.
		if (itemVo.get("tfsFieldByKey") != null){
			DBObject _tfsFieldByKey = (DBObject) itemVo.get("tfsFieldByKey");
			this.tfsFieldByKey = (Map<String, Object>) _tfsFieldByKey;
		}		
		if (itemVo.get("jiraFieldTextByKey") != null){
			DBObject _jiraFieldTextByKey = (DBObject) itemVo.get("jiraFieldTextByKey");
			this.jiraFieldTextByKey = (Map<String, String>) _jiraFieldTextByKey;
		}	
		
		this.subItemEstimate=(Double)itemVo.get("subItemEstimate");
		this.jiraId = (String)itemVo.get("jiraId");
		this.jiraKey = (String)itemVo.get("jiraKey");
		this.jiraFilter = (String)itemVo.get("jiraFilter");			
		this.jiraProjectKey =(String)itemVo.get("jiraProjectKey");
		this.almRevision =(String)itemVo.get("almRevision");
		// ssItemLinks fills solutionSourceItemLinks while stItemLinks fills itemLinks; both are
		// stored as passed, null included.
		this.solutionSourceItemLinks = ssItemLinks;
		this.itemLinks = stItemLinks;
		this.jiraDependencies=almLinks;
		this.solutionAlmDependencies=almSolLinks;
		this.jiraIssueTypeId= (String)itemVo.get("jiraIssueTypeId");
		this.errorInAlmSync =(Boolean)itemVo.get("errorInAlmSync");
		this.almWarning =(Boolean)itemVo.get("almWarning");
		this.externalReferenceURL = (String)itemVo.get("externalReferenceURL");		
		this.score = (Double)itemVo.get("score");
		this.almScoreField = (Double)itemVo.get("almScoreField");
		this.scoreParams = (Map)itemVo.get("scoreParams");
		this.teamContainers=teamContainers;
		// isEnabler keeps its FALSE default unless the document holds a value that passes isValid.
		Object isEnabler=itemVo.get("isEnabler");
		 if(isValid(isEnabler)){
	        	this.isEnabler=(Boolean)isEnabler;
	        }
		this.issueType=issueType;
		this.deletedInJira = (Boolean)itemVo.get("deletedInJira");
		// Link types replace the null default only when the passed list is valid.
		if(isValid(jiraLinkTypes)){
			this.linkTypes=jiraLinkTypes;
		}	
		this.createdBy = (String)itemVo.get("createdBy");
		this.createdOn = (Date)itemVo.get("createdOn");
		this.updatedBy = (String)itemVo.get("updatedBy");
		this.updatedOn = (Date)itemVo.get("updatedOn");	
		if (isValid(itemVo.get("fields"))) {
			this.setFields((Map)itemVo.get("fields"));
		}
	}
	
	/**
	 * Single-board variant with the same casting rules as the constructor above. It also reads
	 * kendisId, jiraFieldByKey and fields, and attaches a trimmed copy of the given session board
	 * with its score card. It leaves the solution link lists and almId unset.
	 */
	public Item (DBObject itemVo, SessionBoard sessionBoard, Status status, IssueType issueType, Item parent,ArrayList<ItemLink> itemLinks, ArrayList<ItemJiraDependency> jiraLinks,ArrayList<TeamContainer> teamContainers, ArrayList<JiraIssueLinkType> jiraLinkTypes) {
		super(String.valueOf(itemVo.get("_id"))); 
		this.kendisKey =(String)itemVo.get("kendisKey");
		this.kendisId =(String)itemVo.get("kendisId");
		this.title = (String)itemVo.get("title");
		this.description = (String)itemVo.get("description");
		this.type = (String)itemVo.get("type");
		this.storyPoints = (Double)itemVo.get("storyPoints");
		this.dueDate = (Date)itemVo.get("dueDate");
		this.startDate = (Date)itemVo.get("startDate");
		this.endDate = (Date)itemVo.get("endDate");
		this.sequence = (Double)itemVo.get("sequence");
		this.backlogSequence = (Double)itemVo.get("backlogSequence");
		this.flagged = (Boolean)itemVo.get("flagged");
		this.setOriginItemId((String)itemVo.get("originItemId"));
		this.setDuplicateOfId((String)itemVo.get("duplicateOfId"));
		this.status = status;
		this.parent = parent;
		this.tfsId = (String)itemVo.get("tfsId");
		this.tfsApiURL = (String)itemVo.get("tfsApiURL");
		this.tfsURL = (String) itemVo.get("tfsURL");
		this.tfsItemType = (String) itemVo.get("tfsItemType");
		this.tfsItemTypeIcon = (String) itemVo.get("tfsItemTypeIcon");
		this.tfsProject = (String) itemVo.get("tfsProject");
		this.tfsProjectId = (String) itemVo.get("tfsProjectId");
		this.tfsFilter = (String) itemVo.get("tfsFilter");
		this.tfsAreaPath = (String) itemVo.get("tfsAreaPath");
		this.tfsIterationPath = (String) itemVo.get("tfsIterationPath");

		this.score =(Double)itemVo.get("score");
		this.almScoreField =(Double)itemVo.get("almScoreField");
		this.scoreParams =(Map)itemVo.get("scoreParams");
		this.almRevision = (String)itemVo.get("almRevision");
		
		BasicDBList _tfsLinkTypes = (BasicDBList)itemVo.get("tfsLinkTypes");
		if (isValid(_tfsLinkTypes)) {
			List<String> tfsLinkTypes = new ArrayList<>();
			for (Object value : _tfsLinkTypes){
				tfsLinkTypes.add(value.toString());
			}
			this.tfsLinkTypes = tfsLinkTypes;
		}		
		if(itemVo.get ("tfsFieldMap") != null){
			BasicDBList _tfsFieldMap = (BasicDBList) itemVo.get("tfsFieldMap");
			ArrayList<ItemJiraFieldMap> tfsFieldMap = new ArrayList<>();
			for(int i = 0; i < _tfsFieldMap.size(); i++){
				if(isValid (_tfsFieldMap.get(i))){
					DBObject obj = (DBObject) _tfsFieldMap.get(i);
					tfsFieldMap.add(new ItemJiraFieldMap(obj));
				}
			}
			this.tfsFieldMap = tfsFieldMap;
		}
		if (itemVo.get("tfsFieldByKey") != null){
			DBObject _tfsFieldByKey = (DBObject) itemVo.get("tfsFieldByKey");
			this.tfsFieldByKey = (Map<String, Object>) _tfsFieldByKey;
		}	
		// The stored jiraFieldByKey document is used as the map itself, which is the shape
		// simplifyCustomValues later walks.
		if (itemVo.get("jiraFieldByKey") != null){
			DBObject _tfsFieldByKey = (DBObject) itemVo.get("jiraFieldByKey");
			this.jiraFieldByKey = (Map<String, Object>) _tfsFieldByKey;
		}	
		if (itemVo.get("fields") != null){
			this.setFields((Map)itemVo.get("fields"));
		}	
		
		this.subItemEstimate=(Double)itemVo.get("subItemEstimate");
		this.jiraId = (String)itemVo.get("jiraId");
		this.jiraKey = (String)itemVo.get("jiraKey");
		this.jiraFilter = (String)itemVo.get("jiraFilter");			
		this.jiraURL = (String)itemVo.get("jiraURL");
		this.jiraProjectKey =(String)itemVo.get("jiraProjectKey");			
		// Link lists that fail isValid leave itemLinks and jiraDependencies null rather than
		// replacing them.
		if(isValid(itemLinks)) this.itemLinks = itemLinks;
		if(isValid(jiraLinks)) this.jiraDependencies=jiraLinks;
		this.jiraIssueTypeId= (String)itemVo.get("jiraIssueTypeId");
		this.errorInAlmSync =(Boolean)itemVo.get("errorInAlmSync");
		this.almWarning =(Boolean)itemVo.get("almWarning");
		this.externalReferenceURL = (String)itemVo.get("externalReferenceURL");
		this.teamContainers = teamContainers;
		Object isEnabler = itemVo.get("isEnabler");
		 if(isValid(isEnabler)){
			 this.isEnabler=(Boolean)isEnabler;
	        }		
		this.issueType=issueType;
		this.deletedInJira = (Boolean)itemVo.get("deletedInJira");		
		// The board copy keeps the session's id, title, parent and child item types, flag settings
		// and score card, but not its ALM settings or dependency prefix.
		if(isValid(sessionBoard)) {
			sessionBoards = new ArrayList<>();
			SessionBoard sbCopy = new SessionBoard(sessionBoard.getId());
			Session s = new Session();
			s.setId(sessionBoard.getSession().getId());
			s.setTitle( sessionBoard.getSession().getTitle());
			s.setParentItem(sessionBoard.getSession().getParentItem());
			s.setChildItem(sessionBoard.getSession().getChildItem());
			s.setJiraFlaggedFieldEnabled(sessionBoard.getSession().getJiraFlaggedFieldEnabled());
			s.setKendisFlaggedFieldEnabled(sessionBoard.getSession().getKendisFlaggedFieldEnabled());
			s.setScoreCard(sessionBoard.getSession().getScoreCard());
			sbCopy.setSession(s);
			sessionBoards.add(sbCopy);
		}
		
		if(isValid(jiraLinkTypes)){
			this.linkTypes=jiraLinkTypes;
		}				
		this.createdBy = (String)itemVo.get("createdBy");
		this.createdOn = (Date)itemVo.get("createdOn");
		this.updatedBy = (String)itemVo.get("updatedBy");
		this.updatedOn = (Date)itemVo.get("updatedOn");	
		this.startDate = (Date)itemVo.get("startDate");
		this.endDate = (Date)itemVo.get("endDate");
		
	}

	/**
	 * Builds a light item from explicit values, as copyWithoutTC does. Status keeps only id and
	 * title, and parent only its id. Team containers get new TeamContainer wrappers that share the
	 * original Team and Container objects, unlike the copy constructors, which rebuild them.
	 */
	public Item(String id, String title,String description, String type, 
			Double storyPoints,	Date dueDate, Date startDate, Date endDate, 
			Double sequence, Status status, Boolean flagged, Item parent, 
			String jiraId,String jiraKey,String tfsId, 
			List<ItemLink> itemLinks, List<TeamContainer> teamContainers, Boolean isEnabler) {
		super(id);
		this.title = title;		
		this.description = description;		
		this.type = type;		
		this.storyPoints = storyPoints;		
		this.dueDate = dueDate;		
		this.startDate = startDate;
		this.endDate = endDate;
		this.sequence = sequence;		
		this.flagged = flagged;
		if (isValid(status))
			this.status = new Status(status.getId(), status.getTitle());	
		if (isValid(parent))
			this.parent = new Item(parent.getId());		
		this.jiraId = jiraId;
		this.jiraKey = jiraKey;
		this.tfsId = tfsId;
		this.itemLinks = itemLinks;		
		if (isValid(teamContainers)) {
			this.teamContainers = new ArrayList<TeamContainer>();
			teamContainers.forEach( tc -> {
				TeamContainer ntc = new TeamContainer(tc.getId(), tc.getTeam(),tc.getContainer(),tc.getSequence(),tc.getOriginItemId(),tc.getDuplicateOfId()); 
				this.teamContainers.add(ntc);
			});
		}
		if (isValid(isEnabler))
			this.isEnabler = isEnabler;
	}
	
	/**
	 * Returns a new item built from itemVo alone; this item's own state is never read. TFS fields,
	 * text, type, story points, due date and both sequences are always copied.
	 */
	public Item getParent(Item itemVo, boolean lazyFetch){
		Item parent = new Item();
		parent.setId(itemVo.getId());
		parent.setTitle(itemVo.getTitle());
		parent.setTfsId(itemVo.getTfsId());
		parent.setTfsApiURL(itemVo.getTfsApiURL());
		parent.setTfsURL(itemVo.getTfsURL());
		parent.setTfsItemType(itemVo.getTfsItemType());
		parent.setTfsProject(itemVo.getTfsProject());
		parent.setTfsProjectId(itemVo.getTfsProjectId());
		parent.setTfsLinkTypes(itemVo.getTfsLinkTypes());
		parent.setTfsFilter(itemVo.getTfsFilter());
		parent.setTfsFieldMap(itemVo.getTfsFieldMap());
		parent.setTfsAreaPath(itemVo.getTfsAreaPath());
		parent.setTfsIterationPath(itemVo.getTfsIterationPath());
		parent.setAlmRevision(itemVo.getAlmRevision());
		parent.setOriginItemId(itemVo.getOriginItemId());
		parent.setTfsFieldByKey(itemVo.getTfsFieldByKey());
		parent.setKendisKey(itemVo.getKendisKey());
		parent.setDescription(itemVo.getDescription());
		parent.setType(itemVo.getType());
		parent.setStoryPoints(itemVo.getStoryPoints());
		parent.setDueDate(itemVo.getDueDate());
		parent.setSequence(itemVo.getSequence());
		parent.setBacklogSequence(itemVo.getBacklogSequence());
		// Without lazyFetch the result has none of these fields, including status, Jira ids and
		// team containers. With it they are copied in the same trimmed form as the Item(Item)
		// constructor, except that dependencies are shared.
		if(lazyFetch){
			if(isValid(itemVo.getStatus()))
				parent.setStatus(new Status(itemVo.getStatus().getId(), itemVo.getStatus().getTitle(), itemVo.getStatus().getColor(), itemVo.getStatus().getCategory()));
			if(isValid(itemVo.getParent())) {
				parent.setParent(new Item(itemVo.getParent().getId()));
				parent.getParent().setFlagged(itemVo.getParent().getFlagged());
			}
			if(isValid(itemVo.getLinkTypes())) {
				parent.setLinkTypes(new ArrayList<JiraIssueLinkType>());
				for (JiraIssueLinkType linkType:itemVo.getLinkTypes()) {
					if (isValid(linkType)) {
						parent.getLinkTypes().add(linkType);
					}
				}
			}
			parent.setSubItemEstimate(itemVo.getSubItemEstimate());
			parent.setJiraId(itemVo.getJiraId());
			parent.setJiraKey(itemVo.getJiraKey());
			parent.setJiraFilter(itemVo.getJiraFilter());
			parent.setFlagged(itemVo.getFlagged());
			if (isValid(itemVo.getItemLinks())) {
				parent.setItemLinks(new ArrayList<ItemLink>());
				for(ItemLink itemLink:itemVo.getItemLinks()) {
					if(isValid(itemLink))
						parent.getItemLinks().add(itemLink);
				}
			}
			if(isValid(itemVo.getJiraDependencies())) {
				parent.setJiraDependencies(itemVo.getJiraDependencies());
			}				
			parent.setJiraIssueTypeId(itemVo.getJiraIssueTypeId());
			parent.setErrorInAlmSync(itemVo.getErrorInAlmSync());
			parent.setAlmWarning(itemVo.getAlmWarning());
			parent.setAlmErrorMessage(itemVo.getAlmErrorMessage());
			parent.setExternalReferenceURL(itemVo.getExternalReferenceURL());
			if (isValid(itemVo.getTeamContainers())) {
				parent.setTeamContainers(new ArrayList<TeamContainer>());
				itemVo.getTeamContainers().forEach(tc -> {
					if (isValid(tc) && isValid(tc.getId()) && isValid(tc.getTeam()) && isValid(tc.getTeam().getId()) && isValid(tc.getContainer()) && isValid(tc.getContainer().getId())) {
						TeamContainer ntc = new TeamContainer(tc.getId(), 
								new Team(tc.getTeam().getId(), tc.getTeam().getTitle(), tc.getTeam().getColor(), tc.getTeam().getOriginItemId(),tc.getTeam().getDuplicateOfId()),
								new Container(tc.getContainer().getId(), tc.getContainer().getTitle(), tc.getContainer().getSequence(), tc.getContainer().getOriginItemId(),tc.getContainer().getDuplicateOfId()),
								tc.getSequence(), tc.getOriginItemId(), tc.getDuplicateOfId());
						parent.getTeamContainers().add(ntc);
					}
				});
			}					
			if(isValid(itemVo.getIsEnabler())) {
				parent.setIsEnabler(itemVo.getIsEnabler());
			}
			if (isValid(itemVo.getIssueType())) {
				parent.setIssueType(itemVo.getIssueType());
			}
			parent.setDeletedInJira(itemVo.isDeletedInJira());
		}
		
		return parent;
	}
	
	/**
	 * Creates fields on first use, then writes the key under externalKey and the current
	 * externalReferenceURL under externalLink. The URL is copied at call time, so
	 * externalReferenceURL should be set first.
	 */
	public void assignKey(String key) {
		if (getFields() == null){
			setFields(new HashMap<>());
		}
		getFields().put("externalKey", key);
		getFields().put("externalLink", getExternalReferenceURL());
	}
		
	/**
	 * Picks the first id present, Jira before TFS before the item's own id: with jiraId null and
	 * tfsId "123" it returns "123". Only null counts as absent, so an empty jiraId still wins.
	 */
	public String plainId() {		
		return (jiraId != null)?jiraId:((tfsId != null)?tfsId:id);
	}

	public Item getParent() {
		return parent;
	}

	public void setParent(Item parent) {
		this.parent = parent;
	}

	public List<TeamContainer> getTeamContainers() {
		return teamContainers;
	}

	public void setTeamContainers(List<TeamContainer> teamContainers) {
		this.teamContainers = teamContainers;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public List<SessionBoard> getSessionBoards() {
		return sessionBoards;
	}

	public void setSessionBoards(List<SessionBoard> sessionBoards) {
		this.sessionBoards = sessionBoards;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Double getStoryPoints() {
		return storyPoints;
	}

	public void setStoryPoints(Double storyPoints) {
		this.storyPoints = storyPoints;
	}

	public String getStoryPointsValue() {
		return storyPointsValue;
	}

	public void setStoryPointsValue(String storyPointsValue) {
		this.storyPointsValue = storyPointsValue;
	}

	public Double getSequence() {
		return sequence;
	}

	public void setSequence(Double sequence) {
		this.sequence = sequence;
	}

	/**
	 * List.remove(null) removes only the first null entry, so this read changes the stored list,
	 * and a list with two nulls still holds one after the call.
	 */
	public List<ItemLink> getItemLinks() {
		if(isValid(itemLinks)) itemLinks.remove(null);
		return itemLinks;
	}

	public void setItemLinks(List<ItemLink> itemLinks) {
		this.itemLinks = itemLinks;
	}

	public String getJiraId() {
		return jiraId;
	}

	public void setJiraId(String jiraId) {
		this.jiraId = jiraId;
	}

	public String getJiraKey() {
		return jiraKey;
	}

	public void setJiraKey(String jiraKey) {
		this.jiraKey = jiraKey;
	}

	public String getJiraURL() {
		return jiraURL;
	}

	public void setJiraURL(String jiraURL) {
		this.jiraURL = jiraURL;
	}

	/**
	 * Prints only the non-null fields from a fixed set, each followed by ", " except description.
	 * The parent prints through its own toString, so every ancestor present in memory is printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Item [");
		if (jiraProjectKey != null) {
			builder.append("jiraProjectKey=");
			builder.append(jiraProjectKey);
			builder.append(", ");
		}
		if (jiraKey != null) {
			builder.append("jiraKey=");
			builder.append(jiraKey);
			builder.append(", ");
		}
		if (jiraId != null) {
			builder.append("jiraId=");
			builder.append(jiraId);
			builder.append(", ");
		}
		if (type != null) {
			builder.append("type=");
			builder.append(type);
			builder.append(", ");
		}
		if (id != null) {
			builder.append("ID=");
			builder.append(id);
			builder.append(", ");
		}
		if (title != null) {
			builder.append("title=");
			builder.append(title);
			builder.append(", ");
		}
		if (storyPoints != null) {
			builder.append("storyPoints=");
			builder.append(storyPoints);
			builder.append(", ");
		}
		if (dueDate != null) {
			builder.append("dueDate=");
			builder.append(dueDate);
			builder.append(", ");
		}
		if (sequence != null) {
			builder.append("sequence=");
			builder.append(sequence);
			builder.append(", ");
		}
		
		if (getMetaMap() != null) {
			builder.append("metaMap=");
			builder.append(getMetaMap());
			builder.append(", ");
		}
		if (parent != null) {
			builder.append("parent=");
			builder.append(parent);
			builder.append(", ");
		}
		if (sessionBoards != null) {
			builder.append("sessionBoards=");
			builder.append(sessionBoards);
			builder.append(", ");
		}
		if (teamContainers != null) {
			builder.append("teamContainers=");
			builder.append(teamContainers);
			builder.append(", ");
		}
		if (description != null) {
			builder.append("description=");
			builder.append(description);
		}
		builder.append("]");
		return builder.toString();
	}
	
	public HashMap<String, Object> getJiraItemJson() {
		return jiraItemJson;
	}

	public void setJiraItemJson(HashMap<String, Object> jiraItemJson) {
		this.jiraItemJson = jiraItemJson;
	}

	public List<ItemLinkVO> getItemLinksVO() {
		return itemLinksVO;
	}

	public void setItemLinksVO(List<ItemLinkVO> linkedItems) {
		this.itemLinksVO = linkedItems;
	}

	public Map<String, Object> getStates() {
		return states;
	}

	public void setStates(Map<String, Object> states) {
		this.states = states;
	}

	public Boolean getIsEnabler() {
		return isEnabler;
	}

	public void setIsEnabler(Boolean isEnabler) {
		this.isEnabler = isEnabler;
	}

	/**
	 * Two items are equal when their ids match or when either id is null, so any two unsaved items
	 * of exactly the same class compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Item other = (Item) obj;
		if (getId() != null && other.getId() != null && !getId().equals(other.getId())) {
			return false;
		}
		return true;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getJiraIssueTypeId() {
		return jiraIssueTypeId;
	}

	public void setJiraIssueTypeId(String jiraIssueTypeId) {
		this.jiraIssueTypeId = jiraIssueTypeId;
	}

	public Boolean getErrorInAlmSync() {
		return errorInAlmSync;
	}

	public void setErrorInAlmSync(Boolean errorInAlmSync) {
		this.errorInAlmSync = errorInAlmSync;
	}

	public String getAlmErrorMessage() {
		return almErrorMessage;
	}

	public void setAlmErrorMessage(String almErrorMessage) {
		this.almErrorMessage = almErrorMessage;
	}

	public String getJiraProjectKey() {
		return jiraProjectKey;
	}

	public void setJiraProjectKey(String jiraProjectKey) {
		this.jiraProjectKey = jiraProjectKey;
	}

	public Double getSubItemEstimate() {
		return subItemEstimate;
	}

	public void setSubItemEstimate(Double subItemEstimate) {
		this.subItemEstimate = subItemEstimate;
	}

	public Boolean getAlmWarning() {
		return almWarning;
	}

	public void setAlmWarning(Boolean almWarning) {
		this.almWarning = almWarning;
	}

	public Double getBacklogSequence() {
		return backlogSequence;
	}

	public void setBacklogSequence(Double backlogSequence) {
		this.backlogSequence = backlogSequence;
	}

	public JiraIssueLinkType getLinkType() {
		return linkType;
	}

	public void setLinkType(JiraIssueLinkType linkType) {
		this.linkType = linkType;
	}
	public String getCompositeJiraKey() {
		return compositeJiraKey;
	}

	public void setCompositeJiraKey(String compositeJiraKey) {
		this.compositeJiraKey = compositeJiraKey;
	}

	public String getCompositeJiraId() {
		return compositeJiraId;
	}

	public void setCompositeJiraId(String compositeJiraId) {
		this.compositeJiraId = compositeJiraId;
	}

	/**
	 * First session board id, parent id and Jira id joined by "-" ("b1-p1-42"), or "b1-42" without
	 * a parent; null without a session board or Jira id.
	 */
	public String genCompositeJiraId() {
		if (!isValid(sessionBoards) || !isValid(sessionBoards.get(0)) || !isValid(jiraId)) {
			return null;
		}
		if (isValid(parent) && isValid(parent.getId())) {
			return sessionBoards.get(0).getId() + "-" + parent.getId() + "-" + jiraId;
		}
		return sessionBoards.get(0).getId() + "-" + jiraId;
	}

	public Date getLastChildCheck() {
		return lastChildCheck;
	}

	public void setLastChildCheck(Date lastChildCheck) {
		this.lastChildCheck = lastChildCheck;
	}

	public String getGeneratedId() {
		return generatedId;
	}

	public void setGeneratedId(String generatedId) {
		this.generatedId = generatedId;
	}

	public String getNextStateId() {
		return nextStateId;
	}

	public void setNextStateId(String nextStateId) {
		this.nextStateId = nextStateId;
	}

	/**
	 * Transient, so it is false again after the item is read back; fillFromJira sets it to true.
	 */
	public boolean isSuspendActivity() {
		return suspendActivity;
	}

	public void setSuspendActivity(boolean suspendActivity) {
		this.suspendActivity = suspendActivity;
	}

	public boolean isSuspendPush() {
		return suspendPush;
	}

	public void setSuspendPush(boolean suspendPush) {
		this.suspendPush = suspendPush;
	}

	public JiraIssueType getJiraIssueType() {
		return jiraIssueType;
	}

	public void setJiraIssueType(JiraIssueType jiraIssueType) {
		this.jiraIssueType = jiraIssueType;
	}

	public String getJiraFilter() {
		return jiraFilter;
	}

	public void setJiraFilter(String jiraFilter) {
		this.jiraFilter = jiraFilter;
	}

	public HashMap<String, Object> getMapJiraFields() {
		return mapJiraFields;
	}

	public void setMapJiraFields(HashMap<String, Object> mapJiraFields) {
		this.mapJiraFields = mapJiraFields;
	}

	public boolean isDeletedInJira() {
		return deletedInJira;
	}

	public void setDeletedInJira(boolean isDeletedInJira) {
		this.deletedInJira = isDeletedInJira;
	}

	public String getOldJiraKey() {
		return oldJiraKey;
	}

	public void setOldJiraKey(String oldJiraKey) {
		this.oldJiraKey = oldJiraKey;
	}

	public IssueType getIssueType() {
		return issueType;
	}

	public void setIssueType(IssueType issueType) {
		this.issueType = issueType;
	}

	public List<JiraIssueLinkType> getLinkTypes() {
		return linkTypes;
	}

	public void setLinkTypes(List<JiraIssueLinkType> linkTypes) {
		this.linkTypes = linkTypes;
	}

	public Map<String, List<JiraIssueLinkType>> getLinkTypesByKey() {
		return linkTypesByKey;
	}

	public void setLinkTypesByKey(Map<String, List<JiraIssueLinkType>> linkTypesByKey) {
		this.linkTypesByKey = linkTypesByKey;
	}

	public String getWebHookActivityBy() {
		return webHookActivityBy;
	}

	public void setWebHookActivityBy(String webHookActivityBy) {
		this.webHookActivityBy = webHookActivityBy;
	}

	public Long getWebhookSequence() {
		return webhookSequence;
	}

	public void setWebhookSequence(Long webhookSequence) {
		this.webhookSequence = webhookSequence;
	}

	public List<ItemJiraFieldMap> getJiraFieldMap() {
		return jiraFieldMap;
	}

	public void setJiraFieldMap(List<ItemJiraFieldMap> jiraFieldMap) {
		this.jiraFieldMap = jiraFieldMap;
	}

	public Map<String, Object> getJiraFieldByKey() {
		return jiraFieldByKey;
	}

	public void setJiraFieldByKey(Map<String, Object> jiraFieldByKey) {
		this.jiraFieldByKey = jiraFieldByKey;
	}

	public Map<String, String> getJiraFieldTextByKey() {
		return jiraFieldTextByKey;
	}

	public void setJiraFieldTextByKey(Map<String, String> jiraFieldTextByKey) {
		this.jiraFieldTextByKey = jiraFieldTextByKey;
	}

	public boolean isSyncStoryPoints() {
		return syncStoryPoints;
	}

	public void setSyncStoryPoints(boolean syncStoryPoints) {
		this.syncStoryPoints = syncStoryPoints;
	}

	public boolean isSyncDueDate() {
		return syncDueDate;
	}

	public void setSyncDueDate(boolean syncDueDate) {
		this.syncDueDate = syncDueDate;
	}

	public String getExternalReferenceURL() {
		return externalReferenceURL;
	}

	public void setExternalReferenceURL(String externalReferenceURL) {
		this.externalReferenceURL = externalReferenceURL;
	}

	public HashMap<String, Boolean> getIssueTypes() {
		return issueTypes;
	}

	public void setIssueTypes(HashMap<String, Boolean> issueTypes) {
		this.issueTypes = issueTypes;
	}

	/**
	 * Takes the first existing team container's team id, looks it up in
	 * syncUtils.syncMappersByTeamId to get positions in syncUtils.syncMapper, and checks each
	 * mapper at those positions. It returns true when one of them has the same team and container
	 * ids and a sprint with a Jira id, and in that case this item's team containers are replaced
	 * by an empty list. In every other case the containers are left as they are and the result is
	 * false.
	 */
	public boolean isNewMappingAppliedOnItem(List<TeamContainer> subItemExistingTCs, ResyncParamsVO syncUtils) {
		boolean newSubItemMappingApplied=false;
		boolean ifCellHasJiraSprint=false;
		if(PropertyValidator.isValid(subItemExistingTCs)) {
			TeamContainer usTC=subItemExistingTCs.get(0);
				if(syncUtils.syncMappersByTeamId!=null&&PropertyValidator.isValid(usTC)&&PropertyValidator.isValid(usTC.getTeam())&&PropertyValidator.isValid(usTC.getContainer())&&PropertyValidator.isValid(usTC.getTeam().getId())&&PropertyValidator.isValid(usTC.getContainer().getId())) {
					List<Integer> indexes=syncUtils.syncMappersByTeamId.get(usTC.getTeam().getId());
					if(PropertyValidator.isValid(indexes)) {
					for (Integer index:indexes) {
						// Every index from syncMappersByTeamId must be a valid position in
						// syncMapper, because get is called without a range check.
						ItemSyncMapper x=syncUtils.syncMapper.get(index);
							if(PropertyValidator.isValid(x.getTeam())&&PropertyValidator.isValid(x.getContainer())
								&&PropertyValidator.isValid(x.getTeam().getId()) && PropertyValidator.isValid(x.getContainer().getId())
								&&usTC.getTeam().getId().equals(x.getTeam().getId())
								&&usTC.getContainer().getId().equals(x.getContainer().getId())
								&&PropertyValidator.isValid(x.getSprint())&&PropertyValidator.isValid(x.getSprint().getJiraId())) {
										setTeamContainers(new ArrayList<TeamContainer>());
										newSubItemMappingApplied=true;
										ifCellHasJiraSprint=true;
										break;
								}
						}
						if(ifCellHasJiraSprint) {
							setTeamContainers(new ArrayList<TeamContainer>());
							newSubItemMappingApplied=true;
						}else {
							newSubItemMappingApplied=false;
						}
					}
				}
		   }
		return newSubItemMappingApplied;
	}

	
	/**
	 * Maps a column key to text. Each recognised key reads one attribute, and any other key falls
	 * back to jiraFieldTextByKey and then to fields. infoMap holds aggregates per item id: counts
	 * c_ToDo, c_InProgress and c_Done, points sp_ToDo, sp_InProgress and sp_Done, and team and
	 * sprint text. Keys that need infoMap return "" when the item has no entry. A null result
	 * becomes "".
	 */
	public Object valueByKey(String key, Map<String, HashMap<String, Object>> infoMap) {
		Object ret = null;

		// jiraKey falls back to tfsId, so TFS items show their id in the same column.
		if ("jiraKey".equals(key)) {
			if (isValid(getJiraKey())) {
				ret = getJiraKey();
			} else if (isValid(getTfsId())) {
				ret = getTfsId();
			} else
				ret = null;
		} else if ("kendisKey".equals(key)) {
			ret = getKendisKey();
		} else if ("jiraId".equals(key)) {
			ret = getJiraId();
		} else if ("tfsId".equals(key)) {
			ret = getTfsId();
		} else if ("tfsURL".equals(key)) {
			ret = getTfsURL();
		} else if ("parent".equals(key) && getParent() != null) {
			ret = getParent().getJiraKey();
		} else if ("title".equals(key)) {
			ret = getTitle();
		} else if ("jiraIssueTypeId".equals(key)) {
			ret = getJiraIssueTypeId();
		} else if ("itemType".equals(key)) {
			if (getType().equals(Item.FEATURE)) {
				ret = "Parent";
			} else {
				ret = "Child";
			}
		} else if ("status".equals(key)) {
			if (isValid(getStatus())) {
				ret = getStatus().getTitle();
			} else
				ret = "";
		} else if ("score".equals(key)) {
			ret = getScore();
		} else if ("almScoreField".equals(key)) {
			ret = getAlmScoreField();
		} else if (key != null && "param1".equals(key) && isValid(getScoreParams())) {
			ret = getScoreParams().get(key);
		} else if (key != null && "param2".equals(key) && isValid(getScoreParams())) {
			ret = getScoreParams().get(key);
		} else if (key != null && "param3".equals(key) && isValid(getScoreParams())) {
			ret = getScoreParams().get(key);
		} else if (key != null && "param4".equals(key) && isValid(getScoreParams())) {
			ret = getScoreParams().get(key);
		} else if (key != null && (key.startsWith("stories") || "progress".equals(key)) && infoMap.get(id) != null) {
			if (!USER_STORY.equals(type)) {
				ret = (Integer) Optional.ofNullable(infoMap.get(id).get("c_ToDo")).orElse(0) + (Integer) Optional.ofNullable(infoMap.get(id).get("c_InProgress")).orElse(0) + (Integer) Optional.ofNullable(infoMap.get(id).get("c_Done")).orElse(0);
				if ("progress".equals(key)) {
					if (infoMap.get(id).get("c_Done") != null && (Integer) infoMap.get(id).get("c_Done") > 0){
						BigDecimal bd = new BigDecimal((new Double(infoMap.get(id).get("c_Done").toString())/ new Double(ret.toString())) * 100);
				        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
						ret = bd.floatValue();
					} else {
						ret = 0;
					}
				} else if (key.startsWith("stories_")) {
					ret = (Integer) Optional.ofNullable(infoMap.get(id).get(key.replace("stories_", ""))).orElse(0);
				}
			}
		} else if (("storyPoints".equals(key) || "stProgress".equals(key) || "spProgress".equals(key)) && infoMap.get(id) != null) {
			if (USER_STORY.equals(type)) {
				if ("storyPoints".equals(key) && isValid(getStoryPoints()))
					ret = getStoryPoints().toString();
			} else {				
				ret = Optional.ofNullable((Double)infoMap.get(id).get("sp_ToDo")).orElse(0D) + Optional.ofNullable((Double)infoMap.get(id).get("sp_InProgress")).orElse(0D) + Optional.ofNullable((Double)infoMap.get(id).get("sp_Done")).orElse(0D);
				if ("stProgress".equals(key) || "spProgress".equals(key)) {
					if (infoMap.get(id).get("sp_Done") != null && (Double) infoMap.get(id).get("sp_Done") > 0){
						BigDecimal bd = new BigDecimal(((Double) infoMap.get(id).get("sp_Done")/ (Double) ret) * 100);
				        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
						ret = bd.floatValue();
					} else {
						ret = 0;
					}
				} 
			}
		} else if ("issueType".equals(key)) {
			if (USER_STORY.equals(type)) {
				List<SessionBoard> boards = getSessionBoards();
				if (isValid(boards) && boards.get(0).getSession() != null && boards.get(0).getSession().getChildItem() != null) {
					ret = boards.get(0).getSession().getChildItem().toString();
				}
			} else {
				if (getIssueTypes() != null) {
					ret = String.join(", ", getIssueTypes().keySet());
				} else 
				if (getIssueType() == null) {
					List<SessionBoard> boards = getSessionBoards();
					if (isValid(boards) && boards.get(0).getSession() != null && boards.get(0).getSession().getParentItem() != null) {
						ret = boards.get(0).getSession().getParentItem().toString();
					}
				} else {
					ret = getIssueType().getTitle();
				}
			}
		} else if ("itemLinks".equals(key)) {
			List<ItemLink> links = getItemLinks();
			List<ItemLink> itemLinks = new ArrayList<>();
			if (isValid(links)) {
				for (ItemLink itemLink : links) {
					if (isValid(itemLink)) {
						itemLinks.add(itemLink);
					}
				}
			}
			ret = (itemLinks == null) ? "" : (itemLinks.size() > 0) ? itemLinks.size() : "";
		} else if (("teams".equals(key) || "teamsLabel".equals(key) || "sprints".equals(key) || "sprintsLabel".equals(key))
				&& infoMap.get(id) != null) {
			// Team and sprint columns are taken straight from the item's infoMap entry under the
			// same key.
			ret = infoMap.get(id).get(key);
		} else if ("sessionBoards".equals(key)) {
			// Joins every board's session title with ", "; each board must have a session.
			List<SessionBoard> boards = getSessionBoards();
			if (isValid(boards)) {
				StringBuilder bName = new StringBuilder();
				for (SessionBoard b : boards) {
					if (bName.length() > 0) {
						bName.append(", ");
					}
					bName.append(b.getSession().getTitle());
				}
				ret = bName.toString();
			}
		} else if ("phoenixTeam".equals(key)) {
			// Keeps the team containers whose container sequence equals the highest seen and joins
			// their team titles. The search starts from 0, so negative sequences are never kept:
			// with sequences 2, 5 and 5 it lists the two teams at 5.
			if (isValid(getTeamContainers())) {
				ArrayList<TeamContainer> maxTcs = new ArrayList<>();
				double maxSequence = 0;
				for (TeamContainer tc : getTeamContainers()) {
					if (tc.getContainer().getSequence() > maxSequence) {
						maxSequence = tc.getContainer().getSequence();
						maxTcs = new ArrayList<>();
						maxTcs.add(tc);
					} else if (tc.getContainer().getSequence().doubleValue() == maxSequence) {
						maxTcs.add(tc);
					}
				}
				String teams = "";
				for (TeamContainer tc : maxTcs) {
					if (teams.length() > 0)
						teams += ", ";
					teams += tc.getTeam().getTitle();
				}
				ret = teams;
			}
		} else if ("phoenixSprint".equals(key)) {
			// Uses the same selection as phoenixTeam, but only the first container at the highest
			// sequence gives its sprint title.
			if (isValid(getTeamContainers())) {
				ArrayList<TeamContainer> maxTcs = new ArrayList<>();
				double maxSequence = 0;
				for (TeamContainer tc : getTeamContainers()) {
					if (tc.getContainer().getSequence() > maxSequence) {
						maxSequence = tc.getContainer().getSequence();
						maxTcs = new ArrayList<>();
						maxTcs.add(tc);
					} else if (tc.getContainer().getSequence().doubleValue() == maxSequence) {
						maxTcs.add(tc);
					}
				}
				ret = maxTcs.get(0).getContainer().getTitle();
			}
		} else if ("createdBy".equals(key)) {
			ret = getCreatedBy();
		} else if ("createdOn".equals(key)) {
			ret = getCreatedOn();
		} else if ("updatedBy".equals(key)) {
			ret = getUpdatedBy();
		} else if ("updatedOn".equals(key)) {
			ret = getUpdatedOn();
		} else if ("dueDate".equals(key)) {
			ret = getDueDate();
		} else if ("jiraDependency".equals(key)) {
			// The dependency count is returned as text, "0" when the list is null.
			if (getJiraDependencies() == null) {
				ret = "0";
			} else {
				ret = "" + getJiraDependencies().size();
			}
		} else if (jiraFieldTextByKey != null && jiraFieldTextByKey.containsKey(key)) {
			ret = jiraFieldTextByKey.get(key);
		} else if (getFields() != null && getFields().containsKey(key)) {
			Map<String, Object> fields = getFields();
			if (fields.get(key) instanceof String) {
				// HTML tags are removed and "&nbsp;" becomes a newline, so "<b>a</b>&nbsp;b" gives
				// "a\nb".
				String str = ((String) fields.get(key)).replaceAll("<[^>]*>", "");
				str = str.replaceAll("&nbsp;", "\n");
				return str;
			} else if (fields.get(key) instanceof List) {
				ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) fields.get(key);
				String str = "";
				for (int i = 0; i < objs.size(); i++) {
					Map obj = (Map) objs.get(i);
					str += obj.get("title");
					if (i < objs.size() - 1) {
						str += ", ";
					}
				}
				return str;
			} else if (fields.get(key) instanceof HashMap) {
				// A HashMap value is shown by title, then fullName, then as "name : url" with an
				// empty url when missing. Any other value is shown as its text.
				HashMap<String, Object> obj = (HashMap<String, Object>) fields.get(key);
				if (isValid(obj.get("title"))) {
					return obj.get("title");
				} else if (isValid(obj.get("fullName"))) {
					return obj.get("fullName");
				} else if (isValid(obj.get("name"))) {
					String str = (String) obj.get("name");
					String url = "";
					if (isValid(obj.get("url"))) {
						url = (String) obj.get("url");
					}
					return str + " : " + url;
				}
			} else if (fields.get(key) != null) {
				ret = fields.get(key);
			}
		}
		if (ret == null) {
			ret = "";
		}
		return ret.toString();
	}
	
	/**
	 * Builds the text summary that toMap starts from. It passes null as infoMap, which works
	 * because none of these keys reaches a branch that reads infoMap. tfsItemTypeIcon is the one
	 * raw field value here and can be null.
	 */
	public HashMap<String, ? super Object> toSimpleObject() {
		HashMap<String, ? super Object> rowData = new HashMap<>();
		rowData.put("jiraId", valueByKey("jiraId", null)); //String			
		rowData.put("jiraKey", valueByKey("jiraKey", null)); //String
		rowData.put("title", valueByKey("title", null)); //String
		rowData.put("status", valueByKey("status", null)); //String
		rowData.put("issueType", valueByKey("issueType", null)); //String
		rowData.put("tfsId", valueByKey("tfsId", null)); //String
		rowData.put("tfsURL", valueByKey("tfsURL", null)); //String
		rowData.put("tfsItemTypeIcon", tfsItemTypeIcon); //String
		rowData.put("kendisKey", valueByKey("kendisKey", null)); //String
		rowData.put("jiraIssueTypeId", valueByKey("jiraIssueTypeId", null));
		return rowData;
	}

	/**
	 * Starts from toSimpleObject, then overwrites jiraId, jiraKey and tfsId with the raw fields,
	 * so these may be null where the summary had "". Status is replaced by the Status's own simple
	 * object when there is one, and the parent appears as its id plus its title when present.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, ? super Object> toMap() {
		HashMap<String, Object> item = toSimpleObject();
		item.put("id", this.getId()); //String
		item.put("originItemId", this.getOriginItemId()); //String
		item.put("jiraId", this.getJiraId()); //String
		item.put("jiraKey", this.getJiraKey()); //String
		item.put("tfsId", this.getTfsId()); //String
		
		if (this.getStatus() != null)
			item.put("status", this.getStatus().toSimpleObject()); //Json
		
		if (this.externalReferenceURL != null)
			item.put("externalReferenceURL", this.getExternalReferenceURL()); //String
		
		item.put("storyPoints", this.getStoryPoints()); //Double
		item.put("type", this.getType()); //String
		if (this.getParent() != null) {
			HashMap<String, Object> parent = new HashMap <>();
			parent.put("id", this.getParent().getId());
			if (this.getParent().getTitle() != null) {
				parent.put("title", this.getParent().getTitle());
			}
			item.put("parent",parent); //Json
		}
		return item;
	}
	
	/**
	 * Adds teamsAndSprints, one map per team container that holds the team and sprint summaries
	 * found in the lookups plus the container's sequence. Containers that match neither lookup are
	 * skipped, a user story contributes only its first container, and the key is left out when
	 * nothing matched.
	 */
	public Map<String, ? super Object> toMap(Map<String, Team> teams, Map<String, Container> sprints) {
		HashMap<String, Object> o = toMap();
		if ((teams != null || sprints != null) && isValid(teamContainers) && isValid(teamContainers.get(0))) {
			List<Map> tcs = new ArrayList<>();
			int size = teamContainers.size();
	        if(Item.Type.UserStory.name().equals(this.type)) {
	        	size = 1;
	        }
			for (int i=0; i< size; i++) {
				TeamContainer tc = teamContainers.get(i);
				Map<String, Object> otc = new HashMap<>();
				if (teams != null && teams.get(tc.getTeam().getId()) != null)
					otc.put("team", teams.get(tc.getTeam().getId()).toSimpleObject());
				if (sprints != null && sprints.get(tc.getContainer().getId()) != null)
					otc.put("sprint", sprints.get(tc.getContainer().getId()).toSimpleObject());
				if(!otc.isEmpty()){
					otc.put("sequence", tc.getSequence());
					tcs.add(otc);
				}
			}
			if(isValid(tcs)){
				o.put("teamsAndSprints", tcs);
			}						
		}
		return o;
	}

	public Boolean getFlagged() {
		return flagged;
	}

	public void setFlagged(Boolean flagged) {
		this.flagged = flagged;
	}

	public List<ItemJiraDependency> getJiraDependencies() {
		return jiraDependencies;
	}

	public void setJiraDependencies(List<ItemJiraDependency> jiraDependencies) {
		this.jiraDependencies = jiraDependencies;
	}

	public Double getPhoenixSequence() {
		return phoenixSequence;
	}

	public void setPhoenixSequence(Double phoenixSequence) {
		this.phoenixSequence = phoenixSequence;
	}

	public TeamContainer getPhoenixTC() {
		return phoenixTC;
	}

	public void setPhoenixTC(TeamContainer phoenixTC) {
		this.phoenixTC = phoenixTC;
	}
	
	/**
	 * Stores the current stack trace, keeping only the text before the first ".invoke", under the
	 * current local time in the Transient jiraItemJson map.
	 */
	public void putTestData() {
		if (jiraItemJson == null) {
			jiraItemJson = new HashMap<String, Object>();
		}
		this.jiraItemJson.put(org.joda.time.LocalDateTime.now().toString(), Arrays.toString(Thread.currentThread().getStackTrace()).split(".invoke")[0]);
	}

	/**
	 * Records the parent under the fixed Jira parent field key, creating the map on first use.
	 */
	public void putFeatureParent(Object parent) {
		if (jiraFieldByKey == null) {
			jiraFieldByKey = new HashMap<String, Object>() ;
		}
		jiraFieldByKey.put(JiraField.FIXED.parent.toString(), parent);
	}
	
	/**
	 * Returns false only when there is a first team container and a Transient container and the
	 * two are equal; a missing value or an exception leaves the default of true.
	 */
	public boolean storySprintChanged() {
		boolean changed = TRUE;
		try {
			if (isValid(getTeamContainers()) && isValid(getContainer())) {
				if (getTeamContainers().get(0).getContainer().equals(getContainer())) {
					changed = FALSE;
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return changed;
	}

	/**
	 * Same rule as storySprintChanged, applied to the first container's team and the Transient
	 * team.
	 */
	public boolean storyTeamChanged() {
		boolean changed = TRUE;
		try {
			if (isValid(getTeamContainers()) && isValid(getTeam())) {
				if (getTeamContainers().get(0).getTeam().equals(getTeam())) {
					changed = FALSE;
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return changed;
	}
	
	/**
	 * Sets type and Jira ids and builds the browse URL for key. For a non-cloud account the base
	 * is the text before the first "/rest" in self, so "<base>/rest/api/2/issue/1" with key "P-1"
	 * gives "<base>/browse/P-1". A cloud account, known from its OAuth token, uses the account URL
	 * instead. almAccount must not be null, an invalid self leaves jiraURL as it was, and filters
	 * containing AddExisting are not kept.
	 */
	public void fillFromJira(String id, String key, String self, String type,String filter, AlmAccount almAccount) {
		this.type = type;
		this.jiraId = id;
		this.jiraKey = key;
		boolean isCloud=false;
		if(isValid(almAccount.getJiraOauthToken()))
			isCloud=almAccount.getJiraOauthToken().isCloud();
		if (!isCloud && isValid(self)) {
			String[] url = self.split("/rest");
			if (url.length > 0) {
				this.jiraURL = url[0] + "/browse/" + key;
			}
		}else if(isValid(self)) {
			this.jiraURL = almAccount.getUrl() + "/browse/" + key;
		}
		
		if ( isValid(filter) && !filter.contains("AddExisting") ) this.jiraFilter = filter;
	}

	/**
	 * Copies an issue's summary, project key, issue type id, dates and story points into the item,
	 * from issueFieldsVO when it is given and otherwise from the raw issueFields map. fields holds
	 * JiraField definitions under duedate, startDate, endDate and the story-point keys, whose Jira
	 * ids select values in issueFields, plus sequence, sessionBoardId and jiraProjectStylesByKey.
	 */
	@SuppressWarnings("unchecked")
	public void fillFromJira(JiraIssueFields issueFieldsVO, Map<String, Object> issueFields, Map<String, Object> fields) {		
		
		// An unsaved item is placed 1000 after the supplied sequence in both orderings, so 5000.0
		// gives 6000.0; fields must then hold a Double under sequence.
		if (this.id == null) {
			this.sequence = (Double) fields.get("sequence") + 1000;
			this.backlogSequence = (Double) fields.get("sequence") + 1000;
		}
		this.setSuspendActivity(TRUE);
		if (issueFieldsVO == null) {
			this.title = (String) issueFields.get(JiraField.FIXED.summary.name());
			this.jiraProjectKey = (String) ((Map<String, Object>) issueFields.get(JiraField.FIXED.project.name())).get("key");
			this.jiraIssueTypeId = (String) ((Map<String, Object>) issueFields.get(JiraField.FIXED.issuetype.name())).get("id");
		} else {
			this.title = issueFieldsVO.getSummary();
			this.jiraProjectKey = issueFieldsVO.getProject().getKey();
			this.jiraIssueTypeId = issueFieldsVO.getIssuetype().getId();
		}
		if (fields.containsKey("sessionBoardId")){
			this.sessionBoards = new ArrayList<>();
			this.sessionBoards.add(new SessionBoard((String) fields.get("sessionBoardId")));
		}
		// The duedate definition must be present, unlike startDate and endDate, which are skipped
		// when not configured; every date is parsed as "yyyy-MM-dd".
		if (isValid(issueFields.get(((JiraField)fields.get("duedate")).getJiraId()))){
			this.dueDate = parseDate((String) issueFields.get(((JiraField)fields.get("duedate")).getJiraId()), "yyyy-MM-dd");
		}
		if (isValid(fields.get("startDate")) && isValid(issueFields.get(((JiraField)fields.get("startDate")).getJiraId()))){
			this.startDate = parseDate((String) issueFields.get(((JiraField)fields.get("startDate")).getJiraId()), "yyyy-MM-dd");
		}
		if (isValid(fields.get("endDate")) && isValid(issueFields.get(((JiraField)fields.get("endDate")).getJiraId()))){
			this.endDate = parseDate((String) issueFields.get(((JiraField)fields.get("endDate")).getJiraId()), "yyyy-MM-dd");
		}
		//Handling for next-gen projects
		String storyPointsFieldKey = "Story Points";
		// For a project marked "next-gen", the "NG Story Points" definition replaces "Story
		// Points" when fields holds it.
		if(fields.containsKey("jiraProjectStylesByKey")) {
			HashMap<String,String> jiraProjectStylesByKey=(HashMap)fields.get("jiraProjectStylesByKey");
			if(jiraProjectStylesByKey.containsKey(getJiraProjectKey())&&isValid(jiraProjectStylesByKey.get(getJiraProjectKey()))&&"next-gen".equals(jiraProjectStylesByKey.get(getJiraProjectKey()))) {
				if(fields.containsKey("NG Story Points")) storyPointsFieldKey="NG Story Points";
			}
		}
		
		// storyPoints is overwritten on every call, so it becomes null when the issue has no value
		// for the chosen field.
		Double storyPoint = (Double)issueFields.get(((JiraField)fields.get(storyPointsFieldKey)).getJiraId());
		if (isValid(storyPoint)){
			storyPoint = StringUtils.round(storyPoint, 2);
		}
		this.storyPoints = storyPoint;
	}
	/**
	 * Rebuilds the Jira custom-field state from mapFields for each configured field:
	 * jiraFieldByKey gets the raw value, null included, and jiraFieldMap gets a normalised entry.
	 * Unless this is a webhook update both are cleared first, so a full sync drops fields no
	 * longer configured, while a webhook update only adds. A flagged field that produces an entry
	 * sets the item flagged; this method never clears the flag.
	 */
	@SuppressWarnings("unchecked")
	public void putCustomeFieldValues(Map<String, Object> mapFields, Collection<ItemJiraFieldMap> extraFields, boolean isWebHookUpdate) {
		Object valueInJira;
		
		boolean check=FALSE;
		boolean isFagged = getFlagged();	
		
		if(jiraFieldByKey!=null) check=true;
		
		if(!isWebHookUpdate) {
			jiraFieldByKey=null;
			jiraFieldMap=null;
		}
		
		for(ItemJiraFieldMap field : extraFields) {
			valueInJira = mapFields.get(field.getKey());
			if (jiraFieldByKey == null) {
				jiraFieldByKey = new HashMap<String, Object>();
			}
			jiraFieldByKey.put(field.getKey(), valueInJira);
			// Invalid values are still recorded in jiraFieldByKey but add no jiraFieldMap entry.
			if(!isValid(valueInJira)) {
				continue;
			}
			
			// A JSON object is reduced to its id, {"id":"10"}. A value that is not a Map fails to
			// convert, so the error is logged and the field skipped.
			if (field.getType().equals("JSONObject")) {
				JSONObject obj = null;
				try {
					obj = new JSONObject((Map)valueInJira);
				} catch (Exception e) {
					LOGGER.error("Error :: " + id + "[" + jiraKey + ":" + field.getKey() + "] : " + StringUtils.getTraceString(e));
				}
				try {
					if(obj != null && obj.has("id")){
						String value = String.valueOf(obj.get("id"));
						JSONObject jsonValue = new JSONObject();
						jsonValue.put("id", value);
						
						ItemJiraFieldMap itemField = new ItemJiraFieldMap(field.getKey(), jsonValue.toString(), field.getType());
						if(!isValid(jiraFieldMap)) {
							jiraFieldMap = new ArrayList<ItemJiraFieldMap>();
						}
						jiraFieldMap.add(itemField);
						
						if (TRUE.equals(field.getIsFlagged())){
							isFagged = TRUE;
						}
					}
				} catch (JSONException e) {
					String exp = StringUtils.getTraceString(e);
					LOGGER.error("Error :: " + id + "[" + jiraKey + ":" + field.getKey() + "] : " + exp);
				}
			} else {
				if (field.getType().equals("JSONArray")) {
					List<Object> objectArray = (ArrayList)valueInJira;
					// String lists, recognised by the labels Jira type or by the first element's
					// class name, are stored whole as a JSON array; they never set the flag.
					if("labels".equals(field.getJiraType()) || (
							objectArray.size() > 0 && objectArray.get(0).getClass().getName().indexOf("String") > -1)){
						List<String> fieldArray = (ArrayList<String>)valueInJira;
						
						if(isValid(fieldArray)){
							Gson gson = new Gson();
							ItemJiraFieldMap itemField = new ItemJiraFieldMap(field.getKey(), gson.toJson(fieldArray), field.getType());
							if(!isValid(jiraFieldMap)) {
								jiraFieldMap = new ArrayList<ItemJiraFieldMap>();
							}
							jiraFieldMap.add(itemField);
						}	
						
						
					} else {
						// Each element keeps only its id as text, so [{"id":10,"name":"x"}]
						// becomes [{"id":"10"}]. An element with no id but an accountId is kept
						// whole, and one with neither becomes {"id":"null"}.
						List<Map<String, Object>> fieldArray = (ArrayList<Map<String, Object>>)valueInJira;
						List<Map> jobjects = new ArrayList<Map>();
						
						if(isValid(fieldArray)){
							for (Map<String, Object> fieldValue : fieldArray){							
								String value = String.valueOf(fieldValue.get("id"));
								Map jobj = new HashMap<String, String>();
								jobj.put("id", value);
								
								if (fieldValue.get("id") == null && fieldValue.get("accountId") != null) {
									jobj = fieldValue;
								}
								jobjects.add(jobj);
							}
							
							if(isValid(jobjects)){
								Gson gson = new Gson();
								ItemJiraFieldMap itemField = new ItemJiraFieldMap(field.getKey(), gson.toJson(jobjects), field.getType());
								itemField.setJiraType(field.getJiraType());
								if(!isValid(jiraFieldMap)) {
									jiraFieldMap = new ArrayList<ItemJiraFieldMap>();
								}
								jiraFieldMap.add(itemField);
								
								if (TRUE.equals(field.getIsFlagged())){
									isFagged = TRUE;
								}
							}
						}						
					}
				} else {
					
					// String fields keep the text. A value of another type is logged as a warning
					// and stored as a null value.
					if (field.getType().toLowerCase().equals("string")) {
						String obj = null;
						try {
							obj = (String)valueInJira;
						} catch (Exception e) {
							LOGGER.warn("Warning :: object type is not string  " + id + "[" + jiraKey + ":" + field.getKey() + "] : " + e.getMessage());						
						}
														
						ItemJiraFieldMap itemField = new ItemJiraFieldMap(field.getKey(), obj, field.getType());	
						if(!isValid(jiraFieldMap)) {
							jiraFieldMap = new ArrayList<ItemJiraFieldMap>();
						}
						jiraFieldMap.add(itemField);
					} else {
						// Double fields store the number as text, 2.5 as "2.5", or "" when the
						// value is not a Double.
						if (field.getType().equals("Double")) {
							Double obj = null;
							try {
								obj = (Double)valueInJira;
							} catch (Exception e) {
								LOGGER.error("Error :: " + id + "[" + jiraKey + ":" + field.getKey() + "] : " + StringUtils.getTraceString(e));						
							}
														
							String value = "";
							if (isValid(obj)){
								value = String.valueOf(obj);
							}
							
							ItemJiraFieldMap itemField = new ItemJiraFieldMap(field.getKey(), value, field.getType());
							if(!isValid(jiraFieldMap)) {
								jiraFieldMap = new ArrayList<ItemJiraFieldMap>();
							}
							jiraFieldMap.add(itemField);
						} else{
							// Other types produce an entry only when the Jira type is user: the
							// whole value stored as JSON, with the entry's type set to JSONObject.
							if(field.getJiraType()!=null&&field.getJiraType().toLowerCase().equals("user")) {
								Gson gson = new Gson();
								ItemJiraFieldMap itemField = new ItemJiraFieldMap(field.getKey(), gson.toJson(valueInJira), field.getType());	
								
								itemField.setType("JSONObject");
								itemField.setJiraType(field.getJiraType());
								if(!isValid(jiraFieldMap)) {
									jiraFieldMap = new ArrayList<ItemJiraFieldMap>();
								}
								jiraFieldMap.add(itemField);
								
								if (TRUE.equals(field.getIsFlagged())){
									isFagged = TRUE;
								}
							}
						}
					}
				}
			}	
			
		}				
		setFlagged(isFagged);
	}
	
	/**
	 * Same as simplifyCustomValues without a date-time format, so plain strings are never tried as
	 * date-times.
	 */
	public boolean putCustomeValuesAsText(Map<String, Object> jiraFieldByKey, Collection<ItemJiraFieldMap> configFields, HashMap<String, Object> filters) {
		return simplifyCustomValues(jiraFieldByKey, configFields, filters, null);		
	}
	
	/**
	 * Walks every key of the given map, turning each raw value into display text and, when filters
	 * are given, counting matches. Without filters the text map replaces jiraFieldTextByKey and
	 * the result is true. With filters nothing is stored, and the result tells whether matches
	 * reach the number of filters that applied. Any exception is logged and ends the walk early,
	 * keeping the counts reached so far.
	 */
	@SuppressWarnings("unchecked")
	public boolean simplifyCustomValues(Map<String, Object> jiraFieldByKey, Collection<ItemJiraFieldMap> configFields, HashMap<String, Object> filters, String dateTimeFormat) {
		Map<String, String> plainFields = new HashMap<String, String>();
		int found = 0, totalFilters = 0;
		
		try {
			if (!(jiraFieldByKey == null)) {
				// jiraTypes and jiraTimeZone are built once and cached on the first config field
				Map<String, String> jiraTypes = null;
				Map<String, String> jiraTimeZone = null;
				ItemJiraFieldMap jiraField  = null;
				if (isValid(configFields)){
					jiraField = configFields.iterator().next();
					// The cache is kept on the first element only, so later calls whose first
					// element already has jiraTypes reuse those types and time zones unchanged.
					if (jiraField.jiraTypes == null) {
						for (ItemJiraFieldMap addJF : configFields) {
							if (jiraField.jiraTypes == null) jiraField.jiraTypes  = new HashMap<>();
							if (jiraField.jiraTimeZone == null) jiraField.jiraTimeZone  = new HashMap<>();
							jiraField.jiraTypes.put(addJF.getKey(), addJF.getJiraType());
							if (isValid(addJF.getClientTimeZone())) 
								jiraField.jiraTimeZone.put(addJF.getKey(), addJF.getClientTimeZone());							
						}
					}
					jiraTypes = jiraField.jiraTypes;
					jiraTimeZone = jiraField.jiraTimeZone;
				}

				//Looping in ALM All fields list
				Set<String> keys = jiraFieldByKey.keySet();				
				for (String _key : keys) {
					String jiraType = "";
					if (jiraTypes != null) {
						jiraType = jiraTypes.get(_key);
					}
					boolean isDate = false;
					
					if(!isValid(jiraType)){
						jiraType = "";						
					}
					// This first isDate only decides whether a Start filter counts toward
					// totalFilters; it is worked out again below once the value is known to be
					// present.
					isDate = jiraType.indexOf("date") > -1 || jiraFieldByKey.get(_key) instanceof Date;
					
					String fValue = null;
					// Filter keys join the field key and this item's type, as in "labels-Feature".
					// The accepted values are joined by "|" and lowercased, so ["A","B"] gives
					// "a|b", and matching is by substring on that text.
					String fKey = _key + "-" + type;
					if (filters != null) {
						if (filters.containsKey(fKey)) {
							// A filter counts even when the field's value is empty, and the empty
							// value then adds no match.
							totalFilters++;
							fValue = String.join("|", (ArrayList<String>) filters.get(fKey)).toLowerCase();
						} else 
						if (isDate && filters.containsKey(fKey + "Start")){
							totalFilters++;
						}
					}
					Object _extraJF = jiraFieldByKey.get(_key);
					
					StringBuilder plainValue = new StringBuilder();
					if(!isValid(_extraJF)) {
						plainFields.put(_key, "");
						continue;
					}
					
					isDate = jiraType.indexOf("date") > -1;
					if (_extraJF instanceof Date )
						isDate = true;
					
					String dateWithTimeZone = null;
					// With a date-time format given, a string that parses under it counts as a
					// date and the format is kept for the parse below; a failed parse sets
					// dateWithTimeZone back to null.
					if (_extraJF instanceof String && !isDate && dateTimeFormat!=null) {
						dateWithTimeZone = dateTimeFormat;
						SimpleDateFormat sdf = new SimpleDateFormat(dateWithTimeZone);
						try {
							if (sdf.parse((String) _extraJF) != null)  {
								isDate = TRUE;
							}
						} catch (Exception e) {
							dateWithTimeZone = null;
						}
					}
					
					// Kind tests go by class name: a name containing List marks a list, and one
					// containing Object or Map marks a map.
					boolean isArray = _extraJF.getClass().getName().indexOf("List") > -1;
					if (isArray) {
						
						List<Object> value = (List<Object>)_extraJF;
						if(value.size() > 0) {
							// String lists are joined as text and match when the filter text and
							// an element contain one another. Lists of maps show the first of
							// displayName, value, name, title or key, and match when the id or
							// accountId appears in the filter text.
							if(jiraType.equals("labels") ||
								(value.get(0).getClass().getName().toLowerCase().indexOf("string") > -1)){
								for (int i = 0; i <value.size() ; i++) {
									if(plainValue.length() > 0) {
										plainValue.append(", ");
									}
									plainValue.append(value.get(i));
									String v = value.get(i).toString().toLowerCase();
									if (fValue != null && (fValue.indexOf(v) > -1 || v.indexOf(fValue) > -1)) {
										found++;
									}
								}							
							} else {
								for (int i = 0; i <value.size() ; i++) {
									Map<String, Object> o = (Map<String, Object>) value.get(i);
									if(plainValue.length() > 0) {
										plainValue.append(", ");
									}
									if (o.containsKey("displayName")) {
										plainValue.append(o.get("displayName"));
									} else if (o.containsKey("value")) {
										plainValue.append(o.get("value"));
									}	else if (o.containsKey("name")) {
										plainValue.append(o.get("name"));
									}	else if (o.containsKey("title")) {
										plainValue.append(o.get("title"));
									}	else if (o.containsKey("key")) {
										plainValue.append(o.get("key"));
									} 

									if (fValue != null) {
										if (o.get("id") != null && (fValue.indexOf(o.get("id").toString().toLowerCase()) > -1)) {
											found++;
										} else if (o.get("accountId") != null && (fValue.indexOf(o.get("accountId").toString().toLowerCase()) > -1)) {
											found++;
										}
									}
								}							
							}							
						}						
					} else {
						// A single map shows the first of displayName, title, value, name or key,
						// then " - " and the child's value when there is one, so {value:A,
						// child:{value:B}} shows "A - B".
						boolean isObject = _extraJF.getClass().getName().indexOf("Object") > -1 || _extraJF.getClass().getName().indexOf("Map") > -1;
						if (isObject) {
							Map<String, Object> o = (Map<String, Object>) _extraJF;
							if(plainValue.length() > 0) {
								plainValue.append(", ");
							}
							
							if (o.containsKey("displayName")) {
								plainValue.append(o.get("displayName"));
							} else if (o.containsKey("title")) {
								plainValue.append(o.get("title"));
							} else if (o.containsKey("value")) {
								plainValue.append(o.get("value"));
							} else if (o.containsKey("name")) {
								plainValue.append(o.get("name"));
							} else if (o.containsKey("key")) {
								plainValue.append(o.get("key"));
							}
							Map<String, Object> oChild = null;
							if (o.containsKey("child")) {
								oChild = (Map<String, Object>) o.get("child");
								if (oChild.containsKey("value")) {
									plainValue.append(" - ").append(oChild.get("value"));
								}
							}

							if (fValue != null) {
								// A filter containing _child_ matches a parent and child id pair
								// written as "<id>_child_<childId>", for example "10_child_11".
								// Other filters look for the id or accountId in the filter text.
								if (fValue.indexOf("_child_") > -1)  {
									if (o.containsKey("child") && oChild != null) {
										String val = o.get("id").toString() + "_child_" + oChild.get("id");
										if (o.get("id") != null && (fValue.indexOf(val) > -1)) {
											found++;
										}
									}
								} else 									
								if (o.get("id") != null && (fValue.indexOf(o.get("id").toString().toLowerCase()) > -1)) {
									found++;
								} else if (o.get("accountId") != null && (fValue.indexOf(o.get("accountId").toString().toLowerCase()) > -1)) {
									found++;
								}
							}
						} else {
							
							// Numbers match when the filter text and the number's text contain one
							// another, so 5 matches a filter of "5|15".
							if (jiraType.equals("number")) {
								if(plainValue.length() > 0) {
									plainValue.append(", ");
								}
								plainValue.append(_extraJF);
								if (fValue != null && 
									(fValue.indexOf(_extraJF.toString().toLowerCase()) > -1 
										|| _extraJF.toString().toLowerCase().indexOf(fValue) > -1))  {
									
									found++;
								}
							} else if (isDate) {
								// The display zone is the field's configured client time zone, or
								// the JVM default when none is configured.
								TimeZone local = TimeZone.getDefault();
								if (jiraTimeZone != null && isValid(jiraTimeZone.get(_key))) {									
							        local = TimeZone.getTimeZone(jiraTimeZone.get(_key));									
								}
								
								Date date = null;
								if (_extraJF != null || dateWithTimeZone != null) {
									// Date objects are shown as "dd MMM, yy", and the original
									// Date is kept for the range test.
									if (_extraJF instanceof Date) {
										date = (Date) _extraJF;
										SimpleDateFormat formatter = new SimpleDateFormat("dd MMM, yy");
										_extraJF = formatter.format(_extraJF);
									} else 
									if (jiraType.indexOf("time") > -1) {
										Calendar calendar = Calendar.getInstance();
										DateFormat df = new SimpleDateFormat(dateWithTimeZone == null ? "yyyy-MM-dd'T'HH:mm:ss.SSS" : dateWithTimeZone); // System Format
								        df.setTimeZone(local);
								        
								        String offSet = "0000";
								        String dateText = _extraJF.toString();
								        offSet = dateText.substring(dateText.length() - 5, dateText.length());
								        String time = dateText.replace(offSet, "");

								        TimeZone jZone = TimeZone.getTimeZone("GMT" + offSet);
								        df.setTimeZone(jZone);
								     									        							        								        							        
								        date = df.parse(time);
										
								        calendar.setTime(date);						
										calendar.add(Calendar.MILLISECOND, local.getRawOffset());
										date = calendar.getTime();
										
										df = new SimpleDateFormat("dd MMM, yy hh:mm aa"); // time									
								        _extraJF = df.format(date);
								        								
									} else {
										// Plain date strings must be "yyyy-MM-dd"; any other shape
										// throws, which the outer catch logs and which ends the
										// walk.
										SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
										date = formatter.parse((String) _extraJF);
										formatter = new SimpleDateFormat("dd MMM, yy");
										_extraJF = formatter.format(date);
									}
								}
								
								if (plainValue.length() > 0) {
									plainValue.append(", ");
								}
								plainValue.append(_extraJF);
								
								// A range match needs both "<key>-<type>Start" and
								// "<key>-<type>End" in "dd-MMM-yyyy HH:mm:ss", and both bounds are
								// inclusive. Date objects, date-time strings and "yyyy-MM-dd"
								// strings can match.
								if (filters != null && date != null) {
									if (filters.containsKey(fKey + "Start")) {
										DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
										Date d1 = df.parse((String) filters.get(fKey + "Start"));
										Date d2 = df.parse((String) filters.get(fKey + "End"));
										if (date.getTime() >= d1.getTime() && date.getTime() <= d2.getTime()){
											found ++;
										}										
									}
								}
							} else {
								if(plainValue.length() > 0) {
									plainValue.append(", ");
								}
								plainValue.append(_extraJF);
							}
						}
					}	
					plainFields.put(_key, plainValue.toString());
				}							

			}
			// When the caller put jiraFilterCount in filters, it is overwritten with the number of
			// filters that applied to this item.
			if (filters != null && filters.containsKey("jiraFilterCount")) {
				filters.put("jiraFilterCount", totalFilters);
			}
		} catch (Exception e) {
			LOGGER.error("Error :: [" + id + "] : " + e);
		}
		
		if (filters != null) {
			if (jiraFieldByKey != null) {
				return found >= totalFilters;
			} else 
			if (totalFilters > 0) {
				return FALSE;
			} else 
			return TRUE;
		} else {
			this.jiraFieldTextByKey = plainFields;
		}
		return TRUE;
	}

	/**
	 * Returns the team container whose container has the highest sequence, the first one on ties,
	 * skipping entries without a container; it returns null when no entry qualifies. The
	 * comparison has no 0 floor, unlike valueByKey's phoenix keys, so a negative sequence can win.
	 */
	public TeamContainer calcPhoenixTC(){
		Double seq = null;
		TeamContainer tc = null;
		if (teamContainers != null && teamContainers.size() > 0) {
			for (int i = 0; i < teamContainers.size(); i++) {
				if (isValid(teamContainers.get(i)) && isValid(teamContainers.get(i).getContainer())) {
					if (seq == null || seq < teamContainers.get(i).getContainer().getSequence()) {
						seq = teamContainers.get(i).getContainer().getSequence();
						tc = teamContainers.get(i);
					}
				}
			}
		}
		return tc;
	}
	
	
	/**
	 * Same scan as calcPhoenixTC, but returns the sequence itself: 7.0 for containers at 3.0 and
	 * 7.0.
	 */
	public Double maxPhoenixSequence(){
		Double seq = null;
		if (teamContainers != null && teamContainers.size() > 0) {
			for (int i = 0; i < teamContainers.size(); i++) {
				if (isValid(teamContainers.get(i)) && isValid(teamContainers.get(i).getContainer())) {
					if (seq == null || seq < teamContainers.get(i).getContainer().getSequence()) {
						seq = teamContainers.get(i).getContainer().getSequence();						
					}
				}
			}
		}
		return seq;
	}

	/**
	 * Appends each given team container whose id maps to a non-null value in itemLinksMap,
	 * creating the list when needed. Existing entries stay, duplicates are not checked, and a null
	 * map adds nothing.
	 */
	public void applyTeamContainers(List<TeamContainer> teamContainers, Map<String, Boolean> itemLinksMap) {
		if (isValid(teamContainers)) {
			for (int i = 0; i < teamContainers.size(); i++) {							
				if (itemLinksMap != null && itemLinksMap.get(teamContainers.get(i).getId()) != null) {
					if (!isValid(this.teamContainers)) {
						this.teamContainers = new ArrayList<TeamContainer>();
					}
					this.teamContainers.add(teamContainers.get(i));
				}
			}
		}
	}

	/**
	 * Tells whether applyTeamContainers would add at least one entry, using the same id test.
	 */
	public boolean hasTeamContainers(List<TeamContainer> teamContainers, Map<String, Boolean> itemLinksMap) {
		if (isValid(teamContainers)) {
			for (int i = 0; i < teamContainers.size(); i++) {							
				if (itemLinksMap != null && itemLinksMap.get(teamContainers.get(i).getId()) != null) {
					return TRUE;
				}
			}
		}
		return FALSE;
	}

	/**
	 * A light copy made through the long constructor, with story points, sequence, parent, item
	 * links and team containers passed as null; backlogSequence takes the clock default rather
	 * than this item's value.
	 */
	public Item copyWithoutTC() {
		return new Item(id, title, description, type, null, dueDate, startDate, endDate, null, status, flagged, null, jiraId, jiraKey, tfsId, null, null, isEnabler);
	}

	/**
	 * Replaces team containers, item links and Jira dependencies with id-only stubs of item's
	 * valid entries. A list that fails isValid on item leaves this item's own list as it was.
	 */
	public void copyRefData(Item item) {
		if (isValid(item.getTeamContainers())) {
			this.teamContainers = new ArrayList<TeamContainer>();
			for (int i = 0; i < item.getTeamContainers().size(); i++) {							
				TeamContainer tc = item.getTeamContainers().get(i);
				if (isValid(tc)) {
					teamContainers.add(new TeamContainer(tc.getId()));
				}
			}
		}
		
		if (isValid(item.getItemLinks())) {
			this.itemLinks = new ArrayList<ItemLink>();
			for (int i = 0; i < item.getItemLinks().size(); i++) {							
				ItemLink link = item.getItemLinks().get(i);
				if (isValid(link)) {
					itemLinks.add(new ItemLink(link.getId()));
				}
			}
		}
		
		if (isValid(item.getJiraDependencies())) {
			this.jiraDependencies = new ArrayList<>();
			for (int i = 0; i < item.getJiraDependencies().size(); i++) {							
				ItemJiraDependency link = item.getJiraDependencies().get(i);
				if (isValid(link)) {
					jiraDependencies.add(new ItemJiraDependency(link.getId()));
				}
			}
		}		
	}
	
	/**
	 * Explicit popup dates win when both are given. Otherwise, unless the session's start-date
	 * action is "0", the dates are fitted to the first team container's sprint. An item missing
	 * either date takes the sprint's start and end. An item with both has its end moved to the
	 * sprint end when the end lies outside the sprint.
	 */
	public void applySprintDates(Session session, Date startDateFromPopup, Date endDateFromPopup) {
		if (startDateFromPopup != null && endDateFromPopup != null) {
			this.startDate = startDateFromPopup;
			this.endDate = endDateFromPopup;
		}
		else {
			if ("0".equals(session.getStartDateAction())) {
				return;
			}
			if (isValid(teamContainers) && isValid(teamContainers.get(0))) {
				TeamContainer tc = teamContainers.get(0);
				if (isValid(tc.getContainer()) && isValid(tc.getContainer().getStartDate())
						&& isValid(tc.getContainer().getEndDate())) {
					Long startS = tc.getContainer().getStartDate().getTime();
					Long endS = tc.getContainer().getEndDate().getTime();
					if (isValid(this.startDate) && isValid(this.endDate)) {
						if (this.endDate.getTime() < startS || this.endDate.getTime() > endS) {
							// setTime changes the Date object in place, so any other holder of the
							// same Date sees the new value.
							this.endDate.setTime(endS);
						}
						// The start moves to the sprint start when it lies outside the sprint and
						// either the action is set to something other than "1" or the start falls
						// after the end. With a sprint on days 1 to 14 and an item on days 3 to
						// 20, the end becomes 14; with action "1" the start stays at 3, since 3 is
						// not after 14.
						boolean changeStartDate = FALSE;
						if (isValid(session.getStartDateAction()) &&  !"1".equals(session.getStartDateAction())) {
							changeStartDate = true;
						} else 
						if (this.startDate.getTime() > this.endDate.getTime()) {
							changeStartDate = true;
						}
						if (changeStartDate && (this.startDate.getTime() < startS || this.startDate.getTime() > endS)) {
							this.startDate.setTime(startS);
						}
					} else {
						this.startDate = new Date(startS);
						this.endDate = new Date(endS);
					}	
				}
			}			
		}
	}

	public List<String> getChildItems() {
		return childItems;
	}

	public void setChildItems(List<String> childItems) {
		this.childItems = childItems;
	}
	
	public List<Item> getSubItems() {
		return subItems;
	}

	public void setSubItems(List<Item> subItems) {
		this.subItems = subItems;
	}

	public String getTfsProject() {
		return tfsProject;
	}

	public void setTfsProject(String tfsProject) {
		this.tfsProject = tfsProject;
	}

	public String getTfsItemType() {
		return tfsItemType;
	}

	public void setTfsItemType(String tfsItemType) {
		this.tfsItemType = tfsItemType;
	}

	public String getTfsId() {
		return tfsId;
	}

	public void setTfsId(String tfsId) {
		this.tfsId = tfsId;
	}

	public String getTfsProjectId() {
		return tfsProjectId;
	}

	public void setTfsProjectId(String tfsProjectId) {
		this.tfsProjectId = tfsProjectId;
	}

	public List<String> getTfsLinkTypes() {
		return tfsLinkTypes;
	}

	public void setTfsLinkTypes(List<String> tfsLinkTypes) {
		this.tfsLinkTypes = tfsLinkTypes;
	}

	public String getTfsFilter() {
		return tfsFilter;
	}

	public void setTfsFilter(String tfsFilter) {
		this.tfsFilter = tfsFilter;
	}

	public String getTfsURL() {
		return tfsURL;
	}

	public void setTfsURL(String tfsURL) {
		this.tfsURL = tfsURL;
	}

	public String getTfsApiURL() {
		return tfsApiURL;
	}

	public void setTfsApiURL(String tfsApiURL) {
		this.tfsApiURL = tfsApiURL;
	}
		    
	public String getKendisKey() {
		return kendisKey;
	}

	/**
	 * Returns kendisKey unless it is null or empty, and the item id otherwise.
	 */
	public String importKey() {
		if (this.kendisKey!=null&&!"".equals(this.kendisKey)) {
			return this.kendisKey;
		}
		return this.id;
	}

	public void setKendisKey(String kendisKey) {
		this.kendisKey = kendisKey;
	}

	public String getKendisId() {
		return kendisId;
	}

	public void setKendisId(String kendisId) {
		this.kendisId = kendisId;
	}

	public List<ItemJiraFieldMap> getTfsFieldMap() {
		return tfsFieldMap;
	}

	public void setTfsFieldMap(List<ItemJiraFieldMap> tfsFieldMap) {
		this.tfsFieldMap = tfsFieldMap;
	}

	public boolean isMultipleExistence() {
		return multipleExistence;
	}

	public void setMultipleExistence(boolean multipleExistence) {
		this.multipleExistence = multipleExistence;
	}

	public String getTfsAreaPath() {
		return tfsAreaPath;
	}

	public void setTfsAreaPath(String tfsAreaPath) {
		this.tfsAreaPath = tfsAreaPath;
	}
	
	public User getFetchedBy() {
		return fetchedBy;
	}

	public void setFetchedBy(User fetchedBy) {
		this.fetchedBy = fetchedBy;
	}

	public String getRecoveryItemLinkId() {
		return recoveryItemLinkId;
	}

	public void setRecoveryItemLinkId(String recoveryItemLinkId) {
		this.recoveryItemLinkId = recoveryItemLinkId;
	}
	
	public SolutionBoard getSolutionBoard() {
		return solutionBoard;
	}

	public void setSolutionBoard(SolutionBoard solutionBoard) {
		this.solutionBoard = solutionBoard;
	}	
	
	public ArrayList<ItemLink> getSolutionSourceItemLinks() {
		return solutionSourceItemLinks;
	}

	public void setSolutionSourceItemLinks(ArrayList<ItemLink> solutionSourceItemLinks) {
		this.solutionSourceItemLinks = solutionSourceItemLinks;
	}

	public ArrayList<ItemLink> getSolutionTargetItemLinks() {
		return solutionTargetItemLinks;
	}

	public void setSolutionTargetItemLinks(ArrayList<ItemLink> solutionTargetItemLinks) {
		this.solutionTargetItemLinks = solutionTargetItemLinks;
	}
	
	public String getParentKey() {
		return parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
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

	public List<ItemJiraDependency> getSolutionAlmDependencies() {
		return solutionAlmDependencies;
	}

	public void setSolutionAlmDependencies(List<ItemJiraDependency> solutionAlmDependencies) {
		this.solutionAlmDependencies = solutionAlmDependencies;
	}

	public String getAlmId() {
		return almId;
	}

	public void setAlmId(String almId) {
		this.almId = almId;
	}

	public Map<String, Object> getScoreParams() {
		return scoreParams;
	}

	public void setScoreParams(Map<String, Object> scoreParams) {
		this.scoreParams = scoreParams;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public Double getAlmScoreField() {
		return almScoreField;
	}

	public void setAlmScoreField(Double almScoreField) {
		this.almScoreField = almScoreField;
	}

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public String getAlmRevision() {
		return almRevision;
	}

	public void setAlmRevision(String almRevision) {
		this.almRevision = almRevision;
	}
	
	public List<BaseItemLink> getBaseItemLinks() {
		return baseItemLinks;
	}

	public void setBaseItemLinks(List<BaseItemLink> baseItemLinks) {
		this.baseItemLinks = baseItemLinks;
	}

	public Map<String, Object> getFields() {
		return fields;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	public Boolean getStarred() {
		return starred;
	}

	public void setStarred(Boolean starred) {
		this.starred = starred;
	}
	
	public Boolean getNotifyWatchers() {
		return notifyWatchers;
	}

	public void setNotifyWatchers(Boolean notifyWatchers) {
		this.notifyWatchers = notifyWatchers;
	}

	public Map<String, Object> getTfsFieldByKey() {
		return tfsFieldByKey;
	}

	public void setTfsFieldByKey(Map<String, Object> tfsFieldByKey) {
		this.tfsFieldByKey = tfsFieldByKey;
	}
	
	public ItemType getItemType() {
		return itemType;
	}
	
	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}
	
	public Long getJiraWebhookTimeStamp() {
		return jiraWebhookTimeStamp;
	}

	public void setJiraWebhookTimeStamp(Long jiraWebhookTimeStamp) {
		this.jiraWebhookTimeStamp = jiraWebhookTimeStamp;
	}

	public Boolean getSyncWithART() {
		return syncWithART;
	}

	public void setSyncWithART(Boolean syncWithART) {
		this.syncWithART = syncWithART;
	}

	public Set<String> getTaggedFilters() {
		return taggedFilters;
	}

	public void setTaggedFilters(Set<String> taggedFilters) {
		this.taggedFilters = taggedFilters;
	}

	public Date getAlmUpdatedOn() {
		return almUpdatedOn;
	}

	public void setAlmUpdatedOn(Date almUpdatedOn) {
		this.almUpdatedOn = almUpdatedOn;
	}

	public List<BaseItem> getBatches() {
		return batches;
	}

	public void setBatches(List<BaseItem> batches) {
		this.batches = batches;
	}

	/**
	 * Sets status, storyPoints or parent from text, with status and parent as id-only objects;
	 * other property names are ignored. storyPoints must be numeric text, since Double.parseDouble
	 * throws otherwise; "3.5" gives 3.5.
	 */
	public void setPropertyValue(String property, String value) {
		switch (property) {
		case "status":
			this.status = new Status(value);
			break;
		case "storyPoints":
			this.storyPoints = Double.parseDouble(value);
			break;
		case "parent":
			this.parent = new Item(value);
			break;
		default:
			break;
		}
	}

	public List<Map<String,String>> getTfsRelations() {
		return tfsRelations;
	}

	public void setTfsRelations(List<Map<String,String>> tfsRelations) {
		this.tfsRelations = tfsRelations;
	}
	
	public Date getLastSyncDate() {
		return lastSyncDate;
	}
	public void setLastSyncDate(Date lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	public Boolean getIsAlmLinked() {
		return isAlmLinked;
	}

	public void setIsAlmLinked(Boolean isAlmLinked) {
		this.isAlmLinked = isAlmLinked;
	}

	public Boolean getSendToAlm() {
		return sendToAlm;
	}

	public void setSendToAlm(Boolean sendToAlm) {
		this.sendToAlm = sendToAlm;
	}
	public String getTfsIterationPath() {
		return tfsIterationPath;
	}

	public void setTfsIterationPath(String tfsIterationPath) {
		this.tfsIterationPath = tfsIterationPath;
	}
	public String getTfsItemTypeIcon() {
		return tfsItemTypeIcon;
	}

	public void setTfsItemTypeIcon(String tfsItemTypeIcon) {
		this.tfsItemTypeIcon = tfsItemTypeIcon;
	}
}
