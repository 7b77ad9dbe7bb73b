package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.dto.FreshenSummaryDTO;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.FreshenAuditLogger;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Runs one smart-freshen pass per board. A light sprint-scoped JQL lists candidates, and a heavy
 * fetch loads full fields for up to MAX_CHANGES_PER_PASS of them. The changes are then applied to
 * stored items and pushed to open boards. Concurrent passes on one board are gated by
 * freshenLockService.tryAcquire.
 */
@Service
public class JiraSmartFreshenService {

	private static final Logger LOGGER = LoggerFactory.getLogger(JiraSmartFreshenService.class);

	/**
	 * Per-board rate limit (ms). A board is not re-freshened within this window
	 * unless the call is forced.
	 * Configurable via freshen.min.interval.ms.
	 */
	@Value("${freshen.min.interval.ms:240000}")
	private long minIntervalMs;

	/**
	 * How often a full reconcile runs. Every other pass is a delta that only
	 * looks at items updated since the last watermark. Items that drifted out of
	 * the sprint are only picked up at this cadence.
	 * Configurable via freshen.full.reconcile.interval.ms.
	 */
	@Value("${freshen.full.reconcile.interval.ms:1800000}")
	private long fullReconcileIntervalMs;

	/** 7 days. Hard floor on the delta lookback window. */
	static final long MAX_LOOKBACK_MS = 7L * 24 * 60 * 60 * 1000;

	/**
	 * Sent as maxResults on every page. On Server/DC, a page with fewer issues than this is taken
	 * as the last one.
	 */
	private static final int PAGE_SIZE = 100;
	/** Soft cap on items fetched with full details in one pass. Candidates beyond
	 *  it are deferred to subsequent passes; it also bounds paged JQL results. */
	private static final int MAX_CHANGES_PER_PASS = 500;
	/** Hard ceiling: if a single board has more candidate items than this, the
	 *  pass is aborted and the operator is asked to use Resync. */
	private static final int ABSOLUTE_MAX_CHANGES_PER_PASS = 5000;

	/** If a freshen pass holds the lock this long, a new pass may take it over. */
	static final long STUCK_PASS_TAKEOVER_MS = 10L * 60_000L;

	/**
	 * Accepts keys such as "ABC-12" or "a_1-7": a letter, then letters, digits or underscores,
	 * then a dash and digits. Keys are spliced unquoted into "key in (...)", so anything else is
	 * rejected before the JQL is built.
	 */
	private static final Pattern ISSUE_KEY_PATTERN =
			Pattern.compile("[A-Za-z][A-Za-z0-9_]*-\\d+");

	@Autowired
	private FreshenLockService freshenLockService;

	/**
	 * Time of the last failed pass per board id, held in this JVM only. It keeps the rate limit in
	 * force when the persisted watermark did not move. An entry is set on an ALM or other error
	 * and removed when a pass persists its watermark. It is lost on restart, after which only
	 * lastFreshenAt gates the board.
	 */
	private final ConcurrentHashMap<String, Long> lastAttemptAt
			= new ConcurrentHashMap<>();

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private CompanyRepository companyRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private JiraFieldRepository jiraFieldRepository;

	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;

	@Autowired
	private WebHookSyncServiceImpl webHookSyncServiceImpl;

	@Autowired
	private ScoreCardService scoreCardService;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	/** Chunk size for the heavy (out-of-sync) fetch. A chunk rejected with 400 is
	 *  bisected by {@link #fetchKeysChunk}. */
	private static final int HEAVY_FETCH_CHUNK_SIZE = 100;

	// ------------------------------------------------------------------
	// Per-board entry point
	// ------------------------------------------------------------------

	/** Public entry — uses the configured intervals. */
	public FreshenSummaryDTO freshenBoard(String boardId, boolean force) {
		return freshenBoard(boardId, force, null, null);
	}

