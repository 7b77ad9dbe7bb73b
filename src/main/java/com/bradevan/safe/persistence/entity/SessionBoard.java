package com.bradevan.safe.persistence.entity;

import com.mongodb.BasicDBObject;
import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.utils.Constants;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * The Class SessionBoard.
 */
public class SessionBoard extends BaseEntity {

	/**
	 * Instantiates a new session board.
	 */
	public SessionBoard() {

	}

	/**
	 * The Constant LOGGER.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SessionBoard.class);

	/**
	 * The serialVersionUID = -2090588755867450749L;.
	 */
	private static final long serialVersionUID = -2090588755867450749L;

	/**
	 * The status.
	 */
	private String status;

	/**
	 * The creationDate.
	 */
	private Date creationDate;

	/**
	 * The session.
	 */
	@DBRef
	private Session session;

	/**
	 * The state.
	 */
	@DBRef
	private State state;

	/**
	 * The Constant OPEN.
	 */
	public static String OPEN = "Open";

	/**
	 * The Constant CLOSED.
	 */
	public static String CLOSED = "Closed";

	/**
	 * The parent board.
	 */
	private String parentBoard;

	/**
	 * The containers.
	 */
	@DBRef
	private List<Container> containers;

	/**
	 * The teams.
	 */
	@DBRef
	private List<Team> teams;

	/**
	 * The team sequence.
	 */
	private String[] teamSequence;

	/**
	 * The items.
	 */
	@org.springframework.data.annotation.Transient
	private List<Item> items;

	/**
	 * The linked boards.
	 */
	@org.springframework.data.annotation.Transient
	private List<SessionBoard> linkedBoards;

	/** The team sprint velocities. */
	@org.springframework.data.annotation.Transient
	private List<TeamSprintVelocity> teamSprintVelocities;

	/** The alm account. */
	@org.springframework.data.annotation.Transient
	private AlmAccount almAccount;

	/** The server time zone. */
	@org.springframework.data.annotation.Transient
	private Integer serverTimeZone;

	/** The kendis base url. */
	@org.springframework.data.annotation.Transient
	private String kendisBaseUrl;

	/** The users. */
	@org.springframework.data.annotation.Transient
	private List<User> users;

	/** The level 1. */
	private String level1;

	/** The level 2. */
	private String level2;

	/** The objective ids. */
	private List<String> objectiveIds;

	/** The objectives map. */
	private HashMap<String, Objective> objectivesMap;

	/** The notication counter. */
	private Integer noticationCounter;

	/** The is resyncing. */
	@org.springframework.data.annotation.Transient
	private Boolean isResyncing = null;

	/** The starred. */
	@org.springframework.data.annotation.Transient
	private Boolean starred = Boolean.FALSE;

	/** The sequence. */
	@org.springframework.data.annotation.Transient
	private Double sequence;

	/** The tz enabled. */
	private Boolean tzEnabled = Boolean.FALSE;

	/** The tz site. */
	private PiSite tzSite;

	/** The tz start time. */
	private String tzStartTime;

	/** The tz end time. */
	private String tzEndTime;

	/** The tz start time diff. */
	private Long tzStartTimeDiff;

	/** The tz end time diff. */
	private Long tzEndTimeDiff;

	/** The local zone. */
	@org.springframework.data.annotation.Transient
	public String localZone;

	/** The schedule type. */
	private String scheduleType;

	/** The user list for sprint report email. */
	private List<String> userListForSprintReportEmail;

	@PushField
	protected Date stateChangeDate;

	/** End of the last smart freshen pass (Azure DevOps). */
	private Date lastFreshenAt;

	/** End of the last full reconcile pass (Azure DevOps). */
	private Date lastFullReconcileAt;

	/** Board-local team descriptions by team id. */
	private Map<String, String> teamLocalDescriptions;

	/** When true the entity interceptors log no activity for this save; not stored. */
	@org.springframework.data.annotation.Transient
	private boolean suspendActivity;

