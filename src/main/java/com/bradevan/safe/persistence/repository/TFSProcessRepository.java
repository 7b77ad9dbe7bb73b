/*
 * Finds a TFSProcess by tfsId: null when absent, an exception when several match.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.tfs.TFSProcess;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface TFSProcessRepository extends MongoRepository<TFSProcess, String> {
    TFSProcess findByTfsId(String tfsId);

}
