/*
 * Contract for roadmap sections: listing them by roadmap id, adding, updating from a DTO,
 * reordering, deleting with an optional target section, and making sure a roadmap has a default
 * section.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.api.dto.RoadmapSectionDTO;
import com.bradevan.safe.api.dto.SequenceManagerDTO;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;

import java.util.List;

public interface RoadmapSectionService {

    List<RoadmapSection> getRoadmapSections(String roadmapId);

    RoadmapSection addRoadmapSection(RoadmapSection roadmapSection);

    RoadmapSection updateRoadmapSection(RoadmapSectionDTO roadmapSectionDto);

    void deleteRoadmapSection(String roadmapSectionId, String targetSectionId);

    RoadmapSection updateRoadmapSectionSequence(SequenceManagerDTO sequenceManagerDTO);

    Object addRoadmapSectionAtLast(RoadmapSection roadmapSection);

    void createDefaultSection(String roadmapId);

    boolean isDefaultSectionExist(String roadmapId);
}
