/*
 * Reads a board's canvas note. More than one note per board makes the lookup throw.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.CanvasNote;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface CanvasNoteRepository extends MongoRepository<CanvasNote, String> {
    CanvasNote findByBoardId(String boardId);
}
