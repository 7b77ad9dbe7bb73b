/*
 * Fetches the roadmap items of one roadmap, either all of them or in level order, by parent items,
 * as roots, or by PI ids.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.roadmap.Roadmap;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapItem;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface RoadmapItemRepository extends MongoRepository<RoadmapItem, String> {

    List<RoadmapItem> findByRoadmap(Roadmap roadmap);
    List<RoadmapItem> findByRoadmapOrderByLevel(Roadmap roadmap);
    List<RoadmapItem> findByRoadmapAndParentIn(Roadmap roadmap, List<RoadmapItem> parents);
    /**
     * Items with no parent are the roots of the roadmap's item tree.
     */
    List<RoadmapItem> findByRoadmapAndParentIsNull(Roadmap roadmap);
    List<RoadmapItem> findByParentId(String id);
    List<RoadmapItem> findByRoadmapAndPiIdIn(Roadmap roadmap, ArrayList<String> piIds);

}