	/**
	 * Instantiates a new session board.
	 *
	 * @param object
	 *            the object
	 */
	public SessionBoard(BasicDBObject object) {
		// Only id, status and session are read from the document; every other field keeps its
		// default.
		this.id = DBUtils.getIdFromDBObject(object);

		this.status = object.getString("status");
		// The nested "session" value must be a BasicDBObject, or this cast throws
		// ClassCastException.
		this.session = new Session((BasicDBObject) object.get("session"));

	}

	/**
	 * Instantiates a new session board.
	 *
	 * @param sb
	 *            the sb
	 */
	public SessionBoard(SessionBoard sb) {
		// Shallow copy: lists, arrays, maps and the session are shared with the source, not
		// duplicated. id, state, users, starred, sequence, the tz settings, localZone,
		// scheduleType, userListForSprintReportEmail and stateChangeDate are not copied.
		this.status = sb.status;
		this.creationDate = sb.creationDate;
		this.session = sb.session;
		this.parentBoard = sb.parentBoard;
		this.containers = sb.containers;
		this.teams = sb.teams;
		this.teamSequence = sb.teamSequence;
		this.items = sb.items;
		this.linkedBoards = sb.linkedBoards;
		this.teamSprintVelocities = sb.teamSprintVelocities;
		this.almAccount = sb.almAccount;
		this.serverTimeZone = sb.serverTimeZone;
		this.kendisBaseUrl = sb.kendisBaseUrl;
		this.level1 = sb.level1;
		this.level2 = sb.level2;
		this.objectiveIds = sb.objectiveIds;
		this.objectivesMap = sb.objectivesMap;
		this.noticationCounter = sb.noticationCounter;
		this.isResyncing = sb.isResyncing;
	}

	/**
	 * Instantiates a new session board.
	 *
	 * @param id
	 *            the id
	 */
	public SessionBoard(String id) {
		this.id = id;

	}

	/**
	 * Instantiates a new session board.
	 *
	 * @param id
	 *            the id
	 * @param session
	 *            the session
	 */
	public SessionBoard(String id, Session session) {
		this.id = id;
		// The board gets its own Session holding only the id and title, not the caller's full
		// session object.
		Session boardSession = new Session();
		boardSession.setId(session.getId());
		boardSession.setTitle(session.getTitle());
		this.session = boardSession;
	}

	/**
	 * Instantiates a new session board.
	 *
	 * @param id
	 *            the id
	 * @param parentBoard
	 *            the parent board
	 * @param creationDate
	 *            the creation date
	 * @param state
	 *            the state
	 * @param createdOn
	 *            the created on
	 * @param createdBy
	 *            the created by
	 */
	public SessionBoard(String id, String parentBoard, Date creationDate, State state, Date createdOn,
			String createdBy) {
		super(id);
		this.parentBoard = parentBoard;
		this.creationDate = creationDate;
		this.state = state;
		this.createdOn = createdOn;
		this.createdBy = createdBy;
	}

	/**
	 * Instantiates a new session board.
	 *
	 * @param id
	 *            the id
	 * @param session
	 *            the session
	 * @param containers
	 *            the containers
	 * @param teams
	 *            the teams
	 * @param state
	 *            the state
	 * @param creationDate
	 *            the creation date
	 * @param createdOn
	 *            the created on
	 * @param createdBy
	 *            the created by
	 * @param starred
	 *            the starred
	 */
	public SessionBoard(String id, Session session, List<Container> containers, List<Team> teams, State state,
			Date creationDate, Date createdOn, String createdBy, Boolean starred) {
		// Builds a detached, trimmed copy. state, session, teams and containers must be non-null,
		// or this throws NullPointerException. The nested objects are rebuilt, so later changes to
		// the arguments do not reach this board.
		super(id);
		this.creationDate = creationDate;
		// Only id, title and the two narratives of the state are kept.
		this.state = new State(state.getId(), state.getTitle(), state.getActionNarrative(), state.getDoneNarrative());
		this.createdOn = createdOn;
		this.createdBy = createdBy;
		this.starred = starred;
		this.session = new Session(session.getId(), session.getTitle(), session.getActiveSessionBoard(),
				session.getStartDate(), session.getEndDate(), session.getPlanningStartDate(),
				session.getPlanningEndDate(), session.getWorkSpace(), session.getCreatedOn(), session.getCreatedOn(),
				session.getCreatedBy(), session.getRowStatus(), session.getLoadOldObjectivesView(),
				session.getSequence(), session.getLoadNewStructureMilestones(), session.getRiskRegister());

		// almType is set only when TFS configurations are present; otherwise the copied session
		// leaves it unset.
		if (PropertyValidator.isValid(session.getTfsAlmConfigurations()))
			this.session.setAlmType("tfs");

		// Each team is reduced to its id and title.
		this.teams = new ArrayList<Team>();
		for (Team team : teams)
			this.teams.add(new Team(team.getId(), team.getTitle()));

		// Each container is reduced to its id.
		this.containers = new ArrayList<Container>();
		for (Container container : containers)
			this.containers.add(new Container(container.getId()));

		// These fields are left null on purpose, so the trimmed copy carries no status, levels,
		// sync flag or team order.
		isResyncing = null;
		kendisBaseUrl = null;
		level1 = null;
		level2 = null;
		serverTimeZone = null;
		status = null;
		teamSequence = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SessionBoard other = (SessionBoard) obj;
		// Distinct boards of the same class are equal only when both ids are set and match. A
		// missing id on either side counts as unequal.
		if (this.getId() == null || other.getId() == null || !this.getId().equals(other.getId()))
			return false;

		return true;
	}

