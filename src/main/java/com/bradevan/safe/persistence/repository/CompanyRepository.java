/*
 * Spring Data MongoDB repository for Company documents keyed by String ids. Lookups by name, URL
 * prefix, tenant, id list, flag and payment date are derived from the method names, and several of
 * the queries load only a few fields.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Company;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface CompanyRepository extends MongoRepository<Company, String>{
    Company findByName(String name);

    Company findByUrlPrefix(String urlPrefix);

    public Company findById(String id);

    /**
     * The query is derived from the method name just as findById is, but only the id and the three
     * art fields are loaded, so every other field of the returned Company stays unset.
     */
    @Query(fields = "{ 'id' : 1, 'enableArt' : 1, 'artExpiryDate' : 1, 'artTrialStarted' : 1}")
    public Company findCompanyById(String id);

    public Company findByUrlPrefixIgnoreCase(String urlPrefix);

    @Query(value = "{}", fields = "{ 'id' : 1, 'name' : 1, 'urlPrefix' : 1, 'url' : 1}")
    Page<Company> findAll(Pageable pageable);

    List<Company> findByNextPaymentDateBetween(Date today, Date nextDay);

    Company findByTenant(String tenant);

    @Query( fields = "{ 'id' : 1, 'name' : 1, 'urlPrefix' : 1, 'url' : 1, 'tenant' : 1}")
    List<Company> findByTenantIn(Set<String> tenants);

    Long countByTenantAndArchiveFalse(String tenant);

    List<Company> findByIdIn(List<String> ids);

    List<Company> findByAiFeaturesEnabled(boolean aiFeaturesEnabled);
}
