package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.roadmap.Roadmap;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Plain MongoDB CRUD for roadmaps; all access goes through the inherited methods.
 */
public interface RoadmapRepository extends MongoRepository<Roadmap, String> {

}
