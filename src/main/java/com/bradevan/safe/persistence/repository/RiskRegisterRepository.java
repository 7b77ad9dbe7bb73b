/*
 * Spring Data derives a MongoDB query for risk registers from each method name, so renaming a
 * method or an entity field changes the query it runs. Methods that carry a fields projection load
 * only the listed fields, and every other property of the returned RiskRegister stays unset.
 * Saving such a partial entity would write those unset fields over the stored document.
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

    @Query(fields = "{'id' : 1, 'registerName' : 1}")
    public List<RiskRegister> findByLayout(FieldsLayout layout);

    public List<RiskRegister> findByArchive(boolean archive);

    public RiskRegister findOneByIdAndArchive(String id, boolean archive);

    public List<RiskRegister> findAllByIdIn(List<String> idList);

    /**
     * Matches a register whose id equals id or whose registerKey equals registerKey, so a caller
     * can look it up by either value; more than one match raises an error instead of picking one.
     */
    public RiskRegister findOneByIdOrRegisterKey(String id, String registerKey);

    public Page<RiskRegister> findAll(Pageable pageable);

    /**
     * Counts registers whose workflowId equals the argument; a result of zero means no register
     * uses that workflow.
     */
    public Long countByWorkflowId(String workflowId);

    @Query(fields = "{ 'id' : 1, 'registerName' : 1, 'registerKey' : 1}")
    public List<RiskRegister> findRegistersByArchive(boolean archive);

    /**
     * Loads only the configuration, matrix, workflow, risk index and linked sessions needed to
     * work with a register's risks, without its full content.
     */
    @Query(fields = "{ 'id' : 1, 'configId' : 1, 'riskMatrix' : 1, 'workflow' : 1, 'lastRiskIndex' : 1, 'linkedSessions' : 1}")
    public RiskRegister readOneById(String id);

    public RiskRegister findByIdAndTenant(String id, String tenant);

}
