/*
 * Counts, lists and deletes conversations keyed by a risk id or by an entity type and entity id
 * pair, optionally narrowed by conversation type.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.User;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ConversationRepository extends MongoRepository<Conversation, String> {

    Integer countByRiskId(String riskId);

    /**
     * Counts the same documents as countByRiskId, because All adds no condition.
     */
    Integer countAllByRiskId(String riskId);

    List<Conversation> findAllByRiskId(String riskId);

    /**
     * Derived delete: removes every conversation with that risk id and returns the removed
     * documents.
     */
    List<Conversation> deleteByRiskId(String riskId);

    /**
     * Same as deleteByRiskId, but for any risk id in the list.
     */
    List<Conversation> deleteByRiskIdIn(List<String> riskId);

    List<Conversation> findAllByIdIn(List<String> commitedConversationIds);

    List<Conversation> findByEntityTypeAndEntityId(String entityType, String entityId);

    Long countByEntityTypeAndEntityId(String entityType, String entityId);

    /**
     * The third argument binds to conversationType whatever its parameter name.
     */
    List<Conversation> findByEntityTypeAndEntityIdAndConversationType(String entityType, String entityId, String iterationLog);

    Long countByEntityTypeAndEntityIdAndConversationType(String entityType, String entityId, String iterationLog);

    List<Conversation> findByEntityTypeAndEntityIdIn(String entityType, List<String> entityIds);

    Long countByEntityTypeAndEntityIdIn(String entityType, List<String> entityIds);

    /**
     * Single result over five equality tests. More than one match makes Spring Data throw.
     */
    Conversation findByUserAndTextAndConversationTypeAndEntityTypeAndEntityId(User user, String text, String conversationType, String entityType, String entityId);
}
