/*
 * Exposes REST endpoints under /roadmap-section that each hand one call to RoadmapSectionService.
 * Every handler logs an info line, makes the service call, and answers 200 on success. Any
 * exception is logged with its full trace through StringUtils.getTraceString and becomes a
 * bodiless 500. Request bodies marked @Valid are checked by Spring before the handler body runs,
 * so constraint failures never reach this 500 mapping. The add, update and sequence endpoints
 * return the service result as the body, while the default-section and delete endpoints return an
 * empty 200.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.api.dto.RoadmapSectionDTO;
import com.bradevan.safe.api.dto.SequenceManagerDTO;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;
import com.bradevan.safe.persistence.repository.RoadmapSectionRepository;
import com.bradevan.safe.service.RoadmapSectionService;
import com.bradevan.safe.utils.StringUtils;

import java.util.List;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for roadmap section.
 */
@RestController
@RequestMapping("/roadmap-section")
public class RoadmapSectionController {

  private static final Logger LOGGER = LoggerFactory.getLogger(RoadmapSectionController.class);
  /**
   * This is the only collaborator the handlers use.
   */
  private final RoadmapSectionService roadmapSectionService;

  /**
   * Constructor.
   * 
   * @param roadmapSectionService roadmapSectionService
   */
  @Autowired
  public RoadmapSectionController(RoadmapSectionService roadmapSectionService,
      RoadmapSectionRepository roadmapSectionRepository) {
    this.roadmapSectionService = roadmapSectionService;
  }

  @GetMapping("/get-roadmap-sections")
  public ResponseEntity<Object> getRoadmapSections(@RequestParam String roadmapId) {
    LOGGER.info("Getting roadmap sections");
    try {
      List<RoadmapSection> roadmapSections = roadmapSectionService.getRoadmapSections(roadmapId);
      return new ResponseEntity<>(roadmapSections, HttpStatus.OK);
    } catch (Exception exception) {
      // The client receives only the status code; the exception details go to the error log alone.
      LOGGER.error("Error while getting roadmap sections " + StringUtils.getTraceString(exception));
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  @PutMapping("/add-default-roadmap-section")
  public ResponseEntity<Object> addDefaultRoadmapSection(@RequestParam String roadmapId) {
    LOGGER.info("Adding default roadmap section");
    try {
      // The call's outcome is reported only through the status code, with no body.
      roadmapSectionService.createDefaultSection(roadmapId);
      return new ResponseEntity<>(HttpStatus.OK);
    } catch (Exception exception) {
      LOGGER.error(
          "Error while adding default roadmap section " + StringUtils.getTraceString(exception));
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  @PostMapping("/add-roadmap-section-at-last")
  public ResponseEntity<Object> addRoadmapSectionAtEnd(
      @RequestBody @Valid RoadmapSectionDTO roadmapSection) {
    LOGGER.info("Adding roadmap section");
    try {
      // The DTO is turned into an entity with cloneToEntity before the service sees it, and the
      // service's return value becomes the response body.
      return new ResponseEntity<>(
          roadmapSectionService.addRoadmapSectionAtLast(roadmapSection.cloneToEntity()),
          HttpStatus.OK);
    } catch (Exception exception) {
      LOGGER.error("Error while adding roadmap section " + StringUtils.getTraceString(exception));
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  @PostMapping("/add-roadmap-section")
  public ResponseEntity<Object> addRoadmapSection(@RequestBody @Valid RoadmapSectionDTO roadmapSection) {
    LOGGER.info("Adding roadmap section");
    try {
      return new ResponseEntity<>(roadmapSectionService.addRoadmapSection(roadmapSection.cloneToEntity()),
          HttpStatus.OK);
    } catch (Exception exception) {
      LOGGER.error("Error while adding roadmap section " + StringUtils.getTraceString(exception));
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  @PatchMapping("/update-roadmap-section")
  public ResponseEntity<Object> updateRoadmapSection(@RequestBody @Valid RoadmapSectionDTO roadmapSection) {
    LOGGER.info("Updating roadmap section");
    try {
      // Unlike the two add endpoints, update passes the DTO itself to the service rather than an
      // entity made with cloneToEntity.
      return new ResponseEntity<>(roadmapSectionService.updateRoadmapSection(roadmapSection),
          HttpStatus.OK);
    } catch (Exception exception) {
      LOGGER
          .error("Error while updating roadmap section " + StringUtils.getTraceString(exception));
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  @DeleteMapping("/delete-roadmap-section")
  public ResponseEntity<Object> deleteRoadmapSection(@RequestParam String roadmapSectionId,
      @RequestParam(required = false) String targetSectionId) {
    // targetSectionId is optional, so when the client omits it, the log line shows null and the
    // service receives null.
    LOGGER.info("Deleting roadmap section, targetSectionId={}", targetSectionId);
    try {
      roadmapSectionService.deleteRoadmapSection(roadmapSectionId, targetSectionId);
      return new ResponseEntity<>(HttpStatus.OK);
    } catch (Exception exception) {
      LOGGER.error("Error while deleting roadmap section " + StringUtils.getTraceString(exception));
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  @PatchMapping("/update-roadmap-section-sequence")
  public ResponseEntity<Object> updateRoadmapSectionSequence(
      @RequestBody @Valid SequenceManagerDTO sequenceManagerDTO) {
    LOGGER.info("Updating roadmap section sequence");
    try {
      // The whole SequenceManagerDTO is passed to the service, and whatever it returns becomes the
      // response body.
      return new ResponseEntity<>(roadmapSectionService.updateRoadmapSectionSequence(sequenceManagerDTO),
          HttpStatus.OK);
    } catch (Exception exception) {
      LOGGER.error(
          "Error while updating roadmap section sequence " + StringUtils.getTraceString(exception));
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }
}
