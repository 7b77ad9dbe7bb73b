/*
 * Contract for managing a workspace's roadmap sections: listing them by workspace id, adding one
 * or appending it last, updating from a DTO, deleting by id, and reordering through a sequence
 * DTO. It also creates a default section and checks whether one exists.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.api.dto.RoadmapSectionDTO;
import com.bradevan.safe.api.dto.SequenceManagerDTO;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;

import java.util.List;

public interface RoadmapSectionService {
    List<RoadmapSection> getRoadmapSections(String workspaceId);
    RoadmapSection addRoadmapSection(RoadmapSection newRoadmapSection);
	RoadmapSection updateRoadmapSection(RoadmapSectionDTO roadmapSectionDTO);
	void deleteRoadmapSection(String sectionId);
	RoadmapSection updateRoadmapSectionSequence(SequenceManagerDTO sequenceManagerDTO);
	Object addRoadmapSectionAtLast(RoadmapSection section);
	void createDefaultSection(String workSpaceId); 
    public  boolean isDefaultSectionExist(String workSpaceId);
}
