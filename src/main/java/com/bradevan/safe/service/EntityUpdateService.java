/*
 * Declares the operations that list, create, edit and delete free-text updates attached to an
 * owner type and id, each returned with its contributing users.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.vos.EntityUpdateDTO;

import java.util.List;

public interface EntityUpdateService {

    List<EntityUpdateDTO> getUpdates(String ownerType, String ownerId) throws Exception;

    EntityUpdateDTO saveUpdate(String ownerType, String ownerId, String title, String body, String sourceType,
            List<String> contributorUserIds) throws Exception;

    EntityUpdateDTO updateUpdate(String updateId, String title, String body) throws Exception;

    void deleteUpdate(String updateId) throws Exception;
}
