/*
 * Tracks users' board locations in MongoDB.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.UserBoardLocation;

import java.util.LinkedList;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface UserBoardLocationRepository extends MongoRepository<UserBoardLocation, String>
{
    UserBoardLocation findByUserId(String user);

    /**
     * Returns entries with the given active flag, least recently updated first, as a LinkedList.
     */
    LinkedList<UserBoardLocation> findByActiveOrderByUpdatedOnAsc(boolean active);

    List<UserBoardLocation> findByActiveAndLocation(boolean active, String location);
}
