/*
 * Stores and queries risk registers in MongoDB by id, archive flag, workflow id, layout and
 * register key, with two queries that return only a few fields for lightweight lists.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.RiskRegister;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface RiskRegisterRepository extends MongoRepository<RiskRegister, String> {

    Long countByWorkflowId(String id);

    List<RiskRegister> findByArchive(boolean archive);

    RiskRegister findOneByIdAndArchive(String id, boolean archive);

    List<RiskRegister> findAllByIdIn(List<String> ids);

    Page<RiskRegister> findAll(Pageable pageable);

    /**
     * Matches a register whose id equals the first argument or whose registerKey equals the
     * second, so one lookup serves either form of reference.
     */
    RiskRegister findOneByIdOrRegisterKey(String id, String registerKey);

    @Query(fields = "{'id' : 1, 'registerName' : 1}")
    List<RiskRegister> findByLayout(FieldsLayout fieldsLayout);

    @Query(fields = "{ 'id' : 1, 'registerName' : 1, 'registerKey' : 1}")
    List<RiskRegister> findRegistersByArchive(boolean archive);
}
