/*
 * Computes dashboard chart data (CFD, lead and cycle time, flow efficiency, velocity, load,
 * distribution, progress series) from item change logs in MongoDB. The usual path: findLogs with
 * logCriteria fetches logs sorted by event time, perItem keeps one log per item,
 * populateMatchingItemsMap pairs start and end logs, group splits pairs or logs by a key, and
 * perInterval or distribution turns each group into per-interval figures against interval maps
 * from the date helpers. The instance holds unsynchronized caches that grow with each call: key
 * objects per issue type, project and TFS name, and eventTimes, which fromLog fills and mapToDates
 * reads, so entities must come from fromLog on the same instance.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.change.stream.model.ChangeStreamOldState;
import com.bradevan.safe.change.stream.model.TeamContainerMirror;
import com.bradevan.safe.change.stream.utils.ServiceUtils;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Helpers of the flow analytics (CFD, lead/cycle time, flow efficiency, velocity, load, distribution)
 * over the item change logs (TimeSeriesLog) and of the progress series of objectives, batches and
 * roadmaps.
 *
 * A log's status, issue type, parent and ALM fields are read from its changes, else its static fields.
 * Interval maps ("releventDates") hold a label and its [start, end] dates; a log falls in the interval
 * whose range holds its event time.
 */
public class TimeSeriesUtils {

	/**
	 * Milliseconds in a day; day counts divide a millisecond gap by it and round down, so 36 hours
	 * count as 1.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/**
	 * Collection of item change logs that the board-wide queries read.
	 */
	private static final String ITEM_TIME_SERIES = "itemTimeSeries";
	/**
	 * Fixed order in which getStatusCategoryOrder places the known categories.
	 */
	private static final List<String> CATEGORY_ORDER = List.of("To Do", "In Progress", "Done");
	/**
	 * Used by fromLog to turn a merged field map into an entity through a JSON round trip.
	 */
	private static final Gson GSON = new Gson();

	private final MongoTemplate mongoTemplate;
	private final StatusRepository statusRepository;

	/** Event time of each entity built from a log, for mapping it to interval dates. */
	private final Map<Object, Date> eventTimes = new IdentityHashMap<>();
	/**
	 * One IssueType per issue type name, so every log of that name groups under the same key
	 * object.
	 */
	private final Map<String, IssueType> issueTypes = new HashMap<>();
	/**
	 * One project key object per project key text, shared by every grouping.
	 */
	private final Map<String, JiraProjectIssueTypes> jiraProjects = new HashMap<>();
	/**
	 * One TFSProject per project name, with "None" for logs that have none.
	 */
	private final Map<String, TFSProject> tfsProjects = new HashMap<>();

	public TimeSeriesUtils(MongoTemplate mongoTemplate, StatusRepository statusRepository) {
		this.mongoTemplate = mongoTemplate;
		this.statusRepository = statusRepository;
	}

	// ---------------------------------------------------------------- dates

	/** The date at 00:00:00.000 of its day (default time zone). */
	public static Date stripTime(Date date) {
		// Calendar.getInstance uses the default time zone, so midnight here is the server's
		// midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	private static Date endOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(stripTime(date));
		cal.add(Calendar.DATE, 1);
		// Next midnight minus 1 ms, i.e. 23:59:59.999 of the same day.
		return new Date(cal.getTimeInMillis() - 1);
	}

