/*
 * Builds the grouped list of Kanban boards for one workspace and assigns boards to groups.
 * getKanbanBoardsView filters boards by view type, archive flag and optional level, all within the
 * current tenant. It fetches participant ids for every board in one call and users in one query,
 * then sorts the board rows into per-group lists or an ungrouped list. Group summaries follow the
 * order of kanbanGroupService and include only groups that have boards in this view.
 * setKanbanBoardGroup loads the board in the current tenant and throws IllegalArgumentException
 * when the id is missing or no board matches.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.KanbanGroup;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KanbanContextUtil;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.KanbanBoardListItemDTO;
import com.bradevan.safe.vos.KanbanBoardsViewDTO;
import com.bradevan.safe.vos.KanbanGroupDTO;
import com.bradevan.safe.vos.KanbanParticipantDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KanbanBoardCollaborationServiceImpl implements KanbanBoardCollaborationService {
	private static final Logger LOGGER = LoggerFactory.getLogger(KanbanBoardCollaborationServiceImpl.class);

	/**
	 * Owner type under which board participants are looked up in the participant service.
	 */
	public static final String OWNER_TYPE_KANBAN_BOARD = "KANBAN_BOARD";

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private BoardRepository boardRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private KanbanGroupService kanbanGroupService;

	@Autowired
	private EntityParticipantService entityParticipantService;

	@Override
	public KanbanBoardsViewDTO getKanbanBoardsView(String releaseTrainId, String viewType, boolean isArchive,
			Integer level) throws Exception {
		KanbanBoardsViewDTO view = new KanbanBoardsViewDTO();
		String tenant = KanbanContextUtil.getCurrentTenant();

		WorkSpace workSpace = workSpaceRepository.findByIdAndTenant(releaseTrainId, tenant);
		if (!PropertyValidator.isValid(workSpace)) {
			return view;
		}
		// Archived boards are selected with rowStatus 1 and active ones with rowStatus 0.
		int rowStatus = isArchive ? 1 : 0;
		List<Board> boards = boardRepository.findByWorkSpaceAndViewTypeAndRowStatusAndTenant(workSpace, viewType, rowStatus, tenant);
		if (!PropertyValidator.isValid(boards)) {
			return view;
		}

		// The level filter runs in memory. When a level is given, boards with a null level are
		// dropped, and the Integer values are compared with equals, not by reference.
		if (level != null) {
			List<Board> filtered = new ArrayList<>();
			for (Board board : boards) {
				if (board.getLevel() != null && board.getLevel().equals(level)) {
					filtered.add(board);
				}
			}
			boards = filtered;
		}

		List<String> boardIds = new ArrayList<>();
		for (Board board : boards) {
			boardIds.add(board.getId());
		}
		Map<String, List<String>> participantsByBoard = entityParticipantService
				.getParticipantUserIdsForOwners(OWNER_TYPE_KANBAN_BOARD, boardIds);

		Map<String, KanbanParticipantDTO> userMap = resolveUsersForBoards(participantsByBoard);

		// The LinkedHashMap orders group keys by where each group's first board appears in the
		// repository's list.
		Map<String, List<KanbanBoardListItemDTO>> boardsByGroup = new LinkedHashMap<>();
		List<KanbanBoardListItemDTO> ungrouped = new ArrayList<>();
		Map<String, Integer> groupBoardCounts = new HashMap<>();

		for (Board board : boards) {
			KanbanBoardListItemDTO row = toListItem(board, participantsByBoard.get(board.getId()), userMap);
			String groupId = board.getKanbanGroupId();
			if (PropertyValidator.isValid(groupId)) {
				if (!boardsByGroup.containsKey(groupId)) {
					boardsByGroup.put(groupId, new ArrayList<>());
				}
				boardsByGroup.get(groupId).add(row);
				groupBoardCounts.put(groupId, groupBoardCounts.getOrDefault(groupId, 0) + 1);
			} else {
				ungrouped.add(row);
			}
		}

		List<KanbanGroupDTO> groupDtos = new ArrayList<>();
		// A group id found on boards but not returned by getKanbanGroups still has rows in
		// boardsByGroup, but it gets no group summary.
		for (KanbanGroup group : kanbanGroupService.getKanbanGroups()) {
			if (groupBoardCounts.containsKey(group.getId())) {
				groupDtos.add(KanbanGroupDTO.fromEntity(group, groupBoardCounts.get(group.getId())));
			}
		}

		view.setKanbanGroups(groupDtos);
		view.setKanbanBoardsByGroup(boardsByGroup);
		view.setKanbanUngroupedBoards(ungrouped);
		return view;
	}

	@Override
	public void setKanbanBoardGroup(String kanbanBoardId, String kanbanGroupId) throws Exception {
		Board board = loadBoard(kanbanBoardId);
		// An invalid group id clears the assignment and stores null.
		board.setKanbanGroupId(PropertyValidator.isValid(kanbanGroupId) ? kanbanGroupId : null);
		boardRepository.save(board);
	}

	private Board loadBoard(String kanbanBoardId) {
		if (!PropertyValidator.isValid(kanbanBoardId)) {
			throw new IllegalArgumentException("Kanban board id is required");
		}
		String tenant = KanbanContextUtil.getCurrentTenant();
		Board board = boardRepository.findByIdAndTenant(kanbanBoardId, tenant);
		if (!PropertyValidator.isValid(board)) {
			throw new IllegalArgumentException("Kanban board not found: " + kanbanBoardId);
		}
		return board;
	}

	private KanbanBoardListItemDTO toListItem(Board board, List<String> participantUserIds,
			Map<String, KanbanParticipantDTO> userMap) {
		KanbanBoardListItemDTO row = new KanbanBoardListItemDTO();
		row.setId(board.getId());
		row.setKanbanBoardKey(board.getKey());
		row.setKanbanBoardName(board.getName());
		row.setKanbanGroupId(board.getKanbanGroupId());
		// Shows the newest of the three dates. Example: last activity null, updated 10:00, created
		// 09:00 gives 10:00.
		row.setKanbanLastActivityOn(
				latest(board.getKanbanLastActivityOn(), board.getUpdatedOn(), board.getCreatedOn()));
		row.setKanbanParticipants(orderedParticipants(participantUserIds, userMap));
		return row;
	}

	/**
	 * Null dates are skipped, and the result is null when every date is null. On a tie the first
	 * date is kept because after() is strict.
	 */
	private Date latest(Date... dates) {
		Date latest = null;
		for (Date date : dates) {
			if (date != null && (latest == null || date.after(latest))) {
				latest = date;
			}
		}
		return latest;
	}

	private Map<String, KanbanParticipantDTO> resolveUsersForBoards(
			Map<String, List<String>> participantsByBoard) {
		// Merges participant ids from all boards without duplicates, so each user is fetched once.
		List<String> allUserIds = new ArrayList<>();
		Set<String> seenUserIds = new HashSet<>();
		if (PropertyValidator.isValid(participantsByBoard)) {
			for (List<String> ids : participantsByBoard.values()) {
				if (PropertyValidator.isValid(ids)) {
					for (String userId : ids) {
						if (PropertyValidator.isValid(userId) && seenUserIds.add(userId)) {
							allUserIds.add(userId);
						}
					}
				}
			}
		}
		Map<String, KanbanParticipantDTO> userMap = new HashMap<>();
		if (PropertyValidator.isValid(allUserIds)) {
			List<User> users = userRepository.findByIdIn(allUserIds);
			if (PropertyValidator.isValid(users)) {
				for (User user : users) {
					userMap.put(user.getId(), KanbanParticipantDTO.fromUser(user));
				}
			}
		}
		return userMap;
	}

	/**
	 * Keeps the order of ids from the participant service and drops ids whose user was not found.
	 */
	private List<KanbanParticipantDTO> orderedParticipants(List<String> userIds,
			Map<String, KanbanParticipantDTO> userMap) {
		List<KanbanParticipantDTO> participants = new ArrayList<>();
		if (PropertyValidator.isValid(userIds)) {
			for (String userId : userIds) {
				KanbanParticipantDTO dto = userMap.get(userId);
				if (dto != null) {
					participants.add(dto);
				}
			}
		}
		return participants;
	}
}
