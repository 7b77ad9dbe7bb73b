/*
 * Stores and orders the sections of a roadmap through RoadmapSectionRepository, throwing
 * KendisException whenever a referenced section cannot be found. Order rests on a double sequence
 * value: a section added at the end goes one above the current highest, a moved section gets a
 * value that SequenceUtils computes from its neighbours, and the default section is created at
 * 0.0. Deleting only archives a section, after any target section has been checked, and then hands
 * the section's item relations to RTItemOperationsService to be moved or removed.
 * createDefaultSection calls isDefaultSectionExist first, so calling it again once a default
 * section exists adds nothing.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.api.dto.RoadmapSectionDTO;
import com.bradevan.safe.api.dto.SequenceManagerDTO;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.RoadmapSectionRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.SequenceUtils;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("roadmapSectionService")
public class RoadmapSectionServiceImpl implements RoadmapSectionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RoadmapSectionServiceImpl.class);

    private final BoardRepository boardRepository;
    private RoadmapSectionRepository roadmapSectionRepository;
    private RTItemOperationsService rtItemOperationsService;

    /**
     * Spring supplies all three collaborators through this constructor, and nothing else in the
     * class assigns the fields.
     */
    @Autowired
    public RoadmapSectionServiceImpl(
            RoadmapSectionRepository roadmapSectionRepository,
            RTItemOperationsService rtItemOperationsService,
            BoardRepository boardRepository) {
        this.roadmapSectionRepository = roadmapSectionRepository;
        this.rtItemOperationsService = rtItemOperationsService;
        this.boardRepository = boardRepository;
    }

    @Override
    public List<RoadmapSection> getRoadmapSections(String roadmapId) {
        return roadmapSectionRepository.findByParentRoadmapId(roadmapId);
    }

    @Override
    public RoadmapSection addRoadmapSection(@NotNull RoadmapSection roadmapSection) {
        return roadmapSectionRepository.save(roadmapSection);
    }

    @Override
    public RoadmapSection updateRoadmapSection(RoadmapSectionDTO roadmapSectionDto) {
        // The stored entity is loaded and passed to the DTO's updateEntity, and that result is
        // saved; an unknown id throws here before anything is written.
        RoadmapSection latestRoadmapSection = roadmapSectionRepository.findById(roadmapSectionDto.getId());
        if (latestRoadmapSection == null)
            throw new KendisException("Roadmap section not found");
        return roadmapSectionRepository.save(roadmapSectionDto.updateEntity(latestRoadmapSection));
    }

    @Override
    public void deleteRoadmapSection(String roadmapSectionId, String targetSectionId) {
        // The section and any target are both checked before the first write, so a bad target
        // leaves the section unarchived.
        RoadmapSection roadmapSection = roadmapSectionRepository.findById(roadmapSectionId);
        if (roadmapSection == null)
            throw new KendisException("Roadmap section not found");

        // A null or empty target means relations are removed; a non-empty target must differ from
        // the section and be an existing, non-archived section.
        if (targetSectionId != null && !targetSectionId.isEmpty()) {
            if (targetSectionId.equals(roadmapSectionId))
                throw new KendisException("Target section cannot be the same as the section being deleted");

            RoadmapSection target = roadmapSectionRepository.findById(targetSectionId);
            if (target == null || target.isArchive())
                throw new KendisException("Target section not found");
        }

        // Archive the section
        roadmapSection.setArchive(true);
        // Archiving is a save with the flag set, so the section's row remains; it is written
        // before the relation update below.
        roadmapSectionRepository.save(roadmapSection);

        // Reassign or remove the section's item relations
        if (targetSectionId != null && !targetSectionId.isEmpty()) {
            // Relations of the archived section are handed over to the target section.
            rtItemOperationsService.reassignSectionRelation(roadmapSectionId, targetSectionId);
        } else {
            // With no target, the archived section's relations are dropped.
            rtItemOperationsService.removeSectionRelation(roadmapSectionId);
        }
    }

    @Override
    public RoadmapSection updateRoadmapSectionSequence(SequenceManagerDTO sequenceManagerDTO) {
        // At least one neighbour id must be valid; with neither, the request fails before the
        // moved section is even looked up.
        if (!PropertyValidator.isValid(sequenceManagerDTO.getNextObjectId())
                && !PropertyValidator.isValid(sequenceManagerDTO.getPrevObjectId()))
            throw new KendisException("Invalid sequence manager object");

        RoadmapSection roadmapSectionReordered = roadmapSectionRepository
                .findById(sequenceManagerDTO.getModifiedObjectId());
        if (roadmapSectionReordered == null)
            throw new KendisException("Roadmap section not found");

        // Three cases by which neighbours are given: both, only the previous one (nothing after
        // it), or only the next one (nothing before it); SequenceUtils receives null for the
        // missing side.
        if (PropertyValidator.isValid(sequenceManagerDTO.getPrevObjectId())
                && PropertyValidator.isValid(sequenceManagerDTO.getNextObjectId())) {
            RoadmapSection prevRoadmapSection = roadmapSectionRepository
                    .findById(sequenceManagerDTO.getPrevObjectId());
            RoadmapSection nextRoadmapSection = roadmapSectionRepository
                    .findById(sequenceManagerDTO.getNextObjectId());
            if (prevRoadmapSection == null || nextRoadmapSection == null)
                throw new KendisException("Roadmap section not found");
            roadmapSectionReordered.setSequence(SequenceUtils.generateSequenceOnReorder(prevRoadmapSection.getSequence(),
                    nextRoadmapSection.getSequence()));
        } else if (PropertyValidator.isValid(sequenceManagerDTO.getPrevObjectId())) {
            RoadmapSection prevRoadmapSection = roadmapSectionRepository
                    .findById(sequenceManagerDTO.getPrevObjectId());
            if (prevRoadmapSection == null)
                throw new KendisException("Roadmap section not found");
            roadmapSectionReordered
                    .setSequence(SequenceUtils.generateSequenceOnReorder(prevRoadmapSection.getSequence(), null));
        } else if (PropertyValidator.isValid(sequenceManagerDTO.getNextObjectId())) {
            RoadmapSection nextRoadmapSection = roadmapSectionRepository
                    .findById(sequenceManagerDTO.getNextObjectId());
            if (nextRoadmapSection == null)
                throw new KendisException("Roadmap section not found");
            roadmapSectionReordered
                    .setSequence(SequenceUtils.generateSequenceOnReorder(null, nextRoadmapSection.getSequence()));
        }
        // Only the moved section is saved; its neighbours keep their sequences.
        roadmapSectionRepository.save(roadmapSectionReordered);
        return roadmapSectionReordered;
    }

    @Override
    public Object addRoadmapSectionAtLast(RoadmapSection roadmapSection) {
        RoadmapSection lastRoadmapSection = roadmapSectionRepository
                .findFirstByParentRoadmapIdOrderBySequenceDesc(roadmapSection.getParentRoadmapId());
        if (lastRoadmapSection == null) {
            // The first added section of a roadmap starts at 1.0, above the default section's 0.0.
            roadmapSection.setSequence(1.0);
        } else {
            // Example: if the highest existing sequence is 3.5, the new section gets 4.5, so a
            // fractional value left by a reorder never blocks appending.
            roadmapSection.setSequence(lastRoadmapSection.getSequence() + 1.0);
        }
        return roadmapSectionRepository.save(roadmapSection);
    }

    @Override
    public void createDefaultSection(String roadmapId) {
        // Creating default section for roadmap
        if (isDefaultSectionExist(roadmapId)) {
            return;
        }
        // Fallback name, replaced by the board's filter criteria name when the board, its filter
        // criteria and that name all pass PropertyValidator.
        String defaultSectionName = "Planned Items";
        // Check if the roadmap has a filter criteria and if it has a name
        Board roadmapBoard = boardRepository.findByIdOrKey(roadmapId, true);
        if (PropertyValidator.isValid(roadmapBoard)
                && PropertyValidator.isValid(roadmapBoard.getFilterCriteria())
                && PropertyValidator.isValid(roadmapBoard.getFilterCriteria().getName())) {
            defaultSectionName = roadmapBoard.getFilterCriteria().getName();
        }
        RoadmapSection defaultSection = new RoadmapSection();
        defaultSection.setParentRoadmapId(roadmapId);
        defaultSection.setName(defaultSectionName);
        defaultSection.setColor("#3DC198");
        // Sequence 0.0 keeps the default section below sections appended at the end, which start
        // at 1.0.
        defaultSection.setSequence(0.0);
        defaultSection.setDefaultSection(true);
        roadmapSectionRepository.save(defaultSection);
    }

    @Override
    public boolean isDefaultSectionExist(String roadmapId) {
        // True when the default-section query returns a result that PropertyValidator accepts.
        return PropertyValidator
                .isValid(roadmapSectionRepository.findByParentRoadmapIdAndIsDefaultSectionTrue(roadmapId));
    }

}