	/** Parses an ISO-8601 instant, offset date-time (also Jira's "+0000" form), local date-time or date; null when none fits. */
	public static Instant parseDate(String value) {
		// Null or blank text gives null.
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		String s = value.trim();
		try {
			// Forms are tried from strictest to loosest; a parser that throws only passes the text
			// on to the next form.
			return Instant.parse(s);
		} catch (Exception ignored) {
		}
		try {
			return OffsetDateTime.parse(s).toInstant();
		} catch (Exception ignored) {
		}
		try {
			// The Z pattern letter accepts offsets without a colon such as +0000, which the ISO
			// parser above rejects; it needs exactly three fraction digits.
			return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")).toInstant();
		} catch (Exception ignored) {
		}
		try {
			// Text with no offset is read in the server's zone.
			return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant();
		} catch (Exception ignored) {
		}
		try {
			// Only the first ten characters, the yyyy-MM-dd part, are kept, so a text with an
			// unreadable time still gives that day at local midnight.
			return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s).atStartOfDay(ZoneId.systemDefault()).toInstant();
		} catch (Exception ignored) {
		}
		return null;
	}

	/** The interval dates as UTC ISO-8601 strings, so the browser places them in its own zone. */
	public static Map<String, List<String>> handleTimeZone(Map<String, List<Date>> relevantDates) {
		// A new SimpleDateFormat on each call, because that class is not thread-safe; the quoted Z
		// is correct only because the zone is set to UTC next.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Map<String, List<String>> result = new LinkedHashMap<>();
		if (relevantDates == null) {
			return result;
		}
		// Null lists and null dates stay null; LinkedHashMap keeps the intervals in input order.
		relevantDates.forEach((label, dates) -> result.put(label,
				dates == null ? null : dates.stream().map(d -> d == null ? null : format.format(d)).collect(Collectors.toList())));
		return result;
	}

	/** A random "#rrggbb" colour that the colours map does not use yet. */
	public static String getRandomHexColor(Map<String, Object> globalColorsMap, String type, String key) {
		// Colours are compared as whole values, so only an identical string counts as used.
		Set<Object> used = globalColorsMap != null ? new HashSet<>(globalColorsMap.values()) : Collections.emptySet();
		Random random = new Random();
		String color;
		do {
			// nextInt(0x1000000) gives 0 to 16777215 and %06x pads it to six hex digits, so 255
			// becomes #0000ff; drawing repeats until the colour is unused.
			color = String.format("#%06x", random.nextInt(0x1000000));
		} while (used.contains(color));
		return color;
	}

	/** The dates that split [startDate, endDate] by "days", "weeks" or "months" (any other: weeks), both ends included. */
	public List<Date> divideIntervals(Date startDate, Date endDate, String interval) {
		// A null end on either side gives an empty list.
		List<Date> dates = new ArrayList<>();
		if (startDate == null || endDate == null) {
			return dates;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(stripTime(startDate));
		Date end = stripTime(endDate);
		// Both ends are cut to midnight, so times of day play no part. Example with weeks and an
		// end ten days after start: start and start+7 are added, then end itself, three dates in
		// all. If start is after end the loop adds nothing and the list holds only end.
		while (!cal.getTime().after(end)) {
			dates.add(cal.getTime());
			if ("days".equalsIgnoreCase(interval)) {
				cal.add(Calendar.DATE, 1);
			} else if ("months".equalsIgnoreCase(interval)) {
				// Calendar month steps clamp to a shorter month's last day, so a start on day 31
				// moves to an earlier day and keeps it afterwards.
				cal.add(Calendar.MONTH, 1);
			} else {
				cal.add(Calendar.DATE, 7);
			}
		}
		// The end date closes the list unless the stepping landed exactly on it.
		if (dates.isEmpty() || dates.get(dates.size() - 1).before(end)) {
			dates.add(end);
		}
		return dates;
	}

	/** Day labels (dd-MM-yyyy) from dateStart to dateEnd. */
	public List<String> getAllDates(Date dateStart, Date dateEnd) {
		// The same days as dayRanges, as labels only, in order.
		return dayRanges(dateStart, dateEnd).keySet().stream().collect(Collectors.toList());
	}

	private Map<String, List<Date>> dayRanges(Date dateStart, Date dateEnd) {
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
		Map<String, List<Date>> days = new LinkedHashMap<>();
		if (dateStart == null || dateEnd == null) {
			return days;
		}
		Calendar cal = Calendar.getInstance();
		// The loop compares against the unstripped dateEnd, so the end day is included when its
		// midnight is not after dateEnd. Each day maps to [midnight, next midnight - 1 ms]; a
		// start at 09:00 and an end two days later at 08:00 give three labels.
		for (cal.setTime(stripTime(dateStart)); !cal.getTime().after(dateEnd);) {
			Date d = cal.getTime();
			cal.add(Calendar.DATE, 1);
			// Wrapped in ArrayList so callers get a mutable list rather than the fixed one from
			// List.of.
			days.put(format.format(d), new ArrayList<>(List.of(d, new Date(cal.getTimeInMillis() - 1))));
		}
		return days;
	}

	/** Month labels (MMM yyyy) with their first and last moment, for the months from start to end. */
	public Map<String, List<Date>> getAllMonthswrtFirstAndLastEntry(Calendar calendar, Date start, Date end) {
		Map<String, List<Date>> months = new LinkedHashMap<>();
		if (start == null || end == null) {
			return months;
		}
		SimpleDateFormat format = new SimpleDateFormat("MMM yyyy");
		// Cloned so the caller's calendar is not moved; its zone and locale still apply.
		Calendar cal = (Calendar) (calendar != null ? calendar.clone() : Calendar.getInstance());
		cal.setTime(stripTime(start));
		// Snapped to the first of the month, so the first range can begin before start. A start in
		// mid-month and an end early in the month two months later give three labels.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		while (!cal.getTime().after(end)) {
			Date monthStart = cal.getTime();
			cal.add(Calendar.MONTH, 1);
			// A month ends at the next month's first moment minus 1 ms.
			Date monthEnd = new Date(cal.getTimeInMillis() - 1);
			months.put(format.format(monthStart), new ArrayList<>(List.of(monthStart, monthEnd)));
		}
		return months;
	}

	/**
	 * Weeks count from start's midnight, not from calendar week boundaries: "Week 1" is [start,
	 * start + 7 days - 1 ms], and the last week may run past end.
	 */
	private Map<String, List<Date>> weekRanges(Date start, Date end) {
		Map<String, List<Date>> weeks = new LinkedHashMap<>();
		if (start == null || end == null) {
			return weeks;
		}
		int n = 1;
		Calendar cal = Calendar.getInstance();
		for (cal.setTime(stripTime(start)); !cal.getTime().after(end);) {
			Date d = cal.getTime();
			cal.add(Calendar.DATE, 7);
			weeks.put("Week " + n++, new ArrayList<>(List.of(d, new Date(cal.getTimeInMillis() - 1))));
		}
		return weeks;
	}

	/**
	 * Board containers that are not archived ($ne also matches a missing flag), kept only when
	 * both dates are set, sorted by start date.
	 */
	private List<Container> sprints(SessionBoard sessionBoard) {
		if (sessionBoard == null || sessionBoard.getId() == null) {
			return new ArrayList<>();
		}
		Query query = new Query(Criteria.where("sessionBoardId").is(sessionBoard.getId()).and("archive").ne(true));
		List<Container> containers = mongoTemplate.find(query, Container.class);
		return containers.stream().filter(c -> c.getStartDate() != null && c.getEndDate() != null)
				.sorted((a, b) -> a.getStartDate().compareTo(b.getStartDate())).collect(Collectors.toList());
	}

	/** The board's sprints that have started, by title, each with [start, end], in start order. */
	public Map<String, List<Date>> getSprintDates(SessionBoard sessionBoard) {
		Date now = new Date();
		Map<String, List<Date>> dates = new LinkedHashMap<>();
		for (Container c : sprints(sessionBoard)) {
			// Sprints that start after now are left out.
			if (!c.getStartDate().after(now)) {
				// Keyed by title: a second sprint with the same title replaces the first one's
				// dates but keeps its place in the order.
				dates.put(c.getTitle(), new ArrayList<>(List.of(c.getStartDate(), c.getEndDate())));
			}
		}
		return dates;
	}

	/** All the board's sprints, future ones included, by title, each with [start, end]. */
	public Map<String, List<Date>> getSprintDatesWithFuture(SessionBoard sessionBoard) {
		Map<String, List<Date>> dates = new LinkedHashMap<>();
		for (Container c : sprints(sessionBoard)) {
			dates.put(c.getTitle(), new ArrayList<>(List.of(c.getStartDate(), c.getEndDate())));
		}
		return dates;
	}

	/** All the board's sprints by id, each with [start, end]. */
	public Map<String, List<Date>> getSprintDatesIdMap(SessionBoard sessionBoard) {
		Map<String, List<Date>> dates = new LinkedHashMap<>();
		for (Container c : sprints(sessionBoard)) {
			// Keyed by id, so no sprint is lost to a shared title.
			dates.put(c.getId(), new ArrayList<>(List.of(c.getStartDate(), c.getEndDate())));
		}
		return dates;
	}

	/** The CFD intervals: the board's sprints, or weeks, months or days from the first entry (or startDate) to endDate. */
	public Map<String, List<Date>> getDatesOfCFD(String interval, SessionBoard sessionBoard, Date firstEntryDate, Date startDate,
			Date endDate) {
		// An explicit startDate wins over the first entry date, and a missing end means now; for
		// sprints neither applies because the stored sprint dates are used. An unknown interval
		// name falls back to weeks.
		Date from = startDate != null ? startDate : firstEntryDate;
		Date to = endDate != null ? endDate : new Date();
		if ("sprints".equalsIgnoreCase(interval)) {
			return getSprintDates(sessionBoard);
		} else if ("months".equalsIgnoreCase(interval)) {
			return getAllMonthswrtFirstAndLastEntry(Calendar.getInstance(), from, to);
		} else if ("days".equalsIgnoreCase(interval)) {
			return dayRanges(from, to);
		}
		return weekRanges(from, to);
	}

	/**
	 * The first range that holds the date wins, both bounds inclusive, so with overlapping ranges
	 * a date goes to the earlier entry. Ranges with fewer than two dates or a null bound are
	 * skipped; null means no interval, and callers then skip the log.
	 */
	private static String intervalOf(Date date, Map<String, List<Date>> relevantDates) {
		if (date == null || relevantDates == null) {
			return null;
		}
		for (Map.Entry<String, List<Date>> e : relevantDates.entrySet()) {
			List<Date> range = e.getValue();
			if (range != null && range.size() > 1 && range.get(0) != null && range.get(1) != null
					&& !date.before(range.get(0)) && !date.after(range.get(1))) {
				return e.getKey();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- statuses

	/** Ids of every status with the title of one of the given statuses (the same column across workflows). */
	public List<String> getStatusListOfaTitle(List<String> statusIds, List<Status> statusList) {
		// Example: the given ids hold one status titled Review; a status in another workflow with
		// the same title is added too, so one column matches across workflows.
		Set<String> titles = statusList.stream().filter(s -> statusIds.contains(s.getId())).map(Status::getTitle)
				.collect(Collectors.toSet());
		List<String> ids = statusList.stream().filter(s -> titles.contains(s.getTitle())).map(Status::getId)
				.collect(Collectors.toList());
		// Given ids that are missing from statusList are kept, at the end.
		for (String id : statusIds) {
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** Ids of the statuses of the Done category. */
	public List<String> getDoneStatusIds(List<Status> statusList) {
		// The category match ignores case.
		return statusList.stream().filter(s -> "Done".equalsIgnoreCase(s.getCategory())).map(Status::getId)
				.collect(Collectors.toList());
	}

	/** The given categories in workflow order (To Do, In Progress, Done, then the rest as given). */
	public List<String> getStatusCategoryOrder(List<String> statusOrder) {
		// Example: [Blocked, done, To Do] becomes [To Do, done, Blocked]; matching ignores case
		// but keeps the given spelling, and repeats are dropped.
		List<String> ordered = new ArrayList<>();
		for (String category : CATEGORY_ORDER) {
			for (String s : statusOrder) {
				if (category.equalsIgnoreCase(s) && !ordered.contains(s)) {
					ordered.add(s);
				}
			}
		}
		for (String s : statusOrder) {
			if (!ordered.contains(s)) {
				ordered.add(s);
			}
		}
		return ordered;
	}

	/** Titles (or categories, for "statusCategory") of the given statuses, in the given order. */
	public Set<String> sortStatusesByWorkflow(List<String> statusIds, List<String> statusOrder, String radioTypeSelection) {
		List<String> names = new ArrayList<>();
		if (statusIds != null && !statusIds.isEmpty()) {
			for (Status status : statusRepository.findAll(statusIds)) {
				// With "statusCategory" several statuses collapse into one category name; null
				// names and repeats are dropped.
				String name = "statusCategory".equals(radioTypeSelection) ? status.getCategory() : status.getTitle();
				if (name != null && !names.contains(name)) {
					names.add(name);
				}
			}
		}
		// Names missing from statusOrder rank Integer.MAX_VALUE and go last; List.sort is stable,
		// so those keep the repository's order.
		names.sort((a, b) -> Integer.compare(rank(statusOrder, a), rank(statusOrder, b)));
		return new LinkedHashSet<>(names);
	}

	private static int rank(List<String> order, String name) {
		int i = order != null ? order.indexOf(name) : -1;
		return i < 0 ? Integer.MAX_VALUE : i;
	}

	// ---------------------------------------------------------------- fields of a log

	@SuppressWarnings("unchecked")
	private static Object field(TimeSeriesLog log, String name) {
		// Lookup order is changes, then staticFields, then meta; a null value in changes falls
		// through to the next source.
		if (log.getChanges() != null && log.getChanges().get(name) != null) {
			return log.getChanges().get(name);
		}
		if (log.getStaticFields() != null && log.getStaticFields().get(name) != null) {
			return log.getStaticFields().get(name);
		}
		return log.getMeta() != null ? log.getMeta().get(name) : null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> mapField(TimeSeriesLog log, String name) {
		Object value = field(log, name);
		// A value that is not a map, such as plain text, gives null.
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	private static String statusId(TimeSeriesLog log) {
		Map<String, Object> status = mapField(log, "status");
		// String.valueOf turns any id type, a number for instance, into text for comparison with
		// status id lists.
		return status != null && status.get("id") != null ? String.valueOf(status.get("id")) : null;
	}

	private static String statusTitle(TimeSeriesLog log) {
		Map<String, Object> status = mapField(log, "status");
		return status != null && status.get("title") != null ? String.valueOf(status.get("title")) : null;
	}

	private static String statusCategory(TimeSeriesLog log) {
		Map<String, Object> status = mapField(log, "status");
		return status != null && status.get("category") != null ? String.valueOf(status.get("category")) : null;
	}

	private static String issueTypeName(TimeSeriesLog log) {
		Map<String, Object> issueType = mapField(log, "issueType");
		if (issueType != null && issueType.get("title") != null) {
			return String.valueOf(issueType.get("title"));
		}
		// Without an issue type title the ALM type is used, else "No Type", so such logs still
		// fall into a group.
		return log.getAlmType() != null ? log.getAlmType() : "No Type";
	}

	private static boolean ofIssueType(TimeSeriesLog log, List<String> selectedIssueType) {
		// No selection accepts every log.
		if (selectedIssueType == null || selectedIssueType.isEmpty()) {
			return true;
		}
		Map<String, Object> issueType = mapField(log, "issueType");
		String id = issueType != null && issueType.get("id") != null ? String.valueOf(issueType.get("id")) : null;
		// A log matches by issue type id, by the name issueTypeName gives, or by its
		// jiraIssueTypeId field.
		return (id != null && selectedIssueType.contains(id)) || selectedIssueType.contains(issueTypeName(log))
				|| (field(log, "jiraIssueTypeId") != null && selectedIssueType.contains(String.valueOf(field(log, "jiraIssueTypeId"))));
	}

	private static List<String> teamIds(TimeSeriesLog log) {
		List<String> ids = new ArrayList<>();
		if (log.getTeamContainers() != null) {
			for (TeamContainerMirror tc : log.getTeamContainers()) {
				if (tc != null && tc.getTeam() != null && tc.getTeam().getId() != null && !ids.contains(tc.getTeam().getId())) {
					ids.add(tc.getTeam().getId());
				}
			}
		}
		// Distinct team ids in container order; a log without any team gets "-1", which teamTitles
		// names "No Team".
		if (ids.isEmpty()) {
			ids.add("-1");
		}
		return ids;
	}

	private static String sprintId(TimeSeriesLog log) {
		// The first team container with a container id gives the sprint; planned means such a
		// container exists.
		if (log.getTeamContainers() != null) {
			for (TeamContainerMirror tc : log.getTeamContainers()) {
				if (tc != null && tc.getContainer() != null && tc.getContainer().getId() != null) {
					return tc.getContainer().getId();
				}
			}
		}
		return null;
	}

	private static boolean planned(TimeSeriesLog log) {
		return sprintId(log) != null;
	}

	private static String stringField(TimeSeriesLog log, String name) {
		Object value = field(log, name);
		return value != null ? String.valueOf(value) : null;
	}

	@SuppressWarnings("unchecked")
	private static String customFieldValue(TimeSeriesLog log, String byKey, String fieldKey) {
		// Option-like map values give their value, else name, else displayName; anything missing
		// gives "None", so those items group together.
		Map<String, Object> fields = mapField(log, byKey);
		Object value = fields != null ? fields.get(fieldKey) : null;
		if (value instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) value;
			value = map.getOrDefault("value", map.getOrDefault("name", map.get("displayName")));
		}
		return value != null ? String.valueOf(value) : "None";
	}

	// ---------------------------------------------------------------- fetching logs

	private List<TimeSeriesLog> findLogs(Criteria criteria, String collection) {
		// Ascending eventTime is relied on: statusItemsAt keeps each item's last log and
		// calculateAverageLeadTime takes the first as creation. The copy into an ArrayList lets
		// checkItemExistanceInCollection remove entries.
		Query query = new Query(criteria).with(new Sort(Sort.Direction.ASC, "eventTime"));
		return new ArrayList<>(mongoTemplate.find(query, TimeSeriesLog.class, collection));
	}

	private static Criteria logCriteria(List<String> itemIds, Date from, Date to, String tenant, String sessionBoardId) {
		// The tenant filter is always present; board and item filters are added only when given,
		// and an empty item list means all items.
		Criteria criteria = Criteria.where("meta.tenant").is(tenant);
		if (sessionBoardId != null) {
			criteria = criteria.and("meta.sessionBoardId").is(sessionBoardId);
		}
		if (itemIds != null && !itemIds.isEmpty()) {
			criteria = criteria.and("itemId").in(itemIds);
		}
		// Both dates give an inclusive range and only to gives an upper bound; a from without a to
		// adds no time filter.
		if (from != null && to != null) {
			criteria = criteria.and("eventTime").gte(from).lte(to);
		} else if (to != null) {
			criteria = criteria.and("eventTime").lte(to);
		}
		return criteria;
	}

	/** The logs of the board's items (all, or the given ones) that moved into one of the given statuses between the dates. */
	public List<TimeSeriesLog> getFilteredItemsListByStatus(List<String> itemIds, List<String> statusIds, Date from, Date to,
			String tenant, String collection, String sessionBoardId) {
		// Matches logs whose changes record a move into one of the statuses.
		return findLogs(logCriteria(itemIds, from, to, tenant, sessionBoardId).and("changes.status.id").in(statusIds), collection);
	}

	/** Like getFilteredItemsListByStatus, for statuses given by id or by category. */
	public List<TimeSeriesLog> getFilteredItemsListByStatusCategory(List<String> itemIds, List<String> statuses, Date from, Date to,
			String tenant, String collection, String sessionBoardId) {
		// The set starts with every given string, ids included, then adds the categories of those
		// that are status ids; so [Done, id of an In Progress status] matches that id or either
		// category.
		Set<String> categories = new HashSet<>(statuses);
		// Only valid ObjectIds go to findAll, so category names are never queried as ids.
		for (Status status : statusRepository.findAll(statuses.stream().filter(ObjectId::isValid).collect(Collectors.toList()))) {
			if (status.getCategory() != null) {
				categories.add(status.getCategory());
			}
		}
		Criteria criteria = logCriteria(itemIds, from, to, tenant, sessionBoardId)
				.orOperator(Criteria.where("changes.status.id").in(statuses), Criteria.where("changes.status.category").in(categories));
		return findLogs(criteria, collection);
	}

	/** Drops, in place, the logs whose item no longer exists or is archived. */
	public void checkItemExistanceInCollection(List<TimeSeriesLog> logs) {
		if (logs == null || logs.isEmpty()) {
			return;
		}
		// Item ids that are not valid ObjectIds are never queried, so their logs are removed below
		// as missing.
		List<ObjectId> ids = logs.stream().map(TimeSeriesLog::getItemId).filter(id -> id != null && ObjectId.isValid(id)).distinct()
				.map(ObjectId::new).collect(Collectors.toList());
		Set<String> existing = new HashSet<>();
		// Only _id is projected; archive $ne true also keeps items with no archive flag.
		DBCursor cursor = mongoTemplate.getCollection("item")
				.find(new BasicDBObject("_id", new BasicDBObject("$in", ids)).append("archive", new BasicDBObject("$ne", true)),
						new BasicDBObject("_id", 1));
		try {
			while (cursor.hasNext()) {
				// String.valueOf of the ObjectId gives its hex text, the form itemId is compared
				// in.
				existing.add(String.valueOf(cursor.next().get("_id")));
			}
		} finally {
			// Closed in finally so the server cursor is released even if reading fails.
			cursor.close();
		}
		logs.removeIf(log -> !existing.contains(log.getItemId()));
	}

	/** The logs written while the item was in a sprint. */
	public List<TimeSeriesLog> retrieveAndCheckTeamContainerForPlanned(List<TimeSeriesLog> logs, String tenant) {
		// A log is planned when one of its team containers names a sprint container.
		return logs.stream().filter(TimeSeriesUtils::planned).collect(Collectors.toList());
	}

	/** The logs written while the item was in no sprint. */
	public List<TimeSeriesLog> retrieveAndCheckTeamContainerForUnPlanned(List<TimeSeriesLog> logs, String tenant) {
		return logs.stream().filter(log -> !planned(log)).collect(Collectors.toList());
	}

	/** The board's logs into the active statuses, of the items that start a measured pair, within the given dates. */
	public List<TimeSeriesLog> populateActiveStatusTimeSeries(SessionBoard sessionBoard, String tenant, List<String> activeStatuses,
			String sessionBoardIds, Set<TimeSeriesLog> startingLogs, Map<String, List<Date>> dates) {
		// No starting items or no active statuses give an empty list without a query.
		List<String> itemIds = startingLogs.stream().map(TimeSeriesLog::getItemId).distinct().collect(Collectors.toList());
		if (itemIds.isEmpty() || activeStatuses == null || activeStatuses.isEmpty()) {
			return new ArrayList<>();
		}
		Date from = null;
		Date to = null;
		// The query spans from the earliest interval start to the latest interval end; with no
		// usable range both stay null and no time filter applies.
		for (List<Date> range : dates.values()) {
			if (range != null && range.size() > 1) {
				from = from == null || range.get(0).before(from) ? range.get(0) : from;
				to = to == null || range.get(1).after(to) ? range.get(1) : to;
			}
		}
		return findLogs(logCriteria(itemIds, from, to, tenant, sessionBoardIds).and("changes.status.id").in(activeStatuses),
				ITEM_TIME_SERIES);
	}

	// ---------------------------------------------------------------- per-item maps

	private static Map<String, TimeSeriesLog> perItem(List<TimeSeriesLog> logs, List<String> selectedIssueType, boolean latest) {
		// Logs without item id or event time, or of other issue types, are dropped. The comparison
		// is strict, so on equal times the first log seen stays.
		Map<String, TimeSeriesLog> map = new HashMap<>();
		for (TimeSeriesLog log : logs) {
			if (log.getItemId() == null || log.getEventTime() == null || !ofIssueType(log, selectedIssueType)) {
				continue;
			}
			TimeSeriesLog current = map.get(log.getItemId());
			if (current == null || (latest ? log.getEventTime().after(current.getEventTime())
					: log.getEventTime().before(current.getEventTime()))) {
				map.put(log.getItemId(), log);
			}
		}
		return map;
	}

	/** Each item's earliest log among the given ones (of the selected issue types). */
	public Map<String, TimeSeriesLog> populateEarliestStatusMap(List<TimeSeriesLog> logs, List<String> selectedIssueType,
			String sessionBoardIds) {
		return perItem(logs, selectedIssueType, false);
	}

	/** Each item's latest log among the given ones (of the selected issue types). */
	public Map<String, TimeSeriesLog> populateFarthestStatusMap(List<TimeSeriesLog> logs, List<String> selectedIssueType,
			String sessionBoardIds) {
		return perItem(logs, selectedIssueType, true);
	}

	/** Each item's latest log into a status of the given category. */
	public Map<String, TimeSeriesLog> populateFarthestStatusCategoryMap(List<TimeSeriesLog> logs, List<String> selectedIssueType,
			String sessionBoardIds, List<String> endingStatusId, String lastStatusCategoryName) {
		// A null category name keeps every log; otherwise the category must match ignoring case,
		// or the status id must be in endingStatusId.
		List<TimeSeriesLog> inCategory = logs.stream()
				.filter(log -> lastStatusCategoryName == null || lastStatusCategoryName.equalsIgnoreCase(statusCategory(log))
						|| (endingStatusId != null && endingStatusId.contains(statusId(log))))
				.collect(Collectors.toList());
		return perItem(inCategory, selectedIssueType, true);
	}

	/** Each item's latest completion log. */
	public Map<String, TimeSeriesLog> populateFarthestStatusMapForVelocity(List<TimeSeriesLog> logs, List<String> selectedIssueType,
			String sessionBoardIds) {
		return perItem(logs, selectedIssueType, true);
	}

	/**
	 * One single-entry map (start log to end log) per item that has both, whose end is not before its
	 * start and whose end status is one of the ending (or done) statuses.
	 */
	public List<Map<TimeSeriesLog, TimeSeriesLog>> populateMatchingItemsMap(List<String> doneStatusIds, List<String> endingStatusIds,
			Map<String, TimeSeriesLog> earliestStartingStatusMap, Map<String, TimeSeriesLog> farthestEndingStatusMap) {
		// Each pair is a single-entry map, so callers can merge pairs into group maps keyed by
		// start log.
		List<Map<TimeSeriesLog, TimeSeriesLog>> pairs = new ArrayList<>();
		for (Map.Entry<String, TimeSeriesLog> e : earliestStartingStatusMap.entrySet()) {
			TimeSeriesLog end = farthestEndingStatusMap.get(e.getKey());
			// An end at the same time as the start is kept; only an end strictly before it is
			// dropped.
			if (end == null || end.getEventTime().before(e.getValue().getEventTime())) {
				continue;
			}
			String endStatus = statusId(end);
			// An end log without a status counts as ending; endingStatusIds may also hold category
			// names, checked last.
			boolean ending = endStatus == null || (endingStatusIds != null && endingStatusIds.contains(endStatus))
					|| (doneStatusIds != null && doneStatusIds.contains(endStatus))
					|| (endingStatusIds != null && endingStatusIds.contains(statusCategory(end)));
			if (ending) {
				Map<TimeSeriesLog, TimeSeriesLog> pair = new HashMap<>();
				pair.put(e.getValue(), end);
				pairs.add(pair);
			}
		}
		return pairs;
	}

	// ---------------------------------------------------------------- group keys

	private IssueType issueTypeKey(TimeSeriesLog log) {
		// Id and title are both the name, so label() and title() both give the name.
		return issueTypes.computeIfAbsent(issueTypeName(log), name -> {
			IssueType issueType = new IssueType();
			issueType.setId(name);
			issueType.setTitle(name);
			return issueType;
		});
	}

	private JiraProjectIssueTypes jiraProjectKey(TimeSeriesLog log) {
		// A key such as ABC-12 gives ABC; lastIndexOf keeps any earlier dash, so A-B-7 gives A-B.
		// Without a key the jiraProjectKey field is used, else "None".
		String key = log.getJiraKey() != null && log.getJiraKey().contains("-")
				? log.getJiraKey().substring(0, log.getJiraKey().lastIndexOf('-'))
				: stringField(log, "jiraProjectKey") != null ? stringField(log, "jiraProjectKey") : "None";
		return jiraProjects.computeIfAbsent(key, k -> {
			JiraProjectIssueTypes project = new JiraProjectIssueTypes();
			project.setJiraProjectKey(k);
			project.setName(k);
			return project;
		});
	}

	private TFSProject tfsProjectKey(TimeSeriesLog log) {
		String name = stringField(log, "tfsProject") != null ? stringField(log, "tfsProject") : "None";
		return tfsProjects.computeIfAbsent(name, n -> {
			TFSProject project = new TFSProject();
			project.setName(n);
			return project;
		});
	}

	/**
	 * The key is [parent id, parent title], or ["-1", "No Epic"] without a parent; label() reads
	 * the id and title() the title.
	 */
	private static List<String> parentEpicKey(TimeSeriesLog log) {
		Map<String, Object> parent = mapField(log, "parent");
		if (parent == null || parent.get("id") == null) {
			return List.of("-1", "No Epic");
		}
		return List.of(String.valueOf(parent.get("id")), parent.get("title") != null ? String.valueOf(parent.get("title")) : "");
	}

	private static String label(Object key) {
		// List keys are labelled by their first element, recursively: [IssueType Bug] gives Bug
		// and ["-1", "No Epic"] gives -1.
		if (key instanceof IssueType) {
			return ((IssueType) key).getTitle();
		} else if (key instanceof JiraProjectIssueTypes) {
			return ((JiraProjectIssueTypes) key).getJiraProjectKey();
		} else if (key instanceof TFSProject) {
			return ((TFSProject) key).getName();
		} else if (key instanceof List) {
			List<?> list = (List<?>) key;
			return list.isEmpty() ? "" : label(list.get(0));
		}
		return String.valueOf(key);
	}

	private static String title(Object key) {
		// Lists of two or more take their second element as title, as parentEpicKey builds them.
		if (key instanceof List && ((List<?>) key).size() > 1) {
			return String.valueOf(((List<?>) key).get(1));
		}
		return label(key);
	}

	private Map<String, String> teamTitles(Collection<String> teamIds) {
		Map<String, String> titles = new HashMap<>();
		// Only valid ObjectIds are looked up, all titles in one query.
		List<ObjectId> ids = teamIds.stream().filter(ObjectId::isValid).map(ObjectId::new).collect(Collectors.toList());
		if (!ids.isEmpty()) {
			DBCursor cursor = mongoTemplate.getCollection("team").find(new BasicDBObject("_id", new BasicDBObject("$in", ids)),
					new BasicDBObject("title", 1));
			try {
				while (cursor.hasNext()) {
					DBObject team = cursor.next();
					titles.put(String.valueOf(team.get("_id")), String.valueOf(team.get("title")));
				}
			} finally {
				cursor.close();
			}
		}
		// "-1" is not a valid ObjectId, so it always gets "No Team" here.
		titles.putIfAbsent("-1", "No Team");
		return titles;
	}

	private static String colorOf(Dashboard dashboard, String label) {
		Map<String, Object> colors = dashboard != null ? dashboard.getGlobalColorsMap() : null;
		// A colour stored for the label in the dashboard's map wins.
		if (colors != null && colors.get(label) instanceof String) {
			return (String) colors.get(label);
		}
		// Otherwise a random unused colour is returned; it is not stored here, so the colour may
		// differ between calls.
		return getRandomHexColor(colors, "group", label);
	}

	/** Groups pairs (or logs) by the keys of their end log; builds the label-to-title and colour maps. */
	private <K, V> Map<String, Object> group(Collection<V> values, Function<V, TimeSeriesLog> logOf, Function<TimeSeriesLog, List<K>> keysOf,
			Function<V, Object> valueOf, boolean listValues, String mapName, String colorName, Dashboard dashboard, boolean teams) {
		// A LinkedHashMap keeps groups in the order their first member was seen. A value whose log
		// has several keys, such as several teams, is added to each of those groups.
		HashMap<K, Object> grouped = new LinkedHashMap<>();
		for (V value : values) {
			TimeSeriesLog log = logOf.apply(value);
			if (log == null) {
				continue;
			}
			for (K key : keysOf.apply(log)) {
				addTo(grouped, key, valueOf.apply(value), listValues);
			}
		}
		Map<String, String> allGroupBysMap = new LinkedHashMap<>();
		Map<String, String> colors = new LinkedHashMap<>();
		// For team grouping the labels are team ids, titled from one team query; ids without a
		// team document show as the id itself.
		Map<String, String> teamTitles = teams ? teamTitles(grouped.keySet().stream().map(TimeSeriesUtils::label).collect(Collectors.toSet()))
				: Collections.emptyMap();
		for (K key : grouped.keySet()) {
			String label = label(key);
			allGroupBysMap.put(label, teams ? teamTitles.getOrDefault(label, label) : title(key));
			colors.put(label, colorOf(dashboard, label));
		}
		Map<String, Object> result = new HashMap<>();
		result.put(mapName, grouped);
		result.put("allGroupBysMap", allGroupBysMap);
		if (colorName != null) {
			result.put(colorName, colors);
			// The colour map goes under both names, so it is always found under teamIdColorMap.
			result.put("teamIdColorMap", colors);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <K> void addTo(HashMap<K, Object> grouped, K key, Object value, boolean listValues) {
		// Logs go into per-group lists; pairs go into per-group start-to-end maps, where a later
		// pair with an equal start log replaces the earlier end.
		if (listValues) {
			((List<Object>) grouped.computeIfAbsent(key, k -> new ArrayList<>())).add(value);
		} else {
			Map.Entry<TimeSeriesLog, TimeSeriesLog> pair = (Map.Entry<TimeSeriesLog, TimeSeriesLog>) value;
			((Map<TimeSeriesLog, TimeSeriesLog>) grouped.computeIfAbsent(key, k -> new HashMap<>())).put(pair.getKey(), pair.getValue());
		}
	}

	/**
	 * Flattens the single-entry pair maps into their entries so group treats each pair as one
	 * value.
	 */
	private static List<Map.Entry<TimeSeriesLog, TimeSeriesLog>> entries(List<Map<TimeSeriesLog, TimeSeriesLog>> pairs) {
		List<Map.Entry<TimeSeriesLog, TimeSeriesLog>> entries = new ArrayList<>();
		for (Map<TimeSeriesLog, TimeSeriesLog> pair : pairs) {
			entries.addAll(pair.entrySet());
		}
		return entries;
	}

	private <K> Map<String, Object> groupPairs(List<Map<TimeSeriesLog, TimeSeriesLog>> pairs, Function<TimeSeriesLog, List<K>> keysOf,
			String mapName, String colorName, Dashboard dashboard, boolean teams) {
		// Pairs are grouped by the keys of their end log.
		return group(entries(pairs), Map.Entry::getValue, keysOf, e -> e, false, mapName, colorName, dashboard, teams);
	}

	private <K> Map<String, Object> groupLogs(Collection<TimeSeriesLog> logs, Function<TimeSeriesLog, List<K>> keysOf, String mapName,
			String colorName, Dashboard dashboard, boolean teams) {
		// Each log is its own value and is grouped by its own keys.
		return group(logs, l -> l, keysOf, l -> l, true, mapName, colorName, dashboard, teams);
	}

	private static List<TimeSeriesLog> flatten(Map<String, List<TimeSeriesLog>> combinedMap) {
		// Null lists are skipped; a log in several lists is grouped once per list.
		return combinedMap.values().stream().filter(l -> l != null).flatMap(List::stream).collect(Collectors.toList());
	}

	private List<IssueType> cardTypeOf(TimeSeriesLog log) {
		// Callers wrap this once more, so group keys are one-element List<IssueType> values.
		return List.of(issueTypeKey(log));
	}

	private static List<String> plannedKey(TimeSeriesLog log) {
		// Planned means the log names a sprint container.
		return List.of(planned(log) ? "Planned" : "Unplanned");
	}

	private static List<String> areaPathKey(TimeSeriesLog log) {
		String areaPath = stringField(log, "tfsAreaPath");
		return List.of(areaPath != null ? areaPath : "None");
	}

	// team
	public Map<String, Object> getTeamGroupByMatchingItemsMap(List<Map<TimeSeriesLog, TimeSeriesLog>> pairs, String sessionBoardIds) {
		// Team keys are plain team id strings, and each pair counts in every team of its end log.
		return groupPairs(pairs, TimeSeriesUtils::teamIds, "teamGroupByMatchingItemsMap", "teamIdColorMap", null, true);
	}

	public Map<String, Object> getTeamGroupByFurthestItemsMap(Map<String, TimeSeriesLog> logs) {
		return groupLogs(logs.values(), TimeSeriesUtils::teamIds, "teamGroupByMatchingItemsMap", "teamIdColorMap", null, true);
	}

	public Map<String, Object> getTeamGroupByLatestItemsMap(Map<String, TimeSeriesLog> logs) {
		// Gives the same result as getTeamGroupByFurthestItemsMap.
		return getTeamGroupByFurthestItemsMap(logs);
	}

	public Map<String, Object> getTeamGroupByForFlowLoad(Map<String, List<TimeSeriesLog>> combinedMap) {
		return groupLogs(flatten(combinedMap), TimeSeriesUtils::teamIds, "teamGroupByMatchingItemsMap", "teamIdColorMap", null, true);
	}

	// card type
	public Map<String, Object> getCardTypeGroupByMatchingItemsMap(List<Map<TimeSeriesLog, TimeSeriesLog>> pairs, String sessionBoardIds) {
		// Keys here are one-element lists of the type name, whereas the furthest and flow-load
		// variants use IssueType lists; label() gives the same name for both.
		return groupPairs(pairs, log -> List.of(List.of(issueTypeName(log))), "issueGroupByMatchingItemsMap", "cardtypeColorMap", null,
				false);
	}

	public Map<String, Object> getCardTypeGroupByFurthestItemsMap(Map<String, TimeSeriesLog> logs) {
		return groupLogs(logs.values(), log -> List.of(cardTypeOf(log)), "issueTypeStatusMap", "cardtypeColorMap", null, false);
	}

	public Map<String, Object> getCardTypeGroupForFlowLoad(Map<String, List<TimeSeriesLog>> combinedMap) {
		return groupLogs(flatten(combinedMap), log -> List.of(cardTypeOf(log)), "issueTypeStatusMap", "cardtypeColorMap", null, false);
	}

	// planned / unplanned
	public Map<String, Object> getPlannedUnPlannedGroupByMatchingItemsMap(List<Map<TimeSeriesLog, TimeSeriesLog>> pairs,
			String sessionBoardIds) {
		// No colour name is given, so only the grouped map and allGroupBysMap are returned.
		return groupPairs(pairs, log -> List.of(plannedKey(log)), "plannedUnplannedStatusMap", null, null, false);
	}

	public Map<String, Object> getPlannedUnPlannedGroupByFurthestItemsMap(Map<String, TimeSeriesLog> logs) {
		return groupLogs(logs.values(), log -> List.of(plannedKey(log)), "plannedUnplannedStatusMap", null, null, false);
	}

	// Jira project
	public Map<String, Object> getJiraProjectGroupByMatchingItemsMap(List<Map<TimeSeriesLog, TimeSeriesLog>> pairs, String sessionBoardIds,
			Dashboard dashboard) {
		// Colours come from the dashboard's map when it holds the project key.
		return groupPairs(pairs, log -> List.of(List.of(jiraProjectKey(log))), "jiraProjectIssueTypeMap", "jiraProjectColorMap", dashboard,
				false);
	}

	public Map<String, Object> getJiraProjectGroupByFurthestItemsMap(Map<String, TimeSeriesLog> logs, Dashboard dashboard) {
		return groupLogs(logs.values(), log -> List.of(List.of(jiraProjectKey(log))), "jiraProjectIssueTypeMap", "jiraProjectColorMap",
				dashboard, false);
	}

	public Map<String, Object> getJiraProjectGroupByForFlowload(Map<String, List<TimeSeriesLog>> combinedMap, Dashboard dashboard) {
		return groupLogs(flatten(combinedMap), log -> List.of(List.of(jiraProjectKey(log))), "jiraProjectIssueTypeMap",
				"jiraProjectColorMap", dashboard, false);
	}

	// TFS project
	public Map<String, Object> getTFSProjectGroupByMatchingItemsMap(List<Map<TimeSeriesLog, TimeSeriesLog>> pairs, String sessionBoardIds,
			Dashboard dashboard) {
		return groupPairs(pairs, log -> List.of(List.of(tfsProjectKey(log))), "tfsProjectIssueTypeMap", "tfsProjectColorMap", dashboard,
				false);
	}

	public Map<String, Object> getTFSProjectGroupByFurthestItemsMap(Map<String, TimeSeriesLog> logs, Dashboard dashboard) {
		return groupLogs(logs.values(), log -> List.of(List.of(tfsProjectKey(log))), "tfsProjectIssueTypeMap", "tfsProjectColorMap",
				dashboard, false);
	}

	public Map<String, Object> getTFSProjectGroupByForFlowload(Map<String, List<TimeSeriesLog>> combinedMap, Dashboard dashboard) {
		return groupLogs(flatten(combinedMap), log -> List.of(List.of(tfsProjectKey(log))), "tfsProjectIssueTypeMap", "tfsProjectColorMap",
				dashboard, false);
	}

	// area path
	public Map<String, Object> getAreaPathGroupByMatchingItemsMap(List<Map<TimeSeriesLog, TimeSeriesLog>> pairs, String sessionBoardIds,
			Dashboard dashboard) {
		return groupPairs(pairs, log -> List.of(areaPathKey(log)), "areaPathMap", "areaPathColorMap", dashboard, false);
	}

	public Map<String, Object> getAreaPathGroupByFurthestItemsMap(Map<String, TimeSeriesLog> logs, Dashboard dashboard) {
		return groupLogs(logs.values(), log -> List.of(areaPathKey(log)), "areaPathMap", "areaPathColorMap", dashboard, false);
	}

	public Map<String, Object> getAreaPathGroupByForFlowload(Map<String, List<TimeSeriesLog>> combinedMap, Dashboard dashboard) {
		return groupLogs(flatten(combinedMap), log -> List.of(areaPathKey(log)), "areaPathMap", "areaPathColorMap", dashboard, false);
	}

	// parent epic
	public Map<String, Object> getParentEpicGroupByMatchingItemsMap(List<Map<TimeSeriesLog, TimeSeriesLog>> pairs, String sessionBoardIds) {
		return groupPairs(pairs, log -> List.of(parentEpicKey(log)), "parentEpicMap", null, null, false);
	}

	public Map<String, Object> getParentEpicGroupByFurthestItemsMap(Map<String, TimeSeriesLog> logs) {
		return groupLogs(logs.values(), log -> List.of(parentEpicKey(log)), "parentEpicMap", null, null, false);
	}

	public Map<String, Object> getParentEpicGroupByForFlowload(Map<String, List<TimeSeriesLog>> combinedMap) {
		return groupLogs(flatten(combinedMap), log -> List.of(parentEpicKey(log)), "parentEpicMap", null, null, false);
	}

	// custom fields
	public Map<String, Object> getJiraCustomFieldGroupByMatchingItemsMap(List<Map<TimeSeriesLog, TimeSeriesLog>> pairs, String fieldKey,
			String sessionBoardIds) {
		// Unlike the other pair groupings, whole pair maps are kept in lists per value and no
		// colours are built; each value is its own title.
		HashMap<List<String>, List<Map<TimeSeriesLog, TimeSeriesLog>>> grouped = new LinkedHashMap<>();
		Map<String, String> allGroupBysMap = new LinkedHashMap<>();
		for (Map<TimeSeriesLog, TimeSeriesLog> pair : pairs) {
			for (TimeSeriesLog end : pair.values()) {
				String value = customFieldValue(end, "jiraFieldByKey", fieldKey);
				grouped.computeIfAbsent(List.of(value), k -> new ArrayList<>()).add(pair);
				allGroupBysMap.put(value, value);
			}
		}
		Map<String, Object> result = new HashMap<>();
		result.put("customFieldsMap", grouped);
		result.put("allGroupBysMap", allGroupBysMap);
		return result;
	}

	public Map<String, Object> getTFSCustomFieldGroupByMatchingItemsMap(List<Map<TimeSeriesLog, TimeSeriesLog>> pairs, String fieldKey,
			String sessionBoardIds) {
		// This variant goes through groupPairs, merging pairs into one start-to-end map per value.
		return groupPairs(pairs, log -> List.of(List.of(customFieldValue(log, "tfsFieldByKey", fieldKey))), "customFieldsMap", null, null,
				false);
	}

	public Map<String, Object> getJiraCustomFieldsGroupByFurthestItemsMap(Map<String, TimeSeriesLog> logs, String fieldKey) {
		return groupLogs(logs.values(), log -> List.of(List.of(customFieldValue(log, "jiraFieldByKey", fieldKey))), "customFieldsMap", null,
				null, false);
	}

	public Map<String, Object> getTFSCustomFieldsGroupByFurthestItemsMap(Map<String, TimeSeriesLog> logs, String fieldKey) {
		return groupLogs(logs.values(), log -> List.of(List.of(customFieldValue(log, "tfsFieldByKey", fieldKey))), "customFieldsMap", null,
				null, false);
	}

	// ---------------------------------------------------------------- per-interval figures

	/** [start log or null, end log] pairs of a group, from a pair map or a log list. */
	@SuppressWarnings("unchecked")
	private static List<TimeSeriesLog[]> pairsOf(Object value) {
		// Pair maps give [start, end]; list members that are logs give [null, end], and nested
		// lists of pair maps are flattened recursively.
		List<TimeSeriesLog[]> pairs = new ArrayList<>();
		if (value instanceof Map) {
			((Map<TimeSeriesLog, TimeSeriesLog>) value).forEach((s, e) -> pairs.add(new TimeSeriesLog[] { s, e }));
		} else if (value instanceof List) {
			for (Object o : (List<Object>) value) {
				if (o instanceof TimeSeriesLog) {
					pairs.add(new TimeSeriesLog[] { null, (TimeSeriesLog) o });
				} else {
					pairs.addAll(pairsOf(o));
				}
			}
		}
		return pairs;
	}

	private static long days(Date from, Date to) {
		// Days between the two local midnights; any positive gap under a day counts as 1. From
		// 10:00 to 16:00 the same day gives 0 by midnights, then 1; from 23:00 to 01:00 the next
		// day gives 1.
		long days = (stripTime(to).getTime() - stripTime(from).getTime()) / DAY_MS;
		return days < 1 && to.getTime() > from.getTime() ? 1 : days;
	}

	/**
	 * Modes set by the public wrappers; perInterval treats any mode other than LEAD_TIME or
	 * VELOCITY as EFFICIENCY.
	 */
	private static final int LEAD_TIME = 0, EFFICIENCY = 1, VELOCITY = 2;

	/**
	 * Per interval (of the end log's time) and group: for LEAD_TIME the average days from start to end,
	 * for EFFICIENCY the share of those days spent in active statuses (per cent), for VELOCITY the count.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> perInterval(Map<?, ?> groups, List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates,
			List<String> allIntervals, int mode, Date creationFrom) {
		// Active-status logs indexed by item, for the start fallback and the efficiency share.
		Map<String, List<TimeSeriesLog>> activeByItem = new HashMap<>();
		if (activeLogs != null) {
			for (TimeSeriesLog log : activeLogs) {
				activeByItem.computeIfAbsent(log.getItemId(), k -> new ArrayList<>()).add(log);
			}
		}
		List<String> categories = new ArrayList<>();
		Map<String, Map<String, Object>> intervals = new LinkedHashMap<>();
		Map<String, Map<String, List<String>>> itemIdsMap = new LinkedHashMap<>();
		Map<String, Map<String, Double>> activeCounts = new LinkedHashMap<>();
		Map<String, Map<String, Double>> totalCounts = new LinkedHashMap<>();
		Map<String, Object> itemsDaysMap = new HashMap<>();
		Map<String, String> itemGroupByMap = new HashMap<>();
		Map<String, String> itemTeamsMap = new HashMap<>();
		Map<String, String> itemSprintsMap = new HashMap<>();
		Map<String, String> itemStatusMap = new HashMap<>();
		Set<String> itemIds = new LinkedHashSet<>();
		// Intervals are pre-filled in allIntervals order (else relevantDates order) so empty
		// intervals still appear; a matching interval not listed there is added later, at the end.
		for (String interval : allIntervals != null ? allIntervals : new ArrayList<>(relevantDates.keySet())) {
			intervals.put(interval, new LinkedHashMap<>());
			itemIdsMap.put(interval, new LinkedHashMap<>());
			activeCounts.put(interval, new LinkedHashMap<>());
			totalCounts.put(interval, new LinkedHashMap<>());
		}
		for (Map.Entry<?, ?> group : groups.entrySet()) {
			String label = label(group.getKey());
			categories.add(label);
			for (TimeSeriesLog[] pair : pairsOf(group.getValue())) {
				TimeSeriesLog end = pair[1];
				// The interval comes from the end log's time; pairs ending outside every range are
				// skipped.
				String interval = intervalOf(end.getEventTime(), relevantDates);
				if (interval == null) {
					continue;
				}
				String itemId = end.getItemId();
				List<TimeSeriesLog> active = activeByItem.getOrDefault(itemId, Collections.emptyList());
				// Start is the pair's start log, else creationFrom, else the item's earliest
				// active log; with none of these the days are 0.
				Date start = pair[0] != null ? pair[0].getEventTime() : creationFrom != null ? creationFrom
						: active.stream().map(TimeSeriesLog::getEventTime).min(Date::compareTo).orElse(null);
				double value;
				if (mode == VELOCITY) {
					value = 1;
					// Velocity counts each pair as 1 and only records its days.
					itemsDaysMap.put(itemId, start != null ? days(start, end.getEventTime()) : 0L);
				} else {
					long total = start != null ? days(start, end.getEventTime()) : 0;
					if (mode == LEAD_TIME) {
						value = total;
						itemsDaysMap.put(itemId, total);
					} else {
						// Efficiency takes the days from the first active log not after the end,
						// capped by the total. A start on day 0, first active log on day 6 and end
						// on day 10 give total 10, active 4, value 40.0.
						Date firstActive = active.stream().map(TimeSeriesLog::getEventTime).filter(d -> !d.after(end.getEventTime()))
								.min(Date::compareTo).orElse(null);
						long activeDays = firstActive != null ? Math.min(total, days(firstActive, end.getEventTime())) : 0;
						value = total > 0 ? 100.0 * activeDays / total : 0;
						itemsDaysMap.put(itemId, value);
						// Interval and group sums of active and total days are kept next to the
						// per-item percentages.
						activeCounts.computeIfAbsent(interval, k -> new LinkedHashMap<>()).merge(label, (double) activeDays, Double::sum);
						totalCounts.computeIfAbsent(interval, k -> new LinkedHashMap<>()).merge(label, (double) total, Double::sum);
					}
				}
				List<String> ids = itemIdsMap.computeIfAbsent(interval, k -> new LinkedHashMap<>()).computeIfAbsent(label,
						k -> new ArrayList<>());
				ids.add(itemId);
				Map<String, Object> figures = intervals.computeIfAbsent(interval, k -> new LinkedHashMap<>());
				// A running sum is kept in the same figures map under label#sum, replaced by the
				// final figures below.
				double sum = (figures.get(label + "#sum") instanceof Double ? (Double) figures.get(label + "#sum") : 0) + value;
				figures.put(label + "#sum", sum);
				itemIds.add(itemId);
				// These per-item maps keep the last pair seen, so an item in several groups ends
				// with the last group's label.
				itemGroupByMap.put(itemId, label);
				itemTeamsMap.put(itemId, String.join(",", teamIds(end)));
				itemSprintsMap.put(itemId, interval);
				itemStatusMap.put(itemId, statusTitle(end));
			}
		}
		for (Map.Entry<String, Map<String, Object>> e : intervals.entrySet()) {
			Map<String, Object> figures = new LinkedHashMap<>();
			for (String label : categories) {
				int count = itemIdsMap.get(e.getKey()).getOrDefault(label, Collections.emptyList()).size();
				double sum = e.getValue().get(label + "#sum") instanceof Double ? (Double) e.getValue().get(label + "#sum") : 0;
				// Velocity gives the count; the other modes give sum / count rounded to two
				// decimals, so lead times 3, 4 and 6 give 4.33. Efficiency thus averages item
				// percentages without weighting them by days.
				figures.put(label, mode == VELOCITY ? (Object) (long) count : count > 0 ? Math.round(sum / count * 100.0) / 100.0 : 0.0);
			}
			e.setValue(figures);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("categories", categories);
		result.put("intervals", intervals);
		result.put("itemIdsMap", itemIdsMap);
		result.put("itemIds", itemIds);
		result.put("itemsDaysMap", itemsDaysMap);
		result.put("itemGroupByMap", itemGroupByMap);
		result.put("itemTeamsMap", itemTeamsMap);
		result.put("itemSprintsMap", itemSprintsMap);
		result.put("itemStatusMap", itemStatusMap);
		if (mode == EFFICIENCY) {
			result.put("itemActiveCountsMap", activeCounts);
			result.put("itemTotalCountsMap", totalCounts);
		}
		return result;
	}

	// lead time per interval
	public Map<String, Object> getTeamGroupDateAgainstInterval(Map<String, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, Map<String, String> allGroupBysMap,
			SessionBoard sessionBoard) {
		// Every lead-time entry point runs perInterval in LEAD_TIME mode; the result depends only
		// on groups, relevantDates and allIntervals.
		return perInterval(groups, null, relevantDates, allIntervals, LEAD_TIME, null);
	}

	public Map<String, Object> getCardTypeGroupDataAgainstInterval(Map<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, Map<String, String> allGroupBysMap) {
		return perInterval(groups, null, relevantDates, allIntervals, LEAD_TIME, null);
	}

	public Map<String, Object> getplannedUnplannedGroupDataAgainstInterval(Map<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, Map<String, String> allGroupBysMap) {
		return perInterval(groups, null, relevantDates, allIntervals, LEAD_TIME, null);
	}

	public Map<String, Object> getJiraProjectGroupDataAgainstInterval(
			Map<List<JiraProjectIssueTypes>, Map<TimeSeriesLog, TimeSeriesLog>> groups, Map<String, List<Date>> relevantDates,
			List<String> allIntervals, String interval, Map<String, String> allGroupBysMap) {
		return perInterval(groups, null, relevantDates, allIntervals, LEAD_TIME, null);
	}

	public Map<String, Object> getTFSProjectGroupDataAgainstInterval(Map<List<TFSProject>, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, Map<String, String> allGroupBysMap,
			String sessionId) {
		return perInterval(groups, null, relevantDates, allIntervals, LEAD_TIME, null);
	}

	public Map<String, Object> getAreaPathGroupDataAgainstInterval(Map<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, Map<String, String> allGroupBysMap) {
		return perInterval(groups, null, relevantDates, allIntervals, LEAD_TIME, null);
	}

	public Map<String, Object> getParentEpicGroupDataAgainstInterval(Map<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, Map<String, String> allGroupBysMap) {
		return perInterval(groups, null, relevantDates, allIntervals, LEAD_TIME, null);
	}

	public Map<String, Object> getJiraCustomFieldGroupDataAgainstInterval(
			Map<List<String>, List<Map<TimeSeriesLog, TimeSeriesLog>>> groups, Map<String, List<Date>> relevantDates,
			List<String> allIntervals, String interval, Map<String, String> allGroupBysMap) {
		return perInterval(groups, null, relevantDates, allIntervals, LEAD_TIME, null);
	}

	public Map<String, Object> getTFSCustomFieldGroupDataAgainstInterval(Map<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, Map<String, String> allGroupBysMap) {
		return perInterval(groups, null, relevantDates, allIntervals, LEAD_TIME, null);
	}

	// flow efficiency of start/end pairs
	public Map<String, Object> getTeamEfficiencyDataAgainstInterval(HashMap<String, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, Date sDate, Date eDate, String tenant) {
		// Every pair-based efficiency entry point runs perInterval in EFFICIENCY mode with the
		// given active logs.
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, null);
	}

	public Map<String, Object> getCardTypeEfficiencyDataAgainstInterval(HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, Date sDate, Date eDate, String tenant) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, null);
	}

	public Map<String, Object> getplannedUnplannedEfficiencyDataAgainstInterval(
			HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> groups, List<TimeSeriesLog> activeLogs,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, null);
	}

	public Map<String, Object> getJiraProjectEfficiencyDataAgainstInterval(
			HashMap<List<JiraProjectIssueTypes>, Map<TimeSeriesLog, TimeSeriesLog>> groups, List<TimeSeriesLog> activeLogs,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, String sessionBoardIds, Date sDate,
			Date eDate, String tenant) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, null);
	}

	public Map<String, Object> getTFSProjectEfficiencyDataAgainstInterval(HashMap<List<TFSProject>, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, Date sDate, Date eDate, String tenant) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, null);
	}

	public Map<String, Object> getAreaPathEfficiencyDataAgainstInterval(HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, Date sDate, Date eDate, String tenant) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, null);
	}

	public Map<String, Object> getParentEpicEfficiencyDataAgainstInterval(HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, null);
	}

	public Map<String, Object> getJiraCustomFieldsEfficiencyDataAgainstInterval(
			HashMap<List<String>, List<Map<TimeSeriesLog, TimeSeriesLog>>> groups, List<TimeSeriesLog> activeLogs,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, null);
	}

	public Map<String, Object> getTFSCustomFieldsEfficiencyDataAgainstInterval(
			HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> groups, List<TimeSeriesLog> activeLogs,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, null);
	}

	// flow efficiency from the creation bound (else the first active status) to the latest log
	public Map<String, Object> getTeamEfficiencybyCreationDate(HashMap<String, List<TimeSeriesLog>> groups, List<TimeSeriesLog> activeLogs,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, String sessionBoardIds, String tenant,
			Date creationDate, Date endDate) {
		// Groups here are log lists with no start log: creationDate, when given, is every item's
		// start, else its earliest active log.
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, creationDate);
	}

	public Map<String, Object> getCardTypeEfficiencybyCreationDate(HashMap<List<IssueType>, List<TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, String tenant, Date creationDate, Date endDate) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, creationDate);
	}

	public Map<String, Object> getPlannedUnplannedEfficiencybyCreationDate(HashMap<List<String>, List<TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, String tenant, Date creationDate, Date endDate) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, creationDate);
	}

	public Map<String, Object> getJiraProjectEfficiencybyCreationDate(HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, String tenant, Date creationDate, Date endDate) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, creationDate);
	}

	public Map<String, Object> getTFSProjectEfficiencybyCreationDate(HashMap<List<TFSProject>, List<TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, String tenant, Date creationDate, Date endDate) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, creationDate);
	}

	public Map<String, Object> getAreaPathEfficiencybyCreationDate(HashMap<List<String>, List<TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, String tenant, Date creationDate, Date endDate) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, creationDate);
	}

	public Map<String, Object> getParentEpicEfficiencybyCreationDate(HashMap<List<String>, List<TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, String tenant, Date creationDate, Date endDate) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, creationDate);
	}

	public Map<String, Object> getJiraCustomFieldEfficiencybyCreationDate(HashMap<List<String>, List<TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, String tenant, Date creationDate, Date endDate) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, creationDate);
	}

	public Map<String, Object> getTFSCustomFieldEfficiencybyCreationDate(HashMap<List<String>, List<TimeSeriesLog>> groups,
			List<TimeSeriesLog> activeLogs, Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval,
			String sessionBoardIds, String tenant, Date creationDate, Date endDate) {
		return perInterval(groups, activeLogs, relevantDates, allIntervals, EFFICIENCY, creationDate);
	}

	// velocity: completed items per interval
	public Map<String, Object> getTeamVelocitybyCompletion(HashMap<String, List<TimeSeriesLog>> groups, Map<String, List<Date>> relevantDates,
			List<String> allIntervals, String interval, List<String> listOfActiveStatus) {
		// Every velocity entry point counts completed pairs or logs per interval and group.
		return perInterval(groups, null, relevantDates, allIntervals, VELOCITY, null);
	}

	public Map<String, Object> getCardTypeVelocitybyCompletion(HashMap<List<IssueType>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, List<String> listOfActiveStatus) {
		return perInterval(groups, null, relevantDates, allIntervals, VELOCITY, null);
	}

	public Map<String, Object> getPlannedUnplannedVelocitybyCompletion(HashMap<List<String>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, List<String> listOfActiveStatus) {
		return perInterval(groups, null, relevantDates, allIntervals, VELOCITY, null);
	}

	public Map<String, Object> getJiraProjectVelocitybyCompletion(HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, List<String> listOfActiveStatus) {
		return perInterval(groups, null, relevantDates, allIntervals, VELOCITY, null);
	}

	public Map<String, Object> getTFSProjectVelocitybyCompletion(HashMap<List<TFSProject>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, List<String> listOfActiveStatus) {
		return perInterval(groups, null, relevantDates, allIntervals, VELOCITY, null);
	}

	public Map<String, Object> getStringTypeVelocitybyCompletion(HashMap<List<String>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, List<String> listOfActiveStatus) {
		return perInterval(groups, null, relevantDates, allIntervals, VELOCITY, null);
	}

	// ---------------------------------------------------------------- load and distribution

	/**
	 * Per interval and group: the items whose latest log (as of the interval's end) is there, counted
	 * (or, for yAxis "storyPoints", summed by story points); with active/waiting counts when status
	 * ids are given.
	 */
	private Map<String, Object> distribution(Map<?, ?> groups, Map<String, List<Date>> relevantDates, List<String> allIntervals,
			List<String> activeStatusIds, List<String> waitingStatusIds, String yAxis) {
		// For each group and interval the latest log per item up to the interval's end is found
		// again, so an item is counted in every later interval until a newer log moves it; each
		// interval is a snapshot, not the events inside it.
		List<String> categories = new ArrayList<>();
		Map<String, Map<String, Object>> intervals = new LinkedHashMap<>();
		Map<String, Map<String, List<String>>> itemIdsMap = new LinkedHashMap<>();
		Map<String, Map<String, Long>> activeIntervals = new LinkedHashMap<>();
		Map<String, Map<String, Long>> waitingIntervals = new LinkedHashMap<>();
		Map<String, String> itemStatusMap = new HashMap<>();
		Map<String, String> issueTypeMap = new HashMap<>();
		Map<String, String> issueSprintMap = new HashMap<>();
		Map<String, String> itemTeamsMap = new HashMap<>();
		// An empty allIntervals falls back to the relevantDates labels.
		List<String> labels = allIntervals != null && !allIntervals.isEmpty() ? allIntervals : new ArrayList<>(relevantDates.keySet());
		for (Map.Entry<?, ?> group : groups.entrySet()) {
			String label = label(group.getKey());
			categories.add(label);
			List<TimeSeriesLog> logs = pairsOf(group.getValue()).stream().map(p -> p[1]).filter(l -> l.getEventTime() != null)
					.collect(Collectors.toList());
			for (String interval : labels) {
				List<Date> range = relevantDates.get(interval);
				// A label without a range has no end, and then every log counts.
				Date intervalEnd = range != null && range.size() > 1 ? range.get(1) : null;
				Map<String, TimeSeriesLog> latest = new HashMap<>();
				for (TimeSeriesLog log : logs) {
					if (intervalEnd == null || !log.getEventTime().after(intervalEnd)) {
						TimeSeriesLog current = latest.get(log.getItemId());
						if (current == null || log.getEventTime().after(current.getEventTime())) {
							latest.put(log.getItemId(), log);
						}
					}
				}
				double value = 0;
				long active = 0;
				long waiting = 0;
				List<String> ids = new ArrayList<>();
				for (TimeSeriesLog log : latest.values()) {
					ids.add(log.getItemId());
					Object points = field(log, "storyPoints");
					// With yAxis storyPoints a numeric storyPoints field is added; every other
					// case adds 1.
					value += "storyPoints".equals(yAxis) && points instanceof Number ? ((Number) points).doubleValue() : 1;
					String status = statusId(log);
					// A log counts as active or waiting when its status id is in the given list; a
					// null list counts nothing.
					active += activeStatusIds != null && activeStatusIds.contains(status) ? 1 : 0;
					waiting += waitingStatusIds != null && waitingStatusIds.contains(status) ? 1 : 0;
					itemStatusMap.put(log.getItemId(), statusTitle(log));
					issueTypeMap.put(log.getItemId(), issueTypeName(log));
					// The sprint id when the log has one, else the interval label.
					issueSprintMap.put(log.getItemId(), sprintId(log) != null ? sprintId(log) : interval);
					itemTeamsMap.put(log.getItemId(), String.join(",", teamIds(log)));
				}
				// Every interval gets an entry for every group, zero when it is empty.
				intervals.computeIfAbsent(interval, k -> new LinkedHashMap<>()).put(label, value);
				itemIdsMap.computeIfAbsent(interval, k -> new LinkedHashMap<>()).put(label, ids);
				activeIntervals.computeIfAbsent(interval, k -> new LinkedHashMap<>()).put(label, active);
				waitingIntervals.computeIfAbsent(interval, k -> new LinkedHashMap<>()).put(label, waiting);
			}
		}
		Map<String, Object> result = new HashMap<>();
		result.put("categories", categories);
		result.put("intervals", intervals);
		result.put("itemIdsMap", itemIdsMap);
		result.put("itemStatusMap", itemStatusMap);
		result.put("issueTypeMap", issueTypeMap);
		result.put("issueSprintMap", issueSprintMap);
		result.put("itemTeamsMap", itemTeamsMap);
		result.put("activeIntervals", activeIntervals);
		result.put("waitingIntervals", waitingIntervals);
		return result;
	}

	private static Map<String, List<Date>> withSprintDates(Map<String, List<Date>> relevantDates) {
		// Null becomes an empty map, so no interval label has a range and each counts all logs.
		return relevantDates != null ? relevantDates : new LinkedHashMap<>();
	}

	public Map<String, Object> getTeamDist(HashMap<String, List<TimeSeriesLog>> groups, Map<String, Map<String, Object>> sprintsCount,
			List<String> allIntervals, Map<String, List<Date>> relevantDates, Map<String, Container> containerMap,
			List<String> selectedIssueType, Map<String, List<TimeSeriesLog>> finalItemsMap, Set<String> plannedItems) {
		// All distribution and load entry points call distribution; the result depends only on
		// groups, relevantDates, the interval labels, the status lists and yAxis.
		return distribution(groups, withSprintDates(relevantDates), allIntervals, null, null, null);
	}

	public Map<String, Object> getCardTypeDist(HashMap<List<IssueType>, List<TimeSeriesLog>> groups,
			Map<String, Map<String, Object>> sprintsCount, List<String> allIntervals, Map<String, List<Date>> relevantDates,
			Map<String, Container> containerMap, List<String> selectedIssueType, Map<String, List<TimeSeriesLog>> finalItemsMap) {
		return distribution(groups, withSprintDates(relevantDates), allIntervals, null, null, null);
	}

	public Map<String, Object> getJiraProjectDist(HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> groups,
			Map<String, Map<String, Object>> sprintsCount, List<String> allIntervals, Map<String, List<Date>> relevantDates,
			Map<String, Container> containerMap, List<String> selectedIssueType, Map<String, List<TimeSeriesLog>> finalItemsMap) {
		return distribution(groups, withSprintDates(relevantDates), allIntervals, null, null, null);
	}

	public Map<String, Object> getTFSProjectDist(HashMap<List<TFSProject>, List<TimeSeriesLog>> groups,
			Map<String, Map<String, Object>> sprintsCount, List<String> allIntervals, Map<String, List<Date>> relevantDates,
			Map<String, Container> containerMap, List<String> selectedIssueType) {
		return distribution(groups, withSprintDates(relevantDates), allIntervals, null, null, null);
	}

	public Map<String, Object> getStringDist(HashMap<List<String>, List<TimeSeriesLog>> groups, Map<String, Map<String, Object>> sprintsCount,
			List<String> allIntervals, Map<String, List<Date>> relevantDates, Map<String, Container> containerMap,
			List<String> selectedIssueType) {
		return distribution(groups, withSprintDates(relevantDates), allIntervals, null, null, null);
	}

	public Map<String, Object> getTeamLoad(HashMap<String, List<TimeSeriesLog>> groups, Map<String, Map<String, Object>> sprintsCount,
			List<String> allIntervals, Map<String, List<Date>> relevantDates, Map<String, Container> containerMap,
			List<String> selectedIssueType, List<String> activeStatusIds, List<String> waitingStatusIds, Set<String> activeStatusCategories,
			Set<String> waitingStatusCategories, String radioTypeSelection, Map<String, List<TimeSeriesLog>> finalItemsMap,
			Set<String> plannedItems) {
		return distribution(groups, withSprintDates(relevantDates), allIntervals, activeStatusIds, waitingStatusIds, null);
	}

	public Map<String, Object> getCardTypeLoad(HashMap<List<IssueType>, List<TimeSeriesLog>> groups,
			Map<String, Map<String, Object>> sprintsCount, List<String> allIntervals, Map<String, List<Date>> relevantDates,
			Map<String, Container> containerMap, List<String> selectedIssueType, List<String> activeStatusIds, List<String> waitingStatusIds,
			Map<String, List<TimeSeriesLog>> finalItemsMap) {
		return distribution(groups, withSprintDates(relevantDates), allIntervals, activeStatusIds, waitingStatusIds, null);
	}

	public Map<String, Object> getTeamLoadByCompletion(HashMap<String, List<TimeSeriesLog>> groups, Map<String, List<Date>> relevantDates,
			List<String> allIntervals, String interval, List<String> activeStatusIds, List<String> waitingStatusIds,
			Map<String, String> allGroupBysMap) {
		return distribution(groups, withSprintDates(relevantDates), allIntervals, activeStatusIds, waitingStatusIds, null);
	}

	public Map<String, Object> getCardTypeLoadByCompletion(HashMap<List<IssueType>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, List<String> activeStatusIds,
			List<String> waitingStatusIds, Map<String, String> allGroupBysMap) {
		return distribution(groups, withSprintDates(relevantDates), allIntervals, activeStatusIds, waitingStatusIds, null);
	}

	public Map<String, Object> getStringLoadByCompletion(HashMap<List<String>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, List<String> activeStatusIds,
			List<String> waitingStatusIds, Map<String, String> allGroupBysMap) {
		return distribution(groups, withSprintDates(relevantDates), allIntervals, activeStatusIds, waitingStatusIds, null);
	}

	public Map<String, Object> getJiraProjectLoadByCompletion(HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, List<String> activeStatusIds,
			List<String> waitingStatusIds, Map<String, String> allGroupBysMap) {
		return distribution(groups, withSprintDates(relevantDates), allIntervals, activeStatusIds, waitingStatusIds, null);
	}

	public Map<String, Object> getTFSProjectLoadByCompletion(HashMap<List<TFSProject>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> allIntervals, String interval, List<String> activeStatusIds,
			List<String> waitingStatusIds, Map<String, String> allGroupBysMap) {
		return distribution(groups, withSprintDates(relevantDates), allIntervals, activeStatusIds, waitingStatusIds, null);
	}

	public Map<String, Object> getTeamDistribution(HashMap<String, List<TimeSeriesLog>> groups, Map<String, List<Date>> relevantDates,
			List<String> intervalLabels, String interval, List<String> listOfActiveStatus, Map<String, String> issueTypeMap, String yAxis) {
		return distribution(groups, withSprintDates(relevantDates), intervalLabels, listOfActiveStatus, null, yAxis);
	}

	public Map<String, Object> getCardTypeDistribution(HashMap<List<IssueType>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> intervalLabels, String interval, List<String> listOfActiveStatus,
			Map<String, String> issueTypeMap, String yAxis) {
		return distribution(groups, withSprintDates(relevantDates), intervalLabels, listOfActiveStatus, null, yAxis);
	}

	public Map<String, Object> getPlannedUnPlannedDistribution(HashMap<List<String>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> intervalLabels, String interval, List<String> listOfActiveStatus,
			Map<String, String> issueTypeMap, String yAxis) {
		return distribution(groups, withSprintDates(relevantDates), intervalLabels, listOfActiveStatus, null, yAxis);
	}

	public Map<String, Object> getjiraProjectDistribution(HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> intervalLabels, String interval, List<String> listOfActiveStatus,
			Map<String, String> issueTypeMap, String yAxis) {
		return distribution(groups, withSprintDates(relevantDates), intervalLabels, listOfActiveStatus, null, yAxis);
	}

	public Map<String, Object> getTFSProjectDistribution(HashMap<List<TFSProject>, List<TimeSeriesLog>> groups,
			Map<String, List<Date>> relevantDates, List<String> intervalLabels, String interval, List<String> listOfActiveStatus,
			Map<String, String> issueTypeMap, String yAxis) {
		return distribution(groups, withSprintDates(relevantDates), intervalLabels, listOfActiveStatus, null, yAxis);
	}

	// ---------------------------------------------------------------- lead time from creation

	/**
	 * Records the days from the item's creation (createdOn) to the ending log, when the item was
	 * created before it (or in the same minute): at least 1 for any positive gap.
	 */
	public void getItemDifferenceMapwrtCreationDate(com.bradevan.safe.persistence.entity.Item item, TimeSeriesLog endingStatus,
			Map<String, Long> result, Map<String, Long> itemsDaysMap, Map<String, List<String>> itemDatesMap) {
		Date created = item.getCreatedOn();
		Date end = endingStatus.getEventTime();
		if (created == null || end == null) {
			return;
		}
		// Both times are cut to ONE_MINUTE slots; a log in the same slot as the creation counts
		// even if it is slightly before it.
		boolean sameMinute = end.getTime() / Constants.ONE_MINUTE == created.getTime() / Constants.ONE_MINUTE;
		if (!created.before(end) && !sameMinute) {
			return;
		}
		long millis = end.getTime() - created.getTime();
		// Whole days, rounded down, raised to 1 for a positive gap under a day or for the same
		// slot: 60 hours give 2 and 5 hours give 1.
		long daysDifference = millis / DAY_MS;
		if ((daysDifference < 1 && millis > 0) || sameMinute) {
			daysDifference = 1;
		}
		if (daysDifference > 0) {
			// itemsDaysMap and itemDatesMap use the key form itemId_<id>:team, while result is
			// keyed by the plain item id.
			String key = "itemId_" + endingStatus.getItemId() + ":team";
			result.put(endingStatus.getItemId(), daysDifference);
			itemsDaysMap.put(key, daysDifference);
			// The creation and end times as Date.toString text, in that order.
			itemDatesMap.put(key, new ArrayList<>(List.of(created.toString(), end.toString())));
		}
	}

	/**
	 * The items' lead times (item id to days) as a histogram: buckets of 1, 7 or 30 days for "days",
	 * "weeks" or "months" (any other: weeks), each with its item count ("intervals") and items ("itemIdsMap").
	 */
	public Map<String, Object> getIntervalForLeadTime(String interval, Map<String, Long> result) {
		// Bucket size in days: 1, 30, or 7 for anything else.
		int size = "days".equalsIgnoreCase(interval) ? 1 : "months".equalsIgnoreCase(interval) ? 30 : 7;
		TreeMap<Long, List<String>> buckets = new TreeMap<>();
		for (Map.Entry<String, Long> e : result.entrySet()) {
			// The bucket index is (days - 1) / size, so with weeks 1 to 7 days go to bucket 0 and
			// 8 days to bucket 1; 0 days gives -1 / 7 = 0 under Java's truncation, and negatives
			// are floored at 0.
			long bucket = Math.max(0, (e.getValue() - 1) / size);
			buckets.computeIfAbsent(bucket, k -> new ArrayList<>()).add(e.getKey());
		}
		Map<String, Long> intervals = new LinkedHashMap<>();
		Map<String, List<String>> itemIdsMap = new LinkedHashMap<>();
		long last = buckets.isEmpty() ? -1 : buckets.lastKey();
		// Every bucket from 0 to the highest is emitted, empty ones with count 0, so the histogram
		// has no gaps; labels run "1 day", "2 days"... or "1-7 days", "8-14 days"...; an empty
		// result gives no buckets.
		for (long b = 0; b <= last; b++) {
			String label = size == 1 ? (b + 1) + (b == 0 ? " day" : " days") : (b * size + 1) + "-" + ((b + 1) * size) + " days";
			List<String> ids = buckets.getOrDefault(b, new ArrayList<>());
			intervals.put(label, (long) ids.size());
			itemIdsMap.put(label, ids);
		}
		Map<String, Object> response = new HashMap<>();
		response.put("intervals", intervals);
		response.put("itemIdsMap", itemIdsMap);
		return response;
	}

	// ---------------------------------------------------------------- CFD

	/**
	 * Adds to intervalStatusItemMap[key] the board's items by the status (title, or category for
	 * "statusCategory") of their latest log up to the end of interval key.
	 */
	public void populateStatusMapForSprintWeekMonth(String advanceCriteria, Set<String> allStatusTitles, Map<String, String> allGroupBysMap,
			Map<String, String> allIssueTypesMap, List<Date> dates, Map<String, Map<String, Set<String>>> intervalStatusItemMap,
			List<String> individualSelectedStatusIds, Map<String, String> issueTypeMap, List<String> selectedAdvanceCriteria,
			List<String> selectedIssueType, SessionBoard sessionBoard, Sort sort, Map<String, List<Date>> relevantDates, String key,
			String previousKey, String radioButtonSelection, String tenant, String boardItemsFilter, Map<String, String> itemTags,
			Set<String> itemIds) {
		// Counts up to the second date of the interval's range; a missing range adds nothing.
		List<Date> range = relevantDates.get(key);
		Date end = range != null && range.size() > 1 ? range.get(1) : null;
		statusItemsAt(end, allStatusTitles, intervalStatusItemMap, individualSelectedStatusIds, selectedIssueType, sessionBoard, key,
				radioButtonSelection, tenant, boardItemsFilter, itemTags, itemIds);
	}

	/** Like populateStatusMapForSprintWeekMonth, for a day interval (up to the end of that day). */
	public void populateStatusMapForDays(String advanceCriteria, Set<String> allStatusTitles, Map<String, String> allGroupBysMap,
			Map<String, String> allIssueTypesMap, List<Date> dates, Map<String, Map<String, Set<String>>> intervalStatusItemMap,
			List<String> individualSelectedStatusIds, Map<String, String> issueTypeMap, List<String> selectedAdvanceCriteria,
			List<String> selectedIssueType, SessionBoard sessionBoard, Sort sort, Map<String, List<Date>> relevantDates, String key,
			String previousKey, String radioButtonSelection, String tenant, String boardItemsFilter, Map<String, String> itemTags,
			Set<String> itemIds) {
		List<Date> range = relevantDates.get(key);
		// Counts up to the end of the range's last day.
		Date end = range != null && !range.isEmpty() ? endOfDay(range.get(range.size() - 1)) : null;
		statusItemsAt(end, allStatusTitles, intervalStatusItemMap, individualSelectedStatusIds, selectedIssueType, sessionBoard, key,
				radioButtonSelection, tenant, boardItemsFilter, itemTags, itemIds);
	}

	private void statusItemsAt(Date end, Set<String> allStatusTitles, Map<String, Map<String, Set<String>>> intervalStatusItemMap,
			List<String> selectedStatusIds, List<String> selectedIssueType, SessionBoard sessionBoard, String key,
			String radioButtonSelection, String tenant, String boardItemsFilter, Map<String, String> itemTags, Set<String> itemIds) {
		if (end == null || sessionBoard == null) {
			return;
		}
		// itemTags keys limit the items; null or an empty map queries the whole board.
		List<String> searched = itemTags != null ? new ArrayList<>(itemTags.keySet()) : null;
		// Logs arrive in ascending time, so the put below leaves each item's latest log that has a
		// status.
		List<TimeSeriesLog> logs = findLogs(logCriteria(searched, null, end, tenant, sessionBoard.getId()), ITEM_TIME_SERIES);
		Map<String, TimeSeriesLog> latest = new HashMap<>();
		for (TimeSeriesLog log : logs) {
			if (statusId(log) != null) {
				latest.put(log.getItemId(), log);
			}
		}
		Map<String, Set<String>> byStatus = intervalStatusItemMap.computeIfAbsent(key, k -> new LinkedHashMap<>());
		for (TimeSeriesLog log : latest.values()) {
			// An archived item, another issue type, a status outside the selection or the
			// planned/unplanned filter excludes the item.
			if (Boolean.TRUE.equals(field(log, "archive")) || !ofIssueType(log, selectedIssueType)
					|| (selectedStatusIds != null && !selectedStatusIds.isEmpty() && !selectedStatusIds.contains(statusId(log)))
					|| ("planned-items".equals(boardItemsFilter) && !planned(log))
					|| ("unplanned-items".equals(boardItemsFilter) && planned(log))) {
				continue;
			}
			String status = "statusCategory".equals(radioButtonSelection) ? statusCategory(log) : statusTitle(log);
			if (status == null) {
				continue;
			}
			// allStatusTitles grows across intervals, so populateMapOfCountOfStatuses later lists
			// zero counts for statuses an interval lacks.
			allStatusTitles.add(status);
			byStatus.computeIfAbsent(status, k -> new LinkedHashSet<>()).add(log.getItemId());
			itemIds.add(log.getItemId());
		}
	}

	/** Item count per (interval, status); the items of each go into itemIdswrtInterval under the same key. */
	public Map<Map<String, String>, Long> populateMapOfCountOfStatuses(Set<String> allStatusTitles,
			Map<String, Map<String, Set<String>>> intervalStatusItemMap, Map<Map<String, String>, Set<String>> itemIdswrtInterval) {
		// The key is a map {interval, status}; maps compare by content, so an equal pair finds the
		// same entry. Every status is emitted for every interval, 0 when absent.
		Map<Map<String, String>, Long> counts = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, Set<String>>> interval : intervalStatusItemMap.entrySet()) {
			for (String status : allStatusTitles) {
				Set<String> ids = interval.getValue().getOrDefault(status, Collections.emptySet());
				Map<String, String> key = new LinkedHashMap<>();
				key.put("interval", interval.getKey());
				key.put("status", status);
				counts.put(key, (long) ids.size());
				itemIdswrtInterval.put(key, new LinkedHashSet<>(ids));
			}
		}
		return counts;
	}

	private Map<String, List<TimeSeriesLog>> boardLogsByItem(SessionBoard sessionBoard, String tenant) {
		Map<String, List<TimeSeriesLog>> byItem = new HashMap<>();
		// The board's whole history, ascending in time and grouped by item; each list holds at
		// least one log.
		for (TimeSeriesLog log : findLogs(logCriteria(null, null, null, tenant, sessionBoard.getId()), ITEM_TIME_SERIES)) {
			byItem.computeIfAbsent(log.getItemId(), k -> new ArrayList<>()).add(log);
		}
		return byItem;
	}

	private static double average(List<Long> values) {
		// Mean rounded to two decimals; no values give 0.
		return values.isEmpty() ? 0 : Math.round(values.stream().mapToLong(Long::longValue).average().orElse(0) * 100.0) / 100.0;
	}

	/** Average days from an item's first move into an active status to its first move into a completed one. */
	public double calculateAverageCycleTime(List<String> activeStatusIds, List<String> completedStatusIds, SessionBoard sessionBoard,
			String tenant) {
		List<Long> days = new ArrayList<>();
		for (List<TimeSeriesLog> logs : boardLogsByItem(sessionBoard, tenant).values()) {
			// Cycle start is the first log into an active status, and done is the first log into a
			// completed status at or after that start. Items lacking either are left out.
			Date start = logs.stream().filter(l -> activeStatusIds.contains(statusId(l))).map(TimeSeriesLog::getEventTime).findFirst()
					.orElse(null);
			Date done = logs.stream().filter(l -> completedStatusIds.contains(statusId(l))).map(TimeSeriesLog::getEventTime)
					.filter(d -> start != null && !d.before(start)).findFirst().orElse(null);
			if (start != null && done != null) {
				days.add(days(start, done));
			}
		}
		return average(days);
	}

	/** Average days from an item's first log (its creation) to its first move into a completed status. */
	public double calculateAverageLeadTime(List<String> completedStatusIds, SessionBoard sessionBoard, String tenant) {
		List<Long> days = new ArrayList<>();
		for (List<TimeSeriesLog> logs : boardLogsByItem(sessionBoard, tenant).values()) {
			// The first log in time order stands for creation.
			Date created = logs.get(0).getEventTime();
			Date done = logs.stream().filter(l -> completedStatusIds.contains(statusId(l))).map(TimeSeriesLog::getEventTime).findFirst()
					.orElse(null);
			if (done != null) {
				days.add(days(created, done));
			}
		}
		return average(days);
	}

	/** Average number of items per interval that moved into one of the statuses within [startDate, endDate]. */
	private double averagePerInterval(Date endDate, List<String> statusIds, Map<String, List<Date>> relevantDates, SessionBoard sessionBoard,
			Date startDate, String tenant) {
		// Missing statuses or intervals give 0.
		if (statusIds == null || statusIds.isEmpty() || relevantDates == null || relevantDates.isEmpty()) {
			return 0;
		}
		Set<String> items = new HashSet<>();
		for (TimeSeriesLog log : findLogs(logCriteria(null, startDate, endDate, tenant, sessionBoard.getId()).and("changes.status.id").in(statusIds),
				ITEM_TIME_SERIES)) {
			// Distinct item-interval pairs are counted, so repeated moves of one item within an
			// interval count once; logs outside every interval count under a null interval.
			items.add(log.getItemId() + "@" + intervalOf(log.getEventTime(), relevantDates));
		}
		// The count divided by the number of intervals, rounded to two decimals: 5 pairs over 4
		// intervals give 1.25.
		return Math.round(items.size() * 100.0 / relevantDates.size()) / 100.0;
	}

	public double calculateAverageArrivalTime(Date endDate, List<String> waitingStatusIds, Map<String, List<Date>> relevantDates,
			SessionBoard sessionBoard, Date startDate, String tenant, String xAxis) {
		// Arrival counts moves into waiting statuses.
		return averagePerInterval(endDate, waitingStatusIds, relevantDates, sessionBoard, startDate, tenant);
	}

	public double calculateAverageThroughputTime(Date endDate, List<String> completedStatusIds, Map<String, List<Date>> relevantDates,
			SessionBoard sessionBoard, Date startDate, String tenant, String xAxis) {
		// Throughput counts moves into completed statuses.
		return averagePerInterval(endDate, completedStatusIds, relevantDates, sessionBoard, startDate, tenant);
	}

	public double calculateAverageWIPTime(Date endDate, List<String> waitingStatusIds, Map<String, List<Date>> relevantDates,
			SessionBoard sessionBoard, Date startDate, String tenant, String xAxis) {
		// WIP runs the same computation on waiting statuses, so it equals
		// calculateAverageArrivalTime for the same arguments.
		return averagePerInterval(endDate, waitingStatusIds, relevantDates, sessionBoard, startDate, tenant);
	}

	// ---------------------------------------------------------------- objectives, batches, roadmaps

	@SuppressWarnings("unchecked")
	private <T> T fromLog(DBObject log, Class<T> type) {
		// staticFields go in first and changes over them, so changed values win; id is set from
		// itemId and _id dropped before the Gson round trip maps names onto the entity's fields.
		Map<String, Object> state = new HashMap<>();
		if (log.get("staticFields") instanceof Map) {
			state.putAll((Map<String, Object>) log.get("staticFields"));
		}
		if (log.get("changes") instanceof Map) {
			state.putAll((Map<String, Object>) log.get("changes"));
		}
		state.put("id", String.valueOf(log.get("itemId")));
		state.remove("_id");
		T entity = GSON.fromJson(GSON.toJson(state), type);
		if (log.get("eventTime") instanceof Date) {
			// The log time is remembered for this exact object, as mapToDates reads it through
			// eventTimes.
			eventTimes.put(entity, (Date) log.get("eventTime"));
		}
		return entity;
	}

	/**
	 * The items' states from the logs the query finds, by event time (sort 1 ascending, -1 descending).
	 * With allLogs false only the first log per item is kept.
	 */
	public List<BaseItem> fetchBaseItems(BasicDBObject query, String collection, boolean allLogs, int sort) {
		List<BaseItem> items = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		// Sorted by eventTime in the given direction.
		DBCursor cursor = mongoTemplate.getCollection(collection).find(query).sort(new BasicDBObject("eventTime", sort));
		try {
			while (cursor.hasNext()) {
				DBObject log = cursor.next();
				// seen.add is false for a repeat, so with allLogs false only each item's first log
				// in sort order stays, which with sort -1 is its latest state.
				if (allLogs || seen.add(String.valueOf(log.get("itemId")))) {
					items.add(fromLog(log, BaseItem.class));
				}
			}
		} finally {
			cursor.close();
		}
		return items;
	}

	/** For each interval date, each entity's latest state logged up to the end of that day. */
	private <T> Map<Date, Map<String, T>> mapToDates(List<T> entities, Function<T, String> idOf, Function<T, Date> timeOf,
			List<Date> intervalDates) {
		// For each date, each id's entity with the latest time not after that day's end; the work
		// grows with dates times entities.
		Map<Date, Map<String, T>> dated = new LinkedHashMap<>();
		for (Date date : intervalDates) {
			Date end = endOfDay(date);
			Map<String, T> states = new LinkedHashMap<>();
			Map<String, Date> times = new HashMap<>();
			for (T entity : entities) {
				Date time = timeOf.apply(entity);
				String id = idOf.apply(entity);
				if (time == null || !time.after(end)) {
					Date current = times.get(id);
					// An entity without a time is taken only when the id has nothing yet; one with
					// a time replaces an untimed or earlier one, and on equal times the later one
					// in the list wins.
					if (!states.containsKey(id) || (time != null && (current == null || !time.before(current)))) {
						states.put(id, entity);
						times.put(id, time);
					}
				}
			}
			dated.put(date, states);
		}
		return dated;
	}

	public Map<Date, Map<String, BaseItem>> mapBaseItemLogsToDates(List<BaseItem> items, List<Date> intervalDates, String interval) {
		// Times come from eventTimes, so items built elsewhere than fromLog get no time.
		return mapToDates(items, BaseItem::getId, eventTimes::get, intervalDates);
	}

	private void keysAndTitles(List<BaseItem> items, Map<String, String> itemKeys, Map<String, String> itemTitles) {
		for (BaseItem item : items) {
			itemKeys.put(item.getId(), item.getKey());
			itemTitles.put(item.getId(), item.getTitle());
		}
	}

	/** The objective groups' states per interval date; their keys and titles go into the given maps. */
	public Map<Date, Map<String, BaseItem>> fetchObjectivesCompleteData(List<BaseItem> mappedObjs, Map<String, String> itemKeys,
			Map<String, String> itemTitles, String baseItemCollection, String backlogItemCollection, List<Date> intervalDates,
			String interval, String criteriaCalculation, String tenant, Date startDate, Date endDate, boolean isPiView, List<Fields> fields,
			boolean isOkrEnabled, Map<String, Object> excludeItemsData, Date syncDate, String sessionBoardId, String sessionId) {
		// Only keys, titles and the date mapping are derived here from the given objectives.
		keysAndTitles(mappedObjs, itemKeys, itemTitles);
		return mapBaseItemLogsToDates(mappedObjs, intervalDates, interval);
	}

	/** The batch's states per interval date; its key and title go into the given maps, its id into traversedIds. */
	public Map<Date, Map<String, BaseItem>> fetchBatchesCompleteData(List<BaseItem> mappedBatch, Map<String, String> itemKeys,
			Map<String, String> itemTitles, String baseItemCollection, String backlogItemCollection, List<Date> intervalDates,
			String interval, String tenant, Date startDate, Date endDate, String progressCriteria, boolean includeSubBatches,
			String levelSelection, int level, Date syncDate, String batchId, Set<String> traversedIds) {
		keysAndTitles(mappedBatch, itemKeys, itemTitles);
		// Every batch's id is recorded as traversed.
		mappedBatch.forEach(b -> traversedIds.add(b.getId()));
		return mapBaseItemLogsToDates(mappedBatch, intervalDates, interval);
	}

	/** The batch's progress (per cent) by id; with includeSubBatches also that of its loaded sub-batches. */
	public Map<String, Object> calculateBatchProgress(BaseItem batch, String progressCriteria, boolean includeSubBatches,
			Map<String, BaseItem> fetchedBatches) {
		Map<String, Object> progress = new LinkedHashMap<>();
		// Progress is rounded to a whole per cent.
		progress.put(batch.getId(), (int) Math.round(batch.getProgress()));
		if (includeSubBatches && batch.getBaseItemsMap() != null) {
			for (String id : batch.getBaseItemsMap().keySet()) {
				// Sub-batches not present in fetchedBatches are left out.
				BaseItem sub = fetchedBatches.get(id);
				if (sub != null) {
					progress.put(id, (int) Math.round(sub.getProgress()));
				}
			}
		}
		return progress;
	}

	/** Per item id, its progress at each interval date (0 where none). */
	public Map<String, Object> getSeriesForBatches(Map<Date, Map<String, Object>> progressMap, Set<String> itemIds, List<Date> intervalDates) {
		// Only the given ids get series.
		return series(progressMap, itemIds, intervalDates);
	}

	public Map<String, Object> getSeriesForRoadmaps(Map<Date, Map<String, Object>> progressMap, String roadMapId, List<Date> intervalDates) {
		// The roadmap's id first, then every id in any progress map, in first-seen order.
		Set<String> ids = new LinkedHashSet<>();
		ids.add(roadMapId);
		progressMap.values().stream().filter(m -> m != null).forEach(m -> ids.addAll(m.keySet()));
		return series(progressMap, ids, intervalDates);
	}

	private static Map<String, Object> series(Map<Date, Map<String, Object>> progressMap, Set<String> ids, List<Date> intervalDates) {
		Map<String, List<Integer>> series = new LinkedHashMap<>();
		for (String id : ids) {
			List<Integer> values = new ArrayList<>();
			for (Date date : intervalDates) {
				// One value per interval date, in order; a missing map, id or non-number gives 0,
				// and numbers are truncated by intValue.
				Map<String, Object> progress = progressMap != null ? progressMap.get(date) : null;
				Object value = progress != null ? progress.get(id) : null;
				values.add(value instanceof Number ? ((Number) value).intValue() : 0);
			}
			series.put(id, values);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("series", series);
		return result;
	}

	public Map<Date, Map<String, Board>> mapBoardLogsToDates(List<Board> boards, List<Date> intervalDates, String interval) {
		// Board times come from eventTimes, set when the boards were built by fromLog.
		return mapToDates(boards, Board::getId, eventTimes::get, intervalDates);
	}

	public Map<Date, Map<String, RoadmapSection>> mapRoadMapSectionsToDates(List<RoadmapSection> sections, List<Date> intervalDates,
			String interval) {
		// Sections are dated by createdOn rather than by a log time.
		return mapToDates(sections, RoadmapSection::getId, RoadmapSection::getCreatedOn, intervalDates);
	}

	/** The roadmap's backlog items' states per interval date, from their change logs up to endDate. */
	public Map<Date, Map<String, BacklogItem>> fetchRoadmapLinkedBacklogItems(List<String> backlogItemIds, String tenant, Date startDate,
			Date endDate, Date syncDate, List<Date> intervalDates, String interval, String releaseTrainId) {
		List<BacklogItem> items = new ArrayList<>();
		if (backlogItemIds != null && !backlogItemIds.isEmpty()) {
			// The logs of the given items up to endDate within the tenant, read in ascending time.
			BasicDBObject query = new BasicDBObject("itemId", new BasicDBObject("$in", backlogItemIds))
					.append("eventTime", new BasicDBObject("$lte", endDate)).append("meta.tenant", tenant);
			String collection = ServiceUtils.getTimeSeriesCollectionName(ChangeStreamOldState.COLLECTION_NAME.backlogItem);
			DBCursor cursor = mongoTemplate.getCollection(collection).find(query).sort(new BasicDBObject("eventTime", 1));
			try {
				while (cursor.hasNext()) {
					items.add(fromLog(cursor.next(), BacklogItem.class));
				}
			} finally {
				cursor.close();
			}
		}
		return mapToDates(items, BacklogItem::getId, eventTimes::get, intervalDates);
	}

	/**
	 * The roadmap's progress by id: the per cent of its linked backlog items in a Done status, counted
	 * by items, or by story points when the criteria names story points.
	 */
	public Map<String, Object> calculateRoadmapProgress(Board roadmap, String progressCriteria, Set<String> attachedReleaseTrains) {
		// Spaces are removed and case is ignored, so "Story Points" and "storypoints" both select
		// weighting by points.
		boolean byPoints = progressCriteria != null && progressCriteria.toLowerCase().replace(" ", "").contains("storypoint");
		double done = 0;
		double total = 0;
		List<String> ids = roadmap.getLinkedBacklogItems();
		if (ids != null && !ids.isEmpty()) {
			// Archived items are excluded; when weighting by points, an item without story points
			// weighs 0.
			for (BacklogItem item : mongoTemplate.find(new Query(Criteria.where("_id").in(ids).and("archive").ne(true)), BacklogItem.class)) {
				double weight = byPoints ? (item.getStoryPoints() != null ? item.getStoryPoints() : 0) : 1;
				total += weight;
				if (item.getStatus() != null && "Done".equalsIgnoreCase(item.getStatus().getCategory())) {
					done += weight;
				}
			}
		}
		Map<String, Object> progress = new LinkedHashMap<>();
		// Points 5, 3 and 2 with 5 and 2 done give 7 / 10 = 70; a zero total gives 0.
		progress.put(roadmap.getId(), total > 0 ? (int) Math.round(done * 100 / total) : 0);
		return progress;
	}
}
