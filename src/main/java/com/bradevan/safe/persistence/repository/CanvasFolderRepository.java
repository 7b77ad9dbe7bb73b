/*
 * Lists canvas folders shared with given users.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.CanvasFolder;
import com.bradevan.safe.persistence.entity.User;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CanvasFolderRepository extends MongoRepository<CanvasFolder, String> {
    /**
     * CollaboratorsUser resolves to the user property inside each collaborators entry. A folder
     * matches if any entry names one of the given users.
     */
    List<CanvasFolder> findByCollaboratorsUserIn(List<User> loggedInUser);
}
