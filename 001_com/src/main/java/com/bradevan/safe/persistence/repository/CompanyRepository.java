package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Company;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface CompanyRepository extends MongoRepository<Company, String> {
	Company findByName(String name);
	Company findByUrlPrefix(String urlPrefix);
	Company findById(String id);
	/**
	 * Case-insensitive counterpart of findByUrlPrefix; both throw when more than one company
	 * matches.
	 */
	Company findByUrlPrefixIgnoreCase(String urlPrefix);
	/**
	 * Overrides findAll(Pageable): the empty filter matches all companies, but each page holds
	 * only id, name, urlPrefix and url.
	 */
	@Query(value="{}", fields="{ 'id' : 1, 'name' : 1, 'urlPrefix' : 1, 'url' : 1}")
	Page<Company> findAll(Pageable pageable);
	List<Company> findByNextPaymentDateBetween(Date from, Date to);
	Company findByTenant(String name);
	@Query(fields="{ 'id' : 1, 'name' : 1, 'urlPrefix' : 1, 'url' : 1, 'tenant' : 1}")
	List<Company> findByTenantIn(Set<String> tenantNames);

	/**
	 *
	 * Function used for finding long count for the not archived companies by tenant name
	 * @param tenant
	 * @return long count , count for archived is false and given tenant name
	 */
	Long countByTenantAndArchiveFalse(String tenant);
	List<Company> findByIdIn(List<String> companyIds);
}
