/*
 * Spring Data MongoDB repository offering only the inherited CRUD operations for Notification
 * documents.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Notification;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface NotificationRepository extends MongoRepository<Notification, String> {
}
