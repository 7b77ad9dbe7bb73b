/*
 * Records Kanban board events as activity entries and reads them back a page at a time. The public
 * record methods gather display data and pass it to doRecord: item key, title and url, plus lane
 * names prefixed with their ancestors and the lane header colors. doRecord stamps the current
 * user, tenant and time, saves the entry, then updates the board's last-activity fields. All
 * lookups and saves use the tenant from KanbanContextUtil. Failures are logged and answered with
 * null or an empty or partial list instead of being thrown. Reads fetch entries newest first and
 * load the acting users in one batch query.
 */
package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.bradevan.safe.enums.KanbanEventType;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.KanbanActivity;
import com.bradevan.safe.persistence.entity.Lane;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.KanbanActivityRepository;
import com.bradevan.safe.persistence.repository.LaneRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.KanbanContextUtil;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.KanbanActivityDTO;
import com.bradevan.safe.vos.KanbanParticipantDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class KanbanActivityServiceImpl implements KanbanActivityService {
	private static final Logger LOGGER = LoggerFactory.getLogger(KanbanActivityServiceImpl.class);

	/**
	 * Used whenever the caller passes a page size of zero or less.
	 */
	private static final int DEFAULT_PAGE_SIZE = 50;

	@Autowired
	private KanbanActivityRepository kanbanActivityRepository;

	@Autowired
	private BoardRepository boardRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private LaneRepository laneRepository;

	@Override
	public KanbanActivity recordKanbanActivity(String kanbanBoardId, KanbanEventType eventType,
			String kanbanItemKey, String kanbanItemTitle, String fromLaneName, String toLaneName,
			String kanbanEventDetail) {
		// This path has no lane ids or item id to resolve, so colors, url and item id are stored
		// as null and only the caller's lane names are kept.
		return doRecord(kanbanBoardId, eventType, kanbanItemKey, kanbanItemTitle, fromLaneName, null, null, toLaneName,
				null, null, kanbanEventDetail, null, null);
	}

	/**
	 * Returns null without saving anything when the board id fails the validity check or eventType
	 * is null. The entry stores eventType.getCode(), not the enum itself.
	 */
	private KanbanActivity doRecord(String kanbanBoardId, KanbanEventType eventType,
			String kanbanItemKey, String kanbanItemTitle, String fromLaneName, String fromLaneColor, String fromLaneTextColor,
			String toLaneName, String toLaneColor, String toLaneTextColor, String kanbanEventDetail,
			String kanbanItemUrl, String kanbanItemId) {
		try {
			if (!PropertyValidator.isValid(kanbanBoardId) || eventType == null) {
				return null;
			}
			// The actor may be null. In that case the actor id and name stay unset on the entry
			// and the board's last-activity user is cleared to null.
			User actor = KanbanContextUtil.getCurrentUser();
			String tenant = KanbanContextUtil.getCurrentTenant();
			// One timestamp is shared by the activity entry and the board's last-activity field,
			// so the two always match.
			Date now = new Date();

			KanbanActivity activity = new KanbanActivity();
			activity.setKanbanBoardId(kanbanBoardId);
			activity.setTenant(tenant);
			activity.setKanbanEventType(eventType.getCode());
			activity.setKanbanEventTime(now);
			activity.setKanbanItemKey(kanbanItemKey);
			activity.setKanbanItemTitle(kanbanItemTitle);
			activity.setKanbanItemUrl(kanbanItemUrl);
			activity.setKanbanItemId(kanbanItemId);
			activity.setKanbanFromLaneName(fromLaneName);
			activity.setKanbanToLaneName(toLaneName);
			activity.setKanbanFromLaneColor(fromLaneColor);
			activity.setKanbanFromLaneTextColor(fromLaneTextColor);
			activity.setKanbanToLaneColor(toLaneColor);
			activity.setKanbanToLaneTextColor(toLaneTextColor);
			activity.setKanbanEventDetail(kanbanEventDetail);
			if (actor != null) {
				activity.setKanbanActorUserId(actor.getId());
				activity.setKanbanActorName(actor.getFullName());
			}
			// The entry is saved before the board is looked up. A board missing in this tenant
			// still leaves the entry saved and returned. An exception after this save makes the
			// method return null even though the entry is stored.
			kanbanActivityRepository.save(activity);

			// Update the board's cached "last activity" metadata.
			Board board = boardRepository.findByIdAndTenant(kanbanBoardId, tenant);
			if (PropertyValidator.isValid(board)) {
				board.setKanbanLastActivityOn(now);
				board.setKanbanLastActivityBy(actor != null ? actor.getId() : null);
				boardRepository.save(board);
			}
			return activity;
		} catch (Exception e) {
			LOGGER.error("Failed to record Kanban activity for board {}: {}", kanbanBoardId,
					StringUtils.getTraceString(e));
			return null;
		}
	}

	@Override
	public KanbanActivity recordKanbanActivity(String kanbanBoardId, KanbanEventType eventType,
			String kanbanEventDetail) {
		// Records an event with only a detail text, with no item or lane data.
		return recordKanbanActivity(kanbanBoardId, eventType, null, null, null, null, kanbanEventDetail);
	}

	/**
	 * Resolve the item identity (key/title/url/id) and the before/after lane display data
	 * (name + header colors) from the given ids, then record the event.
	 */
	@Override
	public KanbanActivity recordKanbanItemEvent(String kanbanBoardId, KanbanEventType eventType,
			String kanbanItemId, String fromLaneId, String toLaneId) {
		String itemKey = null;
		String itemTitle = null;
		String itemUrl = null;
		LaneRef fromRef = null;
		LaneRef toRef = null;
		// A failure while resolving details is logged but does not stop the recording. Fields
		// resolved before the failure are kept. For example, if the item is found but a lane
		// lookup throws, key, title and url are set and both lanes stay null.
		try {
			String tenant = KanbanContextUtil.getCurrentTenant();
			if (PropertyValidator.isValid(kanbanItemId)) {
				BacklogItem item = backlogItemRepository.findByIdAndTenant(kanbanItemId, tenant);
				// If the item is not found, its display fields stay null, but kanbanItemId is
				// still stored on the entry.
				if (PropertyValidator.isValid(item)) {
					itemKey = resolveItemKey(item);
					itemTitle = item.getTitle();
					itemUrl = item.getUrl();
				}
			}
			fromRef = resolveLaneRef(fromLaneId, tenant);
			toRef = resolveLaneRef(toLaneId, tenant);
		} catch (Exception e) {
			LOGGER.error("Failed to resolve Kanban item/lane detail for board {}: {}", kanbanBoardId,
					StringUtils.getTraceString(e));
		}
		return doRecord(kanbanBoardId, eventType, itemKey, itemTitle,
				laneName(fromRef), laneBg(fromRef), laneFg(fromRef),
				laneName(toRef), laneBg(toRef), laneFg(toRef), null, itemUrl, kanbanItemId);
	}

	/**
	 * Record a bulk move as a single activity entry, storing the moved items
	 * (key/title/url/id) as a JSON array in the event detail.
	 */
	@Override
	public KanbanActivity recordKanbanBulkMove(String kanbanBoardId, List<String> kanbanItemIds,
			String fromLaneId, String toLaneId) {
		try {
			// An empty or invalid id list records nothing and returns null.
			if (!PropertyValidator.isValid(kanbanItemIds)) {
				return null;
			}
			String tenant = KanbanContextUtil.getCurrentTenant();

			// Items are indexed by id so the detail follows the caller's id order, including
			// repeated ids, rather than the order the repository returns them in.
			Map<String, BacklogItem> itemsById = new HashMap<>();
			List<BacklogItem> items = backlogItemRepository.findByIdInAndTenant(kanbanItemIds, tenant);
			if (PropertyValidator.isValid(items)) {
				for (BacklogItem item : items) {
					itemsById.put(item.getId(), item);
				}
			}

			List<Map<String, String>> movedItems = new ArrayList<>();
			for (String itemId : kanbanItemIds) {
				// Ids that fail the check are skipped. Ids with no matching item are still listed
				// with their id, and key, title and url set to null.
				if (!PropertyValidator.isValid(itemId)) {
					continue;
				}
				BacklogItem item = itemsById.get(itemId);
				Map<String, String> entry = new HashMap<>();
				entry.put("key", item != null ? resolveItemKey(item) : null);
				entry.put("title", item != null ? item.getTitle() : null);
				entry.put("url", item != null ? item.getUrl() : null);
				entry.put("id", itemId);
				movedItems.add(entry);
			}
			String detail = new Gson().toJson(movedItems);

			LaneRef fromRef = resolveLaneRef(fromLaneId, tenant);
			LaneRef toRef = resolveLaneRef(toLaneId, tenant);
			// The item-key column holds the number of listed items. For example, three ids where
			// one fails the validity check produce two entries, so the key is stored as "2".
			return doRecord(kanbanBoardId, KanbanEventType.KANBAN_ITEMS_BULK_MOVED,
					String.valueOf(movedItems.size()), null,
					laneName(fromRef), laneBg(fromRef), laneFg(fromRef),
					laneName(toRef), laneBg(toRef), laneFg(toRef), detail, null, null);
		} catch (Exception e) {
			LOGGER.error("Failed to record Kanban bulk move for board {}: {}", kanbanBoardId,
					StringUtils.getTraceString(e));
			return null;
		}
	}

	/** Display data resolved for a lane id: the (parent-prefixed) lane name plus its header colors. */
	private static class LaneRef {
		String name;
		String bg;
		String fg;
	}

	/**
	 * Null-safe accessors: a lane that could not be resolved yields null name and colors.
	 */
	private static String laneName(LaneRef r) { return r != null ? r.name : null; }
	private static String laneBg(LaneRef r) { return r != null ? r.bg : null; }
	private static String laneFg(LaneRef r) { return r != null ? r.fg : null; }

	/** Resolve a lane id to its ancestor-prefixed display name and header (background/text) colors. */
	private LaneRef resolveLaneRef(String laneId, String tenant) {
		// The "backlog" id is matched case-insensitively and has no lane record, so no lane data
		// is produced for it.
		if (!PropertyValidator.isValid(laneId) || "backlog".equalsIgnoreCase(laneId)) {
			return null;
		}
		Lane lane = laneRepository.findByIdAndTenant(laneId, tenant);
		if (!PropertyValidator.isValid(lane)) {
			return null;
		}
		String name = lane.getName();
		String parentId = lane.getParentLaneId();
		int guard = 0;
		// Prefixes at most six ancestor names, walking up parentLaneId, and stops early at a
		// parent that is not found. Example: lane "Doing" under "Dev" under "Build" becomes
		// "Build:Dev:Doing".
		while (PropertyValidator.isValid(parentId) && guard++ < 6) {
			Lane parent = laneRepository.findByIdAndTenant(parentId, tenant);
			if (!PropertyValidator.isValid(parent)) {
				break;
			}
			name = parent.getName() + ":" + name;
			parentId = parent.getParentLaneId();
		}
		LaneRef ref = new LaneRef();
		ref.name = name;
		// The colors come from the lane itself, never from its ancestors.
		ref.bg = lane.getHeaderColor();
		ref.fg = lane.getTitleColor();
		return ref;
	}

	@Override
	public List<KanbanActivityDTO> getKanbanActivity(String kanbanBoardId, int page, int size, Long fromMillis,
			Long toMillis) {
		List<KanbanActivityDTO> result = new ArrayList<>();
		try {
			if (!PropertyValidator.isValid(kanbanBoardId)) {
				return result;
			}
			String tenant = KanbanContextUtil.getCurrentTenant();
			// A negative page is clamped to 0.
			int pageNumber = Math.max(page, 0);
			int pageSize = size > 0 ? size : DEFAULT_PAGE_SIZE;
			Pageable pageable = new PageRequest(pageNumber, pageSize);

			List<KanbanActivity> activities;
			// With no bounds the unfiltered query is used. With only one bound the other is filled
			// in: the start defaults to the epoch (0 ms) and the end defaults to the current time.
			if (fromMillis == null && toMillis == null) {
				activities = kanbanActivityRepository
						.findByKanbanBoardIdAndTenantOrderByKanbanEventTimeDesc(kanbanBoardId, tenant, pageable);
			} else {
				Date from = new Date(fromMillis != null ? fromMillis : 0L);
				Date to = new Date(toMillis != null ? toMillis : System.currentTimeMillis());
				activities = kanbanActivityRepository
						.findByKanbanBoardIdAndTenantAndKanbanEventTimeBetweenOrderByKanbanEventTimeDesc(kanbanBoardId,
								tenant, from, to, pageable);
			}
			if (!PropertyValidator.isValid(activities)) {
				return result;
			}

			// Actors are resolved only after the page is fetched, so users are loaded just for the
			// entries being returned.
			Map<String, KanbanParticipantDTO> actorMap = resolveActors(activities);
			for (KanbanActivity activity : activities) {
				// Entries with no actor id, or whose user is not found, pass a null actor to
				// fromEntity.
				KanbanParticipantDTO actor = actorMap.get(activity.getKanbanActorUserId());
				result.add(KanbanActivityDTO.fromEntity(activity, actor));
			}
		} catch (Exception e) {
			LOGGER.error("Failed to load Kanban activity for board {}: {}", kanbanBoardId,
					StringUtils.getTraceString(e));
		}
		return result;
	}

	/** Prefer the ALM key, then Kendis key, then the external key from fields. */
	private String resolveItemKey(BacklogItem item) {
		if (item == null) {
			return null;
		}
		if (PropertyValidator.isValid(item.getAlmKey())) {
			return item.getAlmKey();
		}
		if (PropertyValidator.isValid(item.getKendisKey())) {
			return item.getKendisKey();
		}
		if (item.getFields() != null) {
			// externalKey may be any object in the fields map; its toString() form is checked and
			// returned.
			Object externalKey = item.getFields().get("externalKey");
			if (externalKey != null && PropertyValidator.isValid(externalKey.toString())) {
				return externalKey.toString();
			}
		}
		return null;
	}

	/** Bulk-load the actor users referenced by a page of activities and map to participant DTOs. */
	private Map<String, KanbanParticipantDTO> resolveActors(List<KanbanActivity> activities) {
		Map<String, KanbanParticipantDTO> actorMap = new HashMap<>();
		List<String> actorUserIds = new ArrayList<>();
		Set<String> seenActorIds = new HashSet<>();
		// The set removes duplicate ids while the list keeps first-seen order, so each user id is
		// queried once.
		for (KanbanActivity activity : activities) {
			if (PropertyValidator.isValid(activity.getKanbanActorUserId())
					&& seenActorIds.add(activity.getKanbanActorUserId())) {
				actorUserIds.add(activity.getKanbanActorUserId());
			}
		}
		if (PropertyValidator.isValid(actorUserIds)) {
			List<User> users = userRepository.findByIdIn(actorUserIds);
			if (PropertyValidator.isValid(users)) {
				for (User user : users) {
					actorMap.put(user.getId(), KanbanParticipantDTO.fromUser(user));
				}
			}
		}
		return actorMap;
	}
}
