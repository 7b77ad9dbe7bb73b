package com.bradevan.safe.service;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.dto.FreshenSummaryDTO;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.FreshenAuditLogger;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Per-SessionBoard "smart freshen" pass for TFS/Azure DevOps boards.
 *
 * <p>A pass runs a light WIQL per active iteration, compares cheap change
 * markers against the stored items, heavy-fetches only the changed or
 * importable items, applies the differences and pushes the affected items to
 * connected clients via
 * {@link com.bradevan.safe.utils.PushSender#sendMsg(String, String)}, routed by
 * the company id. A per-board lock plus the {@code freshen.min.interval.ms}
 * guard keep repeated opens of the same board cheap.</p>
 */
@Service
public class TfsSmartFreshenService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TfsSmartFreshenService.class);

    /**
     * Default 240000 ms, i.e. 4 minutes between passes per board.
     */
    @Value("${freshen.min.interval.ms:240000}")
    long minIntervalMs;

    /**
     * Default 1800000 ms, i.e. 30 minutes between full reconciles.
     */
    @Value("${freshen.full.reconcile.interval.ms:1800000}")
    long fullReconcileIntervalMs;

    /** Cap on the light-WIQL result set. Above this → abort. */
    static final int MAX_LIGHT_RESULTS = 2000;

    /** Page size for the heavy-fetch GET. */
    static final int MAX_HEAVY_PAGE_SIZE = 100;

    /** Page size for the cheap change-marker batch fetch. A separate constant
     *  from MAX_HEAVY_PAGE_SIZE: the two limits are independent. Only items
     *  whose markers indicate a change go to the heavy fetch. */
    static final int MAX_BATCH_FIELDS_PAGE = 200;

    /** Per-pass cap on how many CHANGED items are fully persisted (heavy fetch +
     *  apply). Items beyond it are simply deferred: their {@code lastSyncDate}
     *  has not advanced, so the next pass's marker check re-detects them and a
     *  subsequent pass fetches them. */
    static final int MAX_CHANGES_PER_PASS = 500;

    /** Per-pass cap on drifted-out (Kendis-retained-but-left-TFS-scope) items
     *  that are heavy-fetched after a change check via the marker batch. */
    static final int MAX_DRIFTED_FETCH_PER_PASS = 500;

    /** Stuck-pass takeover threshold (10 min). */
    static final long STUCK_PASS_TAKEOVER_MS = 10L * 60L * 1000L;

    @Autowired
    private FreshenLockService freshenLockService;

    /**
     * Per-instance, in-memory start time of the last pass per board id. It is neither persisted
     * nor shared between instances, and entries are only ever added or overwritten, never removed.
     */
    private final ConcurrentHashMap<String, Long> lastAttemptAt = new ConcurrentHashMap<>();

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private org.springframework.data.mongodb.core.MongoTemplate mongoTemplate;

    @Autowired
    private com.bradevan.safe.persistence.repository.CompanyRepository companyRepository;

    @Autowired
    private com.bradevan.safe.persistence.repository.StatusRepository statusRepository;

    @Autowired
    private com.bradevan.safe.persistence.repository.CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private com.bradevan.safe.service.WebHookSyncServiceImpl webHookSyncServiceImpl;

    @Autowired
    private ScoreCardService scoreCardService;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private TFSserviceImpl tfsService;

    @Autowired
    private com.bradevan.safe.service.RTItemTfsSyncService rtItemTfsSyncService;

    @Autowired
    private com.bradevan.safe.persistence.repository.TFSProjectRepository tfsProjectRepository;

    // ──────────────────────────────────────────────────────────────────────
    //  Public entrypoints
    // ──────────────────────────────────────────────────────────────────────

    public FreshenSummaryDTO freshenBoard(String boardId, boolean force)
    {
        // Null overrides fall back to the configured intervals.
        return freshenBoard(boardId, force, null, null);
    }

    public FreshenSummaryDTO freshenBoard(String boardId, boolean force,
                                          Long minIntervalMsOverride,
                                          Long fullReconcileMsOverride)
    {
        // Effective intervals — a positive override wins over the configured
        // freshen.min.interval.ms / freshen.full.reconcile.interval.ms.
        // Null / non-positive override → use the configured default.
        final long effectiveMinInterval =
            (minIntervalMsOverride != null && minIntervalMsOverride > 0) ? minIntervalMsOverride : this.minIntervalMs;
        final long effectiveFullReconcileInterval =
            (fullReconcileMsOverride != null && fullReconcileMsOverride > 0) ? fullReconcileMsOverride : this.fullReconcileIntervalMs;
        long start = System.currentTimeMillis();
        FreshenSummaryDTO summary = new FreshenSummaryDTO();
        summary.setBoardId(boardId);
        LOGGER.debug("[TfsSmartFreshen] ENTER freshenBoard boardId={} force={}", boardId, force);

        if (!PropertyValidator.isValid(boardId)) {
            summary.setStatus("invalid-board-id");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // 1. Resolve board. A throw is collapsed into "not-found" so the
        //    caller's branch is deterministic.
        SessionBoard board;
        try {
            board = sessionBoardRepository.findOne(boardId);
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] board={} lookup threw: {}", boardId, e.getMessage());
            summary.setStatus("not-found");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }
        if (board == null) {
            summary.setStatus("not-found");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // 2. Master toggle gate.
        if (board.getSession() == null || !Boolean.TRUE.equals(board.getSession().getFreshenEnabled())) {
            LOGGER.debug("[TfsSmartFreshen] board={} status=skipped-freshen-disabled (master toggle OFF)", boardId);
            summary.setStatus("skipped-freshen-disabled");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // 3. Closed boards are not freshened.
        if (SessionBoard.CLOSED.equalsIgnoreCase(board.getStatus())
            || JiraSmartFreshenService.isBoardInClosedState(board))
        {
            LOGGER.debug("[TfsSmartFreshen] board={} status=skipped-board-closed (board Closed/closed-state — freshen disabled)", boardId);
            summary.setStatus("skipped-board-closed");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // 4. Only the session's active board is freshened.
        String activeBoardId = null;
        try {
            activeBoardId = (board.getSession() != null) ? board.getSession().getActiveSessionBoard() : null;
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] board={} active-board lookup failed: {}", boardId, e.getMessage());
        }
        // A null or blank active id, or another board's id, all skip; only the session's current
        // active board runs.
        if (!PropertyValidator.isValid(activeBoardId) || !activeBoardId.equals(boardId)) {
            LOGGER.debug("[TfsSmartFreshen] board={} status=skipped-not-active-board (active={})", boardId, activeBoardId);
            summary.setStatus("skipped-not-active-board");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        String tenant = board.getTenant();
        // A board without a tenant reports "not-found", the same as an unknown board.
        if (!PropertyValidator.isValid(tenant)) {
            summary.setStatus("not-found");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // 5. Only TFS-backed boards.
        AlmAccount almAccount = resolveTfsAlmAccount(board);
        if (almAccount == null) {
            LOGGER.debug("[TfsSmartFreshen] board={} status=non-tfs-board", boardId);
            summary.setStatus("non-tfs-board");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // 6. Minimum-interval guard.
        Date lastFreshen = board.getLastFreshenAt();
        long now = System.currentTimeMillis();
        Long lastAttempt = lastAttemptAt.get(boardId);
        // The gate is the later of the stored lastFreshenAt and this instance's in-memory attempt
        // time. A pass that ended in error, throttling or "no-active-sprints" banked no watermark,
        // yet it still blocks re-entry here. Example: with an interval of 240000 ms and an attempt
        // 100000 ms ago, the result is "fresh" with nextEligibleInMs 140000.
        long gateMs = Math.max(
            lastFreshen != null ? lastFreshen.getTime() : 0L,
            lastAttempt != null ? lastAttempt : 0L);
        // gateMs of 0 means the board was never freshened and never attempted on this instance, so
        // such a call always proceeds. force skips the interval check but not the lock.
        if (!force && gateMs > 0 && (now - gateMs) < effectiveMinInterval) {
            LOGGER.debug("[TfsSmartFreshen] board={} status=fresh lastFreshenAt={} lastAttemptAt={} nextEligibleMs={} (effectiveInterval={})",
                boardId, lastFreshen, lastAttempt, effectiveMinInterval - (now - gateMs), effectiveMinInterval);
            summary.setStatus("fresh");
            if (lastFreshen != null) summary.setLastFreshenAt(lastFreshen.getTime());
            summary.setNextEligibleInMs(effectiveMinInterval - (now - gateMs));
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // 7. Acquire the per-SessionBoard freshen lock.
        String lockOwner = freshenLockService.tryAcquire(boardId, STUCK_PASS_TAKEOVER_MS);
        // A null owner means another pass holds the lock. STUCK_PASS_TAKEOVER_MS is handed over as
        // the takeover threshold.
        if (lockOwner == null) {
            summary.setStatus("already-running");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // Stamped only after the lock is won and before any ADO call, so every started pass counts
        // toward the interval, including ones that later fail. A caller that loses the lock race
        // does not stamp.
        lastAttemptAt.put(boardId, System.currentTimeMillis());

        try {
            // 8. Collect scope.
            Scope scope = collectScope(board, tenant, almAccount);
            if (scope == null) {
                summary.setStatus("error");
                summary.setErrorMessage("collectScope returned null");
                return summary;
            }
            // Returning inside the try still reaches the finally, which releases the lock.
            if (scope.activeContainerIds.isEmpty()) {
                summary.setStatus("no-active-sprints");
                // lastFreshenAt is not advanced on this path.
                return summary;
            }
            if (scope.activeIterationPaths.isEmpty()) {
                summary.setStatus("no-tfs-iteration-mapping");
                LOGGER.debug("[TfsSmartFreshen] board={} no SyncMapper rows resolve to TFS iterations — operator action required", boardId);
                // Operator config issue — lastFreshenAt is not advanced either.
                return summary;
            }

            LOGGER.debug("[TfsSmartFreshen] board={} scope: activeSprints={}, iterationPaths={}, areaPaths={}, knownItems={}",
                boardId, scope.activeContainerIds.size(),
                scope.activeIterationPaths.size(), scope.activeAreaPaths.size(),
                scope.knownByTfsId.size());

            // Pass mode: a full reconcile is due when forced, never done, or
            // older than the effective full-reconcile interval.
            java.util.Date lastReconcile = board.getLastFullReconcileAt();
            // force always implies a full reconcile.
            boolean fullReconcileDue = force || lastReconcile == null
                || (System.currentTimeMillis() - lastReconcile.getTime()) >= effectiveFullReconcileInterval;
            LOGGER.debug("[TfsSmartFreshen] board={} pass mode={} (lastFullReconcileAt={}, effectiveFullReconcileInterval={})",
                boardId, fullReconcileDue ? "FULL-RECONCILE" : "STEADY-STATE", lastReconcile, effectiveFullReconcileInterval);

            // 9. Light WIQL — one query per scoped iteration, deduped by id.
            List<String> tfsIds = runLightWiql(scope);
            LOGGER.debug("[TfsSmartFreshen] board={} light WIQL returned {} ids", boardId, tfsIds.size());
            // Checked before any marker or heavy fetch. No watermark moves, so each later pass
            // repeats the WIQL and aborts again for as long as the result stays above 2000.
            if (tfsIds.size() > MAX_LIGHT_RESULTS) {
                LOGGER.warn("[TfsSmartFreshen] board={} {} > {} cap; aborting",
                    boardId, tfsIds.size(), MAX_LIGHT_RESULTS);
                summary.setStatus("too-many-changes");
                summary.setChangeCount(tfsIds.size());
                return summary;
            }

            // 10. Cheap change-marker batch (Id, ChangedDate, Rev, Parent,
            //     WorkItemType). Only items whose date, rev or parent moved
            //     go to the heavy fetch.
            MarkerFetchResult markerFetch = fetchChangeMarkers(tfsIds, scope);
            Map<String, ChangeMarker> markersByTfsId = markerFetch.markers;
            // Ids from failed marker pages have no marker, and classifyLight treats an absent
            // marker as in sync; the fallback below exists for that reason.
            LightClassification light = classifyLight(tfsIds, markersByTfsId, scope);
            // Failed marker-page ids were never compared. Feed any that match a
            // KNOWN item into the heavy fetch as a fallback — never drop a tracked
            // item from the pass just because one marker page transiently failed.
            if (!markerFetch.failedIds.isEmpty()) {
                // Only known ids get the fallback. A failed id that is new to the board has no
                // marker, so isMissingImportable rejects it, and its import waits for a pass in
                // which its marker page succeeds.
                int fallback = 0;
                for (String fid : markerFetch.failedIds) {
                    if (scope.knownByTfsId.containsKey(fid) && !light.outOfSyncIds.contains(fid)) {
                        light.outOfSyncIds.add(fid);
                        fallback++;
                    }
                }
                LOGGER.warn("[TfsSmartFreshen] board={} {} marker page id(s) failed; {} known item(s) added to the heavy fetch as fallback",
                    boardId, markerFetch.failedIds.size(), fallback);
            }
            LOGGER.debug("[TfsSmartFreshen] board={} classification: outOfSync={} missing={} kendisOnly={}",
                boardId, light.outOfSyncIds.size(),
                light.missingPerIteration.size(),
                light.staleInKendisOnly.size());
            for (Map.Entry<String, List<String>> e : light.missingPerIteration.entrySet()) {
                LOGGER.debug("[TfsSmartFreshen] board={} missing items in iteration \"{}\": {}",
                    boardId, e.getKey(), e.getValue());
            }

            // Step 10b — on a full-reconcile pass, known items that are no longer
            // returned by the light WIQL get a change check via a separate marker
            // batch; only the changed ones feed the heavy fetch below, capped per pass.
            Set<String> driftedToFetch = new java.util.LinkedHashSet<>();
            int driftedDeferred = 0;
            // Drifted items are only checked on full-reconcile passes; steady-state passes ignore
            // them.
            if (fullReconcileDue && !light.staleInKendisOnly.isEmpty()) {
                // Same latch as step 10: a transient failed marker page falls
                // back to "changed" so a drifted item is never left permanently stale.
                MarkerFetchResult driftedFetch =
                    fetchChangeMarkers(new ArrayList<>(light.staleInKendisOnly), scope);
                Set<String> changedDrifted = new java.util.LinkedHashSet<>();
                for (String id : light.staleInKendisOnly) {
                    // Tested before the marker comparison because a page that threw midway lists
                    // all its ids as failed, even ones whose markers were already stored.
                    if (driftedFetch.failedIds.contains(id)) {
                        changedDrifted.add(id);
                        continue;
                    }
                    if (markerIndicatesChange(driftedFetch.markers.get(id),
                        scope.knownByTfsId.get(id), scope)) {
                        changedDrifted.add(id);
                    }
                }
                for (String id : changedDrifted) {
                    if (driftedToFetch.size() < MAX_DRIFTED_FETCH_PER_PASS) {
                        driftedToFetch.add(id);
                    } else {
                        driftedDeferred++;
                    }
                }
                LOGGER.debug("[TfsSmartFreshen] board={} drifted-out delta: {} checked, {} changed ({} from failed marker pages), {} fetched, {} deferred",
                    boardId, light.staleInKendisOnly.size(), changedDrifted.size(),
                    driftedFetch.failedIds.size(), driftedToFetch.size(), driftedDeferred);
            }

            // Step 10c — merge all changed items into ONE heavy-fetch set (tracked
            // changes + importable missing items + changed-drifted items) so the
            // batch cap below is enforced ONCE over the real delta.
            Set<String> heavyKeySet = new java.util.LinkedHashSet<>();
            // Insertion order decides which ids survive the cap below: tracked out-of-sync items
            // first, then importable missing items, then changed drifted items. When the combined
            // set exceeds MAX_CHANGES_PER_PASS, drifted items are therefore the first to be
            // deferred.
            heavyKeySet.addAll(light.outOfSyncIds);
            int missingTotal = 0;
            int missingImportable = 0;
            // All missing ids sit under the single key "unknown", so this walks one list in
            // light-WIQL (hash) order.
            for (List<String> v : light.missingPerIteration.values()) {
                if (v == null) continue;
                for (String mid : v) {
                    missingTotal++;
                    // Importable only when its parent IS a known on-board item OR
                    // a bucket route exists for its workItemType.
                    if (isMissingImportable(markersByTfsId.get(mid), scope)) {
                        heavyKeySet.add(mid);
                        missingImportable++;
                    }
                }
            }
            if (missingTotal > 0) {
                LOGGER.debug("[TfsSmartFreshen] board={} missing delta: {} candidates, {} importable (parent on board / bucket route), {} skipped",
                    boardId, missingTotal, missingImportable, missingTotal - missingImportable);
            }
            heavyKeySet.addAll(driftedToFetch);

            // 10d — enforce the per-pass change cap on the COMBINED delta. Excess
            // changed items are deferred without advancing lastSyncDate, so the
            // next tick's marker check re-detects them.
            int deferredByCap = 0;
            if (heavyKeySet.size() > MAX_CHANGES_PER_PASS) {
                Set<String> capped = new java.util.LinkedHashSet<>();
                for (String id : heavyKeySet) {
                    if (capped.size() < MAX_CHANGES_PER_PASS) capped.add(id);
                    else deferredByCap++;
                }
                LOGGER.warn("[TfsSmartFreshen] board={} {} changed item(s) > {} cap; deferring {} to subsequent passes",
                    boardId, heavyKeySet.size(), MAX_CHANGES_PER_PASS, deferredByCap);
                heavyKeySet = capped;
            }
            // Combined count deferred this pass (drifted non-fetch + cap overflow) —
            // predicts "more changes pending" so the status can be `partial`.
            int remaining = driftedDeferred + deferredByCap;

            // 11. Heavy fetch — only when something changed.
            ApplyResult result = new ApplyResult();
            // An empty set skips the heavy fetch, and the pass still banks lastFreshenAt.
            if (!heavyKeySet.isEmpty()) {
                JSONArray fullItems = runHeavyFetch(new ArrayList<>(heavyKeySet), scope);
                result = classifyAndApply(fullItems, scope, board, tenant);
            }

            // 12. Build summary.
            summary.setChecked(tfsIds.size());
            // "checked" is the light-WIQL count. "updated" counts items saved with field diffs;
            // watermark-only advances count as ignored.
            summary.setUpdated(result.updatedItemIds.size());
            summary.setIgnored(result.ignored);
            // Surface the TFS ids of newly imported items to the client.
            List<String> importedTfsIds = new ArrayList<>();
            for (Item imp : result.importedItems) {
                if (imp != null && PropertyValidator.isValid(imp.getTfsId())) {
                    importedTfsIds.add(imp.getTfsId());
                }
            }
            summary.setNewArrivalKeys(importedTfsIds);

            // Consolidated log — print the full lists so a tester can verify
            // which Kendis item was updated with which changes.
            if (result.updatedItemIds.isEmpty()) {
                LOGGER.debug("[TfsSmartFreshen] board={} no Kendis items required updating (outOfSync={}, ignored={})",
                    boardId, light.outOfSyncIds.size(), result.ignored);
            } else {
                LOGGER.debug("[TfsSmartFreshen] board={} UPDATED {} items:",
                    boardId, result.updatedItemIds.size());
                for (AppliedChange c : result.appliedChanges) {
                    LOGGER.debug("[TfsSmartFreshen]   -> {} ({}) {}",
                        c.tfsId, c.itemId, c.changeSummary);
                }
            }
            if (!result.importedItemIds.isEmpty()) {
                LOGGER.debug("[TfsSmartFreshen] board={} IMPORTED {} missing item(s)",
                    boardId, result.importedItemIds.size());
            }
            if (result.missingNotImportedCount > 0) {
                LOGGER.debug("[TfsSmartFreshen] board={} {} missing item(s) not imported " +
                    "(no on-board parent + no bucket route) — leave to Resync",
                    boardId, result.missingNotImportedCount);
            }
            if (result.parentDeferredCount > 0) {
                LOGGER.debug("[TfsSmartFreshen] board={} {} item(s) had parent changes deferred to Resync " +
                    "(new parent not on this board)", boardId, result.parentDeferredCount);
            }

            // 13. Post-pass — atomic watermark update + push broadcast.
            Date passEnd = new Date();
            // Always bank the steady-state watermark — the pass ran, the
            // observed deltas applied.
            board.setLastFreshenAt(passEnd);
            // Bank the full-reconcile watermark too — but only when the pass
            // set was COMPLETE (no changed deltas deferred by the caps).
            Date reconcileStamp = null;
            // Because lastFullReconcileAt stays put when anything was deferred, the next pass is
            // again a full reconcile and re-checks the drifted items. lastFreshenAt advances
            // regardless, so the min-interval gate still spaces those retries.
            if (fullReconcileDue && remaining == 0) {
                reconcileStamp = passEnd;
                board.setLastFullReconcileAt(passEnd);
            }
            // The in-memory setters above only affect the caller's board object; persistence goes
            // through this targeted update.
            persistBoardWatermarks(boardId, tenant, passEnd, reconcileStamp);
            summary.setLastFreshenAt(passEnd.getTime());

            List<Item> toPush = new ArrayList<>();
            toPush.addAll(result.updatedItems);
            toPush.addAll(result.importedItems);
            // The push runs after the watermark write, so a failed push cannot roll the watermark
            // back.
            pushDeltas(toPush, board, scope);

            // Completion signal: when changes were deferred, report `partial` +
            // remaining; a pass with nothing deferred is `ok`.
            if (remaining > 0) {
                summary.setStatus("partial");
                summary.setRemaining(remaining);
            } else {
                summary.setStatus("ok");
            }

        } catch (AlmThrottledException te) {
            // Azure DevOps is rate-limiting (HTTP 429). Abort the pass WITHOUT
            // advancing watermarks so the next tick retries the full delta.
            LOGGER.warn("[TfsSmartFreshen] pass aborted for {} — ADO rate limit (429): {}", boardId, te.getMessage());
            // No watermark is written, but the attempt time was already stamped, so a retry waits
            // out the min interval unless forced. This catch must stay ahead of the generic one.
            summary.setStatus("alm-error");
            summary.setErrorMessage("Azure DevOps rate-limited the request; the pass will retry automatically.");
            return summary;
        } catch (Exception e) {
            LOGGER.error("[TfsSmartFreshen] pass failed for {}: {}", boardId, StringUtils.getTraceString(e));
            summary.setStatus("error");
            // Sanitized — the raw exception can carry internal URLs/state.
            summary.setErrorMessage("Freshen pass failed due to an internal error; see server log for details.");
            return summary;
        } finally {
            // Runs for every return after the lock was won, including the early returns inside the
            // try.
            freshenLockService.release(boardId, lockOwner);
            summary.setDurationMs(System.currentTimeMillis() - start);
        }
        return summary;
    }

    /**
     * Atomic watermark write — {lastFreshenAt} always, {lastFullReconcileAt}
     * only when {@code lastFullReconcileAt != null}.
     */
    private void persistBoardWatermarks(String boardId, String tenant,
                                         Date lastFreshenAt, Date lastFullReconcileAt)
    {
        try {
            org.springframework.data.mongodb.core.query.Query q =
                new org.springframework.data.mongodb.core.query.Query();
            // new ObjectId throws for a board id that is not a valid ObjectId hex string. That
            // lands in the catch below like any write failure and does not change the pass status.
            q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("_id")
                .is(new org.bson.types.ObjectId(boardId)));
            // With a mismatched tenant the query matches nothing, and the update silently changes
            // no document.
            q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
            org.springframework.data.mongodb.core.query.Update u =
                new org.springframework.data.mongodb.core.query.Update();
            u.set("lastFreshenAt", lastFreshenAt);
            if (lastFullReconcileAt != null) {
                u.set("lastFullReconcileAt", lastFullReconcileAt);
            }
            // Only the named fields are set, so other board fields are not overwritten, unlike a
            // save of the whole SessionBoard.
            mongoTemplate.updateFirst(q, u, SessionBoard.class);
        } catch (Exception e) {
            // Non-fatal — log and continue.
            LOGGER.warn("[TfsSmartFreshen] board={} watermark persist failed: {}",
                boardId, e.getMessage());
        }
    }

    /** Distinguishes an Azure DevOps HTTP-429 rate limit inside a pass so the
     *  whole pass can abort WITHOUT advancing watermarks (the next tick then
     *  retries the full delta). Carrier only — never escapes the pass. */
    static final class AlmThrottledException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        AlmThrottledException(String message) { super(message); }
    }

    /** Walks the throwable cause chain (capped depth) looking for a
     *  {@code BradevanJiraException} carrying code 429. */
    private static boolean isThrottled(Throwable t) {
        int depth = 0;
        // Only the first six throwables in the chain are inspected; a 429 nested deeper is handled
        // as an ordinary failure.
        for (Throwable cur = t; cur != null && depth++ < 6; cur = cur.getCause()) {
            if (cur instanceof com.bradevan.exception.BradevanJiraException) {
                Integer code = ((com.bradevan.exception.BradevanJiraException) cur).getCode();
                // Null-checked before unboxing because getCode returns an Integer.
                if (code != null && code == 429) return true;
            }
        }
        return false;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Scope collection
    // ──────────────────────────────────────────────────────────────────────

    /** Carry-over scope for a freshen pass. Built once at pass start;
     *  threaded through the WIQL/classify/apply phases. */
    static final class Scope {
        SessionBoard board;
        String tenant;
        AlmAccount almAccount;
        Session session;
        final java.util.Set<String> activeContainerIds = new java.util.HashSet<>();
        final java.util.Set<String> activeIterationPaths = new java.util.HashSet<>();
        final java.util.Set<String> activeAreaPaths = new java.util.HashSet<>();
        // iterationPath -> Kendis containerId (from ItemSyncMapper).
        final java.util.Map<String, String> kendisContainerIdByIterationPath = new java.util.HashMap<>();
        // tfsId -> known Kendis Item snapshot.
        final java.util.Map<String, ItemLite> knownByTfsId = new java.util.HashMap<>();
        // SyncMappers + team config used by webHookSyncServiceImpl.mapItemFromItemSyncMapper.
        List<ItemSyncMapper> syncMappers = new ArrayList<>();
        final HashMap<String, TFSTeamMapping> tfsTeamMappingByTeamId = new HashMap<>();
        List<TFSAlmConfigurations> tfsAlmConfigsList = new ArrayList<>();

        // Parking-bucket config + per-pass lookup cache. A TFS item whose
        // workItemType is routed to a bucket type can be parked under that
        // type's bucket Item when it has no usable TFS parent.
        boolean bucketsEnabled;
        final java.util.Map<String, String> bucketTypeIdByTfsItemType = new java.util.HashMap<>();
        final java.util.Map<String, Item> bucketItemByTypeId = new java.util.HashMap<>();

        // TFS workItemType strings of items stored as Kendis Features on this
        // board. Freshen does not auto-import items of these types.
        final java.util.Set<String> featureLevelTfsTypes = new java.util.HashSet<>();

        // Session statuses keyed by tfsProjectId + itemType + title; handed to
        // the import builder.
        final java.util.HashMap<String, Status> statusMap = new java.util.HashMap<>();
        // Per-pass cache of resolved statuses keyed by projectId|workItemType|state
        // (misses cached as null).
        final java.util.Map<String, Status> statusByItemTypeAndState = new java.util.HashMap<>();

        // TFS projects of the session — needed by getKendisItemFromTFSItem and
        // the date / custom-field mapping.
        final Map<String, TFSProject> tfsProjectsMapById = new HashMap<>();
        final Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();

        // Company resolution: cid for the push, companyPrefix for the audit log.
        String companyPrefix;
        String cid;
    }

    /** Lite snapshot of a Kendis Item for classification. */
    static final class ItemLite {
        String id;
        String tfsId;
        Date lastSyncDate;
        // item.almRevision — the ADO {@code System.Rev} we last mirrored. Nullable.
        String almRevision;
        // Kendis parent (Item id of parent). Null when orphan.
        String parentItemId;
        // TFS id of the parent, resolved from the other known items on the
        // board. Used for the parent-change check.
        String parentTfsId;
        // True when the item is a Feature on the board.
        boolean isFeature;
        // Feature's TFS parent pointer (item.tfsFieldByKey.ParentId).
        String featureParentTfsId;
    }

    /** Result of the light WIQL + light fetch. */
    static final class LightClassification {
        // Known tfsIds whose change marker indicates a change.
        final List<String> outOfSyncIds = new ArrayList<>();
        // tfsIds in light WIQL but not in knownByTfsId — new arrivals.
        // All collected under the key "unknown".
        final java.util.Map<String, List<String>> missingPerIteration = new java.util.HashMap<>();
        // tfsIds in knownByTfsId but not in light WIQL — scope changes.
        final java.util.Set<String> staleInKendisOnly = new java.util.HashSet<>();
    }

    /** End-to-end apply outcome. */
    static final class ApplyResult {
        final List<String> updatedItemIds = new ArrayList<>();
        final List<Item> updatedItems = new ArrayList<>();
        // Parallel to updatedItemIds — same order, same items. Drives the
        // consolidated tester log.
        final List<AppliedChange> appliedChanges = new ArrayList<>();
        int ignored = 0;
        // Items whose new TFS parent is not on this board — left to Resync.
        int parentDeferredCount = 0;
        // Newly-imported Items (TFS items new to this board). Mirrors
        // updatedItems shape so the post-pass push helper can stream them identically.
        final List<String> importedItemIds = new ArrayList<>();
        final List<Item> importedItems = new ArrayList<>();
        // Missing items we did NOT import — no on-board parent and no bucket
        // route. Operators must use Resync to bring those in.
        int missingNotImportedCount = 0;
    }

    /** Change summary for one updated item — descriptive enough to
     *  reconstruct the diff from a tester's log alone. */
    static final class AppliedChange {
        final String itemId;
        final String tfsId;
        final String changeSummary;
        AppliedChange(String itemId, String tfsId, String changeSummary) {
            this.itemId = itemId;
            this.tfsId = tfsId;
            this.changeSummary = changeSummary;
        }
    }

    /** Build the scope for a pass. */
    Scope collectScope(SessionBoard board, String tenant, AlmAccount almAccount)
    {
        // Never returns null. Each lookup failure is logged and leaves its part of the scope
        // empty.
        Scope scope = new Scope();
        scope.board = board;
        scope.tenant = tenant;
        scope.almAccount = almAccount;
        scope.session = board.getSession();

        // Company resolution. Used both for the push (cid) and for the audit
        // log (companyPrefix).
        try {
            com.bradevan.safe.persistence.entity.Company company =
                companyRepository.findByTenant(tenant);
            if (company != null) {
                // Without a company the pass still runs, but pushDeltas sends nothing and the
                // empty-card cleanup is skipped.
                scope.cid = company.getId();
                scope.companyPrefix = company.getUrlPrefix();
            }
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] company resolution failed for tenant {}: {}",
                tenant, e.getMessage());
        }

        // Active containers (endDate >= today).
        Date today = new Date();
        if (board.getContainers() != null) {
            for (Container c : board.getContainers()) {
                if (c == null) continue;
                // A container missing either date is never active, even if the other date is set.
                if (c.getStartDate() == null || c.getEndDate() == null) continue;
                // Compared against the current instant, so an end date earlier than now, even
                // earlier today, counts as past.
                if (c.getEndDate().before(today)) continue;
                if (PropertyValidator.isValid(c.getId())) {
                    scope.activeContainerIds.add(c.getId());
                }
            }
        }

        // ItemSyncMapper resolution: container -> iteration path.
        try {
            List<ItemSyncMapper> mappers = customRepositoryImpl
                .findItemSyncMapperBySessionBoard(board, tenant);
            scope.syncMappers = (mappers != null) ? mappers : Collections.emptyList();
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] findItemSyncMapperBySessionBoard failed: {}", e.getMessage());
            scope.syncMappers = Collections.emptyList();
        }
        // Mappers of inactive containers still reach mapItemFromItemSyncMapper through
        // scope.syncMappers; only the iteration set is filtered.
        for (ItemSyncMapper m : scope.syncMappers) {
            if (m == null) continue;
            if (m.getContainer() == null || m.getTfsSprint() == null) continue;
            String containerId = m.getContainer().getId();
            String iterationPath = m.getTfsSprint().getIterationPath();
            if (!PropertyValidator.isValid(containerId)
                || !PropertyValidator.isValid(iterationPath)) continue;
            // Only collect iteration paths whose container is still active.
            if (!scope.activeContainerIds.contains(containerId)) continue;
            scope.activeIterationPaths.add(iterationPath);
            // When several containers map the same iteration path, the first mapper in repository
            // order wins.
            scope.kendisContainerIdByIterationPath.putIfAbsent(iterationPath, containerId);
        }

        // Area-path set from all configured team mappings.
        if (scope.session != null
            && scope.session.getTfsAlmConfigurations() != null)
        {
            com.bradevan.safe.persistence.entity.TFSAlmConfigurations tfsAlmConfig = null;
            try {
                tfsAlmConfig = customRepositoryImpl.findTeamMappingByConfigurationId(
                    scope.session.getTfsAlmConfigurations().getId());
            } catch (Exception e) {
                LOGGER.warn("[TfsSmartFreshen] findTeamMappingByConfigurationId failed: {}",
                    e.getMessage());
            }
            if (tfsAlmConfig != null && tfsAlmConfig.getTeamMappings() != null) {
                for (TFSTeamMapping ttm : tfsAlmConfig.getTeamMappings()) {
                    if (ttm == null || !PropertyValidator.isValid(ttm.getKendisTeamId())) continue;
                    // A later mapping with the same Kendis team id replaces an earlier one.
                    scope.tfsTeamMappingByTeamId.put(ttm.getKendisTeamId(), ttm);

                    // The area set is a scope filter for the light WIQL, not a
                    // team-container decision — mapItemFromItemSyncMapper decides
                    // the teamContainer binding downstream.
                    if (PropertyValidator.isValid(ttm.getTfsAreaPath())) {
                        scope.activeAreaPaths.add(ttm.getTfsAreaPath());
                    }
                    if (PropertyValidator.isValid(ttm.getTfsAreaPathsForTeam())) {
                        for (String ap : ttm.getTfsAreaPathsForTeam()) {
                            if (PropertyValidator.isValid(ap)) scope.activeAreaPaths.add(ap);
                        }
                    }
                }
                // Handed to mapItemFromItemSyncMapper.
                scope.tfsAlmConfigsList.add(tfsAlmConfig);
            }
        }

        // TFS projects by id / name + the session's statuses for the import builder.
        if (scope.session != null) {
            try {
                List<TFSProject> tfsProjects =
                    tfsProjectRepository.findProjectBySessionId(scope.session.getId());
                if (tfsProjects != null) {
                    for (TFSProject p : tfsProjects) {
                        if (p == null) continue;
                        if (PropertyValidator.isValid(p.getTfsId())) {
                            scope.tfsProjectsMapById.put(p.getTfsId(), p);
                        }
                        if (PropertyValidator.isValid(p.getName())) {
                            scope.tfsProjectsMapByName.put(p.getName(), p);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("[TfsSmartFreshen] tfsProjects lookup failed: {}", e.getMessage());
            }
            try {
                List<Status> statuses = statusRepository.findBySessionId(scope.session.getId());
                if (statuses != null) {
                    for (Status s : statuses) {
                        if (s == null) continue;
                        // Plain concatenation with no separator; null parts become the text
                        // "null".
                        String key = s.getTfsProjectId() + s.getItemType() + s.getTitle();
                        scope.statusMap.put(key, s);
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("[TfsSmartFreshen] statuses lookup failed: {}", e.getMessage());
            }
        }

        // Parking-bucket config: TFS workItemType name -> bucket IssueType id.
        // Lookup is type-string-exact, no case folding.
        try {
            Session sess = scope.session;
            if (sess != null && Boolean.TRUE.equals(sess.getBucketEnabled())
                && sess.getBuckets() != null) {
                // Set before the route loop, so buckets can be enabled with no routes at all.
                scope.bucketsEnabled = true;
                for (java.util.Map.Entry<String, IssueType> entry : sess.getBuckets().entrySet()) {
                    String bucketTypeId = entry.getKey();
                    IssueType bucketType = entry.getValue();
                    if (bucketTypeId == null || bucketType == null) continue;
                    if (bucketType.getAlmTypes() == null) continue;
                    for (java.util.Map<String, String> m : bucketType.getAlmTypes()) {
                        if (m == null) continue;
                        String name = m.get("name");
                        if (PropertyValidator.isValid(name)) {
                            // When two bucket types list the same ALM type name, the one visited
                            // last wins, in the map's iteration order.
                            scope.bucketTypeIdByTfsItemType.put(name, bucketTypeId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] bucket config resolution failed: {}", e.getMessage());
        }

        // Diagnostic: dump resolved bucket scope so a missing-import that DOES
        // have a bucket route can be traced from the log alone.
        LOGGER.debug("[TfsSmartFreshen] board={} buckets: enabled={} tfsTypeRoutes={}",
            board.getId(), scope.bucketsEnabled, scope.bucketTypeIdByTfsItemType);

        // Known items are not loaded on this path; the caller stops at the empty-sprint check
        // anyway.
        if (scope.activeContainerIds.isEmpty()) {
            return scope; // caller short-circuits on empty activeContainerIds
        }
        // Items currently on this board, keyed by tfsId. Mongo-side field
        // projection — fetch ONLY the fields the classify phase reads.
        org.springframework.data.mongodb.core.query.Query q =
            new org.springframework.data.mongodb.core.query.Query();
        q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
        q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("sessionBoards.$id")
            .is(new org.bson.types.ObjectId(board.getId())));
        q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("archive").is(false));
        // Archived rows and rows with a non-zero rowStatus are left out, so their ids come back
        // from WIQL as missing. importMissingItem's any-state check then stops them from being
        // imported a second time.
        q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("rowStatus").is(0));
        q.fields()
            .include("tfsId")
            .include("lastSyncDate")
            .include("almRevision")
            .include("tenant")
            .include("type")
            .include("tfsItemType")
            .include("parent")
            .include("tfsFieldByKey.ParentId");
        // Streamed read via the native collection cursor — no Item-entity hydration.
        com.mongodb.DBCursor cursor = mongoTemplate.getCollection("item").find(
            q.getQueryObject(), q.getFieldsObject());
        try {
            while (cursor.hasNext()) {
                com.mongodb.DBObject doc = cursor.next();
                if (doc == null) continue;
                Object tenantVal = doc.get("tenant");
                // The tenant is checked again on each row, on top of the query criterion.
                if (tenantVal == null || !tenant.equals(String.valueOf(tenantVal))) continue;
                Object tfsIdVal = doc.get("tfsId");
                String tfsId = (tfsIdVal == null) ? null : String.valueOf(tfsIdVal);
                if (!PropertyValidator.isValid(tfsId)) continue;
                ItemLite lite = new ItemLite();
                lite.id = String.valueOf(doc.get("_id"));
                lite.tfsId = tfsId;
                Object lsd = doc.get("lastSyncDate");
                lite.lastSyncDate = (lsd instanceof Date) ? (Date) lsd : null;
                Object rev = doc.get("almRevision");
                lite.almRevision = (rev == null) ? null : String.valueOf(rev);
                // Lightweight DBRef dereference: only the parent's id string is needed.
                Object parentObj = doc.get("parent");
                // The stored parent reference can decode as a DBRef or as a plain document with
                // "$id"; both yield the parent's id string.
                if (parentObj instanceof com.mongodb.DBRef) {
                    Object pid = ((com.mongodb.DBRef) parentObj).getId();
                    lite.parentItemId = (pid == null) ? null : String.valueOf(pid);
                } else if (parentObj instanceof com.mongodb.DBObject) {
                    Object pid = ((com.mongodb.DBObject) parentObj).get("$id");
                    lite.parentItemId = (pid == null) ? null : String.valueOf(pid);
                }
                // Keyed by tfsId, so two live board items with the same tfsId collapse into the
                // one read last.
                scope.knownByTfsId.put(tfsId, lite);

                Object kendisType = doc.get("type");
                Object tfsItemType = doc.get("tfsItemType");
                lite.isFeature = (kendisType != null) && Item.FEATURE.equals(String.valueOf(kendisType));
                if (lite.isFeature) {
                    // Feature parent pointer is stored in tfsFieldByKey.ParentId.
                    Object fbk = doc.get("tfsFieldByKey");
                    if (fbk instanceof com.mongodb.DBObject) {
                        Object pid = ((com.mongodb.DBObject) fbk).get("ParentId");
                        lite.featureParentTfsId = (pid == null) ? null : String.valueOf(pid);
                    }
                }
                if (lite.isFeature && tfsItemType != null
                    && PropertyValidator.isValid(String.valueOf(tfsItemType))) {
                    // Any Feature on the board adds its tfsItemType, and items of that type are
                    // then never auto-imported.
                    scope.featureLevelTfsTypes.add(String.valueOf(tfsItemType));
                }
            }
        } finally {
            cursor.close();
        }

        // Pass 2: lookup parentItemId -> parent's tfsId (null result = parent
        // not on this board or orphan).
        java.util.Map<String, String> idToTfsId = new java.util.HashMap<>();
        for (ItemLite lite : scope.knownByTfsId.values()) {
            if (lite == null || lite.id == null) continue;
            idToTfsId.put(lite.id, lite.tfsId);
        }
        for (ItemLite lite : scope.knownByTfsId.values()) {
            if (lite == null || lite.parentItemId == null) continue;
            // parentTfsId stays null when the parent is not a known item on this board.
            lite.parentTfsId = idToTfsId.get(lite.parentItemId);
        }

        return scope;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Light WIQL
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Build the light WIQL:
     * {@code [System.IterationPath] = 'X' [AND [System.AreaPath] IN ('Y','Z',...)] AND [System.State] <> ''}.
     *
     * <p>Runs ONE query per iteration rather than a single OR-collapsed query,
     * so a failing (e.g. stale) iteration path only loses its own results and
     * is logged for the operator to fix in the {@link ItemSyncMapper}.</p>
     */
    List<String> runLightWiql(Scope scope)
    {
        java.util.Set<String> ids = new java.util.HashSet<>();
        if (scope.activeIterationPaths.isEmpty()) return new ArrayList<>(ids);
        // Results merge into one set, so an id that appears under two iterations is kept once, and
        // "contributed" counts only ids not seen before. The returned list follows hash order, not
        // ADO order.
        for (String iteration : scope.activeIterationPaths) {
            int sizeBefore = ids.size();
            boolean ok = runLightWiqlForIteration(iteration, scope.activeAreaPaths, scope, ids);
            int contributed = ids.size() - sizeBefore;
            if (ok) {
                LOGGER.debug("[TfsSmartFreshen] iteration \"{}\" contributed {} ids", iteration, contributed);
            } else {
                LOGGER.warn("[TfsSmartFreshen] light WIQL failed for iteration \"{}\" — likely a stale " +
                    "iteration path in the SyncMapper (e.g. renamed/deleted in ADO). Pass continues with " +
                    "the other {} iteration(s).",
                    iteration, scope.activeIterationPaths.size() - 1);
            }
        }
        return new ArrayList<>(ids);
    }

    /** Per-iteration WIQL. Returns true on positive success, false on failure. */
    private boolean runLightWiqlForIteration(String iteration, java.util.Set<String> areas, Scope scope, java.util.Set<String> ids)
    {
        StringBuilder wiql = new StringBuilder()
            .append("SELECT [System.Id] FROM WorkItems WHERE ")
            .append("[System.IterationPath] = '").append(iteration.replace("'", "''")).append("'");
        // With no team area paths no area filter is added, and the iteration alone bounds the
        // query.
        if (areas != null && !areas.isEmpty()) {
            // The area filter is the union of every team mapping's paths and is the same for all
            // iterations.
            wiql.append(" AND [System.AreaPath] IN (").append(joinQuoted(areas)).append(")");
        }
        wiql.append(" AND [System.State] <> ''");

        JSONObject body = new JSONObject();
        body.put("query", wiql.toString());
        TFSResponse response;
        try {
            response = tfsUtils.getWorkItemsByTFSQueryString(body.toString(), scope.almAccount, false);
        } catch (Exception e) {
            // Checked before the generic failure path so a 429 aborts the whole pass with its
            // watermarks untouched.
            if (isThrottled(e)) {
                // Propagate so the whole pass aborts with watermarks intact and
                // the next tick retries — do NOT swallow this into a false "failed".
                throw new AlmThrottledException("WIQL for iteration \"" + iteration + "\" hit ADO rate limit");
            }
            LOGGER.warn("[TfsSmartFreshen] WIQL for \"{}\" threw: {}", iteration, collectMessages(e));
            return false;
        }
        if (response == null || !PropertyValidator.isValid(response.getContent())) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(response.getContent());
            JSONArray arr = json.has("workItems") ? json.getJSONArray("workItems") : null;
            // A body without "workItems" counts as a successful empty result, not a failure.
            if (arr == null) return true;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject wi = arr.getJSONObject(i);
                // get throws when an entry has no "id". Ids already added from this response stay
                // in the shared set even though the method then returns false.
                String id = String.valueOf(wi.get("id"));
                if (PropertyValidator.isValid(id)) ids.add(id);
            }
            return true;
        } catch (Exception parseEx) {
            LOGGER.warn("[TfsSmartFreshen] WIQL response parse failed for \"{}\": {}",
                iteration, parseEx.getMessage());
            return false;
        }
    }

    /** Walk the throwable cause chain (capped depth) collecting messages, so
     *  a server-side message wrapped by the client is still surfaced. */
    private static String collectMessages(Throwable t) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        Throwable cur = t;
        // The depth cap of 6 bounds the walk even if a cause chain loops back on itself.
        while (cur != null && depth++ < 6) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(String.valueOf(cur.getMessage()));
            cur = cur.getCause();
        }
        return sb.toString();
    }

    // ADO error messages that name a stale path inside «'…'».
    // TF51011 — typically an iteration path that's gone; TF51005 — area path.
    private static final Pattern TF51011_PATH = Pattern.compile(
        "TF51011[^\u00AB]*\u00AB'([^']+)'\u00BB");
    private static final Pattern TF51005_PATH = Pattern.compile(
        "TF51005[^\u00AB]*\u00AB'([^']+)'\u00BB");

    private static boolean handleStalePath(java.util.Set<String> active, String msg, Pattern pattern, String label, String code) {
        java.util.regex.Matcher m = pattern.matcher(msg);
        if (!m.find()) return false;
        String raw = m.group(1);
        // Also try the form with doubled backslashes collapsed.
        String unescaped = raw.replace("\\\\", "\\");
        String toRemove = active.contains(raw) ? raw : (active.contains(unescaped) ? unescaped : null);
        if (toRemove == null) {
            // Server reported a stale path we don't have — log diagnostic and bail.
            LOGGER.warn("[TfsSmartFreshen] {} \"{}\" reported as stale by ADO but not found in active set (raw={}, unescaped={}, set={})",
                code, raw, raw, unescaped, active);
            return false;
        }
        active.remove(toRemove);
        LOGGER.warn("[TfsSmartFreshen] dropping stale {} path \"{}\" ({}) — fix the SyncMapper / mapping in Kendis settings; retrying with {} remaining",
            label, toRemove, code, active.size());
        return true;
    }

    private static String joinQuoted(java.util.Set<String> values) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String v : values) {
            if (!first) sb.append(",");
            // Same escaping as the iteration literal. Callers pass only non-empty sets; an empty
            // one would yield "IN ()".
            sb.append("'").append(v.replace("'", "''")).append("'");
            first = false;
        }
        return sb.toString();
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Change-marker detection
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Minimal projection of the ADO system fields we care about for change
     * detection. Items missing from the batch response (dropped per the
     * {@code errorPolicy=omit} flag) get no marker.
     */
    static final class ChangeMarker {
        final java.util.Date changedDate;
        final Integer rev;
        final String parentTfsId; // null when no parent
        /** TFS workItemType for this item. Captured per-marker so missing items
         *  can be checked for bucket routing without another call. */
        final String workItemType;
        ChangeMarker(java.util.Date changedDate, Integer rev, String parentTfsId, String workItemType) {
            this.changedDate = changedDate;
            this.rev = rev;
            this.parentTfsId = parentTfsId;
            this.workItemType = workItemType;
        }
    }

    /**
     * Outcome of {@link #fetchChangeMarkers}: the markers of every id that was
     * compared, PLUS any ids whose fetch FAILED (page exception, blank body,
     * or a page with no {@code "value"} array). Failed ids were NEVER compared,
     * so callers must NOT infer "not a real change" for them — they get a
     * heavy-fetch fallback.
     */
    static final class MarkerFetchResult {
        final java.util.Map<String, ChangeMarker> markers = new java.util.HashMap<>();
        final java.util.Set<String> failedIds = new java.util.HashSet<>();
    }

    /**
     * Cheap change-marker fetch — posts {ids, fields=[5], errorPolicy=omit} via
     * {@code getBatchItems} in pages of {@code MAX_BATCH_FIELDS_PAGE}.
     */
    MarkerFetchResult fetchChangeMarkers(List<String> tfsIds, Scope scope)
    {
        MarkerFetchResult result = new MarkerFetchResult();
        java.util.Map<String, ChangeMarker> out = result.markers;
        // An empty list yields no markers and no failures.
        if (tfsIds.isEmpty()) return result;
        // Consecutive pages of at most 200 ids, one POST each. Example: 450 ids become pages of
        // 200, 200 and 50.
        List<List<String>> pages = Lists.partition(tfsIds, MAX_BATCH_FIELDS_PAGE);
        for (List<String> page : pages) {
            JSONObject body = new JSONObject();
            JSONArray idsArr = new JSONArray();
            List<String> pageIds = new ArrayList<>();
            for (String id : page) {
                // Skip non-numeric ids.
                try {
                    // parseInt limits ids to the int range. A longer or non-numeric value, or a
                    // null id, lands in the catch below and is skipped.
                    idsArr.put(Integer.parseInt(id.trim()));
                    pageIds.add(id);
                } catch (Exception badId) {
                    LOGGER.warn("[TfsSmartFreshen] skipping non-numeric tfsId \"{}\" in marker batch", id);
                }
            }
            // A page whose ids were all non-numeric sends no request and is neither failed nor
            // compared. Those ids end up with no marker, which classifyLight reads as in sync.
            if (pageIds.isEmpty()) continue;
            body.put("ids", idsArr);
            body.put("fields", new JSONArray(java.util.Arrays.asList(
                "System.Id",
                "System.ChangedDate",
                "System.Rev",
                "System.Parent",
                "System.WorkItemType"))); // needed for bucket-routing of missing items
            // Ids that ADO leaves out under this policy get no marker and are not added to
            // failedIds, so they count as unchanged.
            body.put("errorPolicy", "omit");
            try {
                TFSResponse response = tfsUtils.getBatchItems(body, scope.almAccount);
                if (response == null || !PropertyValidator.isValid(response.getContent())) {
                    // Blank response — latch this page as failed-to-fetch.
                    result.failedIds.addAll(pageIds);
                    continue;
                }
                JSONObject json = new JSONObject(response.getContent());
                JSONArray arr = json.has("value") ? json.getJSONArray("value") : null;
                if (arr == null) {
                    // Page responded but is malformed (no "value") — same latch.
                    result.failedIds.addAll(pageIds);
                    continue;
                }
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    JSONObject fields = item.has("fields") ? item.getJSONObject("fields") : null;
                    if (fields == null) continue;
                    // ADO ids are numbers; String.valueOf gives the same decimal text used for the
                    // WIQL ids, so the marker keys line up with them.
                    String id = String.valueOf(item.get("id"));
                    String changed = fields.has("System.ChangedDate")
                        ? fields.getString("System.ChangedDate") : null;
                    // An unparseable ChangedDate yields null, after which only Rev and the parent
                    // can flag a change.
                    java.util.Date d = parseTfsDate(changed);
                    Integer rev = null;
                    if (fields.has("System.Rev") && !fields.isNull("System.Rev")) {
                        // An unreadable Rev leaves rev null, and markerIndicatesChange then
                        // ignores the revision test.
                        try { rev = fields.getInt("System.Rev"); } catch (Exception ignore) {}
                    }
                    String parentTfsId = null;
                    if (fields.has("System.Parent") && !fields.isNull("System.Parent")) {
                        // Normalise to String for set-comparison.
                        parentTfsId = String.valueOf(fields.get("System.Parent"));
                    }
                    String workItemType = fields.has("System.WorkItemType")
                        ? fields.optString("System.WorkItemType", null) : null;
                    out.put(id, new ChangeMarker(d, rev, parentTfsId, workItemType));
                }
            } catch (Exception e) {
                // Throttle must PROPAGATE (abort pass, retry same delta) — do NOT
                // swallow it into a per-page "failure".
                if (isThrottled(e)) {
                    throw new AlmThrottledException("change-marker batch hit ADO rate limit");
                }
                // Reached only for failures other than a 429, which is rethrown just above so the
                // pass aborts instead of falling back to a heavy fetch. Markers stored from this
                // page before the throw stay in the result, so an id can appear in both markers
                // and failedIds.
                result.failedIds.addAll(pageIds);
                LOGGER.warn("[TfsSmartFreshen] batch change-marker page failed ({} ids): {}",
                    pageIds.size(), e.getMessage());
            }
        }
        return result;
    }

    private static Integer parseIntSafe(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return Integer.valueOf(s); } catch (NumberFormatException e) { return null; }
    }

    /**
     * Change-detection predicate. Returns {@code true} when the item should be
     * heavy-fetched because any of these differs from Kendis:
     *
     * <ul>
     *   <li>{@code System.ChangedDate} newer than {@code item.lastSyncDate}</li>
     *   <li>{@code System.Rev} newer than {@code item.almRevision} (integer; an
     *       unknown stored revision counts as newer)</li>
     *   <li>the parent: for Features against {@code tfsFieldByKey.ParentId};
     *       otherwise against the stored parent's tfsId, counting only a
     *       removed parent or a new parent that is on this board</li>
     * </ul>
     */
    private static boolean markerIndicatesChange(ChangeMarker m, ItemLite known, Scope scope) {
        // A missing marker means ADO omitted the id, its page failed, or the id was non-numeric;
        // all of these count as unchanged here.
        if (m == null || known == null) return false;
        // Strictly newer: a ChangedDate equal to lastSyncDate is not a change.
        boolean dateNewer = (m.changedDate != null)
            && (known.lastSyncDate == null
                || m.changedDate.after(known.lastSyncDate));
        // Revisions compare as integers, so a stored "9" against ADO 10 is newer, which a string
        // comparison would miss. An absent or non-numeric stored revision makes any ADO revision
        // count as newer.
        Integer knownRev = parseIntSafe(known.almRevision);
        boolean revNewer = (m.rev != null)
            && (knownRev == null || m.rev.intValue() > knownRev.intValue());
        boolean parentChanged = false;
        String adoParent = normParent(m.parentTfsId);
        if (known.isFeature) {
            // For Features any difference counts, whether or not the new parent is on this board.
            parentChanged = !java.util.Objects.equals(adoParent, normParent(known.featureParentTfsId));
        } else {
            // Null when the stored parent is not a known item with a tfsId on this board; such
            // items look parentless to this test.
            String kendisParent = normParent(known.parentTfsId);
            // For non-Features only two parent moves count: the parent was removed in ADO, or it
            // moved to a parent that is on this board. A move to an off-board parent is not
            // flagged here, since the apply step would leave it to Resync anyway.
            if (!java.util.Objects.equals(adoParent, kendisParent)) {
                parentChanged = adoParent == null
                    || (scope != null && scope.knownByTfsId.containsKey(adoParent));
            }
        }
        return dateNewer || revNewer || parentChanged;
    }

    /** Blank or literal {@code "null"} parent → null. */
    private static String normParent(String p) {
        if (!PropertyValidator.isValid(p)) return null;
        // Blank and the text "null" both mean no parent, so they compare equal to each other.
        if ("null".equals(p)) return null;
        return p;
    }

    /**
     * True when a MISSING item (not in the known set) should be fetched for
     * import, i.e. {@link #importMissingItem} can place it:
     * <ul>
     *   <li>its TFS parent IS on this board, OR</li>
     *   <li>buckets are enabled and its workItemType has a bucket route.</li>
     * </ul>
     * Anything else is left to Resync.
     */
    private static boolean isMissingImportable(ChangeMarker m, Scope scope) {
        if (m == null) return false;
        // Uses the marker's System.Parent; importMissingItem later reads the parent again from the
        // heavy payload's relations. Feature-level types are not filtered here; importMissingItem
        // rejects them after the heavy fetch.
        if (PropertyValidator.isValid(m.parentTfsId)
            && scope.knownByTfsId.containsKey(m.parentTfsId)) {
            return true;
        }
        if (scope.bucketsEnabled && PropertyValidator.isValid(m.workItemType)
                && scope.bucketTypeIdByTfsItemType.containsKey(m.workItemType)) {
            return true;
        }
        return false;
    }

    /** Parses TFS {@code System.ChangedDate} ({@code yyyy-MM-ddTHH:mm:ss[.fff...]Z})
     *  as UTC, at millisecond precision. Returns null on any parse failure. */
    private static java.util.Date parseTfsDate(String s) {
        if (!PropertyValidator.isValid(s)) return null;
        try {
            String v = s.trim();
            // Strip a trailing Z; the formatter is set to UTC below.
            if (v.endsWith("Z") || v.endsWith("z")) v = v.substring(0, v.length() - 1);
            // Clamp / pad the fraction to exactly 3 digits.
            String frac = "000";
            int dot = v.indexOf('.');
            if (dot >= 0) {
                frac = v.substring(dot + 1);
                v = v.substring(0, dot);
                // The fraction is truncated, not rounded: ".1234567" becomes ".123", ".5" becomes
                // ".500", and a missing fraction becomes ".000".
                if (frac.length() > 3) frac = frac.substring(0, 3);
                while (frac.length() < 3) frac = frac + "0";
            }
            // A fresh formatter per call, since SimpleDateFormat instances are not thread-safe.
            // Non-lenient parsing turns out-of-range fields into a parse failure, and so into
            // null, instead of rolling them over.
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            f.setLenient(false);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.parse(v + "." + frac);
        } catch (Exception ignore) {
            return null;
        }
    }

    /** Light classification — set diff + per-item change check using marker data. */
    LightClassification classifyLight(List<String> tfsIds,
                                      java.util.Map<String, ChangeMarker> markers,
                                      Scope scope)
    {
        LightClassification c = new LightClassification();
        java.util.Set<String> returnedIds = new java.util.HashSet<>(tfsIds);

        for (String id : tfsIds) {
            ItemLite known = scope.knownByTfsId.get(id);
            if (known == null) {
                // All new arrivals share the key "unknown"; nothing here groups them by iteration.
                c.missingPerIteration.computeIfAbsent("unknown", k -> new ArrayList<>()).add(id);
                continue;
            }
            ChangeMarker m = markers.get(id);
            if (markerIndicatesChange(m, known, scope)) {
                c.outOfSyncIds.add(id);
            }
            // Absent marker → treated as in-sync.
        }

        // Ids of an iteration whose WIQL failed were never returned, so every known item of that
        // iteration lands in this drifted set. They only get a change check on a full-reconcile
        // pass.
        for (java.util.Map.Entry<String, ItemLite> e : scope.knownByTfsId.entrySet()) {
            if (!returnedIds.contains(e.getKey())) {
                c.staleInKendisOnly.add(e.getKey());
            }
        }
        return c;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Heavy fetch + classify-and-apply
    // ──────────────────────────────────────────────────────────────────────

    /** Heavy fetch in pages of {@code MAX_HEAVY_PAGE_SIZE} via
     *  {@code getItemsOmitMissing}, so a single missing id does not fail the
     *  whole page. */
    JSONArray runHeavyFetch(List<String> tfsIds, Scope scope)
    {
        JSONArray combined = new JSONArray();
        // Pages of at most 100 ids. A page that fails or comes back empty is dropped after
        // logging. Its items keep their old lastSyncDate, so the next pass's markers select them
        // again.
        List<List<String>> pages = Lists.partition(tfsIds, MAX_HEAVY_PAGE_SIZE);
        for (List<String> page : pages) {
            try {
                String ids = String.join(",", page);
                String response = tfsUtils.getItemsOmitMissing("1", ids, scope.almAccount);
                // A blank response skips the page just like a failure, with no retry in this pass.
                if (!PropertyValidator.isValid(response)) continue;
                JSONObject json = new JSONObject(response);
                if (!json.has("value")) continue;
                JSONArray arr = json.getJSONArray("value");
                for (int i = 0; i < arr.length(); i++) {
                    combined.put(arr.get(i));
                }
            } catch (Exception e) {
                if (isThrottled(e)) {
                    throw new AlmThrottledException("heavy fetch hit ADO rate limit");
                }
                LOGGER.warn("[TfsSmartFreshen] heavy fetch page failed: {}", e.getMessage());
            }
        }
        return combined;
    }

    /** Classify heavy-fetch results: apply update or import. */
    ApplyResult classifyAndApply(JSONArray fullItems, Scope scope, SessionBoard board, String tenant)
    {
        ApplyResult result = new ApplyResult();
        // Collects (original parentId → vacated primary TC) for updated sub-items
        // that moved, for the end-of-pass empty-card cleanup.
        java.util.Map<String, String> emptyCardVacatedTcByParent = new java.util.HashMap<>();
        for (int i = 0; i < fullItems.length(); i++) {
            JSONObject obj;
            // Entries that are not JSON objects are skipped silently.
            try { obj = fullItems.getJSONObject(i); } catch (Exception ex) { continue; }
            String tfsId = obj.has("id") ? String.valueOf(obj.get("id")) : null;
            if (!PropertyValidator.isValid(tfsId)) continue;
            ItemLite known = scope.knownByTfsId.get(tfsId);
            if (known == null) {
                // Missing item — try to import it.
                importMissingItem(obj, tfsId, scope, board, tenant, result);
                continue;
            }

            // Capture new TFS values.
            JSONObject fields = obj.has("fields") ? obj.getJSONObject("fields") : new JSONObject();
            String newTitle = fields.has("System.Title") ? fields.optString("System.Title", null) : null;
            String newState = fields.has("System.State") ? fields.optString("System.State", null) : null;
            String newWorkItemType = fields.has("System.WorkItemType") ? fields.optString("System.WorkItemType", null) : null;
            String newIterationPath = fields.has("System.IterationPath") ? fields.optString("System.IterationPath", null) : null;
            String newAreaPath = fields.has("System.AreaPath") ? fields.optString("System.AreaPath", null) : null;
            java.util.Date newChanged = fields.has("System.ChangedDate")
                ? parseTfsDate(fields.optString("System.ChangedDate", null)) : null;
            Double newSp = readStoryPoints(fields);
            // With no relations array in the payload the item reads as parentless, and the
            // no-parent branch below applies.
            String newParentTfsId = readParentTfsId(obj);

            try {
                // The full entity is reloaded because the scope only holds a projection. The
                // tenant is checked again on the loaded entity.
                Item item = itemRepository.findById(known.id);
                if (item == null || !tenant.equals(item.getTenant())) {
                    result.ignored++;
                    continue;
                }
                // Snapshot original parent / primary TC so a vacated cell can be
                // handed to the empty-card cleanup at end-of-pass.
                String origParentId = (item.getParent() != null) ? item.getParent().getId() : null;
                String origPrimaryTcId = (item.getTeamContainers() != null
                    && !item.getTeamContainers().isEmpty()
                    && item.getTeamContainers().get(0) != null)
                    ? item.getTeamContainers().get(0).getId() : null;
                // Tracks WHICH fields actually mutated so the consolidated
                // tester log can show "this Kendis item got these changes".
                final List<String> diffs = new ArrayList<>();
                // Set when this item has already been counted as ignored, so the
                // "no actual changes" tail below doesn't count it twice.
                boolean skipCounted = false;
                if (PropertyValidator.isValid(newTitle) && !newTitle.equals(item.getTitle())) {
                    diffs.add("title: \"" + item.getTitle() + "\" -> \"" + newTitle + "\"");
                    item.setTitle(newTitle);
                }
                // Compared by status title only; the matching Status row is then looked up per
                // project, work item type and state.
                if (PropertyValidator.isValid(newState)
                    && (item.getStatus() == null || !newState.equals(item.getStatus().getTitle())))
                {
                    // A TFS state without a matching managed Status row leaves
                    // item.status untouched — left to Resync.
                    Status newStatus = resolveTfsStatus(scope, item, newWorkItemType, newState);
                    if (newStatus != null) {
                        String oldT = (item.getStatus() == null) ? "null" : item.getStatus().getTitle();
                        diffs.add("state: \"" + oldT + "\" -> \"" + newState + "\"");
                        item.setStatus(newStatus);
                    } else {
                        LOGGER.debug("[TfsSmartFreshen] {} ({}) state \"{}\" not mapped "
                            + "(workItemType={}, projectId={}) — leave to Resync",
                            known.id, tfsId, newState, newWorkItemType, item.getTfsProjectId());
                        FreshenAuditLogger.logOrphan(scope.companyPrefix, board.getId(),
                            known.id, tfsId,
                            "state-not-mapped: \"" + newState
                                + "\" workItemType=" + newWorkItemType);
                        // Counted as ignored even if other fields change and the item is saved
                        // below, so the ignored and updated counts can overlap.
                        result.ignored++;
                        skipCounted = true;
                    }

                }
                if (newSp != null) {
                    Double cur = item.getStoryPoints();
                    // Differences within 0.0001 count as equal. The stored value is rounded to 2
                    // decimals, e.g. 3.14159 becomes 3.14.
                    if (cur == null || Math.abs(cur - newSp) > 0.0001) {
                        Double rounded = StringUtils.round(newSp, 2);
                        diffs.add("storyPoints: " + cur + " -> " + rounded);
                        item.setStoryPoints(rounded);
                    }
                }
                // Assignee sync — tfsFieldByKey["AssignedTo"] holds the user map
                // from RTItemTfsSyncService.getTfsUserMap; removed when TFS has
                // no assignee.
                try {
                    if (item.getTfsFieldByKey() == null) {
                        item.setTfsFieldByKey(new java.util.HashMap<>());
                    }
                    Object curAssignee = item.getTfsFieldByKey().get("AssignedTo");
                    // A JSON null counts as no assignee and clears the stored one.
                    if (fields.has("System.AssignedTo") && !fields.isNull("System.AssignedTo")) {
                        Object assignedTo = fields.get("System.AssignedTo");
                        Map<String, String> userMap = rtItemTfsSyncService.getTfsUserMap(assignedTo);
                        // Compared by map equality. A null or empty user map leaves the current
                        // assignee in place.
                        if (userMap != null && !userMap.isEmpty() && !userMap.equals(curAssignee)) {
                            diffs.add("assignee: \"" + assigneeLabel(curAssignee)
                                + "\" -> \"" + userMap.get("displayName") + "\"");
                            item.getTfsFieldByKey().put("AssignedTo", userMap);
                        }
                    } else if (curAssignee != null) {
                        // Detect "unassigned" / "removed assignee" changes
                        diffs.add("assignee: \"" + assigneeLabel(curAssignee) + "\" -> null");
                        item.getTfsFieldByKey().remove("AssignedTo");
                    }
                } catch (Exception assigneeEx) {
                    LOGGER.warn("[TfsSmartFreshen] {} ({}) assignee sync failed: {}",
                        known.id, tfsId, assigneeEx.getMessage());
                }
                // Project-configured date fields + selected custom fields.
                applyDatesAndCustomFields(item, fields, scope, diffs);
                // WSJF / ALM score field.
                applyWsjfScore(item, fields, scope, diffs);
                // WSJF_WITH_MAPPING — re-compute the scorecard params + score from
                // the freshly-pulled mapped fields.
                applyWsjfMappedFields(item, fields, scope, diffs);

                // Reattachment paths:
                //   (a) iteration / area moved
                //   (b) parent moved to another on-board item
                //   (c) TFS has no parent and the type routes to a bucket → attach to bucket
                // Any one triggers the mapItemFromItemSyncMapper block below.
                boolean iterationChanged = PropertyValidator.isValid(newIterationPath)
                    && !newIterationPath.equals(item.getTfsIterationPath());
                boolean areaChanged = PropertyValidator.isValid(newAreaPath)
                    && !newAreaPath.equals(item.getTfsAreaPath());
                // `parentForMapping` is what we route to mapItemFromItemSyncMapper:
                // the current parent, or the new parent / bucket when reassigned.
                Item parentForMapping = item.getParent();
                boolean parentReassigned = false;
                // A Feature never sets parentReassigned, so only an iteration or area move can
                // send it through the team-container remap.
                if (Item.FEATURE.equals(item.getType())) {
                    // Features keep their TFS parent in the
                    // tfsFieldByKey.ParentId/Title/URL/Icon shadow.
                    applyFeatureParent(item, newParentTfsId, scope, diffs, known.id, tfsId);
                } else if (PropertyValidator.isValid(newParentTfsId)) {
                    String currentParentTfsId = (item.getParent() != null)
                        ? item.getParent().getTfsId()
                        : null;
                    if (!newParentTfsId.equals(currentParentTfsId)) {
                        // Parent changed. Resolve the new parent ON THIS BOARD;
                        // if it isn't here, leave the reassignment to Resync.
                        Item newParent = findOnBoardByTfsId(board.getId(), tenant, newParentTfsId);
                        // findOnBoardByTfsId queries the database rather than knownByTfsId, and
                        // only live items (not archived, rowStatus 0) qualify as the new parent.
                        if (newParent != null) {
                            String oldKey = (currentParentTfsId == null) ? "null" : currentParentTfsId;
                            item.setParent(newParent);
                            parentForMapping = newParent;
                            parentReassigned = true;
                            diffs.add("parent: " + oldKey + " -> " + newParentTfsId);
                        } else {
                            LOGGER.debug("[TfsSmartFreshen] {} ({}) parent in TFS is now {} but that parent is not on this board — leave to Resync",
                                known.id, tfsId, newParentTfsId);
                            FreshenAuditLogger.logOrphan(scope.companyPrefix, board.getId(),
                                known.id, tfsId, "parent-deferred: new parent "
                                    + newParentTfsId + " not on board");
                            result.parentDeferredCount++;
                            result.ignored++;
                            skipCounted = true;
                        }
                    }
                } else {
                    // TFS shows NO parent. If Kendis has a bucket route for the type, park there.
                    Item bucket = resolveBucketForType(scope, newWorkItemType);
                    // The bucket route applies whenever TFS reports no parent, whatever the
                    // current Kendis parent is. Without a route the Kendis parent is kept, and an
                    // item that is already parentless writes no audit line.
                    if (bucket != null) {
                        String oldParentLabel = (item.getParent() == null)
                            ? "null" : item.getParent().getTfsId();
                        item.setParent(bucket);
                        parentForMapping = bucket;
                        parentReassigned = true;
                        diffs.add("bucket: " + oldParentLabel + " -> bucket:" + bucket.getId());
                        FreshenAuditLogger.logBucketAssign(scope.companyPrefix, board.getId(),
                            known.id, tfsId, bucket.getId(), "tfs-parent-removed");
                    } else if (item.getParent() != null) {
                        // No bucket route AND item currently has a parent — no
                        // mutation, the existing parent stays; audit only.
                        String reason = "parent removed in TFS; bucketsEnabled="
                            + scope.bucketsEnabled
                            + " routeFound=" + (scope.bucketTypeIdByTfsItemType.get(newWorkItemType) != null)
                            + " bucketItemFound=false";
                        LOGGER.debug("[TfsSmartFreshen] {} ({}) orphan detected (no mutation): {}",
                            known.id, tfsId, reason);
                        FreshenAuditLogger.logOrphan(scope.companyPrefix, board.getId(),
                            known.id, tfsId, reason);
                    }
                }
                // Any one of the three triggers the remap block; a Feature can only enter it
                // through an iteration or area move.
                if (iterationChanged || areaChanged || parentReassigned) {
                    String oldIter = item.getTfsIterationPath();
                    String oldArea = item.getTfsAreaPath();
                    // The paths are written before the mapper runs because the mapper is handed
                    // item.getTfsIterationPath() and getTfsAreaPath(). A blank incoming path keeps
                    // the stored one.
                    if (PropertyValidator.isValid(newIterationPath)) {
                        item.setTfsIterationPath(newIterationPath);
                    }
                    if (PropertyValidator.isValid(newAreaPath)) {
                        item.setTfsAreaPath(newAreaPath);
                    }
                    if (iterationChanged) diffs.add("iteration: \"" + oldIter + "\" -> \"" + newIterationPath + "\"");
                    if (areaChanged) diffs.add("area: \"" + oldArea + "\" -> \"" + newAreaPath + "\"");

                    // Reattach the item to the TeamContainer matching its TFS
                    // iteration / area. If this throws, an audit line is written below.
                    boolean tcRemapped = false;
                    // With no parent there is no remap, and an iteration or area move then only
                    // leaves the orphan audit line.
                    if (parentForMapping != null) {
                        // Pre-mapper parent TC count; growth means the mapper
                        // added the parent to a new cell and it must be saved.
                        int parentTcBefore = (parentForMapping.getTeamContainers() != null)
                            ? parentForMapping.getTeamContainers().size() : 0;
                        try {
                            webHookSyncServiceImpl.mapItemFromItemSyncMapper(
                                item,
                                parentForMapping,
                                scope.syncMappers,
                                item.getTfsIterationPath(),
                                item.getTfsAreaPath(),
                                scope.tfsTeamMappingByTeamId,
                                scope.tfsAlmConfigsList,
                                scope.session);
                            tcRemapped = true;
                            int parentTcAfter = (parentForMapping.getTeamContainers() != null)
                                ? parentForMapping.getTeamContainers().size() : 0;
                            // Example: parent in 2 cells before the mapper and 3 after, so the
                            // mapper added a cell and the parent is saved. An unchanged or smaller
                            // count leaves the parent unsaved.
                            if (parentTcAfter > parentTcBefore
                                && PropertyValidator.isValid(parentForMapping.getId())) {
                                // The same pre-save calls as the item's own save below.
                                JiraSmartFreshenService.forceLazyResolution(parentForMapping);
                                JiraSmartFreshenService.markFreshenSource(parentForMapping);
                                itemRepository.save(parentForMapping);
                                LOGGER.debug("[TfsSmartFreshen] {} ({}) added parent {} to the story's " +
                                    "new sprint cell (parent TC {} -> {})",
                                    known.id, tfsId, parentForMapping.getId(),
                                    parentTcBefore, parentTcAfter);
                            }
                            // The sprint-bind audit line is written only for parent changes, not
                            // for plain iteration or area moves.
                            if (parentReassigned) {
                                FreshenAuditLogger.logSprintBind(scope.companyPrefix,
                                    known.id, tfsId,
                                    currentTeamId(item),
                                    currentContainerId(item),
                                    "tfs-iteration-or-parent-change");
                            }
                        } catch (Exception mapEx) {
                            LOGGER.warn("[TfsSmartFreshen] {} ({}) mapItemFromItemSyncMapper failed: {}",
                                known.id, tfsId, mapEx.getMessage());
                        }
                    }
                    // If iteration moved but no remap ran, write an audit
                    // breadcrumb so the item can be found.
                    if ((iterationChanged || areaChanged) && !tcRemapped) {
                        FreshenAuditLogger.logOrphan(scope.companyPrefix, board.getId(),
                            known.id, tfsId, "iteration-moved-no-tc-remap");
                    }
                    // Record the original parent's vacated primary TC for the
                    // end-of-pass empty-card cleanup (non-Features only).
                    if (!Item.FEATURE.equals(item.getType())
                        && origParentId != null && origPrimaryTcId != null) {
                        // Keyed by the original parent, so a second moved child of the same parent
                        // overwrites the first one's vacated cell. Only the last vacated cell per
                        // parent reaches the cleanup.
                        emptyCardVacatedTcByParent.put(origParentId, origPrimaryTcId);
                    }
                }

                // Advance the sync watermark even when no field changed, so a
                // marker-only drift item (ChangedDate / Rev moved, payload
                // identical) is not re-classified as outOfSync on every pass.
                boolean watermarkAdvanced = false;
                // lastSyncDate only moves forward; an older ChangedDate leaves it as it is.
                if (newChanged != null
                    && (item.getLastSyncDate() == null
                        || newChanged.after(item.getLastSyncDate()))) {
                    item.setLastSyncDate(newChanged);
                    watermarkAdvanced = true;
                }
                // Read from the top-level "rev" of the heavy payload, not from fields.
                if (obj.has("rev") && !obj.isNull("rev")) {
                    try {
                        String newRev = String.valueOf(obj.get("rev"));
                        if (!newRev.equals(item.getAlmRevision())) {
                            watermarkAdvanced = true;
                        }
                        // Written even when it is unchanged.
                        item.setAlmRevision(newRev);
                    } catch (Exception ignore) {
                    }
                }

                // Marker-only drift takes this path: no full save and no push, only the watermark
                // update.
                if (diffs.isEmpty()) {
                    // No field diff — but if the watermark moved, persist it with
                    // a targeted partial $set on just the two watermark fields
                    // (NOT a full save()).
                    if (watermarkAdvanced) {
                        try {
                            org.springframework.data.mongodb.core.query.Query wq =
                                new org.springframework.data.mongodb.core.query.Query();
                            wq.addCriteria(org.springframework.data.mongodb.core.query.Criteria
                                .where("_id").is(new org.bson.types.ObjectId(known.id)));
                            wq.addCriteria(org.springframework.data.mongodb.core.query.Criteria
                                .where("tenant").is(tenant));
                            org.springframework.data.mongodb.core.query.Update wu =
                                new org.springframework.data.mongodb.core.query.Update();
                            if (item.getLastSyncDate() != null) {
                                wu.set("lastSyncDate", item.getLastSyncDate());
                            }
                            if (PropertyValidator.isValid(item.getAlmRevision())) {
                                wu.set("almRevision", item.getAlmRevision());
                            }
                            mongoTemplate.updateFirst(wq, wu, Item.class);
                        } catch (Exception wmEx) {
                            LOGGER.warn("[TfsSmartFreshen] {} ({}) watermark advance failed: {}",
                                known.id, tfsId, wmEx.getMessage());
                        }
                    }
                    // Already counted as ignored above? Don't double-count.
                    if (!skipCounted) result.ignored++;
                    continue;
                }

                // A full save happens only when at least one field diff was recorded.
                JiraSmartFreshenService.forceLazyResolution(item);
                JiraSmartFreshenService.markFreshenSource(item);
                Item saved = itemRepository.save(item);
                // Push the saved instance; fall back to the in-memory `item`
                // if save() returns null.
                result.updatedItemIds.add(known.id);
                result.updatedItems.add(saved != null ? saved : item);
                String diffStr = String.join(", ", diffs);
                result.appliedChanges.add(new AppliedChange(known.id, tfsId, diffStr));
                FreshenAuditLogger.logUpdate(scope.companyPrefix, board.getId(),
                    known.id, tfsId, diffStr);
            } catch (Exception e) {
                // A failure on one item skips it without counting it as updated or ignored; the
                // rest of the batch continues.
                LOGGER.warn("[TfsSmartFreshen] failed to update {} ({}): {}",
                    known.id, tfsId, e.getMessage());
            }
        }

        // End-of-pass empty-card cleanup for the vacated (parent, TC) cells.
        // Gated by session.removeEmptyItems.
        try {
            // Runs once per batch, after all items, and only with removeEmptyItems on and a
            // resolved company id.
            boolean removeEmptyEnabled = (board.getSession() != null)
                && Boolean.TRUE.equals(board.getSession().getRemoveEmptyItems());
            if (removeEmptyEnabled
                && !emptyCardVacatedTcByParent.isEmpty()
                && PropertyValidator.isValid(scope.cid)
                && PropertyValidator.isValid(tenant)) {
                customRepositoryImpl.removeEmptyCards(
                    emptyCardVacatedTcByParent.keySet(),
                    scope.cid, tenant, emptyCardVacatedTcByParent);
                LOGGER.debug("[TfsSmartFreshen] board={} empty-card cleanup queued for {} parent(s): {}",
                    board.getId(), emptyCardVacatedTcByParent.size(),
                    emptyCardVacatedTcByParent.keySet());
            }
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] board={} empty-card cleanup failed: {}",
                board.getId(), e.getMessage());
        }

        return result;
    }

    /**
     * Resolves the managed {@link Status} of the item's TFS project and
     * workItemType whose title equals the incoming TFS {@code System.State}.
     * Returns {@code null} when no row matches; the caller then leaves
     * {@code item.status} untouched. Results, misses included, are cached per pass.
     */
    private Status resolveTfsStatus(Scope scope, Item item, String workItemType, String stateName) {
        // A missing state, type or project id returns null, and item.status stays untouched.
        if (!PropertyValidator.isValid(stateName) || !PropertyValidator.isValid(workItemType)) {
            return null;
        }
        String projectId = item.getTfsProjectId();
        if (!PropertyValidator.isValid(projectId)) return null;
        // Example key: "p1|Bug|Active".
        String key = projectId + "|" + workItemType + "|" + stateName;
        // containsKey rather than get, so a cached miss (null) is not queried again. A lookup that
        // threw is also cached as a miss for the rest of the pass.
        if (scope.statusByItemTypeAndState.containsKey(key)) {
            return scope.statusByItemTypeAndState.get(key);
        }
        Status hit = null;
        try {
            List<Status> all = statusRepository.findByTfsProjectIdAndItemTypeAndTenant(
                projectId, workItemType, scope.tenant);
            if (all != null) {
                for (Status s : all) {
                    if (s != null && stateName.equals(s.getTitle())) {
                        hit = s;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] status lookup failed for type={} state={}: {}",
                workItemType, stateName, e.getMessage());
        }
        scope.statusByItemTypeAndState.put(key, hit);
        return hit;
    }

    /**
     * Parking-bucket lookup. Given a TFS workItemType, return the bucket Item
     * that represents its routed bucket type on the session's active board, or
     * null if there is no bucket route or no such Item. Looked up once per type
     * per pass (cached in {@link Scope#bucketItemByTypeId}).
     */
    private Item resolveBucketForType(Scope scope, String workItemType) {
        if (!scope.bucketsEnabled) return null;
        if (!PropertyValidator.isValid(workItemType)) return null;
        String bucketTypeId = scope.bucketTypeIdByTfsItemType.get(workItemType);
        if (bucketTypeId == null) return null;
        // A cached null means no bucket Item exists for this type, and it is not looked up again
        // during the pass.
        if (scope.bucketItemByTypeId.containsKey(bucketTypeId)) {
            return scope.bucketItemByTypeId.get(bucketTypeId);
        }
        Item bucket = null;
        try {
            // Use the active session-board for the bucket lookup, falling back
            // to this board.
            String activeBoardId = scope.session != null ? scope.session.getActiveSessionBoard() : null;
            // freshenBoard only runs on the session's active board, so this normally resolves to
            // scope.board.
            if (!PropertyValidator.isValid(activeBoardId)) activeBoardId = scope.board.getId();
            List<Item> found = itemRepository.findByIssueTypeIdInAndSessionBoardsInAndTenantAndArchive(
                Arrays.asList(bucketTypeId), Arrays.asList(activeBoardId), scope.tenant, false);
            if (found != null) {
                for (Item cand : found) {
                    if (cand == null) continue;
                    if (!scope.tenant.equals(cand.getTenant())) continue;
                    if (cand.getRowStatus() != 0) continue;
                    // The first live, same-tenant, parentless candidate wins; the repository
                    // decides the order.
                    if (cand.getParent() != null) continue; // a bucket itself is parentless
                    bucket = cand;
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] bucket lookup failed for type {}: {}",
                bucketTypeId, e.getMessage());
        }
        scope.bucketItemByTypeId.put(bucketTypeId, bucket);
        return bucket;
    }

    /**
     * Extracts the TFS parent work-item id from the relations array of a heavy-
     * fetch payload — the {@code System.LinkTypes.Hierarchy-Reverse} relation's
     * url tail. Returns {@code null} when there is no parent.
     */
    private static String readParentTfsId(JSONObject workItem) {
        try {
            if (!workItem.has("relations") || workItem.isNull("relations")) return null;
            JSONArray relations = workItem.getJSONArray("relations");
            for (int i = 0; i < relations.length(); i++) {
                JSONObject rel = relations.getJSONObject(i);
                String relType = rel.optString("rel", null);
                // The first Hierarchy-Reverse relation wins. Example: a url ending in
                // "/workItems/42" gives "42"; a url ending in "/" gives null.
                if ("System.LinkTypes.Hierarchy-Reverse".equals(relType)) {
                    // The parent id is the tail of the relation url.
                    String url = rel.optString("url", null);
                    if (PropertyValidator.isValid(url)) {
                        int idx = url.lastIndexOf('/');
                        if (idx >= 0 && idx + 1 < url.length()) {
                            return url.substring(idx + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Malformed relations array — treat as orphan.
        }
        return null;
    }

    /**
     * Human-readable label for the assignee map stored on the Kendis item:
     * its {@code displayName}, or "null" when the map or the key is absent.
     */
    private static String assigneeLabel(Object assigneeMap) {
        try {
            if (!(assigneeMap instanceof Map)) return "null";
            Object dn = ((Map<?, ?>) assigneeMap).get("displayName");
            return (dn == null) ? "null" : String.valueOf(dn);
        } catch (Exception e) {
            return "null";
        }
    }

    /**
     * Applies the project-configured date fields (due / start / end, feature or
     * sub-item variants) and the project's selected custom fields. A field
     * missing on the ALM payload is a no-op, not a clear.
     */
    private void applyDatesAndCustomFields(Item item, JSONObject fields, Scope scope, List<String> diffs) {
        try {
            TFSProject proj =
                PropertyValidator.isValid(item.getTfsProjectId())
                    ? scope.tfsProjectsMapById.get(item.getTfsProjectId()) : null;
            if (proj == null) return;

            boolean isFeature = Item.FEATURE.equals(item.getType());
            String dueDateField = isFeature ? proj.getItemDueDateField() : proj.getSubItemDueDateField();
            String startDateField = isFeature ? proj.getItemStartDateField() : proj.getSubItemStartDateField();
            String endDateField = isFeature ? proj.getItemEndDateField() : proj.getSubItemEndDateField();

            applyDateField(item, fields, dueDateField, "dueDate",
                item.getDueDate(), item::setDueDate, diffs);
            applyDateField(item, fields, startDateField, "startDate",
                item.getStartDate(), item::setStartDate, diffs);
            applyDateField(item, fields, endDateField, "endDate",
                item.getEndDate(), item::setEndDate, diffs);

            applyCustomFields(item, fields, proj, diffs);
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] dates/custom-fields apply failed for {}: {}",
                item.getTfsId(), e.getMessage());
        }
    }

    private void applyDateField(Item item, JSONObject fields, String fieldName, String label,
                                Date current, java.util.function.Consumer<Date> setter,
                                List<String> diffs) {
        if (!PropertyValidator.isValid(fieldName)) return;
        if (!fields.has(fieldName) || fields.isNull(fieldName)) return;

        String raw = fields.optString(fieldName, null);
        if (!PropertyValidator.isValid(raw)) return;
        // Compare epoch millis, not string forms, so the same instant in
        // different formats is not seen as a change.
        Date newDate = PropertyValidator.parseDate(raw, "yyyy-MM-dd");
        // An unparseable value is a no-op, not a clear.
        if (newDate == null) return; // unparseable value
        // The same instant written in different string forms compares equal.
        if (current == null || !(current.getTime() == newDate.getTime())) {
            setter.accept(newDate);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            diffs.add(label + ": " + (current == null ? "null" : f.format(current))
                    + " -> " + f.format(newDate));
        }
    }

    private void applyCustomFields(Item item, JSONObject fields,
                                   TFSProject proj,
                                   List<String> diffs) {
        List<HashMap<String, String>> selected = proj.getSelectedFields();
        if (selected == null || selected.isEmpty()) return;
        if (item.getTfsFieldMap() == null) {
            item.setTfsFieldMap(new ArrayList<>());
        }
        for (HashMap<String, String> field : selected) {
            if (field == null) continue;
            String key = field.get("referenceName");
            String type = field.get("type");
            if (!PropertyValidator.isValid(key)) continue;
            // A custom field that is absent or null in the payload leaves any existing entry
            // untouched.
            if (!fields.has(key) || fields.isNull(key)) continue;
            Object value = fields.get(key);
            String newVal;
            if ("integer".equals(type) || "double".equals(type)
                    || "boolean".equals(type) || "dateTime".equals(type)) {
                newVal = String.valueOf(value);
            } else if (value instanceof String) {
                newVal = (String) value;
            } else {
                newVal = String.valueOf(value);
            }
            // Find existing entry for this key; update or append.
            ItemJiraFieldMap fm = null;
            for (ItemJiraFieldMap existing : item.getTfsFieldMap()) {
                if (existing == null) continue;
                if (key.equals(existing.getKey())) { fm = existing; break; }
            }
            String curVal = (fm != null) ? fm.getValue() : null;
            // Values compare as strings. The name and type of an existing entry are refreshed only
            // when its value changes.
            if (java.util.Objects.equals(curVal, newVal)) continue;
            if (fm == null) {
                fm = new ItemJiraFieldMap();
                fm.setKey(key);
                item.getTfsFieldMap().add(fm);
            }
            fm.setName(field.get("name"));
            fm.setType(type);
            fm.setValue(newVal);
            String name = PropertyValidator.isValid(field.get("name"))
                ? field.get("name") : key;
            diffs.add("field[" + name + "]: \"" + curVal + "\" -> \"" + newVal + "\"");
        }
    }

    /**
     * WSJF / ALM score: when the session has the ALM score field enabled, reads
     * {@code fields[session.wsjfAlmFieldKey]} and persists it to
     * {@code item.almScoreField} when it differs.
     */
    private void applyWsjfScore(Item item, JSONObject fields, Scope scope, List<String> diffs) {
        try {
            Session session = scope.session;
            if (session == null) return;
            if (Boolean.TRUE.equals(session.getwsjfAlmEnabled())) {
                String key = session.getwsjfAlmFieldKey();
                // A disabled flag, a blank key, or an absent or null value all leave almScoreField
                // unchanged.
                if (!PropertyValidator.isValid(key) || !fields.has(key) || fields.isNull(key)) return;
                // Numbers and numeric strings are accepted: " 5 " gives 5.0, while "n/a" gives
                // null and no change.
                Double newScore = toDoubleOrNull(fields.get(key));
                if (newScore == null) return;
                Double current = item.getAlmScoreField();
                if (current == null || Math.abs(current - newScore) > 0.0001) {
                    diffs.add("wsjf: " + current + " -> " + newScore);
                    item.setAlmScoreField(newScore);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] WSJF score apply failed for {}: {}",
                item.getTfsId(), e.getMessage());
        }
    }

    /**
     * WSJF_WITH_MAPPING — re-computes the scorecard params and score from the
     * item's mapped fields in the ALM payload via
     * {@code updateScorecardFieldsAccordingToMappedFields}.
     */
    private void applyWsjfMappedFields(Item item, JSONObject fields, Scope scope, List<String> diffs) {
        try {
            Session session = scope.session;
            if (session == null || !Boolean.TRUE.equals(session.getWsjfWithMappingEnabled())) return;
            if (session.getScoreCard() == null || session.getScoreCard().getMappings() == null) return;
            Map<String, Object> fieldMap = new HashMap<>();
            for (FieldMapping fm : session.getScoreCard().getMappings()) {
                if (fm == null || !PropertyValidator.isValid(fm.getMappedToFieldId())) continue;
                String k = fm.getMappedToFieldId();
                if (fields.has(k) && !fields.isNull(k)) fieldMap.put(k, fields.get(k));
            }
            if (fieldMap.isEmpty()) return;
            // A shallow copy taken before the scorecard call, so in-place edits to scoreParams
            // show up as a diff. A null map compares equal only to null.
            Map<String, Object> before = (item.getScoreParams() != null)
                ? new HashMap<>(item.getScoreParams()) : null;
            Double scoreBefore = item.getScore();
            scoreCardService.updateScorecardFieldsAccordingToMappedFields(session, item, fieldMap);
            if (!java.util.Objects.equals(before, item.getScoreParams())) {
                diffs.add("wsjfParams: " + before + " -> " + item.getScoreParams());
            }
            if (!java.util.Objects.equals(scoreBefore, item.getScore())) {
                diffs.add("wsjfScore: " + scoreBefore + " -> " + item.getScore());
            }
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] WSJF mapped-fields apply failed for {}: {}",
                item.getTfsId(), e.getMessage());
        }
    }

    /**
     * Numbers convert directly and trimmed numeric strings are parsed; anything else, including
     * blank, gives null.
     */
    private static Double toDoubleOrNull(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            String s = String.valueOf(value).trim();
            return PropertyValidator.isValid(s) ? Double.valueOf(s) : null;
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Keeps a Feature's TFS parent in the
     * {@code item.tfsFieldByKey.{ParentId,ParentTitle,ParentURL,ParentIcon}}
     * shadow. Fetches the parent's title / url / icon only when the parent id
     * changed. Failure-soft: a fetch exception logs and the ParentId is still
     * written.
     */
    private void applyFeatureParent(Item item, String newParentTfsId, Scope scope,
                                    List<String> diffs, String kendisId, String tfsId) {
        try {
            if (item.getTfsFieldByKey() == null) {
                item.setTfsFieldByKey(new java.util.HashMap<>());
            }
            Object curObj = item.getTfsFieldByKey().get("ParentId");
            String curParentId = (curObj == null) ? null : String.valueOf(curObj);
            if (PropertyValidator.isValid(newParentTfsId)) {
                if (newParentTfsId.equals(curParentId)) return; // no change
                // Fetch parent's title/URL/icon.
                String parentTitle = null, parentUrl = null, parentIcon = null;
                try {
                    // Fetched only when the parent id actually changed.
                    String resp = tfsUtils.getItems("1", newParentTfsId, scope.almAccount);
                    if (PropertyValidator.isValid(resp)) {
                        JSONObject d = new JSONObject(resp);
                        JSONArray arr = d.has("value") ? d.getJSONArray("value") : null;
                        if (arr != null && arr.length() > 0) {
                            JSONObject po = arr.getJSONObject(0);
                            JSONObject pf = po.has("fields")
                                ? po.getJSONObject("fields") : new JSONObject();
                            parentTitle = pf.optString("System.Title", null);
                            String pType = pf.optString("System.WorkItemType", null);
                            if (po.has("_links") && !po.isNull("_links")) {
                                JSONObject links = po.getJSONObject("_links");
                                if (links.has("html") && !links.isNull("html")) {
                                    parentUrl = links.getJSONObject("html").optString("href", null);
                                }
                            }
                            TFSProject proj =
                                scope.tfsProjectsMapById.get(item.getTfsProjectId());
                            if (proj != null && proj.getIconByItemType() != null
                                && PropertyValidator.isValid(pType)) {
                                parentIcon = proj.getIconByItemType().get(pType);
                            }
                        }
                    }
                } catch (Exception fe) {
                    LOGGER.warn("[TfsSmartFreshen] {} ({}) feature parent fetch failed " +
                        "for parent {}: {}", kendisId, tfsId, newParentTfsId, fe.getMessage());
                }
                // ParentId is written even if the fetch failed. A title, URL or icon that came
                // back null keeps the previously stored value.
                item.getTfsFieldByKey().put("ParentId", newParentTfsId);
                if (parentTitle != null) item.getTfsFieldByKey().put("ParentTitle", parentTitle);
                if (parentUrl != null) item.getTfsFieldByKey().put("ParentURL", parentUrl);
                if (parentIcon != null) item.getTfsFieldByKey().put("ParentIcon", parentIcon);
                diffs.add("featureParent: " + (curParentId == null ? "null" : curParentId)
                    + " -> " + newParentTfsId
                    + (parentTitle != null ? " (\"" + parentTitle + "\")" : ""));
            } else if (curParentId != null) {
                // Feature lost its parent — clear the shadow.
                item.getTfsFieldByKey().remove("ParentId");
                item.getTfsFieldByKey().remove("ParentTitle");
                item.getTfsFieldByKey().remove("ParentURL");
                item.getTfsFieldByKey().remove("ParentIcon");
                diffs.add("featureParent: " + curParentId + " -> null");
            }
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] {} ({}) feature parent apply failed: {}",
                kendisId, tfsId, e.getMessage());
        }
    }

    /**
     * Story points vary by template. Prefer
     * {@code Microsoft.VSTS.Scheduling.StoryPoints}, fall back to
     * {@code ....Effort}, then null.
     */
    private static Double readStoryPoints(JSONObject fields) {
        String[] candidates = { "Microsoft.VSTS.Scheduling.StoryPoints",
                                "Microsoft.VSTS.Scheduling.Effort" };
        for (String key : candidates) {
            // A value getDouble cannot read falls through to the next candidate, so an unreadable
            // StoryPoints field still lets Effort win.
            if (fields.has(key) && !fields.isNull(key)) {
                try {
                    return fields.getDouble(key);
                } catch (Exception ignore) {}
            }
        }
        return null;
    }

    /** Read current Item routing (first TeamContainer) for the SPRINT_BIND
     *  audit-log line. Null-tolerant. */
    private static String currentTeamId(Item item) {
        try {
            if (item == null || item.getTeamContainers() == null
                || item.getTeamContainers().isEmpty()) return null;
            TeamContainer tc = item.getTeamContainers().get(0);
            if (tc == null || tc.getTeam() == null) return null;
            return tc.getTeam().getId();
        } catch (Exception e) { return null; }
    }
    private static String currentContainerId(Item item) {
        try {
            if (item == null || item.getTeamContainers() == null
                || item.getTeamContainers().isEmpty()) return null;
            TeamContainer tc = item.getTeamContainers().get(0);
            if (tc == null || tc.getContainer() == null) return null;
            return tc.getContainer().getId();
        } catch (Exception e) { return null; }
    }

    /**
     * Construct + persist a new Item for a TFS work item that has no Kendis
     * counterpart on this board.
     *
     * <p>Parent resolution:
     * <ol>
     *   <li>TFS parent already on this board → attach to that Item.</li>
     *   <li>Buckets enabled and the type routes to a bucket Item → attach to
     *       that bucket.</li>
     *   <li>Neither resolves → leave unimported for Resync.</li>
     * </ol>
     * Items whose type is feature-level on this board are never auto-imported.
     */
    private void importMissingItem(JSONObject itemObject, String tfsId, Scope scope,
                                   SessionBoard board, String tenant, ApplyResult result) {
        try {
            JSONObject fields = itemObject.has("fields")
                ? itemObject.getJSONObject("fields") : new JSONObject();
            String workItemType = fields.has("System.WorkItemType")
                ? fields.optString("System.WorkItemType", null) : null;
            String parentTfsId = readParentTfsId(itemObject);

            // Never auto-import an item whose TFS type is feature-level on this
            // board — leave those to Resync.
            if (PropertyValidator.isValid(workItemType)
                && scope.featureLevelTfsTypes.contains(workItemType)) {
                LOGGER.debug("[TfsSmartFreshen] missing tfs={} type \"{}\" is feature-level on this "
                    + "board — not auto-imported, leave to Resync",
                    tfsId, workItemType);
                FreshenAuditLogger.logOrphan(scope.companyPrefix, board.getId(),
                    null, tfsId, "feature-level-type-not-auto-imported: " + workItemType);
                result.ignored++;
                return;
            }

            // De-dup: skip if the item is already on this board in any state.
            Item existing = findOnBoardByTfsIdAnyState(board.getId(), tenant, tfsId);
            // The any-state lookup also matches archived rows and rows with a non-zero rowStatus,
            // so freshen never re-creates an item this board already holds in any form.
            if (existing != null) {
                LOGGER.debug("[TfsSmartFreshen] missing import skipped — tfs={} already on board (id={})",
                    tfsId, existing.getId());
                return;
            }

            // Parent resolution. Two paths, in order:
            //   1. TFS parent on this board → attach
            //   2. TFS type has a configured Kendis bucket → attach to the bucket Item
            Item targetParent = null;
            String reason = null;
            // The parent comes from the heavy payload's relations. A known parent is reloaded in
            // full; if that reload fails or returns null, the bucket route is tried next.
            if (PropertyValidator.isValid(parentTfsId)) {
                ItemLite parentLite = scope.knownByTfsId.get(parentTfsId);
                if (parentLite != null) {
                    try {
                        targetParent = itemRepository.findById(parentLite.id);
                    } catch (Exception ignore) {}
                    if (targetParent != null) reason = "tfs-parent=" + parentTfsId;
                }
            }
            if (targetParent == null && scope.bucketsEnabled
                && PropertyValidator.isValid(workItemType)) {
                String bucketTypeId = scope.bucketTypeIdByTfsItemType.get(workItemType);
                if (bucketTypeId != null) {
                    Item bucketItem = resolveBucketForType(scope, workItemType);
                    if (bucketItem != null) {
                        targetParent = bucketItem;
                        reason = "bucket:" + bucketItem.getId() + " for type=" + workItemType;
                    }
                }
            }
            if (targetParent == null) {
                // No resolvable parent on this board — leave unimported.
                LOGGER.debug("[TfsSmartFreshen] missing tfs={} ({}) not imported — parent (tfsId={}) not on board and no matching bucket route. " +
                    "Leaving for Resync.", tfsId, workItemType, parentTfsId);
                // Only this outcome is counted as not imported. The de-dup, build and re-check
                // returns touch no counter.
                result.missingNotImportedCount++;
                return;
            }

            // Construct. The per-pass statusMap and a USER_STORY type hint are
            // handed to the builder.
            Map<String, Object> extraFields = new HashMap<>();
            extraFields.put("statusMap", scope.statusMap);
            extraFields.put("type", Item.USER_STORY);
            Map<String, Object> built;
            try {
                built = tfsService.getKendisItemFromTFSItem(
                    board.getSession(), /*itemSyncMapper*/ null, itemObject, fields,
                    extraFields, scope.tfsProjectsMapById, scope.tfsProjectsMapByName);
            } catch (Exception buildEx) {
                LOGGER.warn("[TfsSmartFreshen] getKendisItemFromTFSItem failed for tfs={}: {}",
                    tfsId, buildEx.getMessage());
                return;
            }
            // Expects the builder's "item" entry to hold an Item.
            Item newItem = (built != null) ? (Item) built.get("item") : null;
            if (newItem == null) {
                LOGGER.warn("[TfsSmartFreshen] getKendisItemFromTFSItem returned null for tfs={}", tfsId);
                return;
            }
            // Forced again after the build, overriding whatever type the builder set.
            newItem.setType(Item.USER_STORY);

            newItem.setTenant(tenant);
            newItem.setParent(targetParent);
            // The new item belongs to this board only.
            newItem.setSessionBoards(java.util.Arrays.asList(board));
            newItem.setSource(2);
            // createdOn is the import time, not the TFS creation time.
            newItem.setCreatedOn(new Date());
            if (newItem.getTeamContainers() == null) {
                newItem.setTeamContainers(new ArrayList<>());
            }

            // Sprint binding; when the parent gains a TeamContainer it is saved.
            int parentTcBefore = (targetParent.getTeamContainers() != null)
                ? targetParent.getTeamContainers().size() : 0;
            try {
                webHookSyncServiceImpl.mapItemFromItemSyncMapper(
                    newItem,
                    targetParent,
                    scope.syncMappers,
                    newItem.getTfsIterationPath(),
                    newItem.getTfsAreaPath(),
                    scope.tfsTeamMappingByTeamId,
                    scope.tfsAlmConfigsList,
                    board.getSession());
                int parentTcAfter = (targetParent.getTeamContainers() != null)
                    ? targetParent.getTeamContainers().size() : 0;
                if (parentTcAfter > parentTcBefore
                    && PropertyValidator.isValid(targetParent.getId())) {
                    JiraSmartFreshenService.forceLazyResolution(targetParent);
                    JiraSmartFreshenService.markFreshenSource(targetParent);
                    itemRepository.save(targetParent);
                    LOGGER.debug("[TfsSmartFreshen] imported tfs={} — added parent {} to the story's sprint cell (parent TC {} -> {})",
                        tfsId, targetParent.getId(), parentTcBefore, parentTcAfter);
                }
            } catch (Exception mapEx) {
                LOGGER.warn("[TfsSmartFreshen] mapItemFromItemSyncMapper failed for tfs={}: {}",
                    tfsId, mapEx.getMessage());
            }
            // A mapper failure or an uncovered iteration or area still imports the item, just with
            // no team container.
            if (newItem.getTeamContainers() == null || newItem.getTeamContainers().isEmpty()) {
                LOGGER.warn("[TfsSmartFreshen] tfs={} imported but teamContainers EMPTY — no SyncMapper row covers (iteration=\"{}\", area=\"{}\"). Card will not render until the missing mapping is added.",
                    tfsId, newItem.getTfsIterationPath(), newItem.getTfsAreaPath());
            }
            // The score diffs are thrown away here; they only feed the update log.
            applyWsjfScore(newItem, fields, scope, new ArrayList<>());
            applyWsjfMappedFields(newItem, fields, scope, new ArrayList<>());
            JiraSmartFreshenService.forceLazyResolution(newItem);
            // Re-check right before save: another path may have created it meanwhile.
            Item finalRecheck = findOnBoardByTfsIdAnyState(board.getId(), tenant, tfsId);
            // Narrows, but does not close, the gap between the first de-dup check and the save.
            if (finalRecheck != null) {
                LOGGER.debug("[TfsSmartFreshen] import aborted at save — tfs={} appeared on board concurrently", tfsId);
                return;
            }
            JiraSmartFreshenService.markFreshenSource(newItem);
            Item saved = itemRepository.save(newItem);
            // Falls back to newItem's id when save returns null.
            String savedId = (saved != null) ? saved.getId() : newItem.getId();
            result.importedItemIds.add(savedId);
            result.importedItems.add(saved != null ? saved : newItem);
            LOGGER.debug("[TfsSmartFreshen] imported missing tfs={} as Item {} ({})",
                tfsId, savedId, reason);
            // Audit line so the freshen-created Item is traceable back to its
            // TFS row and chosen parent.
            String featureRef = (targetParent.getTfsId() != null)
                ? targetParent.getTfsId() : "bucket:" + targetParent.getId();
            // A parent without a tfsId is recorded as "bucket:" plus its Kendis id.
            FreshenAuditLogger.logImport(scope.companyPrefix, board.getId(),
                featureRef, savedId, tfsId, "tfs-smart-freshen-import");
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] importMissingItem failed for tfs={}: {}",
                tfsId, e.getMessage());
        }
    }

    /** Item on this board with the given tfsId, regardless of archive / rowStatus. */
    private Item findOnBoardByTfsIdAnyState(String boardId, String tenant, String tfsId) {
        try {
            org.springframework.data.mongodb.core.query.Query q =
                new org.springframework.data.mongodb.core.query.Query();
            q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
            q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("sessionBoards.$id")
                .is(new org.bson.types.ObjectId(boardId)));
            q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tfsId").is(tfsId));
            return mongoTemplate.findOne(q, Item.class);
        } catch (Exception e) {
            // A failed lookup, including a board id that is not a valid ObjectId, returns null,
            // which callers read as "not on board".
            LOGGER.warn("[TfsSmartFreshen] findOnBoardByTfsIdAnyState failed: {}", e.getMessage());
            return null;
        }
    }

    /** Live (non-archived, rowStatus 0) item on this board with the given tfsId. */
    private Item findOnBoardByTfsId(String boardId, String tenant, String tfsId) {
        try {
            org.springframework.data.mongodb.core.query.Query q =
                new org.springframework.data.mongodb.core.query.Query();
            q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
            q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("sessionBoards.$id")
                .is(new org.bson.types.ObjectId(boardId)));
            q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tfsId").is(tfsId));
            q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("archive").is(false));
            q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("rowStatus").is(0));
            return mongoTemplate.findOne(q, Item.class);
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] findOnBoardByTfsId failed: {}", e.getMessage());
            return null;
        }
    }

    /** The session's TFS ALM account, flagged as tagged admin account; null
     *  for boards without a TFS configuration. */
    AlmAccount resolveTfsAlmAccount(SessionBoard board) {
        try {
            if (board == null || board.getSession() == null) return null;
            if (board.getSession().getTfsAlmConfigurations() == null) return null;
            AlmAccount almAccount = board.getSession().getTfsAlmConfigurations().getAlmAccount();
            if (almAccount != null) {
                // Both flags are set on the returned account on every call, before it is used for
                // any ADO request.
                almAccount.setIsTaggedUser(true);
                almAccount.setAdminAlmAcc(true);
            }
            return almAccount;
        } catch (Exception e) {
            LOGGER.warn("[TfsSmartFreshen] resolveTfsAlmAccount failed for {}: {}",
                board == null ? "null" : board.getId(), e.getMessage());
            return null;
        }
    }

    /** Pushes one "TFSWebHookItemUpdated" message per item to the company's clients. */
    void pushDeltas(List<Item> updatedItems, SessionBoard board, Scope scope) {
        // Updated and imported items go out under the same "TFSWebHookItemUpdated" event, one
        // message per item.
        if (updatedItems == null || updatedItems.isEmpty()) return;
        // Without a company id nothing is pushed, yet the pass still reports its status and its
        // watermarks are already written.
        if (!PropertyValidator.isValid(scope.cid)) {
            LOGGER.warn("[TfsSmartFreshen] cannot resolve company for tenant {}, skipping push", scope.tenant);
            return;
        }
        Gson gson = new Gson();
        String boardId = board.getId();
        List<Item> noItems = Collections.emptyList();
        List<ItemJiraDependency> noDeps = Collections.emptyList();
        for (Item item : updatedItems) {
            if (item == null) continue;
            try {
                String payload = AlmErrorUtils.buildAlmPushJsonForTFS(item, boardId, "TFSWebHookItemUpdated",
                    noItems, Arrays.asList(item), noItems, noDeps, noDeps, gson, null);
                if (PropertyValidator.isValid(payload)) {
                    PushSender.sendMsg(scope.cid, payload);
                }
            } catch (Exception e) {
                // A failed message does not stop the remaining items.
                LOGGER.warn("[TfsSmartFreshen] push failed for item {} ({}): {}",
                    item.getId(), item.getTfsId(), e.getMessage());
            }
        }
    }
}
