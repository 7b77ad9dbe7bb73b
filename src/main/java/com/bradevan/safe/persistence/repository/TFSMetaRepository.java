/*
 * Finds the TFSMeta stored for an ALM account: null when none exists, and an exception when
 * several match.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.tfs.TFSMeta;
import com.bradevan.safe.persistence.entity.AlmAccount;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface TFSMetaRepository extends MongoRepository<TFSMeta, String> {

    TFSMeta findByAlmAccount(AlmAccount almAccount);
}
