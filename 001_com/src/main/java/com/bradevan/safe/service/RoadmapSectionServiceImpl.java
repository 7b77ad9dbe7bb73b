/*
 * Manages the sections of a roadmap, which are stored through RoadmapSectionRepository and ordered
 * by a double sequence value. New sections either keep the sequence the caller set or are appended
 * one step past the current highest. Reorders take a new sequence from the neighbouring sections
 * through SequenceUtils. Deletion only archives a section, then asks RTItemOperationsService to
 * drop the item links to it. createDefaultSection adds a default section only when none exists,
 * with sequence 0.0 and a name taken from the roadmap board's filter criteria when one is set.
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

	@Autowired
	public RoadmapSectionServiceImpl(RoadmapSectionRepository roadmapSectionRepository, RTItemOperationsService rtItemOperationsService, BoardRepository boardRepository) {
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
		// Loads the stored entity first so that the DTO's updateEntity applies changes onto the
		// current persisted state; an unknown id throws before anything is saved.
		RoadmapSection latestRoadmapSection = roadmapSectionRepository.findById(roadmapSectionDto.getId());
		if(latestRoadmapSection == null) {
			throw new KendisException("Roadmap section not found");
		}
		return roadmapSectionRepository.save(roadmapSectionDto.updateEntity(latestRoadmapSection));
	}

	@Override
	public void deleteRoadmapSection(String roadmapSectionId) {
		RoadmapSection roadmapSection = roadmapSectionRepository.findById(roadmapSectionId);
		if(roadmapSection == null) {
			throw new KendisException("Roadmap section not found");
		}
		// Soft delete: the section record remains, flagged as archived, and is saved before any
		// relations are touched.
		roadmapSection.setArchive(true);
		roadmapSectionRepository.save(roadmapSection);

		// Runs only after the archive save has returned; items pointing at this section are
		// unlinked by the section id.
		rtItemOperationsService.removeSectionRelation(roadmapSectionId);
	}

	@Override
	public RoadmapSection updateRoadmapSectionSequence(SequenceManagerDTO sequenceManagerDTO) {
		// With neither neighbour id there is no position to place the section, so the request is
		// rejected; this also guarantees that one of the three branches below runs.
		if(!(PropertyValidator.isValid(sequenceManagerDTO.getNextObjectId()) || PropertyValidator.isValid(sequenceManagerDTO.getPrevObjectId()))) {
			throw new KendisException("Invalid sequence manager object");
		}

		RoadmapSection roadmapSectionReordered = roadmapSectionRepository.findById(sequenceManagerDTO.getModifiedObjectId());
		if(roadmapSectionReordered == null) {
			throw new KendisException("Roadmap section not found");
		}

		// Both neighbours given: both must exist, and their sequences together decide the new
		// value; in the single-neighbour branches below, the absent side is passed to
		// SequenceUtils as null.
		if(PropertyValidator.isValid(sequenceManagerDTO.getPrevObjectId()) && PropertyValidator.isValid(sequenceManagerDTO.getNextObjectId())) {
			RoadmapSection prevRoadmapSection = roadmapSectionRepository.findById(sequenceManagerDTO.getPrevObjectId());
			RoadmapSection nextRoadmapSection = roadmapSectionRepository.findById(sequenceManagerDTO.getNextObjectId());
			if (prevRoadmapSection == null || nextRoadmapSection == null) {
				throw new KendisException("Roadmap section not found");
			}

			roadmapSectionReordered.setSequence(SequenceUtils.generateSequenceOnReorder(prevRoadmapSection.getSequence(), nextRoadmapSection.getSequence()));
		} else if(PropertyValidator.isValid(sequenceManagerDTO.getPrevObjectId())) {
			RoadmapSection prevRoadmapSection = roadmapSectionRepository.findById(sequenceManagerDTO.getPrevObjectId());
			if (prevRoadmapSection == null) {
				throw new KendisException("Roadmap section not found");
			}
			roadmapSectionReordered.setSequence(SequenceUtils.generateSequenceOnReorder(prevRoadmapSection.getSequence(), null));
		} else if(PropertyValidator.isValid(sequenceManagerDTO.getNextObjectId())) {
			RoadmapSection nextRoadmapSection = roadmapSectionRepository.findById(sequenceManagerDTO.getNextObjectId());
			if (nextRoadmapSection == null) {
				throw new KendisException("Roadmap section not found");
			}
			roadmapSectionReordered.setSequence(SequenceUtils.generateSequenceOnReorder(null, nextRoadmapSection.getSequence()));
		}

		// The same instance that was saved is returned, carrying its new sequence.
		roadmapSectionRepository.save(roadmapSectionReordered);
		return roadmapSectionReordered;
	}

	@Override
	public Object addRoadmapSectionAtLast(RoadmapSection roadmapSection) {
		// The highest sequence in the same roadmap decides the position: with a last sequence of
		// 3.0 the new section gets 4.0, and with no sections at all it gets 1.0.
		RoadmapSection lastRoadmapSection = roadmapSectionRepository.findFirstByParentRoadmapIdOrderBySequenceDesc(roadmapSection.getParentRoadmapId());
		if(lastRoadmapSection == null) {
			roadmapSection.setSequence(1.0);
		} else {
			roadmapSection.setSequence(lastRoadmapSection.getSequence() + 1.0);
		}

		return roadmapSectionRepository.save(roadmapSection);
	}

	@Override
	public void createDefaultSection(String roadmapId) {
		// Makes the call idempotent: a roadmap that already has a default section is left
		// unchanged.
		if(isDefaultSectionExist(roadmapId)) {
			return;
		}

		String defaultSectionName = "Planned Items";
		Board roadmapBoard = boardRepository.findByIdOrKey(roadmapId, true);

		// Each link of the chain is checked so that a missing board, filter criteria or name falls
		// back to the fixed label instead of failing.
		if(PropertyValidator.isValid(roadmapBoard) && PropertyValidator.isValid(roadmapBoard.getFilterCriteria()) && PropertyValidator.isValid(roadmapBoard.getFilterCriteria().getName())) {
			defaultSectionName = roadmapBoard.getFilterCriteria().getName();
		}

		RoadmapSection defaultSection = new RoadmapSection();
		defaultSection.setParentRoadmapId(roadmapId);
		defaultSection.setName(defaultSectionName);
		defaultSection.setColor("#3DC198");
		// 0.0 sorts below sections appended by addRoadmapSectionAtLast, since the smallest value
		// that method assigns is 1.0.
		defaultSection.setSequence(0.0);
		defaultSection.setDefaultSection(true);

		roadmapSectionRepository.save(defaultSection);
	}

	@Override
	public boolean isDefaultSectionExist(String roadmapId) {
		// True when the repository returns a default section for this roadmap, as judged by
		// PropertyValidator.
		return PropertyValidator.isValid(roadmapSectionRepository.findByParentRoadmapIdAndIsDefaultSectionTrue(roadmapId));
	}
}
