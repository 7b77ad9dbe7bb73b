/*
 * Manages the groups that boards belong to, with every call scoped to the tenant read from
 * KanbanContextUtil. Listing returns groups in ascending sort order, and the manage view pairs
 * each group with its board count. Saving either updates a group of the current tenant or appends
 * a new group at the end of the order. Deleting first detaches the group's boards, and reordering
 * rewrites sort orders from positions in a list.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.KanbanGroup;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.KanbanGroupRepository;
import com.bradevan.safe.utils.KanbanContextUtil;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.KanbanGroupDTO;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tenant-scoped CRUD and ordering for {@link KanbanGroup} entities.
 */
@Service
public class KanbanGroupServiceImpl implements KanbanGroupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KanbanGroupServiceImpl.class);

    @Autowired
    private KanbanGroupRepository kanbanGroupRepository;

    @Autowired
    private BoardRepository boardRepository;

    @Override
    public List<KanbanGroup> getKanbanGroups() throws Exception {
        String tenant = KanbanContextUtil.getCurrentTenant();
        // The repository sorts ascending on the sort order, so callers and the append logic in
        // saveKanbanGroup see the groups in display order.
        List<KanbanGroup> groups = kanbanGroupRepository.findByTenantOrderByKanbanGroupSortOrderAsc(tenant);
        // A new empty list is returned whenever the validator rejects the result, so callers can
        // iterate without a null check.
        return PropertyValidator.isValid(groups) ? groups : new ArrayList<>();
    }

    @Override
    public List<KanbanGroupDTO> getKanbanGroupsForManage() throws Exception {
        String tenant = KanbanContextUtil.getCurrentTenant();
        List<KanbanGroupDTO> result = new ArrayList<>();
        for (KanbanGroup group : getKanbanGroups()) {
            // One count query runs for each group, filtered by the same tenant, and the long count
            // is narrowed to int for the DTO.
            int count = (int) boardRepository.countByKanbanGroupIdAndTenant(group.getId(), tenant);
            result.add(KanbanGroupDTO.fromEntity(group, count));
        }
        return result;
    }

    @Override
    public KanbanGroup saveKanbanGroup(KanbanGroup kanbanGroup) throws Exception {
        if (kanbanGroup == null) {
            throw new IllegalArgumentException("Kanban group payload is required");
        }

        String tenant = KanbanContextUtil.getCurrentTenant();
        KanbanGroup target;

        // A payload id that passes the validator means an update. The lookup also requires the
        // group to belong to the current tenant, so an id from another tenant fails as not found.
        if (PropertyValidator.isValid(kanbanGroup.getId())) {
            target = kanbanGroupRepository.findByIdAndTenant(kanbanGroup.getId(), tenant);
            if (!PropertyValidator.isValid(target)) {
                throw new IllegalArgumentException("Kanban group not found: " + kanbanGroup.getId());
            }
        } else {
            target = new KanbanGroup();
            // A new group goes after all existing ones: with three groups at orders 0, 1 and 2,
            // size() gives 3.
            target.setKanbanGroupSortOrder(getKanbanGroups().size());
        }

        // These fields are copied exactly as given, so a null name, description or color in the
        // payload replaces the stored value on update.
        target.setKanbanGroupName(kanbanGroup.getKanbanGroupName());
        target.setKanbanGroupDescription(kanbanGroup.getKanbanGroupDescription());
        target.setKanbanGroupColor(kanbanGroup.getKanbanGroupColor());

        // Only updates take the sort order from the payload; a new group keeps the appended
        // position set above.
        if (PropertyValidator.isValid(kanbanGroup.getId())) {
            target.setKanbanGroupSortOrder(kanbanGroup.getKanbanGroupSortOrder());
        }

        return kanbanGroupRepository.save(target);
    }

    @Override
    public int deleteKanbanGroup(String kanbanGroupId) throws Exception {
        if (!PropertyValidator.isValid(kanbanGroupId)) {
            throw new IllegalArgumentException("Kanban group id is required");
        }

        String tenant = KanbanContextUtil.getCurrentTenant();
        KanbanGroup group = kanbanGroupRepository.findByIdAndTenant(kanbanGroupId, tenant);
        if (!PropertyValidator.isValid(group)) {
            throw new IllegalArgumentException("Kanban group not found: " + kanbanGroupId);
        }

        // Each board is detached and saved before the group itself is deleted, and the number of
        // boards is returned: a group with two boards yields 2, and a group with none yields 0.
        List<Board> boards = boardRepository.findByKanbanGroupIdAndTenant(kanbanGroupId, tenant);
        int reassigned = 0;
        if (PropertyValidator.isValid(boards)) {
            for (Board board : boards) {
                board.setKanbanGroupId(null);
                boardRepository.save(board);
                reassigned++;
            }
        }

        kanbanGroupRepository.delete(group);
        LOGGER.info("Deleted Kanban group {} and reassigned {} board(s) to ungrouped", kanbanGroupId, reassigned);
        return reassigned;
    }

    @Override
    public void reorderKanbanGroups(List<String> orderedKanbanGroupIds) throws Exception {
        if (!PropertyValidator.isValid(orderedKanbanGroupIds)) {
            return;
        }

        String tenant = KanbanContextUtil.getCurrentTenant();
        // The list position becomes the sort order. Ids not found for the tenant are skipped but
        // still use up their index, so [a, unknown, c] gives a 0 and c 2. Groups absent from the
        // list keep their old order.
        for (int index = 0; index < orderedKanbanGroupIds.size(); index++) {
            String groupId = orderedKanbanGroupIds.get(index);
            KanbanGroup group = kanbanGroupRepository.findByIdAndTenant(groupId, tenant);
            if (PropertyValidator.isValid(group)) {
                group.setKanbanGroupSortOrder(index);
                kanbanGroupRepository.save(group);
            }
        }
    }
}