	/** As above, but positive per-call overrides of {@code minIntervalMs} and
	 *  {@code fullReconcileIntervalMs} take precedence over the spring properties. */
	public FreshenSummaryDTO freshenBoard(String boardId, boolean force, Long minIntervalMsOverride,
								   Long fullReconcileMsOverride) {
		// A null, zero or negative override falls back to the configured value, so passing 0
		// cannot switch the limit off.
		long effectiveMinInterval = (minIntervalMsOverride != null && minIntervalMsOverride > 0)
				? minIntervalMsOverride : this.minIntervalMs;
		long effectiveFullReconcileInterval = (fullReconcileMsOverride != null && fullReconcileMsOverride > 0)
				? fullReconcileMsOverride : this.fullReconcileIntervalMs;
		long start = System.currentTimeMillis();
		FreshenSummaryDTO summary = new FreshenSummaryDTO();
		summary.setBoardId(boardId);
		LOGGER.debug("[SmartFreshen] ENTER freshenBoard boardId={} force={}", boardId, force);

		// Every early return before the lock sets durationMs itself, because the finally below
		// covers only the locked part.
		if (!PropertyValidator.isValid(boardId)) {
			LOGGER.debug("[SmartFreshen] board={} status=invalid-board-id", boardId);
			summary.setStatus("invalid-board-id");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		SessionBoard board;
		try {
			board = sessionBoardRepository.findOne(boardId);
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] board={} lookup threw: {}", boardId, e.getMessage());
			summary.setStatus("not-found");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		if (board == null) {
			LOGGER.debug("[SmartFreshen] board={} status=not-found (sessionBoardRepository returned null)", boardId);
			summary.setStatus("not-found");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}
		// The freshen toggle must be exactly Boolean.TRUE; a null flag counts as off.
		if (board.getSession() == null || !Boolean.TRUE.equals(board.getSession().getFreshenEnabled())) {
			LOGGER.debug("[SmartFreshen] board={} status=skipped-freshen-disabled (master toggle OFF)", boardId);
			summary.setStatus("skipped-freshen-disabled");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}
		// A board is closed when its legacy status says "Closed" or its state is final.
		if (SessionBoard.CLOSED.equalsIgnoreCase(board.getStatus()) || isBoardInClosedState(board)) {
			LOGGER.debug("[SmartFreshen] board={} status=skipped-board-closed (board Closed/closed-state — freshen disabled)", boardId);
			summary.setStatus("skipped-board-closed");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// Freshen only the session's currently active board. activeSessionBoard holds
		// the board id as a plain string, so it is compared to boardId directly.
		String activeBoardId;
		try {
			activeBoardId = board.getSession() != null ? board.getSession().getActiveSessionBoard() : null;
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] board={} active-board lookup failed: {}", boardId, e.getMessage());
			activeBoardId = null;
		}
		// Board ids are compared as plain strings. A null or invalid active id means no board of
		// the session is freshened.
		boolean isActive = PropertyValidator.isValid(activeBoardId) && activeBoardId.equals(boardId);
		if (!isActive) {
			LOGGER.debug("[SmartFreshen] board={} status=skipped-not-active-board (active={})", boardId, activeBoardId);
			summary.setStatus("skipped-not-active-board");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}
		String tenant = board.getTenant();
		if (!PropertyValidator.isValid(tenant)) {
			LOGGER.debug("[SmartFreshen] board={} status=not-found (board has null tenant)", boardId);
			summary.setStatus("not-found");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		AlmAccount almAccount = resolveJiraAlmAccount(board);
		// Only the account of the session's first ALM configuration is considered. A lookup
		// failure also returns null and ends here as non-jira-board.
		if (almAccount == null || !"jira".equalsIgnoreCase(almAccount.getType())) {
			LOGGER.debug("[SmartFreshen] board={} status=non-jira-board almAccount={} type={}",
					boardId, almAccount == null ? "null" : almAccount.getId(),
					almAccount == null ? "n/a" : almAccount.getType());
			summary.setStatus("non-jira-board");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// Per-board rate limit: skip if the last freshen (or last failed attempt) was
		// within the effective interval, unless forced.
		Date lastFreshen = board.getLastFreshenAt();
		long now = System.currentTimeMillis();
		// 0 means "never". The reference is the later of the persisted watermark and the in-memory
		// failure stamp. Example: lastFreshenAt 60 s ago with an interval of 240000 gives "fresh"
		// with nextEligibleInMs 180000.
		long gateReference = (lastFreshen != null) ? lastFreshen.getTime() : 0L;
		Long lastAttempt = this.lastAttemptAt.get(boardId);
		if (lastAttempt != null && lastAttempt > gateReference) {
			gateReference = lastAttempt;
		}
		// force bypasses only this rate limit; the lock below still applies.
		if (!force && gateReference > 0 && (now - gateReference) < effectiveMinInterval) {
			LOGGER.debug("[SmartFreshen] board={} status=fresh lastFreshenAt={} lastAttemptAt={} nextEligibleMs={} (effectiveInterval={})",
					boardId, lastFreshen, lastAttempt, effectiveMinInterval - (now - gateReference), effectiveMinInterval);
			summary.setStatus("fresh");
			if (lastFreshen != null) summary.setLastFreshenAt(lastFreshen.getTime());
			summary.setNextEligibleInMs(effectiveMinInterval - (now - gateReference));
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// Concurrency lock — another pass may be running on this board.
		// Released in the finally below regardless of outcome.
		String lockToken = freshenLockService.tryAcquire(boardId, STUCK_PASS_TAKEOVER_MS);
		// A refused lock does not stamp lastAttemptAt, so the caller may retry at once.
		if (lockToken == null) {
			LOGGER.debug("[SmartFreshen] board={} status=already-running", boardId);
			summary.setStatus("already-running");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		try {
			LOGGER.debug("[SmartFreshen] board={} START force={} lastFreshenAt={}", boardId, force, lastFreshen);

			// Built inside the try, so a failure while loading scope is reported as "error" and
			// still releases the lock.
			Scope scope = collectScope(board, tenant, almAccount);
			LOGGER.debug("[SmartFreshen] board={} scope: activeSprints={} ({}), jiraSprintIds={}, knownItems={}",
					boardId,
					scope.activeContainerIds.size(), scope.activeContainerTitles,
					scope.activeJiraSprintIds,
					scope.knownByJiraId.size());
			// This return and the one below leave both watermarks and lastAttemptAt untouched.
			// Such a board is therefore not rate-limited and is re-checked on every call.
			if (scope.activeContainerIds.isEmpty()) {
				LOGGER.debug("[SmartFreshen] board={} status=no-active-sprints", boardId);
				summary.setStatus("no-active-sprints");
				return summary;
			}
			if (scope.activeJiraSprintIds.isEmpty()) {
				LOGGER.debug("[SmartFreshen] board={} status=no-jira-sprint-mapping (active Containers have no SyncMapper rows)", boardId);
				summary.setStatus("no-jira-sprint-mapping");
				return summary;
			}

			Date lastReconcile = board.getLastFullReconcileAt();
			// force always makes the pass a full reconcile, and a board that was never reconciled
			// gets one too.
			boolean fullReconcileDue =
					force
							|| lastReconcile == null
							|| (System.currentTimeMillis() - lastReconcile.getTime()) >= effectiveFullReconcileInterval;

			Date sinceForJql = null;
			if (!fullReconcileDue) {
				Date watermark = board.getLastFreshenAt();
				// Clamp to NOW - MAX_LOOKBACK_MS so an old watermark never produces
				// an unbounded delta window.
				long floor = System.currentTimeMillis() - MAX_LOOKBACK_MS;
				// A null watermark yields the floor itself. Example: a watermark 9 days old gives
				// since = now minus 7 days, while one 2 hours old stays 2 hours ago.
				long sinceMs = watermark != null ? watermark.getTime() : 0L;
				sinceForJql = new Date(Math.max(sinceMs, floor));
			}
			LOGGER.debug("[SmartFreshen] board={} pass mode={} ({}lastReconcileAt={}, effectiveFullReconcileInterval={})",
					boardId,
					fullReconcileDue ? "FULL-RECONCILE" : "DELTA",
					force ? "force=true, " : "",
					lastReconcile, effectiveFullReconcileInterval);

			// === Phase 1: light query (sprint scope, minimal fields) ===
			List<JiraIssue2> lightIssues = runLightSprintSearch(scope, almAccount, sinceForJql);
			summary.setChecked(lightIssues.size());
			LOGGER.debug("[SmartFreshen] board={} light JQL returned {} items", boardId, lightIssues.size());

			LightClassification light = classifyLightResponse(lightIssues, scope);

			// A delta query only returns recently updated items, so "known but not
			// returned" says nothing there; drifted-out items are only handled on a
			// full reconcile.
			boolean deltaPhase = !fullReconcileDue;
			if (deltaPhase) {
				light.kendisOnlyJiraIds.clear();
			}
			LOGGER.debug("[SmartFreshen] board={} classification: outOfSync={} missingBuckets={} kendisOnly={}",
					boardId, light.outOfSyncKeys.size(), light.missingPerSprint.size(),
					light.kendisOnlyJiraIds.size());
			for (Map.Entry<String, List<String>> e : light.missingPerSprint.entrySet()) {
				LOGGER.debug("[SmartFreshen] board={} missing items in sprint(s) \"{}\": {}", boardId, e.getKey(), e.getValue());
			}

			// Heavy-fetch the union of: (a) out-of-sync items, (b) missing items, and
			// (c) known items Jira no longer returned for the sprint scope.
			List<String> kendisOnlyKeys = new ArrayList<>();
			// Drifted items without a jiraKey cannot be fetched by "key in", so they are dropped
			// here.
			if (!light.kendisOnlyJiraIds.isEmpty()) {
				for (String jid : light.kendisOnlyJiraIds) {
					ItemLite il = scope.knownByJiraId.get(jid);
					if (il != null && PropertyValidator.isValid(il.jiraKey)) {
						kendisOnlyKeys.add(il.jiraKey);
					}
				}
				LOGGER.debug("[SmartFreshen] board={} {} drifted-out item(s) will be re-fetched for non-sprint updates: {}",
						boardId, kendisOnlyKeys.size(), kendisOnlyKeys);
			}

			// The LinkedHashSet removes duplicates across the three sources and keeps insertion
			// order: out-of-sync first, then missing, then drifted. The soft cap below cuts from
			// the end, so drifted items are deferred first.
			Set<String> heavyKeySet = new LinkedHashSet<>();
			heavyKeySet.addAll(light.outOfSyncKeys);
			for (List<String> v : light.missingPerSprint.values()) {
				if (v != null) heavyKeySet.addAll(v);
			}
			heavyKeySet.addAll(kendisOnlyKeys);

			// Checked before the soft cap. lastFreshenAt is still advanced so the rate limit
			// applies. lastFullReconcileAt is not, so a due full reconcile stays due.
			if (heavyKeySet.size() > ABSOLUTE_MAX_CHANGES_PER_PASS) {
				LOGGER.warn("[SmartFreshen] board={} {} candidate items (> {}); aborting apply — operator should Resync",
						boardId, heavyKeySet.size(), ABSOLUTE_MAX_CHANGES_PER_PASS);
				summary.setStatus("too-many-changes");
				summary.setChangeCount(heavyKeySet.size());
				Date gateEnd = new Date();
				persistWatermarks(board, tenant, gateEnd, false);
				summary.setLastFreshenAt(gateEnd.getTime());
				this.lastAttemptAt.remove(boardId);
				return summary;
			}

			int deferredCount = 0;
			List<String> heavyKeys = new ArrayList<>(heavyKeySet);
			if (heavyKeys.size() > MAX_CHANGES_PER_PASS) {
				deferredCount = heavyKeys.size() - MAX_CHANGES_PER_PASS;
				// Copied so heavyKeys is no longer a view onto the full list. Example: 620
				// candidates means 500 are fetched now and deferredCount is 120, giving status
				// "partial" with remaining 120.
				heavyKeys = new ArrayList<>(heavyKeys.subList(0, MAX_CHANGES_PER_PASS));
				LOGGER.warn("[SmartFreshen] board={} {} candidate items > cap {} — processing first {} this pass, {} deferred to subsequent passes",
						boardId, heavyKeySet.size(), MAX_CHANGES_PER_PASS, heavyKeys.size(), deferredCount);
			}

			ApplyResult result = new ApplyResult();
			List<String> deletedOrInvalidKeys = new ArrayList<>();
			if (!heavyKeys.isEmpty()) {
				// fetchKeysChunk fills deletedOrInvalidKeys in place with keys that Jira rejected
				// one by one.
				List<JiraIssue2> fullIssues = runFullFetch(heavyKeys, scope, almAccount, boardId, deletedOrInvalidKeys);
				result = classifyAndApply(fullIssues, scope, board, tenant);
			}

			summary.setUpdated(result.updatedItemIds.size());
			List<String> flatMissing = new ArrayList<>();
			// Every missing key found by the light query is reported, including those not imported
			// or cut by the cap.
			for (List<String> v : light.missingPerSprint.values()) flatMissing.addAll(v);
			summary.setNewArrivalKeys(flatMissing);
			// ignored counts both unchanged items and keys Jira rejected individually.
			summary.setIgnored(result.ignored + deletedOrInvalidKeys.size());

			if (result.updatedItemIds.isEmpty()) {
				LOGGER.debug("[SmartFreshen] board={} no Kendis items required updating (outOfSync={}, ignored={})",
						boardId, light.outOfSyncKeys.size(), result.ignored);
			} else {
				LOGGER.debug("[SmartFreshen] board={} UPDATED {} items:",
						boardId, result.updatedItemIds.size());
				for (AppliedChange c : result.appliedChanges) {
					LOGGER.debug("[SmartFreshen]   -> {} ({}) {}", c.jiraKey, c.itemId, c.changeSummary);
				}
			}
			if (!result.importedItemIds.isEmpty()) {
				LOGGER.debug("[SmartFreshen] board={} IMPORTED {} missing item(s)",
						boardId, result.importedItemIds.size());
			}
			if (result.missingNotImportedCount > 0) {
				LOGGER.debug("[SmartFreshen] board={} {} missing item(s) not imported (no on-board parent + no bucket route) — leave to Resync",
						boardId, result.missingNotImportedCount);
			}

			boolean partial = deferredCount > 0;
			// Advance watermarks, anchored at the pass END. When deferring (partial),
			// lastFullReconcileAt is not advanced — the full reconcile hasn't completed.
			Date passEnd = new Date();
			persistWatermarks(board, tenant, passEnd, fullReconcileDue && !partial);
			summary.setLastFreshenAt(passEnd.getTime());
			// The persisted watermark now governs the rate limit, so the failure stamp is dropped;
			// this also stops the map from keeping an entry for every board.
			this.lastAttemptAt.remove(boardId);

			// Push deltas for changed and imported items so open boards refresh those cards.
			List<Item> toPush = new ArrayList<>();
			toPush.addAll(result.updatedItems);
			toPush.addAll(result.importedItems);
			// Only items actually saved or imported are pushed; unchanged items produce no
			// message.
			pushDeltas(toPush, board, scope, tenant);

			if (partial) {
				summary.setStatus("partial");
				summary.setRemaining(deferredCount);
			} else {
				summary.setStatus("ok");
			}
			return summary;

		} catch (BradevanJiraException almEx) {
			// Remember the attempt so the rate limit applies; the watermarks are not advanced.
			this.lastAttemptAt.put(boardId, System.currentTimeMillis());
			LOGGER.error("freshenBoard: ALM call failed for {} (http={}): {}",
					boardId, almEx.getCode(), StringUtils.getTraceString(almEx));
			summary.setStatus("alm-error");
			summary.setErrorMessage("Freshen failed talking to Jira — see server logs");
			return summary;
		} catch (Exception e) {
			this.lastAttemptAt.put(boardId, System.currentTimeMillis());
			LOGGER.error("freshenBoard: pass failed for {}: {}", boardId, StringUtils.getTraceString(e));
			summary.setStatus("error");
			summary.setErrorMessage("Freshen failed — see server logs");
			return summary;
		} finally {
			freshenLockService.release(boardId, lockToken);
			// summary is the same object already returned from the try, so setting the duration
			// here still reaches the caller on every path that took the lock.
			summary.setDurationMs(System.currentTimeMillis() - start);
		}
	}

	/**
	 * Persists the freshen-pass watermarks in MongoDB and on the in-memory board.
	 * {@code advanceFullReconcile} is set true only at the end of a complete FULL
	 * reconcile; on other passes the full-reconcile watermark is left alone.
	 */
	private void persistWatermarks(SessionBoard board, String tenant, Date passEnd, boolean advanceFullReconcile) {
		// Matches on both _id and tenant, so a board id belonging to another tenant updates
		// nothing. new ObjectId throws IllegalArgumentException for an id that is not 24 hex
		// characters, and the caller's catch turns that into an error status.
		Query wq = new Query();
		wq.addCriteria(Criteria.where("_id").is(new ObjectId(board.getId())));
		wq.addCriteria(Criteria.where("tenant").is(tenant));
		Update wu = new Update().set("lastFreshenAt", passEnd);
		if (advanceFullReconcile) wu.set("lastFullReconcileAt", passEnd);
		// updateFirst with $set touches only these fields; the rest of the board document is left
		// as stored.
		mongoTemplate.updateFirst(wq, wu, SessionBoard.class);
		// Mirrors the write on the in-memory board so later reads in this call see the new values.
		board.setLastFreshenAt(passEnd);
		if (advanceFullReconcile) board.setLastFullReconcileAt(passEnd);
	}

	// ------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------

	AlmAccount resolveJiraAlmAccount(SessionBoard board) {
		// Only the session's first ALM configuration is used and any further entries are ignored.
		// Any exception yields null, which callers treat as not a Jira board.
		try {
			if (board == null || board.getSession() == null) return null;
			if (board.getSession().getAlmConfigurations() == null) return null;
			if (board.getSession().getAlmConfigurations().isEmpty()) return null;
			return board.getSession().getAlmConfigurations().get(0).getAlmAccount();
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] resolveJiraAlmAccount failed for board {}: {}",
					board == null ? "null" : board.getId(), e.getMessage());
			return null;
		}
	}

	/** Returns true if the board's last freshen (or last failed attempt) is still
	 *  inside the rate-limit window. */
	public boolean isFresh(SessionBoard board) {
		return isFresh(board, null);
	}

	/** As above but honors a per-call interval override. Pass null to fall back
	 *  to the configured default. */
	public boolean isFresh(SessionBoard board, Long minIntervalMsOverride) {
		if (board == null) return false;
		long effectiveMinInterval = (minIntervalMsOverride != null && minIntervalMsOverride > 0)
				? minIntervalMsOverride : this.minIntervalMs;
		long reference = (board.getLastFreshenAt() != null) ? board.getLastFreshenAt().getTime() : 0L;
		// Without a board id the failure stamps cannot be looked up, so only lastFreshenAt counts.
		Long attempted = board.getId() != null ? this.lastAttemptAt.get(board.getId()) : null;
		if (attempted != null && attempted > reference) reference = attempted;
		// A board never freshened and never attempted has no reference and is never fresh.
		if (reference == 0L) return false;
		return (System.currentTimeMillis() - reference) < effectiveMinInterval;
	}

	// ------------------------------------------------------------------
	// Scope: which Kendis items belong to the active sprints
	// ------------------------------------------------------------------

	static final class Scope {
		// Item lookup maps — keyed by jiraId and jiraKey for fast classification.
		final Map<String, ItemLite>       knownByJiraId        = new HashMap<>();
		/**
		 * Holds only items with a valid jiraKey, so it can be smaller than knownByJiraId.
		 * importMissingIssue adds newly imported items to both maps during a pass.
		 */
		final Map<String, ItemLite>       knownByJiraKey       = new HashMap<>();

		// Active-sprint scope.
		final Set<String>                 activeContainerIds   = new HashSet<>();
		final List<String>                activeContainerTitles = new ArrayList<>();
		final Set<String>                 activeJiraSprintIds  = new HashSet<>();
		/** Jira sprint id → Kendis container title. */
		final Map<String, String>         kendisSprintTitleByJiraId = new HashMap<>();
		/** Jira sprint id → Kendis container id. */
		final Map<String, String>         kendisContainerIdByJiraSprintId = new HashMap<>();

		ResyncParamsVO                    syncUtils;
		boolean                           bucketsEnabled;
		/** Jira issue type id → BucketType id (the session.buckets key). */
		final Map<String, String>         bucketTypeIdByJiraIssueType = new HashMap<>();
		/** BucketType id → bucket Item (parent == null); cached per pass, null when not found. */
		final Map<String, Item>           bucketItemByTypeId      = new HashMap<>();
		String                            storyPointFieldId;
		String                            nextGenStoryPointFieldId;
		String                            sprintFieldId;
		JiraField                         sprintFieldEntity;
		AlmAccount                        almAccount;
		/** Jira field id of the epic-link custom field. */
		String                            epicLinkFieldId;
		/** Resolved epic-link JiraField entity, passed to {@code getAlmFields}. */
		JiraField                         epicLinkFieldEntity;
		/** All AlmConfigurations rows for the board's alm account, keyed by id. */
		Map<String, AlmConfigurations>    almConfigsMap = new HashMap<>();
		/** Company URL prefix for audit logs. */
		String  companyPrefix;
		/** Company id resolved from tenant; used as the push channel id. */
		String  cid;

		/** True iff Session.wsjfEnabled and the ALM scorer field is set. */
		boolean wsjfAlmEnabled;
		/** Jira custom-field id of the ALM WSJF scorer field. */
		String  wsjfAlmFieldKey;
		/** True iff Session.wsjfWithMappingEnabled and the scorecard has mapped fields. */
		boolean wsjfMappingEnabled;
		/** ALM custom-field ids the scorecard maps to; added to the heavy fetch. */
		final List<String> wsjfMappedFieldIds = new ArrayList<>();
		/** Board id, for audit rows written by the shared-sprint placement. */
		String  boardId;
		Session session;
		/** Additional / team-mapping ALM fields re-applied on updates. */
		Set<ItemJiraFieldMap> extraFields;
		JiraField dueDateField;
		JiraField startDateField;
		JiraField endDateField;
		/** Session.jiraFeatureParentEnabled. */
		boolean featureParentEnabled;
		/** Session.jiraSharedSprintFieldEnabled with a valid shared-sprint field. */
		boolean sharedSprintEnabled;
		/** Jira custom-field id of the shared-sprint field. */
		String  sharedSprintKey;
		/** Custom issue-link type ids linking features to their children (config + on-board features). */
		final Set<String> featureChildLinkTypeIds = new HashSet<>();
		/** Custom child link type ids configured in the feature link mappings / filters. */
		final Set<String> filterChildLinkTypeIds = new HashSet<>();
		/** Feature jiraKey → custom link type ids recorded on that feature. */
		final Map<String, Set<String>> perFeatureChildLinkTypeIds = new HashMap<>();
		/** jiraKeys of FEATURE items on the board. */
		final Set<String> featureKeysOnBoard = new HashSet<>();
	}

	/** Slim, in-memory snapshot of an Item — just enough for the freshen classifier. */
	static final class ItemLite {
		String id;
		String jiraId;
		String jiraKey;
		Date   lastSyncDate;
	}

	/**
	 * Builds the per-pass scope. Each config block has its own try/catch, so a failure leaves that
	 * part at its default and the pass continues with less data. It returns early, leaving later
	 * fields empty, when no container is in scope, no Jira sprint is mapped, or no TeamContainer
	 * exists. Callers test activeContainerIds and activeJiraSprintIds for the first two cases.
	 */
	Scope collectScope(SessionBoard board, String tenant, AlmAccount almAccount) {
		Scope scope = new Scope();
		scope.almAccount = almAccount;
		scope.session = board.getSession();
		scope.boardId = board.getId();

		// Company id (push channel) and URL prefix (audit logs). Non-fatal on failure.
		try {
			Company company = companyRepository.findByTenant(tenant);
			if (company != null) {
				scope.cid = company.getId();
				scope.companyPrefix = company.getUrlPrefix();
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] company resolution failed for tenant {}: {}", tenant, e.getMessage());
		}

		// A missing story-point, sprint or epic-link field leaves its id null, and that field is
		// then not requested in the heavy fetch.
		try {
			if (almAccount.getStoryPointField() != null) {
				scope.storyPointFieldId = almAccount.getStoryPointField().getJiraId();
			}
			if (almAccount.getNextGenStoryPointField() != null) {
				scope.nextGenStoryPointFieldId = almAccount.getNextGenStoryPointField().getJiraId();
			}
			JiraField sprintField = jiraFieldRepository
					.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant(
							"com.pyxis.greenhopper.jira:gh-sprint", almAccount.getId(), tenant);
			if (sprintField != null) {
				scope.sprintFieldId     = sprintField.getJiraId();
				scope.sprintFieldEntity = sprintField;
			}
			// Epic-link field — used to derive the parent of a missing item.
			JiraField epicLinkField = jiraFieldRepository
					.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant(
							"com.pyxis.greenhopper.jira:gh-epic-link", almAccount.getId(), tenant);
			if (epicLinkField != null) {
				scope.epicLinkFieldId     = epicLinkField.getJiraId();
				scope.epicLinkFieldEntity = epicLinkField;
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] custom field resolution failed: {}", e.getMessage());
		}

		// WSJF: the ALM scorer field (without mapping) and the scorecard's mapped fields.
		try {
			Session wsjfSession = board.getSession();
			if (wsjfSession != null && PropertyValidator.isValid(wsjfSession.getWsjfEnabled())
					&& PropertyValidator.isValid(wsjfSession.getwsjfAlmFieldKey())) {
				scope.wsjfAlmEnabled  = true;
				scope.wsjfAlmFieldKey = wsjfSession.getwsjfAlmFieldKey();
			}
			if (wsjfSession != null && Boolean.TRUE.equals(wsjfSession.getWsjfWithMappingEnabled())
					&& wsjfSession.getScoreCard() != null
					&& wsjfSession.getScoreCard().getMappings() != null) {
				for (FieldMapping fm : wsjfSession.getScoreCard().getMappings()) {
					if (fm != null && PropertyValidator.isValid(fm.getMappedToFieldId())) {
						scope.wsjfMappedFieldIds.add(fm.getMappedToFieldId());
					}
				}
				// Enabled only when at least one mapped field id survives, so a scorecard with no
				// usable mappings behaves as off.
				scope.wsjfMappingEnabled = !scope.wsjfMappedFieldIds.isEmpty();
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] WSJF field resolution failed: {}", e.getMessage());
		}

		// Shared-sprint config.
		try {
			Session sess = scope.session;
			if (sess != null && Boolean.TRUE.equals(sess.getJiraSharedSprintFieldEnabled())
					&& sess.getJiraSharedSprintField() != null
					&& PropertyValidator.isValid(sess.getJiraSharedSprintField().getKey())) {
				scope.sharedSprintEnabled = true;
				scope.sharedSprintKey     = sess.getJiraSharedSprintField().getKey();
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] shared-sprint flag resolution failed: {}", e.getMessage());
		}

		// Additional fields, feature-parent flag and date fields.
		try {
			Session sess = scope.session;
			if (sess != null) {
				scope.extraFields = sess.combineAdditionalFields(null, scope.sprintFieldEntity, true, almAccount);
				scope.featureParentEnabled = Boolean.TRUE.equals(sess.getJiraFeatureParentEnabled());
			}
			// Date fields: the configured almAccount field, else a lookup by name.
			scope.dueDateField   = resolveJiraDateField(almAccount.getDueDateField(),   "duedate",   almAccount, tenant);
			scope.startDateField = resolveJiraDateField(almAccount.getStartDateField(), "startDate", almAccount, tenant);
			scope.endDateField   = resolveJiraDateField(almAccount.getEndDateField(),   "endDate",   almAccount, tenant);
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] additional-field/date resolution failed: {}", e.getMessage());
		}

		// Batch-load every AlmConfigurations row of this account so per-item lookups are map hits.
		try {
			List<AlmConfigurations> almConfigs = almConfigurationsRepository.findConfigsByAlmAccount(almAccount);
			if (almConfigs != null) {
				for (AlmConfigurations c : almConfigs) {
					if (c != null && c.getId() != null) {
						scope.almConfigsMap.put(c.getId(), c);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] almConfigs resolution failed: {}", e.getMessage());
		}

		// Team-mapping discriminator fields: the union of all team-mapping jiraFieldMap
		// lists across the account's configurations, merged into extraFields.
		try {
			// extraFields is still null if the session was null or the block above threw. It is
			// replaced by an empty set so the team-mapping fields can still be merged.
			if (scope.extraFields == null) {
				scope.extraFields = new HashSet<>();
			}
			for (AlmConfigurations cfg : scope.almConfigsMap.values()) {
				if (cfg == null || !PropertyValidator.isValid(cfg.getTeamMappings())) continue;
				for (BacklogMapping bm : cfg.getTeamMappings()) {
					if (bm == null || !PropertyValidator.isValid(bm.getJiraFieldMap())) continue;
					for (ItemJiraFieldMap ijf : bm.getJiraFieldMap()) {
						if (ijf != null) scope.extraFields.add(ijf);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] team-mapping discriminator merge failed: {}", e.getMessage());
		}
		LOGGER.debug("[SmartFreshen] board={} customFields: storyPointFieldId={} nextGenSpFieldId={} sprintFieldId={} almConfigs={}",
				board.getId(), scope.storyPointFieldId, scope.nextGenStoryPointFieldId,
				scope.sprintFieldId, scope.almConfigsMap.size());

		// Active scope, selected by the board's state title:
		//   PLANNING ("Draft" / "Planning") — every container whose endDate is not
		//     past (or has no endDate).
		//   TRACKING (anything else) — containers with both a startDate and an
		//     endDate whose endDate is not past.
		long now = System.currentTimeMillis();
		// today is the current instant, not midnight, so an endDate earlier today already counts
		// as past and drops the container.
		Date today = new Date(now);
		String boardStateTitle = null;
		try {
			if (board.getState() != null) boardStateTitle = board.getState().getTitle();
		} catch (Exception ignored) { /* state lazy/null -> treat as non-planning */ }
		// A missing or unreadable state title is treated as TRACKING.
		boolean planningMode = "Draft".equalsIgnoreCase(boardStateTitle)
				|| "Planning".equalsIgnoreCase(boardStateTitle);
		Map<String, String> containerTitleById = new HashMap<>();
		if (board.getContainers() != null) {
			for (Container c : board.getContainers()) {
				if (c == null || c.getId() == null) continue;
				boolean include;
				if (planningMode) {
					if (c.getEndDate() == null) include = true;
					else include = !c.getEndDate().before(today); // endDate >= today
				} else {
					// In TRACKING mode a container missing either date is never in scope.
					if (c.getStartDate() == null || c.getEndDate() == null) include = false;
					else include = !c.getEndDate().before(today);
				}
				if (include) {
					scope.activeContainerIds.add(c.getId());
					scope.activeContainerTitles.add(c.getTitle());
					containerTitleById.put(c.getId(), c.getTitle());
				}
			}
		}
		LOGGER.debug("[SmartFreshen] board={} state=\"{}\" scopeMode={} -> {} container(s) in scope: {}", board.getId(), boardStateTitle, planningMode ? "PLANNING (all non-past sprints)" : "TRACKING (active only)", scope.activeContainerIds.size(), scope.activeContainerTitles);
		// Nothing below is loaded when no container is in scope; the caller then stops with
		// "no-active-sprints".
		if (scope.activeContainerIds.isEmpty()) {
			return scope;
		}

		// Buckets: map each Jira issue type listed on a session bucket to that bucket's type id.
		try {
			Session sess = board.getSession();
			if (sess != null && Boolean.TRUE.equals(sess.getBucketEnabled())
					&& sess.getBuckets() != null) {
				scope.bucketsEnabled = true;
				for (Map.Entry<String, IssueType> e : sess.getBuckets().entrySet()) {
					String bucketTypeId = e.getKey();
					IssueType bucketType = e.getValue();
					if (bucketTypeId == null || bucketType == null || bucketType.getJiraTypes() == null) continue;
					for (String jiraIssueType : bucketType.getJiraTypes()) {
						if (PropertyValidator.isValid(jiraIssueType)) {
							// A Jira issue type listed on several buckets maps to the last bucket
							// iterated.
							scope.bucketTypeIdByJiraIssueType.put(jiraIssueType, bucketTypeId);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] bucket config resolution failed: {}", e.getMessage());
		}
		LOGGER.debug("[SmartFreshen] board={} buckets: enabled={} jiraTypeRoutes={}",
				board.getId(), scope.bucketsEnabled, scope.bucketTypeIdByJiraIssueType);

		// Load this board's SyncMapper rows, indexed by Jira sprint id.
		ResyncParamsVO syncUtils = new ResyncParamsVO();
		syncUtils.sessionBoardId = board.getId();
		syncUtils.session        = board.getSession();
		try {
			customRepositoryImpl.parseSyncMapperBySprintId(syncUtils);
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] board={} parseSyncMapperBySprintId failed: {}", board.getId(), e.getMessage());
		}
		// Re-fetch the session's first AlmConfigurations row; fall back to the embedded one.
		try {
			if (board.getSession().getAlmConfigurations() != null
					&& !board.getSession().getAlmConfigurations().isEmpty()) {
				String cfgId = board.getSession().getAlmConfigurations().get(0).getId();
				AlmConfigurations cfg =
						almConfigurationsRepository.findConfigById(cfgId);
				// The repository copy is preferred; the copy embedded in the session is used only
				// when the lookup returns null.
				syncUtils.almConfigurations = (cfg != null) ? cfg
						: board.getSession().getAlmConfigurations().get(0);
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] board={} almConfigurations resolution for syncUtils failed: {}",
					board.getId(), e.getMessage());
		}

		// Configured custom feature→child link type ids (main feature link mappings
		// and every feature filter's).
		try {
			collectFeatureChildLinkTypeIds(syncUtils.almConfigurations, scope.filterChildLinkTypeIds);
			scope.featureChildLinkTypeIds.addAll(scope.filterChildLinkTypeIds);
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] board={} feature-child link-type gather (config) failed: {}",
					board.getId(), e.getMessage());
		}

		// Feature Parent: uplevel holds a single link mapping of the configured
		// feature-parent link type when enabled, null otherwise.
		try {
			// Reset first, so a disabled feature parent always leaves uplevel null rather than an
			// empty list.
			syncUtils.uplevel = null;
			if (syncUtils.session != null && Boolean.TRUE.equals(syncUtils.session.getJiraFeatureParentEnabled())) {
				syncUtils.uplevel = new ArrayList<>();
				List<JiraIssueLinkType> parentLinkTypes = new ArrayList<>();
				parentLinkTypes.add(new JiraIssueLinkType());
				parentLinkTypes.get(0).putJiraIssueLinkType(syncUtils.session.getJiraFeatureParentLinkType(), false);
				syncUtils.uplevel.add(new BacklogMappingLinks(parentLinkTypes, null));
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] board={} feature-parent uplevel init failed: {}", board.getId(), e.getMessage());
		}

		scope.syncUtils = syncUtils;

		// Keep only syncMapper rows whose Container is in the active set.
		if (syncUtils.syncMapper != null) {
			for (ItemSyncMapper m : syncUtils.syncMapper) {
				if (m == null || m.getContainer() == null || m.getSprint() == null) continue;
				String containerId = m.getContainer().getId();
				String jiraSprintId = m.getSprint().getJiraId();
				if (containerId == null || jiraSprintId == null) continue;
				// Rows for containers outside the active set are dropped. A Jira sprint mapped to
				// several active containers keeps the last container in both lookup maps, while
				// activeJiraSprintIds holds it once.
				if (!scope.activeContainerIds.contains(containerId)) continue;
				scope.activeJiraSprintIds.add(jiraSprintId);
				scope.kendisSprintTitleByJiraId.put(jiraSprintId, containerTitleById.get(containerId));
				scope.kendisContainerIdByJiraSprintId.put(jiraSprintId, containerId);
			}
		}
		LOGGER.debug("[SmartFreshen] board={} resolved {} Jira sprint id(s) from SyncMapper: {} (kendisSprintTitleByJiraId={})",
				board.getId(), scope.activeJiraSprintIds.size(), scope.activeJiraSprintIds, scope.kendisSprintTitleByJiraId);
		if (scope.activeJiraSprintIds.isEmpty()) {
			return scope;
		}

		// ----- TeamContainers of the active containers restrict the item query -----
		List<Object> activeContainerObjectIds = new ArrayList<>();
		for (String id : scope.activeContainerIds) {
			if (id == null) continue;
			// Container ids that are not valid ObjectId hex stay strings, so $in can match either
			// stored form.
			try { activeContainerObjectIds.add(new ObjectId(id)); }
			catch (IllegalArgumentException ex) { activeContainerObjectIds.add(id); }
		}
		Query tcQuery = new Query();
		tcQuery.addCriteria(Criteria.where("tenant").is(tenant));
		// `container` is a single DBRef, so its id path is `container.$id`.
		tcQuery.addCriteria(Criteria.where("container.$id").in(activeContainerObjectIds));
		tcQuery.fields().include("_id");
		List<TeamContainer> tcs = mongoTemplate.find(tcQuery, TeamContainer.class);
		List<ObjectId> activeTeamContainerIds = new ArrayList<>();
		for (TeamContainer tc : tcs) {
			if (tc == null || tc.getId() == null) continue;
			// DBRef $id values are stored as ObjectIds.
			activeTeamContainerIds.add(new ObjectId(tc.getId()));
		}
		LOGGER.debug("[SmartFreshen] board={} resolved {} TeamContainer rows for {} active container(s)",
				board.getId(), activeTeamContainerIds.size(), activeContainerObjectIds.size());
		// With no active TeamContainer, no item is loaded. knownByJiraId stays empty, and every
		// issue the light query returns is then classified as missing.
		if (activeTeamContainerIds.isEmpty()) {
			return scope;
		}

		Query q = new Query();
		q.addCriteria(Criteria.where("tenant").is(tenant));
		q.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(board.getId())));
		q.addCriteria(Criteria.where("archive").is(false));
		q.addCriteria(Criteria.where("rowStatus").is(0));
		q.addCriteria(new Criteria().orOperator(
				// Cards placed in an active team container.
				Criteria.where("teamContainers.$id").in(activeTeamContainerIds),
				// Items without any team container (e.g. bucket items).
				Criteria.where("teamContainers.$id").exists(false)
		));

		// Lite projection — only the fields the classifier reads.
		BasicDBObject liteFields = new BasicDBObject();
		liteFields.put("_id", 1);
		liteFields.put("jiraId", 1);
		liteFields.put("jiraKey", 1);
		liteFields.put("lastSyncDate", 1);
		// tenant is re-checked per row below.
		liteFields.put("tenant", 1);
		// `type` and `linkTypes` identify FEATURE items and their custom child link types.
		liteFields.put("type", 1);
		liteFields.put("linkTypes", 1);
		// Query the raw collection with the projection.
		DBCollection itemCollection = mongoTemplate.getCollection("item");
		DBCursor cursor = itemCollection.find(q.getQueryObject(), liteFields);

		int rowCount = 0;
		try {
			while (cursor.hasNext()) {
				DBObject d = cursor.next();
				rowCount++;
				Object jiraIdRaw = d.get("jiraId");
				// jiraId may be stored as a number or a string; String.valueOf makes it comparable
				// with the string ids Jira returns. Rows without a jiraId never enter the maps.
				String jiraId = (jiraIdRaw != null) ? String.valueOf(jiraIdRaw) : null;
				if (!PropertyValidator.isValid(jiraId)) continue;
				if (!tenant.equals(d.get("tenant"))) continue;
				ItemLite lite = new ItemLite();
				lite.id       = String.valueOf(d.get("_id"));
				lite.jiraId   = jiraId;
				lite.jiraKey  = d.get("jiraKey") != null ? String.valueOf(d.get("jiraKey")) : null;
				lite.lastSyncDate = (d.get("lastSyncDate") instanceof Date)
						? (Date) d.get("lastSyncDate") : null;
				// If two rows share a jiraId, the later row wins in both maps.
				scope.knownByJiraId.put(jiraId, lite);
				if (PropertyValidator.isValid(lite.jiraKey)) {
					scope.knownByJiraKey.put(lite.jiraKey, lite);
				}
				// Record FEATURE keys on the board and their custom child link-type ids.
				try {
					if (Item.FEATURE.equals(d.get("type"))) {
						if (PropertyValidator.isValid(lite.jiraKey)) scope.featureKeysOnBoard.add(lite.jiraKey);
						if (d.get("linkTypes") instanceof List) {
							Set<String> perFeat = null;
							for (Object lt : (List<?>) d.get("linkTypes")) {
								if (!(lt instanceof DBObject)) continue;
								Object id = ((DBObject) lt).get("jiraId");
								// A link-type entry may carry its id under jiraId or id; jiraId
								// wins when both are present.
								if (id == null) id = ((DBObject) lt).get("id");
								if (id != null && isCustomIssueLinkTypeId(String.valueOf(id))) {
									scope.featureChildLinkTypeIds.add(String.valueOf(id));
									if (PropertyValidator.isValid(lite.jiraKey)) {
										if (perFeat == null) perFeat = new HashSet<>();
										perFeat.add(String.valueOf(id));
									}
								}
							}
							if (perFeat != null) scope.perFeatureChildLinkTypeIds.put(lite.jiraKey, perFeat);
						}
					}
				} catch (Exception ignore) { /* linkTypes absent/odd — skip */ }
			}
		} finally {
			// Closed in finally, so the cursor is released even if a row throws.
			cursor.close();
		}
		if (!scope.featureChildLinkTypeIds.isEmpty()) {
			LOGGER.debug("[SmartFreshen] board={} feature->child custom link type ids: {}",
					board.getId(), scope.featureChildLinkTypeIds);
		}
		LOGGER.debug("[SmartFreshen] board={} item query returned {} rows", board.getId(), rowCount);
		return scope;
	}

	// ------------------------------------------------------------------
	// Phase 1: light sprint-scoped JQL, minimal fields
	// ------------------------------------------------------------------

	List<JiraIssue2> runLightSprintSearch(Scope scope, AlmAccount almAccount, Date since) {
		// Builds "sprint in (...)" over the active Jira sprint ids and, on a delta pass, adds an
		// updated-since filter. Only the updated field is requested, which is all
		// classifyLightResponse reads.
		StringBuilder sprintIn = new StringBuilder();
		boolean first = true;
		for (String sid : scope.activeJiraSprintIds) {
			// Only numeric sprint ids may appear unquoted in the JQL.
			try { Long.parseLong(sid); } catch (Exception nfe) {
				LOGGER.warn("[SmartFreshen] dropping non-numeric jira sprint id \"{}\" from JQL scope", sid);
				continue;
			}
			if (!first) sprintIn.append(",");
			sprintIn.append(sid);
			first = false;
		}
		// Thrown outside any Jira call, so freshenBoard reports it as "error" rather than
		// "alm-error" and stamps lastAttemptAt.
		if (sprintIn.length() == 0) {
			// Refuse to run an unscoped query.
			throw new IllegalStateException("no valid (numeric) jira sprint ids in scope — check SyncMapper data");
		}
		StringBuilder jqlBuilder = new StringBuilder("sprint in (").append(sprintIn).append(")");
		if (since != null) {
			// 2-minute overlap so items updated just before the watermark are still picked up.
			long minutes = ((System.currentTimeMillis() - since.getTime()) / 60000L) + 2;
			jqlBuilder.append(" AND updated >= \"-").append(minutes).append("m\"");
		}
		String jql = jqlBuilder.toString();

		boolean isCloud = almAccount.cloud();
		LOGGER.debug("[SmartFreshen] light JQL ({}, mode={}): {}",
				isCloud ? "cloud" : "server", since == null ? "full-reconcile" : "delta", jql);

		return runJqlPaged(jql, Arrays.asList("updated"), almAccount, isCloud, "light");
	}

	// ------------------------------------------------------------------
	// Phase 2: full-detail fetch for candidate keys only
	// ------------------------------------------------------------------

	List<JiraIssue2> runFullFetch(List<String> heavyKeys, Scope scope, AlmAccount almAccount,
								  String boardId, List<String> deletedOrInvalidKeys) {
		// heavyKeys is the whole heavy set, not only out-of-sync keys. An empty list is
		// returned when no key survives validation.
		if (heavyKeys == null || heavyKeys.isEmpty()) {
			return Collections.emptyList();
		}
		// Only keys of Jira's issue-key shape are spliced into the JQL.
		List<String> validKeys = new ArrayList<>();
		for (String k : heavyKeys) {
			if (k != null && ISSUE_KEY_PATTERN.matcher(k).matches()) {
				validKeys.add(k);
			} else {
				LOGGER.warn("[SmartFreshen] dropping malformed issue key \"{}\" from heavy fetch", k);
			}
		}
		if (validKeys.isEmpty()) return Collections.emptyList();
		List<String> fieldList = new ArrayList<>();
		fieldList.add("summary");
		fieldList.add("status");
		fieldList.add("updated");
		fieldList.add("project");      // projectKey for status-mapping lookup
		fieldList.add("issuetype");    // issueTypeId for status-mapping lookup + bucket routing
		fieldList.add("parent");       // native parent key
		// issuelinks: feature-parent resolution and custom child links.
		if (scope.featureParentEnabled || !scope.featureChildLinkTypeIds.isEmpty()) {
			// isProtectedCustomChild and resolveCustomLinkParentForImport read issuelinks whenever
			// featureChildLinkTypeIds is non-empty, so it must be requested then.
			fieldList.add("issuelinks");
		}
		if (scope.storyPointFieldId != null)        fieldList.add(scope.storyPointFieldId);
		if (scope.nextGenStoryPointFieldId != null) fieldList.add(scope.nextGenStoryPointFieldId);
		if (scope.sprintFieldId != null)            fieldList.add(scope.sprintFieldId);
		if (scope.epicLinkFieldId != null)          fieldList.add(scope.epicLinkFieldId);
		if (scope.wsjfAlmEnabled && scope.wsjfAlmFieldKey != null) {
			fieldList.add(scope.wsjfAlmFieldKey);
		}
		if (scope.wsjfMappingEnabled) {
			fieldList.addAll(scope.wsjfMappedFieldIds);
		}
		if (scope.extraFields != null) {
			for (ItemJiraFieldMap f : scope.extraFields) {
				if (f != null && PropertyValidator.isValid(f.getKey())) {
					fieldList.add(f.getKey());
				}
			}
		}
		if (scope.dueDateField   != null && scope.dueDateField.getJiraId()   != null) fieldList.add(scope.dueDateField.getJiraId());
		if (scope.startDateField != null && scope.startDateField.getJiraId() != null) fieldList.add(scope.startDateField.getJiraId());
		if (scope.endDateField   != null && scope.endDateField.getJiraId()   != null) fieldList.add(scope.endDateField.getJiraId());
		if (scope.sharedSprintEnabled && PropertyValidator.isValid(scope.sharedSprintKey)) {
			fieldList.add(scope.sharedSprintKey);
		}

		boolean isCloud = almAccount.cloud();
		// Chunked fetch: each chunk is its own JQL request of at most
		// HEAVY_FETCH_CHUNK_SIZE keys.
		List<JiraIssue2> all = new ArrayList<>();
		// Example: 250 keys produce requests for keys 0–99, 100–199 and 200–249.
		for (int from = 0; from < validKeys.size(); from += HEAVY_FETCH_CHUNK_SIZE) {
			int to = Math.min(from + HEAVY_FETCH_CHUNK_SIZE, validKeys.size());
			fetchKeysChunk(validKeys.subList(from, to), fieldList, scope, almAccount,
					isCloud, boardId, deletedOrInvalidKeys, all);
		}
		return all;
	}

	/**
	 * Sends one heavy-fetch JQL request for {@code chunk} and appends the issues
	 * to {@code sink}. On a 400 the chunk is bisected; a single key that still
	 * fails is audited as deleted/invalid and recorded in {@code deletedOrInvalidKeys}.
	 * Other errors propagate to the caller.
	 */
	private void fetchKeysChunk(List<String> chunk, List<String> fieldList, Scope scope,
								AlmAccount almAccount, boolean isCloud, String boardId,
								List<String> deletedOrInvalidKeys, List<JiraIssue2> sink) {
		if (chunk == null || chunk.isEmpty()) return;
		StringBuilder keyIn = new StringBuilder();
		boolean first = true;
		for (String k : chunk) {
			if (!first) keyIn.append(",");
			keyIn.append(k);
			first = false;
		}
		String jql = "key in (" + keyIn + ")";
		LOGGER.debug("[SmartFreshen] heavy JQL ({}): {}", isCloud ? "cloud" : "server", jql);
		try {
			sink.addAll(runJqlPaged(jql, fieldList, almAccount, isCloud, "heavy"));
		} catch (BradevanJiraException ve) {
			// A null code or any non-400 error fails the whole pass; only a 400 is treated as a
			// bad key.
			if (ve.getCode() == null || ve.getCode() != 400) {
				throw ve;
			}
			// 400 on a chunk — bisect to isolate the bad key(s).
			if (chunk.size() == 1) {
				// A lone rejected key is audited and recorded, but its item is left unchanged on
				// the board.
				String key = chunk.get(0);
				ItemLite known = scope.knownByJiraKey.get(key);
				LOGGER.warn("[SmartFreshen] heavy fetch: key {} rejected by Jira (400) — treating as deleted/invalid and continuing", key);
				FreshenAuditLogger.logOrphan(scope.companyPrefix, boardId,
						known != null ? known.id : null, key, "deleted-in-jira-or-invalid-key");
				deletedOrInvalidKeys.add(key);
				return;
			}
			// Both halves are sub-list views of the caller's list, which is not modified during
			// recursion. One bad key among 100 costs about two requests per halving until it
			// stands alone.
			int mid = chunk.size() / 2;
			fetchKeysChunk(chunk.subList(0, mid), fieldList, scope, almAccount, isCloud, boardId, deletedOrInvalidKeys, sink);
			fetchKeysChunk(chunk.subList(mid, chunk.size()), fieldList, scope, almAccount, isCloud, boardId, deletedOrInvalidKeys, sink);
		}
	}

	// ------------------------------------------------------------------
	// Shared paged JQL runner (throws on Jira error)
	// ------------------------------------------------------------------

	private List<JiraIssue2> runJqlPaged(String jql, List<String> fields, AlmAccount almAccount,
										 boolean isCloud, String tag) {
		// Runs the JQL page by page and returns deduplicated issues; both the light and heavy
		// queries use it. It stops on an empty page, on the last page, or once 500 or more results
		// are collected. That check runs after each whole page, so a result list can reach up to
		// 599 issues.
		List<JiraIssue2> results = new ArrayList<>();
		Set<String> seenIssueIds = new HashSet<>();
		String nextPageToken = null;
		int startAt = 0;
		int pageNum = 0;
		while (true) {
			pageNum++;
			JSONObject body = new JSONObject();
			body.put("jql", jql);
			body.put("maxResults", PAGE_SIZE);
			body.put("fieldsByKeys", true);
			body.put("fields", fields.toArray(new String[0]));
			if (nextPageToken != null) body.put("nextPageToken", nextPageToken);

			String endPoint = JiraUtils.decideSearchAPI(
					"/rest/api/3/search/jql", isCloud, body, startAt);

			String responseData = importUtil.retrieveJiraResponse(endPoint, almAccount, body.toString());
			// An empty or unparsable body becomes a 502 BradevanJiraException. The pass then ends
			// as "alm-error", and in the heavy fetch it is not bisected.
			if (!PropertyValidator.isValid(responseData)) {
				throw new BradevanJiraException(502,
						"[SmartFreshen] " + tag + " JQL returned an empty response");
			}

			JiraSearch2 page;
			try {
				page = new Gson().fromJson(responseData, JiraSearch2.class);
			} catch (Exception parseEx) {
				throw new BradevanJiraException(502,
						"[SmartFreshen] " + tag + " JQL: cannot parse Jira response: " + parseEx.getMessage());
			}
			if (page == null || page.getIssues() == null || page.getIssues().isEmpty()) break;

			LOGGER.debug("[SmartFreshen] {} page#{} returned {} issues (nextPageToken={})",
					tag, pageNum, page.getIssues().size(), page.getNextPageToken());
			// Dedupe by issue id so no issue is processed twice in a pass.
			for (JiraIssue2 issue : page.getIssues()) {
				if (issue == null) continue;
				String issueId = issue.getId();
				// Issues without an id bypass the dedupe and are always added.
				if (PropertyValidator.isValid(issueId) && !seenIssueIds.add(issueId)) continue;
				results.add(issue);
			}

			nextPageToken = page.getNextPageToken();
			// startAt advances by the raw page size, before dedupe, so Server/DC offsets stay
			// aligned with Jira's paging.
			startAt += page.getIssues().size();
			// Cloud pages by token; Server/DC by startAt, judged on the raw batch size.
			boolean more = isCloud
					? PropertyValidator.isValid(nextPageToken)
					: page.getIssues().size() >= PAGE_SIZE;
			if (!more) break;
			if (results.size() >= MAX_CHANGES_PER_PASS) break;
		}
		return results;
	}

	// ------------------------------------------------------------------
	// Phase 3: classify light response, decide which keys need full fetch
	// ------------------------------------------------------------------

	static final class LightClassification {
		final List<String>               outOfSyncKeys   = new ArrayList<>();
		final Map<String, List<String>>  missingPerSprint = new LinkedHashMap<>(); // sprint titles → [keys]
		/** jiraIds of known Kendis items that Jira did not return in the light query. */
		final List<String>               kendisOnlyJiraIds = new ArrayList<>();
	}

	LightClassification classifyLightResponse(List<JiraIssue2> lightIssues, Scope scope) {
		LightClassification c = new LightClassification();
		Set<String> seenJiraIds = new HashSet<>();
		// All missing keys share one entry titled with every active container title, for example
		// "Sprint 1 / Sprint 2". missingPerSprint therefore has at most one entry.
		String missingBucketTitle = scope.activeContainerTitles.isEmpty()
				? "active-sprint" : String.join(" / ", scope.activeContainerTitles);
		for (JiraIssue2 issue : lightIssues) {
			if (issue == null) continue;
			String jiraId = issue.getId();
			if (!PropertyValidator.isValid(jiraId)) continue;
			seenJiraIds.add(jiraId);
			ItemLite known = scope.knownByJiraId.get(jiraId);
			if (known == null) {
				String key = issue.getKey();
				if (PropertyValidator.isValid(key)) {
					c.missingPerSprint.computeIfAbsent(missingBucketTitle, k -> new ArrayList<>()).add(key);
				}
				continue;
			}
			// "Out of sync" = Jira says this item was updated after our last sync, or
			// we have no last-sync date recorded for it at all.
			Date jiraUpdated = readDateField(issue, "updated");
			// Without a parsable updated timestamp the item is not treated as out of sync.
			if (jiraUpdated == null) continue;
			// after is strict, so equal timestamps count as in sync; a null lastSyncDate always
			// counts as out of sync.
			if (known.lastSyncDate != null && !jiraUpdated.after(known.lastSyncDate)) continue;
			if (!PropertyValidator.isValid(known.jiraKey)) continue;
			c.outOfSyncKeys.add(known.jiraKey);
		}
		// Every known item whose jiraId did not appear is listed, whichever container it sits in.
		// freshenBoard discards this list on delta passes.
		for (ItemLite known : scope.knownByJiraId.values()) {
			if (!seenJiraIds.contains(known.jiraId)) {
				c.kendisOnlyJiraIds.add(known.jiraId);
			}
		}
		return c;
	}

	// ------------------------------------------------------------------
	// Phase 4: apply classification to heavy data
	// ------------------------------------------------------------------

	static final class ApplyResult {
		final List<String> updatedItemIds = new ArrayList<>();
		final List<Item>   updatedItems   = new ArrayList<>();   // for delta push
		final List<AppliedChange> appliedChanges = new ArrayList<>();
		int ignored = 0;
		// Imported missing items: ids for the counter, Items for the delta push.
		final List<String> importedItemIds = new ArrayList<>();
		final List<Item>   importedItems   = new ArrayList<>();
		int missingNotImportedCount = 0;
	}

	static final class AppliedChange {
		final String itemId;
		final String jiraKey;
		final String changeSummary;
		AppliedChange(String itemId, String jiraKey, String changeSummary) {
			this.itemId = itemId; this.jiraKey = jiraKey; this.changeSummary = changeSummary;
		}
	}

	/**
	 * Applies heavy-fetch results. Unknown issues go to importMissingIssue; known ones are diffed
	 * against the stored item and saved once with every change. Each issue has its own try, so one
	 * failure does not stop the rest.
	 */
	ApplyResult classifyAndApply(List<JiraIssue2> issues, Scope scope, SessionBoard board, String tenant) {
		ApplyResult result = new ApplyResult();
		// Original parentId -> vacated teamContainerId for user stories that moved away
		// from their parent; reconciled with removeEmptyCards after the loop.
		final Map<String, String> emptyCardVacatedTcByParent = new HashMap<>();
		String sessionId = null;
		try { if (board.getSession() != null) sessionId = board.getSession().getId(); }
		catch (Exception ignored) { /* status lookup just won't match */ }

		for (JiraIssue2 issue : issues) {
			if (issue == null) continue;
			String jiraId = issue.getId();
			if (!PropertyValidator.isValid(jiraId)) { result.ignored++; continue; }
			ItemLite known = scope.knownByJiraId.get(jiraId);
			if (known == null) {
				// Imported issues are never diffed and are counted apart from updates.
				importMissingIssue(issue, scope, board, tenant, result);
				continue;
			}
			String newSummary  = readStringField(issue, "summary");
			String newStatusName = readStatusName(issue);
			Date   newUpdated  = readDateField(issue, "updated");
			Double newStoryPoints = readStoryPoints(issue, scope);
			String newSprintIdFromJira = readActiveSprintId(issue, scope);
			String newParentJiraKey    = readParentJiraKey(issue, scope);

			Item item;
			try { item = itemRepository.findById(known.id); }
			catch (Exception e) {
				LOGGER.warn("[SmartFreshen] failed to load item {} ({}): {}", known.id, known.jiraKey, e.getMessage());
				continue;
			}
			// The item is reloaded by id and tenant-checked again; a missing or foreign item is
			// skipped without counting as ignored.
			if (item == null || !tenant.equals(item.getTenant())) {
				LOGGER.warn("[SmartFreshen] item {} ({}) not found or tenant mismatch, skipping",
						known.id, known.jiraKey);
				continue;
			}
			// Snapshot the original parent and primary team container before any
			// parent-changing branch below, for the empty-card cleanup.
			final String origParentId = (item.getParent() != null) ? item.getParent().getId() : null;
			final String origPrimaryTcId = primaryTeamContainerId(item);

			boolean customLinkReparented = false;
			String  customLinkOldParentLabel = null;
			// No native parent: attach to an on-board feature that claims this item via a custom child link.
			if (!PropertyValidator.isValid(newParentJiraKey) && !scope.featureChildLinkTypeIds.isEmpty()) {
				// Runs only when Jira has no native parent. The resolved feature replaces the
				// parent in memory before the change flags below are computed, so those flags see
				// the new parent.
				Item resolvedFeature = resolveCustomLinkParentForImport(issue, scope, tenant);
				if (resolvedFeature != null
						&& (origParentId == null || !origParentId.equals(resolvedFeature.getId()))) {
					customLinkOldParentLabel = item.getParent() == null ? "null"
							: PropertyValidator.isValid(item.getParent().getJiraKey())
							? item.getParent().getJiraKey() : "kendis:" + origParentId;
					item.setParent(resolvedFeature);
					customLinkReparented = true;
					LOGGER.debug("[SmartFreshen] {} ({}) custom-link reparent: {} -> {}",
							known.id, known.jiraKey, customLinkOldParentLabel, resolvedFeature.getJiraKey());
				}
			}

			boolean titleChanged    = PropertyValidator.isValid(newSummary)
					&& !newSummary.equals(item.getTitle());
			boolean statusChanged   = PropertyValidator.isValid(newStatusName)
					&& (item.getStatus() == null || !newStatusName.equals(item.getStatus().getTitle()));
			Double currentSp = item.getStoryPoints();
			// Story points within 0.0001 count as equal, for example 3.00001 and 3.
			boolean spChanged       = newStoryPoints != null
					&& (currentSp == null || Math.abs(currentSp - newStoryPoints) > 0.0001);
			// Update lastSyncDate whenever Jira's `updated` is newer, even if nothing else
			// changed, so the item leaves the out-of-sync set.
			boolean syncDateChanged = newUpdated != null
					&& (item.getLastSyncDate() == null || newUpdated.after(item.getLastSyncDate()));
			String  sprintBefore  = currentSprintIdOnItem(item);

			// Team of the item's current TC; otherwise the parent's team for the Jira sprint.
			String currentTeamId = currentTeamIdOnItem(item);
			// Falls back to the team of the parent's first TeamContainer that has a SyncMapper row
			// for the Jira sprint.
			if (currentTeamId == null) currentTeamId = pickTeamFromParent(item, newSprintIdFromJira, scope);

			// Resolve the target (team, container) from the SyncMapper rows of the Jira sprint:
			// prefer the row of the item's current team, else the first row — except on a
			// shared-sprint board with several rows, where the move is skipped.
			String targetKendisContainerId = null;
			String targetTeamId            = null;
			boolean parentCoversTarget = false;
			boolean sprintMappingKnown = false;
			if (scope.sprintFieldId != null && PropertyValidator.isValid(newSprintIdFromJira)
					&& scope.syncUtils != null && scope.syncUtils.syncMappersBySprintId != null) {
				List<Integer> idxs = scope.syncUtils.syncMappersBySprintId.get(newSprintIdFromJira);
				if (idxs != null && !idxs.isEmpty()) {
					sprintMappingKnown = true;
					ItemSyncMapper sameTeam = null;
					ItemSyncMapper anyRow   = null;
					for (Integer idx : idxs) {
						ItemSyncMapper m = scope.syncUtils.syncMapper.get(idx);
						if (m == null || m.getContainer() == null || m.getTeam() == null) continue;
						if (anyRow == null) anyRow = m;
						if (currentTeamId != null && currentTeamId.equals(m.getTeam().getId())) {
							sameTeam = m;
							break;
						}
					}
					// On a shared-sprint board with several rows for the sprint, the first row is
					// not assumed. Without a same-team row no move happens and the skip is
					// audited.
					if (scope.sharedSprintEnabled && sameTeam == null && idxs.size() > 1) {
						FreshenAuditLogger.logOrphan(scope.companyPrefix, board.getId(),
								known.id, known.jiraKey,
								"shared-sprint-direct-move-skipped:no-same-team-row");
						anyRow = null;
					}
					ItemSyncMapper chosen = sameTeam != null ? sameTeam : anyRow;
					if (chosen != null) {
						targetKendisContainerId = chosen.getContainer().getId();
						targetTeamId            = chosen.getTeam().getId();
						if (sameTeam == null && currentTeamId != null && !currentTeamId.equals(targetTeamId)) {
							LOGGER.debug("[SmartFreshen] {} ({}) cross-team move: team {} -> {}",
									known.id, known.jiraKey, currentTeamId, targetTeamId);
						}
					}
				}
			}
			if (targetKendisContainerId != null && targetTeamId != null && item.getParent() != null
					&& item.getParent().getTeamContainers() != null) {
				for (TeamContainer ptc : item.getParent().getTeamContainers()) {
					if (ptc == null || ptc.getContainer() == null || ptc.getTeam() == null) continue;
					if (targetKendisContainerId.equals(ptc.getContainer().getId())
							&& targetTeamId.equals(ptc.getTeam().getId())) {
						parentCoversTarget = true;
						break;
					}
				}
			}
			// Compared only against the container of the item's first TeamContainer.
			boolean sprintMembershipChangeCandidate = sprintMappingKnown && targetKendisContainerId != null
					&& targetTeamId != null && !targetKendisContainerId.equals(sprintBefore);

			// Native parent change, only when the new parent is on this board.
			String currentParentJiraKey = item.getParent() != null ? item.getParent().getJiraKey() : null;
			// A new parent that is not on this board is not applied here; the bucket route or
			// Resync handles it.
			boolean parentChangeCandidate = PropertyValidator.isValid(newParentJiraKey)
					&& !newParentJiraKey.equals(currentParentJiraKey)
					&& scope.knownByJiraKey.containsKey(newParentJiraKey);

			// Parent repair: the parent has no TC for the child's (team, container).
			boolean parentTcRepairCandidate = false;
			// Checked only when no parent change is pending and the child's first TeamContainer
			// has both a team and a container.
			if (!parentChangeCandidate && item.getParent() != null) {
				String childTeam      = currentTeamIdOnItem(item);
				String childContainer = currentSprintIdOnItem(item);
				if (childTeam != null && childContainer != null) {
					boolean covered = false;
					try {
						if (item.getParent().getTeamContainers() != null) {
							for (TeamContainer ptc : item.getParent().getTeamContainers()) {
								if (ptc == null || ptc.getTeam() == null || ptc.getContainer() == null) continue;
								if (childTeam.equals(ptc.getTeam().getId())
										&& childContainer.equals(ptc.getContainer().getId())) {
									covered = true;
									break;
								}
							}
						}
					} catch (Exception ignored) { /* lazy/null — treat as not covered */ }
					parentTcRepairCandidate = !covered;
				}
			}

			// ----- Bucket assignment (bucket mode only). -----
			// If the issue type maps to a bucket and the Jira parent is not on this
			// board, the item's parent becomes the bucket Item of that type.
			String jiraIssueTypeId = issue.issueTypeId();
			boolean newParentOnBoard = PropertyValidator.isValid(newParentJiraKey)
					&& scope.knownByJiraKey.containsKey(newParentJiraKey);
			// A bucket target exists only in bucket mode, for a mapped issue type, and when Jira's
			// parent is absent or not on this board.
			String targetBucketTypeId = (scope.bucketsEnabled && !newParentOnBoard
					&& PropertyValidator.isValid(jiraIssueTypeId))
					? scope.bucketTypeIdByJiraIssueType.get(jiraIssueTypeId) : null;
			Item targetBucketItem = (targetBucketTypeId != null)
					? findBucketItemForType(board, tenant, scope, targetBucketTypeId) : null;
			String currentParentId = item.getParent() != null ? item.getParent().getId() : null;
			// An item still linked to its feature through a custom child link is not bucketed.
			boolean protectedCustomChild = targetBucketItem != null
					&& isProtectedCustomChild(item, issue, scope);
			if (protectedCustomChild) {
				LOGGER.debug("[SmartFreshen] {} ({}) bucket-assign SKIPPED — still linked to feature {} via custom child link",
						known.id, known.jiraKey, item.getParent() != null ? item.getParent().getJiraKey() : "?");
			}
			boolean bucketAssignCandidate = targetBucketItem != null
					&& (currentParentId == null || !currentParentId.equals(targetBucketItem.getId()))
					&& !protectedCustomChild;
			if (!PropertyValidator.isValid(newParentJiraKey) && currentParentId != null
					&& !bucketAssignCandidate) {
				LOGGER.debug("[SmartFreshen] {} ({}) parent removed in Jira but bucket assign skipped: bucketsEnabled={} jiraIssueTypeId={} targetBucketTypeId={} bucketItemFound={} currentParentId={}",
						known.id, known.jiraKey, scope.bucketsEnabled, jiraIssueTypeId,
						targetBucketTypeId, targetBucketItem != null, currentParentId);
			}

			// Orphan: Jira removed the parent and no action can re-home the item.
			// Audited only; the item is not mutated for it.
			boolean orphanedNoBucket = !PropertyValidator.isValid(newParentJiraKey) && currentParentId != null
					&& !parentChangeCandidate && !bucketAssignCandidate && !protectedCustomChild;
			if (orphanedNoBucket) {
				String reason = "parent removed in Jira; bucketsEnabled=" + scope.bucketsEnabled + " routeFound="
						+ (targetBucketTypeId != null) + " bucketItemFound=" + (targetBucketItem != null);
				LOGGER.debug("[SmartFreshen] {} ({}) orphan detected (no mutation): {}",
						known.id, known.jiraKey, reason);
				FreshenAuditLogger.logOrphan(scope.companyPrefix, board.getId(), known.id, known.jiraKey, reason);
			}

			// With every candidate flag false there is nothing to apply, so the item is counted as
			// ignored and not saved.
			if (!titleChanged && !statusChanged && !spChanged && !sprintMembershipChangeCandidate
					&& !parentChangeCandidate && !bucketAssignCandidate && !parentTcRepairCandidate
					&& !syncDateChanged && !customLinkReparented) {
				result.ignored++;
				continue;
			}

			try {
				List<String> diffs = new ArrayList<>();
				if (customLinkReparented) {
					diffs.add("custom-link-parent: " + customLinkOldParentLabel + " -> "
							+ (item.getParent() != null ? item.getParent().getJiraKey() : "?"));
					if (Item.Type.UserStory.name().equals(item.getType()) && origParentId != null && origPrimaryTcId != null) {
						emptyCardVacatedTcByParent.put(origParentId, origPrimaryTcId);
					}
				}
				if (titleChanged) {
					diffs.add("title: \"" + item.getTitle() + "\" -> \"" + newSummary + "\"");
					item.setTitle(newSummary);
				}
				if (statusChanged) {
					// Kendis Status row by project, item type, issue type, status id, tenant and session.
					String issueTypeId = issue.issueTypeId();
					String projectKey  = issue.projectKey();
					String statusId    = issue.statusId();
					// The lookup runs only when status id, project key, issue type id and session
					// id are all present; otherwise the status is audited as not mapped.
					Status status = null;
					if (PropertyValidator.isValid(statusId) && PropertyValidator.isValid(projectKey)
							&& PropertyValidator.isValid(issueTypeId) && PropertyValidator.isValid(sessionId)) {
						status = statusRepository.findByJiraProjKeyAndItemTypeAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndSessionId(
								projectKey, item.getType(), issueTypeId, statusId, tenant, false, sessionId);
					}
					if (status != null) {
						String oldStatusTitle = item.getStatus() == null ? "null" : item.getStatus().getTitle();
						diffs.add("status: \"" + oldStatusTitle + "\" -> \"" + newStatusName + "\"");
						item.setStatus(status);
					} else {
						// No mapped Kendis status — not applied, audited instead.
						LOGGER.debug("[SmartFreshen] {} ({}) status \"{}\" not mapped in Kendis (projectKey={}, issueTypeId={}, statusId={}, sessionId={}) — leave to Resync",
								known.id, known.jiraKey, newStatusName, projectKey, issueTypeId, statusId, sessionId);
						FreshenAuditLogger.logOrphan(scope.companyPrefix, board.getId(),
								known.id, known.jiraKey, "status-not-mapped:" + newStatusName);
						// The item can still be saved for its other changes while also being
						// counted here as ignored.
						result.ignored++;
					}
				}
				if (spChanged) {
					// Stored at 2dp precision.
					Double rounded = StringUtils.round(newStoryPoints, 2);
					diffs.add("storyPoints: " + currentSp + " -> " + rounded);
					item.setStoryPoints(rounded);
				}
				applyWsjfScore(item, issue, scope, diffs);
				applyWsjfMappedFields(item, issue, scope, diffs);
				// Captured before the appliers below change the item, so sharedSprintChanged
				// compares the stored value with Jira's.
				Object sharedSprintBefore = (scope.sharedSprintEnabled && scope.sharedSprintKey != null
						&& item.getJiraFieldByKey() != null) ? item.getJiraFieldByKey().get(scope.sharedSprintKey) : null;
				applyJiraAdditionalFields(item, issue, scope, diffs);
				applyJiraDates(item, issue, scope, diffs);
				applyJiraFeatureParent(item, issue, scope, diffs);
				// Shared-sprint boards: user stories under a parent are placed through
				// addjustChildTC instead of the direct sprint move.
				boolean sharedSprintChanged = scope.sharedSprintEnabled && scope.sharedSprintKey != null
						&& !Objects.equals(
								normalizeFieldForCompare(sharedSprintBefore),
								normalizeFieldForCompare(issue.getFields().get(scope.sharedSprintKey)));
				boolean placedSharedSprintStory = scope.sharedSprintEnabled
						&& Item.Type.UserStory.name().equals(item.getType()) && item.getParent() != null
						&& item.getTeamContainers() != null && !item.getTeamContainers().isEmpty();
				// Shared-sprint placement takes precedence over the direct move. Items that are
				// not user stories with a parent take the direct move when one is pending.
				boolean sharedSprintPlace = scope.sharedSprintEnabled
						&& Item.Type.UserStory.name().equals(item.getType()) && item.getParent() != null
						&& (sprintMembershipChangeCandidate || sharedSprintChanged || placedSharedSprintStory);
				if (sharedSprintPlace) {
					applySharedSprintPlacement(item, issue, scope, diffs);
				} else if (sprintMembershipChangeCandidate) {
					try {
						// The item's TeamContainers are replaced by the parent's single TC for the
						// target; that TC is created and saved on the parent when missing.
						TeamContainer targetTc = ensureParentHasTeamContainer(item, targetTeamId,
								targetKendisContainerId, tenant, scope);
						List<TeamContainer> newTcs = new ArrayList<>();
						newTcs.add(targetTc);
						item.setTeamContainers(newTcs);
						diffs.add("sprint: " + sprintBefore + " -> " + targetKendisContainerId);
						LOGGER.debug("[SmartFreshen] {} ({}) sprint moved directly to (team={}, container={})",
								known.id, known.jiraKey, targetTeamId, targetKendisContainerId);
						if (Item.Type.UserStory.name().equals(item.getType()) && origParentId != null
								&& origPrimaryTcId != null) {
							emptyCardVacatedTcByParent.put(origParentId, origPrimaryTcId);
						}
					} catch (Exception sprintEx) {
						LOGGER.warn("[SmartFreshen] {} ({}) sprint update failed: {} — leaving in-place",
								known.id, known.jiraKey, sprintEx.getMessage());
						FreshenAuditLogger.logOrphan(scope.companyPrefix, board.getId(), known.id, known.jiraKey,
								"sprint-move-failed:" + sprintEx.getMessage());
						result.ignored++;
					}
				} else if (scope.sprintFieldId != null && PropertyValidator.isValid(newSprintIdFromJira)) {
					// Reached when Jira has a sprint but no move happened. "Already at target" is
					// logged without an audit row or an ignored count.
					boolean realSkip = true;
					String reason;
					if (!sprintMappingKnown) {
						reason = "no SyncMapper row for this jira sprint on this board";
					} else if (targetKendisContainerId == null) {
						reason = "SyncMapper has the sprint but not for the item's current team (" + currentTeamId
								+ ")";
					} else {
						reason = "no change (already at target)";
						realSkip = false;
					}
					LOGGER.debug("[SmartFreshen] {} ({}) jira sprint id={} sprint move SKIPPED: {}",
							known.id, known.jiraKey, newSprintIdFromJira, reason);
					if (realSkip) {
						FreshenAuditLogger.logOrphan(scope.companyPrefix, board.getId(), known.id, known.jiraKey,
								"sprint-move-precheck-failed:" + reason);
						result.ignored++;
					}
				}
				if (parentChangeCandidate) {
					try {
						ItemLite newParentLite = scope.knownByJiraKey.get(newParentJiraKey);
						// The new parent is loaded fully rather than taken from the lite map, then
						// tenant-checked.
						Item newParent = itemRepository.findById(newParentLite.id);
						if (newParent != null && tenant.equals(newParent.getTenant())) {
							String oldKey = currentParentJiraKey == null ? "null" : currentParentJiraKey;
							item.setParent(newParent);
							diffs.add("parent: " + oldKey + " -> " + newParentJiraKey);
							if (Item.Type.UserStory.name().equals(item.getType()) && origParentId != null
									&& origPrimaryTcId != null) {
								emptyCardVacatedTcByParent.put(origParentId, origPrimaryTcId);
							}
							// Make the new parent cover the child's (team, container) and share that TC.
							String childTeamId = currentTeamIdOnItem(item);
							String childContainerId = currentSprintIdOnItem(item);
							// The child's TCs are replaced by the one the new parent now holds, so
							// child and parent share the same TeamContainer.
							if (childTeamId != null && childContainerId != null) {
								try {
									TeamContainer parentTc = ensureParentHasTeamContainer(item, childTeamId,
											childContainerId, tenant, scope);
									if (parentTc != null) {
										List<TeamContainer> sharedTcs = new ArrayList<>();
										sharedTcs.add(parentTc);
										item.setTeamContainers(sharedTcs);
									}
									LOGGER.debug("[SmartFreshen] {} ({}) ensured new parent {} covers (team={}, container={}) and shared TC",
											known.id, known.jiraKey, newParentJiraKey, childTeamId, childContainerId);
								} catch (Exception seedEx) {
									LOGGER.warn("[SmartFreshen] {} ({}) could not seed new parent {} with TC for (team={}, container={}): {}",
											known.id, known.jiraKey, newParentJiraKey, childTeamId,
											childContainerId, seedEx.getMessage());
								}
							}
						} else {
							LOGGER.warn("[SmartFreshen] {} ({}) parent {} not loadable, skipping parent change",
									known.id, known.jiraKey, newParentJiraKey);
						}
					} catch (Exception parentEx) {
						LOGGER.warn("[SmartFreshen] {} ({}) parent change failed: {}",
								known.id, known.jiraKey, parentEx.getMessage());
					}
				} else if (PropertyValidator.isValid(newParentJiraKey)
						&& !newParentJiraKey.equals(currentParentJiraKey) && !bucketAssignCandidate) {
					LOGGER.debug("[SmartFreshen] {} ({}) parent in Jira is now {} but that parent is not on this board and no bucket route — leave to Resync",
							known.id, known.jiraKey, newParentJiraKey);
				}
				if (parentTcRepairCandidate) {
					String childTeamId = currentTeamIdOnItem(item);
					String childContainerId = currentSprintIdOnItem(item);
					try {
						ensureParentHasTeamContainer(item, childTeamId, childContainerId, tenant, scope);
						diffs.add("parent-tc-repair: parent "
								+ (item.getParent() != null ? item.getParent().getJiraKey() : "?")
								+ " now covers (team=" + childTeamId + ", container=" + childContainerId + ")");
						LOGGER.debug("[SmartFreshen] {} ({}) parent-tc-repair: seeded parent TC (team={}, container={})",
								known.id, known.jiraKey, childTeamId, childContainerId);
					} catch (Exception repairEx) {
						LOGGER.warn("[SmartFreshen] {} ({}) parent-tc-repair failed: {}",
								known.id, known.jiraKey, repairEx.getMessage());
					}
				}
				// parentChangeCandidate already implies the new parent is on this board, which
				// rules out a bucket target, so at most one of the two branches changes the
				// parent.
				if (bucketAssignCandidate && !parentChangeCandidate) {
					String oldParentLabel = item.getParent() == null ? "null"
							: PropertyValidator.isValid(item.getParent().getJiraKey())
							? item.getParent().getJiraKey() : "bucket:" + item.getParent().getId();
					// The parent is set before ensureParentHasTeamContainer, so the TC is seeded
					// on the bucket item rather than the old parent.
					item.setParent(targetBucketItem);
					diffs.add("bucket: " + oldParentLabel + " -> bucket:" + targetBucketItem.getId());
					LOGGER.debug("[SmartFreshen] {} ({}) bucket-assigned to type={} (bucket Item={})",
							known.id, known.jiraKey, targetBucketTypeId, targetBucketItem.getId());
					try {
						String bTeam = currentTeamIdOnItem(item);
						String bCont = currentSprintIdOnItem(item);
						if (bTeam != null && bCont != null) {
							TeamContainer bucketTc = ensureParentHasTeamContainer(item, bTeam, bCont, tenant, scope);
							if (bucketTc != null) {
								List<TeamContainer> sharedTcs = new ArrayList<>();
								sharedTcs.add(bucketTc);
								item.setTeamContainers(sharedTcs);
							}
						}
					} catch (Exception bucketTcEx) {
						LOGGER.warn("[SmartFreshen] {} ({}) bucket TC share failed: {}",
								known.id, known.jiraKey, bucketTcEx.getMessage());
					}
					if (Item.Type.UserStory.name().equals(item.getType()) && origParentId != null
							&& origPrimaryTcId != null) {
						emptyCardVacatedTcByParent.put(origParentId, origPrimaryTcId);
					}
				}
				if (syncDateChanged) {
					item.setLastSyncDate(newUpdated);
				}
				// Only changes recorded in diffs lead to a full save; an item with none is counted
				// as ignored, and only a newer lastSyncDate is stored for it.
				if (diffs.isEmpty()) {
					if (syncDateChanged) {
						Query sq = new Query();
						sq.addCriteria(Criteria.where("_id").is(new ObjectId(known.id)));
						sq.addCriteria(Criteria.where("tenant").is(tenant));
						mongoTemplate.updateFirst(sq, new Update().set("lastSyncDate", newUpdated), Item.class);
					}
					result.ignored++;
					continue;
				}

				// Load lazy DBRef collections before saving.
				forceLazyResolution(item);
				markFreshenSource(item);
				// One save per item after all in-memory changes. The returned copy, when there is
				// one, is what gets pushed.
				Item saved = itemRepository.save(item);
				result.updatedItemIds.add(known.id);
				result.updatedItems.add(saved != null ? saved : item);
				String diffStr = String.join(", ", diffs);
				result.appliedChanges.add(new AppliedChange(known.id, known.jiraKey,
						diffStr));
				FreshenAuditLogger.logUpdate(scope.companyPrefix, board.getId(),
						known.id, known.jiraKey, diffStr);
			} catch (Exception e) {
				LOGGER.warn("[SmartFreshen] failed to update {} ({}): {}",
						known.id, known.jiraKey, e.getMessage());
			}
		}

		// Empty-card cleanup for parents vacated this pass, when removeEmptyItems is on.
		try {
			// Runs once after the loop for every vacated parent. It needs the session's
			// removeEmptyItems flag and a resolved company id. Each parent keeps the last vacated
			// TC recorded for it.
			boolean removeEmptyEnabled = board.getSession() != null
					&& Boolean.TRUE.equals(board.getSession().getRemoveEmptyItems());
			if (removeEmptyEnabled && !emptyCardVacatedTcByParent.isEmpty()
					&& PropertyValidator.isValid(scope.cid) && PropertyValidator.isValid(tenant)) {
				customRepositoryImpl.removeEmptyCards(emptyCardVacatedTcByParent.keySet(),
						scope.cid, tenant, emptyCardVacatedTcByParent);
				LOGGER.debug("[SmartFreshen] board={} empty-card cleanup queued for {} parent(s): {}",
						board.getId(), emptyCardVacatedTcByParent.size(), emptyCardVacatedTcByParent.keySet());
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] board={} empty-card cleanup failed: {}", board.getId(), e.getMessage());
		}
		return result;
	}

	// ------------------------------------------------------------------
	// Field extractors and appliers
	// ------------------------------------------------------------------

	/** Story points from the configured story-point field, else the next-gen one; numeric values only. */
	private static Double readStoryPoints(JiraIssue2 issue, Scope scope) {
		// The next-gen field is read only when the classic field is unset or not numeric. A null
		// result means no story-point change.
		if (issue == null || issue.getFields() == null) return null;
		try {
			if (scope.storyPointFieldId != null) {
				Object v = issue.getFields().get(scope.storyPointFieldId);
				if (v instanceof Number) return ((Number) v).doubleValue();
			}
			if (scope.nextGenStoryPointFieldId == null) return null;
			Object v = issue.getFields().get(scope.nextGenStoryPointFieldId);
			if (!(v instanceof Number)) return null;
			return ((Number) v).doubleValue();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * WSJF (without mapping): copies the ALM scorer field into
	 * {@code item.almScoreField} when it changed. Non-numeric values are ignored.
	 */
	private static void applyWsjfScore(Item item, JiraIssue2 issue, Scope scope, List<String> diffs) {
		if (!scope.wsjfAlmEnabled || scope.wsjfAlmFieldKey == null
				|| issue == null || issue.getFields() == null) return;
		try {
			Object raw = issue.getFields().get(scope.wsjfAlmFieldKey);
			Double newScore = toDoubleOrNull(raw);
			// A cleared or non-numeric Jira value leaves the stored score unchanged. Numeric
			// strings such as "7.5" are accepted.
			if (newScore == null) return;
			Double current = item.getAlmScoreField();
			if (current == null || Math.abs(current - newScore) > 0.0001) {
				diffs.add("wsjf: " + current + " -> " + newScore);
				item.setAlmScoreField(newScore);
			}
		} catch (Exception ignored) { /* scorer read never fails the pass */ }
	}

	/**
	 * WSJF with mapping: recomputes {@code item.scoreParams} / {@code item.score}
	 * from the mapped ALM fields via the ScoreCardService, recording any change.
	 */
	private void applyWsjfMappedFields(Item item, JiraIssue2 issue, Scope scope, List<String> diffs) {
		if (!scope.wsjfMappingEnabled || issue == null || issue.getFields() == null) return;
		try {
			// Copied so the comparison below sees the prior values even if the score card service
			// changes the map in place.
			Map<String, Object> before = (item.getScoreParams() != null) ? new HashMap<>(item.getScoreParams()) : null;
			Double scoreBefore = item.getScore();
			scoreCardService.updateScorecardFieldsAccordingToMappedFields(
					scope.session, item, issue.getFields());
			if (!Objects.equals(before, item.getScoreParams())) {
				diffs.add("wsjfParams: " + before + " -> " + item.getScoreParams());
			}
			if (!Objects.equals(scoreBefore, item.getScore())) {
				diffs.add("wsjfScore: " + scoreBefore + " -> " + item.getScore());
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] WSJF mapped-fields apply failed for {}: {}",
					item.getJiraId(), e.getMessage());
		}
	}

	/** Normalize a field value to a type-agnostic string for comparing a live Jira
	 *  value against a stored one: Maps compare by {@code id}, else {@code accountId},
	 *  else their sorted k=v list; Lists element-wise; scalars via
	 *  {@link #normalizeScalarForCompare}. */
	private static String normalizeFieldForCompare(Object value) {
		if (value == null) return "";
		if (value instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) value;
			// Example: {id: 10, name: "A"} and {id: "10"} both normalise to "10", so a renamed
			// option with the same id is not a change. User objects without an id compare by
			// accountId.
			Object id = m.get("id");
			if (id != null) return normalizeScalarForCompare(id);
			Object accountId = m.get("accountId");
			if (accountId != null) return normalizeScalarForCompare(accountId);
			List<String> parts = new ArrayList<>();
			for (Map.Entry<?, ?> e : m.entrySet()) {
				parts.add(e.getKey() + "=" + normalizeFieldForCompare(e.getValue()));
			}
			Collections.sort(parts);
			return parts.toString();
		}
		if (value instanceof List) {
			// Element order is kept, so the same values in another order count as a change.
			List<String> parts = new ArrayList<>();
			for (Object o : (List<?>) value) parts.add(normalizeFieldForCompare(o));
			return parts.toString();
		}
		return normalizeScalarForCompare(value);
	}

	/** Whole numbers collapse to {@code long} (2 vs 2.0 -> "2");
	 *  anything else compares by its string form. */
	private static String normalizeScalarForCompare(Object value) {
		if (value == null) return "";
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// 9.007199254740992E15 is 2^53. Above it a double no longer holds every whole number,
			// so such values keep their double form. Example: 2.0 gives "2", 2.5 gives "2.5", and
			// the string "2" gives "2", matching the number 2.
			if (!Double.isNaN(d) && !Double.isInfinite(d) && d == Math.floor(d)
					&& Math.abs(d) < 9.007199254740992E15) {
				return Long.toString((long) d);
			}
			return String.valueOf(d);
		}
		return String.valueOf(value);
	}

	/** Coerce a Jira field value to a Double, or null if it isn't numeric. */
	private static Double toDoubleOrNull(Object value) {
		if (value == null) return null;
		if (value instanceof Number) return ((Number) value).doubleValue();
		try {
			String s = String.valueOf(value).trim();
			if (s.isEmpty()) return null;
			return Double.valueOf(s);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	/** Resolve a {@link JiraField} for a date field — the configured almAccount
	 *  field when valid, else a lookup by name. */
	private JiraField resolveJiraDateField(JiraField configured, String nameKey, AlmAccount almAccount, String tenant) {
		// A lookup failure returns null, and that date field is then skipped.
		if (PropertyValidator.isValid(configured)) return configured;
		try {
			return jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountIdAndTenant(nameKey, almAccount.getId(), tenant);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Re-applies the additional / team-mapping ALM fields onto the item in memory.
	 * Runs when a value changed, or always on shared-sprint boards; the existing
	 * entries for those keys are replaced through {@code putCustomeFieldValues}.
	 */
	private void applyJiraAdditionalFields(Item item, JiraIssue2 issue, Scope scope, List<String> diffs) {
		if (scope.extraFields == null || scope.extraFields.isEmpty()
				|| issue == null || issue.getFields() == null) return;
		try {
			boolean changed = false;
			Map<String, Object> jfbk = item.getJiraFieldByKey();
			Set<String> keys = new HashSet<>();
			for (ItemJiraFieldMap f : scope.extraFields) {
				if (f == null || f.getKey() == null) continue;
				keys.add(f.getKey());
				Object newV = issue.getFields().get(f.getKey());
				Object oldV = (jfbk != null) ? jfbk.get(f.getKey()) : null;
				if (!Objects.equals(normalizeFieldForCompare(oldV), normalizeFieldForCompare(newV))) {
					changed = true;
				}
			}
			if (!changed && !scope.sharedSprintEnabled) return;
			if (item.getJiraFieldMap() != null) {
				item.getJiraFieldMap().removeIf(m -> m != null && keys.contains(m.getKey()));
			}
			item.putCustomeFieldValues(issue.getFields(), scope.extraFields, true);
			// A shared-sprint rewrite with no value change records no diff, so on its own it does
			// not cause a save.
			if (changed) {
				diffs.add("additionalFields/assignee updated");
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] additional-field apply failed for {}: {}", item.getJiraId(), e.getMessage());
		}
	}

	/** Applies the due / start / end date fields from Jira when they differ. */
	private void applyJiraDates(Item item, JiraIssue2 issue, Scope scope, List<String> diffs) {
		if (issue == null || issue.getFields() == null) return;
		applyJiraDateField(item, issue, scope.dueDateField,   item.getDueDate(),   d -> item.setDueDate(d), "dueDate", diffs);
		applyJiraDateField(item, issue, scope.startDateField, item.getStartDate(), d -> item.setStartDate(d), "startDate", diffs);
		applyJiraDateField(item, issue, scope.endDateField,   item.getEndDate(),   d -> item.setEndDate(d), "endDate", diffs);
	}

	private void applyJiraDateField(Item item, JiraIssue2 issue, JiraField field, Date current, Consumer<Date> setter, String label, List<String> diffs) {
		if (field == null || field.getJiraId() == null) return;
		Object raw = issue.getFields().get(field.getJiraId());
		// An empty or unparsable Jira date leaves the stored date untouched; clearing a date in
		// Jira does not clear it here.
		if (!PropertyValidator.isValid(raw)) return;
		Date newDate = PropertyValidator.parseDate(String.valueOf(raw), "yyyy-MM-dd");
		if (newDate == null) return;
		if (current == null || current.getTime() != newDate.getTime()) {
			setter.accept(newDate);
			// A new formatter per call, since SimpleDateFormat is not thread-safe.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			diffs.add(label + ": " + (current == null ? "null" : f.format(current)) + " -> " + f.format(newDate));
		}
	}

	/**
	 * Feature Parent: for a FEATURE item, when enabled, re-derives its parent via
	 * {@code syncUtils.findParent} and stores it with {@code putFeatureParent} if it changed.
	 */
	private void applyJiraFeatureParent(Item item, JiraIssue2 issue, Scope scope, List<String> diffs) {
		if (!scope.featureParentEnabled) return;
		if (!Item.FEATURE.equals(item.getType())) return;
		if (issue == null || scope.syncUtils == null) return;
		try {
			Object newParent = scope.syncUtils.findParent(issue.projectKey(), scope.session, issue.getFields());
			String parentKey = JiraField.FIXED.parent.toString();
			Object current = item.getJiraFieldByKey() != null ? item.getJiraFieldByKey().get(parentKey) : null;
			// A null derived parent never clears the stored one. Values are compared as strings,
			// so a null current value reads as "null".
			if (newParent != null && !Objects.equals(String.valueOf(current), String.valueOf(newParent))) {
				item.putFeatureParent(newParent);
				diffs.add("featureParent: " + current + " -> " + newParent);
			}
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] feature-parent apply failed for {}: {}", item.getJiraId(), e.getMessage());
		}
	}

	/**
	 * Shared-sprint placement: re-places the item through {@code JiraUtils.addjustChildTC}
	 * against its fully loaded parent. On failure the original team containers are
	 * restored. A changed placement saves the parent; an empty result evicts the
	 * item to the backlog.
	 */
	private void applySharedSprintPlacement(Item item, JiraIssue2 issue, Scope scope, List<String> diffs) {
		// This snapshot lets the original placement be restored and compared; addjustChildTC gets
		// its own separate copy.
		List<TeamContainer> originalTcs = item.getTeamContainers() != null
				? new ArrayList<>(item.getTeamContainers()) : new ArrayList<>();
		String before = tcSignature(originalTcs);
		Item parentFull;
		try {
			if (item.getParent() == null || item.getParent().getId() == null) return;
			parentFull = itemRepository.findById(item.getParent().getId());
			// Returns without a diff when the parent is missing or cannot be loaded.
			if (parentFull == null) return;
			forceLazyResolution(parentFull);
			JiraUtils.addjustChildTC(false, item, parentFull, scope.syncUtils,
					new ArrayList<>(originalTcs), teamContainerRepository,
					itemRepository, null, issue.getFields(), scope.sprintFieldId, new ArrayList<>());
		} catch (Exception e) {
			item.setTeamContainers(originalTcs);
			LOGGER.warn("[SmartFreshen] {} ({}) shared-sprint placement failed: {} — left in place",
					item.getId(), item.getJiraKey(), e.getMessage());
			FreshenAuditLogger.logOrphan(scope.companyPrefix, scope.boardId, item.getId(), item.getJiraKey(),
					"shared-sprint-placement-failed:" + e.getMessage());
			return;
		}
		// With a non-empty result, the parent is saved only when the placement signature actually
		// changed.
		if (item.getTeamContainers() != null && !item.getTeamContainers().isEmpty()) {
			String after = tcSignature(item.getTeamContainers());
			if (!Objects.equals(before, after)) {
				try {
					forceLazyResolution(parentFull);
					markFreshenSource(parentFull);
					itemRepository.save(parentFull);
				} catch (Exception saveEx) {
					LOGGER.warn("[SmartFreshen] {} ({}) shared-sprint parent persist failed: {}",
							item.getId(), item.getJiraKey(), saveEx.getMessage());
				}
				diffs.add("sharedSprint: " + before + " -> " + after);
			}
			return;
		}
		// With an empty result, an item that had TCs is moved to the backlog and audited; one that
		// had none stays as it is.
		if (!originalTcs.isEmpty()) {
			item.setTeamContainers(new ArrayList<>());
			diffs.add("sharedSprint: " + before + " -> [backlog] (team field empty or unmatched)");
			LOGGER.debug("[SmartFreshen] {} ({}) shared-sprint evicted to BACKLOG — team field empty/unmatched (was {})",
					item.getId(), item.getJiraKey(), before);
			FreshenAuditLogger.logUpdate(scope.companyPrefix, scope.boardId, item.getId(), item.getJiraKey(),
					"shared-sprint-evicted-to-backlog: " + before + " -> []");
		}
	}

	/** Signature for a TeamContainer list, for change detection. */
	private static String tcSignature(List<TeamContainer> tcs) {
		// Sorted, so order does not matter: [t1/c2, t1/c1] and [t1/c1, t1/c2] give the same
		// signature. A missing team or container shows as "?".
		if (tcs == null || tcs.isEmpty()) return "[]";
		List<String> parts = new ArrayList<>();
		for (TeamContainer tc : tcs) {
			if (tc == null) continue;
			String t = tc.getTeam() != null ? tc.getTeam().getId() : "?";
			String c = tc.getContainer() != null ? tc.getContainer().getId() : "?";
			parts.add(t + "/" + c);
		}
		Collections.sort(parts);
		return parts.toString();
	}

	/** The highest-id active sprint on the issue's sprint field, else the highest-id future one. */
	private static String readActiveSprintId(JiraIssue2 issue, Scope scope) {
		// Example: sprints {10 active}, {11 active}, {12 future} give "11". With no active sprint
		// the result would be the future sprint 12. Closed sprints are never chosen.
		if (scope.sprintFieldId == null || issue == null || issue.getFields() == null) return null;
		Object raw = issue.getFields().get(scope.sprintFieldId);
		if (!(raw instanceof List)) return null;
		String latestActiveId = null;
		long latestActiveNum = Long.MIN_VALUE;
		String latestFutureId = null;
		long latestFutureNum = Long.MIN_VALUE;
		for (Object o : (List<?>) raw) {
			if (!(o instanceof Map)) continue;
			Map<?, ?> sp = (Map<?, ?>) o;
			Object idObj = sp.get("id");
			Object stateObj = sp.get("state");
			if (idObj == null) continue;
			String id = normalizeSprintId(idObj);
			String state = stateObj == null ? "" : String.valueOf(stateObj).toLowerCase();
			long numId;
			try {
				numId = Long.parseLong(id);
			} catch (Exception e) {
				// A non-numeric id ranks as -1, so it is picked only when no numeric sprint of the
				// same state exists.
				numId = -1L;
			}
			if ("active".equals(state)) {
				if (numId > latestActiveNum) {
					latestActiveNum = numId;
					latestActiveId = id;
				}
				continue;
			}
			if ("future".equals(state) && numId > latestFutureNum) {
				latestFutureNum = numId;
				latestFutureId = id;
			}
		}
		if (latestActiveId != null) return latestActiveId;
		return latestFutureId;
	}

	/** Sprint id as a plain integer string (numbers and "123.0" collapse to "123"). */
	private static String normalizeSprintId(Object idObj) {
		if (idObj == null) return null;
		// longValue drops any fraction, so 123.0 gives "123". String ids lose only a trailing
		// ".0".
		if (idObj instanceof Number) {
			long asLong = ((Number) idObj).longValue();
			return Long.toString(asLong);
		}
		String s = String.valueOf(idObj);
		if (s.endsWith(".0")) return s.substring(0, s.length() - 2);
		return s;
	}

	/**
	 * Every item this service saves, including parents and imports, gets the same source value and
	 * activity marker.
	 */
	static void markFreshenSource(Item item) {
		if (item == null) return;
		item.setSource(2);
		item.setWebHookActivityBy("Kendis-Sync");
	}

	/** Touches every lazy DBRef collection so it is loaded before a save. */
	static void forceLazyResolution(Item item) {
		// Each collection is touched in its own try, so one failing load does not skip the rest.
		// size() or getId() is enough to trigger the load.
		try {
			if (item.getSessionBoards() != null) item.getSessionBoards().size();
		} catch (Exception ignored) { }
		try {
			if (item.getItemLinks() != null) item.getItemLinks().size();
		} catch (Exception ignored) { }
		try {
			if (item.getSolutionSourceItemLinks() != null) item.getSolutionSourceItemLinks().size();
		} catch (Exception ignored) { }
		try {
			if (item.getSolutionTargetItemLinks() != null) item.getSolutionTargetItemLinks().size();
		} catch (Exception ignored) { }
		try {
			if (item.getJiraDependencies() != null) item.getJiraDependencies().size();
		} catch (Exception ignored) { }
		try {
			if (item.getSolutionAlmDependencies() != null) item.getSolutionAlmDependencies().size();
		} catch (Exception ignored) { }
		try {
			if (item.getSolutionBoard() != null) item.getSolutionBoard().getId();
		} catch (Exception ignored) { }
	}

	/**
	 * Only the first TeamContainer counts as the item's sprint. Returns null when the item has
	 * none or it cannot be read.
	 */
	private static String currentSprintIdOnItem(Item item) {
		try {
			if (item == null || item.getTeamContainers() == null || item.getTeamContainers().isEmpty()) return null;
			TeamContainer tc = item.getTeamContainers().get(0);
			if (tc == null || tc.getContainer() == null) return null;
			return tc.getContainer().getId();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the parent's TeamContainer for (team, container), creating it from the
	 * matching SyncMapper row and saving the parent when missing. The item's parent
	 * is replaced by the fully loaded parent. Throws when no parent or row exists.
	 */
	private TeamContainer ensureParentHasTeamContainer(Item item, String targetTeamId, String targetContainerId,
													   String tenant, Scope scope) {
		Item parent = item.getParent();
		if (parent == null || parent.getId() == null) {
			throw new IllegalStateException("item has no parent — cannot seed parent TC");
		}
		Item parentFull = itemRepository.findById(parent.getId());
		if (parentFull == null || !tenant.equals(parentFull.getTenant())) {
			throw new IllegalStateException("parent " + parent.getId() + " not found in tenant");
		}
		if (parentFull.getTeamContainers() == null) {
			parentFull.setTeamContainers(new ArrayList<>());
		}
		// An existing TC for the pair is reused without any save.
		for (TeamContainer existing : parentFull.getTeamContainers()) {
			if (existing != null && existing.getTeam() != null && existing.getContainer() != null
					&& targetTeamId.equals(existing.getTeam().getId())
					&& targetContainerId.equals(existing.getContainer().getId())) {
				item.setParent(parentFull);
				return existing;
			}
		}
		Team team = null;
		Container container = null;
		// Team and Container entities are taken from a SyncMapper row, so a pair without a row
		// cannot be created here.
		if (scope.syncUtils != null && scope.syncUtils.syncMapper != null) {
			for (ItemSyncMapper m : scope.syncUtils.syncMapper) {
				if (m == null || m.getTeam() == null || m.getContainer() == null) continue;
				if (targetTeamId.equals(m.getTeam().getId())
						&& targetContainerId.equals(m.getContainer().getId())) {
					team = m.getTeam();
					container = m.getContainer();
					break;
				}
			}
		}
		if (team == null || container == null) {
			throw new IllegalStateException("no SyncMapper row matched target (team=" + targetTeamId
					+ ", container=" + targetContainerId + ")");
		}
		TeamContainer newTc = new TeamContainer();
		newTc.setTeam(team);
		newTc.setContainer(container);
		newTc.setTenant(tenant);
		// System.nanoTime is monotonic within the JVM, so a TC created later in this process gets
		// a larger sequence.
		newTc.setSequence((double) (System.nanoTime() / 100000L));
		// The TC is saved before the parent so the parent references a stored document.
		TeamContainer saved = teamContainerRepository.save(newTc);
		parentFull.getTeamContainers().add(saved);
		forceLazyResolution(parentFull);
		markFreshenSource(parentFull);
		itemRepository.save(parentFull);
		item.setParent(parentFull);
		return saved;
	}

	/**
	 * Team of the first TeamContainer, following the same rules as currentSprintIdOnItem.
	 */
	private static String currentTeamIdOnItem(Item item) {
		try {
			if (item == null || item.getTeamContainers() == null || item.getTeamContainers().isEmpty()) return null;
			TeamContainer tc = item.getTeamContainers().get(0);
			if (tc == null || tc.getTeam() == null) return null;
			return tc.getTeam().getId();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Id of the first TeamContainer; this is the one recorded as vacated for the empty-card
	 * cleanup.
	 */
	private static String primaryTeamContainerId(Item item) {
		try {
			if (item == null || item.getTeamContainers() == null || item.getTeamContainers().isEmpty()) return null;
			TeamContainer tc = item.getTeamContainers().get(0);
			return tc != null ? tc.getId() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** A board is in a closed state when its state's sequence is 3 or more, or the state is final. */
	static boolean isBoardInClosedState(SessionBoard board) {
		// Any exception while reading the state counts as not closed.
		try {
			State st = board != null ? board.getState() : null;
			if (st == null) return false;
			if (st.getSequence() != null && st.getSequence().intValue() >= 3) return true;
			return Boolean.TRUE.equals(st.getIsFinal());
		} catch (Exception e) {
			return false;
		}
	}

	/** Excludes "parent", "+1" and customfield pseudo link types. */
	static boolean isCustomIssueLinkTypeId(String id) {
		// Example: "10200" passes; "parent", "PARENT", "+1" and "customfield_10014" do not.
		if (!PropertyValidator.isValid(id)) return false;
		if ("parent".equalsIgnoreCase(id)) return false;
		if ("+1".equals(id)) return false;
		if (id.toLowerCase().contains("customfield")) return false;
		return true;
	}

	private static void collectFeatureChildLinkTypeIds(AlmConfigurations cfg, Set<String> out) {
		// Gathers link type ids from the main feature link mappings and from every feature filter;
		// pseudo ids are dropped by isCustomIssueLinkTypeId.
		if (cfg == null) return;
		List<BacklogMappingLinks> all = new ArrayList<>();
		if (cfg.getFeatureLinkMappings() != null) {
			all.addAll(cfg.getFeatureLinkMappings());
		}
		if (cfg.getFeatureFilter() != null) {
			for (JiraFilter f : cfg.getFeatureFilter()) {
				if (f != null && f.getFeatureLinkMappings() != null) {
					all.addAll(f.getFeatureLinkMappings());
				}
			}
		}
		for (BacklogMappingLinks bml : all) {
			if (bml == null || bml.getLinkTypes() == null) continue;
			for (JiraIssueLinkType lt : bml.getLinkTypes()) {
				if (lt != null && isCustomIssueLinkTypeId(lt.getJiraId())) {
					out.add(lt.getJiraId());
				}
			}
		}
	}

	/**
	 * True when the item's current FEATURE parent is still linked to it through one
	 * of the custom child link types (or the issue carries no issuelinks at all).
	 */
	private boolean isProtectedCustomChild(Item item, JiraIssue2 issue, Scope scope) {
		if (scope.featureChildLinkTypeIds.isEmpty()) return false;
		if (item.getParent() == null) return false;
		String parentKey;
		try {
			// A parent with no recorded type is still checked; only a known non-FEATURE type ends
			// the check.
			if (item.getParent().getType() != null && !Item.FEATURE.equals(item.getParent().getType())) return false;
			parentKey = item.getParent().getJiraKey();
		} catch (Exception e) {
			return false;
		}
		if (!PropertyValidator.isValid(parentKey)) return false;
		Object iLinksObj = issue.getFields() != null ? issue.getFields().get("issuelinks") : null;
		// A missing issuelinks field counts as still linked, so the item keeps its feature parent
		// when its links are unknown.
		if (iLinksObj == null) return true;
		if (!(iLinksObj instanceof Collection)) return false;
		for (Object lo : (Collection<?>) iLinksObj) {
			if (!(lo instanceof Map)) continue;
			Map<?, ?> link = (Map<?, ?>) lo;
			Object typeObj = link.get("type");
			if (!(typeObj instanceof Map)) continue;
			Object typeId = ((Map<?, ?>) typeObj).get("id");
			// A link may point either way, so the parent key is matched on both the inward and the
			// outward side.
			if (typeId != null && scope.featureChildLinkTypeIds.contains(String.valueOf(typeId))
					&& (linkSideKeyEquals(link.get("inwardIssue"), parentKey)
					|| linkSideKeyEquals(link.get("outwardIssue"), parentKey))) {
				return true;
			}
		}
		return false;
	}

	private static boolean linkSideKeyEquals(Object sideIssue, String key) {
		if (!(sideIssue instanceof Map)) return false;
		Object k = ((Map<?, ?>) sideIssue).get("key");
		return key.equals(k);
	}

	private static String linkSideKey(Object sideIssue) {
		if (!(sideIssue instanceof Map)) return null;
		Object k = ((Map<?, ?>) sideIssue).get("key");
		return k != null ? String.valueOf(k) : null;
	}

	/**
	 * Finds an on-board FEATURE linked to the issue through a custom child link type
	 * that the feature uses (its own recorded types, else the configured ones).
	 */
	private Item resolveCustomLinkParentForImport(JiraIssue2 issue, Scope scope, String tenant) {
		try {
			if (scope.featureChildLinkTypeIds.isEmpty()) return null;
			Object iLinksObj = issue.getFields() != null ? issue.getFields().get("issuelinks") : null;
			if (!(iLinksObj instanceof Collection)) return null;
			for (Object lo : (Collection<?>) iLinksObj) {
				if (!(lo instanceof Map)) continue;
				Map<?, ?> link = (Map<?, ?>) lo;
				Object typeObj = link.get("type");
				if (!(typeObj instanceof Map)) continue;
				Object typeIdObj = ((Map<?, ?>) typeObj).get("id");
				if (typeIdObj == null) continue;
				String typeId = String.valueOf(typeIdObj);
				if (!scope.featureChildLinkTypeIds.contains(typeId)) continue;
				String inKey = linkSideKey(link.get("inwardIssue"));
				String outKey = linkSideKey(link.get("outwardIssue"));
				for (String candidateKey : new String[]{inKey, outKey}) {
					if (!PropertyValidator.isValid(candidateKey) || !scope.featureKeysOnBoard.contains(candidateKey)) continue;
					// A feature's own recorded link types take precedence; configured filter types
					// apply only to features that recorded none.
					Set<String> perFeat = scope.perFeatureChildLinkTypeIds.get(candidateKey);
					boolean uses = perFeat != null ? perFeat.contains(typeId)
							: scope.filterChildLinkTypeIds.contains(typeId);
					if (!uses) continue;
					ItemLite lite = scope.knownByJiraKey.get(candidateKey);
					if (lite == null) continue;
					// The feature is reloaded and checked for tenant and FEATURE type before use;
					// the first match wins.
					Item feat = itemRepository.findById(lite.id);
					if (feat != null && tenant.equals(feat.getTenant())
							&& Item.FEATURE.equals(feat.getType())) {
						return feat;
					}
				}
			}
			return null;
		} catch (Exception e) {
			LOGGER.debug("[SmartFreshen] custom-link parent resolution (import) failed for {}: {}",
					issue == null ? "?" : issue.getKey(), e.getMessage());
			return null;
		}
	}

	/** First team of the parent's TCs that has a SyncMapper row for the Jira sprint. */
	private static String pickTeamFromParent(Item item, String newSprintIdFromJira, Scope scope) {
		try {
			if (item == null || item.getParent() == null) return null;
			if (item.getParent().getTeamContainers() == null) return null;
			if (scope.syncUtils == null || scope.syncUtils.syncMappersBySprintId == null) return null;
			// A null sprint id finds no rows and yields null.
			List<Integer> idxs = scope.syncUtils.syncMappersBySprintId.get(newSprintIdFromJira);
			if (idxs == null) return null;
			Set<String> mapperTeamIds = new HashSet<>();
			for (Integer i : idxs) {
				ItemSyncMapper m = scope.syncUtils.syncMapper.get(i);
				if (m != null && m.getTeam() != null && m.getTeam().getId() != null) {
					mapperTeamIds.add(m.getTeam().getId());
				}
			}
			// The parent's TC order decides between several eligible teams.
			for (TeamContainer ptc : item.getParent().getTeamContainers()) {
				if (ptc == null || ptc.getTeam() == null || ptc.getTeam().getId() == null) continue;
				if (mapperTeamIds.contains(ptc.getTeam().getId())) return ptc.getTeam().getId();
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Imports an issue from the active sprints that is not on the board yet, under
	 * its on-board Jira parent, a feature claiming it via a custom link, or its
	 * bucket Item. Without any of these it is left for Resync.
	 */
	private void importMissingIssue(JiraIssue2 issue, Scope scope, SessionBoard board, String tenant,
									ApplyResult result) {
		try {
			String jiraId = issue.getId();
			String jiraKey = issue.getKey();
			String issueTypeId = issue.issueTypeId();
			String newParentJiraKey = readParentJiraKey(issue, scope);
			// Any item on the board counts, archived or not, so an archived copy blocks re-import.
			Item existing = findOnBoardByJiraIdAnyState(board.getId(), tenant, jiraId);
			if (existing != null) {
				LOGGER.debug("[SmartFreshen] missing import skipped — jiraId={} already on board (id={})", jiraId,
						existing.getId());
				return;
			}
			Item targetParent = null;
			String reason = null;
			if (PropertyValidator.isValid(newParentJiraKey)) {
				// When features use custom child links, the native parent is not used.
				boolean parentUsesCustomLink = scope.perFeatureChildLinkTypeIds.containsKey(newParentJiraKey)
						|| !scope.filterChildLinkTypeIds.isEmpty();
				// Any configured filter link type suppresses native parents for every import, not
				// only for features that recorded one.
				if (parentUsesCustomLink) {
					LOGGER.debug("[SmartFreshen] missing import: native parent {} SUPPRESSED for {} (feature uses a custom child link — native Epic-Link/parent is not the child mechanism)",
							newParentJiraKey, jiraKey);
				} else {
					ItemLite parentLite = scope.knownByJiraKey.get(newParentJiraKey);
					if (parentLite != null) {
						try {
							targetParent = itemRepository.findById(parentLite.id);
						} catch (Exception ignored) { }
						if (targetParent != null) {
							reason = "jira-parent=" + newParentJiraKey;
						}
					}
				}
			}
			if (targetParent == null && !scope.featureChildLinkTypeIds.isEmpty()) {
				Item customParent = resolveCustomLinkParentForImport(issue, scope, tenant);
				if (customParent != null) {
					targetParent = customParent;
					reason = "custom-link-parent=" + customParent.getJiraKey();
				}
			}
			// Bucket routing applies only when Jira has no parent at all. An off-board parent
			// without a custom-link feature leaves the issue unimported.
			if (targetParent == null && scope.bucketsEnabled && PropertyValidator.isValid(issueTypeId)
					&& !PropertyValidator.isValid(newParentJiraKey)) {
				String bucketTypeId = scope.bucketTypeIdByJiraIssueType.get(issueTypeId);
				if (bucketTypeId != null) {
					Item bucketItem = findBucketItemForType(board, tenant, scope, bucketTypeId);
					if (bucketItem != null) {
						targetParent = bucketItem;
						reason = "bucket:" + bucketItem.getId() + " for issueType=" + issueTypeId;
					}
				}
			}
			if (targetParent == null) {
				LOGGER.debug("[SmartFreshen] missing jiraKey={} (issueTypeId={}) not imported — parent (key={}) not on board and no matching bucket route. Leaving for Resync.",
						jiraKey, issueTypeId, newParentJiraKey);
				result.missingNotImportedCount++;
				return;
			}
			Map<String, Object> almFields;
			try {
				almFields = webHookSyncServiceImpl.getAlmFields(scope.sprintFieldEntity, scope.epicLinkFieldEntity,
						issue, scope.almAccount);
			} catch (Exception fieldsEx) {
				LOGGER.warn("[SmartFreshen] getAlmFields failed for {}: {}", jiraKey, fieldsEx.getMessage());
				// Failures from here on return without counting the issue as not imported.
				return;
			}
			Item newChild;
			try {
				newChild = webHookSyncServiceImpl.createNewChildFromJiraIssue(null, targetParent, issue, almFields,
						scope.almConfigsMap, scope.sprintFieldEntity, scope.almAccount, null);
			} catch (Exception createEx) {
				LOGGER.warn("[SmartFreshen] createNewChildFromJiraIssue failed for {}: {}", jiraKey,
						createEx.getMessage());
				return;
			}
			if (newChild == null) {
				LOGGER.warn("[SmartFreshen] createNewChildFromJiraIssue returned null for {}", jiraKey);
				return;
			}
			applyWsjfScore(newChild, issue, scope, new ArrayList<>());
			applyWsjfMappedFields(newChild, issue, scope, new ArrayList<>());
			forceLazyResolution(newChild);
			// Re-check just before saving in case the item appeared concurrently.
			Item appeared = findOnBoardByJiraIdAnyState(board.getId(), tenant, jiraId);
			if (appeared != null) {
				LOGGER.debug("[SmartFreshen] import aborted at save — jiraId={} appeared on board concurrently (id={})",
						jiraId, appeared.getId());
				return;
			}
			markFreshenSource(newChild);
			Item saved = itemRepository.save(newChild);
			String savedId = saved != null ? saved.getId() : newChild.getId();
			result.importedItemIds.add(savedId);
			result.importedItems.add(saved != null ? saved : newChild);
			LOGGER.debug("[SmartFreshen] imported missing jiraKey={} as Item {} ({})",
					jiraKey, savedId, reason);
			// Register the new item so later issues in this pass can use it as a parent.
			Item registered = saved != null ? saved : newChild;
			if (PropertyValidator.isValid(registered.getJiraId())) {
				ItemLite lite = new ItemLite();
				lite.id = savedId;
				lite.jiraId = registered.getJiraId();
				lite.jiraKey = registered.getJiraKey();
				lite.lastSyncDate = registered.getLastSyncDate();
				scope.knownByJiraId.put(registered.getJiraId(), lite);
				if (PropertyValidator.isValid(registered.getJiraKey())) {
					scope.knownByJiraKey.put(registered.getJiraKey(), lite);
				}
			}
			// A bucket parent may lack a jiraKey, so the audit falls back to the bucket id.
			String featureRef = targetParent.getJiraKey() != null ? targetParent.getJiraKey()
					: "bucket:" + targetParent.getId();
			FreshenAuditLogger.logImport(scope.companyPrefix, board.getId(), featureRef, savedId, jiraKey,
					"jira-smart-freshen-import");
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] importMissingIssue failed: {}", e.getMessage());
		}
	}

	/** Any item on the board with this jiraId, regardless of archive / row status. */
	private Item findOnBoardByJiraIdAnyState(String boardId, String tenant, String jiraId) {
		try {
			Query q = new Query();
			q.addCriteria(Criteria.where("tenant").is(tenant));
			q.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(boardId)));
			q.addCriteria(Criteria.where("jiraId").is(jiraId));
			return mongoTemplate.findOne(q, Item.class);
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] findOnBoardByJiraIdAnyState failed: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * The bucket Item (live, no parent) of the given bucket type on the session's
	 * active board (else this board). Results, including misses, are cached in the scope.
	 */
	private Item findBucketItemForType(SessionBoard board, String tenant, Scope scope, String bucketTypeId) {
		if (bucketTypeId == null) return null;
		// containsKey rather than get, so a cached miss (null) is not looked up again.
		if (scope.bucketItemByTypeId.containsKey(bucketTypeId)) {
			return scope.bucketItemByTypeId.get(bucketTypeId);
		}
		Item bucket = null;
		try {
			// freshenBoard only runs on the session's active board, so there the lookup board is
			// this board.
			String lookupBoardId = null;
			if (board != null && board.getSession() != null
					&& PropertyValidator.isValid(board.getSession().getActiveSessionBoard())) {
				lookupBoardId = board.getSession().getActiveSessionBoard();
			} else if (board != null && PropertyValidator.isValid(board.getId())) {
				lookupBoardId = board.getId();
			}
			if (!PropertyValidator.isValid(lookupBoardId)) {
				scope.bucketItemByTypeId.put(bucketTypeId, null);
				return null;
			}
			List<Item> found = itemRepository.findByIssueTypeIdInAndSessionBoardsInAndTenantAndArchive(
					Arrays.asList(bucketTypeId), Arrays.asList(lookupBoardId), tenant, false);
			if (found != null) {
				for (Item candidate : found) {
					// Only a live (rowStatus 0), top-level item of this tenant qualifies, and the
					// first one found wins.
					if (candidate == null || !tenant.equals(candidate.getTenant()) || candidate.getRowStatus() != 0
							|| candidate.getParent() != null) {
						continue;
					}
					bucket = candidate;
					break;
				}
			}
			LOGGER.debug("[SmartFreshen] bucket lookup type={} lookupBoardId={} (currentBoardId={}) returned {} candidate(s) -> {}",
					bucketTypeId, lookupBoardId, board == null ? "null" : board.getId(),
					found == null ? 0 : found.size(), bucket == null ? "not found" : bucket.getId());
		} catch (Exception e) {
			LOGGER.warn("[SmartFreshen] bucket Item lookup failed for type {}: {}", bucketTypeId, e.getMessage());
		}
		scope.bucketItemByTypeId.put(bucketTypeId, bucket);
		return bucket;
	}

	// ------------------------------------------------------------------
	// Jira field helpers (read-only)
	// ------------------------------------------------------------------

	private static String readParentJiraKey(JiraIssue2 i, Scope scope) {
		if (i == null || i.getFields() == null) return null;
		Object parent = i.getFields().get("parent");
		// The native parent wins over the epic-link field.
		if (parent instanceof Map) {
			Object key = ((Map<?, ?>) parent).get("key");
			if (key != null && PropertyValidator.isValid(String.valueOf(key))) return String.valueOf(key);
		}
		if (scope.epicLinkFieldId != null) {
			Object link = i.getFields().get(scope.epicLinkFieldId);
			if (link != null) {
				String s = String.valueOf(link);
				// Rejects a value whose string form is "null".
				if (PropertyValidator.isValid(s) && !"null".equals(s)) return s;
			}
		}
		return null;
	}

	private static String readStatusName(JiraIssue2 i) {
		if (i == null || i.getFields() == null) return null;
		// Used for comparing by name with the item's status title; the status id is read
		// separately for the mapped Status lookup.
		Object v = i.getFields().get("status");
		if (v instanceof Map) {
			Object name = ((Map<?, ?>) v).get("name");
			return name != null ? String.valueOf(name) : null;
		}
		return null;
	}

	private static String readStringField(JiraIssue2 i, String key) {
		if (i == null || i.getFields() == null) return null;
		Object v = i.getFields().get(key);
		return v == null ? null : String.valueOf(v);
	}

	private static Date readDateField(JiraIssue2 i, String key) {
		if (i == null || i.getFields() == null) return null;
		Object v = i.getFields().get(key);
		if (v == null) return null;
		// Jira timestamps, with or without milliseconds.
		try {
			// A new formatter per call, since SimpleDateFormat is not thread-safe. The first
			// pattern expects milliseconds and a numeric offset such as +0000, and the second
			// drops the milliseconds. Anything else yields null.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(String.valueOf(v));
		} catch (Exception e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(String.valueOf(v));
			} catch (Exception e2) {
				return null;
			}
		}
	}

	// ------------------------------------------------------------------
	// Delta push to UI notification channel
	// ------------------------------------------------------------------

	void pushDeltas(List<Item> updatedItems, SessionBoard board, Scope scope, String tenant) {
		// Sends one "Update" message per item to the company channel. A failure on one item is
		// logged and the rest are still pushed.
		if (updatedItems == null || updatedItems.isEmpty()) return;

		// Resolve cid: prefer the one collected during scope setup, fall back
		// to a fresh company lookup.
		String cid = scope != null ? scope.cid : null;
		if (!PropertyValidator.isValid(cid)) {
			Company company = companyRepository.findByTenant(tenant);
			if (company == null || !PropertyValidator.isValid(company.getId())) {
				LOGGER.warn("[SmartFreshen] cannot resolve company for tenant {}, skipping push", tenant);
				return;
			}
			cid = company.getId();
		}
		String boardId = board.getId();
		// Parent payload cache for this batch — many changed children share a parent,
		// so its JSON is built once and reused.
		Map<String, String> parentJsonByParentId = new HashMap<>();
		for (Item item : updatedItems) {
			if (item == null) continue;
			try {
				String parentId = (item.getParent() != null && PropertyValidator.isValid(item.getParent().getId()))
						? item.getParent().getId() : null;
				String cachedParentJson = (parentId != null) ? parentJsonByParentId.get(parentId) : null;
				String payload;
				if (cachedParentJson != null) {
					// FAST PATH — parent already built in this batch. Swap in a
					// placeholder parent while building, then merge the cached
					// parent JSON back in as "webhookParent".
					Item realParent = item.getParent();
					// The stub keeps the full parent out of this build. realParent is restored in
					// finally even if the build throws.
					item.setParent(new Item(parentId));
					try {
						payload = AlmErrorUtils.buildAlmPushJson(item, boardId, "Update", null, false, true);
					} finally {
						item.setParent(realParent);
					}
					if (PropertyValidator.isValid(payload)) {
						JSONObject pj = new JSONObject(payload);
						pj.put("webhookParent", cachedParentJson);
						payload = pj.toString();
					}
				} else {
					// SLOW PATH — first time we see this parent in this batch.
					// Build the full payload and cache its parent part.
					payload = AlmErrorUtils.buildAlmPushJson(item, boardId, "Update", null, false, true);
					// Only items with a parent id fill the cache, and the first child of each
					// parent takes this path.
					if (parentId != null && PropertyValidator.isValid(payload)) {
						try {
							JSONObject pj = new JSONObject(payload);
							if (pj.has("webhookParent")) {
								parentJsonByParentId.put(parentId, pj.getString("webhookParent"));
							}
						} catch (Exception ignore) { /* malformed payload — skip caching */ }
					}
				}
				if (PropertyValidator.isValid(payload)) {
					PushSender.sendMsg(cid, payload);
				}
			} catch (Exception e) {
				LOGGER.warn("[SmartFreshen] push failed for item {} ({}): {}",
						item.getId(), item.getJiraKey(), e.getMessage());
			}
		}
	}
}
