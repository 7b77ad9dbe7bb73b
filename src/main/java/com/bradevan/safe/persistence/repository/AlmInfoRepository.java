/*
 * Spring Data MongoDB repository for ALM info records, queried by item or session board.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AlmInfo;
import com.bradevan.safe.persistence.entity.Item;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AlmInfoRepository  extends MongoRepository<AlmInfo, String> {
    public List<AlmInfo> findByItemId( String itemId);
    public List<AlmInfo> findByItem( Item item);
    public List<AlmInfo> findBySessionBoardId( String sessionboardId);
    /**
     * Removes every info record of the item.
     */
    public void deleteByItemId( String itemId);
    /**
     * Case-insensitive substring match on the description, limited to one session board.
     */
    public List<AlmInfo> findBySessionBoardIdAndDescriptionIgnoreCaseContaining(String sessionBoardId,
                                                                                       String description);
}
