/*
 * Spring Data MongoDB repository for ALM error records, queried and deleted by item or session
 * board.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.Item;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AlmErrorRepository  extends MongoRepository<AlmError, String> {
    public List<AlmError> findByItemId( String itemId);
    public List<AlmError> findByItem( Item item);
    public List<AlmError> findBySessionBoardId( String sessionboardId);
    /**
     * IgnoreCaseContaining matches when the description contains the given text as a substring,
     * whatever its case.
     */
    public List<AlmError> findBySessionBoardIdAndDescriptionIgnoreCaseContaining(String sessionBoardId, String description);
    public void deleteByItemId( String itemId);
    /**
     * Deletes the errors of all listed items in one call.
     */
    public void deleteByItemIdIn( List<String> itemIds);
}