	/**
	 * Copy objectives.
	 *
	 * @param newItemsIdsMapByOldId
	 *            the new items ids map by old id
	 */
	public void copyObjectives(Map<String, String> newItemsIdsMapByOldId) {
		// Re-keys objectives stored under a null key, then rewrites the item ids in every
		// objective value to the ids of the new board. Nothing happens when the map is null or
		// empty.
		if (PropertyValidator.isValid(this.getObjectivesMap())) {
			HashMap<String, Objective> oMap = this.getObjectivesMap();
			// Iterate over a copy, the map is re-keyed inside the loop
			Set<String> keys = new HashSet<>(oMap.keySet());

			// Generate new keys for the objectives
			for (String k: keys) {
				Objective objective = oMap.get(k);

				// An objective under the null key is moved to a key equal to its id. An id is
				// generated first if it has none, and the id is added to objectiveIds.
				if (k == null) {
					oMap.remove(k);
					if (objective.getId() == null) {
						objective.setId(ObjectId.get().toString());
					}
					oMap.put(objective.getId(), objective);
					// objectiveIds is created on demand, so an objective moved from the null key
					// always gets recorded.
					if (!PropertyValidator.isValid(this.getObjectiveIds())) {
						this.setObjectiveIds(new ArrayList<String>());
					}

					this.getObjectiveIds().add(objective.getId());
				}

				// Replace all item ids with the ids from the new board
				List<ObjectiveValue> ovs = objective.getValues();
				if (PropertyValidator.isValid(ovs)) {
					for (int i = 0; i < ovs.size(); i++) {
						List<String> ids = ovs.get(i).getItemIds();
						Map<String, String> externalIds = new HashMap<>();
						if (PropertyValidator.isValid(ids)) {
							String newId;
							// Example: ids [a, b, c], mapping {a->x}, external {a:E1, b:E2}. The
							// result is ids [x, b, c] and external {x:E1, b:E2}. b keeps its old
							// id because it has an external id; c stays unchanged but has no
							// external entry.
							for (int j = 0; j < ids.size(); j++) {
								String oldId = ids.get(j);
								newId = newItemsIdsMapByOldId.get(ids.get(j));
								if (newId != null) {
									ids.set(j, newId);

									// Handle external ids
									if (ovs.get(i).getExternalItemIds() != null
											&& ovs.get(i).getExternalItemIds().get(oldId) != null) {
										externalIds.put(newId, ovs.get(i).getExternalItemIds().get(oldId));
									}
								} else if (ovs.get(i).getExternalItemIds() != null
										&& ovs.get(i).getExternalItemIds().get(oldId) != null) {
									// Handle external ids
									ids.set(j, oldId);
									externalIds.put(oldId, ovs.get(i).getExternalItemIds().get(oldId));
								}
							}

						}
						// externalItemIds is always replaced, even with an empty map when there
						// are no item ids. Any old-id entries that were not carried over are
						// dropped.
						ovs.get(i).setExternalItemIds(externalIds);
					}
				}
			}
		}
	}

