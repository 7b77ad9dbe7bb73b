/*
 * Derived MongoDB queries over roadmap sections grouped under a parent roadmap; the list finders
 * project down to layout fields such as sequence, name, color and parent links.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface RoadmapSectionRepository extends MongoRepository<RoadmapSection, String> {

    /**
     * Includes isDefaultSection, which the findAllByIdIn projection leaves out, so sections from
     * that method do not carry the stored flag.
     */
    @Query(fields = "{ 'id' : 1, 'sequence': 1, 'name': 1, 'parentRoadmapId': 1, color: 1, isDefaultSection: 1, parentSectionId: 1}")
    public List<RoadmapSection> findByParentRoadmapId(String parentRoadmapId);

    @Query(fields = "{ 'id' : 1, 'sequence': 1, 'name': 1, 'parentRoadmapId': 1, color: 1, parentSectionId: 1}")
    public List<RoadmapSection> findAllByIdIn(List<String> idList);

    public RoadmapSection findById(String id);

    /**
     * Sorts a roadmap's sections by sequence in descending order and takes the first; with
     * sequences 1, 2 and 5 it returns the section at 5, and null when the roadmap has no sections.
     */
    public RoadmapSection findFirstByParentRoadmapIdOrderBySequenceDesc(String parentId);

    public RoadmapSection findByParentRoadmapIdAndIsDefaultSectionTrue(String id);

}
