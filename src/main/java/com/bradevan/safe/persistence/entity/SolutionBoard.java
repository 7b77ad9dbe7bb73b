/*
 * Holds one board's configuration as a MongoDB document: item labels, colors, display toggles,
 * linked ALM project lists, and references to other persisted entities. Fields marked @DBRef are
 * stored as links to separate documents. Fields marked @Transient are never written, so they are
 * empty after a load until service code fills them. copy merges a subset of fields from another
 * board into this one, so an update carrying only some values leaves the rest unchanged.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

@GenerateLog
public class SolutionBoard extends BaseEntity {
	private String title;
	private String prefix;
	private String prefixColor;
	/**
	 * Kept as a plain String, so setType and copy accept any text; nothing in this class checks it
	 * against the Type enum below.
	 */
	private String type;

	public enum Type {
		SOLUTION,
		PORTFOLIO
	}

	/**
	 * Default labels a new board shows until they are overwritten. Singular and plural are
	 * separate fields because plurals are not a simple suffix, e.g. "Story" becomes "Stories" and
	 * "Capability" becomes "Capabilities".
	 */
	private String parentItem = "Capability";
	private String parentItems = "Capabilities";
	private String childItem = "Feature";
	private String childItems = "Features";

	private String sprint = "Iteration";
	private String sprints = "Iterations";

	private String story = "Story";
	private String stories = "Stories";

	/**
	 * No defaults, so these colors stay null until set or copied in.
	 */
	private String parentItemColor;
	private String parentItemTextColor;

	private String childItemColor;
	private String childItemTextColor;
	
	/**
	 * Boolean wrappers rather than primitives, so a value can also be null; copy relies on that
	 * for the three show flags to tell "not supplied" apart from false.
	 */
	private Boolean okrEnabled = Boolean.FALSE;
	private Boolean uncommittedObjEnabled = Boolean.TRUE;
	private Boolean showSolutionTrains = Boolean.TRUE;
	private Boolean showSolutionMilestones  = Boolean.TRUE;
	private Boolean showPiMilestones = Boolean.TRUE;

	private ArrayList<String> piSessions;
	/**
	 * Each board entry is a free-form string map; this class does not constrain its keys.
	 */
	private ArrayList<HashMap<String, String>> piBoards;

	private List<String> tfsProjects;
	private List<String> jiraProjects;

	private Boolean wsjfEnabled = Boolean.FALSE;
	private List<SolutionBoardWsjFAlmConfiguration> SolutionBoardWsjFAlmConfiguration;

	/**
	 * Not persisted, so it is null on every board read from the database until a caller sets it.
	 */
	@Transient
	private List<SessionBoard> piSessionBoards;

	private List<ALMFilter> almFilters;

	/**
	 * Stored as a reference to the WorkSpace document; saving this board saves only the link, not
	 * changes made to the workspace itself.
	 */
	@DBRef
	private WorkSpace workSpace;

	@DBRef
	private SolutionArea solutionArea;

	@DBRef
	private ScoreCard scoreCard;

	@DBRef
	private WorkFlow dependencyWorkFlow;
	private String lineArrowDirection;

	private ArrayList<SolutionAlmSettings> solutionAlmSettings;
	
	private String epicSchemeId;

	@DBRef
	private List<RiskRegister> riskRegisters;
	
	/**
	 * Starts as an empty list so callers can add user ids without a null check, though the setter
	 * can still replace it with null.
	 */
	private List<String> favouriteForUsers = new ArrayList<String>();
	
	/**
	 * Not stored, and the initializer sets it to false, so every loaded board reports false until
	 * a caller sets it for the current request.
	 */
	@Transient
	private boolean favouriteForCuurrentUser = false;
	
	/**
	 * Unlike linkedBacklogItems below, this list has no initializer and is null until set, so
	 * readers must null-check it.
	 */
	private List<String> linkedContainersIds;
	private List<String> linkedBacklogItems = new ArrayList<String>();
	
	/**
	 * Runtime-only container objects, not persisted with the board.
	 */
	@Transient
	private List<Container> containers;
	// Auto fill start and end date
	private boolean autoFillStartEndDate = false;
	/**
	 * Plain dates with no ordering check here; nothing stops endDate from being before startDate.
	 */
	private Date startDate;
	private Date endDate;

	/**
	 * Builds a board whose label fields hold the defaults above and whose flags hold their initial
	 * values.
	 */
	public SolutionBoard() {

	}

	/**
	 * Passes the id to BaseEntity, for example to build a board that refers to an existing record.
	 */
	public SolutionBoard(String id) {
		super(id);
	}

	/**
	 * Fields whose incoming value passes PropertyValidator.isValid replace this board's value; all
	 * others keep their current value. Fields not named in this method, such as the dates, risk
	 * registers and favourites, are never touched by it.
	 */
	public void copy(SolutionBoard solutionBoard) {

		if (PropertyValidator.isValid(solutionBoard.title)) {
			this.title = solutionBoard.title;
		}
		if (PropertyValidator.isValid(solutionBoard.type)) {
			this.type = solutionBoard.type;
		}
		if (PropertyValidator.isValid(solutionBoard.prefix)) {
			this.prefix = solutionBoard.prefix;
		}
		if (PropertyValidator.isValid(solutionBoard.prefixColor)) {
			this.prefixColor = solutionBoard.prefixColor;
		}
		if (PropertyValidator.isValid(solutionBoard.parentItem)) {
			this.parentItem = solutionBoard.parentItem;
		}
		if (PropertyValidator.isValid(solutionBoard.parentItem)) {
			this.parentItem = solutionBoard.parentItem;
		}
		if (PropertyValidator.isValid(solutionBoard.childItem)) {
			this.childItem = solutionBoard.childItem;
		}

		if (PropertyValidator.isValid(solutionBoard.parentItems)) {
			this.parentItems = solutionBoard.parentItems;
		}
		if (PropertyValidator.isValid(solutionBoard.childItems)) {
			this.childItems = solutionBoard.childItems;
		}

		if (PropertyValidator.isValid(solutionBoard.parentItemColor)) {
			this.parentItemColor = solutionBoard.parentItemColor;
		}
		if (PropertyValidator.isValid(solutionBoard.childItemColor)) {
			this.childItemColor = solutionBoard.childItemColor;
		}

		if (PropertyValidator.isValid(solutionBoard.parentItemTextColor)) {
			this.parentItemTextColor = solutionBoard.parentItemTextColor;
		}
		if (PropertyValidator.isValid(solutionBoard.childItemTextColor)) {
			this.childItemTextColor = solutionBoard.childItemTextColor;
		}

		// Lists and maps are assigned by reference, so this board and the source share the same
		// collection objects afterwards; later edits to one are visible through the other.
		if (PropertyValidator.isValid(solutionBoard.piSessions)) {
			this.piSessions = solutionBoard.piSessions;
		}
		if (PropertyValidator.isValid(solutionBoard.piBoards)) {
			this.piBoards = solutionBoard.piBoards;
		}

		if (PropertyValidator.isValid(solutionBoard.tfsProjects)) {
			this.tfsProjects = solutionBoard.tfsProjects;
		}
		if (PropertyValidator.isValid(solutionBoard.jiraProjects)) {
			this.jiraProjects = solutionBoard.jiraProjects;
		}
		// Copied even though it is transient, so the runtime session boards move across but are
		// not saved.
		if (PropertyValidator.isValid(solutionBoard.piSessionBoards)) {
			this.piSessionBoards = solutionBoard.piSessionBoards;
		}
		if (PropertyValidator.isValid(solutionBoard.almFilters)) {
			this.almFilters = solutionBoard.almFilters;
		}
		
		// Only the reference is replaced; the referenced WorkSpace object is shared with the
		// source board.
		if (PropertyValidator.isValid(solutionBoard.workSpace)) {
			this.workSpace = solutionBoard.workSpace;
		}
		if (PropertyValidator.isValid(solutionBoard.sprint)) {
			this.sprint = solutionBoard.sprint;
		}
		if (PropertyValidator.isValid(solutionBoard.sprints)) {
			this.sprints = solutionBoard.sprints;
		}
		if (PropertyValidator.isValid(solutionBoard.story)) {
			this.story = solutionBoard.story;
		}
		if (PropertyValidator.isValid(solutionBoard.stories)) {
			this.stories = solutionBoard.stories;
		}
		// Checked against null instead of isValid, so an explicit false is applied. For example, a
		// source with showPiMilestones false sets it to false, while null keeps the current value
		// (TRUE on a new board).
		if (solutionBoard.showSolutionTrains != null) {
			this.showSolutionTrains = solutionBoard.showSolutionTrains;
		}
		if (solutionBoard.showSolutionMilestones != null) {
			this.showSolutionMilestones = solutionBoard.showSolutionMilestones;
		}
		if (solutionBoard.showPiMilestones != null) {
			this.showPiMilestones = solutionBoard.showPiMilestones;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public WorkSpace getWorkSpace() {
		return workSpace;
	}

	public void setWorkSpace(WorkSpace workSpace) {
		this.workSpace = workSpace;
	}

	/**
	 * Returns the stored list itself, not a copy, so callers that modify it change this board.
	 */
	public ArrayList<String> getPiSessions() {
		return piSessions;
	}

	public void setPiSessions(ArrayList<String> piSessions) {
		this.piSessions = piSessions;
	}

	public List<SessionBoard> getPiSessionBoards() {
		return piSessionBoards;
	}

	public void setPiSessionBoards(List<SessionBoard> piSessionsBoards) {
		this.piSessionBoards = piSessionsBoards;
	}

	public List<String> getTfsProjects() {
		return tfsProjects;
	}

	public void setTfsProjects(List<String> tfsProjects) {
		this.tfsProjects = tfsProjects;
	}

	public List<String> getJiraProjects() {
		return jiraProjects;
	}

	public void setJiraProjects(List<String> jiraProjects) {
		this.jiraProjects = jiraProjects;
	}

	public List<ALMFilter> getAlmFilters() {
		return almFilters;
	}

	public void setAlmFilters(List<ALMFilter> almFilters) {
		this.almFilters = almFilters;
	}

	/**
	 * The returned maps are the live ones held by this board.
	 */
	public ArrayList<HashMap<String, String>> getPiBoards() {
		return piBoards;
	}

	public void setPiBoards(ArrayList<HashMap<String, String>> piBoards) {
		this.piBoards = piBoards;
	}

	public String getParentItem() {
		return parentItem;
	}

	public void setParentItem(String parentItem) {
		this.parentItem = parentItem;
	}

	public String getChildItem() {
		return childItem;
	}

	public void setChildItem(String childItem) {
		this.childItem = childItem;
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

	public ArrayList<SolutionAlmSettings> getSolutionAlmSettings() {
		return solutionAlmSettings;
	}

	public void setSolutionAlmSettings(ArrayList<SolutionAlmSettings> solutionAlmSettings) {
		this.solutionAlmSettings = solutionAlmSettings;
	}

	/**
	 * May return null if a null was set or stored, so callers unboxing to boolean must guard
	 * against that.
	 */
	public Boolean getWsjfEnabled() {
		return wsjfEnabled;
	}

	public void setWsjfEnabled(Boolean wsjfEnabled) {
		this.wsjfEnabled = wsjfEnabled;
	}

	/**
	 * Returns the list held in the field named SolutionBoardWsjFAlmConfiguration, the same name as
	 * its element type.
	 */
	public List<SolutionBoardWsjFAlmConfiguration> getSolutionBoardWsjFAlmConfiguration() {
		return SolutionBoardWsjFAlmConfiguration;
	}

	public void setSolutionBoardWsjFAlmConfiguration(List<SolutionBoardWsjFAlmConfiguration> SolutionBoardWsjFAlmConfiguration) {
		this.SolutionBoardWsjFAlmConfiguration = SolutionBoardWsjFAlmConfiguration;
	}

	public ScoreCard getScoreCard() {
		return scoreCard;
	}

	public void setScoreCard(ScoreCard scoreCard) {
		this.scoreCard = scoreCard;
	}

	public String getEpicSchemeId() {
		return epicSchemeId;
	}

	public void setEpicSchemeId(String epicSchemeId) {
		this.epicSchemeId = epicSchemeId;
	}

	public WorkFlow getDependencyWorkFlow() {
		return dependencyWorkFlow;
	}

	public void setDependencyWorkFlow(WorkFlow dependencyWorkFlow) {
		this.dependencyWorkFlow = dependencyWorkFlow;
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

	public String getLineArrowDirection() {
		return lineArrowDirection;
	}

	public void setLineArrowDirection(String lineArrowDirection) {
		this.lineArrowDirection = lineArrowDirection;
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

	public List<RiskRegister> getRiskRegisters() {
		return riskRegisters;
	}

	public void setRiskRegisters(List<RiskRegister> riskRegisters) {
		this.riskRegisters = riskRegisters;
	}

	public SolutionArea getSolutionArea() {
		return solutionArea;
	}

	public void setSolutionArea(SolutionArea solutionArea) {
		this.solutionArea = solutionArea;
	}

	/**
	 * Never null on a new board, but may be null if a null list was set.
	 */
	public List<String> getFavouriteForUsers() {
		return favouriteForUsers;
	}

	public void setFavouriteForUsers(List<String> favouriteForUsers) {
		this.favouriteForUsers = favouriteForUsers;
	}

	/**
	 * Reflects only what the caller last set; it is not computed from favouriteForUsers here.
	 */
	public boolean isFavouriteForCuurrentUser() {
		return favouriteForCuurrentUser;
	}

	public void setFavouriteForCuurrentUser(boolean favouriteForCuurrentUser) {
		this.favouriteForCuurrentUser = favouriteForCuurrentUser;
	}

	public List<String> getLinkedContainersIds() {
		return linkedContainersIds;
	}

	public void setLinkedContainersIds(List<String> linkedContainersIds) {
		this.linkedContainersIds = linkedContainersIds;
	}

	public List<String> getLinkedBacklogItems() {
		return linkedBacklogItems;
	}

	public void setLinkedBacklogItems(List<String> linkedBacklogItems) {
		this.linkedBacklogItems = linkedBacklogItems;
	}

	public List<Container> getContainers() {
		return containers;
	}

	public void setContainers(List<Container> containers) {
		this.containers = containers;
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

	/**
	 * Primitive, so it defaults to false rather than null when not set.
	 */
	public boolean isAutoFillStartEndDate() {
		return autoFillStartEndDate;
	}

	public void setAutoFillStartEndDate(boolean autoFillStartEndDate) {
		this.autoFillStartEndDate = autoFillStartEndDate;
	}

	public String getParentItems() {
		return parentItems;
	}

	public void setParentItems(String parentItems) {
		this.parentItems = parentItems;
	}

	public String getChildItems() {
		return childItems;
	}

	public void setChildItems(String childItems) {
		this.childItems = childItems;
	}

	public String getSprint() {
		return sprint;
	}

	public void setSprint(String sprint) {
		this.sprint = sprint;
	}

	public String getSprints() {
		return sprints;
	}

	public void setSprints(String sprints) {
		this.sprints = sprints;
	}

	public String getStory() {
		return story;
	}

	public void setStory(String story) {
		this.story = story;
	}

	public String getStories() {
		return stories;
	}

	public void setStories(String stories) {
		this.stories = stories;
	}

	/**
	 * These three flags start TRUE and can be overwritten by copy only with a non-null value.
	 */
	public Boolean getShowSolutionTrains() {
		return showSolutionTrains;
	}

	public void setShowSolutionTrains(Boolean showSolutionTrains) {
		this.showSolutionTrains = showSolutionTrains;
	}

	public Boolean getShowSolutionMilestones() {
		return showSolutionMilestones;
	}

	public void setShowSolutionMilestones(Boolean showSolutionMilestones) {
		this.showSolutionMilestones = showSolutionMilestones;
	}

	public Boolean getShowPiMilestones() {
		return showPiMilestones;
	}

	public void setShowPiMilestones(Boolean showPiMilestones) {
		this.showPiMilestones = showPiMilestones;
	}
	
	

}
