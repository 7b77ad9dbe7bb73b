/*
 * Loads roadmap sections by parent roadmap or id, the section with the highest sequence under a
 * parent, and the parent's default section.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface RoadmapSectionRepository extends MongoRepository<RoadmapSection, String> {

    @Query(fields = "{ 'id' : 1, 'sequence': 1, 'name': 1, 'parentRoadmapId': 1,color: 1, " +
            "isDefaultSection: 1}")
    List<RoadmapSection> findByParentRoadmapId(String parentRoadmapId);

    @Query(fields = "{ 'id' : 1, 'sequence': 1, 'name': 1, 'parentRoadmapId': 1,color: 1}")
    List<RoadmapSection> findAllByIdIn(List<String> piSectionIds);

    RoadmapSection findById(String id);

    /**
     * Sorts by sequence descending and keeps the first, giving the section with the largest
     * sequence, or null when the roadmap has none.
     */
    RoadmapSection findFirstByParentRoadmapIdOrderBySequenceDesc(String parent);

    RoadmapSection findByParentRoadmapIdAndIsDefaultSectionTrue(String parentRoadmapId);
}