	/**
	 * Check active sprint.
	 *
	 * @return the container
	 */
	public Container checkActiveSprint() {
		// Returns the first container whose date range contains the current time. containers and
		// each container's start and end dates must be non-null.
		Long date = new Date().getTime();

		Container active = null;

		Container previous = null;

		Container container;
		Long spStartDate;
		Long spEndDate;
		for (int index = 0; index < containers.size(); index++) {
			container = containers.get(index);
			spStartDate = container.getStartDate().getTime();
			spEndDate = container.getEndDate().getTime();

			// Both bounds are inclusive, and once a match is found later overlapping containers
			// are ignored.
			if (date >= spStartDate && date <= spEndDate && !PropertyValidator.isValid(active)) {
				active = container;
				// Set the previous sprint
				if (!PropertyValidator.isValid(previous) && index > 0)
					previous = containers.get(index - 1);

			}
		}

		// null when no container covers the current time.
		return active;
	}

	/**
	 * Gets the containers.
	 *
	 * @return the containers
	 */
	public List<Container> getContainers() {
		return containers;
	}

	/**
	 * Sets the containers.
	 *
	 * @param containers
	 *            the new containers
	 */
	public void setContainers(List<Container> containers) {
		this.containers = containers;
	}

	/**
	 * Gets the teams.
	 *
	 * @return the teams
	 */
	public List<Team> getTeams() {
		return teams;
	}

	/**
	 * Sets the teams.
	 *
	 * @param teams
	 *            the new teams
	 */
	public void setTeams(List<Team> teams) {
		this.teams = teams;
	}

	/**
	 * Gets the items.
	 *
	 * @return the items
	 */
	public List<Item> getItems() {
		return items;
	}

	/**
	 * Gets the users.
	 *
	 * @return the users
	 */
	public List<User> getUsers() {
		return users;
	}

	/**
	 * Sets the users.
	 *
	 * @param users
	 *            the new users
	 */
	public void setUsers(List<User> users) {
		this.users = users;
	}

	/**
	 * Sets the items.
	 *
	 * @param items
	 *            the new items
	 */
	public void setItems(List<Item> items) {
		this.items = items;
	}

	// Getters and setters

	/**
	 * Gets the alm account.
	 *
	 * @return the alm account
	 */
	public AlmAccount getAlmAccount() {
		return almAccount;
	}

