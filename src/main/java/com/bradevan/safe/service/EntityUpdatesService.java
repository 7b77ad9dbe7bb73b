/*
 * Declares the operations that look up status updates by entity id or theme ids, create and edit
 * them from a request, and delete them by id.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.EntityUpdatesRequest;
import com.bradevan.safe.persistence.entity.EntityUpdates;

import java.util.List;

public interface EntityUpdatesService {

    List<EntityUpdates> findById(String id) throws Exception;

    EntityUpdates create(EntityUpdatesRequest entityUpdatesRequest) throws Exception;

    EntityUpdates edit(EntityUpdatesRequest entityUpdatesRequest) throws Exception;

    void deleteById(String id) throws Exception;

    List<EntityUpdates> findByThemeIds(List<String> themeIds) throws Exception;
}
