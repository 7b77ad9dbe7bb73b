/*
 * Spring Data MongoDB repository for Conversation documents, queried by risk id or by an entity
 * type plus one or many entity ids, with matching count and delete methods.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.User;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ConversationRepository extends MongoRepository<Conversation, String>{

    public Integer countByRiskId(String riskId);

    public Integer countAllByRiskId(String riskId);

    public List<Conversation> findAllByRiskId(String riskId);

    /**
     * A derived delete that returns the removed documents as a list, so the caller sees what was
     * deleted; an id with no conversations gives an empty list.
     */
    public List<Conversation> deleteByRiskId(String riskId);

    public List<Conversation> deleteByRiskIdIn(List<String> riskId);

    public List<Conversation> findAllByIdIn(List<String> ids);
    
    public List<Conversation> findByEntityTypeAndEntityId(String entityType, String entityId);

    public Long countByEntityTypeAndEntityId(String entityType, String entityId);
    
    public List<Conversation> findByEntityTypeAndEntityIdAndConversationType(String entityType, String entityId, String conversationType);

    public Long countByEntityTypeAndEntityIdAndConversationType(String entityType, String entityId, String conversationType);

    public List<Conversation> findByEntityTypeAndEntityIdIn(String entityType, List<String> entityId);

    public Long countByEntityTypeAndEntityIdIn(String entityType, List<String> entityId);

    /**
     * Positional query: ?0 binds entityType and ?1 the id list. $ne also keeps documents that have
     * no conversationType field, and the Sort argument orders the results.
     */
    @Query("{ 'entityType': ?0, 'entityId': { $in: ?1 }, 'conversationType': { $ne: 'Emoji' } }")
    public List<Conversation> findByEntityTypeAndEntityIdInExcludingEmoji(
        String entityType, List<String> entityIds, Sort sort);

    public Conversation findByUserAndTextAndConversationTypeAndEntityTypeAndEntityId(User user, String text, String type, String entityType, String entityId);
}
