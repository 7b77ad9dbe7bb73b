package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.dto.ChildFreshenSummaryDTO;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.SessionBoard;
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
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.FreshenAuditLogger;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Scoped, on-demand freshen of a single expanded feature's Jira children.
 * Companion to {@link JiraSmartFreshenService}. This service imports the feature's
 * children that are missing from the board, re-parents on-board children to the
 * feature, re-points children sitting on TeamContainers the feature does not share,
 * and refreshes the feature's own fields (title, status, story points, sync date).
 */
@Service
public class JiraChildFreshenService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JiraChildFreshenService.class);

    /** Default per-feature throttle (4 min). A positive per-call override replaces it. */
    static final long CHILD_CHECK_MIN_INTERVAL_MS = 4 * 60 * 1000L;
    /** Hard cap on how many children we'll import in one pass. */
    static final int MAX_NEW_CHILDREN_PER_CHECK = 100;
    /** Cap on how many already-known keys we inject into the JQL `key NOT IN (...)` clause. */
    static final int MAX_KEYS_IN_NOT_IN_CLAUSE = 800;
    /** Hard cap on how many known-children keys we scan from the request. */
    static final int MAX_KNOWN_KEYS_SCANNED = 5000;
    /** Jira search page size. */
    private static final int PAGE_SIZE = 100;
    /** Stuck-pass takeover threshold (10 min) handed to the per-feature lock. */
    static final long STUCK_PASS_TAKEOVER_MS = 10L * 60 * 1000L;

    @Autowired private FreshenLockService freshenLockService;
    @Autowired private SessionBoardRepository sessionBoardRepository;
    @Autowired private ItemRepository itemRepository;
    @Autowired private MongoTemplate mongoTemplate;
    @Autowired private ImportUtil importUtil;
    @Autowired private CompanyRepository companyRepository;
    @Autowired private JiraFieldRepository jiraFieldRepository;
    @Autowired private AlmConfigurationsRepository almConfigurationsRepository;
    @Autowired private WebHookSyncServiceImpl webHookSyncServiceImpl;
    @Autowired private JiraSmartFreshenService jiraSmartFreshenService;
    @Autowired private StatusRepository statusRepository;
    @Autowired private CustomRepositoryImpl<?> customRepositoryImpl;
    @Autowired private TeamContainerRepository teamContainerRepository;

    // ===================================================================================
    // Public entry point
    // ===================================================================================

    /**
     * Run the per-feature child freshen pass. Throttled, locked, and gated by the
     * freshen toggle, board state and active board. Returns a DTO summarizing what
     * was found and imported.
     *
     * @param boardId        Kendis SessionBoard id of the expanding feature's board
     * @param featureJiraKey Jira issue key of the feature being expanded (validated via
     *                       {@link AlmUtils#isValidJiraKey(String)})
     * @param knownChildKeys Keys already known to the caller — used as the
     *                       {@code key NOT IN (…)} JQL fragment. At most 5,000 entries
     *                       are scanned.
     * @param force          When {@code true}, bypass the throttle. The per-feature
     *                       lock still prevents two simultaneous passes on the same feature.
     */
    public ChildFreshenSummaryDTO checkFeatureChildren(String boardId, String featureJiraKey,
                                                       List<String> knownChildKeys, boolean force) {
        return checkFeatureChildren(boardId, featureJiraKey, knownChildKeys, force, null);
    }

    /**
     * Same as {@link #checkFeatureChildren(String, String, List, boolean)} but accepts a
     * per-call throttle override. When {@code null} or not positive, the
     * {@link #CHILD_CHECK_MIN_INTERVAL_MS} floor applies. {@code force=true} still
     * bypasses throttling regardless of the override.
     */
    public ChildFreshenSummaryDTO checkFeatureChildren(String boardId, String featureJiraKey,
                                                       List<String> knownChildKeys, boolean force,
                                                       Long minIntervalMsOverride) {
        // Only a positive override replaces the default. For example, 60,000 gives a 1-min
        // throttle, while 0, a negative value or null keeps 240,000 ms.
        long effectiveMinInterval = (minIntervalMsOverride != null && minIntervalMsOverride > 0L)
                ? minIntervalMsOverride : CHILD_CHECK_MIN_INTERVAL_MS;
        long start = System.currentTimeMillis();
        ChildFreshenSummaryDTO summary = new ChildFreshenSummaryDTO();
        summary.setFeatureKey(featureJiraKey);
        LOGGER.debug("[ChildFreshen] ENTER boardId={} featureKey={} knownChildKeys.size={} force={}",
                boardId, featureJiraKey, (knownChildKeys == null ? 0 : knownChildKeys.size()), force);

        // ----- Guard 1: input shape -----
        if (!PropertyValidator.isValid(boardId) || !PropertyValidator.isValid(featureJiraKey)) {
            summary.setStatus("not-found");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }
        // featureJiraKey MUST look like a Jira key — it is interpolated into JQL.
        if (!AlmUtils.isValidJiraKey(featureJiraKey)) {
            LOGGER.warn("[ChildFreshen] rejecting non-Jira-key featureKey — possible injection attempt");
            summary.setStatus("not-found");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // ----- Guard 2: board must exist + master toggle ON + board NOT closed -----
        SessionBoard board;
        try {
            board = sessionBoardRepository.findOne(boardId);
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] board lookup failed for {}: {}", boardId, e.getMessage());
            summary.setStatus("not-found");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }
        if (board == null) {
            summary.setStatus("not-found");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }
        // Only an explicit TRUE enables freshen; a null flag counts as off.
        if (board.getSession() == null || !Boolean.TRUE.equals(board.getSession().getFreshenEnabled())) {
            LOGGER.debug("[ChildFreshen] board={} status=skipped-freshen-disabled (master toggle OFF)", boardId);
            summary.setStatus("skipped-freshen-disabled");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }
        // Manual STATUS==Closed OR status-based closed state.
        if (SessionBoard.CLOSED.equalsIgnoreCase(board.getStatus())
                || JiraSmartFreshenService.isBoardInClosedState(board)) {
            LOGGER.debug("[ChildFreshen] board={} status=skipped-board-closed (board Closed/closed-state — freshen disabled)",
                    boardId);
            summary.setStatus("skipped-board-closed");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }
        // Only run for the currently-active board of the session.
        String activeBoardId = null;
        try {
            activeBoardId = board.getSession() != null ? board.getSession().getActiveSessionBoard() : null;
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] board={} active-board lookup failed: {}", boardId, e.getMessage());
        }
        // A null or blank active board id also skips, since this pass runs only for the session's
        // active board.
        if (!PropertyValidator.isValid(activeBoardId) || !activeBoardId.equals(boardId)) {
            LOGGER.debug("[ChildFreshen] board={} status=skipped-not-active-board (active={})",
                    boardId, activeBoardId);
            summary.setStatus("skipped-not-active-board");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // Every later query is scoped by tenant, so a board without one is treated as not found.
        String tenant = board.getTenant();
        if (!PropertyValidator.isValid(tenant)) {
            summary.setStatus("not-found");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // ----- Resolve the feature Item that's being expanded -----
        Item feature = findFeatureOnBoard(boardId, featureJiraKey, tenant);
        if (feature == null) {
            LOGGER.debug("[ChildFreshen] feature {} not on board {}", featureJiraKey, boardId);
            summary.setStatus("not-found");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }
        summary.setFeatureId(feature.getId());

        // ----- Guard 3: jira-only -----
        // The board must resolve to a Jira ALM account and the feature must carry a Jira key.
        AlmAccount almAccount = jiraSmartFreshenService.resolveJiraAlmAccount(board);
        // The type compare is case-insensitive; the feature must also carry its own Jira key.
        if (almAccount == null || !"jira".equalsIgnoreCase(almAccount.getType())
                || !PropertyValidator.isValid(feature.getJiraKey())) {
            summary.setStatus("non-jira-feature");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // ----- Guard 4: per-feature throttle -----
        Date last = feature.getLastChildCheck();
        long now = System.currentTimeMillis();
        // Example: last check 90 s ago with the default 240,000 ms interval gives status fresh and
        // nextEligibleInMs = 240,000 - 90,000 = 150,000. A null lastChildCheck is never throttled.
        if (!force && last != null && (now - last.getTime()) < effectiveMinInterval) {
            LOGGER.debug("[ChildFreshen] {} ({}) status=fresh lastChildCheck={} nextEligibleMs={} (effectiveInterval={})",
                    feature.getId(), featureJiraKey, last, (effectiveMinInterval - (now - last.getTime())), effectiveMinInterval);
            summary.setStatus("fresh");
            summary.setLastChildCheck(last.getTime());
            summary.setNextEligibleInMs(effectiveMinInterval - (now - last.getTime()));
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        // ----- Per-feature distributed lock — prevents 2 concurrent passes on same feature -----
        String lockOwner = freshenLockService.tryAcquire(feature.getId(), STUCK_PASS_TAKEOVER_MS);
        if (lockOwner == null) {
            summary.setStatus("already-running");
            summary.setDurationMs(System.currentTimeMillis() - start);
            return summary;
        }

        try {
            JiraField sprintField = lookupCustomField("com.pyxis.greenhopper.jira:gh-sprint", almAccount, tenant);
            JiraField epicLinkField = lookupCustomField("com.pyxis.greenhopper.jira:gh-epic-link", almAccount, tenant);
            // parseSyncMapperBySprintId populates syncUtils.syncMapper from the board's
            // session config; custom link-mapping resolution and sprint binding below use it.
            ResyncParamsVO syncUtils = new ResyncParamsVO();
            syncUtils.sessionBoardId = board.getId();
            syncUtils.session = board.getSession();
            try {
                // The failure leaves syncMapper unset. Standard-children search still runs, but
                // custom link resolution and sprint binding get nothing from it.
                customRepositoryImpl.parseSyncMapperBySprintId(syncUtils);
            } catch (Exception e) {
                // Non-fatal: the standard-children search still works without syncUtils state.
                LOGGER.warn("[ChildFreshen] board={} parseSyncMapperBySprintId failed: {}", board.getId(), e.getMessage());
            }

            // Pre-load company (cid + urlPrefix) once for audit logging and pushes.
            Company company = companyRepository.findByTenant(tenant);
            // Without a company there is no cid, so every push in this pass is skipped; audit
            // logging still receives a null prefix.
            String cid = (company != null) ? company.getId() : null;
            String companyPrefix = (company != null) ? company.getUrlPrefix() : null;
            String boardIdStr = board.getId();
            List<BacklogMappingLinks> childLinkMappings =
                    resolveFeatureChildLinkMappings(feature, board);
            // This flag switches the JQL to a feature-only search; see buildChildSearchJql.
            boolean customLinksConfigured = PropertyValidator.isValid(childLinkMappings);

            // ---------- Search Jira children of the feature ----------
            // A search failure surfaces as alm-error and leaves lastChildCheck untouched,
            // so the next expand retries.
            List<JiraIssue2> issues;
            try {
                issues = runChildSearch(featureJiraKey, knownChildKeys, epicLinkField, almAccount,
                        customLinksConfigured);
            } catch (ChildSearchFailedException searchEx) {
                LOGGER.error("[ChildFreshen] {} ({}) Jira child search failed: {}",
                        feature.getId(), featureJiraKey, StringUtils.getTraceString(searchEx));
                summary.setStatus("alm-error");
                summary.setErrorMessage("Jira did not return a valid response for this feature. "
                        + "Please retry; if the problem persists, run a Resync.");
                // Returning inside the try still runs the finally, which releases the lock and
                // sets durationMs. lastChildCheck is not written, so the next expand searches
                // again.
                return summary;
            }
            LOGGER.debug("[ChildFreshen] {} ({}) Jira returned {} candidate children",
                    feature.getId(), featureJiraKey, issues.size());

            // ---------- OR-union with children reachable via user-configured custom
            // link types. Any such child not already in `issues` is fetched by key and
            // appended so it reaches the dedupe/cap/persist loop below. ----------
            try {
                if (PropertyValidator.isValid(childLinkMappings)) {
                    JiraIssue2 featureIssue = null;
                    for (JiraIssue2 it : issues) {
                        if (it != null && featureJiraKey.equals(it.getKey())) {
                            featureIssue = it;
                            break;
                        }
                    }
                    // When the feature issue was not among the returned issues, custom-linked
                    // children are not resolved in this pass.
                    if (featureIssue != null) {
                        List<String> customChildKeys = resolveCustomLinkedChildKeys(
                                featureIssue, childLinkMappings, syncUtils);
                        Set<String> have = new HashSet<>();
                        for (JiraIssue2 it : issues) {
                            if (it != null && PropertyValidator.isValid(it.getKey())) {
                                have.add(it.getKey());
                            }
                        }
                        List<String> toFetch = new ArrayList<>();
                        for (String k : customChildKeys) {
                            if (PropertyValidator.isValid(k) && !have.contains(k)
                                    && AlmUtils.isValidJiraKey(k)) {
                                toFetch.add(k);
                            }
                        }
                        if (!toFetch.isEmpty()) {
                            // Only validated Jira keys are interpolated here.
                            List<JiraIssue2> extra = executeChildSearch(
                                    "key IN (" + String.join(",", toFetch) + ")", almAccount);
                            // The appended issues are not capped, so issues can exceed 100 after
                            // this step.
                            issues.addAll(extra);
                            LOGGER.debug("[ChildFreshen] {} ({}) custom-link children "
                                            + "resolved via {} -> keys={} fetched={}",
                                    feature.getId(), featureJiraKey, childLinkMappings.size(),
                                    toFetch, extra.size());
                        }
                    }
                }
            } catch (ChildSearchFailedException customEx) {
                LOGGER.warn("[ChildFreshen] {} ({}) custom-link child fetch failed "
                                + "(continuing with standard children): {}",
                        feature.getId(), featureJiraKey, customEx.getMessage());
            } catch (Exception customEx) {
                // Any resolution error must NOT break the standard-children path.
                LOGGER.warn("[ChildFreshen] {} ({}) custom-link child resolution error: {}",
                        feature.getId(), featureJiraKey, customEx.getMessage());
            }

            // Keys returned by the search, used for the on-board dedupe lookup.
            List<String> returnedKeys = new ArrayList<>();
            // This list also holds the feature's own key; the dedupe loop below skips that entry.
            for (JiraIssue2 issue : issues) {
                if (issue != null && PropertyValidator.isValid(issue.getKey())) returnedKeys.add(issue.getKey());
            }

            // ---------- Split returned issues that are already on the board: parented
            // elsewhere → reparent to this feature; parented here but on a TeamContainer
            // the feature doesn't share → re-point. ----------
            Map<String, JiraIssue2> issueByKey = new HashMap<>();
            for (JiraIssue2 it : issues) {
                if (it != null && PropertyValidator.isValid(it.getKey())) {
                    issueByKey.put(it.getKey(), it);
                }
            }
            List<Item> reparentTargets = new ArrayList<>();   // on board, parented elsewhere
            List<Item> tcRepairTargets = new ArrayList<>();   // parented here, off-cell TC
            // Shared team x container cells for this feature = the TCs the feature itself rides.
            Set<String> featureTcIds = new HashSet<>();
            try {
                if (feature.getTeamContainers() != null) {
                    for (TeamContainer tc : feature.getTeamContainers()) {
                        if (tc != null && tc.getId() != null) featureTcIds.add(tc.getId());
                    }
                }
            } catch (Exception ignored) {}
            Set<String> alreadyOnBoard = new HashSet<>();
            List<Item> existing = findItemsOnBoardByKeys(boardId, tenant, returnedKeys);
            for (Item e : existing) {
                if (e == null || !PropertyValidator.isValid(e.getJiraKey())) continue;
                // The key is recorded before the feature and archive checks. Archived items and
                // reparent targets are therefore never imported again by the loop below.
                alreadyOnBoard.add(e.getJiraKey());
                if (featureJiraKey.equals(e.getJiraKey())) continue; // feature itself
                // Never resurrect an item archived on this board.
                if (e.isArchive()) {
                    LOGGER.debug("[ChildFreshen] {} ({}) skipping {} — archived on this board (no resurrection on expand)",
                            feature.getId(), featureJiraKey, e.getJiraKey());
                    FreshenAuditLogger.logOrphan(companyPrefix, boardIdStr, e.getId(),
                            e.getJiraKey(), "skipped-archived-on-board");
                    continue;
                }
                // Already on board — check whether it is parented to THIS feature.
                try {
                    String existingParentId = (e.getParent() != null) ? e.getParent().getId() : null;
                    // Only items with a non-null parent other than the feature are reparented. An
                    // on-board item with no parent at all lands in neither list and is left alone.
                    if (existingParentId != null && !existingParentId.equals(feature.getId())) {
                        reparentTargets.add(e);
                        LOGGER.debug("[ChildFreshen] {} ({}) child {} on board but parented to Item {} — will reparent to this feature",
                                feature.getId(), featureJiraKey, e.getJiraKey(), existingParentId);
                    } else if (existingParentId != null && existingParentId.equals(feature.getId())
                            && e.getTeamContainers() != null) {
                        // Correctly parented — a child with ANY TeamContainer NOT in
                        // featureTcIds is off-cell.
                        for (TeamContainer tc : e.getTeamContainers()) {
                            if (tc != null && tc.getId() != null && !featureTcIds.contains(tc.getId())) {
                                tcRepairTargets.add(e);
                                LOGGER.debug("[ChildFreshen] {} ({}) child {} is parented correctly but on a non-shared TC {} — will re-point",
                                        feature.getId(), featureJiraKey, e.getJiraKey(), tc.getId());
                                // One off-cell TeamContainer is enough to queue the child. The
                                // break keeps it from being added once per off-cell TC.
                                break;
                            }
                        }
                    }
                } catch (Exception parentEx) {
                    LOGGER.debug("[ChildFreshen] parent check for {} failed: {}", e.getJiraKey(), parentEx.getMessage());
                }
            }
            // A copy is taken here; keys found concurrently during import are appended to it
            // later.
            summary.setAlreadyOnBoardKeys(new ArrayList<>(alreadyOnBoard));
            if (!alreadyOnBoard.isEmpty()) {
                LOGGER.debug("[ChildFreshen] {} ({}) {} returned keys already on board (skipping): {}",
                        feature.getId(), featureJiraKey, alreadyOnBoard.size(), alreadyOnBoard);
            }

            // ---------- Import each new (child) issue ----------
            List<AlmConfigurations> almConfigsList = almConfigurationsRepository.findConfigsByAlmAccount(almAccount);
            Map<String, AlmConfigurations> almConfigsMap = new HashMap<>();
            if (almConfigsList != null) {
                for (AlmConfigurations c : almConfigsList) {
                    if (c != null && c.getId() != null) almConfigsMap.put(c.getId(), c);
                }
            }
            // Account field, else lookup by name.
            JiraField classicStoryPointField = resolveInvariantAlmField(almAccount.getStoryPointField(), "Story Points", almAccount);
            JiraField dueDateField = resolveInvariantAlmField(almAccount.getDueDateField(), "duedate", almAccount);
            JiraField startDateField = resolveInvariantAlmField(almAccount.getStartDateField(), "startDate", almAccount);
            JiraField endDateField = resolveInvariantAlmField(almAccount.getEndDateField(), "endDate", almAccount);
            // Shared across the whole pass so getAlmFields() can reuse per-project results.
            Map<String, Boolean> nextGenProjectStyleCache = new HashMap<>();
            int importBudgetLeft = MAX_NEW_CHILDREN_PER_CHECK;
            int remainingBeyondCap = 0;
            for (JiraIssue2 issue : issues) {
                if (issue == null) continue;
                // The feature's own key is checked before the alreadyOnBoard skip on purpose. The
                // dedupe loop put the feature key into alreadyOnBoard, so reversing these two
                // checks would stop the feature's field refresh.
                if (featureJiraKey.equals(issue.getKey())) {
                    // The feature itself — refresh its fields but do NOT treat as an import.
                    List<String> featureDiffs = applyFeatureFieldUpdates(feature, issue, board, tenant);
                    if (!featureDiffs.isEmpty()) {
                        summary.setFeatureUpdated(true);
                        summary.getFeatureDiffs().addAll(featureDiffs);
                        pushItemUpdate(cid, boardIdStr, feature, feature.getJiraKey());
                        LOGGER.debug("[ChildFreshen] feature {} updated: {}", featureJiraKey, featureDiffs);
                        FreshenAuditLogger.logUpdate(companyPrefix, boardIdStr, feature.getId(),
                                feature.getJiraKey(), String.join(", ", featureDiffs));
                    }
                    continue;
                }
                // Anything already on the board, including archived items, is skipped before the
                // budget is touched.
                if (alreadyOnBoard.contains(issue.getKey())) continue;
                // Import cap: anything over it is counted in `remainingBeyondCap`
                // (surfaced as `remaining` + `status=partial`) but NOT imported.
                if (importBudgetLeft <= 0) {
                    remainingBeyondCap++;
                    continue;
                }
                // Budget is spent before the attempt. A failed import, a null result or a raced
                // duplicate still uses one of the 100 slots.
                importBudgetLeft--;
                try {
                    Map<String, Object> almFields = webHookSyncServiceImpl.getAlmFields(
                            sprintField, epicLinkField, issue, almAccount, classicStoryPointField,
                            dueDateField, startDateField, endDateField, nextGenProjectStyleCache);
                    Item newChild = webHookSyncServiceImpl.createNewChildFromJiraIssue(
                            null, feature, issue, almFields, almConfigsMap,
                            sprintField, almAccount, null);
                    if (newChild == null) {
                        LOGGER.warn("[ChildFreshen] {} ({}) createNewChildFromJiraIssue returned null for {}",
                                feature.getId(), featureJiraKey, issue.getKey());
                        continue;
                    }
                    JiraSmartFreshenService.forceLazyResolution(newChild);
                    // Re-check membership right before saving: the key may have been
                    // imported onto the board concurrently since the dedupe lookup.
                    List<Item> racedDupes = findItemsOnBoardByKeys(boardId, tenant,
                            Collections.singletonList(issue.getKey()));
                    // If the key showed up on the board after the first lookup, the built child is
                    // dropped and reported under alreadyOnBoardKeys instead of importedKeys.
                    if (!racedDupes.isEmpty()) {
                        LOGGER.debug("[ChildFreshen] import aborted at save — {} appeared on board concurrently",
                                issue.getKey());
                        alreadyOnBoard.add(issue.getKey());
                        summary.getAlreadyOnBoardKeys().add(issue.getKey());
                        continue;
                    }
                    JiraSmartFreshenService.markFreshenSource(newChild);
                    Item saved = itemRepository.save(newChild);
                    summary.getImportedKeys().add(issue.getKey());
                    // The repository may return null, in which case the unsaved instance and its
                    // id are used.
                    String newChildId = (saved != null) ? saved.getId() : newChild.getId();
                    LOGGER.debug("[ChildFreshen] {} ({}) imported {} as Item {}",
                            feature.getId(), featureJiraKey, issue.getKey(), newChildId);
                    FreshenAuditLogger.logImport(companyPrefix, boardIdStr, featureJiraKey,
                            newChildId, issue.getKey(), "child-freshen-import");
                    // Post-save safety net: if the child still has no TeamContainer, bind it
                    // to the (team, container) mapped for its Jira sprint.
                    Item bound = bindChildSprintIfMissing(
                            (saved != null) ? saved : newChild, issue, feature, board, tenant,
                            sprintField, syncUtils, companyPrefix, cid);
                    // The push prefers the sprint-bound copy, then the saved Item, then the built
                    // child.
                    Item pushItem = (bound != null) ? bound : ((saved != null) ? saved : newChild);
                    pushItemUpdate(cid, boardIdStr, pushItem, issue.getKey());
                } catch (Exception e) {
                    LOGGER.warn("[ChildFreshen] {} ({}) failed to import {}: {}",
                            feature.getId(), featureJiraKey, issue.getKey(), e.getMessage());
                }
            }

            // ---------- Reparent on-board-but-wrong-parent children to the feature ----------
            for (Item target : reparentTargets) {
                try {
                    Item reparented = reparentChildToFeature(
                            target, feature, issueByKey.get(target.getJiraKey()),
                            board, tenant, sprintField, syncUtils, companyPrefix, cid, boardIdStr);
                    if (reparented != null) {
                        // Reparented and TC-repaired children are reported in importedKeys too, so
                        // that list is not limited to newly created Items.
                        summary.getImportedKeys().add(target.getJiraKey());
                    }
                } catch (Exception reEx) {
                    LOGGER.warn("[ChildFreshen] {} ({}) reparent of {} failed: {}",
                            feature.getId(), featureJiraKey, target.getJiraKey(), reEx.getMessage());
                }
            }

            // ---------- Re-point children parented to the feature but on an off-cell TC ----------
            for (Item target : tcRepairTargets) {
                try {
                    Item fixed = reconcileChildTeamContainersWithParent(
                            target, feature, tenant, syncUtils, cid, boardIdStr);
                    if (fixed != null) {
                        pushItemUpdate(cid, boardIdStr, fixed, fixed.getJiraKey());
                        summary.getImportedKeys().add(target.getJiraKey());
                    }
                } catch (Exception tcEx) {
                    LOGGER.warn("[ChildFreshen] {} ({}) TC re-point of {} failed: {}",
                            feature.getId(), featureJiraKey, target.getJiraKey(), tcEx.getMessage());
                }
            }

            // A full page from the search means more children may exist.
            boolean searchPossiblyTruncated = (issues.size() >= MAX_NEW_CHILDREN_PER_CHECK);

            // ---------- Only persist `lastChildCheck` if the pass DRAINED ----------
            // Drained = nothing left beyond the import cap and the search returned less
            // than a full page. Otherwise the watermark stays put so the next expand
            // continues with the remaining children.
            boolean drained = (remainingBeyondCap == 0) && !searchPossiblyTruncated;
            if (drained) {
                Date passEnd = new Date();
                try {
                    Item featureFresh = itemRepository.findById(feature.getId());
                    // The feature is re-read so the watermark is written onto the current stored
                    // copy, and only if it still belongs to this tenant.
                    if (featureFresh != null && tenant.equals(featureFresh.getTenant())) {
                        featureFresh.setLastChildCheck(passEnd);
                        JiraSmartFreshenService.forceLazyResolution(featureFresh);
                        JiraSmartFreshenService.markFreshenSource(featureFresh);
                        itemRepository.save(featureFresh);
                    }
                } catch (Exception e) {
                    // Non-fatal — don't roll back any imports we already made.
                    LOGGER.warn("[ChildFreshen] failed to persist lastChildCheck on {}: {}",
                            feature.getId(), e.getMessage());
                }
                // The summary reports the pass end time even if persisting the watermark failed
                // above.
                summary.setLastChildCheck(passEnd.getTime());
                summary.setStatus("ok");
            } else {
                summary.setStatus("partial");
                summary.setRemaining(remainingBeyondCap);
                // Number of raw children the Jira search returned in this pass.
                summary.setChangeCount(issues.size());
                LOGGER.debug("[ChildFreshen] {} ({}) PARTIAL pass — imported={} remainingBeyondCap={} searchPossiblyTruncated={} (watermark NOT persisted; next expand continues)",
                        feature.getId(), featureJiraKey, summary.getImportedKeys().size(), remainingBeyondCap, searchPossiblyTruncated);
            }
            LOGGER.debug("[ChildFreshen] {} ({}) DONE status={} imported={} alreadyOnBoard={} durationMs={}",
                    feature.getId(), featureJiraKey, summary.getStatus(),
                    summary.getImportedKeys().size(), alreadyOnBoard.size(),
                    (System.currentTimeMillis() - start));
        } catch (Exception e) {
            LOGGER.error("[ChildFreshen] {} ({}) pass failed: {}",
                    feature.getId(), featureJiraKey, StringUtils.getTraceString(e));
            summary.setStatus("error");
            summary.setErrorMessage("The child check failed unexpectedly. Please retry; if the problem persists, contact support.");
        } finally {
            // feature and lockOwner are always set here, because every return before tryAcquire
            // happens outside this try.
            freshenLockService.release(feature.getId(), lockOwner);
            summary.setDurationMs(System.currentTimeMillis() - start);
        }
        return summary;
    }

    // ===================================================================================
    // Internal helpers
    // ===================================================================================

    /** Resolve the feature Item that's being expanded — must be live on the board. */
    private Item findFeatureOnBoard(String boardId, String jiraKey, String tenant) {
        try {
            Query q = new Query();
            q.addCriteria(Criteria.where("tenant").is(tenant));
            // A boardId that is not a valid ObjectId makes the constructor throw. The catch turns
            // that into null, which the caller reports as not-found.
            q.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(boardId)));
            q.addCriteria(Criteria.where("jiraKey").is(jiraKey));
            // Only live items qualify: not archived and rowStatus 0. An archived feature is
            // reported as not-found.
            q.addCriteria(Criteria.where("archive").is(false));
            q.addCriteria(Criteria.where("rowStatus").is(0));
            return mongoTemplate.findOne(q, Item.class);
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] findFeatureOnBoard failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * A null result is tolerated by callers: a missing Epic Link field drops that JQL leg, and a
     * missing sprint field disables sprint binding.
     */
    private JiraField lookupCustomField(String schemaCustom, AlmAccount almAccount, String tenant) {
        try {
            return jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant(
                    schemaCustom, almAccount.getId(), tenant);
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] custom field lookup failed for {}: {}", schemaCustom, e.getMessage());
            return null;
        }
    }

    /**
     * Search Jira for the feature's children. Failures propagate as
     * {@link ChildSearchFailedException} so {@link #checkFeatureChildren} reports
     * {@code alm-error} and leaves {@code lastChildCheck} untouched.
     *
     * <p>An HTTP 400 with a non-empty NOT IN clause is retried once without that
     * clause — a known child key may have been deleted in Jira. A second failure
     * is thrown unchanged.
     */
    List<JiraIssue2> runChildSearch(String featureKey, List<String> knownChildKeys,
                                    JiraField epicLinkField, AlmAccount almAccount,
                                    boolean customLinksConfigured)
            throws ChildSearchFailedException {
        // Validate again here so this method can never interpolate a bad key into JQL.
        if (featureKey == null || !AlmUtils.isValidJiraKey(featureKey)) {
            LOGGER.warn("[ChildFreshen] runChildSearch rejecting non-Jira-key featureKey");
            return new ArrayList<>();
        }
        List<String> boundedKnownKeys = boundKnownChildKeys(featureKey, knownChildKeys);
        try {
            return executeChildSearch(
                    buildChildSearchJql(featureKey, boundedKnownKeys, epicLinkField, customLinksConfigured),
                    almAccount);
        } catch (ChildSearchFailedException firstFailure) {
            // The retry happens only for HTTP 400 and only when a NOT IN clause was actually sent.
            // The retried search returns known children again. Those that are on the board are
            // dropped by the on-board lookup, but they count toward the 100-issue cap, which makes
            // a partial pass more likely. A failure of the retry propagates to the caller as
            // alm-error.
            if (!boundedKnownKeys.isEmpty() && firstFailure.getHttpCode() != null
                    && firstFailure.getHttpCode().intValue() == 400) {
                LOGGER.warn("[ChildFreshen] {} child search got HTTP 400 with a NOT IN clause "
                        + "of {} keys — suspecting a known child key was deleted in Jira; "
                        + "retrying once WITHOUT the NOT IN clause", featureKey, boundedKnownKeys.size());
                return executeChildSearch(
                        buildChildSearchJql(featureKey, new ArrayList<String>(), epicLinkField,
                                customLinksConfigured), almAccount);
            }
            throw firstFailure;
        }
    }

    // ===================================================================================
    // User-configured custom link-type support for child discovery.
    // ===================================================================================

    /**
     * Resolve the custom link-type {@link BacklogMappingLinks} used for per-feature child
     * discovery. The feature's own link types win; otherwise the feature link mappings of
     * the session's first ALM configuration (plain and per feature filter) are used. Only
     * custom link types are kept; an empty list means the standard parent / Epic Link search.
     */
    private List<BacklogMappingLinks> resolveFeatureChildLinkMappings(Item feature, SessionBoard board) {
        String projectKey = feature.getJiraProjectKey();
        List<BacklogMappingLinks> fromFeature = customLinkMappingsOnly(projectKey, feature.getLinkTypes());
        if (PropertyValidator.isValid(fromFeature)) {
            return fromFeature;
        }
        List<BacklogMappingLinks> mappings = new ArrayList<>();
        try {
            if (board.getSession() != null && board.getSession().getAlmConfigurations() != null
                    && !board.getSession().getAlmConfigurations().isEmpty()) {
                // Only the session's first ALM configuration is consulted.
                String cfgId = board.getSession().getAlmConfigurations().get(0).getId();
                AlmConfigurations cfg = almConfigurationsRepository.findConfigById(cfgId);
                if (cfg != null) {
                    // Collect every raw config row, then project each with its own
                    // projectKey + link types.
                    List<BacklogMappingLinks> raw = new ArrayList<>();
                    if (cfg.getFeatureLinkMappings() != null) {
                        raw.addAll(cfg.getFeatureLinkMappings());
                    }
                    if (cfg.getFeatureFilter() != null) {
                        for (JiraFilter f : cfg.getFeatureFilter()) {
                            if (f != null && f.getFeatureLinkMappings() != null) {
                                raw.addAll(f.getFeatureLinkMappings());
                            }
                        }
                    }
                    for (BacklogMappingLinks bml : raw) {
                        if (bml == null) continue;
                        List<BacklogMappingLinks> filtered = customLinkMappingsOnly(
                                bml.getProjectKey() != null ? bml.getProjectKey() : projectKey,
                                bml.getLinkTypes());
                        mappings.addAll(filtered);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] feature={} child link-mapping config load failed: {}",
                    feature.getId(), e.getMessage());
        }
        return mappings;
    }

    /**
     * Keep ONLY custom link types (per
     * {@link JiraSmartFreshenService#isCustomIssueLinkTypeId}) from a project's link-type
     * list. Returns a single mapping for the project, or an empty list when none are custom.
     */
    private List<BacklogMappingLinks> customLinkMappingsOnly(String projectKey, List<JiraIssueLinkType> linkTypes) {
        List<BacklogMappingLinks> out = new ArrayList<>();
        if (!PropertyValidator.isValid(linkTypes)) {
            return out;
        }
        List<JiraIssueLinkType> custom = new ArrayList<>();
        for (JiraIssueLinkType lt : linkTypes) {
            // Non-custom link types are dropped; the standard parent and Epic Link legs cover
            // those.
            if (lt != null && JiraSmartFreshenService.isCustomIssueLinkTypeId(lt.getJiraId())) {
                custom.add(lt);
            }
        }
        if (!custom.isEmpty()) {
            out.add(new BacklogMappingLinks(projectKey, custom));
        }
        return out;
    }

    /**
     * Keys of the feature's children reachable via the given custom link mappings,
     * resolved from the feature issue's own issuelinks. Errors yield an empty list.
     */
    private List<String> resolveCustomLinkedChildKeys(JiraIssue2 featureIssue,
                                                      List<BacklogMappingLinks> childLinkMappings,
                                                      ResyncParamsVO syncUtils) {
        List<String> keys = new ArrayList<>();
        try {
            List<Map<String, Object>> childMaps = syncUtils.getFeatureChildIds(featureIssue.projectKey(),
                    featureIssue.issuelinks(), childLinkMappings, null);
            if (PropertyValidator.isValid(childMaps)) {
                for (Map<String, Object> m : childMaps) {
                    if (m == null) continue;
                    Object key = m.get("key");
                    // Keys are taken as String.valueOf of the map entry, so non-string keys are
                    // stringified.
                    if (key != null && PropertyValidator.isValid(String.valueOf(key))) {
                        keys.add(String.valueOf(key));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] getFeatureChildIds resolution failed for {}: {}", featureIssue.getKey(),
                    e.getMessage());
        }
        return keys;
    }

    /**
     * Signals a failed Jira child search instead of swallowing it into an empty result.
     */
    static class ChildSearchFailedException extends Exception {
        private static final long serialVersionUID = 1L;
        private final Integer httpCode;
        ChildSearchFailedException(String message, Integer httpCode, Throwable cause) {
            super(message, cause);
            this.httpCode = httpCode;
        }
        /** The Jira response code, or null when the failure did not come from a Jira error response. */
        Integer getHttpCode() { return httpCode; }
    }

    /**
     * Cap the {@code knownChildKeys} list we forward to Jira, keeping keys in order
     * up to {@link #MAX_KEYS_IN_NOT_IN_CLAUSE}. Overflow keys are still deduped locally
     * via the on-board lookup.
     *
     * <ul>
     * <li>Rejects non-Jira-shaped keys → no JQL injection via the NOT IN list.</li>
     * <li>Scans at most {@link #MAX_KNOWN_KEYS_SCANNED} entries.</li>
     * <li>Skips entries equal to {@code featureKey} so the feature itself is never excluded.</li>
     * </ul>
     */
    private List<String> boundKnownChildKeys(String featureKey, List<String> knownChildKeys) {
        List<String> bounded = new ArrayList<>();
        if (knownChildKeys == null || knownChildKeys.isEmpty()) return bounded;
        int scanned = 0;
        for (String k : knownChildKeys) {
            // Every entry counts toward the 5,000 scanned, including null and rejected ones. The
            // 5,001st entry triggers the single warning and the break.
            if (++scanned > MAX_KNOWN_KEYS_SCANNED) {
                // Log once, not per extra key.
                LOGGER.warn("[ChildFreshen] knownChildKeys has {} entries — stopped scanning at {} (oversized request body)",
                        knownChildKeys.size(), MAX_KNOWN_KEYS_SCANNED);
                break;
            }
            if (k == null) continue;
            if (!AlmUtils.isValidJiraKey(k)) continue;        // safety: rejected entries don't pollute the JQL
            // The feature key must never reach the NOT IN list. The search finds the feature
            // through "key = F", and both the field refresh and the custom-link resolution rely on
            // the feature being among the returned issues.
            if (k.equals(featureKey)) continue;               // safety: never exclude self
            bounded.add(k);
            // At most 800 keys go into the NOT IN clause. Valid keys past that point are not
            // excluded in Jira; they are filtered later by the on-board lookup instead.
            if (bounded.size() >= MAX_KEYS_IN_NOT_IN_CLAUSE) break;
        }
        return bounded;
    }

    /**
     * Build the JQL for the per-feature child search:
     * {@code (key = F OR "Epic Link" = F OR parent = F) AND key NOT IN (known)}.
     * The Epic Link leg is only added when the Epic Link field exists. When custom link
     * types are configured only the feature itself is searched; its custom-linked
     * children are fetched separately by key.
     */
    private String buildChildSearchJql(String featureKey, List<String> boundedKnownKeys,
                                       JiraField epicLinkField, boolean customLinksConfigured) {
        StringBuilder jql = new StringBuilder();
        // Example for feature ABC-1 with the Epic Link field present and known keys ABC-2, ABC-3:
        // (key = ABC-1 OR "Epic Link" = ABC-1 OR parent = ABC-1) AND key NOT IN (ABC-2,ABC-3).
        jql.append("(key = ").append(featureKey);
        // With custom link types configured, the JQL is just "(key = F)". Children linked through
        // parent or Epic Link are then not found by this search; only the custom-linked keys
        // fetched afterwards are added.
        if (!customLinksConfigured) {
            if (epicLinkField != null && PropertyValidator.isValid(epicLinkField.getJiraId())) {
                jql.append(" OR \"Epic Link\" = ").append(featureKey);
            }
            jql.append(" OR parent = ").append(featureKey);
        }
        jql.append(")");
        if (boundedKnownKeys != null && !boundedKnownKeys.isEmpty()) {
            jql.append(" AND key NOT IN (").append(String.join(",", boundedKnownKeys)).append(")");
        }
        return jql.toString();
    }

    /**
     * Run the JQL search, following pagination (nextPageToken or startAt via
     * JiraUtils.decideSearchAPI), and stop paging once
     * {@link #MAX_NEW_CHILDREN_PER_CHECK} issues have been collected. A failed call,
     * a blank response or an unparsable response throws.
     */
    private List<JiraIssue2> executeChildSearch(String finalJql, AlmAccount almAccount)
            throws ChildSearchFailedException {
        boolean isCloud = almAccount.cloud();
        LOGGER.debug("[ChildFreshen] JQL ({}): {}", isCloud ? "cloud" : "server", finalJql);

        List<JiraIssue2> results = new ArrayList<>();
        String nextPageToken = null;
        int startAt = 0;
        JiraSearch2 page;
        int pageNum = 0;
        do {
            pageNum++;
            JSONObject body = new JSONObject();
            body.put("jql", finalJql);
            body.put("maxResults", PAGE_SIZE);
            body.put("fieldsByKeys", true);
            body.put("fields", new String[] { "*all" });
            if (nextPageToken != null) body.put("nextPageToken", nextPageToken);

            String endPoint = JiraUtils.decideSearchAPI("/rest/api/3/search/jql",
                    isCloud, body, startAt);
            String response;
            try {
                response = importUtil.retrieveJiraResponse(endPoint, almAccount, body.toString());
            } catch (BradevanJiraException jiraEx) {
                // Keep the upstream HTTP code for the caller.
                throw new ChildSearchFailedException("Jira search call failed on page "
                        + pageNum, jiraEx.getCode(), jiraEx);
            } catch (Exception e) {
                throw new ChildSearchFailedException("Jira search call failed on page "
                        + pageNum, null, e);
            }
            // A blank body is thrown with a null httpCode, so it never triggers the HTTP 400 retry
            // in runChildSearch.
            if (!PropertyValidator.isValid(response)) {
                // A blank response is treated as a failure too.
                throw new ChildSearchFailedException(
                        "Jira search returned a blank response on page " + pageNum, null, null);
            }
            try {
                page = new Gson().fromJson(response, JiraSearch2.class);
            } catch (Exception parseEx) {
                throw new ChildSearchFailedException(
                        "Jira search response could not be parsed on page " + pageNum, null, parseEx);
            }
            // An empty or issue-less page ends paging normally, so a search with no matches is a
            // success, not a failure.
            if (page == null || page.getIssues() == null || page.getIssues().isEmpty()) {
                break;
            }
            LOGGER.debug("[ChildFreshen] page#{} returned {} issues (nextPageToken={})",
                    pageNum, page.getIssues().size(), page.getNextPageToken());
            results.addAll(page.getIssues());
            nextPageToken = page.getNextPageToken();
            // startAt advances by the number of issues actually received, not by PAGE_SIZE.
            startAt += page.getIssues().size();
        } while ((PropertyValidator.isValid(nextPageToken) || page.getIssues().size() >= PAGE_SIZE)
                && results.size() < MAX_NEW_CHILDREN_PER_CHECK);

        return results;
    }

    /**
     * Field-level diff for the feature issue (returned by the same Jira search). Updates
     * title, status, story points and last sync date. Returns the list of human-readable
     * diff strings for the caller.
     */
    private List<String> applyFeatureFieldUpdates(Item feature, JiraIssue2 issue, SessionBoard board, String tenant) {
        List<String> diffs = new ArrayList<>();
        try {
            String newSummary = readStringField(issue, "summary");
            String newStatusName = readStatusName(issue);
            Date newUpdated = readDateField(issue, "updated");
            // When the session is null, a null board is passed in, which makes readStoryPoints
            // return null.
            Double newStoryPoints = readStoryPoints(issue, board.getSession() == null ? null : board);

            Item featureFull = itemRepository.findById(feature.getId());
            // The feature is re-read and must still belong to the tenant. Otherwise nothing is
            // written and no diffs are reported.
            if (featureFull == null || !tenant.equals(featureFull.getTenant())) return diffs;

            boolean titleChanged = PropertyValidator.isValid(newSummary)
                    && !newSummary.equals(featureFull.getTitle());
            boolean statusChanged = PropertyValidator.isValid(newStatusName)
                    && (featureFull.getStatus() == null || !newStatusName.equals(featureFull.getStatus().getTitle()));
            Double currentSp = featureFull.getStoryPoints();
            // Differences of 0.0001 or less are ignored, so 3.0 against 3.00005 is not a change. A
            // missing Jira value never clears stored points.
            boolean spChanged = newStoryPoints != null
                    && (currentSp == null || Math.abs(currentSp - newStoryPoints) > 0.0001);
            // The sync date only moves forward; an older Jira "updated" value is ignored.
            boolean syncDateChanged = newUpdated != null
                    && (featureFull.getLastSyncDate() == null || newUpdated.after(featureFull.getLastSyncDate()));

            if (!titleChanged && !statusChanged && !spChanged && !syncDateChanged) return diffs;

            if (titleChanged) {
                diffs.add("title: \"" + featureFull.getTitle() + "\" -> \"" + newSummary + "\"");
                featureFull.setTitle(newSummary);
            }
            if (statusChanged) {
                // Use the session's mapped Status row; an unmapped status leaves the
                // feature's status untouched and is left to Resync.
                String sessionId = (board.getSession() != null) ? board.getSession().getId() : null;
                String projectKey = issue.projectKey();
                String issueTypeId = issue.issueTypeId();
                String statusId = issue.statusId();
                Status status = null;
                if (PropertyValidator.isValid(statusId) && PropertyValidator.isValid(projectKey)
                        && PropertyValidator.isValid(issueTypeId) && PropertyValidator.isValid(sessionId)) {
                    status = statusRepository.findByJiraProjKeyAndItemTypeAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndSessionId(
                            projectKey, featureFull.getType(), issueTypeId, statusId, tenant, false, sessionId);
                }
                // Only a status mapped for this session, project, item type and issue type is
                // applied. An unmapped status adds no diff.
                if (status != null) {
                    String oldStatusTitle = (featureFull.getStatus() == null)
                            ? "null" : featureFull.getStatus().getTitle();
                    diffs.add("status: \"" + oldStatusTitle + "\" -> \"" + newStatusName + "\"");
                    featureFull.setStatus(status);
                } else {
                    LOGGER.debug("[ChildFreshen] feature {} status \"{}\" not mapped "
                            + "(projectKey={}, issueTypeId={}, statusId={}, sessionId={}) — "
                            + "leave to Resync",
                            feature.getJiraKey(), newStatusName, projectKey, issueTypeId,
                            statusId, sessionId);
                }
            }
            if (spChanged) {
                Double rounded = StringUtils.round(newStoryPoints, 2);
                diffs.add("storyPoints: " + currentSp + " -> " + rounded);
                featureFull.setStoryPoints(rounded);
            }
            if (syncDateChanged) {
                featureFull.setLastSyncDate(newUpdated);
            }

            if (!diffs.isEmpty()) {
                JiraSmartFreshenService.forceLazyResolution(featureFull);
                JiraSmartFreshenService.markFreshenSource(featureFull);
                itemRepository.save(featureFull);
                // Reflect on the in-memory `feature` so callers see the new values.
                feature.setTitle(featureFull.getTitle());
                feature.setStatus(featureFull.getStatus());
                feature.setStoryPoints(featureFull.getStoryPoints());
                feature.setLastSyncDate(featureFull.getLastSyncDate());
            }
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] feature field update failed for {}: {}", feature.getJiraKey(), e.getMessage());
        }
        return diffs;
    }

    // ---------- field readers ----------

    private static String readStringField(JiraIssue2 issue, String key) {
        if (issue == null || issue.getFields() == null) return null;
        Object v = issue.getFields().get(key);
        return (v == null) ? null : String.valueOf(v);
    }
    private static String readStatusName(JiraIssue2 issue) {
        if (issue == null || issue.getFields() == null) return null;
        Object v = issue.getFields().get("status");
        if (!(v instanceof Map)) return null;
        Object name = ((Map<?, ?>) v).get("name");
        return (name == null) ? null : String.valueOf(name);
    }
    private static Date readDateField(JiraIssue2 issue, String key) {
        if (issue == null || issue.getFields() == null) return null;
        Object v = issue.getFields().get(key);
        if (v == null) return null;
        try {
            // A new SimpleDateFormat is built on each call because instances are not thread-safe.
            // The pattern with milliseconds is tried first, then the one without. Any other shape
            // returns null, which counts as no sync-date change.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(String.valueOf(v));
        } catch (Exception e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(String.valueOf(v));
            } catch (Exception e2) {
                return null;
            }
        }
    }
    /** Pick the classic story point field, else the next-gen one. */
    private Double readStoryPoints(JiraIssue2 issue, SessionBoard board) {
        if (board == null || issue == null || issue.getFields() == null) return null;
        try {
            AlmAccount alm = jiraSmartFreshenService.resolveJiraAlmAccount(board);
            if (alm == null) return null;
            String classicId = (alm.getStoryPointField() != null) ? alm.getStoryPointField().getJiraId() : null;
            String nextGenId = (alm.getNextGenStoryPointField() != null) ? alm.getNextGenStoryPointField().getJiraId() : null;
            Object v;
            // The classic field wins when it holds a number. Otherwise the next-gen field is
            // tried, and a non-numeric value in either counts as no story points.
            if (classicId != null) {
                v = issue.getFields().get(classicId);
                if (v instanceof Number) return ((Number) v).doubleValue();
            }
            if (nextGenId != null) {
                v = issue.getFields().get(nextGenId);
                if (v instanceof Number) return ((Number) v).doubleValue();
            }
        } catch (Exception e) {
            // swallow — story points are non-critical for the freshen pass
        }
        return null;
    }

    /**
     * Re-point the child's TeamContainers to the parent's matching (team, container)
     * cells, seeding the parent's TC where needed. Returns the saved child, or null when
     * nothing changed or the repair failed.
     */
    private Item reconcileChildTeamContainersWithParent(Item child, Item feature, String tenant,
                                                        ResyncParamsVO syncUtils, String cid, String boardId) {
        try {
            if (child == null || feature == null) return null;
            List<TeamContainer> childTcs = child.getTeamContainers();
            if (childTcs == null || childTcs.isEmpty()) return null;
            boolean changed = false;
            List<TeamContainer> remapped = new ArrayList<>();
            for (TeamContainer tc : childTcs) {
                if (tc != null && tc.getTeam() != null && tc.getContainer() != null) {
                    TeamContainer parentTc = ensureParentHasTeamContainerForChild(feature, tc.getTeam().getId(),
                            tc.getContainer().getId(), tenant, syncUtils, cid, boardId);
                    // A different id means the parent's cell replaces the child's. The same id
                    // means the child already shares it.
                    if (parentTc != null && !parentTc.getId().equals(tc.getId())) {
                        remapped.add(parentTc);
                        changed = true;
                        continue;
                    }
                    // With no matching parent cell the child's original TC is kept, so a failed
                    // seed never drops a TC.
                    remapped.add(parentTc != null ? parentTc : tc);
                    continue;
                }
                // TeamContainers without a team or container are carried over unchanged.
                if (tc != null) {
                    remapped.add(tc);
                }
            }
            // Nothing is saved when no TC moved. The null return tells the caller to neither push
            // nor report the child.
            if (!changed) return null;
            Item childFull = itemRepository.findById(child.getId());
            if (childFull == null || !tenant.equals(childFull.getTenant())) return null;
            childFull.setTeamContainers(remapped);
            JiraSmartFreshenService.forceLazyResolution(childFull);
            JiraSmartFreshenService.markFreshenSource(childFull);
            Item saved = itemRepository.save(childFull);
            LOGGER.debug("[ChildFreshen] re-pointed {} TeamContainer(s) to share parent {} cell(s)",
                    childFull.getJiraKey(), feature.getJiraKey());
            return (saved != null) ? saved : childFull;
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] reconcileChildTeamContainers for {} failed: {}",
                    child == null ? "?" : child.getJiraKey(), e.getMessage());
            return null;
        }
    }

    /**
     * Re-attach an already-on-board child to the expanded feature. A child without a
     * TeamContainer is sprint-bound; otherwise its TeamContainers are re-pointed to the
     * feature's cells. The change is audited and pushed.
     *
     * @return the updated child, or null when nothing was done.
     */
    private Item reparentChildToFeature(Item target, Item feature, JiraIssue2 issue,
                                        SessionBoard board, String tenant, JiraField sprintField,
                                        ResyncParamsVO syncUtils, String companyPrefix,
                                        String cid, String boardIdStr) {
        if (target == null || feature == null) return null;
        Item child = itemRepository.findById(target.getId());
        if (child == null || !tenant.equals(child.getTenant())) return null;

        // Capture the OLD parent for the audit narrative before overwriting it.
        String oldParentId = (child.getParent() != null) ? child.getParent().getId() : null;
        // The child is re-read, so it may already point at the feature. In that case nothing is
        // saved, audited or pushed.
        if (feature.getId().equals(oldParentId)) return null;
        // Example labels: "jira:ABC-7" when the old parent has a Jira key, otherwise "kendis:"
        // followed by its Item id.
        String oldParentLabel = (oldParentId == null) ? "null"
                : (PropertyValidator.isValid(child.getParent().getJiraKey()))
                        ? "jira:" + child.getParent().getJiraKey()
                        : "kendis:" + oldParentId;

        child.setParent(feature);
        JiraSmartFreshenService.forceLazyResolution(child);
        JiraSmartFreshenService.markFreshenSource(child);
        Item saved = itemRepository.save(child);
        Item current = (saved != null) ? saved : child;

        // Children without a TC get a sprint-based bind; children with TCs are re-pointed to the
        // feature's cells instead.
        boolean hasTc = current.getTeamContainers() != null && !current.getTeamContainers().isEmpty();
        Item placed;
        if (!hasTc) {
            placed = bindChildSprintIfMissing(current, issue, feature, board, tenant, sprintField, syncUtils,
                    companyPrefix, cid);
        } else {
            placed = reconcileChildTeamContainersWithParent(current, feature, tenant, syncUtils, cid,
                    board.getId());
        }
        Item pushItem = (placed != null) ? placed : current;

        FreshenAuditLogger.logUpdate(companyPrefix, boardIdStr, pushItem.getId(),
                pushItem.getJiraKey(), "parent: " + oldParentLabel + " -> jira:" + feature.getJiraKey());
        LOGGER.debug("[ChildFreshen] reparented {} from {} to feature {} ({})",
                pushItem.getJiraKey(), oldParentLabel, feature.getId(), feature.getJiraKey());
        pushItemUpdate(cid, boardIdStr, pushItem, pushItem.getJiraKey());
        return pushItem;
    }

    /**
     * Post-import safety net. If the child has no TeamContainer, read its active/future
     * sprint id from the issue, look it up in {@code syncUtils.syncMappersBySprintId},
     * prefer a mapping row whose team the parent already rides, ensure the parent has a
     * TeamContainer for that (team, container) and bind the child to it. Shared-sprint
     * boards are left alone.
     *
     * @return the re-fetched Item with the new TC applied, or {@code null} if no
     *         bind was attempted/succeeded.
     */
    private Item bindChildSprintIfMissing(Item child, JiraIssue2 issue, Item parent,
                                          SessionBoard board, String tenant, JiraField sprintField,
                                          ResyncParamsVO syncUtils, String companyPrefix, String cid) {
        try {
            if (child == null || issue == null || parent == null || board == null) return null;
            if (sprintField == null || !PropertyValidator.isValid(sprintField.getJiraId())) return null;
            // If parseSyncMapperBySprintId failed earlier, these maps are null and sprint binding
            // is skipped for the whole pass.
            if (syncUtils == null || syncUtils.syncMapper == null || syncUtils.syncMappersBySprintId == null) return null;
            // On shared-sprint boards the sprint field does not select a single team cell, so no
            // direct bind is made.
            if (board.getSession() != null
                    && Boolean.TRUE.equals(board.getSession().getJiraSharedSprintFieldEnabled())) {
                LOGGER.debug("[ChildFreshen] {} shared-sprint board — leaving canonical placement (no direct sprint bind)",
                        issue.getKey());
                return null;
            }
            // A child that already has any TeamContainer is never re-bound by this method;
            // reparentChildToFeature relies on that by calling it only when the child has none.
            if (child.getTeamContainers() != null && !child.getTeamContainers().isEmpty()) return null;
            String jiraSprintId = readActiveSprintIdFromIssue(issue, sprintField.getJiraId());
            if (!PropertyValidator.isValid(jiraSprintId)) {
                LOGGER.debug("[ChildFreshen] {} no Jira sprint id in issue — leaving as backlog",
                        issue.getKey());
                return null;
            }
            List<Integer> idxs = syncUtils.syncMappersBySprintId.get(jiraSprintId);
            if (idxs == null || idxs.isEmpty()) {
                LOGGER.debug("[ChildFreshen] {} jira sprint id={} has no SyncMapper row for this board — leave to Resync",
                        issue.getKey(), jiraSprintId);
                return null;
            }
            ItemSyncMapper sameTeam = null;
            ItemSyncMapper anyRow = null;
            Set<String> parentTeamIds = new HashSet<>();
            if (parent.getTeamContainers() != null) {
                for (TeamContainer ptc : parent.getTeamContainers()) {
                    if (ptc != null && ptc.getTeam() != null && ptc.getTeam().getId() != null) {
                        parentTeamIds.add(ptc.getTeam().getId());
                    }
                }
            }
            // The first usable row is kept as a fallback. A row whose team the parent already has
            // wins and stops the scan, so the child stays in a team the feature shares.
            for (Integer idx : idxs) {
                ItemSyncMapper m = syncUtils.syncMapper.get(idx);
                if (m == null || m.getContainer() == null || m.getTeam() == null) continue;
                if (anyRow == null) {
                    anyRow = m;
                }
                if (parentTeamIds.contains(m.getTeam().getId())) {
                    sameTeam = m;
                    break;
                }
            }
            ItemSyncMapper chosen = (sameTeam != null) ? sameTeam : anyRow;
            if (chosen == null) {
                LOGGER.debug("[ChildFreshen] {} jira sprint id={} mapped but no usable SyncMapper row",
                        issue.getKey(), jiraSprintId);
                return null;
            }
            String targetContainerId = chosen.getContainer().getId();
            String targetTeamId = chosen.getTeam().getId();
            TeamContainer targetTc = ensureParentHasTeamContainerForChild(parent, targetTeamId,
                    targetContainerId, tenant, syncUtils, cid, board.getId());
            if (targetTc == null) {
                LOGGER.warn("[ChildFreshen] {} could not seed parent TC for (team={}, container={})",
                        issue.getKey(), targetTeamId, targetContainerId);
                return null;
            }
            Item childFull = itemRepository.findById(child.getId());
            if (childFull == null || !tenant.equals(childFull.getTenant())) return null;
            List<TeamContainer> newTcs = new ArrayList<>();
            newTcs.add(targetTc);
            childFull.setTeamContainers(newTcs);
            JiraSmartFreshenService.forceLazyResolution(childFull);
            JiraSmartFreshenService.markFreshenSource(childFull);
            Item saved = itemRepository.save(childFull);
            LOGGER.debug("[ChildFreshen] {} sprint-binding repaired -> (team={}, container={})",
                    issue.getKey(), targetTeamId, targetContainerId);
            FreshenAuditLogger.logSprintBind(companyPrefix, childFull.getId(), issue.getKey(),
                    targetTeamId, targetContainerId, "post-import-safety-net");
            return (saved != null) ? saved : childFull;
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] bindChildSprintIfMissing for {} failed: {}",
                    issue == null ? "?" : issue.getKey(), e.getMessage());
            return null;
        }
    }

    /**
     * Return the parent's TeamContainer for {@code (chosenTeamId, chosenContainerId)},
     * creating, saving and pushing one from the board's syncMapper when missing.
     * Returns null when no matching mapping row exists or on failure.
     */
    private TeamContainer ensureParentHasTeamContainerForChild(Item parent, String chosenTeamId,
                                                               String chosenContainerId, String tenant,
                                                               ResyncParamsVO syncUtils,
                                                               String cid, String boardId) {
        try {
            if (parent == null || parent.getId() == null) return null;
            Item parentFull = itemRepository.findById(parent.getId());
            if (parentFull == null || !tenant.equals(parentFull.getTenant())) return null;
            if (parentFull.getTeamContainers() == null) {
                parentFull.setTeamContainers(new ArrayList<TeamContainer>());
            }
            // An existing matching cell is returned without any save or push.
            for (TeamContainer existing : parentFull.getTeamContainers()) {
                if (existing == null || existing.getTeam() == null || existing.getContainer() == null) continue;
                if (chosenTeamId.equals(existing.getTeam().getId())
                        && chosenContainerId.equals(existing.getContainer().getId())) {
                    return existing;
                }
            }
            // Resolve the matching (team, container) via the board's syncMapper so we
            // get the hydrated Team/Container objects.
            Team resolvedTeam = null;
            Container resolvedContainer = null;
            if (syncUtils != null && syncUtils.syncMapper != null) {
                for (ItemSyncMapper m : syncUtils.syncMapper) {
                    if (m == null || m.getTeam() == null || m.getContainer() == null) continue;
                    if (chosenTeamId.equals(m.getTeam().getId())
                            && chosenContainerId.equals(m.getContainer().getId())) {
                        resolvedTeam = m.getTeam();
                        resolvedContainer = m.getContainer();
                        break;
                    }
                }
            }
            // Without a syncMapper row for the exact (team, container) pair no TC is created.
            // Callers then keep the child's original TC or skip the bind.
            if (resolvedTeam == null || resolvedContainer == null) return null;

            TeamContainer newTc = new TeamContainer();
            newTc.setTeam(resolvedTeam);
            newTc.setContainer(resolvedContainer);
            newTc.setTenant(tenant);
            // The TeamContainer is saved first so the parent's list holds the persisted instance
            // returned by the repository.
            TeamContainer saved = teamContainerRepository.save(newTc);
            parentFull.getTeamContainers().add(saved);
            JiraSmartFreshenService.forceLazyResolution(parentFull);
            JiraSmartFreshenService.markFreshenSource(parentFull);
            Item savedParent = itemRepository.save(parentFull);
            pushItemUpdate(cid, boardId, (savedParent != null) ? savedParent : parentFull, parentFull.getJiraKey());
            return saved;
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] ensureParentHasTeamContainerForChild failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Read the sprint id to bind from the issue's sprint field array: the highest
     * {@code active} sprint id, else the highest {@code future} sprint id.
     *
     * @return the winning sprint id as a string, or {@code null} when the field is absent /
     *         contains no {@code active}- or {@code future}-state sprint.
     */
    private static String readActiveSprintIdFromIssue(JiraIssue2 issue, String sprintFieldId) {
        if (issue == null || issue.getFields() == null) return null;
        Object raw = issue.getFields().get(sprintFieldId);
        if (!(raw instanceof List)) return null;
        // Within a state the NUMERIC-highest id wins (not a lexicographic compare).
        String latestActiveId = null;
        // Starting at Long.MIN_VALUE lets even a non-numeric id, parsed as -1, win when it is the
        // only sprint in its state. Example: active ids "98" and "102" pick "102", where a string
        // compare would pick "98".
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
            String state = (stateObj == null) ? "" : String.valueOf(stateObj).toLowerCase();
            long numId;
            try {
                numId = Long.parseLong(id);
            } catch (Exception e) {
                numId = -1L;
            }
            if ("active".equals(state)) {
                if (numId > latestActiveNum) {
                    latestActiveNum = numId;
                    latestActiveId = id;
                }
            } else if ("future".equals(state)) {
                if (numId > latestFutureNum) {
                    latestFutureNum = numId;
                    latestFutureId = id;
                }
            }
        }
        // An active sprint always beats a future one, whatever their ids. Closed or unknown states
        // are ignored entirely.
        return (latestActiveId != null) ? latestActiveId : latestFutureId; // active wins, else future
    }

    /**
     * Normalize a sprint id to its integer string form, so ids deserialized as
     * doubles (e.g. {@code "12345.0"}) match the syncMappersBySprintId index.
     */
    private static String normalizeSprintId(Object idObj) {
        if (idObj == null) return null;
        if (idObj instanceof Number) {
            // Numeric ids are truncated to long, so 12345.0 becomes "12345" and matches the
            // syncMappersBySprintId keys.
            long asLong = ((Number) idObj).longValue();
            return Long.toString(asLong);
        }
        String s = String.valueOf(idObj);
        // Only a trailing ".0" is stripped: "12345.0" becomes "12345", while "12345.5" is returned
        // unchanged and will not match an integer index.
        if (s.endsWith(".0")) return s.substring(0, s.length() - 2);
        return s;
    }

    /**
     * Look up Items on this board whose jiraKey matches any of the supplied keys. No
     * archive filter is applied, so archived items count as on the board too.
     */
    private List<Item> findItemsOnBoardByKeys(String boardId, String tenant, List<String> keys) {
        // No query is issued for an empty key list or a blank tenant. A lookup failure also yields
        // an empty list, which makes every returned issue look new.
        if (keys == null || keys.isEmpty() || !PropertyValidator.isValid(tenant)) return new ArrayList<>();
        try {
            List<Item> existing = itemRepository.findBySessionBoardsIdAndJiraKeyInAndTenant(boardId, keys, tenant);
            return (existing != null) ? existing : new ArrayList<Item>();
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] dedupe lookup failed: {}", e.getMessage());
            return new ArrayList<Item>();
        }
    }

    private JiraField resolveInvariantAlmField(JiraField accountField, String fieldName, AlmAccount alm) {
        // A configured account field is returned without any lookup.
        if (PropertyValidator.isValid(accountField)) return accountField;
        try {
            return jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountIdAndTenant(
                    fieldName, alm.getId(), alm.getTenant());
        } catch (Exception e) {
            LOGGER.warn("[ChildFreshen] invariant field lookup failed for {}: {}", fieldName, e.getMessage());
            return null;
        }
    }

    /**
     * Build the ALM "Update" push payload for {@code item} and send it to the company's
     * connected sessions. Push failures are logged, never thrown.
     *
     * @param cid        company id (push recipient)
     * @param boardId    SessionBoard id for the payload
     * @param item       saved/updated Kendis Item
     * @param contextKey Jira key for log context
     */
    private void pushItemUpdate(String cid, String boardId, Item item, String contextKey) {
        // With no company id there is no push recipient, so nothing is sent.
        if (!PropertyValidator.isValid(cid) || item == null) return;
        try {
            String payload = AlmErrorUtils.buildAlmPushJson(item, boardId,
                    "Update", null, false, true);
            if (PropertyValidator.isValid(payload)) {
                PushSender.sendMsg(cid, payload);
            }
        } catch (Exception pushEx) {
            LOGGER.warn("[ChildFreshen] push for {} failed: {}", contextKey, pushEx.getMessage());
        }
    }
}
