/*
 * Gives CRUD access to conversation attachments through the methods MongoRepository provides.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ConversationAttachment;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ConversationAttachmentRepository extends MongoRepository<ConversationAttachment, String> {
}
