/*
 * Builds the item view that other views nest, from an Item entity, from a raw MongoDB DBObject
 * plus already-built related views, or from just an id. Entity conversion has two layers:
 * createItemWithoutDBRefs copies the item's own values and maps, and createItemVOFromItem calls it
 * first and then converts referenced entities (status, parent, solution board, links, session
 * boards, dependencies, team containers) into their view types. The DBObject constructor reads
 * each field by key with a cast and receives resolved references as arguments instead of
 * converting them. Fields a path does not set stay null, except storyPoints, which starts at 0.
 */
package com.bradevan.safe.vos;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ItemVO implements Serializable {
	
	private String id;
	private String title;
	private String jiraKey;
	private String kendisKey;
	private String tfsId;
	private StatusVO status;
	private String jiraIssueTypeId;
	private Map<String, Object> jiraFieldByKey;
	private Map<String, String> jiraFieldTextByKey;
	private Map<String, Object> tfsFieldByKey;
	private String tfsIterationPath;
	private String type;
	private ItemVO parent;
	private SolutionBoardVO solutionBoard;
	private List<ItemSessionBoardVO> sessionBoards;
	private List<ItemJiraDependencyVO> jiraDependencies;
	private List<TeamContainerVO> teamContainers; 
	private String tfsItemTypeIcon;
	/**
	 * Starts at 0 so the id-only constructor and documents without storyPoints yield 0; the entity
	 * paths overwrite it with whatever Item.getStoryPoints returns, null included.
	 */
	private Double storyPoints = 0D;
	private String jiraId;
	private Map<String, Object> fields;
	/**
	 * Filled only by the full entity conversion, never by the DBObject or no-refs paths.
	 */
	private TeamContainerVO phoenixTC;
	private List<ItemLinkVO> itemLinks;
	/**
	 * Both solution link lists are declared as ArrayList and filled only by createItemVOFromItem.
	 */
	private ArrayList<ItemLinkVO> solutionSourceItemLinks;
	private ArrayList<ItemLinkVO> solutionTargetItemLinks;
	private Date startDate;
	private Date endDate;
	private Date dueDate;
	private IssueType issueType;
	private String externalReferenceURL;
	private String tfsURL;
	private String jiraURL;
	private String tfsProject;
	private String tfsAreaPath;
	/**
	 * Set only by the DBObject constructor, from the document's tfsFieldMap array.
	 */
	private List<ItemJiraFieldMap> tfsFieldMap;
	private Boolean isAlmLinked;
	
	/**
	 * Lightweight reference holding just the id; every other field is null apart from storyPoints
	 * at 0.
	 */
	public ItemVO(String id) {
		this.id = id;
	}
	
	/**
	 * Full conversion including referenced entities; when the item is rejected by
	 * PropertyValidator, only the storyPoints default of 0 is set.
	 */
	public ItemVO(Item item) {
		if (PropertyValidator.isValid(item)) {
			createItemVOFromItem(item);
		}
	}
	
	/**
	 * The caller supplies status, issue type, parent, team containers and session board already
	 * resolved, so this constructor does no entity lookups; e.g. a document with only _id and
	 * title "A" gives title "A", storyPoints 0 and null for the other document-backed fields.
	 */
	public ItemVO(DBObject itemVo, ItemSessionBoardVO sessionBoard, StatusVO status, IssueType issueType,
				  ItemVO parent, ArrayList<TeamContainerVO> teamContainers) {
		// String.valueOf on the Object overload turns the stored id into its text, and a missing
		// _id becomes the string "null" rather than null.
		this.id = String.valueOf(itemVo.get("_id"));
		// Each cast assumes the stored type: a missing key yields null, but a value stored as
		// another type throws ClassCastException.
		this.kendisKey = (String)itemVo.get("kendisKey");
		this.title = (String)itemVo.get("title");
		this.type = (String)itemVo.get("type");
		if (itemVo.get("storyPoints") != null) {
			// Only replaces the default when present; the value must be stored as a double for the
			// Double cast to succeed.
			this.storyPoints = (Double)itemVo.get("storyPoints");
		}
		this.dueDate = (Date)itemVo.get("dueDate");
		this.startDate = (Date)itemVo.get("startDate");
		this.endDate = (Date)itemVo.get("endDate");
		this.status = status;
		this.parent = parent;
		this.tfsId = (String)itemVo.get("tfsId");
        this.tfsURL = (String)itemVo.get("tfsURL");
		this.tfsItemTypeIcon = (String)itemVo.get("tfsItemTypeIcon");
		this.tfsIterationPath = (String)itemVo.get("tfsIterationPath");
		this.tfsProject = (String)itemVo.get("tfsProject");
		this.tfsAreaPath = (String)itemVo.get("tfsAreaPath");
		// Absent key leaves tfsFieldMap null rather than an empty list; every element must be a
		// DBObject and is converted through ItemJiraFieldMap(DBObject) in array order.
		if (itemVo.get("tfsFieldMap") != null) {
			List<ItemJiraFieldMap> tfsFieldMap = new ArrayList<ItemJiraFieldMap>();
			BasicDBList tfsFieldMapList = (com.mongodb.BasicDBList) itemVo.get("tfsFieldMap");
			for (Iterator it = tfsFieldMapList.iterator(); it.hasNext();) {
					DBObject itemJiraFieldMapObject = (com.mongodb.DBObject) it.next();
				ItemJiraFieldMap itemJiraFieldMap = new ItemJiraFieldMap(itemJiraFieldMapObject);
				tfsFieldMap.add(itemJiraFieldMap);
			}
			this.tfsFieldMap = tfsFieldMap;
		}
		if (itemVo.get("tfsFieldByKey") != null) {
            // The nested document is used directly as the map, which works only when the stored
            // object implements Map, as the driver's BasicDBObject does.
            DBObject tfsFieldByKeyObject = (DBObject)itemVo.get("tfsFieldByKey");
            this.tfsFieldByKey = (Map) tfsFieldByKeyObject;
		}
		if (itemVo.get("jiraFieldByKey") != null) {
            DBObject jiraFieldByKeyObject = (DBObject)itemVo.get("jiraFieldByKey");
            this.jiraFieldByKey = (Map) jiraFieldByKeyObject;
		}
		// Same as above: the stored fields object is taken as the map itself, unchecked.
		if (itemVo.get("fields") != null) {
			this.fields = (Map<String, Object>)itemVo.get("fields");
		}
		this.jiraId = (String) itemVo.get("jiraId");
		this.jiraKey = (String)itemVo.get("jiraKey");
        this.jiraURL = (String) itemVo.get("jiraURL");
		this.jiraIssueTypeId = (String)itemVo.get("jiraIssueTypeId");
		this.externalReferenceURL = (String)itemVo.get("externalReferenceURL");
		this.teamContainers = teamContainers;
		this.issueType = issueType;
		// Builds a trimmed one-element list: a new board with the given id and a fresh SessionVO
		// carrying six session values; the board's objectivesMap is not carried over.
		if (PropertyValidator.isValid(sessionBoard)) {
			this.sessionBoards = new ArrayList<>();
			ItemSessionBoardVO sbCopy = new ItemSessionBoardVO(sessionBoard.getId());
			SessionVO s = new SessionVO();
			s.setId(sessionBoard.getSession().getId());
			s.setTitle(sessionBoard.getSession().getTitle());
			s.setParentItem(sessionBoard.getSession().getParentItem());
			s.setChildItem(sessionBoard.getSession().getChildItem());
			s.setJiraFlaggedFieldEnabled(sessionBoard.getSession().getJiraFlaggedFieldEnabled());
			s.setKendisFlaggedFieldEnabled(sessionBoard.getSession().getKendisFlaggedFieldEnabled());
			sbCopy.setSession(s);
			this.sessionBoards.add(sbCopy);
		}
		this.startDate = (Date)itemVo.get("startDate");
		this.endDate = (Date)itemVo.get("endDate");
	}
	
	/**
	 * Chooses between full conversion and own values only; unlike ItemVO(Item) there is no
	 * validity check, so item must be non-null because both branches call item.getId().
	 */
	public ItemVO(Item item, boolean includeDBRefs) {
		if (includeDBRefs) {
			createItemVOFromItem(item);
		} else {
			createItemWithoutDBRefs(item);
		}
	}
	
    /**
     * Copies the item's own values and maps as its getters return them, and leaves every
     * view-typed reference plus tfsProject, tfsAreaPath and tfsFieldMap null.
     */
    private void createItemWithoutDBRefs(Item item) {
		this.id = item.getId();
		this.title = item.getTitle();
        this.jiraKey = item.getJiraKey();
        this.jiraURL = item.getJiraURL();
        this.kendisKey = item.getKendisKey();
        this.tfsId = item.getTfsId();
        this.tfsURL = item.getTfsURL();
        this.jiraIssueTypeId = item.getJiraIssueTypeId();
        this.jiraFieldByKey = item.getJiraFieldByKey();
		this.jiraFieldTextByKey = item.getJiraFieldTextByKey();
        this.type = item.getType();
        // Replaces the 0 default even when the entity has no story points, so the field can end up
        // null.
        this.storyPoints = item.getStoryPoints();
        this.tfsItemTypeIcon = item.getTfsItemTypeIcon();
        this.jiraId = item.getJiraId();
        this.fields = item.getFields();
        this.startDate = item.getStartDate();
        this.endDate = item.getEndDate();
        this.dueDate = item.getDueDate();
        this.issueType = item.getIssueType();
        this.externalReferenceURL = item.getExternalReferenceURL();
        this.tfsFieldByKey = item.getTfsFieldByKey();
        this.tfsIterationPath = item.getTfsIterationPath();
		this.isAlmLinked = item.getIsAlmLinked();
	}

	/**
	 * Populate ItemVO from Item
	 */
	private void createItemVOFromItem(Item item) {
		// Runs first so the plain fields exist before referenced entities are layered on top.
		createItemWithoutDBRefs(item);
		this.phoenixTC = PropertyValidator.isValid(item.getPhoenixTC()) ? new TeamContainerVO(item.getPhoenixTC()) : null;
		this.status = PropertyValidator.isValid(item.getStatus()) ? new StatusVO(item.getStatus()) : null;
		// Parent conversion recurses through ItemVO(Item), so the whole ancestor chain is built:
		// item C with parent B whose parent is A yields C holding B holding A.
		this.parent = PropertyValidator.isValid(item.getParent()) ? new ItemVO(item.getParent()) : null;
		this.solutionBoard = PropertyValidator.isValid(item.getSolutionBoard()) ? new SolutionBoardVO(item.getSolutionBoard()) : null;
		// Each list is created only when the source collection is accepted; otherwise the field
		// stays null, not an empty list, and elements are converted in source order.
		if (PropertyValidator.isValid(item.getItemLinks())) {
			this.itemLinks = new ArrayList<>();
			item.getItemLinks().forEach(itemLink -> this.itemLinks.add(new ItemLinkVO(itemLink)));
		}
		if (PropertyValidator.isValid(item.getSolutionSourceItemLinks())) {
			this.solutionSourceItemLinks = new ArrayList<>();
			item.getSolutionSourceItemLinks().forEach(itemLink -> this.solutionSourceItemLinks.add(new ItemLinkVO(itemLink)));
		}
		if (PropertyValidator.isValid(item.getSolutionTargetItemLinks())) {
			this.solutionTargetItemLinks = new ArrayList<>();
			item.getSolutionTargetItemLinks().forEach(itemLink -> this.solutionTargetItemLinks.add(new ItemLinkVO(itemLink)));
		}
		if (PropertyValidator.isValid(item.getSessionBoards())) {
			this.sessionBoards = new ArrayList<>();
			// Converted through ItemSessionBoardVO(SessionBoard), so unlike the DBObject path the
			// objectives map is kept.
			item.getSessionBoards().forEach(sessionBoard -> this.sessionBoards.add(new ItemSessionBoardVO(sessionBoard)));
		}
		if (PropertyValidator.isValid(item.getJiraDependencies())) {
			this.jiraDependencies = new ArrayList<>();
			// Unlike the other lists, dependencies are also filtered per element, so rejected
			// entries are dropped and the list can be shorter than the source.
			item.getJiraDependencies().forEach(itemJiraDependency -> {
				if (PropertyValidator.isValid(itemJiraDependency)) {
					this.jiraDependencies.add(new ItemJiraDependencyVO(itemJiraDependency));
				}
			});
		}
		if (PropertyValidator.isValid(item.getTeamContainers())) {
			this.teamContainers = new ArrayList<>();
			item.getTeamContainers().forEach(teamContainer -> this.teamContainers.add(new TeamContainerVO(teamContainer)));
		}
		this.isAlmLinked = item.getIsAlmLinked();

	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public StatusVO getStatus() {
		return status;
	}
	public void setStatus(StatusVO status) {
		this.status = status;
	}
	public String getJiraIssueTypeId() {
		return jiraIssueTypeId;
	}
	public void setJiraIssueTypeId(String jiraIssueTypeId) {
		this.jiraIssueTypeId = jiraIssueTypeId;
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

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Null when the item had no accepted parent, or when built from an id, without DB refs, or
	 * from a DBObject with no parent passed.
	 */
	public ItemVO getParent() {
		return parent;
	}
	public void setParent(ItemVO parent) {
		this.parent = parent;
	}
	public SolutionBoardVO getSolutionBoard() {
		return solutionBoard;
	}
	public void setSolutionBoard(SolutionBoardVO solutionBoard) {
		this.solutionBoard = solutionBoard;
	}
	/**
	 * From the DBObject constructor this holds at most one trimmed board.
	 */
	public List<ItemSessionBoardVO> getSessionBoards() {
		return sessionBoards;
	}
	public void setSessionBoards(List<ItemSessionBoardVO> sessionBoards) {
		this.sessionBoards = sessionBoards;
	}

	public List<ItemJiraDependencyVO> getJiraDependencies() {
		return jiraDependencies;
	}

	public void setJiraDependencies(List<ItemJiraDependencyVO> jiraDependencies) {
		this.jiraDependencies = jiraDependencies;
	}

	public String getJiraKey() {
		return jiraKey;
	}

	public void setJiraKey(String jiraKey) {
		this.jiraKey = jiraKey;
	}
	public String getKendisKey() {
		return kendisKey;
	}

	public void setKendisKey(String kendisKey) {
		this.kendisKey = kendisKey;
	}

	public String getTfsId() {
		return tfsId;
	}

	public void setTfsId(String tfsId) {
		this.tfsId = tfsId;
	}


	public List<TeamContainerVO> getTeamContainers() {
		return teamContainers;
	}


	public void setTeamContainers(List<TeamContainerVO> teamContainers) {
		this.teamContainers = teamContainers;
	}


	public String getTfsItemTypeIcon() {
		return tfsItemTypeIcon;
	}


	public void setTfsItemTypeIcon(String tfsItemTypeIcon) {
		this.tfsItemTypeIcon = tfsItemTypeIcon;
	}


	/**
	 * May be null after entity conversion, since that path copies the entity's value over the 0
	 * default.
	 */
	public Double getStoryPoints() {
		return storyPoints;
	}
	public void setStoryPoints(Double storyPoints) {
		this.storyPoints = storyPoints;
	}
	public String getJiraId() {
		return jiraId;
	}
	public void setJiraId(String jiraId) {
		this.jiraId = jiraId;
	}
	public Map<String, Object> getFields() {
		return fields;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	public TeamContainerVO getPhoenixTC() {
		return phoenixTC;
	}

	public void setPhoenixTC(TeamContainerVO phoenixTC) {
		this.phoenixTC = phoenixTC;
	}

	public List<ItemLinkVO> getItemLinks() {
		return itemLinks;
	}

	public void setItemLinks(List<ItemLinkVO> itemLinks) {
        this.itemLinks = itemLinks;
    }
	
	  /**
	   * Returns the stored list itself, so changes made by the caller show up in this view.
	   */
	  public ArrayList<ItemLinkVO> getSolutionSourceItemLinks() {
		return solutionSourceItemLinks;
	}

	public void setSolutionSourceItemLinks(ArrayList<ItemLinkVO> solutionSourceItemLinks) {
		this.solutionSourceItemLinks = solutionSourceItemLinks;
	}

	public ArrayList<ItemLinkVO> getSolutionTargetItemLinks() {
		return solutionTargetItemLinks;
	}

	public void setSolutionTargetItemLinks(ArrayList<ItemLinkVO> solutionTargetItemLinks) {
		this.solutionTargetItemLinks = solutionTargetItemLinks;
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
	
	  public Date getDueDate() {
			return dueDate;
	}
	  
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public IssueType getIssueType() {
		return issueType;
	}

	public void setIssueType(IssueType issueType) {
		this.issueType = issueType;
	}

	public String getExternalReferenceURL() {
		return externalReferenceURL;
	}

	public void setExternalReferenceURL(String externalReferenceURL) {
		this.externalReferenceURL = externalReferenceURL;
	}
	
	public String getTfsURL() {
		return this.tfsURL;
	}
	
	public void setTfsURL(String tfsURL) {
		this.tfsURL = tfsURL;
	}
	
	public String getJiraURL() {
		return this.jiraURL;
	}
	
	public void setJiraURL(String jiraURL) {
		this.jiraURL = jiraURL;	
	}

	public Map<String, Object> getTfsFieldByKey() {
		return tfsFieldByKey;
	}

	public void setTfsFieldByKey(Map<String, Object> tfsFieldByKey) {
		this.tfsFieldByKey = tfsFieldByKey;
	}

	public String getTfsIterationPath() {
		return tfsIterationPath;
	}

	public void setTfsIterationPath(String tfsIterationPath) {
		this.tfsIterationPath = tfsIterationPath;
	}
	
	public String getTfsProject() {
		return tfsProject;
	}

	public void setTfsProject(String tfsProject) {
		this.tfsProject = tfsProject;
	}

	public String getTfsAreaPath() {
		return tfsAreaPath;
	}

	public void setTfsAreaPath(String tfsAreaPath) {
		this.tfsAreaPath = tfsAreaPath;
	}
	
	/**
	 * Null unless the view was built from a DBObject with a tfsFieldMap entry or set here.
	 */
	public List<ItemJiraFieldMap> getTfsFieldMap() {
		return tfsFieldMap;
	}

	public void setTfsFieldMap(List<ItemJiraFieldMap> tfsFieldMap) {
		this.tfsFieldMap = tfsFieldMap;
	}

	/**
	 * Set by both entity paths and never by the DBObject constructor.
	 */
	public Boolean getIsAlmLinked() { return isAlmLinked; }

	public void setIsAlmLinked(Boolean isAlmLinked) { this.isAlmLinked = isAlmLinked; }
}