	/**
	 * Sets the alm account.
	 *
	 * @param almAccount
	 *            the new alm account
	 */
	public void setAlmAccount(AlmAccount almAccount) {
		this.almAccount = almAccount;
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the status.
	 *
	 * @param status
	 *            the new status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Gets the parent board.
	 *
	 * @return the parent board
	 */
	public String getParentBoard() {
		return parentBoard;
	}

	/**
	 * Sets the parent board.
	 *
	 * @param parentBoard
	 *            the new parent board
	 */
	public void setParentBoard(String parentBoard) {
		this.parentBoard = parentBoard;
	}

	/**
	 * Gets the state.
	 *
	 * @return the state
	 */
	public State getState() {
		return state;
	}

	/**
	 * Sets the state.
	 *
	 * @param state
	 *            the new state
	 */
	public void setState(State state) {
		this.state = state;
	}

	/**
	 * Gets the level 1.
	 *
	 * @return the level 1
	 */
	public String getLevel1() {
		return level1;
	}

	/**
	 * Sets the level 1.
	 *
	 * @param level1
	 *            the new level 1
	 */
	public void setLevel1(String level1) {
		this.level1 = level1;
	}

	/**
	 * Gets the level 2.
	 *
	 * @return the level 2
	 */
	public String getLevel2() {
		return level2;
	}

	/**
	 * Sets the level 2.
	 *
	 * @param level2
	 *            the new level 2
	 */
	public void setLevel2(String level2) {
		this.level2 = level2;
	}

	/**
	 * Gets the linked boards.
	 *
	 * @return the linked boards
	 */
	public List<SessionBoard> getLinkedBoards() {
		return linkedBoards;
	}

	/**
	 * Sets the linked boards.
	 *
	 * @param linkedBoards
	 *            the new linked boards
	 */
	public void setLinkedBoards(List<SessionBoard> linkedBoards) {
		this.linkedBoards = linkedBoards;
	}

	/**
	 * Gets the team sprint velocities.
	 *
	 * @return the team sprint velocities
	 */
	public List<TeamSprintVelocity> getTeamSprintVelocities() {
		return teamSprintVelocities;
	}

	/**
	 * Sets the team sprint velocities.
	 *
	 * @param teamSprintVelocities
	 *            the new team sprint velocities
	 */
	public void setTeamSprintVelocities(List<TeamSprintVelocity> teamSprintVelocities) {
		this.teamSprintVelocities = teamSprintVelocities;
	}

	/**
	 * Gets the creation date.
	 *
	 * @return the creation date
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Sets the creation date.
	 *
	 * @param creationDate
	 *            the new creation date
	 */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Gets the session.
	 *
	 * @return the session
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * Sets the session.
	 *
	 * @param session
	 *            the new session
	 */
	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * Gets the server time zone.
	 *
	 * @return the server time zone
	 */
	public Integer getServerTimeZone() {
		return serverTimeZone;
	}

	/**
	 * Sets the server time zone.
	 *
	 * @param serverTimeZone
	 *            the new server time zone
	 */
	public void setServerTimeZone(Integer serverTimeZone) {
		this.serverTimeZone = serverTimeZone;
	}

	/**
	 * Gets the team sequence.
	 *
	 * @return the team sequence
	 */
	public String[] getTeamSequence() {
		return teamSequence;
	}

	/**
	 * Sets the team sequence.
	 *
	 * @param teamSequence
	 *            the new team sequence
	 */
	public void setTeamSequence(String[] teamSequence) {
		this.teamSequence = teamSequence;
	}

	/**
	 * Gets the kendis base url.
	 *
	 * @return the kendis base url
	 */
	public String getKendisBaseUrl() {
		return kendisBaseUrl;
	}

	/**
	 * Sets the kendis base url.
	 *
	 * @param kendisBaseUrl
	 *            the new kendis base url
	 */
	public void setKendisBaseUrl(String kendisBaseUrl) {
		this.kendisBaseUrl = kendisBaseUrl;
	}

	/**
	 * Gets the objective ids.
	 *
	 * @return the objective ids
	 */
	public List<String> getObjectiveIds() {
		return objectiveIds;
	}

	/**
	 * Sets the objective ids.
	 *
	 * @param objectiveIds
	 *            the new objective ids
	 */
	public void setObjectiveIds(List<String> objectiveIds) {
		this.objectiveIds = objectiveIds;
	}

	/**
	 * Gets the objectives map.
	 *
	 * @return the objectives map
	 */
	public HashMap<String, Objective> getObjectivesMap() {
		return objectivesMap;
	}

	/**
	 * Sets the objectives map.
	 *
	 * @param objectivesMap
	 *            the new objectives map
	 */
	public void setObjectivesMap(HashMap<String, Objective> objectivesMap) {
		this.objectivesMap = objectivesMap;
	}

	/**
	 * Gets the checks if is resyncing.
	 *
	 * @return the checks if is resyncing
	 */
	public Boolean getIsResyncing() {
		return isResyncing;
	}

	/**
	 * Sets the checks if is resyncing.
	 *
	 * @param isResyncing
	 *            the new checks if is resyncing
	 */
	public void setIsResyncing(Boolean isResyncing) {
		this.isResyncing = isResyncing;
	}

	/**
	 * Gets the starred.
	 *
	 * @return the starred
	 */
	public Boolean getStarred() {
		return starred;
	}

	/**
	 * Sets the starred.
	 *
	 * @param starred
	 *            the new starred
	 */
	public void setStarred(Boolean starred) {
		this.starred = starred;
	}

	/**
	 * Gets the sequence.
	 *
	 * @return the sequence
	 */
	public Double getSequence() {
		return sequence;
	}

	/**
	 * Sets the sequence.
	 *
	 * @param sequence
	 *            the new sequence
	 */
	public void setSequence(Double sequence) {
		this.sequence = sequence;
	}

	/**
	 * Gets the notication counter.
	 *
	 * @return the notication counter
	 */
	public Integer getNoticationCounter() {
		return noticationCounter;
	}

	/**
	 * Sets the notication counter.
	 *
	 * @param noticationCounter
	 *            the new notication counter
	 */
	public void setNoticationCounter(Integer noticationCounter) {
		this.noticationCounter = noticationCounter;
	}

	/**
	 * Calc scheduler time.
	 *
	 * @param clientZone
	 *            the client zone
	 * @param containers
	 *            the containers
	 * @return the list
	 */
	public List<Container> calcSchedulerTime(String clientZone, List<Container> containers) {

		// Times are computed in the zone of tzSite, falling back to the server's default zone.
		// Containers are changed in place.
		String toZoneId = PropertyValidator.isValid(this.getTzSite()) ? this.getTzSite().getTimeZone()
				: TimeZone.getDefault().getID();

		// Fallback times used when no start or end time is configured.
		String sTime = PropertyValidator.isValid(this.getTzStartTime()) ? this.getTzStartTime() : "18:15";
		String eTime = PropertyValidator.isValid(this.getTzEndTime()) ? this.getTzEndTime() : "18:00";

		// The diff is a whole number of days converted to milliseconds. For example, 2 gives 2 *
		// 86,400,000 = 172,800,000 ms.
		Long sDiff = (PropertyValidator.isValid(this.getTzStartTimeDiff()) ? this.getTzStartTimeDiff() : 0) * Constants.ONE_DAY;

		Long eDiff = (PropertyValidator.isValid(this.getTzEndTimeDiff()) ? this.getTzEndTimeDiff() : 0) * Constants.ONE_DAY;

		List<Container> sprints = null;
		Date date;
		Long millis;

		// When the target zone is the server zone, each container keeps its own clock time.
		// Otherwise its date is combined with sTime or eTime.
		boolean sameZone = false;
		if (TimeZone.getDefault().getID().equals(toZoneId))
			sameZone = true;

		// A new formatter is created on every call; SimpleDateFormat is not thread-safe, so this
		// instance must not be shared.
		SimpleDateFormat ddmmyyyy = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		ddmmyyyy.setTimeZone(TimeZone.getTimeZone(toZoneId));

		for (Container container : containers) {
			try {

				if (container.getStartDate() != null && container.getEndDate() != null) {

					if (Boolean.TRUE.equals(this.getTzEnabled())) {
						// Example in another zone: a start that formats as "D 09:30" becomes "D
						// 18:15" before parsing, then sDiff is added.
						String clientTime = ddmmyyyy.format(container.getStartDate().getTime());
						if (!sameZone)
							clientTime = clientTime.split(" ")[0] + " " + sTime;

						date = ddmmyyyy.parse(clientTime);
						millis = 0L;
						container.setStartTime(date.getTime() + millis + sDiff);

						// The end uses the same rule with eTime and eDiff.
						clientTime = ddmmyyyy.format(container.getEndDate());
						if (!sameZone)
							clientTime = clientTime.split(" ")[0] + " " + eTime;

						date = ddmmyyyy.parse(clientTime);
						millis = 0L;
						container.setEndTime(date.getTime() + millis + eDiff);
					} else {
						// With tz disabled, any previously computed times are cleared.
						container.setStartTime(null);
						container.setEndTime(null);
					}

					// The list is created lazily, so the method returns null rather than an empty
					// list when no container has both dates.
					if (sprints == null)
						sprints = new ArrayList<>();

					sprints.add(container);
				}
			} catch (Exception e) {
				// A failing container is logged and left out of the result. Its start time may
				// already have been set.
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}

		return sprints;
	}

	/**
	 * Gets the tz enabled.
	 *
	 * @return the tz enabled
	 */
	public Boolean getTzEnabled() {
		return tzEnabled;
	}

	/**
	 * Sets the tz enabled.
	 *
	 * @param tzEnabled
	 *            the new tz enabled
	 */
	public void setTzEnabled(Boolean tzEnabled) {
		this.tzEnabled = tzEnabled;
	}

	/**
	 * Gets the tz site.
	 *
	 * @return the tz site
	 */
	public PiSite getTzSite() {
		return tzSite;
	}

	/**
	 * Sets the tz site.
	 *
	 * @param tzSite
	 *            the new tz site
	 */
	public void setTzSite(PiSite tzSite) {
		this.tzSite = tzSite;
	}

	/**
	 * Gets the tz start time.
	 *
	 * @return the tz start time
	 */
	public String getTzStartTime() {
		return tzStartTime;
	}

	/**
	 * Sets the tz start time.
	 *
	 * @param tzStartTime
	 *            the new tz start time
	 */
	public void setTzStartTime(String tzStartTime) {
		this.tzStartTime = tzStartTime;
	}

	/**
	 * Gets the tz end time.
	 *
	 * @return the tz end time
	 */
	public String getTzEndTime() {
		return tzEndTime;
	}

	/**
	 * Sets the tz end time.
	 *
	 * @param tzEndTime
	 *            the new tz end time
	 */
	public void setTzEndTime(String tzEndTime) {
		this.tzEndTime = tzEndTime;
	}

	/**
	 * Gets the tz start time diff.
	 *
	 * @return the tz start time diff
	 */
	public Long getTzStartTimeDiff() {
		return tzStartTimeDiff;
	}

	/**
	 * Sets the tz start time diff.
	 *
	 * @param tzStartTimeDiff
	 *            the new tz start time diff
	 */
	public void setTzStartTimeDiff(Long tzStartTimeDiff) {
		this.tzStartTimeDiff = tzStartTimeDiff;
	}

	/**
	 * Gets the tz end time diff.
	 *
	 * @return the tz end time diff
	 */
	public Long getTzEndTimeDiff() {
		return tzEndTimeDiff;
	}

	/**
	 * Sets the tz end time diff.
	 *
	 * @param tzEndTimeDiff
	 *            the new tz end time diff
	 */
	public void setTzEndTimeDiff(Long tzEndTimeDiff) {
		this.tzEndTimeDiff = tzEndTimeDiff;
	}

	/**
	 * Gets the local zone.
	 *
	 * @return the local zone
	 */
	public String getLocalZone() {
		return localZone;
	}

	/**
	 * Sets the local zone.
	 *
	 * @param localZone
	 *            the new local zone
	 */
	public void setLocalZone(String localZone) {
		this.localZone = localZone;
	}

	/**
	 * Gets the schedule type.
	 *
	 * @return the schedule type
	 */
	public String getScheduleType() {
		return scheduleType;
	}

	/**
	 * Sets the schedule type.
	 *
	 * @param scheduleType
	 *            the new schedule type
	 */
	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}

	/**
	 * Gets the user list for sprint report email.
	 *
	 * @return the user list for sprint report email
	 */
	public List<String> getUserListForSprintReportEmail() {
		return userListForSprintReportEmail;
	}

	/**
	 * Sets the user list for sprint report email.
	 *
	 * @param userListForSprintReportEmail
	 *            the new user list for sprint report email
	 */
	public void setUserListForSprintReportEmail(List<String> userListForSprintReportEmail) {
		this.userListForSprintReportEmail = userListForSprintReportEmail;
	}

	public Date getStateChangeDate() {
		return stateChangeDate;
	}

	public void setStateChangeDate(Date stateChangeDate) {
		this.stateChangeDate = stateChangeDate;
	}

	public Date getLastFreshenAt() {
		return lastFreshenAt;
	}

	public void setLastFreshenAt(Date lastFreshenAt) {
		this.lastFreshenAt = lastFreshenAt;
	}

	public Date getLastFullReconcileAt() {
		return lastFullReconcileAt;
	}

	public void setLastFullReconcileAt(Date lastFullReconcileAt) {
		this.lastFullReconcileAt = lastFullReconcileAt;
	}

	public Map<String, String> getTeamLocalDescriptions() {
		return teamLocalDescriptions;
	}

	public void setTeamLocalDescriptions(Map<String, String> teamLocalDescriptions) {
		this.teamLocalDescriptions = teamLocalDescriptions;
	}

	public boolean isSuspendActivity() {
		return suspendActivity;
	}

	public void setSuspendActivity(boolean suspendActivity) {
		this.suspendActivity = suspendActivity;
	}
}
