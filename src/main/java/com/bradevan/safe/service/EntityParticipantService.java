/*
 * Declares the operations that list, add, remove, replace and batch-look-up the users attached to
 * an owner, which is identified by an owner type and owner id pair, returning user DTOs or maps of
 * user ids.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.vos.EntityUserDTO;

import java.util.List;
import java.util.Map;

public interface EntityParticipantService {

    List<EntityUserDTO> getParticipants(String ownerType, String ownerId) throws Exception;

    List<EntityUserDTO> addParticipant(String ownerType, String ownerId, String userId) throws Exception;

    List<EntityUserDTO> removeParticipant(String ownerType, String ownerId, String userId) throws Exception;

    void setParticipants(String ownerType, String ownerId, List<String> userIds) throws Exception;

    Map<String, List<String>> getParticipantUserIdsForOwners(String ownerType, List<String> ownerIds) throws Exception;
}
