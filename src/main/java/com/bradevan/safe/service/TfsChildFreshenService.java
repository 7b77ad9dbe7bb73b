package com.bradevan.safe.service;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.dto.ChildFreshenSummaryDTO;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.FreshenAuditLogger;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * TfsChildFreshenService — discovers children of a TFS / Azure DevOps feature
 * via WIQL ({@code System.Parent}) and imports the ones not yet on the board,
 * using {@link TFSserviceImpl#getKendisItemFromTFSItem} for the mapping.
 * Children that already live on the board under a different parent are
 * reparented to the feature.
 *   * Per-call cap: {@link #MAX_NEW_CHILDREN_PER_CHECK}. Leftovers are caught
 *     on a later pass via the WIQL NOT-IN filter.
 *   * Preflight: only Session boolean {@code freshenEnabled=true}, plus the
 *     closed-board and active-board guards.
 */
@Service
public class TfsChildFreshenService {

	private static final Logger LOGGER = LoggerFactory.getLogger(TfsChildFreshenService.class);

	/**
	 * 240,000 ms is four minutes. Example: a last check 60,000 ms ago gives status 'fresh' and
	 * nextEligibleInMs=180,000.
	 */
	static final long CHILD_CHECK_MIN_INTERVAL_MS = 240_000L;

	/**
	 * Per-pass cap on newly imported children. The rest are picked up on later
	 * passes (each pass dedupes via the NOT-IN clause + {@code alreadyOnBoardKeys}).
	 */
	static final int MAX_NEW_CHILDREN_PER_CHECK = 100;

	/**
	 * Bounds the NOT IN list built in runChildSearch; the worked example is there.
	 */
	static final int MAX_KEYS_IN_NOT_IN_CLAUSE = 800;

	/**
	 * Page size for runHeavyFetch. It equals MAX_NEW_CHILDREN_PER_CHECK, so a capped pass fits in
	 * one page.
	 */
	private static final int PAGE_SIZE = 100;

	/**
	 * Constrains the {@code featureTfsId} interpolated into WIQL. Server-side ADO ids are
	 * pure digits — anything else is either corrupt data or an injection attempt, and would
	 * otherwise be spliced straight into {@code [System.Parent] = <id>} below.
	 */
	private static final Pattern TFS_ID_PATTERN = Pattern.compile("\\d+");

	/**
	 * 600,000 ms is ten minutes. It is the age handed to tryAcquire, and it bounds how long an
	 * unreleased lock makes calls for this feature return 'already-running'.
	 */
	static final long STUCK_PASS_TAKEOVER_MS = 10 * 60 * 1_000L;

	@Autowired
	private FreshenLockService freshenLockService;
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private CompanyRepository companyRepository;

	// Lookup deps for the import path.
	@Autowired
	private StatusRepository statusRepository;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private WebHookSyncServiceImpl webHookSyncServiceImpl;
	@Autowired
	private TFSserviceImpl tfsService;
	@Autowired
	private TFSProjectRepository tfsProjectRepository;
	@Autowired
	private TFSUtils tfsUtils;

	/** Sync entrypoint using the default watermark interval. */
	public ChildFreshenSummaryDTO checkFeatureChildren(String boardId, String featureTfsId,
			List<String> knownChildTfsIds, boolean force) {
		return checkFeatureChildren(boardId, featureTfsId, knownChildTfsIds, force, null);
	}

	/**
	 * @param minIntervalMsOverride optional per-call watermark interval; when {@code null}/non-positive the default
	 *        {@link #CHILD_CHECK_MIN_INTERVAL_MS} applies.
	 */
	public ChildFreshenSummaryDTO checkFeatureChildren(String boardId, String featureTfsId,
			List<String> knownChildTfsIds, boolean force, Long minIntervalMsOverride) {

		// Only a positive override replaces the default. null, 0 or a negative value all fall back
		// to 240,000 ms.
		final long effectiveMinInterval = (minIntervalMsOverride != null && minIntervalMsOverride > 0)
				? minIntervalMsOverride : CHILD_CHECK_MIN_INTERVAL_MS;

		final long start = System.currentTimeMillis();
		final ChildFreshenSummaryDTO summary = new ChildFreshenSummaryDTO();
		summary.setFeatureKey(featureTfsId);

		LOGGER.debug("[TfsChildFreshen] ENTER boardId={} featureTfsId={} knownChildTfsIds.size={} force={}",
				boardId, featureTfsId, (knownChildTfsIds == null ? 0 : knownChildTfsIds.size()), force);

		// A null or blank id returns 'not-found' before the digit check runs.
		if (!PropertyValidator.isValid(boardId) || !PropertyValidator.isValid(featureTfsId)) {
			summary.setStatus("not-found");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// Reject non-numeric ids before they reach the WIQL string builder. ADO server ids are
		// always numeric; a non-digit value is either corrupt data or a deliberate injection
		// attempt against [System.Parent] = X.
		if (!TFS_ID_PATTERN.matcher(featureTfsId).matches()) {
			LOGGER.warn("[TfsChildFreshen] rejecting non-numeric featureTfsId — possible injection attempt");
			summary.setStatus("not-found");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// ── 1. Board lookup ─────────────────────────────────────────
		SessionBoard board;
		try {
			// A lookup exception is reported the same way as a missing board.
			board = sessionBoardRepository.findOne(boardId);
		} catch (Exception findOneEx) {
			LOGGER.warn("[TfsChildFreshen] board lookup failed for {}: {}", boardId, findOneEx.getMessage());
			summary.setStatus("not-found");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}
		if (board == null) {
			summary.setStatus("not-found");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// ── 2. Session preflight — only freshenEnabled ───────────────
		if (board.getSession() == null || !Boolean.TRUE.equals(board.getSession().getFreshenEnabled())) {
			LOGGER.debug("[TfsChildFreshen] board={} status=skipped-freshen-disabled (master toggle OFF)", boardId);
			summary.setStatus("skipped-freshen-disabled");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// ── 2b. Closed-board guard ──────────────────────────────────
		if (SessionBoard.CLOSED.equalsIgnoreCase(board.getStatus())
				|| JiraSmartFreshenService.isBoardInClosedState(board)) {
			LOGGER.debug("[TfsChildFreshen] board={} status=skipped-board-closed (board Closed/closed-state — freshen disabled)", boardId);
			summary.setStatus("skipped-board-closed");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// ── 2c. Active-board guard ──────────────────────────────────
		String activeBoardId = null;
		try {
			activeBoardId = (board.getSession() != null) ? board.getSession().getActiveSessionBoard() : null;
		} catch (Exception ab) {
			LOGGER.warn("[TfsChildFreshen] board={} active-board lookup failed: {}", boardId, ab.getMessage());
		}
		// Only the session's active board is walked. A null or blank active id, including one that
		// failed to load above, skips the pass.
		if (!PropertyValidator.isValid(activeBoardId) || !activeBoardId.equals(boardId)) {
			LOGGER.debug("[TfsChildFreshen] board={} status=skipped-not-active-board (active={})", boardId, activeBoardId);
			summary.setStatus("skipped-not-active-board");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		final String tenant = board.getTenant();
		if (!PropertyValidator.isValid(tenant)) {
			summary.setStatus("not-found");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// ── 3. Resolve ADO account ───────────────────────────────────
		AlmAccount almAccount = resolveTfsAlmAccount(board);
		if (almAccount == null) {
			summary.setStatus("non-tfs-feature");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// ── 4. Embedded re-find of the feature ──────────────────────
		Item feature = findFeatureOnBoard(boardId, featureTfsId, tenant);
		if (feature == null) {
			LOGGER.debug("[TfsChildFreshen] feature tfsId={} not on board {}", featureTfsId, boardId);
			summary.setStatus("not-found");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}
		summary.setFeatureId(feature.getId());

		// ── 5. Watermark gate ────────────────────────────────────────
		Date last = feature.getLastChildCheck();
		long now = System.currentTimeMillis();
		// force skips only this gate; the closed-board, active-board and lock checks still apply.
		// A null lastChildCheck means the feature was never checked, so the pass always proceeds.
		// Because this gate runs before the lock, frequent polls do not compete for it.
		if (!force && last != null && (now - last.getTime()) < effectiveMinInterval) {
			LOGGER.debug(
					"[TfsChildFreshen] {} (tfs={}) status=fresh lastChildCheck={} nextEligibleMs={}",
					feature.getId(), featureTfsId, last, effectiveMinInterval - (now - last.getTime()));
			summary.setStatus("fresh");
			summary.setLastChildCheck(last.getTime());
			summary.setNextEligibleInMs(effectiveMinInterval - (now - last.getTime()));
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// ── 6. Acquire freshen lock ─────────────────────────────────
		String lockOwner = freshenLockService.tryAcquire(feature.getId(), STUCK_PASS_TAKEOVER_MS);
		if (lockOwner == null) {
			summary.setStatus("already-running");
			summary.setDurationMs(System.currentTimeMillis() - start);
			return summary;
		}

		// Resolve company metadata once (push envelope + audit logger
		// both need cid + urlPrefix).
		Company company = null;
		String cid = null;
		String companyPrefix = null;
		try {
			company = companyRepository.findByTenant(tenant);
			if (company != null) {
				cid = company.getId();
				companyPrefix = company.getUrlPrefix();
			}
		} catch (Exception coEx) {
			LOGGER.warn("[TfsChildFreshen] company resolution failed for tenant {}: {}", tenant, coEx.getMessage());
		}

		// The catch arms classify failures (ALM call failure → 'alm-error';
		// anything else → 'error'); finally releases the lock + stamps durationMs.
		try {
			// ── 7. WIQL child id discovery ───────────────────────────
			List<String> childIds = runChildSearch(featureTfsId, knownChildTfsIds, almAccount);
			LOGGER.debug("[TfsChildFreshen] {} (tfs={}) ADO returned {} candidate child id(s)",
					feature.getId(), featureTfsId, childIds.size());

			// An empty result can also mean every child was listed in NOT IN. In either case the
			// watermark is bumped and the status is 'ok'.
			if (childIds.isEmpty()) {
				persistWatermark(feature, tenant);
				summary.setStatus("ok");
				summary.setLastChildCheck(System.currentTimeMillis());
				// Lock + durationMs stamped in outer finally.
				return summary;
			}

			// One-time import context — statuses + sync mappers + tfs-team mappings.
			// All READ-ONLY. Used by both the reparent cleanup (step 8) and the
			// import path (step 9).
			ImportContext ctx = buildImportContext(board);

			// ── 8. Pre-dedupe + reparent of children already on the board ──
			// Any WIQL-derived id that already has a row on this board is not
			// imported again. Live rows whose current parent isn't this feature
			// are reparented to it and pushed as TFSWebHookItemUpdated.
			// Ids that match a row on this board ONLY as an archived row are
			// skipped as well (never resurrected); they are logged and audited below.
			Map<String, String> archivedOnBoardTfsIds = new java.util.HashMap<>();
			Set<String> alreadyOnBoard = findTfsIdsAlreadyOnBoard(boardId, tenant, childIds, archivedOnBoardTfsIds);
			// This list also holds ids that match only archived rows, not just live ones.
			summary.setAlreadyOnBoardKeys(new ArrayList<>(alreadyOnBoard));
			for (Map.Entry<String, String> ar : archivedOnBoardTfsIds.entrySet()) {
				// A child present ONLY as an archived row is skipped, not imported —
				// resurrecting an archived item here would undo an intentional removal.
				LOGGER.debug(
						"[TfsChildFreshen] {} (tfs={}) child tfs={} matches only an ARCHIVED row on board — skipped (no resurrection, no duplicate)",
						feature.getId(), featureTfsId, ar.getKey());
				// The archived row's id is passed as the value, and its tfsId as the key.
				FreshenAuditLogger.logOrphan(companyPrefix, board.getId(), ar.getValue(), ar.getKey(),
						"skipped-archived-on-board");
			}
			if (!alreadyOnBoard.isEmpty()) {
				LOGGER.debug(
						"[TfsChildFreshen] {} (tfs={}) {} returned ids already on board: {}",
						feature.getId(), featureTfsId, alreadyOnBoard.size(), alreadyOnBoard);
				// Reparenting runs before import and catches its own failures, so a failed
				// reparent does not stop new children from being imported.
				reparentAlreadyOnBoardChildren(alreadyOnBoard, feature, board, tenant, cid, companyPrefix, board.getId(), ctx);
				// Diagnostic: dump the teamContainers of every live child the WIQL
				// returned that already lives on the board, plus its parent's.
				diagnoseExistingEmptyTcChildren(boardId, tenant, alreadyOnBoard, board, ctx);
			}

			List<String> toFetch = new ArrayList<>();
			for (String id : childIds) {
				if (alreadyOnBoard.contains(id)) continue;
				// Skips the feature's own id if the search returns it.
				if (id.equals(featureTfsId)) continue;
				toFetch.add(id);
			}
			if (toFetch.isEmpty()) {
				persistWatermark(feature, tenant);
				summary.setStatus("ok");
				summary.setLastChildCheck(System.currentTimeMillis());
				// Lock + durationMs stamped in outer finally.
				return summary;
			}

			// ── Per-pass cap ─────────────────────────
			int remainingAfterCap = 0;
			// The cap keeps WIQL order. Ids past the first MAX_NEW_CHILDREN_PER_CHECK are not
			// remembered here; the next pass's search and board dedupe find them again.
			if (toFetch.size() > MAX_NEW_CHILDREN_PER_CHECK) {
				remainingAfterCap = toFetch.size() - MAX_NEW_CHILDREN_PER_CHECK;
				LOGGER.debug(
						"[TfsChildFreshen] {} (tfs={}) {} new children exceed per-pass cap {} — importing first {} now, {} remaining",
						feature.getId(), featureTfsId, toFetch.size(),
						MAX_NEW_CHILDREN_PER_CHECK, MAX_NEW_CHILDREN_PER_CHECK, remainingAfterCap);
				// Copying the sublist means toFetch is no longer a view backed by the longer list.
				toFetch = new ArrayList<>(toFetch.subList(0, MAX_NEW_CHILDREN_PER_CHECK));
			}

			// ── 9. Heavy fetch + import via TFSserviceImpl.getKendisItemFromTFSItem ──
			// ctx was resolved up before the dedupe step (shared with reparent).
			JSONArray fullItems = runHeavyFetch(toFetch, almAccount);

			String boardIdStr = board.getId();
			// Snapshot teamContainers.size() before the import loop grows
			// feature.teamContainers. The post-import block uses
			// (after - before) > 0 to decide whether to persist.
			int featureTcBefore = feature.getTeamContainers() != null ? feature.getTeamContainers().size() : 0;
			for (int i = 0; i < fullItems.length(); i++) {
				JSONObject itemObject;
				JSONObject tfsFields;
				String tfsId;
				try {
					itemObject = fullItems.getJSONObject(i);
					tfsFields = itemObject.getJSONObject("fields");
					tfsId = String.valueOf(itemObject.get("id"));
				} catch (Exception parseEx) {
					LOGGER.warn("[TfsChildFreshen] {} (tfs={}) malformed work item at index {}: {}",
							feature.getId(), featureTfsId, i, parseEx.getMessage());
					// A malformed entry skips only that item; the rest of the fetched items are
					// still imported.
					continue;
				}
				// Applies the same exclusions used to build toFetch, this time to the ids as the
				// heavy fetch returns them.
				if (!PropertyValidator.isValid(tfsId) || tfsId.equals(featureTfsId)) continue;
				if (alreadyOnBoard.contains(tfsId)) continue;

				try {
					Map<String, Object> extraFields = new HashMap<>();
					extraFields.put("statusMap", ctx.statusMap);
					extraFields.put("type", Item.USER_STORY);

					Map<String, Object> result = tfsService.getKendisItemFromTFSItem(
							board.getSession(),
							null,
							itemObject,
							tfsFields,
							extraFields,
							ctx.tfsProjectsMapById,
							ctx.tfsProjectsMapByName);

					Item newChild = (result != null) ? (Item) result.get("item") : null;
					if (newChild == null) {
						LOGGER.warn("[TfsChildFreshen] {} (tfs={}) getKendisItemFromTFSItem returned null for {}",
								feature.getId(), featureTfsId, tfsId);
						continue;
					}

					// These are set after getKendisItemFromTFSItem, so they override whatever it
					// put on the item. The child is attached to this board only.
					newChild.setType(Item.USER_STORY);
					newChild.setTenant(tenant);
					newChild.setParent(feature);
					newChild.setSessionBoards(Arrays.asList(board));
					newChild.setSource(2);
					newChild.setCreatedOn(new java.util.Date());

					// Guarantees a non-null list for the mapper and for the empty check below.
					if (newChild.getTeamContainers() == null) {
						newChild.setTeamContainers(new ArrayList<>());
					}

					// Wire team-container mapping from the session's sync mappers
					// and TFS team mappings.
					try {
						// If the mapper fails, the failure is logged and the child is still saved,
						// possibly with no team containers. The feature passed in may have its
						// teamContainers grown, and step 9b persists that growth.
						webHookSyncServiceImpl.mapItemFromItemSyncMapper(
								newChild,
								feature,
								ctx.syncMappers,
								newChild.getTfsIterationPath(),
								newChild.getTfsAreaPath(),
								ctx.tfsTeamMappingByTeamId,
								ctx.tfsAlmConfigsList,
								board.getSession());
					} catch (Exception mapEx) {
						LOGGER.warn("[TfsChildFreshen] {} (tfs={}) mapItemFromItemSyncMapper failed for {}: {}",
								feature.getId(), featureTfsId, tfsId, mapEx.getMessage());
					}

					// Surface a loud WARN if the mapper produced no TeamContainers
					// for this child, and dump the mapper's decision inputs so the
					// WARN is self-diagnostic.
					if (newChild.getTeamContainers() == null || newChild.getTeamContainers().isEmpty()) {
						LOGGER.warn("[TfsChildFreshen] {} (tfs={}) imported but teamContainers is EMPTY — see diagnostic dump below.",
								feature.getId(), tfsId);
						dumpMapperDiagnostic(tfsId, newChild, ctx, board.getSession());
					}

					JiraSmartFreshenService.forceLazyResolution(newChild);
					// Re-query the dedupe immediately before save in case the same
					// TFS id was added to the board concurrently since the outer dedupe.
					Set<String> saveTimeDupes = findTfsIdsAlreadyOnBoard(boardId, tenant,
							Collections.singletonList(tfsId));
					if (saveTimeDupes.contains(tfsId)) {
						LOGGER.debug("[TfsChildFreshen] import aborted at save — tfs={} appeared on board concurrently", tfsId);
						continue;
					}
					JiraSmartFreshenService.markFreshenSource(newChild);
					Item saved = itemRepository.save(newChild);
					String savedId = (saved != null) ? saved.getId() : newChild.getId();
					// The key is recorded only after save returns, so a listed key means its save
					// went through.
					summary.getImportedKeys().add(tfsId);
					LOGGER.debug("[TfsChildFreshen] {} (tfs={}) imported {} as Item {}",
							feature.getId(), featureTfsId, tfsId, savedId);

					// Single-record import audit entry, carrying the parent
					// feature's tfsId so the import is traceable to its parent.
					FreshenAuditLogger.logImport(companyPrefix, boardIdStr,
							featureTfsId, savedId, tfsId, "tfs-child-freshen-import");

					// Live push of the imported child (TFS variant:
					// buildAlmPushJsonForTFS + action "TFSWebHookItemUpdated").
					// Skipped entirely when cid is missing.
					if (PropertyValidator.isValid(cid)) {
						try {
							Gson gson = new Gson();
							String payload = AlmErrorUtils.buildAlmPushJsonForTFS(
									saved != null ? saved : newChild,
									boardIdStr,
									"TFSWebHookItemUpdated",
									Arrays.asList(saved != null ? saved : newChild),
									new ArrayList<>(),
									new ArrayList<>(),
									new ArrayList<>(),
									new ArrayList<>(),
									gson,
									null);
							if (PropertyValidator.isValid(payload)) {
								PushSender.sendMsg(cid, payload);
							}
						} catch (Exception pushEx) {
							LOGGER.warn("[TfsChildFreshen] push for {} failed: {}", tfsId, pushEx.getMessage());
						}
					}
				} catch (Exception importEx) {
					LOGGER.warn("[TfsChildFreshen] {} (tfs={}) failed to import {}: {}",
							feature.getId(), featureTfsId, tfsId, importEx.getMessage());
				}
			}

			// ── 9b. Persist feature if teamContainers grew ──────────────
			// mapItemFromItemSyncMapper may grow feature.teamContainers in-place
			// but does NOT persist it. Without this persist, the newly-imported
			// child has a team-container the feature lacks, and the child falls
			// out of the grid render.
			int featureTcAfter = (feature.getTeamContainers() != null) ? feature.getTeamContainers().size() : 0;
			// Only growth triggers this save. A mapper that replaced entries without changing the
			// count leaves the feature unsaved here.
			if (featureTcAfter > featureTcBefore && PropertyValidator.isValid(feature.getId())) {
				try {
					JiraSmartFreshenService.forceLazyResolution(feature);
					JiraSmartFreshenService.markFreshenSource(feature);
					itemRepository.save(feature);
					LOGGER.debug("[TfsChildFreshen] {} (tfs={}) seeded feature with {} new sprint cell(s) "
							+ "(TC {} -> {}) so imported children render in the grid",
							feature.getId(), featureTfsId, featureTcAfter - featureTcBefore, featureTcBefore, featureTcAfter);
				} catch (Exception persistEx) {
					LOGGER.warn("[TfsChildFreshen] {} (tfs={}) failed to persist feature sprint cells: {}",
							feature.getId(), featureTfsId, persistEx.getMessage());
				}
			}

			// A capped pass leaves lastChildCheck untouched, so the next call is not held back by
			// the interval gate and can import the next batch at once. Example: 250 new ids give
			// 100 imported, remaining=150 and status 'partial'.
			if (remainingAfterCap > 0) {
				summary.setStatus("partial");
				summary.setRemaining(remainingAfterCap);
			} else {
				Date passEnd = persistWatermark(feature, tenant);
				summary.setLastChildCheck(passEnd.getTime());
				summary.setStatus("ok");
			}

			LOGGER.debug("[TfsChildFreshen] {} (tfs={}) DONE status={} imported={} remaining={} alreadyOnBoard={} durationMs={}",
					feature.getId(), featureTfsId, summary.getStatus(),
					summary.getImportedKeys().size(), remainingAfterCap, alreadyOnBoard.size(),
					System.currentTimeMillis() - start);
		} catch (AlmCallFailedException almEx) {
			LOGGER.error("[TfsChildFreshen] {} (tfs={}) ALM call failed: {}",
					feature.getId(), featureTfsId, StringUtils.getTraceString(almEx));
			summary.setStatus("alm-error");
			// A fixed user-facing message; the exception detail goes only to the log.
			summary.setErrorMessage("Azure DevOps did not return a valid response. Please try again later.");
		} catch (Exception e) {
			LOGGER.error("[TfsChildFreshen] {} (tfs={}) pass failed: {}",
					feature.getId(), featureTfsId, StringUtils.getTraceString(e));
			summary.setStatus("error");
			summary.setErrorMessage(e.getMessage());
		} finally {
			// ALWAYS release the lock + stamp durationMs, regardless of which
			// branch returned. If the lock isn't released, the next controller
			// call for the same feature returns "already-running" until
			// STUCK_PASS_TAKEOVER_MS.
			freshenLockService.release(feature.getId(), lockOwner);
			summary.setDurationMs(System.currentTimeMillis() - start);
		}
		return summary;
	}

	// ────────────────────────────────────────────────────────────
	// Helpers
	// ────────────────────────────────────────────────────────────

	/**
	 * Thrown when an ALM call itself fails (transport error, blank response, malformed
	 * JSON, or a missing expected key in the response). Caught in
	 * {@code checkFeatureChildren} and mapped to {@code status="alm-error"} with a generic
	 * message — distinct from a non-ALM exception (which surfaces as {@code status="error"}).
	 */
	private static final class AlmCallFailedException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		AlmCallFailedException(String s) { super(s); }
		AlmCallFailedException(String s, Throwable t) { super(s, t); }
	}

	/**
	 * One-time per-pass import context: TFS projects, statuses, sync mappers,
	 * TFS→Kendis team mappings, and the raw TFS ALM-configurations list. All
	 * fields are pre-resolved to keep the inner for-loop lean.
	 */
	private static final class ImportContext {
		/**
		 * Every field starts as an empty container, so a failed lookup leaves it empty, never
		 * null. dumpMapperDiagnostic reads tfsTeamMappingByTeamId.keySet() without a null check.
		 */
		Map<String, TFSProject> tfsProjectsMapById = new HashMap<>();
		Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
		HashMap<String, Status> statusMap = new HashMap<>();
		List<ItemSyncMapper> syncMappers = new ArrayList<>();
		HashMap<String, TFSTeamMapping> tfsTeamMappingByTeamId = new HashMap<>();
		List<TFSAlmConfigurations> tfsAlmConfigsList = new ArrayList<>();
	}

	/**
	 * Resolve everything the import path needs from Mongo. Each block is wrapped
	 * in its own try/catch so a failed lookup logs at WARN without taking down
	 * the whole import; the affected part of the context stays empty.
	 */
	private ImportContext buildImportContext(SessionBoard board) {
		ImportContext ctx = new ImportContext();
		Session session = board.getSession();
		// Without a session, every part of the context stays empty.
		if (session == null) return ctx;

		// TFS projects on this session.
		try {
			List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(session.getId());
			if (tfsProjects != null) {
				for (TFSProject p : tfsProjects) {
					if (p == null) continue;
					if (PropertyValidator.isValid(p.getTfsId())) {
						// When two projects share a tfsId or a name, the last one read is kept.
						ctx.tfsProjectsMapById.put(p.getTfsId(), p);
					}
					if (PropertyValidator.isValid(p.getName())) {
						ctx.tfsProjectsMapByName.put(p.getName(), p);
					}
				}
			}
		} catch (Exception projEx) {
			LOGGER.warn("[TfsChildFreshen] tfsProjects lookup failed: {}", projEx.getMessage());
		}

		// Status master — keyed (tfsProjectId + itemType + title).
		try {
			List<Status> statuses = statusRepository.findBySessionId(session.getId());
			if (statuses != null) {
				for (Status s : statuses) {
					if (s == null) continue;
					// The key is plain concatenation with no separator, and a null part becomes
					// the text "null". Example: project "7", type "Story" and title "Done" give
					// "7StoryDone".
					String key = s.getTfsProjectId() + s.getItemType() + s.getTitle();
					ctx.statusMap.put(key, s);
				}
			}
		} catch (Exception statusEx) {
			LOGGER.warn("[TfsChildFreshen] statuses lookup failed: {}", statusEx.getMessage());
		}

		// Sync mappers for this board.
		try {
			List<ItemSyncMapper> mappers = customRepositoryImpl.findItemSyncMapperBySessionBoard(board, board.getTenant());
			// A null mapper list becomes an empty list, so callers can iterate it without a check.
			ctx.syncMappers = (mappers != null) ? mappers : new ArrayList<>();
		} catch (Exception mapEx) {
			LOGGER.warn("[TfsChildFreshen] syncMappers lookup failed: {}", mapEx.getMessage());
		}

		// TFS team mapping — keyed by Kendis teamId (NOT tfsTeamId).
		try {
			if (session.getTfsAlmConfigurations() != null) {
				TFSAlmConfigurations cfg = customRepositoryImpl.findTeamMappingByConfigurationId(session.getTfsAlmConfigurations().getId());
				if (cfg != null && cfg.getTeamMappings() != null) {
					for (TFSTeamMapping ttm : cfg.getTeamMappings()) {
						if (ttm == null) continue;
						if (PropertyValidator.isValid(ttm.getKendisTeamId())) {
							ctx.tfsTeamMappingByTeamId.put(ttm.getKendisTeamId(), ttm);
						}
					}
					// The list holds at most this one configuration, and only when its team
					// mapping list is non-null.
					ctx.tfsAlmConfigsList.add(cfg);
				}
			}
		} catch (Exception cfgEx) {
			LOGGER.warn("[TfsChildFreshen] tfsAlmConfigurations lookup failed: {}", cfgEx.getMessage());
		}

		return ctx;
	}

	/**
	 * WIQL: SELECT [System.Id] FROM WorkItems WHERE [System.Parent] = &lt;feature tfs id&gt;
	 * AND [System.Id] NOT IN (&lt;known child ids&gt;).
	 */
	List<String> runChildSearch(String featureTfsId, List<String> knownChildTfsIds, AlmAccount almAccount) {
		List<String> ids = new ArrayList<>();
		// Defense-in-depth — caller (checkFeatureChildren) already rejects
		// non-numeric ids before invoking us, but verify here too so a
		// direct caller can't bypass the gate. ADO ids are pure digits
		// server-side; anything else is either corrupt data or an
		// injection attempt against the WIQL string concat below.
		if (featureTfsId == null || !TFS_ID_PATTERN.matcher(featureTfsId).matches()) {
			LOGGER.warn("[TfsChildFreshen] runChildSearch rejecting non-numeric featureTfsId");
			return ids;
		}
		StringBuilder wiql = new StringBuilder()
				.append("SELECT [System.Id] FROM WorkItems WHERE ")
				.append("[System.Parent] = ").append(featureTfsId);
		if (knownChildTfsIds != null && !knownChildTfsIds.isEmpty()) {
			List<String> bounded = new ArrayList<>();
			for (String k : knownChildTfsIds) {
				// Same numeric-only gate for each excluded id in the NOT IN list.
				if (k == null) continue;
				if (!TFS_ID_PATTERN.matcher(k).matches()) continue;
				if (k.equals(featureTfsId)) continue;
				bounded.add(k);
				// At most MAX_KEYS_IN_NOT_IN_CLAUSE ids are excluded. With 1,000 known ids, only
				// the first 800 valid ones go into NOT IN. The rest can come back from WIQL and
				// then go through the board dedupe in the caller.
				if (bounded.size() >= MAX_KEYS_IN_NOT_IN_CLAUSE) break;
			}
			if (!bounded.isEmpty()) {
				// When no known id survives the filters, the NOT IN clause is left out entirely
				// instead of being written with an empty list.
				wiql.append(" AND [System.Id] NOT IN (").append(String.join(",", bounded)).append(")");
			}
		}
		String wiqlStr = wiql.toString();
		LOGGER.debug("[TfsChildFreshen] WIQL: {}", wiqlStr);

		JSONObject body = new JSONObject();
		body.put("query", wiqlStr);
		// getWorkItemsByTFSQueryString takes a JSON string.
		try {
			TFSResponse response = tfsUtils.getWorkItemsByTFSQueryString(body.toString(), almAccount, false);
			if (response == null || !PropertyValidator.isValid(response.getContent())) {
				// A missing response is an error, not an empty child set — never
				// proceed into heavy-fetch + import or bump the watermark on it.
				throw new AlmCallFailedException("ADO WIQL child search failed: "
						+ "null/blank response (non-2xx or transport error; see TFSUtils log)");
			}
			JSONObject json = new JSONObject(response.getContent());
			// A missing workItems key is a failure, but an empty array is a valid answer and
			// yields an empty list.
			JSONArray arr = json.has("workItems") ? json.getJSONArray("workItems") : null;
			if (arr == null) {
				throw new AlmCallFailedException("ADO WIQL child search failed: "
						+ "response carried no workItems array");
			}
			for (int i = 0; i < arr.length(); i++) {
				JSONObject wi = arr.getJSONObject(i);
				// A numeric JSON id becomes its decimal text, e.g. 123 becomes "123".
				String id = String.valueOf(wi.get("id"));
				if (PropertyValidator.isValid(id)) ids.add(id);
			}
		} catch (AlmCallFailedException almEx) {
			throw almEx;
		} catch (Exception e) {
			// Wrap EVERYTHING from the ALM call — including JSONException on
			// malformed body — so checkFeatureChildren can map it to status="alm-error".
			LOGGER.warn("[TfsChildFreshen] child WIQL failed: {}", e.getMessage());
			throw new AlmCallFailedException("ADO WIQL child search failed: " + e.getMessage(), e);
		}
		return ids;
	}

	/**
	 * Heavy fetch of the full work items in pages of {@link #PAGE_SIZE}. A blank,
	 * malformed or failed page aborts the whole fetch with
	 * {@link AlmCallFailedException}; nothing gathered so far is imported.
	 */
	JSONArray runHeavyFetch(List<String> tfsIds, AlmAccount almAccount) {
		JSONArray combined = new JSONArray();
		// Lists.partition returns consecutive views. For example, 250 ids would give pages of 100,
		// 100 and 50.
		List<List<String>> pages = Lists.partition(tfsIds, PAGE_SIZE);
		for (List<String> page : pages) {
			try {
				String response = tfsUtils.getItemsOmitMissing("1", String.join(",", page), almAccount);
				if (!PropertyValidator.isValid(response)) {
					// Blank/null page on a successfully-discovered child set is suspicious —
					// rather than silently dropping the page, abort the whole heavy fetch so
					// the next pass can retry.
					throw new AlmCallFailedException("ADO heavy fetch returned a blank response");
				}
				JSONObject json = new JSONObject(response);
				if (!json.has("value")) {
					throw new AlmCallFailedException("ADO heavy fetch response carried no value array");
				}
				JSONArray arr = json.getJSONArray("value");
				for (int i = 0; i < arr.length(); i++) {
					combined.put(arr.get(i));
				}
			} catch (AlmCallFailedException almEx) {
				throw almEx;
			} catch (Exception e) {
				// One bad page aborts the remaining pages.
				Integer httpCode = (e instanceof com.bradevan.exception.BradevanJiraException)
						? ((com.bradevan.exception.BradevanJiraException) e).getCode() : null;
				LOGGER.warn("[TfsChildFreshen] heavy fetch page failed (httpCode={}) — aborting remaining pages: {}",
						httpCode, e.getMessage());
				throw new AlmCallFailedException("ADO heavy fetch failed"
						+ (httpCode != null ? " (HTTP " + httpCode + ")" : ""), e);
			}
		}
		return combined;
	}

	/**
	 * Pre-dedupe — which of these tfsIds already have a row on the board?
	 * (2-arg shape used by the save-time re-check).
	 */
	private Set<String> findTfsIdsAlreadyOnBoard(String boardId, String tenant, List<String> tfsIds) {
		return findTfsIdsAlreadyOnBoard(boardId, tenant, tfsIds, null);
	}

	/**
	 * Pre-dedupe — which of these tfsIds already have a row on the board
	 * (tenant + {@code sessionBoards.$id} + {@code tfsId in [...]})?
	 * <p>Every matching id is returned, whether its row is live or archived, so
	 * the caller never imports a duplicate and never resurrects an archived row.
	 *
	 * @param archivedOnlyOut optional out-param; when non-null, receives
	 *        {@code archivedTfsId → its archived row's Kendis id} for every id
	 *        that matches a row on the board but where that row(s) are ALL archived
	 *        (no live row). Used by the caller to audit-log the skipped resurrection.
	 */
	private Set<String> findTfsIdsAlreadyOnBoard(String boardId, String tenant, List<String> tfsIds,
	                                             Map<String, String> archivedOnlyOut) {
		Set<String> result = new HashSet<>();
		// An empty list or a blank tenant returns an empty set, so nothing counts as already on
		// the board.
		if (tfsIds == null || tfsIds.isEmpty()) return result;
		if (!PropertyValidator.isValid(tenant)) return result;
		try {
			org.springframework.data.mongodb.core.query.Query q = new org.springframework.data.mongodb.core.query.Query();
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
			// new ObjectId(boardId) throws for a boardId that is not a 24-character hex string.
			// The catch below then returns an empty set, and every candidate is treated as not yet
			// on the board.
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("sessionBoards.$id")
					.is(new org.bson.types.ObjectId(boardId)));
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tfsId").in(tfsIds));
			// Project only what we need; the archived-only out-map keys on tfsId
			// and VALUES the Kendis id.
			q.fields().include("tfsId").include("tenant").include("archive");
			List<Item> existing = mongoTemplate.find(q, Item.class);
			Set<String> liveTfsIds = new HashSet<>();
			Map<String, String> archivedTfsIds = new java.util.HashMap<>();
			for (Item it : existing) {
				if (it == null || !PropertyValidator.isValid(it.getTfsId())) continue;
				// Archived matches go into result too, so the caller neither imports them nor
				// brings them back.
				result.add(it.getTfsId());
				if (it.isArchive()) {
					// When one tfsId has several archived rows, the last one read supplies the
					// recorded id.
					archivedTfsIds.put(it.getTfsId(), it.getId());
				} else {
					liveTfsIds.add(it.getTfsId());
				}
			}
			// An id with both a live and an archived row counts as live and stays out of
			// archivedOnlyOut. Example: tfsId 55 with one archived and one live row lands in
			// result only.
			if (archivedOnlyOut != null) {
				for (Map.Entry<String, String> e : archivedTfsIds.entrySet()) {
					if (!liveTfsIds.contains(e.getKey())) {
						archivedOnlyOut.put(e.getKey(), e.getValue());
					}
				}
			}
		} catch (Exception e) {
			// On dedupe failure, the gate is skipped for this pass. Cost is
			// one possible dup; not an unbounded outage.
			LOGGER.warn("[TfsChildFreshen] dedupe lookup failed: {}", e.getMessage());
		}
		return result;
	}

	/**
	 * Diagnostic. For every WIQL-derived child tfsId that matches an existing
	 * live Item on the board, dump that Item's current teamContainers, its
	 * parent feature's teamContainers, and the mapper decision inputs to the
	 * log. Costs one bulk Mongo read plus one parent read per child.
	 */
	private void diagnoseExistingEmptyTcChildren(String boardId, String tenant, Set<String> tfsIds,
	                                              SessionBoard board, ImportContext ctx) {
		if (tfsIds == null || tfsIds.isEmpty()) return;
		try {
			org.springframework.data.mongodb.core.query.Query q = new org.springframework.data.mongodb.core.query.Query();
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("sessionBoards.$id")
					.is(new org.bson.types.ObjectId(boardId)));
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tfsId").in(new ArrayList<>(tfsIds)));
			// Only live rows are dumped, the same rows the reparent step works on.
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("archive").is(false));
			List<Item> existing = mongoTemplate.find(q, Item.class);
			for (Item child : existing) {
				if (child == null) continue;
				int tcSize = 0;
				String tcSummary = "null";
				try {
					if (child.getTeamContainers() != null) {
						tcSize = child.getTeamContainers().size();
						StringBuilder sb = new StringBuilder("[");
						for (int i = 0; i < tcSize; i++) {
							TeamContainer tc = child.getTeamContainers().get(i);
							if (i > 0) sb.append(", ");
							if (tc == null) {
								sb.append("null");
								continue;
							}
							String tcId = tc.getId();
							String teamId = (tc.getTeam() != null) ? tc.getTeam().getId() : "null";
							String contId = (tc.getContainer() != null) ? tc.getContainer().getId() : "null";
							sb.append("(tcId=").append(tcId)
									.append(", team=").append(teamId)
									.append(", container=").append(contId)
									.append(")");
						}
						sb.append("]");
						tcSummary = sb.toString();
					}
				} catch (Exception tcEx) {
					tcSummary = "<failed: " + tcEx.getMessage() + ">";
				}
				String parentDesc = "null";
				try {
					if (child.getParent() != null) {
						parentDesc = "id=" + child.getParent().getId()
								+ " tfsId=" + child.getParent().getTfsId();
					}
				} catch (Exception ignored) { /* keep default */ }
				LOGGER.warn("[TfsChildFreshen] tfs={} already on board — current state: itemId={} parent=[{}] tcCount={} teamContainers={} iter=\"{}\" area=\"{}\"",
						child.getTfsId(),
						child.getId(),
						parentDesc,
						tcSize,
						tcSummary,
						child.getTfsIterationPath(),
						child.getTfsAreaPath());
				// Also dump the PARENT feature's teamContainers — the sprint/team
				// cells the feature card has decide whether the UI renders this
				// child in the expanded view at all.
				try {
					if (child.getParent() != null) {
						// One extra read per child, on top of the bulk query above.
						Item parentFull = itemRepository.findById(child.getParent().getId());
						if (parentFull != null) {
							StringBuilder psb = new StringBuilder("[");
							int pcount = 0;
							if (parentFull.getTeamContainers() != null) {
								pcount = parentFull.getTeamContainers().size();
								for (int i = 0; i < pcount; i++) {
									TeamContainer ptc = parentFull.getTeamContainers().get(i);
									if (i > 0) psb.append(", ");
									if (ptc == null) {
										psb.append("null");
										continue;
									}
									String pTcId = ptc.getId();
									String pTeam = (ptc.getTeam() != null) ? ptc.getTeam().getId() : "null";
									String pCont = (ptc.getContainer() != null) ? ptc.getContainer().getId() : "null";
									psb.append("(tcId=").append(pTcId)
											.append(", team=").append(pTeam)
											.append(", container=").append(pCont)
											.append(")");
								}
							}
							psb.append("]");
							LOGGER.warn("[TfsChildFreshen] tfs={} parent feature itemId={} (tfsId={}) tcCount={} teamContainers={}",
									child.getTfsId(),
									parentFull.getId(),
									parentFull.getTfsId(),
									pcount,
									psb.toString());
						}
					}
				} catch (Exception parentEx) {
					LOGGER.warn("[TfsChildFreshen] tfs={} parent dump failed: {}", child.getTfsId(), parentEx.getMessage());
				}
				// Same mapper dump the import path fires when a brand-new child
				// comes back with empty teamContainers.
				dumpMapperDiagnostic(child.getTfsId(), child, ctx, board.getSession());
			}
		} catch (Exception e) {
			LOGGER.warn("[TfsChildFreshen] already-on-board diagnostic failed: {}", e.getMessage());
		}
	}

	/**
	 * Diagnostic WARN dump of the mapper decision inputs for one item. Compares
	 * the item's iteration/area path with the {@code ItemSyncMapper} rows on the
	 * session and, for rows whose iteration path equals the item's and whose
	 * team is mapped, shows each area-path check against the team mapping.
	 */
	private void dumpMapperDiagnostic(String tfsId, Item newChild, ImportContext ctx,
	                                   com.bradevan.safe.persistence.entity.Session session) {
		try {
			String childIter = newChild.getTfsIterationPath();
			String childArea = newChild.getTfsAreaPath();
			Boolean areaDisabled = (session != null) ? session.getAreaPathDisabled() : null;
			LOGGER.warn("[TfsChildFreshen][DIAG] tfs={} child.iterationPath=\"{}\" child.areaPath=\"{}\" session.areaPathDisabled={} syncMappers={} teamMappingKeys={}",
					tfsId,
					childIter,
					childArea,
					areaDisabled,
					(ctx.syncMappers == null ? 0 : ctx.syncMappers.size()),
					ctx.tfsTeamMappingByTeamId.keySet());
			if (ctx.syncMappers == null || ctx.syncMappers.isEmpty()) return;
			int row = 0;
			for (com.bradevan.safe.persistence.entity.ItemSyncMapper m : ctx.syncMappers) {
				row++;
				if (m == null) {
					LOGGER.warn("[TfsChildFreshen][DIAG]   row#{}: NULL mapper", row);
					continue;
				}
				String mapperIter = (m.getTfsSprint() != null) ? m.getTfsSprint().getIterationPath() : null;
				String teamId = (m.getTeam() != null) ? m.getTeam().getId() : null;
				String containerId = (m.getContainer() != null) ? m.getContainer().getId() : null;
				boolean iterMatches = mapperIter != null && mapperIter.equals(childIter);
				boolean teamMapped = teamId != null && ctx.tfsTeamMappingByTeamId.containsKey(teamId);
				// `includeSubAreaPaths` belongs to the TFSTeamMapping (per-team),
				// `tfsAreaPath` is the team's ROOT area path, and
				// `tfsAreaPathsForTeam` is the EXPLICIT allow-list per team.
				String areaCheckDetail = "n/a (iter did not match)";
				if (iterMatches && teamMapped) {
					com.bradevan.safe.alm.tfs.TFSTeamMapping ttm = ctx.tfsTeamMappingByTeamId.get(teamId);
					String ttmArea = ttm.getTfsAreaPath();
					Boolean includeSub = ttm.getIncludeSubAreaPaths();
					List<String> areasForTeam = ttm.getTfsAreaPathsForTeam();
					// Each area-path check against the child's area path, so we
					// can see which one (if any) should have fired.
					boolean exact = childArea != null && childArea.equals(ttmArea);
					// The separator is appended so that a sibling sharing a prefix does not match.
					// Root "Proj\Team" matches "Proj\Team\Sub" but not "Proj\TeamX".
					boolean prefix = childArea != null && ttmArea != null && childArea.startsWith(ttmArea + "\\");
					boolean inList = areasForTeam != null && areasForTeam.contains(childArea);
					areaCheckDetail = String.format(
							"ttmArea=\"%s\" includeSub=%s tfsAreaPathsForTeam=%s | childArea==ttmArea? %s | startsWith(ttmArea+'\\')? %s | childArea in tfsAreaPathsForTeam? %s",
							ttmArea,
							includeSub,
							areasForTeam,
							exact,
							prefix,
							inList);
				}
				LOGGER.warn("[TfsChildFreshen][DIAG]   row#{}: team={} container={} mapperIter=\"{}\" | iterMatch={} teamMapped={} areaCheck=[{}]",
						row, teamId, containerId, mapperIter, iterMatches, teamMapped, areaCheckDetail);
			}
		} catch (Exception e) {
			LOGGER.warn("[TfsChildFreshen][DIAG] dump failed: {}", e.getMessage());
		}
	}

	/**
	 * Embedded re-find of the feature: the live (non-archived, rowStatus=0) Item
	 * with this tfsId on the board for this tenant. Gives a fresh
	 * {@code lastChildCheck} read for the watermark gate.
	 */
	private Item findFeatureOnBoard(String boardId, String featureTfsId, String tenant) {
		try {
			org.springframework.data.mongodb.core.query.Query q = new org.springframework.data.mongodb.core.query.Query();
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("sessionBoards.$id")
					.is(new org.bson.types.ObjectId(boardId)));
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tfsId").is(featureTfsId));
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("archive").is(false));
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("rowStatus").is(0));
			// If several live rows share this tfsId, findOne returns only the first match.
			return mongoTemplate.findOne(q, Item.class);
		} catch (Exception e) {
			LOGGER.warn("[TfsChildFreshen] findFeatureOnBoard failed: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Re-find + save {@code lastChildCheck} with tenant check. Stamped AFTER the work.
	 * @return the timestamp written to {@code lastChildCheck}, so the caller can
	 *         surface the same value on {@code summary.lastChildCheck} without
	 *         a second {@code System.currentTimeMillis()} call.
	 */
	private Date persistWatermark(Item feature, String tenant) {
		// The timestamp is returned even when the re-read fails, the tenant differs or the save
		// throws. In those cases the summary can report a time that was never stored.
		Date passEnd = new Date();
		try {
			// A freshly read copy is saved instead of the in-memory feature, so this write changes
			// only lastChildCheck on top of the stored state.
			Item featureFresh = itemRepository.findById(feature.getId());
			// tenant is non-null here because checkFeatureChildren rejects an invalid tenant
			// before calling.
			if (featureFresh != null && tenant.equals(featureFresh.getTenant())) {
				featureFresh.setLastChildCheck(passEnd);
				JiraSmartFreshenService.forceLazyResolution(featureFresh);
				JiraSmartFreshenService.markFreshenSource(featureFresh);
				itemRepository.save(featureFresh);
			}
		} catch (Exception e) {
			LOGGER.warn("[TfsChildFreshen] failed to persist lastChildCheck on {}: {}", feature.getId(), e.getMessage());
		}
		return passEnd;
	}

	/**
	 * Reparent existing-on-board children whose current parent isn't this
	 * feature.
	 * <ul>
	 *   <li>{@code child.parent = feature} is the parent link.</li>
	 *   <li>Action is {@code "TFSWebHookItemUpdated"} and the push helper is
	 *       {@link AlmErrorUtils#buildAlmPushJsonForTFS}.</li>
	 * </ul>
	 * <p>The same {@link ImportContext} built before step 8 feeds in here so we
	 * don't re-query TFS projects / statuses / mappers / team mappings per
	 * child. Cost is one Mongo bulk-read of the matching {@code Item} rows
	 * + N save + N push.
	 *
	 * @param tfsIds          WIQL-derived ids that already live on this board
	 * @param feature         the feature being walked this pass
	 * @param board           the SessionBoard containing the feature
	 * @param tenant          tenant for the MongoTemplate query
	 * @param cid             push room id (null/blank skips push)
	 * @param companyPrefix   forwarded to {@link FreshenAuditLogger}
	 * @param boardIdStr      {@code board.getId()} — passed in to avoid recomputing
	 */
	private void reparentAlreadyOnBoardChildren(
			Set<String> tfsIds,
			Item feature,
			SessionBoard board,
			String tenant,
			String cid,
			String companyPrefix,
			String boardIdStr,
			ImportContext ctx) {

		if (tfsIds == null || tfsIds.isEmpty()) return;

		try {
			org.springframework.data.mongodb.core.query.Query q = new org.springframework.data.mongodb.core.query.Query();
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("sessionBoards.$id")
					.is(new org.bson.types.ObjectId(boardIdStr)));
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tfsId").in(new ArrayList<>(tfsIds)));
			// With archive=false, archived rows matched by the dedupe are never reparented.
			q.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("archive").is(false));
			List<Item> existing = mongoTemplate.find(q, Item.class);

			// Snapshot teamContainers.size() before the reparent loop. The
			// reparent's mapItemFromItemSyncMapper call may grow
			// feature.teamContainers in-place. The post-reparent block uses this
			// delta to decide whether to persist.
			int featureTcBefore = (feature.getTeamContainers() != null) ? feature.getTeamContainers().size() : 0;

			for (Item child : existing) {
				if (child == null) continue;

				// Same parent → nothing to do; idempotent on re-firing.
				String currentParentId = (child.getParent() != null) ? child.getParent().getId() : null;
				// Children already under this feature are skipped with no save and no push.
				if (feature.getId().equals(currentParentId)) continue;

				try {
					String oldParentLabel = (currentParentId == null)
							? "null"
							: (PropertyValidator.isValid(child.getParent().getTfsId())
									? "tfs:" + child.getParent().getTfsId()
									: "kendis:" + currentParentId);

					// Swap the Item.parent link.
					child.setParent(feature);

					// ── TC re-map for reparented children ────────
					// Same mapItemFromItemSyncMapper call as the import path, so
					// the child gets a team-container that fits the new feature
					// and renders in its per-(team, container) grid cell.
					//
					// mapItemFromItemSyncMapper mutates `child.teamContainers`
					// in-place. We snapshot first and restore on ANY failure
					// mode (throw, no-match) so the parent-swap above stays
					// applied without a partially-mutated TC list.
					List<TeamContainer> previousTcs = (child.getTeamContainers() != null)
							? new ArrayList<>(child.getTeamContainers())
							: new ArrayList<>();
					java.util.HashMap<String, TeamContainer> tcMapResult = null;
					boolean tcMappingThrew = false;
					try {
						tcMapResult = webHookSyncServiceImpl.mapItemFromItemSyncMapper(
								child,
								feature,
								ctx.syncMappers,
								child.getTfsIterationPath(),
								child.getTfsAreaPath(),
								ctx.tfsTeamMappingByTeamId,
								ctx.tfsAlmConfigsList,
								board.getSession());
					} catch (Exception mapEx) {
						tcMappingThrew = true;
						LOGGER.warn("[TfsChildFreshen] reparent mapItemFromItemSyncMapper failed for tfs={}: {}",
								child.getTfsId(), mapEx.getMessage());
					}

					// A new placement counts only if the mapper returned a "new"
					// TC AND the child ends up with a non-empty TC list.
					boolean mappedNew = !tcMappingThrew && tcMapResult != null
							&& tcMapResult.get("new") != null
							&& child.getTeamContainers() != null
							&& !child.getTeamContainers().isEmpty();
					if (!mappedNew) {
						// Restore the snapshot so a partially-applied mapping
						// can't leave stray cells in the saved doc.
						child.setTeamContainers(previousTcs);
						LOGGER.warn("[TfsChildFreshen] reparent tfs={}: TC mapping {} — keeping previous placement ({} TC(s)), parent change still applied",
								child.getTfsId(),
								tcMappingThrew ? "threw" : "found no match",
								previousTcs.size());
						// On this path the child gets two audit entries: this one and the regular
						// update entry below.
						FreshenAuditLogger.logUpdate(companyPrefix, boardIdStr,
								child.getId(), child.getTfsId(),
								"reason=reparent-tc-mapping-failed-kept-old-placement"
										+ " parent: " + oldParentLabel + " -> tfs:" + feature.getTfsId());
					}

					JiraSmartFreshenService.forceLazyResolution(child);
					JiraSmartFreshenService.markFreshenSource(child);
					// Use the return value directly for the push instead of
					// re-reading via findById.
					Item saved = itemRepository.save(child);
					// Fall back to the in-memory `child` if save returned
					// null (Spring Data contract is non-null, but defensive).
					Item pushed = (saved != null) ? saved : child;

					LOGGER.debug("[TfsChildFreshen] reparented tfs={} from {} to feature {} (tfs={})",
							child.getTfsId(), oldParentLabel, feature.getId(), feature.getTfsId());
					FreshenAuditLogger.logUpdate(companyPrefix, boardIdStr,
							child.getId(), child.getTfsId(),
							"parent: " + oldParentLabel
									+ " -> tfs:" + feature.getTfsId());

					// Live push (TFSWebHookItemUpdated variant).
					// Push the Item we just got back from save().
					if (PropertyValidator.isValid(cid)) {
						try {
							Gson gson = new Gson();
							String payload = AlmErrorUtils.buildAlmPushJsonForTFS(
									pushed,
									boardIdStr,
									"TFSWebHookItemUpdated",
									Arrays.asList(pushed),
									new ArrayList<>(),
									new ArrayList<>(),
									new ArrayList<>(),
									new ArrayList<>(),
									gson,
									null);
							if (PropertyValidator.isValid(payload)) {
								PushSender.sendMsg(cid, payload);
							}
						} catch (Exception pushEx) {
							LOGGER.warn("[TfsChildFreshen] reparent push for {} failed: {}", child.getTfsId(), pushEx.getMessage());
						}
					}
				} catch (Exception reparentEx) {
					LOGGER.warn("[TfsChildFreshen] reparent failed for tfs={}: {}",
							child.getTfsId(), reparentEx.getMessage());
				}
			}

			// ── Feature seed persist for reparented children ────────────
			// After the per-child reparent loop, the feature's teamContainers
			// may have grown in mapItemFromItemSyncMapper. Persist so the
			// per-cell grid view paints the reparented children.
			int featureTcAfter = (feature.getTeamContainers() != null) ? feature.getTeamContainers().size() : 0;
			if (featureTcAfter > featureTcBefore && PropertyValidator.isValid(feature.getId())) {
				try {
					JiraSmartFreshenService.forceLazyResolution(feature);
					JiraSmartFreshenService.markFreshenSource(feature);
					itemRepository.save(feature);
					LOGGER.debug("[TfsChildFreshen] reparent seeded feature {} (tfs={}) with {} new sprint cell(s) "
							+ "(TC {} -> {}) so reparented children render in the grid",
							feature.getId(), feature.getTfsId(), featureTcAfter - featureTcBefore,
							featureTcBefore, featureTcAfter);
				} catch (Exception persistEx) {
					LOGGER.warn("[TfsChildFreshen] reparent failed to persist feature {} sprint cells: {}",
							feature.getId(), persistEx.getMessage());
				}
			}
		} catch (Exception bulkEx) {
			// Bulk-read failure must NOT block the import path that
			// follows. Leftovers get re-walked next pass.
			LOGGER.warn("[TfsChildFreshen] reparentAlreadyOnBoardChildren failed: {}", bulkEx.getMessage());
		}
	}

	/**
	 * Resolve the ADO {@link AlmAccount} from the board's session. Returns
	 * null if {@code tfsAlmConfigurations} isn't set so the caller can
	 * return {@code status="non-tfs-feature"}.
	 */
	private AlmAccount resolveTfsAlmAccount(SessionBoard board) {
		try {
			// A null board, session or configuration yields null, which the caller reports as
			// 'non-tfs-feature'.
			if (board == null || board.getSession() == null) return null;
			if (board.getSession().getTfsAlmConfigurations() == null) return null;
			AlmAccount almAccount = board.getSession().getTfsAlmConfigurations().getAlmAccount();
			if (almAccount != null) {
				// Both flags are set on the account object the session configuration returns,
				// before it is used for the ALM calls.
				almAccount.setIsTaggedUser(true);
				almAccount.setAdminAlmAcc(true);
			}
			return almAccount;
		} catch (Exception e) {
			LOGGER.warn("[TfsChildFreshen] resolveTfsAlmAccount failed for {}: {}",
					(board == null ? "null" : board.getId()), e.getMessage());
			return null;
		}
	}
}
