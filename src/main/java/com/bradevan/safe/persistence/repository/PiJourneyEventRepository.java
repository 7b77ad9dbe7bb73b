/*
 * Spring Data MongoDB repository for PiJourneyEvent documents.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PiJourneyEvent;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PiJourneyEventRepository  extends MongoRepository<PiJourneyEvent, String> {

    /**
     * Returns every event whose piJourneyId and category both equal the arguments, or an empty
     * list when none match.
     */
    List<PiJourneyEvent> findByPiJourneyIdAndCategory(String piJourneyId, String category);

}
