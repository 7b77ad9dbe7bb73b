/*
 * Turns participant add and remove events into activity records on boards. Only events whose owner
 * type is the board type are handled. The added flag chooses between the added and removed event
 * types, and the participant's full name is looked up before the activity service records the
 * entry against the owner id.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.enums.KanbanEventType;
import com.bradevan.safe.events.EntityParticipantChangedEvent;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Listens for entity participant changes and records Kanban activity for Kanban boards.
 */
@Component
public class KanbanParticipantActivityListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(KanbanParticipantActivityListener.class);

    @Autowired
    private KanbanActivityService kanbanActivityService;

    @Autowired
    private UserRepository userRepository;

    @EventListener
    public void onEntityParticipantChanged(EntityParticipantChangedEvent event) {
        // Every failure, including lookup and recording errors, is logged and swallowed, so none
        // reaches the code that published the event.
        try {
            if (event == null || !"KANBAN_BOARD".equals(event.getOwnerType())) {
                return;
            }

            KanbanEventType eventType = event.isAdded()
                    ? KanbanEventType.KANBAN_PARTICIPANT_ADDED
                    : KanbanEventType.KANBAN_PARTICIPANT_REMOVED;

            kanbanActivityService.recordKanbanActivity(
                    event.getOwnerId(),
                    eventType,
                    resolveUserName(event.getUserId()));
        } catch (Exception e) {
            LOGGER.error("Failed to record Kanban participant activity: {}", StringUtils.getTraceString(e));
        }
    }

    private String resolveUserName(String userId) {
        // Returns an empty string when the id fails validation, when no user is found, or when the
        // first match has no valid full name.
        if (!PropertyValidator.isValid(userId)) {
            return "";
        }
        List<User> users = userRepository.findByIdIn(Collections.singletonList(userId));
        if (PropertyValidator.isValid(users) && PropertyValidator.isValid(users.get(0).getFullName())) {
            return users.get(0).getFullName();
        }
        return "";
    }
}
