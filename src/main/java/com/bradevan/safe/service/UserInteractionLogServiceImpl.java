/*
 * Turns a UserInteractionLogDto sent by a client into a UserInteractionLog and saves it through
 * the injected repository. The authenticated user's name replaces the client's user when one is
 * present, a timestamp that is missing or cannot be parsed becomes the current time, and an event
 * key is taken from dataEvent. Any failure is logged and ends in a null return, not an exception.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.UserInteractionLogDto;
import com.bradevan.safe.persistence.entity.UserInteractionLog;
import com.bradevan.safe.persistence.repository.UserInteractionLogRepository;
import com.bradevan.safe.utils.UserContextUtil;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserInteractionLogServiceImpl implements UserInteractionLogService {

    private static final Logger logger = LoggerFactory.getLogger(UserInteractionLogServiceImpl.class);

    /**
     * Spring injects this field; saveLog is its only user.
     */
    @Autowired
    private UserInteractionLogRepository userInteractionLogRepository;

    @Override
    public UserInteractionLog saveLog(UserInteractionLogDto logDto) throws Exception {
        // The outer catch takes every exception, including repository failures and a null logDto,
        // so callers get null and never the declared exception.
        try {
            UserInteractionLog log = new UserInteractionLog();
            
            log.setActionType(logDto.getActionType());

            // Prefer authenticated user from the user context when available
            String resolvedUser = logDto.getUser();
            // Errors while reading the context are logged and keep the DTO's user; a context with
            // no logged-in user or no user name also keeps it.
            try {
                if (UserContextUtil.getUserContext() != null
                        && UserContextUtil.getUserContext().getLoggedInUser() != null
                        && UserContextUtil.getUserContext().getLoggedInUser().getUserName() != null) {
                    resolvedUser = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
                }
            } catch (Exception ex) {
                // In case context cannot be resolved, fall back to client-provided value
                logger.warn("Could not resolve authenticated user for interaction log, using client value", ex);
            }
            log.setUser(resolvedUser);
            log.setAttribute(logDto.getAttribute());
            log.setPage(logDto.getPage());
            log.setDetails(logDto.getDetails());
            
            // Parse ISO 8601 timestamp, falling back to the current time
            if (logDto.getTimestamp() != null) {
                try {
                    Instant instant = Instant.parse(logDto.getTimestamp());
                    log.setTimestamp(Date.from(instant));
                } catch (DateTimeParseException e) {
                    logger.warn("Could not parse timestamp: {}, using current time", logDto.getTimestamp());
                    log.setTimestamp(new Date());
                }
            } else {
                log.setTimestamp(new Date());
            }
            
            // Set eventKey from dataEvent if it exists
            Object rawEvent = logDto.getDataEvent();
            String eventKey = null;
            // dataEvent may be a Map, whose event entry is turned into text with toString, or a
            // String used as is. Any other type, or a map with no event entry, leaves eventKey
            // null and the log's event key unset. Example: a map holding event 42 gives the key
            // "42".
            if (rawEvent != null) {
                if (rawEvent instanceof Map) {
                    Map<?, ?> eventMap = (Map<?, ?>) rawEvent;
                    Object val = eventMap.get("event");
                    if (val != null) {
                        eventKey = val.toString();
                    }
                } else if (rawEvent instanceof String) {
                    eventKey = (String) rawEvent;
                }
            }

            if (eventKey != null) {
                log.setEventKey(eventKey);
            }

            return userInteractionLogRepository.save(log);
        } catch (Exception e) {
            logger.error("Error saving log dto", e);
        }
        return null;
    }

}
